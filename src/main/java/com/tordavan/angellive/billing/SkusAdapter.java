/*
 * Keeps the store rows as a list of SkuRowData and hands view creation and binding to the
 * UiManager. Each row's type is used as the view type, so header rows (type 0) and SKU rows get
 * separate holders. setUiManager must come before the adapter is set on a RecyclerView, since
 * attach, detach, create and bind all call it.
 */
package com.tordavan.angellive.billing;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

/**
 * Store list adapter. Rows are created and bound by its UiManager, which is attached while the
 * adapter is on a RecyclerView so a selection redraws its rows.
 */
public class SkusAdapter extends RecyclerView.Adapter<RowViewHolder> implements RowDataProvider {

    private UiManager mUiManager;
    /**
     * Starts as an empty immutable list, so getItemCount is 0 before updateData. The list passed
     * to updateData is kept by reference, not copied.
     */
    private List<SkuRowData> mListData = Collections.emptyList();

    public void setUiManager(UiManager uiManager) {
        mUiManager = uiManager;
    }

    public UiManager getUiManager() {
        return mUiManager;
    }

    public void updateData(List<SkuRowData> data) {
        mListData = data;
        notifyDataSetChanged();
    }

    @Override
    public SkuRowData getData(int position) {
        return mListData.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        return getData(position).getRowType();
    }

    @Override
    public RowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return mUiManager.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RowViewHolder holder, int position) {
        mUiManager.onBindViewHolder(getData(position), holder);
    }

    @Override
    public int getItemCount() {
        return mListData.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mUiManager.attachAdapter(this);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        mUiManager.detachAdapter();
    }
}

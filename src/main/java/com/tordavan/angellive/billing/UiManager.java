package com.tordavan.angellive.billing;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.tordavan.angellive.R;

/**
 * Tracks one selected purchase row and sends binding and purchase clicks to per-SKU delegates.
 */
public class UiManager implements RowViewHolder.OnButtonClickListener {

    /** Provides the data of the SKU rows. */
    private final RowDataProvider mRowDataProvider;

    /** SKUs to local data binding logic delegates. */
    private final UiDelegatesFactory mDelegatesFactory;

    /** The purchase row selected by user. */
    int mClickedPos = -1;

    RecyclerView.Adapter mAdapter;

    public UiManager(final RowDataProvider rowDataProvider, final BillingProvider billingProvider) {
        this.mRowDataProvider = rowDataProvider;
        this.mDelegatesFactory = new UiDelegatesFactory(billingProvider);
    }

    public UiDelegatesFactory getDelegatesFactory() {
        return this.mDelegatesFactory;
    }

    /**
     * Creates {@link RowViewHolder} to show header rows or SKU details row.
     *
     * @param viewGroup hosts new {@link RowViewHolder}.
     * @param viewType indicates type of data to hold. Either header (0) or SKU details row (any other value).
     * @return new instance of {@link RowViewHolder}.
     */
    public final RowViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        if (viewType == 0) {
            // Creates header ViewHolder.
            View view =
                    LayoutInflater.from(viewGroup.getContext())
                            .inflate(R.layout.sku_details_row_header, viewGroup, false);
            return new RowViewHolder(view, this);
        }

        // Creates SKU details ViewHolder.
        View view =
                LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.sku_details_row, viewGroup, false);
        return new RowViewHolder(view, this);
    }

    /**
     * Updates UI element to render provided data.
     *
     * @param data entity which holds data to render.
     * @param holder holds the UI element to update.
     */
    public void onBindViewHolder(SkuRowData data, RowViewHolder holder) {
        // Selection is matched by adapter position, so the highlight follows the position and not
        // the SKU.
        final int position = holder.getAdapterPosition();
        if (data != null) {
            holder.contentLayout.setSelected(position == mClickedPos);
            // Row type 0 is a header and has no SKU delegate.
            if (data.getRowType() != 0) {
                // Updates UI elements from SKU details row.
                mDelegatesFactory.onBindViewHolder(data, holder);
            }
        }
    }

    @Override
    public void onButtonClicked(int position) {
        // Both the old and the new row are refreshed so the old highlight clears and the new one
        // shows.
        final int lastClickedPos = mClickedPos;
        mClickedPos = position;
        // With no adapter attached, the selection is stored but nothing redraws until the next
        // bind.
        if (mAdapter != null) {
            if (lastClickedPos >= 0) {
                mAdapter.notifyItemChanged(lastClickedPos);
            }
            if (mClickedPos >= 0) {
                mAdapter.notifyItemChanged(mClickedPos);
            }
        }
    }

    public void onPurchaseClicked() {
        // mClickedPos stays -1 until a row is chosen, so buying does nothing before then.
        if (mClickedPos < 0) {
            return;
        }
        SkuRowData data = mRowDataProvider.getData(mClickedPos);
        if (data != null && data.getRowType() != 0) {
            mDelegatesFactory.onButtonClicked(data);
        }
    }

    public void attachAdapter(RecyclerView.Adapter adapter) {
        mAdapter = adapter;
    }

    public void detachAdapter() {
        mAdapter = null;
    }
}

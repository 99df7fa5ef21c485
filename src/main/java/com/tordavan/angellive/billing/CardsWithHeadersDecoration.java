/*
 * Spaces card rows using row data looked up by adapter position. Header rows, where getRowType is
 * 0, get headerGap above them. Each row gets rowGap below it, except the last, which gets
 * headerGap.
 */
package com.tordavan.angellive.billing;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * {@link androidx.recyclerview.widget.RecyclerView.ItemDecoration} for cards.
 */
public class CardsWithHeadersDecoration extends RecyclerView.ItemDecoration {

    private final RowDataProvider mRowDataProvider;
    private final int mHeaderGap;
    private final int mRowGap;

    public CardsWithHeadersDecoration(RowDataProvider provider, int headerGap, int rowGap) {
        mRowDataProvider = provider;
        mHeaderGap = headerGap;
        mRowGap = rowGap;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int pos = parent.getChildAdapterPosition(view);
        SkuRowData data = mRowDataProvider.getData(pos);

        // Row type 0 is a header row
        if (data.getRowType() == 0) {
            outRect.top = mHeaderGap;
        }
        // With 5 items, position 4 gets headerGap below it and positions 0 to 3 get rowGap.
        outRect.bottom = (pos == parent.getAdapter().getItemCount() - 1) ? mHeaderGap : mRowGap;
    }

}

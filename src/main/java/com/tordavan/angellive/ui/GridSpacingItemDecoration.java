/*
 * Adds spacing around RecyclerView items. Items in a GridLayoutManager that span less than the
 * full width get their spacing split by column, so the gaps come out even. Full-width items and
 * items under other layout managers get spacing on the left, right and bottom, plus the top for
 * position 0.
 */
package com.tordavan.angellive.ui;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Cached from the first GridLayoutManager seen, and cleared when the layout manager is not a
     * grid.
     */
    private GridLayoutManager.SpanSizeLookup spanSizeLookup;
    private int spanCount;
    private int spacing;
    private boolean includeEdge;

    public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view); // item position

        if (parent.getLayoutManager() instanceof GridLayoutManager) {
            if (spanSizeLookup == null) {
                spanSizeLookup = ((GridLayoutManager) parent.getLayoutManager()).getSpanSizeLookup();
            }
        } else {
            spanSizeLookup = null;
        }

        if (spanSizeLookup != null && spanSizeLookup.getSpanSize(position) != spanCount) {
            int column = spanSizeLookup.getSpanIndex(position, spanCount);

            if (includeEdge) {
                // Example with spanCount 3 and spacing 30: column 0 gets left 30 and right 10,
                // column 1 gets 20 and 20, and column 2 gets 10 and 30. Each inner gap is
                // therefore 30, and so is each outer edge.
                outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
                outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

                // Top spacing goes only to the first spanCount positions, and only when item 0 is
                // not full width.
                if (position < spanCount && spanSizeLookup.getSpanSize(0) != spanCount) { // top edge
                    outRect.top = spacing;
                }
                outRect.bottom = spacing; // item bottom
            } else {
                // Example with spanCount 3 and spacing 30: column 0 gets left 0 and right 20,
                // column 1 gets 10 and 10, and column 2 gets 20 and 0. Inner gaps are 30 and the
                // outer edges are 0.
                outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
                outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f /    spanCount) * spacing)
                // Every position from spanCount on gets top spacing, so the first spanCount
                // positions are treated as the first row.
                if (position >= spanCount) {
                    outRect.top = spacing; // item top
                }
            }
        } else {
            outRect.left = spacing;
            outRect.right = spacing;
            outRect.bottom = spacing;

            if (position == 0) {
                outRect.top = spacing;
            }
        }
    }
}

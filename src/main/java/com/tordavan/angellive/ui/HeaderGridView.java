/*
 * Each added header is wrapped in a FullWidthLayout and kept in mHeaders. setAdapter wraps the
 * caller's adapter in a HeaderAdapter, which puts the header rows in front of the items. In each
 * header row the first cell gets the header container and the others get HeaderFiller views as
 * tall as it. Adding or removing a header, or changing the column count, notifies the wrapper so
 * the grid counts its cells again.
 */
package com.tordavan.angellive.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * GridView with header views above its items, each spanning the whole row. Headers can be added
 * or removed before or after setAdapter. Positions given to listeners count the header cells
 * (one row of numColumns cells per header).
 */
public class HeaderGridView extends GridView {

    /**
     * Header containers in display order; index i is header row i.
     */
    private final List<FrameLayout> mHeaders = new ArrayList<>();
    /**
     * Null until setAdapter; headers added before then are counted once the wrapper is built.
     */
    private HeaderAdapter mHeaderAdapter;

    public HeaderGridView(Context context) {
        super(context);
    }

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addHeaderView(View view) {
        // The container, not the caller's view, sits in the grid, so it can measure itself to the
        // full row width.
        FrameLayout container = new FullWidthLayout(getContext());
        container.addView(view);
        mHeaders.add(container);
        if (mHeaderAdapter != null) {
            mHeaderAdapter.notifyDataSetChanged();
        }
    }

    public void removeHeaderView(View view) {
        // Matches by identity against each container's only child; a view that was never added is
        // ignored.
        for (int i = 0; i < mHeaders.size(); i++) {
            FrameLayout container = mHeaders.get(i);
            if (container.getChildAt(0) == view) {
                // Detaching the view from its container lets it be added to another parent later.
                container.removeView(view);
                mHeaders.remove(i);
                if (mHeaderAdapter != null) {
                    mHeaderAdapter.notifyDataSetChanged();
                }
                return;
            }
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Null clears the grid. Otherwise GridView holds the wrapper, not the caller's adapter.
        mHeaderAdapter = adapter == null ? null : new HeaderAdapter(adapter);
        super.setAdapter(mHeaderAdapter);
    }

    @Override
    public void setNumColumns(int numColumns) {
        super.setNumColumns(numColumns);
        // The number of header cells depends on the column count.
        if (mHeaderAdapter != null) {
            mHeaderAdapter.notifyDataSetChanged();
        }
    }

    private int getColumnCount() {
        int columns = getNumColumns();
        // A count of zero or less is treated as one column, so the header arithmetic never divides
        // by zero.
        return columns > 0 ? columns : 1;
    }

    /**
     * Measures itself as wide as the grid's content, so the header cell in the first column covers
     * the whole row.
     */
    private class FullWidthLayout extends FrameLayout {
        FullWidthLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Grid width minus horizontal padding, e.g. 720 px with 16 px on each side gives 704
            // px. This reads the grid's own measured width, so the grid is measured before its
            // cells are.
            int width = HeaderGridView.this.getMeasuredWidth()
                    - HeaderGridView.this.getPaddingLeft() - HeaderGridView.this.getPaddingRight();
            // EXACTLY forces that width even though the cell sits in the first column only.
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    /**
     * An invisible cell filling the rest of a header row, as tall as its header, since GridView
     * takes a row's height from its last cell.
     */
    private static class HeaderFiller extends View {
        View mHeader;

        HeaderFiller(Context context) {
            super(context);
            // INVISIBLE rather than GONE, so the filler still takes space and holds the row
            // height.
            setVisibility(INVISIBLE);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Copies the header's height; mHeader must be set before measuring, which getView
            // does.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mHeader.getMeasuredHeight());
        }
    }

    /**
     * Puts one row of cells per header in front of the wrapped adapter's items.
     */
    private class HeaderAdapter extends BaseAdapter {
        private final ListAdapter mAdapter;

        HeaderAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        private int getHeaderCellCount() {
            // E.g. 2 headers and 3 columns give 6 header cells at positions 0 to 5, so item 0 of
            // the wrapped adapter sits at position 6.
            return mHeaders.size() * getColumnCount();
        }

        @Override
        public int getCount() {
            return getHeaderCellCount() + mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            int headerCells = getHeaderCellCount();
            return position < headerCells ? null : mAdapter.getItem(position - headerCells);
        }

        @Override
        public long getItemId(int position) {
            int headerCells = getHeaderCellCount();
            // Header cells have no item and report id -1.
            return position < headerCells ? -1 : mAdapter.getItemId(position - headerCells);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public int getViewTypeCount() {
            // Header cells use ITEM_VIEW_TYPE_HEADER_OR_FOOTER, which GridView leaves out of the
            // type count, so only the wrapped adapter's types are counted.
            return mAdapter.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            int headerCells = getHeaderCellCount();
            // Header cells are never handed back for reuse.
            return position < headerCells ? AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER
                    : mAdapter.getItemViewType(position - headerCells);
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Any header makes this false, since isEnabled turns every header cell off.
            return mHeaders.isEmpty() && mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            int headerCells = getHeaderCellCount();
            // Header cells can never be clicked or selected through the grid.
            return position >= headerCells && mAdapter.isEnabled(position - headerCells);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int headerCells = getHeaderCellCount();
            if (position >= headerCells) {
                return mAdapter.getView(position - headerCells, convertView, parent);
            }

            // The row index picks the header: with 3 columns, positions 3, 4 and 5 belong to
            // mHeaders[1].
            FrameLayout header = mHeaders.get(position / getColumnCount());
            // The first column gets the full-width container. The other cells get new fillers,
            // since header-type views are not given back for reuse.
            if (position % getColumnCount() == 0) {
                return header;
            }
            HeaderFiller filler = new HeaderFiller(parent.getContext());
            filler.mHeader = header;
            return filler;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // The observer is also registered with the wrapped adapter, so its data changes
            // refresh the grid as well.
            super.registerDataSetObserver(observer);
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            super.unregisterDataSetObserver(observer);
            mAdapter.unregisterDataSetObserver(observer);
        }
    }
}

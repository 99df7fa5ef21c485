package com.tordavan.angellive.billing;

/**
 * Provides data rows to bind to {@link androidx.recyclerview.widget.RecyclerView.ViewHolder}s.
 */
public interface RowDataProvider {
    /**
     * Returns the row for an adapter position. CardsWithHeadersDecoration treats row type 0 as a
     * header.
     */
    SkuRowData getData(int position);
}

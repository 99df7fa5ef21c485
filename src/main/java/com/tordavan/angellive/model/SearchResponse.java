/*
 * Search total and rows; getData returns a new empty list, not kept in the field, when rows are
 * missing.
 */
package com.tordavan.angellive.model;

import java.util.ArrayList;
import java.util.List;

public class SearchResponse {
    private int totalCount;
    private List<SearchData> data;

    public int getTotalCount() {
        return totalCount;
    }

    public List<SearchData> getData() {
        return data == null ? new ArrayList<SearchData>() : data;
    }
}

/*
 * Holds a list of GridRow objects with size and index access. getCount returns 0 if list has been
 * set to null.
 */
package com.tordavan.angellive.ui;

import java.util.ArrayList;
import java.util.List;

public class GridList {
    public List<GridRow> list = new ArrayList<>();

    public int getCount() {
        return list == null ? 0 : list.size();
    }

    public GridRow getItem(int position) {
        return list.get(position);
    }
}

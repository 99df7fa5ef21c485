/*
 * One grid row, a fixed array of three slots; unused slots stay null.
 */
package com.tordavan.angellive.ui;

public class GridRow {
    public Object[] items;

    public GridRow() {
        items = new Object[3];
    }
}

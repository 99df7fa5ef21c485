/*
 * Holds a product array; getCount returns 0 when the array is null.
 */
package com.tordavan.angellive.model;

public class ProductList {
    public Product[] productInfos;

    public int getCount() {
        return productInfos == null ? 0 : productInfos.length;
    }
}

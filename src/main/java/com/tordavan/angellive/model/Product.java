/*
 * Plain public holder for a product's ids, price, points and type.
 */
package com.tordavan.angellive.model;

public class Product {
    public String id;
    public String productId;
    public float price;
    public int points;
    public String productType;
}

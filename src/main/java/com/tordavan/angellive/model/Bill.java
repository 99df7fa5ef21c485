/*
 * Plain holder for a purchase's order ID, package name, product ID and purchase token.
 */
package com.tordavan.angellive.model;

public class Bill {
    public String orderId;

    public String packageName;

    public String productId;

    public String purchaseToken;
}

/*
 * Handles rows whose SKU id equals SKU_ID by passing binding and clicks straight to
 * UiManagingDelegate, and reports its product type as "inapp".
 */
package com.tordavan.angellive.billing;

public class TestDelegate extends UiManagingDelegate {

    public static final String SKU_ID = "test";

    public TestDelegate(BillingProvider billingProvider) {
        super(billingProvider);
    }

    @Override
    public void onBindViewHolder(SkuRowData data, RowViewHolder holder) {
        super.onBindViewHolder(data, holder);
    }

    @Override
    public void onButtonClicked(SkuRowData data) {
        super.onButtonClicked(data);
    }

    @Override
    public String getType() {
        return "inapp";
    }
}

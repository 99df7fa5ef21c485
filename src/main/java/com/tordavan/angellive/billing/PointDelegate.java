/*
 * Delegate for the "inapp" SKU type. Binding and clicks are passed straight to UiManagingDelegate,
 * and SKU_ID lists the eight product ids.
 */
package com.tordavan.angellive.billing;

public class PointDelegate extends UiManagingDelegate {

    public static String SKU_ID[] = {"pt001", "pt002", "pt003", "pt004", "pt005", "pt006", "pt007", "pt008"};

    public PointDelegate(BillingProvider provider) {
        super(provider);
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

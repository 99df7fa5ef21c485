package com.tordavan.angellive.billing;

import com.android.billingclient.api.SkuDetails;

/**
 * One row of the store list: the SKU details with the row type (0 is a header) and the billing
 * type ("inapp" or "subs") they were queried for.
 */
public class SkuRowData {
    private final SkuDetails mSkuDetails;
    private final int mRowType;
    private final String mBillingType;

    public SkuRowData(SkuDetails details, int rowType, String billingType) {
        mSkuDetails = details;
        mRowType = rowType;
        mBillingType = billingType;
    }

    public SkuDetails getSkuDetails() {
        return mSkuDetails;
    }

    public String getSku() {
        return mSkuDetails.getSku();
    }

    public String getTitle() {
        return mSkuDetails.getTitle();
    }

    public String getPrice() {
        return mSkuDetails.getPrice();
    }

    public long getPriceAmountMicros() {
        return mSkuDetails.getPriceAmountMicros();
    }

    public int getRowType() {
        return mRowType;
    }

    public String getBillingType() {
        return mBillingType;
    }
}

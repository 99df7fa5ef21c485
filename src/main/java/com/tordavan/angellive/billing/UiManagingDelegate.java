package com.tordavan.angellive.billing;

/**
 * Binds a SKU row and starts its purchase. Subclasses give the billing type of their SKUs.
 */
public abstract class UiManagingDelegate {

    protected final BillingProvider mBillingProvider;

    public UiManagingDelegate(BillingProvider billingProvider) {
        mBillingProvider = billingProvider;
    }

    public abstract String getType();

    public void onBindViewHolder(SkuRowData data, RowViewHolder holder) {
        holder.title.setText(data.getTitle());
        holder.price.setText(data.getPrice());
    }

    /**
     * The purchase flow's result reaches the BillingManager's listener.
     */
    public void onButtonClicked(SkuRowData data) {
        mBillingProvider.getBillingManager().initiatePurchaseFlow(data.getSkuDetails());
    }
}

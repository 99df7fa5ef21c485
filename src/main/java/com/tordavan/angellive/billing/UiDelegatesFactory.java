package com.tordavan.angellive.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Routes each SKU row to its delegate. A row's SKU must be one registered in the constructor,
 * because lookups have no fallback.
 */
public class UiDelegatesFactory {

    /** Maps each SKU id to the delegate that handles its row. */
    private final Map<String, UiManagingDelegate> uiDelegates = new HashMap<>();

    public UiDelegatesFactory(BillingProvider billingProvider) {
        // Each SKU gets its own PointDelegate instance, all sharing one billingProvider.
        for (String sku : PointDelegate.SKU_ID) {
            uiDelegates.put(sku, new PointDelegate(billingProvider));
        }
    }

    /**
     * Extracts SKUs of the provided type from the list of local SKUs.
     */
    public final List<String> getSkuList(String type) {
        List<String> skuList = new ArrayList<>();
        // Order follows HashMap iteration, so the returned list has no defined order.
        for (String sku : uiDelegates.keySet()) {
            if (uiDelegates.get(sku).getType().equals(type)) {
                skuList.add(sku);
            }
        }
        return skuList;
    }

    public void onBindViewHolder(SkuRowData data, RowViewHolder holder) {
        uiDelegates.get(data.getSku()).onBindViewHolder(data, holder);
    }

    public void onButtonClicked(SkuRowData data) {
        uiDelegates.get(data.getSku()).onButtonClicked(data);
    }
}

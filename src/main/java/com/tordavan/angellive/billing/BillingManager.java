package com.tordavan.angellive.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.tordavan.angellive.Logger;

import java.util.List;

/**
 * Talks to the Play BillingClient for the points store. The connection starts on creation; the
 * setup, the owned in-app purchases and each consumption are reported to a BillingUpdatesListener.
 */
public class BillingManager implements PurchasesUpdatedListener {
    private static final String TAG = BillingManager.class.getSimpleName();

    /**
     * Response code until the billing client has reported its setup.
     */
    public static final int BILLING_MANAGER_NOT_INITIALIZED = -1;

    private final Activity mActivity;
    private final BillingUpdatesListener mBillingUpdatesListener;
    private final BillingClient mBillingClient;

    private int mBillingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;

    /**
     * Listener to the updates that happen when purchases list was updated or consumption of the
     * item was finished.
     */
    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();
        void onConsumeFinished(String token, int result, Purchase purchase);
        void onPurchasesUpdated(List<Purchase> purchases);
    }

    /**
     * The setup result may arrive before the constructor returns (the client answers at once when
     * the store is missing). The setup is reported whatever its result, so the listener can show
     * the store's error; only a ready client queries the purchases.
     */
    public BillingManager(Activity activity, final BillingUpdatesListener updatesListener) {
        Logger.d(TAG, "Creating Billing client.");
        mActivity = activity;
        mBillingUpdatesListener = updatesListener;
        mBillingClient = BillingClient.newBuilder(mActivity)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Logger.d(TAG, "Setup finished. Response code: " + billingResult.getResponseCode());
                mBillingClientResponseCode = billingResult.getResponseCode();
                mBillingUpdatesListener.onBillingClientSetupFinished();
                if (mBillingClientResponseCode == BillingResponseCode.OK) {
                    queryPurchases();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Logger.d(TAG, "Billing service disconnected.");
                mBillingClientResponseCode = BillingResponseCode.SERVICE_DISCONNECTED;
            }
        });
    }

    /**
     * 0 (OK) once the client is ready; 3 (BILLING_UNAVAILABLE) when the store is missing.
     */
    public int getBillingClientResponseCode() {
        return mBillingClientResponseCode;
    }

    /**
     * Hands the owned in-app purchases to the listener.
     */
    public void queryPurchases() {
        mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                if (billingResult.getResponseCode() != BillingResponseCode.OK) {
                    Logger.w(TAG, "queryPurchases() got an error response code: " + billingResult.getResponseCode());
                    return;
                }
                mBillingUpdatesListener.onPurchasesUpdated(purchases);
            }
        });
    }

    public void querySkuDetailsAsync(String itemType, List<String> skuList,
                                     SkuDetailsResponseListener listener) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType(itemType)
                .build();
        mBillingClient.querySkuDetailsAsync(params, listener);
    }

    /**
     * Starts the store's purchase flow; its result comes back through onPurchasesUpdated.
     */
    public void initiatePurchaseFlow(SkuDetails skuDetails) {
        Logger.d(TAG, "Launching in-app purchase flow for: " + skuDetails.getSku());
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();
        mBillingClient.launchBillingFlow(mActivity, params);
    }

    public void consumeAsync(String purchaseToken, final Purchase purchase) {
        ConsumeParams params = ConsumeParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();
        mBillingClient.consumeAsync(params, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String token) {
                mBillingUpdatesListener.onConsumeFinished(token, billingResult.getResponseCode(), purchase);
            }
        });
    }

    /**
     * Result of the purchase flow. A cancelled or failed purchase is only logged.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingResponseCode.OK && purchases != null) {
            mBillingUpdatesListener.onPurchasesUpdated(purchases);
        } else {
            Logger.w(TAG, "onPurchasesUpdated() got response code: " + billingResult.getResponseCode());
        }
    }

    public void destroy() {
        Logger.d(TAG, "Destroying the manager.");
        mBillingClient.endConnection();
    }
}

/*
 * Shows a dialog that lists point products sold through the Android billing library and keeps the
 * user's points label current. When the view is built, a BillingManager is created with an
 * UpdateListener, and its setup-finished callback starts the product load. The product ids come
 * from the app server and are stored in PointDelegate.SKU_ID. The billing client is then asked for
 * subscription details and, after that answer, for in-app details; both batches go into one shared
 * row list that is sorted by price and given to the SkusAdapter. The mAddingSkus flag ties the
 * loading view to that chain, and mNewCreated makes the first onResume skip the purchase query.
 */
package com.tordavan.angellive;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.tordavan.angellive.billing.BillingManager;
import com.tordavan.angellive.billing.BillingProvider;
import com.tordavan.angellive.billing.PointDelegate;
import com.tordavan.angellive.billing.SkuRowData;
import com.tordavan.angellive.billing.SkusAdapter;
import com.tordavan.angellive.billing.UiManager;
import com.tordavan.angellive.http.Response;
import com.tordavan.angellive.impl.UserManagerImpl;
import com.tordavan.angellive.model.LiveMaster;
import com.tordavan.angellive.model.ProductList;
import com.tordavan.angellive.tracker.GenericTracker;
import com.tordavan.angellive.ui.CircleImageView;
import com.tordavan.angellive.utils.RxBus;
import com.tordavan.angellive.utils.UiUtils;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * The fragment serves as the BillingProvider handed to the UiManager, which gives rows access to
 * the same BillingManager through getBillingManager. It is also a Settings Observer, which is how
 * the points label gets refreshed.
 */
public class LiveBillingIABDialogFragment extends DialogFragment implements BillingProvider, Observer {
    private static final String TAG = LiveBillingIABDialogFragment.class.getSimpleName();
    /**
     * Package-private field, created in setupView each time the view is built and released in
     * onDestroy.
     */
    BillingManager mBillingManager;

    private SkusAdapter mAdapter;
    private TextView mErrorTextView;
    private View mLoadingView;
    private RecyclerView mRecyclerView;
    /**
     * This flag is true from the moment a SKU detail query is sent until a batch with rows has
     * been shown. While it is true, setWaitScreen(false) leaves the loading view untouched, so a
     * purchase update arriving mid-query doesn't hide it.
     */
    private boolean mAddingSkus;
    /**
     * Set in setupView and cleared by the first syncPurchase call, so the resume right after
     * creation skips queryPurchases and later resumes run it.
     */
    private boolean mNewCreated;


    public LiveBillingIABDialogFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister call in onDestroy, so update can fire whenever user data
        // changes between them, even while no view exists; update checks getView for that reason.
        Settings.registerUDChangeObserver(this);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if(dialog.getWindow() != null){
            // A transparent window background means only the inflated layout's own shapes show,
            // not the default dialog frame.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_live_billing, container, false);
        setupView(view);
        return view;
    }

    private void setupView(View view) {
        LiveMaster userInfo = Settings.getUserData();
        CircleImageView imageView = view.findViewById(R.id.avatar_img);
        if(userInfo != null) {
            // Without user data the image load is skipped and the avatar keeps whatever the layout
            // sets.
            Picasso.with(getContext()).load(userInfo.getProfilePicture()).noFade().into(imageView);
        }
        TextView nickName = view.findViewById(R.id.nickname_text);
        nickName.setText(userInfo.getDisplayName());

        ImageButton closeBtn = view.findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Create and initialize BillingManager which talks to BillingLibrary
        mErrorTextView = view.findViewById(R.id.error_text);
        mRecyclerView = view.findViewById(R.id.list);
        // Both flags are reset on every view build, so a recreated view again skips its first
        // purchase query and starts with no SKU query pending.
        mNewCreated = true;
        mAddingSkus = false;

        // UpdateListener receives this manager's callbacks; its setup-finished callback is what
        // starts the product list load.
        mBillingManager = new BillingManager(getActivity(), new UpdateListener());

        ImageButton btnPurchase = view.findViewById(R.id.btnPurchase);
        btnPurchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mAdapter is only created in querySkuDetails, so taps before the server product
                // list has arrived do nothing.
                if (mAdapter == null) {
                    return;
                }
                UiManager uiManager = mAdapter.getUiManager();
                if (uiManager != null) {
                    // The purchase flow is delegated to the UiManager, which was built with the
                    // adapter and this fragment as BillingProvider.
                    uiManager.onPurchaseClicked();
                }
            }
        });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Asks Settings to reload the user data; a resulting change reaches update, which redraws
        // the points label.
        Settings.refreshUserData();
    }

    private void syncPurchase() {
        // response code 0 means the billing client is ready
        if(!mNewCreated && mBillingManager != null && mBillingManager.getBillingClientResponseCode() == 0){
            mBillingManager.queryPurchases();
        }
        // The flag is cleared even when the query was skipped, so the very first resume always
        // counts as the one to skip.
        mNewCreated = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        syncPurchase();
    }

    @Override
    public void onDestroy() {
        Logger.d(TAG, "Destroying helper.");
        Settings.unregisterUDChangeObserver(this);

        if (mBillingManager != null) {
            // The billing connection is released with the fragment itself, not when its view is
            // destroyed.
            mBillingManager.destroy();
        }
        super.onDestroy();

    }

    /**
     * Notifies the fragment that the user has performed a change
     * affecting what is displayed on the dialog.
     */
    public void showRefreshedUi() {
        // Called from onPurchasesUpdated. While a SKU query is pending the list becomes visible,
        // but the loading view stays as it is (see setWaitScreen).
        setWaitScreen(false);
        updateUi();
    }

    @UiThread
    private void updateUi() {
        Logger.d(TAG, "Updating the UI. Thread: " + Thread.currentThread().getName());
    }

    private void setWaitScreen(boolean set) {
        Logger.d(TAG, "setWaitScreen " + set);
        // setupView must have run first, because mRecyclerView is assigned there.
        mRecyclerView.setVisibility(set ? View.GONE : View.VISIBLE);

        if (mLoadingView != null) {
            // Showing always hides the list and shows the loading view. Hiding shows the list but
            // hides the loading view only when no SKU query is pending; for example, set=false
            // with mAddingSkus=true leaves the loading view unchanged.
            if (set || !mAddingSkus) {
                mLoadingView.setVisibility(set ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * This is a non-static inner class, so its callbacks call straight into the fragment's own
     * methods and fields.
     */
    private class UpdateListener implements BillingManager.BillingUpdatesListener {
        @Override
        public void onBillingClientSetupFinished() {
            onBillingManagerSetupFinished();
        }

        @Override
        public void onConsumeFinished(String token, int result, Purchase purchase) {
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            showRefreshedUi();
        }
    }

    private void onBillingManagerSetupFinished() {
        if (mRecyclerView != null) {
            // The BillingManager is all set up; query SKUs if the UI is ready.
            handleManagerAndUiReady();
        }
    }

    /**
     * Shows the wait screen and starts loading the product list.
     */
    private void handleManagerAndUiReady() {
        setWaitScreen(true);
        syncSkuList();
    }

    private void syncSkuList() {
        Logger.d(TAG, "syncSkuList<<<");
        // The response content is JSON that is parsed into ProductList.
        UserManagerImpl.get().getProductionList(new GenericTracker() {
            @Override
            public void onSuccess(Response response) {
                Logger.d(TAG, "getProductionList: " + response);
                Gson gson = new Gson();
                ProductList list = gson.fromJson(response.getContent(), ProductList.class);
                // If Gson returns null (for example, for empty content), the chain stops here: no
                // detail query runs and setWaitScreen is not called again.
                if (list != null) {
                    Logger.d(TAG, "getProductionList: " + list.getCount());
                    // The loop copies the first getCount() ids. For example, a count of 3 takes
                    // productInfos[0] to productInfos[2]. productInfos must hold at least that
                    // many entries, or the loop throws ArrayIndexOutOfBoundsException.
                    String[] prodIds = new String[list.getCount()];
                    for (int i = 0; i < list.getCount(); i++) {
                        prodIds[i] = list.productInfos[i].productId;
                    }
                    // The ids are stored in a static field before querySkuDetails builds the
                    // UiManager and asks its delegates factory for SKU lists.
                    PointDelegate.SKU_ID = prodIds;
                    querySkuDetails();
                }
            }

            @Override
            public void onError(String msg) {
                // This path only shows a toast and logs; the wait screen is not hidden.
                UiUtils.showToast(getActivity(), getString(R.string.unknown_error));
                Logger.d(TAG, "getProductionList: " + msg);
            }
        });
    }

    /**
     * Queries SKU details for subscriptions first, then for in-app products.
     */
    private void querySkuDetails() {
        // Both queries are asynchronous, so the logged duration covers sending the subscription
        // query, not waiting for any answer.
        long time = System.currentTimeMillis();

        // Once the fragment is being removed, no queries are sent, though the timing line is still
        // logged.
        if (!isRemoving()) {
            // One list is shared by both batches, so subscription and in-app rows end up in a
            // single sorted list.
            final List<SkuRowData> dataList = new ArrayList<>();
            // The purchase button reads mAdapter, so it becomes active from this point, with a
            // fresh adapter and UiManager on every call.
            mAdapter = new SkusAdapter();
            final UiManager uiManager = createUiManager(mAdapter, this);
            mAdapter.setUiManager(uiManager);
            // The in-app query is started from this Runnable, so it is sent only after the
            // subscription answer has been processed. The second call passes null, which ends the
            // chain.
            addSkuRows(dataList, uiManager.getDelegatesFactory().getSkuList(BillingClient.SkuType.SUBS),
                    BillingClient.SkuType.SUBS, new Runnable() {
                        @Override
                        public void run() {
                            final List<String> skuList = uiManager.getDelegatesFactory().getSkuList(
                                    BillingClient.SkuType.INAPP);
                            addSkuRows(dataList, skuList, BillingClient.SkuType.INAPP, null);
                        }
                    });
        }
        Logger.d(TAG, "querySkuDetails() got subscriptions and inApp SKU details lists for: "
                + (System.currentTimeMillis() - time) + "ms");
    }

    /**
     * Queries the details of the given SKUs and adds them as rows to the list.
     *
     * @param inList            the list that receives the SKU rows
     * @param skuList           the SKU ids to query
     * @param billingType       The billing type (subs or inapp) corresponding to the SKU list
     * @param executeWhenFinish to be executed after the query result has been processed
     */
    private void addSkuRows(final List<SkuRowData> inList, List<String> skuList, final String billingType,
                            final Runnable executeWhenFinish) {
        // The flag is set for every query and cleared only when a batch adds rows to the list.
        mAddingSkus = true;
        mBillingManager.querySkuDetailsAsync(billingType, skuList,
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        int responseCode = billingResult.getResponseCode();
                        Logger.d(TAG, "onSkuDetailsResponse responseCode=" + responseCode + ", skuList=" + skuDetailsList);
                        onSkuDetailsResponseReceived(responseCode, billingType, inList,
                                skuDetailsList, executeWhenFinish);
                    }
                });
    }

    /**
     * Called when the list of SKUs (i.e. products) becomes available.
     *
     * @param responseCode      result of the query
     * @param billingType       The billing type (subs or inapp) corresponding to the SKU list
     * @param outList           the SKU data in list-row format
     * @param skuDetailsList    the data as returned from the server
     * @param executeWhenFinish to execute when finished processing the data
     */
    private void onSkuDetailsResponseReceived(
            int responseCode,
            String billingType,
            List<SkuRowData> outList,
            List<SkuDetails> skuDetailsList,
            Runnable executeWhenFinish) {

        // A nonzero code shows the error text but still falls through to executeWhenFinish, so a
        // failed subscription query still starts the in-app query. A success with a null or empty
        // list adds nothing and shows no error.
        if (responseCode != 0) {
            Log.w(TAG, "Unsuccessful query for type: " + billingType
                    + ". Error code: " + responseCode);
            displayAnErrorIfNeeded();
        } else if (skuDetailsList != null
                && skuDetailsList.size() > 0) {
            // Add the SKU rows to outList to be eventually displayed in the UI
            for (int i = 0; i < skuDetailsList.size(); i++) {
                SkuDetails details = skuDetailsList.get(i);
                Logger.i(TAG, "Adding sku: " + details);
                // Each SkuDetails becomes one row carrying the value 1 and its billing type.
                outList.add(new SkuRowData(details, 1, billingType));
            }

            if (outList.size() == 0) {
                displayAnErrorIfNeeded();
            } else {
                // The adapter is attached on the first batch that has rows; later batches reuse it
                // and only replace its data.
                if (mRecyclerView.getAdapter() == null) {
                    mRecyclerView.setAdapter(mAdapter);
                    mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                }
                // The whole accumulated list is re-sorted, ascending by micros. For example,
                // 4990000, 990000 and 1990000 become 990000, 1990000, 4990000, which is 0.99, 1.99
                // and 4.99 in the price currency.
                Collections.sort(outList, new Comparator<SkuRowData>() {
                    @Override
                    public int compare(SkuRowData o1, SkuRowData o2) {
                        return Long.compare(o1.getPriceAmountMicros(), o2.getPriceAmountMicros());
                    }
                });
                mAdapter.updateData(outList);
                mAddingSkus = false;
                setWaitScreen(false);
            }
        }

        // This runs whatever the outcome above, so the subscription step always hands over to the
        // in-app step.
        if (executeWhenFinish != null) {
            executeWhenFinish.run();
        }
    }

    private UiManager createUiManager(SkusAdapter adapter, BillingProvider billingProvider) {
        return new UiManager(adapter, billingProvider);
    }

    @Override
    public BillingManager getBillingManager() {
        return mBillingManager;
    }


    private void displayAnErrorIfNeeded() {
        if (isRemoving()) {
            // No need to show errors - we're finishing already.
            Logger.i(TAG, "No need to show an error - activity is finishing already");
            return;
        }

        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.GONE);
        }

        mErrorTextView.setVisibility(View.VISIBLE);

        // 0: OK, 3: billing unavailable
        int errorCode = mBillingManager.getBillingClientResponseCode();
        if (errorCode == 0) {
            mErrorTextView.setText("No SKU to display");
        } else if (errorCode == 3) {
            mErrorTextView.setText("Google Play App error");
        } else {
            mErrorTextView.setText("Billing error");
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        // Settings can notify while no view exists, before creation or after teardown; the update
        // is dropped then.
        if (this.getView() == null) {
            return;
        }
        TextView textView = this.getView().findViewById(R.id.points_text);
        textView.setText(getString(R.string.my_points_with_points,Settings.getUserData().remainPoints));
        // The new point count is also posted on RxBus under "UPDATE_LATEST_POINT" for any
        // subscribers outside this dialog.
        RxBus.getInstance().post("UPDATE_LATEST_POINT", Settings.getUserData().remainPoints);

    }

    private void saveData() {
    }
}

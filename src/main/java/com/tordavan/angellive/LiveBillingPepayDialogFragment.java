/*
 * Shows the same billing layout, but fills it with products bought through a payment web page
 * loaded in a WebView rather than through the billing library. In onViewCreated the product list
 * is requested from the app server. mLoadPepayListTracker parses that list, sorts it by points
 * from highest to lowest, fills the PepayAdapter and hides the wait screen. Tapping purchase takes
 * the adapter's selected product, swaps the product frame for the WebView and loads a payment URL
 * with the user id and product id as query parameters. isWebViewLoaded records whether any page
 * finished loading, so onDestroy can reload user data, and Settings notifies the fragment as an
 * Observer so it can update the points label.
 */
package com.tordavan.angellive;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tordavan.angellive.billing.PepayAdapter;
import com.tordavan.angellive.http.Response;
import com.tordavan.angellive.impl.UserManagerImpl;
import com.tordavan.angellive.model.LiveMaster;
import com.tordavan.angellive.model.Product;
import com.tordavan.angellive.model.ProductList;
import com.tordavan.angellive.tracker.GenericTracker;
import com.tordavan.angellive.ui.CircleImageView;
import com.tordavan.angellive.utils.RxBus;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Observable;
import java.util.Observer;

public class LiveBillingPepayDialogFragment extends DialogFragment implements Observer {
    private static final String TAG = LiveBillingPepayDialogFragment.class.getSimpleName();
    /**
     * These are the query parameter names appended to the payment URL in purchasePepay.
     */
    private static final String PARAM_USER_ID = "userId";
    private static final String PARAM_PROD_ID = "prodId";
    /**
     * Set in onPageFinished, never reset afterwards, and read in onDestroy.
     */
    private boolean isWebViewLoaded = false;

    private PepayAdapter mAdapter;
    private TextView mErrorTextView;
    private View mLoadingView;
    private RecyclerView mRecyclerView;
    private View mProductFrame;
    private WebView mWebView;

    public LiveBillingPepayDialogFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister call in onDestroy; update guards against being called while
        // there is no view.
        Settings.registerUDChangeObserver(this);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if(dialog.getWindow() != null){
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

        mErrorTextView = view.findViewById(R.id.error_text);

        mAdapter = new PepayAdapter();
        mRecyclerView = view.findViewById(R.id.list);
        // The adapter is attached right away, so the list exists empty until the server data
        // arrives.
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        ImageButton btnPurchase = view.findViewById(R.id.btnPurchase);
        btnPurchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected product can be null when nothing is chosen; purchasePepay then
                // returns without doing anything.
                Product product = mAdapter.getSelectedProduct();
                purchasePepay(product);
            }
        });
        mProductFrame = view.findViewById(R.id.product_frame);
        mWebView = view.findViewById(R.id.webview);
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Logger.d(TAG, "onPageFinished. " + url);
                // Any finished page load sets the flag, including pages reached after the first
                // one.
                isWebViewLoaded = true;
            }
        });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Settings.refreshUserData();
        // The wait screen goes up before the request, and both tracker paths call showRefreshedUi
        // to take it down. mRecyclerView is already assigned because onCreateView ran setupView.
        setWaitScreen(true);
        UserManagerImpl.get().getProductionPepayList(mLoadPepayListTracker);
    }

    @Override
    public void onDestroy() {
        Logger.d(TAG, "onDestroy. webview loaded: " + isWebViewLoaded);
        Settings.unregisterUDChangeObserver(this);
        if(isWebViewLoaded) {
            // a payment page was loaded, refresh user data when destroying
            Settings.refreshUserData();
        }
        super.onDestroy();
    }

    /**
     * Notifies the fragment that the user has performed a change
     * affecting what is displayed on the dialog.
     */
    public void showRefreshedUi() {
        setWaitScreen(false);
        updateUi();
    }

    @UiThread
    private void updateUi() {
        Logger.d(TAG, "Updating the UI. Thread: " + Thread.currentThread().getName());
    }

    private void setWaitScreen(boolean set) {
        Logger.d(TAG, "setWaitScreen " + set);
        mRecyclerView.setVisibility(set ? View.GONE : View.VISIBLE);
        if (mLoadingView != null) {
            // Only one request feeds this list, so hiding the wait screen always hides the loading
            // view too.
            mLoadingView.setVisibility(set ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        // Settings can notify while no view exists; the update is dropped then.
        if (this.getView() == null) {
            return;
        }
        TextView textView = this.getView().findViewById(R.id.points_text);
        textView.setText(getString(R.string.my_points_with_points,Settings.getUserData().remainPoints));
        RxBus.getInstance().post("UPDATE_LATEST_POINT", Settings.getUserData().remainPoints);
    }

    private void purchasePepay(final Product product) {
        if(product == null){
            return;
        }
        String uid = Settings.getUserData().getId();
        String prodId = product.productId;

        Logger.d(TAG, "Purchase Pepay uid= " + uid + ", prodId=" + prodId);
        // The base address goes through Settings.onServer before the parameters are added.
        // Uri.Builder encodes the appended values.
        Uri uri = Uri.parse(Settings.onServer("https://payment.example/m_pay.php"));
        Uri.Builder builder = uri.buildUpon();
        builder.appendQueryParameter(PARAM_USER_ID, uid);
        builder.appendQueryParameter(PARAM_PROD_ID, prodId);

        // Nothing in this fragment shows the product frame again after this, so the WebView keeps
        // the dialog's content area.
        mProductFrame.setVisibility(View.GONE);
        mWebView.setVisibility(View.VISIBLE);
        // JavaScript is enabled only at this point, just before the payment page loads.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.loadUrl(builder.toString());
    }

    /**
     * load pepay list from server to display on the dialog
     */
    private GenericTracker mLoadPepayListTracker = new GenericTracker() {
        @Override
        public void onSuccess(Response response) {
            // A null response or empty content is sent to onError, so the wait screen is still
            // cleared.
            if(response == null || TextUtils.isEmpty(response.getContent())){
                onError("mLoadPepayListTracker");
                return;
            }
            Gson gson = new Gson();
            ProductList list = gson.fromJson(response.getContent(), ProductList.class);
            Logger.d(TAG, "get pepay list:"+ list.getCount());
            // If productInfos is missing from the JSON, it is passed to updateData as null,
            // without sorting.
            if(list.productInfos != null) {
                Arrays.sort(list.productInfos, new Comparator<Product>() {
                    @Override
                    public int compare(Product o1, Product o2) {
                        // Comparing o2 against o1 puts the highest points first. For example, 500,
                        // 100 and 1000 become 1000, 500, 100.
                        return Integer.compare(o2.points, o1.points);
                    }
                });
            }
            mAdapter.updateData(list.productInfos);
            showRefreshedUi();
        }

        @Override
        public void onError(String msg) {
            Logger.d(TAG, "onError:" + msg);
            // An error only logs and hides the wait screen, leaving the list as it was with no
            // message to the user.
            showRefreshedUi();
        }
    };
}

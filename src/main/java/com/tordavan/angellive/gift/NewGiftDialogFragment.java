/*
 * Bottom dialog where the user picks a gift from category tabs and sends it to a target, checking
 * the cost against a point balance. Arguments give the starting balance, the target and an
 * optional category to preselect, and an RxBus channel updates the balance while the fragment
 * lives. After the activity is created the view is set up and a GiftLoader is started. When it
 * finishes the tabs are rebuilt, and selecting a tab fills NewGiftDialogAdapter, whose selection
 * callback stores the gift and count that the send button uses. While resumed, a BillingManager
 * queries purchases and reports unrecorded ones to the server.
 */
package com.tordavan.angellive.gift;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.billingclient.api.Purchase;
import com.bumptech.glide.Glide;
import com.tordavan.angellive.R;
import com.tordavan.angellive.billing.BillingManager;
import com.tordavan.angellive.cache.GlobalConstant;
import com.tordavan.angellive.http.Response;
import com.tordavan.angellive.impl.UserManagerImpl;
import com.tordavan.angellive.model.Bill;
import com.tordavan.angellive.tracker.GenericTracker;
import com.tordavan.angellive.utils.RxBus;
import com.tordavan.angellive.utils.UiUtils;
import com.tordavan.angellive.utils.Utility;
import com.google.android.material.tabs.TabLayout;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Bottom dialog that lists gifts by category tab, loaded through GiftLoader. The send button
 * checks the cost against the points passed in the arguments or later updated through the bus.
 */
public class NewGiftDialogFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<GiftPacket> {
    /**
     * RxBus key whose Integer events replace the shown point balance.
     */
    public static final String UPDATE_LATEST_POINT = "UPDATE_LATEST_POINT";
    @BindView(R.id.tab_layout)
    TabLayout tabLayout;
    @BindView(R.id.recycler_view)
    RecyclerView recyclerView;
    NewGiftDialogAdapter newGiftDialogAdapter;
    @BindView(R.id.gift_point)
    TextView giftPoint;
    @BindView(R.id.ad_view)
    ImageView adView;

    int mPoints;
    String mTargetId;
    ArrayList<String> mTargetList;
    Map mIdNameMap;
    /**
     * 0 means no preselected category; initTabLayout then falls back to the first tab.
     */
    int selectCategoryId;
    private GiftListener mListener;
    private GiftModel selectGiftData;
    private List<GiftModel> selectGiftList;
    /**
     * Set only in onLoadFinished; tab selection reads it, so tabs must not be built before it
     * arrives.
     */
    private GiftPacket data;
    /**
     * Count reported by the adapter for the selected gift; the cost is the gift's point price
     * times this.
     */
    private int totalCount;



    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(getContentLayout(), container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @LayoutRes
    public int getContentLayout() {
        return R.layout.fragment_new_gift;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
        performData();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mPoints = bundle.getInt("bundle_points", 0);
            mTargetId = bundle.getString("bundle_target_id");
            mTargetList = bundle.getStringArrayList("bundle_target_list");
            selectCategoryId = bundle.getInt("BUNDLE_CATEGORY_ID");
            // Any non-Map value, including a missing one, falls back to an empty map.
            Serializable map = bundle.getSerializable("bundle_id_name_map");
            if (map instanceof Map) {
                mIdNameMap = (Map) map;
            } else {
                mIdNameMap = Collections.emptyMap();
            }
        }
        // The subscription lasts until onDestroy unregisters the key. Each event updates both the
        // balance used by the send check and the label.
        RxBus.getInstance().register(UPDATE_LATEST_POINT).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer integer) throws Exception {
                mPoints = integer;
                giftPoint.setText(Utility.formatPoint(integer));
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sized here because the dialog window exists once the dialog starts; the sheet spans the
        // full width and is anchored to the bottom.
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        RxBus.getInstance().unregister(UPDATE_LATEST_POINT);
    }

    private void initView() {
        newGiftDialogAdapter = new NewGiftDialogAdapter();
        // Each selection keeps the gift and count for sending and redraws all cells, so the
        // highlight and count label move.
        newGiftDialogAdapter.setOnItemSelect(new NewGiftDialogAdapter.OnItemSelect() {
            @Override
            public void onItemSelected(GiftModel giftData, int totalCount) {
                selectGiftData = giftData;
                NewGiftDialogFragment.this.totalCount = totalCount;
                newGiftDialogAdapter.notifyDataSetChanged();
            }
        });
        // Two rows that scroll horizontally.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2,GridLayoutManager.HORIZONTAL,false));
        recyclerView.setAdapter(newGiftDialogAdapter);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Switching category drops the previous selection both here and in the adapter, so
                // send does nothing until a new gift is tapped.
                selectGiftData = null;
                totalCount = 0;
                int categoryId = data.getCategoryList().get(tab.getPosition()).mId;
                selectGiftList = data.getGiftList(categoryId);
                // Most expensive first: prices 10, 500, 50 show as 500, 50, 10. The list returned
                // by data is sorted in place.
                Collections.sort(selectGiftList, new Comparator<GiftModel>() {
                    @Override
                    public int compare(GiftModel o1, GiftModel o2) {
                        return Integer.compare(o2.mPoint,o1.mPoint);
                    }
                });
                newGiftDialogAdapter.removeFocus();
                newGiftDialogAdapter.setNewData(selectGiftList);
                
                // A banner, when the category has one, opens the category's URL on tap; if no app
                // handles it, the tap is ignored.
                if (!TextUtils.isEmpty(data.getCategoryList().get(tab.getPosition()).getBanner())){
                    adView.setVisibility(View.VISIBLE);
                    if (getActivity() != null){
                        Glide.with(getActivity()).load(data.getCategoryList().get(tab.getPosition()).getBanner()).into(adView);
                        adView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    Uri uri = Uri.parse(data.getCategoryList().get(tab.getPosition()).getUrl());
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    getActivity().startActivity(intent);
                                } catch (ActivityNotFoundException e) {}
                            }
                        });
                    }
                }else{
                    adView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        giftPoint.setText(Utility.formatPoint(mPoints));
    }

    private void performData() {
        getLoaderManager().initLoader(0, null, this);
    }

    /**
     * Rebuilds the tabs from scratch for each loaded packet, with tab position equal to category
     * position, which onTabSelected relies on to look the category up again.
     */
    private void initTabLayout() {
        List<GiftCategory> categoryList = data.getCategoryList();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < categoryList.size(); i++) {
            titles.add(categoryList.get(i).mCategoryName);
        }

        tabLayout.removeAllTabs();
        for (int i = 0; i < titles.size(); i++) {
            tabLayout.addTab(tabLayout.newTab().setText(titles.get(i)));
        }

        // Selects the tab whose category id matches the requested one and stops; otherwise it
        // selects the first tab, if any tab exists.
        if (selectCategoryId != 0) {
            for (int i = 0; i < categoryList.size(); i++) {
                if (categoryList.get(i).mId == selectCategoryId) {
                    tabLayout.getTabAt(i).select();
                    return;
                }
            }
        }

        // select first tab
        if (tabLayout.getTabAt(0) != null) {
            tabLayout.getTabAt(0).select();
        }
    }

    public void setGiftListener(GiftListener listener) {
        mListener = listener;
    }

    @Override
    public Loader<GiftPacket> onCreateLoader(int id, Bundle args) {
        GiftLoader giftLoader = new GiftLoader(getContext());
        giftLoader.setMode(0);
        return giftLoader;
    }

    @Override
    public void onLoadFinished(Loader<GiftPacket> loader, GiftPacket data) {
        // Stored before building tabs because tab selection reads it.
        this.data = data;
        initTabLayout();
    }

    /**
     * The dialog is always dismissed, whether a gift was sent, points were short or nothing was
     * selected. The cost is price times count: a 50-point gift at count 10 needs at least 500
     * points. Gifts marked multiple go through onSendFullAutoGift with the current balance, and
     * others through onSendGift. When points are short, a toast is shown and the listener is asked
     * to open the point store.
     */
    @OnClick(R.id.send_gift)
    void onSendGiftClick() {
        if (selectGiftData != null && mListener != null) {
            if (mPoints >= selectGiftData.mPoint*totalCount) {
                if (selectGiftData.multiple) {
                    mListener.onSendFullAutoGift(mTargetId, selectGiftData,totalCount, mPoints);
                } else {
                    mListener.onSendGift(mTargetId, selectGiftData,totalCount);
                }
            } else {
                UiUtils.showToast(getContext(), getString(R.string.no_more_points));
                mListener.onStorePoint();
            }
        }
        dismiss();
    }
    @OnClick(R.id.deposit)
    void onDepositClick() {
        if (mListener != null) {
            mListener.onStorePoint();
        }
    }
    BillingManager mBillingManager;
    @Override
    public void onLoaderReset(Loader<GiftPacket> loader) {

    }

    public interface GiftListener {
        void onPreSendGift(String targetId, GiftModel data, int count);

        void onReplyGift(String targetId, GiftModel data);

        void onSendGift(String targetId, GiftModel model, int count);

        void onSendFullAutoGift(String id, GiftModel model,int count, int points);

        void onStorePoint();
    }
    @Override
    public void onResume() {
        super.onResume();
        // A new manager is made on each resume and destroyed in onPause, so a billing connection
        // exists only while the dialog is in the foreground.
        mBillingManager = new BillingManager(getActivity(), new UpdateListener());
        // 0: billing client is ready
        if (mBillingManager.getBillingClientResponseCode() == 0) {
            mBillingManager.queryPurchases();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mBillingManager != null) {
            mBillingManager.destroy();
        }
    }

    private class UpdateListener implements BillingManager.BillingUpdatesListener {
        @Override
        public void onBillingClientSetupFinished() {
        }

        @Override
        public void onConsumeFinished(String token, int result, Purchase purchase) {
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            // Each purchase becomes a Bill with its first SKU as the product. The token goes into
            // the shared unconsumeBillSet before the server call, so a repeated query while a send
            // is pending skips it. The purchase is consumed only after the server accepts the
            // bill, and the token is removed either way, so a failed send can be retried on a
            // later query.
            for (final Purchase purchase : purchases) {
                final Bill bill = new Bill();
                bill.orderId = purchase.getOrderId();
                bill.packageName = purchase.getPackageName();
                bill.productId = purchase.getSkus().get(0);
                bill.purchaseToken = purchase.getPurchaseToken();
                if (!GlobalConstant.unconsumeBillSet.contains(bill.purchaseToken)) {
                    GlobalConstant.unconsumeBillSet.add(bill.purchaseToken);
                    UserManagerImpl.get().sendBill(new GenericTracker() {
                        @Override
                        public void onSuccess(Response response) {
                            mBillingManager.consumeAsync(purchase.getPurchaseToken(), purchase);
                            GlobalConstant.unconsumeBillSet.remove(bill.purchaseToken);
                        }

                        @Override
                        public void onError(String errorMsg) {
                            GlobalConstant.unconsumeBillSet.remove(bill.purchaseToken);
                        }
                    }, bill);
                }
            }
        }

    }
}

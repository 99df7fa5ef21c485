/*
 * Shows a dialog for sending a gift to a guest. It has a header with the guest's name and round
 * avatar, the user's point balance, and a two-row horizontal grid of gifts from one category.
 * Setup runs in onActivityCreated as init, then initView, then loadData, and the loader's result
 * flows through onLoadFinished into updateAdapter. The selected gift is kept in selectGiftData and
 * checked against memberPoint, which the RxBus UPDATE_LATEST_POINT stream keeps current. While the
 * dialog is resumed, a BillingManager reports purchases, which are sent to the server through
 * UserManagerImpl and consumed once accepted.
 */
package com.tordavan.angellive.gift;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.billingclient.api.Purchase;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.tordavan.angellive.R;
import com.tordavan.angellive.billing.BillingManager;
import com.tordavan.angellive.cache.GlobalConstant;
import com.tordavan.angellive.http.Response;
import com.tordavan.angellive.impl.UserManagerImpl;
import com.tordavan.angellive.model.Bill;
import com.tordavan.angellive.model.GuestModel;
import com.tordavan.angellive.tracker.GenericTracker;
import com.tordavan.angellive.utils.GlideCircleTransform;
import com.tordavan.angellive.utils.RxBus;
import com.tordavan.angellive.utils.UiUtils;
import com.tordavan.angellive.utils.Utility;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class LiveShowGiftDialogFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<GiftPacket> {

    /**
     * RxBus key for balance updates. It is registered in init and unregistered in onDestroy.
     */
    public static final String UPDATE_LATEST_POINT = "UPDATE_LATEST_POINT";

    private BillingManager mBillingManager;
    private GiftListener mListener;

    @BindView(R.id.tvGuestName)
    TextView tvGuestName;

    @BindView(R.id.ivHead)
    ImageView ivHead;

    @BindView(R.id.giftPoint)
    TextView giftPoint;

    @BindView(R.id.nested_scroll_view)
    HorizontalScrollView horizontalScrollView;

    @BindView(R.id.recycler_view)
    RecyclerView recyclerView;

    private static final String EXTRA_GUEST_NAME = "EXTRA_GUEST_NAME";
    private static final String EXTRA_THUMBNAIL = "EXTRA_THUMBNAIL";
    private static final String EXTRA_TARGET_ID = "EXTRA_TARGET_ID";
    private static final String EXTRA_MEMBER_POINT = "EXTRA_MEMBER_POINT";
    private static final String EXTRA_CATEGORY_ID = "EXTRA_CATEGORY_ID";

    /**
     * Starts from the arguments in initView and is then replaced by each RxBus balance update.
     */
    private int memberPoint;
    /**
     * Set from the arguments and replaced by updateGuestModel. It is passed to onSendGift as the
     * recipient.
     */
    private String targetId;
    /**
     * Category passed to GiftPacket.getGiftList to choose which gifts fill the grid.
     */
    private int selectCategoryId;

    private NewGiftDialogAdapter newGiftDialogAdapter;
    private GiftModel selectGiftData;
    private GiftPacket data;

    /**
     * The type argument becomes the gift category id that init reads back.
     */
    public static LiveShowGiftDialogFragment newInstance(String guestName, String thumbnail, String guestId, int memberPoint, int type) {
        LiveShowGiftDialogFragment fragment = new LiveShowGiftDialogFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_GUEST_NAME, guestName);
        args.putString(EXTRA_THUMBNAIL, thumbnail);
        args.putString(EXTRA_TARGET_ID, guestId);
        args.putInt(EXTRA_MEMBER_POINT, memberPoint);
        args.putInt(EXTRA_CATEGORY_ID, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(getContentLayout(), container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // init must run before loadData, because onLoadFinished fills the adapter that init
        // creates. initView then sets memberPoint from the arguments.
        init();
        initView();
        loadData();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new BillingManager is created on every resume and destroyed in onPause, so one exists
        // only while the dialog is in the foreground.
        mBillingManager = new BillingManager(getActivity(), new UpdateListener());
        // 0 means the billing client is ready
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

    @Override
    public void onDestroy() {
        super.onDestroy();
        RxBus.getInstance().unregister(UPDATE_LATEST_POINT);
    }

    @Override
    public Loader<GiftPacket> onCreateLoader(int id, Bundle args) {
        GiftLoader loader = new GiftLoader(getContext());
        loader.setMode(0);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<GiftPacket> loader, GiftPacket data) {
        // Kept so updateAdapter can read the packet. The loader may deliver again, for example
        // when initLoader reuses a loader that has already finished.
        this.data = data;
        updateAdapter();
    }

    @Override
    public void onLoaderReset(Loader<GiftPacket> loader) {

    }

    public void setGiftListener(GiftListener listener) {
        mListener = listener;
    }

    public void updateGuestModel(GuestModel guestModel) {

        // Returns early for the current guest and skips reloading the header and avatar. targetId
        // must be non-null here, or equals throws.
        if(targetId.equals(guestModel.getId())){
            return;
        }

        targetId = guestModel.getId();

        tvGuestName.setText(guestModel.getNickname());

        Glide.with(this)
                .load(guestModel.getThumbnail())
                .apply(new RequestOptions()
                        .transform(new GlideCircleTransform(getContext(), 2, getContext().getResources().getColor(R.color.white))))
                .into(ivHead);

    }

    @OnClick(R.id.sendGift)
    void onSendGiftClick() {

        // With no selected gift or no listener, nothing is sent, but the dialog still closes
        // below.
        if (selectGiftData != null && mListener != null) {

            Log.d("Debug", "selectGiftData : " + selectGiftData.mName);

            // An equal balance is enough. This compares against memberPoint, which starts from the
            // arguments and follows the latest RxBus value.
            if (memberPoint >= selectGiftData.mPoint) {
                // Quantity is always 1. Example: memberPoint 120 with a 100-point gift sends the
                // gift, while memberPoint 80 shows the toast and asks the host to top up.
                mListener.onSendGift(targetId, selectGiftData, 1);
            } else {
                UiUtils.showToast(getContext(), getString(R.string.no_more_points));
                mListener.onStorePoint();
            }
        }
        // Runs on every path, so a refused or empty send still dismisses the dialog.
        dismiss();
    }

    @OnClick(R.id.deposit)
    void onDepositClick() {
        // Unlike sending, a deposit leaves the dialog open.
        if (mListener != null) {
            mListener.onStorePoint();
        }
    }

    private void init() {

        // Without arguments, targetId stays null and the category is 0.
        Bundle bundle = getArguments();
        if (bundle != null) {
            targetId = bundle.getString(EXTRA_TARGET_ID);
            selectCategoryId = bundle.getInt(EXTRA_CATEGORY_ID);
        }

        newGiftDialogAdapter = new NewGiftDialogAdapter();
        newGiftDialogAdapter.setOnItemSelect(new NewGiftDialogAdapter.OnItemSelect() {
            @Override
            public void onItemSelected(GiftModel giftModel, int position) {
                selectGiftData = giftModel;
                // Redraws every item so the adapter can show the new selection.
                newGiftDialogAdapter.notifyDataSetChanged();
            }
        });

        // With horizontal orientation, the span count of 2 is the number of rows, and the grid
        // scrolls sideways.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(newGiftDialogAdapter);

        // Updates memberPoint and the displayed text. Results are
        // observed on the main thread because setText touches views.
        RxBus.getInstance().register(UPDATE_LATEST_POINT)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        memberPoint = integer;
                        giftPoint.setText(Utility.formatPoint(integer));
                    }
                });
    }

    private void initView() {

        Bundle bundle = getArguments();
        if (bundle != null) {
            String guestName = bundle.getString(EXTRA_GUEST_NAME);
            String thumbnail = bundle.getString(EXTRA_THUMBNAIL);
            memberPoint = bundle.getInt(EXTRA_MEMBER_POINT);

            giftPoint.setText(Utility.formatPoint(memberPoint));
            tvGuestName.setText(guestName);

            Glide.with(this)
                    .load(thumbnail)
                    .apply(new RequestOptions()
                            .transform(new GlideCircleTransform(getContext(), 2, getContext().getResources().getColor(R.color.white))))
                    .into(ivHead);
        }
    }

    private void loadData() {
        LoaderManager loaderManager = this.getLoaderManager();
        // Uses loader id 0. initLoader reuses an existing loader with that id, for example after a
        // configuration change, and redelivers its last data instead of loading again.
        loaderManager.initLoader(0, null, this);
    }

    private void updateAdapter() {

        // data must be non-null here, because getGiftList is called on it directly.
        List<GiftModel> list = data.getGiftList(selectCategoryId);
        newGiftDialogAdapter.removeFocus();
        newGiftDialogAdapter.setNewData(list);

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

            // Each purchase token is added to the shared unconsumeBillSet while its bill is being
            // sent, so a repeated purchase update does not send the same token twice.
            for (final Purchase purchase : purchases) {
                final Bill bill = new Bill();
                bill.orderId = purchase.getOrderId();
                bill.packageName = purchase.getPackageName();
                // Only the first SKU of a purchase is recorded in the bill.
                bill.productId = purchase.getSkus().get(0);
                bill.purchaseToken = purchase.getPurchaseToken();

                if (!GlobalConstant.unconsumeBillSet.contains(bill.purchaseToken)) {
                    GlobalConstant.unconsumeBillSet.add(bill.purchaseToken);
                    UserManagerImpl.get().sendBill(new GenericTracker() {
                        @Override
                        public void onSuccess(Response response) {
                            // The purchase is consumed only after the server accepts the bill, and
                            // the token is then removed from the set.
                            mBillingManager.consumeAsync(purchase.getPurchaseToken(), purchase);
                            GlobalConstant.unconsumeBillSet.remove(bill.purchaseToken);
                        }

                        @Override
                        public void onError(String result) {
                            // On error the token is removed without consuming, so a later purchase
                            // update sends it again.
                            GlobalConstant.unconsumeBillSet.remove(bill.purchaseToken);
                        }
                    }, bill);
                }
            }
        }
    }

    @LayoutRes
    public int getContentLayout() {
        // Public, so a subclass can supply a different layout that has the view ids the bindings
        // require.
        return R.layout.fragment_live_show_gift;
    }


    public interface GiftListener {

        void onSendGift(String guestId, GiftModel giftModel, int quantity);

        void onStorePoint();
    }
}

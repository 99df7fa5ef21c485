/*
 * Shows the user's remaining points and two history tables, purchases and point usage, switched by
 * two tab buttons. fetchData fires three independent requests: one sets the balance and two
 * rebuild mConsumeList and mUsageList. The adapter is then handed whichever list mConsume selects,
 * so a reply arriving late still refreshes the visible tab. A BillingManager lives from onResume
 * to onPause. Purchases it reports are sent to the server, then consumed and the balance reloaded.
 * A shared set of purchase tokens stops the same purchase from being sent twice while a send is in
 * progress.
 */
package com.tordavan.angellive.settings;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;
import com.tordavan.angellive.BaseActivity;
import com.tordavan.angellive.LiveBillingIABDialogFragment;
import com.tordavan.angellive.Logger;
import com.tordavan.angellive.R;
import com.tordavan.angellive.billing.BillingManager;
import com.tordavan.angellive.cache.GlobalConstant;
import com.tordavan.angellive.http.Response;
import com.tordavan.angellive.impl.UserManagerImpl;
import com.tordavan.angellive.model.Bill;
import com.tordavan.angellive.model.LiveMaster;
import com.tordavan.angellive.model.LiveRoomGiftList;
import com.tordavan.angellive.model.PurchaseOrderLis;
import com.tordavan.angellive.tracker.GenericTracker;
import com.tordavan.angellive.utils.UiUtils;
import com.tordavan.angellive.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PointsSettings extends BaseActivity implements View.OnClickListener {
    private TextView mAmount;
    private ListView mListView;
    private EditText mDiscountEdit;
    private TextView mBtnPurchase, mBtnUse, mTitleDate, mTitlePoints;
    private LayoutInflater inflater;
    private SimpleDateFormat dateformat;
    private MyListAdapter mAdapter;
    /**
     * True while the purchase tab is selected and false for the usage tab; it decides which list
     * each data refresh shows.
     */
    private boolean mConsume = true;
    /**
     * Replaced on every onResume and destroyed in onPause, so it must not be used while the screen
     * is paused.
     */
    BillingManager mBillingManager;

    public static void startActivity(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, PointsSettings.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    
        setContentView(R.layout.activity_points_settings);

        // Dates in both tables are shown as year-month-day with a fixed US locale, so digits are
        // not localised.
        dateformat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        inflater = getLayoutInflater();
        initUI();
        fetchData();
    }

    private void initUI() {
        mAmount = (TextView)findViewById(R.id.amount);
        mDiscountEdit = (EditText)findViewById(R.id.edit);
        mBtnPurchase = (TextView)findViewById(R.id.btnPurchase);
        mBtnUse = (TextView)findViewById(R.id.btnUse);
        mTitleDate = (TextView)findViewById(R.id.title_date);
        mTitlePoints = (TextView)findViewById(R.id.title_points);
        mAdapter = new MyListAdapter();
        mListView = (ListView)findViewById(R.id.listView);
        mListView.setAdapter(mAdapter);

        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnBuy).setOnClickListener(this);
        findViewById(R.id.btnExchange).setOnClickListener(this);
        mBtnPurchase.setOnClickListener(this);
        mBtnUse.setOnClickListener(this);
    }

    List<ListItem> mConsumeList = new ArrayList<>();
    List<ListItem> mUsageList = new ArrayList<>();

    /**
     * Re-run after each purchase the server accepts, so the balance and both histories are
     * reloaded. The three replies can arrive in any order. Each list reply rebuilds only its own
     * list and then redisplays the current tab.
     */
    private void fetchData() {
        UserManagerImpl.get().getPersonalInfo(new GenericTracker() {
            @Override
            public void onSuccess(Response response) {
                if(response == null) {
                    return ;
                }

                Logger.d("TDEBUG", "getPersonalInfo:");
                Logger.d("TDEBUG", "" + response);

                LiveMaster liveMaster = new Gson().fromJson(response.getContent(), LiveMaster.class);
                // Only the balance is read from the parsed user data.
                mAmount.setText(liveMaster.remainPoints + "");
            }

            @Override
            public void onError(String text) {

            }
        });

        UserManagerImpl.get().getUsageRecords(new GenericTracker() {
            @Override
            public void onSuccess(Response response) {
                try {
                    // A malformed body is logged, and the previous usage rows stay on screen.
                    LiveRoomGiftList liveRoomGiftList = new Gson().fromJson(response.getContent(), LiveRoomGiftList.class);
                    notifyUsageDataChanged(liveRoomGiftList.liveRoomGiftList);
                } catch (JsonSyntaxException e) {
                    Logger.e("dev", e.toString());
                }
            }

            @Override
            public void onError(String text) {

            }
        }, 10000, 1);

        UserManagerImpl.get().getTransactionRecords(new GenericTracker() {
            @Override
            public void onSuccess(Response response) {
                try {
                    PurchaseOrderLis purchaseOrderLis = new Gson().fromJson(response.getContent(), PurchaseOrderLis.class);
                    notifyPurchaseDataChanged(purchaseOrderLis.getPuchaseOrderList());
                } catch (JsonSyntaxException e) {
                    Logger.e("dev", e.toString());
                }
            }

            @Override
            public void onError(String text) {

            }
        }, 10000, 1);

    }

    /**
     * Rebuilds the purchase rows from scratch, one per order. The label is the point count
     * followed by the points unit, so 300 becomes "300 點". Clearing here does not disturb the rows
     * on screen, because the adapter keeps its own copy until update is called.
     */
    private void notifyPurchaseDataChanged(List<PurchaseOrderLis.PuchaseOrderListBean> data){
        mConsumeList.clear();
        for(PurchaseOrderLis.PuchaseOrderListBean purchase : data) {
            ListItem item = new ListItem(purchase.getUpdateAt(), String.valueOf(purchase.getPoints() + " 點"));
            mConsumeList.add(item);
        }

        mAdapter.update(mConsume ? mConsumeList : mUsageList);
    }

    /**
     * Same rebuild as for purchases, using each gift's creation time and points spent.
     */
    private void notifyUsageDataChanged(List<LiveRoomGiftList.LiveRoomGift> data){
        mUsageList.clear();
        for(LiveRoomGiftList.LiveRoomGift gift : data) {
            ListItem item = new ListItem(gift.createAt, String.valueOf(gift.consumptionPoint) + " 點");
            mUsageList.add(item);
        }

        mAdapter.update(mConsume ? mConsumeList : mUsageList);
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.btnBack:
                finish();
                break;
            case R.id.btnBuy:
                LiveBillingIABDialogFragment dialogFragment = new LiveBillingIABDialogFragment();
                UiUtils.showSingleDialogFrag(getSupportFragmentManager(), dialogFragment);

                break;
            // The two tab branches mirror each other: swap the highlight colour, relabel both
            // column headers, record the tab in mConsume and show that tab's list.
            case R.id.btnPurchase:
                mBtnPurchase.setBackgroundColor(Color.parseColor("#EA267A"));
                mBtnUse.setBackgroundColor(Color.parseColor("#646464"));
                mTitleDate.setText("購買日期");
                mTitlePoints.setText("購買點數");
                mConsume = true;
                mAdapter.update(mConsumeList);

                break;
            case R.id.btnUse:
                mBtnPurchase.setBackgroundColor(Color.parseColor("#646464"));
                mBtnUse.setBackgroundColor(Color.parseColor("#EA267A"));
                mTitleDate.setText("使用日期");
                mTitlePoints.setText("使用點數");
                mConsume = false;
                mAdapter.update(mUsageList);

                break;

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mBillingManager = new BillingManager(this, new UpdateListener());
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

    private class UpdateListener implements BillingManager.BillingUpdatesListener {

        @Override
        public void onBillingClientSetupFinished() {

        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchaseList) {
            // Each purchase becomes a Bill that uses only its first product id. The token is added
            // to the shared set before sending and removed when the request ends either way. A
            // purchase already being sent is skipped, and after an error it can be sent again on a
            // later update.
            for (Purchase purchase : purchaseList) {
                final Bill bill = new Bill();
                bill.orderId = purchase.getOrderId();
                bill.packageName = purchase.getPackageName();
                bill.productId = purchase.getSkus().get(0);
                bill.purchaseToken = purchase.getPurchaseToken();

                if(!GlobalConstant.unconsumeBillSet.contains(bill.purchaseToken)) {
                    GlobalConstant.unconsumeBillSet.add(bill.purchaseToken);

                    UserManagerImpl.get().sendBill(new GenericTracker() {
                        @Override
                        public void onSuccess(Response response) {
                            // The purchase is consumed only after the server has recorded the
                            // bill, and the balance is then reloaded to show the new points.
                            mBillingManager.consumeAsync(purchase.getPurchaseToken(), purchase);
                            fetchData();
                            GlobalConstant.unconsumeBillSet.remove(bill.purchaseToken);
                        }

                        @Override
                        public void onError(String text) {
                            GlobalConstant.unconsumeBillSet.remove(bill.purchaseToken);
                        }
                    }, bill);

                }
            }
        }

        @Override
        public void onConsumeFinished(String token, int result, Purchase purchase) {

        }

    }

    /**
     * Caches a row's two text views so a recycled row skips findViewById.
     */
    private static class Holder {
        public TextView date;
        public TextView amount;
    }

    class MyListAdapter extends BaseAdapter {
        List<ListItem> list = new ArrayList<>();

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public ListItem getItem(int i) {
            return list.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;

            Holder holder;
            if (convertView == null) {
                holder = new Holder();
                v = inflater.inflate(R.layout.list_item_points, parent, false);

                holder.date = (TextView)v.findViewById(R.id.title);
                holder.amount = (TextView)v.findViewById(R.id.amount);

                ViewGroup.LayoutParams lp = v.getLayoutParams();
                // The 50 dp height is applied only when a row is first inflated; recycled rows
                // keep it.
                lp.height = (int)Utils.convertDpToPixel(50, PointsSettings.this);
                v.setLayoutParams(lp);

                v.setTag(holder);

            } else {
                v = convertView;
                holder = (Holder)v.getTag();
            }

            ListItem item = getItem(position);

            // The long is formatted as milliseconds since the epoch, in the device's default time
            // zone.
            holder.date.setText(dateformat.format(item.date));
            holder.amount.setText(item.amount);

            return v;
        }

        /**
         * Copies the list, so later clear() and add calls on the activity's lists do not change
         * the rows shown until update is called again.
         */
        public void update(List<ListItem> list) {
            this.list = new ArrayList<>(list);
            notifyDataSetChanged();
        }
    }

    /**
     * One history row: date holds epoch milliseconds, and amount holds the finished label text.
     */
    class ListItem {
        long date;
        String amount;

        ListItem(long date, String amount) {
            this.date = date;
            this.amount = amount;
        }
    }
}

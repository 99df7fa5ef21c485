/*
 * Shows a ranking list in a dialog with two category tabs and four period tabs; each category has
 * its own adapter, request and tracker. Builder inflates and binds the layout. build() gives the
 * list to the dialog, then simulates a tap on the gift tab, which selects a category and a period
 * and sends the first request. A period tap goes through onTimeTabClick to loadSummary, which
 * empties the current category's adapter and asks FeedManagerImpl for that period; the tracker
 * fills the adapter on success. Tapping a row fetches that user's LiveMaster data and opens
 * HostIntroActivity. build() must run before show() or any tab handler, because it is what assigns
 * recyclerView.
 */
package com.tordavan.angellive.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatDialog;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.tordavan.angellive.AngelLiveServiceHelper;
import com.tordavan.angellive.HostIntroActivity;
import com.tordavan.angellive.R;
import com.tordavan.angellive.http.Response;
import com.tordavan.angellive.impl.FeedManagerImpl;
import com.tordavan.angellive.model.LiveMaster;
import com.tordavan.angellive.model.RankingData;
import com.tordavan.angellive.model.RankingDataSet;
import com.tordavan.angellive.tracker.GenericTracker;
import com.google.gson.Gson;

import java.util.ArrayList;

public class RankDialog extends AppCompatDialog {

    private RecyclerView recyclerView;
    private RankDialogGiftAdapter giftAdapter;
    private RankDialogHostAdapter hostAdapter;
    /**
     * Distinct markers for the current category; loadSummary reads tabType to choose which adapter
     * to clear and which request to send.
     */
    private final int TAB_GIFT = 111;
    private final int TAB_HOST = 112;
    /**
     * Starts as TAB_GIFT, which matches the tab that build() selects first.
     */
    private int tabType;
    private Context context;

    public RankDialog(Context context) {
        super(context);
        tabType = TAB_GIFT;
        this.context = context;
        giftAdapter = new RankDialogGiftAdapter();
        hostAdapter = new RankDialogHostAdapter();
        // A row click requests the profile of that row's userId and, once the response parses,
        // opens the host intro screen. The position indexes the adapter's current data, so it
        // refers to the rows on screen at the moment of the click.
        giftAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                AngelLiveServiceHelper.getLiveMasterInfo(new GenericTracker() {
                    @Override
                    public void onSuccess(Response response) {
                        String json = response.getContent();
                        // Gson returns null for empty content; that case goes to onError instead
                        // of opening the screen with no profile.
                        LiveMaster liveMaster = new Gson().fromJson(json, LiveMaster.class);

                        if (liveMaster == null) {
                            // onError has an empty body, so a failed lookup leaves the dialog
                            // unchanged and shows no message.
                            onError("getLiveMasterInfo");
                            return;
                        }

                        HostIntroActivity.startActivity(context, liveMaster);
                    }

                    @Override
                    public void onError(String message) {

                    }
                }, giftAdapter.getData().get(position).userId);
            }
        });
        // Same flow as the gift list, but the userId is read from the host adapter's data.
        hostAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                AngelLiveServiceHelper.getLiveMasterInfo(new GenericTracker() {
                    @Override
                    public void onSuccess(Response response) {
                        String json = response.getContent();
                        LiveMaster liveMaster = new Gson().fromJson(json, LiveMaster.class);

                        if (liveMaster == null) {
                            onError("getLiveMasterInfo");
                            return;
                        }

                        HostIntroActivity.startActivity(context, liveMaster);
                    }

                    @Override
                    public void onError(String message) {

                    }
                }, hostAdapter.getData().get(position).userId);
            }
        });
    }

    /**
     * Handles the gift-category ranking: a parsed set replaces every row of the gift adapter, and
     * the adapter numbers those rows from 1.
     */
    GenericTracker giftTracker = new GenericTracker() {
        @Override
        public void onSuccess(Response response) {
            String json = response.getContent();
            RankingDataSet rankingDataSet = new Gson().fromJson(json, RankingDataSet.class);
            if (rankingDataSet == null) {
                onError("getGiverRanking");
                return;
            }
            giftAdapter.setNewData(rankingDataSet.data);
        }

        @Override
        public void onError(String error) {

        }
    };

    /**
     * Mirrors giftTracker but fills the host adapter, so each category's rows stay in their own
     * adapter when the user switches tabs.
     */
    GenericTracker hostTracker = new GenericTracker() {
        @Override
        public void onSuccess(Response response) {
            String json = response.getContent();
            RankingDataSet rankingDataSet = new Gson().fromJson(json, RankingDataSet.class);
            if (rankingDataSet == null) {
                onError("getReceiverRanking");
                return;
            }
            hostAdapter.setNewData(rankingDataSet.data);
        }

        @Override
        public void onError(String error) {

        }
    };

    /**
     * Changing category only swaps the adapter and tabType and does not load anything; the Builder
     * triggers the load by re-selecting the day tab. Ids other than the two category tabs are
     * ignored.
     */
    public void onCategoryTabClick(int id) {
        switch (id) {
            case R.id.tab_gift:
                tabType = TAB_GIFT;
                recyclerView.setAdapter(giftAdapter);
                break;
            case R.id.tab_host:
                tabType = TAB_HOST;
                recyclerView.setAdapter(hostAdapter);
                break;
        }
    }

    /**
     * Maps each period tab to the period key sent with the request; for example, the week tab
     * loads "WEEK". Other ids do nothing.
     */
    public void onTimeTabClick(int id) {
        switch (id) {
            case R.id.tab_day:
                loadSummary("TODAY");
                break;
            case R.id.tab_week:
                loadSummary("WEEK");
                break;
            case R.id.tab_month:
                loadSummary("MONTH");
                break;
            case R.id.tab_total:
                loadSummary("ALL");
                break;
        }
    }

    /**
     * type is the period key, and the request goes to the endpoint for the category that tabType
     * names.
     */
    public void loadSummary(String type) {
        switch (tabType) {
            case TAB_GIFT:
                // Emptying the list first keeps the previous period's rows from showing while the
                // new request is pending.
                giftAdapter.replaceData(new ArrayList<>());
                FeedManagerImpl.get().getGiverRanking(giftTracker, type);
                break;
            case TAB_HOST:
                hostAdapter.replaceData(new ArrayList<>());
                FeedManagerImpl.get().getReceiverRanking(hostTracker, type);
                break;
        }
    }

    @Override
    public void show() {
        super.show();
        // The width is read in a posted task because that task runs after the dialog's first
        // layout pass; read directly after super.show(), it may still be 0. The adapters use it as
        // the width of every row.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                giftAdapter.setWidth(recyclerView.getWidth());
                hostAdapter.setWidth(recyclerView.getWidth());
            }
        });
    }

    public static class Builder {

        RankDialog customDialog;
        View custiomView;

        /**
         * Needs an Activity. The dialog is created first, then the layout is inflated and bound
         * into the fields below.
         */
        public Builder(Activity context) {
            customDialog = new RankDialog(context);
            custiomView = LayoutInflater.from(context).inflate(R.layout.view_rank_dialog, null);
            ButterKnife.bind(this, custiomView);
        }

        public RankDialog build() {
            // This must come before onTabGiftClick, because that call chain sets an adapter on the
            // dialog's recyclerView.
            customDialog.recyclerView = recyclerView;
            recyclerView.setLayoutManager(new LinearLayoutManager(customDialog.context));
            // The list is sized to half the screen height; a screen 1920 px tall gives a list 960
            // px tall.
            int height = customDialog.context.getResources().getDisplayMetrics().heightPixels;
            customDialog.setContentView(custiomView);
            // Replaces the default dialog window background, so only the inflated layout is drawn.
            customDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            recyclerView.getLayoutParams().height = (int) (height * 0.5);
            // Selecting the gift tab also selects the day tab, so the dialog opens on the gift
            // ranking for "TODAY" with its first request already sent.
            onTabGiftClick(gift);
            recyclerView.addItemDecoration(new DividerItemDecoration(customDialog.context, DividerItemDecoration.VERTICAL));
            return customDialog;
        }

        //region butterknife

        @BindView(R.id.recycler_view)
        RecyclerView recyclerView;

        @BindView(R.id.tab_gift)
        ImageButton gift;

        @BindView(R.id.tab_host)
        ImageButton host;

        @BindView(R.id.tab_day)
        Button day;

        @BindView(R.id.tab_week)
        Button week;

        @BindView(R.id.tab_month)
        Button month;

        @BindView(R.id.tab_total)
        Button total;

        @OnClick(R.id.tab_gift)
        void onTabGiftClick(View btn) {
            // Tapping the category already shown does nothing: it neither swaps adapters nor
            // reloads.
            if (gift.isSelected())
                return;
            gift.setSelected(true);
            host.setSelected(false);
            customDialog.onCategoryTabClick(btn.getId());
            // Clearing day first gets past onTabDayClick's own already-selected check, so a
            // category switch always reloads, and always for the day period. For example, from
            // host/month, tapping gift sends a "TODAY" request for the gift ranking.
            day.setSelected(false);
            onTabDayClick(day);
        }

        @OnClick(R.id.tab_host)
        void onTabHostClick(View btn) {
            // Mirror of onTabGiftClick for the host category.
            if (host.isSelected())
                return;
            gift.setSelected(false);
            host.setSelected(true);
            customDialog.onCategoryTabClick(btn.getId());
            day.setSelected(false);
            onTabDayClick(day);
        }

        @OnClick(R.id.tab_day)
        void onTabDayClick(View btn) {
            // Each period handler leaves exactly one of the four period buttons selected, and
            // sends no request when its button is already selected, so repeated taps cost nothing.
            if (day.isSelected())
                return;
            day.setSelected(true);
            week.setSelected(false);
            month.setSelected(false);
            total.setSelected(false);
            customDialog.onTimeTabClick(btn.getId());
        }

        @OnClick(R.id.tab_week)
        void onTabWeekClick(View btn) {
            if (week.isSelected())
                return;
            // Same pattern as the day tab, loading the week period.
            day.setSelected(false);
            week.setSelected(true);
            month.setSelected(false);
            total.setSelected(false);
            customDialog.onTimeTabClick(btn.getId());
        }

        @OnClick(R.id.tab_month)
        void onTabMonthClick(View btn) {
            if (month.isSelected())
                return;
            day.setSelected(false);
            week.setSelected(false);
            month.setSelected(true);
            total.setSelected(false);
            customDialog.onTimeTabClick(btn.getId());
        }

        @OnClick(R.id.tab_total)
        void onTabTotalClick(View btn) {
            if (total.isSelected())
                return;
            day.setSelected(false);
            week.setSelected(false);
            month.setSelected(false);
            total.setSelected(true);
            customDialog.onTimeTabClick(btn.getId());
        }

        //endregion
    }
}

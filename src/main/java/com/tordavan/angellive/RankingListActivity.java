/*
 * Shows a gift ranking leaderboard with six category buttons and six period tabs, and loads the
 * list for the chosen pair from a server endpoint. Every button or tab click that changes the
 * selection repaints the highlight, disables the two tab containers and calls getRankingList.
 * Swipe-to-refresh and the end of onCreate call it too. getRankingList clears the adapter, posts a
 * JSON body carrying a time zone offset to a URL built from the ranking item and the period,
 * parses the returned data array into LiveRankingModel entries, and hands the shared list back to
 * the adapter. CURRENT_ITEM and CURRENT_TYPE change at click time, while CURRENT_CATE changes only
 * when a request finishes.
 */
package com.tordavan.angellive;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.tordavan.angellive.adapter.LiveRankingAdapter;
import com.tordavan.angellive.model.LiveRankingModel;
import com.tordavan.angellive.utils.TimeZoneUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps view references bound once in onCreate plus three selection strings that the click
 * handlers and the request callbacks both read and write. Volley delivers its callbacks on the
 * main thread, so every access to these fields happens on the UI thread and none of them is
 * guarded.
 */
public class RankingListActivity extends BaseActivity {
    private ImageView btnBack;
    /**
     * Disabled at the start of every click-driven load and re-enabled on each completion path in
     * getRankingList; onCreate hides both of its scroll bars.
     */
    private HorizontalScrollView h_scrollView;
    /**
     * Toggled together with h_scrollView: disabled when a tab or category click starts a load and
     * enabled again when the load ends.
     */
    private View freq_tabbar;
    /**
     * The six category buttons each swap between a plain drawable and a _sel drawable, and every
     * category handler sets all six, so exactly one shows as selected after any category click.
     */
    private ImageView rank_receive;
    private ImageView rank_give;
    private ImageView rank_hits;
    private ImageView rank_time;
    private ImageView rank_new;
    private ImageView rank_sing;
    /**
     * Period tabs are the click targets; the matching ind_ views act as colored indicators and the
     * tx_ views as labels, and each tab handler repaints all six of both.
     */
    private View tab_today;
    private View tab_yesterday;
    private View tab_week;
    private View tab_lastweek;
    private View tab_month;
    private View tab_lastmonth;
    private View ind_today;
    private View ind_yesterday;
    private View ind_week;
    private View ind_lastweek;
    private View ind_month;
    private View ind_lastmonth;
    private TextView tx_today;
    private TextView tx_yesterday;
    private TextView tx_week;
    private TextView tx_lastweek;
    private TextView tx_month;
    private TextView tx_lastmonth;
    private SwipeRefreshLayout swipe_refresh;
    private RecyclerView rv_ranking;

    /**
     * Working slot for the entry being parsed; the response loop replaces it with a new object
     * before filling each array element, so every list element is a distinct instance.
     */
    private LiveRankingModel liveRankingModel = new LiveRankingModel();
    /**
     * The same list object is given to the adapter at construction and again through updateList,
     * and the response loop appends parsed entries to it.
     */
    private ArrayList<LiveRankingModel> liveRankingModelArrayList = new ArrayList<>();
    private LiveRankingAdapter liveRankingAdapter;
    /**
     * Created lazily by the first getRankingList call, then stopped and set back to null in
     * onDestroy.
     */
    private RequestQueue rankingQueue;

    /**
     * Category label such as RANK_RECEIVE that the category click guards compare against; it is
     * written only when a load ends, so it lags the highlighted button while a request is in
     * flight.
     */
    private String CURRENT_CATE;
    /**
     * Item segment of the request URL, set by a category click before the request starts;
     * rank_receive and rank_hits both use receiverRanking.
     */
    private String CURRENT_ITEM;
    /**
     * Period segment of the request URL (TODAY, YESTERDAY, WEEK, LAST_WEEK, MONTH, LAST_MONTH),
     * set by a tab click before the request starts.
     */
    private String CURRENT_TYPE;

    /**
     * Binds the views, sets the default selection, installs every listener, then starts the first
     * load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ranking_list);

        // The defaults are set before any listener exists, so the equals calls in the guards never
        // see a null field, and the final call loads receiverRanking for TODAY under the label
        // RANK_RECEIVE.
        CURRENT_CATE = "RANK_RECEIVE";
        CURRENT_ITEM = "receiverRanking";
        CURRENT_TYPE = "TODAY";
        // The adapter is built around the same list that getRankingList appends to, which is why
        // later loads only need to append and notify.
        liveRankingAdapter = new LiveRankingAdapter(RankingListActivity.this, liveRankingModelArrayList);

        btnBack = findViewById(R.id.btnBack);
        h_scrollView = findViewById(R.id.h_scrollView);
        h_scrollView.setHorizontalScrollBarEnabled(false);
        h_scrollView.setVerticalScrollBarEnabled(false);
        freq_tabbar = findViewById(R.id.freq_tabbar);
        rank_receive = findViewById(R.id.rank_receive);
        rank_give = findViewById(R.id.rank_give);
        rank_hits = findViewById(R.id.rank_hits);
        rank_time = findViewById(R.id.rank_time);
        rank_new = findViewById(R.id.rank_new);
        rank_sing = findViewById(R.id.rank_sing);
        tab_today = findViewById(R.id.tab_today);
        tab_yesterday = findViewById(R.id.tab_yesterday);
        tab_week = findViewById(R.id.tab_week);
        tab_lastweek = findViewById(R.id.tab_lastweek);
        tab_month = findViewById(R.id.tab_month);
        tab_lastmonth = findViewById(R.id.tab_lastmonth);
        ind_today = findViewById(R.id.ind_today);
        ind_yesterday = findViewById(R.id.ind_yesterday);
        ind_week = findViewById(R.id.ind_week);
        ind_lastweek = findViewById(R.id.ind_lastweek);
        ind_month = findViewById(R.id.ind_month);
        ind_lastmonth = findViewById(R.id.ind_lastmonth);
        tx_today = findViewById(R.id.tx_today);
        tx_yesterday = findViewById(R.id.tx_yesterday);
        tx_week = findViewById(R.id.tx_week);
        tx_lastweek = findViewById(R.id.tx_lastweek);
        tx_month = findViewById(R.id.tx_month);
        tx_lastmonth = findViewById(R.id.tx_lastmonth);
        swipe_refresh = findViewById(R.id.swipe_refresh);
        rv_ranking = findViewById(R.id.rv_ranking);
        // Vertical, non-reversed list with a divider drawn between rows.
        rv_ranking.setLayoutManager(new LinearLayoutManager(RankingListActivity.this, RecyclerView.VERTICAL, false));
        rv_ranking.addItemDecoration(new DividerItemDecoration(RankingListActivity.this, DividerItemDecoration.VERTICAL));
        rv_ranking.setAdapter(liveRankingAdapter);

        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // Reloads the current selection; passing CURRENT_CATE as the state leaves the category
        // label unchanged once the request ends. This path does not disable the tab containers,
        // but the completion code re-enables them anyway.
        swipe_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getRankingList(CURRENT_ITEM, CURRENT_TYPE, CURRENT_CATE);
            }
        });

        // Every category handler follows one pattern: check the guard, lock the tab containers,
        // repaint all six icons, set CURRENT_ITEM, then load with the new label. For example,
        // tapping rank_give while CURRENT_CATE is RANK_RECEIVE posts to
        // /api/v1/gift/giverRanking/TODAY, and CURRENT_CATE becomes RANK_GIVE only when the
        // response or the error arrives.
        rank_receive.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The guard reads CURRENT_CATE, which is updated only when a load ends, so a
                // second tap on the same button before the first load finishes passes the guard
                // again and sends another request.
                if (!CURRENT_CATE.equals("RANK_RECEIVE")) {
                    h_scrollView.setEnabled(false);
                    freq_tabbar.setEnabled(false);
                    rank_receive.setImageResource(R.drawable.rank_receive_sel);
                    rank_give.setImageResource(R.drawable.rank_give);
                    rank_hits.setImageResource(R.drawable.rank_hits);
                    rank_time.setImageResource(R.drawable.rank_time);
                    rank_new.setImageResource(R.drawable.rank_new);
                    rank_sing.setImageResource(R.drawable.rank_sing);
                    CURRENT_ITEM = "receiverRanking";
                    getRankingList(CURRENT_ITEM, CURRENT_TYPE, "RANK_RECEIVE");
                }
            }
        });

        rank_give.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!CURRENT_CATE.equals("RANK_GIVE")) {
                    h_scrollView.setEnabled(false);
                    freq_tabbar.setEnabled(false);
                    rank_receive.setImageResource(R.drawable.rank_receive);
                    rank_give.setImageResource(R.drawable.rank_give_sel);
                    rank_hits.setImageResource(R.drawable.rank_hits);
                    rank_time.setImageResource(R.drawable.rank_time);
                    rank_new.setImageResource(R.drawable.rank_new);
                    rank_sing.setImageResource(R.drawable.rank_sing);
                    CURRENT_ITEM = "giverRanking";
                    getRankingList(CURRENT_ITEM, CURRENT_TYPE, "RANK_GIVE");
                }
            }
        });

        // Sends the same receiverRanking item as rank_receive; only the label RANK_HITS differs,
        // and the entries are parsed as point rankings.
        rank_hits.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!CURRENT_CATE.equals("RANK_HITS")) {
                    h_scrollView.setEnabled(false);
                    freq_tabbar.setEnabled(false);
                    rank_receive.setImageResource(R.drawable.rank_receive);
                    rank_give.setImageResource(R.drawable.rank_give);
                    rank_hits.setImageResource(R.drawable.rank_hits_sel);
                    rank_time.setImageResource(R.drawable.rank_time);
                    rank_new.setImageResource(R.drawable.rank_new);
                    rank_sing.setImageResource(R.drawable.rank_sing);
                    CURRENT_ITEM = "receiverRanking";
                    getRankingList(CURRENT_ITEM, CURRENT_TYPE, "RANK_HITS");
                }
            }
        });

        // timeRanking is the only item whose entries take their grade from liveTimeSum and get the
        // TIME rank type.
        rank_time.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!CURRENT_CATE.equals("RANK_TIME")) {
                    h_scrollView.setEnabled(false);
                    freq_tabbar.setEnabled(false);
                    rank_receive.setImageResource(R.drawable.rank_receive);
                    rank_give.setImageResource(R.drawable.rank_give);
                    rank_hits.setImageResource(R.drawable.rank_hits);
                    rank_time.setImageResource(R.drawable.rank_time_sel);
                    rank_new.setImageResource(R.drawable.rank_new);
                    rank_sing.setImageResource(R.drawable.rank_sing);
                    CURRENT_ITEM = "timeRanking";
                    getRankingList(CURRENT_ITEM, CURRENT_TYPE, "RANK_TIME");
                }
            }
        });

        // Sends the newMasterRanking item; its entries are parsed on the points branch.
        rank_new.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!CURRENT_CATE.equals("RANK_NEW")) {
                    h_scrollView.setEnabled(false);
                    freq_tabbar.setEnabled(false);
                    rank_receive.setImageResource(R.drawable.rank_receive);
                    rank_give.setImageResource(R.drawable.rank_give);
                    rank_hits.setImageResource(R.drawable.rank_hits);
                    rank_time.setImageResource(R.drawable.rank_time);
                    rank_new.setImageResource(R.drawable.rank_new_sel);
                    rank_sing.setImageResource(R.drawable.rank_sing);
                    CURRENT_ITEM = "newMasterRanking";
                    getRankingList(CURRENT_ITEM, CURRENT_TYPE, "RANK_NEW");
                }
            }
        });

        rank_sing.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!CURRENT_CATE.equals("RANK_SING")) {
                    h_scrollView.setEnabled(false);
                    freq_tabbar.setEnabled(false);
                    rank_receive.setImageResource(R.drawable.rank_receive);
                    rank_give.setImageResource(R.drawable.rank_give);
                    rank_hits.setImageResource(R.drawable.rank_hits);
                    rank_time.setImageResource(R.drawable.rank_time);
                    rank_new.setImageResource(R.drawable.rank_new);
                    rank_sing.setImageResource(R.drawable.rank_sing_sel);
                    CURRENT_ITEM = "";
                    getRankingList(CURRENT_ITEM, CURRENT_TYPE, "RANK_SING");
                }
            }
        });

        // Every period tab handler follows one pattern: the selected label text and indicator get
        // #ed1e79, the other labels get #606060 and the other indicators get white, then the list
        // for the new period is loaded.
        tab_today.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!CURRENT_TYPE.equals("TODAY")) {
                    h_scrollView.setEnabled(false);
                    freq_tabbar.setEnabled(false);
                    tx_today.setTextColor(Color.parseColor("#ed1e79"));
                    tx_yesterday.setTextColor(Color.parseColor("#606060"));
                    tx_week.setTextColor(Color.parseColor("#606060"));
                    tx_lastweek.setTextColor(Color.parseColor("#606060"));
                    tx_month.setTextColor(Color.parseColor("#606060"));
                    tx_lastmonth.setTextColor(Color.parseColor("#606060"));
                    ind_today.setBackgroundColor(Color.parseColor("#ed1e79"));
                    ind_yesterday.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    ind_week.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    ind_lastweek.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    ind_month.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    ind_lastmonth.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    // Unlike the category handlers, this sets the field before the call and passes
                    // CURRENT_CATE as the state, so the category label stays as it was when the
                    // load ends.
                    CURRENT_TYPE = "TODAY";
                    getRankingList(CURRENT_ITEM, CURRENT_TYPE, CURRENT_CATE);
                }
            }
        });

        // Same pattern as the today tab; it only changes the period segment of the URL, here to
        // YESTERDAY.
        tab_yesterday.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!CURRENT_TYPE.equals("YESTERDAY")) {
                    h_scrollView.setEnabled(false);
                    freq_tabbar.setEnabled(false);
                    tx_today.setTextColor(Color.parseColor("#606060"));
                    tx_yesterday.setTextColor(Color.parseColor("#ed1e79"));
                    tx_week.setTextColor(Color.parseColor("#606060"));
                    tx_lastweek.setTextColor(Color.parseColor("#606060"));
                    tx_month.setTextColor(Color.parseColor("#606060"));
                    tx_lastmonth.setTextColor(Color.parseColor("#606060"));
                    ind_today.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    ind_yesterday.setBackgroundColor(Color.parseColor("#ed1e79"));
                    ind_week.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    ind_lastweek.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    ind_month.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    ind_lastmonth.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    CURRENT_TYPE = "YESTERDAY";
                    getRankingList(CURRENT_ITEM, CURRENT_TYPE, CURRENT_CATE);
                }
            }
        });

        // Same pattern; the period segment becomes WEEK while the category and item stay as they
        // are.
        tab_week.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!CURRENT_TYPE.equals("WEEK")) {
                    h_scrollView.setEnabled(false);
                    freq_tabbar.setEnabled(false);
                    tx_today.setTextColor(Color.parseColor("#606060"));
                    tx_yesterday.setTextColor(Color.parseColor("#606060"));
                    tx_week.setTextColor(Color.parseColor("#ed1e79"));
                    tx_lastweek.setTextColor(Color.parseColor("#606060"));
                    tx_month.setTextColor(Color.parseColor("#606060"));
                    tx_lastmonth.setTextColor(Color.parseColor("#606060"));
                    ind_today.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    ind_yesterday.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    ind_week.setBackgroundColor(Color.parseColor("#ed1e79"));
                    ind_lastweek.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    ind_month.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    ind_lastmonth.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    CURRENT_TYPE = "WEEK";
                    getRankingList(CURRENT_ITEM, CURRENT_TYPE, CURRENT_CATE);
                }
            }
        });

        // Same pattern; the period segment becomes LAST_WEEK.
        tab_lastweek.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!CURRENT_TYPE.equals("LAST_WEEK")) {
                    h_scrollView.setEnabled(false);
                    freq_tabbar.setEnabled(false);
                    tx_today.setTextColor(Color.parseColor("#606060"));
                    tx_yesterday.setTextColor(Color.parseColor("#606060"));
                    tx_week.setTextColor(Color.parseColor("#606060"));
                    tx_lastweek.setTextColor(Color.parseColor("#ed1e79"));
                    tx_month.setTextColor(Color.parseColor("#606060"));
                    tx_lastmonth.setTextColor(Color.parseColor("#606060"));
                    ind_today.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    ind_yesterday.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    ind_week.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    ind_lastweek.setBackgroundColor(Color.parseColor("#ed1e79"));
                    ind_month.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    ind_lastmonth.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    CURRENT_TYPE = "LAST_WEEK";
                    getRankingList(CURRENT_ITEM, CURRENT_TYPE, CURRENT_CATE);
                }
            }
        });

        // Same pattern; the period segment becomes MONTH.
        tab_month.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!CURRENT_TYPE.equals("MONTH")) {
                    h_scrollView.setEnabled(false);
                    freq_tabbar.setEnabled(false);
                    tx_today.setTextColor(Color.parseColor("#606060"));
                    tx_yesterday.setTextColor(Color.parseColor("#606060"));
                    tx_week.setTextColor(Color.parseColor("#606060"));
                    tx_lastweek.setTextColor(Color.parseColor("#606060"));
                    tx_month.setTextColor(Color.parseColor("#ed1e79"));
                    tx_lastmonth.setTextColor(Color.parseColor("#606060"));
                    ind_today.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    ind_yesterday.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    ind_week.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    ind_lastweek.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    ind_month.setBackgroundColor(Color.parseColor("#ed1e79"));
                    ind_lastmonth.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    CURRENT_TYPE = "MONTH";
                    getRankingList(CURRENT_ITEM, CURRENT_TYPE, CURRENT_CATE);
                }
            }
        });

        // Same pattern; the period segment becomes LAST_MONTH.
        tab_lastmonth.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!CURRENT_TYPE.equals("LAST_MONTH")) {
                    h_scrollView.setEnabled(false);
                    freq_tabbar.setEnabled(false);
                    tx_today.setTextColor(Color.parseColor("#606060"));
                    tx_yesterday.setTextColor(Color.parseColor("#606060"));
                    tx_week.setTextColor(Color.parseColor("#606060"));
                    tx_lastweek.setTextColor(Color.parseColor("#606060"));
                    tx_month.setTextColor(Color.parseColor("#606060"));
                    tx_lastmonth.setTextColor(Color.parseColor("#ed1e79"));
                    ind_today.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    ind_yesterday.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    ind_week.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    ind_lastweek.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    ind_month.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    ind_lastmonth.setBackgroundColor(Color.parseColor("#ed1e79"));
                    CURRENT_TYPE = "LAST_MONTH";
                    getRankingList(CURRENT_ITEM, CURRENT_TYPE, CURRENT_CATE);
                }
            }
        });

        // Initial load with the defaults set above; it runs after all listeners are installed.
        getRankingList(CURRENT_ITEM, CURRENT_TYPE, CURRENT_CATE);
    }

    /**
     * Stopping the queue halts Volley's dispatchers for requests still pending, and clearing the
     * field makes a later getRankingList call build a fresh queue instead of adding to a stopped
     * one.
     */
    @Override
    protected void onDestroy() {
        if (rankingQueue != null) {
            rankingQueue.stop();
            rankingQueue = null;
        }
        super.onDestroy();
    }

    /**
     * The back key finishes the activity. The method returns false for every key, including back,
     * so the event is reported as unhandled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return false;
    }

    /**
     * Launches this screen through an explicit intent that carries no extras, so it always opens
     * on the defaults set in onCreate.
     */
    public static void startActivity(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, RankingListActivity.class);
        context.startActivity(intent);
    }

    /**
     * Loads one ranking list and rebuilds the adapter from it. queryCate is the URL segment and
     * also picks how each entry is parsed. queryState is the category label that is written to
     * CURRENT_CATE only when the request finishes, by success, HTTP error or body-building
     * failure, never at the start. All calls share one Volley request queue, stopped at destroy.
     */
    private void getRankingList(final String queryCate, String queryType, final String queryState){
        // Indeterminate dialog shown before any work; each completion path dismisses it: success,
        // empty result, parse failure, network error and body-building failure.
        ProgressDialog progressDialog = ProgressDialog.show(RankingListActivity.this, "", "取得排行資訊, 請稍候...", true);
        // Clears the rows first so the previous ranking is not shown under the dialog while the
        // new one loads.
        liveRankingAdapter.clearData();
        try {
            // Lazy creation uses the application context, so the queue does not hold a reference
            // to this activity.
            if (rankingQueue == null) {
                rankingQueue = Volley.newRequestQueue(getApplicationContext());
            }
            RequestQueue rQueue = rankingQueue;
            // For example, item giverRanking and period WEEK give Settings.getBaseHost() +
            // "/api/v1/gift/giverRanking/WEEK".
            final String url = Settings.getBaseHost() + "/api/v1/gift/" + queryCate + "/" + queryType;
            JSONObject jsonBody = new JSONObject();
            // The body is a single-key JSON object, {"offsetInMillis": value}, with the value
            // taken from TimeZoneUtil.getTimeZoneOffset(); this put is what the outer
            // JSONException catch guards.
            jsonBody.put("offsetInMillis", TimeZoneUtil.getTimeZoneOffset());
            final String mRequestBody = jsonBody.toString();
            // POST whose response body is delivered as a String; the request is only queued here,
            // so this method returns before either listener runs.
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        // A body that is not a JSON object, or that has no "data" array, throws
                        // straight into the catch below with nothing appended.
                        JSONObject jObject = new JSONObject(response);
                        JSONArray resArray = jObject.getJSONArray("data");
                        for(int i=0; i<resArray.length(); i++){
                            liveRankingModel = new LiveRankingModel();
                            // The item segment picks which field becomes the grade: liveTimeSum
                            // with type TIME for timeRanking, and points with type POINT for every
                            // other item.
                            if(queryCate.equals("timeRanking")){
                                // Each getter throws JSONException when a key is missing or has
                                // the wrong type; that stops the loop partway, and the entries
                                // already appended stay in the list.
                                liveRankingModel.setUserId(resArray.getJSONObject(i).getString("userId"));
                                liveRankingModel.setGrade(resArray.getJSONObject(i).getLong("liveTimeSum"));
                                liveRankingModel.setLoginId(resArray.getJSONObject(i).getString("loginId"));
                                liveRankingModel.setNickname(resArray.getJSONObject(i).getString("nickname"));
                                liveRankingModel.setProfilePicture(resArray.getJSONObject(i).getString("profilePicture"));
                                liveRankingModel.setProfileThumbPicture(resArray.getJSONObject(i).getString("profileThumbPicture"));
                                liveRankingModel.setIsMaster(resArray.getJSONObject(i).getInt("isMaster"));
                                liveRankingModel.setTracking(resArray.getJSONObject(i).getBoolean("tracking"));
                                liveRankingModel.setRanking(resArray.getJSONObject(i).getInt("ranking"));
                                // The level id and level number come from the nested userLevel
                                // object and are read as strings.
                                liveRankingModel.setLevelId(resArray.getJSONObject(i).getJSONObject("userLevel").getString("levelId"));
                                liveRankingModel.setLevelNum(resArray.getJSONObject(i).getJSONObject("userLevel").getString("levelNum"));
                                liveRankingModel.setRankType("TIME");
                            } else{
                                liveRankingModel.setUserId(resArray.getJSONObject(i).getString("userId"));
                                liveRankingModel.setGrade(resArray.getJSONObject(i).getLong("points"));
                                liveRankingModel.setLoginId(resArray.getJSONObject(i).getString("loginId"));
                                liveRankingModel.setNickname(resArray.getJSONObject(i).getString("nickname"));
                                liveRankingModel.setProfilePicture(resArray.getJSONObject(i).getString("profilePicture"));
                                liveRankingModel.setProfileThumbPicture(resArray.getJSONObject(i).getString("profileThumbPicture"));
                                liveRankingModel.setIsMaster(resArray.getJSONObject(i).getInt("isMaster"));
                                liveRankingModel.setTracking(resArray.getJSONObject(i).getBoolean("tracking"));
                                liveRankingModel.setRanking(resArray.getJSONObject(i).getInt("ranking"));
                                liveRankingModel.setLevelId(resArray.getJSONObject(i).getJSONObject("userLevel").getString("levelId"));
                                liveRankingModel.setLevelNum(resArray.getJSONObject(i).getJSONObject("userLevel").getString("levelNum"));
                                liveRankingModel.setRankType("POINT");
                            }
                            liveRankingModelArrayList.add(liveRankingModel);
                            // The completion step fires once the shared list holds as many entries
                            // as the array. For example, with a three-element array and an empty
                            // list, it fires after the third add, at i = 2.
                            if(liveRankingModelArrayList.size() == resArray.length()) {
                                CURRENT_CATE = queryState;
                                progressDialog.dismiss();
                                swipe_refresh.setRefreshing(false);
                                h_scrollView.setEnabled(true);
                                freq_tabbar.setEnabled(true);
                            }
                        }
                        // An empty ranking never reaches the completion step inside the loop
                        if (resArray.length() == 0) {
                            CURRENT_CATE = queryState;
                            progressDialog.dismiss();
                            swipe_refresh.setRefreshing(false);
                            h_scrollView.setEnabled(true);
                            freq_tabbar.setEnabled(true);
                        }
                        // The adapter gets the same list instance back and is notified, so the
                        // appended rows appear in one refresh.
                        liveRankingAdapter.updateList(liveRankingModelArrayList);
                        liveRankingAdapter.notifyDataSetChanged();

                    } catch (JSONException e) {
                        // On a parse failure the adapter is still notified, so rows parsed before
                        // the failure are shown, and the UI is unlocked the same way as on
                        // success.
                        e.printStackTrace();
                        liveRankingAdapter.notifyDataSetChanged();
                        CURRENT_CATE = queryState;
                        progressDialog.dismiss();
                        swipe_refresh.setRefreshing(false);
                        h_scrollView.setEnabled(true);
                        freq_tabbar.setEnabled(true);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network and HTTP errors are logged under the RANKING-TEST tag. The adapter
                    // stays cleared, yet CURRENT_CATE still moves to the requested label, so the
                    // highlighted category matches the guard even though no rows are shown.
                    Log.e("RANKING-TEST", error.toString());
                    CURRENT_CATE = queryState;
                    progressDialog.dismiss();
                    swipe_refresh.setRefreshing(false);
                    h_scrollView.setEnabled(true);
                    freq_tabbar.setEnabled(true);
                }
            }){
                // Headers are built when Volley prepares the request, so the token and nonce are
                // read from AngelLiveServiceHelper at send time rather than when getRankingList is
                // called.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Content-Type", "application/json");
                    params.put("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                    params.put("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());
                    return params;
                }
                @Override
                public String getBodyContentType() {
                    return "application/json; charset=utf-8";
                }
                @Override
                public byte[] getBody() throws AuthFailureError {
                    try {
                        return mRequestBody == null ? null : mRequestBody.getBytes("utf-8");
                    } catch (UnsupportedEncodingException uee) {
                        VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", mRequestBody, "utf-8");
                        return null;
                    }
                }
            };
            // Once queued, the request runs off the main thread, and its listeners later update
            // the fields and views on the main thread.
            rQueue.add(stringRequest);
        } catch (JSONException e) {
            // Reached only if building the JSON body fails; no request is sent, the list stays
            // empty, and the dialog, refresh spinner and tab containers are reset.
            e.printStackTrace();
            CURRENT_CATE = queryState;
            progressDialog.dismiss();
            swipe_refresh.setRefreshing(false);
            h_scrollView.setEnabled(true);
            freq_tabbar.setEnabled(true);
        }
    }
}

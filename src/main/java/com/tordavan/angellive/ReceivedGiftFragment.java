/*
 * Shows gift summary rows for a login id in a RecyclerView, reloaded per period mode (TODAY, WEEK
 * or MONTH) through three tabs and pull-to-refresh. The login id, context, list, adapter, swipe
 * layout and request queue are static, so the static getGiftList works on whatever the latest
 * created fragment stored there. onCreate starts the first load and onCreateView builds the list
 * and adapter. Each tab click or refresh clears the adapter, then calls getGiftList, which posts a
 * JSON body with Volley and appends parsed rows to the shared list before notifying the adapter.
 * The response handlers need the list, adapter and swipe layout from onCreateView to exist when a
 * reply arrives.
 */
package com.tordavan.angellive;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.tordavan.angellive.adapter.ReceivedGiftAdapter;
import com.tordavan.angellive.model.ReceivedGiftModel;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceivedGiftFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Static, so a newer fragment overwrites it and every later request body uses the newest
     * value.
     */
    public static String mLongInID;
    public static Context mContext;
    /**
     * Current period, set to TODAY, WEEK or MONTH by the tab clicks; onRefresh reloads it.
     */
    public String MODE = "TODAY";

    /**
     * Shared by the adapter and the response handler, which appends to it; onCreateView replaces
     * both each time it runs.
     */
    public static ArrayList<ReceivedGiftModel> receivedGiftModelArrayList;
    public static ReceivedGiftAdapter mAdapter;

    public static SwipeRefreshLayout swipeLayout;

    /**
     * Created lazily from the application context, so the queue holds no reference to the
     * activity.
     */
    private static RequestQueue sRequestQueue;
    private static final Object GIFT_REQUEST_TAG = new Object();

    public static ReceivedGiftFragment newInstance(String longInID) {
        ReceivedGiftFragment fragment = new ReceivedGiftFragment();
        Bundle bundle = new Bundle();
        bundle.putString("longInID", longInID);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments from newInstance; a fragment without them gets null from getArguments
        // here.
        mLongInID = getArguments().getString("longInID");
        mContext = getActivity();
        // The first load uses the initial MODE, TODAY.
        getGiftList(MODE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_gift_received, container, false);

        swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.gift_swipe_refresh);
        swipeLayout.setOnRefreshListener(this);

        // The three tab handlers below differ only in which tab is highlighted and which MODE they
        // load. Each clears the adapter first because the response handler appends rather than
        // replaces.
        LinearLayout b_GiftToday = (LinearLayout) rootView.findViewById(R.id.btnGiftToday);
        LinearLayout b_GiftWeek = (LinearLayout) rootView.findViewById(R.id.btnGiftWeek);
        LinearLayout b_GiftMonth = (LinearLayout) rootView.findViewById(R.id.btnGiftMonth);

        final TextView t_GiftToday = (TextView) rootView.findViewById(R.id.btnGiftToday_text);
        final TextView t_GiftWeek = (TextView) rootView.findViewById(R.id.btnGiftWeek_text);
        final TextView t_GiftMonth = (TextView) rootView.findViewById(R.id.btnGiftMonth_text);

        final View v_GiftToday = rootView.findViewById(R.id.btnGiftToday_indicator);
        final View v_GiftWeek = rootView.findViewById(R.id.btnGiftWeek_indicator);
        final View v_GiftMonth = rootView.findViewById(R.id.btnGiftMonth_indicator);

        RecyclerView giftView = (RecyclerView) rootView.findViewById(R.id.rv_gift_received);

        // A fresh list each time the view is built; the adapter holds this same instance, which
        // the static response handler writes to.
        receivedGiftModelArrayList = new ArrayList<>();
        mAdapter = new ReceivedGiftAdapter(mContext, receivedGiftModelArrayList);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        giftView.setLayoutManager(mLayoutManager);
        giftView.setAdapter(mAdapter);
        giftView.setHasFixedSize(true);

        b_GiftToday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAdapter.clearData();
                t_GiftToday.setTextColor(Color.parseColor("#EA267A"));
                t_GiftWeek.setTextColor(Color.parseColor("#606060"));
                t_GiftMonth.setTextColor(Color.parseColor("#606060"));
                v_GiftToday.setVisibility(View.VISIBLE);
                v_GiftWeek.setVisibility(View.INVISIBLE);
                v_GiftMonth.setVisibility(View.INVISIBLE);

                ReceivedGiftFragment.this.MODE = "TODAY";
                getGiftList(ReceivedGiftFragment.this.MODE);
            }
        });

        b_GiftWeek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAdapter.clearData();
                t_GiftToday.setTextColor(Color.parseColor("#606060"));
                t_GiftWeek.setTextColor(Color.parseColor("#EA267A"));
                t_GiftMonth.setTextColor(Color.parseColor("#606060"));
                v_GiftToday.setVisibility(View.INVISIBLE);
                v_GiftWeek.setVisibility(View.VISIBLE);
                v_GiftMonth.setVisibility(View.INVISIBLE);

                ReceivedGiftFragment.this.MODE = "WEEK";
                getGiftList(ReceivedGiftFragment.this.MODE);
            }
        });

        b_GiftMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAdapter.clearData();
                t_GiftToday.setTextColor(Color.parseColor("#606060"));
                t_GiftWeek.setTextColor(Color.parseColor("#606060"));
                t_GiftMonth.setTextColor(Color.parseColor("#EA267A"));
                v_GiftToday.setVisibility(View.INVISIBLE);
                v_GiftWeek.setVisibility(View.INVISIBLE);
                v_GiftMonth.setVisibility(View.VISIBLE);

                ReceivedGiftFragment.this.MODE = "MONTH";
                getGiftList(ReceivedGiftFragment.this.MODE);
            }
        });

        return rootView;
    }

    /**
     * Static so that onCreate, the tabs and onRefresh can all call it; it depends on mContext and
     * mLongInID from onCreate. MODE is appended to the path, e.g. WEEK requests
     * .../api/v1/gift/summary/WEEK.
     */
    public static void getGiftList(final String MODE) {
        String request_url = Settings.getBaseHost() + "/api/v1/gift/summary/" + MODE;

        StringRequest stringRequest = new StringRequest(Request.Method.POST, request_url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // A missing summaryList or missing field throws JSONException. Rows added
                    // before it stay in the list, and the catch below announces them and stops
                    // the spinner.
                    JSONArray giftArray = jsonObject.getJSONArray("summaryList");

                    // Each entry becomes one ReceivedGiftModel appended to the shared list;
                    // getString also turns a numeric points value into its text.
                    for (int i = 0; i < giftArray.length(); i++) {
                        ReceivedGiftModel receivedGiftModel = new ReceivedGiftModel();

                        JSONObject data = giftArray.getJSONObject(i);
                        receivedGiftModel.setSender(data.getString("sender"));
                        receivedGiftModel.setLoginId(data.getString("loginId"));
                        receivedGiftModel.setNickname(data.getString("nickname"));
                        receivedGiftModel.setPicture(data.getString("profileThumbPicture"));
                        receivedGiftModel.setPoints(data.getString("points"));

                        receivedGiftModelArrayList.add(receivedGiftModel);
                    }

                    mAdapter.notifyDataSetChanged();
                    swipeLayout.setRefreshing(false);
                } catch (JSONException e) {
                    e.printStackTrace();
                    mAdapter.notifyDataSetChanged();
                    swipeLayout.setRefreshing(false);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors are logged and the refresh spinner is stopped. The list stays as it is.
                Log.d("ERROR", "error => " + error.toString());
                swipeLayout.setRefreshing(false);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Volley calls getHeaders when it sends the request, so both auth values are read
                // from AngelLiveServiceHelper at that time, not when the request is built.
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("content-type", "application/json");
                headers.put("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                headers.put("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());

                return headers;
            }

            @Override
            public byte[] getBody() {
                // The body is UTF-8 JSON with avatar false, the static login id as liveMasterId,
                // and a fixed offsetInMillis of 28800000 ms, which is eight hours.
                JSONObject jsonObject = new JSONObject();
                String stringBody = null;

                try {
                    jsonObject.put("avatar", false);
                    jsonObject.put("liveMasterId", mLongInID);
                    jsonObject.put("offsetInMillis", 28800000);
                    stringBody = jsonObject.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    return stringBody.toString().getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    uee.printStackTrace();
                    return null;
                }
            }
        };

        // The first argument is the initial timeout in milliseconds, here 500000 ms or 500 s; the
        // retry count and backoff multiplier are Volley's defaults.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(500000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // One RequestQueue is shared by all calls; a newer load cancels the pending one.
        if (sRequestQueue == null) {
            sRequestQueue = Volley.newRequestQueue(mContext.getApplicationContext());
        }
        // Cancelling before adding means a reply for an earlier mode is not delivered after a tab
        // switch, so rows from two modes are not appended to the same list.
        sRequestQueue.cancelAll(GIFT_REQUEST_TAG);
        stringRequest.setTag(GIFT_REQUEST_TAG);
        sRequestQueue.add(stringRequest);
    }

    /**
     * Pull-to-refresh clears the rows and reloads the current MODE; whichever response handler
     * runs stops the spinner.
     */
    @Override
    public void onRefresh() {
        mAdapter.clearData();
        getGiftList(this.MODE);
    }
}

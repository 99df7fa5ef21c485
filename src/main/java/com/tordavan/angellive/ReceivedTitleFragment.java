/*
 * Shows per-sender rows with an avatar image and point value for a login id, loaded from the ALL
 * summary path into a RecyclerView with pull-to-refresh. The login id, context, list, adapter,
 * swipe layout and request queue are static, so the static getTitleList, run from onCreate and
 * onRefresh, works on whatever the latest fragment stored. Each reply row is read together with
 * its avatars array and appended to the shared list before the adapter is notified. The response
 * handlers need the list, adapter and swipe layout from onCreateView to exist when a reply
 * arrives.
 */
package com.tordavan.angellive;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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
import com.tordavan.angellive.adapter.ReceivedTitleAdapter;
import com.tordavan.angellive.model.ReceivedTitleModel;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceivedTitleFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    public static String mLongInID;
    public static Context mContext;

    public static ArrayList<ReceivedTitleModel> receivedTitleModelArrayList;
    public static ReceivedTitleAdapter mAdapter;

    public static SwipeRefreshLayout swipeLayout;

    private static RequestQueue sRequestQueue;
    private static final Object TITLE_REQUEST_TAG = new Object();

    public static ReceivedTitleFragment newInstance(String longInID) {
        ReceivedTitleFragment fragment = new ReceivedTitleFragment();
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
        getTitleList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_title_received, container, false);

        swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.title_swipe_refresh);
        swipeLayout.setOnRefreshListener(this);

        RecyclerView titleView = (RecyclerView) rootView.findViewById(R.id.rv_title_received);

        // The adapter shares this list with the response handler, which appends to it; onRefresh
        // clears the adapter before reloading.
        receivedTitleModelArrayList = new ArrayList<>();
        mAdapter = new ReceivedTitleAdapter(mContext, receivedTitleModelArrayList);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        titleView.setLayoutManager(mLayoutManager);
        titleView.setAdapter(mAdapter);
        titleView.setHasFixedSize(true);

        return rootView;
    }

    /**
     * There is no period mode here: the path always ends in ALL. It relies on mContext and
     * mLongInID from onCreate.
     */
    public static void getTitleList() {
        String request_url = Settings.getBaseHost() + "/api/v1/gift/summary/ALL";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, request_url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    JSONArray titleArray = jsonObject.getJSONArray("summaryList");

                    for (int i = 0; i < titleArray.length(); i++) {
                        ReceivedTitleModel receivedTitleModel = new ReceivedTitleModel();

                        JSONObject data = titleArray.getJSONObject(i);
                        receivedTitleModel.setSender(data.getString("sender"));
                        receivedTitleModel.setLoginId(data.getString("loginId"));
                        receivedTitleModel.setNickname(data.getString("nickname"));
                        receivedTitleModel.setPicture(data.getString("profileThumbPicture"));

                        // Each avatar overwrites the row's image and points, so the last entry
                        // wins. For example, three avatars leave the third one's imageAvatarFull
                        // and point, and an empty array sets neither.
                        JSONArray avatars = data.getJSONArray("avatars");
                        for (int j = 0; j < avatars.length(); j++) {
                            JSONObject a = avatars.getJSONObject(j);
                            receivedTitleModel.setImageAvatar(a.getString("imageAvatarFull"));
                            receivedTitleModel.setPoints(a.getString("point"));
                        }
                        // A row is added only after all its fields and avatars have parsed; a
                        // JSONException before this line skips it.
                        receivedTitleModelArrayList.add(receivedTitleModel);
                    }

                    mAdapter.notifyDataSetChanged();
                    // Reached only when every entry parsed. Otherwise the catch below stops the
                    // spinner and announces the rows added so far to the adapter.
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
                Log.d("ERROR", "error => " + error.toString());
                swipeLayout.setRefreshing(false);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("content-type", "application/json");
                headers.put("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                headers.put("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());

                return headers;
            }

            @Override
            public byte[] getBody() {
                // Differs from the gift request body only in avatar being true; offsetInMillis is
                // the same fixed 28800000 ms.
                JSONObject jsonObject = new JSONObject();
                String stringBody = null;

                try {
                    jsonObject.put("avatar", true);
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

        // Initial timeout of 500000 ms with Volley's default retry count and backoff multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(500000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        if (sRequestQueue == null) {
            sRequestQueue = Volley.newRequestQueue(mContext.getApplicationContext());
        }
        // Any pending title request is cancelled first, so a refresh during a load does not append
        // the same rows twice.
        sRequestQueue.cancelAll(TITLE_REQUEST_TAG);
        stringRequest.setTag(TITLE_REQUEST_TAG);
        sRequestQueue.add(stringRequest);
    }

    @Override
    public void onRefresh() {
        mAdapter.clearData();
        getTitleList();
    }
}

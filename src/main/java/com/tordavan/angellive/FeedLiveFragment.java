/*
 * Shows a grid of live hosts for one of two feed modes, loaded off the main thread by an
 * AsyncTaskLoader whose id is the mode's ordinal. onViewCreated starts the loader, pull-to-refresh
 * restarts it, and onLoadFinished hides the progress indicators and hands the result to the
 * adapter. In HOT mode, setupRecyclerView also asks the liveBanner endpoint, through a lazily
 * built Volley queue, whether the activity banner should be shown. Tapping that banner asks the
 * endpoint again to choose a stream, an RTMP player or a web page. Tapping a host fetches live
 * info and opens either the live client or the host intro page.
 */
package com.tordavan.angellive;

import android.app.Fragment;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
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
import com.tordavan.angellive.feeds.FeedLiveAdapter;
import com.tordavan.angellive.feeds.LiveFeeds;
import com.tordavan.angellive.feeds.ui.FeedViewHolder;
import com.tordavan.angellive.impl.FeedManagerImpl;
import com.tordavan.angellive.model.AdBanner;
import com.tordavan.angellive.model.AdBannerList;
import com.tordavan.angellive.model.LiveMaster;
import com.tordavan.angellive.model.LiveMasters;
import com.tordavan.angellive.tracker.GenericTracker;
import com.tordavan.angellive.ui.GridSpacingItemDecoration;
import com.tordavan.angellive.utils.UiUtils;
import com.tordavan.angellive.utils.Utils;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedLiveFragment extends Fragment implements LoaderManager.LoaderCallbacks<LiveFeeds>, FeedViewHolder.OnFeedClickListener {
    private static final String TAG = FeedLiveFragment.class.getSimpleName();
    /**
     * Key under which newInstance stores the FeedMode. onCreate reads it back with no null check,
     * so the fragment needs arguments that carry this key.
     */
    private static final String BUNDLE_FEED_MODE = "bundle_feed_mode";

    public enum FeedMode {
        HOT, NEW
    }

    /**
     * Set once in onCreate. It picks the loader id, the column count and whether the banner check
     * runs.
     */
    FeedMode mFeedMode;
    RecyclerView mRecycleView;
    FeedLiveAdapter mAdapter;
    SwipeRefreshLayout mRefreshLayout;
    ProgressBar mProgress;
    GridLayoutManager mLayoutManager;
    /**
     * Column count, 3 for NEW and 2 for HOT. It is set in onCreate, before onCreateView uses it
     * for the grid, the span lookup and the spacing decoration.
     */
    private int SPAN_COUNT;
    /**
     * Built on first use by getRequestQueue, then stopped and cleared in onDestroy.
     */
    private RequestQueue mRequestQueue;

    public static FeedLiveFragment newInstance(FeedMode mode) {
        FeedLiveFragment fragment = new FeedLiveFragment();
        Bundle args = new Bundle();
        // The enum is stored as a Serializable, so the mode is kept in the arguments when the
        // fragment is recreated.
        args.putSerializable(BUNDLE_FEED_MODE, mode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFeedMode = (FeedMode) this.getArguments().getSerializable(BUNDLE_FEED_MODE);
        // Any mode other than NEW, which today means HOT, falls to the 2-column branch.
        if(mFeedMode == FeedMode.NEW)
            SPAN_COUNT = 3;
        else
            SPAN_COUNT = 2;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping the queue keeps pending banner requests from calling back into a destroyed
        // fragment. It is nulled so that any later getRequestQueue builds a fresh queue.
        if (mRequestQueue != null) {
            mRequestQueue.stop();
            mRequestQueue = null;
        }
    }

    private RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            // Built on the application context, not the activity.
            mRequestQueue = Volley.newRequestQueue(getActivity().getApplicationContext());
        }
        return mRequestQueue;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feed_live, container, false);
        setupView(view);

        return view;
    }

    private void setupView(View view) {
        // The progress bar and refresh layout must be found here, before any loader result reaches
        // closeRefreshIndicator.
        mProgress = (ProgressBar) view.findViewById(R.id.loading_progress);

        setupRefreshLayout(view);
        setupRecyclerView(view);
    }

    private void setupRefreshLayout(View view) {
        mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // restartLoader drops the loader with this mode's id and builds a new one whose cache is
                // empty, so a pull-to-refresh always reloads and skips the 60 s throttle in
                // LiveFeedLoader.
                getLoaderManager().restartLoader(mFeedMode.ordinal(), null, FeedLiveFragment.this);
            }
        });
    }

    private void setupRecyclerView(View view) {
        int spacing = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);
        mLayoutManager = new GridLayoutManager(getActivity(), SPAN_COUNT);
        GridLayoutManager.SpanSizeLookup lookup = new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // View type 0 (a host cell) takes one column, and every other type takes the whole
                // row. For example, with SPAN_COUNT 3 a banner gets span 3 and sits alone on its
                // row.
                if(mAdapter.getItemViewType(position) == 0)
                    return 1;

                return SPAN_COUNT;
            }
        };
        // The layout manager caches each position's span index instead of recomputing it by
        // walking from the start of the list.
        lookup.setSpanIndexCacheEnabled(true);
        mLayoutManager.setSpanSizeLookup(lookup);
        mRecycleView = view.findViewById(R.id.recycler_view);
        mRecycleView.setLayoutManager(mLayoutManager);

        // Spacing is in pixels from the dimension resource. The decoration is given the same
        // column count as the layout manager so the gaps line up.
        mRecycleView.addItemDecoration(new GridSpacingItemDecoration(SPAN_COUNT, spacing, true));
        mAdapter = new FeedLiveAdapter();
        mAdapter.setFeedClickListener(this);

        // Only the HOT feed decides whether the activity banner is shown, and NEW never calls
        // setActivityBannerEnable.
        if(mFeedMode == FeedMode.HOT) {

            String CLIENT_REQUEST_URL = Settings.getBaseHost() + "/api/v1/liveBanner";
            StringRequest jsObjRequest = new StringRequest(Request.Method.GET, CLIENT_REQUEST_URL,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject activityObj = new JSONObject(response);
                                // The server's own timestamp is compared, not the device clock.
                                // The window is half-open: with startAt 100 and endAt 200, a
                                // timestamp of 200 disables the banner. A missing key throws
                                // JSONException, which is caught, so the banner state is left
                                // unchanged.
                                long timestamp = activityObj.getLong("timestamp");
                                if(timestamp >= activityObj.getLong("startAt") && timestamp < activityObj.getLong("endAt")) {
                                    mAdapter.setActivityBannerEnable(true);
                                }
                                else {
                                    mAdapter.setActivityBannerEnable(false);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }, new Response.ErrorListener() {


                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("ERROR","error => "+error.toString());
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    // Each request carries the auth token and nonce from AngelLiveServiceHelper,
                    // read when Volley builds the request headers.
                    headers.put("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                    headers.put("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());
                    return headers;
                }
            };

            // Timeout of 500000 ms (500 s), at most one retry, and a backoff multiplier of 1.0, so
            // the retry waits the same 500 s.
            jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                    500000,
                    1,
                    1.0f
            ));
            // The response comes back asynchronously on the main thread, possibly after setAdapter
            // below. It updates the adapter that is already in mAdapter.
            getRequestQueue().add(jsObjRequest);
        }


        mRecycleView.setAdapter(mAdapter);
    }

    /**
     * Hides both the first-load progress bar and the swipe spinner, whichever one is showing.
     */
    private void closeRefreshIndicator() {
        mProgress.setVisibility(View.GONE);
        mRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        Logger.d(TAG, "onViewCreated: ");
        super.onViewCreated(view, savedInstanceState);

        // The loader id is the mode's ordinal (HOT 0, NEW 1). initLoader reuses an existing loader
        // with that id, along with its cached result, when one exists.
        getLoaderManager().initLoader(mFeedMode.ordinal(), null, this);
    }

    @Override
    public void onFeedClicked(FeedViewHolder viewHolder) {
        // Only live-host cells lead to a stream, and other holder types are ignored.
        if(viewHolder instanceof FeedViewHolder.FeedLiveViewHolder) {
            LiveMaster master = ((FeedViewHolder.FeedLiveViewHolder)viewHolder).getLiveMaster();
            Logger.d(TAG, "onFeedClicked: " + master.getId());

            launchLiveOrIntro(master);

        }
    }

    @Override
    public void onAdBannerClicked(FeedViewHolder viewHolder) {
        // A single banner is treated as a carousel at index 0.
        onAdBannerClicked(viewHolder, 0);
    }
    @Override
    public void onAdBannerClicked(FeedViewHolder viewHolder, int idx) {
        AdBanner banner = null;
        // The banner can come from either a single-banner holder or a carousel holder. Any other
        // holder returns with no action.
        if(viewHolder instanceof FeedViewHolder.FeedAdBannerViewHolder) {
            banner = ((FeedViewHolder.FeedAdBannerViewHolder) viewHolder).getAdBanner();
        }
        else if(viewHolder instanceof FeedViewHolder.FeedAdCarouselViewHolder) {
            banner = ((FeedViewHolder.FeedAdCarouselViewHolder) viewHolder).getAdBanner();
        }
        else {
            return;
        }

        // An out-of-range index does nothing. For example, with 3 entries, idx 3 returns here.
        if(banner.getDataList().isEmpty() || banner.getDataList().size() <= idx) {
            return;
        }

        final AdBanner.Data oneBanner = (AdBanner.Data) banner.getDataList().get(idx);
        String url = oneBanner.mLinkUrl;
        Logger.d(TAG,"onAdBannerClicked: idx=" + idx + ", id=" + oneBanner.mId + ", url="+url);

        openWebPage(url);
    }

    @Override
    public void onActivityBannerClicked(FeedViewHolder viewHolder) {

        // The click fetches the banner data again instead of reusing the result from
        // setupRecyclerView, so the choice rests on the server's current timestamp.
        String CLIENT_REQUEST_URL = Settings.getBaseHost() + "/api/v1/liveBanner";
        StringRequest jsObjRequest = new StringRequest(Request.Method.GET, CLIENT_REQUEST_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject activityObj = new JSONObject(response);
                            boolean hasLiveshowId = activityObj.has("liveshowId");
                            boolean hasLinkUrl = activityObj.has("linkUrl");
                            long timestamp = activityObj.getLong("timestamp");
                            // With neither a stream id nor a link, the tap is ignored.
                            if(!hasLiveshowId && !hasLinkUrl) {
                                return;
                            }


                            // The stream activity opens only when liveshowId is present and
                            // timestamp >= liveStartAt and timestamp < liveEndAt. Otherwise linkUrl
                            // is used; if it is absent, getString throws and the click does
                            // nothing.
                            if (!((timestamp >= activityObj.getLong("liveStartAt")
                                && timestamp < activityObj.getLong("liveEndAt")) &&
                                hasLiveshowId)) {
                                String linkUrl = activityObj.getString("linkUrl");
                                // Only http, https and rtmp links are acted on. Web links go
                                // through openWebPage, rtmp links open the RTMP player, and any
                                // other scheme is ignored.
                                if (linkUrl.startsWith("http://") || linkUrl.startsWith("https://")) {
                                    openWebPage(activityObj.getString("linkUrl"));
                                } else if(linkUrl.startsWith("rtmp://")) {
                                    ActivityPlayRtmp.startActivity(getActivity(), linkUrl);
                                }
                            } else {
                                ActivityStreamActivity.startActivity(getActivity(), activityObj.getString("liveshowId"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {


            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("ERROR","error => "+error.toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  headers = new HashMap<String, String>();
                headers.put("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                headers.put("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());
                return headers;
            }
        };

        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                500000,
                1,
                1.0f
        ));
        getRequestQueue().add(jsObjRequest);

    }
    public void openWebPage(String url) {
        // A null or empty URL is ignored.
        if(TextUtils.isEmpty(url)) {
            return;
        }
        Uri webpage = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        // The intent is started only if some installed app can handle ACTION_VIEW for this URI.
        // Otherwise nothing happens, and startActivity is never reached with an unresolvable
        // intent.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(intent);
        }
    }
    @Override
    public void onFeedNameClicked(FeedViewHolder viewHolder) {
        // The cast has no instanceof check, so a holder that is not a FeedLiveViewHolder throws
        // ClassCastException here.
        LiveMaster master = ((FeedViewHolder.FeedLiveViewHolder)viewHolder).getLiveMaster();
        Logger.d(TAG, "onFeedNameClicked: " + master.getId());

        HostIntroActivity.startActivity(getActivity(),master);
    }

    private void launchLiveOrIntro(final LiveMaster userData) {
        // The wait dialog is closed on both paths: after starting the live client, or in onError
        // after opening the intro page.
        final ProgressDialog waitDialog = UiUtils.showProgress(getActivity(), getString(R.string.please_wait));
        AngelLiveServiceHelper.getLiveInfo(userData.getId(), new GenericTracker() {

            @Override
            public void onSuccess(com.tordavan.angellive.http.Response response) {
                // A roomId of zero or below means there is no room to join. That case goes through
                // onError and shows the host's intro page instead.
                final int roomId = Utils.getInt(response.getJsonObj().get("roomId"));
                Logger.d(TAG, "get room id:" + roomId);
                if (roomId <= 0) {
                    onError("Invalid room id");
                } else {
                    // The raw response body is passed to the live client along with the host.
                    Intent startIntent = LiveClientActivity.newStartIntent(getActivity(), userData, response.getContent());
                    startActivity(startIntent);
                    UiUtils.closeProgress(getActivity(), waitDialog);
                }
            }

            @Override
            public void onError(String message) {
                Logger.d(TAG, message);
                HostIntroActivity.startActivity(getActivity(), userData);
                UiUtils.closeProgress(getActivity(),waitDialog);
            }
        });
    }

    /**
     * Static, so it holds no reference to the fragment. It keeps its last result across starts and
     * reloads at most once per UPDATE_THROTTLE unless the loader is restarted.
     */
    private static class LiveFeedLoader extends AsyncTaskLoader<LiveFeeds> {
        private static final String TAG = LiveFeedLoader.class.getSimpleName();
        private FeedMode mFeedMode;

        public LiveFeedLoader(Context context, FeedMode mode) {
            super(context);
            this.mFeedMode = mode;
        }

        @Override
        public LiveFeeds loadInBackground() {
            Logger.d(TAG, "fetch live feeds +++, mode=" + mFeedMode + ", id=" + getId());

            LiveFeeds feeds = new LiveFeeds();
            com.tordavan.angellive.http.Response response = null;
            Future future_banner = null;
            Future future = null;
            // Each mode fetches its host list and the banner list tagged with the same mode name.
            // NEW and any unknown mode share the NEW branch.
            switch (mFeedMode) {
                case HOT:
                    future = FeedManagerImpl.get().getHotList(null);
                    future_banner = FeedManagerImpl.get().getAdBannerList(null, "HOT");
                    break;

                case NEW:
                default:
                    future = FeedManagerImpl.get().getNewList(null);
                    future_banner = FeedManagerImpl.get().getAdBannerList(null, "NEW");
                    break;
            }

            try {
                // Each future is waited on for up to 5 s, so one load can block for about 10 s in
                // total.
                response = (com.tordavan.angellive.http.Response) future.get(5000, TimeUnit.MILLISECONDS);
                // Only a 200 status with a non-empty body is parsed. Otherwise the field keeps
                // whatever value LiveFeeds starts with.
                if(response != null && response.getStatusCode() == 200) {
                    String content = response.getContent();
                    if(!TextUtils.isEmpty(content))
                        feeds.mLiveMasters = new Gson().fromJson(content, LiveMasters.class);
                }
                // Cleared so the status check below never sees the host-list response again.
                response = null;
                if(future_banner != null) {
                    response = (com.tordavan.angellive.http.Response) future_banner.get(5000, TimeUnit.MILLISECONDS);
                }
                if(response != null && response.getStatusCode() == 200) {
                    String content = response.getContent();
                    if(!TextUtils.isEmpty(content))
                        feeds.mAdBannerList  = new Gson().fromJson(content, AdBannerList.class);
                }

            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                // A failure while waiting for the host list also skips the banner wait. The feeds
                // parsed so far are still returned.
                e.printStackTrace();
            }

            Logger.d(TAG, "fetch live feeds ---");

            // Always returns a LiveFeeds object, even when both fetches failed.
            return feeds;
        }

        @Override
        protected void onStartLoading() {
            // A cached result is shown at once, and a fresh load runs only when there is none or
            // it is older than UPDATE_THROTTLE. For example, with the last load at t=0, a restart
            // at 30 s shows the cache only, while a restart at 61 s shows the cache and then
            // reloads.
            if (mResult != null) {
                deliverResult(mResult);
            }
            long currentTs = System.currentTimeMillis();
            if (mResult == null || ((currentTs - mLastUpdate) > UPDATE_THROTTLE)) {
                // The time is recorded when the load starts, not when it finishes.
                mLastUpdate = currentTs;
                forceLoad();
            }
        }

        @Override
        protected void onReset() {
            super.onReset();
            // Dropping the cache makes the next start load again.
            mResult = null;
        }

        @Override
        public void deliverResult(LiveFeeds data) {
            // A reset loader discards late results. A stopped loader still caches the data, so the
            // next onStartLoading can hand it over.
            if (isReset()) {
                mResult = null;
                return;
            }
            mResult = data;
            if (isStarted()) {
                super.deliverResult(data);
            }
        }

        /**
         * 60000 ms, i.e. one minute.
         */
        private static final long UPDATE_THROTTLE = 1000 * 60;
        private LiveFeeds mResult;
        private long mLastUpdate;
    }

    @Override
    public Loader<LiveFeeds> onCreateLoader(int id, Bundle bundle) {
        Logger.d(TAG, "onCreateLoader: " + mFeedMode);

        // The id is not used, because the mode comes from the fragment.
        return new LiveFeedLoader(getActivity(), mFeedMode);
    }

    @Override
    public void onLoadFinished(Loader<LiveFeeds> loader, LiveFeeds data) {
        Logger.d(TAG, "onLoadFinished: " + data);

        // Runs for every delivery, including cached results handed over in onStartLoading.
        closeRefreshIndicator();

        mAdapter.setLiveFeeds(data);
    }

    @Override
    public void onLoaderReset(Loader<LiveFeeds> loader) {
        // The adapter keeps its current data, and nothing is released here.
        Logger.d(TAG, "onLoaderReset: " + loader);
    }
}

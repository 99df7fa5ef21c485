/*
 * Builds a mixed RecyclerView list of live feed tiles, ad rows and an optional activity banner
 * from a LiveFeeds payload. setLiveFeeds lays out every row up front: it records the view type of
 * each non-feed position in mTypeMapping and, for every position, an index into the live list or
 * the ad list in mIdxMapping. getItemViewType, getItemCount and onBindViewHolder only read these
 * two structures. The activity banner row fetches its image over the network on every bind and
 * loads it with Glide.
 */
package com.tordavan.angellive.feeds;

import android.content.Context;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.tordavan.angellive.AngelLiveServiceHelper;
import com.tordavan.angellive.R;
import com.tordavan.angellive.Settings;
import com.tordavan.angellive.feeds.ui.FeedViewHolder;
import com.tordavan.angellive.model.AdBanner;
import com.tordavan.angellive.model.LiveMaster;
import com.tordavan.angellive.utils.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedLiveAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private LiveFeeds mLiveFeeds;
    private List<AdBanner> mAdBannerList;
    private List<LiveMaster> mLiveFeedsList;
    private FeedViewHolder.OnFeedClickListener mFeedClickListener;
    /**
     * Maps an adapter position to its view type for ad and activity banner rows only; any position
     * missing here is a feed row.
     */
    private SparseIntArray mTypeMapping;
    /**
     * Maps each adapter position to an index into mLiveFeedsList or mAdBannerList, depending on
     * the row's type; its size is the item count. The activity banner's entry is a placeholder 0
     * that is never read.
     */
    private List<Integer> mIdxMapping;

    /**
     * Taken from the parent in onCreateViewHolder and later used by Glide and to build the request
     * queue, so it is set only once a view holder has been created.
     */
    private Context context;

    /**
     * Created on the first activity banner bind and reused for every later request.
     */
    private RequestQueue mRequestQueue;

    public static final int TYPE_FEED = 0;
    public static final int TYPE_AD_CAROUSEL = 1;
    public static final int TYPE_AD_BANNER = 2;
    public static final int TYPE_ACTIVITY_AD_BANNER = 3;
    public static final int TYPE_ACTIVITY_AD_LIST = 4;

    private String activityBannerImage = "";

    /**
     * Read only inside setLiveFeeds, so setActivityBannerEnable has to be called before
     * setLiveFeeds to change the layout.
     */
    private boolean isActivityBannerEnable = false;

    public void setLiveFeeds(LiveFeeds liveFeeds) {
        mLiveFeeds = liveFeeds;
        // Both mappings are rebuilt from scratch, so no position from an earlier payload carries
        // over.
        mTypeMapping = new SparseIntArray();
        mIdxMapping = Collections.emptyList();
        if (liveFeeds == null) {
            mLiveFeedsList = Collections.emptyList();
            mAdBannerList = Collections.emptyList();
        } else {
            mLiveFeedsList = liveFeeds.getLiveList();
            mAdBannerList = liveFeeds.getAdBannerList();

            int feedCount = mLiveFeedsList.size() + mAdBannerList.size();
            mIdxMapping = new ArrayList<>(feedCount + (isActivityBannerEnable? 1:0));

            int feedIdx = 0;
            int adIdx = 0;
            int adIdxOffset = 0;
            // With 3 live entries, 1 ad whose offset is 2 and no banner, the loop runs 4 times and
            // gives mIdxMapping [0, 1, 0, 2], with position 2 mapped to the ad's type and
            // positions 0, 1 and 3 as feed rows.
            for (int i  = 0 ; i < feedCount ; i++) {

                int position = 0;
                // The banner needs at least two entries: with feedCount 1 the loop never reaches i
                // == 1 and no banner row is made. From i == 1 on, every row moves down one
                // position to keep position 1 for the banner. mIdxMapping stays aligned because
                // the banner's entry is appended before the row for i == 1.
                if (isActivityBannerEnable && i >= 1) {
                    // The activity banner takes the second position.
                    if (i  == 1) {
                        mTypeMapping.put(1, TYPE_ACTIVITY_AD_BANNER);
                        mIdxMapping.add(0);
                    }
                    position = i + 1;

                } else {
                    position = i;
                }

                // An ad is placed once exactly mIdxOffset feed rows have passed since the previous
                // ad. If an offset is never reached, no row is mapped once the live list runs out.
                if (adIdx < mAdBannerList.size() && adIdxOffset == mAdBannerList.get(adIdx).mIdxOffset) {
                    AdBanner.BannerType bannerType = AdBanner.BannerType.fromTitle(mAdBannerList.get(adIdx).mBannerType);
                    switch (bannerType) {
                        case Carousel:
                            // Only the first ad in the list can become a carousel row; a carousel
                            // ad later in the list is shown as TYPE_ACTIVITY_AD_LIST.
                            if (adIdx == 0) {
                                mTypeMapping.put(position, TYPE_AD_CAROUSEL);
                            } else {
                                mTypeMapping.put(position, TYPE_ACTIVITY_AD_LIST);
                            }
                            break;
                        default:
                            mTypeMapping.put(position, TYPE_AD_BANNER);
                            break;
                    }
                    mIdxMapping.add(adIdx);
                    adIdx += 1;
                    // Resetting the counter makes each mIdxOffset count from the previous ad, so
                    // offsets 2 and 3 place ads after the 2nd and the 5th feed rows.
                    adIdxOffset = 0;
                } else if (feedIdx < mLiveFeedsList.size()) {
                    mIdxMapping.add(feedIdx);
                    feedIdx += 1;
                    adIdxOffset += 1;
                }
            }
        }
        // A full refresh is needed because any position may have changed type or index.
        this.notifyDataSetChanged();
    }

    public void setFeedClickListener(FeedViewHolder.OnFeedClickListener listener) {
        mFeedClickListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // -1 is the sentinel for a position with no entry, which is then treated as a feed row.
        int type = mTypeMapping.get(position, -1);
        return type < 0 ? TYPE_FEED : type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();

        FeedViewHolder viewHolder = null;
        View view = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {
            case TYPE_FEED:
                view = inflater.inflate(R.layout.image_grid_item, parent, false);
                viewHolder = new FeedViewHolder.FeedLiveViewHolder(view);
                break;
            case TYPE_AD_CAROUSEL:
                view = inflater.inflate(R.layout.item_banner_carousel, parent, false);
                viewHolder = new FeedViewHolder.FeedAdCarouselViewHolder(view);
                break;
            case TYPE_AD_BANNER:
                view = inflater.inflate(R.layout.item_banner, parent, false);
                viewHolder = new FeedViewHolder.FeedAdBannerViewHolder(view);
                break;
            case TYPE_ACTIVITY_AD_BANNER:
                view = inflater.inflate(R.layout.item_activity_banner, parent, false);
                viewHolder = new FeedViewHolder.ActivityBannerViewHolder(view);
                break;
            case TYPE_ACTIVITY_AD_LIST:
                view = inflater.inflate(R.layout.item_banner_list, parent, false);
                viewHolder = new FeedViewHolder.BannerListViewHolder(view);
            default:
                break;
        }
        // Every holder type gets the same click listener.
        viewHolder.setFeedClickListener(mFeedClickListener);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // idx stays -1 for a position outside the mapping, which fails every bounds check below
        // and leaves the row unbound.
        int idx = -1;
        if (position >= 0 && position < mIdxMapping.size()) {
            idx  = mIdxMapping.get(position);
        }

        if (holder instanceof FeedViewHolder.FeedLiveViewHolder) {
            if (Utility.isListNonNull(mLiveFeedsList) && Utility.isListNonNull(mIdxMapping)  && idx >= 0 && idx < mLiveFeedsList.size()) {
                LiveMaster feedData = mLiveFeedsList.get(idx);
                ((FeedViewHolder.FeedLiveViewHolder)holder).onBind(feedData);
            }

        } else if (holder instanceof FeedViewHolder.FeedAdBannerViewHolder) {
            if (Utility.isListNonNull(mAdBannerList) && Utility.isListNonNull(mIdxMapping) && idx >= 0 && idx < mAdBannerList.size()) {
                AdBanner adBannerData = mAdBannerList.get(idx);
                ((FeedViewHolder.FeedAdBannerViewHolder)holder).onBind(adBannerData);
            }

        } else if (holder instanceof FeedViewHolder.FeedAdCarouselViewHolder) {
            if (Utility.isListNonNull(mAdBannerList) && Utility.isListNonNull(mIdxMapping) && idx >= 0 && idx < mAdBannerList.size()) {
                // mIdxMapping.get(position) gives the same value as idx here.
                AdBanner adBannerData = mAdBannerList.get(mIdxMapping.get(position));
                ((FeedViewHolder.FeedAdCarouselViewHolder)holder).onBind(adBannerData);
            }
        } else if (holder instanceof FeedViewHolder.ActivityBannerViewHolder) {

            // Every bind of the activity banner row sends a new GET on the adapter's single request
            // queue.
            final String url = Settings.getBaseHost() + "/api/v1/liveBanner";

            StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        // The test is half-open: with liveStartAt 100 and liveEndAt 200, a
                        // timestamp of 199 loads liveBannerUrl and 200 loads bannerUrl.
                        JSONObject object = new JSONObject(response);

                        // Shows the live banner only while the live event is running.
                        if (object.getLong("timestamp") >= object.getLong("liveStartAt") && object.getLong("timestamp") < object.getLong("liveEndAt")) {
                            Glide.with(context).load(object.getString("liveBannerUrl")).into(((FeedViewHolder.ActivityBannerViewHolder)holder).image);
                        } else {
                            Glide.with(context).load(object.getString("bannerUrl")).into(((FeedViewHolder.ActivityBannerViewHolder)holder).image);
                        }
                    } catch (JSONException e) {
                        // A missing key or malformed body throws here and leaves the image
                        // unchanged.
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network errors are only logged; the row keeps whatever image it had.
                    Log.d("ERROR","error => "+error.toString());
                }
            }){
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Volley reads the headers when it sends the request, so each request takes
                    // the current token and nonce.
                    Map<String, String>  params = new HashMap<String, String>();
                    params.put("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                    params.put("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());
                    return params;
                }};
            // 500000 ms is the initial timeout per attempt; retries and backoff keep Volley's
            // defaults.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(500000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // The queue is built on the application context rather than the context taken from the
            // parent.
            if (mRequestQueue == null) {
                mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
            }
            mRequestQueue.add(stringRequest);
        } else if (holder instanceof FeedViewHolder.BannerListViewHolder) {
            if (Utility.isListNonNull(mAdBannerList) && Utility.isListNonNull(mIdxMapping) && idx >= 0 && idx < mAdBannerList.size()) {
                AdBanner adBannerData = mAdBannerList.get(mIdxMapping.get(position));
                ((FeedViewHolder.BannerListViewHolder)holder).onBind(adBannerData);
            }
        }
    }

    public void setActivityBannerEnable(boolean active) {
        isActivityBannerEnable = active;
    }

    @Override
    public int getItemCount() {
        // Returns 0 until setLiveFeeds has run at least once.
        return mIdxMapping == null ? 0 : mIdxMapping.size();
    }
}

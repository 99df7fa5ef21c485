/*
 * Shows a ranking list of users in the list mode of ImageListFragment, with the fragment serving
 * as its own IFeedFetcher. newInstance fixes the sort type and ranking flag and passes the
 * fragment to setmFeedFetcher. fetch sends one of two ranking requests, and fetchTracker parses
 * the JSON reply with Gson into mRankingDataSet and passes its row count to notifyDataChanged.
 * getListView binds rows from that data set, giving the first row its own top layout. Each row's
 * toggle calls the track or untrack service for that user, and on success records the result on
 * the row's RankingData, which later binds read back.
 */
package com.tordavan.angellive;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.tordavan.angellive.http.Response;
import com.tordavan.angellive.impl.FeedManagerImpl;
import com.tordavan.angellive.model.RankingData;
import com.tordavan.angellive.model.RankingDataSet;
import com.tordavan.angellive.tracker.GenericTracker;
import com.tordavan.angellive.utils.Utils;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.Locale;

public class RankingListFragment extends ImageListFragment implements ImageListFragment.IFeedFetcher {
    private static final String TAG = "RankingListFragment";

    /**
     * Sort type passed unchanged to both ranking requests in fetch; in this class only newInstance
     * sets it.
     */
    private String SORT_TYPE;
    private boolean today;
    /**
     * Chooses which ranking request fetch sends; setGiverRanking changes it and reloads.
     */
    private boolean isGiverRanking;

    /**
     * Parsed reply of the latest successful fetch. It is null before the first one, or when Gson
     * yields null for the reply content; getListView reads rows from it by position.
     */
    private RankingDataSet mRankingDataSet;

    public static final String TYPE_SYSTEM = "SYSTEM";
    public static final String TYPE_TRACKING = "TRACKING";
    public static final String TYPE_MINE = "MINE";

    /**
     * Builds the fragment and passes it to setmFeedFetcher as the IFeedFetcher, whose fetch method
     * is below.
     */
    public static RankingListFragment newInstance(boolean isGiverRanking, String type) {

        RankingListFragment fragment = new RankingListFragment();
        fragment.SORT_TYPE = type;

        fragment.setmFeedFetcher(fragment);
        fragment.typeCount = 3;
        fragment.isGiverRanking = isGiverRanking;

        Bundle arg = new Bundle();
        // mode 1 selects the list layout
        arg.putInt("mode", 1);

        fragment.setArguments(arg);
        return fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * One listener serves every row's toggle, because getListView tags each toggle with its row
     * Holder. On success the row's tracking flag is updated. On error only a log line is written
     * and data.tracking keeps its old value, so the next bind of that row sets the toggle back to
     * it.
     */
    CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            Holder holder = (Holder) compoundButton.getTag();
            final RankingData data = holder.data;
            if (checked) {
                AngelLiveServiceHelper.trackLiveMaster(new GenericTracker() {
                    @Override
                    public void onSuccess(Response response) {
                        Logger.d(TAG, "trackLiveMaster# response=" + response);
                        data.tracking = true;
                    }

                    @Override
                    public void onError(String msg) {
                        Logger.e(TAG, msg);
                    }
                }, data.userId);
            } else {
                AngelLiveServiceHelper.untrackLiveMaster(new GenericTracker() {
                    @Override
                    public void onSuccess(Response response) {
                        Logger.d(TAG, "trackLiveMaster# response=" + response);
                        data.tracking = false;
                    }

                    @Override
                    public void onError(String msg) {
                        Logger.e(TAG, msg);
                    }
                }, data.userId);
            }
        }
    };

    /**
     * Switches between the two ranking requests and reloads at once through fetchData.
     */
    public void setGiverRanking(boolean giverRanking) {
        isGiverRanking = giverRanking;
        fetchData(true);
    }


    /**
     * Returns true when it dismissed a visible mMenu, so a caller can treat the event as handled;
     * returns false when there is no menu or it is not visible.
     */
    public boolean checkMenuVisibility() {
        if (mMenu != null && mMenu.getVisibility() == View.VISIBLE) {
            Utils.dismissMenu(mMenu, 200);
            return true;
        }
        return false;
    }


    /**
     * Goes through runOnUiThread so it works from a network callback on any thread. It is skipped
     * when there is no activity, no progress bar, or the bar is already gone.
     */
    private void hideProgress() {
        final android.app.Activity activity = getActivity();
        if (activity != null && progressBar != null && progressBar.getVisibility() != View.GONE) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * The flag picks one of the two FeedManagerImpl ranking calls; both pass SORT_TYPE and report
     * to fetchTracker.
     */
    @Override
    public void fetch() {
        Logger.d(TAG, "fetch# Ranking(giver=" + isGiverRanking + ", type=" + SORT_TYPE + ")");
        if (isGiverRanking) {
            FeedManagerImpl.get().getReceiverRanking(fetchTracker, SORT_TYPE);
        } else {
            FeedManagerImpl.get().getGiverRanking(fetchTracker, SORT_TYPE);
        }
    }

    /**
     * Both callbacks call onFetchComplete and hideProgress first, so success and failure end the
     * load the same way.
     */
    GenericTracker fetchTracker = new GenericTracker() {
        @Override
        public void onSuccess(Response data) {
            onFetchComplete();
            hideProgress();
            Logger.d(TAG, "fetch# " + data);
            Logger.d(TAG, "fetch# Ranking:" + data);
            Gson gson = new Gson();
            // The whole reply content is mapped onto RankingDataSet; a null result makes the count
            // below 0, so notifyDataChanged gets 0.
            mRankingDataSet = gson.fromJson(data.getContent(), RankingDataSet.class);
            Logger.d(TAG, "fetch# Ranking:" + (mRankingDataSet == null ? 0 :
                    mRankingDataSet.getCount()));
            notifyDataChanged(mRankingDataSet != null ? mRankingDataSet.getCount() : 0);
        }

        @Override
        public void onError(String msg) {
            onFetchComplete();
            hideProgress();
            Logger.d(TAG, "" + msg);
        }
    };

    /**
     * No grid layout is built here: the recycled view is returned as is.
     */
    public View getGridView(final int position, View convertView, ViewGroup parent) {
        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (mMode == 1) {
            return getListView(position, convertView, parent);
        } else {
            return getGridView(position, convertView, parent);
        }
    }


    public View getListView(final int position, View convertView, ViewGroup parent) {
        View v;
        Holder holder;
        // Position 0 gets the top layout and every other position the regular one; a recycled view
        // is reused together with the Holder stored in its tag.
        int type = getListItemViewType(position);
        if (type == 0) {
            if (convertView == null) {
                holder = new HolderTop();
                v = mInflater.inflate(R.layout.list_item_ranking_top, parent, false);
                holder.textIndex = (TextView) v.findViewById(R.id.textIndex);
                holder.toggleButton = (ToggleButton) v.findViewById(R.id.button_tracking);
                holder.avatar = (ImageView) v.findViewById(R.id.avatar);
                holder.textNickName = (TextView) v.findViewById(R.id.textNickName);
                holder.textGiftNumber = (TextView) v.findViewById(R.id.textGiftNumber);
            } else {
                v = convertView;
                holder = (Holder) v.getTag();
            }
        } else {
            if (convertView == null) {
                holder = new HolderTop();
                v = mInflater.inflate(R.layout.list_item_ranking, parent, false);
                holder.textIndex = (TextView) v.findViewById(R.id.textIndex);
                holder.toggleButton = (ToggleButton) v.findViewById(R.id.button_tracking);
                holder.avatar = (ImageView) v.findViewById(R.id.avatar);
                holder.textNickName = (TextView) v.findViewById(R.id.textNickName);
                holder.textGiftNumber = (TextView) v.findViewById(R.id.textGiftNumber);
            } else {
                v = convertView;
                holder = (Holder) v.getTag();
            }
        }

        // Rows come straight from mRankingDataSet, so binding needs a fetch to have filled it. The
        // shown index is one-based: position 0 shows 1.
        final RankingData data = mRankingDataSet.get(position);
        Logger.d(TAG, "getListView Message(" + position + "):" + new Gson().toJson(data));
        holder.data = data;
        holder.textIndex.setText(String.valueOf(position + 1));
        holder.position = position;
        // An empty or null nickname falls back to loginId.
        if (TextUtils.isEmpty(data.nickname))
            holder.textNickName.setText(data.loginId);
        else
            holder.textNickName.setText(data.nickname);

        // Uses US grouping whatever the device locale, e.g. 1234567 points shows as 1,234,567.
        holder.textGiftNumber.setText(String.format(Locale.US, "%,d", data.points));
        // The listener is removed before setChecked so that restoring a recycled row's state fires
        // no track or untrack request. Then the holder is tagged on the toggle and the listener is
        // put back.
        holder.toggleButton.setOnCheckedChangeListener(null);
        holder.toggleButton.setChecked(data.tracking);
        holder.toggleButton.setTag(holder);
        holder.toggleButton.setOnCheckedChangeListener(onCheckedChangeListener);

        v.setTag(holder);
        v.setOnClickListener(clickListener);

        // Without a thumbnail URL the default photo is set directly; otherwise Picasso loads the
        // URL with that same photo as placeholder.
        if (data != null && data.profileThumbPicture != null) {
            Picasso.with(getActivity())
                    .load(data.profileThumbPicture)
                    .placeholder(R.drawable.live_personal_photo_100)
                    .into(holder.avatar);
        } else {
            holder.avatar.setImageResource(R.drawable.live_personal_photo_100);
        }

        // The avatar carries its Holder, so a click opens HostIntroActivity with whatever row is
        // currently bound, even after the view is recycled.
        holder.avatar.setTag(holder);
        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Holder holder = (Holder) view.getTag();
                RankingData data = holder.data;

                HostIntroActivity.startActivity(getActivity(), data);
            }
        });

        return v;
    }

    /**
     * Two view types: 0 for the first row only, 1 for the rest, e.g. positions 0, 1, 2 give 0, 1,
     * 1.
     */
    @Override
    public int getListItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }

    /**
     * Set on every row view; it only logs the bound RankingData.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Holder holder = (Holder) view.getTag();
            RankingData data = holder.data;
            Logger.d(TAG, "onItemClick :" + data);
        }
    };

    /**
     * Holds a row's views, its bound data and its position; it is stored as the tag of the row
     * view, its toggle and its avatar.
     */
    private static class Holder {
        public TextView textIndex, textNickName, textGiftNumber;
        public ImageView avatar;
        int position;
        RankingData data;
        public ToggleButton toggleButton;

    }

    private static class HolderTop extends Holder {

    }
}

/*
 * Fills an ImageGridFragment grid with HOT or NEW live hosts, with the fragment serving as its own
 * feed fetcher. fetch asks FeedManagerImpl for the list and passes tracker as the callback.
 * tracker parses the response into liveMasters and reports the item count through
 * notifyDataChanged. getView then binds each cell from liveMasters by position. A cell tap opens
 * the live room, or the intro page when there is no room, and a name tap always opens the intro
 * page. isFetching makes sure only one request is in flight at a time.
 */
package com.tordavan.angellive;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.tordavan.angellive.http.Response;
import com.tordavan.angellive.impl.FeedManagerImpl;
import com.tordavan.angellive.model.LiveMaster;
import com.tordavan.angellive.model.LiveMasters;
import com.tordavan.angellive.tracker.GenericTracker;
import com.tordavan.angellive.utils.UiUtils;
import com.tordavan.angellive.utils.Utils;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

public class FeedLiveMasterFragment extends ImageGridFragment implements ImageListFragment.IFeedFetcher {

    public enum WHICH_FEED {
        HOT, NEW
    }

    /**
     * HOT by default. fetch overwrites it from the arguments when they hold a value.
     */
    WHICH_FEED which = WHICH_FEED.HOT;
    /**
     * Set in fetch and cleared in both tracker callbacks.
     */
    private boolean isFetching = false;
    /**
     * The last parsed list. getView and both click listeners read hosts from it by position.
     */
    private LiveMasters liveMasters;

    private static final String TAG = FeedLiveMasterFragment.class.getSimpleName();
    private static final String KEY_ROOM_ID = "roomId";
    private static final String KEY_WHICH = "which";

    public FeedLiveMasterFragment() {
        // Registers this instance with the base class as its fetcher.
        setmFeedFetcher(this);
    }

    /**
     * which is also kept in the arguments bundle, so an instance recreated through the empty
     * constructor shows the same feed.
     */
    public static FeedLiveMasterFragment newInstance(WHICH_FEED which) {
        FeedLiveMasterFragment fragment = new FeedLiveMasterFragment();
        fragment.which = which;
        Bundle args = new Bundle();
        args.putString(KEY_WHICH, which.name());
        fragment.setArguments(args);
        return fragment;
    }

    private View mAdBanner;
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The banner is inflated with no parent, so the layout params of its root element are not
        // applied before it is added as a header.
        mAdBanner = LayoutInflater.from(getActivity()). inflate(R.layout.item_banner, null);
        addHeaderView(mAdBanner);
    }

    @Override
    public void fetch() {
        // A call made while a request is still pending is dropped, not queued.
        if (isFetching) {
            Logger.d(TAG, "fetch# isFetching...");
            return;
        }
        isFetching = true;
        Bundle args = getArguments();
        // The enum is stored by name() and restored with valueOf, so a recreated instance fetches
        // the same feed.
        if (args != null && args.getString(KEY_WHICH) != null) {
            which = WHICH_FEED.valueOf(args.getString(KEY_WHICH));
        }
        switch (which) {
            case HOT:
                FeedManagerImpl.get().getHotList(tracker);
                break;
            case NEW:
                FeedManagerImpl.get().getNewList(tracker);
                break;
        }
    }

    GenericTracker tracker = new GenericTracker() {

        @Override
        public void onSuccess(Response response) {
            // Both callbacks clear the in-flight flag and hide the progress bar before handling
            // the result.
            onFetchComplete();
            isFetching = false;
            hideProgress();

           Logger.d(TAG,"fetch# " + response);
            liveMasters = new Gson().fromJson(response.getContent(), LiveMasters.class);
            // A null parse result, as Gson returns for an empty body, is reported as zero items.
            if(liveMasters == null) {
                notifyDataChanged(0);
                Logger.d(TAG,"fetch# mPhotos is null");
                return;
            }
            notifyDataChanged(liveMasters.getCount());
        }

        @Override
        public void onError(String message) {
            onFetchComplete();
            isFetching = false;
            hideProgress();

            Logger.d(TAG,"getFeeds# error");
        }
    };

    private void hideProgress() {
        // If the bar is already gone, nothing is done.
        if(progressBar.getVisibility() == View.GONE)
            return;
        progressBar.setVisibility(View.GONE);
    }

    static private class Holder{
        /**
         * Rewritten on every bind, so a recycled view's listeners always resolve the row it
         * currently shows.
         */
        public int position;
        public ImageView picture;
        public TextView nickName;
        public TextView numOfTracking;
    }

    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The same holder is set as the tag on both the cell view and the name view, so either
            // listener can find the position.
            Holder holder = (Holder) v.getTag();
            int position = holder.position;
            LiveMaster master = liveMasters.getMaster(position);
            launchLiveOrIntro(master);

        }
    };

    View.OnClickListener clickNameListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Holder holder = (Holder) v.getTag();
            int position = holder.position;
            LiveMaster master = liveMasters.getMaster(position);
            HostIntroActivity.startActivity(getActivity(),master);

        }
    };

    private void launchLiveOrIntro(final LiveMaster userData) {
        final ProgressDialog waitDialog = UiUtils.showProgress(getActivity(), getString(R.string.please_wait));
        AngelLiveServiceHelper.getLiveInfo(userData.getId(), new GenericTracker() {

            @Override
            public void onSuccess(Response response) {
                // The same rule applies as before: a roomId of zero or below falls through to the
                // host's intro page.
                final int roomId = Utils.getInt(response.getJsonObj().get(KEY_ROOM_ID));
                Logger.d(TAG, "get room id:" + roomId);
                if (roomId <= 0) {
                    onError("Invalid room id");
                } else {
                    Intent startIntent = LiveClientActivity.newStartIntent(
                            getActivity(), userData, response.getContent());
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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        Holder holder;
        // The holder is built once per inflated view and stored as its tag. Recycled views reuse
        // it and skip the findViewById lookups.
        if(convertView == null) {
            holder = new Holder();
            view = mInflater.inflate(R.layout.image_grid_item, parent, false);
            holder.picture = (ImageView) view.findViewById(R.id.image_photo);
            holder.nickName = (TextView) view.findViewById(R.id.text_name);
            holder.numOfTracking = (TextView) view.findViewById(R.id.text_number);

            holder.picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
            view.setTag(holder);
        }
        else {
            view = convertView;
            holder = (Holder) convertView.getTag();
        }

        LiveMaster master = liveMasters.getMaster(position);

        holder.position = position;
        holder.nickName.setText(String.valueOf(master.getDisplayName()));
        // "%,d" groups digits using the default locale. For example, 12345 becomes "12,345" in an
        // English locale.
        holder.numOfTracking.setText(String.format("%,d", master.totalCount));

        holder.nickName.setOnClickListener(clickNameListener);
        // Tagging the name view with the holder lets clickNameListener read the row's position.
        holder.nickName.setTag(holder);
        holder.nickName.setShadowLayer(1.0f, 1.0f, 1.0f, Color.BLACK);

        // The placeholder shows until the profile picture has loaded into the cell's image view.
        Picasso.with(getActivity())
                .load(master.getProfilePicture())
                .placeholder(R.drawable.live_personal_photo_m)
                .into(holder.picture);
        view.setOnClickListener(clickListener);
        return view;
    }

}

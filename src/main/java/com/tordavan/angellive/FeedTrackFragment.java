/*
 * Shows a photo feed in a RecyclerView that can run as a list or a grid, filled from one of three
 * sources picked by fetchTarget: a user's own photos, their liked photos, or the tracked-users
 * feed. fetch sends the request through FeedManagerImpl, and the GenericTracker callbacks store
 * the parsed Photos, their live-master list and any ad banners in fields that the adapter methods
 * read. Adapter positions are laid out as an optional header slot (add-photo tile or ad carousel),
 * then live entries when enabled, then photos. getItemCount, getItemViewType, onBindViewHolder and
 * updatePhotoData must all apply those same offsets. Click listeners recover the row's Holder from
 * the view tag and open the camera, photo, comment, profile or live screens.
 */
package com.tordavan.angellive;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tordavan.angellive.feeds.PhotoModifier;
import com.tordavan.angellive.feeds.ui.FeedViewHolder;
import com.tordavan.angellive.feeds.ui.GridListFragment;
import com.tordavan.angellive.http.Response;
import com.tordavan.angellive.impl.FeedManagerImpl;
import com.tordavan.angellive.model.AdBanner;
import com.tordavan.angellive.model.AdBannerList;
import com.tordavan.angellive.model.LiveMaster;
import com.tordavan.angellive.model.Photo;
import com.tordavan.angellive.model.Photos;
import com.tordavan.angellive.tracker.GenericTracker;
import com.tordavan.angellive.ui.FountainView;
import com.tordavan.angellive.utils.UiUtils;
import com.tordavan.angellive.utils.Utils;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.Collections;
import java.util.List;

/**
 * Inherits from GridListFragment the layout-mode state, menu view, photo menu controller and
 * refresh and notify hooks used below.
 */
public class FeedTrackFragment extends GridListFragment {
    /**
     * Request code that ties the ViewPhotoActivity launched from clickPhotoListener to the
     * REQUEST_VIEW_PHOTO case in onActivityResult.
     */
    private static final int REQUEST_VIEW_PHOTO = 0;

    private static final String TAG = "FeedTrackFragment";
    /**
     * First stage of the tracking fetch: it only counts the users array in the JSON reply, then
     * issues a second request whose result goes to tracker, so tracking data arrives in two round
     * trips.
     */
    GenericTracker mLoaderTracker = new GenericTracker() {
        @Override
        public void onSuccess(Response response) {
            onFetchComplete();
            int trackerCount = 0;

            // Each null check guards the next lookup; a missing response, JSON body or users entry
            // leaves the count at zero, which routes to the recommendation list.
            if ( response != null && response.getJsonObj() != null && (List) response.getJsonObj().get("users") != null ){
                trackerCount = ((List) response.getJsonObj().get("users")).size();
            }

            Logger.d(TAG, "fetch# trackerCount=" + trackerCount);
            // Tracked users present: load their feed, otherwise fall back to recommendations
            if ( trackerCount>0 ){
                FeedManagerImpl manger = FeedManagerImpl.get();
                manger.getTrackingList(tracker);
            }else{
                FeedManagerImpl manger = FeedManagerImpl.get();
                manger.getRecommendList(tracker);
            }
        }

        @Override
        public void onError(String message) {
            // A failed first stage ends the refresh without a second request, so mPhotos and
            // mLiveList keep their earlier contents.
            onFetchComplete();
        }
    };

    /**
     * Leaves fetchTarget at its default FETCH_TARGET_SELF; the bundle carries only the layout mode
     * and the id, while liveMasterId is also written straight into the field.
     */
    public static FeedTrackFragment newInstance(int layoutManagerType, String liveMasterId, boolean isAddPhotoEnabled) {
        FeedTrackFragment fragment = new FeedTrackFragment();
        fragment.liveMasterId = liveMasterId;
        Bundle bundle = new Bundle();
        bundle.putInt("mode", layoutManagerType);
        bundle.putString("liveMasterId", liveMasterId);

        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Same as the other factory but also picks the source; fetchTarget is held only in the field,
     * not in the arguments bundle.
     */
    public static FeedTrackFragment newInstance(int layoutManagerType, String liveMasterId, int fetchTarget, boolean isAddPhotoEnabled) {
        FeedTrackFragment fragment = new FeedTrackFragment();
        fragment.fetchTarget = fetchTarget;
        fragment.liveMasterId = liveMasterId;
        Bundle bundle = new Bundle();
        bundle.putInt("mode", layoutManagerType);
        bundle.putString("liveMasterId", liveMasterId);

        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Switches the source to the liked-photos list for the given id, then rebuilds the fragment's
     * view by detaching and re-attaching it, so both fields are set before the transactions run.
     * getActivity() is dereferenced, so the fragment must be attached.
     */
    public void loadMyLikeList(String liveMasterId){
        this.liveMasterId = liveMasterId;
        Logger.d(TAG, "loadMyLikeList");
        fetchTarget = FETCH_TARGET_MYLIKE;
        FragmentManager fragmentManager = getActivity().getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Two steps: the platform fragment manager keeps the view when both are in one transaction.
        transaction.detach(this).commit();
        // Runs the detach synchronously so it has completed before the attach transaction is
        // queued.
        fragmentManager.executePendingTransactions();
        fragmentManager.beginTransaction().attach(this).commit();
    }

    /**
     * Same sequence as loadMyLikeList, but it selects the tracking feed.
     */
    public void loadTrackingList(String liveMasterId){
        this.liveMasterId = liveMasterId;
        Logger.d(TAG, "loadTrackingList");
        fetchTarget = FETCH_TARGET_TRACKING;
        FragmentManager fragmentManager = getActivity().getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Two steps: the platform fragment manager keeps the view when both are in one transaction.
        transaction.detach(this).commit();
        fragmentManager.executePendingTransactions();
        fragmentManager.beginTransaction().attach(this).commit();
    }
    /**
     * Same sequence as loadMyLikeList, but it selects the user's own photo list.
     */
    public void loadSelfList(String liveMasterId){
        this.liveMasterId=liveMasterId;
        Logger.d(TAG,"loadSelfList");
        fetchTarget = FETCH_TARGET_SELF;
        FragmentManager fragmentManager = getActivity().getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Two steps: the platform fragment manager keeps the view when both are in one transaction.
        transaction.detach(this).commit();
        fragmentManager.executePendingTransactions();
        fragmentManager.beginTransaction().attach(this).commit();

    }

    @Override
    public void onRefresh() {
        fetch();
    }

    /**
     * Chooses the request from fetchTarget. An empty or null liveMasterId forces the tracking
     * feed, the one branch that does not pass the id; for example, loadSelfList("") ends up
     * fetching the tracking feed, not own photos.
     */
    public void fetch() {
        if (TextUtils.isEmpty(liveMasterId)) {
            fetchTarget = FETCH_TARGET_TRACKING;
        }
        Logger.d(TAG, "fetch# liveMasterId:"+ liveMasterId +", fetchTarget:"+ fetchTarget);
        switch (fetchTarget) {
            case FETCH_TARGET_SELF:
                FeedManagerImpl manger = FeedManagerImpl.get();
                manger.getPhotoList(liveMasterId, tracker);
                break;
            case FETCH_TARGET_TRACKING:
                manger = FeedManagerImpl.get();
                // Results come back through mLoaderTracker, which chains to the tracking or
                // recommendation request.
                manger.getTrackList(mLoaderTracker);

                // The ad banner request runs alongside the feed request, and mAdLoaderTracker
                // handles its reply independently.
                if(mIsShowTrackingAdBanner){
                    manger.getAdBannerList(mAdLoaderTracker, "TRACKING");
                }
                break;
            case FETCH_TARGET_MYLIKE:
                manger = FeedManagerImpl.get();
                manger.getMyLikeTrackList(liveMasterId, tracker);
                break;
        }
    }

    /**
     * Hands completion to the base class's onRefreshDone; the feed trackers call it on both
     * success and error.
     */
    public void onFetchComplete() {
        onRefreshDone();
    }

    /**
     * Click handlers call this first: if the popup menu is showing, the click only dismisses it
     * and returns true so the handler stops there.
     */
    public boolean checkMenuVisibility() {
        if (mMenu != null && mMenu.getVisibility() == View.VISIBLE) {
            Utils.dismissMenu(mMenu, 200);
            return true;
        }
        return false;
    }

    /**
     * Ad banner replies are accepted only with status 200 and non-empty content; anything else
     * goes to onError, which only logs and leaves mAdBannerList as it was.
     */
    GenericTracker mAdLoaderTracker = new GenericTracker() {
        @Override
        public void onSuccess(Response response) {
            Logger.d(TAG, "tracking adbanner fetch# " + response);
            if ( response == null || response.getStatusCode() != 200 ){
                onError("mAdLoaderTracker");
                return;
            }
            String res = response.getContent();
            if( TextUtils.isEmpty(res))
            {
                onError("mAdLoaderTracker");
                return;
            }
            Gson gson = new Gson();
            // Once the parsed list is non-empty, getShowTrackingAdBanner turns true and the
            // carousel takes position 0, so the data-set notification is needed to shift every
            // other row down by one.
            mAdBannerList = gson.fromJson(res, AdBannerList.class);
            notifyDataSetChanged();
        }

        @Override
        public void onError(String message) {
            Logger.d(TAG, "getAdBannerList# error");
        }
    };

    /**
     * Final stage for all three sources: the raw content is parsed into Photos and its live-master
     * list, which back the photo and live rows.
     */
    GenericTracker tracker = new GenericTracker() {
        @Override
        public void onSuccess(Response response) {
            onFetchComplete();
            isFetching = false;
            hideProgress();
            Logger.d(TAG, "fetch# " + response);
            Gson gson = new Gson();
            mPhotos = gson.fromJson(response.getContent(), Photos.class);
            // Gson yields null for empty content; mPhotos then stays null, and getItemCount counts
            // it as zero photos.
            if (mPhotos == null) {
                Logger.d(TAG, "fetch# mPhotos is null");
                // Clears the live rows too, so stale entries from an earlier fetch are not indexed
                // against the new data.
                mLiveList = Collections.emptyList();
                return;
            }
            mLiveList = mPhotos.getLiveList();
        }

        @Override
        public void onError(String message) {
            onFetchComplete();
            isFetching = false;
            hideProgress();
            Logger.d(TAG, "getTrackingList# error");
        }
    };

    /**
     * Both are assigned only as whole replacements by the tracker callbacks, never merged.
     */
    Photos mPhotos;
    AdBannerList mAdBannerList;

    /**
     * Header and section flags read by the adapter. The setters below never leave
     * mIsAddPhotoEnabled and mIsShowTrackingAdBanner both true, so at most one header slot
     * precedes the rows.
     */
    private boolean mIsAddPhotoEnabled = false;
    private boolean mIsShowTrackingAdBanner = false;
    private boolean mIsShowLiveFeed = false;
    private boolean isFetching = false;
    private String liveMasterId;
    /**
     * Sources for fetch; the values only need to be distinct because they are matched in a switch.
     */
    public static final int FETCH_TARGET_SELF = 0;
    public static final int FETCH_TARGET_TRACKING = 1;
    public static final int FETCH_TARGET_MYLIKE = 2;

    /**
     * View-type codes returned by getItemViewType and dispatched in onCreateViewHolder.
     */
    public static final int TYPE_FEED = 0;
    public static final int TYPE_AD_CAROUSEL = 1;
    public static final int TYPE_AD_BANNER = 2;
    public static final int TYPE_POST = 3;

    private int fetchTarget = FETCH_TARGET_SELF;

    public void setAddPhotoEnable() {
        mIsAddPhotoEnabled = true;
        mIsShowTrackingAdBanner = false;
    }

    public void setRemovePhotoEnable() {
        mIsAddPhotoEnabled = false;
        mIsShowTrackingAdBanner = false;
    }
    public void setShowTrackingAdBanner(){
        mIsShowTrackingAdBanner = true;
        mIsAddPhotoEnabled = false;
    }

    public void setShowLiveFeed() {
        mIsShowLiveFeed = true;
    }

    /**
     * The flag alone is not enough: the carousel slot exists only after a banner reply with at
     * least one entry, which also keeps the get(0) in onBindViewHolder in range.
     */
    public boolean getShowTrackingAdBanner(){
        if ( mIsShowTrackingAdBanner && mAdBannerList != null && !mAdBannerList.getAdBannerList().isEmpty() ) {
            return true;
        }
        return false;
    }

    /**
     * mLiveList starts as an empty list, so this is false before the first successful fetch.
     */
    public boolean getShowLiveFeed() {
        return mIsShowLiveFeed && !mLiveList.isEmpty();
    }

    @Override
    public GridLayoutManager.SpanSizeLookup getSpanSizeLookup() {
        return new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (getShowTrackingAdBanner() && position == 0)
                    return 3;
                else
                    return 1;
            }

            @Override
            public int getSpanIndex(int position, int spanCount) {
                // Skips the header when counting columns, so the first row after the carousel
                // starts at column 0; with spanCount 3, position 1 becomes 0 and position 4
                // becomes 3, both column 0.
                if (getShowTrackingAdBanner() && position != 0)
                    position --;
                return  position % spanCount;
            }
        };
    }
    @Override
    public int getItemCount() {

        int itemCount = (mPhotos == null) ? 0 : mPhotos.getCount();
        if(mIsAddPhotoEnabled || getShowTrackingAdBanner()) {
            itemCount++;
        }
        if(getShowLiveFeed()){
            itemCount += mLiveList.size();
        }
        return itemCount;
    }

    @Override
    public int getItemViewType(int position){
        if (getShowTrackingAdBanner() && position == 0) {
            return TYPE_AD_CAROUSEL;
        }
        int pos = position;
        if (mIsAddPhotoEnabled || getShowTrackingAdBanner()) {
            pos--;
        }

        if (getShowLiveFeed() && pos >= 0 && pos < mLiveList.size() ) {
            return TYPE_FEED;
        }

        return TYPE_POST;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if ( viewType == TYPE_AD_CAROUSEL ){
            return getAdCarouselHolder(parent);
        } else if ( viewType == TYPE_FEED ){
            return getFeedHolder(parent);
        }

        // Posts and the add-photo tile get a list or grid holder according to the current layout
        // mode, which also fixes that Holder's lmType.
        if (mCurrentLayoutManagerType == LayoutManagerType.LINEAR_LAYOUT_MANAGER) {
            return getListViewHolder(parent, viewType);
        } else {
            return getGridViewHolder(parent, viewType);
        }
    }

    public RecyclerView.ViewHolder getAdCarouselHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_banner_carousel, parent, false);
        FeedViewHolder.FeedAdCarouselViewHolder adCarouselHolder = new FeedViewHolder.FeedAdCarouselViewHolder(view);
        adCarouselHolder.setFeedClickListener(mFeedClickListener);
        return adCarouselHolder;
    }

    /**
     * Does nothing for an empty url, and starts the view intent only when some installed activity
     * resolves it, so a url no app can handle is dropped instead of throwing
     * ActivityNotFoundException.
     */
    public void openWebPage(String url) {
        if( TextUtils.isEmpty(url) )
        {
            return;
        }
        Uri webpage = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    public RecyclerView.ViewHolder getFeedHolder(ViewGroup parent){
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.image_grid_item, parent, false);
        FeedViewHolder.FeedLiveViewHolder gridHolder = new FeedViewHolder.FeedLiveViewHolder(view);
        gridHolder.setFeedClickListener(mFeedClickListener);
        return gridHolder;

    }

    public RecyclerView.ViewHolder getListViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.image_list_item, parent, false);
        return new Holder(view, LayoutManagerType.LINEAR_LAYOUT_MANAGER);
    }

    /**
     * Live-master entries from the last feed reply; it starts empty so size checks work before any
     * fetch.
     */
    List<LiveMaster> mLiveList = Collections.emptyList();
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Always binds the first banner; the carousel exists only once getShowTrackingAdBanner has
        // confirmed the list is non-empty.
        if(holder instanceof FeedViewHolder.FeedAdCarouselViewHolder) {
            AdBanner data = mAdBannerList.getAdBannerList().get(0);
            ((FeedViewHolder.FeedAdCarouselViewHolder)holder).onBind(data);
            return;
        }

        if(holder instanceof  FeedViewHolder.FeedLiveViewHolder){
            // Drops the header offset to index mLiveList; with a header, position 1 reads
            // mLiveList.get(0).
            int pos = position;
            if ( getShowTrackingAdBanner() || mIsAddPhotoEnabled ) {
                pos--;
            }
            LiveMaster liveMaster = mLiveList.get(pos);
            ((FeedViewHolder.FeedLiveViewHolder)holder).onBind(liveMaster);
            ((FeedViewHolder.FeedLiveViewHolder)holder).setTitleVisible(mCurrentLayoutManagerType == LayoutManagerType.LINEAR_LAYOUT_MANAGER);
            return;
        }
        final Holder h = (Holder) holder;
        Photo photo = null;
        // The add-photo tile has no photo, so modifier is cleared and photo stays null, which ends
        // binding right after the click listener is set.
        if (mIsAddPhotoEnabled && (position == 0)) {
            h.picture.setImageResource(R.drawable.addphoto_ic);
            h.modifier = null;
        } else {
            // Removes the header and the live section to reach the photo index; with a header and
            // 3 live entries, position 5 reads mPhotos.get(1).
            int pos = position;
            if ( getShowTrackingAdBanner() || mIsAddPhotoEnabled ) {
                pos--;
            }
            if ( getShowLiveFeed() ){
                pos -= mLiveList.size();
            }
            photo = mPhotos.get(pos);
            // Each bind makes a new modifier for this photo and stores it on the holder, so
            // listeners that reach it through the view tag act on the photo now shown, not one
            // from a recycled binding.
            PhotoModifier modifier = PhotoModifier.createModifier(photo);
            modifier.setModifyListener(new PhotoModifier.ModifyListener() {
                @Override
                public void PhotoModified(Photo photo) {
                    // Refreshes the like count and button when the photo changes, showing 0
                    // instead of a negative count.
                    int num = photo.getLikes();
                    if ( num < 0 ) {
                        num = 0;
                    }
                    h.numOfLike.setText(
                            getString(R.string.number_of_like, String.valueOf(num)));
                    h.btnLike.setChecked(photo.isLiked());
                }
            });
            h.modifier = modifier;

            Picasso.with(getActivity())
                    .load(photo.getPhotoPath())
                    .placeholder(R.drawable.empty_photo)
                    .into(h.picture);
        }

        // The picture's tag points back to the holder; that is how clickPhotoListener finds the
        // modifier and the adapter position.
        h.picture.setTag(h);
        h.picture.setOnClickListener(clickPhotoListener);
        // Grid cells show only the picture, and the add-photo tile has nothing more to fill, so
        // the owner, text and button binding below is for list rows with a photo.
        if (h.getLayoutManagerType() == LayoutManagerType.GRID_LAYOUT_MANAGER ||
                photo == null)
            return;

        Picasso.with(getActivity()).load(photo.getOwner().getProfileThumbPicture())
                .placeholder(R.drawable.live_personal_photo_100).into(h.avatar);

        h.name.setText(photo.getOwner().getNickname());
        h.createAt.setText(Utils.getPastString(photo.getCreateAt()));

        h.comment.setText(photo.getContent());
        h.numOfLike.setText(
                getString(R.string.number_of_like, String.valueOf(photo.getLikes())));
        h.numOfComments.setText(
                getString(R.string.number_of_comments, String.valueOf(photo.getComments())));
        h.numOfComments.setTag(h);
        h.numOfComments.setOnClickListener(clickCommentListener);

        h.name.setOnClickListener(clickAvatarListener);
        h.name.setTag(h);
        h.avatar.setOnClickListener(clickAvatarListener);
        h.avatar.setTag(h);

        h.btnLike.setTag(h);

        // The toggle itself is made inert so a tap cannot flip it off; its parent view handles the
        // tap instead.
        h.btnLike.setEnabled(false);
        h.btnLike.setClickable(false);
        h.btnLike.setChecked(photo.isLiked());
        ((View) h.btnLike.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //noinspection ConstantConditions
                if (checkMenuVisibility())
                    return;

                ViewGroup parent = (ViewGroup) v;
                CompoundButton btn = (CompoundButton) parent.getChildAt(0);

                Logger.d(TAG, "click like: " + btn.isChecked());
                Holder holder = (Holder) btn.getTag();
                holder.fountainView.shotOneAnimation();
                holder.modifier.setLike(true);

                if (!btn.isChecked()) {
                    btn.setChecked(true);
                }
            }
        });

        h.btnComment.setTag(h);
        h.btnComment.setOnClickListener(clickCommentListener);

        h.comment.setTag(h);
        h.comment.setOnClickListener(clickPhotoListener);

        h.btnMore.setTag(h);
        h.btnMore.setOnClickListener(clickMoreListener);
    }

    public RecyclerView.ViewHolder getGridViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.image_view_item, parent, false);
        return new Holder(view, GridListFragment.LayoutManagerType.GRID_LAYOUT_MANAGER);
    }

    /**
     * Holds the views of one list or grid photo row plus the modifier for the bound photo; lmType
     * is fixed at creation and decides how much of the row onBindViewHolder fills.
     */
    private static class Holder extends RecyclerView.ViewHolder {
        private LayoutManagerType lmType;

        public ImageView picture;
        public ImageView avatar;
        public TextView name;
        public TextView comment;
        public TextView createAt;
        public ToggleButton btnLike;
        public ImageButton btnComment;
        public ImageButton btnMore;
        public TextView numOfLike;
        public TextView numOfComments;

        public FountainView fountainView;

        /**
         * Null for the add-photo tile; the listeners attached to list rows rely on it being set.
         */
        PhotoModifier modifier;

        public Holder(View itemView, LayoutManagerType lmType) {
            super(itemView);

            this.lmType = lmType;

            picture = (ImageView) itemView.findViewById(R.id.imageview_viewphoto);
            avatar =  (ImageView) itemView.findViewById(R.id.imageview_thumbImage);
            name = (TextView) itemView.findViewById(R.id.textview_livemaster);
            comment = (TextView) itemView.findViewById(R.id.textview_content);
            createAt = (TextView) itemView.findViewById(R.id.textview_createat);

            btnLike = (ToggleButton) itemView.findViewById(R.id.button_like);
            btnComment = (ImageButton) itemView.findViewById(R.id.imagebutton_comment);
            btnMore = (ImageButton) itemView.findViewById(R.id.button_more);
            numOfLike = (TextView) itemView.findViewById(R.id.textview_likes);
            numOfComments = (TextView) itemView.findViewById(R.id.textview_comments);
            fountainView = (FountainView) itemView.findViewById(R.id.fountainView);
        }

        public LayoutManagerType getLayoutManagerType(){
            return lmType;
        }

    }

    private void toast(String message) {
        UiUtils.showToast(getActivity(), message);
    }

    private void hideProgress() {

    }

    /**
     * Shared by the picture and the comment text; it reads the holder from the view tag.
     */
    private View.OnClickListener clickPhotoListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //noinspection ConstantConditions
            if (checkMenuVisibility())
                return;

            Logger.d(TAG, "onClick:" + v.getId());
            Holder h = (Holder) v.getTag();
            if (h == null) {
                Logger.d(TAG, "onClick: holder is null!");
                return;
            }

            // getAdapterPosition gives the holder's current position: the add-photo tile at 0
            // opens the camera, and any other row opens the photo viewer, whose result returns to
            // onActivityResult.
            if (mIsAddPhotoEnabled && (h.getAdapterPosition() == 0)) {
                Intent i;
                i = Camera2Activity.newStartIntent(getActivity());
                startActivity(i);
            } else {
                Intent intent = ViewPhotoActivity.newStartIntent(getActivity(), h.modifier.getPhoto());
                startActivityForResult(intent, REQUEST_VIEW_PHOTO);
            }
        }
    };
    /**
     * Hands the row's modifier to the photo menu controller before showing the menu, so menu
     * actions apply to that photo.
     */
    private View.OnClickListener clickMoreListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (checkMenuVisibility())
                return;

            Logger.d(TAG, "onClick:" + v.getId());
            Holder h = (Holder) v.getTag();
            if (h == null) {
                Logger.d(TAG, "onClick: holder is null!");
                return;
            }

            mPhotoMenuController.setPhoto(h.modifier);
            Utils.popupMenu(mMenu, 200);
        }
    };

    /**
     * Attached to both the comment count and the comment button of list rows.
     */
    private View.OnClickListener clickCommentListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (checkMenuVisibility())
                return;

            Logger.d(TAG, "onClick:" + v.getId());
            Holder h = (Holder) v.getTag();
            if (h == null) {
                Logger.d(TAG, "onClick: holder is null!");
                return;
            }

            CommentActivity.startActivity(getActivity(), h.modifier.getPhoto());
        }
    };

    /**
     * Attached to the owner's name and avatar; it opens the intro screen of that photo's owner.
     */
    private View.OnClickListener clickAvatarListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (checkMenuVisibility())
                return;

            Holder h = (Holder) v.getTag();
            if (h == null) {
                return;
            }

            HostIntroActivity.startActivity(getActivity(), h.modifier.getPhoto());
        }
    };

    /**
     * The same listener is set on carousel and live holders; the two feed callbacks cast straight
     * to FeedLiveViewHolder, while the indexed ad callback checks the type first.
     */
    FeedViewHolder.OnFeedClickListener mFeedClickListener = new FeedViewHolder.OnFeedClickListener() {

        @Override
        public void onFeedClicked(FeedViewHolder item) {
            FeedViewHolder.FeedLiveViewHolder feedLiveHolder = (FeedViewHolder.FeedLiveViewHolder)item;
            LiveMaster data = feedLiveHolder.getLiveMaster();
            Logger.d(TAG, "onFeedClicked: " + data.getId());
            launchLiveOrIntro(data);
        }

        @Override
        public void onFeedNameClicked(FeedViewHolder item) {
            FeedViewHolder.FeedLiveViewHolder feedLiveHolder = (FeedViewHolder.FeedLiveViewHolder)item;
            LiveMaster data = feedLiveHolder.getLiveMaster();
            Logger.d(TAG, "onFeedNameClicked: " + data.getId());
            HostIntroActivity.startActivity(getActivity(), data);
        }

        @Override
        public void onAdBannerClicked(FeedViewHolder item) {
        }

        @Override
        public void onAdBannerClicked(FeedViewHolder item, int idx) {
            if (item instanceof FeedViewHolder.FeedAdCarouselViewHolder){
                FeedViewHolder.FeedAdCarouselViewHolder adHolder = (FeedViewHolder.FeedAdCarouselViewHolder)item;
                AdBanner data = adHolder.getAdBanner();
                // Opens the link only when idx falls within the banner's data list; a list of 3
                // accepts idx 0 to 2.
                if( ! data.getDataList().isEmpty() && data.getDataList().size() > idx ) {
                    AdBanner.Data adData = data.getDataList().get(idx);
                    String url = adData.mLinkUrl;
                    Logger.d(TAG, "onAdBannerClicked: idx=" + idx + ", id=" + adData.mId + ", url=" + url);
                    openWebPage(url);
                }
            }
        }

        @Override
        public void onActivityBannerClicked(FeedViewHolder item) {

        }

        // Shows a wait dialog, asks for the user's live info, and opens the live client when a
        // positive room id comes back. A zero or negative id, or an error, opens the user's intro
        // instead, and the dialog is closed on both paths.
        private void launchLiveOrIntro(final LiveMaster userData) {

            final ProgressDialog waitDialog = UiUtils.showProgress(getActivity(), getString(R.string.please_wait));
            AngelLiveServiceHelper.getLiveInfo(userData.getId(),
                    new GenericTracker() {
                        @Override
                        public void onSuccess(Response response) {
                            int roomId = Utils.getInt(response.getJsonObj().get("roomId"));
                            Logger.d(TAG, "get room id:" + roomId);
                            // Routes through onError so the intro fallback and the dialog close
                            // are not duplicated here.
                            if (roomId <= 0) {
                                onError("Invalid room id");
                                return;
                            }

                            Intent i = LiveClientActivity.newStartIntent(getActivity(), userData, response.getContent());
                            startActivity(i);

                            UiUtils.closeProgress(getActivity(), waitDialog);
                        }

                        @Override
                        public void onError(String message) {
                            Logger.d(TAG, message);
                            HostIntroActivity.startActivity(getActivity(), userData);
                            UiUtils.closeProgress(getActivity(), waitDialog);
                        }
                    });
        }
    };

    /**
     * Finds the matching photo by both id and photo path, copies its like state and its like and
     * comment counts in place, and refreshes only that row, stopping at the first match.
     */
    private void updatePhotoData(Photo newPhoto) {

        for (int i = 0; mPhotos != null && i < mPhotos.getCount(); i++) {
            Photo photo = mPhotos.get(i);
            if ((photo.getId().equals(newPhoto.getId()))
                    && (photo.getPhotoPath().equals(newPhoto.getPhotoPath()))) {
                photo.setLiked(newPhoto.isLiked());
                photo.setLikes(newPhoto.getLikes());
                photo.setComments(newPhoto.getComments());
                // Converts the photo index back to an adapter position with the same offsets as
                // getItemViewType; with the add-photo tile and no live section, index 2 is
                // position 3.
                notifyDataItemChanged(i + (mIsAddPhotoEnabled || getShowTrackingAdBanner() ? 1 : 0)
                        + (getShowLiveFeed() ? mLiveList.size() : 0));

                Logger.d(TAG, "update photo:" + photo.getId());
                return;
            }
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_VIEW_PHOTO:
                if (resultCode != Activity.RESULT_OK)
                    return;

                Logger.d(TAG, "Photo info changed, update photo");
                Photo photo = (data == null) ? null : (Photo) data.getSerializableExtra("photo");
                if (photo != null)
                    updatePhotoData(photo);
                break;
        }
    }
}

/*
 * Shows a gift ranking dialog for a room with three tabs: room, today and all. Each tab is loaded
 * as a GiftSummary by a GiftSummaryLoader, and the tab's mode serves as the loader id. onCreate
 * reads the RoomInfo argument and makes the list adapter, onViewCreated attaches it and loads the
 * room tab, and onLoadFinished passes each result to updateContent. updateContent shows either the
 * host total or a single-user row, then refills the list. Tapping a row passes that sender's id to
 * the GiftSummaryListener, if one is set.
 */
package com.tordavan.angellive.gift;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.tordavan.angellive.Logger;
import com.tordavan.angellive.R;
import com.tordavan.angellive.Settings;
import com.tordavan.angellive.model.RoomInfo;
import com.tordavan.angellive.ui.CircleImageView;
import com.tordavan.angellive.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.Locale;

public class GiftSummaryDialogFragment extends DialogFragment implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<GiftSummary>{
    private static final String TAG = "GiftSummaryDialogFragment";

    ViewGroup mContentLayout;

    ViewGroup mHostSummaryLayout;
    ViewGroup mClientSummaryLayout;

    CircleImageView mUserAvatar;
    TextView mUserNickname;
    TextView mUserPoints;
    TextView mUserPercent;

    TextView mTotalPoints;

    ListView mRankingListView;

    ProgressBar mProgress;

    GiftSummaryAdapter mSummaryAdapter;

    GiftSummary mSummary;
    RoomInfo mRoomInfo;

    /**
     * Last mode handed to the loader manager; -1 before any request.
     */
    int mMode = -1;

    private GiftSummaryListener mListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The dialog expects a RoomInfo under this key; onCreateLoader and updateContent both read
        // its owner id.
        mRoomInfo = getArguments().getParcelable("bundle_roominfo");

        mSummaryAdapter = new GiftSummaryAdapter(getContext());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog.getWindow() != null) {
            // A transparent window background lets the layout's own shape show in place of the
            // default dialog background.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState){
        View rootView = inflater.inflate(R.layout.fragment_gift_summary, container, false);
        setupView(rootView);
        return rootView;
    }

    private void setupView(View rootView) {
        setClickListener(rootView, R.id.close_btn);

        setClickListener(rootView, R.id.room_btn);
        setClickListener(rootView, R.id.today_btn);
        setClickListener(rootView, R.id.all_btn);

        mProgress = rootView.findViewById(R.id.loading_progress);
        mContentLayout = rootView.findViewById(R.id.content_layout);
        mHostSummaryLayout = rootView.findViewById(R.id.host_summary_layout);
        mClientSummaryLayout = rootView.findViewById(R.id.client_summary_layout);

        mUserAvatar = mClientSummaryLayout.findViewById(R.id.avatar_img);
        mUserNickname = mClientSummaryLayout.findViewById(R.id.nickname_text);
        mUserPoints = mClientSummaryLayout.findViewById(R.id.points_num_text);
        mUserPercent = mClientSummaryLayout.findViewById(R.id.percent_text);
        // Both summary layouts use the points_num_text id, so each is looked up inside its own
        // parent to get the right view.
        mTotalPoints = mHostSummaryLayout.findViewById(R.id.points_num_text);
        mRankingListView = mContentLayout.findViewById(R.id.ranking_list);
        mRankingListView.setOnItemClickListener(mRankingItemClickListener);
    }

    void setClickListener(View parent, @IdRes int id){
        View view = parent.findViewById(id);
        // Buttons missing from the layout are skipped rather than causing a failure.
        if(view != null)
            view.setOnClickListener(this);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        mRankingListView.setAdapter(mSummaryAdapter);
        toggleContentView(true);
        loadGiftSummary(GiftSummaryLoader.ID_ROOM);
    }

    public void toggleContentView(boolean showLoading){
        mProgress.setVisibility(showLoading ? View.VISIBLE : View.GONE);
        mContentLayout.setVisibility(showLoading ? View.INVISIBLE : View.VISIBLE);
    }

    public void loadGiftSummary(int mode){
        // A repeated tap on the current tab does nothing, so the spinner is not shown again for
        // data already on screen.
        if(mode == mMode)
            return;

        mMode = mode;
        toggleContentView(true);
        // initLoader reuses an existing loader with this id and redelivers its last result, so
        // switching back to a tab does not call onCreateLoader again.
        getLoaderManager().initLoader(mMode, null, this);
    }

    public void updateContent(GiftSummary summary){
        if(summary == null){
            // A null result is treated as an empty summary, with no items and 0 total points.
            summary = new GiftSummary();
        }
        mSummary = summary;

        // 是否主持人
        boolean show_host_layout = mRoomInfo.mOwnerId.equals(mSummary.mLiveMasterid);
        // The host layout shows only when the summary's live master is the room owner; a summary
        // without mLiveMasterid, like the empty one above, takes the client branch.
        if(!show_host_layout) {
            // 開發者看自己的收禮排行時，雖然 0-points，但是也要列出來
            GiftSummaryItem clientItem = null;
            for (GiftSummaryItem item : mSummary.getSummaryItemList())
                if (item.mSender.equals(mSummary.mLiveMasterid)) {
                    clientItem = item;
                    mUserNickname.setText(item.getDisplayName());
                    mUserPoints.setText(String.format(Locale.US, "%,d", item.mPoints));
                    if (!TextUtils.isEmpty(item.mProfileThumbPicture))
                        Picasso.with(getContext()).load(item.mProfileThumbPicture).noFade().into(mUserAvatar);
                    int percent = Utils.calPercentInt(item.mPoints, summary.mTotalPoints);
                    mUserPercent.setText(String.format(Locale.US, "%d %%", percent));
                    break;
                }

            // With no matching item, the row uses the signed-in user's own name and picture from
            // Settings and shows 0 points and 0 %.
            if (clientItem == null) {
                mUserNickname.setText(Settings.getUserData().getDisplayName());
                Picasso.with(getContext()).load(Settings.getUserData().getProfilePicture()).noFade().into(mUserAvatar);
                mUserPoints.setText(String.format(Locale.US, "%,d", 0));
                mUserPercent.setText(String.format(Locale.US, "%d %%", 0));
            }
        } else {
            mTotalPoints.setText(String.format(Locale.US, "%,d", mSummary.mTotalPoints));
        }

        // INVISIBLE, not GONE, keeps the unused layout's space reserved, so switching modes does
        // not change the layout.
        mHostSummaryLayout.setVisibility(show_host_layout ? View.VISIBLE : View.INVISIBLE);
        mClientSummaryLayout.setVisibility(show_host_layout ? View.INVISIBLE : View.VISIBLE);

        // Clears first so items from the previous mode don't remain, and sets the total before
        // addAll, whose change notification redraws rows with the new percentage base.
        mSummaryAdapter.clear();
        mSummaryAdapter.setTotalPoints(mSummary.mTotalPoints);
        mSummaryAdapter.addAll(mSummary.getSummaryItemList());
        toggleContentView(false);
    }

    @Override
    public void onClick(View v){
        switch(v.getId()){
            case R.id.close_btn:
                dismiss();
                break;
            case R.id.room_btn:
                Logger.d(TAG, "room ranking");
                loadGiftSummary(GiftSummaryLoader.ID_ROOM);
                break;
            case R.id.today_btn:
                Logger.d(TAG, "today ranking");
                loadGiftSummary(GiftSummaryLoader.ID_TODAY);
                break;
            case R.id.all_btn:
                Logger.d(TAG, "all ranking");
                loadGiftSummary(GiftSummaryLoader.ID_ALL);
                break;
        }
    }

    @Override
    public Loader<GiftSummary> onCreateLoader(int i, Bundle bundle) {
        Logger.d(TAG, "onCreateLoader: " + i);
        GiftSummaryLoader loader = new GiftSummaryLoader(getContext());
        // Every loader is given the room's owner id and room id.
        loader.setParams(mRoomInfo.mOwnerId, mRoomInfo.mRoomId);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<GiftSummary> loader, GiftSummary summary) {
        Logger.d(TAG, "onLoadFinished: " + summary);
        // This also hides the spinner, through toggleContentView at the end of updateContent.
        updateContent(summary);
    }

    @Override
    public void onLoaderReset(Loader<GiftSummary> loader) {
        Logger.d(TAG, "onLoaderReset: " + loader);
    }

    AdapterView.OnItemClickListener mRankingItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions come from the same adapter the list shows, so this item is the tapped row.
            GiftSummaryItem snItem = mSummaryAdapter.getItem(position);
            Logger.d(TAG, "click summary item, pos=" + position + ", uuid=" + snItem.mSender);
            if(mListener != null)
                mListener.onRankingItemClicked(snItem.mSender);
        }
    };

    /**
     * Optional; with no listener set, row taps are only logged.
     */
    public void setGiftSummaryListener(GiftSummaryListener listener){
        mListener = listener;
    }

    /**
     * Implemented by the host to react to a ranking row; it receives that row's sender id.
     */
    public interface GiftSummaryListener{
        void onRankingItemClicked(String uuid);
    }
}

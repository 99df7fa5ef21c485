/*
 * Shows either the user's tracking messages or a list of popular live masters, depending on
 * whether the user tracks anyone. After the view is created it fetches the tracking list. If that
 * list has no users, it fetches the hot list and shows the first nine masters in a three-column
 * grid header above a ListView holding the rest. Otherwise it fetches the tracking messages and
 * shows them in the same ListView through MessageListAdapter. Network callbacks store their parsed
 * results in fields that the adapters read, then build views from the root view saved in
 * onViewCreated.
 */
package com.tordavan.angellive;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.gridlayout.widget.GridLayout;

import com.tordavan.angellive.http.Response;
import com.tordavan.angellive.impl.FeedManagerImpl;
import com.tordavan.angellive.model.LiveMaster;
import com.tordavan.angellive.model.LiveMasters;
import com.tordavan.angellive.model.Message;
import com.tordavan.angellive.model.MessageList;
import com.tordavan.angellive.model.MessageParam;
import com.tordavan.angellive.tracker.GenericTracker;
import com.tordavan.angellive.utils.TrackHelper;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class RecommendFragment extends Fragment {
    private static final String TAG = RecommendFragment.class.getSimpleName();

    /**
     * No arguments bundle is set, so the fragment needs no state to be restored.
     */
    public static RecommendFragment newInstance() {
        RecommendFragment fragment = new RecommendFragment();

        return fragment;
    }

    /**
     * Shared by both modes, and looked up again by whichever setup method runs.
     */
    ListView mListView;
    /**
     * Built by setupViews. setupTrackingViews removes it so the message mode shows no grid.
     */
    GridLayout mRecommendHeader;
    /**
     * Assigned in onViewCreated and read by the fetch callbacks. While it is null, both setup
     * methods return without touching views.
     */
    View rootView;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // This local shadows the field. The field is filled later, in onViewCreated.
        View rootView = inflater.inflate(R.layout.fragment_recommends, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This must come before fetchData, because the callbacks hand this field to the setup
        // methods.
        this.rootView = view;
        fetchData();
    }

    /**
     * Parsed in getTrackingMessageList. MessageListAdapter reads it for its count and its rows.
     */
    MessageList mMessageList;
    /**
     * Message mode: the grid header is detached first, then a new MessageListAdapter is attached,
     * but only while the fragment has an activity.
     */
    private void setupTrackingViews(View rootView) {
        if (rootView == null) return;

        mListView = (ListView) rootView.findViewById(R.id.listView);
        mListView.removeHeaderView(mRecommendHeader);

        if( getActivity() != null ) {
            mMessageListAdapter = new MessageListAdapter(getActivity());
            mListView.setAdapter(mMessageListAdapter);
        }
    }

    MessageListAdapter mMessageListAdapter;

    /**
     * Replaced on each hot-list success. setupViews splits its liveList.
     */
    LiveMasters liveMasters = null;
    List<LiveMaster> mGridMasters; // 常態顯示9人
    /**
     * Masters from index 9 onward. ListAdapter reads this list directly.
     */
    List<LiveMaster> mListMasters;

    /**
     * Splits liveList by index. The first nine masters go to the grid header and the rest to the
     * list, so 14 masters give 9 cells and 5 rows. Does nothing if the view, the activity,
     * liveMasters or liveList is null.
     */
    private void setupViews(@Nullable View view) {
        if (view == null || getActivity() == null) {
            return;
        }

        if (liveMasters != null && liveMasters.liveList != null) {
            // Fresh lists on each call keep a repeated fetch from appending to an earlier split.
            mGridMasters = new ArrayList<LiveMaster>();
            mListMasters = new ArrayList<LiveMaster>();

            int i=0;
            for (LiveMaster liveMaster : liveMasters.liveList) {
                // Nine fills the three-column header exactly: three rows of three cells.
                if (i < 9 ) mGridMasters.add(liveMaster);
                else mListMasters.add(liveMaster);
                i++;
            }

            mListView = (ListView) view.findViewById(R.id.listView);
            mListView.setAdapter(new ListAdapter(getActivity()));
            // With one header view, the whole grid is ListView position 0, so list master k
            // arrives as position k + 1. The listener only logs it.
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // 9宮格有header，所以可以忽略position<9(9宮格)
                    Logger.d(TAG, "onItemClick:"+position);
                }
            });

            // The header spans the full width, so the weighted column specs divide the whole row
            // into thirds.
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mRecommendHeader = new GridLayout(getActivity());
            mRecommendHeader.setLayoutParams(params);
            mRecommendHeader.setColumnCount(3);
            // The header is a single view added after the adapter, so it sits above every list
            // row.
            mListView.addHeaderView(mRecommendHeader);
            updateRecommendHeader(mGridMasters);
        }
    }

    /**
     * Appends one inflated cell per master to the current header. setupViews makes a new
     * GridLayout before each call, so cells do not pile up across fetches.
     */
    private void updateRecommendHeader(List<LiveMaster> masters) {
        if (masters == null || mRecommendHeader == null) return;

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (LiveMaster liveMaster : masters) {
            // UNDEFINED lets GridLayout place the cell in the next free column, with span 1.
            // Weight 1 gives each of the three columns equal width.
            GridLayout.Spec colspan = GridLayout.spec(GridLayout.UNDEFINED, 1, 1f);
            // Passing the header as parent without attaching it makes the inflated params
            // GridLayout.LayoutParams, which the cast on the next line relies on.
            View v = inflater.inflate(R.layout.image_grid_item_messages, mRecommendHeader, false);
            GridLayout.LayoutParams params = (GridLayout.LayoutParams) v.getLayoutParams();
            params.columnSpec = colspan;
            mRecommendHeader.addView(v);

            TrackingHolder holder = new TrackingHolder();
            holder.avater = (ImageView) v.findViewById(R.id.image_photo);
            holder.nickName = (TextView) v.findViewById(R.id.text_name);
            holder.trackBtn = (CompoundButton) v.findViewById(R.id.button_tracking);
            // The holder is not kept. userId is never set, so bindTrackingView skips the id.
            bindTrackingView(liveMaster, holder, R.drawable.live_personal_photo_m);
        }
    }

    private void fetchData() {
        FeedManagerImpl.get().getTrackList(new GenericTracker() {
            @Override
            public void onSuccess(Response response) {
                LiveMasters trackingMasters = new Gson().fromJson(response.getContent(), LiveMasters.class);
                // A null parse or an empty user list chooses the hot list. Any tracked user
                // chooses the message list.
                if( trackingMasters == null || trackingMasters.users.size() == 0 )
                    getHotList();
                else
                    getTrackingMessageList();
            }

            // Errors are only swallowed here, so neither list is fetched and the view stays empty.
            @Override
            public void onError(String error) {
            }
        });
    }

    /**
     * 取得熱門直播列表
     */
    private void getHotList() {
        FeedManagerImpl.get().getHotList(new GenericTracker() {
            @Override
            public void onSuccess(Response response) {
                Logger.d(TAG, "fetch# " + response);
                liveMasters = new Gson().fromJson(response.getContent(), LiveMasters.class);
                Logger.d(TAG, "fetch# " + liveMasters);

                // Gson returns null for empty content, and in that case the views are left as they
                // are.
                if (liveMasters == null) {
                    return;
                }
                setupViews(rootView);
            }

            @Override
            public void onError(String error) {
            }
        });
    }

    /**
     * 取得推播訊息列表
     */
    private void getTrackingMessageList() {
        FeedManagerImpl.get().getMessagesList(new GenericTracker() {
            @Override
            public void onSuccess(Response response) {
                Logger.d(TAG, "getTrackingMessageList# " + response);
                // A null result is allowed: MessageListAdapter then reports zero rows.
                mMessageList = new Gson().fromJson(response.getContent(), MessageList.class);
                setupTrackingViews(rootView);
            }

            @Override
            public void onError(String error) {
            }
        }, "TRACKING");

    }

    /**
     * Loads the profile picture with the given placeholder and sets the name and id only when the
     * holder has those views. TrackHelper then wires the track button for this master.
     */
    private void bindTrackingView(final LiveMaster data, TrackingHolder holder, @DrawableRes int resId) {
        Picasso.with(getActivity()).load(data.getProfilePicture()).placeholder(resId).into(holder.avater);
        if (holder.nickName != null) {
            holder.nickName.setText(data.getUserName());
        }
        if (holder.userId != null)
            holder.userId.setText(data.getId());
        TrackHelper.setTracker(data, holder.trackBtn, null);
    }

    private static class TrackingHolder {
        public ImageView avater;
        public TextView nickName;
        public TextView userId;
        public CompoundButton trackBtn;
    }

    /**
     * Rows for the masters after the first nine. Its positions are indexes into mListMasters.
     */
    private class ListAdapter extends BaseAdapter {
        LayoutInflater mInflater = null;

        public ListAdapter(Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mListMasters == null ? 0 : mListMasters.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows are read straight from mListMasters in getView, so no item object is returned.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Without a view holder, each call looks up the row's views again. That works for
                // both new and recycled rows.
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_live_master, null, false);
            }
            final LiveMaster data = mListMasters.get(position);
            ImageView thumbImage = (ImageView) convertView.findViewById(R.id.imagebutton_thumbImage);
            Picasso.with(getActivity()).load(data.getProfilePicture()).placeholder(R.drawable.live_personal_photo_100).into(thumbImage);
            thumbImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HostIntroActivity.startActivity(getActivity(), data);
                }
            });
            ((TextView) convertView.findViewById(R.id.textview_loginId)).setText(data.loginId);
            ((TextView) convertView.findViewById(R.id.textview_userName)).setText(data.userName);

            ToggleButton tb = (ToggleButton) convertView.findViewById(R.id.button_tracking);
            // a recycled row still carries the previous master's listener
            tb.setOnCheckedChangeListener(null);
            // A nonzero tracking value shows as checked. This runs while no listener is set, so it
            // starts no server call.
            tb.setChecked(data.tracking != 0);
            tb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // Checking tracks the master and unchecking untracks it. data.tracking changes
                    // only when the server call succeeds; on error only a log line is written.
                    if( isChecked )
                        AngelLiveServiceHelper.trackLiveMaster(new GenericTracker() {
                            @Override
                            public void onSuccess(Response response) {
                                Logger.d(TAG, "trackLiveMaster# response=" + response);
                                data.tracking = 1;
                            }

                            @Override
                            public void onError(String error) {
                                Logger.e(TAG, error);
                            }
                        }, data.getId());
                    else AngelLiveServiceHelper.untrackLiveMaster(new GenericTracker() {
                        @Override
                        public void onSuccess(Response response) {
                            Logger.d(TAG, "trackLiveMaster# response=" + response);
                            data.tracking = 0;
                        }

                        @Override
                        public void onError(String error) {
                            Logger.e(TAG, error);
                        }
                    }, data.getId());
                }
            });

            return convertView;
        }
    }

    /**
     * Rows for mMessageList. Each row's Holder is kept as the row view's tag, together with the
     * row's Message.
     */
    private class MessageListAdapter extends BaseAdapter {
        LayoutInflater mInflater = null;
        public MessageListAdapter(Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mMessageList == null ? 0 : mMessageList.getCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * One listener is shared by all rows. It finds the clicked row's Message through the
         * Holder tag that getView sets.
         */
        private View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Holder holder = (Holder) v.getTag();
                Message msg = holder.message;
                Logger.d(TAG, "onItemClick Message:" + msg);
                if (msg != null) {
                    msg.onClick(getActivity());
                }
            }
        };

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder = null;
            // A new row looks up its views once. A recycled row reuses the Holder stored in its
            // tag.
            if( convertView == null ) {
                holder = new Holder();
                convertView = mInflater.inflate(R.layout.list_item_messages, parent, false);

                holder.picture = (ImageView) convertView.findViewById(R.id.picture);
                holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
                holder.textMessage = (TextView) convertView.findViewById(R.id.textMessage);
                holder.textDate = (TextView) convertView.findViewById(R.id.textDate);
            }
            else
                holder = (Holder) convertView.getTag();

            Message msg = mMessageList.get(position);
            MessageParam param = msg.getParams();
            Logger.d(TAG, "getListView Message(" + position + "):" + msg);
            Logger.d(TAG, "getListView Message(" + position + ") param:" + param);

            // Removes every '@' from the content, so "@amy liked" becomes "amy liked".
            holder.textMessage.setText(msg.content.replaceAll("@", ""));
            // Concatenating with an empty string turns the creation time into text whatever type
            // getCreateAt returns.
            holder.textDate.setText("" + msg.getCreateAt());
            holder.message = msg;
            // The tag is set after the holder is filled, so both recycling and the click listener
            // find the current message.
            convertView.setTag(holder);

            // The photo is shown only when the params carry a thumbnail path. Otherwise GONE hides
            // it, so a recycled row cannot show the previous message's photo.
            if (param != null && param.photoThumbPath != null) {
                holder.picture.setVisibility(View.VISIBLE);
                Picasso.with(getActivity()).load(param.photoThumbPath).placeholder(R.drawable.empty_photo).into(holder.picture);
            } else {
                holder.picture.setVisibility(View.GONE);
            }

            if (msg.triggerUser != null && !TextUtils.isEmpty(msg.triggerUser.profileThumbPicture)) {
                Picasso.with(getActivity()).load(msg.triggerUser.profileThumbPicture).placeholder(R.drawable.live_personal_photo_100).into(holder.avatar);
            } else {
                // Cancelling first stops an earlier load for a recycled row from later replacing
                // this placeholder.
                Picasso.with(getActivity()).cancelRequest(holder.avatar);
                holder.avatar.setImageResource(R.drawable.live_personal_photo_100);
            }

            convertView.setOnClickListener(clickListener);
            return convertView;
        }
    }

    private static class Holder {
        public ImageView picture;
        public ImageView avatar;
        public TextView nickName;
        public TextView textMessage;
        public TextView textDate;
        public int position;
        Message message;
    }
}

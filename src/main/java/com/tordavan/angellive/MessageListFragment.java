/*
 * Message list that acts as its own feed fetcher. fetch asks FeedManagerImpl for messages of the
 * chosen type, and fetchTracker parses the JSON reply into mMessageList and reports the count so
 * rows get built. getView then fills each row from mMessageList, and system messages get their own
 * layout with no images. The type and isSystem fields set during fetch decide both the row layout
 * and what a row click does. An empty reply shows a placeholder for non-system types whose button
 * starts camera live in MainActivity.
 */
package com.tordavan.angellive;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordavan.angellive.http.Response;
import com.tordavan.angellive.impl.FeedManagerImpl;
import com.tordavan.angellive.model.Message;
import com.tordavan.angellive.model.MessageList;
import com.tordavan.angellive.model.MessageParam;
import com.tordavan.angellive.tracker.GenericTracker;
import com.tordavan.angellive.utils.UiUtils;
import com.tordavan.angellive.utils.Utils;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

public class MessageListFragment extends ImageListFragment implements ImageListFragment.IFeedFetcher {
    private static final String TAG = "MessageListFragment";

    public static final String TYPE_SYSTEM = "SYSTEM";
    public static final String TYPE_MINE = "MINE";
    public static final String TYPE_TRACKING = "TRACKING";


    private OnMessageItemClickListener mItemClickListener;

    private MessageList mMessageList;

    /**
     * -1 means no paging; see fetch.
     */
    private int mPageSize = -1;
    private int mPageNum = -1;
    private String type;
    private boolean isSystem;

    /**
     * Short form without paging: page size and number are both -1, so fetch takes the unpaged
     * request.
     */
    public static MessageListFragment newInstance(int mode, String type) {
        return newInstance(mode, type, -1, -1);
    }

    public static MessageListFragment newInstance(int mode, String type, int page_size, int page_num) {
        MessageListFragment fragment = new MessageListFragment();
        // The type is kept in a field rather than in the arguments, so a recreated fragment has a
        // null type and fetch falls back to TYPE_SYSTEM.
        fragment.type = type;
        // Registers this fragment as the fetcher that ImageListFragment calls.
        fragment.setmFeedFetcher(fragment);

        Bundle args = new Bundle();
        args.putInt("mode", 1);
        args.putInt("page_size", page_size);
        args.putInt("page_num", page_num);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPageSize = getArguments().getInt("page_size", -1);
        mPageNum = getArguments().getInt("page_num", -1);
    }

    @Override
    public void fetch() {
        Logger.d(TAG, "fetch# messages type(" + type + ")");
        if (type == null) {
            type = TYPE_SYSTEM;
        }
        isSystem = false;
        if(type.equals(TYPE_SYSTEM)) {
            isSystem = true;
        }

        // Paging applies only when both values are zero or more. newInstance(1, TYPE_MINE, 20, 0)
        // requests page 0 of 20 items, while the default -1 values take the unpaged call.
        if(mPageSize >= 0 && mPageNum >=0) {
            FeedManagerImpl.get().getMessagesList(fetchTracker, type, mPageSize, mPageNum);
        } else {
            FeedManagerImpl.get().getMessagesList(fetchTracker, type);
        }
    }

    GenericTracker fetchTracker = new GenericTracker() {
        @Override
        public void onSuccess(Response response) {
            // Fetch state and the progress bar are cleared before parsing, so they end even when
            // the reply is empty.
            onFetchComplete();
            hideProgress();
            Logger.d(TAG, "fetch# " + response);
            mMessageList = (new Gson()).fromJson(response.getContent(), MessageList.class);
            // A null parse or a zero count sets the adapter to zero rows and returns before the
            // count-based update below.
            if(mMessageList == null || mMessageList.getCount() == 0) {
                Logger.d(TAG, "fetch# mMessageList is null");

                notifyDataChanged(0);
                // For the system type the empty placeholder stays hidden. Other types show it,
                // with a button that toggles camera live when the host is MainActivity.
                if(TYPE_SYSTEM == type) {
                    mLayoutMessageEmpty.setVisibility(View.GONE);
                }else {
                    mLayoutMessageEmpty.setVisibility(View.VISIBLE);
                }
                mLayoutMessageEmpty.findViewById(R.id.btnAdd)
                                    .setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if(getActivity() instanceof MainActivity){
                                                ((MainActivity)getActivity()).onToggleCameraLive();
                                            }
                                        }
                                    });
                return;
            }
            mLayoutMessageEmpty.setVisibility(View.GONE);
            Logger.d(TAG, "fetch# mMessageList:" + mMessageList.getCount());
            notifyDataChanged(mMessageList.getCount());
        }

        @Override
        public void onError(String error) {
            onFetchComplete();
            hideProgress();
            Logger.d(TAG, "" + error);
        }
    };


    /**
     * Returns true only when a visible menu was found and dismissed. It returns false when there
     * is no menu or it is not visible.
     */
    public boolean checkMenuVisibility() {

        if (mMenu == null || mMenu.getVisibility() != View.VISIBLE) {
            return false;
        }

        Utils.dismissMenu(mMenu, 200);
        return true;
    }

    private void hideProgress() {
        // Does nothing when the bar is already gone or UiUtils.isSafe rejects the activity.
        // Otherwise the change is posted with runOnUiThread, so it applies whichever thread runs
        // the tracker callback.
        if (progressBar.getVisibility() == View.GONE) {
            return;
        }
        if (!UiUtils.isSafe(getActivity())) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Mode 1 builds list rows; any other mode goes to getGridView, which returns the recycled
        // view unchanged.
        if(mMode == 1) {
            return getListView(position, convertView, parent);
        } else {
            return getGridView(position, convertView, parent);
        }
    }

    public View getListView(int position, View convertView, ViewGroup parent) {
        Holder holder = null;
        // New rows pick their layout from isSystem, which fetch sets. A recycled row reuses the
        // Holder stored in its tag.
        if(convertView == null) {
            holder = new Holder();

            if(isSystem) {
                convertView = mInflater.inflate(R.layout.list_item_message_system, parent, false);
            }else{
                convertView = mInflater.inflate(R.layout.list_item_messages, parent, false);
            }
            holder.picture = (ImageView) convertView.findViewById(R.id.picture);
            holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
            holder.textMessage = (TextView) convertView.findViewById(R.id.textMessage);
            holder.textDate = (TextView) convertView.findViewById(R.id.textDate);
        } else {
            holder = (Holder)convertView.getTag();
        }

        Message message = mMessageList.get(position);
        MessageParam param = message.getParams();
        Logger.d(TAG, "getListView Message(" + position + "):" + message);
        Logger.d(TAG, "getListView Message(" + position + ") param:" + param);

        // Only the first '@' is removed: "@x liked @y" shows as "x liked @y".
        holder.textMessage.setText(message.content.replaceFirst("@",""));
        holder.textDate.setText(message.getCreateAt());
        // The holder keeps the message so clickListener can read it back from the row's tag.
        holder.message = message;
        convertView.setTag(holder);
        convertView.setOnClickListener(clickListener);

        // System rows stop here, with no photo or avatar loaded.
        if(isSystem) {
           return convertView;
        }

        // The photo is shown only when the params carry a thumbnail path, with the placeholder
        // showing while Picasso loads it.
        if(param != null && param.photoThumbPath != null) {
            holder.picture.setVisibility(View.VISIBLE);
            Picasso.with(getActivity())
                    .load(param.photoThumbPath)
                    .placeholder(R.drawable.empty_photo)
                    .into(holder.picture);
        } else {
            holder.picture.setVisibility(View.GONE);
        }

        // Without a trigger user or profile thumbnail, the default avatar is set directly, which
        // also replaces any image left on a recycled row.
        if(message.triggerUser != null && !TextUtils.isEmpty(message.triggerUser.profileThumbPicture)) {
            Picasso.with(getActivity())
                    .load(message.triggerUser.profileThumbPicture)
                    .placeholder(R.drawable.live_personal_photo_100)
                    .into(holder.avatar);
        } else {
            holder.avatar.setImageResource(R.drawable.live_personal_photo_100);
        }

        return convertView;
    }

    private static class Holder {
        Message message;
        public ImageView avatar;
        public ImageView picture;
        public TextView textMessage;
        public TextView textDate;

    }

    /**
     * Row clicks are handled by clickListener on each row view instead.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Message message = ((Holder)v.getTag()).message;
            Logger.d(TAG, "onItemClick Message:" + message);
            if(message != null) {
                // System messages go to the listener when one is set. Every other case lets the
                // message handle the click itself, given the activity.
                if(type.equals(TYPE_SYSTEM) && mItemClickListener != null){
                    mItemClickListener.onMessageItemClick(message);
                }else {
                    message.onClick(getActivity());
                }
            }

        }
    };



    public View getGridView(int position, View convertView, ViewGroup parent) {


        return convertView;
    }

    public interface OnMessageItemClickListener{
        public void onMessageItemClick(Message message);
    }

    public void setMessageItemClickListener(OnMessageItemClickListener listener){
        mItemClickListener = listener;
    }
}

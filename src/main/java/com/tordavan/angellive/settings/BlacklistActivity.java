/*
 * Shows the account's block list from the server and lets each entry be unblocked by tapping its
 * row button. fetchData parses the response into LiveMasters, sizes a parallel BlockList with one
 * true flag per user and hands the users to the adapter. Each row button carries a BlockData tag
 * with its position and user id. The activity's onClick reads that tag, calls unblockUser for a
 * position that is still blocked, and on success clears the flag and the button background. Flags
 * are matched to rows by position only, so BlockList and the adapter's list must keep the same
 * order and length.
 */
package com.tordavan.angellive.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.tordavan.angellive.R;
import com.tordavan.angellive.http.Response;
import com.tordavan.angellive.impl.UserManagerImpl;
import com.tordavan.angellive.model.LiveMaster;
import com.tordavan.angellive.model.LiveMasters;
import com.tordavan.angellive.tracker.GenericTracker;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class BlacklistActivity extends Activity implements View.OnClickListener {
    private ListView mListView;
    private BlacklistAdapter mAdapter;
    private LayoutInflater inflater;

    public static void startActivity(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, BlacklistActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_black_list);

        inflater = getLayoutInflater();
        initUI();

        fetchData();
    }


    private void initUI() {
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        mAdapter = new BlacklistAdapter(this);
        mListView = (ListView) findViewById(R.id.listView);
        mListView.setAdapter(mAdapter);
    }

    /**
     * Blocked flags indexed by row position; it stays empty until the first fetch succeeds, so
     * isBlock must not be called before then.
     */
    BlockList blockList = new BlockList();

    private void fetchData() {
        // fetch data from network
        UserManagerImpl.get().getBlackkList(new GenericTracker() {

            @Override
            public void onSuccess(Response response) {
                String content = response.getContent();
                LiveMasters masters = new Gson().fromJson(content, LiveMasters.class);

                // init appends size true flags to the list; fetchData runs once per onCreate, so
                // the list is empty at this point.
                blockList.init(masters.users.size());
                // The adapter copies the users into its own list, so later changes to
                // masters.users do not reach the rows.
                mAdapter.update(masters.users);
            }

            // A failed fetch is ignored and the list stays empty.
            @Override
            public void onError(String message) {

            }
        });
    }


    @Override
    public void onClick(final View view) {
        // The tag was set by getView on each bind, so it reflects the row's current position even
        // for recycled views.
        final BlockData data = (BlockData) view.getTag();

        // Tapping an already unblocked row does nothing, which keeps it from sending a second
        // unblock for the same user.
        if (blockList.isBlock(data.i)) {
            UserManagerImpl.get().unblockUser(data.id, new GenericTracker() {
                @Override
                public void onSuccess(Response response) {
                    blockList.unblock(data.i);
                    // A transparent background is the same look getView gives an unblocked
                    // position, so the row stays correct when it is redrawn.
                    view.setBackgroundResource(android.R.color.transparent);
                }

                @Override
                public void onError(String content) {

                }
            });
        }

    }

    class BlacklistAdapter extends BaseAdapter {

        Context mContext;
        List<LiveMaster> mBlackList;

        BlacklistAdapter(Context context) {
            mContext = context;
            mBlackList = new ArrayList<LiveMaster>();
        }

        @Override
        public int getCount() {
            return mBlackList.size();
        }

        @Override
        public LiveMaster getItem(int position) {
            return mBlackList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled through the Holder stored as the view's tag, which saves repeated
         * findViewById calls.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            if (convertView == null) {
                holder = new Holder();
                convertView = inflater.inflate(R.layout.item_live_master, parent, false);
                holder.photo = (ImageView) convertView.findViewById(R.id.imagebutton_thumbImage);
                holder.loginId = (TextView) convertView.findViewById(R.id.textview_loginId);
                // The login id view is hidden, but its text is still set below.
                holder.loginId.setVisibility(View.GONE);
                holder.username = (TextView) convertView.findViewById(R.id.textview_userName);
                holder.btnTracking = (ToggleButton) convertView.findViewById(R.id.button_tracking);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            LiveMaster liveMaster = getItem(position);
            holder.loginId.setText(liveMaster.loginId);
            holder.username.setText(liveMaster.nickname);
            Picasso.with(mContext).load(liveMaster.getProfilePicture())
                    .placeholder(R.drawable.empty_photo)
                    .into(holder.photo);

            // Re-tagged on every bind because a recycled button may now belong to a different
            // position.
            holder.btnTracking.setTag(new BlockData(position, liveMaster.getId()));
            // Blocked positions show unblock_image; positions unblocked during this session show
            // transparent.
            holder.btnTracking.setBackgroundResource(blockList.isBlock(position) ? R.drawable.unblock_image : android.R.color.transparent);
            holder.btnTracking.setOnClickListener(BlacklistActivity.this);

            return convertView;
        }

        public void update(List<LiveMaster> blacklist) {
            mBlackList = new ArrayList<LiveMaster>(blacklist);
            notifyDataSetChanged();
        }
    }

    private static class Holder {
        public ImageView photo;
        public TextView loginId;
        public TextView username;
        public ToggleButton btnTracking;
    }


    class BlockData {
        int i;
        String id;

        BlockData(int i, String id) {
            this.i = i;
            this.id = id;
        }
    }
    /**
     * Flag list where index equals row position and true means still blocked; an index beyond what
     * init added throws IndexOutOfBoundsException.
     */
    class BlockList {

        List<Boolean> list = new ArrayList<>();

        public void init(int size) {
            for (int i = 0; i < size; i++) {
                list.add(true);
            }
        }

        public boolean isBlock(int i) {
            return list.get(i).booleanValue();
        }

        public void unblock(int i) {
            list.set(i, false);
        }
    }
}

/*
 * Lets the user pick one option per notification category from a single list that mixes title rows
 * with selectable rows. The current choices are copied from the stored user data into five int
 * fields, and row clicks update those fields; a group's value is the index of the chosen option
 * within that group. On pause, getDifferences compares the fields with the stored settings and
 * posts only the changed keys. The stored user data is overwritten with all five fields only after
 * the server call succeeds. mList fixes the display order, and the five group lists hold the same
 * ListItem objects, so checked flags set through a group show in the list.
 */
package com.tordavan.angellive.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tordavan.angellive.R;
import com.tordavan.angellive.Settings;
import com.tordavan.angellive.http.Response;
import com.tordavan.angellive.impl.UserManagerImpl;
import com.tordavan.angellive.model.LiveMaster;
import com.tordavan.angellive.tracker.GenericTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotificationSettings extends Activity implements AdapterView.OnItemClickListener {

    /**
     * Group codes stored in ListItem.group; title rows use -1, which matches none of them.
     */
    private static final int GROUP_LIKE = 0;
    private static final int GROUP_COMMENT = 1;
    private static final int GROUP_ANNOUNCE = 2;
    private static final int GROUP_LIVE = 3;
    private static final int GROUP_NEW_FANS = 4;

    private ListView mListView;
    private LayoutInflater inflater;
    private MyListAdapter mAdapter;

    public static void startActivity(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, NotificationSettings.class);
        context.startActivity(intent);
    }

    /**
     * Working copies of the settings, edited by clicks; e.g. photoLike 2 means the third like
     * option is chosen.
     */
    private int photoLike = 0;
    private int photoComment = 0;
    private int annonce = 0;
    private int live = 0;
    private int newFans = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_settings);

        LiveMaster.NotifySettings notifySettings = Settings.getUserData().notifySettings;
        photoLike = notifySettings.photoLike;
        photoComment = notifySettings.photoComment;
        annonce = notifySettings.annonce;
        live = notifySettings.live;
        newFans = notifySettings.newFans;


        inflater = getLayoutInflater();
        initList();
        initUI();
    }

    /**
     * Leaving or backgrounding the screen triggers the save. The stored data changes only on
     * success, so after a failed post the same differences are found and sent again on the next
     * pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        Map<String, Object> differences = getDifferences();
        if (!differences.isEmpty()) {
            UserManagerImpl.get().postNotifySetting(new GenericTracker() {
                @Override
                public void onSuccess(Response response) {
                    LiveMaster liveMaster = Settings.getUserData();
                    liveMaster.notifySettings.photoLike = photoLike;
                    liveMaster.notifySettings.photoComment = photoComment;
                    liveMaster.notifySettings.annonce = annonce;
                    liveMaster.notifySettings.live = live;
                    liveMaster.notifySettings.newFans = newFans;
                    Settings.setUserData(liveMaster);
                }

                @Override
                public void onError(String message) {

                }
            }, differences);
        }
    }

    /**
     * Compares field by field with the stored settings, e.g. stored live 0 and field live 1 gives
     * {"live": 1}. An empty map means no request is made.
     */
    private Map<String, Object> getDifferences() {
        LiveMaster.NotifySettings notifySettings = Settings.getUserData().notifySettings;

        Map<String, Object> differences = new HashMap<>();

        if (notifySettings.photoLike != photoLike) {
            differences.put("photoLike", photoLike);
        }
        if (notifySettings.photoComment != photoComment) {
            differences.put("photoComment", photoComment);
        }
        if (notifySettings.annonce != annonce) {
            differences.put("annonce", annonce);
        }
        if (notifySettings.live != live) {
            differences.put("live", live);
        }
        if (notifySettings.newFans != newFans) {
            differences.put("newFans", newFans);
        }

        return differences;
    }

    private void initList() {
        // Each selectable row's key must equal its index within its group list, because
        // onItemClick checks options by comparing that index with the chosen key; new rows must
        // keep keys in that order.
        mList.add(new ListItem(TYPE_TITLE, "愛心", false, -1, -1));
        mList.add(new ListItem(TYPE_SWITCH, "關閉", false, 0, 0));
        mList.add(new ListItem(TYPE_SWITCH, "來自我追蹤的人", false, 0, 1));
        mList.add(new ListItem(TYPE_SWITCH, "來自所有人", false, 0, 2));
        mList.add(new ListItem(TYPE_TITLE, "評論", false, -1, -1));
        mList.add(new ListItem(TYPE_SWITCH, "關閉", false, 1, 0));
        mList.add(new ListItem(TYPE_SWITCH, "來自我追蹤的人", false, 1, 1));
        mList.add(new ListItem(TYPE_SWITCH, "來自所有人", false, 1, 2));
        mList.add(new ListItem(TYPE_TITLE, "新粉絲", false, -1, -1));
        mList.add(new ListItem(TYPE_SWITCH, "關閉", false, 4, 0));
        mList.add(new ListItem(TYPE_SWITCH, "來自所有人", false, 4, 1));
        mList.add(new ListItem(TYPE_TITLE, "系統通知", false, -1, -1));
        mList.add(new ListItem(TYPE_SWITCH, "關閉", false, 2, 0));
        mList.add(new ListItem(TYPE_SWITCH, "來自所有人", false, 2, 1));
        mList.add(new ListItem(TYPE_TITLE, "直播", false, -1, -1));
        mList.add(new ListItem(TYPE_SWITCH, "關閉", false, 3, 0));
        mList.add(new ListItem(TYPE_SWITCH, "來自所有人", false, 3, 1));

        // Splits the rows into group lists in display order; title rows fall to default and belong
        // to no group.
        for (int i = 0; i < mList.size(); i++) {
            ListItem listItem = mList.get(i);
            switch (listItem.group) {
                case GROUP_LIKE:
                    mLikeGroup.add(listItem);
                    break;
                case GROUP_COMMENT:
                    mCommentGroup.add(listItem);
                    break;
                case GROUP_ANNOUNCE:
                    mAnnounceGroup.add(listItem);
                    break;
                case GROUP_LIVE:
                    mLiveGroup.add(listItem);
                    break;
                case GROUP_NEW_FANS:
                    mNewFansGroup.add(listItem);
                    break;
                default:
                    break;
            }
        }

        // A stored value at or above the group size leaves every option in that group unchecked,
        // e.g. newFans 2 when the group has two options.
        if (photoLike < mLikeGroup.size())
            mLikeGroup.get(photoLike).checked = true;
        if (photoComment < mCommentGroup.size())
            mCommentGroup.get(photoComment).checked = true;
        if (annonce < mAnnounceGroup.size())
            mAnnounceGroup.get(annonce).checked = true;
        if (live < mLiveGroup.size())
            mLiveGroup.get(live).checked = true;
        if (newFans < mNewFansGroup.size())
            mNewFansGroup.get(newFans).checked = true;
    }

    private void initUI() {

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mAdapter = new MyListAdapter();
        mListView = (ListView) findViewById(R.id.listView);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
    }

    /**
     * No view types are declared, so rows are not reused across layouts; getItemView builds each
     * row itself.
     */
    class MyListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public ListItem getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListItem listItem = getItem(position);

            View root = getItemView(listItem, convertView, parent);
            // The tag lets onItemClick recover the ListItem from the clicked view.
            root.setTag(listItem);

            return root;
        }
    }

    /**
     * Share their ListItem objects with mList, so flags set here appear when mList is drawn.
     */
    private List<ListItem> mLikeGroup = new ArrayList<>();
    private List<ListItem> mCommentGroup = new ArrayList<>();
    private List<ListItem> mAnnounceGroup = new ArrayList<>();
    private List<ListItem> mLiveGroup = new ArrayList<>();
    private List<ListItem> mNewFansGroup = new ArrayList<>();

    private static final int TYPE_TITLE = 0;
    private static final int TYPE_SWITCH = 1;

    List<ListItem> mList = new ArrayList<>();

    class ListItem {
        int type;
        String title;
        boolean checked;
        int group;
        int key;

        ListItem(int type, String title, boolean checked, int group, int key) {
            this.type = type;
            this.title = title;
            this.checked = checked;
            this.group = group;
            this.key = key;
        }
    }

    /**
     * A new row is inflated on every call and convertView is ignored for both known types, since
     * title and switch rows use different layouts; convertView is returned only for an unknown
     * type.
     */
    private View getItemView(ListItem listItem, View convertView, ViewGroup parent) {
        View root = convertView;

        if (listItem.type == TYPE_TITLE) {
            root = inflater.inflate(R.layout.list_item_title, parent, false);
            TextView textView = (TextView) root.findViewById(R.id.title);
            textView.setText(listItem.title);
        } else if (listItem.type == TYPE_SWITCH) {
            root = inflater.inflate(R.layout.list_item_switch, parent, false);
            TextView textView = (TextView) root.findViewById(R.id.title);
            textView.setText(listItem.title);
            ImageView btn = (ImageView) root.findViewById(R.id.btnSwitch);
            // check_image marks the chosen option; the others are transparent.
            btn.setBackgroundResource(listItem.checked ? R.drawable.check_image : android.R.color.transparent);
        }

        return root;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Tapping a title row matches no group, so it only triggers a redraw.
        ListItem listItem = (ListItem) view.getTag();
        int key = listItem.key;
        switch (listItem.group) {
            case GROUP_LIKE:
                photoLike = key;
                // e.g. tapping the like option with key 2 sets photoLike to 2, checks index 2 and
                // unchecks 0 and 1.
                for (int i = 0; i < mLikeGroup.size(); i++) {
                    mLikeGroup.get(i).checked = i == photoLike;
                }
                break;
            case GROUP_COMMENT:
                photoComment = key;
                for (int i = 0; i < mCommentGroup.size(); i++) {
                    mCommentGroup.get(i).checked = i == photoComment;
                }
                break;
            case GROUP_ANNOUNCE:
                annonce = key;
                for (int i = 0; i < mAnnounceGroup.size(); i++) {
                    mAnnounceGroup.get(i).checked = i == annonce;
                }
                break;
            case GROUP_LIVE:
                live = key;
                for (int i = 0; i < mLiveGroup.size(); i++) {
                    mLiveGroup.get(i).checked = i == live;
                }
                break;
            case GROUP_NEW_FANS:
                newFans = key;
                for (int i = 0; i < mNewFansGroup.size(); i++) {
                    mNewFansGroup.get(i).checked = i == newFans;
                }
                break;
        }
        // Redraws the rows so the moved check mark appears; nothing is sent until onPause.
        mAdapter.notifyDataSetChanged();
    }
}

/*
 * Shows the signed-in user's settings screen: a list of rows that open other screens, plus header
 * buttons for sharing, help, feedback and logout. Three per-user flags are held in mCheckMap. It
 * is seeded at create, refreshed from stored user data on resume and on observer callbacks, and
 * toggled by switch rows. onPause posts it to the server only when it differs from
 * Settings.getUserData(). Logout asks for confirmation in a slide-in menu. While that menu is
 * visible, dispatchTouchEvent routes every touch through handleMenuTouch before normal delivery.
 */
package com.tordavan.angellive.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tordavan.angellive.AngelLiveServiceHelper;
import com.tordavan.angellive.LoginActivity;
import com.tordavan.angellive.R;
import com.tordavan.angellive.RoomControlActivity;
import com.tordavan.angellive.Settings;
import com.tordavan.angellive.http.Response;
import com.tordavan.angellive.impl.UserManagerImpl;
import com.tordavan.angellive.model.LiveMaster;
import com.tordavan.angellive.tracker.GenericTracker;
import com.tordavan.angellive.tracker.LogoutTracker;
import com.tordavan.angellive.utils.UiUtils;
import com.tordavan.angellive.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class PersonalSettingsActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, Observer {
    /**
     * Row kinds, read by getItemView to pick a layout and by onItemClick to decide whether a tap
     * navigates or toggles.
     */
    private static final int TYPE_TITLE = 0;
    private static final int TYPE_AMOUNT = 1;
    private static final int TYPE_MESSAGE = 2;
    private static final int TYPE_SWITCH = 3;
    private static final int TYPE_CLICK = 4;

    /**
     * Destination codes stored in ListItem.launch and matched in onItemClick's switch; each value
     * must stay distinct from the others.
     */
    private static final int LAUNCH_EDITOR = 0;
    private static final int LAUNCH_CHANGE_PASSWORD = 2;
    private static final int LAUNCH_BINDING = 3;
    private static final int LAUNCH_BLACKLIST = 4;
    private static final int LAUNCH_PRIVACY = 5;
    private static final int LAUNCH_TRUBLESHOOT = 6;
    private static final int LAUNCH_CONTROLLER = 7;
    private static final int LAUNCH_NOTIFICATIONS = 8;
    private static final int LAUNCH_ROOM_CONTROL = 9;
    private static final int LAUNCH_POINTS = 99;

    private ListView mListView;
    private RevenueAdapter mAdapter;
    private LayoutInflater inflater;
    private View mMenu, mMenuItemOk, mMenuItemCancel;
    /**
     * Set on ACTION_DOWN when the touch starts on the OK or Cancel button, so the matching
     * ACTION_UP is passed on and the button's click fires.
     */
    private boolean touchMenuItem;
    /**
     * Raw screen Y of an ACTION_DOWN inside the menu but off its buttons; 0 means no drag is being
     * tracked.
     */
    private int downY;
    /**
     * Working copy of the per-user flags, keyed by field name and held as 1 or 0. initList seeds
     * it, update follows the stored user data while the screen is in front, switch rows toggle it,
     * and onPause compares it against Settings.getUserData().
     */
    private Map<String,Integer> mCheckMap = new HashMap<>();

    /**
     * Rows shown by RevenueAdapter, in display order; filled once by initList.
     */
    List<ListItem> mList = new ArrayList<>();

    public static void startActivity(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, PersonalSettingsActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_personal_settings);

        // Every later step reads Settings.getUserData() without a null check, so the screen closes
        // here when no user data is loaded.
        if (Settings.getUserData() == null) {
            UiUtils.showToast(this, getString(R.string.network_unavailable));
            finish();
            return;
        }

        inflater = getLayoutInflater();

        initList();
        initUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back in front, e.g. from the privacy screen, whose post may land after this.
        Settings.registerUDChangeObserver(this);
        update(null, null);
    }

    @Override
    public void update(Observable o, Object arg) {
        mCheckMap.put("saveSourcePhoto", Settings.getUserData().saveSourcePhoto);
        mCheckMap.put("privateTrackingList", Settings.getUserData().privateTrackingList);
        mCheckMap.put("privateAccount", Settings.getUserData().privateAccount);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stop observing first, so a stored-data change while the screen is hidden cannot reset
        // the working flags.
        Settings.unregisterUDChangeObserver(this);

        if(isSettingChange()) {
            // The request gets a snapshot of the map, so later toggles do not alter what is sent.
            // Only after the server accepts the change are the flags copied into the stored user
            // data, which makes the next isSettingChange return false.
            UserManagerImpl.get().postPersonalSetting(new GenericTracker() {
                @Override
                public void onSuccess(Response response) {
                    LiveMaster master = Settings.getUserData();
                    master.saveSourcePhoto = mCheckMap.get("saveSourcePhoto");
                    master.privateTrackingList = mCheckMap.get("privateTrackingList");
                    master.privateAccount = mCheckMap.get("privateAccount");
                    Settings.setUserData(master);
                }

                @Override
                public void onError(String text) {

                }
            }, new HashMap<>(mCheckMap));
        }
    }

    /**
     * Returns true when any of the three flags in mCheckMap differs from the stored user data. It
     * returns false when no user data is loaded.
     */
    private boolean isSettingChange(){
        if(Settings.getUserData() == null){
            return false;
        }

        if(Settings.getUserData().saveSourcePhoto != mCheckMap.get("saveSourcePhoto")
            || Settings.getUserData().privateTrackingList != mCheckMap.get("privateTrackingList")
            || Settings.getUserData().privateAccount != mCheckMap.get("privateAccount")) {

            return true;
        }

        return false;
    }

    /**
     * Seeds the flag map before any row is built, because switch rows read mCheckMap when they are
     * drawn. Every row added here is a title or amount row, each with an empty key.
     */
    private void initList() {
        mCheckMap.put("saveSourcePhoto", Settings.getUserData().saveSourcePhoto);
        mCheckMap.put("privateTrackingList", Settings.getUserData().privateTrackingList);
        mCheckMap.put("privateAccount", Settings.getUserData().privateAccount);

        mList.add(new ListItem(TYPE_TITLE, "個人檔案", "", "", LAUNCH_EDITOR));
        mList.add(new ListItem(TYPE_TITLE, "密碼", "", "", LAUNCH_CHANGE_PASSWORD));
        mList.add(new ListItem(TYPE_TITLE, "綁定手機號碼", "", "", LAUNCH_BINDING));
        mList.add(new ListItem(TYPE_TITLE, "黑名單", "", "", LAUNCH_BLACKLIST));
        mList.add(new ListItem(TYPE_TITLE, "隱私設定", "", "", LAUNCH_PRIVACY));
        mList.add(new ListItem(TYPE_TITLE, "常見問題", "", "", LAUNCH_TRUBLESHOOT));
        mList.add(new ListItem(TYPE_TITLE, "場控", "", "", LAUNCH_ROOM_CONTROL));
        mList.add(new ListItem(TYPE_TITLE, "通知設定", "", "", LAUNCH_NOTIFICATIONS));
        // The only row without a destination (launch -1); its amount text appears on the right of
        // the row.
        mList.add(new ListItem(TYPE_AMOUNT, "版本", "1.0.55 20190710 ", "", -1));
    }

    private void initUI() {
        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnVIP).setOnClickListener(this);
        // The VIP button is wired but hidden, so onClick's btnVIP branch runs only if the button
        // is made visible again.
        findViewById(R.id.btnVIP).setVisibility(View.GONE);
        findViewById(R.id.btnInvite).setOnClickListener(this);
        findViewById(R.id.btnTrouble).setOnClickListener(this);
        findViewById(R.id.btnFeedback).setOnClickListener(this);
        findViewById(R.id.btnLogout).setOnClickListener(this);

        mAdapter = new RevenueAdapter();
        mListView = (ListView)findViewById(R.id.listView);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        mMenu = findViewById(R.id.menu);
        mMenuItemOk = findViewById(R.id.btnOk);
        mMenuItemCancel = findViewById(R.id.btnCancel);
        mMenuItemOk.setOnClickListener(this);
        mMenuItemCancel.setOnClickListener(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning true consumes the event, and the views beneath never see it. Returning false
        // from handleMenuTouch lets normal dispatch deliver the touch, which is how the menu's
        // buttons still receive taps.
        if (mMenu.getVisibility() == View.VISIBLE) {
            return handleMenuTouch(ev) || super.dispatchTouchEvent(ev);
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    /**
     * Returns true to swallow a touch and false to let it through. A press outside the menu closes
     * it. A press on OK or Cancel passes through, together with its release. A press elsewhere in
     * the menu starts drag tracking. Example: a press at raw y 800 followed by a move to 860 gives
     * a delta of 60, which is more than 50, so the menu is dismissed.
     */
    private boolean handleMenuTouch(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            int x = (int) ev.getRawX();
            int y = (int) ev.getRawY();

            Rect rect = new Rect();
            touchMenuItem = false;
            downY = 0;
            mMenu.getGlobalVisibleRect(rect);
            // The rectangle is reused: it is first filled with the menu's bounds, then refilled
            // with each button's bounds in turn.
            if (!rect.contains(x, y)) {
                Utils.dismissMenu(mMenu, 300);
                return true;
            } else {
                mMenuItemOk.getGlobalVisibleRect(rect);
                if (rect.contains(x, y)) {
                    touchMenuItem = true;
                    return false;
                }

                mMenuItemCancel.getGlobalVisibleRect(rect);
                if (rect.contains(x, y)) {
                    touchMenuItem = true;
                    return false;
                }

                downY = y;
                return true;
            }
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            // Only a downward drag that started inside the menu closes it. Moves are consumed
            // either way, including moves over the buttons.
            if (downY > 0) {
                int y = (int) ev.getRawY();
                int delta = y - downY;
                if (delta > 50) {
                    Utils.dismissMenu(mMenu, 300);
                    return true;
                }
            }

            return true;
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            // Releases are passed on only for touches that began on a menu button. Any other
            // release is swallowed, so no list row under the menu is clicked.
            if (touchMenuItem) {
                return false;
            }

            return true;
        }

        return true;
    }

    /**
     * Always inflates a new view for the row's type, so the recycled view passed in is not reused.
     * If the type matches no branch, the passed view comes back unchanged. TYPE_CLICK rows use the
     * same layout and fields as TYPE_AMOUNT rows.
     */
    private View getItemView(ListItem item, View v, ViewGroup parent) {
        if (item.type == TYPE_TITLE) {
            v = inflater.inflate(R.layout.list_item_title, parent, false);

            TextView title = (TextView)v.findViewById(R.id.title);
            title.setText(item.title);
        } else if (item.type == TYPE_AMOUNT) {
            v = inflater.inflate(R.layout.list_item_amount, parent, false);

            TextView title = (TextView)v.findViewById(R.id.title);
            title.setText(item.title);

            TextView amount = (TextView)v.findViewById(R.id.amount);
            amount.setText(item.amount);
        } else if (item.type == TYPE_MESSAGE) {
            v = inflater.inflate(R.layout.list_item_message, parent, false);

            TextView message = (TextView)v.findViewById(R.id.message);
            message.setText(item.title);
        } else if (item.type == TYPE_SWITCH) {
            v = inflater.inflate(R.layout.list_item_switch, parent, false);

            TextView message = (TextView)v.findViewById(R.id.title);
            message.setText(item.title);

            ImageView btnSwitch = (ImageView)v.findViewById(R.id.btnSwitch);
            // The tag carries the flag's key, and onItemClick reads it back to know which entry to
            // flip.
            btnSwitch.setTag(item.key);
            btnSwitch.setSelected((mCheckMap.get(item.key) == 1) ? true : false);
        } else if (item.type == TYPE_CLICK) {
            v = inflater.inflate(R.layout.list_item_amount, parent, false);

            TextView title = (TextView)v.findViewById(R.id.title);
            title.setText(item.title);

            TextView amount = (TextView)v.findViewById(R.id.amount);
            amount.setText(item.amount);
        }

        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The ListItem comes from the tag that RevenueAdapter.getView puts on each row, not from
        // the position argument.
        ListItem item = (ListItem)view.getTag();
        if (item.type == TYPE_TITLE) {
            switch (item.launch) {
                case LAUNCH_EDITOR:
                    PersonalDataEditActivity.startActivity(this);

                    break ;
                case LAUNCH_CHANGE_PASSWORD:
                    PersonalChangePasswordActivity.startActivity(this);

                    break ;
                case LAUNCH_BINDING:
                    BindPhoneNumberActivity.startActivity(this);

                    break ;
                case LAUNCH_BLACKLIST:
                    BlacklistActivity.startActivity(this);

                    break ;
                case LAUNCH_PRIVACY:
                    PrivacyActivity.startActivity(this);

                    break ;
                case LAUNCH_TRUBLESHOOT:
                    TroubleShootingActivity.startActivity(this);

                    break ;
                case LAUNCH_CONTROLLER:
                    UiUtils.showToast(this, "功能尚未開放");

                    break;
                case LAUNCH_NOTIFICATIONS:
                    NotificationSettings.startActivity(this);

                    break;
                case LAUNCH_POINTS:
                    PointsSettings.startActivity(this);

                    break;
                case LAUNCH_ROOM_CONTROL:
                    RoomControlActivity.startActivity(this);

                    break;
            }
        } else if (item.type == TYPE_SWITCH) {
            ImageView btnSwitch = (ImageView)view.findViewById(R.id.btnSwitch);
            boolean selected = !btnSwitch.isSelected();
            btnSwitch.setSelected(selected);
            String key = (String)btnSwitch.getTag();
            mCheckMap.put(key, (selected) ? 1:0);

        }
    }

    private void shareAppLink() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, "快來下載TL初樂直播\nhttp://play.google.com/store/apps/details?id=com.tordavan.truelovelive");
        intent.setType("text/plain");
        startActivity(intent);
    }

    /**
     * NEW_TASK with CLEAR_TASK removes this screen and everything beneath it, so Back from the
     * login screen cannot return to the signed-in screens.
     */
    private void startLoginActivity() {
        Intent intent = new Intent();
        intent.setClass(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Success and failure take the same path: the local login flag and the stored user and auth
     * data are cleared, then the login screen opens. A failed server logout still signs the user
     * out on this device.
     */
    private void logout() {
        AngelLiveServiceHelper.logout(new LogoutTracker() {
            @Override
            public void onSuccess(Response response) {
                Settings.setLoggedIn(PersonalSettingsActivity.this, false);
                Settings.clearUserInfo(PersonalSettingsActivity.this);
                Settings.clearAuthInfo(PersonalSettingsActivity.this);
                
                startLoginActivity();
            }

            @Override
            public void onFailed(String reason) {
                Settings.setLoggedIn(PersonalSettingsActivity.this, false);
                Settings.clearUserInfo(PersonalSettingsActivity.this);
                Settings.clearAuthInfo(PersonalSettingsActivity.this);
                
                startLoginActivity();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // btnLogout only shows the confirmation menu; logout runs only after btnOk, once the menu
        // has started to close.
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;
            case R.id.btnVIP:
                UpgradeActivity.startActivity(this);
                break;
            case R.id.btnInvite:
                shareAppLink();
                break;
            case R.id.btnTrouble:
                TroubleShootingActivity.startActivity(this);
                break;
            case R.id.btnFeedback:
                FeedbackExternalActivity.startActivity(this);
                break;
            case R.id.btnLogout:
                Utils.popupMenu(mMenu, 200);
                break;
            case R.id.btnOk:
                Utils.dismissMenu(mMenu, 200);
                logout();
                break ;
            case R.id.btnCancel:
                Utils.dismissMenu(mMenu, 200);
                break ;
        }
    }

    /**
     * One list row. title is the left text, amount the right text, key names a flag in mCheckMap
     * for switch rows, and launch is a LAUNCH_ code for title rows.
     */
    class ListItem {
        int type;
        String title;
        String amount;
        String key;
        int launch;

        ListItem(int type, String title, String amount, String key, int launch) {
            this.type = type;
            this.title = title;
            this.amount = amount;
            this.key = key;
            this.launch = launch;
        }
    }

    /**
     * Serves mList to the ListView and tags each returned row with its ListItem for onItemClick.
     */
    class RevenueAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public ListItem getItem(int i) {
            return mList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ListItem item = getItem(i);

            View v = getItemView(item, view, viewGroup);
            v.setTag(item);

            return v;
        }
    }

}

/*
 * Shows one host's profile: a header, follower, tracker and like counters, an expandable
 * introduction, a two-page feed pager with matching tab buttons, a track toggle and a pop-up menu
 * for block, report, share, cancel and logout. onCreate starts the server fetch before initUI
 * binds views, and the fetch callbacks write into those views, so they must not run before
 * onCreate finishes. The header is first filled from launch extras and then replaced by the
 * fetched profile, which is kept in mHostData. mBlocked comes from a second, nested block-list
 * fetch, and the track button's tag holds the current tracking state.
 */
package com.tordavan.angellive;

import android.Manifest;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.legacy.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import at.blogc.android.views.ExpandableTextView;

import com.tordavan.angellive.http.Response;
import com.tordavan.angellive.impl.UserManagerImpl;
import com.tordavan.angellive.model.LiveMaster;
import com.tordavan.angellive.model.LiveMasterForHostIntro;
import com.tordavan.angellive.model.LiveMasters;
import com.tordavan.angellive.model.LiveRankingModel;
import com.tordavan.angellive.model.Photo;
import com.tordavan.angellive.model.RankingData;
import com.tordavan.angellive.tracker.GenericTracker;
import com.tordavan.angellive.tracker.LogoutTracker;
import com.tordavan.angellive.utils.UiUtils;
import com.tordavan.angellive.utils.Utils;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the click listener for the tabs and most buttons; the menu background and the event
 * icon have their own listeners.
 */
public class HostIntroActivity extends FragmentActivity implements View.OnClickListener {
    private static final String TAG = HostIntroActivity.class.getSimpleName();

    private static final int TAB_MODE_GRID = 0;
    private static final int TAB_MODE_LIST = 1;
    private static final int TAB_MODE_LIKE_LIST = 2;


    private View mMenu;
    private TextView mMenuItemBlock;
    private TextView mMenuItemReport;
    private TextView mMenuItemShare, mMenuItemLogout;
    /**
     * Index in mTabs of the highlighted tab, written only by switchTab.
     */
    private int mTabId;
    /**
     * Raw screen Y of an ACTION_DOWN inside the menu that did not land on an item; 0 means no
     * downward swipe is being tracked.
     */
    private int downY;
    /**
     * True while the current gesture began on a menu item, so its ACTION_UP is passed on and the
     * item's click can complete.
     */
    private boolean touchMenuItem;
    private ImageView mMenuItemCancel;
    /**
     * Whether the host is in the viewer's block list; set by the block-list fetch and the
     * block/unblock callbacks, and used to pick both the action and the menu label.
     */
    private boolean mBlocked = false;
    /**
     * Position in this list equals the pager page index: 0 is the grid button, 1 the list button.
     */
    private List<ImageView> mTabs = new ArrayList<>();
    ViewPager mViewPager;
    private TextView mTitle;
    private ImageView mImagePhoto;
    private TextView mName;
    private ExpandableTextView mIntro;
    private ImageView mImgIntroMore;
    private TextView mTxIntroMore;
    private TextView mNumOfFans;
    private TextView mNumOfTracks;
    private TextView mNumOfHearts;
    private TextView mNumOfTrack;
    private TextView mBtnTrack;
    private View mBtnNumOfTracks;
    private View mBtnNumOfFans;
    private View mBtnNumOfHearts;
    private View mBtnIntroMore;
    private String mLiveMasterId;
    private ImageView infoPersonItemIconAd;

    private ArrayList<Fragment> mFragmentList = new ArrayList<>();
    ImageListFragment fragment;
    /**
     * Null until the profile fetch succeeds; the counter and share handlers check it before use.
     */
    private LiveMasterForHostIntro mHostData;
    private ImageView imgLevel;
    private TextView textLevel;
    /**
     * Kept in a field so the Picasso target stays strongly referenced while the share image loads,
     * because Picasso holds targets only weakly.
     */
    private Target mShareTarget;

    /**
     * Passes only the id, so the name, picture and track state stay unset until the fetch returns.
     */
    public static void startActivity(Context context, String liveMasterId) {
        Logger.d(TAG, "livemaster UUID:" + liveMasterId);
        Intent intent = new Intent();
        intent.setClass(context, HostIntroActivity.class);
        intent.putExtra("liveMasterId", liveMasterId);
        context.startActivity(intent);
    }

    /**
     * Prefills the header from an already-loaded user; a tracking count above zero becomes the
     * boolean that sets the track button's first state.
     */
    public static void startActivity(Context context, LiveMaster livemaster) {
        Intent intent = new Intent();
        intent.setClass(context, HostIntroActivity.class);
        Logger.d(TAG, "livemaster:" + new Gson().toJson(livemaster));
        intent.putExtra("liveMasterId", livemaster.getId());
        intent.putExtra("loginId", livemaster.loginId);
        intent.putExtra("profileThumbPicture", livemaster.getProfilePicture());
        intent.putExtra("nickname", livemaster.nickname);
        intent.putExtra("tracking", livemaster.tracking > 0);
        context.startActivity(intent);
    }


    /**
     * The track state always starts as false here and is corrected when the profile fetch sets it.
     */
    public static void startActivity(Context context, Photo photo) {
        Logger.d(TAG, "photo:" + new Gson().toJson(photo));
        Intent intent = new Intent();
        intent.setClass(context, HostIntroActivity.class);
        intent.putExtra("liveMasterId", photo.getOwner().getId());
        intent.putExtra("loginId", photo.getOwner().getLoginId());
        intent.putExtra("profileThumbPicture", photo.getOwner().getProfileThumbPicture());
        intent.putExtra("nickname", photo.getOwner().getNickname());
        intent.putExtra("tracking", false);

        context.startActivity(intent);
    }


    public static void startActivity(Context context, RankingData rankingdata) {
        Logger.d(TAG, "rankingData:" + new Gson().toJson(rankingdata));
        Intent intent = new Intent();
        intent.setClass(context, HostIntroActivity.class);
        intent.putExtra("liveMasterId", rankingdata.userId);
        intent.putExtra("loginId", rankingdata.loginId);
        intent.putExtra("profileThumbPicture", rankingdata.profileThumbPicture);
        intent.putExtra("nickname", rankingdata.nickname);
        intent.putExtra("tracking", rankingdata.tracking);

        context.startActivity(intent);
    }


    public static void startActivity(Context context, LiveRankingModel rankingData) {
        Intent intent = new Intent();
        intent.setClass(context, HostIntroActivity.class);
        intent.putExtra("liveMasterId", rankingData.userId);
        intent.putExtra("loginId", rankingData.loginId);
        intent.putExtra("profileThumbPicture", rankingData.profileThumbPicture);
        intent.putExtra("nickname", rankingData.nickname);
        intent.putExtra("tracking", rankingData.tracking);
        context.startActivity(intent);
    }

    /**
     * Hides block, report and logout, then shows report (and block when the viewer has a role
     * named ROLE_MASTER) for someone else's profile, or only logout for the viewer's own. When
     * there is no cached user, no user id or no viewer id, it returns early and leaves the
     * layout's visibility as it is.
     */
    private void updateMenu(String userId) {
        LiveMaster master = Settings.getUserData();
        if (master == null || userId == null) {
            return;
        }
        if (master.id == null) {
            return;
        }

        Logger.d(TAG, "updateMenu# " + master.getId() + ":" + userId);
        mMenuItemBlock.setVisibility(View.GONE);
        mMenuItemReport.setVisibility(View.GONE);
        mMenuItemLogout.setVisibility(View.GONE);
        if (!master.id.equals(userId)) {
            // The loop has no break, so several matching roles just set the same visibility again.
            for (LiveMaster.Role role: master.roles) {
                if (role.name.equals("ROLE_MASTER"))
                    mMenuItemBlock.setVisibility(View.VISIBLE);
            }
            mMenuItemReport.setVisibility(View.VISIBLE);
        } else {
            mMenuItemLogout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_host_intro);
        // The id comes only from the launch extra, and every later request and comparison uses
        // this field.
        mLiveMasterId = getIntent().getStringExtra("liveMasterId");
        fetchHostData(mLiveMasterId);
        initUI();
        initTab();
        updateMenu(mLiveMasterId);
        // Builds the fragments and adapter after initTab, so the page listener can index into an
        // already filled mTabs.
        setupPages(0);
    }

    /**
     * Shows a progress dialog and requests the profile. On success it parses the JSON and fills
     * the intro, header, counters and track state, then requests the viewer's block list. The
     * dialog closes only when that second call ends. A null parse result or either error finishes
     * the screen. Example: a 250-character description exceeds 200, so the intro collapses to 3
     * lines and the more button is shown; a 120-character one gets unlimited lines and the button
     * is hidden.
     */
    private void fetchHostData(String masterId) {
        final ProgressDialog progressDialog = UiUtils.showProgress(this, getString(R.string.please_wait));
        AngelLiveServiceHelper.getLiveMasterInfo(new GenericTracker() {
            @Override
            public void onSuccess(Response response) {
                LiveMasterForHostIntro livemaster = new Gson().fromJson(response.getContent(), LiveMasterForHostIntro.class);
                if (livemaster == null) {
                    UiUtils.closeProgress(HostIntroActivity.this, progressDialog);
                    UiUtils.showToast(HostIntroActivity.this, getString(R.string.unknown_user));
                    finish();
                    return;
                }
                // A null description leaves the intro text, line limit and more button as the
                // layout set them.
                if (livemaster.description != null) {
                    mIntro.setText(livemaster.description);
                    if (livemaster.description.length() > 200 ) {
                        mIntro.setMaxLines(3);
                        mBtnIntroMore.setVisibility(View.VISIBLE);
                    } else {
                        mIntro.setMaxLines(Integer.MAX_VALUE);
                        mBtnIntroMore.setVisibility(View.GONE);
                    }
                }
                updateHostInfo(livemaster);
                mNumOfFans.setText(String.valueOf(livemaster.fansCount));
                mNumOfTracks.setText(String.valueOf(livemaster.trackerCount));
                mNumOfHearts.setText(String.valueOf(livemaster.photoLikeCount));
                // Overwrites any track state taken from the launch extras with the server's value.
                switchTrack(livemaster.tracked);
                UserManagerImpl.get().getBlackkList(new GenericTracker() {
                    @Override
                    public void onSuccess(Response response) {
                        LiveMasters playList = new Gson().fromJson(response.getContent(), LiveMasters.class);
                        if (playList != null && playList.users!= null ) {
                            for (LiveMaster m: playList.users) {
                                // Matches the host by id and stops at the first hit; with no match
                                // mBlocked keeps its previous value.
                                if (mLiveMasterId.equals(m.getId())) {
                                    mBlocked = true;
                                    Logger.d(TAG, "Blocked user:" + mLiveMasterId);
                                    break;
                                }
                            }
                        }
                        UiUtils.closeProgress(HostIntroActivity.this, progressDialog);
                    }

                    @Override
                    public void onError(String message) {
                        UiUtils.closeProgress(HostIntroActivity.this, progressDialog);
                        // A failed block-list request closes the screen even though the profile
                        // has already been drawn.
                        finish();
                    }
                });
            }

            @Override
            public void onError(String message) {
                Logger.e(TAG, message);
                UiUtils.closeProgress(HostIntroActivity.this, progressDialog);
                finish();
            }
        }, masterId);
    }

    /**
     * Stores the fetched profile for the counter and share handlers and replaces the prefilled
     * title, name and photo. The level text is the level-name string followed by the level number,
     * e.g. the name string then "5". With no userLevel, the level views keep their layout
     * defaults.
     */
    private void updateHostInfo(LiveMasterForHostIntro livemaster) {
        mHostData = livemaster;
        mTitle.setText("帳號: " + livemaster.getDisplayName());
        mName.setText(livemaster.nickname);
        Picasso.with(this).load(livemaster.getProfilePicture()).placeholder(R.drawable.live_personal_photo_100).into(mImagePhoto);
        if (livemaster.userLevel != null) {
            textLevel.setText(String.format("%s%s", getString(livemaster.userLevel.getLevelStrId()),livemaster.userLevel.levelNum));
            imgLevel.setImageResource(livemaster.userLevel.getProfileLevelImage());
        }
    }

    /**
     * Binds views, wires listeners and prefills the header from whatever extras the starter
     * passed. The counters are set to "0" until the fetch fills them.
     */
    private void initUI() {
        mViewPager = (ViewPager) findViewById(R.id.personalPager);
        View bar = findViewById(R.id.action_bar);
        // Keeps the action bar drawn above the pager and header.
        bar.bringToFront();
        mTitle = (TextView) findViewById(R.id.title);
        mImagePhoto = (ImageView)findViewById(R.id.photo);
        mName = (TextView)findViewById(R.id.name);
        mIntro = (ExpandableTextView)findViewById(R.id.intro);
        mImgIntroMore = (ImageView)findViewById(R.id.imgIntroMore);
        mTxIntroMore = (TextView)findViewById(R.id.txIntroMore);
        mNumOfFans = (TextView)findViewById(R.id.numOfFans);
        mNumOfTracks = (TextView)findViewById(R.id.numOfTracks);
        mNumOfHearts = (TextView)findViewById(R.id.numOfHearts);
        mNumOfTrack = (TextView)findViewById(R.id.numOfTracks);
        mBtnTrack = (TextView)findViewById(R.id.btnTrack);
        mBtnIntroMore =findViewById(R.id.btnIntroMore);
        mBtnNumOfTracks =findViewById(R.id.btnNumOfTracks);
        // The tag holds the list type that FansListActivity receives when this counter is tapped.
        // The hearts button has no tag, and its case never reads one.
        mBtnNumOfTracks.setTag(FansListActivity.TYPE_TRACK);
        mBtnNumOfFans =findViewById(R.id.btnNumOfFans);
        mBtnNumOfFans.setTag(FansListActivity.TYPE_FANS);
        mBtnNumOfHearts =findViewById(R.id.btnNumOfHearts);
        mMenu = findViewById(R.id.menu);
        // Tapping the menu's own background, outside any item, closes it after a 200 ms animation.
        mMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.dismissMenu(mMenu, 200);
            }
        });
        mMenuItemBlock = (TextView) findViewById(R.id.btnBlock);
        mMenuItemReport = (TextView) findViewById(R.id.btnReport);
        mMenuItemShare = (TextView) findViewById(R.id.btnShare);
        mMenuItemCancel = (ImageView) findViewById(R.id.btnCancel);
        mMenuItemLogout = (TextView) findViewById(R.id.btnLogout);
        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnMore).setOnClickListener(this);
        findViewById(R.id.btnTrack).setOnClickListener(this);
        infoPersonItemIconAd = (ImageView) findViewById(R.id.info_person_item_icon_ad);
        mBtnIntroMore.setOnClickListener(this);
        mBtnNumOfTracks.setOnClickListener(this);
        mBtnNumOfFans.setOnClickListener(this);
        mBtnNumOfHearts.setOnClickListener(this);
        mMenuItemBlock.setOnClickListener(this);
        mMenuItemReport.setOnClickListener(this);
        mMenuItemShare.setOnClickListener(this);
        mMenuItemCancel.setOnClickListener(this);
        mMenuItemLogout.setOnClickListener(this);
        // Opens the event list for this host.
        infoPersonItemIconAd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyEventListActivity.startActivity(HostIntroActivity.this,mLiveMasterId);
            }
        });
        Bundle bundle = this.getIntent().getExtras();
        bundle.containsKey("loginId");
        if (bundle.containsKey("nickname")) {
            mTitle.setText("帳號: " + bundle.getString("nickname"));
            mName.setText(bundle.getString("nickname"));
        }
        // Sets the button's Boolean tag as well as its label; the track click handler reads that
        // tag.
        if (bundle.containsKey("tracking")) {
            switchTrack(bundle.getBoolean("tracking"));
        }
        if (bundle.containsKey("profileThumbPicture")) {
            Logger.d(TAG, "profileThumPicture:" + bundle.getString("profileThumbPicture"));
            Picasso.with(this).load(bundle.getString("profileThumbPicture")).placeholder(R.drawable.live_personal_photo_100).into(mImagePhoto);
        }
        mNumOfFans.setText("0");
        mNumOfTracks.setText("0");
        mNumOfHearts.setText("0");
        imgLevel = findViewById(R.id.img_level);
        textLevel =findViewById(R.id.tx_level);
    }




    /**
     * Clears and rebuilds the two feed fragments, which differ only in their first argument (0 and
     * 1), and installs an adapter that reads mFragmentList. The page listener re-highlights the
     * matching tab when the user swipes, so mTabs must hold a view for every page index.
     */
    private void setupPages(final int mTabId) {
        Logger.d(TAG, "setupPages#");
        if(mFragmentList.size() > 0) {
            mFragmentList.clear();
        }

        mFragmentList.add(FeedTrackFragment.newInstance(0, mLiveMasterId, 0, false));
        mFragmentList.add(FeedTrackFragment.newInstance(1, mLiveMasterId, 0, false));

        // Uses the platform fragment manager because the fragments in mFragmentList are platform
        // Fragments.
        mViewPager.setAdapter(new FragmentPagerAdapter(getFragmentManager()) {

            @Override
            public Fragment getItem(int position) {

                return mFragmentList.get(position);
            }

            @Override
            public int getCount() {
                return mFragmentList.size();
            }

        });
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Logger.d(TAG, "onPageSelected(" + position + ")");

                switchTab(mTabs.get(position));

            }
        });

    }



    /**
     * The order of the adds fixes the tab-to-page mapping (grid 0, list 1), and the first tab
     * starts highlighted.
     */
    private void initTab() {
        ImageView itemView = (ImageView) findViewById(R.id.btnGrid);
        itemView.setOnClickListener(this);
        mTabs.add(itemView);
        itemView = (ImageView) findViewById(R.id.btnList);
        itemView.setOnClickListener(this);
        mTabs.add(itemView);
        switchTab(mTabs.get(0));
    }

    /**
     * Compares by identity, so a view that is not in mTabs deselects every tab and leaves mTabId
     * unchanged.
     */
    private void switchTab(View tabItem) {
        for(int index = 0; index < mTabs.size(); index++) {
            ImageView item = mTabs.get(index);
            if (item == tabItem) {
                mTabId = index;
                item.setSelected(true);
            } else {
                item.setSelected(false);
            }
        }
    }

    /**
     * Moving the pager also fires onPageSelected, which calls switchTab again for the same tab;
     * the repeat is harmless.
     */
    private void onTabClicked(View tabItem) {
        int id = tabItem.getId();
        switch (id) {
            case R.id.btnGrid:
                mViewPager.setCurrentItem(0);
                break;
            case R.id.btnList:
                mViewPager.setCurrentItem(1);
                break;
            case R.id.btnLikeList:
                mViewPager.setCurrentItem(2);
                break;
        }

    }

    /**
     * While the menu is visible, a true result from handleMenuTouch consumes the event before any
     * view sees it. A false result falls through to normal dispatch so the menu items can get
     * their clicks.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (mMenu.getVisibility() == View.VISIBLE) {
            return handleMenuTouch(event) || super.dispatchTouchEvent(event);
        }
        return super.dispatchTouchEvent(event);
    }

    // Consumes touches while the popup menu is shown; touches outside it or a downward swipe dismiss it.
    private boolean handleMenuTouch(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            int x = (int)event.getRawX();
            int y = (int)event.getRawY();
            Rect rc = new Rect();
            touchMenuItem = false;
            // Reset on every down, so moves after a down outside the menu or on an item never
            // count as a swipe. Because 0 marks "not tracking", a down at raw Y 0 is also not
            // tracked.
            downY = 0;
            mMenu.getGlobalVisibleRect(rc);
            // A down outside the menu starts the dismissal but still returns true, so the tap does
            // not reach the view underneath.
            if (!rc.contains(x, y)) {
                Utils.dismissMenu(mMenu, 300);
            } else {
                mMenuItemBlock.getGlobalVisibleRect(rc);
                if (rc.contains(x, y)) {
                    touchMenuItem = true;
                    return false;
                }
                mMenuItemReport.getGlobalVisibleRect(rc);
                if (rc.contains(x, y)) {
                    touchMenuItem = true;
                    return false;
                }
                mMenuItemShare.getGlobalVisibleRect(rc);
                if (rc.contains(x, y)) {
                    touchMenuItem = true;
                    return false;
                }
                mMenuItemCancel.getGlobalVisibleRect(rc);
                if (rc.contains(x, y)) {
                    touchMenuItem = true;
                    return false;
                }
                mMenuItemLogout.getGlobalVisibleRect(rc);
                if (rc.contains(x, y)) {
                    touchMenuItem = true;
                    return false;
                }
                downY = y;
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Example: a down at Y 800 followed by a move to Y 860 gives a diff of 60, which is
            // over 50, so the menu closes. Upward moves give negative diffs and never close it.
            if (downY > 0) {
                int diff = (int)event.getRawY() - downY;
                if (diff > 50) {
                    Utils.dismissMenu(mMenu, 300);
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // Moves always return true, so an item receives only the down and the up of its
            // gesture.
            if (touchMenuItem) return false;
        }
        return true;
    }

    /**
     * Clearing the task removes this screen and the ones below it, so Back cannot return to a
     * logged-out session.
     */
    private void startLoginActivity() {
        Intent intent = new Intent();
        intent.setClass(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Success and failure run the same steps, so the local login flag, user info and auth info are
     * cleared and the login screen opens whatever the server answers.
     */
    private void logout() {
        final ProgressDialog progressDialog = UiUtils.showProgress(this, getString(R.string.please_wait));
        AngelLiveServiceHelper.logout(new LogoutTracker() {
            @Override
            public void onSuccess(Response response) {
                Settings.setLoggedIn(HostIntroActivity.this, false);
                UiUtils.closeProgress(HostIntroActivity.this, progressDialog);
                Settings.clearUserInfo(HostIntroActivity.this);
                Settings.clearAuthInfo(HostIntroActivity.this);
                startLoginActivity();
            }

            @Override
            public void onFailed(String message) {
                Settings.setLoggedIn(HostIntroActivity.this, false);
                UiUtils.closeProgress(HostIntroActivity.this, progressDialog);
                Settings.clearUserInfo(HostIntroActivity.this);
                Settings.clearAuthInfo(HostIntroActivity.this);
                startLoginActivity();
            }
        });
    }


    /**
     * Tab views are matched by identity first; every other view is handled by its id.
     */
    public void onClick(View v) {
        if (mTabs.contains(v)) {
            switchTab(v);
            onTabClicked(v);
        } else {
            switch (v.getId()) {
                case R.id.btnIntroMore:
                    // The line limit is set along with expand and collapse so the 3-line cap from
                    // the fetch does not cut an expanded intro. The icon and label change to
                    // match.
                    if (mIntro.isExpanded()) {
                        mIntro.collapse();
                        mIntro.setMaxLines(3);
                        mImgIntroMore.setImageResource(R.drawable.info_person_more_button);
                        mTxIntroMore.setText("更多");
                    } else {
                        mIntro.expand();
                        mIntro.setMaxLines(Integer.MAX_VALUE);
                        mImgIntroMore.setImageResource(R.drawable.info_person_more_button_2);
                        mTxIntroMore.setText("收回");
                    }
                    break;
                case R.id.btnNumOfTracks:
                case R.id.btnNumOfFans:
                    // Ignored until the profile is loaded. The list opens only when the host's
                    // tracking list is public, and the list type is taken from the tag set in
                    // initUI.
                    if (mHostData == null) return;
                    Logger.i(TAG, "private list:" + mHostData.privateTrackingList);
                    if (mHostData.getPublicTrackingList()) {
                        FansListActivity.startActivity(HostIntroActivity.this, (Integer) v.getTag(), mHostData);
                    }
                    break;
                case R.id.btnNumOfHearts:
                    break;
                case R.id.btnBlock:
                    // The menu closes at once. mBlocked changes only in the success callbacks, so
                    // after a failure the next menu opening still offers the same action.
                    Utils.dismissMenu(mMenu, 0);
                    if (mBlocked) {
                        UserManagerImpl.get().unblockUser(mLiveMasterId, new GenericTracker() {
                            @Override
                            public void onSuccess(Response response) {
                                UiUtils.showToast(HostIntroActivity.this, "已解除封鎖");
                                mBlocked = false;
                            }

                            @Override
                            public void onError(String message) {
                                UiUtils.showToast(HostIntroActivity.this, "解除封鎖失敗");
                            }
                        });
                    } else {
                        UserManagerImpl.get().blockUser(mLiveMasterId, new GenericTracker() {
                            @Override
                            public void onSuccess(Response response) {
                                UiUtils.showToast(HostIntroActivity.this, "封鎖" + getString(R.string.text_complete));
                                mBlocked = true;
                            }

                            @Override
                            public void onError(String message) {
                                UiUtils.showToast(HostIntroActivity.this, "封鎖失敗");
                            }
                        });
                    }
                    break;
                case R.id.btnReport:
                    Utils.dismissMenu(mMenu, 200);
                    ReportActivity.startActivity(this, mLiveMasterId, ReportActivity.TYPE_MASTER);
                    break;
                case R.id.btnShare:
                    // Both storage permissions are needed because convertToUri writes the image to
                    // shared storage. Without them the permissions are requested and the share
                    // item must be tapped again after the grant.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) ==
                            PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {
                        // Prefers the picture URL from the launch extras and falls back to the
                        // fetched profile. When neither is available it returns with the menu
                        // still open. The shared text is the URL followed by the intro text.
                        String imageUrl = getIntent().getStringExtra("profileThumbPicture");
                        if (TextUtils.isEmpty(imageUrl)) {
                            if (mHostData == null) return;
                            imageUrl = mHostData.getProfilePicture();
                        }
                        StringBuilder comment = new StringBuilder();
                        Utils.appendStringWithNextLine(comment, imageUrl);
                        Utils.appendStringWithNextLine(comment, mIntro.getText());
                        shareImage(imageUrl, comment.toString());
                        Utils.dismissMenu(mMenu, 200);
                    } else {
                        requestReadWritePermission();
                    }
                    break;
                case R.id.btnCancel:
                    Utils.dismissMenu(mMenu, 200);
                    break;
                case R.id.btnLogout:
                    logout();
                    break;
                case R.id.btnMore:
                    // The label and the block item's visibility are recomputed each time the menu
                    // opens, so changes from block actions or a finished fetch are reflected.
                    if (mBlocked) {
                        mMenuItemBlock.setText("解除封鎖使用者");
                    } else {
                        mMenuItemBlock.setText("封鎖使用者");
                    }
                    mMenuItemBlock.setVisibility(Settings.getUserData().isRoleMaster()
                            && !TextUtils.equals(Settings.getUserData().getId(), mLiveMasterId) ? View.VISIBLE : View.GONE);
                    Utils.popupMenu(mMenu, 200);
                    mMenu.bringToFront();
                    break;
                case R.id.btnTrack: {
                    // Optimistic toggle: the tag holds the current state, the button flips before
                    // the request, and an error flips it back. Example: tag true gives track
                    // false, so the untrack request is sent; success refreshes the cached user
                    // data.
                    final boolean track = !(boolean) v.getTag();
                    switchTrack(track);
                    GenericTracker tracker = new GenericTracker() {
                        @Override
                        public void onSuccess(Response response) {
                            Logger.d(TAG, "target id:" + mLiveMasterId + ", tracked:" + track);
                            Settings.refreshUserData();
                        }
                        @Override
                        public void onError(String message) {
                            Logger.e(TAG, message );
                            switchTrack(!track);
                        }
                    };
                    if (track) {
                        AngelLiveServiceHelper.trackLiveMaster(tracker, mLiveMasterId);
                    } else {
                        AngelLiveServiceHelper.untrackLiveMaster(tracker, mLiveMasterId);
                    }
                } break;
                case R.id.btnBack:
                    finish();
                    break;
            }
        }
    }

    private void requestReadWritePermission() {
        // Request code 0; the grant is not handled in this class.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
    }

    /**
     * The button's tag is the only place the tracking state is stored, so label and tag must
     * always change together here.
     */
    private void switchTrack(boolean tracked) {
        if (tracked) {
            mBtnTrack.setText(getString(R.string.tracking_title));
        } else {
            mBtnTrack.setText(getString(R.string.not_tracking_title));
        }
        mBtnTrack.setTag(tracked);
    }

    /**
     * Loads the picture with Picasso, then writes it to a file and sends an ACTION_SEND with the
     * image stream and the comment text. A failed load does nothing, so no share sheet appears.
     */
    private void shareImage(String photoUrl, final String comment) {
        mShareTarget = new Target() {

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                Uri uri = convertToUri(bitmap);
                Intent share = new Intent(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_STREAM, uri);
                share.putExtra(Intent.EXTRA_TEXT, comment);
                share.setType("image/jpeg");
                startActivity(share);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {}

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {}
        };
        Picasso.with(this).load(photoUrl).into(mShareTarget);
    }

    /**
     * Writes the bitmap as a JPEG at quality 100 to one fixed file under the Download folder, so
     * each share overwrites the last. createNewFile returns false for an existing file, and
     * FileOutputStream truncates it anyway. The content URI comes from a FileProvider whose
     * authority must match a provider declared in the manifest. On IOException it logs and returns
     * null, and the share intent then carries a null stream.
     */
    private Uri convertToUri(Bitmap bitmap) {
        Uri uri = null;
        File imageFile = new File(Environment.getExternalStorageDirectory().getPath() + "/Download/image.jpg");
        try {
            imageFile.createNewFile();
            BufferedOutputStream outStream = new BufferedOutputStream(new FileOutputStream(imageFile));
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                outStream.flush();
            } finally {
                outStream.close();
            }
            uri = FileProvider.getUriForFile(this, "com.tordavan.truelovelive.provider", imageFile);
        } catch (IOException e) {
            Logger.e(TAG, e.toString());
        }
        return uri;
    }
}

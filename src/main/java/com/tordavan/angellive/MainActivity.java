package com.tordavan.angellive;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.legacy.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.tordavan.angellive.feeds.ui.GridListFragment;
import com.tordavan.angellive.model.LiveMaster;
import com.tordavan.angellive.model.Message;
import com.tordavan.angellive.update.VersionCheckTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * The main screen. The bottom row switches between the home feeds, the tracking photo feed, the
 * messages and the personal page, and its middle button goes live. The top bar opens the search
 * overlay, the discovery page and the rankings. Pages other than home are built the first time
 * they are shown.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, Observer,
        MessageListFragment.OnMessageItemClickListener, MessageHistoryFragment.OnNavUpClickListener {
    private static final String TAG = MainActivity.class.getSimpleName();
    private static final String EXTRA_TAB = "tab";
    public static final String TAB_HOME = "home";
    public static final String TAB_PERSONAL = "personal";

    /**
     * Tab buttons and their pages, in the same order.
     */
    private List<View> mTabs = new ArrayList<>();
    private List<View> mPages = new ArrayList<>();

    private View mSearchLayout;
    private SearchController mSearchController;
    private PersonalController mPersonalController;
    private FeedTrackFragment mTrackFragment;
    private SearchFragment mDiscoverFragment;
    private boolean mShowMyLikes = false;
    private boolean mMessagesReady = false;

    public static void startActivity(Context context) {
        startActivity(context, TAB_HOME);
    }

    /**
     * The main screen starts as the only screen of its task, so Back from it leaves the app.
     * tab "personal" opens the personal page, anything else the home feeds.
     */
    public static void startActivity(Context context, String tab) {
        Intent intent = new Intent();
        intent.setClass(context, MainActivity.class);
        intent.putExtra(EXTRA_TAB, tab);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        findViewById(R.id.btnSearch).setOnClickListener(this);
        findViewById(R.id.btnRanking).setOnClickListener(this);
        findViewById(R.id.btnTabLive).setOnClickListener(this);
        findViewById(R.id.btnTrackGrid).setOnClickListener(this);
        findViewById(R.id.btnTrackList).setOnClickListener(this);
        findViewById(R.id.btnMyLikes).setOnClickListener(this);
        mSearchLayout = findViewById(R.id.search_layout);

        addTab(R.id.btnTabHome, R.id.page_home);
        addTab(R.id.btnTabTrack, R.id.page_track);
        addTab(R.id.btnTabMessage, R.id.page_messages);
        addTab(R.id.btnTabPersonal, R.id.page_personal);
        addTab(R.id.btnTabDiscover, R.id.page_discover);

        setupPager((ViewPager) findViewById(R.id.homePager), Arrays.<Fragment>asList(
                FeedLiveFragment.newInstance(FeedLiveFragment.FeedMode.HOT),
                FeedLiveFragment.newInstance(FeedLiveFragment.FeedMode.NEW),
                FeedLiveMasterFragment.newInstance(FeedLiveMasterFragment.WHICH_FEED.HOT)),
                R.id.btnHot, R.id.btnNew, R.id.btnLiveMasters);

        // The personal page needs the user data; it is built as soon as the data is there.
        Settings.registerUDChangeObserver(this);
        if (Settings.getUserData() != null) {
            update(null, null);
        }

        String tab = getIntent().getStringExtra(EXTRA_TAB);
        switchTab(findViewById(TAB_PERSONAL.equals(tab) ? R.id.btnTabPersonal : R.id.btnTabHome));

        new VersionCheckTask(this).execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // BaseActivity closes this screen when no login is stored; otherwise the user data is
        // reloaded on every return.
        if (!isFinishing()) {
            Settings.refreshUserData();
        }
    }

    @Override
    protected void onDestroy() {
        Settings.unregisterUDChangeObserver(this);
        super.onDestroy();
    }

    /**
     * Called when Settings' user data changes. The personal page shows the new data.
     */
    @Override
    public void update(Observable observable, Object arg) {
        LiveMaster userData = Settings.getUserData();
        if (userData == null) {
            return;
        }
        if (mPersonalController == null) {
            mPersonalController = new PersonalController(this, findViewById(R.id.page_personal));
        }
        mPersonalController.setLiveMaster(userData);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // PersonalController opens the image picker for the avatar under request code 10.
        if (requestCode == AppConstants.REQUEST_PICKUP_IMAGE && resultCode == RESULT_OK && data != null && mPersonalController != null) {
            mPersonalController.updateAvatar(data.getData());
        }
    }

    @Override
    public void onBackPressed() {
        if (mSearchLayout.getVisibility() == View.VISIBLE) {
            closeSearch();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSearch:
                openSearch();
                break;
            case R.id.btnRanking:
                RankingListActivity.startActivity(this);
                break;
            case R.id.btnTabLive:
                onToggleCameraLive();
                break;
            case R.id.btnTrackGrid:
                mTrackFragment.setRecyclerViewLayoutManager(GridListFragment.LayoutManagerType.GRID_LAYOUT_MANAGER);
                break;
            case R.id.btnTrackList:
                mTrackFragment.setRecyclerViewLayoutManager(GridListFragment.LayoutManagerType.LINEAR_LAYOUT_MANAGER);
                break;
            case R.id.btnMyLikes:
                toggleMyLikes();
                break;
            default:
                switchTab(v);
                break;
        }
    }

    /**
     * Hosts broadcast; other users are taken to the host application, as the personal page's
     * become-live button does. Nothing happens before the user data has loaded.
     */
    public void onToggleCameraLive() {
        LiveMaster userData = Settings.getUserData();
        if (userData == null) {
            return;
        }
        if (userData.isRoleMaster()) {
            Intent intent = new Intent();
            intent.setClass(this, LiveHostActivity.class);
            startActivity(intent);
        } else {
            ApplyHostActivity.startActivity(this);
        }
    }

    /**
     * The overlay opens on the discovery grid; typing switches it to the host search.
     */
    private void openSearch() {
        mSearchLayout.setVisibility(View.VISIBLE);
        if (mSearchController == null) {
            mSearchController = new SearchController(this, mSearchLayout, true);
        } else {
            mSearchController.showDiscovery();
        }
    }

    public void closeSearch() {
        mSearchController.hideSoftInput();
        mSearchLayout.setVisibility(View.GONE);
    }

    private void addTab(int tabId, int pageId) {
        View tab = findViewById(tabId);
        tab.setOnClickListener(this);
        mTabs.add(tab);
        mPages.add(findViewById(pageId));
    }

    /**
     * Shows the page of the clicked tab and hides the others, closing the search overlay first.
     */
    private void switchTab(View clicked) {
        if (mSearchLayout.getVisibility() == View.VISIBLE) {
            closeSearch();
        }
        for (int i = 0; i < mTabs.size(); i++) {
            boolean selected = mTabs.get(i) == clicked;
            mTabs.get(i).setSelected(selected);
            mPages.get(i).setVisibility(selected ? View.VISIBLE : View.GONE);
        }

        if (clicked.getId() == R.id.btnTabTrack && mTrackFragment == null) {
            mTrackFragment = FeedTrackFragment.newInstance(GridListFragment.MODE_LIST, null,
                    FeedTrackFragment.FETCH_TARGET_TRACKING, false);
            mTrackFragment.setShowTrackingAdBanner();
            mTrackFragment.setShowLiveFeed();
            getFragmentManager().beginTransaction().add(R.id.track_container, mTrackFragment).commit();
        } else if (clicked.getId() == R.id.btnTabDiscover && mDiscoverFragment == null) {
            // In discovery mode its cancel returns to the grid, so the page needs nothing from here.
            mDiscoverFragment = new SearchFragment();
            mDiscoverFragment.setIsDiscovery(true);
            getSupportFragmentManager().beginTransaction().add(R.id.page_discover, mDiscoverFragment).commit();
        } else if (clicked.getId() == R.id.btnTabMessage && !mMessagesReady) {
            mMessagesReady = true;
            MessageListFragment systemList = MessageListFragment.newInstance(1, MessageListFragment.TYPE_SYSTEM);
            systemList.setMessageItemClickListener(this);
            setupPager((ViewPager) findViewById(R.id.messagePager), Arrays.<Fragment>asList(
                    MessageListFragment.newInstance(1, MessageListFragment.TYPE_TRACKING),
                    MessageListFragment.newInstance(1, MessageListFragment.TYPE_MINE),
                    systemList,
                    RecommendFragment.newInstance(),
                    MessageRecommendListFragment.newInstance(1, true),
                    // true lists the receivers (RankingListFragment.fetch)
                    RankingListFragment.newInstance(true, "TODAY")),
                    R.id.btnMessageTracking, R.id.btnMessageMine, R.id.btnMessageSystem,
                    R.id.btnMessageRecommend, R.id.btnMessageGivers, R.id.btnMessageReceivers);
        }
    }

    /**
     * A system message opens its history over the messages page; the history's nav-up closes it.
     */
    @Override
    public void onMessageItemClick(Message message) {
        MessageHistoryFragment history = MessageHistoryFragment.newInstance();
        history.setMessage(message);
        history.setNavUpListener(this);
        getFragmentManager().beginTransaction().add(R.id.message_history_container, history).commit();
    }

    @Override
    public void onNavUpClick(Fragment fragment) {
        getFragmentManager().beginTransaction().remove(fragment).commit();
    }

    /**
     * The tracking feed reloads as my likes and back; the button names the list it leads to.
     */
    private void toggleMyLikes() {
        if (!mShowMyLikes && Settings.getUserData() == null) {
            return;
        }
        mShowMyLikes = !mShowMyLikes;
        TextView button = findViewById(R.id.btnMyLikes);
        if (mShowMyLikes) {
            mTrackFragment.loadMyLikeList(Settings.getUserData().getId());
            button.setText(R.string.main_track_tracking);
        } else {
            mTrackFragment.loadTrackingList(null);
            button.setText(R.string.main_track_my_likes);
        }
    }

    /**
     * Joins a pager of fragments to its row of tab views: a tap moves the pager, and a swipe
     * moves the highlight. Tab i shows fragment i.
     */
    private void setupPager(final ViewPager pager, final List<Fragment> fragments, int... tabIds) {
        final List<View> tabs = new ArrayList<>();
        for (int i = 0; i < tabIds.length; i++) {
            final int position = i;
            View tab = findViewById(tabIds[i]);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            tabs.add(tab);
        }

        pager.setAdapter(new FragmentPagerAdapter(getFragmentManager()) {
            @Override
            public int getCount() {
                return fragments.size();
            }

            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }
        });

        ViewPager.SimpleOnPageChangeListener listener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Logger.d(TAG, "onPageSelected(" + position + ")");
                for (int i = 0; i < tabs.size(); i++) {
                    tabs.get(i).setSelected(i == position);
                }
            }
        };
        pager.addOnPageChangeListener(listener);
        listener.onPageSelected(pager.getCurrentItem());
    }
}

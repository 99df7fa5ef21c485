/*
 * Drives MainActivity against the test server. Tests seed users, photos, follows, live rooms,
 * banner and version settings, launch the screen, tap views, and check the Intent started next or
 * the server's records. Helpers find rows, cells and view holders by text or type. They force a
 * measure and layout on lists so the children exist, and they skip views that are not shown so
 * hidden pages never match. Tests that change the banner or version restore them in finally
 * blocks. rest and call reach the server over HTTP directly, as another user, with the token and
 * nonce from a login.
 */
package com.tordavan.angellive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.tordavan.angellive.feeds.FeedLiveAdapter;
import com.tordavan.angellive.feeds.ui.FeedViewHolder;
import com.tordavan.angellive.model.Photo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** The main screen's feeds, banners, tracking photo feed, search, discovery and update check. */
public class MainScreenTest extends AppTest {

    /** A live row of the tracking tab opens the room with its live info; an offline host's home cell the intro. */
    @Test
    public void liveRowOpensTheRoomAndAnOfflineHostTheIntro() throws Exception {
        server.createUser("b2live", "b2pass", true);
        String offline = server.createUser("b2off", "b2pass", true);
        server.createUser("b2fan", "b2pass", false);
        server.follow("b2fan", "b2live");
        logIn("b2fan", "b2pass");
        // The room is opened as b2live, and its socket is kept through the block;
        // try-with-resources closes it at the end.
        try (Socket room = openRoom("b2live", "b2pass", "早安直播")) {
            MainActivity main = launch(MainActivity.class).get();
            main.findViewById(R.id.btnTabTrack).performClick();
            live(main, "b2live").itemView.performClick();
            Intent open = nextStarted();
            assertEquals(LiveClientActivity.class.getName(), open.getComponent().getClassName());
            // bundle_live_info is a JSON string, and its roomId must equal the room the server
            // gave b2live.
            assertEquals(server.roomOf("b2live"), new JSONObject(open.getStringExtra("bundle_live_info")).getInt("roomId"));

            // The offline host is reached from the home tab. Its cell leads to the intro with the
            // id createUser returned.
            main.findViewById(R.id.btnTabHome).performClick();
            live(main, "b2off").itemView.performClick();
            Intent intro = nextStarted();
            assertEquals(HostIntroActivity.class.getName(), intro.getComponent().getClassName());
            assertEquals(offline, intro.getStringExtra("liveMasterId"));
        }
    }

    /** The hot feed's carousel and list banners and the new feed's static banner open their links. */
    @Test
    public void adBannersOpenTheirLinksInTheBrowser() throws Exception {
        browserInstalled();
        server.createUser("b3a", "b3pass", true);
        server.createUser("b3b", "b3pass", true);
        logIn("fan", "fan12345");
        try (Socket a = openRoom("b3a", "b3pass", "一"); Socket b = openRoom("b3b", "b3pass", "二")) {
            MainActivity main = launch(MainActivity.class).get();
            // h -> true: any carousel holder will do, and the first one collected is used.
            FeedViewHolder.FeedAdCarouselViewHolder carousel = holder(main, FeedViewHolder.FeedAdCarouselViewHolder.class, h -> true);
            carousel.mCarouselView.getCurrentSlider().getView().performClick();
            // Either of the two slides may be current, so the pattern accepts both slide numbers.
            assertTrue(link(nextStarted()).matches("https://www.example.com/promo/[12]"));

            FeedViewHolder.BannerListViewHolder list = holder(main, FeedViewHolder.BannerListViewHolder.class,
                    h -> h.mRecyclerView.getChildCount() == 2);
            list.mRecyclerView.getChildAt(1).performClick();
            assertEquals("https://www.example.com/promo/6", link(nextStarted()));

            main.findViewById(R.id.btnNew).performClick();
            // On the new feed, the static banner holder counts only once getAdBanner is bound.
            holder(main, FeedViewHolder.FeedAdBannerViewHolder.class, h -> h.getAdBanner() != null).itemView.performClick();
            assertEquals("https://www.example.com/promo/3", link(nextStarted()));
        }
    }

    /** An event banner without a live show (or before its window) opens an rtmp link in the RTMP player and a web link in the browser. */
    @Test
    public void eventBannerWithoutAShowOpensItsLink() throws Exception {
        browserInstalled();
        logIn("fan", "fan12345");
        // Without a liveshowId, the event banner has no show to open and is expected to fall back
        // to its link.
        server.setLiveBanner("liveshowId", null);
        try {
            server.setLiveBanner("linkUrl", "rtmp://127.0.0.1/live/event");
            MainActivity main = launch(MainActivity.class).get();
            FeedViewHolder.ActivityBannerViewHolder banner = eventBanner(main);
            banner.image.performClick();
            Intent player = nextStarted();
            assertEquals(ActivityPlayRtmp.class.getName(), player.getComponent().getClassName());
            assertEquals("rtmp://127.0.0.1/live/event", player.getStringExtra("RTMP_URL"));

            server.setLiveBanner("linkUrl", "https://www.example.com/event");
            // The same holder is tapped again without reloading the feed, and the test expects the
            // link just set on the server.
            banner.image.performClick();
            assertEquals("https://www.example.com/event", link(nextStarted()));

            server.setLiveBanner("liveshowId", "show1");
            // liveStartAt is 86400000 ms (one day) ahead. The show id is set, but its window has
            // not begun, so the web link opens.
            server.setLiveBanner("liveStartAt", System.currentTimeMillis() + 86400000L);
            banner.image.performClick();
            assertEquals("https://www.example.com/event", link(nextStarted()));
        } finally {
            // Resets start time, show id and link for later tests, even if an assertion failed.
            server.setLiveBanner("liveStartAt", 0);
            server.setLiveBanner("liveshowId", "show1");
            server.setLiveBanner("linkUrl", "https://www.example.com/event");
        }
    }

    /** With a followed host the tracking tab lists its photos under the TRACKING banner; like, more-menu and grid. */
    @Test
    public void trackingTabShowsFollowedPhotosWithLikeMenuAndGrid() throws Exception {
        browserInstalled();
        server.createUser("b5host", "b5pass", true);
        server.createUser("b5other", "b5pass", true);
        server.createUser("b5fan", "b5pass", false);
        int photo = server.postPhoto("b5host", "山頂的雲");
        // A photo by a host b5fan does not follow, which must stay off the tracking feed.
        server.postPhoto("b5other", "不追蹤的照片");
        server.follow("b5fan", "b5host");
        logIn("b5fan", "b5pass");
        MainActivity main = launch(MainActivity.class).get();
        main.findViewById(R.id.btnTabTrack).performClick();
        View row = row(main, "山頂的雲");
        assertFalse(screenText(main).contains("不追蹤的照片"));

        ((View) row.findViewById(R.id.button_like).getParent()).performClick();
        // The click went to button_like's parent. The like counts once the server lists b5fan
        // among the photo's likers.
        waitUntil("the like", () -> server.photoLikers(photo).contains("b5fan"));
        row.findViewById(R.id.button_more).performClick();
        // btnReport is looked up inside track_container after button_more has opened the menu.
        main.findViewById(R.id.track_container).findViewById(R.id.btnReport).performClick();
        assertEquals(ReportActivity.class.getName(), nextStarted().getComponent().getClassName());

        // The tracking tab has its own carousel, and its current slide is expected to link to
        // promo 4.
        holder(main, FeedViewHolder.FeedAdCarouselViewHolder.class, h -> true)
                .mCarouselView.getCurrentSlider().getView().performClick();
        assertEquals("https://www.example.com/promo/4", link(nextStarted()));

        main.findViewById(R.id.btnTrackGrid).performClick();
        // Grid mode means a GridLayoutManager on the first RecyclerView in track_container; list
        // mode means any other manager.
        assertTrue(recycler(main.findViewById(R.id.track_container)).getLayoutManager() instanceof GridLayoutManager);
        main.findViewById(R.id.btnTrackList).performClick();
        assertFalse(recycler(main.findViewById(R.id.track_container)).getLayoutManager() instanceof GridLayoutManager);
    }

    /** Rule: a user who follows nobody gets the hosts' recommended photos instead. */
    @Test
    public void trackingTabRecommendsHostPhotosToAUserWhoFollowsNobody() {
        server.createUser("b5rec", "b5pass", true);
        server.createUser("b5new", "b5pass", false);
        // b5new follows nobody, yet this host's photo must appear in the tracking tab.
        server.postPhoto("b5rec", "推薦的畫");
        logIn("b5new", "b5pass");
        MainActivity main = launch(MainActivity.class).get();
        main.findViewById(R.id.btnTabTrack).performClick();
        row(main, "推薦的畫");
    }

    /** My likes lists the photos this user liked and leads back to the tracking feed. */
    @Test
    public void myLikesListsLikedPhotosAndLeadsBack() throws Exception {
        server.createUser("b6host", "b6pass", true);
        server.createUser("b6fan", "b6pass", false);
        int liked = server.postPhoto("b6host", "喜歡的畫");
        server.postPhoto("b6host", "沒按讚的畫");
        server.follow("b6fan", "b6host");
        // Liked through REST before logging in, so the like is already on the server when the app
        // loads.
        rest("b6fan", "b6pass", "POST", "/api/v1/photo/like/" + liked, null);
        logIn("b6fan", "b6pass");
        MainActivity main = launch(MainActivity.class).get();
        userDataOf("b6fan");
        main.findViewById(R.id.btnTabTrack).performClick();
        // The unliked photo shows in the tracking feed, which is the baseline before switching.
        row(main, "沒按讚的畫");

        TextView button = main.findViewById(R.id.btnMyLikes);
        button.performClick();
        // My likes must show the liked photo and drop the other one.
        waitUntil("my likes", () -> screenText(main).contains("喜歡的畫") && !screenText(main).contains("沒按讚的畫"));
        // While likes show, the button's label offers the way back to tracking. After returning,
        // it offers my likes again.
        assertEquals(main.getString(R.string.main_track_tracking), button.getText().toString());
        button.performClick();
        row(main, "沒按讚的畫");
        assertEquals(main.getString(R.string.main_track_my_likes), button.getText().toString());
    }

    /** Typing in the search overlay finds hosts; a row opens the intro, its toggle follows; cancel closes. */
    @Test
    public void searchFindsHostsToOpenAndFollow() {
        String hostId = server.createUser("c1star", "c1pass", true);
        server.createUser("c1fan", "c1pass", false);
        logIn("c1fan", "c1pass");
        MainActivity main = launch(MainActivity.class).get();
        main.findViewById(R.id.btnSearch).performClick();
        ((EditText) main.findViewById(R.id.edittext_search)).setText("c1st");
        // Advances the main looper's clock by 800 ms, so work posted with a delay after typing,
        // such as the search, can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        ViewGroup results = main.findViewById(R.id.search_list_view);
        waitUntil("the result", () -> results.getChildCount() == 1);

        results.getChildAt(0).performClick();
        // Tapping the row opens the host's intro, carrying the id createUser returned.
        assertEquals(hostId, nextStarted().getStringExtra("liveMasterId"));
        // The follow toggle in the same row. The server must then list c1star among c1fan's
        // follows.
        results.getChildAt(0).findViewById(R.id.button_tracking).performClick();
        waitUntil("the follow", () -> server.follows("c1fan").contains("c1star"));

        // Cancel works in two steps: the first clears the query and keeps the overlay, and the
        // second hides it.
        main.findViewById(R.id.textview_cancel_search).performClick();
        assertEquals("", ((EditText) main.findViewById(R.id.edittext_search)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.search_layout).getVisibility());
        main.findViewById(R.id.textview_cancel_search).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.search_layout).getVisibility());
    }

    /** The search overlay opens on the discovery grid of every photo; a cell opens the photo. */
    @Test
    public void discoveryGridOpensAPhoto() {
        server.createUser("c2host", "c2pass", true);
        int id = server.postPhoto("c2host", "發現的照片");
        logIn("fan", "fan12345");
        MainActivity main = launch(MainActivity.class).get();
        main.findViewById(R.id.btnSearch).performClick();
        ViewGroup grid = main.findViewById(R.id.gridView);
        waitUntil("the discovery grid", () -> grid.getChildCount() > 0);
        // The first cell must be the photo just posted, since its id is compared below.
        grid.getChildAt(0).findViewById(R.id.imageview_viewphoto).performClick();
        Intent view = nextStarted();
        assertEquals(ViewPhotoActivity.class.getName(), view.getComponent().getClassName());
        // Photo ids are strings, so the int from postPhoto is compared through String.valueOf.
        assertEquals(String.valueOf(id), ((Photo) view.getSerializableExtra("photo")).getId());
    }

    /** A newer build in the version file prompts on the main screen; a forced update closes it on cancel. */
    @Test
    public void newerForcedBuildPromptsAndCancelClosesTheScreen() {
        logIn("fan", "fan12345");
        // Version 141, forced, one above the 140 the tests restore, which the next test shows
        // prompts nobody.
        server.setVersion(141, true);
        try {
            MainActivity main = launch(MainActivity.class).get();
            AlertDialog dialog = updateDialog();
            assertTrue(texts(dialog.getWindow().getDecorView()).contains(main.getString(R.string.update_message)));
            // The negative button cancels; for a forced update the screen must then finish.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            // The wait fails if cancel leaves the screen open.
            waitUntil("the screen to close", main::isFinishing);
        } finally {
            // Back to 140 and not forced, so later launches see no prompt.
            server.setVersion(140, false);
        }
    }

    /** Rules: the same build prompts nobody; cancelling an update that is not forced keeps the screen. */
    @Test
    public void sameBuildDoesNotPromptAndAnOptionalUpdateCanBeCancelled() throws Exception {
        logIn("fan", "fan12345");
        launch(MainActivity.class);
        // A second of real time for the version check, then a waitUntil whose condition is already
        // true, before checking that no AlertDialog came up.
        Thread.sleep(1000);
        waitUntil("the check", () -> true);
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);

        server.setVersion(141, false);
        try {
            MainActivity main = launch(MainActivity.class).get();
            AlertDialog dialog = updateDialog();
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            // Cancelling an optional update closes only the dialog, and main keeps running.
            waitUntil("the dialog to close", () -> !dialog.isShowing());
            assertFalse(main.isFinishing());
        } finally {
            server.setVersion(140, false);
        }
    }

    /** A cell of the home page's hosts grid opens a live host's room with its live info. */
    @Test
    public void hostsGridCellOpensTheRoom() throws Exception {
        server.createUser("b2grid", "b2pass", true);
        logIn("fan", "fan12345");
        try (Socket room = openRoom("b2grid", "b2pass", "格子直播")) {
            MainActivity main = launch(MainActivity.class).get();
            main.findViewById(R.id.btnLiveMasters).performClick();
            // cell searches the shown lists laid out in full, so the host's cell is found wherever
            // it sits on the pager's current page.
            cell(main.findViewById(R.id.homePager), "b2grid").performClick();
            Intent open = nextStarted();
            assertEquals(LiveClientActivity.class.getName(), open.getComponent().getClassName());
            // The same live-info check as for the tracking row: roomId from the JSON extra.
            assertEquals(server.roomOf("b2grid"), new JSONObject(open.getStringExtra("bundle_live_info")).getInt("roomId"));
        }
    }

    /** To a user who follows nobody, the messages page's recommendations show the hot hosts; a toggle follows. */
    @Test
    public void recommendationsOfferHotHostsToFollow() throws Exception {
        server.createUser("b8host", "b8pass", true);
        server.createUser("b8new", "b8pass", false);
        logIn("b8new", "b8pass");
        try (Socket room = openRoom("b8host", "b8pass", "推薦直播")) {
            MainActivity main = launch(MainActivity.class).get();
            main.findViewById(R.id.btnTabMessage).performClick();
            main.findViewById(R.id.btnMessageRecommend).performClick();
            // toggleOf climbs from b8host's name text to the card that holds button_tracking.
            toggleOf(cell(main.findViewById(R.id.messagePager), "b8host"), "b8host").performClick();
            waitUntil("the follow", () -> server.follows("b8new").contains("b8host"));
        }
    }

    /** On the discovery page (SearchFragment): a grid cell opens the photo; typing lists hosts that open their intro. */
    @Test
    public void discoveryPageOpensAPhotoAndFindsHosts() {
        String hostId = server.createUser("c2page", "c2pass", true);
        int id = server.postPhoto("c2page", "發現頁的照片");
        logIn("fan", "fan12345");
        MainActivity main = launch(MainActivity.class).get();
        main.findViewById(R.id.btnTabDiscover).performClick();
        View page = main.findViewById(R.id.page_discover);
        // gridView sits inside the discover page's fragment, which may not be inflated yet, hence
        // the null check before counting cells.
        waitUntil("the discovery grid", () -> page.findViewById(R.id.gridView) != null
                && ((ViewGroup) page.findViewById(R.id.gridView)).getChildCount() > 0);
        ((ViewGroup) page.findViewById(R.id.gridView)).getChildAt(0).performClick();
        // The first cell must be this page's new photo; ids compare as strings.
        assertEquals(String.valueOf(id), ((Photo) nextStarted().getSerializableExtra("photo")).getId());

        ((EditText) page.findViewById(R.id.edittext_search)).setText("c2pag");
        // c2pag was typed into the page's own search box. The clock is advanced as in the overlay
        // search so the delayed search can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        ViewGroup results = page.findViewById(R.id.search_list_view);
        waitUntil("the result", () -> results.getChildCount() == 1);
        results.getChildAt(0).performClick();
        assertEquals(hostId, nextStarted().getStringExtra("liveMasterId"));
    }

    // ---- helpers ----

    /** The shown grid or list item holding this text, once loaded, every list laid out at full length. */
    private static View cell(View root, String text) {
        // A one-slot array lets the polling lambda return the match to this method.
        final View[] cell = new View[1];
        waitUntil("the item " + text, () -> (cell[0] = findItem(root, text)) != null);
        return cell[0];
    }

    /** The follow toggle of the cell or row in item that shows this name. */
    private static View toggleOf(View item, String name) {
        View v = textView(item, name);
        // findViewById also checks the view itself, so the climb stops at the nearest ancestor
        // holding button_tracking. The item must contain such a button, or the climb runs past the
        // top of the view tree.
        while (v.findViewById(R.id.button_tracking) == null) {
            v = (View) v.getParent();
        }
        return v.findViewById(R.id.button_tracking);
    }

    private static View textView(View v, String text) {
        // Whole-text equality on a single TextView; the first match in depth-first order wins.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = textView(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View findItem(View v, String text) {
        // Hidden views and their subtrees are skipped, so pages not on screen never match.
        if (!v.isShown()) {
            return null;
        }
        if (v instanceof AbsListView) {
            // A 480 by 8000 layout gives a grid or list room to create its items as children
            // before their texts are read.
            v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
            v.layout(0, 0, 480, 8000);
            ViewGroup list = (ViewGroup) v;
            for (int i = 0; i < list.getChildCount(); i++) {
                // Only the list's direct children count as items, so a match returns the whole
                // item, not an inner TextView.
                if (texts(list.getChildAt(i)).contains(text)) {
                    return list.getChildAt(i);
                }
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findItem(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits until the main screen has loaded this user's data (it is kept app-wide between logins). */
    static void userDataOf(String loginId) {
        // Compares server ids, not login ids: getUserData().getId() must equal the server's id for
        // loginId.
        waitUntil("the user data of " + loginId, () -> Settings.getUserData() != null
                && server.userId(loginId).equals(Settings.getUserData().getId()));
    }

    private static AlertDialog updateDialog() {
        // Ends once the newest dialog is an AlertDialog. Any AlertDialog counts.
        waitUntil("the update dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** A browser on the device, so the app's checks for an app that opens web links pass. */
    static void browserInstalled() throws Exception {
        // A browser activity registered only in Robolectric's package manager.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(browser);
        // An ACTION_VIEW filter with the DEFAULT category and the http and https schemes lets
        // web-link intents resolve to that activity.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        pm.addIntentFilterForActivity(browser, filter);
    }

    /**
     * The hot feed's event banner row. The feed shows it once the banner's window check has come
     * back before a load, so the feed is pulled to refresh after that check.
     */
    private static FeedViewHolder.ActivityBannerViewHolder eventBanner(MainActivity main) throws Exception {
        // isActivityBannerEnable is private, so it is read by reflection. It turns true once the
        // banner's window check has come back.
        Field enabled = FeedLiveAdapter.class.getDeclaredField("isActivityBannerEnable");
        enabled.setAccessible(true);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Only the HOT mode FeedLiveFragment is waited on and refreshed. Other feed fragments are
        // left alone.
        for (android.app.Fragment f : main.getFragmentManager().getFragments()) {
            if (f instanceof FeedLiveFragment && ((FeedLiveFragment) f).mFeedMode == FeedLiveFragment.FeedMode.HOT) {
                FeedLiveFragment hot = (FeedLiveFragment) f;
                waitUntil("the banner's window check", () -> {
                    try {
                        return enabled.getBoolean(hot.mAdapter);
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                });
                ((SwipeRefreshLayout.OnRefreshListener) listener.get(hot.mRefreshLayout)).onRefresh();
            }
        }
        // After the refresh, the banner holder is searched for on the shown page.
        return holder(main, FeedViewHolder.ActivityBannerViewHolder.class, h -> true);
    }

    private static String link(Intent intent) {
        // Each call also checks that the intent is a plain ACTION_VIEW, the kind a browser
        // receives.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    private static FeedViewHolder.FeedLiveViewHolder live(MainActivity main, String loginId) {
        // Holders with no live master bound are skipped before loginId is compared.
        return holder(main, FeedViewHolder.FeedLiveViewHolder.class,
                h -> h.getLiveMaster() != null && loginId.equals(h.getLiveMaster().loginId));
    }

    /** Waits for a holder of this type on the shown page, every RecyclerView laid out at full length. */
    static <T extends RecyclerView.ViewHolder> T holder(MainActivity main, Class<T> type, Predicate<T> which) {
        // found is not cleared between polls, but removeIf empties it after every poll with no
        // match, so stale holders never pile up.
        final List<T> found = new ArrayList<>();
        waitUntil("a " + type.getSimpleName(), () -> {
            collect(main.getWindow().getDecorView(), type, found);
            found.removeIf(which.negate());
            return !found.isEmpty();
        });
        // The first match in depth-first order of the view tree.
        return found.get(0);
    }

    private static <T> void collect(View v, Class<T> type, List<T> out) {
        // Views not shown, and everything under them, are skipped, so holders on other tabs are
        // ignored.
        if (!v.isShown()) {
            return;
        }
        if (v instanceof RecyclerView) {
            RecyclerView r = (RecyclerView) v;
            // A 480 by 4000 layout makes the RecyclerView bind its items as children before their
            // holders are read.
            r.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            r.layout(0, 0, 480, 4000);
            for (int i = 0; i < r.getChildCount(); i++) {
                RecyclerView.ViewHolder h = r.getChildViewHolder(r.getChildAt(i));
                if (type.isInstance(h)) {
                    out.add(type.cast(h));
                }
            }
        }
        // RecyclerViews are also descended, so holders in nested lists, such as a banner list
        // within the feed, are collected.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), type, out);
            }
        }
    }

    /** The tracking feed's row showing this caption, once loaded. */
    private static View row(MainActivity main, String caption) {
        final View[] row = new View[1];
        waitUntil("the row of " + caption, () -> {
            // track_container may not hold its RecyclerView yet, and that poll then returns false.
            RecyclerView r = recycler(main.findViewById(R.id.track_container));
            if (r == null) {
                return false;
            }
            // 20000 pixels of height, so rows far down the feed are bound too.
            r.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
            r.layout(0, 0, 480, 20000);
            for (int i = 0; i < r.getChildCount(); i++) {
                if (texts(r.getChildAt(i)).contains(caption)) {
                    row[0] = r.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        return row[0];
    }

    private static RecyclerView recycler(View v) {
        // Depth-first: returns the view itself if it is a RecyclerView, otherwise the first one
        // below it, or null.
        if (v instanceof RecyclerView) {
            return (RecyclerView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                RecyclerView r = recycler(((ViewGroup) v).getChildAt(i));
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    /** Another user's call to the stand-in server over REST, logged in with their password. */
    static Map<?, ?> rest(String loginId, String password, String method, String path, Object body) throws Exception {
        // Logs in afresh on each call, so the token and nonce belong to this user and not to the
        // app's session.
        Map<?, ?> auth = call("POST", "/api/v1/auth/login", null, null, Map.of("loginId", loginId, "password", password));
        return call(method, path, (String) auth.get("token"), (String) auth.get("nonce"), body);
    }

    private static Map<?, ?> call(String method, String path, String token, String nonce, Object body) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        http.setRequestMethod(method);
        if (token != null) {
            // The two auth headers go together, and only when a token is given; the login call
            // itself sends neither.
            http.setRequestProperty("X-Auth-Token", token);
            http.setRequestProperty("X-Auth-Nonce", nonce);
        }
        if (body != null) {
            http.setDoOutput(true);
            try (OutputStream out = http.getOutputStream()) {
                // The body is serialized with Gson, so a Map becomes a JSON object.
                out.write(new Gson().toJson(body).getBytes("UTF-8"));
            }
        }
        // Any status other than 200 fails the test, with the path as the message.
        assertEquals(path, 200, http.getResponseCode());
        // Parsed into a raw Map, in which Gson turns JSON numbers into Double.
        return new Gson().fromJson(new InputStreamReader(http.getInputStream(), "UTF-8"), Map.class);
    }
}

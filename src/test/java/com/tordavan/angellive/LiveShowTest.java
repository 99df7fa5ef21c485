/*
 * Drives the live-show screens end to end against the test server and checks both what the screens
 * show and the server's records: room members, team and guest scores, user points. Each test logs
 * in, reaches ActivityStreamActivity through tapEventBanner or openShow, acts on views, then polls
 * with waitUntil, because room joins, chat, gifts and pushes arrive asynchronously. find is the
 * depth-first search the lookups share. The lookups that read RecyclerView or ListView children
 * first force a measure and layout so the rows exist as children.
 */
package com.tordavan.angellive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tordavan.angellive.feeds.FeedLiveAdapter;
import com.tordavan.angellive.feeds.ui.FeedViewHolder;
import com.tordavan.angellive.gift.LiveShowGiftDialogFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;

/** Live shows: the hot feed's event banner, the scoreboard room, gifts to guests, the RTMP link. */
public class LiveShowTest extends AppTest {
    /**
     * Room id of the show. Every server membership check uses it, and the direct sendGift call
     * sends it as roomId.
     */
    static final int SHOW_ROOM = 90001;

    // Hot feed's event banner → the show: teams and scores, the stream plays, the room joined, chat relayed.
    @Test
    public void watchLiveShowFromHotFeedBanner() throws Exception {
        logIn("viewer", "viewer123");
        // The banner tap's intent must open ActivityStreamActivity here, or this cast fails.
        ActivityStreamActivity show = (ActivityStreamActivity) follow(tapEventBanner()).get();
        waitUntil("the show's room", () -> server.roomMembers(SHOW_ROOM).contains("viewer"));

        // The score shown for 紅隊 must equal the server's t1 score as text, so that row stands for
        // team t1.
        assertEquals(String.valueOf(server.liveShowScore("show1", "t1")), teamScore(show, "紅隊"));
        assertTrue(screenText(show).contains("藍隊"));
        waitUntil("the stream playing", () -> player(show).isPlaying());

        TextView edit = show.findViewById(R.id.msg_edit);
        edit.setText("加油！");
        show.findViewById(R.id.msg_send_btn).performClick();
        waitUntil("the chat line", () -> screenText(show).contains("@路人甲：加油！"));
    }

    // Tapping a team member → the live-show gift dialog → a rose: points taken, guest and team
    // scored, and another member's scoreboard refreshes on LIVESHOW_GIFT.
    @Test
    public void giftToGuestRefreshesEveryScoreboard() {
        // angel opens the show first and keeps that screen. The later login as viewer gives a
        // second member, whose gift angel's screen must then reflect.
        logIn("angel", "angel123");
        ActivityStreamActivity other = openShow("angel");
        logIn("viewer", "viewer123");
        ActivityStreamActivity show = openShow("viewer");
        // Values read before the gift. With the gift priced 10, t1 and g1 must each rise by 10 and
        // viewer's points fall by 10, for example 100 to 90.
        int points = server.points("viewer"), team = server.liveShowScore("show1", "t1"), guest = server.liveShowScore("show1", "g1");

        // The first head in the 紅隊 row is the receiving guest; the asserts below expect it to be
        // g1.
        teamView(show, "紅隊").findViewById(R.id.ivHeadOne).performClick();
        LiveShowGiftDialogFragment d = dialog(show, LiveShowGiftDialogFragment.class);
        tapGift(d.getView(), "10");
        d.getView().findViewById(R.id.sendGift).performClick();

        waitUntil("the points deducted", () -> server.points("viewer") == points - 10);
        assertEquals(team + 10, server.liveShowScore("show1", "t1"));
        assertEquals(guest + 10, server.liveShowScore("show1", "g1"));
        // Polled on angel's screen, not the giver's, so passing shows the change reached a member
        // who did not send it.
        waitUntil("the other member's scoreboard", () -> String.valueOf(team + 10).equals(teamScore(other, "紅隊")));
        assertEquals(String.valueOf(guest + 10), ((TextView) teamView(other, "紅隊").findViewById(R.id.tvScoreOne)).getText().toString());
        assertTrue(screenText(other).contains("@路人甲 送給 歌手小明 玫瑰"));
    }

    // Too few points: nothing is sent; no_more_points and the points store.
    @Test
    public void showGiftWithTooFewPointsOpensStore() {
        logIn("fan", "fan12345");
        ActivityStreamActivity show = openShow("fan");
        int points = server.points("fan"), team = server.liveShowScore("show1", "t2");

        teamView(show, "藍隊").findViewById(R.id.ivHeadOne).performClick();
        LiveShowGiftDialogFragment d = dialog(show, LiveShowGiftDialogFragment.class);
        // The 500 tier. The test expects fan's balance to fall short, so the store opens and
        // nothing changes on the server.
        tapGift(d.getView(), "500");
        d.getView().findViewById(R.id.sendGift).performClick();

        waitUntil("the points store", () -> fragment(show, LiveBillingIABDialogFragment.class) != null);
        assertEquals(show.getString(R.string.no_more_points), lastToast());
        assertEquals(points, server.points("fan"));
        assertEquals(team, server.liveShowScore("show1", "t2"));
    }

    // Server rule: sendGift the giver cannot pay is refused (402) and scores nothing.
    @Test
    public void serverRefusesShowGiftWithoutPoints() throws Exception {
        int team = server.liveShowScore("show1", "t1"), points = server.points("fan");
        // Goes straight to the endpoint without the app, so the refusal comes from the server's
        // own check.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/api/v2/liveshow/sendGift").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // Body built by hand as JSON. giveUserId is fan's server id, not the login id.
        c.getOutputStream().write(("{\"liveshowId\":\"show1\",\"giftId\":\"3\",\"roomId\":" + SHOW_ROOM + ",\"giveUserId\":\""
                + server.userId("fan") + "\",\"targetUserId\":\"g1\",\"teamId\":\"t1\"}").getBytes("UTF-8"));
        assertEquals(402, c.getResponseCode());
        assertEquals(team, server.liveShowScore("show1", "t1"));
        assertEquals(points, server.points("fan"));
    }

    // Kick: a controller taps a member's chat line → 踢出 → the member gets KICK_ALERT and its dialog.
    @Test
    public void controllerKicksFromChatLine() {
        server.createUser("showfan", "showfan123", false);
        logIn("angel", "angel123");
        ActivityStreamActivity director = openShow("angel");
        logIn("showfan", "showfan123");
        ActivityStreamActivity member = openShow("showfan");

        TextView edit = member.findViewById(R.id.msg_edit);
        edit.setText("哈囉");
        member.findViewById(R.id.msg_send_btn).performClick();
        ListView list = director.findViewById(R.id.msg_list);
        // One-slot array so the lambda can hand out the row it found, since locals a lambda
        // captures must be effectively final.
        final View[] row = new View[1];
        waitUntil("the member's line at the controller", () -> (row[0] = line(list, "@showfan：哈囉")) != null);
        row[0].performClick();
        // The row click shows an AlertDialog. The test takes the newest dialog and presses its
        // negative button to kick.
        androidx.appcompat.app.AlertDialog kick = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        kick.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        waitUntil("the member out", () -> !server.roomMembers(SHOW_ROOM).contains("showfan"));
        // The member's notice must be a dialog other than the kick prompt and must be showing; the
        // prompt is excluded because it may still be the latest.
        waitUntil("the kicked dialog", () -> ShadowDialog.getLatestDialog() != kick && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(member.getString(R.string.you_are_kicked)));
    }

    // An event banner linking rtmp:// → ActivityPlayRtmp plays that link.
    @Test
    public void rtmpBannerLinkPlays() {
        String link = "rtmp://live.app-host.example/event/summer";
        // With no liveshowId, the banner is expected to follow its link rather than open the show.
        server.setLiveBanner("liveshowId", null);
        server.setLiveBanner("linkUrl", link);
        try {
            logIn("viewer", "viewer123");
            Intent started = tapEventBanner();
            assertEquals(ActivityPlayRtmp.class.getName(), started.getComponent().getClassName());
            assertEquals(link, started.getStringExtra("RTMP_URL"));
            ActivityPlayRtmp player = (ActivityPlayRtmp) follow(started).get();
            waitUntil("the stream playing", () -> player(player).isPlaying());
        } finally {
            server.setLiveBanner("liveshowId", "show1");
            server.setLiveBanner("linkUrl", "https://www.example.com/event");
        }
    }

    /**
     * The main screen's hot feed: taps the event banner and returns the screen it starts. The feed
     * shows the banner only when its flag came before the feed rows, else from the next load: then
     * the test pulls to refresh, as a user would.
     */
    static Intent tapEventBanner() {
        MainActivity main = launch(MainActivity.class).get();
        View root = main.getWindow().getDecorView();
        FeedViewHolder.ActivityBannerViewHolder[] banner = new FeedViewHolder.ActivityBannerViewHolder[1];
        // Ends when the banner row is bound, or when the feed already holds more than one item
        // without it, which means the load finished with no banner.
        waitUntil("the hot feed", () -> (banner[0] = eventBanner(root)) != null || find(root, RecyclerView.class,
                v -> ((RecyclerView) v).getAdapter() instanceof FeedLiveAdapter && ((RecyclerView) v).getAdapter().getItemCount() > 1 ? v : null) != null);
        if (banner[0] == null) {
            // pick always returns null, so find visits every SwipeRefreshLayout. Only one that
            // wraps a FeedLiveAdapter list gets refreshed.
            find(root, androidx.swiperefreshlayout.widget.SwipeRefreshLayout.class, v -> {
                if (find(v, RecyclerView.class, r -> ((RecyclerView) r).getAdapter() instanceof FeedLiveAdapter ? r : null) == null) return null;
                try {
                    // mListener is private. Calling its onRefresh runs the app's refresh handler
                    // directly, with no touch events.
                    java.lang.reflect.Field f = androidx.swiperefreshlayout.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
                    f.setAccessible(true);
                    ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) f.get(v)).onRefresh();
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
                return null;
            });
            waitUntil("the event banner in the hot feed", () -> (banner[0] = eventBanner(root)) != null);
        }
        banner[0].image.performClick();
        // The intent started by the banner click, for the caller to check or follow.
        return nextStarted();
    }

    /** The show screen as the banner opens it, once this user is in its room. */
    static ActivityStreamActivity openShow(String loginId) {
        // Built directly with LIVE_SHOW_ID show1, without the feed, so any logged-in user can open
        // the show this way.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ActivityStreamActivity.class).putExtra("LIVE_SHOW_ID", "show1");
        ActivityStreamActivity a = (ActivityStreamActivity) follow(i).get();
        waitUntil(loginId + " in the show", () -> server.roomMembers(SHOW_ROOM).contains(loginId));
        // 紅隊 appearing means the teams have loaded, so team lookups after this find a row.
        waitUntil("the teams", () -> screenText(a).contains("紅隊"));
        return a;
    }

    /** The dialog fragment of this type once its view exists. */
    static <D extends androidx.fragment.app.Fragment> D dialog(androidx.fragment.app.FragmentActivity a, Class<D> type) {
        final Object[] d = new Object[1];
        // Needs both the fragment and its view, because callers search the view right away.
        waitUntil(type.getSimpleName(), () -> (d[0] = fragment(a, type)) != null && type.cast(d[0]).getView() != null);
        return type.cast(d[0]);
    }

    /** Taps the gift priced so once loaded, waits for it to be chosen and returns its cell. */
    static View tapGift(View root, String price) {
        final View[] cell = new View[1];
        waitUntil("the gift priced " + price, () -> (cell[0] = find(root, RecyclerView.class, r -> cellOf((RecyclerView) r, price))) != null);
        cell[0].findViewById(R.id.layout).performClick();
        // focus_bg turning visible marks the cell as the chosen gift.
        waitUntil("the gift chosen", () -> cell[0].findViewById(R.id.focus_bg).getVisibility() == View.VISIBLE);
        return cell[0];
    }

    private static View cellOf(RecyclerView r, String price) {
        // A fixed 1000 by 400 layout makes the RecyclerView create its cells as children. Cells
        // outside that area are not found.
        r.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        r.layout(0, 0, 1000, 400);
        for (int i = 0; i < r.getChildCount(); i++) {
            TextView t = r.getChildAt(i).findViewById(R.id.gift_point_text);
            if (t != null && price.equals(t.getText().toString())) return r.getChildAt(i);
        }
        return null;
    }

    /**
     * Matches tvTeamName exactly and returns null when no team has this name. teamScore uses the
     * result directly, so callers must pass a name that exists.
     */
    static View teamView(ActivityStreamActivity a, String name) {
        ViewGroup teams = a.findViewById(R.id.llTeamContainer);
        for (int i = 0; i < teams.getChildCount(); i++) {
            if (name.equals(((TextView) teams.getChildAt(i).findViewById(R.id.tvTeamName)).getText().toString())) return teams.getChildAt(i);
        }
        return null;
    }

    static String teamScore(ActivityStreamActivity a, String name) {
        return ((TextView) teamView(a, name).findViewById(R.id.tvTeamScore)).getText().toString();
    }

    /** The chat row whose text contains this, laid out as the list shows it. */
    static View line(ListView list, String text) {
        // A ListView creates rows only for the space it has, so 2000 pixels of height lets many
        // chat lines become children.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).toString().contains(text)) return list.getChildAt(i);
        }
        return null;
    }

    /** The screen's player (the libVLC stand-in), read from its field. */
    static org.videolan.libvlc.MediaPlayer player(android.app.Activity a) {
        try {
            // getDeclaredField looks only at the runtime class itself, so mMediaPlayer must be
            // declared there, not inherited.
            java.lang.reflect.Field f = a.getClass().getDeclaredField("mMediaPlayer");
            f.setAccessible(true);
            return (org.videolan.libvlc.MediaPlayer) f.get(a);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static FeedViewHolder.ActivityBannerViewHolder eventBanner(View root) {
        View holder = find(root, RecyclerView.class, v -> {
            RecyclerView r = (RecyclerView) v;
            if (!(r.getAdapter() instanceof FeedLiveAdapter)) return null;
            // A forced layout makes the feed's visible rows exist as children. Only rows within
            // 2000 pixels are checked.
            r.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            r.layout(0, 0, 480, 2000);
            for (int i = 0; i < r.getChildCount(); i++) {
                if (r.getChildViewHolder(r.getChildAt(i)) instanceof FeedViewHolder.ActivityBannerViewHolder) return r.getChildAt(i);
            }
            return null;
        });
        // The matched child's parent is the feed RecyclerView, which maps the child back to its
        // view holder.
        return holder == null ? null : (FeedViewHolder.ActivityBannerViewHolder) ((RecyclerView) holder.getParent()).getChildViewHolder(holder);
    }

    /** Depth-first: the first non-null answer of pick for a view of this type. */
    static View find(View v, Class<?> type, java.util.function.Function<View, View> pick) {
        // A matching view whose pick returns null does not end the search; its children are still
        // searched.
        if (type.isInstance(v)) {
            View hit = pick.apply(v);
            if (hit != null) return hit;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hit = find(((ViewGroup) v).getChildAt(i), type, pick);
                if (hit != null) return hit;
            }
        }
        return null;
    }
}

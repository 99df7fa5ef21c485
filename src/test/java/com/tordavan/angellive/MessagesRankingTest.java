/*
 * Robolectric tests that fill a test server with users, follows, photos and past live sessions,
 * then drive MainActivity's messages page and the ranking screen. They check the intents that taps
 * start and the follows the server records. Each test makes its own users, logs in, opens a screen
 * and uses waitUntil to wait for lists that load later. row, find and rankRow measure and lay out
 * lists at a fixed size so their rows exist to be searched. childWith reads rows as they are laid
 * out now, without a new layout pass.
 */
package com.tordavan.angellive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tordavan.angellive.model.Photo;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.net.Socket;
import java.util.Map;

/** The messages page's inboxes and a system message's history, and the leaderboards. */
public class MessagesRankingTest extends AppTest {

    /** A follow, a like and a comment reach the host's MINE inbox; each row opens what it tells of. */
    @Test
    public void mineInboxShowsFollowLikeAndCommentAndRoutesTaps() throws Exception {
        server.createUser("k1host", "k1pass", true);
        String fanId = server.createUser("k1fan", "k1pass", false);
        int photo = server.postPhoto("k1host", "湖邊");
        server.follow("k1fan", "k1host");
        // The like and the comment are sent as the fan over the REST API. Together with the
        // follow, they make the three inbox entries whose taps are checked below.
        MainScreenTest.rest("k1fan", "k1pass", "POST", "/api/v1/photo/like/" + photo, null);
        MainScreenTest.rest("k1fan", "k1pass", "POST", "/api/v1/photo/comment/" + photo + "/create", Map.of("comment", "好美"));
        logIn("k1host", "k1pass");
        MainActivity main = messages();
        main.findViewById(R.id.btnMessageMine).performClick();

        row(main, "k1fan 開始追蹤你了").performClick();
        // The follow row's tap starts a screen whose intent carries the follower's id under
        // liveMasterId.
        assertEquals(fanId, nextStarted().getStringExtra("liveMasterId"));
        row(main, "k1fan 喜歡你的照片").performClick();
        Intent view = nextStarted();
        assertEquals(ViewPhotoActivity.class.getName(), view.getComponent().getClassName());
        // The Photo extra holds its id as a string, so the int from postPhoto is compared through
        // String.valueOf.
        assertEquals(String.valueOf(photo), ((Photo) view.getSerializableExtra("photo")).getId());
        row(main, "k1fan 留言：好美").performClick();
        assertEquals(CommentActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** Rules: an empty tracking inbox offers going live; a followed host going live fills it. */
    @Test
    public void emptyTrackingInboxOffersGoingLiveUntilAFollowedHostGoesLive() throws Exception {
        String hostId = server.createUser("k1star", "k1pass", true);
        server.createUser("k1new", "k1pass", false);
        logIn("k1new", "k1pass");
        MainActivity main = messages();
        MainScreenTest.userDataOf("k1new");
        // The empty inbox appears only after its list has loaded, so the add button is waited for
        // rather than tapped at once.
        waitUntil("the empty inbox", () -> main.findViewById(R.id.btnAdd).isShown());
        main.findViewById(R.id.btnAdd).performClick();
        assertEquals(ApplyHostActivity.class.getName(), nextStarted().getComponent().getClassName());

        server.follow("k1new", "k1star");
        // The room socket stays open through the try block, so the host is live while a fresh
        // messages page loads the tracking inbox.
        try (Socket room = openRoom("k1star", "k1pass", "夜景")) {
            MainActivity again = messages();
            row(again, "k1star 開始直播了：夜景").performClick();
            assertEquals(hostId, nextStarted().getStringExtra("liveMasterId"));
        }
    }

    /** A system message opens its history over the messages page; nav-up closes it. */
    @Test
    public void systemMessageOpensItsHistoryAndNavUpCloses() {
        logIn("fan", "fan12345");
        MainActivity main = messages();
        main.findViewById(R.id.btnMessageSystem).performClick();
        row(main, "歡迎加入天使直播").performClick();

        // The history is added as a child of this container over the messages page. One child
        // means it is open; none means it has closed.
        ViewGroup history = main.findViewById(R.id.message_history_container);
        waitUntil("the history", () -> history.getChildCount() == 1);
        assertTrue(texts(history).contains("SYSTEM"));
        // The history's list fills in after its SYSTEM header, so its text gets a separate wait.
        waitUntil("the history's list", () -> String.join("|", texts(history)).contains("歡迎加入天使直播"));
        history.findViewById(R.id.nav_up_btn).performClick();
        waitUntil("the history to close", () -> history.getChildCount() == 0);
    }

    /** The ranking entry lists receivers, givers and live time from the gifts and rooms the server kept. */
    @Test
    public void leaderboardsRankReceiversGiversAndLiveTime() throws Exception {
        String hostId = server.createUser("j1host", "j1pass", true);
        server.createUser("j1fan", "j1pass", false);
        // The values checked later come from this call: 3 is the gift number on the host's row,
        // and 90 is shown as the live time " 1小時30分".
        server.pastLive("j1host", 90, 0, "viewer", "1", 3);
        logIn("j1fan", "j1pass");
        MainActivity main = launch(MainActivity.class).get();
        main.findViewById(R.id.btnRanking).performClick();
        // follow runs the activity from the started intent. The cast holds because the ranking
        // button starts RankingListActivity.
        RankingListActivity ranking = (RankingListActivity) follow(nextStarted()).get();

        View host = rankRow(ranking, "j1host");
        assertEquals("3", ((TextView) host.findViewById(R.id.textGiftNumber)).getText().toString());
        host.findViewById(R.id.avatar).performClick();
        assertEquals(hostId, nextStarted().getStringExtra("liveMasterId"));
        host.findViewById(R.id.button_tracking).performClick();
        waitUntil("the follow", () -> server.follows("j1fan").contains("j1host"));
        // The follow's answer is let through before the second tap, so that tap acts on the
        // followed state and is checked as an unfollow.
        letCallsAnswer();
        host.findViewById(R.id.button_tracking).performClick();
        waitUntil("the unfollow", () -> !server.follows("j1fan").contains("j1host"));

        ranking.findViewById(R.id.rank_give).performClick();
        // The assertion here is rankRow's own wait: it passes only if the giver from pastLive
        // shows in the givers tab.
        rankRow(ranking, "路人甲");
        ranking.findViewById(R.id.rank_time).performClick();
        // texts gives one string per view, so the live time must equal a whole view's text,
        // leading space included.
        assertTrue(texts(rankRow(ranking, "j1host")).contains(" 1小時30分"));
    }

    /** Rules: today's gifts are not in last month's list; the sing category has no list of its own. */
    @Test
    public void lastMonthLeavesOutTodayAndSingListsNobody() {
        server.createUser("j1past", "j1pass", true);
        // One past session today gives j1past gifts. They count in the current list, and the test
        // checks they are left out of last month's.
        server.pastLive("j1past", 10, 0, "viewer", "1", 2);
        logIn("fan", "fan12345");
        launch(MainActivity.class).get().findViewById(R.id.btnRanking).performClick();
        RankingListActivity ranking = (RankingListActivity) follow(nextStarted()).get();
        rankRow(ranking, "j1past");

        ranking.findViewById(R.id.tab_lastmonth).performClick();
        // A tab switch shows a dialog while loading, so the new list is ready once the latest
        // dialog is no longer showing.
        waitUntil("last month's list", () -> !ShadowDialog.getLatestDialog().isShowing());
        RecyclerView list = ranking.findViewById(R.id.rv_ranking);
        // The RecyclerView gets no layout from the test on its own, so it is measured and laid out
        // by hand. The tall height keeps rows from falling off screen before their texts are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 8000);
        assertFalse(texts(list).contains("j1past"));

        ranking.findViewById(R.id.rank_sing).performClick();
        waitUntil("the sing category", () -> !ShadowDialog.getLatestDialog().isShowing());
        // The sing category is checked by adapter count, because an empty list has no rows whose
        // texts could be read.
        assertEquals(0, list.getAdapter().getItemCount());
    }

    /** The messages page lists today's givers and receivers; each row's toggle follows. */
    @Test
    public void todaysGiversAndReceiversTabsListAndFollow() {
        server.createUser("j2host", "j2pass", true);
        server.createUser("j2fan", "j2pass", false);
        server.pastLive("j2host", 30, 0, "viewer", "1", 2);
        logIn("j2fan", "j2pass");
        MainActivity main = messages();
        main.findViewById(R.id.btnMessageGivers).performClick();
        // Laid out as the screen lays it out before the tap: a later layout at another size would
        // bind the row again while its toggle's listener is on (MessageRecommendListFragment.getListView).
        ListView givers = (ListView) row(main, "路人甲").getParent();
        // requestLayout, then a wait for it to clear, lets the list take the screen's own layout
        // pass before the toggle is tapped.
        givers.requestLayout();
        waitUntil("the screen's layout", () -> !givers.isLayoutRequested());
        // childWith is used here instead of row, because find would lay the list out again at 480
        // by 4000 and bind the row anew.
        childWith(givers, "路人甲").findViewById(R.id.button_tracking).performClick();
        // Following the 路人甲 row adds "viewer", the giver named in pastLive, to j2fan's follows.
        waitUntil("the giver's follow", () -> server.follows("j2fan").contains("viewer"));

        main.findViewById(R.id.btnMessageReceivers).performClick();
        View host = row(main, "j2host");
        // The 2 is the gift count passed to pastLive above.
        assertEquals("2", ((TextView) host.findViewById(R.id.textGiftNumber)).getText().toString());
        host.findViewById(R.id.button_tracking).performClick();
        waitUntil("the receiver's follow", () -> server.follows("j2fan").contains("j2host"));
    }

    // ---- helpers ----

    /** The main screen on its messages page. */
    private static MainActivity messages() {
        MainActivity main = launch(MainActivity.class).get();
        main.findViewById(R.id.btnTabMessage).performClick();
        return main;
    }

    /** The shown message row holding this text, once its list has loaded. */
    private static View row(MainActivity main, String text) {
        // A one-slot array lets the lambda hand back the found view, since a lambda can only read
        // effectively final locals.
        final View[] row = new View[1];
        // The search starts at the messages page and is retried until a matching shown row exists,
        // which covers lists that load later.
        waitUntil("the message " + text, () -> (row[0] = find(main.findViewById(R.id.page_messages), text)) != null);
        return row[0];
    }

    /**
     * Depth-first search for the first shown view whose text matches. Hidden views and everything
     * under them are skipped, so rows on other tabs don't match. A ListView is laid out first so
     * its children exist, and a whole row is returned rather than an inner TextView. If no row
     * matches, its children are still searched as a ViewGroup.
     */
    private static View find(View v, String text) {
        if (!v.isShown()) {
            return null;
        }
        if (v instanceof ListView) {
            ListView list = (ListView) v;
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 4000);
            for (int i = 0; i < list.getChildCount(); i++) {
                // The | separator keeps a match from spanning two views, so the text must sit
                // inside one view's string.
                if (String.join("|", texts(list.getChildAt(i))).contains(text)) {
                    return list.getChildAt(i);
                }
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The list's child showing this text, as the list is laid out now. */
    private static View childWith(ListView list, String text) {
        // No measure or layout is done here, so only the current children are searched; returns
        // null when none holds the text.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (String.join("|", texts(list.getChildAt(i))).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The leaderboard row of this nickname, once the list has loaded. */
    private static View rankRow(Activity ranking, String nickname) {
        RecyclerView list = ranking.findViewById(R.id.rv_ranking);
        final View[] row = new View[1];
        // Measure and layout run on every try, so rows bound after the data arrives are created. A
        // row matches only when one of its views' texts equals the nickname exactly.
        waitUntil("the ranking of " + nickname, () -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 8000);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (texts(list.getChildAt(i)).contains(nickname)) {
                    row[0] = list.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        return row[0];
    }
}

/*
 * Checks the main screen's HOT and NEW feeds against rooms opened from raw sockets. A room opened
 * before launch must appear in both feeds, and every NEW cell must open LiveClientActivity. A
 * second room must appear after a pull-to-refresh. Closing the sockets ends both rooms, which the
 * final wait on the server confirms.
 */
package com.tordavan.angellive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;

import java.lang.reflect.Field;
import java.net.Socket;

/** The main screen opens on the hot and new live feeds with the rooms hosts have open. */
public class HomeFeedTest extends AppTest {

    @Test
    public void hotAndNewFeedsListOpenRoomsAndRefresh() throws Exception {
        logIn("fan", "fan12345");
        // try-with-resources closes the socket, and with it the room, even when an assertion
        // fails.
        try (Socket angel = openRoom("angel", "angel123", "晚安直播")) {
            MainActivity main = launch(MainActivity.class).get();
            // The feeds load in the background, so the test waits until both fragments show
            // angel's display name.
            waitUntil("the feeds", () -> feed(main, FeedLiveFragment.FeedMode.NEW) != null
                    && texts(feed(main, FeedLiveFragment.FeedMode.HOT).getView()).contains("小天使")
                    && texts(feed(main, FeedLiveFragment.FeedMode.NEW).getView()).contains("小天使"));
            View newFeed = feed(main, FeedLiveFragment.FeedMode.NEW).getView();
            assertFalse(texts(newFeed).contains("露娜"));
            // One host live, the NEW ad at offset 2: every cell is a host's and opens its room.
            RecyclerView list = newFeed.findViewById(R.id.recycler_view);
            // Each visible cell is tapped in turn; nextStarted takes one started intent per tap,
            // so a cell that started nothing times out.
            for (int i = 0; i < list.getChildCount(); i++) {
                list.getChildAt(i).performClick();
                assertEquals(LiveClientActivity.class.getName(), nextStarted().getComponent().getClassName());
            }

            try (Socket luna = openRoom("luna", "luna1234", "畫畫時間")) {
                // pull calls the refresh listener directly instead of simulating a drag.
                pull((SwipeRefreshLayout) newFeed.findViewById(R.id.swipe_refresh));
                waitUntil("the refreshed feed", () -> texts(newFeed).contains("露娜"));
            }
        }
        waitUntil("the rooms to close", () -> server.openRooms().isEmpty());
    }

    /**
     * Searches the framework fragment manager for the feed of this mode that already has a view;
     * it returns null until that feed is created.
     */
    private static FeedLiveFragment feed(MainActivity main, FeedLiveFragment.FeedMode mode) {
        for (android.app.Fragment f : main.getFragmentManager().getFragments()) {
            if (f instanceof FeedLiveFragment && ((FeedLiveFragment) f).mFeedMode == mode && f.getView() != null) {
                return (FeedLiveFragment) f;
            }
        }
        return null;
    }

    /** A pull on the list, as the user's swipe ends in SwipeRefreshLayout. */
    private static void pull(SwipeRefreshLayout layout) throws Exception {
        // Reflection reads SwipeRefreshLayout's private listener field; calling onRefresh is what
        // a finished swipe triggers, without any touch events.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }
}

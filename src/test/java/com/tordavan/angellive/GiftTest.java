/*
 * Drives the gift flows end to end against the local test server, with the app on one side of a
 * live room and raw socket peers on the other. A room is opened first, either by a peer or by the
 * app through hostRoom. The app is then logged in, and the test acts through the real dialogs.
 * Each test checks the server's ledgers (points, receivedPoints) and what the screens show. Peers
 * made through peer are listed and closed after every test. rest and post make REST calls as
 * another device, using the token and nonce from the login reply. layOut and tab make RecyclerView
 * rows and the gift dialog's category tabs usable under Robolectric.
 */
package com.tordavan.angellive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tordavan.angellive.gift.GiftCollectionFragment;
import com.tordavan.angellive.gift.GiftReplyDialogFragment;
import com.tordavan.angellive.gift.GiftSummaryDialogFragment;
import com.tordavan.angellive.gift.NewGiftDialogFragment;
import com.tordavan.angellive.ui.GiftRankDialog;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** Gifts: the app is the viewer or the host, a raw socket client the other side. */
public class GiftTest extends AppTest {
    /**
     * Every peer this test opened through peer, in order; closePeers walks the list.
     */
    private final List<WatchLiveTest.Peer> peers = new ArrayList<>();

    /**
     * JUnit runs this after each test even when it fails, so no peer connection outlives its test.
     */
    @After
    public void closePeers() {
        for (WatchLiveTest.Peer p : peers) p.close();
    }

    /**
     * Use this rather than constructing a Peer directly, so the connection is recorded and closed
     * after the test.
     */
    WatchLiveTest.Peer peer(String loginId, String password) {
        WatchLiveTest.Peer p = new WatchLiveTest.Peer(server, loginId, password);
        peers.add(p);
        return p;
    }

    // The room's gift button → the gift dialog → a rose → GIFT: points taken, host credited, room told.
    @Test
    public void sendGiftInRoom() {
        // The host peer's room must be open before the app looks for it, because openFromFeed
        // opens the room by the host's user id.
        WatchLiveTest.Peer host = peer("angel", "angel123");
        host.openRoom("送禮測試");
        logIn("viewer", "viewer123");
        // Both balances are read after login and before any gift, so the later checks are exact
        // deltas: a 10-point gift must lower the viewer by 10 and raise angel's received total by
        // 10.
        int points = server.points("viewer"), received = server.receivedPoints("angel");
        LiveClientActivity a = WatchLiveTest.openFromFeed(host.userId).get();
        LiveClientFragment f = WatchLiveTest.joined(a);

        f.getView().findViewById(R.id.live_gift_btn).performClick();
        NewGiftDialogFragment d = LiveShowTest.dialog(a, NewGiftDialogFragment.class);
        // tab waits until the gifts are loaded and the category exists; the gift labelled "10" is
        // the one whose price the deduction below checks.
        tab(d.getView(), "熱門");
        LiveShowTest.tapGift(d.getView(), "10");
        d.getView().findViewById(R.id.send_gift).performClick();

        // await blocks until the host peer receives a GIFT event; its giftName shows that the
        // server resolved the gift picked in the dialog.
        assertEquals("玫瑰", host.await("GIFT").get("giftName"));
        // This is polled rather than asserted once, so the check does not depend on whether the
        // ledger changes before or after the event reaches the host.
        waitUntil("the points deducted", () -> server.points("viewer") == points - 10);
        // The line in the app's own message list shows that the room's broadcast came back to the
        // sender as well.
        waitUntil("the chat line", () -> LiveShowTest.line(f.mMsgListView, "路人甲 送給 小天使 玫瑰 x1") != null);
        // Once the deduction has been seen, the credit to the host is asserted directly.
        assertEquals(received + 10, server.receivedPoints("angel"));
    }

    // Combo: a multiple gift (hearts x10) → GIFT_PRESEND at once (points only checked), the countdown
    // → GIFT with the total (points taken).
    @Test
    public void comboGiftSendsPresendThenTotal() {
        WatchLiveTest.Peer host = peer("angel", "angel123");
        host.openRoom("連送測試");
        logIn("viewer", "viewer123");
        int points = server.points("viewer");
        LiveClientActivity a = WatchLiveTest.openFromFeed(host.userId).get();
        LiveClientFragment f = WatchLiveTest.joined(a);

        f.getView().findViewById(R.id.live_gift_btn).performClick();
        NewGiftDialogFragment d = LiveShowTest.dialog(a, NewGiftDialogFragment.class);
        tab(d.getView(), "熱門");
        // tapGift selects the 1-point gift and returns its cell, so the same cell can be tapped
        // again to raise its multiple.
        View heart = LiveShowTest.tapGift(d.getView(), "1");
        // A further tap on the selected cell raises its count; the wait below holds until the
        // label reads x10, rather than assuming how many steps one tap adds.
        heart.findViewById(R.id.layout).performClick();
        waitUntil("x10", () -> "x10".equals(((TextView) heart.findViewById(R.id.count)).getText().toString()));
        d.getView().findViewById(R.id.send_gift).performClick();

        // Gson parses JSON numbers in a raw Map as Double, hence 10.0 rather than 10.
        assertEquals(10.0, host.await("GIFT_PRESEND").get("count"));
        // GIFT_PRESEND only checks the balance; nothing is taken until the final GIFT.
        assertEquals(points, server.points("viewer"));
        // The combo countdown ring appears after the first send.
        waitUntil("the countdown", () -> f.giftFullAutoView.getVisibility() == View.VISIBLE);
        // Tapping the ring again adds to the combo; only the countdown that replaced the first sends.
        android.graphics.drawable.Drawable first = f.giftFullAutoBg.getDrawable();
        // A tap on the ring adds another 10 to the combo, so the second presend carries the
        // running total of 20.
        f.giftFullAutoBg.performClick();
        assertEquals(20.0, host.await("GIFT_PRESEND").get("count"));
        // A new drawable on the ring means the countdown was restarted. idleFor then moves the
        // main looper's clock 2 s forward, so that countdown finishes without a real wait.
        waitUntil("the new countdown", () -> f.giftFullAutoBg.getDrawable() != first);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        // One GIFT carries the whole combo: 20 hearts at 1 point each, which is the 20 points the
        // next wait expects.
        assertEquals(20.0, host.await("GIFT").get("count"));
        waitUntil("the points deducted", () -> server.points("viewer") == points - 20);
    }

    // Too few points: the dialog sends nothing, says no_more_points and opens the points store.
    @Test
    public void tooFewPointsOpensStore() {
        WatchLiveTest.Peer host = peer("angel", "angel123");
        host.openRoom("點數不足");
        // This test relies on fan holding fewer points than the 500-point gift picked below.
        logIn("fan", "fan12345");
        int points = server.points("fan");
        LiveClientActivity a = WatchLiveTest.openFromFeed(host.userId).get();
        LiveClientFragment f = WatchLiveTest.joined(a);

        f.getView().findViewById(R.id.live_gift_btn).performClick();
        NewGiftDialogFragment d = LiveShowTest.dialog(a, NewGiftDialogFragment.class);
        tab(d.getView(), "熱門");
        LiveShowTest.tapGift(d.getView(), "500");
        d.getView().findViewById(R.id.send_gift).performClick();

        // dialog waits for the points store dialog to be shown; then the toast and the unchanged
        // balance prove that nothing was sent.
        LiveShowTest.dialog(a, LiveBillingIABDialogFragment.class);
        assertEquals(a.getString(R.string.no_more_points), lastToast());
        assertEquals(points, server.points("fan"));
    }

    // Server rule: a GIFT the sender cannot pay is refused with RESPONSE error; nothing is taken or credited.
    @Test
    public void serverRefusesGiftWithoutPoints() {
        WatchLiveTest.Peer host = peer("angel", "angel123");
        int roomId = host.openRoom("拒絕送禮");
        WatchLiveTest.Peer fan = peer("fan", "fan12345");
        // The raw peer joins by room id and waits for ROOM_IN, so its GIFT is sent as a member of
        // the room.
        fan.send("IN_ROOM", WatchLiveTest.map("roomId", roomId));
        fan.await("ROOM_IN");
        int points = server.points("fan"), received = server.receivedPoints("angel");
        // Gift 3, once, from a user who cannot pay for it.
        fan.send("GIFT", WatchLiveTest.map("giftId", "3", "userId", host.userId, "count", 1));
        java.util.Map<String, Object> r = fan.await("RESPONSE");
        assertEquals("點數不足", r.get("error"));
        // The refusal carries the request id as the hash of the action name; Gson turns it into a
        // Double, hence the cast.
        assertEquals((double) "GIFT".hashCode(), r.get("requestId"));
        assertEquals(points, server.points("fan"));
        assertEquals(received, server.receivedPoints("angel"));
    }

    // A viewer's gifts reach the host → the host's gift_collection panel lists them.
    @Test
    public void hostSeesReceivedGifts() {
        // Here the app is the host angel, and the peer is the viewer.
        LiveHostFragment host = hostRoom();
        WatchLiveTest.Peer fan = peer("viewer", "viewer123");
        fan.send("IN_ROOM", WatchLiveTest.map("roomId", host.mRoomId));
        fan.await("ROOM_IN");
        // Three of gift 2 at 10 points each: 3 × 10 = 30, the "30點" the collection row shows
        // below.
        fan.send("GIFT", WatchLiveTest.map("giftId", "2", "userId", server.userId("angel"), "count", 3));
        // The host fragment records the gift in giftDataList when the event arrives; the panel is
        // opened only after that.
        waitUntil("the gift at the host", () -> host.giftDataList.size() == 1);

        host.getView().findViewById(R.id.gift_collection).performClick();
        GiftCollectionFragment panel = LiveShowTest.dialog(host.getActivity(), GiftCollectionFragment.class);
        RecyclerView list = panel.getView().findViewById(R.id.recycler_view);
        // A RecyclerView creates its rows only in a layout pass, so the list is measured and laid
        // out by hand before its children are read.
        layOut(list);
        assertEquals(1, list.getChildCount());
        // texts returns the row's visible texts in screen order: sender, gift name, points.
        assertEquals("[路人甲, 玫瑰, 30點]", texts(list.getChildAt(0)).toString());
    }

    // The host taps a viewer's chat line → the reply dialog → a gift GIFTs back to that viewer.
    @Test
    public void hostRepliesGiftFromMessage() {
        LiveHostFragment host = hostRoom();
        WatchLiveTest.Peer fan = peer("viewer", "viewer123");
        fan.send("IN_ROOM", WatchLiveTest.map("roomId", host.mRoomId));
        fan.await("ROOM_IN");
        fan.send("MESSAGE", WatchLiveTest.map("content", "主播好"));
        // mReplyGiftList is keyed by the message's row in the chat list, and gets one entry for
        // the viewer's line.
        waitUntil("the message at the host", () -> host.mReplyGiftList.size() == 1);
        int hostPoints = server.points("angel"), fanReceived = server.receivedPoints("viewer");

        // keyAt(0) is that row position; it is passed as both position and id, the way a tap on
        // the list would report it.
        int row = host.mReplyGiftList.keyAt(0);
        host.mMsgListView.performItemClick(null, row, row);
        GiftReplyDialogFragment reply = LiveShowTest.dialog(host.getActivity(), GiftReplyDialogFragment.class);
        assertEquals("回禮給 @路人甲", ((TextView) reply.getView().findViewById(R.id.title_text)).getText().toString());
        ViewGroup gifts = reply.getView().findViewById(R.id.gift_container);
        waitUntil("the reply gifts", () -> gifts.getChildCount() > 0);
        // The first reply gift costs 1 point: the host drops by 1 and the viewer's received total
        // rises by 1.
        gifts.getChildAt(0).performClick();

        java.util.Map<String, Object> ev = fan.await("GIFT");
        // targetUserId shows that the gift went back to the viewer who wrote the message.
        assertEquals(fan.userId, ev.get("targetUserId"));
        assertEquals(hostPoints - 1, server.points("angel"));
        assertEquals(fanReceived + 1, server.receivedPoints("viewer"));
    }

    // The personal menu's gifts row → GiftListActivity: today's senders, then the titles page.
    @Test
    public void myReceivedGiftsAndTitles() throws Exception {
        // A fresh user, so its received lists hold only what the next two calls add.
        server.createUser("gifted", "gifted123", true);
        // A past broadcast for gifted, with gifts from viewer; today's senders row below shows 20
        // for it.
        server.pastLive("gifted", 30, 0, "viewer", "2", 2);
        // viewer pays avatar 1 for gifted over REST, as another device would; the titles page then
        // lists viewer with 300.
        rest("viewer", "viewer123", "/api/v1/avatar/pay", WatchLiveTest.map("avatarId", 1, "masterId", server.userId("gifted")));

        MainActivity main = PersonalTest.personalPage("gifted", "gifted123");
        // menuRow taps the personal menu's first row, the gifts row, and follows the activity it
        // starts.
        GiftListActivity a = PersonalTest.<GiftListActivity>menuRow(main, 0).get();
        RecyclerView gifts = a.findViewById(R.id.rv_gift_received);
        waitUntil("today's senders", () -> gifts.getAdapter().getItemCount() == 1);
        layOut(gifts);
        assertEquals("[路人甲, viewer, 20]", texts(gifts.getChildAt(0)).toString());

        // cateTitle switches the screen to its titles page, which loads a separate list.
        a.findViewById(R.id.cateTitle).performClick();
        RecyclerView titles = a.findViewById(R.id.rv_title_received);
        waitUntil("the titles", () -> titles.getAdapter().getItemCount() == 1);
        layOut(titles);
        assertEquals("[路人甲, 300]", texts(titles.getChildAt(0)).toString());
    }

    // Nothing in the first commit opens these two (README); opened in a room they rank its senders.
    @Test
    public void roomGiftRankings() {
        WatchLiveTest.Peer host = peer("angel", "angel123");
        int roomId = host.openRoom("排行測試");
        // A new user with 100 points sends gift 2 twice (2 × 10 = 20), the figure each ranking
        // below must show.
        server.createUser("ranker", "ranker123", false);
        server.givePoints("ranker", 100);
        WatchLiveTest.Peer ranker = peer("ranker", "ranker123");
        ranker.send("IN_ROOM", WatchLiveTest.map("roomId", roomId));
        ranker.await("ROOM_IN");
        ranker.send("GIFT", WatchLiveTest.map("giftId", "2", "userId", host.userId, "count", 2));
        // Waiting for ranker's own GIFT echo means the gift is on record before the app opens the
        // room.
        ranker.await("GIFT");
        logIn("viewer", "viewer123");
        LiveClientActivity a = WatchLiveTest.openFromFeed(host.userId).get();
        LiveClientFragment f = WatchLiveTest.joined(a);

        // The summary dialog is built and shown by hand, with the room's info under the
        // "bundle_roominfo" key.
        GiftSummaryDialogFragment summary = new GiftSummaryDialogFragment();
        android.os.Bundle args = new android.os.Bundle();
        args.putParcelable("bundle_roominfo", f.mRoomInfo);
        summary.setArguments(args);
        com.tordavan.angellive.utils.UiUtils.showSingleDialogFrag(a.getSupportFragmentManager(), summary);
        android.widget.ListView ranking = LiveShowTest.dialog(a, GiftSummaryDialogFragment.class).getView().findViewById(R.id.ranking_list);
        waitUntil("the room ranking", () -> ranking.getCount() == 1);
        // The adapter builds row 0 directly, so the check does not depend on the ListView having
        // laid out its children.
        assertTrue(texts(ranking.getAdapter().getView(0, null, ranking)).containsAll(java.util.Arrays.asList("ranker", "20")));
        // The all-time list can hold senders from earlier tests, so after loading ends every row
        // is collected and the union is searched, not just row 0.
        summary.getView().findViewById(R.id.all_btn).performClick();
        waitUntil("the all-time ranking", () -> summary.getView().findViewById(R.id.loading_progress).getVisibility() != View.VISIBLE);
        List<String> all = new ArrayList<>();
        for (int i = 0; i < ranking.getCount(); i++) all.addAll(texts(ranking.getAdapter().getView(i, null, ranking)));
        assertTrue(all.toString(), all.containsAll(java.util.Arrays.asList("ranker", "20")));

        // GiftRankDialog is built from the activity, the fragment and the room info, then shown on
        // its own.
        GiftRankDialog rank = new GiftRankDialog.Builder(a, f, f.mRoomInfo).build();
        rank.show();
        RecyclerView senders = rank.findViewById(R.id.recycler_view);
        // Its loader id 1 is GiftSummaryLoader.ID_TODAY: today's senders to this host.
        waitUntil("today's senders", () -> senders.getAdapter().getItemCount() > 0);
        // As with the other lists, a layout pass is needed before texts can see the sender rows.
        layOut(senders);
        assertTrue(texts(senders).toString(), texts(senders).containsAll(java.util.Arrays.asList("ranker", "20")));
    }

    /** A REST call of another device: logs in and posts the JSON body with that session. */
    static void rest(String loginId, String password, String path, java.util.Map<String, Object> body) throws Exception {
        // Logs in as that user first; the login reply's token and nonce authenticate the second
        // post.
        java.util.Map<?, ?> auth = post(server.baseUrl() + "/api/v1/auth/login",
                WatchLiveTest.map("loginId", loginId, "password", password), null);
        post(server.baseUrl() + path, body, auth);
    }

    /**
     * When auth is null, no session headers are sent, as for the login call itself. The body is
     * written as JSON, and the reply is parsed as a raw Map.
     */
    private static java.util.Map<?, ?> post(String url, java.util.Map<String, Object> body, java.util.Map<?, ?> auth) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        if (auth != null) {
            c.setRequestProperty("X-Auth-Token", (String) auth.get("token"));
            c.setRequestProperty("X-Auth-Nonce", (String) auth.get("nonce"));
        }
        c.getOutputStream().write(new com.google.gson.Gson().toJson(body).getBytes("UTF-8"));
        // getResponseCode completes the request; any status but 200 fails the test before the body
        // is read.
        assertEquals(200, c.getResponseCode());
        return new com.google.gson.Gson().fromJson(new java.io.InputStreamReader(c.getInputStream(), "UTF-8"), java.util.Map.class);
    }

    /** The app as the host angel: the main screen's live button → the create-room step's start button. */
    static LiveHostFragment hostRoom() {
        // Logs in through the app, then opens the main screen as a user would after login.
        logIn("angel", "angel123");
        MainActivity main = launch(MainActivity.class).get();
        // The live button is tapped only once the loaded user data belongs to angel.
        waitUntil("angel's user data", () -> Settings.getUserData() != null && "angel".equals(Settings.getUserData().loginId));
        main.findViewById(R.id.btnTabLive).performClick();
        // The live button starts the host activity through an intent; follow builds it as the
        // system would.
        LiveHostActivity a = (LiveHostActivity) follow(nextStarted()).get();
        a.findViewById(R.id.start_live_btn).performClick();
        final LiveHostFragment[] f = new LiveHostFragment[1];
        // The fragment is looked up again on each pass until it exists and has a positive room id,
        // which it holds once the server has opened the room.
        waitUntil("the room open", () -> (f[0] = fragment(a, LiveHostFragment.class)) != null && f[0].mRoomId > 0);
        return f[0];
    }

    /**
     * A fixed 1000 × 1000 exact size gives the view and its rows real bounds, so children are
     * created and visible.
     */
    static void layOut(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1000, 1000);
    }

    /** Selects the dialog's category tab of this name, once the gifts are loaded. */
    static void tab(View root, String name) {
        // The tabs appear only after the gifts load, so the lookup is retried inside waitUntil.
        com.google.android.material.tabs.TabLayout t = root.findViewById(R.id.tab_layout);
        waitUntil("the category " + name, () -> {
            for (int i = 0; i < t.getTabCount(); i++) {
                if (name.equals(String.valueOf(t.getTabAt(i).getText()))) {
                    // Clicking inside the condition selects the tab once; returning true then ends
                    // the wait.
                    t.getTabAt(i).view.performClick();
                    return true;
                }
            }
            return false;
        });
    }
}

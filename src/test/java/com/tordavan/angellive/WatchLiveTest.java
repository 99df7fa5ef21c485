/*
 * Under Robolectric the app is the viewer in a live room, while Peer objects are logged-in socket
 * clients, each on its own connection to the server, acting as the host or other members. A test
 * usually opens a room from a peer, logs the app in and reaches the room through the feed or a
 * link. It then checks both sides: what the app's fragment shows and which events the peers
 * receive. Peers collect every socket line on a reader thread, and await() takes matching events
 * one at a time while the app's looper keeps running. Every peer is registered in a list and
 * closed after each test.
 */
package com.tordavan.angellive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.tordavan.angellive.feeds.ui.FeedViewHolder;
import com.tordavan.angellive.model.LiveMaster;
import com.tordavan.angellive.ui.ClientInfoDialog;
import com.tordavan.angellive.ui.RankDialog;
import com.tordavan.angellive.ui.RankDialogHostAdapter;

import org.junit.After;
import org.junit.Test;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Watching a live room: the app is the viewer, a raw socket client is the host or another member. */
public class WatchLiveTest extends AppTest {
    /**
     * Every peer made through peer() lands here, so closePeers can end its socket even when a test
     * fails halfway.
     */
    private final List<Peer> peers = new ArrayList<>();

    @After
    public void closePeers() {
        // Closing a socket makes its reader thread's readLine fail, which ends that thread.
        for (Peer p : peers) p.close();
        // ButterKnife re-enables its clicks from the looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap, then the looper runs (ButterKnife takes one tap per looper turn). */
    static void tap(View v) {
        // performClick returns false when the view has no click listener, so a tap on an unwired
        // view fails here rather than doing nothing.
        assertTrue(v.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    Peer peer(String loginId, String password) {
        // The constructor blocks until the server answers AUTH, so the returned peer already has
        // its userId.
        Peer p = new Peer(server, loginId, password);
        peers.add(p);
        return p;
    }

    /** A second client speaking the socket protocol: logs in over REST, connects and sends AUTH. */
    static final class Peer {
        final String userId;
        /**
         * Filled by the reader thread and drained by await() on the test thread; both touch it
         * only while holding its own lock.
         */
        final List<Map<String, Object>> events = new ArrayList<>();
        private final standin.StandInServer server;
        private final Map<String, Object> session;
        private final Socket socket;
        private final BufferedWriter out;

        @SuppressWarnings("unchecked")
        Peer(standin.StandInServer server, String loginId, String password) {
            try {
                // Login runs over HTTP before the socket opens; the JSON reply supplies the token
                // and nonce that AUTH and rest() reuse.
                HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/api/v1/auth/login").openConnection();
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream o = c.getOutputStream()) {
                    o.write(new Gson().toJson(map("loginId", loginId, "password", password)).getBytes(StandardCharsets.UTF_8));
                }
                this.server = server;
                // Gson reads the reply into an untyped Map, so token and nonce stay strings and
                // are later cast to String.
                session = new Gson().fromJson(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8), Map.class);
                socket = new Socket(InetAddress.getLoopbackAddress(), server.socketPort());
                out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
                // The reader starts before AUTH is sent, so no reply can arrive while nothing is
                // reading; each line must hold one JSON object.
                Thread reader = new Thread(() -> {
                    try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                        for (String line; (line = in.readLine()) != null; ) {
                            synchronized (events) {
                                events.add(new Gson().fromJson(line, Map.class));
                            }
                        }
                    } catch (IOException ignored) {
                    }
                });
                // As a daemon, the thread does not keep the JVM running if a socket is never
                // closed.
                reader.setDaemon(true);
                reader.start();
                send("AUTH", map("token", session.get("token"), "nonce", session.get("nonce")));
                // Blocks until the server's AUTH event arrives and keeps the user id the server
                // gave this login.
                userId = (String) await("AUTH").get("userId");
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        void send(String action, Map<String, Object> data) {
            // requestId is derived from the action name alone, so every NEW_ROOM, for instance,
            // carries the same id.
            Map<String, Object> a = map("action", action, "requestId", action.hashCode());
            // Actions such as NEW_GAME_MORA pass null and go out with no data key; map() returns a
            // mutable HashMap, so the key can be added.
            if (data != null) a.put("data", data);
            try {
                // One JSON object per line, flushed at once; without the flush the line would sit
                // in the writer's buffer unsent.
                out.write(new Gson().toJson(a));
                out.newLine();
                out.flush();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        /** Data of the first event of this name not yet taken, running the app's looper meanwhile. */
        @SuppressWarnings("unchecked")
        Map<String, Object> await(String event) {
            // A one-element array lets the lambda pass its find back out, since a lambda cannot
            // assign a local variable.
            final Map<String, Object>[] found = new Map[1];
            waitUntil(event + " at the peer", () -> {
                synchronized (events) {
                    for (Map<String, Object> e : events) {
                        if (event.equals(e.get("event"))) {
                            // Removing the taken event means a second await of the same name gets
                            // a later event, and moraGame relies on this to await GAME_EXITED once
                            // per game. Returning right after the removal keeps the for-each from
                            // going on over the changed list.
                            events.remove(e);
                            // The event's data, which is null when the event carried none.
                            found[0] = (Map<String, Object>) e.get("data");
                            return true;
                        }
                    }
                    return false;
                }
            });
            return found[0];
        }

        /** A REST call in this peer's session; returns the HTTP status. */
        int rest(String method, String path, Map<String, Object> body) {
            try {
                // Paths are relative to /api/v1/, for example "avatar/pay".
                HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/api/v1/" + path).openConnection();
                c.setRequestMethod(method);
                c.setRequestProperty("X-Auth-Token", (String) session.get("token"));
                c.setRequestProperty("X-Auth-Nonce", (String) session.get("nonce"));
                c.setRequestProperty("Content-Type", "application/json");
                // A body is sent as JSON only when one is given; with null the request goes out
                // without one.
                if (body != null) {
                    c.setDoOutput(true);
                    try (OutputStream o = c.getOutputStream()) {
                        o.write(new Gson().toJson(body).getBytes(StandardCharsets.UTF_8));
                    }
                }
                // For error statuses getResponseCode returns the code instead of throwing, so
                // callers can assert 200 directly.
                return c.getResponseCode();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        /** Joins a room as a viewer. */
        void join(int roomId) {
            send("IN_ROOM", map("roomId", roomId));
            await("ROOM_IN");
        }

        /** Opens a room as its host; returns the room id. */
        int openRoom(String title) {
            send("NEW_ROOM", map("title", title));
            // Gson turns JSON numbers in an untyped Map into Double, so the id is read through
            // Number.
            return ((Number) await("ROOM_NEW").get("roomId")).intValue();
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        // Arguments are key, value pairs: map("roomId", 7) gives {roomId=7}. An odd count throws
        // on kv[i + 1], and a repeated key keeps its last value.
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** Taps the live feed cell of this host on the main screen and follows the started screen. */
    static ActivityController<LiveClientActivity> openFromFeed(String hostId) {
        MainActivity main = launch(MainActivity.class).get();
        final FeedViewHolder.FeedLiveViewHolder[] cell = new FeedViewHolder.FeedLiveViewHolder[1];
        // The assignment inside the condition keeps the found cell for the click below, and the
        // wait repeats until the feed shows the host's live.
        waitUntil("the host's feed cell", () -> (cell[0] = feedCell(main.getWindow().getDecorView(), hostId)) != null);
        cell[0].itemView.performClick();
        return follow(nextStarted());
    }

    private static FeedViewHolder.FeedLiveViewHolder feedCell(View v, String hostId) {
        // Only view holders of rows attached to the RecyclerView are checked, so a host cell not
        // yet laid out is found on a later pass.
        if (v instanceof RecyclerView) {
            RecyclerView r = (RecyclerView) v;
            for (int i = 0; i < r.getChildCount(); i++) {
                RecyclerView.ViewHolder h = r.getChildViewHolder(r.getChildAt(i));
                if (h instanceof FeedViewHolder.FeedLiveViewHolder && ((FeedViewHolder.FeedLiveViewHolder) h).getLiveMaster() != null
                        && hostId.equals(((FeedViewHolder.FeedLiveViewHolder) h).getLiveMaster().getId())) {
                    return (FeedViewHolder.FeedLiveViewHolder) h;
                }
            }
        }
        // A RecyclerView is a ViewGroup too, so the search also walks into its rows, and a list
        // nested inside a row is searched the same way.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                FeedViewHolder.FeedLiveViewHolder h = feedCell(((ViewGroup) v).getChildAt(i), hostId);
                if (h != null) return h;
            }
        }
        return null;
    }

    static LiveClientFragment joined(LiveClientActivity a) {
        final LiveClientFragment[] f = new LiveClientFragment[1];
        // A person chats only once the room is in and its chat costs are loaded.
        waitUntil("ROOM_IN", () -> (f[0] = fragment(a, LiveClientFragment.class)) != null && f[0].mIsSocketConnected
                && f[0].chatData != null);
        return f[0];
    }

    /** The room's host on another device, and the app logged in as this viewer, in the room from the feed. */
    LiveClientFragment watch(Peer host, String loginId, String password) {
        logIn(loginId, password);
        // logIn runs first so that the main screen opened by openFromFeed starts with this
        // viewer's session.
        return joined(openFromFeed(host.userId).get());
    }

    /** The text a chat row shows, as the list's own adapter renders it. */
    static List<CharSequence> chatRows(LiveFragment f) {
        List<CharSequence> out = new ArrayList<>();
        for (int i = 0; i < f.mMsgAdapter.getCount(); i++) {
            // A fresh row is rendered for each item, and its text is kept as a CharSequence so
            // that its colour spans reach hasColour.
            View row = f.mMsgAdapter.getView(i, null, f.mMsgListView);
            out.add(((TextView) row.findViewById(R.id.msg_text)).getText());
        }
        return out;
    }

    static boolean hasRow(LiveFragment f, String text) {
        for (CharSequence row : chatRows(f)) {
            if (row.toString().contains(text)) return true;
        }
        return false;
    }

    static Dialog latestDialog() {
        // Robolectric's record of the most recently shown dialog, which may already be dismissed;
        // callers check isShowing where that matters.
        return ShadowDialog.getLatestDialog();
    }

    static void clickDialogButton(int which) {
        // The latest dialog must be an androidx AlertDialog, or the cast throws; which is
        // DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE.
        tap(((androidx.appcompat.app.AlertDialog) latestDialog()).getButton(which));
    }

    // Feed cell → live/info → AUTH → IN_ROOM → ROOM_IN → the player plays the room's stream;
    // the members, barrage prices and room ads are loaded.
    @Test
    public void watchFromFeed() {
        Peer host = peer("angel", "angel123");
        int roomId = host.openRoom("晚安直播");
        Peer fan = peer("fan", "fan12345");
        // The fan joins before the app does, so the room already holds another member when the app
        // loads its member list.
        fan.join(roomId);

        LiveClientFragment f = watch(host, "viewer", "viewer123");

        waitUntil("playing", () -> f.mMediaPlayer != null && f.mMediaPlayer.isPlaying());
        assertTrue(server.roomMembers(roomId).contains("viewer"));
        assertEquals(host.userId, f.mRoomInfo.mOwnerId);
        // The host peer receives ROOM_JOIN when the viewer enters.
        assertNotNull(host.await("ROOM_JOIN"));
        // The members, the barrage prices and the host's user info arrive after ROOM_IN, so they
        // are awaited apart from joined().
        waitUntil("the members and prices", () -> f.chatMemberModelArrayList.size() == 2 && f.chatData != null
                && f.mIdUserInfoMap.containsKey(host.userId));
        assertEquals(2, f.chatData.getBarrages().size());
        assertEquals(View.VISIBLE, f.adViewPager.getVisibility());
        assertTrue(hasRow(f, "歡迎來到直播間"));
        // The notice line opens the host's card.
        for (int i = 0; i < f.mMsgAdapter.getCount(); i++) {
            // Each system message row is clicked; the dialog it opens must show the host's
            // nickname.
            if ("SYSTEM_MESSAGE".equals(f.mMsgAdapter.getItem(i).getEvent())) f.mMsgListView.performItemClick(null, i, i);
        }
        assertTrue(texts(memberCard(f).getWindow().getDecorView()).contains("小天使"));
    }

    // A deep link carries only the host; live/info finds the room.
    @Test
    public void watchFromDeepLink() {
        Peer host = peer("luna", "luna1234");
        int roomId = host.openRoom("畫畫");
        logIn("fan", "fan12345");
        launch(MainActivity.class);
        // The deep link is opened only once the main screen has stored the user data.
        waitUntil("the user data", () -> Settings.getUserData() != null);
        // The query value is a JSON object holding the host's server id and a nickname.
        Uri link = new Uri.Builder().scheme("angellive").authority("liveroom")
                .appendQueryParameter("livemaster", "{\"liveMasterId\":\"" + host.userId + "\",\"nickname\":\"露娜\"}").build();

        LiveClientActivity a = launch(LiveClientActivity.class, new Intent(Intent.ACTION_VIEW, link)).get();
        joined(a);
        assertTrue(server.roomMembers(roomId).contains("fan"));

        // Back → confirm; the room was its task's root, so the main screen follows.
        a.onBackPressed();
        // The positive button confirms leaving.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The server drops the member after the leave arrives, so this is polled rather than
        // asserted at once.
        waitUntil("the server to drop the viewer", () -> !server.roomMembers(roomId).contains("fan"));

        // A link to a host who is not live opens the host's page in place of the room screen.
        server.createUser("resting", "resting1", true);
        Uri offline = new Uri.Builder().scheme("angellive").authority("liveroom")
                .appendQueryParameter("livemaster", "{\"liveMasterId\":\"" + server.userId("resting") + "\",\"nickname\":\"休息\"}").build();
        // This host was created here and never opened a room, so the room screen finishes itself
        // and starts the host page instead.
        LiveClientActivity none = launch(LiveClientActivity.class, new Intent(Intent.ACTION_VIEW, offline)).get();
        waitUntil("the host's page", () -> none.isFinishing());
        assertEquals(HostIntroActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    // The room closed after the feed was read: IN_ROOM fails and the screen closes.
    @Test
    public void closedRoomFailsToConnect() {
        Peer host = peer("angel", "angel123");
        int roomId = host.openRoom("短暫");
        logIn("viewer", "viewer123");
        LiveMaster master = new LiveMaster();
        master.liveMasterId = host.userId;
        // The start intent's info is JSON with the room id, the loopback address and the server's
        // socket port, so the app connects straight to this server.
        String info = "{\"roomId\":" + roomId + ",\"socketIp\":\"" + InetAddress.getLoopbackAddress().getHostAddress()
                + "\",\"socketPort\":" + server.socketPort() + "}";
        // The host leaves before the app launches, so the room named in info no longer exists when
        // the app sends IN_ROOM.
        host.send("LEAVE_ROOM", map("roomId", roomId));
        // roomOf returns 0 once the host has no open room.
        waitUntil("the room to close", () -> server.roomOf("angel") == 0);

        LiveClientActivity a = launch(LiveClientActivity.class,
                LiveClientActivity.newStartIntent(RuntimeEnvironment.getApplication(), master, info)).get();

        waitUntil("the screen to close", a::isFinishing);
        assertEquals("連線失敗", lastToast());
    }

    // Close → confirm → LEAVE_ROOM; the host sees the viewer leave.
    @Test
    public void leaveRoom() {
        Peer host = peer("angel", "angel123");
        int roomId = host.openRoom("晚安直播");
        LiveClientFragment f = watch(host, "viewer", "viewer123");

        // tap idles the looper, so the confirm dialog is showing before its button is clicked
        // below.
        tap(f.getView().findViewById(R.id.close_live_btn));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        waitUntil("the screen to close", () -> f.getActivity().isFinishing());
        // The host peer's ROOM_LEAVE carries the leaver's user id as the server knows it.
        assertEquals(server.userId("viewer"), host.await("ROOM_LEAVE").get("userId"));
        waitUntil("the server to drop the viewer", () -> !server.roomMembers(roomId).contains("viewer"));
    }

    // The host ends while the viewer's screen is off; back on, the viewer sees the end card,
    // follows the host from it and closes.
    @Test
    public void roomEnded() {
        Peer host = peer("luna", "luna1234");
        int roomId = host.openRoom("再見");
        logIn("fan", "fan12345");
        ActivityController<LiveClientActivity> room = openFromFeed(host.userId);
        LiveClientFragment f = joined(room.get());

        // Pausing and stopping the activity puts the room in the background before the host
        // leaves.
        room.pause().stop();
        host.send("LEAVE_ROOM", map("roomId", roomId));
        final LiveEndDialogFragment[] end = new LiveEndDialogFragment[1];
        // The end card fragment is added while the activity is stopped and is found before the
        // activity comes back.
        waitUntil("the end card", () -> (end[0] = fragment(f.getActivity(), LiveEndDialogFragment.class)) != null);
        room.restart().resume();
        tap(end[0].getDialog().findViewById(R.id.track_btn));
        // The end card's track button makes the viewer follow the host on the server.
        waitUntil("the follow", () -> server.follows("fan").contains("luna"));
        tap(end[0].getDialog().findViewById(R.id.close_live_btn));
        // The fragment may already be detached, so a null activity counts as closed too.
        waitUntil("the screen to close", () -> f.getActivity() == null || f.getActivity().isFinishing());
    }

    // A sent message reaches every member; the host's rows get the host's colour.
    @Test
    public void chat() {
        Peer host = peer("angel", "angel123");
        host.openRoom("聊天");
        LiveClientFragment f = watch(host, "viewer", "viewer123");

        f.mMsgEdit.setText("大家好");
        tap(f.getView().findViewById(R.id.msg_send_btn));
        // endsWith allows text before the typed message in the content the host receives.
        assertTrue(((String) host.await("MESSAGE").get("content")).endsWith("大家好"));
        host.send("MESSAGE", map("content", "歡迎路人甲"));
        // Rows read as the sender's nickname, a full-width colon, then the message: 路人甲 is the
        // viewer's nickname here and 小天使 the host's.
        waitUntil("both rows", () -> hasRow(f, "路人甲：大家好") && hasRow(f, "小天使：歡迎路人甲"));

        int hostColour = ContextCompat.getColor(f.getContext(), R.color.live_master_text_color);
        int userColour = ContextCompat.getColor(f.getContext(), R.color.audience_text_color);
        for (CharSequence row : chatRows(f)) {
            // Only rows with the full-width colon are chat lines; other rows, such as the welcome
            // notice, are skipped.
            if (row.toString().contains("：")) {
                boolean fromHost = row.toString().contains("小天使：");
                assertTrue(row.toString(), hasColour((Spanned) row, fromHost ? hostColour : userColour));
            }
        }
    }

    static boolean hasColour(Spanned text, int colour) {
        // Every foreground colour span in the row is scanned; one span of the wanted colour is
        // enough, whatever other colours the row carries.
        for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
            if (span.getForegroundColor() == colour) return true;
        }
        return false;
    }

    // A paid barrage costs its points; it flies in a lane for everyone.
    @Test
    public void barrage() {
        Peer host = peer("angel", "angel123");
        host.openRoom("彈幕");
        LiveClientFragment f = watch(host, "viewer", "viewer123");
        int before = server.points("viewer");
        // The viewer's own user info is awaited along with the prices before anything is sent.
        waitUntil("the prices and the members' info", () -> f.chatData != null
                && f.mIdUserInfoMap.containsKey(server.userId("viewer")));

        // The first barrage kind is chosen before typing, so the send button sends a barrage
        // instead of a chat line.
        tap(f.getView().findViewById(R.id.danmaku_chat_1));
        f.mMsgEdit.setText("衝衝衝");
        tap(f.getView().findViewById(R.id.msg_send_btn));

        assertEquals("衝衝衝", host.await("BARRAGE").get("content"));
        // The first kind costs 35 points here, read back as the server's balance for the viewer.
        assertEquals(before - 35, server.points("viewer"));
        waitUntil("the barrage lane", () -> {
            // danmakuContent holds the lane text views; the barrage counts as flying once any lane
            // shows its text.
            for (TextView t : f.danmakuContent) {
                if ("衝衝衝".contentEquals(t.getText())) return true;
            }
            return false;
        });
    }

    // Too few points for the kind chosen: nothing is sent, the store opens.
    @Test
    public void barrageWithoutPoints() {
        Peer host = peer("luna", "luna1234");
        host.openRoom("彈幕");
        LiveClientFragment f = watch(host, "fan", "fan12345");
        int before = server.points("fan");
        waitUntil("the prices", () -> f.chatData != null);

        tap(f.getView().findViewById(R.id.danmaku_chat_2));
        f.mMsgEdit.setText("好貴");
        tap(f.getView().findViewById(R.id.msg_send_btn));
        // The store dialog is looked for among the fragment's child fragments, not the activity's.
        waitUntil("the store", () -> fragmentIn(f.getChildFragmentManager(), LiveBillingIABDialogFragment.class));

        assertEquals(f.getString(R.string.no_more_points), lastToast());
        // An unchanged balance shows that no barrage was charged.
        assertEquals(before, server.points("fan"));
    }

    static boolean fragmentIn(androidx.fragment.app.FragmentManager fm, Class<?> type) {
        // Only fragments this manager holds directly are checked, not their children.
        for (androidx.fragment.app.Fragment x : fm.getFragments()) {
            if (type.isInstance(x)) return true;
        }
        return false;
    }

    // The heart sends LIKE; the server refuses a second like and the app says so.
    @Test
    public void like() {
        Peer host = peer("angel", "angel123");
        host.openRoom("按讚");
        LiveClientFragment f = watch(host, "viewer", "viewer123");

        tap(f.mBtnLove);
        assertEquals(f.mAuthUserID, host.await("LIKE").get("userId"));
        // The second like calls the fragment's click handler directly rather than going through
        // the view.
        f.onClick(f.mBtnLove);
        // The refusal comes back from the server, so the toast is polled.
        waitUntil("the refusal", () -> f.getString(R.string.you_have_already_liked).equals(lastToast()));
    }

    // Share builds the dynamic link and opens the chooser.
    @Test
    public void share() {
        Peer host = peer("angel", "angel123");
        host.openRoom("分享");
        LiveClientFragment f = watch(host, "viewer", "viewer123");

        tap(f.getView().findViewById(R.id.live_share_btn));

        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent in EXTRA_INTENT; its EXTRA_TEXT must carry the host's
        // nickname and the link.
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("小天使") && text.contains("https://angellive.example.invalid/"));
    }

    static ClientInfoDialog memberCard(LiveFragment f) {
        // The card shows after the tap or click is handled, so it is waited for.
        waitUntil("the member card", () -> f.clientInfoDialog != null && f.clientInfoDialog.isShowing());
        return f.clientInfoDialog;
    }

    // The host's card: follow, tag "@name", report, home.
    @Test
    public void memberCard() {
        Peer host = peer("luna", "luna1234");
        host.openRoom("名片");
        LiveClientFragment f = watch(host, "viewer", "viewer123");

        tap(f.getView().findViewById(R.id.host_avatar_img));
        ClientInfoDialog card = memberCard(f);
        // A plain viewer's card hides the kick button; controllerKicks expects it visible for a
        // room controller.
        assertEquals(View.GONE, card.findViewById(R.id.kick).getVisibility());
        tap(card.findViewById(R.id.track));
        waitUntil("the follow", () -> server.follows("viewer").contains("luna"));
        tap(card.findViewById(R.id.report));
        assertEquals(ReportActivity.class.getName(), nextStarted().getComponent().getClassName());
        tap(card.findViewById(R.id.home));
        assertEquals(HostIntroActivity.class.getName(), nextStarted().getComponent().getClassName());
        tap(card.findViewById(R.id.tag));
        // The tag button puts "@", the host's nickname and a trailing space into the message
        // field.
        assertEquals("@露娜 ", f.mMsgEdit.getText().toString());
    }

    // A room controller opens a member's card from the member strip and kicks; the kicked
    // member gets KICK_ALERT and is out.
    @Test
    public void controllerKicks() {
        Peer host = peer("angel", "angel123");
        int roomId = host.openRoom("場控");
        // Before the app enters the room, the host grants the viewer's account the controller role
        // over REST, and a 200 status is required.
        assertEquals(200, host.rest("POST", "identity/liveController/" + server.userId("viewer"), null));
        Peer fan = peer("fan", "fan12345");
        fan.join(roomId);
        LiveClientFragment f = watch(host, "viewer", "viewer123");
        waitUntil("the member strip", () -> f.mGiftUserListView.getChildCount() > 0);

        // The first entry of the member strip is tapped, and its card must offer the kick.
        tap(f.mGiftUserListView.getChildAt(0));
        ClientInfoDialog card = memberCard(f);
        assertEquals(View.VISIBLE, card.findViewById(R.id.kick).getVisibility());
        tap(card.findViewById(R.id.kick));
        // Here the kick is confirmed with the negative button; the fan peer must then receive
        // kickType 1.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);

        assertEquals(1, ((Number) fan.await("KICK_ALERT").get("kickType")).intValue());
        assertFalse(server.roomMembers(roomId).contains("fan"));
    }

    // The kicked viewer's dialog closes the room; coming back is refused.
    @Test
    public void kickedViewer() {
        Peer host = peer("luna", "luna1234");
        int roomId = host.openRoom("踢人");
        LiveClientFragment f = watch(host, "fan", "fan12345");

        // The host peer kicks the app's own account directly over the socket.
        host.send("KICK", map("roomId", roomId, "userId", server.userId("fan"), "kickType", 1));
        waitUntil("the kicked dialog", () -> latestDialog() != null && latestDialog().isShowing()
                && texts(latestDialog().getWindow().getDecorView()).contains("你已被踢出直播間"));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitUntil("the screen to close", () -> f.getActivity().isFinishing());

        // Reopening from the feed gives a fragment flagged as kicked, where joined() would wait in
        // vain; joinedOrRefused waits for that flag instead.
        LiveClientFragment again = joinedOrRefused(openFromFeed(host.userId).get());
        waitUntil("the no-entry dialog", () -> latestDialog() != null && latestDialog().isShowing()
                && texts(latestDialog().getWindow().getDecorView()).contains("你無法進入此直播間"));
        // The refused fragment never marks its socket as connected.
        assertFalse(again.mIsSocketConnected);
    }

    static LiveClientFragment joinedOrRefused(LiveClientActivity a) {
        final LiveClientFragment[] f = new LiveClientFragment[1];
        // Returns only once beenKicked is true, so it suits a room that refuses entry.
        waitUntil("the room screen", () -> (f[0] = fragment(a, LiveClientFragment.class)) != null && f[0].beenKicked);
        return f[0];
    }

    // The room's rankings: givers and hosts by period; a row opens the profile.
    @Test
    public void rankings() {
        Peer host = peer("angel", "angel123");
        int roomId = host.openRoom("排行");
        Peer giver = peer("viewer", "viewer123");
        giver.join(roomId);
        // The gift is sent before the app enters, so the week's givers already include this peer,
        // whose nickname is 路人甲.
        giver.send("GIFT", map("giftId", "2", "userId", host.userId, "count", 1));
        // Awaiting the giver's own GIFT event makes sure the server has handled the gift before
        // the ranking is read.
        giver.await("GIFT");
        LiveClientFragment f = watch(host, "fan", "fan12345");

        tap(f.getView().findViewById(R.id.gift_number_btn));
        // The rank button's dialog is the newest one shown and must be a RankDialog.
        RankDialog rank = (RankDialog) latestDialog();
        RecyclerView list = rank.findViewById(R.id.recycler_view);
        tap(rank.findViewById(R.id.tab_week));
        // The list fills after the tab's data loads, so both the adapter and its rows are polled.
        waitUntil("the week's givers", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0
                && texts(list).contains("路人甲"));
        tap(rank.findViewById(R.id.tab_host));
        // Read from the list's data: with other hosts' gifts today the host may be below the visible rows.
        waitUntil("the hosts", () -> ((RankDialogHostAdapter) list.getAdapter()).getData().stream()
                .anyMatch(d -> "小天使".equals(d.nickname)));
        // The first visible row is tapped, whichever host it shows.
        tap(list.getChildAt(0));
        assertEquals(HostIntroActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    // The member strip opens the member list.
    @Test
    public void members() {
        Peer host = peer("angel", "angel123");
        int roomId = host.openRoom("成員");
        peer("fan", "fan12345").join(roomId);
        LiveClientFragment f = watch(host, "viewer", "viewer123");
        waitUntil("the members", () -> f.chatMemberModelArrayList.size() == 2);

        ViewGroup strip = (ViewGroup) f.picLayout;
        // The last child of the member strip opens the member list.
        tap(strip.getChildAt(strip.getChildCount() - 1));
        final ChatMemberFragment[] list = new ChatMemberFragment[1];
        waitUntil("the member list", () -> (list[0] = fragment(f.getActivity(), ChatMemberFragment.class)) != null
                && list[0].getView() != null);
        assertTrue(texts(list[0].getView()).contains("小天使"));
        // The list holds the same two members counted in chatMemberModelArrayList above.
        assertEquals(2, ((RecyclerView) list[0].getView().findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    // A joiner with an event avatar gets the debut; a big gift runs the marquee and the
    // ranking; a gift the NPC does not take angers it.
    @Test
    public void roomShows() {
        Peer host = peer("luna", "luna1234");
        int roomId = host.openRoom("活動");
        LiveClientFragment f = watch(host, "fan", "fan12345");
        Peer viewer = peer("viewer", "viewer123");
        // Before joining, the viewer buys avatar 1 over REST with this host as master, and the
        // status must be 200.
        assertEquals(200, viewer.rest("POST", "avatar/pay", map("avatarId", 1, "masterId", host.userId)));

        viewer.join(roomId);
        // The debut layout becomes visible once the viewer peer's join reaches the app.
        waitUntil("the debut", () -> f.comingRoomLayout.getVisibility() == View.VISIBLE);
        // The newcomer's name shows 4 s into the debut, while it still plays.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(4100));
        assertTrue(texts(f.comingRoomLayout).contains("路人甲"));
        // The peer's own reply is not awaited; the app's marquee is the proof that the gift
        // arrived.
        viewer.send("GIFT", map("giftId", "4", "userId", host.userId, "count", 1));
        waitUntil("the marquee", () -> f.announcement.getText().toString().contains("火箭"));
        waitUntil("the ranking", () -> f.currentLiveRanking > 0);
        viewer.send("GIFT", map("giftId", "2", "userId", host.userId, "count", 1));
        // The NPC's state arrives as the string "true", not a boolean.
        assertEquals("true", host.await("NPC_ANGRY").get("isAngry"));
        waitUntil("the angry NPC", () -> f.viewNPC.getVisibility() == View.VISIBLE);
    }

    // Another member invites; accept, play, the server decides and the result shows.
    @Test
    public void moraGame() {
        Peer host = peer("angel", "angel123");
        host.openRoom("猜拳");
        logIn("viewer", "viewer123");
        ActivityController<LiveClientActivity> room = openFromFeed(host.userId);
        LiveClientFragment f = joined(room.get());

        host.send("NEW_GAME_MORA", null);
        // The game id from the server's reply lets the host send its own choice for this game.
        String gameId = (String) host.await("GAME_MORA_NEW").get("gameId");
        MoraGameController.InviteDialog invite = dialogFragment(f, MoraGameController.InviteDialog.class);
        tap(invite.getDialog().findViewById(R.id.yes_btn));
        // The host sees the viewer's acceptance as GAME_JOIN before the play dialog is looked for.
        host.await("GAME_JOIN");
        MoraGameController.PlayDialog play = dialogFragment(f, MoraGameController.PlayDialog.class);
        tap(play.getDialog().findViewById(R.id.mora_stone_btn));
        // Stone against the host's SISSORS: the host's outcome must be LOSE, and the viewer's
        // dialog says the viewer won.
        host.send("GAME_MORA_PAPER_SISSORS_STONE", map("gameId", gameId, "mora", "SISSORS"));

        assertEquals("LOSE", host.await("GAME_MORA_OUTCOME").get("outcome"));
        MoraGameController.ResultDialog result = dialogFragment(f, MoraGameController.ResultDialog.class);
        assertEquals("你贏了！", ((TextView) result.getDialog().findViewById(R.id.result_text)).getText().toString());
        assertNotNull(((ImageView) result.getDialog().findViewById(R.id.mora_image)).getDrawable());
        // The first GAME_EXITED is consumed here, so the await at the end of the test gets the
        // second game's.
        host.await("GAME_EXITED");

        // Sent to the background, the result still closes itself after 5 s.
        room.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        // isAdded turns false once the result dialog has been dismissed within those five seconds.
        assertFalse(result.isAdded());

        // A game whose choice runs out in the background is left.
        room.restart().resume();
        host.send("NEW_GAME_MORA", null);
        tap(dialogFragment(f, MoraGameController.InviteDialog.class).getDialog().findViewById(R.id.yes_btn));
        play = dialogFragment(f, MoraGameController.PlayDialog.class);
        room.pause().stop();
        // Eleven seconds of looper time pass while the play dialog waits for a choice that never
        // comes.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11));
        assertFalse(play.isAdded());
        assertNotNull(host.await("GAME_EXITED"));
    }

    // A rejected invite tells the inviter.
    @Test
    public void moraRejected() {
        Peer host = peer("luna", "luna1234");
        host.openRoom("猜拳");
        logIn("fan", "fan12345");
        ActivityController<LiveClientActivity> room = openFromFeed(host.userId);
        LiveClientFragment f = joined(room.get());

        host.send("NEW_GAME_MORA", null);
        // The viewer declines through the invite's no button.
        tap(dialogFragment(f, MoraGameController.InviteDialog.class).getDialog().findViewById(R.id.no_btn));

        assertNotNull(host.await("GAME_INVITE_REJECT"));

        // An invite left to run out in the background is rejected too.
        host.send("NEW_GAME_MORA", null);
        MoraGameController.InviteDialog invite = dialogFragment(f, MoraGameController.InviteDialog.class);
        room.pause().stop();
        // Eleven seconds let the unanswered invite run out while the room is stopped.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11));
        assertFalse(invite.isAdded());
        // The first GAME_INVITE_REJECT was consumed above, so this one comes from the timed-out
        // invite.
        assertNotNull(host.await("GAME_INVITE_REJECT"));
    }

    static <T extends androidx.fragment.app.DialogFragment> T dialogFragment(LiveFragment f, Class<T> type) {
        // A typed array built by reflection lets the lambda store the fragment it finds, since new
        // T[1] is not allowed for a type parameter.
        final T[] d = (T[]) java.lang.reflect.Array.newInstance(type, 1);
        // Waits for the fragment, its dialog and the dialog being shown, because the dialog is
        // created after the fragment is added.
        waitUntil(type.getSimpleName(), () -> (d[0] = fragment(f.getActivity(), type)) != null
                && d[0].getDialog() != null && d[0].getDialog().isShowing());
        return d[0];
    }
}

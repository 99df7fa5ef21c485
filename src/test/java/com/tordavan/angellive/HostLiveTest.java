/*
 * Exercises the host side, with the app broadcasting and raw socket peers as viewers. It covers
 * going live through the create screen, a refused NEW_ROOM, the more dialog's controls, ending
 * with a summary, room controllers and the host application form. goLive and broadcast carry the
 * app from login through the main screen's live button to a running LiveHostFragment, and most
 * tests build on them. contrast and the opacity checks confirm that the create and summary screens
 * hide the live screen beneath them and keep their text readable. Gallery and pickPhoto supply the
 * application form's photo through a registered content provider.
 */
package com.tordavan.angellive;

import static com.tordavan.angellive.WatchLiveTest.hasRow;
import static com.tordavan.angellive.WatchLiveTest.map;
import static com.tordavan.angellive.WatchLiveTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Hosting a live room: the app is the host, a raw socket client is a viewer. */
public class HostLiveTest extends AppTest {
    /**
     * Every peer this test opened; closePeers walks it.
     */
    private final List<WatchLiveTest.Peer> peers = new ArrayList<>();

    /**
     * After closing the peers, the main looper is idled so callbacks from the closed connections
     * run within this test.
     */
    @After
    public void closePeers() {
        for (WatchLiveTest.Peer p : peers) p.close();
        shadowOf(Looper.getMainLooper()).idle();
    }

    WatchLiveTest.Peer peer(String loginId, String password) {
        WatchLiveTest.Peer p = new WatchLiveTest.Peer(server, loginId, password);
        peers.add(p);
        return p;
    }

    /** The main screen's go-live action, as this user. */
    static Intent goLive(String loginId, String password) {
        // It returns the started intent rather than an activity; for a host it leads to
        // LiveHostActivity, and for others to ApplyHostActivity, as the application tests rely on.
        logIn(loginId, password);
        MainActivity main = launch(MainActivity.class).get();
        waitUntil("the user data", () -> Settings.getUserData() != null);
        tap(main.findViewById(R.id.btnTabLive));
        return nextStarted();
    }

    /** Go live from the main screen with this title, beauty left on or turned off; returns the broadcasting fragment. */
    static LiveHostFragment broadcast(String title, boolean beauty) {
        // broadcast always goes live as angel.
        LiveHostActivity a = (LiveHostActivity) follow(goLive("angel", "angel123")).get();
        // The create screen turns the beauty filter on after 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        CreateRoomFragment create = fragment(a, CreateRoomFragment.class);
        create.mTitleEdit.setText(title);
        // The create screen covers the live screen beneath it and takes the taps on its empty parts.
        View root = create.getView();
        // A missing background counts as transparent, so this fails unless a background exists and
        // is fully opaque.
        assertEquals(PixelFormat.OPAQUE, root.getBackground() == null ? PixelFormat.TRANSPARENT : root.getBackground().getOpacity());
        // The cast assumes a plain colour background; 4.5:1 is the WCAG AA contrast minimum for
        // normal text.
        assertTrue(root.isClickable() && contrast(root, ((ColorDrawable) root.getBackground()).getColor()) >= 4.5);
        if (!beauty) tap(create.getView().findViewById(R.id.filter_beauty_btn));
        tap(create.getView().findViewById(R.id.start_live_btn));
        LiveHostFragment f = fragment(a, LiveHostFragment.class);
        // The broadcast counts as running once the control views are shown and chat data has
        // arrived.
        waitUntil("the broadcast", () -> f.mCtrlViewsLayout.getVisibility() == android.view.View.VISIBLE && f.chatData != null);
        return f;
    }

    // Go live → loadBalance → AUTH → NEW_ROOM → ROOM_NEW → publish; a viewer joins and chats.
    @Test
    public void goLiveAndChat() {
        LiveHostFragment f = broadcast("今晚唱歌", true);

        // roomOf gives the host's open room id, and 0 when it has none.
        int roomId = server.roomOf("angel");
        assertTrue(f.mIsSocketConnected && f.mIsRtmpConnected);
        assertEquals(roomId, f.mRoomId);
        assertTrue(server.openRooms().contains(roomId));
        WatchLiveTest.Peer viewer = peer("fan", "fan12345");
        viewer.join(roomId);
        viewer.send("MESSAGE", map("content", "主播好"));
        // The viewer waits for its own MESSAGE echo before the host's list is checked.
        viewer.await("MESSAGE");
        // The host's chat row joins the viewer's nickname and the message with a full-width colon.
        waitUntil("the viewer's row", () -> hasRow(f, "小粉絲：主播好"));
        f.mMsgEdit.setText("歡迎");
        tap(f.getView().findViewById(R.id.msg_send_btn));
        // Only the end of the content is compared with what the host typed.
        assertTrue(((String) viewer.await("MESSAGE").get("content")).endsWith("歡迎"));
    }

    // A user the server does not know as a host is refused NEW_ROOM: the broadcast ends at once.
    @Test
    public void newRoomRefused() {
        logIn("fan", "fan12345");
        launch(MainActivity.class);
        waitUntil("the user data", () -> Settings.getUserData() != null);
        // fan is no host, so the live button would lead to the application form; the host activity
        // is therefore launched directly.
        LiveHostActivity a = launch(LiveHostActivity.class).get();
        tap(fragment(a, CreateRoomFragment.class).getView().findViewById(R.id.start_live_btn));

        // The refusal switches the activity to the summary. The server records no room for fan,
        // and the fragment's room id stays -1.
        waitUntil("the summary", () -> fragment(a, LiveSummaryFragment.class) != null);
        assertEquals(0, server.roomOf("fan"));
        assertEquals(-1, fragment(a, LiveHostFragment.class).mRoomId);
    }

    // Beauty, mic (video only), camera and share from the more dialog.
    @Test
    public void broadcastControls() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Two cameras are registered, so switching has one to go to; with ids 0 and 1, 1 - camera
        // is the other one.
        ShadowCamera.addCameraInfo(0, info);
        ShadowCamera.addCameraInfo(1, info);
        // Beauty is turned off on the create screen; the check below reads its state rather than
        // assuming it.
        LiveHostFragment f = broadcast("控制", false);

        tap(f.getView().findViewById(R.id.live_more_btn));
        HostMoreDialogFragment more = f.mMoreDialog;
        waitUntil("the more dialog", () -> more.getDialog() != null && more.getDialog().isShowing());
        boolean beauty = f.getFilterBeauty();
        assertEquals(beauty, more.mImgFilterBeauty.isSelected());
        tap(more.mImgFilterBeauty);
        assertEquals(!beauty, f.getFilterBeauty());
        // A selected mic means audio is sent. After a tap the broadcast is video only, and the
        // icon is deselected.
        assertTrue(more.mImgMic.isSelected());
        assertFalse(f.mIsVideoOnly);
        tap(more.mImgMic);
        assertTrue(f.mIsVideoOnly);
        assertFalse(more.mImgMic.isSelected());
        int camera = f.mPublisher.getCamraId();
        tap(more.mImgCamera);
        assertEquals(1 - camera, f.mPublisher.getCamraId());
        // The more dialog is opened again before share is tapped.
        tap(f.getView().findViewById(R.id.live_more_btn));
        tap(more.share);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent under EXTRA_INTENT; its text names the host.
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("小天使"));
    }

    // End → confirm → LEAVE_ROOM; viewers get ROOM_EXITED; the summary from live/{id}/analysis.
    @Test
    public void endAndSummary() {
        LiveHostFragment f = broadcast("收播", true);
        int roomId = server.roomOf("angel");
        WatchLiveTest.Peer viewer = peer("viewer", "viewer123");
        viewer.join(roomId);
        viewer.send("LIKE", null);
        // Three of gift 2 at 10 points each = 30, the figure the summary's point_num must show.
        viewer.send("GIFT", map("giftId", "2", "userId", server.userId("angel"), "count", 3));
        // The room is ended only after the host has seen both the viewer and the gift, so the
        // summary counts them.
        waitUntil("the viewer and the gift", () -> f.mRoomInfo.getUserIds().contains(viewer.userId) && f.mRoomInfo.mTotalGiftPoints == 30);
        Activity a = f.getActivity();

        tap(f.getView().findViewById(R.id.close_live_btn));
        // Confirms the end dialog with its positive button.
        WatchLiveTest.clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        viewer.await("ROOM_EXITED");
        assertEquals(0, server.roomOf("angel"));
        final LiveSummaryFragment[] summary = new LiveSummaryFragment[1];
        waitUntil("the summary", () -> (summary[0] = fragment((LiveHostActivity) a, LiveSummaryFragment.class)) != null
                && summary[0].getView() != null);
        // One viewer and one like from the steps above.
        assertEquals(1, summary[0].mAnalysis.mTotalCount);
        assertEquals(1, summary[0].mAnalysis.mLikeCount);
        assertTrue(summary[0].mAnalysis.getPublishTime() > 0);
        assertEquals("30", ((TextView) summary[0].getView().findViewById(R.id.point_num)).getText().toString());
        // The summary covers the live screen: an opaque background, every text readable on it.
        Drawable bg = summary[0].getView().getBackground();
        assertEquals(PixelFormat.OPAQUE, bg == null ? PixelFormat.TRANSPARENT : bg.getOpacity());
        assertTrue(contrast(summary[0].getView(), ((ColorDrawable) bg).getColor()) >= 4.5);
        tap(summary[0].getView().findViewById(R.id.close_live_btn));
        // The summary's close button finishes the host activity.
        assertTrue(a.isFinishing());
    }

    /** The lowest contrast of the texts under v with this background colour. */
    static double contrast(View v, int bg) {
        // A TextView, including subclasses such as Button, ends the recursion with its own current
        // colour against bg.
        if (v instanceof TextView) return ColorUtils.calculateContrast(((TextView) v).getCurrentTextColor(), bg);
        // 21 is the highest possible contrast ratio (black on white), so a view without text never
        // lowers the minimum.
        double min = 21;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            min = Math.min(min, contrast(((ViewGroup) v).getChildAt(i), bg));
        }
        return min;
    }

    // Settings → 場控 → search a user, make them a controller, and undo it.
    @Test
    public void roomControllers() {
        // Opens the settings from the personal tab as luna, then the 場控 row.
        logIn("luna", "luna1234");
        MainActivity main = launch(MainActivity.class).get();
        waitUntil("the user data", () -> Settings.getUserData() != null);
        tap(main.findViewById(R.id.btnTabPersonal));
        tap(main.findViewById(R.id.btnSettings));
        Activity settings = follow(nextStarted()).get();
        android.widget.ListView rows = settings.findViewById(R.id.listView);
        // Each settings row's view is built from the adapter and its texts searched; the row
        // containing 場控 is clicked as the user would.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            android.view.View row = rows.getAdapter().getView(i, null, rows);
            if (WatchLiveTest.texts(row).contains("場控")) {
                rows.performItemClick(row, i, i);
            }
        }
        RoomControlActivity control = (RoomControlActivity) follow(nextStarted()).get();

        // Typing into the search field starts the search; the wait holds until a result row is
        // laid out.
        control.search.setText("fan");
        waitUntil("the result", () -> control.recyclerView.getChildCount() > 0);
        tap(control.recyclerView.getChildAt(0).findViewById(R.id.control));
        // Each pass advances the looper clock 20 ms, then checks the switch's drawable by the
        // resource it was created from.
        waitUntil("the switch on", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            android.widget.ImageView on = control.recyclerView.getChildAt(0).findViewById(R.id.control);
            return shadowOf(on.getDrawable()).getCreatedFromResId() == R.mipmap.set_ccontrol_button_on;
        });
        // The server now lists fan as luna's controller; a second tap must clear the list.
        assertTrue(server.controllers("luna").contains("fan"));
        tap(control.recyclerView.getChildAt(0).findViewById(R.id.control));
        waitUntil("the removal", () -> server.controllers("luna").isEmpty());
    }

    /** The gallery: a content provider answering the picker's query with a photo file. */
    public static class Gallery extends ContentProvider {
        /**
         * Set by pickPhoto before the provider is created; query returns it for any request.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // One row with only the DATA column, whatever URI, projection or selection is asked
            // for.
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            c.addRow(new Object[]{path});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI is reported as a JPEG image.
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: insert gives no URI, and delete and update change no rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Picks a photo through the picker the screen starts. */
    static void pickPhoto(ApplyHostActivity a) throws Exception {
        // Writes a 40 × 40 JPEG to the app's cache directory for the provider to hand out.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "face.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Gallery.path = photo.getPath();
        Robolectric.buildContentProvider(Gallery.class).create("gallery.test");
        // The screen reads the picked file only with storage read permission, so it is granted up
        // front.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        android.widget.ImageView shown = a.findViewById(R.id.photo);
        android.graphics.drawable.Drawable before = shown.getDrawable();
        tap(a.findViewById(R.id.btnSelect));
        // The select button starts the picker for a result; receiveResult delivers the provider
        // URI as if the user had chosen it.
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery.test/1")));
        // The photo counts as picked once the image view shows a new, non-null drawable.
        waitUntil("the photo", () -> shown.getDrawable() != null && shown.getDrawable() != before);
    }

    // A non-host's go-live leads to the application: the photo is uploaded, the application kept.
    @Test
    public void applyToHost() throws Exception {
        // viewer is not a host, so the go-live intent opens the application form.
        ApplyHostActivity a = (ApplyHostActivity) follow(goLive("viewer", "viewer123")).get();
        pickPhoto(a);
        ((EditText) a.findViewById(R.id.name)).setText("王小明");
        ((EditText) a.findViewById(R.id.phone)).setText("0912345678");
        ((EditText) a.findViewById(R.id.email)).setText("ming@example.com");

        tap(a.findViewById(R.id.btnComplete));

        waitUntil("the sent toast", () -> "發送成功，請靜待審核。".equals(lastToast()));
        assertTrue(a.isFinishing());
        // The server keeps each application as a space-separated line; the last one must begin
        // with login id, name, phone and email.
        assertTrue(server.applications().toString(), server.applications().get(server.applications().size() - 1)
                .startsWith("viewer 王小明 0912345678 ming@example.com "));
    }

    // A phone number not of the form 09xxxxxxxx is refused before anything is sent.
    @Test
    public void applyWithWrongPhone() throws Exception {
        ApplyHostActivity a = (ApplyHostActivity) follow(goLive("fan", "fan12345")).get();
        pickPhoto(a);
        // The count before submitting shows whether a refused submit sent anything.
        int sent = server.applications().size();
        ((EditText) a.findViewById(R.id.name)).setText("小粉絲");
        ((EditText) a.findViewById(R.id.phone)).setText("0812345678");

        tap(a.findViewById(R.id.btnComplete));

        // The phone 0812345678 is refused locally: a toast, the screen stays open and no
        // application reaches the server.
        assertEquals("請先檢查個人資料是否有誤", lastToast());
        assertFalse(a.isFinishing());
        assertEquals(sent, server.applications().size());

        // The phone is optional: left empty, the application is taken.
        ((EditText) a.findViewById(R.id.phone)).setText("");
        tap(a.findViewById(R.id.btnComplete));
        // The wait ends once the toast has changed from the refusal text, which then must be the
        // success message.
        waitUntil("the answer", () -> !"請先檢查個人資料是否有誤".equals(lastToast()));
        assertEquals("發送成功，請靜待審核。", lastToast());
        // With the phone empty, the stored line has an empty field, so the name is followed by two
        // spaces.
        assertTrue(server.applications().get(sent).startsWith("fan 小粉絲  "));
    }
}

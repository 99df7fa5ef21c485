/*
 * Robolectric tests drive the photo screens on a phone-sized configuration, checking each user
 * action against the test server's state afterwards. Photos are reached from the tracking or
 * personal tab, which opens ViewPhotoActivity, and that screen's like button, menu, edit, delete,
 * report, share and comment paths are followed in turn. Each started activity is captured with
 * nextStarted and then brought up with open, so a test can inspect the intent before running the
 * next screen. Helpers at the end find a captioned photo by searching visible RecyclerViews and
 * scrolling one row per look, click list rows by their text, and pause for duplicate loads. Other
 * helpers prepare storage and a JPEG file for the share and post flows.
 */
package com.tordavan.angellive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.tordavan.angellive.model.Photo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;

/** Photos: viewing, liking, the menu, editing, comments and posting a new photo. A phone-sized screen. */
@Config(qualifiers = "w360dp-h780dp")
public class PhotoTest extends AppTest {

    /** The tracking tab's feed → a photo → like, owner, comments; the changed photo goes back to the feed. */
    @Test
    public void viewAndLikeAPhotoFromTheFeed() {
        int id = server.postPhoto("angel", "海邊的夕陽");
        server.createUser("dview", "dview123", false);
        logIn("dview", "dview123");
        MainActivity main = launch(MainActivity.class).get();
        main.findViewById(R.id.btnTabTrack).performClick();
        photoCell(main, "海邊的夕陽").performClick();

        // The intent is kept because receiveResult further down must be matched to this same
        // request for MainActivity to take the result.
        Intent viewIntent = nextStarted();
        ViewPhotoActivity a = open(viewIntent);
        waitUntil("the photo", () -> screenText(a).contains("海邊的夕陽"));
        // Without this pause the like could be overwritten by the screen's second load reply; see
        // settle.
        settle();
        ((View) a.findViewById(R.id.button_like).getParent()).performClick();
        // The count text only changes after the server has answered the like.
        waitUntil("the like", () -> screenText(a).contains("1 個讚"));
        assertEquals(Collections.singleton("dview"), server.photoLikers(id));

        // Tapping the owner's thumbnail starts another screen whose liveMasterId extra must be the
        // poster's user id.
        a.findViewById(R.id.imageview_thumbImage).performClick();
        assertEquals(server.userId("angel"), nextStarted().getStringExtra("liveMasterId"));
        a.findViewById(R.id.textview_comments).performClick();
        assertEquals(CommentActivity.class.getName(), nextStarted().getComponent().getClassName());

        a.findViewById(R.id.imagebutton_back).performClick();
        // Robolectric does not deliver activity results by itself, so the result intent the photo
        // screen set when going back is handed to MainActivity by hand. The feed updates its copy
        // of the photo from it.
        shadowOf(main).receiveResult(viewIntent, Activity.RESULT_OK, shadowOf(a).getResultIntent());
        FeedTrackFragment feed = (FeedTrackFragment) main.getFragmentManager().findFragmentById(R.id.track_container);
        waitUntil("the feed's copy", () -> {
            // The photo is matched by id rather than position. The check stays false until that
            // entry shows both one like and the liked flag.
            for (int i = 0; i < feed.mPhotos.getCount(); i++) {
                Photo p = feed.mPhotos.get(i);
                if (p.getId().equals(String.valueOf(id))) {
                    return p.getLikes() == 1 && p.isLiked();
                }
            }
            return false;
        });
    }

    /** A photo that no longer exists is announced and its screen closes. */
    @Test
    public void aDeletedPhotoClosesItsScreen() {
        logIn("viewer", "viewer123");
        // A Photo holding only an id the server has no photo for, so the screen's load must fail.
        Photo gone = new Gson().fromJson("{\"id\":\"9999\"}", Photo.class);
        ViewPhotoActivity a = launch(ViewPhotoActivity.class, ViewPhotoActivity.newStartIntent(RuntimeEnvironment.getApplication(), gone)).get();
        waitUntil("the screen to close", a::isFinishing);
        assertEquals("相片不存在", lastToast());
    }

    /** The owner edits the caption and deletes the photo from its menu. */
    @Test
    public void ownerEditsAndDeletesAPhoto() {
        // postPhoto returns the new photo's id, which is used to query the server's copy
        // afterwards.
        int id = server.postPhoto("angel", "舊的說明");
        logIn("angel", "angel123");
        MainActivity main = launch(MainActivity.class).get();
        main.findViewById(R.id.btnTabPersonal).performClick();
        photoCell(main, "舊的說明").performClick();
        ViewPhotoActivity a = open(nextStarted());
        waitUntil("the photo", () -> screenText(a).contains("舊的說明"));

        a.findViewById(R.id.button_more).performClick();
        // The owner's menu hides the report entry.
        assertEquals(View.GONE, a.findViewById(R.id.btnReport).getVisibility());
        a.findViewById(R.id.btnEdit).performClick();
        PhotoEditActivity edit = open(nextStarted());
        EditText content = edit.findViewById(R.id.editContent);
        // The caption is filled in asynchronously, so the test waits for it before overwriting.
        waitUntil("the caption", () -> content.getText().toString().equals("舊的說明"));
        content.setText("新的說明");
        edit.findViewById(R.id.btnSend).performClick();
        waitUntil("the edit", edit::isFinishing);
        assertEquals("發表成功", lastToast());
        assertEquals("新的說明", server.photoContent(id));

        a.findViewById(R.id.button_more).performClick();
        a.findViewById(R.id.btnDelete).performClick();
        waitUntil("the delete", a::isFinishing);
        assertEquals("相片已刪除", lastToast());
        // After deletion the server has no content for the id.
        assertNull(server.photoContent(id));
    }

    /** The owner deletes from a row's menu in the list of the personal page; the list reloads. */
    @Test
    public void ownerDeletesFromTheList() {
        server.createUser("d2own", "d2own123", true);
        int id = server.postPhoto("d2own", "要刪的照片");
        server.postPhoto("d2own", "留下的照片");
        logIn("d2own", "d2own123");
        MainActivity main = launch(MainActivity.class).get();
        main.findViewById(R.id.btnTabPersonal).performClick();
        // Waiting for the cell first makes sure the personal page has loaded before switching it
        // to list mode.
        photoCell(main, "要刪的照片");
        main.findViewById(R.id.page_personal).findViewById(R.id.btnList).performClick();
        // Two getParent steps climb from the picture to its whole row, which holds the row's own
        // menu button.
        View row = (View) photoCell(main, "要刪的照片").getParent().getParent();
        row.findViewById(R.id.button_more).performClick();
        View list = row;
        // The opened menu is not inside the row, so ancestors are walked until one contains it.
        while (list.findViewById(R.id.menu) == null) {
            list = (View) list.getParent();
        }
        list.findViewById(R.id.menu).findViewById(R.id.btnDelete).performClick();
        // Requiring the other photo to remain shows that the list was reloaded rather than just
        // emptied.
        waitUntil("the list without it", () -> !screenText(main).contains("要刪的照片")
                && screenText(main).contains("留下的照片"));
        assertNull(server.photoContent(id));
    }

    /** Another user's menu reports the photo, shares it, and takes the like back. */
    @Test
    public void othersReportShareAndUnlikeAPhoto() throws Exception {
        int id = server.postPhoto("luna", "山上的雲");
        server.createUser("dother", "dother123", false);
        logIn("dother", "dother123");
        MainActivity main = launch(MainActivity.class).get();
        main.findViewById(R.id.btnTabTrack).performClick();
        photoCell(main, "山上的雲").performClick();
        ViewPhotoActivity a = open(nextStarted());
        waitUntil("the photo", () -> screenText(a).contains("山上的雲"));
        settle();
        ((View) a.findViewById(R.id.button_like).getParent()).performClick();
        waitUntil("the like", () -> server.photoLikers(id).contains("dother"));

        a.findViewById(R.id.button_more).performClick();
        // For a non-owner the menu hides edit and, because the photo is liked, offers taking the
        // like back.
        assertEquals(View.GONE, a.findViewById(R.id.btnEdit).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnRecoverLove).getVisibility());
        a.findViewById(R.id.btnReport).performClick();
        Intent report = nextStarted();
        assertEquals(ReportActivity.TYPE_PHOTO, report.getIntExtra("type", -1));
        ReportActivity r = open(report);
        // The reason row is picked by its label once the list has rows.
        clickRow(r, "暴力內容");
        waitUntil("the report", r::isFinishing);
        // The server records each report as a single string, starting with the reporter, the kind
        // and the photo id.
        assertTrue(server.reports().contains("dother photo " + id + " 2"));

        // Storage must be granted and prepared before sharing, because the share writes a file.
        grantStorage();
        a.findViewById(R.id.button_more).performClick();
        a.findViewById(R.id.btnShare).performClick();
        Intent share = nextStarted();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text ends with a newline followed by the caption.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n山上的雲"));
        // The image is shared through a FileProvider uri, identified by its authority.
        assertEquals("com.tordavan.truelovelive.provider", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());

        a.findViewById(R.id.button_more).performClick();
        a.findViewById(R.id.btnRecoverLove).performClick();
        // Taking the like back brings the shown count to zero.
        waitUntil("the unlike", () -> screenText(a).contains("0 個讚"));
        assertTrue(server.photoLikers(id).isEmpty());
    }

    /** Comments from the feed's comment button: listed, posted; an empty one is not sent. */
    @Test
    public void commentOnAPhoto() {
        int id = server.postPhoto("angel", "早安");
        server.createUser("dcomment", "dcomment123", false);
        logIn("dcomment", "dcomment123");
        MainActivity main = launch(MainActivity.class).get();
        main.findViewById(R.id.btnTabTrack).performClick();
        // The comment button sits in the row, two levels above the picture cell.
        View row = (View) photoCell(main, "早安").getParent().getParent();
        row.findViewById(R.id.imagebutton_comment).performClick();
        CommentActivity c = open(nextStarted());

        // Sending with an empty field only shows a prompt. The single-comment check below confirms
        // nothing was posted.
        c.findViewById(R.id.btnSend).performClick();
        assertEquals("請輸入內容", lastToast());
        ((EditText) c.findViewById(R.id.edit_comment)).setText("好美的早晨");
        c.findViewById(R.id.btnSend).performClick();
        waitUntil("the comment listed", () -> ((ListView) c.findViewById(R.id.listView)).getAdapter().getCount() == 1);
        assertEquals(Collections.singletonList("好美的早晨"), server.comments(id));
        // A comment posted a moment ago is labelled with the relative time text.
        assertTrue(texts(c.findViewById(R.id.listView)).toString(), texts(c.findViewById(R.id.listView)).contains("剛剛"));
        // The input field is cleared after a successful send.
        assertEquals("", ((EditText) c.findViewById(R.id.edit_comment)).getText().toString());
    }

    /**
     * A host's add-photo tile opens the camera; with no camera to open, the screen stays for a
     * pick; the picked image is filtered, captioned, uploaded and posted, and the personal page shows it.
     */
    @Test
    public void hostPostsANewPhoto() throws Exception {
        // The count before posting lets the final check expect exactly one more photo.
        int before = server.photos("angel").size();
        logIn("angel", "angel123");
        MainActivity main = launch(MainActivity.class).get();
        main.findViewById(R.id.btnTabPersonal).performClick();
        // Position 0 of the personal page's first RecyclerView is the add-photo tile. Its view
        // holder exists only once the list is laid out.
        waitUntil("the add-photo tile", () -> firstList(main.findViewById(R.id.page_personal)) != null
                && firstList(main.findViewById(R.id.page_personal)).findViewHolderForAdapterPosition(0) != null);
        firstList(main.findViewById(R.id.page_personal)).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imageview_viewphoto).performClick();
        // The permission is granted before Camera2Activity is created from the captured intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera2Activity camera = open(nextStarted());
        TextureView texture = camera.findViewById(R.id.texture);
        // Robolectric offers no real camera. Firing the surface callback by hand makes the
        // activity try to open one, which fails with a toast while the screen stays open.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 360, 480);
        assertEquals("無法開啟相機", lastToast());
        assertFalse(camera.isFinishing());

        // The gallery hands back a content uri of a stored image.
        HostLiveTest.Gallery.path = stillFile().getPath();
        Robolectric.buildContentProvider(HostLiveTest.Gallery.class).create("gallery.test");
        camera.findViewById(R.id.pick_btn).performClick();
        Intent picker = nextStarted();
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        assertEquals("image/*", picker.getType());
        // The picker's result goes back to the camera screen as a content uri on the registered
        // authority.
        shadowOf(camera).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery.test/1")));
        ImageProcessActivity process = open(nextStarted());
        ImageView photo = process.findViewById(R.id.photo);
        waitUntil("the still", () -> photo.getDrawable() instanceof BitmapDrawable);
        Bitmap loaded = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        process.findViewById(R.id.clarity).performClick();
        // The filter is detected by object identity: the drawable must hold a new Bitmap instance,
        // not just changed pixels.
        waitUntil("the sharpened picture", () -> ((BitmapDrawable) photo.getDrawable()).getBitmap() != loaded);
        process.findViewById(R.id.next).performClick();

        ImageCommentActivity comment = open(nextStarted());
        waitUntil("the picture", () -> ((ImageView) comment.findViewById(R.id.photo)).getDrawable() instanceof BitmapDrawable);
        ((EditText) comment.findViewById(R.id.message)).setText("今天的新照片");
        comment.findViewById(R.id.next).performClick();
        // After posting, the next started screen is the main one, and the success toast has
        // already been shown.
        Intent back = nextStarted();
        assertEquals("發表成功", lastToast());
        assertEquals(before + 1, server.photos("angel").size());
        // Opening the main screen from that intent must show the new caption on the personal page.
        MainActivity personal = open(back);
        assertNotNull(photoCell(personal, "今天的新照片"));
    }

    /** A post without a caption is refused before anything is uploaded. */
    @Test
    public void aPostNeedsACaption() throws Exception {
        int before = server.photos("angel").size();
        logIn("angel", "angel123");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ImageCommentActivity.class);
        // The picture path is passed straight in, skipping the camera and filter screens.
        i.putExtra("picturePath", stillFile().getPath());
        ImageCommentActivity comment = launch(ImageCommentActivity.class, i).get();
        comment.findViewById(R.id.next).performClick();
        // The prompt is waited for because the check may not run synchronously. The unchanged
        // count shows nothing was uploaded.
        waitUntil("the prompt", () -> "請輸入內容".equals(lastToast()));
        assertEquals(before, server.photos("angel").size());
    }

    /** Like in the feed list updates the row's count from the server's like. */
    @Test
    public void likeInTheFeedList() {
        int id = server.postPhoto("luna", "午後咖啡");
        server.createUser("dlike", "dlike123", false);
        logIn("dlike", "dlike123");
        MainActivity main = launch(MainActivity.class).get();
        main.findViewById(R.id.btnTabTrack).performClick();
        View row = (View) photoCell(main, "午後咖啡").getParent().getParent();
        ((View) row.findViewById(R.id.button_like).getParent()).performClick();
        // The row's count is refreshed from the server's like reply.
        waitUntil("the row's count", () -> texts(row).contains("1 個讚"));
        assertEquals(Collections.singleton("dlike"), server.photoLikers(id));
    }

    /**
     * The screen loads its photo twice (on create and on resume); a like sent before both replies
     * are in can be overwritten by the older reply, so taps wait for them.
     */
    static void settle() {
        // A fixed 500 ms wait, since no signal marks the end of both loads.
        long end = System.currentTimeMillis() + 500;
        waitUntil("the screen's loads", () -> System.currentTimeMillis() > end);
    }

    /**
     * Storage granted, with the device's Download folder where shares are written. FileProvider
     * keeps the storage roots of the first test that shared; each test has its own folders.
     */
    static void grantStorage() throws Exception {
        // The share writes into Download, so the folder must exist in this test's storage root.
        new File(Environment.getExternalStorageDirectory(), "Download").mkdirs();
        // FileProvider keeps a private static cache of path roots per authority. Clearing it makes
        // the next share read this test's folders instead of an earlier test's.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** A JPEG still of a plain colour, as the camera would leave it. */
    static File stillFile() throws Exception {
        // A fixed name in the cache dir, so each call overwrites the file from the last one.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "still.jpg");
        // An 80 by 60 bitmap of one colour, saved as JPEG at quality 90.
        Bitmap b = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(200, 120, 40));
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    /** The activity the intent names, started as the system would. */
    static <T extends Activity> T open(Intent intent) {
        // T is inferred from the caller's assignment, so a wrong activity type fails there with a
        // ClassCastException.
        return AppTest.<T>follow(intent).get();
    }

    /** The feed row showing this caption, once the feed has loaded: its picture (the list scrolls to it). */
    static View photoCell(Activity a, String caption) {
        // A one-element array lets the lambda keep the view it found, since lambdas cannot assign
        // to locals.
        final View[] cell = new View[1];
        // Each check searches again, and each miss scrolls a list one row further.
        waitUntil("a photo in the feed", () -> (cell[0] = find(a.getWindow().getDecorView(), caption)) != null);
        return cell[0];
    }

    /** Clicks the row of the activity's list showing this text. */
    static void clickRow(Activity a, String text) {
        ListView list = a.findViewById(R.id.listView);
        // Only rows currently attached count, so the wait also covers the list's first layout.
        waitUntil("a row " + text, () -> rowOf(list, text) >= 0);
        int i = rowOf(list, text);
        // getChildAt takes an index relative to the first visible row, while the click gets the
        // adapter position as both position and id.
        list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
    }

    private static int rowOf(ListView list, String text) {
        // Only laid-out children are searched. The result is turned into an adapter position by
        // adding the first visible position.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getFirstVisiblePosition() + i;
            }
        }
        return -1;
    }

    /**
     * A depth-first search in child order that returns the first RecyclerView met, or null when
     * the subtree has none.
     */
    static RecyclerView firstList(View v) {
        if (v instanceof RecyclerView) {
            return (RecyclerView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                RecyclerView found = firstList(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View find(View v, String caption) {
        // Lists that are not visible, such as those on hidden tabs, are skipped.
        if (v instanceof RecyclerView && v.getVisibility() == View.VISIBLE) {
            RecyclerView rv = (RecyclerView) v;
            int last = -1;
            for (int i = 0; i < rv.getChildCount(); i++) {
                View row = rv.getChildAt(i);
                View picture = row.findViewById(R.id.imageview_viewphoto);
                if (picture != null && texts(row).contains(caption)) {
                    return picture;
                }
                // Keeps the highest adapter position on screen. Rows without a position give -1
                // and leave last unchanged unless all do.
                last = Math.max(last, rv.getChildAdapterPosition(row));
            }
            // Not on screen: the next look scrolls one row further, and from the end back to the top.
            int count = rv.getAdapter() == null ? 0 : rv.getAdapter().getItemCount();
            if (count > 0) {
                // With 10 items and row 3 the last shown, this scrolls to 4. With row 9 last, it
                // wraps to 0. With no positioned rows, last is -1, giving 0.
                rv.scrollToPosition(last + 1 < count ? last + 1 : 0);
            }
            // The scroll only takes effect on the next layout, so this look reports nothing and a
            // later poll searches again. The parent loop still goes on to sibling views.
            return null;
        }
        // A group that is not visible is not searched, so captions on hidden pages are never
        // matched.
        if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), caption);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

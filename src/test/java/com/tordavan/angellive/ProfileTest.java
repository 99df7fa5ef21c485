/*
 * Exercises a host's profile page, and the social actions reached from it, against the test
 * server. The tests cover the header and counters, following and unfollowing, blocking and
 * unblocking, reporting, sharing, fans lists and buying an event avatar with points. Most tests
 * reach the page the way a user does, through hostPageFromFeed: it posts a photo for the host,
 * logs in, opens the feed's tracking tab and taps that photo's owner avatar. Menu items are found
 * with outsidePager, which skips the pager of photo pages that carry menus of their own. The
 * class's screen qualifier gives every test the same layout.
 */
package com.tordavan.angellive;

import static com.tordavan.angellive.PhotoTest.clickRow;
import static com.tordavan.angellive.PhotoTest.open;
import static com.tordavan.angellive.PhotoTest.photoCell;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.tordavan.angellive.settings.BlacklistActivity;
import com.tordavan.angellive.settings.PersonalSettingsActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;


/** Profiles and social: a host's page, follow, block, report, share, lists of fans, event avatars. */
@Config(qualifiers = "w360dp-h780dp")
public class ProfileTest extends AppTest {

    /** A host's page, opened from the owner's avatar on a photo of the tracking tab's feed. */
    private HostIntroActivity hostPageFromFeed(String loginId, String password, String host, String caption) {
        // Posted before MainActivity launches, so the feed it loads includes this photo.
        server.postPhoto(host, caption);
        logIn(loginId, password);
        MainActivity main = launch(MainActivity.class).get();
        main.findViewById(R.id.btnTabTrack).performClick();
        // Climbs two parents from the caption's cell to the feed row that holds the owner's
        // avatar.
        View row = (View) photoCell(main, caption).getParent().getParent();
        row.findViewById(R.id.imageview_thumbImage).performClick();
        // The tap only queues an intent; open builds the HostIntroActivity from it.
        HostIntroActivity page = open(nextStarted());
        // The level text 青銅1 appears once the profile has loaded, so it marks the page as ready.
        waitUntil("the profile", () -> screenText(page).contains("青銅1"));
        return page;
    }

    /** Header, level, counters (fans, follows, hearts) and the host's own photos. */
    @Test
    public void viewAHostProfile() {
        server.createUser("pstar", "pstar123", true);
        server.createUser("pfan1", "pfan1123", false);
        server.createUser("pview", "pview123", false);
        // pfan1 follows pstar, pstar follows luna and pfan1 likes pstar's photo, so each of the
        // three counters reads 1.
        server.follow("pfan1", "pstar");
        server.follow("pstar", "luna");
        server.like("pfan1", server.postPhoto("pstar", "第一張"));
        HostIntroActivity page = hostPageFromFeed("pview", "pview123", "pstar", "第二張");
        // Joins title, name, level and the three counters into one assertion, so a mismatch shows
        // all six values at once.
        assertEquals("帳號: pstar | pstar | 青銅1 | 1 | 1 | 1", String.join(" | ",
                ((TextView) page.findViewById(R.id.title)).getText(), ((TextView) page.findViewById(R.id.name)).getText(),
                ((TextView) page.findViewById(R.id.tx_level)).getText(), ((TextView) page.findViewById(R.id.numOfFans)).getText(),
                ((TextView) page.findViewById(R.id.numOfTracks)).getText(), ((TextView) page.findViewById(R.id.numOfHearts)).getText()));
        // The earlier photo, not the one tapped in the feed, shows that the page lists the host's
        // own photos.
        assertTrue(photoCell(page, "第一張") != null);
    }

    /** Follow and unfollow from the profile; the button and the server agree. */
    @Test
    public void followAndUnfollow() {
        server.createUser("pfollow", "pfollow123", false);
        HostIntroActivity page = hostPageFromFeed("pfollow", "pfollow123", "luna", "河堤");
        TextView button = page.findViewById(R.id.btnTrack);
        assertEquals("追蹤", button.getText().toString());
        button.performClick();
        // Both must hold: the server records the follow and the button reads 追蹤中.
        waitUntil("the follow", () -> server.follows("pfollow").contains("luna")
                && "追蹤中".equals(button.getText().toString()));
        button.performClick();
        // After unfollowing, pfollow follows nobody.
        waitUntil("the unfollow", () -> server.follows("pfollow").isEmpty()
                && "追蹤".equals(button.getText().toString()));
    }

    /** A host blocks from the profile menu, then unblocks in settings' blacklist. */
    @Test
    public void blockAndUnblock() {
        // phost is created as a host, which the block item needs in order to show.
        server.createUser("phost", "phost123", true);
        HostIntroActivity page = hostPageFromFeed("phost", "phost123", "luna", "晚霞");
        page.findViewById(R.id.btnMore).performClick();
        TextView block = (TextView) menuItem(page, R.id.btnBlock);
        assertEquals(View.VISIBLE, block.getVisibility());
        assertEquals("封鎖使用者", block.getText().toString());
        block.performClick();
        waitUntil("the block", () -> "封鎖完成".equals(lastToast()));
        assertTrue(server.blocks("phost").contains("luna"));

        // A second MainActivity leads to settings while the profile page stays behind it.
        MainActivity main = launch(MainActivity.class).get();
        main.findViewById(R.id.btnTabPersonal).performClick();
        main.findViewById(R.id.btnSettings).performClick();
        PersonalSettingsActivity settings = open(nextStarted());
        clickRow(settings, "黑名單");
        BlacklistActivity blacklist = open(nextStarted());
        // The blacklist shows luna under the name 露娜.
        waitUntil("the blocked user", () -> screenText(blacklist).contains("露娜"));
        // The row's button unblocks, and the test waits until phost blocks no one.
        blacklist.findViewById(R.id.button_tracking).performClick();
        waitUntil("the unblock", () -> server.blocks("phost").isEmpty());
    }

    /** Users who are not hosts get no block item. */
    @Test
    public void onlyHostsMayBlock() {
        server.createUser("pplain", "pplain123", false);
        HostIntroActivity page = hostPageFromFeed("pplain", "pplain123", "angel", "清晨");
        page.findViewById(R.id.btnMore).performClick();
        // pplain is not a host, so the menu hides block but still shows report.
        assertEquals(View.GONE, menuItem(page, R.id.btnBlock).getVisibility());
        assertEquals(View.VISIBLE, menuItem(page, R.id.btnReport).getVisibility());

        // A host's own page offers no block either.
        logIn("angel", "angel123");
        // Opens the profile of the logged-in user, angel, by passing the user's own data.
        HostIntroActivity.startActivity(launch(RecommendsActivity.class).get(), Settings.getUserData());
        HostIntroActivity own = (HostIntroActivity) follow(nextStarted()).get();
        own.findViewById(R.id.btnMore).performClick();
        assertEquals(View.GONE, menuItem(own, R.id.btnBlock).getVisibility());
    }

    /** Reporting a user with one of the server's reasons; the server records it. */
    @Test
    public void reportAUser() {
        server.createUser("preport", "preport123", false);
        HostIntroActivity page = hostPageFromFeed("preport", "preport123", "luna", "湖邊散步");
        page.findViewById(R.id.btnMore).performClick();
        menuItem(page, R.id.btnReport).performClick();
        Intent report = nextStarted();
        // A default of -1 makes a missing type extra fail the check.
        assertEquals(ReportActivity.TYPE_MASTER, report.getIntExtra("type", -1));
        ReportActivity r = open(report);
        clickRow(r, "騷擾或霸凌");
        waitUntil("the report", () -> r.isFinishing() && "完成".equals(lastToast()));
        // The server's record joins the reporter, "user", the reported user's id and 2, the number
        // recorded for the reason 騷擾或霸凌.
        assertTrue(server.reports().toString(), server.reports().contains("preport user " + server.userId("luna") + " 2"));
    }

    /** Share asks for storage first; granted, it sends the picture and the intro. */
    @Test
    public void shareAProfile() throws Exception {
        server.createUser("pshare", "pshare123", false);
        HostIntroActivity page = hostPageFromFeed("pshare", "pshare123", "luna", "市集");
        page.findViewById(R.id.btnMore).performClick();
        menuItem(page, R.id.btnShare).performClick();
        // Only index 1 of the requested permissions is checked, and it must be the storage
        // permission.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(page).getLastRequestedPermission().requestedPermissions[1]);
        // The system's permission dialog, and nothing shared yet.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", nextStarted().getAction());

        // Once storage is granted, the same menu item shares right away.
        PhotoTest.grantStorage();
        menuItem(page, R.id.btnShare).performClick();
        Intent share = nextStarted();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text ends with luna's intro, after a newline.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n喜歡畫畫與旅行。"));
        // The picture is passed as a content URI under that provider authority.
        assertEquals("com.tordavan.truelovelive.provider", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
    }

    /** A host's fans list from the profile counter; a row opens that fan's profile, its button follows the fan. */
    @Test
    public void fansListOfAHost() {
        server.createUser("pfans", "pfans123", false);
        server.createUser("pfanb", "pfanb123", false);
        // pfanb follows angel, so angel's fans list contains pfanb.
        server.follow("pfanb", "angel");
        HostIntroActivity page = hostPageFromFeed("pfans", "pfans123", "angel", "小巷");
        page.findViewById(R.id.btnNumOfFans).performClick();
        Intent fans = nextStarted();
        // The type extra selects the fans list; -1 as the default makes a missing extra fail.
        assertEquals(FansListActivity.TYPE_FANS, fans.getIntExtra("type", -1));
        FansListActivity list = open(fans);
        assertTrue(screenText(list).contains("小天使 的粉絲"));
        clickRow(list, "pfanb");
        // Tapping the row starts a profile for that fan, identified by the liveMasterId extra.
        assertEquals(server.userId("pfanb"), nextStarted().getStringExtra("liveMasterId"));
        // From the list: the row's follow button.
        list.findViewById(R.id.button_tracking).performClick();
        waitUntil("the follow", () -> server.follows("pfans").contains("pfanb"));
        // The row bound anew keeps showing the follow.
        ListView rows = list.findViewById(R.id.listView);
        // getView with no recycled view binds the row anew, so a checked toggle shows that the
        // follow state comes from the adapter's data, not from the tapped view.
        waitUntil("the rebound row followed", () -> ((ToggleButton) rows.getAdapter().getView(0, null, rows)
                .findViewById(R.id.button_tracking)).isChecked());
    }

    /** A private list is not opened. */
    @Test
    public void aPrivateFansListIsNotOpened() {
        server.createUser("pprivate", "pprivate123", true);
        server.createUser("pcurious", "pcurious123", false);
        // With pprivate's lists private, neither counter tap below may start an activity.
        server.setPrivateTrackingList("pprivate", true);
        HostIntroActivity page = hostPageFromFeed("pcurious", "pcurious123", "pprivate", "秘密花園");
        page.findViewById(R.id.btnNumOfFans).performClick();
        page.findViewById(R.id.btnNumOfTracks).performClick();
        // Neither tap started an activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** My own lists from the personal page: whom I follow (mode 1) and who liked my photos (mode 2). */
    @Test
    public void myFollowsAndLikers() {
        server.createUser("pmine", "pmine123", true);
        server.follow("pmine", "luna");
        // viewer likes pmine's photo, so the likers list shows one heart, written as 01.
        server.like("viewer", server.postPhoto("pmine", "我的貓"));
        logIn("pmine", "pmine123");
        MainActivity main = launch(MainActivity.class).get();
        main.findViewById(R.id.btnTabPersonal).performClick();
        main.findViewById(R.id.btnNumOfTracks).performClick();
        FansListActivity tracks = open(nextStarted());
        waitUntil("the followed host", () -> screenText(tracks).contains("露娜"));
        // Taps on main, the personal tab that is still open, after the first list was opened.
        main.findViewById(R.id.btnNumOfHearts).performClick();
        FansListActivity likers = open(nextStarted());
        waitUntil("the liker's hearts", () -> screenText(likers).contains("01 個愛心"));
    }

    /** The profile's event icon → the host's events → an avatar bought with points. */
    @Test
    public void buyAnEventAvatar() {
        server.createUser("pbuyer", "pbuyer123", false);
        // 1000 points, so the 300-point avatar leaves 700.
        server.givePoints("pbuyer", 1000);
        HostIntroActivity page = hostPageFromFeed("pbuyer", "pbuyer123", "angel", "祭典");
        page.findViewById(R.id.info_person_item_icon_ad).performClick();
        MyEventListActivity events = open(nextStarted());
        clickRow(events, "夏日祭");
        Intent avatars = nextStarted();
        // The avatars screen receives angel's id as masterId.
        assertEquals(server.userId("angel"), avatars.getStringExtra("masterId"));
        MyEventActivity shop = open(avatars);
        // The buy button exists only after the avatar data has loaded.
        waitUntil("the avatar", () -> shop.findViewById(R.id.angel_buy_button) != null);
        shop.findViewById(R.id.angel_buy_button).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("是否確定要扣 300 點進行頭銜兌換？", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        // Confirming charges 300 points: 1000 minus 300 leaves 700 on the server.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the payment", () -> server.points("pbuyer") == 700);
    }

    /** With too few points the app refuses before asking the server. */
    @Test
    public void tooFewPointsForAnAvatar() {
        // Recorded first, so the check can show the server's balance did not move, whatever fan
        // starts with.
        int before = server.points("fan");
        logIn("fan", "fan12345");
        MyEventActivity shop = launch(MyEventActivity.class, eventIntent()).get();
        waitUntil("the avatar", () -> shop.findViewById(R.id.angel_buy_button) != null);
        shop.findViewById(R.id.angel_buy_button).performClick();
        // The refusal dialog is checked right after the tap with no wait, so it must appear
        // synchronously.
        assertEquals("點數不足，請洽客服。", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(before, server.points("fan"));
    }

    /** The intent MyEventListActivity makes for a host's first event. */
    private static Intent eventIntent() {
        // Opens the shop directly for luna's event 1, without going through the list.
        return new Intent(RuntimeEnvironment.getApplication(), MyEventActivity.class)
                .putExtra("masterId", server.userId("luna")).putExtra("eventId", 1);
    }

    /** An item of the profile's own menu (the photo pages in its pager have menus of their own). */
    private static View menuItem(HostIntroActivity page, int id) {
        // Searches from the window's root view, so items outside the activity's content view are
        // found too.
        return outsidePager(page.getWindow().getDecorView(), id);
    }

    /**
     * Depth-first search that returns the first match in child order. The subtree under
     * R.id.personalPager is not searched, but the pager itself still matches if its own id is
     * asked for.
     */
    private static View outsidePager(View v, int id) {
        if (v.getId() == id) {
            return v;
        }
        if (v instanceof ViewGroup && v.getId() != R.id.personalPager) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = outsidePager(((ViewGroup) v).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        // null when the id exists only inside the pager or not at all.
        return null;
    }
}

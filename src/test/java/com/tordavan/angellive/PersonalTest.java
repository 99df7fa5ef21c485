/*
 * Robolectric tests for MainActivity's personal tab and the screens reached from the settings hub:
 * counters and menu, avatar upload, profile edit, password change, phone binding, privacy,
 * notifications, FAQ, feedback and invite. Most tests create a fresh user and open the personal
 * page through personalPageController. That method waits until the page's own user-data reload has
 * answered, so later changes aren't overwritten. The tests then reach a settings screen through
 * hub and hubRow by following the intent each tap starts. Results are read from the server,
 * through serverInfo's use of the app's personal-info call, or from the local copy in Settings.
 */
package com.tordavan.angellive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.Gson;
import com.tordavan.angellive.http.Response;
import com.tordavan.angellive.impl.UserManagerImpl;
import com.tordavan.angellive.model.LiveMaster;
import com.tordavan.angellive.settings.BindPhoneNumberActivity;
import com.tordavan.angellive.settings.BlacklistActivity;
import com.tordavan.angellive.settings.FeedbackExternalActivity;
import com.tordavan.angellive.settings.NotificationSettings;
import com.tordavan.angellive.settings.PersonalChangePasswordActivity;
import com.tordavan.angellive.settings.PersonalDataEditActivity;
import com.tordavan.angellive.settings.PersonalSettingsActivity;
import com.tordavan.angellive.settings.PrivacyActivity;
import com.tordavan.angellive.settings.TroubleShootingActivity;
import com.tordavan.angellive.tracker.GenericTracker;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

/** The personal page and the settings screens, from MainActivity's personal tab. */
public class PersonalTest extends AppTest {

    /** Logs in and opens the personal tab the way the app does; waits for the user's header. */
    static MainActivity personalPage(String loginId, String password) {
        return personalPageController(loginId, password).get();
    }

    static ActivityController<MainActivity> personalPageController(String loginId, String password) {
        logIn(loginId, password);
        // The page reloads the user data as it opens; a person acts only after that answer is in,
        // so it can't land after a change the test makes and put the old data back.
        final int[] reloads = new int[1];
        // The observer counts each user-data change. It is registered before the activity starts
        // so the page's first reload isn't missed.
        Settings.registerUDChangeObserver((o, arg) -> reloads[0]++);
        // Starting through MainActivity.startActivity with TAB_PERSONAL builds the intent as the
        // app does; follow runs the activity from that captured intent.
        MainActivity.startActivity(RuntimeEnvironment.getApplication(), MainActivity.TAB_PERSONAL);
        ActivityController<MainActivity> c = follow(nextStarted());
        // The account line alone could show from data already held before the reload answered. The
        // counter makes the wait also cover that answer.
        waitUntil("the personal page of " + loginId, () -> reloads[0] > 0 && screenText(c.get()).contains("帳號: " + loginId));
        return c;
    }

    /** Taps a view of the personal page and follows the screen it starts. */
    static Activity open(MainActivity main, int id) {
        // The id is looked up under page_personal, so a view with the same id on another page
        // isn't tapped.
        main.findViewById(R.id.page_personal).findViewById(id).performClick();
        return follow(nextStarted()).get();
    }

    /** Taps row i of the personal menu page (PersonalFragment) and follows the screen it opens. */
    static <T extends Activity> ActivityController<T> menuRow(MainActivity main, int i) {
        main.findViewById(R.id.page_personal).findViewById(R.id.btnPersonal).performClick();
        final ListView[] shown = new ListView[1];
        // The menu list exists only after btnPersonal has switched pages, so the lookup is polled.
        waitUntil("the menu", () -> (shown[0] = main.findViewById(R.id.personal_list)) != null);
        ListView menu = shown[0];
        // The row from getView is clicked directly, with no layout. This works because the row
        // carries its own click listener.
        menu.getAdapter().getView(i, null, menu).performClick();
        return follow(nextStarted());
    }

    /** Taps row i of a ListView whose rows the screen tags (onItemClick reads the tag). */
    static void tapRow(Activity a, int listId, int i) {
        ListView list = a.findViewById(listId);
        // A fresh adapter view is passed, so the list needs no layout. i serves as both position
        // and id.
        View row = list.getAdapter().getView(i, null, list);
        list.performItemClick(row, i, i);
    }

    private static PersonalSettingsActivity hub(String loginId, String password) {
        // personalPage has already waited for the reload, so the hub opens on current user data.
        return (PersonalSettingsActivity) open(personalPage(loginId, password), R.id.btnSettings);
    }

    private static ActivityController<Activity> hubRow(String loginId, String password, int row) {
        // Hub rows by index: 0 edit profile, 1 password, 2 phone, 4 privacy, 7 notifications, as
        // settingsHubRowsOpenTheirScreens checks.
        tapRow(hub(loginId, password), R.id.listView, row);
        return follow(nextStarted());
    }

    /** The user's data as the server now holds it, read through the app's personal/info call. */
    private static LiveMaster serverInfo() {
        final LiveMaster[] out = new LiveMaster[1];
        // The call answers asynchronously, and onSuccess parses the body as a LiveMaster. An error
        // leaves out[0] null, so the wait below keeps going.
        UserManagerImpl.get().getPersonalInfo(new GenericTracker() {
            @Override
            public void onSuccess(Response response) {
                out[0] = new Gson().fromJson(response.getContent(), LiveMaster.class);
            }

            @Override
            public void onError(String text) {
            }
        });
        waitUntil("personal/info", () -> out[0] != null);
        return out[0];
    }

    // ---- my page ----

    @Test
    public void myPageShowsCountersMenuAndFans() {
        server.createUser("l1host", "pass11", true);
        server.createUser("l1fan", "pass11", false);
        server.follow("l1fan", "l1host");
        server.postPhoto("l1host", "我的第一張");
        server.givePoints("l1fan", 1500);
        server.pastLive("l1host", 10, 400, "l1fan", "2", 150);   // long ago: in no recent ranking

        MainActivity main = personalPage("l1host", "pass11");
        View page = main.findViewById(R.id.page_personal);
        // The fan count arrives after the page opens, so it is waited for; it reads 1 from the
        // single follow above.
        waitUntil("the fans counter", () -> "1".equals(text(page, R.id.numOfFans)));
        assertTrue(screenText(main), screenText(main).contains("青銅1"));
        // The income is shown with a thousands separator.
        assertEquals("收入 1,500", text(page, R.id.income));
        // The photo grid of a host: the add-photo tile, then the photo.
        waitUntil("the photo grid", () -> hasPhotoList(page.findViewById(R.id.personalPager), 2));

        // The personal menu page: its income row opens the revenue report.
        page.findViewById(R.id.btnPersonal).performClick();
        waitUntil("the menu", () -> main.findViewById(R.id.personal_list) != null);
        ListView menu = main.findViewById(R.id.personal_list);
        // The adapter's item 1 is that row's label, the income row.
        assertEquals("我的收入", menu.getAdapter().getItem(1));
        menu.getAdapter().getView(1, null, menu).performClick();
        assertEquals(RevenueActivity.class.getName(), nextStarted().getComponent().getClassName());

        // The fans counter opens the fans list on its first tab.
        page.findViewById(R.id.btnNumOfFans).performClick();
        Intent fans = nextStarted();
        assertEquals(FansListActivity.class.getName(), fans.getComponent().getClassName());
        // Defaulting to -1 makes a missing type extra fail the check for tab 0.
        assertEquals(0, fans.getIntExtra("type", -1));
    }

    @Test
    public void myPageReloadsTheUserDataOnReturn() throws Exception {
        server.createUser("l1b", "pass11", true);
        server.createUser("l1bfan", "pass11", false);
        ActivityController<MainActivity> c = personalPageController("l1b", "pass11");
        MainActivity main = c.get();
        assertEquals("0", text(main.findViewById(R.id.page_personal), R.id.numOfFans));
        // Pending answers are let through before the follow, so the 1 checked below can only come
        // from the reload after resume.
        letCallsAnswer();
        // Someone follows while the user is away; the page shows it when the user comes back.
        server.follow("l1bfan", "l1b");
        // A pause and resume stand for leaving and coming back. The page reloads the user data on
        // the resume.
        c.pause().resume();
        waitUntil("the new counter", () -> "1".equals(text(main.findViewById(R.id.page_personal), R.id.numOfFans)));
    }

    // ---- change avatar ----

    @Test
    public void changeAvatarUploadsThePickedImage() throws Exception {
        server.createUser("l2user", "pass22", false);
        MainActivity main = personalPage("l2user", "pass22");
        // The avatar from before the upload is kept so the wait can tell when Settings holds a new
        // one.
        String before = Settings.getUserData().getProfilePicture();
        main.findViewById(R.id.page_personal).findViewById(R.id.photo).performClick();
        // The photo tap starts a picker for a result. Its intent is needed to hand the picked
        // image back.
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());

        File f = File.createTempFile("avatar", ".png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            // A real 40 by 40 PNG is written so the app has an image to read from the returned
            // Uri.
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        waitUntil("the new avatar", () -> !before.equals(Settings.getUserData().getProfilePicture()));
        // The new picture's name ends in .jpg even though a PNG was picked.
        assertTrue(Settings.getUserData().getProfilePicture(), Settings.getUserData().getProfilePicture().endsWith(".jpg"));
    }

    // ---- edit profile ----

    @Test
    public void editProfileSendsTheChangedFields() {
        server.createUser("l3user", "pass33", false);
        Activity edit = hubRow("l3user", "pass33", 0).get();
        assertTrue(edit instanceof PersonalDataEditActivity);
        ((EditText) edit.findViewById(R.id.nickname)).setText("新名字");
        ((EditText) edit.findViewById(R.id.email)).setText("me@example.com");
        edit.findViewById(R.id.btnComplete).performClick();
        // The edit screen finishes once the save has answered, so isFinishing marks that the
        // request is done.
        waitUntil("the save", edit::isFinishing);
        assertEquals("新名字", server.nickname("l3user"));
        // The nickname is read straight from the server; the email is read through the app's
        // personal-info call.
        assertEquals("me@example.com", serverInfo().email);
    }

    @Test
    public void editProfileRejectsAMalformedEmail() {
        server.createUser("l3bad", "pass33", false);
        Activity edit = hubRow("l3bad", "pass33", 0).get();
        ((EditText) edit.findViewById(R.id.nickname)).setText("不該送出");
        ((EditText) edit.findViewById(R.id.email)).setText("not-an-email");
        edit.findViewById(R.id.btnComplete).performClick();
        // settle gives a request that was wrongly sent time to arrive before the unchanged
        // nickname is checked.
        settle();
        assertFalse(edit.isFinishing());
        // The nickname is still the login id, so nothing was saved.
        assertEquals("l3bad", server.nickname("l3bad"));
    }

    // ---- change password ----

    static void typePasswords(Activity a, String old, String pw, String again) {
        ((EditText) a.findViewById(R.id.old_password)).setText(old);
        ((EditText) a.findViewById(R.id.new_password)).setText(pw);
        ((EditText) a.findViewById(R.id.confirm_password)).setText(again);
        // Every check runs on this tap, so the fields must all be typed first.
        a.findViewById(R.id.btnComplete).performClick();
    }

    @Test
    public void changePasswordThenLogInWithTheNewOne() {
        server.createUser("l4user", "oldpass", false);
        PersonalSettingsActivity hub = hub("l4user", "oldpass");
        tapRow(hub, R.id.listView, 1);
        Activity a = follow(nextStarted()).get();
        assertTrue(a instanceof PersonalChangePasswordActivity);
        typePasswords(a, "oldpass", "newpass1", "newpass1");
        waitUntil("the change", a::isFinishing);
        // The success toast and the server's stored password are both checked, so a local-only
        // change would fail.
        assertEquals("更改密碼成功", lastToast());
        assertEquals("newpass1", server.password("l4user"));
        // A second change in the same session gives the new password as the old one.
        tapRow(hub, R.id.listView, 1);
        Activity again = follow(nextStarted()).get();
        typePasswords(again, "newpass1", "newpass2", "newpass2");
        waitUntil("the second change", again::isFinishing);
        assertEquals("newpass2", server.password("l4user"));
        // Logging out and back in with newpass2 shows the server accepts the latest password for
        // login.
        Settings.setLoggedIn(a, false);
        logIn("l4user", "newpass2");
    }

    @Test
    public void changePasswordChecksItsInputsBeforeSending() {
        server.createUser("l4rules", "oldpass", false);
        Activity a = hubRow("l4rules", "oldpass", 1).get();
        // Each toast is read right after its tap, with no wait. So a wrong old password, a
        // mismatched confirmation and "abcd" are refused before any request.
        typePasswords(a, "wrong", "newpass1", "newpass1");
        assertEquals(a.getString(R.string.hint_old_password), lastToast());
        typePasswords(a, "oldpass", "newpass1", "newpass2");
        assertEquals(a.getString(R.string.hint_confirm_password), lastToast());
        typePasswords(a, "oldpass", "abcd", "abcd");
        assertEquals(a.getString(R.string.letter_number_halfwidth_only), lastToast());
        // None of the refusals closes the screen or changes the server's password.
        assertFalse(a.isFinishing());
        assertEquals("oldpass", server.password("l4rules"));
    }

    @Test
    public void changePasswordFailsWhenTheServerHasAnotherOldPassword() {
        server.createUser("l4stale", "oldpass", false);
        Activity a = hubRow("l4stale", "oldpass", 1).get();
        // The stored login password is stale: the server's check of the old one refuses.
        Settings.setUserPassword(a, "stale1");
        // The stale old password passes the check against the stored one, so only the server can
        // refuse it.
        typePasswords(a, "stale1", "newpass1", "newpass1");
        // The refusal toast follows the server's answer, so it is waited for.
        waitUntil("the refusal", () -> "更改密碼失敗".equals(lastToast()));
        assertFalse(a.isFinishing());
        assertEquals("oldpass", server.password("l4stale"));
    }

    // ---- bind a phone ----

    @Test
    public void bindPhoneWithTheSmsCode() {
        server.createUser("l5user", "pass55", false);
        Activity a = hubRow("l5user", "pass55", 2).get();
        assertTrue(a instanceof BindPhoneNumberActivity);
        ((EditText) a.findViewById(R.id.phone)).setText("0987654321");
        a.findViewById(R.id.btnClarify).performClick();
        // The code field shows only after btnClarify's request has gone through, so it is waited
        // for.
        waitUntil("the code step", () -> a.findViewById(R.id.clarify_view).getVisibility() == View.VISIBLE);
        // The code is taken from what the server recorded for this number.
        String code = server.smsCode("0987654321");

        // A code that is not six digits is not sent.
        ((EditText) a.findViewById(R.id.clarify)).setText(code.substring(1));
        a.findViewById(R.id.btnConfirm).performClick();
        // settle gives a wrongly sent short code time to reach the server before the screen is
        // checked.
        settle();
        assertFalse(a.isFinishing());

        ((EditText) a.findViewById(R.id.clarify)).setText(code);
        a.findViewById(R.id.btnConfirm).performClick();
        waitUntil("the binding", a::isFinishing);
        assertEquals("0987654321", server.phone("l5user"));
    }

    // ---- privacy ----

    @Test
    public void privacySwitchIsSentOnLeaving() throws Exception {
        server.createUser("l6user", "pass66", false);
        personalPage("l6user", "pass66").findViewById(R.id.btnSettings).performClick();
        ActivityController<Activity> hub = follow(nextStarted());
        // Row 4 opens privacy. The hub is paused by hand, as leaving it for the new screen would
        // do.
        tapRow(hub.get(), R.id.listView, 4);
        hub.pause();
        ActivityController<Activity> c = follow(nextStarted());
        Activity a = c.get();
        assertTrue(a instanceof PrivacyActivity);
        // Row 0 flips the private-account switch; the setting is sent only when the screen is
        // left.
        tapRow(a, R.id.listView, 0);
        c.pause();
        // Back through the hub: it comes to the front before the privacy post lands.
        hub.resume();
        // The local copy in Settings shows the answer has landed.
        waitUntil("the setting", () -> Settings.getUserData().privateAccount == 1);
        hub.pause();
        letCallsAnswer();
        // privateAccount is now 1 on the server, while privateTrackingList keeps its 0.
        LiveMaster info = serverInfo();
        assertEquals(1, info.privateAccount);
        assertEquals(0, info.privateTrackingList);
    }

    // ---- notifications ----

    @Test
    public void notificationChoiceSendsOnlyTheDifference() {
        server.createUser("l7user", "pass77", false);
        ActivityController<Activity> c = hubRow("l7user", "pass77", 7);
        Activity a = c.get();
        assertTrue(a instanceof NotificationSettings);
        tapRow(a, R.id.listView, 1);      // likes: off
        tapRow(a, R.id.listView, 15);     // live: off
        tapRow(a, R.id.listView, 16);     // live: back on, so it is no difference
        // Pausing the screen sends the differences.
        c.pause();
        waitUntil("the setting", () -> Settings.getUserData().notifySettings.photoLike == 0);
        LiveMaster.NotifySettings n = serverInfo().notifySettings;
        assertEquals(0, n.photoLike);
        // photoComment keeps its 2 untouched; live ends at 1 because its off and on cancel.
        assertEquals(2, n.photoComment);
        assertEquals(1, n.live);
    }

    // ---- settings hub ----

    @Test
    public void settingsHubRowsOpenTheirScreens() {
        server.createUser("l8user", "pass88", false);
        PersonalSettingsActivity hub = hub("l8user", "pass88");
        // btnVIP is gone for this account.
        assertEquals(View.GONE, hub.findViewById(R.id.btnVIP).getVisibility());
        List<Class<?>> expected = Arrays.asList(PersonalDataEditActivity.class, PersonalChangePasswordActivity.class,
                BindPhoneNumberActivity.class, BlacklistActivity.class, PrivacyActivity.class,
                TroubleShootingActivity.class, RoomControlActivity.class, NotificationSettings.class);
        // Rows are tapped in turn on one hub. nextStarted takes each started intent before the
        // next tap.
        for (int i = 0; i < expected.size(); i++) {
            tapRow(hub, R.id.listView, i);
            assertEquals(expected.get(i).getName(), nextStarted().getComponent().getClassName());
        }
        hub.findViewById(R.id.btnFeedback).performClick();
        assertEquals(FeedbackExternalActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    // ---- FAQ ----

    @Test
    public void faqShowsTheAnswerOfAQuestion() {
        server.createUser("l9user", "pass99", false);
        PersonalSettingsActivity hub = hub("l9user", "pass99");
        hub.findViewById(R.id.btnTrouble).performClick();
        Activity faq = follow(nextStarted()).get();
        String category = faq.getResources().getStringArray(R.array.questions)[0];
        String answer = faq.getResources().getStringArray(R.array.answers_1)[0];
        ListView list = faq.findViewById(R.id.listView);
        // The first click opens category 0 and titles the screen with it. The null view is passed
        // because this list's click uses only the position.
        list.performItemClick(null, 0, 0);
        assertEquals(category, ((android.widget.TextView) faq.findViewById(R.id.title)).getText().toString());
        // The second click, on the same list now showing answers_1, opens question 0 so its row
        // shows the answer after a newline.
        list.performItemClick(null, 0, 0);
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(texts(row).toString(), texts(row).contains("\n" + answer));
    }

    // ---- contact support ----

    @Test
    public void feedbackMailCarriesIdAndNickname() {
        server.createUser("l10user", "pass10", false);
        PersonalSettingsActivity hub = hub("l10user", "pass10");
        hub.findViewById(R.id.btnFeedback).performClick();
        Activity fb = follow(nextStarted()).get();
        fb.findViewById(R.id.feedback_mail_btn).performClick();
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // A new user's nickname is its login id, so the body must hold both the id and that name.
        assertTrue(body, body.contains(server.userId("l10user")) && body.contains("l10user"));
        // The feedback screen finishes once the mail is started, so a second screen is opened for
        // the phone button.
        assertTrue(fb.isFinishing());

        hub.findViewById(R.id.btnFeedback).performClick();
        Activity fb2 = follow(nextStarted()).get();
        fb2.findViewById(R.id.feedback_phone_btn).performClick();
        assertEquals(Intent.ACTION_DIAL, nextStarted().getAction());
    }

    // ---- invite ----

    @Test
    public void inviteSendsTheShareText() {
        server.createUser("l11user", "pass11", false);
        PersonalSettingsActivity hub = hub("l11user", "pass11");
        hub.findViewById(R.id.btnInvite).performClick();
        Intent share = nextStarted();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text carries the store page address.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://play.google.com/store/apps/details"));
    }

    /** Whether a photo list under v (a page of the personal pager) holds this many items. */
    private static boolean hasPhotoList(View v, int items) {
        // Depth-first through v's children; true at the first RecyclerView whose adapter has
        // exactly this many items.
        if (v instanceof androidx.recyclerview.widget.RecyclerView) {
            androidx.recyclerview.widget.RecyclerView.Adapter<?> a = ((androidx.recyclerview.widget.RecyclerView) v).getAdapter();
            return a != null && a.getItemCount() == items;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                if (hasPhotoList(((android.view.ViewGroup) v).getChildAt(i), items)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Gives a request that should not have been sent the time to arrive. */
    private static void settle() {
        // The deadline is fixed first, and the wait returns once the clock passes it, about 300 ms
        // later.
        long end = System.currentTimeMillis() + 300;
        waitUntil("a moment", () -> System.currentTimeMillis() > end);
    }

    static String text(View root, int id) {
        // The cast needs id to name a TextView under root; a missing id throws.
        return ((android.widget.TextView) root.findViewById(id)).getText().toString();
    }
}

/*
 * Tests the account flows end to end under Robolectric: each test launches a screen, clicks views
 * and types into the page held in fragment_container, then checks toasts, field errors, started
 * intents, the stored Settings and what the test server recorded. Work that finishes later is
 * awaited with waitUntil before anything is asserted. An activity opened by a click is reached by
 * taking the next started intent and passing it to follow, and picker results are handed back with
 * receiveResult. The sign-up tests walk the wizard steps in order, waiting for each step's page
 * before touching its fields.
 */
package com.tordavan.angellive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.tordavan.angellive.settings.PersonalSettingsActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** Sign up, country code, forgot password, recommended hosts, log out, session guard. */
public class AccountTest extends AppTest {

    private static WizardFragment wizard(FragmentActivity a) {
        // Looked up anew on every call rather than kept, so the helpers always reach the fragment
        // now in the container.
        return (WizardFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static View view(FragmentActivity a, int id) {
        // Ids are searched only inside the current page's view; getView() is null until that view
        // exists, which is why waitForStep checks it too.
        return wizard(a).getView().findViewById(id);
    }

    private static void type(FragmentActivity a, int id, String text) {
        ((EditText) view(a, id)).setText(text);
    }

    private static void waitForStep(PhoneRegActivity reg, int step) {
        // Both conditions are needed: a step number reached before its view exists would make
        // view() fail on the null getView().
        waitUntil("sign-up step " + step, () -> ((CreateAccFragment) wizard(reg)).getStep() == step
                && wizard(reg).getView() != null);
    }

    /** Launch → Login → Forgot password (its left button), with the login id typed in carried over. */
    private static ForgotPasswordActivity openForgotPassword(String loginId) {
        // The landing screen's login button; the intent it fires is followed to get the running
        // LoginActivity.
        launch(LaunchActivity.class).get().findViewById(R.id.btnLogin).performClick();
        LoginActivity login = (LoginActivity) follow(nextStarted()).get();
        type(login, R.id.edit_username, loginId);
        // The login page's left button opens forgot password, after the login id has been typed so
        // it can be carried over.
        view(login, R.id.left_btn).performClick();
        return (ForgotPasswordActivity) follow(nextStarted()).get();
    }

    // The four sign-up steps from the landing screen to the recommended hosts.
    @Test
    public void signUpFromLaunchScreen() throws Exception {
        launch(LaunchActivity.class).get().findViewById(R.id.btnSignUp).performClick();
        PhoneRegActivity reg = (PhoneRegActivity) follow(nextStarted()).get();

        type(reg, R.id.edit_username, "newbie");
        ((RadioGroup) view(reg, R.id.sex_group)).check(R.id.female_rad);
        // Step 0 takes the name and sex; right_btn moves the wizard on, and each later step is
        // awaited before its fields are typed into.
        view(reg, R.id.right_btn).performClick();
        waitForStep(reg, 1);
        type(reg, R.id.edit_password, "secret1");
        view(reg, R.id.right_btn).performClick();
        waitForStep(reg, 2);

        type(reg, R.id.phone_num_edit, "0933123456");
        view(reg, R.id.verify_btn).performClick();
        // The code is read back from the test server once it has recorded one for this number, so
        // the test types exactly the code sent by SMS.
        waitUntil("the SMS code", () -> server.smsCode("0933123456") != null);
        type(reg, R.id.verify_code_edit, server.smsCode("0933123456"));
        view(reg, R.id.right_btn).performClick();
        waitForStep(reg, 3);
        // Passing the verify step both logs the user in and binds the phone to the account on the
        // server.
        assertTrue(Settings.isLoggedIn(reg));
        assertEquals("0933123456", server.phone("newbie"));

        view(reg, R.id.avatar_btn).performClick();
        // The avatar button starts an image picker; its result is fed back by hand with a real 8x8
        // PNG file, so there is actual image data to decode.
        Intent picker = nextStarted();
        File png = File.createTempFile("avatar", ".png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        shadowOf(reg).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // The upload counts as done once the button shows a decoded bitmap.
        waitUntil("the avatar upload", () ->
                ((ImageButton) view(reg, R.id.avatar_btn)).getDrawable() instanceof BitmapDrawable);
        type(reg, R.id.nickname_edit, "新朋友");
        view(reg, R.id.right_btn).performClick();

        Intent next = nextStarted();
        // After the nickname step the recommended hosts open, and the server holds the nickname
        // and the step 1 password.
        assertEquals(RecommendsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("新朋友", server.nickname("newbie"));
        assertEquals("secret1", server.password("newbie"));

        // Right after signing up: the sign-up password is the old one to give.
        MainActivity main = launch(MainActivity.class).get();
        main.findViewById(R.id.btnTabPersonal).performClick();
        waitUntil("the user data", () -> Settings.getUserData() != null && "newbie".equals(Settings.getUserData().loginId));
        main.findViewById(R.id.btnSettings).performClick();
        // Row 1 of the settings list opens the password change; the PersonalTest helper types old,
        // new and confirmation in that order.
        PersonalTest.tapRow(follow(nextStarted()).get(), R.id.listView, 1);
        Activity change = follow(nextStarted()).get();
        PersonalTest.typePasswords(change, "secret1", "secret2", "secret2");
        // The change screen finishing marks the server's accepted reply.
        waitUntil("the change", change::isFinishing);
        assertEquals("secret2", server.password("newbie"));
    }

    // Rules: a name out of 4–20 characters is refused on the spot; a taken name shows the
    // server's suggestion; a wrong SMS code does not log in.
    @Test
    public void signUpRefusesShortNameShowsSuggestionAndWrongCode() {
        PhoneRegActivity reg = launch(PhoneRegActivity.class).get();
        type(reg, R.id.edit_username, "abc");
        // abc has three characters, under the four required, so the toast is asserted at once with
        // no wait for a server reply.
        view(reg, R.id.right_btn).performClick();
        assertEquals(reg.getString(R.string.letter_number_only), lastToast());

        type(reg, R.id.edit_username, "viewer");
        // viewer is a name the server already has; its reply's suggestion, viewer1, shows as the
        // field's error and the wizard stays on step 0.
        view(reg, R.id.right_btn).performClick();
        EditText name = (EditText) view(reg, R.id.edit_username);
        waitUntil("the hint", () -> name.getError() != null);
        assertEquals(reg.getString(R.string.invalid_name_suggest) + "viewer1", name.getError().toString());
        assertEquals(0, ((CreateAccFragment) wizard(reg)).getStep());

        server.createUser("wrongcode", "secret1", false);
        // The bundle_reg_step extra opens the wizard straight at the verify step, for an account
        // created just before; the user name goes into the page's arguments.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhoneRegActivity.class);
        intent.putExtra("bundle_reg_step", 2);
        PhoneRegActivity verify = launch(PhoneRegActivity.class, intent).get();
        ((CreateAccFragment) wizard(verify)).getArguments().putString("bundle_user_name", "wrongcode");
        type(verify, R.id.phone_num_edit, "0933000111");
        view(verify, R.id.verify_btn).performClick();
        waitUntil("the SMS code", () -> server.smsCode("0933000111") != null);
        // Prefixing x makes the code wrong while keeping the real one's digits.
        type(verify, R.id.verify_code_edit, "x" + server.smsCode("0933000111"));
        view(verify, R.id.right_btn).performClick();
        waitUntil("the refusal", () -> verify.getString(R.string.verify_failed).equals(lastToast()));
        assertFalse(Settings.isLoggedIn(verify));
        // With a wrong code nothing is logged in and no phone is bound.
        assertEquals(null, server.phone("wrongcode"));
    }

    // The country list from the bundled data file returns the chosen dial code.
    @Test
    public void countryCodeFromForgotPassword() {
        ForgotPasswordActivity forgot = openForgotPassword("viewer");
        view(forgot, R.id.country_edit).performClick();
        ShadowActivity.IntentForResult request = shadowOf(forgot).getNextStartedActivityForResult();
        // The test expects the forgot screen to ask for the country with request code 11.
        assertEquals(11, request.requestCode);
        CountryCodeActivity countries = (CountryCodeActivity) follow(request.intent).get();
        ListView list = countries.findViewById(R.id.listView);
        // More than 50 entries shows the bundled list was loaded.
        assertTrue(list.getAdapter().getCount() > 50);
        int hk = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are matched by text holding "HK" in quotes; the last match wins, and -1 stays
            // if none is found.
            if (list.getAdapter().getItem(i).toString().contains("\"HK\"")) hk = i;
        }
        list.performItemClick(null, hk, 0);
        assertTrue(countries.isFinishing());
        ShadowActivity back = shadowOf(countries);
        // The picker's result code and intent are passed back to the forgot screen by hand.
        shadowOf(forgot).receiveResult(request.intent, back.getResultCode(), back.getResultIntent());
        // HK's dial code is +852.
        assertEquals("+852", ((EditText) view(forgot, R.id.country_edit)).getText().toString());
    }

    // The login id typed on the login screen is carried to the reset request; the new
    // password goes to the bound phone and replaces the old one.
    @Test
    public void forgotPasswordFromLoginScreen() {
        server.createUser("forgetful", "oldpass1", false);
        // The reset needs an account whose bound phone matches the number typed later.
        server.bindPhone("forgetful", "0955123123");
        ForgotPasswordActivity forgot = openForgotPassword("forgetful");
        assertEquals("forgetful", ((EditText) view(forgot, R.id.edit_username)).getText().toString());
        type(forgot, R.id.phone_num_edit, "0955123123");
        view(forgot, R.id.right_btn).performClick();
        waitUntil("the reply", forgot::isFinishing);
        assertEquals(forgot.getString(R.string.send_success), lastToast());
        // The new password is what went out as the SMS to the bound phone, so the recorded SMS
        // must equal the stored password.
        assertEquals(server.smsCode("0955123123"), server.password("forgetful"));
    }

    // Error path: a phone that is not the account's gets unknown_error and the screen stays.
    @Test
    public void forgotPasswordWithWrongPhoneStays() {
        ForgotPasswordActivity forgot = openForgotPassword("fan");
        type(forgot, R.id.phone_num_edit, "0900000000");
        view(forgot, R.id.right_btn).performClick();
        waitUntil("the reply", () -> forgot.getString(R.string.unknown_error).equals(lastToast()));
        assertFalse(forgot.isFinishing());
        // fan's password is unchanged, so no reset was applied.
        assertEquals("fan12345", server.password("fan"));
    }

    // The recommended hosts; a follow toggle follows and unfollows on the server; Complete
    // opens the main screen.
    @Test
    public void recommendedHostsFollowAndComplete() {
        server.createUser("picky", "secret1", false);
        logIn("picky", "secret1");
        RecommendsActivity rec = launch(RecommendsActivity.class).get();
        RecyclerView list = rec.findViewById(R.id.recycler_view);
        // At least two rows must be laid out before the first row's toggle is clicked.
        waitUntil("the hot list", () -> list.getAdapter() != null && list.getChildCount() >= 2);
        ToggleButton follow = list.getChildAt(0).findViewById(R.id.button_tracking);
        follow.performClick();
        // Each click is awaited on the server before the next one, so the follow is recorded
        // before the unfollow is sent.
        waitUntil("the follow", () -> server.follows("picky").size() == 1);
        follow.performClick();
        waitUntil("the unfollow", () -> server.follows("picky").isEmpty());

        rec.findViewById(R.id.btnComplete).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    // Personal page → settings → Logout → OK ends the session everywhere and opens Login
    // on a clear task.
    @Test
    public void logOutFromSettings() {
        server.createUser("leaver", "secret1", false);
        logIn("leaver", "secret1");
        // The token is kept before logging out so its session can be checked on the server
        // afterwards.
        String token = Settings.getAuthToken(RuntimeEnvironment.getApplication());
        // A push token is set so that clearing it can be seen.
        Settings.setFCMToken(RuntimeEnvironment.getApplication(), "push-1");
        MainActivity main = launch(MainActivity.class).get();
        main.findViewById(R.id.btnTabPersonal).performClick();
        waitUntil("the user data", () -> Settings.getUserData() != null
                && "leaver".equals(Settings.getUserData().loginId));
        main.findViewById(R.id.btnSettings).performClick();
        PersonalSettingsActivity settings = (PersonalSettingsActivity) follow(nextStarted()).get();
        settings.findViewById(R.id.btnLogout).performClick();
        // Logout opens a confirmation; OK carries it out.
        settings.findViewById(R.id.btnOk).performClick();

        Intent next = nextStarted();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // CLEAR_TASK means the back button cannot return to the logged-in screens.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(Settings.isLoggedIn(settings));
        assertEquals("", Settings.getFCMToken(settings));
        assertEquals("", Settings.getUserId(settings));
        assertFalse(server.sessionValid(token));
    }

    // Failure path: from the own profile's menu, a logout the server refuses still clears the
    // login and opens Login.
    @Test
    public void logOutFromOwnProfileEvenWhenServerRefuses() {
        server.createUser("leaver2", "secret1", false);
        logIn("leaver2", "secret1");
        Settings.refreshUserData();
        waitUntil("the user data", () -> Settings.getUserData() != null
                && "leaver2".equals(Settings.getUserData().loginId));
        // The profile is opened with the user's own data, which is when the logout button is
        // visible.
        HostIntroActivity.startActivity(launch(RecommendsActivity.class).get(), Settings.getUserData());
        HostIntroActivity profile = (HostIntroActivity) follow(nextStarted()).get();
        View logout = profile.findViewById(R.id.btnLogout);
        assertEquals(View.VISIBLE, logout.getVisibility());
        // Invalid auth values make the server refuse the logout; the local login must be cleared
        // anyway.
        AngelLiveServiceHelper.updateAuthInfo("expired", "expired");
        logout.performClick();

        Intent next = nextStarted();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(Settings.isLoggedIn(profile));
    }

    // A screen behind the guard opened with no stored login goes to Login and closes.
    @Test
    public void sessionGuardSendsToLogin() {
        // The stored login is switched off before the guarded screen is launched.
        Settings.setLoggedIn(RuntimeEnvironment.getApplication(), false);
        MainActivity main = launch(MainActivity.class).get();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The guarded screen closes itself after starting Login.
        assertTrue(main.isFinishing());
    }
}

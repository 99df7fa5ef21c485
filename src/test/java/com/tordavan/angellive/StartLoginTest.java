/*
 * Drives the app from its landing screen through login against the server and on to the welcome
 * banner. Each test checks which screen a step starts, what session is stored, or which toast a
 * refusal shows. typeLogin() is the shared path: it opens login from the landing screen, fills
 * both fields and taps next, and leaves the caller to check what followed.
 */
package com.tordavan.angellive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;


/** Start, log in and the welcome banner: the first path a user takes. */
public class StartLoginTest extends AppTest {

    /** Types the id and password on the login screen that the landing screen opens, and taps next. */
    private LoginActivity typeLogin(String id, String password) {
        LaunchActivity landing = launch(LaunchActivity.class).get();
        landing.findViewById(R.id.btnLogin).performClick();
        LoginActivity login = (LoginActivity) follow(nextStarted()).get();
        ((EditText) login.findViewById(R.id.edit_username)).setText(id);
        ((EditText) login.findViewById(R.id.edit_password)).setText(password);
        // The outcome of the tap is not awaited here; callers wait for a toast or read the next
        // started screen.
        login.findViewById(R.id.right_btn).performClick();
        return login;
    }

    @Test
    public void landingOffersLogInAndSignUp() {
        LaunchActivity landing = launch(LaunchActivity.class).get();
        String shown = screenText(landing);
        assertTrue(shown, shown.contains(landing.getString(R.string.login)));
        landing.findViewById(R.id.btnSignUp).performClick();
        assertEquals(PhoneRegActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void logInStoresTheSessionAndOpensTheWelcomeBanner() {
        LoginActivity login = typeLogin("fan", "fan12345");
        Intent next = nextStarted();
        assertEquals(PromoteActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(Settings.isLoggedIn(login));
        // The token must be non-empty and hold the same value in the app's settings and in the
        // service helper.
        assertFalse(Settings.getAuthToken(login).isEmpty());
        assertEquals(Settings.getAuthToken(login), AngelLiveServiceHelper.getAuthToken());
        // isFinishing shows that the login screen removed itself after starting the banner.
        assertTrue(login.isFinishing());
    }

    @Test
    public void storedLoginGoesOnFromTheLandingScreen() {
        // logIn stores a session first, so the landing screen skips the login path and starts the
        // banner on its own.
        logIn("fan", "fan12345");
        Activity landing = launch(LaunchActivity.class).get();
        assertEquals(PromoteActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(landing.isFinishing());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        LoginActivity login = typeLogin("fan", "nope");
        waitUntil("the error", () -> lastToast() != null);
        // The toast must differ from the app's generic failure text, which shows that the server's
        // own message reached the screen.
        assertFalse(lastToast(), lastToast().equals(login.getString(R.string.login_failed)));
        assertFalse(Settings.isLoggedIn(login));
        // A refused login starts no screen at all.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void emptyIdOrPasswordIsRefusedBeforeAnyCall() {
        // The empty id is refused first; then the id is filled and only the password emptied, so
        // each of the two checks is reached on its own.
        LoginActivity login = typeLogin("", "fan12345");
        assertEquals(login.getString(R.string.user_id_is_empty), lastToast());
        ((EditText) login.findViewById(R.id.edit_username)).setText("fan");
        ((EditText) login.findViewById(R.id.edit_password)).setText("");
        login.findViewById(R.id.right_btn).performClick();
        assertEquals(login.getString(R.string.password_is_empty), lastToast());
    }

    @Test
    public void welcomeBannerSkipAndCountdownOpenTheMainScreen() {
        logIn("fan", "fan12345");
        PromoteActivity promote = launch(PromoteActivity.class).get();
        promote.findViewById(R.id.btn_skip).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(promote.isFinishing());

        PromoteActivity waiting = launch(PromoteActivity.class).get();
        // Nothing is tapped on this second banner: eight seconds of main-looper time let its
        // countdown run out and start the main screen.
        ShadowLooper.idleMainLooper(8, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(waiting.isFinishing());
    }
}

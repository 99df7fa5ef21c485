/*
 * Checks push-token handling around login and the privacy-policy dialog. A successful login from
 * the landing screen must start the token service. The test runs that service by hand under
 * Robolectric and waits until the server stores the same token the app saved. A failed login must
 * start no service. The policy test reads the bundled asset itself to check the page's text.
 */
package com.tordavan.angellive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/** The push token after a login, and the privacy policy. */
public class PushPrivacyTest extends AppTest {

    // A login from the landing screen starts the token service; the token is kept and stored
    // on the user by the server.
    @Test
    public void loginSendsPushToken() {
        server.createUser("pusher", "secret1", false);
        launch(LaunchActivity.class).get().findViewById(R.id.btnLogin).performClick();
        LoginActivity login = (LoginActivity) follow(nextStarted()).get();
        // The login form sits in a WizardFragment inside the activity's fragment container.
        WizardFragment f = (WizardFragment) login.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        ((EditText) f.getView().findViewById(R.id.edit_username)).setText("pusher");
        ((EditText) f.getView().findViewById(R.id.edit_password)).setText("secret1");
        f.getView().findViewById(R.id.right_btn).performClick();
        waitUntil("the login", () -> Settings.isLoggedIn(login));

        // Robolectric records started services without running them, so the intent is taken from
        // the application's shadow.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AngelLiveGetFcmTokenIntentService.class.getName(), service.getComponent().getClassName());
        // Creates the intent service and runs it synchronously on that intent.
        Robolectric.buildIntentService(AngelLiveGetFcmTokenIntentService.class, service).create().handleIntent();
        waitUntil("the token on the server", () -> server.fcmToken("pusher") != null);
        assertEquals(Settings.getFCMToken(login), server.fcmToken("pusher"));
        assertTrue(server.fcmToken("pusher").length() > 0);
    }

    // A failed login starts no token service.
    @Test
    public void failedLoginSendsNoToken() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Calls onForward directly with wrong credentials, without going through the form.
        login.onForward(credentials("fan", "wrong"));
        waitUntil("the refusal", () -> lastToast() != null);
        // null means no service was queued.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    // The landing screen's privacy link shows the bundled policy page.
    @Test
    public void privacyPolicyFromLaunchScreen() throws Exception {
        LaunchActivity launch = launch(LaunchActivity.class).get();
        launch.findViewById(R.id.btnPrivacy).performClick();
        waitUntil("the dialog", () -> launch.getSupportFragmentManager().findFragmentByTag("privacy_policy") != null);
        DialogFragment dialog = (DialogFragment) launch.getSupportFragmentManager().findFragmentByTag("privacy_policy");
        WebView web = dialog.getDialog().findViewById(R.id.webview);
        assertEquals("file:///android_asset/privacy_policy.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(dialog.getDialog().isShowing());
        try (InputStream in = launch.getAssets().open("privacy_policy.html")) {
            // With the \A delimiter, next() returns the whole stream as one string.
            String page = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
            assertTrue(page.contains("隱私權政策"));
        }
    }
}

package com.tordavan.angellive;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** Base of the app's tests: the stand-in server on this machine, and the waits the screens need. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            server = StandInServer.start();
        }
        System.setProperty(Settings.SERVER_SETTING, server.baseUrl());
    }

    /**
     * Each test starts as a fresh process would: the user data that Settings keeps in memory, and
     * the screens observing it, are not carried over from the test before.
     */
    @Before
    public void freshProcess() throws Exception {
        java.lang.reflect.Field field = Settings.class.getDeclaredField("sUserDataManager");
        field.setAccessible(true);
        ((java.util.Observable) field.get(null)).deleteObservers();
        java.lang.reflect.Constructor<?> fresh = field.getType().getDeclaredConstructor();
        fresh.setAccessible(true);
        field.set(null, fresh.newInstance());
    }

    /** Lets the calls this test started answer within it, not in the test after. */
    @After
    public void letCallsAnswer() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Runs the main looper until the condition holds; background calls post their results there. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static <T extends Activity> ActivityController<T> launch(Class<T> activityClass) {
        return Robolectric.buildActivity(activityClass).setup();
    }

    protected static <T extends Activity> ActivityController<T> launch(Class<T> activityClass, Intent intent) {
        return Robolectric.buildActivity(activityClass, intent).setup();
    }

    /** The next activity the app started, waiting for it. */
    protected static Intent nextStarted() {
        final Intent[] next = new Intent[1];
        waitUntil("an activity to start", () ->
                (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Starts the activity the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> ActivityController<T> follow(Intent intent) {
        try {
            Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(c, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Logs in through the app's own login call and stores the session the way LoginActivity does. */
    protected static void logIn(String loginId, String password) {
        Activity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((LoginActivity) a).onForward(credentials(loginId, password));
        waitUntil("the login", () -> Settings.isLoggedIn(a));
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // The main screen that a login leads to loads the user's data; screens deeper in read it.
        Settings.refreshUserData();
        waitUntil("the user data", () -> Settings.getUserData() != null
                && loginId.equals(Settings.getUserData().loginId));
    }

    /**
     * A host going live from another device: logs in over REST, then AUTH and NEW_ROOM on the chat
     * socket. The room stays open until the returned socket is closed.
     */
    protected static java.net.Socket openRoom(String loginId, String password, String title) throws Exception {
        java.net.HttpURLConnection http = (java.net.HttpURLConnection)
                new java.net.URL(server.baseUrl() + "/api/v1/auth/login").openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.getOutputStream().write(new com.google.gson.Gson().toJson(
                java.util.Map.of("loginId", loginId, "password", password)).getBytes("UTF-8"));
        java.util.Map<?, ?> auth = new com.google.gson.Gson().fromJson(
                new java.io.InputStreamReader(http.getInputStream(), "UTF-8"), java.util.Map.class);
        java.net.Socket socket = new java.net.Socket("127.0.0.1", server.socketPort());
        java.io.Writer out = new java.io.OutputStreamWriter(socket.getOutputStream(), "UTF-8");
        out.write("{\"action\":\"AUTH\",\"data\":{\"token\":\"" + auth.get("token")
                + "\",\"nonce\":\"" + auth.get("nonce") + "\"}}\n");
        out.write("{\"action\":\"NEW_ROOM\",\"data\":{\"title\":\"" + title + "\"}}\n");
        out.flush();
        waitUntil("the room to open", () -> server.roomOf(loginId) > 0);
        return socket;
    }

    protected static android.os.Bundle credentials(String loginId, String password) {
        android.os.Bundle args = new android.os.Bundle();
        args.putString("bundle_user_name", loginId);
        args.putString("bundle_password", password);
        return args;
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Texts of the visible views, in screen order. */
    protected static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    protected static String screenText(Activity a) {
        return String.join(" | ", texts(a.getWindow().getDecorView()));
    }

    protected static <F extends Fragment> F fragment(FragmentActivity a, Class<F> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }
}

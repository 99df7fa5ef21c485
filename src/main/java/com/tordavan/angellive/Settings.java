/*
 * Static app-wide settings: server addresses, status codes and preference keys as constants, plus
 * login state, credentials, auth token, nonce and FCM token kept in the app's private
 * SharedPreferences file named after the package. Each setter also copies its value into a static
 * cached field and commits synchronously, returning whether the commit succeeded. Getters read the
 * preferences rather than those fields, falling back to "" or false. A system property can
 * redirect the API base and rewrite URLs to another host. The signed-in user's profile lives in
 * one shared Observable, and setting or refreshing it notifies the registered observers.
 */
package com.tordavan.angellive;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.tordavan.angellive.http.Response;
import com.tordavan.angellive.impl.UserManagerImpl;
import com.tordavan.angellive.model.LiveMaster;
import com.tordavan.angellive.tracker.GenericTracker;
import com.google.gson.Gson;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class Settings {
    private static final String TAG = "Settings";

    /**
     * The cached fields are written by the setters below, but the getters read the preferences
     * file instead.
     */
    public static boolean sIsDebug;
    public static String sCachedUserId;
    public static String sCachedPassword;
    public static String sCachedToken;
    public static String sCachedNonce;
    /**
     * 1 after setLoggedIn(true), 0 after setLoggedIn(false).
     */
    public static int sCachedLoginStatus = 0;

    /**
     * Chooses the scheme used in getBaseHost.
     */
    public static boolean USING_SSL = true;
    public static boolean USING_STAGING_SERVER = false;
    public static final String STAGING_SERVER_HOST = "testing-api.app-host.example";
    public static final String PRODUCTION_SERVER_HOST = "api.app-host.example";
    /**
     * API_PORT goes into the HTTP base address; SOCKET_PORT is used only by getSocketAddress.
     */
    public static final int API_PORT = 443;
    public static final int SOCKET_PORT = 8090;

    public static final String PAYMENT_HOST = "http://app-host.example/m_pay.php";

    public static final String LANDING_PAGE = "http://www.landing-page.example";

    public static final String VERSION_PATH = "http://app-host.example/download/and_version.txt";

    public static final String RES_SIGN_OK = "[RES_SIGN]:OK";
    public static final String RES_LOGIN_OK = "[RES_LOGIN]:OK";
    public static final String RES_SIGN_FAIL = "[RES_SIGN]:FAIL";
    public static final String RES_LOGIN_FAIL = "[RES_LOGIN]:FAIL";

    /**
     * Values overlap across the sign-up, login and logout groups, so a code means something only
     * together with the operation that returned it.
     */
    public static final int SIGNUP_OK = 0;
    public static final int SIGNUP_ALREADY = 1;
    public static final int SIGNUP_FAIL = -1;

    public static final int LOGIN_OK = 0;
    public static final int LOGIN_ALREADY = 1;
    public static final int LOGIN_NOT_SIGNUP = -2;
    public static final int LOGIN_FAIL = -1;
    public static final int LOGOUT_OK = 0;
    public static final int LOGOUT_FAIL = -1;
    public static final int LOGIN_TO_ACTIVATE = 2;
    public static final int LOGIN_IN_OTHER_DEVICES = 3;

    public static final int NOTIFICATION_ID_LOGIN = 0;
    public static final int NOTIFICATION_ID_ALARM = 1;

    public static final long SPLASH_TIME = 3000;
    private static final String USER_AGENT = "Mozilla/5.0";

    /**
     * Names under which values are stored in the preferences file; renaming one loses whatever was
     * stored under the old name.
     */
    private static final String KEY_USER_ID = "KEY_USER_ID";
    private static final String KEY_USER_PASSWORD = "KEY_USER_PASSWORD";
    private static final String KEY_USER_ACCESSTOKEN = "KEY_USER_ACCESSTOKEN";
    private static final String KEY_USER_NONCE = "KEY_USER_NONCE";
    private static final String KEY_IS_LOGGED_IN = "KEY_IS_LOGGED_IN";
    private static final String KEY_IS_LUT_DONE = "KEY_IS_LUT_DONE";
    private static final String KEY_IMEI = "KEY_IMEI";
    private static final String KEY_START_TIME = "KEY_START_TIME";
    private static final String KEY_END_TIME = "KEY_END_TIME";
    private static final String KEY_FCM_TOKEN = "KEY_FCM_TOKEN";
    private static final String KEY_SERVER_IP = "KEY_SERVER_IP";
    private static final String KEY_DEVICE_IP = "KEY_DEVICE_IP";
    private static final String KEY_SERVER_PASSWD = "KEY_SERVER_PASSWD";
    private static final String KEY_SERVER_HOST = "KEY_SERVER_HOST";
    private static final String KEY_WIFI_SSID = "KEY_WIFI_SSID";
    private static final String KEY_WIFI_SECURITY = "KEY_WIFI_SECURITY";
    private static final String KEY_WIFI_PASSWD = "KEY_WIFI_PASSWD";

    public static int DEFAULT_CAMERA_ID = 0;

    /**
     * mkdirs returns false when the directory already exists, so the File is returned either way.
     */
    public static File getCameraPhotoDirectory() {
        File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/angellive");
        f.mkdirs();
        return f;
    }

    /**
     * One setting points the app at another backend, e.g. -Dangellive.server=http://127.0.0.1:8080
     * for the stand-in server; unset, the hosts above are used.
     */
    public static final String SERVER_SETTING = "angellive.server";

    public static String getBaseHost() {
        String server = System.getProperty(SERVER_SETTING);
        if (server != null) {
            return server;
        }
        // Locale.US keeps the port digits ASCII whatever the device locale.
        return String.format(Locale.US, "%s://%s:%d",
                USING_SSL ? "https" : "http",
                USING_STAGING_SERVER ? STAGING_SERVER_HOST : PRODUCTION_SERVER_HOST,
                API_PORT);
    }

    /** The same path on the server the setting points at; unset, the address as given. */
    public static String onServer(String url) {
        String server = System.getProperty(SERVER_SETTING);
        return server == null ? url : server + java.net.URI.create(url).getPath();
    }

    /**
     * Unlike getBaseHost, this ignores the system property and the SSL flag.
     */
    public static SocketAddress getSocketAddress() {
        String host = USING_STAGING_SERVER ? STAGING_SERVER_HOST : PRODUCTION_SERVER_HOST;
        return new InetSocketAddress(host, SOCKET_PORT);
    }

    public static boolean isLoggedInFromPreference(Context context) {
        return context
                .getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getBoolean(KEY_IS_LOGGED_IN, false);
    }

    public static boolean isLoggedIn(Context context) {
        return isLoggedInFromPreference(context);
    }

    /**
     * Stores only the credentials; the logged-in flag is left as it is.
     */
    public static void updateUserInfo(Context context, String ui, String up) {
        setUserId(context, ui);
        setUserPassword(context, up);
    }

    /**
     * Clears the login flag and credentials, but the token and nonce stay stored.
     */
    public static void clearUserInfo(Context context) {
        setLoggedIn(context, false);
        setUserId(context, "");
        setUserPassword(context, "");
    }

    /**
     * Marks the user logged in together with storing the token and nonce.
     */
    public static void updateAuthInfo(Context context, String token, String nonce) {
        setLoggedIn(context, true);
        setUserAccessToken(context, token);
        setUserNonce(context, nonce);
    }

    public static void clearAuthInfo(Context context) {
        setLoggedIn(context, false);
        setUserAccessToken(context, "");
        setUserNonce(context, "");
    }

    /**
     * The static cache is updated even when the commit fails.
     */
    public static boolean setLoggedIn(Context context, boolean login) {
        sCachedLoginStatus = login ? 1 : 0;
        SharedPreferences.Editor editor
                = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_IS_LOGGED_IN, login);
        return editor.commit();
    }

    public static String getUserId(Context context) {
        return context
                .getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getString(KEY_USER_ID, "");
    }

    public static boolean setUserId(Context context, String uid) {
        sCachedUserId = uid;
        SharedPreferences.Editor editor
                = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
        editor.putString(KEY_USER_ID, uid);
        return editor.commit();
    }

    public static String getUserPassword(Context context) {
        return context
                .getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getString(KEY_USER_PASSWORD, "");
    }

    public static boolean setUserPassword(Context context, String pw) {
        sCachedPassword = pw;
        SharedPreferences.Editor editor
                = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
        editor.putString(KEY_USER_PASSWORD, pw);
        return editor.commit();
    }

    public static String getAuthToken(Context context) {
        return context
                .getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getString(KEY_USER_ACCESSTOKEN, "");
    }

    public static String getAuthNonce(Context context) {
        return context
                .getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getString(KEY_USER_NONCE, "");
    }

    public static boolean setUserAccessToken(Context context, String token) {
        sCachedToken = token;
        SharedPreferences.Editor editor
                = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
        editor.putString(KEY_USER_ACCESSTOKEN, token);
        return editor.commit();
    }

    public static boolean setUserNonce(Context context, String nonce) {
        sCachedNonce = nonce;
        SharedPreferences.Editor editor
                = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
        editor.putString(KEY_USER_NONCE, nonce);
        return editor.commit();
    }

    public static boolean setFCMToken(Context context, String token) {
        SharedPreferences.Editor editor
                = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
        editor.putString(KEY_FCM_TOKEN, token);
        return editor.commit();
    }

    public static String getFCMToken(Context context) {
        return context
                .getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getString(KEY_FCM_TOKEN, "");
    }

    /**
     * Writes both values in one commit and, unlike setUserId and setUserPassword, does not update
     * the static caches.
     */
    public static boolean setUserAccount2Preference(Context context, String userid, String passwd) {
        SharedPreferences.Editor editor
                = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
        editor.putString(KEY_USER_ID, userid);
        editor.putString(KEY_USER_PASSWORD, passwd);
        return editor.commit();
    }

    /**
     * Keeps the low two hex digits of each byte and pads to two, each followed by a space: {10,
     * -1} gives "0a ff " since -1 becomes "ffffffff" before trimming; an empty array gives "".
     */
    public static String toHexString(byte[] toByte) {
        String ret = "";
        for( byte b : toByte ) {
            String str = Integer.toHexString(b);
            if (str.length() > 2)
                str = str.substring(str.length() - 2, str.length());
            if (str.length() < 2)
                str = "0" + str;
            ret += str;
            ret += " ";
        }
        return ret;
    }

    /**
     * Same two-digit form for one byte, with no trailing space.
     */
    public static String toHexString(byte toByte) {
        String str = Integer.toHexString(toByte);
        if (str.length() > 2)
            str = str.substring(str.length() - 2, str.length());
        if (str.length() < 2)
            str = "0" + str;
        return str;
    }

    // Manage user data.

    protected static class UserDataManager extends Observable {
        /**
         * Observable sends nothing unless setChanged is called first, so both writers below call
         * it before notifyObservers.
         */
        LiveMaster mLiveMaster;

        public void setLiveMaster(LiveMaster liveMaster) {
            mLiveMaster = liveMaster;
            setChanged();
            notifyObservers();
        }

        public LiveMaster getLiveMaster() {
            return mLiveMaster;
        }

        /**
         * On success the parsed profile replaces the current one and observers are told; a null
         * reply or an error leaves it unchanged and notifies no one.
         */
        public void refreshLiveMaster() {
            UserManagerImpl.get().getPersonalInfo(
                    new GenericTracker() {
                        @Override
                        public void onSuccess(Response response) {
                            if (response == null)
                                return;

                            Logger.d(TAG, "getPersonalInfo:");
                            Logger.d(TAG, "" + response);

                            Gson gson = new Gson();
                            mLiveMaster = gson.fromJson(response.getContent(), LiveMaster.class);
                            setChanged();
                            notifyObservers();
                        }

                        @Override
                        public void onError(String errorMessage) {
                        }
                    }
            );
        }
    }

    /**
     * The one instance behind every static user-data method below.
     */
    private static UserDataManager sUserDataManager = new UserDataManager();

    public static void setUserData(LiveMaster liveMaster) {
        sUserDataManager.setLiveMaster(liveMaster);
    }

    public static LiveMaster getUserData() {
        return sUserDataManager.getLiveMaster();
    }

    public static void refreshUserData() {
        sUserDataManager.refreshLiveMaster();
    }

    /**
     * notifyObservers() is called with no argument, so observers receive null as the update
     * argument and must call getUserData for the new value.
     */
    public static void registerUDChangeObserver(Observer o) {
        sUserDataManager.addObserver(o);
    }

    public static void unregisterUDChangeObserver(Observer o) {
        sUserDataManager.deleteObserver(o);
    }

}

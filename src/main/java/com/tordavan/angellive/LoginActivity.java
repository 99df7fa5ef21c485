/*
 * Hosts the login form and runs the sign-in request. LoginFragment hands the typed name and
 * password to onForward, and login checks connectivity and empty fields, then calls
 * AngelLiveServiceHelper.login with a tracker. On a usable reply the credentials and token pair go
 * to Settings and AngelLiveServiceHelper, and PromoteActivity replaces this screen; otherwise
 * stored auth is cleared and a toast reports the failure. The progressDialog field is shared
 * between login and the tracker callbacks, which close it. Back navigation, the forgot-password
 * link and the country code picker also pass through here.
 */
package com.tordavan.angellive;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.tordavan.angellive.http.Response;
import com.tordavan.angellive.tracker.LoginTracker;
import com.tordavan.angellive.utils.ConnectivityUtil;
import com.tordavan.angellive.utils.UiUtils;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class LoginActivity
        extends AppCompatActivity
        implements WizardFragment.OnNextStepListener {

    private static final String TAG = "LoginActivity";
    ProgressDialog progressDialog;

    public static void startActivity(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, LoginActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // lay the content out behind the status bar
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        super.onCreate(savedInstanceState);
        // Stored auth info is wiped each time this screen is created, so arriving at login always
        // starts from a logged-out state.
        Settings.clearAuthInfo(this);
        setContentView(R.layout.activity_fragment);
        LoginFragment loginFragment = new LoginFragment();
        // After a configuration change the fragment manager restores the earlier fragment, so
        // adding one only on a fresh start avoids stacking two login forms.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, loginFragment).commit();
        }
    }

    /**
     * Each check returns early with a toast and sends no request: first no network, then an empty
     * name, then an empty password. A null value counts as empty.
     */
    private void login(final String name, final String password) {
        if(!ConnectivityUtil.isNetworkAvailable(this)) {
            UiUtils.showToast(this,getResources().getString(R.string.network_unavailable));
            return;
        }

        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, getString(R.string.user_id_is_empty), Toast.LENGTH_LONG).show();
            return;
        }

        if (TextUtils.isEmpty(password)) {
            Toast.makeText(this, getString(R.string.password_is_empty), Toast.LENGTH_LONG).show();
            return;
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hides the soft keyboard, using the password field's window token, before the request
        // starts.
        imm.hideSoftInputFromWindow(findViewById(R.id.edit_password).getWindowToken(), 0);

        progressDialog = UiUtils.showProgress(this, getString(R.string.progress_login));
        AngelLiveServiceHelper.login(name, password, new LoginTracker() {
            @Override
            public void onSuccess(Response response) {
                Logger.d(TAG, response == null ? "" : response.toString());
                UiUtils.closeProgress(LoginActivity.this, progressDialog);
                class Auth {
                    @SerializedName("nonce")
                    String nonce;
                    @SerializedName("token")
                    String token;

                    @Override
                    public String toString() {
                        return "nonce="+nonce+", token="+token;
                    }
                }

                String err_msg = "";
                boolean b_error = false;
                Auth auth = null;
                // The reply map's errorCode is read as a Double. A non-zero value takes
                // errorMessage for the toast, while zero builds Auth from the nonce and token
                // entries. No content or no map leaves auth null with no error text.
                if(response != null && response.getContent() != null){
                    HashMap hm = response.getJsonObj();
                    if(hm != null) {
                        Double dErrCode = (Double)hm.get("errorCode");
                        if(dErrCode != 0) {
                            err_msg = hm.get("errorMessage").toString();
                            b_error = true;
                        } else {
                            auth = new Auth();
                            auth.nonce = (String) hm.get("nonce");
                            auth.token = (String) hm.get("token");
                        }
                    }
                }
                Logger.d(TAG, "Auth " + auth);
                // A null auth covers every failure path above. Stored auth is cleared, and the
                // server's message is shown if one came back, else the generic login-failed text.
                if (auth == null) {
                    UiUtils.closeProgress(LoginActivity.this, progressDialog);
                    Settings.clearAuthInfo(LoginActivity.this);
                    if(b_error) {
                        Logger.toast(LoginActivity.this, err_msg );
                    } else {
                        Logger.toast(LoginActivity.this, getString(R.string.login_failed));
                    }
                    return;
                }

                // Name and password are saved before the token check, so they stay available for
                // the form's prefill even when the token pair is empty.
                Settings.setUserId(LoginActivity.this, name);
                Settings.setUserPassword(LoginActivity.this, password);

                // Both nonce and token must be non-empty. If either is empty, the stored auth is
                // blanked and the user stays on this screen.
                if (TextUtils.isEmpty(auth.nonce) || TextUtils.isEmpty(auth.token)) {
                    Settings.updateAuthInfo(LoginActivity.this, "", "");
                    Logger.toast(LoginActivity.this, getString(R.string.login_failed));
                } else {
                    // Starts the FCM token service, saves user info, hands the token pair to the
                    // service helper and Settings, and marks the user logged in. It then opens
                    // PromoteActivity and finishes, so this screen leaves the back stack.
                    AngelLiveGetFcmTokenIntentService.startService(LoginActivity.this);
                    Settings.updateUserInfo(LoginActivity.this,name, password);
                    AngelLiveServiceHelper.updateAuthInfo(auth.token, auth.nonce);
                    Settings.updateAuthInfo(LoginActivity.this, auth.token, auth.nonce);

                    Settings.setLoggedIn(LoginActivity.this, true);

                    PromoteActivity.startActivity(LoginActivity.this);
                    finish();
                }
            }

            @Override
            public void onError(String error) {
                UiUtils.closeProgress(LoginActivity.this, progressDialog);
                // A request error leaves stored credentials untouched but marks the user logged
                // out.
                Settings.setLoggedIn(LoginActivity.this, false);
                Logger.toast(LoginActivity.this, getString(R.string.login_failed));
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // When this is the only activity in its task, back opens LaunchActivity instead of closing
        // the task's last screen.
        if (isTaskRoot()) {
            startActivity(LaunchActivity.newStartIntent(this));
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onForward(Bundle args) {
        // A null bundle becomes an empty one, so both values read as null and login stops at the
        // empty-name check once the network check passes.
        if (args == null) {
            args = new Bundle();
        }
        String name = args.getString("bundle_user_name");
        String password = args.getString("bundle_password");
        login(name, password);
    }

    @Override
    public void onNavUp() {
        onBackPressed();
    }

    @Override
    public void onLeftButtonClick(Bundle args) {
        // Passes the fragment's bundle, such as the typed user name, on to ForgotPasswordActivity.
        Intent intent = new Intent();
        intent.setClass(this, ForgotPasswordActivity.class);
        if(args != null) {
            intent.putExtras(args);
        }
        startActivity(intent);
    }

    @Override
    public void onCountryCodeClick() {
        Intent intent = new Intent();
        intent.setClass(this, CountryCodeActivity.class);
        // Request code 11 must match the check in onActivityResult.
        startActivityForResult(intent, AppConstants.REQUEST_PICKUP_COUNRTY_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Expects the container to still hold a WizardFragment, which receives the picked code
        // from the bundle_country_code extra.
        if (requestCode == AppConstants.REQUEST_PICKUP_COUNRTY_CODE && resultCode == RESULT_OK) {
            WizardFragment fragment = (WizardFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            fragment.setCountryCode(data.getStringExtra("bundle_country_code"));
        }
    }
}

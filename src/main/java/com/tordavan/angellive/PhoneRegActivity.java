/*
 * Runs a multi-step sign-up wizard in a single fragment container, with one CreateAccFragment per
 * step. The fragment calls onForward with a bundle carrying its step number. The activity makes
 * that step's server call and, on success, pushes a new fragment with the step advanced. Steps run
 * in order: name check, sign up with password, phone verification (which yields the nonce and
 * token), then avatar and nickname. The nonce, token and uploaded photo hash are shared by those
 * last steps and kept across recreation through the saved-state bundle.
 */
package com.tordavan.angellive;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.tordavan.angellive.http.Response;
import com.tordavan.angellive.tracker.CheckNameTracker;
import com.tordavan.angellive.tracker.GenericTracker;
import com.tordavan.angellive.tracker.SignupTracker;
import com.tordavan.angellive.utils.UiUtils;
import com.tordavan.angellive.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

/**
 * Receives every callback from the wizard fragments, such as next, left button, up and country
 * code, and decides which server call or screen follows.
 */
public class PhoneRegActivity extends AppCompatActivity implements WizardFragment.OnNextStepListener {
    private static final String TAG = PhoneRegActivity.class.getSimpleName();

    /**
     * Session credentials. They come from the launching intent, from saved state, or from the
     * phone-verify response, and both are needed by the avatar upload and the profile update.
     */
    private String mNonce = null;
    private String mToken = null;
    /**
     * Hash the server returns for the uploaded avatar. It stays null until an upload succeeds and
     * is passed unchanged to the profile update.
     */
    private String mPhotoHash = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Lay out the Activity's content behind the system bars
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment);

        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            mNonce = bundle.getString("bundle_nonce");
            mToken = bundle.getString("bundle_token");
        }

        // Saved state is read after the intent extras, so on recreation it overwrites them, even
        // with null for a value that was never set.
        if (savedInstanceState != null) {
            mNonce = savedInstanceState.getString("state_nonce");
            mToken = savedInstanceState.getString("state_token");
            mPhotoHash = savedInstanceState.getString("state_photo_hash");
        }

        CreateAccFragment signUpFragment;

        Bundle createBundle = new Bundle();
        // The starting step comes from the intent when present, otherwise the name step; for
        // example, a caller can open the wizard directly at REG_STEP_PERSON_INFO.
        if (bundle != null && bundle.containsKey("bundle_reg_step")) {
            createBundle.putInt("bundle_reg_step", bundle.getInt("bundle_reg_step"));
        }
        else {
            createBundle.putInt("bundle_reg_step", AppConstants.REG_STEP_NAME);
        }
        signUpFragment = new CreateAccFragment();
        signUpFragment.setArguments(createBundle);

        // Only a fresh start adds the first fragment. After recreation the fragment manager
        // restores the existing fragment and back stack, so the fragment built above goes unused.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, signUpFragment).commit();
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("state_nonce", mNonce);
        outState.putString("state_token", mToken);
        outState.putString("state_photo_hash", mPhotoHash);
    }

    @Override
    public void onForward(Bundle data) {
        // Works on a copy so that writing the next step number does not change the caller's
        // bundle. The copy becomes the next fragment's arguments, so fields collected in earlier
        // steps travel forward to later ones.
        final Bundle b;
        if (data == null)
            b = new Bundle();
        else
            b = (Bundle) data.clone();

        int step = b.getInt("bundle_reg_step", AppConstants.REG_STEP_NAME);
        String userName = b.getString("bundle_user_name");
        String password = b.getString("bundle_password");
        AppConstants.UserSex sex = (AppConstants.UserSex) b.getSerializable("bundle_sex");
        String authCode = b.getString("bundle_auth_code");
        String nickname = b.getString("bundle_nickname");

        final ProgressDialog progressDialog;
        switch (step) {
            case AppConstants.REG_STEP_NAME: // check user name
                progressDialog = UiUtils.showProgress(this, getString(R.string.please_wait_checking));
                // The server answers through one of three callbacks. Only onValid advances the
                // wizard; onExisted keeps the user on this step and shows the suggested name in a
                // popup on the current fragment.
                AngelLiveServiceHelper.checkValidName(userName, new CheckNameTracker() {
                    @Override
                    public void onValid(String name) {
                        UiUtils.closeProgress(PhoneRegActivity.this, progressDialog);

                        // 1st step pass, next step
                        b.putInt("bundle_reg_step", AppConstants.REG_STEP_PASSWORD);
                        forwardNextFragment(b);
                    }

                    @Override
                    public void onExisted(String suggestion) {
                        UiUtils.closeProgress(PhoneRegActivity.this, progressDialog);
                        String msg = getString(R.string.invalid_name_suggest) + suggestion;
                        final CreateAccFragment createAccFragment = (CreateAccFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                        createAccFragment.showPopupHint(msg);
                    }

                    @Override
                    public void onError(String error) {
                        UiUtils.closeProgress(PhoneRegActivity.this, progressDialog);
                        // The error text is only logged; the user always sees the generic
                        // network-unavailable message.
                        if (TextUtils.isEmpty(error))
                            error = getString(R.string.network_unavailable);
                        Logger.d(TAG, error);
                        Logger.toast(PhoneRegActivity.this, getString(R.string.network_unavailable));
                    }
                });
                break;
            case AppConstants.REG_STEP_PASSWORD: // sign up
                progressDialog = UiUtils.showProgress(PhoneRegActivity.this, getString(R.string.progress_signup));
                // Sex is optional and falls back to Nonpublic. The server receives the enum
                // ordinal, so reordering UserSex changes the number sent.
                AppConstants.UserSex signSexUserSex = sex;
                if (signSexUserSex == null)
                    signSexUserSex = AppConstants.UserSex.Nonpublic;
                AngelLiveServiceHelper.signUp(userName, password, signSexUserSex.ordinal(), new SignupTracker() {
                    @Override
                    public void onSuccess(Response response) {
                        UiUtils.closeProgress(PhoneRegActivity.this, progressDialog);
                        b.putInt("bundle_reg_step", AppConstants.REG_STEP_PHONE_VERIFY);
                        forwardNextFragment(b);

                    }

                    @Override
                    public void onError(String error) {
                        UiUtils.closeProgress(PhoneRegActivity.this, progressDialog);
                        if (TextUtils.isEmpty(error))
                            error = getString(R.string.network_unavailable);
                        Logger.d(TAG, error);
                        Logger.toast(PhoneRegActivity.this, getString(R.string.network_unavailable));


                    }
                });

                break;
            case AppConstants.REG_STEP_PHONE_VERIFY: // verify phone
                progressDialog = UiUtils.showProgress(this, getString(R.string.progress_verify));
                AngelLiveServiceHelper.verifyAccount(userName, authCode, new GenericTracker() {
                    @Override
                    public void onSuccess(Response response) {
                        UiUtils.closeProgress(PhoneRegActivity.this, progressDialog);

                        // Nonce and token are read from the JSON response. A null response, or a
                        // missing or empty value for either one, clears both and leaves the user
                        // on the verify step.
                        if (response != null) {
                            HashMap<String, Object> map = response.getJsonObj();
                            mNonce = (String) map.get("nonce");
                            mToken = (String) map.get("token");
                        }
                        if (TextUtils.isEmpty(mNonce) || TextUtils.isEmpty(mToken)) {
                            mNonce = null;
                            mToken = null;
                            Logger.toast(PhoneRegActivity.this, getString(R.string.verify_failed));
                            return;
                        }

                        // Credentials are stored, the login flag is set and the service helper
                        // gets the new auth before the wizard advances, so the person-info
                        // requests go out authenticated.
                        Settings.setUserNonce(PhoneRegActivity.this, mNonce);
                        Settings.setUserAccessToken(PhoneRegActivity.this, mToken);
                        Settings.setLoggedIn(PhoneRegActivity.this, true);
                        Settings.updateUserInfo(PhoneRegActivity.this, userName, password);
                        AngelLiveServiceHelper.updateAuthInfo(mToken, mNonce);

                        b.putInt("bundle_reg_step", AppConstants.REG_STEP_PERSON_INFO);
                        forwardNextFragment(b);
                    }

                    @Override
                    public void onError(String error) {
                        UiUtils.closeProgress(PhoneRegActivity.this, progressDialog);
                        if (TextUtils.isEmpty(error))
                            error = "Auth fail";
                        // A failed verification wipes any stored auth info.
                        Settings.clearAuthInfo(PhoneRegActivity.this);

                        Logger.d(TAG, error);
                        Logger.toast(PhoneRegActivity.this, getString(R.string.verify_failed));
                    }
                });
                break;
            case AppConstants.REG_STEP_PERSON_INFO: // pick avatar and nickname
                progressDialog = UiUtils.showProgress(this, getString(R.string.progress_signup));
                // mPhotoHash is still null here if no avatar was uploaded, and it is sent as is.
                AngelLiveServiceHelper.updateAvatarWithNickname(mToken, mNonce, mPhotoHash, nickname, new GenericTracker() {
                    @Override
                    public void onSuccess(Response response) {
                        UiUtils.closeProgress(PhoneRegActivity.this, progressDialog);
                        // Success ends the wizard: the recommendations screen opens and this
                        // activity finishes, so back does not return to it.
                        RecommendsActivity.startActivity(PhoneRegActivity.this);
                        finish();
                    }

                    @Override
                    public void onError(String error) {
                        UiUtils.closeProgress(PhoneRegActivity.this, progressDialog);
                        if (TextUtils.isEmpty(error))
                            error = "Update fail";
                        Logger.d(TAG, error);
                        Logger.toast(PhoneRegActivity.this, getString(R.string.update_info_failed));
                    }
                });
                break;
        }
    }

    @Override
    public void onNavUp() {
        onBackPressed();
    }

    @Override
    public void onLeftButtonClick(Bundle data) {
        // verify phone resends the auth code, pick avatar uploads the chosen photo
        int step = data.getInt("bundle_reg_step", AppConstants.REG_STEP_NAME);
        String userName = data.getString("bundle_user_name");
        String phone = data.getString("bundle_phone");
        String countryCode = data.getString("bundle_country_code");
        // Resending the code needs a phone number; without one the click does nothing.
        if ((step == AppConstants.REG_STEP_PHONE_VERIFY) && (!TextUtils.isEmpty(phone))) {
            final ProgressDialog progressDialog = UiUtils.showProgress(this, getString(R.string.please_wait));
            AngelLiveServiceHelper.queryAuthCode(userName, phone, countryCode, new GenericTracker() {
                @Override
                public void onSuccess(Response response) {
                    UiUtils.closeProgress(PhoneRegActivity.this, progressDialog);
                }

                @Override
                public void onError(String error) {
                    UiUtils.closeProgress(PhoneRegActivity.this, progressDialog);
                    if (TextUtils.isEmpty(error))
                        error = "Send fail";
                    Logger.d(TAG, error);
                    Logger.toast(PhoneRegActivity.this, getString(R.string.verify_failed));
                }
            });
        } else if (step == AppConstants.REG_STEP_PERSON_INFO) {
            // The upload only starts when a photo was picked; decoding and sending happen in
            // AvatarUploadTask.
            Uri photoUri = data.getParcelable("bundle_photo_uri");
            if (photoUri != null) {
                new AvatarUploadTask().execute(photoUri);
            }
        }
    }

    @Override
    public void onCountryCodeClick() {
        Intent intent = new Intent();
        intent.setClass(this, CountryCodeActivity.class);
        startActivityForResult(intent, AppConstants.REQUEST_PICKUP_COUNRTY_CODE);
    }

    @Override
    public void onBackPressed() {

        CreateAccFragment fragment = (CreateAccFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // On the avatar and nickname step, back leaves for the recommendations screen instead of
        // popping to the verify step. Earlier steps pop the back stack as usual.
        if (fragment.getStep() == AppConstants.REG_STEP_PERSON_INFO) {
            RecommendsActivity.startActivity(this);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picked country code is applied only if the visible fragment is still the
        // phone-verify step.
        if (requestCode == AppConstants.REQUEST_PICKUP_COUNRTY_CODE && resultCode == Activity.RESULT_OK) {
            CreateAccFragment fragment = (CreateAccFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (fragment.getStep() == AppConstants.REG_STEP_PHONE_VERIFY) {
                fragment.setCountryCode(data.getStringExtra("bundle_country_code"));
            }
        }
    }

    /**
     * Each step gets a new CreateAccFragment, which reads its step from the arguments bundle.
     */
    public void forwardNextFragment(Bundle args) {
        Fragment next = new CreateAccFragment();
        next.setArguments(args);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // Replace whatever is in the fragment_container view with this fragment,
        // and add the transaction to the back stack so the user can navigate back
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.fragment_container, next);
        // The back stack entry lets back return to the previous step, using the reverse slide
        // animations.
        transaction.addToBackStack(null);

        // Commit the transaction
        transaction.commitAllowingStateLoss();
    }

    /**
     * Decodes the picked image off the UI thread and downsizes it, then uploads it and keeps the
     * returned hash.
     */
    class AvatarUploadTask extends AsyncTask<Uri, Void, Bitmap> {
        /**
         * Opened in onPreExecute and closed on whichever path finishes the work: the early failure
         * in onPostExecute or either upload callback.
         */
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = UiUtils.showProgress(PhoneRegActivity.this, getString(R.string.please_wait));
        }

        @Override
        protected Bitmap doInBackground(Uri... params) {
            if (params == null || params.length == 0)
                return null;

            Uri uri = params[0];
            Bitmap bitmap = null;
            InputStream is = null;

            try {
                is = getContentResolver().openInputStream(uri);
                Bitmap bm = BitmapFactory.decodeStream(is);

                // Only images over 640*640 = 409,600 pixels are resized. For example, 1280x960 =
                // 1,228,800 pixels goes to getResizedBitmap with 640x640, while 600x600 is kept as
                // decoded.
                if (bm != null && (bm.getWidth() * bm.getHeight()) > 640 * 640) {
                    bitmap = Utils.getResizedBitmap(bm, 640, 640);
                } else {
                    bitmap = bm;
                }
            } catch (Exception e) {
                Logger.e(TAG, e.getMessage());
            } finally {
                // The stream is closed in finally so it is released whether decoding succeeded or
                // threw.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(final Bitmap bitmap) {
            // The upload needs both a decoded image and the credentials from the verify step;
            // otherwise the dialog closes and a failure toast shows.
            if (bitmap == null || TextUtils.isEmpty(mNonce) || TextUtils.isEmpty(mToken)) {
                UiUtils.closeProgress(PhoneRegActivity.this, progressDialog);
                Logger.toast(PhoneRegActivity.this, getString(R.string.update_info_failed));
            } else {
                AngelLiveServiceHelper.uploadUserAvatar(mToken, mNonce, bitmap, new GenericTracker() {
                    @Override
                    public void onSuccess(Response response) {
                        UiUtils.closeProgress(PhoneRegActivity.this, progressDialog);
                        HashMap<String, Object> map = response.getJsonObj();
                        // The server returns a list under "hashs" and only the first entry is
                        // kept. An empty or missing list leaves any earlier hash in place.
                        List<String> hashes = (List<String>) map.get("hashs");
                        if (hashes != null && hashes.size() > 0) {
                            mPhotoHash = hashes.get(0);
                        }
                        CreateAccFragment createAccFragment = (CreateAccFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                        // The preview updates only after a successful upload, so the picture shown
                        // matches the stored hash.
                        createAccFragment.setAvatarImage(bitmap);
                    }

                    @Override
                    public void onError(String error) {
                        UiUtils.closeProgress(PhoneRegActivity.this, progressDialog);
                        Logger.toast(PhoneRegActivity.this, getString(R.string.update_info_failed));
                    }
                });
            }
        }
    }
}

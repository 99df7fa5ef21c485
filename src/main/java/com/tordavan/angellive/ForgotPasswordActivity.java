/*
 * Hosts the forgot-password form and sends its request. onCreate puts a ForgotPasswordFragment in
 * the container and hands it the launch extras. The fragment collects user name, phone and country
 * code and calls back through WizardFragment.OnNextStepListener. onForward checks the values,
 * shows a progress dialog and calls AngelLiveServiceHelper.forgotPassword, closing the screen on a
 * 200 reply. A country code picked in CountryCodeActivity comes back through onActivityResult and
 * is pushed into the fragment found in the container.
 */
package com.tordavan.angellive;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.tordavan.angellive.http.Response;
import com.tordavan.angellive.tracker.GenericTracker;
import com.tordavan.angellive.utils.UiUtils;

public class ForgotPasswordActivity extends AppCompatActivity implements WizardFragment.OnNextStepListener{
    private static final String TAG = ForgotPasswordActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout flags are set before super.onCreate; they let content draw under the status
        // bar while keeping insets stable.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);
        Intent intent = getIntent();
        ForgotPasswordFragment fragment = new ForgotPasswordFragment();
        Bundle extras = intent.getExtras();
        // Extras, such as bundle_user_name, become the fragment's arguments so the form can be
        // prefilled.
        if(extras != null){
            fragment.setArguments(extras);
        }
        // On recreation the fragment manager restores the fragment itself, so the new instance is
        // added only on first creation; adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
    }

    @Override
    public void onForward(Bundle bundle) {
        String username = bundle.getString("bundle_user_name");
        String phone = bundle.getString("bundle_phone");
        String countryCode = bundle.getString("bundle_country_code");
        // Returns without any feedback when user name or phone is missing; the country code is not
        // checked here.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(phone)) {
            return;
        }

        final ProgressDialog progressDialog = UiUtils.showProgress(this, getString(R.string.please_wait));
        AngelLiveServiceHelper.forgotPassword(username, phone, countryCode, new GenericTracker() {
            @Override
            public void onSuccess(Response response) {
                // Any reply other than 200 counts as a failure and goes to onError, which also
                // closes the dialog.
                if (response.getStatusCode() == 200) {
                    UiUtils.closeProgress(ForgotPasswordActivity.this, progressDialog);
                    Logger.toast(ForgotPasswordActivity.this, getString(R.string.send_success));
                    onBackPressed();
                } else {
                    onError("Error:" + response.getStatusCode());
                }
            }

            // The message passed in is not shown; every failure, including a non-200 status, shows
            // the same unknown-error toast.
            @Override
            public void onError(String errorMessage) {
                UiUtils.closeProgress(ForgotPasswordActivity.this, progressDialog);
                Logger.toast(ForgotPasswordActivity.this, getString(R.string.unknown_error));
            }
        });
    }

    @Override
    public void onNavUp(){onBackPressed();}
    @Override
    public void onLeftButtonClick(Bundle bundle) {
        // The left button is the wizard's "previous" button.
        onBackPressed();
    }
    @Override
    public void onCountryCodeClick() {
        Intent countryintent = new Intent();
        countryintent.setClass(ForgotPasswordActivity.this, CountryCodeActivity.class);
        startActivityForResult(countryintent, AppConstants.REQUEST_PICKUP_COUNRTY_CODE);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AppConstants.REQUEST_PICKUP_COUNRTY_CODE && resultCode == RESULT_OK) {
            // Looks the fragment up by container id, because after recreation the instance made in
            // onCreate is not the one on screen.
            ForgotPasswordFragment forgotpasswordfragment = (ForgotPasswordFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            forgotpasswordfragment.setCountryCode(data.getStringExtra("bundle_country_code"));
        }
    }
}

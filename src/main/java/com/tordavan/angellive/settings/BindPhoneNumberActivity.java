/*
 * Screen that binds a phone number to the logged-in account in two steps. The first button sends
 * the login id, the typed number and the country-code field to getPhoneAuthCode; on success it
 * swaps the entry view for the code view and shows where the code went. The confirm button sends
 * the same number and country code, plus a six-digit code, to postPhoneAuthCode and closes the
 * screen on success. The country-code field starts from the device locale and can be replaced by a
 * pick returned from CountryCodeActivity.
 */
package com.tordavan.angellive.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tordavan.angellive.CountryCodeActivity;
import com.tordavan.angellive.AppConstants;
import com.tordavan.angellive.R;
import com.tordavan.angellive.Settings;
import com.tordavan.angellive.http.Response;
import com.tordavan.angellive.impl.UserManagerImpl;
import com.tordavan.angellive.tracker.GenericTracker;

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BindPhoneNumberActivity extends Activity {


    /**
     * Launches the screen with no extras; the login id is read from Settings in onCreate instead.
     */
    public static void startActivity(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, BindPhoneNumberActivity.class);
        context.startActivity(intent);
    }


    private TextView mSendedNumber;
    private EditText mPhoneEdit;
    private EditText mCodeEdit;
    private EditText mCountryCodeEdit;
    private String loginId;
    /**
     * Captured when the code is requested and reused by the confirm step, so editing the phone
     * field afterward does not change the number confirmed, while the country code is read again
     * from its field at confirm time.
     */
    private String mPhoneNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_binding_phone);

        // Read once, so the whole screen works against the account that was logged in when it
        // opened.
        loginId = Settings.getUserData().loginId;

        initUI();
    }


    private void initUI() {
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btnClarify).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPhoneNum = mPhoneEdit.getText().toString();
                if(isValidPhone(mPhoneNum)) {
                    UserManagerImpl.get().getPhoneAuthCode(new GenericTracker() {
                        @Override
                        public void onSuccess(Response response) {
                            // The label is looked up only on a successful request, because it
                            // lives in the code view that is hidden until then.
                            mSendedNumber = (TextView) findViewById(R.id.sended_number);
                            // Joins the two fields with a space, e.g. "+81" and "9012345678" show
                            // as "+81 9012345678".
                            mSendedNumber.setText(mCountryCodeEdit.getText().toString() +" " +mPhoneEdit.getText().toString());

                            // Hiding the number entry and showing the code entry moves the user to
                            // the second step; a failed request leaves the first step visible so
                            // they can retry.
                            findViewById(R.id.verify_view).setVisibility(View.GONE);
                            findViewById(R.id.clarify_view).setVisibility(View.VISIBLE);
                            Toast.makeText(BindPhoneNumberActivity.this, "請由簡訊取得識別碼", Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onError(String content) {
                            Toast.makeText(BindPhoneNumberActivity.this, R.string.unknown_error, Toast.LENGTH_LONG).show();
                        }

                    }, loginId, mPhoneNum, mCountryCodeEdit.getText().toString());
                }
            }
        });
        findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = mCodeEdit.getText().toString();
                // An invalid code sends nothing and shows no message.
                if(isValidCode(code)) {
                    UserManagerImpl.get().postPhoneAuthCode(new GenericTracker() {
                        @Override
                        public void onSuccess(Response response) {
                            Toast.makeText(BindPhoneNumberActivity.this, "已綁定手機", Toast.LENGTH_LONG).show();
                            finish();
                        }

                        @Override
                        public void onError(String content) {
                            Toast.makeText(BindPhoneNumberActivity.this, R.string.verify_failed, Toast.LENGTH_LONG).show();
                        }

                    }, loginId, mPhoneNum, mCountryCodeEdit.getText().toString(),code);
                }
            }
        });
        // The fields are bound after the listeners are installed; this works because the listeners
        // read them only when clicked.
        mPhoneEdit = (EditText)findViewById(R.id.phone);
        mCodeEdit = (EditText)findViewById(R.id.clarify);
        mCountryCodeEdit = (EditText)findViewById(R.id.country_edit);

        // Prefills the calling code for the locale's region, e.g. region "JP" gives "+81";
        // libphonenumber returns 0 for an unknown or empty region, which shows as "+0".
        mCountryCodeEdit.setText(String.format(Locale.getDefault(),"+%d",
                PhoneNumberUtil.createInstance(this).getCountryCodeForRegion(Locale.getDefault().getCountry())));

        mCountryCodeEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(BindPhoneNumberActivity.this, CountryCodeActivity.class);
                startActivityForResult(intent, AppConstants.REQUEST_PICKUP_COUNRTY_CODE);
            }
        });
    }


    /**
     * matches() must cover the whole string, so "123456" passes but "12345", "1234567" and "123456
     * " fail.
     */
    private boolean isValidCode(String code) {

        String regex = "\\d{6}";

        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(code);

        return matcher.matches();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for the country-code request is used; the returned extra replaces the
        // field text as is.
        if(requestCode == AppConstants.REQUEST_PICKUP_COUNRTY_CODE && resultCode == RESULT_OK) {
            mCountryCodeEdit.setText(data.getStringExtra("bundle_country_code"));
        }
    }


    private boolean isValidPhone(String mPhoneNum) {
        return true;
    }
}

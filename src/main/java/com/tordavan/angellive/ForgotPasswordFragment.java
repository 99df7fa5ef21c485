/*
 * Shows the forgot-password form inside the WizardFragment frame and hands its values to the host.
 * onCreate keeps the argument bundle, or a new one, in mBundle. setView finds the fields, prefills
 * the user name and a default country code, and wires the editor action and the country field.
 * onNextStepClicked writes the trimmed values back into mBundle and passes it to the listener's
 * onForward.
 */
package com.tordavan.angellive;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;

import java.util.Locale;

public class ForgotPasswordFragment extends WizardFragment {
    EditText mEditName;
    EditText mEditPhone;
    Bundle mBundle;

    public ForgotPasswordFragment() {}

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When arguments exist, mBundle is that same object, so values written by
        // onNextStepClicked also land in the fragment's arguments.
        mBundle = getArguments();
        if (getArguments() == null) {
            mBundle = new Bundle();
        }
        setTitle(R.string.forget_password);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        setView(view);
        return view;
    }

    private void setView(View view) {
        mEditName = (EditText) view.findViewById(R.id.edit_username);
        mEditPhone = (EditText) view.findViewById(R.id.phone_num_edit);
        mEditPhone.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // Any editor action on the phone field submits, not only Done; returning false
                // leaves the event unconsumed.
                onNextStepClicked(textView);
                return false;
            }
        });
        mEditCountryCode = view.findViewById(R.id.country_edit);
        // The default dialing code comes from the device locale's region: for region US,
        // libphonenumber gives 1 and the field shows +1, while an unknown region gives 0, shown as
        // +0.
        String userCountry = Locale.getDefault().getCountry();
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.createInstance(getContext());
        int code = phoneNumberUtil.getCountryCodeForRegion(userCountry);
        mEditCountryCode.setText(String.format(Locale.getDefault(),"+%d", code));
        mEditCountryCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The host picks the code and later calls setCountryCode.
                mListener.onCountryCodeClick();
            }
        });

        String userName = mBundle.getString("bundle_user_name");
        if (!TextUtils.isEmpty(userName)) {
            mEditName.setText(userName);
        }
    }

    @Override
    public void onNextStepClicked(View v) {
        String name = mEditName.getText().toString().trim();
        String phone = mEditPhone.getText().toString().trim();
        String countryCode = mEditCountryCode.getText().toString().trim();
        // All three trimmed fields must be non-empty, or the click does nothing; the keys written
        // below are the ones ForgotPasswordActivity.onForward reads.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(phone) || TextUtils.isEmpty(countryCode)) {
            return;
        }
        mBundle.putString("bundle_user_name", name);
        mBundle.putString("bundle_phone", phone);
        mBundle.putString("bundle_country_code", countryCode);
        if (mListener != null) {
            mListener.onForward(mBundle);
        }
    }

    @Override
    public int getContentLayout() {
        return R.layout.fragment_forgot_password;
    }
}

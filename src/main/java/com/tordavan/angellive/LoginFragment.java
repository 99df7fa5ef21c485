/*
 * Login form shown inside the wizard layout. The fields are prefilled from Settings, and
 * submitting packs the trimmed name and password into a Bundle for the listener's onForward, which
 * LoginActivity uses to sign in. The left button opens password recovery with the typed name, or
 * falls back to the wizard's default action when the name is empty. The bundle keys must match the
 * ones LoginActivity reads.
 */
package com.tordavan.angellive;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.LoginFilter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

public class LoginFragment
        extends WizardFragment {
    private static final String TAG = "LoginFragment";

    private EditText mEditPasswd = null;
    private EditText mEditLoginId = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.login);
        // Shows the wizard's left button with this drawable; its clicks arrive in
        // onLeftButtonClicked.
        enableLeftButton(R.drawable.set_phone_button_prev);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        Context context = rootView.getContext();

        mEditLoginId = (EditText) rootView.findViewById(R.id.edit_username);
        mEditPasswd = (EditText) rootView.findViewById(R.id.edit_password);
        // Limits the login id to the characters LoginFilter.UsernameFilterGeneric accepts.
        mEditLoginId.setFilters(new InputFilter[]{new LoginFilter.UsernameFilterGeneric()});
        mEditLoginId.setText(Settings.getUserId(context));
        mEditPasswd.setText(Settings.getUserPassword(context));
        // Any editor action on the password field submits the form, and returning true consumes
        // the event.
        mEditPasswd.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                onNextStepClicked(v);
                return true;
            }
        });

        // only whether the credentials are present is logged, never their values
        Logger.i(TAG, "nonce:" + (TextUtils.isEmpty(Settings.getAuthNonce(context)) ? "" : "***"));
        Logger.i(TAG, "token:" + (TextUtils.isEmpty(Settings.getAuthToken(context)) ? "" : "***"));

        mEditLoginId.setText(Settings.getUserId(context));
        mEditPasswd.setText(Settings.getUserPassword(context));

        return rootView;
    }

    @Override
    public void onNextStepClicked(View v) {
        // Both values are trimmed, so spaces around the password are dropped before login. Input
        // made only of spaces becomes empty and LoginActivity rejects it.
        String name = mEditLoginId.getText().toString().trim();
        String password = mEditPasswd.getText().toString().trim();
        Bundle args = new Bundle();
        args.putString("bundle_user_name", name);
        args.putString("bundle_password", password);
        if (mListener != null) {
            mListener.onForward(args);
        }
    }

    @Override
    public void onLeftButtonClicked(View v) {
        String loginId = mEditLoginId.getText().toString().trim();
        // An empty id defers to WizardFragment's own left-button behaviour; otherwise the id is
        // sent to onLeftButtonClick.
        if (TextUtils.isEmpty(loginId)) {
            super.onLeftButtonClicked(v);
        } else {
            Bundle args = new Bundle();
            args.putString("bundle_user_name", loginId);
            if (mListener != null) {
                mListener.onLeftButtonClick(args);
            }
        }
    }


    @Override
    public int getContentLayout() {
        return R.layout.fragment_login;
    }
}

/*
 * Runs one step of a multi-step account registration wizard, chosen by the step number in the
 * fragment arguments. The step picks the layout and which views are shown and enabled. It also
 * picks which input onNextStepClicked or onLeftButtonClicked checks before writing it into
 * mBundle. After a successful check the same bundle goes to the listener through onForward or
 * onLeftButtonClick, so values written at this step travel with it. On the phone step the verify
 * button goes through onLeftButtonClicked. The avatar picker stores the picked image URI first and
 * then calls onLeftButtonClicked, whose personal-info guard needs that URI.
 */
package com.tordavan.angellive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.LoginFilter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.tordavan.angellive.utils.Utils;

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;

import java.util.Locale;

public class CreateAccFragment extends WizardFragment {
    RadioGroup mGroupSex;
    EditText mEditName;
    EditText mEditPwd;
    EditText mEditNickname;
    ImageButton mImgBtnAvatar;
    EditText mEditPhone;
    EditText mEditCode;
    /**
     * Store for every value collected at this step; it is the arguments bundle when one was
     * supplied, and it is the object handed to the listener.
     */
    Bundle mBundle;
    /**
     * Which wizard step this instance shows; set once in onCreate and compared against the
     * AppConstants step constants by every step-dependent method.
     */
    int mStep;

    public CreateAccFragment() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Falls back to an empty bundle when no arguments were given, so the later put calls never
        // run on null.
        mBundle = getArguments();
        if (getArguments() == null) {
            mBundle = new Bundle();
        }

        // A missing step key starts the wizard at REG_STEP_NAME.
        mStep = mBundle.getInt("bundle_reg_step", AppConstants.REG_STEP_NAME);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        setView(v);

        return v;
    }

    /**
     * The name and password steps share one layout, and setView toggles their fields; an unmatched
     * step keeps the superclass layout.
     */
    @Override
    public int getContentLayout() {
        int layout = super.getContentLayout();

        switch (mStep) {
            case AppConstants.REG_STEP_NAME:
                layout = R.layout.fragment_create_acc;
                break;
            case AppConstants.REG_STEP_PASSWORD:
                layout = R.layout.fragment_create_acc;
                break;
            case AppConstants.REG_STEP_PHONE_VERIFY:
                layout = R.layout.fragment_phone_verify;
                break;
            case AppConstants.REG_STEP_PERSON_INFO:
                layout = R.layout.fragment_create_pi;
        }

        return layout;
    }

    /**
     * findViewById returns null for ids the current step's layout lacks, which is why the name
     * field and setEditTextEnable check for null.
     */
    public void setView(View v) {
        TextView noteText = v.findViewById(R.id.input_note_text);
        TextView pwdNoteText = v.findViewById(R.id.password_note_text);
        mGroupSex = v.findViewById(R.id.sex_group);
        mEditName = v.findViewById(R.id.edit_username);
        if (mEditName != null) {
            // Drops typed characters that the platform's GMail username filter rejects.
            mEditName.setFilters(new InputFilter[]{new LoginFilter.UsernameFilterGMail()});
        }
        mEditPwd = v.findViewById(R.id.edit_password);

        switch (mStep) {
            case AppConstants.REG_STEP_NAME:
                setTitle(R.string.create_account);
                // The name step shows the sex choice and name field; the password field is made
                // INVISIBLE, so it keeps its space in the shared layout.
                mGroupSex.setVisibility(View.VISIBLE);
                noteText.setVisibility(View.VISIBLE);
                pwdNoteText.setVisibility(View.INVISIBLE);
                setEditTextEnable(mEditName, true);
                setEditTextEnable(mEditPwd, false);
                break;
            case AppConstants.REG_STEP_PASSWORD:
                setTitle(R.string.set_password);
                // Switches the progress image to the second stage.
                ImageView stepIndicator = v.findViewById(R.id.step_indicator);
                stepIndicator.setImageResource(R.drawable.schedule_img_two);
                mGroupSex.setVisibility(View.GONE);
                noteText.setVisibility(View.INVISIBLE);
                pwdNoteText.setVisibility(View.VISIBLE);
                setEditTextEnable(mEditName, false);
                setEditTextEnable(mEditPwd, true);
                break;
            case AppConstants.REG_STEP_PHONE_VERIFY:
                setTitle(R.string.verify);
                mEditPhone = v.findViewById(R.id.phone_num_edit);
                mEditCode = v.findViewById(R.id.verify_code_edit);
                mEditCountryCode = v.findViewById(R.id.country_edit);
                // Prefills the dialing code for the device locale's region, e.g. region "US" gives
                // "+1"; libphonenumber returns 0 for an unknown region, giving "+0".
                mEditCountryCode.setText(String.format(Locale.getDefault(), "+%d",
                        PhoneNumberUtil.createInstance(getContext())
                                .getCountryCodeForRegion(Locale.getDefault().getCountry())));
                mEditCountryCode.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mListener.onCountryCodeClick();
                    }
                });
                setEditTextEnable(mEditCode, true);
                // The verify button goes through onLeftButtonClicked, which stores the phone
                // number and country code before notifying the listener.
                Button mBtnVerify = v.findViewById(R.id.verify_btn);
                mBtnVerify.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onLeftButtonClicked(view);

                    }
                });
                break;
            case AppConstants.REG_STEP_PERSON_INFO:
                setTitle(R.string.create_personal_info);
                mEditNickname = v.findViewById(R.id.nickname_edit);
                setEditTextEnable(mEditNickname, true);
                mImgBtnAvatar = v.findViewById(R.id.avatar_btn);

                // Hides the keyboard before opening the picker; the chosen image comes back
                // through onActivityResult.
                mImgBtnAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hideIME(mEditNickname);

                        Intent pickIntent = Utils.genImagePickerIntent(null);

                        startActivityForResult(pickIntent, AppConstants.REQUEST_PICKUP_IMAGE);
                    }
                });
        }
    }


    /**
     * Checks the current step's input and stores it in mBundle, and returns early on bad input
     * without notifying the listener. A name must be 4 to 20 characters after trimming, so "  abc
     * " becomes "abc" (3) and is rejected with a toast.
     */
    @Override
    public void onNextStepClicked(View view) {

        switch (mStep) {
            case AppConstants.REG_STEP_NAME:
                String name = mEditName.getText().toString().trim();
                if (!TextUtils.isEmpty(name)
                        && name.length() <= 20
                        && name.length() >= 4) {
                    mBundle.putString("bundle_user_name", name);
                } else {
                    Toast.makeText(getContext(), R.string.letter_number_only, Toast.LENGTH_SHORT).show();
                    return;
                }
                // With no radio button checked, getCheckedRadioButtonId returns -1 and the value
                // stays Nonpublic.
                AppConstants.UserSex sex = AppConstants.UserSex.Nonpublic;

                switch (mGroupSex.getCheckedRadioButtonId()) {
                    case R.id.male_rad:
                        sex = AppConstants.UserSex.Male;
                        break;
                    case R.id.female_rad:
                        sex = AppConstants.UserSex.Female;
                        break;
                }

                mBundle.putSerializable("bundle_sex", sex);
                break;
            case AppConstants.REG_STEP_PASSWORD:
                // Trimming removes leading and trailing spaces before the 5 to 20 length check, so
                // they are never part of the stored password.
                String pwd = mEditPwd.getText().toString().trim();
                if (!TextUtils.isEmpty(pwd)
                        && pwd.length() <= 20
                        && pwd.length() >= 5) {
                    mBundle.putString("bundle_password", pwd);
                } else {
                    Toast.makeText(getContext(), R.string.letter_number_halfwidth_only, Toast.LENGTH_SHORT).show();
                    return;
                }
                break;
            case AppConstants.REG_STEP_PHONE_VERIFY:
                // Both fields must be filled, but only the code is stored here;
                // onLeftButtonClicked stores the phone number. Empty input returns silently with
                // no toast.
                String phone = mEditPhone.getText().toString().trim();
                String code = mEditCode.getText().toString().trim();
                if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(code)) {
                    mBundle.putString("bundle_auth_code", code);
                } else {
                    return;
                }
                break;
            case AppConstants.REG_STEP_PERSON_INFO:
                // The nickname must be non-empty and at most 20 characters after trimming; failure
                // returns silently.
                String nickname = mEditNickname.getText().toString().trim();
                if (!TextUtils.isEmpty(nickname)
                        && nickname.length() <= 20) {
                    mBundle.putString("bundle_nickname", nickname);
                } else {
                    return;
                }
                break;
        }

        // With no listener attached, the values are stored but the wizard does not advance.
        if (mListener != null) {
            mListener.onForward(mBundle);
        }
    }

    @Override
    public void onNavUpClicked(View view) {
        // findFocus may return null when nothing has focus; hideIME ignores null.
        hideIME(getView().findFocus());
        super.onNavUpClicked(view);
    }

    /**
     * The view argument is not read, so onActivityResult can call this with null. The phone step
     * needs a non-empty number and country code before storing them. The personal-info step stays
     * blocked until a photo URI is in mBundle.
     */
    @Override
    public void onLeftButtonClicked(View view) {
        if (mStep == AppConstants.REG_STEP_PHONE_VERIFY) {
            String phone = mEditPhone.getText().toString().trim();
            String countryCode = mEditCountryCode.getText().toString().trim();
            if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(countryCode)) {
                mBundle.putString("bundle_phone", phone);
                mBundle.putString("bundle_country_code", countryCode);

            }
            else
                return;
        }
        // Until an image has been picked, the personal-info step never reaches the listener.
        if (mStep == AppConstants.REG_STEP_PERSON_INFO && mBundle.getParcelable("bundle_photo_uri") == null) {
            return;
        } else if (mListener != null) {
            mListener.onLeftButtonClick(mBundle);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful pick is handled. Storing the URI first lets the following
        // onLeftButtonClicked call pass its photo guard and notify the listener at once.
        if (requestCode == AppConstants.REQUEST_PICKUP_IMAGE
                && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            mBundle.putParcelable("bundle_photo_uri", uri);
            onLeftButtonClicked(null);
        }
    }

    public int getStep() {
        return mStep;
    }

    /**
     * Null fields are ignored because not every layout contains every field. A disabled field
     * becomes INVISIBLE, not GONE. An enabled field's keyboard action runs onNextStepClicked, and
     * returning false leaves the default action handling in place.
     */
    public void setEditTextEnable(EditText editText, boolean enable) {
        if (editText == null) {
            return;
        }

        editText.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
        editText.setEnabled(enable);

        if (enable) {
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                    onNextStepClicked(textView);
                    return false;
                }
            });
        } else {
            editText.setOnEditorActionListener(null);
        }
    }

    /**
     * Hints are shown only on the name step, as an error on the name field; on other steps they
     * are dropped.
     */
    public void showPopupHint(String message) {
        if (mStep == AppConstants.REG_STEP_NAME) {
            mEditName.setError(message);
        }
    }

    /**
     * mImgBtnAvatar is set only on the personal-info step, so on other steps the bitmap is
     * ignored.
     */
    public void setAvatarImage(Bitmap image) {
        if (mImgBtnAvatar != null) {
            mImgBtnAvatar.setImageBitmap(image);
        }
    }

    /**
     * Acts only on a focused EditText: it clears focus, then hides the soft keyboard using that
     * view's window token.
     */
    public void hideIME(View v) {
        if (v != null && v.hasFocus()) {
            if (v instanceof EditText) {
                v.clearFocus();

                InputMethodManager mgr = (InputMethodManager) getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
    }
}

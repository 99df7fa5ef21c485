/*
 * Implements a screen where the signed-in user changes their password. The Complete button and the
 * Done key on the confirm field both go through validInput(), and updatePassword() runs only when
 * every check passes. validInput() compares the old password with the one stored in Settings, then
 * checks the new entry, its confirmation and their length. A failed check marks the offending
 * field and sets inputError, and the next edit in any of the three fields clears all marks. After
 * the server accepts the change, the stored password is replaced and the screen closes.
 */
package com.tordavan.angellive.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.tordavan.angellive.AngelLiveServiceHelper;
import com.tordavan.angellive.R;
import com.tordavan.angellive.Settings;
import com.tordavan.angellive.http.Response;
import com.tordavan.angellive.tracker.GenericTracker;

public class PersonalChangePasswordActivity extends AppCompatActivity implements TextWatcher {

    /**
     * 設置你要把它拉到哪裡去~(callee.class)
     */
    public  static void startActivity(Context context )
    {
        Intent it = new Intent() ;
        it.setClass(context, PersonalChangePasswordActivity.class);
        context.startActivity(it);
    }
    /**
     * The three fields share this activity as their TextWatcher, so an edit in any one of them
     * clears error marks on all three.
     */
    EditText mNewPassword;
    EditText mNewPassword2;
    EditText mOldPassword;
    /**
     * Set by validInput() when a field is marked. onTextChanged() uses it to reset the backgrounds
     * only once per error, not on every keystroke.
     */
    boolean inputError = false;



    /**
     *  載入時所用的方法
     *  設定你透過xml設計的template
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_change_password);
        initUI();
    }

    /**
     *  初始化介面
     */
    private void initUI() {
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The request is sent only after local validation succeeds, so the server never sees a
        // mismatched or out-of-range new password.
        findViewById(R.id.btnComplete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(validInput()){
                    updatePassword();
                }

            }
        });


        mOldPassword = findViewById(R.id.old_password);
        mNewPassword = findViewById(R.id.new_password);
        mNewPassword2 = findViewById(R.id.confirm_password);

        mOldPassword.addTextChangedListener(this);
        mNewPassword.addTextChangedListener(this);
        mNewPassword2.addTextChangedListener(this);
        // The Done key on the confirmation field submits the form the same way as the Complete
        // button.
        mNewPassword2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch(actionId) {
                    case EditorInfo.IME_ACTION_DONE:
                        if(validInput()){
                            updatePassword();
                        }
                }
                // Returning false leaves the action unconsumed, so the editor's default handling
                // for Done still runs after the submit attempt.
                return false;
            }
        });
    }

    /**
     * Checks run in order and stop at the first failure, so only that failure's field is marked
     * and one toast is shown; for example, a correct old password with new "abcd" and confirm
     * "abcd" passes the match check and fails the length check.
     */
    private boolean validInput() {
        // The typed old password must equal the locally stored copy exactly, so no request is sent
        // when it is wrong.
        if(mOldPassword.getText().toString().equals(Settings.getUserPassword(this)) == false){
            mOldPassword.setBackgroundResource(R.drawable.edittext_error);
            inputError = true;
            Toast.makeText(this, R.string.hint_old_password, Toast.LENGTH_SHORT).show();
            return false;
        }

        if(mNewPassword.getText().toString().equals(mNewPassword2.getText().toString()) == false){
            mNewPassword.setBackgroundResource(R.drawable.edittext_error);
            mNewPassword2.setBackgroundResource(R.drawable.edittext_error);
            Toast.makeText(this, R.string.hint_confirm_password, Toast.LENGTH_SHORT).show();
            inputError = true;
            return false;
        }
        // Length must be between 5 and 20 characters inclusive; "abcd" (4) and a 21-character
        // entry are both rejected.
        if(TextUtils.isEmpty(mNewPassword.getText().toString())
                || mNewPassword.getText().toString().length() > 20 || mNewPassword.getText().toString().length() < 5){
            mNewPassword.setBackgroundResource(R.drawable.edittext_error);
            inputError = true;
            Toast.makeText(this, R.string.letter_number_halfwidth_only, Toast.LENGTH_SHORT).show();

            return false;
        }
        if(TextUtils.isEmpty(mNewPassword2.getText().toString())
                || mNewPassword2.getText().toString().length() > 20 || mNewPassword2.getText().toString().length() < 5){
            mNewPassword2.setBackgroundResource(R.drawable.edittext_error);
            inputError = true;
            Toast.makeText(this, R.string.letter_number_halfwidth_only, Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    /**
     * Sends the old and new passwords; only a success response changes local state, so on failure
     * the stored password stays as it was.
     */
    private void updatePassword() {
        AngelLiveServiceHelper.changePassword(mOldPassword.getText().toString(), mNewPassword.getText().toString(), new GenericTracker() {
            @Override
            public void onSuccess(Response response) {
                // The stored password is replaced so that later checks in validInput() compare
                // against the new value.
                Settings.setUserPassword(PersonalChangePasswordActivity.this, mNewPassword.getText().toString());
                Toast.makeText(PersonalChangePasswordActivity.this, "更改密碼成功", Toast.LENGTH_LONG).show();
                finish();
            }

            @Override
            public void onError(String message) {
                // On failure the screen stays open with the entered values intact, so the user can
                // retry.
                Toast.makeText(PersonalChangePasswordActivity.this, "更改密碼失敗", Toast.LENGTH_LONG).show();
            }
        });
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if(inputError){
            inputError = false;
            mOldPassword.setBackgroundResource(R.drawable.rounded_edittext);
            mNewPassword.setBackgroundResource(R.drawable.rounded_edittext);
            mNewPassword2.setBackgroundResource(R.drawable.rounded_edittext);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}

/*
 * Implements a screen for editing the user's profile (nickname, self-introduction, age, email and
 * gender). It loads the fields from the cached user data in Settings. Gender is picked from a
 * popup menu. While that menu is showing, dispatchTouchEvent routes touches through
 * handleMenuTouch, which closes the menu on a touch outside it or a downward drag and passes taps
 * on its items through. Submitting validates age and email, then collects only the changed fields
 * into a map. The edits are written into the cache and posted to the server, and the screen closes
 * on success. On failure the earlier values are put back.
 */
package com.tordavan.angellive.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tordavan.angellive.R;
import com.tordavan.angellive.Settings;
import com.tordavan.angellive.http.Response;
import com.tordavan.angellive.impl.UserManagerImpl;
import com.tordavan.angellive.model.LiveMaster;
import com.tordavan.angellive.tracker.GenericTracker;
import com.tordavan.angellive.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class PersonalDataEditActivity extends Activity implements View.OnClickListener, TextWatcher {

    /**
     * 設置你要把它拉到哪裡去~(callee.class)
     */
    public  static void startActivity(Context context )
    {
        Intent it = new Intent() ;
        it.setClass(context, PersonalDataEditActivity.class);
        context.startActivity(it);
    }

    private TextView mGender ;
    private EditText mEmail ;
    private EditText mAge ;
    private EditText mIntro ;
    private EditText mName ;
    private TextView mID ;
    private TextView mAccount ;

    /**
     * These labels are shown in the gender view and also parsed back by getDifferences, so
     * changing one changes how the chosen gender is read.
     */
    private static final String sMale = "男性";
    private static final String sFemale = "女性";
    private static final String sPrivate = "不公開";
    private View mMenu;
    private View mMenuItemMale, mMenuItemFemale, mMenuItemPrivate;
    /**
     * Set to false when a submit fails validation. The next edit in the age or email field
     * restores their white text.
     */
    private boolean validInput = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_data_edit);
        initUI();
        loadData();
    }


    /**
     *  初始化介面，填入預設資料
     */
    private void initUI() {

        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnComplete).setOnClickListener(this);

        mID = (TextView)findViewById(R.id.loginId) ;
        mName = (EditText)findViewById(R.id.nickname) ;
        mIntro = (EditText)findViewById(R.id.introduction) ;
        mAccount = (TextView)findViewById(R.id.account) ;
        mGender = (TextView)findViewById(R.id.gender);
        mAge = (EditText)findViewById(R.id.age);
        mEmail = (EditText)findViewById(R.id.email);
        mMenu =  findViewById(R.id.menu);
        mMenuItemMale =  findViewById(R.id.btnMale);;
        mMenuItemFemale =  findViewById(R.id.btnFemale);;
        mMenuItemPrivate =  findViewById(R.id.btnPrivate);;

        mName.setHint("請輸入暱稱");
        mIntro.setHint("請輸入自我介紹");
        mAccount.setText("帳號");
        mGender.setText("性別");
        mAge.setHint("請輸入年齡");
        mAge.addTextChangedListener(this);
        mEmail.setHint("請輸入電子信箱");
        mEmail.addTextChangedListener(this);
        mEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch(actionId) {
                    case EditorInfo.IME_ACTION_DONE:
                        uploadPersonalData();
                }
                return false;
            }
        });
        mGender.setOnClickListener(this);
        mMenuItemMale.setOnClickListener(this);
        mMenuItemFemale.setOnClickListener(this);
        mMenuItemPrivate.setOnClickListener(this);
    }

    private void loadData() {
        LiveMaster master = Settings.getUserData();
        mID.setText(master.loginId);
        // An age of 0 or less is shown as an empty field. On submit an empty field is read back as
        // 0.
        mAge.setText((master.age>0)?String.valueOf(master.age):"");
        mIntro.setText(master.selfDescription);
        mEmail.setText(master.email);
        mName.setText(master.nickname);
        // A public sex value of 1 shows male and 0 shows female. Any other value leaves the
        // placeholder text from initUI().
        if(master.publicSexInfo){
            if(master.sexValue == 1){
                mGender.setText(sMale);
            }else if (master.sexValue== 0){
                mGender.setText(sFemale);
            }
        }else{
            mGender.setText(sPrivate);
        }
    }

    /**
     * touchMenuItem records whether the current gesture began on a menu item. downY is the raw y
     * where it began on the menu body, with 0 meaning no drag is tracked.
     */
    private boolean touchMenuItem;
    private int downY;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if(mMenu.getVisibility() == View.VISIBLE){
            // A true result from handleMenuTouch consumes the event and skips normal dispatch. A
            // false result lets the views, such as the menu items, receive it.
            return handleMenuTouch(ev) || super.dispatchTouchEvent(ev);
        }else{
            return super.dispatchTouchEvent(ev);
        }

    }

    /**
     * Returns true to consume the event and false to pass it on to normal dispatch.
     */
    private boolean handleMenuTouch(MotionEvent ev) {

        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            int x= (int) ev.getRawX();
            int y =(int) ev.getRawY();
            Rect rect = new Rect();
            touchMenuItem = false;
            downY = 0;
            mMenu.getGlobalVisibleRect(rect);
            // A touch outside the menu starts its dismissal and is consumed, so the view
            // underneath does not react to it.
            if (!rect.contains(x, y)) {
                Utils.dismissMenu(mMenu, 300);
            }else{
                mMenuItemMale.getGlobalVisibleRect(rect);
                if(rect.contains(x, y)) {
                    touchMenuItem = true;
                    // Returning false lets the press reach the item so that its click listener can
                    // fire.
                    return false;
                }
                mMenuItemFemale.getGlobalVisibleRect(rect);
                if(rect.contains(x, y)){
                    touchMenuItem = true;
                    return false;
                }
                mMenuItemPrivate.getGlobalVisibleRect(rect);
                if(rect.contains(x, y)){
                    touchMenuItem = true;
                    return false;
                }
                // A press on the menu body outside any item starts tracking a possible downward
                // drag.
                downY = y;
            }
        }else if(ev.getAction() == MotionEvent.ACTION_MOVE){
            if(downY > 0){
                int y =(int) ev.getRawY();
                int delta = y - downY;
                // For example, a press at y=400 followed by a move to y=460 gives a delta of 60
                // and closes the menu. Upward moves never do.
                if(delta > 50){
                    Utils.dismissMenu(mMenu, 300);
                }
            }

        } else if(ev.getAction() == MotionEvent.ACTION_UP){
            // The release of a press that began on an item is passed on so that the item's click
            // completes. Any other release is consumed.
            if(touchMenuItem){
                return false;
            }
        }
        return true;
    }

    private void uploadPersonalData() {
        // The result is kept in the field so that the next edit can clear the warning colours.
        validInput = isInputValid();
        if(validInput){
            // The previous values are captured before getDifferences writes the edited values into
            // the cached data. Without that, onError would have nothing to restore.
            LiveMaster old = Settings.getUserData();
            final int oldAge = old.age;
            final String oldDesc = old.selfDescription;
            final String oldEmail = old.email;
            final String oldNickname = old.nickname;
            final boolean oldPublicSexInfo = old.publicSexInfo;
            final int oldSex = old.sexValue;
            Map<String, Object> update = getDifferences();
            // When nothing changed, the screen closes without sending a request. On error the
            // screen stays open, the cached user data is restored and a message is shown.
            if(!update.isEmpty()) {
                UserManagerImpl.get().postPersonalInfo(new GenericTracker() {
                    @Override
                    public void onSuccess(Response response) {
                        finish();
                    }

                    @Override
                    public void onError(String message) {
                        // Only the six editable fields are reverted. Any other part of the cached
                        // data is left as it currently is.
                        LiveMaster current = Settings.getUserData();
                        current.age = oldAge;
                        current.selfDescription = oldDesc;
                        current.email = oldEmail;
                        current.nickname = oldNickname;
                        current.publicSexInfo = oldPublicSexInfo;
                        current.sexValue = oldSex;
                        Settings.setUserData(current);
                        Toast.makeText(PersonalDataEditActivity.this, R.string.update_info_failed, Toast.LENGTH_SHORT).show();
                    }
                }, update);
            } else {
                finish();
            }

        }
    }

    /**
     * Empty age and email are accepted. A failing field gets warning-coloured text, and the check
     * stops at the first failure.
     */
    private boolean isInputValid() {

        String ageStr = mAge.getText().toString();
        if(!ageStr.isEmpty()){
            try{
                // Non-numeric text such as "12a", or a number beyond the int range such as
                // "99999999999", throws and fails the check. A negative value like "-5" parses and
                // passes.
                Integer.parseInt(ageStr);
            }catch(NumberFormatException nfe){
                mAge.setTextColor(0xFFFFCC00);
                return false;
            }
        }

        String email = mEmail.getText().toString();
        if(!email.isEmpty() && isValidEmail(email) == false) {
            mEmail.setTextColor(0xFFFFCC00);
            return false;
        }
        return true;
    }

    private  boolean isValidEmail(String target) {

        String expression = "^[_A-Za-z0-9-\\+\\.]+(\\.[_A-Za-z0-9-\\+\\.]+)*@"
                + "[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$";


        return target.matches(expression);
    }
    /**
     * Compares each on-screen value with the cached data. It records every difference under the
     * server key ("age", "desc", "email", "nickname", "publicSexInfo", "sex") and copies it into
     * the cached object. The age text is assumed to be parseable, which isInputValid() has already
     * checked.
     */
    private Map<String, Object> getDifferences() {
        LiveMaster master = Settings.getUserData();

        Map<String,Object> update = new HashMap<>();
        String ageStr = mAge.getText().toString();
        int age = 0;
        if(!ageStr.isEmpty()){
            age = Integer.parseInt(ageStr);
        }
        String selfDescription = mIntro.getText().toString();
        String email = mEmail.getText().toString();
        String nickname = mName.getText().toString();
        String genderStr = mGender.getText().toString();

        if(age != master.age){
            update.put("age", age);
            master.age = age;
        }

        if(!selfDescription.equals(master.selfDescription)){
            update.put("desc", selfDescription);
            master.selfDescription = selfDescription;
        }

        if(!email.equals(master.email)){
            update.put("email", email);
            master.email = email;
        }

        if(!nickname.equals(master.nickname)){
            update.put("nickname", nickname);
            master.nickname = nickname;
        }
        // The gender is rebuilt from the label text. "Private" clears publicSexInfo and keeps the
        // current sex, while male or female set the sex and make it public. For example, a cached
        // private profile with sex 1 switched to female yields two entries, publicSexInfo=true and
        // sex=0.
        boolean publicSexInfo = true;
        int sex = master.sexValue;
        if(genderStr.equals(sPrivate)){
            publicSexInfo = false;
        }else if(genderStr.equals(sMale)){
            sex = 1;
        }else if(genderStr.equals(sFemale)){
            sex = 0;
        }
        if(publicSexInfo!=master.publicSexInfo){
            update.put("publicSexInfo", publicSexInfo);
            master.publicSexInfo = publicSexInfo;
        }
        if(sex!=master.sexValue){
            update.put("sex", sex);
            master.sexValue = sex;
        }


        // The cached user data is changed and saved before the request is sent; it is restored
        // if the request fails.
        Settings.setUserData(master);
        return update;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;
            case R.id.btnComplete:
                uploadPersonalData();

                break;

            case R.id.btnFemale:
            {
                Utils.dismissMenu(mMenu, 200);
                mGender.setText(sFemale);
            }
                break;
            case R.id.btnMale:
            {
                Utils.dismissMenu(mMenu, 200);
                mGender.setText(sMale);
            }
                break;
            case R.id.btnPrivate:
            {
                Utils.dismissMenu(mMenu, 200);
                mGender.setText(sPrivate);
            }
                break;
            case R.id.gender:
                // The keyboard is hidden and focus cleared before the menu pops up, so that the
                // menu is not covered and no text field keeps editing behind it.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
                getWindow().getDecorView().clearFocus();
                Utils.popupMenu(mMenu, 200);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Both fields are reset together, since validation may have marked either one.
        if(!validInput){
            validInput = true;
            mAge.setTextColor(Color.WHITE);
            mEmail.setTextColor(Color.WHITE);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

}

/*
 * Shows a form for applying to become a host: a name, an optional phone number and email, and a
 * photo picked from the gallery. Picking a photo first needs READ_EXTERNAL_STORAGE; the chosen
 * image is turned into a file path on a background thread and then decoded into a bitmap.
 * Submitting checks that a photo is present, validates the fields, and then runs two requests in
 * order: it uploads the photo, and then sends the application with the first returned image hash.
 * A failed check colours the bad field amber and sets inputError, and the next text change
 * restores all fields to white.
 */
package com.tordavan.angellive;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.tordavan.angellive.http.Response;
import com.tordavan.angellive.impl.UserManagerImpl;
import com.tordavan.angellive.tracker.GenericTracker;
import com.tordavan.angellive.utils.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class ApplyHostActivity extends Activity implements View.OnClickListener, TextWatcher {
    /**
     * The same value 0 serves as both the permission request code and the activity request code
     * for the picker.
     */
    private static final int REQUEST_PICK_PHOTO = 0;
    private EditText mName;
    private EditText mPhone;
    private EditText mEmail;
    private ImageView mPhoto;

    /**
     * mPhotoBitmap and mPhotoPath are set together once a pick finishes; Complete requires both to
     * be non-null.
     */
    private Bitmap mPhotoBitmap;
    private String mPhotoPath;

    /**
     * Starts this screen from any Context with an explicit Intent.
     */
    public static void startActivity(Context context) {
        Intent i = new Intent();
        i.setClass(context, ApplyHostActivity.class);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_host);
        initUI();
    }

    private void initUI() {
        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnComplete).setOnClickListener(this);
        findViewById(R.id.btnSelect).setOnClickListener(this);
        mName = (EditText) findViewById(R.id.name);
        mPhone = (EditText) findViewById(R.id.phone);
        mEmail = (EditText) findViewById(R.id.email);
        mPhoto = (ImageView) findViewById(R.id.photo);

        mName.setHint("請輸入姓名");
        mPhone.setHint("請輸入手機號碼");
        mEmail.setHint("請輸入E-MAIL");
        mName.addTextChangedListener(this);
        mPhone.addTextChangedListener(this);
        mEmail.addTextChangedListener(this);

        TextView tv = (TextView) findViewById(R.id.message);
        // The underline span covers the whole message, from 0 to its length, with no span flags.
        SpannableString ss = new SpannableString("照片上傳說明:建議照片大小不超過1MB");
        UnderlineSpan underlineSpan = new UnderlineSpan();
        ss.setSpan(underlineSpan, 0, ss.length(), 0);
        tv.setText(ss);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;
            case R.id.btnComplete:
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Closes the soft keyboard, using the decor view's window token, before the input
                // is checked.
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                // The photo is checked before the text fields. A validation failure sets
                // inputError, so the next keystroke clears the amber highlight.
                if (mPhotoPath != null && mPhotoBitmap != null) {
                    if (isValidInput()) {
                        upload();
                    } else {
                        toast("請先檢查個人資料是否有誤");
                        inputError = true;
                    }
                } else {
                    toast("請先選取一張個人正面照");
                }
                break;

            case R.id.btnSelect:
                if (checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    startPhotoPicker();
                }
                break;
        }
    }

    /**
     * Package-private flag. isValidInput failures set it through onClick, and onTextChanged clears
     * it after restoring the colours.
     */
    boolean inputError = false;

    /**
     * Checks name, then phone, then email, and stops at the first failure, so at most one field
     * turns amber. The name is required; phone and email may be empty, but if filled in they must
     * match their patterns.
     */
    private boolean isValidInput() {
        if (mName.getText().toString().isEmpty()) {
            mName.setTextColor(0xFFFFCC00);
            return false;
        }

        String phone = mPhone.getText().toString();
        if (!phone.isEmpty() && !isValidPhone(phone)) {
            mPhone.setTextColor(0xFFFFCC00);
            return false;
        }

        String email = mEmail.getText().toString();
        if (!email.isEmpty() && !isValidEmail(email)) {
            mEmail.setTextColor(0xFFFFCC00);
            return false;
        }

        return true;
    }

    private boolean isValidPhone(String phone) {
        // matches() tests the whole string: "09" plus exactly eight digits. So "0912345678"
        // passes, but "912345678" and "09123456789" fail.
        return Pattern.compile("09\\d{8}").matcher(phone).matches();
    }

    private boolean isValidEmail(String email) {
        return email.matches("^[_A-Za-z0-9-\\+\\.]+(\\.[_A-Za-z0-9-\\+\\.]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$");
    }

    /**
     * The progress dialog stays up across both requests and is closed on every success and error
     * path.
     */
    private void upload() {
        final ProgressDialog progressDialog = UiUtils.showProgress(this, getString(R.string.please_wait));
        UserManagerImpl.get().uploadPersonalPhoto(new GenericTracker() {
            @Override
            public void onSuccess(com.tordavan.angellive.http.Response response) {
                if (response == null) {
                    UiUtils.closeProgress(ApplyHostActivity.this, progressDialog);
                    toast("發表失敗，請稍後再試!");
                } else {
                    // The photo upload's JSON answer carries a "hashs" list; a null or empty list
                    // counts as a failure.
                    ArrayList<String> hashs = (ArrayList<String>) response.getJsonObj().get("hashs");
                    if (hashs == null || hashs.size() == 0) {
                        UiUtils.closeProgress(ApplyHostActivity.this, progressDialog);
                        toast("發表失敗，請稍後再試!");
                        return;
                    }
                    // The fields are read when the photo upload succeeds, not when Complete was
                    // tapped, so edits made in between are sent.
                    String name = mName.getText().toString();
                    String phone = mPhone.getText().toString();
                    String email = mEmail.getText().toString();
                    // Only the first hash is sent as imageHash, since one photo was uploaded.
                    String hash = hashs.get(0);
                    Map<String, Object> postBody = new HashMap<>();
                    postBody.put("name", name);
                    postBody.put("phoneNumber", phone);
                    postBody.put("email", email);
                    postBody.put("imageHash", hash);

                    UserManagerImpl.get().postMasterApplication(new GenericTracker() {
                                                                    @Override
                                                                    public void onSuccess(com.tordavan.angellive.http.Response response) {
                                                                        UiUtils.closeProgress(ApplyHostActivity.this, progressDialog);
                                                                        // A null response or a false "success" value both
                                                                        // fall through to the failure toast.
                                                                        if (response != null && (Boolean) response.getJsonObj().get("success")) {
                                                                            // Skips the toast and finish if the screen is
                                                                            // already closing, for example after the user
                                                                            // pressed back during the upload.
                                                                            if(!isFinishing()) {
                                                                                toast("發送成功，請靜待審核。");
                                                                                finish();
                                                                            }
                                                                        } else {
                                                                            if(!isFinishing()) {
                                                                                toast("發表失敗，請稍後再試!");
                                                                            }
                                                                        }
                                                                    }

                                                                    @Override
                                                                    public void onError(String message) {
                                                                        UiUtils.closeProgress(ApplyHostActivity.this, progressDialog);
                                                                        toast("發表失敗，請稍後再試!");
                                                                    }
                                                                }, postBody);
                }
            }

            @Override
            public void onError(String message) {
                UiUtils.closeProgress(ApplyHostActivity.this, progressDialog);
                toast("發表失敗，請稍後再試!");
            }
        }, mPhotoPath, mPhotoBitmap);
    }

    /**
     * runOnUiThread lets any thread call this method; on the UI thread it runs at once.
     */
    private void toast(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ApplyHostActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Acts only after a failed validation. A change in any of the three fields resets all
        // three to white.
        if (inputError) {
            inputError = false;
            mName.setTextColor(0xFFFFFFFF);
            mPhone.setTextColor(0xFFFFFFFF);
            mEmail.setTextColor(0xFFFFFFFF);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first permission and result are examined, because checkPermission asks for a
        // single permission. The request code is not checked.
        if (permissions.length > 0 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (permissions[0].equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    startPhotoPicker();
                }
            }
        }
    }

    /**
     * Returns true when the permission is already granted. Otherwise it asks and returns false,
     * and the picker is started later from onRequestPermissionsResult if the user grants it.
     */
    private boolean checkPermission(String permission) {
        if (ContextCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{permission},
                    REQUEST_PICK_PHOTO);
            return false;
        }
        return true;
    }

    private void startPhotoPicker() {
        Intent getPicture = new Intent(Intent.ACTION_PICK);
        getPicture.setType("image/*");
        startActivityForResult(getPicture, REQUEST_PICK_PHOTO);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or any other request code is ignored, which leaves the earlier photo in
        // place.
        if (requestCode == REQUEST_PICK_PHOTO && resultCode == Activity.RESULT_OK) {
            new AsyncTask<Uri, Void, String>() {
                @Override
                protected String doInBackground(Uri... params) {
                    String path = null;
                    String[] columnsToSelect = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getContentResolver().query(params[0], columnsToSelect, null, null, null);
                    if (cursor == null) {
                        return null;
                    }
                    int columnIndex = cursor.getColumnIndex(columnsToSelect[0]);
                    if (cursor.moveToFirst() && columnIndex >= 0) {
                        path = cursor.getString(columnIndex);
                    }
                    // The cursor is closed once the path is read, whether or not a row was found.
                    cursor.close();
                    return path;
                }

                @Override
                protected void onPostExecute(String s) {
                    // A null path leaves mPhotoPath null, so Complete will ask for a photo again.
                    mPhotoPath = s;
                    mPhotoBitmap = BitmapFactory.decodeFile(s);
                    mPhoto.setImageBitmap(mPhotoBitmap);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data.getData());
        }
    }
}

/*
 * Shows one photo post and lets the user edit its text. The launching intent carries a Photo;
 * setupViews reads it and fetches fresh post info by its id. updatePhotoInfo then fills in the
 * image, the owner thumbnail, the owner name with the post's age, and the editable text. Sending
 * submits the edited text through FeedManagerImpl and closes the screen on success. toast posts
 * through runOnUiThread so network callbacks can call it from any thread.
 */
package com.tordavan.angellive;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tordavan.angellive.http.Response;
import com.tordavan.angellive.impl.FeedManagerImpl;
import com.tordavan.angellive.model.Photo;
import com.tordavan.angellive.model.PhotoInfo;
import com.tordavan.angellive.tracker.GenericTracker;
import com.tordavan.angellive.utils.UiUtils;
import com.tordavan.angellive.utils.Utils;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

public class PhotoEditActivity extends Activity {
    private static final String TAG = PhotoEditActivity.class.getSimpleName();
    ProgressDialog progressDialog;
    /**
     * Starts as the photo from the intent and is replaced by the server's copy once
     * getPhotoPostInfo succeeds; the send button edits whichever copy is current.
     */
    private Photo mPhoto;

    /**
     * The photo goes in under the "photo" key, which setupViews reads back.
     */
    public static void startActivity(Context context, Photo photo) {
        Intent intent = new Intent();
        intent.setClass(context, PhotoEditActivity.class);
        intent.putExtra("photo", photo);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_photo);
        setupViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void setupViews() {
        Intent intent = getIntent();
        if (intent != null){
            mPhoto = (Photo) intent.getSerializableExtra("photo");
            Logger.d(TAG, "onCreate#photo="+mPhoto);
        }
        // Without a photo no request is made, and only the back button is wired.
        if(mPhoto!=null) {
            getPhotoPostInfo(mPhoto.getId());
        }
        ((ImageButton)findViewById(R.id.imagebutton_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void getPhotoPostInfo(String photoId) {
        // An empty id skips the request, leaving the views unfilled.
        if (TextUtils.isEmpty(photoId))
            return;

        AngelLiveServiceHelper.getPhotoPostInfo(new GenericTracker() {
            @Override
            public void onSuccess(Response response) {
                // The response body is parsed with Gson into PhotoInfo, and its photoInfo field
                // becomes the photo on screen.
                PhotoInfo photoInfo = new Gson().fromJson(response.getContent(), PhotoInfo.class);
                mPhoto = photoInfo.photoInfo;
                Logger.d(TAG, "getPhotoPostInfo#"+mPhoto);
                updatePhotoInfo(mPhoto);
            }

            @Override
            public void onError(String error) {
                Logger.e(TAG, error);
                toast(R.string.connect_failed);
                // A failed fetch closes the screen after the toast.
                finish();
            }
        }, photoId);
    }

    private void updatePhotoInfo(final Photo photo) {
        ImageView photoImage = (ImageView) findViewById(R.id.imageview_viewphoto);
        Picasso.with(this).load(photo.getPhotoPath())
                .placeholder(R.drawable.empty_photo)
                .into(photoImage);

        ImageView thumbImage = (ImageView) findViewById(R.id.imageview_thumbImage);
        Picasso.with(this).load(photo.getOwner().getProfileThumbPicture())
                .placeholder(R.drawable.live_personal_photo_100)
                .into(thumbImage);
        thumbImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HostIntroActivity.startActivity(PhotoEditActivity.this, photo);
            }
        });

        ((TextView)findViewById(R.id.textview_livemaster)).setText(photo.getOwner().getNickname() + "\n"+ Utils.getPastString(photo.getCreateAt()));
        ((EditText)findViewById(R.id.editContent)).setText(photo.getContent());
        ((EditText)findViewById(R.id.editContent)).setSelection(photo.getContent().length());

        // send button
        findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty text is rejected with a hint; otherwise the current mPhoto is edited with
                // the new text.
                String content = ((EditText)findViewById(R.id.editContent)).getText().toString();

                if (TextUtils.isEmpty(content)) {
                    toast(R.string.please_enter_message);
                } else {
                    editPhoto(mPhoto, content);
                }
            }
        });
    }

    private void editPhoto(Photo photo, String content){
        final ProgressDialog progressDialog = UiUtils.showProgress(PhotoEditActivity.this, getString(R.string.please_wait));
        FeedManagerImpl.get().editPhoto(new GenericTracker() {
            @Override
            public void onSuccess(Response response) {
                Logger.d(TAG, "postPhotoFeed:" + response);
                UiUtils.closeProgress(PhotoEditActivity.this, progressDialog);
                // A null response counts as failure even though onSuccess was called; the screen
                // stays open so the user can retry.
                if (response != null) {
                    toast(R.string.post_successfully);
                    finish();
                } else {
                    Logger.d(TAG, "server error!");
                    toast(R.string.post_failed);
                }

            }

            @Override
            public void onError(String error) {
                UiUtils.closeProgress(PhotoEditActivity.this, progressDialog);
                toast(R.string.post_failed);
            }
        }, photo.getId(), content);

    }

    /**
     * Wraps the toast in runOnUiThread so it is safe to call from tracker callbacks whatever
     * thread they run on.
     */
    private void toast(final int resId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(PhotoEditActivity.this, resId, Toast.LENGTH_SHORT).show();
            }
        });
    }
}

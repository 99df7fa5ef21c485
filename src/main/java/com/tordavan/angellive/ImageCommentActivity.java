/*
 * Lets the user caption a photo and either post it as a new photo feed or change the caption of an
 * existing one. With a Photo extra, the activity shows that photo through Picasso, prefills its
 * content, and sending calls editPhoto. Without one, it reads a file path from the "picturePath"
 * extra and decodes and downscales that file on a worker thread into mPhotoBitmap; sending then
 * uploads the bitmap and posts a feed using the hash the server returns. Whether mPhoto is null is
 * what selects between the two paths, and each request's callbacks close the progress dialog that
 * request opened.
 */
package com.tordavan.angellive;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.tordavan.angellive.http.Response;
import com.tordavan.angellive.impl.FeedManagerImpl;
import com.tordavan.angellive.model.Photo;
import com.tordavan.angellive.tracker.GenericTracker;
import com.tordavan.angellive.utils.UiUtils;
import com.tordavan.angellive.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageCommentActivity extends Activity implements View.OnClickListener{
    private static final String TAG = ImageCommentActivity.class.getSimpleName();

    private ImageView mImagePhoto;
    private EditText mMessage;

    private String mPicturePath;
    private Bitmap mPhotoBitmap;

    private Photo mPhoto;

    /**
     * Packs the photo under the "photo" key, which onCreate reads back with getSerializableExtra;
     * no "picturePath" extra is set, so a non-null photo here always opens the edit path.
     */
    public static void startActivity(Context context, Photo photo){
        Intent intent = new Intent();
        intent.setClass(context, ImageCommentActivity.class);
        intent.putExtra("photo", photo);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_comment);

        mPhoto = (Photo) getIntent().getSerializableExtra("photo");

        Logger.d(TAG,"onCreate#photo="+mPhoto);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.next).setOnClickListener(this);

        mImagePhoto = findViewById(R.id.photo);
        mMessage = findViewById(R.id.message);

        if(mPhoto == null){
            mPicturePath = getIntent().getStringExtra("picturePath");
            loadImage();
        }else{
            mPicturePath = mPhoto.getPhotoPath();
            // String concatenation turns a null content into the text "null" instead of throwing.
            mMessage.setText(""+mPhoto.getContent());
            Picasso.with(this)
                    .load(mPicturePath)
                    .placeholder(R.drawable.empty_photo)
                    .into(mImagePhoto);
        }
    }

    private void loadImage(){
        Logger.d(TAG, "loadImage:"+mPicturePath);
        final ProgressDialog progressDialog = UiUtils.showProgress(this, getString(R.string.please_wait));
        // A single-thread executor runs this one decode task off the UI thread; the shutdown call
        // below lets the queued task finish, then the thread ends and no further tasks are
        // accepted.
        ExecutorService fixedThreadPool = Executors.newSingleThreadExecutor();
        fixedThreadPool.execute( new Runnable() {
            @Override
            public void run() {
                // decodeFile returns null when the file cannot be decoded; in that case the dialog
                // is closed, the image view is left as it is and mPhotoBitmap stays null.
                mPhotoBitmap = BitmapFactory.decodeFile(mPicturePath);
                if(mPhotoBitmap == null){
                    UiUtils.closeProgress(ImageCommentActivity.this, progressDialog);
                    return;
                }

                // Scale images above one megapixel down so the longer side is 1024
                if (mPhotoBitmap.getWidth() * mPhotoBitmap.getHeight() > (1024 * 1024)) {
                    int newWidth = 0;
                    int newHeigth = 0;

                    // For a 4000x3000 image, 12,000,000 pixels exceeds 1,048,576, so newHeigth =
                    // 1024 and newWidth = (int)(1024.0 / 4000 * 3000) = 768. Both are passed to
                    // Utils.getResizedBitmap in that order.
                    if (mPhotoBitmap.getWidth() > mPhotoBitmap.getHeight()) {
                        newHeigth = 1024;
                        newWidth = (int) (1024.0 / mPhotoBitmap.getWidth() * mPhotoBitmap.getHeight());
                    } else {
                        newWidth = 1024;
                        newHeigth = (int) (1024.0 / mPhotoBitmap.getHeight() * mPhotoBitmap.getWidth());
                    }
                    mPhotoBitmap = Utils.getResizedBitmap(mPhotoBitmap, newHeigth, newWidth);
                }

                UiUtils.closeProgress(ImageCommentActivity.this, progressDialog);

                // setImageBitmap touches a view, so it is posted to the UI thread rather than
                // called from the executor thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mImagePhoto.setImageBitmap(mPhotoBitmap);
                    }
                });
            }
        });
        fixedThreadPool.shutdown();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back:
                onBackPressed();
                break;
            case R.id.next:
                sendImageComment();
                break;
        }
    }

    private void sendImageComment(){


        // TextUtils.isEmpty is true only for null or zero-length text, so a message of just spaces
        // is still sent.
        if(TextUtils.isEmpty(mMessage.getText())){
            toast(R.string.please_enter_message);
            return;
        }

        // Hides the soft keyboard before the progress dialog appears.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mMessage.getWindowToken(), 0);

        final String message = mMessage.getText().toString();


        if(mPhoto != null){
            editPhoto(mPhoto, message);
        }else{
            createPhotoPost(message);
        }

    }


    private void createPhotoPost(final String message){
        final ProgressDialog progressDialog = UiUtils.showProgress(this, getString(R.string.please_wait));
        AngelLiveServiceHelper.uploadUserLivePhoto( mPicturePath, mPhotoBitmap,new GenericTracker(){
            @Override
            public void onSuccess(Response response) {
                if( response == null ) {
                    UiUtils.closeProgress(ImageCommentActivity.this, progressDialog);
                    Logger.d(TAG, "server error!");
                    toast(R.string.post_failed);
                    return;
                }

                // The upload response must hold a "hashs" list in its JSON object; a missing or
                // empty list is handled as a failed post.
                ArrayList hashs = (ArrayList)response.getJsonObj().get("hashs");
                if(hashs == null || hashs.size() == 0){
                    UiUtils.closeProgress(ImageCommentActivity.this, progressDialog);
                    Logger.d(TAG, "server error!");
                    toast(R.string.post_failed);
                    return;
                }

                // Reads the list again and takes its first element, which must be a String, or the
                // cast throws.
                String hash = (String)((ArrayList)response.getJsonObj().get("hashs")).get(0);
                Logger.d(TAG, "hash:"+hash);


                // The second request reuses the same progress dialog, so it stays open across both
                // calls and is closed in this inner callback.
                AngelLiveServiceHelper.postPhotoFeed(hash, message,new GenericTracker(){
                    @Override
                    public void onSuccess(Response response) {
                        Logger.d(TAG, "postPhotoFeed:"+response);
                        UiUtils.closeProgress(ImageCommentActivity.this, progressDialog);
                        if( response != null ) {
                            toast(R.string.post_successfully);
                            // After a new post, the app goes to MainActivity with "personal" and
                            // finishes, so Back does not return to this screen.
                            MainActivity.startActivity(ImageCommentActivity.this, "personal");
                            finish();
                        } else {
                            Logger.d(TAG, "server error!");
                            toast(R.string.post_failed);
                        }
                    }

                    @Override
                    public void onError(String message) {
                        UiUtils.closeProgress(ImageCommentActivity.this, progressDialog);
                        toast(R.string.post_failed);
                    }
                });

            }

            @Override
            public void onError(String message) {
                UiUtils.closeProgress(ImageCommentActivity.this, progressDialog);
                toast(R.string.post_failed);
            }
        });

    }

    private void editPhoto(final Photo photo, final String message){
        final ProgressDialog progressDialog = UiUtils.showProgress(this, getString(R.string.please_wait));

        // Sends the photo id and the new message. On success it only finishes and does not open
        // MainActivity as a new post does.
        FeedManagerImpl.get().editPhoto(new GenericTracker(){
            @Override
            public void onSuccess(Response response) {
                Logger.d(TAG, "postPhotoFeed:"+response);
                UiUtils.closeProgress(ImageCommentActivity.this, progressDialog);
                if( response != null ) {
                    toast(R.string.post_successfully);
                    finish();
                } else {
                    Logger.d(TAG, "server error!");
                    toast(R.string.post_failed);
                }
            }

            @Override
            public void onError(String message) {
                UiUtils.closeProgress(ImageCommentActivity.this, progressDialog);
                toast(R.string.post_failed);
            }
        }, photo.getId(), message);
    }

    /**
     * Callbacks may arrive off the main thread. runOnUiThread posts the toast in that case and
     * runs it at once when already on the UI thread.
     */
    private void toast(final int resId){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ImageCommentActivity.this, resId, Toast.LENGTH_SHORT).show();
            }
        });

    }

}

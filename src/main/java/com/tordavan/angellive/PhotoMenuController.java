/*
 * Drives a pop-up action menu for one photo. It finds the six item views inside the supplied menu
 * view, sends all their clicks through one shared listener, and shows or hides items according to
 * whether the signed-in user owns the photo. A PhotoModifier passed to setPhoto supplies the
 * current Photo, and it must be set before any item is clicked, since every item but Cancel reads
 * it. Edit and Report open other screens, and Delete calls the feed manager and reports progress
 * through OnDeleteListener. Recover-love clears the like through the modifier, and Share loads the
 * image with Picasso, writes it to a JPEG file and hands a content URI to a send intent.
 */
package com.tordavan.angellive;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.tordavan.angellive.feeds.PhotoModifier;
import com.tordavan.angellive.http.Response;
import com.tordavan.angellive.impl.FeedManagerImpl;
import com.tordavan.angellive.model.Photo;
import com.tordavan.angellive.tracker.GenericTracker;
import com.tordavan.angellive.utils.UiUtils;
import com.tordavan.angellive.utils.Utils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class PhotoMenuController {
    private final static String TAG = PhotoMenuController.class.getSimpleName();
    private Activity mActivity;
    private View mMenu;
    private View mMenuItemEdit;
    private View mMenuItemDelete;
    private View mMenuItemReport;
    private View mMenuItemShare;
    private View mMenuItemCancel;
    private View mMenuItemRecoverLove;
    private Photo mPhoto;
    private PhotoModifier mModifier;
    private OnDeleteListener mOnDeleteListener;
    /**
     * Held in a field because Picasso keeps only a weak reference to a Target; a local variable
     * could be collected before onBitmapLoaded runs.
     */
    private Target mShareTarget;

    /**
     * Delete reports through this listener: onDeleting fires before the request is sent, and
     * onDeleted fires after either outcome.
     */
    public static interface OnDeleteListener {
        void onDeleting();
        void onDeleted();

        void onEdited();
    }

    /**
     * Every item view must exist in the menu layout, since each gets a listener with no null
     * check. The photo is applied last, so updateMenuItems works on views already found.
     */
    public PhotoMenuController(Activity activity, View menu, PhotoModifier modifier,OnDeleteListener listener) {
        mActivity = activity;
        mMenu = menu;
        mOnDeleteListener = listener;

        mMenuItemCancel = menu.findViewById(R.id.btnCancel);
        mMenuItemEdit = menu.findViewById(R.id.btnEdit);
        mMenuItemDelete = menu.findViewById(R.id.btnDelete);
        mMenuItemShare = menu.findViewById(R.id.btnShare);
        mMenuItemReport = menu.findViewById(R.id.btnReport);
        mMenuItemRecoverLove = menu.findViewById(R.id.btnRecoverLove);

        mMenuItemShare.setOnClickListener(clickListener);
        mMenuItemDelete.setOnClickListener(clickListener);
        mMenuItemEdit.setOnClickListener(clickListener);
        mMenuItemReport.setOnClickListener(clickListener);
        mMenuItemCancel.setOnClickListener(clickListener);
        mMenuItemRecoverLove.setOnClickListener(clickListener);

        // A tap on the menu's own area outside any item dismisses it with the same 200 argument
        // that Cancel passes.
        mMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.dismissMenu(mMenu, 200);
            }
        });

        setPhoto(modifier);
    }

    /**
     * A null modifier is ignored, leaving the previous photo, modifier and item visibility in
     * place. Otherwise the item visibility is rebuilt for the new photo's owner and like state.
     */
    public void setPhoto(PhotoModifier modifier) {
        if (modifier == null) {
            return;
        }
        mPhoto = modifier.getPhoto();
        mModifier = modifier;
        updateMenuItems();
    }

    /**
     * One listener serves all six items and dispatches by view id; each item closes the menu
     * through Utils.dismissMenu, except Share when permissions are missing.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Logger.d(TAG, "Click menu item:" + v.getId());
            switch (v.getId()) {
                // Edit and Delete repeat the ownership rules of updateMenuItems at click time.
                // Without a signed-in user or owner id they close the menu and do nothing; for a
                // non-owner they show a toast.
                case R.id.btnEdit: {
                    Utils.dismissMenu(mMenu, 0);
                    if (Settings.getUserData() == null
                            || mPhoto.getOwnerId() == null) {
                        break;
                    }
                    if (!Settings.getUserData().id.equals(mPhoto.getOwnerId())) {
                        // Only owner can edit the photo
                        UiUtils.showToast(
                                mActivity,
                                mActivity.getString(R.string.text_photo_not_owner));
                        break;
                    }
                    PhotoEditActivity.startActivity(mActivity, mPhoto);

                }
                break;
                case R.id.btnDelete: {
                    Utils.dismissMenu(mMenu, 0);
                    if (Settings.getUserData() == null
                            || mPhoto.getOwnerId() == null) {
                        break;
                    }
                    if (!Settings.getUserData().id.equals(mPhoto.getOwnerId())) {
                        // Only owner can delete the photo
                        UiUtils.showToast(
                                mActivity,
                                mActivity.getString(R.string.text_photo_not_owner));
                        break;
                    }
                    Logger.d(TAG, "Delete photo:" + mPhoto.getId());

                    // onDeleting comes before the request and onDeleted follows in both callbacks,
                    // so a listener can pair them, for example to show and hide progress.
                    if (mOnDeleteListener != null) {
                        mOnDeleteListener.onDeleting();
                    }
                    FeedManagerImpl.get().deletePhoto(new GenericTracker() {
                        @Override
                        public void onSuccess(
                                com.tordavan.angellive.http.Response response) {
                            HashMap<String, Object> json = response
                                    .getJsonObj();
                            // The delete counts as successful only when the response JSON contains
                            // a "success" key; the key's value is not read. With no JSON object,
                            // success is null, the ternary below turns that into false, and the
                            // failure toast shows.
                            Boolean success = json == null ? null : json
                                    .containsKey("success");
                            if (success == null ? false : success) {
                                UiUtils.showToast(
                                        mActivity,
                                        mActivity
                                                .getString(R.string.text_photo_delete_complete));
                            } else {
                                UiUtils.showToast(
                                        mActivity,
                                        mActivity
                                                .getString(R.string.text_photo_delete_failed));
                            }
                            if (mOnDeleteListener != null) {
                                mOnDeleteListener.onDeleted();
                            }
                        }

                        @Override
                        public void onError(String errorMessage) {
                            UiUtils.showToast(
                                    mActivity,
                                    mActivity
                                            .getString(R.string.text_photo_delete_failed));
                            if (mOnDeleteListener != null) {
                                mOnDeleteListener.onDeleted();
                            }
                        }
                    }, mPhoto.getId());
                }
                break;
                case R.id.btnShare: {
                    Logger.d(TAG, "Share photo:" + mPhoto.getId());
                    // Both storage permissions are checked because the image is written to
                    // external storage before sharing. If either is missing, permission is
                    // requested and the method returns with the menu still open, so the user must
                    // tap Share again after granting it.
                    if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                            || ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // Do not have the permission of Storage...
                        requestReadWritePermission();
                        return;
                    }
                    Utils.dismissMenu(mMenu, 0);
                    String photoPath = mPhoto.getPhotoPath();

                    // The shared text is the photo path followed by the photo content, each added
                    // through Utils.appendStringWithNextLine.
                    StringBuilder stringBuilder = new StringBuilder();
                    Utils.appendStringWithNextLine(stringBuilder, photoPath);
                    Utils.appendStringWithNextLine(stringBuilder, mPhoto.getContent());
                    shareImage(photoPath, stringBuilder.toString());
                }
                break;
                case R.id.btnReport: {
                    Utils.dismissMenu(mMenu, 0);
                    ReportActivity.startActivity(mActivity, mPhoto.getId(), ReportActivity.TYPE_PHOTO);
                }
                break;
                // Unlikes the photo through the modifier. updateMenuItems shows this item only for
                // a liked photo.
                case R.id.btnRecoverLove: {
                    mModifier.setLike(false);
                    Utils.dismissMenu(mMenu, 0);
                }
                break;
                case R.id.btnCancel: {
                    Utils.dismissMenu(mMenu, 200);
                }
                break;

                default:
                    break;
            }
        }
    };

    /**
     * Every call first resets Share, Delete, Edit, Report, Recover-love and Cancel to their defaults, so state
     * from an earlier photo cannot remain. With no signed-in user, no photo or no owner id, only
     * Share and Cancel show.
     */
    private void updateMenuItems() {
        mMenuItemShare.setVisibility(View.VISIBLE);
        mMenuItemDelete.setVisibility(View.GONE);
        mMenuItemEdit.setVisibility(View.GONE);
        mMenuItemReport.setVisibility(View.GONE);
        mMenuItemCancel.setVisibility(View.VISIBLE);
        mMenuItemRecoverLove.setVisibility(View.GONE);

        if (Settings.getUserData() == null || mPhoto == null
                || mPhoto.getOwnerId() == null) {
            return;
        }
        // Owners get Edit and Delete, and any other signed-in user gets Report.
        if (Settings.getUserData().id.equals(mPhoto.getOwnerId())) {
            mMenuItemEdit.setVisibility(View.VISIBLE);
            mMenuItemDelete.setVisibility(View.VISIBLE);
        } else {
            mMenuItemReport.setVisibility(View.VISIBLE);
        }

        // Recover-love depends only on the like state, so owners and non-owners both see it for a
        // liked photo.
        mMenuItemRecoverLove.setVisibility(mPhoto.isLiked()
                ? View.VISIBLE
                : View.GONE);
    }

    /**
     * Asks for both storage permissions at once with request code 0. This class reads no result,
     * and the next Share tap checks the permissions again.
     */
    private void requestReadWritePermission(){
        ActivityCompat.requestPermissions(mActivity, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
    }

    /**
     * Loading is asynchronous: the send intent starts only when Picasso delivers the bitmap. Each
     * call replaces mShareTarget with a new target.
     */
    private void shareImage(String imgUrl, String comment) {

        mShareTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // The bitmap is saved as a JPEG file and shared as a content URI, so the receiving
                // app gets an image file. The URL itself still travels in the text extra.
                Uri uri = convertToUri(bitmap);
                // This action string is the value of Intent.ACTION_SEND; EXTRA_STREAM carries the
                // image and EXTRA_TEXT carries the comment.
                Intent intent = new Intent("android.intent.action.SEND");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.putExtra(Intent.EXTRA_TEXT, comment);
                intent.setType("image/jpeg");
                mActivity.startActivity(intent);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };
        Picasso.with(mActivity).load(imgUrl).into(mShareTarget);
    }
    /**
     * Always writes to the single path Download/image.jpg under external storage, so each share
     * overwrites the previous image. createNewFile does nothing when the file exists, and
     * FileOutputStream truncates it. If an IOException occurs, it is logged and the method returns
     * null.
     */
    private Uri convertToUri(Bitmap bitmap) {
        File shareImageFile = new File(Environment.getExternalStorageDirectory().getPath() +
                "/Download/image.jpg");
        try {
            shareImageFile.createNewFile();
            // try-with-resources closes the stream after the flush, so all buffered JPEG bytes are
            // in the file before the URI is built. Quality 100 is the highest JPEG setting.
            try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(shareImageFile))) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                bos.flush();
            }
            // FileProvider maps the file to a content URI under this authority, which must match a
            // provider declared for the app.
            return FileProvider.getUriForFile(mActivity, "com.tordavan.truelovelive.provider", shareImageFile);

        } catch (IOException ex) {
            Logger.e(TAG, ex.toString());
        }
        return null;
    }
}

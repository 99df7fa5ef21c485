/*
 * Wraps a Photo and sends like or unlike requests through AngelLiveServiceHelper. On success it
 * updates the photo's liked flag and like count, then passes the photo to the registered
 * ModifyListener. createModifier returns PhotoModifierImpl, the only implementation shown. An
 * AtomicBoolean keeps one request in flight: setLike ignores calls while a request is pending, and
 * both the success and the error callbacks clear the flag.
 */
package com.tordavan.angellive.feeds;

import androidx.annotation.NonNull;

import com.tordavan.angellive.AngelLiveServiceHelper;
import com.tordavan.angellive.Logger;
import com.tordavan.angellive.http.Response;
import com.tordavan.angellive.model.Photo;
import com.tordavan.angellive.tracker.GenericTracker;
import com.tordavan.angellive.utils.Utils;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class PhotoModifier {

    public static PhotoModifier createModifier(@NonNull Photo photo) {
        return new PhotoModifierImpl(photo);
    }

    public abstract Photo getPhoto();
    public abstract void setLike(boolean like);
    public abstract void setModifyListener(ModifyListener listener);

    public interface ModifyListener {
        public void PhotoModified(Photo photo);
    }

    protected static class PhotoModifierImpl extends PhotoModifier {
        private static final String TAG = PhotoModifierImpl.class.getSimpleName();

        Photo mPhoto;
        /**
         * Set before a request is sent and cleared in both callbacks; it is never left set once a
         * callback has run.
         */
        AtomicBoolean mLikeRequesting;
        ModifyListener mListener;

        public PhotoModifierImpl(Photo photo) {
            mPhoto = photo;
            mLikeRequesting = new AtomicBoolean(false);
        }

        public Photo getPhoto() {
            return mPhoto;
        }

        public void setLike(boolean like) {
            Logger.d(TAG, "photo like:" + like + ", requesting:" + mLikeRequesting);

            // A call made while a request is pending is dropped, not queued, so a quick like
            // followed by an unlike keeps only the like.
            if (mLikeRequesting.get()) {
                return;
            }
            mLikeRequesting.set(true);

            if (like) {
                AngelLiveServiceHelper.likePhotoPost(new GenericTracker() {
                    @Override
                    public void onSuccess(Response response) {
                        mPhoto.setLiked(true);
                        // Likes are counted up locally, e.g. 5 becomes 6, with no count taken from
                        // the server.
                        int likes = mPhoto.getLikes() + 1;
                        mPhoto.setLikes(likes);

                        mLikeRequesting.set(false);
                        notifyPhotoModified();
                    }

                    @Override
                    public void onError(String errorMsg) {
                        Logger.e(TAG, errorMsg);

                        // The flag is cleared so the next setLike can proceed; the photo is
                        // unchanged and the listener is not called.
                        mLikeRequesting.set(false);
                    }
                }, mPhoto.getId());
            } else {
                AngelLiveServiceHelper.dislikePhotoPost(new GenericTracker() {
                    @Override
                    public void onSuccess(Response response) {
                        mPhoto.setLiked(false);
                        int likes = mPhoto.getLikes() - 1;
                        if (response != null && response.getJsonObj() != null) {
                            // The local decrement, e.g. 6 becomes 5, is handed to Utils.getInt
                            // along with the server's totalLikeCount value whenever the response
                            // carries a JSON body.
                            likes = Utils.getInt(response.getJsonObj().get("totalLikeCount"), likes);
                        }
                        mPhoto.setLikes(likes);

                        mLikeRequesting.set(false);
                        notifyPhotoModified();
                    }

                    @Override
                    public void onError(String errorMsg) {
                        Logger.e(TAG, errorMsg);

                        mLikeRequesting.set(false);
                    }
                }, mPhoto.getId());
            }
        }

        public void setModifyListener(ModifyListener listener) {
            mListener = listener;
        }

        /**
         * With no listener registered, the change is made silently.
         */
        protected void notifyPhotoModified() {
            if (mListener != null) {
                mListener.PhotoModified(mPhoto);
            }

        }
    }
}

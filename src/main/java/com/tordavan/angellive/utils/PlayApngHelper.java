/*
 * into() has Glide download the URL to a file. When the file arrives, show() checks the Activity
 * with UiUtils.isSafe, then scans the PNG chunks to choose between ApngImageLoader and a plain
 * BitmapDrawable. A failed download and an undecodable file both call onAnimationEnd(null), so a
 * listener also hears an end when nothing played. The Activity is held weakly and read again only
 * when the file is ready.
 */
package com.tordavan.angellive.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.github.sahasbhop.apngview.ApngDrawable;
import com.github.sahasbhop.apngview.ApngImageLoader;
import com.github.sahasbhop.apngview.assist.ApngListener;
import com.tordavan.angellive.Logger;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Plays a PNG from a URL in an ImageView: an animated PNG runs through ApngImageLoader for the
 * loop count set, a plain PNG is handed to the listener's onFixedPng (or shown in the view when
 * there is no listener). The file is fetched with the given Glide RequestManager.
 */
public class PlayApngHelper {
    private static final String TAG = PlayApngHelper.class.getSimpleName();

    public interface AnimatePngListener {
        void onAnimationStart(ApngDrawable apngDrawable);

        void onAnimationEnd(ApngDrawable apngDrawable);

        /**
         * Gets a plain PNG as a drawable; the view is left for the listener to fill.
         */
        void onFixedPng(Drawable fixedPng);
    }

    /**
     * Weak, so a download still in flight does not hold on to the Activity; show() reads it again
     * when the file arrives.
     */
    private final WeakReference<Activity> mActivity;
    private final String mUrl;
    /**
     * Defaults to one play; passed to ApngConfig as the loop count.
     */
    private int mLoopTimes = 1;
    private AnimatePngListener mListener;

    public PlayApngHelper(Activity activity, String url) {
        mActivity = new WeakReference<>(activity);
        mUrl = url;
    }

    public void setLoopTimes(int loopTimes) {
        mLoopTimes = loopTimes;
    }

    /**
     * The listener is read when the file arrives, so it may be set after into().
     */
    public void setAnimatePngListener(AnimatePngListener listener) {
        mListener = listener;
    }

    public void into(RequestManager requestManager, final ImageView imageView) {
        // For a null or empty URL nothing is loaded and no listener is called.
        if (TextUtils.isEmpty(mUrl)) {
            return;
        }
        // download() gives the raw file, not a decoded image, because the chunk scan reads the
        // file's bytes.
        requestManager.download(mUrl).into(new CustomTarget<File>() {
            @Override
            public void onResourceReady(@NonNull File resource, @Nullable Transition<? super File> transition) {
                show(resource, imageView);
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                Logger.e(TAG, "load failed: " + mUrl);
                // The failure reaches the listener as an end with no drawable.
                if (mListener != null) {
                    mListener.onAnimationEnd(null);
                }
            }
        });
    }

    private void show(File file, ImageView imageView) {
        Activity activity = mActivity.get();
        // Stops quietly, with no listener call, when the check fails.
        if (!UiUtils.isSafe(activity)) {
            return;
        }

        if (isAnimated(file)) {
            ApngImageLoader.getInstance().displayApng(Uri.fromFile(file).toString(), imageView,
                    new ApngImageLoader.ApngConfig(mLoopTimes, true, true), new ApngListener() {
                        @Override
                        public void onAnimationStart(ApngDrawable drawable) {
                            super.onAnimationStart(drawable);
                            if (mListener != null) {
                                mListener.onAnimationStart(drawable);
                            }
                        }

                        @Override
                        public void onAnimationEnd(ApngDrawable drawable) {
                            super.onAnimationEnd(drawable);
                            if (mListener != null) {
                                mListener.onAnimationEnd(drawable);
                            }
                        }
                    });
            return;
        }

        // Not animated: decoded here as a single still image.
        Bitmap bitmap = decode(file);
        if (bitmap == null) {
            Logger.e(TAG, "not an image: " + mUrl);
            if (mListener != null) {
                mListener.onAnimationEnd(null);
            }
            return;
        }
        // Built with the live Activity's Resources, so the drawable gets the screen density.
        Drawable fixedPng = new BitmapDrawable(activity.getResources(), bitmap);
        // With a listener the view is left untouched and the listener decides where the picture
        // goes.
        if (mListener != null) {
            mListener.onFixedPng(fixedPng);
        } else {
            imageView.setImageDrawable(fixedPng);
        }
    }

    private static Bitmap decode(File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // decodeStream returns null for data it cannot decode, which show() treats as not an
            // image.
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Logger.e(TAG, e.getMessage());
                }
            }
        }
    }

    /**
     * An animated PNG has an acTL chunk before its first IDAT chunk; a plain PNG (or any other
     * file) does not.
     */
    private static boolean isAnimated(File file) {
        DataInputStream in = null;
        try {
            in = new DataInputStream(new FileInputStream(file));
            // 8-byte signature, then chunks of length (4), type (4), data and CRC (4).
            in.skipBytes(8);
            while (true) {
                // PNG stores lengths big-endian, the byte order readInt uses.
                int length = in.readInt();
                byte[] type = new byte[4];
                in.readFully(type);
                String name = new String(type, "US-ASCII");
                if (name.equals("acTL")) {
                    return true;
                }
                // The scan stops at the image data or the end chunk. A negative length, meaning
                // the top bit was set, is not a usable chunk, so it also stops.
                if (name.equals("IDAT") || name.equals("IEND") || length < 0) {
                    return false;
                }
                // Skips the data and the 4-byte CRC to the next chunk header, e.g. IHDR with
                // length 13 skips 17 bytes.
                in.skipBytes(length + 4);
            }
        } catch (IOException e) {
            // Running past the end of the file, which throws EOFException, or any other read error
            // counts as not animated.
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Logger.e(TAG, e.getMessage());
                }
            }
        }
    }
}

/*
 * Plays one gift animation at a time in a pair of image views, picking the path by URL suffix. A
 * .gif is downloaded to a file and shown as a GifDrawable, a .png goes through an animated-PNG
 * helper into the second view, and anything else is loaded as a still image. Each path clears its
 * view after a delay and then calls an optional end listener; the gif and still-image paths also
 * call it when loading fails. playAnimationSeq queues requests on a single worker thread whose
 * task posts playAnimation to the UI thread and blocks until the end callback or a 16-second cap,
 * so queued gifts play one after another.
 */
package com.tordavan.angellive.gift;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.tordavan.angellive.GlideApp;
import com.tordavan.angellive.Logger;
import com.tordavan.angellive.utils.PlayApngHelper;
import com.tordavan.angellive.utils.UiUtils;
import com.tordavan.angellive.utils.Utils;
import com.github.sahasbhop.apngview.ApngDrawable;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import pl.droidsonroids.gif.GifDrawable;

public class GiftAnimationPlayer {
    private static final String TAG = GiftAnimationPlayer.class.getSimpleName();
    private ImageView currentImageView;
    private ImageView currentApngView;
    /**
     * Negative means unset: playAnimation applies it only when positive, while setScrollHeight
     * pushes any value onto the current views.
     */
    private int scrollHeight = -1;
    String mReplyName;
    int mMode = 0; //0: defualt, non reply, 1:reply
    /**
     * A single thread runs queued PlayAnimTasks in submission order, and each one blocks it until
     * its animation ends.
     */
    ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Task ids are only used to tag log lines.
     */
    AtomicInteger mTaskIdGenerator = new AtomicInteger();

    public interface GiftAnimationListener {
        void onAnimEnd();
    }

    public void setReplyMode(String name) {
        mMode = 1;
        mReplyName = name;
    }

    public void setSendMode() {
        mMode = 0;
        mReplyName = "";
    }

    /**
     * Returns at once when activity is null; otherwise the request waits behind every earlier
     * queued task.
     */
    public void playAnimationSeq(Activity activity, ImageView imageView, ImageView apngView, String imgUrl) {
        if (activity == null)
            return;

        int taskId = mTaskIdGenerator.incrementAndGet();
        Logger.d(TAG, "playAnimationSeq, " + taskId);
        PlayAnimTask task = new PlayAnimTask(activity, taskId, imageView, apngView, imgUrl);
        mExecutor.submit(task);
    }

    public void playAnimation(Activity activity, ImageView imageView, ImageView apngView, String imgUrl) {
        playAnimation(activity, imageView, apngView, imgUrl, null);
    }

    /**
     * Takes effect right away on the views from the latest playAnimation call and is kept for
     * later calls.
     */
    public void setScrollHeight(int height) {
        scrollHeight = height;
        if (currentImageView != null)
            currentImageView.setScrollY(scrollHeight);
        if (currentApngView != null)
            currentApngView.setScrollY(scrollHeight);
    }

    public void playAnimation(Activity activity, ImageView imageView, ImageView apngView, String imgUrl, GiftAnimationListener listener) {
        // The listener is still called here so that a waiting PlayAnimTask is released at once
        // instead of after its 16-second cap.
        if (!UiUtils.isSafe(activity)) {
            if (listener != null)
                listener.onAnimEnd();
            return;
        }

        // Remembered so that a later setScrollHeight can also scroll the views already in use.
        currentImageView = imageView;
        currentApngView = apngView;
        if (scrollHeight > 0) {
            imageView.setScrollY(scrollHeight);
            apngView.setScrollY(scrollHeight);
        }

        Logger.d(TAG, "playSendGiftAnim, " + imgUrl);
        // The suffix match ignores case, so "gift.GIF" also takes the GifDrawable path.
        if (Utils.endWithIgnoreCase(imgUrl, ".gif")) {
            RequestListener<File> gifListener = new RequestListener<File>(){
                @Override
                public boolean onResourceReady(final File resource, Object model, Target<File> target, DataSource dataSource, boolean isFirstResource) {
                    try {
                        // The GIF is decoded from the downloaded file so its total duration can
                        // set the clear-out delay.
                        GifDrawable gifDraw = new GifDrawable(resource);
                        int duration = gifDraw.getDuration();
                        Logger.d(TAG, "source = " + dataSource + ", gif dur = " + duration);
                        imageView.setVisibility(View.VISIBLE);
                        imageView.setImageDrawable(gifDraw);
                        // The view is cleared 800 ms after the GIF's own duration, so a 2000 ms
                        // GIF is removed at 2800 ms.
                        imageView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                imageView.setImageDrawable(null);
                                if (listener != null)
                                    listener.onAnimEnd();
                            }
                        }, duration + 800);
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (listener != null)
                            listener.onAnimEnd();
                    }
                    // Returning true tells Glide the resource was consumed here, since the
                    // submit() target is never displayed.
                    return true;
                }

                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<File> target, boolean isFirstResource) {
                    if (listener != null)
                        listener.onAnimEnd();
                    // Returning false leaves Glide's normal failure handling in place after the
                    // listener is released.
                    return false;
                }
            };

            // Hides the other view so that only the GIF view can show.
            apngView.setVisibility(View.GONE);
            GlideApp.with(activity).download(imgUrl).listener(gifListener).submit();
        }
        else if (Utils.endWithIgnoreCase(imgUrl, ".png")) {
            PlayApngHelper helper = new PlayApngHelper(activity, imgUrl);
            // Plays the APNG once so that onAnimationEnd fires and the listener is called.
            helper.setLoopTimes(1);
            helper.setAnimatePngListener(new PlayApngHelper.AnimatePngListener(){
                @Override
                public void onAnimationStart(ApngDrawable apngDrawable) {
                    Logger.d(TAG, "apng animation start");
                    apngView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(ApngDrawable apngDrawable) {
                    Logger.d(TAG, "apng animation end");
                    apngView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            apngView.setImageDrawable(null);
                            if (listener != null)
                                listener.onAnimEnd();
                        }
                    }, 800);
                }

                @Override
                public void onFixedPng(Drawable fixed_png) {
                    Logger.d(TAG, "onFixedPng: ");
                    apngView.setVisibility(View.GONE);
                    imageView.setImageDrawable(fixed_png);
                    imageView.setVisibility(View.VISIBLE);
                    imageView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageDrawable(null);
                            if (listener != null)
                                listener.onAnimEnd();
                        }
                    }, 800);
                }
            });

            // The APNG view is made visible only when its animation starts.
            imageView.setVisibility(View.GONE);
            helper.into(GlideApp.with(activity), apngView);
        }
        else {
            RequestListener<Drawable> imgListener = new RequestListener<Drawable>(){
                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageDrawable(null);
                            if (listener != null)
                                listener.onAnimEnd();
                        }
                    }, 800);

                    // Returning false lets Glide put the drawable into imageView itself; the image
                    // stays for 800 ms after it is ready.
                    return false;
                }

                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    if (listener != null)
                        listener.onAnimEnd();
                    return false;
                }
            };

            apngView.setVisibility(View.GONE);
            GlideApp.with(activity).load(imgUrl).listener(imgListener).into(imageView);
        }
    }

    /**
     * Serves both as the queued job and as its own end listener, using its monitor to wait and be
     * notified.
     */
    private class PlayAnimTask implements Runnable, GiftAnimationListener {
        WeakReference<Activity> mActivity;
        ImageView imageView;
        ImageView apngView;
        int mTaskId;
        String mImgUrl;

        public PlayAnimTask(Activity activity, int taskId, ImageView imageView, ImageView apngView, String imgUrl) {
            // Held weakly so that a queued task does not keep a finished activity alive; run skips
            // the task if it has been collected.
            mActivity = new WeakReference<>(activity);
            mTaskId = taskId;
            mImgUrl = imgUrl;
            this.imageView = imageView;
            this.apngView = apngView;
        }

        @Override
        public synchronized void run() {
            final Activity activity = mActivity.get();
            if (!UiUtils.isSafe(activity))
                return;

            Logger.d(TAG, "start sequence gift animation, " + mTaskId);
            try {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        playAnimation(activity, imageView, apngView, mImgUrl, PlayAnimTask.this);
                    }
                });
                // At most 16 seconds per gift: if no end callback arrives, the queue still moves
                // on.
                wait(16000);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early, and the task then finishes like a normal one.
                e.printStackTrace();
            }
            Logger.d(TAG, "end sequence gift animation, " + mTaskId);
        }

        @Override
        public synchronized void onAnimEnd() {
            Logger.d(TAG, "notify onAnimEnd");
            notify();
        }
    }
}

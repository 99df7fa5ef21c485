/*
 * loadImage first checks the memory cache. Otherwise it records the URL the view now waits for and
 * queues a task on a shared two-thread pool. The task waits on the pause lock, reads the disk
 * cache or downloads, decodes, fills the memory cache, then posts to the main thread. There the
 * view is set only if it still waits for that URL. setPauseWork and setExitTasksEarly steer queued
 * tasks through mPauseWorkLock and the volatile flag. Without addImageCache every load downloads
 * and nothing is cached.
 */
package com.tordavan.angellive.feeds.util;

import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.tordavan.angellive.Logger;
import com.tordavan.angellive.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads images from URLs into ImageViews: from the memory cache at once, otherwise on a background
 * thread from the disk cache or over HTTP, decoded near imageSize and shown in place of the loading
 * image. A view reused for another URL before its load ends shows only the latest one.
 */
public class ImageFetcher {
    private static final String TAG = ImageFetcher.class.getSimpleName();

    /**
     * Static, so every ImageFetcher shares these two threads; daemon threads do not keep the
     * process alive. Cache flush and close are queued here too, keeping disk work off the main
     * thread.
     */
    private static final ExecutorService sExecutor = Executors.newFixedThreadPool(2, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, TAG);
            thread.setDaemon(true);
            return thread;
        }
    });

    private final int mImageSize;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private ImageCache mImageCache;
    private int mLoadingImage;
    // The URL each view waits for; read and written on the main thread only.
    private final Map<ImageView, String> mPendingViews = new WeakHashMap<>();

    private final Object mPauseWorkLock = new Object();
    private boolean mPauseWork = false;
    /**
     * Volatile because the main thread writes it while pool threads and posted runnables read it.
     */
    private volatile boolean mExitTasksEarly = false;

    public ImageFetcher(Context context, int imageSize) {
        mImageSize = imageSize;
    }

    public void setLoadingImage(int resId) {
        mLoadingImage = resId;
    }

    public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
        mImageCache = ImageCache.getInstance(fragmentManager, cacheParams);
    }

    public void loadImage(final String url, final ImageView imageView) {
        if (url == null) {
            return;
        }

        Bitmap cached = mImageCache == null ? null : mImageCache.getBitmapFromMemCache(url);
        if (cached != null) {
            // Clearing the entry makes any older load still running for this view fail its URL
            // check, so it cannot replace the cached image.
            mPendingViews.remove(imageView);
            imageView.setImageBitmap(cached);
            return;
        }

        // Overwrites the view's previous URL. For example, a view asked for A and then for B: when
        // A's task posts, the map holds B, so A's bitmap is dropped.
        mPendingViews.put(imageView, url);
        if (mLoadingImage != 0) {
            imageView.setImageResource(mLoadingImage);
        }
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Blocks before any disk or network work, so a pause holds back queued loads.
                waitWhilePaused();
                if (mExitTasksEarly) {
                    return;
                }

                final Bitmap bitmap = fetchBitmap(url);
                if (bitmap == null) {
                    return;
                }
                // The memory cache is filled even when the view has moved on, so a later loadImage
                // of the same URL is served at once.
                if (mImageCache != null) {
                    mImageCache.addBitmapToMemCache(url, bitmap);
                }
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked on the main thread, where mPendingViews is written, so the URL
                        // comparison sees the latest request.
                        if (mExitTasksEarly || !url.equals(mPendingViews.get(imageView))) {
                            return;
                        }
                        mPendingViews.remove(imageView);
                        imageView.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    /**
     * While paused (e.g. during a fling) background loads wait before starting.
     */
    public void setPauseWork(boolean pauseWork) {
        synchronized (mPauseWorkLock) {
            mPauseWork = pauseWork;
            if (!pauseWork) {
                // Wakes every task blocked in waitWhilePaused; each one rechecks the flags in its
                // loop.
                mPauseWorkLock.notifyAll();
            }
        }
    }

    /**
     * While set, loads that have not finished are dropped instead of shown.
     */
    public void setExitTasksEarly(boolean exitTasksEarly) {
        mExitTasksEarly = exitTasksEarly;
        // Unpausing wakes blocked tasks, so they see the exit flag and return instead of waiting
        // on.
        setPauseWork(false);
    }

    public void flushCache() {
        if (mImageCache == null) {
            return;
        }
        // Copied to a local so the queued task uses the cache that was set when the call was made.
        final ImageCache cache = mImageCache;
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                cache.flush();
            }
        });
    }

    public void closeCache() {
        if (mImageCache == null) {
            return;
        }
        final ImageCache cache = mImageCache;
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                cache.close();
            }
        });
    }

    private void waitWhilePaused() {
        synchronized (mPauseWorkLock) {
            // The loop rechecks after each wake. A set exit flag ends the wait even while paused.
            // An interrupt also ends the wait, and the task goes on to load.
            while (mPauseWork && !mExitTasksEarly) {
                try {
                    mPauseWorkLock.wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private Bitmap fetchBitmap(String url) {
        // A disk hit skips the download. Downloaded bytes are stored before decoding, so they stay
        // on disk even if the decode returns null.
        byte[] data = mImageCache == null ? null : mImageCache.getFromDiskCache(url);
        try {
            if (data == null) {
                data = download(url);
                if (mImageCache != null) {
                    mImageCache.addToDiskCache(url, data);
                }
            }
            // mImageSize is passed as both the target width and height.
            return Utils.getFitSampleBitmap(new ByteArrayInputStream(data), mImageSize, mImageSize);
        } catch (IOException e) {
            Logger.e(TAG, "fetchBitmap " + url + " - " + e.getMessage());
            return null;
        }
    }

    private static byte[] download(String url) throws IOException {
        // An HTTP error status makes getInputStream throw, which fetchBitmap catches and logs, so
        // nothing is cached for that URL.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            in.close();
            return out.toByteArray();
        } finally {
            // Runs even when reading throws, so the connection is always released.
            connection.disconnect();
        }
    }
}

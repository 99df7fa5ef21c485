package com.tordavan.angellive.feeds.util;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.LruCache;

import com.bumptech.glide.disklrucache.DiskLruCache;
import com.tordavan.angellive.Logger;
import com.tordavan.angellive.utils.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Decoded images in a memory LruCache and the downloaded files in a disk cache under the app's
 * cache folder. One instance per FragmentManager lives in a retained fragment, so it outlives
 * configuration changes. The disk methods do file work and are called off the main thread.
 */
public class ImageCache {
    private static final String TAG = ImageCache.class.getSimpleName();
    private static final int DISK_CACHE_SIZE = 10 * 1024 * 1024;

    private final LruCache<String, Bitmap> mMemoryCache;
    private final File mDiskCacheDir;
    private DiskLruCache mDiskCache;

    public static class ImageCacheParams {
        // In kilobytes.
        int memCacheSize = 5 * 1024;
        File diskCacheDir;

        public ImageCacheParams(Context context, String diskCacheDirectoryName) {
            diskCacheDir = new File(context.getCacheDir(), diskCacheDirectoryName);
        }

        /**
         * Sizes the memory cache as a share of the app's maximum heap; 0.25f gives a quarter.
         */
        public void setMemCacheSizePercent(float percent) {
            memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }

    private ImageCache(ImageCacheParams params) {
        mMemoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
        mDiskCacheDir = params.diskCacheDir;
    }

    /**
     * The cache kept by this FragmentManager, made from the params the first time.
     */
    public static ImageCache getInstance(FragmentManager fragmentManager, ImageCacheParams params) {
        RetainFragment retainFragment = (RetainFragment) fragmentManager.findFragmentByTag(TAG);
        if (retainFragment == null) {
            retainFragment = new RetainFragment();
            fragmentManager.beginTransaction().add(retainFragment, TAG).commitAllowingStateLoss();
        }
        if (retainFragment.mImageCache == null) {
            retainFragment.mImageCache = new ImageCache(params);
        }
        return retainFragment.mImageCache;
    }

    public void addBitmapToMemCache(String url, Bitmap bitmap) {
        mMemoryCache.put(url, bitmap);
    }

    public Bitmap getBitmapFromMemCache(String url) {
        return mMemoryCache.get(url);
    }

    /**
     * The stored file of the url, or null when it is not in the disk cache.
     */
    public synchronized byte[] getFromDiskCache(String url) {
        DiskLruCache cache = openDiskCache();
        if (cache == null) {
            return null;
        }
        try {
            DiskLruCache.Value value = cache.get(keyOf(url));
            if (value == null) {
                return null;
            }
            InputStream in = new FileInputStream(value.getFile(0));
            try {
                byte[] data = new byte[(int) value.getLength(0)];
                int read = 0;
                while (read < data.length) {
                    int count = in.read(data, read, data.length - read);
                    if (count < 0) {
                        break;
                    }
                    read += count;
                }
                return data;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Logger.e(TAG, "getFromDiskCache - " + e.getMessage());
            return null;
        }
    }

    public synchronized void addToDiskCache(String url, byte[] data) {
        DiskLruCache cache = openDiskCache();
        if (cache == null) {
            return;
        }
        DiskLruCache.Editor editor = null;
        try {
            editor = cache.edit(keyOf(url));
            if (editor == null) {
                // Another write of this url is in progress.
                return;
            }
            OutputStream out = new FileOutputStream(editor.getFile(0));
            try {
                out.write(data);
            } finally {
                out.close();
            }
            editor.commit();
        } catch (IOException e) {
            Logger.e(TAG, "addToDiskCache - " + e.getMessage());
            if (editor != null) {
                editor.abortUnlessCommitted();
            }
        }
    }

    /**
     * Writes the disk cache's journal so far, e.g. when the screen pauses.
     */
    public synchronized void flush() {
        if (mDiskCache != null) {
            try {
                mDiskCache.flush();
            } catch (IOException e) {
                Logger.e(TAG, "flush - " + e.getMessage());
            }
        }
    }

    /**
     * Closes the disk cache's files; the memory cache stays, and a later disk use opens it again.
     */
    public synchronized void close() {
        if (mDiskCache != null) {
            try {
                mDiskCache.close();
            } catch (IOException e) {
                Logger.e(TAG, "close - " + e.getMessage());
            }
            mDiskCache = null;
        }
    }

    private DiskLruCache openDiskCache() {
        if (mDiskCache == null) {
            try {
                mDiskCacheDir.mkdirs();
                mDiskCache = DiskLruCache.open(mDiskCacheDir, 1, 1, DISK_CACHE_SIZE);
            } catch (IOException e) {
                Logger.e(TAG, "openDiskCache - " + e.getMessage());
            }
        }
        return mDiskCache;
    }

    // Disk cache keys allow only [a-z0-9_-], so the url's MD5 is used.
    private static String keyOf(String url) {
        return Utility.MD5Encoding(url);
    }

    /**
     * Holds the cache across configuration changes; it has no view.
     */
    public static class RetainFragment extends Fragment {
        ImageCache mImageCache;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }
    }
}

// Stand-in for com.github.sahasbhop.apngview.ApngImageLoader (APNG view library, not served here): loads an
// image ("assets://path", "file://path", a plain path or an http(s) URL) on a background thread, decodes its
// first frame with BitmapFactory and reads the frame delays of an APNG, then shows it in the ImageView as an
// ApngDrawable and plays it per the config. Only the members the app calls.
package com.github.sahasbhop.apngview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.github.sahasbhop.apngview.assist.ApngListener;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ApngImageLoader {

    private static final String TAG = "ApngImageLoader";
    private static final String SCHEME_ASSETS = "assets://";

    public static boolean enableVerboseLog = false;

    private static ApngImageLoader sInstance;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, TAG);
            thread.setDaemon(true);
            return thread;
        }
    });
    // The latest task per view, touched on the main thread only. A finished load whose task is no
    // longer the latest for its view is dropped.
    private final Map<ImageView, Object> mDisplayTasks = new WeakHashMap<>();

    public static synchronized ApngImageLoader getInstance() {
        if (sInstance == null)
            sInstance = new ApngImageLoader();
        return sInstance;
    }

    /**
     * numPlays: how many times the animation runs (0 or less: forever). showLastFrameOnStop: the
     * frame stays shown after the end. autoPlay: the animation starts as soon as it is shown.
     */
    public static class ApngConfig {
        final int numPlays;
        final boolean showLastFrameOnStop;
        final boolean autoPlay;

        public ApngConfig(int numPlays, boolean showLastFrameOnStop, boolean autoPlay) {
            this.numPlays = numPlays;
            this.showLastFrameOnStop = showLastFrameOnStop;
            this.autoPlay = autoPlay;
        }
    }

    public void displayApng(String uri, ImageView imageView, ApngConfig config) {
        displayApng(uri, imageView, config, null);
    }

    public void displayApng(final String uri, final ImageView imageView, final ApngConfig config,
                            final ApngListener listener) {
        final Object task = new Object();
        mDisplayTasks.put(imageView, task);
        final Context context = imageView.getContext();

        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                int[] frameDelays = null;
                try {
                    byte[] data = readAll(open(context, uri));
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    frameDelays = readFrameDelays(data);
                } catch (IOException e) {
                    Log.w(TAG, "load failed: " + uri, e);
                }
                if (bitmap == null) {
                    Log.w(TAG, "cannot decode: " + uri);
                    return;
                }

                final Bitmap firstFrame = bitmap;
                final int[] delays = frameDelays;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mDisplayTasks.get(imageView) != task)
                            return;
                        mDisplayTasks.remove(imageView);
                        show(context, uri, firstFrame, delays, imageView, config, listener);
                    }
                });
            }
        });
    }

    /**
     * A load still running for this view is not shown when it finishes.
     */
    public void cancelDisplayTask(ImageView imageView) {
        mDisplayTasks.remove(imageView);
    }

    private void show(Context context, String uri, Bitmap bitmap, int[] frameDelays, ImageView imageView,
                      ApngConfig config, ApngListener listener) {
        // The animation being replaced stops first, without telling its listener of an end.
        ApngDrawable previous = ApngDrawable.getFromView(imageView);
        if (previous != null) {
            previous.setApngListener(null);
            previous.stop();
        }

        ApngDrawable drawable = new ApngDrawable(context, bitmap, Uri.parse(uri));
        drawable.setFrameDelays(frameDelays);
        drawable.setNumPlays(config.numPlays);
        drawable.setShowLastFrameOnStop(config.showLastFrameOnStop);
        drawable.setApngListener(listener);
        imageView.setImageDrawable(drawable);
        if (enableVerboseLog)
            Log.v(TAG, "display " + uri + ", frames: " + frameDelays.length);
        if (config.autoPlay)
            drawable.start();
    }

    private static InputStream open(Context context, String uri) throws IOException {
        if (uri.startsWith(SCHEME_ASSETS))
            return context.getAssets().open(uri.substring(SCHEME_ASSETS.length()));
        if (uri.startsWith("http://") || uri.startsWith("https://"))
            return new URL(uri).openStream();
        if (uri.startsWith("file://"))
            return new FileInputStream(Uri.parse(uri).getPath());
        return new FileInputStream(uri);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * The delay in ms of each frame, read from the fcTL chunks of an APNG. A plain PNG has none and
     * counts as one still frame.
     */
    private static int[] readFrameDelays(byte[] data) {
        List<Integer> delays = new ArrayList<>();
        // Chunks follow the 8-byte signature: length (4), type (4), data, CRC (4).
        int pos = 8;
        while (pos + 8 <= data.length) {
            int length = readInt(data, pos);
            String type = new String(data, pos + 4, 4, StandardCharsets.US_ASCII);
            int body = pos + 8;
            if (length < 0 || body + length > data.length)
                break;
            if (type.equals("fcTL") && length >= 26) {
                // delay_num and delay_den follow the sequence number, size and offset (20 bytes).
                int num = ((data[body + 20] & 0xff) << 8) | (data[body + 21] & 0xff);
                int den = ((data[body + 22] & 0xff) << 8) | (data[body + 23] & 0xff);
                // A denominator of 0 means hundredths of a second; no frame is shorter than 10 ms.
                delays.add(Math.max(10, num * 1000 / (den == 0 ? 100 : den)));
            } else if (type.equals("IEND")) {
                break;
            }
            pos = body + length + 4;
        }

        if (delays.isEmpty())
            return new int[] {ApngDrawable.STILL_FRAME_DELAY};
        int[] result = new int[delays.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = delays.get(i);
        return result;
    }

    private static int readInt(byte[] data, int pos) {
        return ((data[pos] & 0xff) << 24) | ((data[pos + 1] & 0xff) << 16)
                | ((data[pos + 2] & 0xff) << 8) | (data[pos + 3] & 0xff);
    }
}

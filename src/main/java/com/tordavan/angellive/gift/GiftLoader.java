/*
 * Fetches the gift list from the server on a loader thread and parses it into a GiftPacket. A
 * timeout, a failed request, empty content or bad JSON all give an empty packet instead.
 * onStartLoading forces a fresh load each time the loader starts. preFetchGiftImageCache runs two
 * such loads on its own thread and downloads each gift's url into Glide's cache, and a static flag
 * keeps more than one prefetch from running at once.
 */
package com.tordavan.angellive.gift;

import android.content.Context;
import android.text.TextUtils;

import androidx.loader.content.AsyncTaskLoader;

import com.bumptech.glide.request.FutureTarget;
import com.tordavan.angellive.AngelLiveServiceHelper;
import com.tordavan.angellive.GlideApp;
import com.tordavan.angellive.Logger;
import com.tordavan.angellive.http.Response;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 用來載入禮物相關任務的 {@link androidx.loader.content.Loader}
 *
 */
public class GiftLoader extends AsyncTaskLoader<GiftPacket> {
    private static final String TAG = "GiftLoader";
    /**
     * Shared by all instances; it marks a prefetch thread as running.
     */
    private static final AtomicBoolean sPreFetchRunning = new AtomicBoolean(false);
    /**
     * A mode other than send or reply skips the request and yields an empty packet.
     */
    int mMode;

    public GiftLoader(Context context) {
        super(context);
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    @Override
    public GiftPacket loadInBackground() {
        Logger.d(TAG, "fetch gift list +++");
        Response response = null;
        // Send and reply modes both fetch the gift list; the reply dialog shows its first gifts.
        if (mMode == GiftDialogFragment.MODE_SEND || mMode == GiftDialogFragment.MODE_REPLY) {
            Future<Response> future = AngelLiveServiceHelper.getGiftListForSending(null);
            try {
                // Blocks this background thread for up to 5 seconds; a timeout is handled like any
                // other failure.
                response = future.get(5000L, TimeUnit.MILLISECONDS);
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                e.printStackTrace();
                response = null;
            }
        }

        String content = null;
        if (response != null) {
            content = response.getContent();
        }
        GiftPacket packet;
        // An empty packet has null lists, which the GiftPacket getters turn into empty lists.
        if (TextUtils.isEmpty(content)) {
            packet = new GiftPacket();
        } else {
            try {
                packet = new Gson().fromJson(content, GiftPacket.class);
            } catch (JsonParseException e) {
                e.printStackTrace();
                packet = new GiftPacket();
            }
        }
        Logger.d(TAG, "fetch gift list ---");
        return packet;
    }

    @Override
    protected void onStartLoading() {
        // No result is cached, so every start runs a new request.
        forceLoad();
    }

    /**
     * 在背景抓取禮物列表並且快取下來，方便快速載入禮物圖片。
     *
     * @param context 用來載入圖片的Context
     */
    public static void preFetchGiftImageCache(final Context context) {
        // Only the caller that switches the flag from false to true starts a thread; every other
        // caller returns at once.
        if (!sPreFetchRunning.compareAndSet(false, true)) {
            return;
        }
        Thread giftPreFtech = new Thread(new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "pre-fetch sending gift url");
                try {
                    GiftLoader loader = new GiftLoader(context);
                    loader.setMode(GiftDialogFragment.MODE_SEND);
                    // Both passes send the same getGiftListForSending request, one after the other
                    // on this thread.
                    fetchGiftImage(loader.loadInBackground());
                    loader.setMode(GiftDialogFragment.MODE_REPLY);
                    fetchGiftImage(loader.loadInBackground());
                } finally {
                    // Cleared once both passes end, allowing the next prefetch.
                    sPreFetchRunning.getAndSet(false);
                }
            }

            private void fetchGiftImage(GiftPacket packet) {
                if (packet == null) {
                    return;
                }
                List<GiftModel> giftList = packet.getAllGiftList();
                // Downloads run one at a time because get() blocks until each file finishes; a
                // failed download is logged and the loop moves on.
                for (GiftModel gift : giftList) {
                    Logger.d(TAG, "+++++ download:" + gift.mUrl);
                    // downloadOnly stores the file without decoding it, and it uses the full url
                    // rather than mThumbUrl.
                    FutureTarget<File> futureTarget =
                            GlideApp.with(context)
                                    .downloadOnly()
                                    .load(gift.mUrl)
                                    .submit();
                    try {
                        futureTarget.get();
                    } catch (InterruptedException | ExecutionException e) {
                        e.printStackTrace();
                    }
                    Logger.d(TAG, "----- download:" + gift.mUrl);
                }
            }
        });
        giftPreFtech.start();
    }
}

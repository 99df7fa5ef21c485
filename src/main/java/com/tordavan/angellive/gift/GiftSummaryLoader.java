/*
 * Fetches one gift-summary ranking off the main thread and hands the parsed, sorted GiftSummary to
 * the LoaderManager. The loader's id, chosen by whoever calls initLoader, selects today's,
 * all-time or per-room totals. setParams must supply the user and room before loading starts. A
 * timeout, a non-200 status or a parse error ends in a null result rather than an exception.
 */
package com.tordavan.angellive.gift;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import com.tordavan.angellive.AngelLiveServiceHelper;
import com.tordavan.angellive.http.Response;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class GiftSummaryLoader extends AsyncTaskLoader<GiftSummary> {

    /**
     * Loader ids. Any id other than ID_TODAY or ID_ALL, including ID_ROOM, requests the room
     * summary.
     */
    public static final int ID_ROOM = 0;
    public static final int ID_TODAY = 1;
    public static final int ID_ALL = 2;

    private static final String TAG = GiftSummaryLoader.class.getSimpleName();

    String mUserId;
    int mRoomId;

    public GiftSummaryLoader(Context context) {
        super(context);
    }

    /**
     * Must run before the loader starts. Otherwise the request goes out with a null user id and
     * room 0.
     */
    public void setParams(String userId, int roomId) {
        mUserId = userId;
        mRoomId = roomId;
    }

    @Override
    public GiftSummary loadInBackground() {
        Log.d(TAG, "fetch gift summary +++, id=" + this.getId());
        GiftSummary result = null;

        Future<Response> future;
        if (this.getId() == ID_TODAY) {
            future = AngelLiveServiceHelper.getGiftSummaryToday(mUserId, mRoomId, null);
        } else if (this.getId() == ID_ALL) {
            future = AngelLiveServiceHelper.getGiftSummaryAll(mUserId, mRoomId, null);
        } else {
            future = AngelLiveServiceHelper.getGiftSummaryRoom(mUserId, mRoomId, null);
        }

        Response response = null;
        try {
            // Waits at most five seconds. An interruption, a failed request or a timeout leaves
            // response null, and the exception is only printed.
            response = future.get(5000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            e.printStackTrace();
        }

        String content = null;
        if ( response != null && response.getStatusCode() == 200) {
            content = response.getContent();
        }

        if (!TextUtils.isEmpty(content)) {
            Gson gson = new Gson();
            try {
                result = gson.fromJson(content, GiftSummary.class);
                // Sorting runs here on the background thread, so the delivered result is already
                // ordered.
                result.sortItemDec();
            } catch (JsonParseException e) {
                e.printStackTrace();
            }
        }

        Log.d(TAG, "fetch gift summary ---");
        return result;
    }

    @Override
    protected void onStartLoading() {
        // Forces a fresh request on every start instead of redelivering the previous result, so
        // returning to a started loader goes to the network again.
        forceLoad();
    }
}

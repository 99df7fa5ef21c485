/*
 * Sends authenticated HTTP calls for live rooms, gifts, chat cost, banners, live controllers and
 * avatar payment, each on its own short-lived single-thread executor. Every method builds a
 * Request from Settings.getBaseHost() plus an endpoint path, attaches the token and nonce from
 * AngelLiveServiceHelper, and passes it to handleResponse, which runs it synchronously on the
 * worker thread. handleResponse posts the outcome to the optional GenericTracker on the main
 * thread and also returns the Response. Callers of the FutureTask-returning methods can therefore
 * either wait with get() or react through the tracker. The class is a process-wide singleton
 * reached through get().
 */
package com.tordavan.angellive.impl;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.tordavan.angellive.AngelLiveServiceHelper;
import com.tordavan.angellive.Logger;
import com.tordavan.angellive.Settings;
import com.tordavan.angellive.http.Request;
import com.tordavan.angellive.http.Response;
import com.tordavan.angellive.tracker.GenericTracker;
import com.tordavan.angellive.utils.TimeZoneUtil;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public class LiveManagerImpl {
    private static final String TAG = LiveManagerImpl.class.getSimpleName();
    /**
     * Created eagerly when the class initialises, so get() needs no locking and every caller
     * shares the same mUiHandler.
     */
    private final static LiveManagerImpl INSTANCE = new LiveManagerImpl();
    /**
     * Bound to the main looper, so tracker callbacks queued by handleResponse run on the UI thread
     * whichever worker thread produced the response.
     */
    Handler mUiHandler = new Handler(Looper.getMainLooper());
    public static final String KEY_GIFT_LIST = "giftList";

    /**
     * Private so that INSTANCE stays the only object of this class.
     */
    private LiveManagerImpl() {
    }

    public static LiveManagerImpl get() {

        return INSTANCE;
    }

    /**
     * Fire-and-forget: nothing is returned, so the result reaches the caller only through the
     * tracker. For roomId 42 the URL becomes the base host followed by /api/v1/live/42/analysis.
     */
    public void getLiveAnalysis(final int roomId, @NonNull final GenericTracker genericTracker) {
        // A fresh executor per call means concurrent calls never queue behind one another; each
        // call owns one worker thread.
        ExecutorService pool = Executors.newSingleThreadExecutor();
        final String method = "getLiveAnalysis";
        pool.execute(new Runnable() {
            @Override
            public void run() {
                String url = Settings.getBaseHost() + "/api/v1/live/" + roomId + "/analysis";
                Request request = new Request(url, "GET");
                // Token and nonce are read when the task runs on the worker thread, not when the
                // method is called, so they reflect the state at send time.
                request.setHeader("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                request.setHeader("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());

                handleResponse(request, genericTracker, method);
            }
        });
        // shutdown() does not wait or cancel: the already submitted task still runs, after which
        // the worker thread ends instead of staying idle.
        pool.shutdown();
    }

    /**
     * Same flow as getLiveAnalysis; liveMasterId is appended as the last path segment exactly as
     * given.
     */
    public void getLiveInfo(final String liveMasterId, @NonNull final GenericTracker genericTracker) {
        ExecutorService pool = Executors.newSingleThreadExecutor();
        final String method = "getLiveInfo";
        pool.execute(new Runnable() {
            @Override
            public void run() {
                String url = Settings.getBaseHost() + "/api/v1/live/info/" + liveMasterId;
                Request request = new Request(url, "GET");
                request.setHeader("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                request.setHeader("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());

                handleResponse(request, genericTracker, method);
            }
        });
        pool.shutdown();
    }

    /**
     * The path is fixed, so the tracker is the only input.
     */
    public void getLiveLoadBalance(@NonNull final GenericTracker genericTracker) {
        ExecutorService pool = Executors.newSingleThreadExecutor();
        final String method = "getLiveLoadBalance";
        pool.execute(new Runnable() {
            @Override
            public void run() {
                String url = Settings.getBaseHost() + "/api/v1/live/loadBalance";
                Request request = new Request(url, "GET");
                request.setHeader("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                request.setHeader("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());

                handleResponse(request, genericTracker, method);
            }
        });
        pool.shutdown();
    }

    /**
     * Returns the task so a caller can block on get() for the Response. The tracker is not marked
     * NonNull here; when it is null, handleResponse skips the callback and only the returned task
     * carries the result.
     */
    public FutureTask<Response> getGiftListForSending(final GenericTracker tracker) {

        FutureTask<Response> task = new FutureTask<>(new Callable<Response>() {
            @Override
            public Response call() throws Exception {
                final String method = "getGiftListForSending";

                String url = Settings.getBaseHost() + "/api/v1/gift/list";
                Request request = new Request(url, "GET");
                request.setHeader("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                request.setHeader("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());

                return handleResponse(request, tracker, method);
            }
        });
        // The task is built before the executor and returned after shutdown(), which leaves it
        // running, so the caller can still wait on it.
        ExecutorService pool = Executors.newSingleThreadExecutor();
        pool.execute(task);
        pool.shutdown();
        return task;
    }

    /**
     * POSTs liveMasterId, roomId and the time zone offset. getGiftSummaryToday and
     * getGiftSummaryALL set the same headers and params and differ only in the final path segment:
     * ROOM, TODAY or ALL.
     */
    public FutureTask<Response> getGiftSummaryRoom(final String liveMasterId, final int roomId, final GenericTracker tracker) {

        FutureTask<Response> task = new FutureTask<>(new Callable<Response>() {
            @Override
            public Response call() throws Exception {
                final String method = "getGiftSummaryRoom";

                String url = Settings.getBaseHost() + "/api/v1/gift/summary/ROOM";
                Request request = new Request(url, "POST");
                // Declares a JSON content type for the parameters set below.
                request.setHeader("Content-Type", "application/json");
                request.setHeader("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                request.setHeader("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());

                request.setParams("liveMasterId", liveMasterId);
                request.setParams("roomId", roomId);
                // The offset is read from TimeZoneUtil when the task runs on the worker thread,
                // not when the method is called.
                request.setParams("offsetInMillis", TimeZoneUtil.getTimeZoneOffset());

                return handleResponse(request, tracker, method);
            }
        });
        ExecutorService pool = Executors.newSingleThreadExecutor();
        pool.execute(task);
        pool.shutdown();
        return task;
    }

    /**
     * Identical to getGiftSummaryRoom except for the TODAY path segment.
     */
    public FutureTask<Response> getGiftSummaryToday(final String liveMasterId, final int roomId, final GenericTracker tracker) {

        FutureTask<Response> task = new FutureTask<>(new Callable<Response>() {
            @Override
            public Response call() throws Exception {
                final String method = "getGiftSummaryToday";

                String url = Settings.getBaseHost() + "/api/v1/gift/summary/TODAY";
                Request request = new Request(url, "POST");
                request.setHeader("Content-Type", "application/json");
                request.setHeader("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                request.setHeader("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());

                request.setParams("liveMasterId", liveMasterId);
                request.setParams("roomId", roomId);
                request.setParams("offsetInMillis", TimeZoneUtil.getTimeZoneOffset());

                return handleResponse(request, tracker, method);
            }
        });
        ExecutorService pool = Executors.newSingleThreadExecutor();
        pool.execute(task);
        pool.shutdown();
        return task;
    }

    /**
     * Identical to getGiftSummaryRoom except for the ALL path segment.
     */
    public FutureTask<Response> getGiftSummaryALL(final String liveMasterId, final int roomId, final GenericTracker tracker) {

        FutureTask<Response> task = new FutureTask<>(new Callable<Response>() {
            @Override
            public Response call() throws Exception {
                final String method = "getGiftSummaryALL";

                String url = Settings.getBaseHost() + "/api/v1/gift/summary/ALL";
                Request request = new Request(url, "POST");
                request.setHeader("Content-Type", "application/json");
                request.setHeader("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                request.setHeader("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());

                request.setParams("liveMasterId", liveMasterId);
                request.setParams("roomId", roomId);
                request.setParams("offsetInMillis", TimeZoneUtil.getTimeZoneOffset());

                return handleResponse(request, tracker, method);
            }
        });
        ExecutorService pool = Executors.newSingleThreadExecutor();
        pool.execute(task);
        pool.shutdown();
        return task;
    }

    /**
     * Sends a GET to /api/v1/barrages with no parameters and hands the Response to both the
     * tracker and the returned task.
     */
    public FutureTask<Response> getChatCost(final GenericTracker tracker) {

        FutureTask<Response> task = new FutureTask<>(new Callable<Response>() {
            @Override
            public Response call() throws Exception {
                final String method = "getChatCost";

                String url = Settings.getBaseHost() + "/api/v1/barrages";
                Request request = new Request(url, "GET");
                request.setHeader("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                request.setHeader("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());

                return handleResponse(request, tracker, method);
            }
        });
        ExecutorService pool = Executors.newSingleThreadExecutor();
        pool.execute(task);
        pool.shutdown();
        return task;
    }

    public FutureTask<Response> getRoomAdBanner(final GenericTracker tracker) {

        FutureTask<Response> task = new FutureTask<>(new Callable<Response>() {
            @Override
            public Response call() throws Exception {
                final String method = "getRoomAdBanner";

                String url = Settings.getBaseHost() + "/api/v1/events/banners";
                Request request = new Request(url, "GET");
                request.setHeader("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                request.setHeader("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());

                return handleResponse(request, tracker, method);
            }
        });
        ExecutorService pool = Executors.newSingleThreadExecutor();
        pool.execute(task);
        pool.shutdown();
        return task;
    }

    public FutureTask<Response> getLiveControllerList(final GenericTracker tracker) {

        FutureTask<Response> task = new FutureTask<>(new Callable<Response>() {
            @Override
            public Response call() throws Exception {
                final String method = "getLiveControllerList";

                String url = Settings.getBaseHost() + "/api/v1/identity/liveControllers/list";
                Request request = new Request(url, "GET");
                request.setHeader("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                request.setHeader("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());

                return handleResponse(request, tracker, method);
            }
        });
        ExecutorService pool = Executors.newSingleThreadExecutor();
        pool.execute(task);
        pool.shutdown();
        return task;
    }

    /**
     * addLiveController and removeLiveController build the same URL from identityId. Only the HTTP
     * method tells them apart: POST here, DELETE in removeLiveController.
     */
    public FutureTask<Response> addLiveController(final GenericTracker tracker, final String identityId) {

        FutureTask<Response> task = new FutureTask<>(new Callable<Response>() {
            @Override
            public Response call() throws Exception {
                final String method = "addLiveController";

                String url = Settings.getBaseHost() + "/api/v1/identity/liveController/" + identityId;

                Request request = new Request(url, "POST");
                request.setHeader("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                request.setHeader("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());

                return handleResponse(request, tracker, method);
            }
        });
        ExecutorService pool = Executors.newSingleThreadExecutor();
        pool.execute(task);
        pool.shutdown();
        return task;
    }

    public FutureTask<Response> removeLiveController(final GenericTracker tracker, final String identityId) {

        FutureTask<Response> task = new FutureTask<>(new Callable<Response>() {
            @Override
            public Response call() throws Exception {
                final String method = "removeLiveController";

                String url = Settings.getBaseHost() + "/api/v1/identity/liveController/" + identityId;
                // DELETE on the same path that addLiveController POSTs to.
                Request request = new Request(url, "DELETE");
                request.setHeader("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                request.setHeader("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());

                return handleResponse(request, tracker, method);
            }
        });
        ExecutorService pool = Executors.newSingleThreadExecutor();
        pool.execute(task);
        pool.shutdown();
        return task;
    }

    public FutureTask<Response> postPayAvatar(final int avatarId, final String masterId, @NonNull final GenericTracker tracker) {
        // The entry log runs on the calling thread, while the matching exit log at the end of
        // call() runs on the worker once the response is back. The two entries therefore bracket
        // the whole round trip.
        Logger.d(TAG, "postPayAvatar# <--");
        FutureTask<Response> task = new FutureTask<>(new Callable<Response>() {
            @Override
            public Response call() throws Exception {
                final String method = "postPayAvatar";

                String url = Settings.getBaseHost() + "/api/v1/avatar/pay";
                Request request = new Request(url, "POST");
                request.setHeader("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                request.setHeader("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());
                request.setHeader("Content-Type", "application/json");
                request.setParams("avatarId", avatarId);
                request.setParams("masterId", masterId);

                Response response = handleResponse(request, tracker, method);
                Logger.d(TAG, "postPayAvatar# -->");
                return response;
            }
        });
        ExecutorService pool = Executors.newSingleThreadExecutor();
        pool.execute(task);
        pool.shutdown();
        return task;
    }

    public FutureTask<Response> getEventBannersAvatars(final String masterId, @NonNull final GenericTracker tracker) {
        Logger.d(TAG, "getEventBannersAvatars# <--");
        FutureTask<Response> task = new FutureTask<>(new Callable<Response>() {
            @Override
            public Response call() throws Exception {
                final String method = "getEventBannersAvatars";

                // masterId goes into the query string as given; for example, masterId abc yields
                // /api/v1/events/avatars?masterId=abc.
                String url = Settings.getBaseHost() + "/api/v1/events/avatars?masterId=" + masterId;
                Request request = new Request(url, "GET");
                request.setHeader("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                request.setHeader("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());

                Response response = handleResponse(request, tracker, method);

                Logger.d(TAG, "getEventBannersAvatars# -->");
                return response;
            }
        });
        ExecutorService pool = Executors.newSingleThreadExecutor();
        pool.execute(task);
        pool.shutdown();
        return task;
    }


    /**
     * Runs the request synchronously on the current worker thread. If a tracker is given, it then
     * queues a main-thread callback: onSuccess for a non-null response, otherwise onError with the
     * method name so the tracker can tell which call failed. The Response is returned at once,
     * possibly null, so a FutureTask's get() may complete before the tracker callback has run.
     */
    private Response handleResponse(Request request, final GenericTracker genericTracker, final String method) {
        // If exec() or getResponse() throws, no tracker callback is posted. In the FutureTask
        // methods the exception is stored in the task and rethrown from get() wrapped in an
        // ExecutionException.
        final Response response = request.exec().getResponse();
        if (genericTracker != null) {

            // response is final so this Runnable can read it on the main thread after
            // handleResponse has already returned.
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    if (response != null) {
                        genericTracker.onSuccess(response);
                    } else {
                        genericTracker.onError(method);
                    }
                }
            };
            // post() only queues the Runnable on the main looper and does not wait for it, so the
            // worker continues straight to the return.
            mUiHandler.post(r);
        }
        // Returned whether or not a tracker was notified; null here means the request produced no
        // response, the same case that triggers onError.
        return response;
    }
}

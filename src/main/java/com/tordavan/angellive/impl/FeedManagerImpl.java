/*
 * A process-wide singleton that turns each call into one authenticated HTTP request against the
 * host from Settings.getBaseHost(). Each call builds a path, adds the token and nonce headers, and
 * hands the work to the shared executor, so the caller never blocks. On the worker thread,
 * handleResponse runs the request synchronously and posts either onSuccess or onError to the main
 * thread through mUiHandler. getHotList, getNewList and getAdBannerList also return their
 * FutureTask, so a caller can read the same Response directly. Null-tracker checks run before
 * anything is submitted, so that IllegalArgumentException reaches the caller's own thread.
 */
package com.tordavan.angellive.impl;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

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

/**
 * Wraps the feed, track, photo, ranking and message HTTP endpoints. Every public call returns
 * right away and does its work on a shared cached thread pool. Results reach the
 * GenericTracker on the main thread through handleResponse.
 */
public class FeedManagerImpl {
    private static final String TAG = FeedManagerImpl.class.getSimpleName();
    /**
     * Page size used by the list endpoints. It is always followed by page number 0, as
     * getMessagesList shows with its pageSize and pageNum segments. For example, getTrackingList
     * asks for .../trackingList/200/0.
     */
    private static final int GET_MAX_SIZE = 200;
    /**
     * Private so that the only instance is the one built by SingletonHolder and handed out by
     * get().
     */
    private FeedManagerImpl() {
    }

    /**
     * Uses the holder idiom: SingletonHolder is loaded, and INSTANCE is built, only on the first
     * call. The JVM makes that initialisation thread-safe without locking.
     */
    public static FeedManagerImpl get() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Bound to the main looper, so every tracker callback posted through it runs on the UI thread,
     * whichever pool thread finished the request.
     */
    Handler mUiHandler = new Handler(Looper.getMainLooper());

    /**
     * A cached pool makes a new thread whenever none is idle and reuses idle ones. Many calls at
     * once therefore run in parallel, with no upper bound. Nothing in this class shuts it down, so
     * it lives as long as the singleton.
     */
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();

    /**
     * The token and nonce are read inside run(), on the worker thread. A request therefore carries
     * the credentials current when it starts, not those current when this method was called.
     */
    public void getTrackingList(@NonNull final GenericTracker tracker) {
        Logger.d(TAG, "getTrackingList# -->");
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String url = Settings.getBaseHost() + "/api/v1/photoPost/trackingList/"+GET_MAX_SIZE+"/0";
                Request r = new Request(url, "GET");
                r.setHeader("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                r.setHeader("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());
                handleResponse(r, tracker, "getTrackingList");
                Logger.d(TAG, "getTrackingList# -->");
            }
        });
    }

    /**
     * Same flow as getTrackingList, against the allList path with page size 200 and page 0.
     */
    public void getDiscoveryList(@NonNull final GenericTracker tracker) {
        Logger.d(TAG, "getDiscoveryList# -->");
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String url = Settings.getBaseHost() + "/api/v1/photoPost/allList/"+GET_MAX_SIZE+"/0";
                Request r = new Request(url, "GET");
                r.setHeader("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                r.setHeader("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());
                handleResponse(r, tracker, "getDiscoveryList");
                Logger.d(TAG, "getDiscoveryList# -->");
            }
        });
    }

    /**
     * Same flow as getTrackingList, against the recommendList path.
     */
    public void getRecommendList(@NonNull final GenericTracker tracker) {
        Logger.d(TAG, "getRecommendList# -->");
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String url = Settings.getBaseHost() + "/api/v1/photoPost/recommendList/"+GET_MAX_SIZE+"/0";
                Request r = new Request(url, "GET");
                r.setHeader("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                r.setHeader("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());
                handleResponse(r, tracker, "getRecommendList");
                Logger.d(TAG, "getRecommendList# -->");
            }
        });
    }

    /**
     * Passes a null id, so the path has no id segment: .../personal/trackList/200/0.
     */
    public void getTrackList(@NonNull final GenericTracker tracker) {
        getTrackList(null,tracker);
    }

    public void getTrackList(final String liveMasterId, @NonNull final GenericTracker tracker) {
        Logger.d(TAG, "getTrackList# -->");
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String url = Settings.getBaseHost() + "/api/v1/personal/trackList/";

                // TextUtils.isEmpty treats null and "" alike. Id "abc" gives
                // .../trackList/abc/200/0, while null or "" gives .../trackList/200/0.
                if(!TextUtils.isEmpty(liveMasterId)){
                    url += liveMasterId+"/";
                }

                url += GET_MAX_SIZE+"/0";

                Request r = new Request(url, "GET");
                r.setHeader("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                r.setHeader("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());
                handleResponse(r, tracker, "getTrackList");
                Logger.d(TAG, "getTrackList# -->");
            }
        });
    }

    /**
     * Passes a null id, so the path becomes .../track/fansList/200/0 with no id segment.
     */
    public void getFansList(@NonNull final GenericTracker tracker) {
        getFansList(null,tracker);
    }

    /**
     * 取粉絲排行
     * @param liveMasterId
     * @param tracker
     */
    public void getFansList(final String liveMasterId, @NonNull final GenericTracker tracker) {
        Logger.d(TAG, "getFansList# -->");
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String url = Settings.getBaseHost() + "/api/v1/track/fansList/";

                // Same rule as getTrackList: a non-empty id inserts one segment plus a slash
                // before the page size.
                if(!TextUtils.isEmpty(liveMasterId)){
                    url += liveMasterId+"/";
                }

                url += GET_MAX_SIZE+"/0";

                Request r = new Request(url, "GET");
                r.setHeader("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                r.setHeader("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());
                handleResponse(r, tracker, "getFansList");
                Logger.d(TAG, "getFansList# -->");
            }
        });
    }

    public void getLikeList(@NonNull final GenericTracker tracker) {
        Logger.d(TAG, "getLikeList# -->");
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String url = Settings.getBaseHost() + "/api/v1/personal/likeList/"+GET_MAX_SIZE+"/0";
                Request r = new Request(url, "GET");
                r.setHeader("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                r.setHeader("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());
                handleResponse(r, tracker, "getLikeList");
                Logger.d(TAG, "getLikeList# -->");
            }
        });
    }

    /**
     * 取自己現場的喜歡列表
     *
     * @param liveMasterId
     * @param tracker
     */
    public void getMyLikeTrackList(@NonNull final String liveMasterId, @NonNull final GenericTracker tracker) {
        // Unlike getTrackList, the id goes into the path unchecked, so it is always present. Plain
        // string concatenation would write a null id as the text null.
        Logger.d(TAG, "getMyLikeTrackList# -->");
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String url = Settings.getBaseHost() + "/api/v1/photoPost/myLikeList/" + liveMasterId + "/"+GET_MAX_SIZE+"/0";
                Request r = new Request(url, "GET");
                r.setHeader("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                r.setHeader("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());
                // This label is the only detail the tracker gets on failure, because
                // handleResponse passes it unchanged to onError.
                handleResponse(r, tracker, "getMyLikeTrackList error");
                Logger.d(TAG, "getMyLikeTrackList# -->");
            }
        });
    }

    /**
     * 取得照片列表
     * @param liveMasterId
     */
    public void getPhotoList(@NonNull final String liveMasterId, @NonNull final GenericTracker tracker){
        // The id sits between photoPost and /list. For example, id "abc" gives
        // .../photoPost/abc/list/200/0.
        Logger.d(TAG, "getPhotoList# -->");
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String url = Settings.getBaseHost() + "/api/v1/photoPost/" + liveMasterId + "/list"+"/"+GET_MAX_SIZE+"/0";
                Request r = new Request(url, "GET");
                r.setHeader("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                r.setHeader("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());
                handleResponse(r, tracker,"getPhotoList");
                Logger.d(TAG, "getPhotoList# -->");
            }
        });
    }

    /**
     * 獲得當前熱門社演列表
     *
     * @return the {@link FutureTask} running the request
     */
    public FutureTask<Response> getHotList(@NonNull final GenericTracker tracker){
        // The tracker is notified as with the other calls, and the returned task also yields the
        // same Response through get(). Calling get() on the main thread blocks it, and the tracker
        // callback queued on the main handler then runs only after get() returns.
        Logger.d(TAG, "getHotList# <--");
        // If anything inside call() throws, FutureTask stores it and get() rethrows it wrapped in
        // ExecutionException. The tracker then hears nothing, because the post happens only after
        // exec returns.
        FutureTask<Response> f = new FutureTask<Response>(new Callable<Response>() {
            public Response call() throws Exception {
                String url = Settings.getBaseHost() + "/api/v1" +
                        "/live" +
                        "/hotList/" + GET_MAX_SIZE + "/" + 0;
                Request r = new Request(url, "GET");
                r.setHeader("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                r.setHeader("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());
                Response resp = handleResponse(r, tracker,"getHotList");
                Logger.d(TAG, "getHotList# -->");
                return resp;
            }
        });
        // A FutureTask is itself a Runnable, so the pool runs it like the plain tasks. Cancelling
        // it before a thread picks it up stops the request from being sent.
        mExecutor.execute(f);

        return f;
    }

    /**
     * 取首頁的新開直播
     * @param tracker
     * @return
     */
    public FutureTask<Response> getNewList(@NonNull final GenericTracker tracker){
        Logger.d(TAG, "getNewList# <--");
        FutureTask<Response> f = new FutureTask<>(new Callable<Response>() {
            public Response call() throws Exception {
                // This path asks for page size 1000 rather than GET_MAX_SIZE, giving
                // .../live/newList/1000/0.
                String url = Settings.getBaseHost() + "/api/v1" +
                        "/live" +
                        "/newList" + "/" + 1000 + "/" + 0;
                Request r = new Request(url, "GET");
                r.setHeader("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                r.setHeader("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());
                Response resp = handleResponse(r, tracker,"getNewList");
                Logger.d(TAG, "getNewList# -->");
                return resp;
            }
        });
        mExecutor.execute(f);

        return f;
    }

    /**
     * 好喜歡 ~
     * @param tracker
     * @param photoPostId
     */
    private void likePhotoPost(final GenericTracker tracker, final String photoPostId, final String method) {
        // This check runs on the caller's thread before submission. An exception inside run()
        // would surface only on the pool thread.
        if (tracker == null) {
            throw new IllegalArgumentException("tracker cannot be null!");
        }
        Logger.d(TAG, "likePhotoPost# <--");
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Liking and unliking share this path, and the HTTP verb alone picks the action:
                // POST from likePhotoPost and DELETE from dislikePhotoPost.
                String url = Settings.getBaseHost() + "/api/v1/photo/like/" + photoPostId;
                Request r = new Request(url, method);
                r.setHeader("Content-Type", "application/json");
                r.setHeader("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                r.setHeader("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());
                handleResponse(r, tracker, "likePhotoPost");
                Logger.d(TAG, "likePhotoPost# -->");
            }
        });
    }

    /**
     * Public entry that sends POST to the shared like path.
     */
    public void likePhotoPost(GenericTracker tracker, String photoPostId) {
        Logger.d(TAG, "likePhotoPost#");
        likePhotoPost(tracker,photoPostId,"POST");
    }

    /**
     * Public entry that sends DELETE to the same path, reversing likePhotoPost.
     */
    public void dislikePhotoPost(GenericTracker tracker, String photoPostId){
        Logger.d(TAG, "dislikePhotoPost#");
        likePhotoPost(tracker,photoPostId,"DELETE");
    }

    /**
     * 追蹤或解除追蹤
     * @param tracker
     * @param id
     * @param method
     */
    private void trackLiveMaster(final GenericTracker tracker,final String id, final String method) {
        if (tracker == null) {
            throw new IllegalArgumentException("tracker cannot be null!");
        }
        // isEmpty rejects both null and "", although the message names only null. Either case
        // throws before any request is queued.
        if (TextUtils.isEmpty(id)) {
            throw new IllegalArgumentException("id cannot be null!");
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {

                // Both follow and unfollow target .../track/tracking/{id}; the verb passed in
                // decides which.
                String url = Settings.getBaseHost() + "/api/v1/track/tracking/" + id;
                Request r = new Request(url, method);
                r.setHeader("Content-Type", "application/json");
                r.setHeader("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                r.setHeader("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());
                handleResponse(r, tracker, "trackLiveMaster");
                Logger.d(TAG, "trackLiveMaster# -->");
            }
        });
    }

    /**
     * Follow: POST on the tracking path.
     */
    public void trackLiveMaster(GenericTracker tracker, String id){
            Logger.d(TAG, "trackLiveMaster#");
        trackLiveMaster(tracker,id,"POST");
    }

    /**
     * Unfollow: DELETE on the same tracking path.
     */
    public void untrackLiveMaster(GenericTracker tracker, String id){
        Logger.d(TAG, "untrackLiveMaster#");
        trackLiveMaster(tracker,id,"DELETE");
    }

    /**
     * 發text post
     * @param content
     * @param tracker
     */
    public void postPhotoFeed(final String hash,final String content, final GenericTracker tracker) {
        // Fails fast on the caller's thread like the other mutating calls. hash and content are
        // not checked and are passed to setParams as given.
        if (tracker == null) {
            throw new IllegalArgumentException("tracker cannot be null!");
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String url = Settings.getBaseHost() + "/api/v1/photoPost/create";
                Request r = new Request(url, "POST");
                r.setHeader("Content-Type", "application/json");
                r.setHeader("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                r.setHeader("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());
                r.setParams("hash", hash);
                r.setParams("content", content);
                handleResponse(r, tracker, "postPhotoFeed");
                Logger.d(TAG, "postPhotoFeed# -->");
            }
        });
    }

    /**
     * 上傳使用者頭像
     * @param token
     * @param nonce
     * @param photoFile
     * @param tracker
     */
    public void uploadUserAvatar(final String token,final String nonce,Bitmap photoFile, @NonNull final GenericTracker tracker) {
        // Uses the token and nonce passed in, rather than AngelLiveServiceHelper, and sends the
        // bitmap through setBitmap with no Content-Type header. The tracker is not null-checked
        // here, but handleResponse simply skips the callback when it is null.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String url = Settings.getBaseHost() + "/api/v1/image/create/personal";
                Request r = new Request(url, "POST");
                r.setHeader("X-Auth-Token", token);
                r.setHeader("X-Auth-Nonce", nonce);
                r.setBitmap(photoFile);
                handleResponse(r, tracker, "uploadUserAvatar");
                Logger.d(TAG, "uploadUserAvatar# -->");
            }
        });
    }

    private Response handleResponse(Request request, final GenericTracker tracker, final String error){
        // Runs on the pool thread and blocks it until exec finishes. The final local lets the
        // main-thread Runnable below capture the result.
        final Response resp = request.exec().getResponse();
        // With a null tracker nothing is posted, but the Response is still returned, which is all
        // the FutureTask callers need.
        if (tracker != null) {
            final Runnable uiRunnable = new Runnable() {
                @Override
                public void run() {
                    // Success here means only that a non-null Response came back. A null Response
                    // maps to onError with the caller's label, for example "getHotList".
                    if (resp != null) {
                        tracker.onSuccess(resp);
                    } else {
                        tracker.onError(error);
                    }
                }
            };
            // post queues the callback behind whatever the main thread is already doing, so it
            // runs after the worker has moved on.
            mUiHandler.post(uiRunnable);
        }
        return resp;
    }

    /**
     * Like uploadUserAvatar, this takes the credentials as arguments rather than reading them from
     * AngelLiveServiceHelper.
     */
    public void updateAvatarWithNickname(final String token, final String nonce,final String photoHash, final String nickName, @NonNull final GenericTracker tracker){
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String url = Settings.getBaseHost() + "/api/v1/identity/update/personal/image";
                Request r = new Request(url, "POST");
                r.setHeader("Content-Type", "application/json");
                r.setHeader("X-Auth-Token", token);
                r.setHeader("X-Auth-Nonce", nonce);
                // A null hash becomes "", so the hash parameter is always present. nickName is
                // passed unchanged, even when null.
                r.setParams("hash", photoHash == null? "":photoHash);
                r.setParams("userName", nickName);
                handleResponse(r, tracker, "updateAvatarWithNickname");
                Logger.d(TAG, "updateAvatarWithNickname# -->");
            }
        });
    }

    /**
     * Only the tracker is checked. The id is appended to .../live/masterInfo/ as given.
     */
    public void getLiveMasterInfo(GenericTracker tracker, final String id) {
        Logger.d(TAG, "getLiveMasterInfo#");
        if (tracker == null) {
            throw new IllegalArgumentException("tracker cannot be null!");
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String url = Settings.getBaseHost() + "/api/v1/live" +"/masterInfo/"+id;
                Request r = new Request(url, "GET");
                r.setHeader("Content-Type", "application/json");
                r.setHeader("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                r.setHeader("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());
                handleResponse(r, tracker, "getLiveMasterInfo");
                Logger.d(TAG, "getLiveMasterInfo# -->");
            }
        });
    }

    /**
     * The photo post is removed with the DELETE verb on .../photoPost/delete/{id}. The outcome
     * arrives through the tracker as with every other call.
     */
    public void deletePhoto(GenericTracker tracker, final String id) {
        Logger.d(TAG, "deletePhoto#");
        if (tracker == null) {
            throw new IllegalArgumentException("tracker cannot be null!");
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String url = Settings.getBaseHost() + "/api/v1/photoPost/delete/"+id;
                Request r = new Request(url, "DELETE");
                r.setHeader("Content-Type", "application/json");
                r.setHeader("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                r.setHeader("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());
                handleResponse(r, tracker, "deletePhoto");
                Logger.d(TAG, "deletePhoto# -->");
            }
        });
    }

    /**
     * Updates a post with PUT, always sending hash as "" alongside the new content.
     */
    public void editPhoto(GenericTracker tracker, final String id, final String content) {
        Logger.d(TAG, "editPhoto#");
        if (tracker == null) {
            throw new IllegalArgumentException("tracker cannot be null!");
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String url = Settings.getBaseHost() + "/api/v1/photoPost/update/"+id;
                Request r = new Request(url, "PUT");
                r.setHeader("Content-Type", "application/json");
                r.setHeader("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                r.setHeader("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());
                r.setParams("hash","");
                r.setParams("content", content);
                handleResponse(r, tracker, "editPhoto");
                Logger.d(TAG, "editPhoto# -->");
            }
        });
    }

    /**
     * 取禮物榜的富豪排行榜
     * @param tracker
     * @param today true=日,false=月
     */
    public void getGiverRanking(GenericTracker tracker, final boolean today) {
        // today=true requests .../giverRanking/TODAY and false requests .../giverRanking/MONTH.
        // Both use POST with the value of TimeZoneUtil.getTimeZoneOffset() in offsetInMillis.
        Logger.d(TAG, "getGiverRanking#");
        if (tracker == null) {
            throw new IllegalArgumentException("tracker cannot be null!");
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String url = Settings.getBaseHost()
                        + "/api/v1/gift/giverRanking"+"/"
                        + (today ? "TODAY" : "MONTH");
                Request r = new Request(url, "POST");
                r.setHeader("Content-Type", "application/json");
                r.setHeader("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                r.setHeader("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());
                // The offset is read when the task runs, not when the method is called.
                r.setParams("offsetInMillis", TimeZoneUtil.getTimeZoneOffset());
                handleResponse(r, tracker, "getGiverRanking error");
                Logger.d(TAG, "getGiverRanking# -->");
            }
        });
    }

    /**
     * 取禮物榜的富豪排行榜
     * @param tracker
     * @param type ranking period appended to the request path
     */
    public void getGiverRanking(GenericTracker tracker, final String type) {
        // type is appended verbatim, so "TODAY" or "MONTH" reproduce the boolean overload. Any
        // other string goes to the server unchanged.
        Logger.d(TAG, "getGiverRanking#");
        if (tracker == null) {
            throw new IllegalArgumentException("tracker cannot be null!");
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String url = Settings.getBaseHost() + "/api/v1/gift/giverRanking/"+type;
                Request r = new Request(url, "POST");
                r.setHeader("Content-Type", "application/json");
                r.setHeader("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                r.setHeader("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());
                r.setParams("offsetInMillis", TimeZoneUtil.getTimeZoneOffset());
                handleResponse(r, tracker, "getGiverRanking error");
                Logger.d(TAG, "getGiverRanking# -->");
            }
        });
    }

    /**
     * 取禮物榜的明星榜
     * @param tracker
     * @param today true=日,false=月
     */
    public void getReceiverRanking(GenericTracker tracker, final boolean today) {
        // Mirrors the boolean getGiverRanking, against receiverRanking: true gives TODAY, false
        // gives MONTH, with the same offset parameter.
        Logger.d(TAG, "getReceiverRanking#");
        if (tracker == null) {
            throw new IllegalArgumentException("tracker cannot be null!");
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String url = Settings.getBaseHost()
                        + "/api/v1/gift/receiverRanking"+"/"
                        + (today ? "TODAY" : "MONTH");
                Request r = new Request(url, "POST");
                r.setHeader("Content-Type", "application/json");
                r.setHeader("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                r.setHeader("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());
                r.setParams("offsetInMillis", TimeZoneUtil.getTimeZoneOffset());
                handleResponse(r, tracker, "getReceiverRanking error");
                Logger.d(TAG, "getReceiverRanking# -->");
            }
        });
    }

    /**
     * 取禮物榜的明星榜
     * @param tracker
     * @param type
     */
    public void getReceiverRanking(GenericTracker tracker, final String type) {
        // Mirrors the string getGiverRanking: type is appended unchanged to .../receiverRanking/.
        Logger.d(TAG, "getReceiverRanking#");
        if (tracker == null) {
            throw new IllegalArgumentException("tracker cannot be null!");
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String url = Settings.getBaseHost() + "/api/v1/gift/receiverRanking/"+type;
                Request r = new Request(url, "POST");
                r.setHeader("Content-Type", "application/json");
                r.setHeader("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                r.setHeader("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());
                r.setParams("offsetInMillis", TimeZoneUtil.getTimeZoneOffset());
                handleResponse(r, tracker, "getReceiverRanking error");
                Logger.d(TAG, "getReceiverRanking# -->");
            }
        });
    }

    /**
     * Defaults to page size 200 and page 0, matching the fixed paging of the other list calls.
     */
    public void getMessagesList(GenericTracker tracker, final String type){
        getMessagesList(tracker,type,GET_MAX_SIZE,0);
    }

    public void getMessagesList(GenericTracker tracker, final String type,final int pageSize,final int pageNum) {
        Logger.d(TAG, "getMessagesList#");
        if (tracker == null) {
            throw new IllegalArgumentException("tracker cannot be null!");
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // For example, type T, pageSize 20 and pageNum 1 give .../messageList/T/20/1. No
                // argument is checked apart from the tracker.
                String url = Settings.getBaseHost() + "/api/v1/messageList" + "/"+type + "/"+pageSize+"/"+pageNum;
                Request r = new Request(url, "GET");
                r.setHeader("Content-Type", "application/json");
                r.setHeader("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                r.setHeader("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());
                handleResponse(r, tracker, "getMessagesList error");
                Logger.d(TAG, "getMessagesList# -->");
            }
        });
    }

    /**
     * 取首頁廣告的banner列表
     * @param tracker
     */
    public FutureTask<Response> getAdBannerList(@NonNull final GenericTracker tracker,final String bannerZone){

        // bannerZone is appended to .../adBanner/list/ unchecked. The tracker is annotated
        // @NonNull but not tested, and handleResponse tolerates null either way.
        Logger.d(TAG, "getAdBannerList# <--");
        FutureTask<Response> f = new FutureTask<>(new Callable<Response>() {
            public Response call() throws Exception {
                String url = Settings.getBaseHost() + "/api/v1/adBanner/list/"+bannerZone;
                Request r = new Request(url, "GET");
                r.setHeader("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                r.setHeader("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());
                Response resp = handleResponse(r, tracker,"getAdBannerList");
                Logger.d(TAG, "getAdBannerList# -->");
                return resp;
            }
        });
        mExecutor.execute(f);
        return f;
    }

    /**
     * A GET with no parameters beyond the auth headers. The result reaches the tracker, or the
     * label "getActivityStreamRtmp error" on failure.
     */
    public void getActivityStreamRtmp(GenericTracker tracker) {
        Logger.d(TAG, "getActivityStreamRtmp#");
        if (tracker == null) {
            throw new IllegalArgumentException("tracker cannot be null!");
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String url = Settings.getBaseHost() + "/api/v1/live/activityRtmp";
                Request r = new Request(url, "GET");
                r.setHeader("Content-Type", "application/json");
                r.setHeader("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                r.setHeader("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());
                handleResponse(r, tracker, "getActivityStreamRtmp error");
                Logger.d(TAG, "getActivityStreamRtmp# -->");
            }
        });
    }

    /**
     * Holds the instance; it is loaded the first time get() reads INSTANCE.
     */
    private static class SingletonHolder {
        private static final FeedManagerImpl INSTANCE = new FeedManagerImpl();
    }
}

/*
 * Wraps the app's account, profile, media, moderation, revenue and purchase HTTP endpoints behind
 * one process-wide instance. Most public methods return at once: they hand a task to the shared
 * executor, and on that worker thread the task builds a Request, runs it with exec(), and posts a
 * Runnable to the main-thread handler that reports to the caller's tracker. A non-null Response
 * goes to onSuccess and a null one goes to an error callback, either inline or through
 * handleResponse. Authenticated calls read the token and nonce from AngelLiveServiceHelper when
 * the worker runs, not when the method is called. getVersionInfo is the one method that returns a
 * FutureTask instead of using a tracker.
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
import com.tordavan.angellive.model.Bill;
import com.tordavan.angellive.tracker.CheckNameTracker;
import com.tordavan.angellive.tracker.GenericTracker;
import com.tordavan.angellive.tracker.LoginTracker;
import com.tordavan.angellive.tracker.LogoutTracker;
import com.tordavan.angellive.tracker.SignupTracker;
import com.tordavan.angellive.utils.TimeZoneUtil;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * Holds no per-call state, so concurrent calls share only the executor and the UI handler. Nothing
 * here cancels a submitted request, so a tracker callback can arrive after the screen that started
 * the call has gone.
 */
@SuppressWarnings("unused")
public class UserManagerImpl {
    /**
     * Log tag passed to every Logger.d call in this class.
     */
    private static final String TAG = "UserManagerImpl";
    /**
     * KEY_MESSAGE, KEY_EXIST and KEY_SUGGEST_NAME are the response-body keys that checkValidName
     * reads to choose its callback.
     */
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_EXIST = "exist";
    public static final String KEY_SUGGEST_NAME = "suggestLoginId";
    /**
     * KEY_COUNTRY_CODE and KEY_PHONE name the phone fields in forgotPassword, getPhoneAuthCode and
     * postPhoneAuthCode. queryAuthCode writes the same strings as literals, so changing a
     * constant's value here would not change that request.
     */
    public static final String KEY_COUNTRY_CODE = "phoneCountryCode";
    public static final String KEY_PHONE = "phoneNumber";
    /**
     * Carries the code the user typed: verifyAccount and postPhoneAuthCode both send it under this
     * key.
     */
    public static final String KEY_ACTIVATE_CODE = "activateCode";
    public static final String KEY_USER_NAME = "userName";
    public static final String KEY_NONCE = "nonce";
    public static final String KEY_PWD = "password";
    /**
     * KEY_SEX and KEY_PUBSEX are set only by signUp, which derives both from its single int
     * argument.
     */
    public static final String KEY_SEX = "sex";
    public static final String KEY_PUBSEX = "publicSexInfo";
    /**
     * The same key is used for two different tokens: the social-login access token in
     * authWithFacebook and the push token in sendFCMToken.
     */
    public static final String KEY_TOKEN = "token";
    public static final String KEY_HASH = "hash";
    public static final String KEY_HASHS = "hashs";
    /**
     * Only forgotPassword uses this constant. login, signUp, checkValidName and the phone-code
     * calls write the literal "loginId", which has the same value today but would not follow a
     * change here.
     */
    public static final String KEY_LOGINID = "loginId";
    public static final String KEY_USER_IDS = "userIds";

    /**
     * Private, so get() is the only way to obtain the instance.
     */
    private UserManagerImpl() {
    }

    /**
     * Uses the holder-class idiom. SingletonHolder is initialized on the first call, and JVM class
     * initialization runs once and is thread-safe, so every caller gets the same instance without
     * locking.
     */
    public static UserManagerImpl get() {
        return UserManagerImpl.SingletonHolder.INSTANCE;
    }

    /**
     * Public and neither volatile nor synchronized. This class only sets the initial value, and a
     * write made on one thread is not guaranteed to be seen by another.
     */
    public boolean loggedIn = false;
    /**
     * Like loggedIn, only its initial null is set here.
     */
    public String userEmail = null;

    /**
     * Bound to the main looper rather than the current thread's looper, so the first get() may
     * come from any thread and every posted tracker callback still runs on the UI thread. Tasks
     * posted from different workers run in the order they were posted, which is the order their
     * responses completed.
     */
    Handler mUiHandler = new Handler(Looper.getMainLooper());

    /**
     * Shared by all calls. It starts a thread when none is idle, and idle threads end on their
     * own after a short keep-alive.
     */
    private final Executor mExecutor = Executors.newCachedThreadPool();

    /**
     * Hashes the UTF-8 bytes of text with SHA-1 and returns 40 lowercase hex characters. Any
     * exception, including the NullPointerException from a null text, is swallowed, and the result
     * is then the initial empty string.
     */
    private String SHA1(String text) {
        String hex = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.reset();
            // "utf8" is an accepted alias for UTF-8. The checked UnsupportedEncodingException that
            // getBytes declares is absorbed by the catch below.
            digest.update(text.getBytes("utf8"));
            // BigInteger with signum 1 reads the 20 digest bytes as a positive number, and its
            // toString(16) drops leading zeros. A digest starting 00 0f therefore prints as 37
            // characters starting with "f", and addZeroForNum adds back three zeros to restore the
            // fixed 40-character width.
            hex = addZeroForNum(new BigInteger(1, digest.digest()).toString(16), 40);
        } catch (Exception e) {
        }
        // Still empty if any step above threw, so callers cannot tell a failure apart from a hash
        // by type, only by length.
        return hex;
    }

    // Left-pads the string with zeros up to the given length.
    private String addZeroForNum(String str, int strLength) {
        // Prepends one "0" per loop pass and re-reads the length each time. For example, "abc"
        // with strLength 5 becomes "0abc" and then "00abc". A string already at or over strLength
        // is returned unchanged, never cut, and a null str throws at length().
        int length = str.length();
        if (length < strLength) {
            for (; length < strLength; length = str.length()) {
                str = new StringBuffer().append("0").append(str).toString();
            }
        }
        return str;
    }

    /**
     * Asks the server whether loginId is taken and turns the answer into one of three callbacks on
     * the main thread. The request carries no auth headers, so it works before login.
     */
    public void checkValidName(final String loginId, @NonNull final CheckNameTracker tracker) {
        // Each call runs on the shared pool, which starts a thread when none is idle. Calls
        // therefore never queue behind one another, and two calls may complete in either order.
        Executor executor = mExecutor;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The base host is read when the worker runs, so a change to Settings between the
                // call and execution affects which server is hit.
                String endpoint = Settings.getBaseHost() + "/api/v1/identity/exist";
                Request request = new Request(endpoint, "POST");
                request.setHeader("Content-Type", "application/json");
                request.setParams("loginId", loginId);
                // exec() blocks this pool thread until the exchange ends. A null from
                // getResponse() is the only failure signal this method checks.
                Response response = request.exec().getResponse();
                // These three are captured by the anonymous Runnable below, so each is final and
                // assigned exactly once on every path through the if/else.
                final boolean isExist;
                final String suggest;
                final String msg;
                Runnable uiTask;
                if (response != null) {
                    HashMap<String, Object> resObj = response.getJsonObj();
                    // A body without the "exist" key is treated as "name taken", so a reply
                    // missing that field can never produce onValid.
                    if (resObj.containsKey(KEY_EXIST)) {
                        isExist = (boolean) resObj.get(KEY_EXIST);
                    } else {
                        isExist = true;
                    }
                    // Either value may be absent and come back null. TextUtils.isEmpty in the UI
                    // task accepts null, so a missing suggestion falls through to onError.
                    suggest = (String) resObj.get(KEY_SUGGEST_NAME);
                    msg = (String) resObj.get(KEY_MESSAGE);
                    // Availability is checked first, then the suggestion, then the message. For
                    // example, {"exist":true,"suggestLoginId":"user_2"} yields
                    // onExisted("user_2"), {"exist":false} yields onValid(loginId), and
                    // {"exist":true} alone yields onError(null) because both the suggestion and
                    // the message are missing.
                    uiTask = new Runnable() {
                        @Override
                        public void run() {
                            if (!isExist) {
                                tracker.onValid(loginId);
                            } else if (!TextUtils.isEmpty(suggest)) {
                                tracker.onExisted(suggest);
                            } else {
                                tracker.onError(msg);
                            }
                        }
                    };
                } else {
                    uiTask = new Runnable() {
                        @Override
                        public void run() {
                            // This onError(null) is indistinguishable from the server-side case
                            // where the name exists with neither a suggestion nor a message, so a
                            // null argument does not by itself mean a transport failure.
                            tracker.onError(null);
                        }
                    };
                }
                // Post rather than calling directly: the tracker is touched only on the main
                // thread, even though the decision values were computed here on the worker.
                mUiHandler.post(uiTask);
            }
        });
    }

    /**
     * Shared tail for most methods below. It runs the prepared request synchronously on the
     * calling thread, which is always a pool worker in this class, and then posts exactly one
     * callback. The error argument is passed to onError unchanged, and callers pass a label naming
     * their call, so it identifies which request failed, not why. The tracker must be non-null: it
     * is dereferenced only inside the posted task, so a null would surface on the main thread and
     * not in the original caller.
     */
    private void handleResponse(final Request request, final GenericTracker tracker,
                                final String error) {
        // Final because the Runnable below captures it. Whether a non-null Response also covers
        // server error statuses depends entirely on Request.
        final Response resp = request.exec().getResponse();
        Runnable uiTask = new Runnable() {
            @Override
            public void run() {
                if (resp != null) {
                    tracker.onSuccess(resp);
                } else {
                    tracker.onError(error);
                }
            }
        };
        // Runs on the main looper after any callbacks already queued there.
        mUiHandler.post(uiTask);
    }

    /**
     * Registers a new account with loginId, password and a sex code, without auth headers. Any sex
     * below 2 is sent as-is with publicSexInfo true. Any value of 2 or more sends publicSexInfo
     * false and omits the sex field. For example, sex=1 gives {publicSexInfo:true, sex:1} and
     * sex=2 gives {publicSexInfo:false}, while a negative value counts as below 2 and is sent
     * unchanged.
     */
    public void signUp(final String loginId, final String pwd, final int sex,
                       @NonNull final SignupTracker tracker) {
        Executor executor = mExecutor;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String endpoint = Settings.getBaseHost() + "/api/v1/identity/register";
                Request request = new Request(endpoint, "POST");
                request.setHeader("Content-Type", "application/json");
                request.setParams("loginId", loginId);
                request.setParams("password", pwd);

                // The same test, sex < 2, decides both the flag and whether the field is present,
                // so the two can never disagree in a request.
                boolean isPublic = (sex < 2);
                request.setParams(KEY_PUBSEX, isPublic);
                if (sex < 2) {
                    request.setParams(KEY_SEX, sex);
                }

                // Captured by the UI Runnable, so it must stay assigned once (effectively final)
                // even though it is not declared final.
                Response resp = request.exec().getResponse();

                Runnable uiTask = new Runnable() {
                    @Override
                    public void run() {
                        if (resp != null) {
                            tracker.onSuccess(resp);
                        } else {
                            // A null response gives onError with no message. @NonNull on tracker
                            // is only a lint hint, and a null tracker would fail inside this
                            // posted task.
                            tracker.onError(null);
                        }
                    }
                };
                mUiHandler.post(uiTask);
            }
        });
    }

    /**
     * Requests a phone authentication code for an account before login; no token or nonce headers
     * are sent. The body keys are literals equal to the KEY_ values used by the authenticated
     * getPhoneAuthCode.
     */
    public void queryAuthCode(final String loginId, final String phone,
                              final String phoneCountryCode,
                              @NonNull final GenericTracker tracker) {
        Executor executor = mExecutor;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String endpoint = Settings.getBaseHost() + "/api/v1/identity/phoneAuthCode";
                Request request = new Request(endpoint, "POST");
                request.setHeader("Content-Type", "application/json");
                request.setParams("loginId", loginId);
                request.setParams("phoneNumber", phone);
                request.setParams("phoneCountryCode", phoneCountryCode);

                // Effectively final for the same reason as in signUp; reassigning it would stop
                // the anonymous Runnable from compiling.
                Response resp = request.exec().getResponse();

                Runnable uiTask = new Runnable() {
                    @Override
                    public void run() {
                        if (resp != null) {
                            tracker.onSuccess(resp);
                        } else {
                            tracker.onError(null);
                        }
                    }
                };
                mUiHandler.post(uiTask);
            }
        });
    }

    /**
     * Submits the code under KEY_ACTIVATE_CODE to identity/phoneAuth together with the loginId,
     * again without session headers. Success and failure follow the same null-or-not rule as
     * signUp.
     */
    public void verifyAccount(final String loginId, final String code,
                              @NonNull final GenericTracker tracker) {
        Executor executor = mExecutor;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String endpoint = Settings.getBaseHost() + "/api/v1/identity/phoneAuth";
                Request request = new Request(endpoint, "POST");
                request.setHeader("Content-Type", "application/json");
                request.setParams("loginId", loginId);
                request.setParams(KEY_ACTIVATE_CODE, code);

                final Response resp = request.exec().getResponse();

                Runnable uiTask = new Runnable() {
                    @Override
                    public void run() {
                        if (resp != null) {
                            tracker.onSuccess(resp);
                        } else {
                            tracker.onError(null);
                        }
                    }
                };
                mUiHandler.post(uiTask);
            }
        });
    }

    /**
     * Sends the social-login token, account id, email, nickname and push token in one
     * unauthenticated POST, then delegates to handleResponse. Unlike login, tracker is not checked
     * up front, so a null only shows up when the result task runs on the main thread.
     */
    public void authWithFacebook(final String fbToken, final String fbId, final String email,
                                 final String nickName, final String fcmToken,
                                 final GenericTracker tracker) {
        Logger.d(TAG, "authWithFacebook#");
        Executor executor = mExecutor;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String endpoint = Settings.getBaseHost() + "/api/v1/identity/facebook/auth";
                Request request = new Request(endpoint, "POST");
                request.setHeader("Content-Type", "application/json");
                request.setParams(KEY_TOKEN, fbToken);
                request.setParams("facebookId", fbId);
                request.setParams("email", email);
                request.setParams("nickname", nickName);
                request.setParams("pushToken", fcmToken);
                handleResponse(request, tracker, "authWithFacebook");
            }
        });
    }

    /**
     * Sends loginId and password to the login endpoint. It does not set loggedIn or userEmail and
     * stores nothing from the response; any session handling is up to the tracker's onSuccess.
     */
    public void login(final String loginId, final String password, final LoginTracker tracker) {
        Logger.d(TAG, "login#");

        // Checked on the caller's thread before anything is queued, so misuse throws immediately
        // instead of later on the main thread.
        if (tracker == null) {
            throw new IllegalArgumentException("tracker cannot be null!");
        }

        Executor executor = mExecutor;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String endpoint = Settings.getBaseHost() + "/api/v1/auth/login";
                Request request = new Request(endpoint, "POST");
                request.setHeader("Content-Type", "application/json");
                request.setParams("loginId", loginId);
                request.setParams("password", password);

                // Only null versus non-null is tested here. A rejected password is reported
                // through onSuccess if Request still yields a Response.
                final Response resp = request.exec().getResponse();

                Runnable uiTask = new Runnable() {
                    @Override
                    public void run() {
                        if (resp != null) {
                            tracker.onSuccess(resp);
                        } else {
                            tracker.onError(null);
                        }
                    }
                };
                mUiHandler.post(uiTask);
            }
        });
    }

    /**
     * Calls the logout endpoint with the current session headers. The outcome uses LogoutTracker's
     * onFailed rather than onError. This method clears neither loggedIn, userEmail nor the
     * helper's token.
     */
    public void logout(final LogoutTracker tracker) {
        Logger.d(TAG, "logout#");

        if (tracker == null) {
            throw new IllegalArgumentException("tracker cannot be null!");
        }

        Executor executor = mExecutor;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String endpoint = Settings.getBaseHost() + "/api/v1/auth/logout";
                Request request = new Request(endpoint, "GET");
                request.setHeader("Content-Type", "application/json");
                // Token and nonce are fetched here on the worker, so they reflect the helper's
                // state when the task runs, not when logout() was called.
                request.setHeader("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                request.setHeader("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());

                final Response resp = request.exec().getResponse();

                Runnable uiTask = new Runnable() {
                    @Override
                    public void run() {
                        if (resp != null) {
                            tracker.onSuccess(resp);
                        } else {
                            tracker.onFailed("logout error");
                        }
                    }
                };
                mUiHandler.post(uiTask);
            }
        });
    }

    /**
     * Sends loginId and phone details to the forget-password endpoint without session headers,
     * using the KEY_ constants as field names, and reports through handleResponse.
     */
    public void forgotPassword(final String loginId, final String phone,
                               final String phoneCountryCode, final GenericTracker tracker) {
        Logger.d(TAG, "forgotPassword#");

        if (tracker == null) {
            throw new IllegalArgumentException("tracker cannot be null!");
        }

        Executor executor = mExecutor;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String endpoint = Settings.getBaseHost() + "/api/v1/auth/forgetPassword";
                Request request = new Request(endpoint, "POST");
                request.setHeader("Content-Type", "application/json");
                request.setParams(KEY_LOGINID, loginId);
                request.setParams(KEY_PHONE, phone);
                request.setParams(KEY_COUNTRY_CODE, phoneCountryCode);
                handleResponse(request, tracker, "forgotPassword");
            }
        });
    }

    /**
     * Fetches the signed-in user's details with a GET carrying token and nonce. A null response
     * reports the fixed message "getUserProfile error".
     */
    public void getUserProfile(final GenericTracker tracker) {
        Logger.d(TAG, "getUserProfile#");

        if (tracker == null) {
            throw new IllegalArgumentException("tracker cannot be null!");
        }

        Executor executor = mExecutor;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String url = Settings.getBaseHost() + "/api/v1/auth/userDetail";

                Request request = new Request(url, "GET");
                request.setHeader("Content-Type", "application/json");
                request.setHeader("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                request.setHeader("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());

                final Response resp = request.exec().getResponse();

                Runnable uiTask = new Runnable() {
                    @Override
                    public void run() {
                        if (resp != null) {
                            tracker.onSuccess(resp);
                        } else {
                            tracker.onError("getUserProfile error");
                        }
                    }
                };
                mUiHandler.post(uiTask);
            }
        });
    }

    /**
     * Uploads the file at photoFile to the liveMaster image endpoint with session headers and no
     * JSON Content-Type, unlike the JSON calls. photoFile must be non-null, since new File(null)
     * throws on the worker before any callback is posted. Whether the file exists is not checked
     * here.
     */
    public void uploadUserLivePhoto(final String photoFile, final GenericTracker tracker) {
        Logger.d(TAG, "uploadUserLivePhoto#");

        if (tracker == null) {
            throw new IllegalArgumentException("tracker cannot be null!");
        }

        Executor executor = mExecutor;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String endpoint = Settings.getBaseHost() + "/api/v1/image/create/liveMaster";
                Request request = new Request(endpoint, "POST");
                request.setHeader("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                request.setHeader("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());
                // The File is created on the worker thread when the task runs.
                request.setImageFile(new File(photoFile));

                final Response resp = request.exec().getResponse();

                Runnable uiTask = new Runnable() {
                    @Override
                    public void run() {
                        if (resp != null) {
                            tracker.onSuccess(resp);
                        } else {
                            tracker.onError("uploadUserLivePhoto error");
                        }
                    }
                };
                mUiHandler.post(uiTask);
            }
        });
    }

    /**
     * Same endpoint, headers and callbacks as the one-argument overload, but it also hands the
     * bitmap to the request before the file. Overload resolution picks this version whenever a
     * Bitmap argument is passed, even a null one.
     */
    public void uploadUserLivePhoto(final String photoFile, final Bitmap bitmap,
                                    final GenericTracker tracker) {
        Logger.d(TAG, "uploadUserLivePhoto#");

        if (tracker == null) {
            throw new IllegalArgumentException("tracker cannot be null!");
        }

        Executor executor = mExecutor;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String endpoint = Settings.getBaseHost() + "/api/v1/image/create/liveMaster";
                Request request = new Request(endpoint, "POST");
                request.setBitmap(bitmap);
                request.setHeader("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                request.setHeader("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());
                request.setImageFile(new File(photoFile));

                final Response resp = request.exec().getResponse();

                Runnable uiTask = new Runnable() {
                    @Override
                    public void run() {
                        if (resp != null) {
                            tracker.onSuccess(resp);
                        } else {
                            tracker.onError("uploadUserLivePhoto error");
                        }
                    }
                };
                mUiHandler.post(uiTask);
            }
        });
    }

    /**
     * Same flow as the two-source uploadUserLivePhoto but against the personal image endpoint, and
     * with the tracker as the first parameter instead of the last.
     */
    public void uploadPersonalPhoto(final GenericTracker tracker, final String photoFile,
                                    final Bitmap bitmap) {
        Logger.d(TAG, "uploadPersonalPhoto#");

        if (tracker == null) {
            throw new IllegalArgumentException("tracker cannot be null!");
        }

        Executor executor = mExecutor;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String endpoint = Settings.getBaseHost() + "/api/v1/image/create/personal";
                Request request = new Request(endpoint, "POST");
                request.setBitmap(bitmap);
                request.setHeader("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                request.setHeader("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());
                request.setImageFile(new File(photoFile));

                final Response resp = request.exec().getResponse();

                Runnable uiTask = new Runnable() {
                    @Override
                    public void run() {
                        if (resp != null) {
                            tracker.onSuccess(resp);
                        } else {
                            tracker.onError("uploadPersonalPhoto error");
                        }
                    }
                };
                mUiHandler.post(uiTask);
            }
        });
    }

    /**
     * POSTs the caller's map as the JSON body with session headers. There is no up-front tracker
     * check, so a null tracker surfaces only in the posted result task.
     */
    public void postMasterApplication(final GenericTracker tracker, final Map<String, Object> params) {
        Logger.d(TAG, "postMasterApplication# -->");
        Executor executor = mExecutor;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String url = Settings.getBaseHost() + "/api/v1/masterApplication";
                Request request = new Request(url, "POST");
                request.setHeader("Content-Type", "application/json");
                request.setHeader("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                request.setHeader("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());
                // setParams runs later on the worker thread, so changes the caller makes to params
                // after this method returns may still reach the request.
                request.setParams(params);
                handleResponse(request, tracker, "postMasterApplication");
                Logger.d(TAG, "postMasterApplication# -->");
            }
        });
    }

    /**
     * Searches by liveMasterLoginId, with paging carried in the URL path and the login id in the
     * POST body.
     */
    public void searchLiveMaster(final GenericTracker tracker, final String loginId, final int size,
                                 final int page) {
        Logger.d(TAG, "searchLiveMaster#");

        if (tracker == null) {
            throw new IllegalArgumentException("tracker cannot be null!");
        }

        Executor executor = mExecutor;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // size comes before page in the path. For example, size=20 and page=0 give
                // ".../search/liveMaster/20/0".
                String endpoint = Settings.getBaseHost() + "/api/v1/identity/search/liveMaster/"
                        + size + "/" + page;
                Request request = new Request(endpoint, "POST");
                request.setHeader("Content-Type", "application/json");
                request.setHeader("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                request.setHeader("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());
                request.setParams("liveMasterLoginId", loginId);
                final Response resp = request.exec().getResponse();

                Runnable uiTask = new Runnable() {
                    @Override
                    public void run() {
                        if (resp != null) {
                            tracker.onSuccess(resp);
                        } else {
                            tracker.onError("searchLiveMaster error");
                        }
                    }
                };
                mUiHandler.post(uiTask);
            }
        });
    }


    /**
     * A wider search: paging travels in the JSON body as "size" and "page" instead of in the path.
     * The failure message is the same as searchLiveMaster's, so the two cannot be told apart by
     * it.
     */
    public void searchAllLiveMaster(final GenericTracker tracker, final String input,
                                    final int size,
                                    final int page) {
        Logger.d(TAG, "searchLiveMaster#");

        if (tracker == null) {
            throw new IllegalArgumentException("tracker cannot be null!");
        }

        Executor executor = mExecutor;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String endpoint = Settings.getBaseHost() + "/api/v1/identity/search";
                Request request = new Request(endpoint, "POST");
                request.setHeader("Content-Type", "application/json");
                request.setHeader("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                request.setHeader("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());
                request.setParams("input", input);
                request.setParams("size", size);
                request.setParams("page", page);
                final Response resp = request.exec().getResponse();

                Runnable uiTask = new Runnable() {
                    @Override
                    public void run() {
                        if (resp != null) {
                            tracker.onSuccess(resp);
                        } else {
                            tracker.onError("searchLiveMaster error");
                        }
                    }
                };
                mUiHandler.post(uiTask);
            }
        });
    }

    /**
     * Fetches one photo post by id with session headers.
     */
    public void getPhotoPostInfo(final GenericTracker tracker, final String id) {
        Logger.d(TAG, "getPhotoPostInfo#");

        if (tracker == null) {
            throw new IllegalArgumentException("tracker cannot be null!");
        }

        Executor executor = mExecutor;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // id is concatenated without URL encoding, so it must already be path-safe. A null
                // id becomes the text "null" in the path.
                String endpoint = Settings.getBaseHost() + "/api/v1/photoPost/info/" + id;
                Request request = new Request(endpoint, "GET");
                request.setHeader("Content-Type", "application/json");
                request.setHeader("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                request.setHeader("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());
                final Response resp = request.exec().getResponse();

                Runnable uiTask = new Runnable() {
                    @Override
                    public void run() {
                        if (resp != null) {
                            tracker.onSuccess(resp);
                        } else {
                            tracker.onError("getPhotoPostInfo error");
                        }
                    }
                };
                mUiHandler.post(uiTask);
            }
        });
    }


    /**
     * Lists comments for a photo, with all three arguments in the path. For example, id "p9", size
     * 10 and page 2 give "/api/v1/photo/comment/p9/list/10/2".
     */
    public void getPhotoCommentList(final GenericTracker tracker, final String id, final int size,
                                    final int page) {
        Logger.d(TAG, "getPhotoCommentList#");

        if (tracker == null) {
            throw new IllegalArgumentException("tracker cannot be null!");
        }

        Executor executor = mExecutor;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String endpoint = Settings.getBaseHost() + "/api/v1/photo/comment/" + id
                        + "/list/" + size + "/" + page;
                Request request = new Request(endpoint, "GET");
                request.setHeader("Content-Type", "application/json");
                request.setHeader("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                request.setHeader("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());
                final Response resp = request.exec().getResponse();

                Runnable uiTask = new Runnable() {
                    @Override
                    public void run() {
                        if (resp != null) {
                            tracker.onSuccess(resp);
                        } else {
                            tracker.onError("getPhotoCommentList error");
                        }
                    }
                };
                mUiHandler.post(uiTask);
            }
        });
    }

    /**
     * Posts a comment for photo id, with the text in the body under "comment" and the id in the
     * path before "/create".
     */
    public void createPhotoComment(final GenericTracker tracker, final String id,
                                   final String comment) {
        Logger.d(TAG, "createPhotoComment#");

        if (tracker == null) {
            throw new IllegalArgumentException("tracker cannot be null!");
        }

        Executor executor = mExecutor;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String endpoint = Settings.getBaseHost() + "/api/v1/photo/comment/" + id
                        + "/create";
                Request request = new Request(endpoint, "POST");
                request.setHeader("Content-Type", "application/json");
                request.setHeader("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                request.setHeader("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());
                request.setParams("comment", comment);
                final Response resp = request.exec().getResponse();

                Runnable uiTask = new Runnable() {
                    @Override
                    public void run() {
                        if (resp != null) {
                            tracker.onSuccess(resp);
                        } else {
                            tracker.onError("createPhotoComment error");
                        }
                    }
                };
                mUiHandler.post(uiTask);
            }
        });
    }

    /**
     * Sends a bodyless authenticated GET to the access-log endpoint. Its outcome is passed as
     * "reportAccessLog#" to handleResponse.
     */
    public void reportAccessLog(final GenericTracker tracker) {
        Logger.d(TAG, "reportAccessLog#");

        if (tracker == null) {
            throw new IllegalArgumentException("tracker cannot be null!");
        }

        Executor executor = mExecutor;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String endpoint = Settings.getBaseHost() + "/api/v1/identity/accessLog";
                Request request = new Request(endpoint, "GET");
                request.setHeader("Content-Type", "application/json");
                request.setHeader("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                request.setHeader("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());
                handleResponse(request, tracker, "reportAccessLog#");
            }
        });
    }

    /**
     * Reads personal info with a GET to the same path that postPersonalInfo writes with a POST. No
     * Content-Type is set because there is no body.
     */
    public void getPersonalInfo(final GenericTracker tracker) {
        Logger.d(TAG, "getPersonalInfo# -->");
        Executor executor = mExecutor;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String url = Settings.getBaseHost() + "/api/v1/personal/info";
                Request request = new Request(url, "GET");
                request.setHeader("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                request.setHeader("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());
                handleResponse(request, tracker, "getPersonalInfo");
                Logger.d(TAG, "getPersonalInfo# -->");
            }
        });
    }

    /**
     * Writes personal info. The map becomes the JSON body and is read from params only when the
     * worker runs, as in postMasterApplication.
     */
    public void postPersonalInfo(final GenericTracker tracker, final Map<String, Object> params) {
        Logger.d(TAG, "postPersonalInfo# -->");
        Executor executor = mExecutor;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String url = Settings.getBaseHost() + "/api/v1/personal/info";
                Request request = new Request(url, "POST");
                request.setHeader("Content-Type", "application/json");
                request.setHeader("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                request.setHeader("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());
                request.setParams(params);
                handleResponse(request, tracker, "postPersonalInfo");
                Logger.d(TAG, "postPersonalInfo# -->");
            }
        });
    }

    /**
     * Same pattern as postPersonalInfo against the personal/setting path.
     */
    public void postPersonalSetting(final GenericTracker tracker, final Map<String, Object> params) {
        Logger.d(TAG, "postPersonalSetting# -->");
        Executor executor = mExecutor;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String url = Settings.getBaseHost() + "/api/v1/personal/setting";
                Request request = new Request(url, "POST");
                request.setHeader("Content-Type", "application/json");
                request.setHeader("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                request.setHeader("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());
                request.setParams(params);
                handleResponse(request, tracker, "postPersonalSetting");
                Logger.d(TAG, "postPersonalSetting# -->");
            }
        });
    }

    /**
     * Authenticated counterpart of queryAuthCode: it targets personal/phoneAuthCode rather than
     * identity/phoneAuthCode and adds token and nonce headers, with the phone fields named by the
     * KEY_ constants.
     */
    public void getPhoneAuthCode(final GenericTracker tracker, final String loginId,
                                 final String phoneAuthNum, final String countryCode) {
        Logger.d(TAG, "getPhoneAuthCode# -->");
        Executor executor = mExecutor;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String url = Settings.getBaseHost() + "/api/v1/personal/phoneAuthCode";
                Request request = new Request(url, "POST");
                request.setHeader("Content-Type", "application/json");
                request.setHeader("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                request.setHeader("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());
                request.setParams("loginId", loginId);
                request.setParams(KEY_PHONE, phoneAuthNum);
                request.setParams(KEY_COUNTRY_CODE, countryCode);
                handleResponse(request, tracker, "getPhoneAuthCode");
                Logger.d(TAG, "getPhoneAuthCode# -->");
            }
        });
    }

    /**
     * Submits authCode with the new phone details to the updateMobile endpoint, along with the
     * loginId and the session headers.
     */
    public void postPhoneAuthCode(final GenericTracker tracker, final String loginId,
                                  final String phoneAuthNum,
                                  final String countryCode, final String authCode) {
        Logger.d(TAG, "postPhoneAuthCode# -->");
        Executor executor = mExecutor;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String url = Settings.getBaseHost() + "/api/v1/personal/updateMobile";
                Request request = new Request(url, "POST");
                request.setHeader("Content-Type", "application/json");
                request.setHeader("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                request.setHeader("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());
                request.setParams(KEY_ACTIVATE_CODE, authCode);
                request.setParams("loginId", loginId);
                request.setParams(KEY_PHONE, phoneAuthNum);
                request.setParams("pushToken", AngelLiveServiceHelper.getAuthToken());
                request.setParams(KEY_COUNTRY_CODE, countryCode);
                handleResponse(request, tracker, "postPhoneAuthCode");
                Logger.d(TAG, "postPhoneAuthCode# -->");
            }
        });
    }

    /**
     * The target account goes in the body under "blockUserId", not "loginId".
     */
    public void blockUser(final String loginId, final GenericTracker tracker) {
        Logger.d(TAG, "blockUser# -->");
        Executor executor = mExecutor;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String url = Settings.getBaseHost() + "/api/v1/identity/blockUser";
                Request request = new Request(url, "POST");
                request.setHeader("Content-Type", "application/json");
                request.setHeader("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                request.setHeader("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());
                request.setParams("blockUserId", loginId);
                handleResponse(request, tracker, "blockUser error");
                Logger.d(TAG, "blockUser# -->");
            }
        });
    }

    /**
     * Mirror of blockUser: same body key, unblockUser path.
     */
    public void unblockUser(final String loginId, final GenericTracker tracker) {
        Logger.d(TAG, "getPersonalInfo# -->");
        Executor executor = mExecutor;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String url = Settings.getBaseHost() + "/api/v1/identity/unblockUser";
                Request request = new Request(url, "POST");
                request.setHeader("Content-Type", "application/json");
                request.setHeader("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                request.setHeader("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());
                request.setParams("blockUserId", loginId);
                handleResponse(request, tracker, "getPersonalInfo");
                Logger.d(TAG, "getPersonalInfo# -->");
            }
        });
    }

    /**
     * Both ids become path segments through %s. For example, photoId "p1" and reportId "3" give
     * "/api/v1/photoPost/report/p1/3", and a null id formats as "null".
     */
    public void reportPhoto(final String photoId, final String reportId,
                            final GenericTracker tracker) {
        Logger.d(TAG, "reportPhoto# -->");
        Executor executor = mExecutor;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String url = Settings.getBaseHost() + String.format(
                        "/api/v1/photoPost/report/%s/%s", photoId, reportId);
                Request request = new Request(url, "POST");
                request.setHeader("Content-Type", "application/json");
                request.setHeader("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                request.setHeader("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());
                handleResponse(request, tracker, "reportPhoto error");
                Logger.d(TAG, "reportPhoto# -->");
            }
        });
    }

    /**
     * Like reportPhoto but for a live master. It sends no Content-Type and no body, only the two
     * ids in the path.
     */
    public void reportLiveMaster(final String liveMasterId, final String reportId,
                                 final GenericTracker tracker) {
        Logger.d(TAG, "reportLiveMaster# -->");
        Executor executor = mExecutor;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String url = Settings.getBaseHost()
                        + String.format("/api/v1/identity/report/%s/%s", liveMasterId, reportId);
                Request request = new Request(url, "POST");
                request.setHeader("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                request.setHeader("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());
                handleResponse(request, tracker, "reportLiveMaster error");
                Logger.d(TAG, "reportLiveMaster# -->");
            }
        });
    }


    /**
     * Fetches the live-master report reasons with an authenticated GET and no parameters.
     */
    public void getReportLiveMasterReasons(final GenericTracker tracker) {
        Logger.d(TAG, "getReportLiveMasterReasons# -->");
        Executor executor = mExecutor;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String url = Settings.getBaseHost() + "/api/v1/identity/report/reason";
                Request request = new Request(url, "GET");
                request.setHeader("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                request.setHeader("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());
                handleResponse(request, tracker, "getReportLiveMasterReasons error");
                Logger.d(TAG, "getReportLiveMasterReasons# -->");
            }
        });
    }

    /**
     * Same as getReportLiveMasterReasons but for the photoPost report reason list.
     */
    public void getReportPhotoReasons(final GenericTracker tracker) {
        Logger.d(TAG, "getReportPhotoReasons# -->");
        Executor executor = mExecutor;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String url = Settings.getBaseHost() + "/api/v1/photoPost/report/reason";
                Request request = new Request(url, "GET");
                request.setHeader("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                request.setHeader("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());
                handleResponse(request, tracker, "getReportPhotoReasons error");
                Logger.d(TAG, "getReportPhotoReasons# -->");
            }
        });
    }

    /**
     * Fetches the list kept by blockUser and unblockUser with an authenticated GET.
     */
    public void getBlackkList(final GenericTracker tracker) {
        Logger.d(TAG, "getBlackkList# -->");
        Executor executor = mExecutor;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String url = Settings.getBaseHost() + "/api/v1/identity/blockUserList";
                Request request = new Request(url, "GET");
                request.setHeader("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                request.setHeader("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());

                handleResponse(request, tracker, "getBlackkList error");
                Logger.d(TAG, "getBlackkList# -->");
            }
        });
    }

    /**
     * offsetInMillis is sent twice, as the last path segment and as an "offsetInMillis" header.
     * For example, 28800000 gives ".../personal/revenue/28800000" plus that header, and a negative
     * offset keeps its minus sign in both places.
     */
    public void getRevenueReport(final GenericTracker tracker, final long offsetInMillis) {
        Logger.d(TAG, "getRevenueReport# -->");
        Executor executor = mExecutor;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String url = Settings.getBaseHost() + "/api/v1/personal/revenue/" + offsetInMillis;
                Request request = new Request(url, "GET");
                request.setHeader("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                request.setHeader("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());
                request.setHeader("offsetInMillis", String.valueOf(offsetInMillis));
                handleResponse(request, tracker, "getRevenueReport");
                Logger.d(TAG, "getRevenueReport# -->");
            }
        });
    }

    /**
     * Unlike getRevenueReport, the offset is not a parameter. TimeZoneUtil supplies it on the
     * worker thread when the task runs, and it goes in the JSON body.
     */
    public void getRevenueMonthReport(final GenericTracker tracker) {
        Logger.d(TAG, "getRevenueMonthReport# -->");
        Executor executor = mExecutor;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String url = Settings.getBaseHost() + "/api/v1/personal/revenueMonth";
                Request request = new Request(url, "POST");
                request.setHeader("Content-Type", "application/json");
                request.setHeader("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                request.setHeader("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());
                request.setParams("offsetInMillis", TimeZoneUtil.getTimeZoneOffset());
                handleResponse(request, tracker, "getRevenueMonthReport");
                Logger.d(TAG, "getRevenueMonthReport# -->");
            }
        });
    }

    /**
     * The request path always ends in "/10000/0", whatever size and page are passed.
     */
    public void getRevenueRecords(final GenericTracker tracker, final int size, final int page) {
        Logger.d(TAG, "getRevenueRecords# -->");
        Executor executor = mExecutor;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String url = Settings.getBaseHost() + "/api/v1/personal/shareRevenue/10000/0";
                Request request = new Request(url, "GET");
                request.setHeader("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                request.setHeader("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());
                handleResponse(request, tracker, "getRevenueRecords");
                Logger.d(TAG, "getRevenueRecords# -->");
            }
        });
    }


    /**
     * Fetches current revenue with an authenticated GET and no parameters.
     */
    public void getRevenueCurrent(final GenericTracker tracker) {
        Logger.d(TAG, "getRevenueCurrent# -->");
        Executor executor = mExecutor;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String url = Settings.getBaseHost() + "/api/v1/personal/revenueCurrent";
                Request request = new Request(url, "GET");
                request.setHeader("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                request.setHeader("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());
                handleResponse(request, tracker, "getRevenueCurrent");
                Logger.d(TAG, "getRevenueCurrent# -->");
            }
        });
    }


    /**
     * Selects which analysis endpoint getAnalysisReport calls. Only Data carries the time-zone
     * offset.
     */
    public enum AnalysisType {
        Data,
        Post,
        Live,
    }

    /**
     * Builds a GET whose URL depends on type, then reports through handleResponse. type must be
     * non-null: a switch on a null enum throws NullPointerException on the worker, and no callback
     * is ever posted.
     */
    public void getAnalysisReport(final GenericTracker tracker, final AnalysisType type,
                                  final long offsetInMillis, final int size, final int page) {
        Logger.d(TAG, "getAnalysisReport# -->");

        Executor executor = mExecutor;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String url;

                // Data puts the offset in the path, Post uses a bare path, and Live uses a fixed
                // "/10000/0" suffix.
                switch (type) {
                    case Data:
                        url = Settings.getBaseHost() + "/api/v1/personal/dataAnalysis/" + offsetInMillis;
                        break;
                    case Post:
                        url = Settings.getBaseHost() + "/api/v1/personal/analysisPost";
                        break;
                    case Live:
                        url = Settings.getBaseHost() + "/api/v1/personal/analysisLive/10000/0";
                        break;
                    // Only reachable if a constant is added without a case. The task then ends
                    // silently and the tracker is never called, so any new constant needs its own
                    // case.
                    default:
                        return;
                }
                Request request = new Request(url, "GET");
                request.setHeader("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                request.setHeader("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());
                // Matches the path choice above. For example, Data with offset 3600000 gives
                // ".../dataAnalysis/3600000" plus an "offsetInMillis: 3600000" header, while Post
                // and Live send neither.
                if (type == AnalysisType.Data) {
                    request.setHeader("offsetInMillis", String.valueOf(offsetInMillis));
                }

                handleResponse(request, tracker, "getAnalysisReport");
                Logger.d(TAG, "getAnalysisReport# -->");
            }
        });
    }


    /**
     * Chooses which gift list getGiftList fetches: grouped by day, summed, or every entry.
     */
    public enum GiftListGroup {
        Day,
        Sum,
        All,
    }

    /**
     * Same switch-then-GET structure as getAnalysisReport. group must be non-null for the same
     * reason, and each path ends in the fixed "/10000/0".
     */
    public void getGiftList(final GenericTracker tracker, final GiftListGroup group,
                            final int size, final int page) {
        Logger.d(TAG, "getGiftList# -->");

        Executor executor = mExecutor;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String url;
                switch (group) {
                    case Day:
                        url = Settings.getBaseHost() + "/api/v1/personal/giftListByDay/10000/0";
                        break;
                    case Sum:
                        url = Settings.getBaseHost() + "/api/v1/personal/giftListSum/10000/0";
                        break;
                    case All:
                        url = Settings.getBaseHost() + "/api/v1/personal/giftList/10000/0";
                        break;
                    // As in getAnalysisReport, an unhandled constant would end the task without
                    // any callback.
                    default:
                        return;
                }
                Request request = new Request(url, "GET");
                request.setHeader("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                request.setHeader("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());

                handleResponse(request, tracker, "getGiftList");
                Logger.d(TAG, "getGiftList# -->");
            }
        });
    }


    /**
     * Sends the current password under KEY_PWD ("password") and the new one under "newPassword",
     * with session headers.
     */
    public void changePassword(final String pwd, final String newPwd, final GenericTracker tracker) {
        Logger.d(TAG, "changePassword# -->");

        Executor executor = mExecutor;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // String.format with no arguments and no % in the pattern returns the pattern
                // unchanged.
                String url = Settings.getBaseHost()
                        + String.format("/api/v1/personal/updatePassword");
                Request request = new Request(url, "POST");
                request.setHeader("Content-Type", "application/json");
                request.setHeader("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                request.setHeader("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());

                request.setParams(KEY_PWD, pwd);
                request.setParams("newPassword", newPwd);

                handleResponse(request, tracker, "changePassword");
                Logger.d(TAG, "changePassword# -->");
            }
        });
    }

    /**
     * GETs the usage list with the fixed "/10000/0" path suffix.
     */
    public void getUsageRecords(final GenericTracker tracker, final int size, final int page) {
        Logger.d(TAG, "getUsageRecords# -->");

        Executor executor = mExecutor;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String url = Settings.getBaseHost() + "/api/v1/personal/usage/10000/0";
                Request request = new Request(url, "GET");
                request.setHeader("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                request.setHeader("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());

                handleResponse(request, tracker, "getUsageRecords");
                Logger.d(TAG, "getUsageRecords# -->");
            }
        });
    }

    /**
     * GETs the transaction list with the same fixed suffix as getUsageRecords.
     */
    public void getTransactionRecords(final GenericTracker tracker, final int size,
                                      final int page) {
        Logger.d(TAG, "getTransactionRecords# -->");

        Executor executor = mExecutor;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String url = Settings.getBaseHost() + "/api/v1/personal/transaction/10000/0";
                Request request = new Request(url, "GET");
                request.setHeader("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                request.setHeader("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());

                handleResponse(request, tracker, "getTransactionRecords");
                Logger.d(TAG, "getTransactionRecords# -->");
            }
        });
    }

    /**
     * Asks for details of several users at once. The list goes in the JSON body under the literal
     * "userIds", and how a List is serialized is up to Request.
     */
    public void getUsersInfo(final List<String> uuids, final GenericTracker tracker) {
        Logger.d(TAG, "getUsersInfo");

        if (tracker == null) {
            throw new IllegalArgumentException("tracker cannot be null!");
        }

        Executor executor = mExecutor;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The format call has no arguments, so the result is the plain path.
                String url = Settings.getBaseHost() + String.format("/api/v1/identity/usersInfo");
                Request request = new Request(url, "POST");
                request.setHeader("Content-Type", "application/json");
                request.setHeader("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                request.setHeader("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());
                request.setParams("userIds", uuids);

                handleResponse(request, tracker, "getUsersInfo");
            }
        });
    }

    /**
     * Same JSON-body pattern as postPersonalSetting, against the notifySetting path.
     */
    public void postNotifySetting(final GenericTracker tracker, final Map<String, Object> params) {
        Logger.d(TAG, "postNotifySetting# -->");
        Executor executor = mExecutor;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String url = Settings.getBaseHost() + "/api/v1/personal/notifySetting";
                Request request = new Request(url, "POST");
                request.setHeader("Content-Type", "application/json");
                request.setHeader("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                request.setHeader("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());
                request.setParams(params);
                handleResponse(request, tracker, "postNotifySetting");
                Logger.d(TAG, "postNotifySetting# -->");
            }
        });
    }


    /**
     * Registers a push token for the account identified by the session headers. Because those
     * headers are read when the worker runs, the helper's token at that moment decides which
     * account receives it.
     */
    public void sendFCMToken(final GenericTracker tracker, final String pushToken) {
        Logger.d(TAG, "sendFCMToken# <--");

        Executor executor = mExecutor;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String url = Settings.getBaseHost() + String.format("/api/v1/identity/updateFCMToken");
                Request request = new Request(url, "POST");
                request.setHeader("Content-Type", "application/json");
                request.setHeader("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                request.setHeader("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());
                request.setParams(KEY_TOKEN, pushToken);

                handleResponse(request, tracker, "sendFCMToken");
                Logger.d(TAG, "sendFCMToken# -->");
            }
        });
    }

    /**
     * Sends a purchase for server-side verification. The four Bill fields are read on the worker
     * when the task runs, so bill must be non-null and its values at that moment are what gets
     * sent.
     */
    public void sendBill(final GenericTracker tracker, final Bill bill) {
        Logger.d(TAG, "sendBill# <--");
        Executor executor = mExecutor;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String url = Settings.getBaseHost() + "/api/v1/transaction/android/verify";
                Request request = new Request(url, "POST");
                request.setHeader("Content-Type", "application/json");
                request.setHeader("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                request.setHeader("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());

                request.setParams("orderId", bill.orderId);
                request.setParams("packageName", bill.packageName);
                request.setParams("productId", bill.productId);
                request.setParams("purchaseToken", bill.purchaseToken);

                handleResponse(request, tracker, "sendBill");
                Logger.d(TAG, "sendBill# -->");
            }
        });
    }

    /**
     * Fetches the enabled product list, with a fixed "PRODUCTION" final path segment.
     */
    public void getProductionList(final GenericTracker tracker) {
        Logger.d(TAG, "getProductionList# <--");
        Executor executor = mExecutor;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String url = Settings.getBaseHost()
                        + "/api/v1/productInfo/android/enableList/PRODUCTION";
                Request request = new Request(url, "GET");
                request.setHeader("Content-Type", "application/json");
                request.setHeader("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                request.setHeader("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());
                handleResponse(request, tracker, "getProductionList");

                Logger.d(TAG, "getProductionList# -->");
            }
        });
    }
    /**
     * Fetches the second enabled-product list. Its path has no trailing segment after enableList,
     * unlike getProductionList.
     */
    public void getProductionPepayList(final GenericTracker tracker) {
        Logger.d(TAG, "getProductionPepayList# <--");
        Executor executor = mExecutor;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String url = Settings.getBaseHost()
                        + "/api/v1/productInfo/pepay/enableList";
                Request request = new Request(url, "GET");
                request.setHeader("Content-Type", "application/json");
                request.setHeader("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                request.setHeader("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());
                handleResponse(request, tracker, "getProductionPepayList");

                Logger.d(TAG, "getProductionPepayList# -->");
            }
        });
    }

    /**
     * Returns a task already handed to the shared executor. get() blocks until the request finishes,
     * so it should not be called on the main thread. An exception thrown inside call() surfaces
     * from get() as an ExecutionException, and a null response comes back as null.
     */
    public FutureTask<Response> getVersionInfo() {
        Logger.d(TAG, "getVersionInfo# <--");
        // A FutureTask runs its Callable at most once and keeps the result, so repeated get()
        // calls return the same Response without another request.
        FutureTask<Response> futureTask = new FutureTask<>(new Callable<Response>() {
            @Override
            public Response call() throws Exception {
                // This is an absolute URL, not under Settings.getBaseHost() (only the server
                // setting moves it), and it is sent without auth headers.
                String url = Settings.onServer("http://app-updates.example/download/and_version.txt");
                Request request = new Request(url, "GET");
                // May be null. get() then returns null rather than throwing, while an exception
                // from exec() becomes the ExecutionException.
                Response resp = request.exec().getResponse();

                Logger.d(TAG, "getVersionInfo# -->");
                return resp;
            }
        });
        Executor executor = mExecutor;
        // The task is queued before it is returned, so the caller may receive it already running
        // or finished.
        executor.execute(futureTask);
        return futureTask;
    }

    /**
     * Not loaded until get() first refers to it, which delays creating the handler and executor
     * until then.
     */
    private static class SingletonHolder {
        /**
         * Creating this instance also creates mUiHandler and the cached pool. This happens once
         * per class loader, during holder initialization.
         */
        private static final UserManagerImpl INSTANCE = new UserManagerImpl();
    }
}

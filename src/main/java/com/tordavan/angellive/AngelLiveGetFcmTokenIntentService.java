/*
 * Fetches the device's Firebase Cloud Messaging token, saves it in Settings and posts it to the
 * server through UserManagerImpl. startService sends no extras. onHandleIntent only starts the
 * asynchronous token request and returns, so the save and the upload happen later, in the
 * completion listener.
 */
package com.tordavan.angellive;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.tordavan.angellive.http.Response;
import com.tordavan.angellive.impl.UserManagerImpl;
import com.tordavan.angellive.tracker.GenericTracker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Started after a login. Asks for this device's push token, keeps it in Settings and sends it to
 * the server for the logged-in user.
 */
public class AngelLiveGetFcmTokenIntentService extends IntentService {
    private static final String TAG = AngelLiveGetFcmTokenIntentService.class.getSimpleName();

    public AngelLiveGetFcmTokenIntentService() {
        // The name is given to the service's worker thread.
        super(TAG);
    }

    public static void startService(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, AngelLiveGetFcmTokenIntentService.class);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The listener runs on the main thread once the token is there.
        final Context context = getApplicationContext();
        // getToken returns a Task at once; the code below runs only when that task completes.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (!task.isSuccessful()) {
                    Logger.e(TAG, "getToken failed", task.getException());
                    return;
                }
                String token = task.getResult();
                Logger.d(TAG, "FCM token:" + token);
                // The token is saved before the upload, so it is kept even when sending fails.
                Settings.setFCMToken(context, token);
                // Both outcomes are only logged, and a failed send is not retried.
                UserManagerImpl.get().sendFCMToken(new GenericTracker() {
                    @Override
                    public void onSuccess(Response response) {
                        Logger.d(TAG, "sendFCMToken:" + response);
                    }

                    @Override
                    public void onError(String error) {
                        Logger.d(TAG, "" + error);
                    }
                }, token);
            }
        });
    }
}

package com.tordavan.angellive;

import android.app.Application;

import com.facebook.FacebookSdk;
import com.tordavan.angellive.utils.HttpClient;

/**
 * Runs the start-up calls the screens rely on before any of them opens: the logger, the saved
 * token and nonce, the HTTP client and the Facebook SDK (LoginManager is used on logout).
 */
public class AngelLiveApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.setContext(this);
        Logger.setDebuggable(Settings.sIsDebug);
        AngelLiveServiceHelper.init(this);
        HttpClient.init(this, null);
        FacebookSdk.sdkInitialize(this);
    }
}

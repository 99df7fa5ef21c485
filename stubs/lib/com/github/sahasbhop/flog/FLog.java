// Stand-in for com.github.sahasbhop.flog.FLog (the APNG view library's log helper, not served here): formats
// the message and writes it to the Android log. Only the members the app calls.
package com.github.sahasbhop.flog;

import android.util.Log;

public class FLog {

    private static final String TAG = "FLog";

    public static void v(String format, Object... args) {
        Log.v(TAG, String.format(format, args));
    }
}

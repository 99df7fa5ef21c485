/*
 * Returns true when the device runs API level 11 (Honeycomb) or later.
 */
package com.tordavan.angellive.feeds.util;

import android.os.Build;

public class Utils {

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
}

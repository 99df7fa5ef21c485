// Stand-in for com.google.firebase.dynamiclinks.ShortDynamicLink (Firebase Dynamic Links, not served here):
// the result of DynamicLink.Builder.buildShortDynamicLink. Only the members the app calls.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public interface ShortDynamicLink {

    Uri getShortLink();

    /**
     * Path length asked for the short link.
     */
    @interface Suffix {
        int SHORT = 2;
    }
}

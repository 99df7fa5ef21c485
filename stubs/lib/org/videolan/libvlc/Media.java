// Stand-in for org.videolan.libvlc.Media (libVLC 3.1.x; its native code cannot load here): the location a
// MediaPlayer plays. Only the members the app calls.
package org.videolan.libvlc;

import android.net.Uri;

public class Media {

    private final Uri mUri;
    private boolean mHWDecoderEnabled;
    private boolean mHWDecoderForced;

    public Media(LibVLC libVLC, Uri uri) {
        mUri = uri;
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
        mHWDecoderEnabled = enabled;
        mHWDecoderForced = force;
    }

    /**
     * Nothing native was allocated; a player that was given this media keeps playing it.
     */
    public void release() {
    }
}

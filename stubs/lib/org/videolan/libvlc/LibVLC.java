// Stand-in for org.videolan.libvlc.LibVLC (libVLC 3.1.x; its native code cannot load here): the library
// instance players are made from. It keeps the options it was given. Only the members the app calls.
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;

public class LibVLC {

    private final ArrayList<String> mOptions;
    private boolean mReleased;

    public LibVLC(Context context, ArrayList<String> options) {
        mOptions = options;
    }

    /**
     * Nothing native was allocated; the instance is only marked released.
     */
    public void release() {
        mReleased = true;
    }
}

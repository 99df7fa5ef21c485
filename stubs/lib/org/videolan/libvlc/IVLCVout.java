// Stand-in for org.videolan.libvlc.IVLCVout (libVLC 3.1.x; its native code cannot load here): the video
// output of a MediaPlayer, bound to the views the video would be drawn on. Only the members the app calls.
package org.videolan.libvlc;

import android.view.SurfaceView;
import android.view.TextureView;

public interface IVLCVout {

    interface OnNewVideoLayoutListener {
        void onNewVideoLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight,
                              int sarNum, int sarDen);
    }

    interface Callback {
        void onSurfacesCreated(IVLCVout vlcVout);

        void onSurfacesDestroyed(IVLCVout vlcVout);
    }

    void setVideoView(SurfaceView videoSurfaceView);

    void setVideoView(TextureView videoTextureView);

    void setSubtitlesView(SurfaceView subtitlesSurfaceView);

    void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener);

    void detachViews();

    void addCallback(Callback callback);

    void removeCallback(Callback callback);
}

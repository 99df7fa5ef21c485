// Stand-in for org.videolan.libvlc.MediaPlayer (libVLC 3.1.x; its native code cannot load here and would end
// the JVM): plays nothing, but reports to its EventListener on the main looper what a player reports for a
// stream that opens: play() gives Opening, Buffering, Playing, then Vout once views are attached;
// stop() gives Stopped. Its IVLCVout tells its callbacks when the views are attached and detached. Only the
// members the app calls.
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MediaPlayer {

    public static class Event {
        public static final int Opening = 1;
        public static final int Buffering = 2;
        public static final int Playing = 3;
        public static final int Paused = 4;
        public static final int Stopped = 5;
        public static final int EndReached = 6;
        public static final int EncounteredError = 7;
        public static final int Vout = 8;

        public final int type;

        Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final VLCVout mVout = new VLCVout();
    private EventListener mEventListener;
    private Media mMedia;
    // Set by play, cleared by stop; mPlaying follows the Playing event.
    private boolean mStarted;
    private boolean mPlaying;

    public MediaPlayer(LibVLC libVLC) {
    }

    public void setEventListener(EventListener listener) {
        mEventListener = listener;
    }

    public IVLCVout getVLCVout() {
        return mVout;
    }

    public void setMedia(Media media) {
        mMedia = media;
    }

    public void play() {
        if (mMedia == null || mStarted)
            return;
        mStarted = true;
        post(Event.Opening);
        post(Event.Buffering);
        post(Event.Playing);
        if (mVout.mAttached)
            post(Event.Vout);
    }

    /**
     * Events of the play not delivered yet are dropped; Stopped follows only a started play.
     */
    public void stop() {
        if (!mStarted)
            return;
        mStarted = false;
        mHandler.removeCallbacksAndMessages(null);
        post(Event.Stopped);
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    /**
     * Nothing native was allocated; events not delivered yet are dropped and the listener is let go.
     */
    public void release() {
        mStarted = false;
        mPlaying = false;
        mHandler.removeCallbacksAndMessages(null);
        mEventListener = null;
        mMedia = null;
    }

    private void post(final int type) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (type == Event.Playing)
                    mPlaying = true;
                else if (type == Event.Stopped)
                    mPlaying = false;
                if (mEventListener != null)
                    mEventListener.onEvent(new Event(type));
            }
        });
    }

    private class VLCVout implements IVLCVout {
        private final Handler mVoutHandler = new Handler(Looper.getMainLooper());
        private final List<Callback> mCallbacks = new ArrayList<>();
        private View mVideoView;
        private SurfaceView mSubtitlesView;
        private OnNewVideoLayoutListener mOnNewVideoLayoutListener;
        private boolean mAttached;

        @Override
        public void setVideoView(SurfaceView videoSurfaceView) {
            mVideoView = videoSurfaceView;
        }

        @Override
        public void setVideoView(TextureView videoTextureView) {
            mVideoView = videoTextureView;
        }

        @Override
        public void setSubtitlesView(SurfaceView subtitlesSurfaceView) {
            mSubtitlesView = subtitlesSurfaceView;
        }

        @Override
        public void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener) {
            mOnNewVideoLayoutListener = onNewVideoLayoutListener;
            mAttached = true;
            // No frame is ever decoded, so the video size never becomes known and no new layout
            // is reported.
            mVoutHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!mAttached)
                        return;
                    for (Callback callback : new ArrayList<>(mCallbacks))
                        callback.onSurfacesCreated(VLCVout.this);
                }
            });
        }

        @Override
        public void detachViews() {
            if (!mAttached)
                return;
            mAttached = false;
            mOnNewVideoLayoutListener = null;
            for (Callback callback : new ArrayList<>(mCallbacks))
                callback.onSurfacesDestroyed(this);
        }

        @Override
        public void addCallback(Callback callback) {
            if (!mCallbacks.contains(callback))
                mCallbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            mCallbacks.remove(callback);
        }
    }
}

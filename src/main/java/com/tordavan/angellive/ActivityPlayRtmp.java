/*
 * Plays one rtmp stream full screen with LibVLC. The url arrives as an intent extra, is read once
 * in onCreate and kept in mRtmpUrl. Each onStart builds a LibVLC instance and a MediaPlayer bound
 * to the surface view, then starts the url. Each onStop tears both down, so returning to the
 * screen opens the stream again from the start. A null mLibVLC is the shared sign that no player
 * exists, and both playing and releasing check it first.
 */
package com.tordavan.angellive;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

import java.util.ArrayList;

/**
 * Full-screen player for an event banner's rtmp:// link. Plays it with LibVLC like the live show
 * screen: the player is built when the screen starts and released when it stops.
 */
public class ActivityPlayRtmp extends AppCompatActivity implements
        IVLCVout.OnNewVideoLayoutListener,
        MediaPlayer.EventListener {

    private static final String TAG = "ActivityPlayRtmp";
    /**
     * Extra key under which startActivity puts the url and onCreate reads it back.
     */
    private static final String RTMP_URL = "RTMP_URL";

    private SurfaceView mVideoSurface = null;
    private LibVLC mLibVLC = null;
    private MediaPlayer mMediaPlayer = null;
    private String mRtmpUrl;

    /**
     * The url is stored as given; it is parsed only later, in startPlayMedia.
     */
    public static void startActivity(Context context, String url) {
        Intent intent = new Intent(context, ActivityPlayRtmp.class);
        intent.putExtra(RTMP_URL, url);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The full-screen flag hides the status bar; it is set before the layout is inflated.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_play_rtmp);

        mRtmpUrl = getIntent().getStringExtra(RTMP_URL);
        mVideoSurface = findViewById(R.id.surface);
        findViewById(R.id.close_live_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player must exist before startPlayMedia, which returns at once if creation failed.
        createPlayer();
        startPlayMedia(mRtmpUrl);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The player is released on every stop, so a screen in the background keeps no LibVLC
        // instance or open stream.
        releasePlayer();
    }

    /**
     * A failure is reported by toast and leaves mLibVLC null, so nothing is played or released.
     */
    private void createPlayer() {
        try {
            ArrayList<String> options = new ArrayList<>();

            // LibVLC reads these options once, in the constructor below.
            options.add("--avcodec-hw=any");
            options.add("--ffmpeg-hw");
            options.add("--no-avcodec-hurry-up");
            options.add("--aout=opensles");
            // 2000 ms of network buffering before playback.
            options.add("--network-caching=2000");
            options.add("--audio-time-stretch");
            options.add("--drop-late-frames");
            options.add("--no-overlay");
            options.add("--postproc-q=6");
            options.add("--no-stats");
            options.add("--quiet-synchro");
            options.add("--quiet");

            mLibVLC = new LibVLC(this, options);
            mMediaPlayer = new MediaPlayer(mLibVLC);
            mMediaPlayer.setEventListener(this);

            // Video goes to the layout's surface view, and attachViews also registers this
            // activity for video layout callbacks.
            final IVLCVout vout = mMediaPlayer.getVLCVout();
            vout.setVideoView(mVideoSurface);
            vout.attachViews(this);
        } catch (Exception e) {
            e.printStackTrace();
            mLibVLC = null;
            Logger.e(TAG, "create player fail! " + e.getMessage());
            Logger.toast(this, getString(R.string.error_in_starting_stream));
        }
    }

    private void releasePlayer() {
        if (mLibVLC == null)
            return;

        // The player is stopped and its views detached before it is released, and LibVLC is
        // released last because the player was built on it.
        mMediaPlayer.stop();
        mMediaPlayer.getVLCVout().detachViews();
        mMediaPlayer.release();
        mMediaPlayer = null;
        mLibVLC.release();
        mLibVLC = null;
    }

    private void startPlayMedia(String rtmpUrl) {
        if (mLibVLC == null)
            return;

        Logger.d(TAG, "rtmpUrl : " + rtmpUrl);
        Media m = new Media(mLibVLC, Uri.parse(rtmpUrl));
        // Turns hardware decoding on for this media and forces it.
        m.setHWDecoderEnabled(true, true);
        mMediaPlayer.setMedia(m);
        // The player keeps its own reference to the media, so the local one is released right
        // after setMedia.
        m.release();
        mMediaPlayer.play();
    }

    @Override
    public void onEvent(MediaPlayer.Event event) {
        // Only the start of playback and errors are handled, and every other player event is
        // ignored. An error only shows a toast: the screen stays open and nothing retries.
        switch (event.type) {
            case MediaPlayer.Event.Playing:
                Logger.d(TAG, "MediaPlayerPlaying");
                break;
            case MediaPlayer.Event.EncounteredError:
                Logger.e(TAG, "MediaPlayerEncounteredError");
                Logger.toast(this, getString(R.string.error_in_starting_stream));
                break;
        }
    }

    /**
     * Layout changes are ignored; the surface keeps its layout size.
     */
    @Override
    public void onNewVideoLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
    }
}

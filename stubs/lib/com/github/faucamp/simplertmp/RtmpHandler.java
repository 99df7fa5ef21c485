// Stand-in for com.github.faucamp.simplertmp.RtmpHandler (SimpleRTMP, part of the yasea publisher, not
// served here; no streaming server is reachable): passes the publisher's connection state to its listener on
// the main looper. Only the members the app and the SrsPublisher stand-in use.
package com.github.faucamp.simplertmp;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.SocketException;

public class RtmpHandler {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final RtmpListener mListener;

    public RtmpHandler(RtmpListener listener) {
        mListener = listener;
    }

    public void notifyRtmpConnecting(final String msg) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onRtmpConnecting(msg);
            }
        });
    }

    public void notifyRtmpConnected(final String msg) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onRtmpConnected(msg);
            }
        });
    }

    public void notifyRtmpStopped() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onRtmpStopped();
            }
        });
    }

    public interface RtmpListener {

        void onRtmpConnecting(String msg);

        void onRtmpConnected(String msg);

        void onRtmpVideoStreaming();

        void onRtmpAudioStreaming();

        void onRtmpStopped();

        void onRtmpDisconnected();

        void onRtmpVideoFpsChanged(double fps);

        void onRtmpVideoBitrateChanged(double bitrate);

        void onRtmpAudioBitrateChanged(double bitrate);

        void onRtmpSocketException(SocketException e);

        void onRtmpIOException(IOException e);

        void onRtmpIllegalArgumentException(IllegalArgumentException e);

        void onRtmpIllegalStateException(IllegalStateException e);
    }
}

/*
 * Moves socket status changes and received events from background threads onto the thread whose
 * Looper was current when the handler was built. It does this by posting messages with what-codes,
 * which handleMessage turns into SocketListener calls. The listener is held weakly, so the handler
 * does not keep it alive, and messages that arrive after it has been collected are dropped.
 * SocketCallback is a separate interface for code that sends actions or plain messages.
 */
package com.tordavan.angellive.socket;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class SocketHandler extends Handler {

    /**
     * Each what-code maps to one listener method in handleMessage, so a new code needs a matching
     * case there.
     */
    private static final int MSG_CONNECTING = 0;
    private static final int MSG_CONNECTED = 1;
    private static final int MSG_DISCONNECTED = 2;
    private static final int MSG_RX_EVENT = 3;
    private static final int MSG_CONNECT_FAIL = 4;

    private WeakReference<SocketListener> mWeakListener;

    public SocketHandler(SocketListener listener){
        mWeakListener = new WeakReference<>(listener);
    }

    public void notifyConnecting(){
        obtainMessage(MSG_CONNECTING).sendToTarget();
    }

    public void notifyConnected(){
        obtainMessage(MSG_CONNECTED).sendToTarget();
    }

    public void notifyDisconnected(){
        obtainMessage(MSG_DISCONNECTED).sendToTarget();
    }

    public void notifyConnectFail(){
        obtainMessage(MSG_CONNECT_FAIL).sendToTarget();
    }

    /**
     * The event rides in Message.obj and is cast back to Event in handleMessage.
     */
    public void notifyRxEvent(Event event){
        obtainMessage(MSG_RX_EVENT, event).sendToTarget();
    }

    @Override
    public void handleMessage(Message message) {
        SocketListener listener = mWeakListener.get();
        if(listener == null)
            return;

        switch (message.what){
            case MSG_CONNECTING:
                listener.onSocketConnecting();
                break;

            case MSG_CONNECTED:
                listener.onSocketConnected();
                break;

            case MSG_DISCONNECTED:
                listener.onSocketDisconnected();
                break;

            case MSG_RX_EVENT:
                listener.onRxEvent((Event) message.obj);
                break;

            case MSG_CONNECT_FAIL:
                listener.onSocketConnectFail();
                break;
        }
    }

    public interface SocketListener{
        void onSocketConnecting();
        void onSocketConnected();
        void onSocketDisconnected();
        void onSocketConnectFail();
        void onRxEvent(Event event);
    }

    public interface SocketCallback {
        void onSendSocketAction(Action action);
        void onMessage(String content);
    }
}

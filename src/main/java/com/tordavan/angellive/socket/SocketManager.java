/*
 * Owns one TCP connection carrying newline-delimited JSON. connect opens the socket on a
 * background thread, then starts a receive thread that parses each line into an Event and a
 * single-thread executor that writes serialized Actions in submission order. Status changes and
 * received events are reported through the SocketHandler, which delivers them on its own thread.
 * Callers can reach close, and so can the receive thread when the peer ends the stream or sends a
 * line that does not parse. Each send helper builds one Action with a fixed request id and passes
 * it to sendAction.
 */
package com.tordavan.angellive.socket;

import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.tordavan.angellive.Logger;
import com.tordavan.angellive.Settings;
import com.tordavan.angellive.utils.Utils;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static com.tordavan.angellive.socket.SocketConstants.*;

public class SocketManager {

    public final static String KEY_SOCKET_IP = "socketIp";
    public final static String KEY_SOCKET_PORT = "socketPort";

    private final static String TAG = "SocketManager";

    SocketHandler mHandler;
    Socket mSocket;
    Thread mRxMessageThread;
    BufferedInputStream mInputStream;
    BufferedOutputStream mOutputStream;
    BufferedWriter mWriter;
    ExecutorService mTxExecutor;

    public SocketManager(@NonNull SocketHandler handler){
        mHandler = handler;
    }

    public void connect(){
        connect(Settings.getSocketAddress());
    }

    /**
     * A null address returns without any listener notification, so callers see neither connecting
     * nor failure.
     */
    public void connect(SocketAddress socketAddress){
        if(socketAddress == null)
            return;

        // Assigned before the worker starts, so close can find and shut a socket that is still
        // connecting.
        mSocket = new Socket();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.d(TAG, "socket connecting, " + socketAddress);
                    mHandler.notifyConnecting();
                    // Blocks for at most 3000 ms; a timeout or refusal lands in the catch, which
                    // reports connect failure and skips starting the threads.
                    mSocket.connect(socketAddress, 3000);
                    mInputStream = new BufferedInputStream(mSocket.getInputStream());
                    mOutputStream = new BufferedOutputStream(mSocket.getOutputStream());
                    // Every outgoing action is written through this writer, which uses
                    // OutputStreamWriter's default charset.
                    mWriter = new BufferedWriter(new OutputStreamWriter(mOutputStream));

                } catch (IOException e) {
                    e.printStackTrace();
                    mHandler.notifyConnectFail();
                    return;
                }

                // start receiving message
                mRxMessageThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Logger.d(TAG, "starting main rx handler loop");
                        try {
                            // Returns after end of stream or a line that fails to parse, having
                            // already called close itself; an IOException from reading triggers
                            // close here instead.
                            handleRxMessageLoop();
                        } catch (IOException e) {
                            e.printStackTrace();
                            close();
                        }
                    }
                });
                mRxMessageThread.start();

                // start sending message loop
                mTxExecutor = Executors.newSingleThreadExecutor();

                Logger.d(TAG, "socket connected");
                // The executor is created just before this line, after the receive thread has
                // started, and sendAction drops actions until it exists; connected is reported
                // once both are in place.
                mHandler.notifyConnected();
            }
        }).start();
    }

    public void close(){
        Socket socket;
        // Taking and clearing mSocket under the lock lets only the first of several concurrent
        // close calls do the teardown; later calls find null and return.
        synchronized (this) {
            socket = mSocket;
            mSocket = null;
        }
        if(socket == null)
            return;
        try {
            try{
                // Once input is shut down, reads on the socket return end of stream, so the
                // receive loop's next readLine yields null and the loop ends.
                socket.shutdownInput();
                socket.shutdownOutput();
            } catch(IOException e){
                e.printStackTrace();
            }

            if(mRxMessageThread != null){
                mRxMessageThread.interrupt();
                try {
                    mRxMessageThread.join();
                } catch (InterruptedException e) {
                    mRxMessageThread.interrupt();
                }

                mRxMessageThread = null;
            }

            if(mTxExecutor != null){
                // shutdown lets writes that are already queued run but rejects new ones, and
                // sendAction catches that rejection.
                mTxExecutor.shutdown();
                mTxExecutor = null;
            }

            if(mWriter != null){
                mWriter.close();
                mWriter = null;
            }

            socket.close();

            Logger.d(TAG, "socket closed");
            mHandler.notifyDisconnected();
            mSocket = null;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleRxMessageLoop() throws IOException {
        String content = null;
        BufferedReader reader = new BufferedReader(new InputStreamReader(mInputStream));

        // Each pass handles one line: an empty line is skipped and reading continues, while null
        // means the peer closed the stream.
        while(!Thread.interrupted()){
            content = reader.readLine();
            Logger.d(TAG, "rx = " + content);

            if(!TextUtils.isEmpty(content)) {
                try {
                    // A new Gson is built for each line. For example, the line
                    // {"event":"RESPONSE","data":{"roomId":5}} gives an Event whose getEvent() is
                    // RESPONSE; by Gson's defaults, numbers inside an Object-typed map such as
                    // data arrive as Double, so that 5 arrives as 5.0.
                    Event event = new Gson().fromJson(content, Event.class);
                    mHandler.notifyRxEvent(event);
                } catch (Exception e) {
                    e.printStackTrace();
                    // A line that does not parse as an Event is treated like end of stream, so it
                    // closes the connection.
                    content = null;
                }
            }

            if(content == null) {
                Logger.d(TAG, "Closed by remote host");
                close();
                break;
            }
        }

        reader.close();
    }

    public void sendAction(Action action){
        if(mTxExecutor == null || action == null || mWriter == null) {
            Logger.d(TAG, "sendAction failed");
            return;
        }

        // Serialized on the caller's thread, so changes made to the Action after this call do not
        // affect what is sent.
        final String actString = new Gson().toJson(action);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.d(TAG, "tx = " + actString);

                    // One JSON action per line, flushed at once, matching the newline framing the
                    // receive loop reads with.
                    mWriter.write(actString);
                    mWriter.newLine();
                    mWriter.flush();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // Checked again because close may clear the executor after the first check; calling
        // execute after shutdown throws RejectedExecutionException, which is caught below.
        if(mTxExecutor != null){
            try {
                mTxExecutor.execute(runnable);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This helper, like the others below, sets the action name, fills the data map and uses the
     * name's hashCode as request id, so repeated requests of one type share one id.
     */
    public void sendLiveShowGift(String giveUserid, String targetUserId, String giftId, int count){
        Action action = new Action();
        action.setAction(ACTION_LIVE_SHOW_GIFT);
        action.putData(KEY_GIVE_USER_ID, giveUserid);
        action.putData(KEY_TARGET_USER_ID, targetUserId);
        action.putData(KEY_GIFT_ID, giftId);
        action.putData(KEY_SEND_GIFT_COUNT, count);
        action.setRequestId(ACTION_LIVE_SHOW_GIFT.hashCode());
        sendAction(action);
    }

    public void startAuthorize(String nonce, String token){
        Action action = new Action();
        action.setAction(ACTION_AUTH);
        action.putData(KEY_NONCE, nonce);
        action.putData(KEY_TOKEN, token);
        action.setRequestId(ACTION_AUTH.hashCode());    // use default requestId
        sendAction(action);
    }

    public void createRoom(String title){
        // ACTION_NEW_ROOM
        Action action = new Action();
        action.setAction(ACTION_NEW_ROOM);
        action.putData(KEY_TITLE, title);
        action.setRequestId(ACTION_NEW_ROOM.hashCode());    // use default requestId
        sendAction(action);
    }

    public void playInfo(int type, String state, String speed, String handle){
        Action action = new Action();
        action.setAction(ACTION_PLAY_INFO);
        action.putData(KEY_PLATFORM, VAL_PLATFORM);
        action.putData(KEY_TYPE, type);
        action.putData(KEY_STATE, state);
        action.putData(KEY_SPEED, speed);
        action.putData(KEY_HANDLE, handle);
        // Each play-info action carries a fixed version of 140 and a device string made of
        // Build.BRAND and Build.MODEL joined by a colon.
        action.putData(KEY_VERSION, 140);
        action.putData(KEY_DEVICE, Build.BRAND + ":" + Build.MODEL);
        action.setRequestId(ACTION_PLAY_INFO.hashCode());    // use default requestId

        sendAction(action);
    }

    public void joinRoom(int roomId){
        Action action = new Action();
        action.setAction(ACTION_IN_ROOM);
        action.putData(KEY_ROOM_ID, roomId);
        action.setRequestId(ACTION_IN_ROOM.hashCode());    // use default requestId
        sendAction(action);
    }

    public void leaveRoom(int roomId){
        Action action = new Action();
        action.setAction(ACTION_LEAVE_ROOM);
        action.putData(KEY_ROOM_ID, roomId);
        action.setRequestId(ACTION_LEAVE_ROOM.hashCode());    // use default requestId
        sendAction(action);
    }

    public void kickUser(int roomId, String userId, int kickType){
        Action action = new Action();
        action.setAction(ACTION_KICK);
        action.putData(KEY_ROOM_ID, roomId);
        action.putData(KEY_USER_ID, userId);
        action.putData(KEY_KICK_TYPE, kickType);
        action.setRequestId(ACTION_KICK.hashCode());
        sendAction(action);
    }

    public void sendChatMessage(String content){
        Action action = new Action();
        action.setAction(ACTION_MESSAGE);
        action.putData(KEY_CONTENT, content);
        action.setRequestId(ACTION_MESSAGE.hashCode());    // use default requestId
        sendAction(action);
    }

    public void sendBarrageMessage(String content, int barrageId){
        Action action = new Action();
        action.setAction(ACTION_BARRAGE);
        action.putData(KEY_CONTENT, content);
        action.putData(KEY_BARRAGE_ID, barrageId);
        action.setRequestId(ACTION_BARRAGE.hashCode());    // use default requestId
        sendAction(action);
    }

    public void sendLikeAction(){
        Action action = new Action();
        action.setAction(ACTION_LIKE);
        action.setRequestId(ACTION_LIKE.hashCode());    // use default requestId
        sendAction(action);
    }

    public void sendTrackAction(){
        Action action = new Action();
        action.setAction(ACTION_TRACK);
        action.setRequestId(ACTION_TRACK.hashCode());    // use default requestId
        sendAction(action);
    }

    public void sendPingAction(){
        Action action = new Action();
        action.setAction(ACTION_PING);
        action.setRequestId(ACTION_PING.hashCode());    // use default requestId
        sendAction(action);
    }

    /**
     * Reads socketIp and socketPort from a parsed JSON map and returns null for a null or empty
     * map, an empty ip, or a port of 0 or less. For example, a host name H with socketPort 9000
     * gives an address for H at port 9000. A socketIp that is not a String throws
     * ClassCastException, and the InetSocketAddress constructor tries to resolve the name and
     * rejects ports above 65535.
     */
    public static SocketAddress genAddressFromJsonObj(HashMap rawJsonObj){
        if(rawJsonObj == null || rawJsonObj.isEmpty())
            return null;

        String socketIp = (String) rawJsonObj.get(KEY_SOCKET_IP);
        int socketPort = Utils.getInt(rawJsonObj.get(KEY_SOCKET_PORT));
        if(TextUtils.isEmpty(socketIp) || socketPort <= 0)
            return null;

        return new InetSocketAddress(socketIp, socketPort);
    }
}

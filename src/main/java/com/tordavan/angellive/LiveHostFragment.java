/*
 * Runs the host side of a live broadcast: a load-balance request gives the socket address, the
 * socket's AUTH event triggers a room request, and the ROOM_NEW reply carries the room ID, RTMP
 * push URL and Base64-encoded credentials that start the camera publisher. RTMP callbacks and
 * socket events set two flags, mIsSocketConnected and mIsRtmpConnected, and checkConnectedOrClose
 * reads them to either reveal the host controls or end the broadcast. endPublish ends the
 * broadcast and does its work at most once, guarded by mIsTerminated. While live, a one-second
 * ticker shows elapsed time, gifts to the host are collected for a gift panel, message rows are
 * mapped to sender IDs so a tap can start a reply gift, and stream status and statistics are
 * reported over the socket through playInfo.
 */
package com.tordavan.angellive;

import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.content.Loader;

import butterknife.BindView;
import butterknife.OnClick;

import com.tordavan.angellive.gift.GiftCollectionFragment;
import com.tordavan.angellive.gift.GiftSummary;
import com.tordavan.angellive.http.Response;
import com.tordavan.angellive.model.GiftData;
import com.tordavan.angellive.model.LiveMaster;
import com.tordavan.angellive.model.RoomInfo;
import com.tordavan.angellive.socket.Event;
import com.tordavan.angellive.socket.SocketManager;
import com.tordavan.angellive.tracker.GenericTracker;
import com.tordavan.angellive.utils.UiUtils;
import com.tordavan.angellive.utils.Utility;
import com.tordavan.angellive.utils.Utils;
import com.github.faucamp.simplertmp.RtmpHandler;
import com.google.gson.Gson;
import com.seu.magicfilter.utils.MagicFilterType;
import com.squareup.picasso.Picasso;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.IOException;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.ossrs.yasea.SrsCameraView;
import net.ossrs.yasea.SrsEncodeHandler;
import net.ossrs.yasea.SrsPublisher;
import net.ossrs.yasea.SrsRecordHandler;

public class LiveHostFragment extends LiveFragment implements RtmpHandler.RtmpListener,
        SrsRecordHandler.SrsRecordListener, SrsEncodeHandler.SrsEncodeListener {
    private static final String TAG = LiveHostFragment.class.getSimpleName();

    /**
     * Minimum gap in milliseconds between two socket reports of the same stream statistic; with
     * 5000, FPS or bitrate changes arriving every second are reported about once every five
     * seconds.
     */
    private static final int SENT_LOG_TIME = 5000;

    private OnHostActListener mListener;

    @BindView(R.id.live_time)
    TextView liveTime;
    @BindView(R.id.background_1)
    View background1;
    @BindView(R.id.background_2)
    View background2;

    /**
     * Room ID from the ROOM_NEW event. It stays -1 until then, and checkConnectedOrClose resets it
     * to -1 when the socket is not connected.
     */
    int mRoomId = -1;
    String mRoomTitle;

    View mCtrlViewsLayout;
    HostMoreDialogFragment mMoreDialog;

    SrsCameraView srsCameraView;
    SrsPublisher mPublisher;
    private String mRtmpUrl;

    /**
     * Set by onRtmpConnected and cleared by onRtmpDisconnected and by the retry in
     * handleException. checkConnectedOrClose needs it true together with mIsSocketConnected to
     * show the controls.
     */
    boolean mIsRtmpConnected;

    /**
     * True while audio is off; the more dialog shows the microphone as on when this is false.
     */
    boolean mIsVideoOnly;
    MagicFilterType mFilterType;
    /**
     * Times of the last bitrate and FPS reports. They start at construction time, so the first
     * report waits until more than five seconds after the fragment was created.
     */
    private long sentBitrateTime = System.currentTimeMillis();
    private long sentFpsTime = System.currentTimeMillis();

    // Collection prepared for messages reply gift
    SparseArray<String> mReplyGiftList;
    /**
     * Elapsed-time ticker started in startPublish; disposed in both endPublish and onDestroyView.
     */
    private Disposable disposable;

    /**
     * Gifts whose target is the signed-in host, in arrival order; serialized to JSON for the gift
     * collection panel.
     */
    List<GiftData> giftDataList = new ArrayList<>();

    @Override
    protected int getContentView() {
        return R.layout.fragment_live_host;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null)
            mRoomTitle = bundle.getString("bundle_room_title");

        // Each new fragment starts with no filter, no RTMP connection and not terminated, so
        // endPublish can still run once.
        mFilterType = MagicFilterType.NONE;
        mIsRtmpConnected = false;
        mIsTerminated  = false;

        mReplyGiftList = new SparseArray<>();

        // The more dialog is built once and reused, and its listener routes choices back to the
        // camera, filter, microphone, share and reply-gift methods below.
        mMoreDialog = new HostMoreDialogFragment();
        mMoreDialog.setMoreItemListener(mMoreItemListener);
    }

    @Override
    protected void setContentView(View view) {
        setupBaseView(view);
        setupView(view);
    }

    private void setupView(View view) {
        mCtrlViewsLayout = view.findViewById(R.id.control_views_layout);
        // Controls stay hidden until checkConnectedOrClose sees both the socket and RTMP
        // connected.
        mCtrlViewsLayout.setVisibility(View.GONE);

        setupImageButton(view, R.id.live_more_btn);
        setupReplyGiftFromMessage();
    }

    private void setupReplyGiftFromMessage() {
        mMsgListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only rows recorded by filterMessage have an entry. Other positions return null,
                // which TextUtils.isEmpty treats as empty, so taps on them do nothing.
                String userId = mReplyGiftList.get(position);
                Logger.d(TAG, "click msg, reply gift to " + userId);

                if (!TextUtils.isEmpty(userId)) {
                    mGiftController.startReplyGift(userId);
                }
            }
        });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        Logger.d(TAG, "onViewCreated ++");

        srsCameraView = (SrsCameraView) view.findViewById(R.id.glsurfaceview_camera);

        // The camera preview is captured at 1280x720 and encoded at 360x640, a portrait frame for
        // the stream.
        int previewWidth = 1280;
        int previewHeight = 720;
        int outputWidth = 360;
        int outputHeight = 640;

        mPublisher = new SrsPublisher(srsCameraView);
        mPublisher.setEncodeHandler(new SrsEncodeHandler(this));
        mPublisher.setRtmpHandler(new RtmpHandler(this));
        mPublisher.setRecordHandler(new SrsRecordHandler(this));
        mPublisher.setPreviewResolution(previewWidth, previewHeight);
        mPublisher.setOutputResolution(outputWidth, outputHeight);
        // Hardware encoding is chosen, and the camera starts here so the host sees a preview
        // before any publishing begins.
        mPublisher.switchToHardEncoder();
        mPublisher.setVideoSmoothMode();
        mPublisher.startCamera();

        Logger.d(TAG, "onViewCreated --");

        // The activity receives the camera view only when it is a LiveHostActivity.
        if (getActivity() instanceof LiveHostActivity) {
            ((LiveHostActivity) getActivity()).setSrsCameraView(srsCameraView);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Always closes and clears the waiting dialog first. It then shows the controls only when both
     * flags are true; any other combination ends the broadcast.
     */
    @Override
    protected void checkConnectedOrClose() {
        Logger.i(TAG, "connected or close. Socket:" + mIsSocketConnected
                + ", Rtmp:" + mIsRtmpConnected);

        if (mWaitingDialog != null) {
            UiUtils.closeProgress(getActivity(), mWaitingDialog);
            mWaitingDialog = null;
        }

        if (mIsSocketConnected && mIsRtmpConnected) {
            mCtrlViewsLayout.setVisibility(View.VISIBLE);
        } else {
            // When no room was created, the listener receives room ID -1.
            if (!mIsSocketConnected) {
                mRoomId = -1;
            }
            // endPublish returns at once if the broadcast was already ended.
            endPublish();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Stops the stream and the ticker even when endPublish never ran.
        mPublisher.stopPublish();
        if (disposable != null) {
            disposable.dispose();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnHostActListener; any other context fails at attach
        // with a RuntimeException.
        if (context instanceof OnHostActListener) {
            mListener = (OnHostActListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnHostActListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so endPublish, which checks for null, does not call back into a detached
        // activity.
        mListener = null;
    }

    /**
     * Start publishing
     */
    public void startLiveProgram(String title) {
        // The title is kept for the createRoom call made on the AUTH event. The waiting dialog
        // shown here is closed in checkConnectedOrClose.
        mRoomTitle = title;

        mWaitingDialog = UiUtils.showProgress(getActivity(),
                getString(R.string.please_wait_connecting));

        awaitConnect();

        // On success, the response JSON gives the socket address to connect to. On failure,
        // checkConnectedOrClose runs at once, which ends the broadcast unless both connection
        // flags are already true.
        AngelLiveServiceHelper.getLiveLoadBalance(new GenericTracker() {
            @Override
            public void onSuccess(Response response) {

                SocketAddress socketAddress =
                        SocketManager.genAddressFromJsonObj(response.getJsonObj());
                connectSocket(socketAddress);
            }

            @Override
            public void onError(String error) {
                checkConnectedOrClose();
                Logger.e(TAG, error);
            }
        });
    }

    /**
     * Reads the ROOM_NEW data map: roomId, pushRtmpUrl, and a username and password that arrive
     * Base64-encoded and are decoded before they become the publisher's authorization.
     */
    private void startPublish(HashMap map) {

        mRoomId = Utils.getInt(map.get("roomId"));
        Logger.i(TAG, "startPublish ++, " + mRoomId);

        // Kept in a field so handleException can restart publishing to the same URL.
        mRtmpUrl = (String) map.get("pushRtmpUrl");
        String username = Utils.decodeBase64((String) map.get("username"));
        String password = Utils.decodeBase64((String) map.get("password"));

        Log.e("RTMP-INFO", username);
        Log.e("RTMP-INFO", mRtmpUrl);

        mPublisher.setAuthorization(username, password);
        mSocket.playInfo(0, "publishing", "", "startPublish:none");
        mPublisher.startPublish(mRtmpUrl);

        Logger.d(TAG, "startPublish --");
        // The calendar is set to midnight and advanced one second per tick, so its time of day
        // counts the seconds since publishing began; after 65 ticks it reads 00:01:05.
        final Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        // Subscribes and observes on the main thread, because each tick updates a TextView.
        disposable = Observable.interval(1, TimeUnit.SECONDS).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
            @Override
            public void accept(Long aLong) throws Exception {
                calendar.add(Calendar.SECOND, 1);
                liveTime.setText(Utility.formatDate(Utility.LIVE_TIME_FORMAT, calendar.getTime()));
            }
        });
    }

    /**
     * Stops the publisher and ticker, hides the controls, and leaves the room only if the socket
     * is connected. It then passes the room ID and room info to the activity.
     */
    private void endPublish() {
        Logger.d(TAG, "endPublish, rtmp:" + mIsRtmpConnected
                + ", terminated:" + mIsTerminated);

        if (mIsTerminated) {
            return;
        }

        // Set before any teardown, so every later call, whether from a callback or a user action,
        // returns early.
        mIsTerminated = true;

        mPublisher.stopPublish();
        if (disposable != null) {
            disposable.dispose();
        }
        mCtrlViewsLayout.setVisibility(View.GONE);

        if (mIsSocketConnected) {
            mSocket.leaveRoom(mRoomId);
        }

        if (mListener != null) {
            mListener.onEndPublish(mRoomId, mRoomInfo);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back is always consumed. When the base class does not handle it, the host is asked to
        // confirm ending the broadcast.
        if (!super.onBackPressed()) {
            confirmFinish();
        }
        return true;
    }

    @Override
    protected void confirmFinish() {
        // Confirming calls endPublish, and cancelling just closes the dialog. In a
        // LiveClientActivity, confirming also clears isStartPIP first.
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext())
                .setMessage(R.string.confirm_end_publish)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(getActivity() instanceof LiveClientActivity){
                            ((LiveClientActivity)getActivity()).isStartPIP = false;
                        }
                        endPublish();
                    }
                });
        dialog.create().show();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.live_more_btn:
                // Prefetches the room owner's profile picture into Picasso's cache when the owner
                // is in the user map. It then syncs the dialog's filter and microphone switches
                // with the current state before showing it.
                LiveMaster cacheUser = mIdUserInfoMap.get(mRoomInfo.mOwnerId);
                if (cacheUser != null) {
                    Picasso.with(getContext()).load(cacheUser.getProfilePicture()).fetch();
                }

                mMoreDialog.updateFilterBeauty(getFilterBeauty());
                mMoreDialog.updateMic(!mIsVideoOnly);

                UiUtils.showSingleDialogFrag(getFragmentManager(), mMoreDialog);
                break;
        }
    }

    @Override
    public void onSocketDisconnected() {
        super.onSocketDisconnected();

        // Losing the socket ends the broadcast.
        endPublish();
    }

    @Override
    public void onRxEvent(Event event) {
        super.onRxEvent(event);

        // AUTH leads to a room request with the stored title. ROOM_NEW marks the socket as
        // connected and starts publishing, and ROOM_EXITED ends the broadcast.
        switch (event.getEvent()) {
            case "AUTH":
                mSocket.createRoom(mRoomTitle);
                break;
            case "ROOM_NEW":
                Logger.d(TAG, "Got create room data");
                mIsSocketConnected = true;
                startPublish(event.getDataMap());
                break;

            case "ROOM_EXITED":
                endPublish();
                break;

            case "GIFT":
                // Gifts to the host are kept for the gift collection panel
                if (mAuthUserID.equals(event.getData("targetUserId"))) {
                    // The event's data map is round-tripped through JSON with Gson to build a
                    // GiftData.
                    Gson gson = new Gson();
                    giftDataList.add(gson.fromJson(gson.toJson(event.getDataMap()), GiftData.class));
                }
                break;
        }
    }

    @Override
    public void filterMessage(Event event) {
        super.filterMessage(event);

        String eventName = event.getEvent();
        // For these four event types, the sender's ID is keyed by the last adapter row index at
        // this moment, and the message click handler looks it up by the tapped position. Empty IDs
        // and the host's own ID are skipped.
        if ("MESSAGE".equals(eventName) || "LIKE".equals(eventName)
                || "GIFT".equals(eventName) || "TRACK".equals(eventName)) {
            String userId  = (String) event.getData("userId");
            // Save user ID for reply gift
            if (!TextUtils.isEmpty(userId) && !mAuthUserID.equals(userId)) {
                // SparseArray.append keeps keys sorted. If the row count has not grown since the
                // last recorded event, the same key is reused and the earlier ID is replaced.
                int postion = mMsgAdapter.getCount() - 1;
                mReplyGiftList.append(postion, userId);
            }
        }
    }

    @Override
    protected void handleErrorEvent(Event event) {
        super.handleErrorEvent(event);

        // An error whose requestId equals the hash code of the string NEW_ROOM counts as a failed
        // room creation. It calls wakeConnectLock as the RTMP callbacks do, while ROOM_NEW has not
        // set mIsSocketConnected.
        if (event.getDataMap().containsKey("requestId")) {
            int requestId = Utils.getInt(event.getData("requestId"));
            if (requestId == "NEW_ROOM".hashCode()) {
                Logger.d(TAG, "Create room failed.");
                wakeConnectLock();
            }
        }
    }

    /**
     * Switch camera  前後鏡頭轉換
     */
    public void switchCamera() {
        if (mPublisher != null) {
            // Cycles through the device cameras: with two cameras, ID 0 goes to 1 and ID 1 wraps
            // back to 0.
            int currentCameraId = mPublisher.getCamraId();
            int nextCameraId = (currentCameraId + 1) %
                    Camera.getNumberOfCameras();
            mPublisher.switchCameraFace(nextCameraId);
        }
    }

    /**
     * Switch beauty enable or disable
     * 美顏
     */
    public void setFilterBeauty(boolean enable) {
        if (mPublisher != null) {
            Logger.d(TAG, "setFilterBeauty: " + enable);
            // The chosen filter is remembered so getFilterBeauty can report it to the more dialog.
            mFilterType = enable ?
                    MagicFilterType.BEAUTY : MagicFilterType.NONE;
            mPublisher.switchCameraFilter(mFilterType);
        }
    }

    /**
     * True only while the beauty filter is active.
     */
    public boolean getFilterBeauty() {
        return mFilterType == MagicFilterType.BEAUTY;
    }

    /**
     * Switch microphone enable or disable
     * 麥克風
     */
    public void setMicrophone(boolean enable) {
        if (mPublisher != null) {
            Logger.d(TAG, "setMicrophone: " + enable);
            // The value is inverted: true turns off video-only sending, and updateMic later
            // receives the microphone state.
            mIsVideoOnly = !enable;
            mPublisher.setSendVideoOnly(!enable);
        }
    }

    /**
     * Passes the collected gifts to the panel as one JSON string under GIFT_LIST_DATA. Nothing is
     * shown when the fragment has no activity.
     */
    protected void showGiftCollectionDialog() {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        GiftCollectionFragment fragment = new GiftCollectionFragment();

        Bundle args = new Bundle();
        Gson gson = new Gson();
        args.putString("GIFT_LIST_DATA", gson.toJson(giftDataList));
        fragment.setArguments(args);

        UiUtils.showSingleDialogFrag(activity.getSupportFragmentManager(), fragment);
    }

    /**
     * The camera switch and reply gift close the dialog before acting, while the filter,
     * microphone and share items leave it open.
     */
    HostMoreDialogFragment.MoreItemListener mMoreItemListener =
            new HostMoreDialogFragment.MoreItemListener() {

        @Override
        public void onSwitchCamera() {
            mMoreDialog.dismiss();

            switchCamera();
        }

        @Override
        public void onEnableFilterBeauty(boolean enable) {
            setFilterBeauty(enable);
        }

        @Override
        public void onShare() {
            shareLiveInvite();
        }

        @Override
        public void onEnableMicrophone(boolean enable) {
            setMicrophone(enable);
        }

        @Override
        public void onReplyGift() {
            // Do reply gift
            Logger.d(TAG, "more - reply gift");
            mMoreDialog.dismiss();
            // Copies the room's gift sender IDs into a new ArrayList for the reply-gift flow.
            ArrayList<String> giftUserIds = new ArrayList<>(mRoomInfo.getGiftUserIds());
            mGiftController.startReplyGift(giftUserIds);
        }
    };

    /**
     * Full mode hides the online count, elapsed time and both backgrounds with INVISIBLE, so they
     * keep their layout space; leaving full mode shows them again.
     */
    @Override
    public void setFullMode(boolean b) {
        super.setFullMode(b);

        safeSetVisibility(mViewOnlineText, b ? View.INVISIBLE : View.VISIBLE);
        safeSetVisibility(liveTime, b ? View.INVISIBLE : View.VISIBLE);
        safeSetVisibility(background1, b ? View.INVISIBLE : View.VISIBLE);
        safeSetVisibility(background2, b ? View.INVISIBLE : View.VISIBLE);
    }

    @OnClick(R.id.gift_collection)
    void onGiftCollectionClick() {
        showGiftCollectionDialog();
    }

    /**
     * Loader reset and the recording callbacks below take no action.
     */
    @Override
    public void onLoaderReset(Loader<GiftSummary> loader) {

    }

    @Override
    public void onRecordFinished(String savedPath) {

    }

    @Override
    public void onRecordIOException(IOException e) {

    }

    @Override
    public void onRecordIllegalArgumentException(IllegalArgumentException e) {

    }

    @Override
    public void onRecordPause() {

    }

    @Override
    public void onRecordResume() {

    }

    @Override
    public void onRecordStarted(String time) {

    }

    @Override
    public void onRtmpConnecting(String msg) {
        Logger.d(TAG, "onRtmpConnecting, " + msg);
    }

    /**
     * Marks RTMP as up and wakes the connect lock. If endPublish already ran, the late connection
     * is stopped at once.
     */
    @Override
    public void onRtmpConnected(String msg) {
        mSocket.playInfo(0, "publishing", "", "onRtmpConnected:none");
        Logger.d(TAG, "onRtmpConnected, " + msg
                + ", terminated:" + mIsTerminated);
        mIsRtmpConnected = true;

        if (mIsTerminated) {
            mPublisher.stopPublish();
        }

        wakeConnectLock();
    }

    @Override
    public void onRtmpVideoStreaming() {

    }

    @Override
    public void onRtmpAudioStreaming() {

    }

    /**
     * Stopping and disconnecting are both reported over the socket, but only a disconnect clears
     * the RTMP flag and wakes the connect lock.
     */
    @Override
    public void onRtmpStopped() {
        mSocket.playInfo(0, "publishing", "", "onRtmpStopped:none");
        Logger.d(TAG, "onRtmpStopped");
    }

    @Override
    public void onRtmpDisconnected() {
        Logger.i(TAG, "onRtmpDisconnected");
        mSocket.playInfo(0, "publishing", "", "onRtmpDisconnected:endPublish");
        mIsRtmpConnected = false;
        wakeConnectLock();
    }

    @Override
    public void onRtmpVideoFpsChanged(double fps) {
        Logger.d(TAG, String.format(Locale.US, "Output Fps: %f", fps));

        // A report goes out only when more than SENT_LOG_TIME milliseconds have passed since the
        // last one.
        if (System.currentTimeMillis() - sentFpsTime > SENT_LOG_TIME) {
            mSocket.playInfo(0, "publishing", "" + fps, "onRtmpVideoFpsChanged");
            sentFpsTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onRtmpVideoBitrateChanged(double bitrate) {
        int rate = (int) bitrate;

        // Integer division picks the unit: 850 bps gives 0 and logs "850 bps", while 2500 bps
        // gives 2 and logs "2.500000 kbps".
        if ((rate / 1000) > 0) {
            Logger.d(TAG, String.format(Locale.US, "Video bitrate: %f kbps", bitrate / 1000.0));
        } else {
            Logger.d(TAG, String.format(Locale.US, "Video bitrate: %d bps", rate));
        }

        if (System.currentTimeMillis() - sentBitrateTime > SENT_LOG_TIME) {
            mSocket.playInfo(0, "publishing", "" + bitrate, "onRtmpVideoBitrateChanged");
            sentBitrateTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onRtmpAudioBitrateChanged(double bitrate) {
        int rate = (int) bitrate;
        // Same unit choice as for video. The audio bitrate is only logged and never reported over
        // the socket.
        if ((rate / 1000) > 0) {
            Logger.d(TAG, String.format(Locale.US, "Audio bitrate: %f kbps", bitrate / 1000.0));
        } else {
            Logger.d(TAG, String.format(Locale.US, "Audio bitrate: %d bps", rate));
        }
    }

    /**
     * All four RTMP exception callbacks share handleException.
     */
    @Override
    public void onRtmpSocketException(SocketException e) {
        handleException(e);
    }

    @Override
    public void onRtmpIOException(IOException e) {
        handleException(e);
    }

    @Override
    public void onRtmpIllegalArgumentException(IllegalArgumentException e) {
        handleException(e);
    }

    @Override
    public void onRtmpIllegalStateException(IllegalStateException e) {
        handleException(e);
    }

    private void handleException(Exception e) {
        e.printStackTrace();
        // The error is reported over the socket before any retry or shutdown.
        mSocket.playInfo(0, "error", "", e.getMessage() + "handleException:endPublish");
        Logger.e(TAG, "RTMP Exception: " + e.getMessage());

        // Retry publishing once per established connection while still attached; otherwise end
        if (isAdded() && !mIsTerminated && mIsRtmpConnected) {
            // The flag is cleared before restarting, so a second exception before onRtmpConnected
            // sets it again falls to the else branch and ends the broadcast. When the fragment is
            // not added, nothing more happens.
            mIsRtmpConnected = false;
            mSocket.playInfo(0, "publishing", "", "startPublish:none");
            mPublisher.startPublish(mRtmpUrl);
        } else if (isAdded()) {
            endPublish();
        }
    }

    /**
     * Network weakness and recovery are only reported and do not change the stream.
     */
    @Override
    public void onNetworkWeak() {
        Log.d(TAG, "onNetworkWeak");
        mSocket.playInfo(0, "error", "", "onNetworkWeak:none");
    }

    @Override
    public void onNetworkResume() {
        mSocket.playInfo(0, "publishing", "", "onNetworkResume:none");
    }

    /**
     * Encoder argument errors are reported but do not stop publishing.
     */
    @Override
    public void onEncodeIllegalArgumentException(IllegalArgumentException e) {
        mSocket.playInfo(0, "error", "", "onEncodeIllegalArgumentException:none");
    }

    /**
     * Implemented by the host activity, which receives the room ID (-1 when no room was created)
     * and the room info when the broadcast ends.
     */
    public interface OnHostActListener {
        void onEndPublish(int roomId, RoomInfo roomInfo);
    }
}

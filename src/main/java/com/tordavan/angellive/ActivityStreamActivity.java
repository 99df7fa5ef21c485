/*
 * Plays a live RTMP stream with LibVLC while a socket session carries chat, gifts, kicks and room
 * events, and HTTP POSTs fetch the show's info, send gifts and refresh the scoreboard. onCreate
 * builds the views and player, starts a background wait of up to 5 s on a lock, and queues the
 * info request; that response stores the stream URL, starts playback and only then connects the
 * socket, so roomId is set when the AUTH reply arrives. AUTH joins the room, and ROOM_IN marks the
 * session connected and wakes the waiter, which then closes the progress dialog or finishes the
 * activity. Gift events feed a subject that, combined with a one-second ticker, triggers one
 * scoreboard fetch per gift burst. Player errors and end of stream release the player and schedule
 * a timed rebuild with the stored URL.
 */
package com.tordavan.angellive;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.tordavan.angellive.gift.GiftAnimationPlayer;
import com.tordavan.angellive.gift.GiftModel;
import com.tordavan.angellive.gift.LiveShowGiftDialogFragment;
import com.tordavan.angellive.model.GuestModel;
import com.tordavan.angellive.model.TeamModel;
import com.tordavan.angellive.socket.Event;
import com.tordavan.angellive.socket.SocketHandler;
import com.tordavan.angellive.socket.SocketManager;
import com.tordavan.angellive.ui.GuestContainerView;
import com.tordavan.angellive.ui.KeyboardHeightProvider;
import com.tordavan.angellive.ui.TeamContainerView;
import com.tordavan.angellive.utils.UiUtils;
import com.tordavan.angellive.utils.Utils;
import com.google.gson.Gson;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/**
 * The activity is its own listener for four sources: SocketHandler gets it in init, the
 * MediaPlayer in createPlayer, the video output through attachViews, and the keyboard provider in
 * onResume.
 */
public class ActivityStreamActivity extends AppCompatActivity implements
        IVLCVout.OnNewVideoLayoutListener,
        SocketHandler.SocketListener,
        MediaPlayer.EventListener,
        KeyboardHeightProvider.KeyboardHeightObserver {

    /**
     * Log tag passed to every Logger call in this class.
     */
    private static final String TAG = "ActivityStream";
    /**
     * Intent extra key written by startActivity and read back in getLiveShowInfo to build each
     * request body.
     */
    private static final String LIVE_SHOW_ID = "LIVE_SHOW_ID";

    // Ui
    @BindView(R.id.close_live_btn)
    ImageButton closeBtn;
    /**
     * Its bottom margin is rewritten in onKeyboardHeightChanged so the input row stays above the
     * keyboard.
     */
    @BindView(R.id.input_bottom_nav)
    ConstraintLayout inputArea;
    /**
     * Shows the events held by mMsgAdapter; it is attached in initUI, after init has created the
     * adapter.
     */
    @BindView(R.id.msg_list)
    ListView mMsgListView;
    @BindView(R.id.msg_send_btn)
    FrameLayout msgSendBtn;
    @BindView(R.id.msg_edit)
    EditText mMsgEdit;
    /**
     * Passed together with gifImageView to GiftAnimationPlayer when a LIVESHOW_GIFT event arrives.
     */
    @BindView(R.id.apngImageView)
    ImageView apngImageView;
    /**
     * Second target view handed to GiftAnimationPlayer for gift animations.
     */
    @BindView(R.id.gifImageView)
    ImageView gifImageView;
    /**
     * Made visible only when the info response has type "individual"; tapping a guest opens the
     * gift dialog.
     */
    @BindView(R.id.llGustContainer)
    GuestContainerView guestContainerView;
    /**
     * Made visible only when the info response has type "team"; it uses the same guest click
     * listener type as the guest container.
     */
    @BindView(R.id.llTeamContainer)
    TeamContainerView teamContainerView;
    /**
     * Made visible when a new gift dialog is added; any touch on it dismisses the dialog.
     */
    @BindView(R.id.flGiftMask)
    FrameLayout flGiftMask;
    /**
     * Root view given to KeyboardHeightProvider; the provider is started from a Runnable posted to
     * this view.
     */
    @BindView(R.id.clLoot)
    ConstraintLayout clLoot;

    // Socket
    private final Object mConnectingLock = new Object();

    /**
     * Shown in init and closed once by checkConnectedOrClose, which also nulls it so it cannot be
     * closed twice.
     */
    private ProgressDialog mWaitingDialog;
    /**
     * Filled only by filterMessage; its getView also reads controllers and userId to style rows
     * and decide whether a tap may kick.
     */
    private ArrayAdapter<Event> mMsgAdapter;
    /**
     * Built in init with a SocketHandler that reports back to this activity; used for auth, room
     * join and leave, chat, pings, gifts, kicks and playback reports.
     */
    private SocketManager mSocket;
    /**
     * The ping loop keeps running only while this field is non-null and the session is connected;
     * stopSocketPing clears it.
     */
    private Runnable mSocketPingTask;
    /**
     * Set true only on ROOM_IN and false on disconnect; read by checkConnectedOrClose and by each
     * ping run.
     */
    private boolean mIsSocketConnected;

    // Liveshow struct
    private String liveShowId;
    /**
     * The current user's id, taken from the AUTH reply; compared with controllers to allow kicking
     * and sent as the giver in sendGift.
     */
    private String userId;
    /**
     * Remaining points, set from AUTH and from each sendGift response; passed to a newly created
     * gift dialog.
     */
    private int memberPoint;
    /**
     * Stays 0 until the info response sets it; AUTH joins the room only when it is positive.
     */
    private int roomId;
    /**
     * Gift category from the info response; showGiftDialog does nothing while it is below 1, which
     * includes before that response arrives.
     */
    private int categoryId;
    /**
     * Guests parsed from the info response; team parsing looks members up in this list, so guests
     * must be parsed first.
     */
    private ArrayList<GuestModel> guestModels = new ArrayList<>();
    /**
     * Teams built from the info response, each holding the GuestModel instances of its members.
     */
    private ArrayList<TeamModel> teamModels = new ArrayList<>();
    /**
     * Ids of users whose messages get director backgrounds and who may kick others from the chat
     * list.
     */
    private ArrayList<String> controllers = new ArrayList<>();
    /**
     * Set on KICK_ALERT so the disconnect that follows shows no second dialog over the kick
     * dialog.
     */
    private boolean beenKicked = false;
    /**
     * Set by onLiveEnd so the socket disconnect after a normal end of show shows no error dialog.
     */
    private boolean mIsTerminated = false;

    // Media Player
    private SurfaceView mVideoSurface = null;
    /**
     * Drawn above the video surface with a translucent format, see initUI.
     */
    private SurfaceView mSubtitlesSurface = null;
    private TextureView mVideoTexture = null;
    /**
     * Null whenever no player exists; releasePlayer and startPlayMedia both test it.
     */
    private LibVLC mLibVLC = null;
    private MediaPlayer mMediaPlayer = null;
    /**
     * Stream URL from the info response; onResume and each retry run replay it.
     */
    private String lastRtmpURL;
    private boolean isNeedToRecreateRtmp = false;
    /**
     * True from startRetry until stopRetry; it blocks a second schedule and lets a queued retry
     * run see that it was cancelled.
     */
    private boolean retrying = false;
    /**
     * Daemon timer created anew by each startRetry and cancelled by stopRetry.
     */
    private Timer rtmpRetryTimer;
    /**
     * Cycles 0 to 3 across retry runs so only every fourth run warns the user.
     */
    private int retryCount = 0;
    /**
     * Time of the last unstable-network warning; starting at construction time keeps buffering in
     * the first 5 s from warning.
     */
    private long showNotStableTime = System.currentTimeMillis();

    // Update scoreboard task
    private PublishSubject<Boolean> updateScoreboardSubject = PublishSubject.create();
    /**
     * Current scoreboard subscription; getScoreboard disposes it and resubscribes when its request
     * finishes.
     */
    private Disposable updateScoreboardDisposable;
    /**
     * Ticker built once in init; each subscription to it starts its own count from 0.
     */
    private Observable<Long> observableCountTime;
    /**
     * Created lazily by getRequestQueue and stopped in onDestroy.
     */
    private RequestQueue mRequestQueue;

    // Keyboard Height listener
    private KeyboardHeightProvider keyboardHeightProvider;
    /**
     * Last negative height reported by the keyboard provider; its absolute value is added to later
     * positive heights.
     */
    private int additionalHeight = 0;

    /**
     * Only way shown to open this screen: it puts the show id under LIVE_SHOW_ID, which
     * getLiveShowInfo requires.
     */
    public static void startActivity(Activity context, String liveShowId) {
        Intent intent = new Intent(context, ActivityStreamActivity.class);
        intent.putExtra(LIVE_SHOW_ID, liveShowId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fullscreen flag is set before setContentView so the layout is created full screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_activity_stream);

        // Only finish() is called here; the remaining setup steps below still run.
        if (getIntent() == null) {
            finish();
        }

        // Order matters: init binds views and creates the socket and adapter that initUI and
        // initAction use, awaitConnect starts the 5 s deadline, and createPlayer runs before the
        // info request so its response finds a player to start.
        init();
        initUI();
        initAction();
        awaitConnect();
        createPlayer();
        getLiveShowInfo();
        subscribeUpdateScoreboardEvent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The observer is set here and cleared in onPause, so keyboard changes are only applied
        // while the screen is in front.
        keyboardHeightProvider.setKeyboardHeightObserver(this);
        // Rebuilds the player and replays the last URL after onStop released it. Until the info
        // response has stored lastRtmpURL, it only rebuilds the player for that response to start.
        if (mMediaPlayer == null || !mMediaPlayer.isPlaying()) {
            if (!TextUtils.isEmpty(lastRtmpURL)) {
                isNeedToRecreateRtmp = false;
                // The old LibVLC instance is freed before a new one is built, since createPlayer
                // overwrites both player fields.
                releasePlayer();
                createPlayer();
                startPlayMedia(lastRtmpURL);
            } else if (mMediaPlayer == null) {
                createPlayer();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // With no observer, keyboard height changes are not applied while paused.
        keyboardHeightProvider.setKeyboardHeightObserver(null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancelling first means a retry already queued on the UI thread finds retrying false and
        // does not rebuild the player that is released next.
        stopRetry();
        releasePlayer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops keyboard height callbacks before the views go away.
        keyboardHeightProvider.close();
        unsubscribeUpdateScoreboardEvent();
        if (mRequestQueue != null) {
            // Stops pending Volley requests; the response handlers also return early once the
            // activity is finishing or destroyed.
            mRequestQueue.stop();
        }

        // The socket is closed on a new background thread, so onDestroy returns without waiting
        // for the close to finish.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (mSocket != null) {
                    mSocket.close();
                }
            }
        }).start();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open gift dialog; the default back behaviour runs only when no gift
        // dialog was present.
        if (!dismissGiftDialog()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onSocketConnecting() {
        Logger.d(TAG, "onSocketConnecting");
    }

    @Override
    public void onSocketConnected() {
        Logger.d(TAG, "onSocketConnected");
        // Authorization uses the stored nonce and token; its AUTH reply continues the flow in
        // onRxEvent.
        mSocket.startAuthorize(Settings.getAuthNonce(this), Settings.getAuthToken(this));
    }

    @Override
    public void onSocketDisconnected() {
        Logger.d(TAG, "onSocketDisconnected");
        // Cleared before anything else so a pending ping run stops and the session counts as down.
        mIsSocketConnected = false;
        stopSocketPing();
        // The dialog appears only for an unexpected drop: not after a kick, not after the show
        // ended, and not while the activity is closing.
        if (!beenKicked && !mIsTerminated && !isFinishing() && !isDestroyed()) {
            new AlertDialog.Builder(ActivityStreamActivity.this)
                    .setMessage(R.string.socket_disconnect)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();
        }
    }

    @Override
    public void onSocketConnectFail() {
        // Connection failure shows the same non-cancelable dialog whose OK button finishes the
        // activity.
        if (isFinishing() || isDestroyed()) return;
        new AlertDialog.Builder(ActivityStreamActivity.this)
                .setMessage(R.string.socket_disconnect)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }

    @Override
    public void onRxEvent(Event event) {
        // The event is added to the chat list before its own handling, so chat, join, system and
        // gift events appear even if handling below fails.
        String evtAction = event.getEvent();
        Logger.d(TAG, "onRxEvent, " + evtAction);
        filterMessage(event);

        try {
            // The data map is turned into JSON through Gson and parsed again only to log it; a
            // JSONException here or in the switch ends handling of this event.
            HashMap<String, Object> dataMap = event.getDataMap();
            String s = new Gson().toJson(dataMap);
            Log.e("LIVE-CLIENT", new JSONObject(s).toString());

            String assetId;

            // Event names not listed below only reach the chat filter and the log.
            switch (evtAction) {
                case "AUTH":
                    Logger.d(TAG, "Authorized");
                    // roomId is positive only after the info response; otherwise the waiter is
                    // woken early, finds no ROOM_IN and finishes the activity.
                    if (roomId > 0) {
                        mSocket.joinRoom(roomId);
                        // The user id and point balance are stored only on this branch, where a
                        // room join was requested.
                        userId = (String) dataMap.get("userId");
                        // Utils.getInt is called with 0 as its default argument for the point
                        // balance.
                        memberPoint = Utils.getInt(dataMap.get("remainPoints"), 0);
                        // Pings start once the join is requested; each run still checks
                        // mIsSocketConnected, which ROOM_IN sets.
                        startSocketPing();
                    } else {
                        // Wakes the waiter without setting mIsSocketConnected, so the connection
                        // check finishes the activity.
                        wakeConnectLock();
                    }
                    break;
                case "ROOM_IN":
                    // The flag is set before waking the waiter, so checkConnectedOrClose sees true
                    // and keeps the activity open.
                    mIsSocketConnected = true;
                    wakeConnectLock();
                    break;
                case "ROOM_EXITED":
                    // The room is gone, so pings stop and onLiveEnd releases the player and
                    // finishes.
                    stopSocketPing();
                    onLiveEnd();
                    break;
                case "KICK_ALERT":
                    // beenKicked is set before the dialog so a later onSocketDisconnected stays
                    // silent.
                    beenKicked = true;
                    // kickType is cast to Double; 1 shows the kicked dialog and any other value
                    // the suspend dialog, both of which finish on OK.
                    double type = (Double) dataMap.get("kickType");
                    if (type == 1) {
                        showBeenKickedDialog();
                    } else {
                        showSuspendDialog();
                    }
                    break;
                case "LIVESHOW_GIFT":
                    // Each gift asks for a scoreboard refresh through the combined ticker, see
                    // subscribeUpdateScoreboardEvent.
                    updateScoreboardSubject.onNext(true);
                    // The event's "url" value is the asset id handed to the gift animation player.
                    assetId = (String) dataMap.get("url");
                    GiftAnimationPlayer giftAnimationPlayer = new GiftAnimationPlayer();
                    giftAnimationPlayer.playAnimationSeq(this, gifImageView, apngImageView, assetId);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onEvent(MediaPlayer.Event event) {
        // Each state change is also reported over the socket through playInfo, so the server sees
        // the viewer's playback state.
        switch (event.type) {
            case MediaPlayer.Event.Stopped:
            case MediaPlayer.Event.Paused:
                Logger.d(TAG, "MediaPlayerStop/Pause");
                // Stopped and Paused are reported only; neither releases the player nor starts a
                // retry.
                mSocket.playInfo(1, "stop", "", "MediaPlayerStop/Pause:none");
                break;
            case MediaPlayer.Event.EncounteredError:
                mSocket.playInfo(1, "stop", "", "EncounteredError:releasePlayer,startRetry");
                // On error the player is released and a rebuild scheduled; then the buffering
                // check below may also warn the user.
                releasePlayer();
                startRetry();
                // Falls through to the buffering check
            case MediaPlayer.Event.Buffering:
                // Warn about an unstable connection at most once every 5 seconds
                if (System.currentTimeMillis() - showNotStableTime > 5 * 1000) {
                    mSocket.playInfo(1, "buffering", "", "Buffering:showInternetNotStable");
                    // Stamping the time before warning is what limits warnings to one per 5 s.
                    showNotStableTime = System.currentTimeMillis();
                    showInternetNotStable();
                }
                break;
            case MediaPlayer.Event.Vout:
                // Records that a video output existed.
                isNeedToRecreateRtmp = true;
                break;
            case MediaPlayer.Event.EndReached:
                Logger.d(TAG, "MediaPlayerEndReached");
                // End of stream is treated as a failure of a live feed: released and retried like
                // an error.
                mSocket.playInfo(1, "error", "", "MediaPlayerEndReached:releasePlayer,startRetry");
                releasePlayer();
                startRetry();
                break;
            case MediaPlayer.Event.Playing:
                Logger.d(TAG, "MediaPlayerPlaying");
                mSocket.playInfo(1, "playing", "", "MediaPlayerPlaying:stopRetry");
                // Playing resets the warning clock, so buffering right after start does not warn,
                // and cancels any pending retry.
                showNotStableTime = System.currentTimeMillis();
                stopRetry();
                break;
        }
    }

    private void init() {
        // Binding comes first because every later setup step, including the keyboard provider,
        // uses bound views.
        ButterKnife.bind(this);

        // SocketHandler receives this activity, which is how the onSocket and onRxEvent callbacks
        // reach it.
        mSocket = new SocketManager(new SocketHandler(this));

        // The waiting dialog stays up until checkConnectedOrClose runs, at most about 5 s after
        // awaitConnect starts.
        mWaitingDialog = UiUtils.showProgress(this, getString(R.string.please_wait));

        // Rows use item_live_msg, whose msg_text view the default ArrayAdapter fills before
        // getView restyles it.
        mMsgAdapter = new ArrayAdapter<Event>(this, R.layout.item_live_msg, R.id.msg_text) {
            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView chatText = view.findViewById(R.id.msg_text);
                // The event is stored as the row's tag so the click listener reads the event the
                // row shows when tapped, even after the view was reused for another position.
                final Event item = mMsgAdapter.getItem(position);
                view.setTag(item);

                HashMap<String, Object> dataMap = item.getDataMap();
                // Events without a data map keep the default text set by ArrayAdapter and get no
                // styling or click handler.
                if (dataMap == null) return view;

                // Color and background are set on every bind because reused views keep the style
                // of their previous row.
                chatText.setTextColor(Color.parseColor("#FFFFFF"));
                String value = (String) dataMap.get("content");
                String srcId = (String) dataMap.get("userId");

                // System messages get the user background; otherwise the sender being a controller
                // and the presence of giftName pick one of four backgrounds.
                if (dataMap.containsKey("systemMessage") && (boolean) dataMap.get("systemMessage")) {
                    view.setBackgroundResource(R.drawable.live_show_msg_background_user);
                } else {
                    // Example: a gift message from a controller id gets the gift_director
                    // background; the same message from anyone else gets gift_user.
                    if (controllers.contains(srcId)) {
                        if (dataMap.containsKey("giftName")) {
                            view.setBackgroundResource(R.drawable.live_show_msg_background_gift_director);
                        } else {
                            view.setBackgroundResource(R.drawable.live_show_msg_background_director);
                        }
                    } else {
                        if (dataMap.containsKey("giftName")) {
                            view.setBackgroundResource(R.drawable.live_show_msg_background_gift_user);
                        } else {
                            view.setBackgroundResource(R.drawable.live_show_msg_background_user);
                        }
                    }
                }

                chatText.setText(value);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only a controller may kick, and tapping a message from another
                        // controller does nothing.
                        if (controllers.contains(userId)) {
                            HashMap<String, Object> dataMap = ((Event) view.getTag()).getDataMap();
                            String srcId = (String) dataMap.get("userId");
                            String srcName = (String) dataMap.get("userName");
                            // Here roomId is the field and srcId is the message's sender, which
                            // showKickDialog receives as its target.
                            if (!controllers.contains(srcId)) {
                                showKickDialog(roomId, srcId, srcName);
                            }
                        }
                    }
                });
                return view;
            }
        };

        // Emits 0, 1, 2 and so on once per second, starting immediately, computed on the io
        // scheduler and delivered on the main thread.
        observableCountTime = Observable.interval(0, 1000, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());

        // The provider is created now but started from a posted Runnable, so start runs after
        // clLoot has been attached and laid out.
        keyboardHeightProvider = new KeyboardHeightProvider(this, clLoot);
        clLoot.post(new Runnable() {
            public void run() {
                keyboardHeightProvider.start();
            }
        });
    }

    private void initUI() {
        ViewStub stub = findViewById(R.id.surface_stub);
        // Each ViewStub is inflated once here; createPlayer later attaches these surfaces to the
        // player.
        mVideoSurface = (SurfaceView) stub.inflate();

        ViewStub stubSurfaceText = findViewById(R.id.subtitles_surface_stub);
        mSubtitlesSurface = (SurfaceView) stubSurfaceText.inflate();
        // Subtitle surface sits above the video surface, and its translucent format lets the video
        // show through.
        mSubtitlesSurface.setZOrderMediaOverlay(true);
        mSubtitlesSurface.getHolder().setFormat(PixelFormat.TRANSLUCENT);

        // The adapter must already exist, which is why init runs before initUI.
        mMsgListView.setAdapter(mMsgAdapter);
    }

    private void initAction() {
        msgSendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendChatMessage();
            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!dismissGiftDialog()) {
                    confirmFinish();
                }
            }
        });

        guestContainerView.setGuestItemClickListener(new GuestContainerView.GuestItemClickListener() {
            @Override
            public void onClick(GuestModel guestModel) {
                showGiftDialog(guestModel);
            }
        });

        teamContainerView.setGuestItemClickListener(new GuestContainerView.GuestItemClickListener() {
            @Override
            public void onClick(GuestModel guestModel) {
                showGiftDialog(guestModel);
            }
        });

        // The mask closes the gift dialog on touch but returns false, so the touch is not consumed
        // by this listener.
        flGiftMask.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dismissGiftDialog();
                // Returning false leaves the touch unhandled here.
                return false;
            }
        });
    }

    private void connectSocket(SocketAddress socketAddress) {
        Logger.d(TAG, "connect socket:" + socketAddress);
        mSocket.connect(socketAddress);
    }

    private void awaitConnect() {
        // A background thread blocks on the lock for up to 5000 ms, or until wakeConnectLock
        // notifies it, then hands the decision to the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "View created. Waiting connect");
                synchronized (mConnectingLock) {
                    try {
                        // A notify that happens before this wait begins is not seen, so the wait
                        // then lasts the full 5000 ms.
                        mConnectingLock.wait(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // checkConnectedOrClose touches dialogs and may finish the activity, so it runs on
                // the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        checkConnectedOrClose();
                    }
                });
            }
        }).start();
    }

    private void wakeConnectLock() {
        synchronized (mConnectingLock) {
            // Wakes the waiter in awaitConnect; callers are ROOM_IN and an AUTH that arrives
            // before roomId is set.
            mConnectingLock.notifyAll();
        }
    }

    private void checkConnectedOrClose() {
        Logger.d(TAG, "connected or close. Socket:" + mIsSocketConnected);
        // The dialog is closed in both outcomes so it never outlives the connection check.
        if (mWaitingDialog != null) {
            UiUtils.closeProgress(this, mWaitingDialog);
            mWaitingDialog = null;
        }

        // When ROOM_IN arrived in time the screen stays open; otherwise it finishes and shows a
        // connection-failed toast.
        if (mIsSocketConnected) {
            // Nothing to do.
        } else {
            finish();
            Logger.toast(ActivityStreamActivity.this, getString(R.string.connect_failed));
        }
    }

    public void startSocketPing() {
        Logger.d(TAG, "startSocketPing");
        // The task reposts itself every 10000 ms and stops once the field is cleared or the
        // session is marked disconnected.
        mSocketPingTask = new Runnable() {
            @Override
            public void run() {
                // The check compares the field, not this instance, so calling startSocketPing
                // again leaves the older chain running until a stop.
                if (mSocketPingTask == null || !mIsSocketConnected) {
                    return;
                }
                mSocket.sendPingAction();
                new Handler().postDelayed(mSocketPingTask, 10000);
            }
        };
        // The first ping goes out 10000 ms after the start, not immediately.
        new Handler().postDelayed(mSocketPingTask, 10000);
    }

    private void stopSocketPing() {
        Logger.d(TAG, "stopSocketPing");
        // Clearing the field is the only stop: a post already queued still runs but returns at its
        // first check.
        mSocketPingTask = null;
    }

    private void sendChatMessage() {
        if (mMsgEdit == null) {
            return;
        }
        // The input is read and cleared before sending, so the field empties even when the text
        // was empty and nothing is sent.
        String str = mMsgEdit.getText().toString();

        mMsgEdit.setText("");

        Logger.d(TAG, "Send chat:" + str);
        if (!TextUtils.isEmpty(str)) {
            mSocket.sendChatMessage(str);
        }
    }

    private void getLiveShowInfo() {
        // The show id is stored in a field because all three request bodies read it.
        liveShowId = getIntent().getStringExtra(LIVE_SHOW_ID);
        String url = Settings.getBaseHost() + "/api/v2/liveshow/info";

        StringRequest jsonObjReq = new StringRequest(Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Responses that arrive after the activity started closing are ignored.
                        if (isFinishing() || isDestroyed()) return;
                        try {
                            JSONObject jObj = new JSONObject(response);
                            // A missing or non-integer required key throws JSONException, which
                            // skips the rest of this handler, including playback start and the
                            // socket connect.
                            categoryId = jObj.getInt("giftCategory");
                            JSONArray controller = jObj.getJSONArray("controller");
                            // Controller ids are appended to the existing list.
                            for (int i = 0; i < controller.length(); i++) {
                                controllers.add((String) controller.get(i));
                            }

                            // Guests are keyed by id; an entry missing nickname or thumbnail
                            // throws inside its own try and is skipped alone.
                            JSONObject guest = jObj.getJSONObject("guest");
                            Iterator<String> guestKeys = guest.keys();

                            while (guestKeys.hasNext()) {
                                String key = guestKeys.next();
                                try {
                                    // The keys come from the guest object, so the GuestModel id is
                                    // the JSON key, not a field inside the entry.
                                    JSONObject guestMember = (JSONObject) guest.get(key);
                                    String guestName = guestMember.getString("nickname");
                                    String thumbnail = guestMember.getString("thumbnail");
                                    GuestModel guestModel = new GuestModel(key, guestName, thumbnail);
                                    guestModels.add(guestModel);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            // Team members are listed by guest id and matched against guestModels,
                            // so guest parsing must come first.
                            JSONObject team = jObj.getJSONObject("team");
                            Iterator<String> teamKeys = team.keys();
                            while (teamKeys.hasNext()) {
                                String key = teamKeys.next();
                                try {
                                    JSONObject teamMember = (JSONObject) team.get(key);
                                    String teamName = teamMember.getString("name");
                                    List<GuestModel> teamMemberModels = new LinkedList<>();

                                    // Each member id takes the first guest with that id and stamps
                                    // the team key on it; ids with no guest are skipped. Example:
                                    // members ["a","c"] with guests a and b gives a team holding
                                    // only a.
                                    JSONArray members = teamMember.getJSONArray("members");
                                    for (int i = 0; i < members.length(); i++) {
                                        for (int j = 0; j < guestModels.size(); j++) {
                                            GuestModel guestModel = guestModels.get(j);
                                            if (members.getString(i).equals(guestModel.getId())) {
                                                guestModel.setTeamId(key);
                                                teamMemberModels.add(guestModel);
                                                break;
                                            }
                                        }
                                    }

                                    // Teams start at 0 points; the scoreboard parsed next supplies
                                    // the current totals.
                                    TeamModel teamModel = new TeamModel(key, teamName, 0, teamMemberModels);
                                    teamModels.add(teamModel);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }


                            // The same parser serves the info, gift and scoreboard responses,
                            // which all carry points.byTeam and points.byGuest.
                            Pair<Map<String, Integer>, Map<String, Integer>> scoreboard = parseScoreboard(jObj);
                            Map<String, Integer> scoreboardByTeam = scoreboard.first;
                            Map<String, Integer> scoreboardByGuest = scoreboard.second;

                            // "individual" shows the guest row and "team" the team row; any other
                            // value leaves both hidden.
                            String type = jObj.getString("type");
                            if (type.equals("individual")) {
                                guestContainerView.setVisibility(View.VISIBLE);
                                guestContainerView.setGuestModels(guestModels);
                                guestContainerView.updateGuestModelsPoint(scoreboardByGuest);
                            } else if (type.equals("team")) {
                                teamContainerView.setVisibility(View.VISIBLE);
                                teamContainerView.setTeamModels(teamModels);
                                teamContainerView.updateTeamsModelPoint(scoreboardByTeam, scoreboardByGuest);
                            }

                            // The URL is stored before playback so onResume and retry runs can
                            // replay it.
                            lastRtmpURL = jObj.getString("rtmpUrl");
                            startPlayMedia(lastRtmpURL);
                            String ip = jObj.getString("socketIp");
                            String port = jObj.getString("socketPort");
                            roomId = jObj.getInt("roomId");
                            // The socket connects last, after roomId is assigned, so the AUTH
                            // reply finds roomId positive and joins the room.
                            connectSocket(new InetSocketAddress(ip, Integer.valueOf(port)));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Errors are only logged; with no socket connect the waiter then finishes
                        // the activity after its 5 s wait.
                        Log.d("ERROR", "error => " + error.toString());
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("content-type", "application/json");
                return params;
            }

            @Override
            public byte[] getBody() {
                JSONObject jsonBody = new JSONObject();
                String requestBody = null;
                try {
                    jsonBody.put("liveshowId", liveShowId);

                    requestBody = jsonBody.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    return requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    uee.printStackTrace();
                    return null;
                }
            }
        };

        // Volley waits 500000 ms before timing out and retries once, with a backoff multiplier of
        // 1.
        int socketTimeout = 500000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1f);
        jsonObjReq.setRetryPolicy(policy);
        RequestQueue requestQueue = getRequestQueue();
        requestQueue.add(jsonObjReq);
    }

    private void sendGift(final GuestModel guestModel, final GiftModel giftModel) {
        String url = Settings.getBaseHost() + "/api/v2/liveshow/sendGift";

        StringRequest jsonObjReq = new StringRequest(Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (isFinishing() || isDestroyed()) return;
                        try {
                            JSONObject jObj = new JSONObject(response);
                            // The response carries the new point balance and the full scoreboard.
                            memberPoint = jObj.getInt("remainPoints");

                            Pair<Map<String, Integer>, Map<String, Integer>> scoreboard = parseScoreboard(jObj);
                            Map<String, Integer> scoreboardByTeam = scoreboard.first;
                            Map<String, Integer> scoreboardByGuest = scoreboard.second;

                            // Both containers are updated whichever one is visible, so the hidden
                            // one also keeps current points.
                            guestContainerView.updateGuestModelsPoint(scoreboardByGuest);
                            teamContainerView.updateTeamsModelPoint(scoreboardByTeam, scoreboardByGuest);
                            // After the server accepts the gift it is broadcast on the socket with
                            // amount 1; other viewers then get a LIVESHOW_GIFT event.
                            mSocket.sendLiveShowGift(userId, guestModel.getId(), giftModel.mId, 1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("ERROR", "error => " + error.toString());
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("content-type", "application/json");
                return params;
            }

            @Override
            public byte[] getBody() {
                // Body names the show, gift, room, giver (this user), target guest and the guest's
                // team id set during team parsing.
                JSONObject jsonBody = new JSONObject();
                String requestBody = null;
                try {
                    jsonBody.put("liveshowId", liveShowId);
                    jsonBody.put("giftId", giftModel.mId);
                    jsonBody.put("roomId", roomId);
                    jsonBody.put("giveUserId", userId);
                    jsonBody.put("targetUserId", guestModel.getId());
                    jsonBody.put("teamId", guestModel.getTeamId());

                    requestBody = jsonBody.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    return requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    uee.printStackTrace();
                    return null;
                }
            }
        };

        int socketTimeout = 500000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1f);
        jsonObjReq.setRetryPolicy(policy);
        RequestQueue requestQueue = getRequestQueue();
        requestQueue.add(jsonObjReq);
    }

    private void getScoreboard() {
        // Disposing first stops the ticker from re-emitting the last true each second, which would
        // otherwise call this method again every second while the request is in flight.
        unsubscribeUpdateScoreboardEvent();
        String url = Settings.getBaseHost() + "/api/v2/liveshow/scoreboard";

        StringRequest jsonObjReq = new StringRequest(Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (isFinishing() || isDestroyed()) return;
                        try {
                            JSONObject jObj = new JSONObject(response);
                            Pair<Map<String, Integer>, Map<String, Integer>> scoreboard = parseScoreboard(jObj);
                            Map<String, Integer> scoreboardByTeam = scoreboard.first;
                            Map<String, Integer> scoreboardByGuest = scoreboard.second;

                            guestContainerView.updateGuestModelsPoint(scoreboardByGuest);
                            teamContainerView.updateTeamsModelPoint(scoreboardByTeam, scoreboardByGuest);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Resubscribing happens even when parsing fails, so later gifts still
                        // trigger refreshes.
                        subscribeUpdateScoreboardEvent();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("ERROR", "error => " + error.toString());
                        // On error the subscription is restored only if the activity is still
                        // alive.
                        if (isFinishing() || isDestroyed()) return;
                        subscribeUpdateScoreboardEvent();
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("content-type", "application/json");
                return params;
            }

            @Override
            public byte[] getBody() {
                JSONObject jsonBody = new JSONObject();
                String requestBody = null;
                try {
                    jsonBody.put("liveshowId", liveShowId);
                    requestBody = jsonBody.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    return requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    uee.printStackTrace();
                    return null;
                }
            }
        };

        int socketTimeout = 500000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1f);
        jsonObjReq.setRetryPolicy(policy);
        RequestQueue requestQueue = getRequestQueue();
        requestQueue.add(jsonObjReq);
    }

    private RequestQueue getRequestQueue() {
        // One queue is created on first use and reused by all three requests; onDestroy stops it.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(this);
        }
        return mRequestQueue;
    }

    /**
     * Reads points.byTeam and points.byGuest into maps keyed by id. A missing object throws to the
     * caller, while a single non-integer value is skipped. Example:
     * {"byTeam":{"t1":5},"byGuest":{"g1":3,"g2":"x"}} gives ({t1=5}, {g1=3}).
     */
    private Pair<Map<String, Integer>, Map<String, Integer>> parseScoreboard(JSONObject jObj) throws JSONException {
        JSONObject pointsObject = jObj.getJSONObject("points");
        JSONObject scoreboardByTeam = pointsObject.getJSONObject("byTeam");
        JSONObject scoreboardByGuest = pointsObject.getJSONObject("byGuest");
        Iterator<String> teamIterator = scoreboardByTeam.keys();
        Iterator<String> guestIterator = scoreboardByGuest.keys();

        Map<String, Integer> mapScoreboardByTeam = new HashMap<>();
        Map<String, Integer> mapScoreboardByGuest = new HashMap<>();
        // Keys whose values fail getInt are left out of the map rather than failing the whole
        // parse.
        while (teamIterator.hasNext()) {
            String key = teamIterator.next();
            try {
                int value = scoreboardByTeam.getInt(key);
                mapScoreboardByTeam.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        while (guestIterator.hasNext()) {
            String key = guestIterator.next();
            try {
                int value = scoreboardByGuest.getInt(key);
                mapScoreboardByGuest.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // first holds team totals and second guest totals; callers read them in that order.
        return Pair.create(mapScoreboardByTeam, mapScoreboardByGuest);
    }

    private void subscribeUpdateScoreboardEvent() {
        // combineLatest emits only after both the ticker and the subject have emitted, then on
        // each later tick with the latest flag. Since the subject does not replay, a new
        // subscription waits for the next gift; then the current or next tick fires getScoreboard,
        // which disposes the subscription so one burst of gifts yields one fetch.
        updateScoreboardDisposable = Observable.combineLatest(observableCountTime, updateScoreboardSubject, new BiFunction<Long, Boolean, Boolean>() {
            @Override
            public Boolean apply(Long aLong, Boolean aBoolean) throws Exception {
                Log.d("Debug", "aLong : " + aLong);
                Log.d("Debug", "aBoolean : " + aBoolean);
                return aBoolean;
            }
        }).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean aBoolean) {
                // Only a true value fetches; the shown code only ever sends true into the subject.
                if (aBoolean) {
                    getScoreboard();
                }
            }
        });
    }

    private void unsubscribeUpdateScoreboardEvent() {
        if (updateScoreboardDisposable != null) {
            updateScoreboardDisposable.dispose();
        }
    }

    private void createPlayer() {
        try {
            ArrayList<String> options = new ArrayList<>();

            // LibVLC options: any hardware decoder, OpenSL ES audio output, a 2000 ms network
            // cache, audio time-stretching, dropping late frames, no overlays, and reduced
            // statistics and logging.
            options.add("--avcodec-hw=any");
            options.add("--ffmpeg-hw");
            options.add("--no-avcodec-hurry-up");
            options.add("--aout=opensles");
            options.add("--network-caching=2000");
            options.add("--audio-time-stretch");
            options.add("--drop-late-frames");
            options.add("--no-overlay");
            options.add("--postproc-q=6");
            options.add("--no-stats");
            options.add("--quiet-synchro");
            options.add("--quiet");

            mLibVLC = new LibVLC(this, options);
            // The activity receives player events in onEvent once this listener is set.
            mMediaPlayer = new MediaPlayer(mLibVLC);
            mMediaPlayer.setEventListener(this);

            final IVLCVout vout = mMediaPlayer.getVLCVout();
            // The video goes to the inflated SurfaceView when present, with subtitles on the
            // overlay surface; the TextureView is the fallback.
            if (mVideoSurface != null) {
                vout.setVideoView(mVideoSurface);

                if (mSubtitlesSurface != null)
                    vout.setSubtitlesView(mSubtitlesSurface);
            } else
                vout.setVideoView(mVideoTexture);

            // Attaching with this activity routes layout changes to onNewVideoLayout.
            vout.attachViews(this);
        } catch (Exception e) {
            // A failure is logged and shown as a toast; a player whose LibVLC could not be built
            // stays null, so later startPlayMedia calls return at once.
            e.printStackTrace();
            Logger.e(TAG, "create player fail! " + e.getMessage());
            Logger.toast(this, getString(R.string.error_in_starting_stream));
        }
    }

    /**
     * The guard is on mLibVLC. The order is stop, detach views, release the player, then release
     * the library. Both fields are cleared.
     */
    private void releasePlayer() {
        if (mLibVLC == null)
            return;

        mMediaPlayer.stop();
        mMediaPlayer.getVLCVout().detachViews();
        mMediaPlayer.release();
        mMediaPlayer = null;
        mLibVLC.release();
        mLibVLC = null;
    }

    /**
     * Does nothing unless createPlayer has succeeded first. Hardware decoding is enabled and forced
     * for this media.
     */
    private void startPlayMedia(String rtmpUrl) {
        Log.d("Debug", "rtmpUrl : " + rtmpUrl);
        if (mLibVLC == null || mMediaPlayer == null) return;
        Media m = new Media(mLibVLC, Uri.parse(rtmpUrl));
        m.setHWDecoderEnabled(true, true);
        mMediaPlayer.setMedia(m);
        m.release();
        mMediaPlayer.play();
    }

    private void filterMessage(Event event) {
        String evtAction = event.getEvent();
        // Only chat, join, system and gift events enter the chat list; all other events only drive
        // the switch in onRxEvent.
        if ("MESSAGE".equals(evtAction) ||
                "ROOM_JOIN".equals(evtAction) ||
                "SYSTEM_MESSAGE".equals(evtAction) ||
                "LIVESHOW_GIFT".equals(evtAction)) {
            mMsgAdapter.add(event);
        }
    }

    private void showGiftDialog(final GuestModel guestModel) {
        // A categoryId below 1 means the show info has not loaded, so no gift dialog opens.
        if (categoryId < 1 || isFinishing() || isDestroyed()) return;
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // The tag is shared with dismissGiftDialog, which removes whatever fragment carries it.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("tag_frag_dialog");
        LiveShowGiftDialogFragment diag;

        // An open gift dialog is retargeted to the tapped guest instead of being replaced, so the
        // mask and the transaction are left untouched.
        if (fragment instanceof LiveShowGiftDialogFragment) {
            LiveShowGiftDialogFragment newFragment = (LiveShowGiftDialogFragment) fragment;
            newFragment.updateGuestModel(guestModel);
        } else {
            // The dialog gets the guest's name, thumbnail and id plus the point balance and gift
            // category at the moment it opens.
            diag = LiveShowGiftDialogFragment.newInstance(guestModel.getNickname(), guestModel.getThumbnail(), guestModel.getId(), memberPoint, categoryId);
            diag.setGiftListener(new LiveShowGiftDialogFragment.GiftListener() {
                @Override
                public void onSendGift(String targetUserName, GiftModel giftModel, int amount) {
                    // The chosen gift goes to sendGift, which charges through HTTP and then
                    // broadcasts it on the socket.
                    sendGift(guestModel, giftModel);
                }

                @Override
                public void onStorePoint() {
                    // Opens the point store dialog while the gift dialog stays open.
                    showStorePointDialog();
                }
            });

            // The mask is shown before the dialog is added so touches outside it close the dialog.
            flGiftMask.setVisibility(View.VISIBLE);
            // A fragment with this tag that is not a gift dialog is removed in the same
            // transaction before the new one is added.
            if (fragment != null) {
                ft.remove(fragment);
            }
            // The dialog is an ordinary fragment added to frag_view_container, not shown as a
            // window.
            ft.add(R.id.frag_view_container, diag, "tag_frag_dialog");
            ft.commit();
        }
    }

    private boolean dismissGiftDialog() {
        // The mask is hidden even when no dialog exists, so calling this is harmless when nothing
        // is open.
        flGiftMask.setVisibility(View.GONE);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("tag_frag_dialog");
        boolean isStillShow = false;
        // Returns true only when a fragment was removed, which lets back and close consume the
        // press.
        if (fragment != null) {
            ft.remove(fragment);
            ft.commit();
            isStillShow = true;
        }
        return isStillShow;
    }

    private void showStorePointDialog() {
        if (isFinishing() || isDestroyed()) return;
        DialogFragment dialogFragment = new LiveBillingIABDialogFragment();
        // The store dialog cannot be cancelled by tapping outside or pressing back.
        dialogFragment.setCancelable(false);
        UiUtils.showSingleDialogFrag(getSupportFragmentManager(), dialogFragment);
    }

    /**
     * The roomId and userId parameters shadow the fields: here userId is the user to kick, not the
     * current user.
     */
    private void showKickDialog(final int roomId, final String userId, String userName) {
        if (isFinishing() || isDestroyed()) return;
        new AlertDialog.Builder(ActivityStreamActivity.this)
                .setMessage(getString(R.string.kick_info, userName))
                .setNegativeButton(R.string.kick_out, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Sends the kick with type 1, the value that the kicked user's KICK_ALERT
                        // handling maps to the kicked dialog.
                        mSocket.kickUser(roomId, userId, 1);
                    }
                })
                .setPositiveButton(R.string.update_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }

    private void showBeenKickedDialog() {
        if (isFinishing() || isDestroyed()) return;
        new AlertDialog.Builder(ActivityStreamActivity.this)
                .setMessage(R.string.you_are_kicked)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }

    private void showSuspendDialog() {
        if (isFinishing() || isDestroyed()) return;
        new AlertDialog.Builder(ActivityStreamActivity.this)
                .setMessage(R.string.you_are_suspend)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }

    private void showInternetNotStable() {
        // The toast goes through runOnUiThread so player events and retry runs can call this from
        // any thread.
        if (!isFinishing() && !isDestroyed()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Logger.toast(ActivityStreamActivity.this, getString(R.string.network_unavailable_retry));
                }
            });
        }
    }

    /**
     * Schedules a single run 3000 ms later; the daemon timer thread hands it to the UI thread, where
     * the player is built and released. The run starts with stopRetry, so a later failure can
     * schedule another run, and a run stopped while it was handed on does nothing. Until then,
     * further startRetry calls do nothing.
     */
    private void startRetry() {
        if (retrying) return;
        retrying = true;
        // A daemon timer thread does not keep the process alive if the activity goes away without
        // cancelling it.
        rtmpRetryTimer = new Timer(true);
        rtmpRetryTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!retrying) return;
                        stopRetry();
                        createPlayer();
                        startPlayMedia(lastRtmpURL);
                        // Warns on runs where the count is 0; the count goes 0, 1, 2, 3 and then
                        // resets, so the 1st, 5th and 9th runs warn.
                        if (retryCount == 0) {
                            showInternetNotStable();
                        }
                        // At count 4 the check below resets it to 0, so it never exceeds 3 between
                        // runs.
                        retryCount++;
                        if (retryCount > 3) {
                            retryCount = 0;
                        }
                    }
                });
            }
        }, 3000);
    }

    private void stopRetry() {
        if (!retrying) return;
        // Cancelling the timer drops a run not yet due; a run already posted to the UI thread is
        // stopped by the retrying check instead.
        rtmpRetryTimer.cancel();
        retrying = false;
    }

    /**
     * Layout changes from the video output are not handled; the method exists only to satisfy the
     * listener interface.
     */
    @Override
    public void onNewVideoLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
    }

    private void confirmFinish() {
        // Cancel just closes the dialog; only OK leaves the room.
        new AlertDialog.Builder(this)
                .setMessage(R.string.confirm_leave_live)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Leaving the room is sent before finishing, and stopRetry keeps a pending
                        // retry from rebuilding the player while closing.
                        mSocket.leaveRoom(roomId);
                        stopRetry();
                        finish();
                    }
                })
                .create()
                .show();
    }

    private void onLiveEnd() {
        // The flag is set first so the disconnect that follows the end of the show raises no error
        // dialog.
        mIsTerminated = true;
        releasePlayer();
        // Any dialog fragment shown through UiUtils, such as the point store, is closed before
        // finishing.
        UiUtils.dismissSingleDialogFrag(getSupportFragmentManager());
        finish();
    }

    @Override
    public void onKeyboardHeightChanged(int height, int orientation) {
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) inputArea.getLayoutParams();
        // A negative height is stored and resets the margin; later positive heights add its
        // absolute value. Example: after -48, a height of 600 gives a bottom margin of 648.
        if (height < 0) {
            additionalHeight = height;
            layoutParams.setMargins(0, 0, 0, 0);
        } else {
            // Only the bottom margin changes; setLayoutParams below applies the edited params to
            // the input row.
            layoutParams.setMargins(0, 0, 0, height+Math.abs(additionalHeight));
        }
        inputArea.setLayoutParams(layoutParams);
    }
}

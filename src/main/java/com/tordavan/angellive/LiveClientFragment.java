/*
 * Runs the viewer's side of a live room: once the view exists it shows a waiting dialog, reads the
 * room server and room id from the JSON argument and connects a socket. On the room-entered event
 * it reveals the controls and starts a LibVLC player on the stream URL carried by that event.
 * Player errors and stream ends release the player and schedule one retry three seconds later on
 * the main thread. Gift combos from the gift controller feed a running total into an Rx emitter,
 * which checks the total against the user's points before sending and animating. Leaving, sharing
 * and the live-end dialog are handled here as well.
 */
package com.tordavan.angellive;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.content.Loader;

import butterknife.BindView;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.tordavan.angellive.adapter.AdPagerAdapter;
import com.tordavan.angellive.gift.GiftController;
import com.tordavan.angellive.gift.GiftModel;
import com.tordavan.angellive.gift.GiftSummary;
import com.tordavan.angellive.http.Response;
import com.tordavan.angellive.impl.LiveManagerImpl;
import com.tordavan.angellive.model.AvatarsData;
import com.tordavan.angellive.model.BarrageData;
import com.tordavan.angellive.model.EventBannersAvatarsResponse;
import com.tordavan.angellive.model.LiveMaster;
import com.tordavan.angellive.model.LiveMasters;
import com.tordavan.angellive.socket.Event;
import com.tordavan.angellive.socket.SocketManager;
import com.tordavan.angellive.tracker.GenericTracker;
import com.tordavan.angellive.utils.PlayApngHelper;
import com.tordavan.angellive.utils.UiUtils;
import com.tordavan.angellive.utils.Utils;
import com.github.sahasbhop.apngview.ApngDrawable;
import com.github.sahasbhop.apngview.ApngImageLoader;
import com.github.sahasbhop.apngview.assist.ApngListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/**
 * Fields used here but not declared, such as mSocket, mRoomInfo, mLiveMaster, mGiftController,
 * mWaitingDialog and mIsSocketConnected, are inherited from LiveFragment. The class itself is the
 * LibVLC surface callback, the video layout listener and the player event listener.
 */
public class LiveClientFragment extends LiveFragment implements IVLCVout.Callback, IVLCVout.OnNewVideoLayoutListener, MediaPlayer.EventListener {
    private final static String TAG = "LiveClientFragment";
    private static final String KEY_ROOM_ID = "roomId";

    /**
     * JSON text from the "bundle_live_info" argument. When it is null or empty, onViewCreated
     * opens no socket and goes straight to checkConnectedOrClose.
     */
    String mLiveInfo;
    /**
     * Holds the payload of the latest socket event, re-parsed as a JSONObject in onRxEvent; here
     * it is only logged.
     */
    JSONObject object;
    /**
     * Created together with mMediaPlayer in createPlayer and nulled together in releasePlayer, so
     * both are null whenever no player exists.
     */
    LibVLC mLibVLC = null;
    MediaPlayer mMediaPlayer = null;

    @BindView(R.id.gift_flow)
    ImageView giftFlow;

    @BindView(R.id.host_avatar_img)
    ImageView hostAvatar;

    @BindView(R.id.host_id_text)
    TextView hostName;

    @BindView(R.id.background)
    ImageView avatarInfoBg;

    @BindView(R.id.track_layout)
    View trackLayout;

    @BindView(R.id.track_btn)
    ImageView track;

    @BindView(R.id.danmaku_chat_1)
    ImageButton barrageChat1;

    @BindView(R.id.danmaku_chat_2)
    ImageButton barrageChat2;

    /**
     * Found by id in setupView rather than bound; it shows the host picture until the player
     * reports Playing.
     */
    ImageView imagePreview;

    /**
     * Holds the preview image; the Playing event makes it invisible so the video shows through.
     */
    FrameLayout framePreview;

    /**
     * The video surface. mHolder is nulled by releasePlayer and set again by createPlayer, and
     * setSize does nothing while it is null.
     */
    private SurfaceView mSurface;
    private SurfaceHolder mHolder;
    private OnClientActListener mListener;
    /**
     * Parsed from the "roomId" key. On AUTH a value above zero makes the socket join that room;
     * otherwise the connect lock is woken without joining.
     */
    int mRoomId;
    ImageButton mBtnLove;
    private Disposable disposable;

    @BindView(R.id.gift_full_auto_cover)
    ImageView giftFullAutoCover;

    @BindView(R.id.gift_full_auto_bg)
    ImageView giftFullAutoBg;

    @BindView(R.id.gift_full_auto_num)
    TextView giftFullAutoNum;

    @BindView(R.id.gift_full_auto_layout)
    View giftFullAutoView;
    private ApngDrawable giftAniApngDrawable;

    /**
     * Captured when the Rx chain is subscribed. subscribeOn(Schedulers.io()) runs that capture on
     * an io thread, so it can still be null just after onActivityCreated; every caller checks for
     * null and drops the combo in that case.
     */
    private ObservableEmitter giftFullAutoEmitter;
    /**
     * Multiple of the latest combo. Each tap on the combo layout adds it to the running total
     * again; a value of 0 blocks both the combo and the taps, and the end of the countdown
     * animation resets it to 0.
     */
    int tempGiftTotalMultiple = 0;

    View mCtrlViewsLayout;

    // Temp cache
    int currentGiftTotalCount = 0;
    /**
     * With currentGiftPoint, feeds the filter: a total passes only if userPoint >= total *
     * giftPoint. Example: 50 points and a 10-point gift let a total of 5 through (50 >= 50) but
     * drop 6 (60 > 50).
     */
    int currentUserPoint = 0;
    int currentGiftPoint = 0;
    /**
     * Set only by playStream; retries, onResume and view re-creation rebuild the player from this
     * value.
     */
    private String lastRtmpURL;
    /**
     * True from startRetry until stopRetry, so at most one retry timer is pending; rtmpRetryTimer
     * is non-null whenever this is true.
     */
    private boolean retrying = false;
    /**
     * Cycles 0, 1, 2, 3, 0; the unstable-network notice is shown only on retries where it is 0.
     */
    private int retryCount = 0;
    private Timer rtmpRetryTimer;
    /**
     * Time of the last unstable-network notice. It starts at construction time, so buffering
     * within the first 5000 ms shows no notice.
     */
    private long showNotStableTime = System.currentTimeMillis();
    /**
     * Set by the Vout player event; onResume rebuilds the player once and clears it, but only
     * while the player is playing.
     */
    private boolean isNeedToRecreateRtmp = false;
    GiftModel currentGiftModel;
    /**
     * True from the start to the end of the combo countdown animation; while set, the gift button
     * does not open the gift sender.
     */
    private boolean isGiftAnimationRunning = false;
    @Override
    protected void setContentView(View rootView) {
        setupBaseView(rootView);
        setupView(rootView);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments may be absent; mLiveInfo then stays null and onViewCreated takes the
        // no-connection branch.
        Bundle args = getArguments();
        if(args != null) {
            mLiveInfo = args.getString("bundle_live_info");
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered before the combo listener is attached, so the emitter can exist by the time a
        // combo arrives; showGiftFullAutoView still checks it for null.
        registerGiftFullAutoTimeOutObservable();
        mGiftController.setGiftFullAutoListener(new GiftController.GiftFullAutoListener() {
            @Override
            public void onGiftFullAuto(GiftModel giftModel, int times, int userPoint) {
                showGiftFullAutoView(giftModel, times, userPoint);
            }
        });

        // createPlayer starts by releasing any existing player, so this call and the matching one
        // in onViewCreated rebuild the stream rather than stacking players. On a first creation
        // lastRtmpURL is still null and nothing happens.
        if(lastRtmpURL != null && !lastRtmpURL.isEmpty()) {
            createPlayer(lastRtmpURL);
        }
    }

    private void setupView(View rootView) {
        setupImageButton(rootView, R.id.live_gift_btn);
        setupImageButton(rootView, R.id.live_love_btn);
        setupImageButton(rootView, R.id.live_share_btn);
        mBtnLove = rootView.findViewById(R.id.live_love_btn);
        mCtrlViewsLayout = rootView.findViewById(R.id.control_views_layout);
        imagePreview = rootView.findViewById(R.id.imagePreview);
        framePreview = rootView.findViewById(R.id.framePreview);
        // The host picture fills the preview frame until the Playing event hides it.
        Picasso.with(getContext()).load(mLiveMaster.getProfilePicture()).noFade().into(imagePreview);
        hostName.setText(mLiveMaster.getDisplayName());
        hostName.setSelected(true);

        // 預先初始化禮物特效畫布
        PlayApngHelper apngHelper = new PlayApngHelper(getActivity(), "");

        // 先撈apng檔
        File apngFile = getGiftAniCacheFile(this.getContext());

        Picasso.with(getContext())
                .load(mLiveMaster.getProfilePicture())
                .noFade()
                .into(hostAvatar);

        // A gift category chosen in the ad pager opens the gift sender for the room owner with
        // that category preselected.
        adPagerAdapter.setOnBehaviorClick(new AdPagerAdapter.OnBehaviorClick() {
            @Override
            public void onUrlClick(String url) {

            }

            @Override
            public void onGiftCategoryClick(int giftCategory) {
                mGiftController.startSendGift(mRoomInfo.mOwnerId, giftCategory);
                Log.e("DEV-TEST", mRoomInfo.mOwnerId+"/"+giftCategory);
            }
        }) ;
    }

    @SuppressLint("CheckResult")
    private void registerGiftFullAutoTimeOutObservable() {
        Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> emitter) throws Exception {
                giftFullAutoEmitter = emitter;
            }
        }).filter(new Predicate<Integer>() {
            @Override
            public boolean test(Integer integer) throws Exception {
                // Compares the emitted total, not the single multiple, against the user's points,
                // so a combo that was affordable at first can stop passing after several taps.
                return currentUserPoint >= (integer * currentGiftPoint);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer o) throws Exception {
                        // do send gift to server
                        mGiftController.onPreSendGift(mRoomInfo.mOwnerId, currentGiftModel, currentGiftTotalCount);
                        // do animation.
                        resetGiftFullAutoTimeOutView(o);
                    }
                });
    }

    /**
     * Copies the bundled "gift_ani.png" asset into app storage on every call and returns where it
     * was written. Below Android N this is the private file area; from N on it is the app's
     * external files directory.
     */
    public File getGiftAniCacheFile(Context context) {

        File dir = null;
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
            dir = context.getFileStreamPath("gift_ani.png");
        } else {
            dir = new File(context.getExternalFilesDir(null), "gift_ani.png");
        }

        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;

        try {
            inputStream = context.getAssets().open("gift_ani.png");

            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
                // From Android N on, the world-readable and world-writeable modes make
                // openFileOutput throw a SecurityException, which is why this call is kept to the
                // older branch.
                fileOutputStream = context.openFileOutput("gift_ani.png", Context.MODE_WORLD_READABLE | Context.MODE_WORLD_WRITEABLE);
            } else {
                File file = new File(context.getExternalFilesDir(null), "gift_ani.png");
                fileOutputStream = new FileOutputStream(file);
            }

            byte[] buffer = new byte[1024];

            int count = 0;

            // Copies in chunks of up to 1024 bytes until read returns -1 at end of stream; an
            // existing file is overwritten.
            while ((count = inputStream.read(buffer)) > 0) {

                fileOutputStream.write(buffer, 0, count);

            }


        } catch (Exception e) {
            // A failed open or copy is only printed; the method still returns the path, which may
            // then point to a missing or partly written file.
            e.printStackTrace();
        } finally {
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The path is built before the copy and returned whatever the copy's outcome.
        return dir;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);

        mSurface = view.findViewById(R.id.surface);
        mHolder = mSurface.getHolder();
        // Controls stay hidden until the ROOM_IN event makes them visible.
        mCtrlViewsLayout.setVisibility(View.INVISIBLE);
        mWaitingDialog = UiUtils.showProgress(getActivity(), getString(R.string.please_wait_connecting));
        // awaitConnect and wakeConnectLock come from the superclass; this class wakes the lock on
        // AUTH without a room, on ROOM_IN and on a failed join.
        awaitConnect();

        if(TextUtils.isEmpty(mLiveInfo)) {
            checkConnectedOrClose();
        }
        else {
            // Gson reads untyped JSON numbers as Double, which is why the room id goes through
            // Utils.getInt rather than a cast.
            HashMap infoMap = new Gson().fromJson(mLiveInfo, HashMap.class);
            SocketAddress roomServer = SocketManager.genAddressFromJsonObj(infoMap);
            mRoomId = Utils.getInt(infoMap.get(KEY_ROOM_ID));
            connectSocket(roomServer);
        }

        if(lastRtmpURL != null && !lastRtmpURL.isEmpty()) {
            createPlayer(lastRtmpURL);
        }

        // Only a LiveClientActivity host receives the surface; other hosts are not told about it.
        if (getActivity() instanceof LiveClientActivity)
            ((LiveClientActivity)getActivity()).setSurfaceView(mSurface);

    }

    @Override
    protected void checkConnectedOrClose() {
        super.checkConnectedOrClose();
        if (mWaitingDialog != null) {
            UiUtils.closeProgress(getActivity(), mWaitingDialog);
            mWaitingDialog = null;
        }

        if(mIsSocketConnected)
            return;

        Activity activity = getActivity();
        if(activity != null) {
            activity.finish();
            Logger.toast(activity, activity.getString(R.string.connect_failed));
        }
    }

    @Override
    public void updateUserInfoMap(LiveMasters userInfos) {
        super.updateUserInfoMap(userInfos);
        // Gift point totals are recomputed each time the superclass updates the user info map.
        updateGiftTotalPoints();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared only when the rebuild actually runs; if the player is not playing,
        // it stays set for a later resume.
        if(isNeedToRecreateRtmp) {
            if(mMediaPlayer != null && mMediaPlayer.isPlaying() && !TextUtils.isEmpty(lastRtmpURL)) {
                isNeedToRecreateRtmp = false;
                createPlayer(lastRtmpURL);
            }
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getActivity().isInPictureInPictureMode();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stopping the retry first sets retrying to false, so a retry already queued on the main
        // thread returns instead of building a player after this release.
        stopRetry();
        releasePlayer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (giftAniApngDrawable != null) {
                giftAniApngDrawable.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnClientActListener; attaching to any other context throws a
        // RuntimeException.
        if (context instanceof OnClientActListener) {
            mListener = (OnClientActListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnHostActListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void trackHost() {
        // Plays the tracking animation once, and only when it ends calls the superclass trackHost
        // and marks the button as tracked, so the track request waits for the animation.
        ApngImageLoader.getInstance().displayApng("assets://"+ "apng/showroom_trace_2.png", track, new ApngImageLoader.ApngConfig(1, true, true), new ApngListener() {
            @Override
            public void onAnimationEnd(ApngDrawable drawable) {
                super.onAnimationEnd(drawable);
                LiveClientFragment.super.trackHost();
                setTrackButtonChecked(true);
            }
        });
    }

    @Override
    public void cancelTrackHost() {
        // Cancels through the superclass, then resets the button, which makes it clickable again.
        super.cancelTrackHost();
        setTrackButtonChecked(false);
    }

    /**
     * Reads "rtmpUrl" from the ROOM_IN payload and stores it in lastRtmpURL, so later retries
     * reuse the same stream.
     */
    private void playStream(HashMap playInfo) {
        String rtmpUrl = (String) playInfo.get("rtmpUrl");
        Logger.d(TAG, "Play stream, " + rtmpUrl);
        this.lastRtmpURL = rtmpUrl;
        createPlayer(rtmpUrl);
    }

    /**
     * Releases any previous player first, so at most one LibVLC instance and one MediaPlayer
     * exist. The options set hardware decoding and a 2000 ms network cache, among others. Any
     * exception is logged and shown as a toast; no retry is scheduled from here.
     */
    private void createPlayer(String media) {
        releasePlayer();
        Log.e("DEV-TEST", media);
        try {
            ArrayList<String> options = new ArrayList<>();
            options.add("--vout=android-display");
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

            mLibVLC = new LibVLC(getActivity(), options);
            mHolder = mSurface.getHolder();
            // Keeps the screen on while the surface is shown.
            mHolder.setKeepScreenOn(true);

            // Creating media player
            mMediaPlayer = new MediaPlayer(mLibVLC);
            // Player events go to onEvent, which drives retries and buffering notices.
            mMediaPlayer.setEventListener(LiveClientFragment.this);

            // Seting up video output
            final IVLCVout vout = mMediaPlayer.getVLCVout();
            vout.setVideoView(mSurface);
            vout.addCallback(this);
            // Attaching with this fragment as listener routes video size changes to
            // onNewVideoLayout, and from there to setSize.
            vout.attachViews(this);
            Media m = new Media(mLibVLC, Uri.parse(media));

            m.setHWDecoderEnabled(true, true);

            mMediaPlayer.setMedia(m);
            m.release();
            mMediaPlayer.play();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(TAG, "create player fail! " + e.getMessage());
            Logger.toast(getContext(), getString(R.string.error_in_starting_stream));
        }
    }

    /**
     * Fits the video inside the screen while keeping its aspect ratio. Example: a 1080x1920
     * portrait screen and 1280x720 video give videoAR 1.78 and screenAR 0.56; the screen is
     * narrower, so h = 1080 / 1.78 = 607 and the surface becomes 1080x607.
     */
    private void setSize(int width, int height) {
        if (mHolder == null || mSurface == null)
            return;

        // get screen size
        int w = getActivity().getWindow().getDecorView().getWidth();
        int h = getActivity().getWindow().getDecorView().getHeight();
        final boolean isPortrait = getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT;

        // Swaps the decor sizes when they disagree with the orientation, so w is the short side in
        // portrait and the long side in landscape.
        if (w > h && isPortrait || w < h && !isPortrait) {
            int i = w;
            w = h;
            h = i;
        }

        float videoAR = (float) width / (float) height;
        float screenAR = (float) w / (float) h;

        if (screenAR < videoAR)
            h = (int) (w / videoAR);
        else
            w = (int) (h * videoAR);

        // force surface buffer size
        mHolder.setFixedSize(width, height);

        // set display size
        ViewGroup.LayoutParams lp = mSurface.getLayoutParams();
        lp.width = w;
        lp.height = h;
        mSurface.setLayoutParams(lp);
        mSurface.invalidate();
    }

    /**
     * Only mLibVLC is tested. The player is released and both fields are nulled. The vout callbacks
     * are removed before LibVLC is released so no layout or surface callback reaches this fragment
     * afterwards.
     */
    private void releasePlayer() {
        if (mLibVLC == null)
            return;

        mMediaPlayer.stop();
        final IVLCVout vout = mMediaPlayer.getVLCVout();
        vout.removeCallback(this);
        vout.detachViews();
        mMediaPlayer.release();
        mMediaPlayer = null;
        // With mHolder null, setSize ignores layout events until createPlayer sets it again.
        mHolder = null;
        mLibVLC.release();
        mLibVLC = null;
    }


    @Override
    public boolean onBackPressed() {
        boolean intercepted = super.onBackPressed();
        if (!intercepted)
            confirmFinish();
        return true;
    }

    @Override
    protected void confirmFinish() {
        new AlertDialog.Builder(getContext())
                .setMessage(R.string.confirm_leave_live)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        needReconnect = false;
                        mSocket.leaveRoom(mRoomId);
                        stopRetry();
                        FragmentActivity activity = LiveClientFragment.this.getActivity();
                        if (LiveClientFragment.this.getActivity() instanceof LiveClientActivity)
                            ((LiveClientActivity)LiveClientFragment.this.getActivity()).isStartPIP = false;
                        if (activity != null) {
                            activity.finish();
                            if(activity.isTaskRoot())
                                MainActivity.startActivity(activity);
                        }
                    }
                })
                .create()
                .show();
    }

    /**
     * Does nothing unless a retry is pending. Cancelling the timer drops a task that has not yet
     * run; a task already handed to the main thread is stopped by its own check of retrying.
     */
    private void stopRetry() {
        if (!retrying)
            return;
        rtmpRetryTimer.cancel();
        retrying = false;
    }

    private void startRetry() {
        if (retrying)
            return;
        retrying = true;
        // A daemon timer thread, so a pending retry does not keep the process alive.
        rtmpRetryTimer = new Timer(true);
        // One-shot task after 3000 ms. The Timer's own thread hands the retry to the main thread,
        // where the player is built and released. The retry starts with stopRetry, so a later
        // error can schedule another retry; one stopped while it was handed on does nothing.
        rtmpRetryTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                FragmentActivity activity = getActivity();
                if (activity != null) activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!retrying)
                            return;
                        stopRetry();
                        LiveClientFragment.this.createPlayer(lastRtmpURL);
                        // Show the unstable network notice once every four retries
                        if(retryCount == 0) {
                            showInternetNotStable();
                        }
                        retryCount++;
                        if(retryCount > 3) retryCount = 0;
                    }
                });
            }
        }, 3000);
    }

    @Override
    public void onRxEvent(Event event) {
        super.onRxEvent(event);
        try {
            String cmd = event.getEvent();
            HashMap resp = event.getDataMap();

            String jsonStr = new Gson().toJson(resp);

            object = new JSONObject(jsonStr);
            Log.e("LIVE-CLIENT",object.toString());


            try {
                switch (cmd) {
                    case "AUTH":
                        Logger.d(TAG, "Authorized");

                        // After authorization, a known room id is joined; without one the connect
                        // lock is released at once.
                        if (mRoomId > 0)
                            mSocket.joinRoom(mRoomId);
                        else
                            wakeConnectLock();
                    break;

                    // Sets the buttons from the room info, marks the socket connected and shows
                    // the controls, then starts the stream. mIsSocketConnected is set before
                    // wakeConnectLock, and checkConnectedOrClose reads that flag to decide whether
                    // to finish the activity.
                    case "ROOM_IN":
                        showGiftFlow();
                        setLoveButtonChecked(mRoomInfo.mLiked);
                        setTrackButtonChecked(mRoomInfo.mTracked);

                        mIsSocketConnected = true;
                        mCtrlViewsLayout.setVisibility(View.VISIBLE);
                        playStream(resp);
                        wakeConnectLock();
                        // fetchUserAvatarsInfo blocks for up to five seconds, so it runs on a
                        // thread of its own instead of the event thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                fetchUserAvatarsInfo();
                            }
                        }).start();
                        break;

                    case "ROOM_EXITED":
                        onLiveEnd();
                        break;

                    // Only a track event carrying the current user's id is logged; others are
                    // ignored.
                    case "TRACK":
                        String fromUserId = (String) event.getData("userId");
                        if (mAuthUserID.equals(fromUserId)) {
                            Logger.d(TAG, "receive track from self, " + fromUserId);
                        }
                        break;

                    default:
                        break;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the first avatar entry marked owned. Only if one exists does it fetch the current
     * user's master info and show the coming-room view with that avatar, the nickname and the
     * profile picture.
     */
    private void fetchUserAvatarsInfo() {
        // Blocks the calling thread, a thread of its own, for up to 5000 ms waiting for the
        // response. A timeout or failure is only logged, and no entry view is shown.
        Future request = LiveManagerImpl.get().getEventBannersAvatars(mRoomInfo.mOwnerId, null);
        AvatarsData ownAvatarsData = null;
        try {
            Response response = (Response) request.get(5000, TimeUnit.MILLISECONDS);
            if(response != null && response.getStatusCode() == 200) {
                String jsonStr = response.getContent();
                if(!TextUtils.isEmpty(jsonStr)) {
                    EventBannersAvatarsResponse responseData = new Gson().fromJson(jsonStr, EventBannersAvatarsResponse.class);
                    if(responseData.avatarList != null) {
                        for(AvatarsData avatarsData : responseData.avatarList) {
                            if(avatarsData.owned) {
                                ownAvatarsData = avatarsData;
                                break;
                            }
                        }
                        if(ownAvatarsData != null) {
                            final String nickname = Settings.getUserData().nickname;
                            final AvatarsData ownedAvatar = ownAvatarsData;
                            AngelLiveServiceHelper.getLiveMasterInfo(new GenericTracker() {
                                public void onSuccess(Response response) {
                                    // A null response or an unparseable body is routed to onError,
                                    // which only closes the waiting dialog.
                                    if(response == null) {
                                        onError("getLiveMasterInfo");
                                        return;
                                    }
                                    UiUtils.closeProgress(getActivity(), mWaitingDialog);
                                    String jsonStr = response.getContent();
                                    LiveMaster liveMaster = new Gson().fromJson(jsonStr, LiveMaster.class);
                                    if(liveMaster == null) {
                                        onError("getLiveMasterInfo");
                                        return;
                                    }
                                    showComingRoomView(ownedAvatar, nickname, liveMaster.getProfilePicture());
                                }

                                public void onError(String error) {
                                    UiUtils.closeProgress(getActivity(), mWaitingDialog);
                                }
                            }, Settings.getUserData().getId());
                        }
                    }
                }
            }
        } catch (InterruptedException | ExecutionException| TimeoutException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void handleErrorEvent(Event event) {
        super.handleErrorEvent(event);
        if(event.getDataMap().containsKey("requestId")) {
            int requestId = Utils.getInt(event.getData("requestId"));
            if(requestId == "IN_ROOM".hashCode()) {
                // join fail
                Logger.d(TAG, "Join room failed.");
                wakeConnectLock();
            } else if(requestId == "LIKE".hashCode()) {
                Logger.d(TAG, (String) event.getData("error"));
                UiUtils.showToast(getContext(), getString(R.string.you_have_already_liked));
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch(v.getId()) {
            case R.id.live_gift_btn:
                if (!isGiftAnimationRunning) {
                    mGiftController.startSendGift(mRoomInfo.mOwnerId);
                }
                break;

            case R.id.live_love_btn:
                mSocket.sendLikeAction();
                mRoomInfo.mLiked = true;
                setLoveButtonChecked(true);
                break;

            case R.id.live_share_btn:
                shareLiveInvite();
                break;
        }
    }

    @Override
    public void shareLiveInvite() {
        String liveMasterString = new Gson().toJson(mLiveMaster);

        Uri deepLink = new Uri.Builder().scheme(getString(R.string.host_scheme))
                .authority(getString(R.string.host_liveroom))
                .appendQueryParameter(getString(R.string.parameter_livemaster), liveMasterString).build();

        Uri httpsDeepLink = new Uri.Builder().scheme("http")
                .authority(getString(R.string.official_url))
                .appendQueryParameter(getString(R.string.deep_link), deepLink.toString()).build();

        FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setDynamicLinkDomain(getString(R.string.firebase_dynamic_link))
                .setLink(httpsDeepLink)
                .setAndroidParameters(
                        new DynamicLink.AndroidParameters.Builder("com.tordavan.truelovelive")
                                .setFallbackUrl(deepLink).build())
                .setIosParameters(
                        new DynamicLink.IosParameters.Builder(getString(R.string.ios_app_id))
                                .setAppStoreId(getString(R.string.ios_app_store_id))
                                .setFallbackUrl(deepLink).build())
                .buildShortDynamicLink(ShortDynamicLink.Suffix.SHORT)
                .addOnCompleteListener(getActivity(), new OnCompleteListener<ShortDynamicLink>() {
                    @Override
                    public void onComplete(@NonNull Task<ShortDynamicLink> task) {
                        if (task.isSuccessful()) {
                            Uri shortLink = task.getResult().getShortLink();
                            // The display name fills two placeholders of the share text, and the
                            // short link fills the third.
                            String shareText = getString(R.string.share_link_content, mLiveMaster.getDisplayName(), mLiveMaster.getDisplayName(), shortLink.toString());

                            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_method)));
                        }
                    }
                });
    }

    /**
     * The checked state also removes the button's click listener, so no further like can be sent
     * from it; the unchecked branch changes only the image.
     */
    public void setLoveButtonChecked(boolean checked) {
        if (checked) {
            mBtnLove.setImageResource(R.drawable.live_love_button_sel);
            mBtnLove.setOnClickListener(null);
        }
        else
            mBtnLove.setImageResource(R.drawable.live_love_button_nor);
    }

    /**
     * Both states loop their animation indefinitely and mirror the state into mRoomInfo.mTracked;
     * the button is clickable only while not tracked.
     */
    public void setTrackButtonChecked(boolean checked) {
        if (checked) {
            String drawableName = "showroom_trace_3.png";
            ApngImageLoader.getInstance().displayApng("assets://"+ "apng/"+drawableName, track, new ApngImageLoader.ApngConfig(Integer.MAX_VALUE, true, true));
            mRoomInfo.mTracked = true;
            track.setClickable(false);
        } else {
            String drawableName = "showroom_trace_1.png";
            ApngImageLoader.getInstance().displayApng("assets://"+ "apng/"+drawableName, track, new ApngImageLoader.ApngConfig(Integer.MAX_VALUE, true, true));
            mRoomInfo.mTracked = false;
            track.setClickable(true);
        }
    }


    /**
     * Plays the intro animation once, then swaps in the looping animation when it ends.
     */
    public void showGiftFlow() {
        String drawableName = "first.png";
        ApngImageLoader.getInstance().displayApng("assets://apng/"+ drawableName, giftFlow, new ApngImageLoader.ApngConfig(1, true, true), new ApngListener(){
            @Override
            public void onAnimationEnd(ApngDrawable drawable) {
                super.onAnimationEnd(drawable);
                String loopName = "loop.png";
                ApngImageLoader.getInstance().displayApng("assets://apng/"+ loopName, giftFlow, new ApngImageLoader.ApngConfig(Integer.MAX_VALUE, true, true));
            }
        });
    }


    /**
     * Each passing total restarts the one-shot progress animation. Its start shows the combo
     * layout, blinks the multiple and marks the animation as running. Its end clears every gift
     * counter and hides the layout, sends the gift with the total that started it and lets the
     * gift button work again.
     */
    private void resetGiftFullAutoTimeOutView(final Integer count) {
        String drawableName = "gift_time_out_progress.png";
        ApngImageLoader.getInstance().displayApng("assets://apng/"+ drawableName, giftFullAutoBg, new ApngImageLoader.ApngConfig(1, true, true), new ApngListener(){
            @Override
            public void onAnimationStart(ApngDrawable drawable) {
                super.onAnimationStart(drawable);
                giftFullAutoView.setVisibility(View.VISIBLE);
                // click here to call again
                Animation blinkAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.blink);
                giftFullAutoNum.startAnimation(blinkAnimation);
                giftFullAutoNum.setText("X" + tempGiftTotalMultiple);
                isGiftAnimationRunning = true;
            }

            @Override
            public void onAnimationEnd(ApngDrawable drawable) {
                super.onAnimationEnd(drawable);
                currentGiftTotalCount = 0;
                tempGiftTotalMultiple = 0;
                currentGiftPoint = 0;
                currentUserPoint = 0;
                giftFullAutoView.setVisibility(View.INVISIBLE);
                mGiftController.onSendGift(mRoomInfo.mOwnerId, currentGiftModel, count);
                isGiftAnimationRunning = false;
            }
        });
    }

    /**
     * Stores the gift's point price, the user's points and the model, then loads both thumbnails.
     * A nonzero multiple is added to the running total, which is emitted. Example: times 3 from a
     * total of 0 emits 3, and a later tap on the layout emits 6.
     */
    private void showGiftFullAutoView(GiftModel giftModel, int times, int userPoint) {
        // setup every gift animation's data.
        currentGiftPoint = giftModel.mPoint;
        currentUserPoint = userPoint;
        currentGiftModel = giftModel;
        Glide.with(this).load(giftModel.mThumbUrl).into(giftFullAutoCover);
        Glide.with(this).load(Settings.getUserData().getProfilePicture()).into(giftInfoAvatar);
        tempGiftTotalMultiple = times;
        // additional update.
        if(giftFullAutoEmitter != null && tempGiftTotalMultiple != 0) {
            currentGiftTotalCount += tempGiftTotalMultiple;
            giftFullAutoEmitter.onNext(currentGiftTotalCount);
        }
    }

    /**
     * Marks the room terminated, stops the video and hides the controls before the end dialog is
     * fetched. On success the end dialog gets the freshly fetched host, or mLiveMaster if the body
     * parses to null; on error the progress closes and the activity finishes.
     */
    private void onLiveEnd() {
        mIsTerminated = true;
        releasePlayer();
        mCtrlViewsLayout.setVisibility(View.INVISIBLE);

        // Close any open single dialog before showing the live end dialog
        UiUtils.dismissSingleDialogFrag(getFragmentManager());
        mWaitingDialog = UiUtils.showProgress(getActivity(), getString(R.string.live_ending));
        AngelLiveServiceHelper.getLiveMasterInfo(new GenericTracker() {
            public void onSuccess(Response response) {
                if(response == null) {
                    onError("getLiveMasterInfo");
                    return;
                }
                UiUtils.closeProgress(getActivity(), mWaitingDialog);
                String jsonStr = response.getContent();
                LiveMaster liveMaster = new Gson().fromJson(jsonStr, LiveMaster.class);
                if(liveMaster == null) liveMaster = mLiveMaster;
                Bundle arg = new Bundle();
                arg.putParcelable("bundle_livemaster", liveMaster);
                arg.putParcelable("bundle_roominfo", mRoomInfo);
                LiveEndDialogFragment liveEndDialogFragment = new LiveEndDialogFragment();
                liveEndDialogFragment.setArguments(arg);
                UiUtils.showSingleDialogFrag(getFragmentManager(), liveEndDialogFragment);
            }

            public void onError(String error) {
                Logger.d(TAG, "error when fetch uer info:" + mLiveMaster.getId());
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    UiUtils.closeProgress(activity, mWaitingDialog);
                    activity.finish();
                }
            }
        }, mLiveMaster.getId());
    }

    @Override
    public void setFullMode(boolean fullMode) {
        super.setFullMode(fullMode);
        safeSetVisibility(avatarInfoBg, fullMode ? View.INVISIBLE : View.VISIBLE);
        safeSetVisibility(hostAvatar, fullMode ? View.INVISIBLE : View.VISIBLE);
        safeSetVisibility(hostName, fullMode ? View.INVISIBLE : View.VISIBLE);
        safeSetVisibility(trackLayout, fullMode ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onSurfacesCreated(IVLCVout vout) {

    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vout) {

    }

    @Override
    public void onNewVideoLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        setSize(width, height);
    }

    @Override
    public void onLoaderReset(Loader<GiftSummary> loader) {

    }

    /**
     * Declares no methods; onAttach only requires that the host implement it.
     */
    public interface OnClientActListener {

    }

    @OnClick(R.id.host_avatar_img)
    void onHostAvatarClick() {
        showHostIntro(mLiveMaster.getId());
    }

    @OnClick(R.id.track_btn)
    void onTrackClick() {
        trackHost();
    }

    @OnClick(R.id.gift_full_auto_layout)
    void onGiftFullAutoClick() {
        if(giftFullAutoEmitter != null && tempGiftTotalMultiple != 0) {
            currentGiftTotalCount += tempGiftTotalMultiple;
            giftFullAutoEmitter.onNext(currentGiftTotalCount);
        }
    }

    @OnClick({R.id.normal_chat, R.id.danmaku_chat_1, R.id.danmaku_chat_2})
    void onChatClick(View view) {
        if (chatData == null && view.getId() != R.id.normal_chat)
            return;
        normalChat.setSelected(false);
        barrageChat1.setSelected(false);
        barrageChat2.setSelected(false);
        switch (view.getId()) {
            case R.id.normal_chat:
                normalChat.setSelected(true);
                selectChatId = -1;
                mMsgEdit.setHint(getString(R.string.input_text));
                break;
            case R.id.danmaku_chat_1:
                barrageChat1.setSelected(true);
                selectChatId = ((BarrageData) chatData.getBarrages().get(0)).getId();
                mMsgEdit.setHint("一般彈幕一則35點");
                break;
            case R.id.danmaku_chat_2:
                barrageChat2.setSelected(true);
                selectChatId = ((BarrageData) chatData.getBarrages().get(1)).getId();
                mMsgEdit.setHint("高級彈幕一則350點");
                break;
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.fragment_live_client;
    }

    @Override
    public void onEvent(MediaPlayer.Event event) {
        switch(event.type) {
            case MediaPlayer.Event.EncounteredError:
                mSocket.playInfo(1, "stop", "", "EncounteredError:releasePlayer,startRetry");
                releasePlayer();
                LiveClientFragment.this.startRetry();
                // falls through to the buffering notice
            case MediaPlayer.Event.Buffering:
                // Limits the notice to one per 5000 ms. Example: after a notice at 0 s, buffering
                // at 3 s is skipped and buffering at 6 s shows one.
                if(System.currentTimeMillis() - showNotStableTime > 5000) {
                    mSocket.playInfo(1, "buffering", "", "Buffering:showInternetNotStable");
                    showNotStableTime = System.currentTimeMillis();
                    showInternetNotStable();
                }
                break;
            case MediaPlayer.Event.Playing:
                Logger.d(TAG, "MediaPlayerPlaying");
                framePreview.setVisibility(View.INVISIBLE);
                mSocket.playInfo(1, "playing", "", "MediaPlayerPlaying:stopRetry");
                // Resets the notice clock, so buffering just after playback starts shows no notice
                // for five seconds.
                showNotStableTime = System.currentTimeMillis();
                LiveClientFragment.this.stopRetry();
                break;
            case MediaPlayer.Event.Paused:
            case MediaPlayer.Event.Stopped:
                Logger.d(TAG, "MediaPlayerStop/Pause");
                mSocket.playInfo(1, "stop", "", "MediaPlayerStop/Pause:none");
                break;
            case MediaPlayer.Event.EndReached:
                Logger.d(TAG, "MediaPlayerEndReached");
                mSocket.playInfo(1, "error", "", "MediaPlayerEndReached:releasePlayer,startRetry");
                releasePlayer();
                LiveClientFragment.this.startRetry();
                break;
            case MediaPlayer.Event.Vout:
                isNeedToRecreateRtmp = true;
                break;
        }
    }
}

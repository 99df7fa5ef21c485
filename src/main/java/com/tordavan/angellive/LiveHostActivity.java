/*
 * Hosts a live broadcast from room creation to summary. On first start it stacks a create-room
 * screen over the broadcasting fragment in one container; when the room is created, it removes
 * that screen and starts the program on the broadcasting fragment. When publishing ends, it
 * fetches the session analysis from the service and then adds a summary fragment whether or not
 * the fetch succeeded. On Android 8.0 and later, pausing while isStartPIP is set shrinks the
 * camera preview into a picture-in-picture window, provided a camera view was passed to
 * setSrsCameraView, and the live panel is hidden in that mode.
 */
package com.tordavan.angellive;

import android.app.PictureInPictureParams;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Rational;
import android.view.WindowManager;

import androidx.annotation.RequiresApi;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.tordavan.angellive.http.Response;
import com.tordavan.angellive.model.LiveAnalysis;
import com.tordavan.angellive.model.RoomInfo;
import com.tordavan.angellive.tracker.GenericTracker;
import com.tordavan.angellive.utils.UiUtils;
import com.google.gson.Gson;

import net.ossrs.yasea.SrsCameraView;

public class LiveHostActivity extends BaseActivity implements CreateRoomFragment.OnCreateRoomListener, LiveHostFragment.OnHostActListener {
    private static final String TAG = LiveHostActivity.class.getSimpleName();
    /**
     * Tags under which the two fragments are added; later callbacks use them to look the fragments
     * up.
     */
    private final static String FRAGMENT_CREATE = "frag_create";
    private final static String FRAGMENT_LIVE = "frag_live";
    /**
     * Reset to true on every resume; clearing it before the activity pauses skips
     * picture-in-picture for that one pause.
     */
    public boolean isStartPIP = true;
    /**
     * Stays null until setSrsCameraView is called, and minimize does nothing while it is null.
     */
    SrsCameraView srsCameraView;
    ProgressDialog mProgDialog;
    /**
     * Created only on API 26 and later, matching the version check in onPause before minimize uses
     * it.
     */
    private PictureInPictureParams.Builder mPictureInPictureParamsBuilder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().setBackgroundDrawableResource(android.R.drawable.screen_background_dark);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_full);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Gives the broadcasting fragment the signed-in user data plus the auth nonce and token
        // from Settings.
        Bundle bundle = new Bundle(3);
        String nonce = Settings.getAuthNonce(this), token = Settings.getAuthToken(this);
        bundle.putParcelable("bundle_livemaster", Settings.getUserData());
        bundle.putString("bundle_nonce", nonce);
        bundle.putString("bundle_token", token);

        LiveHostFragment hostFragment = new LiveHostFragment();
        hostFragment.setArguments(bundle);
        CreateRoomFragment createRoomFragment = new CreateRoomFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Both fragments share one container. The create-room fragment is added second, so it sits
        // above the broadcasting fragment until onCreateRoom removes it.
        fragmentTransaction.add(R.id.fragment_container, hostFragment, FRAGMENT_LIVE);
        fragmentTransaction.add(R.id.fragment_container, createRoomFragment, FRAGMENT_CREATE);
        // After recreation the fragment manager has already restored both fragments.
        if (savedInstanceState == null) {
            fragmentTransaction.commit();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            initPIPParams();
        }
    }

    @RequiresApi(api = 26)
    private void initPIPParams() {
        mPictureInPictureParamsBuilder = new PictureInPictureParams.Builder();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isStartPIP = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isStartPIP) {
            minimize();
        }
    }

    /** Create Room Flow */
    @Override
    public void onCreateRoom(Bundle bundle) {
        // A null bundle yields an empty title, while a bundle without the key yields null, which
        // is passed on as it is.
        String title = bundle != null ? bundle.getString("bundle_room_title") : "";
        Logger.d(TAG, "onCreateRoom, " + title);
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment createFragment = fragmentManager.findFragmentByTag(FRAGMENT_CREATE);
        if (createFragment instanceof CreateRoomFragment) {
            // The removal is committed asynchronously, so startLiveProgram below may run while the
            // create screen is still attached.
            fragmentManager.beginTransaction().remove(createFragment).commit();
        }
        Fragment liveFragment = fragmentManager.findFragmentByTag(FRAGMENT_LIVE);
        if (liveFragment instanceof LiveHostFragment) {
            ((LiveHostFragment) liveFragment).startLiveProgram(title);
        }
    }

    @Override
    public void onEnableFilterBeauty(boolean enabled) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_LIVE);
        if (fragment instanceof LiveHostFragment) {
            ((LiveHostFragment) fragment).setFilterBeauty(enabled);
        }
    }

    @Override
    public void onSwitchCamera() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_LIVE);
        if (fragment instanceof LiveHostFragment) {
            ((LiveHostFragment) fragment).switchCamera();
        }
    }

    @Override
    public void onBackPressed() {
        // The fragment that findFragmentById returns for the container gets first chance; if it is
        // a LiveHostFragment and its own onBackPressed returns true, the event is consumed here.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (!(fragment instanceof LiveHostFragment) || !((LiveHostFragment) fragment).onBackPressed()) {
            super.onBackPressed();
            // When the summary was showing and this activity is the root of its task, the main
            // screen is started so the user does not leave the app.
            if (fragment instanceof LiveSummaryFragment && isTaskRoot()) {
                MainActivity.startActivity(this);
            }
        }

    }

    /** LiveHostFragment Flow */
    @Override
    public void onEndPublish(int liveId, RoomInfo roomInfo) {
        Logger.d(TAG, "onEndPublish, " + liveId);
        // The dialog stays up until showLiveSummary closes it, and every path below ends there.
        mProgDialog = UiUtils.showProgress(this, getString(R.string.ending_publish));
        // no valid id: show the summary without analysis
        if (liveId < 0) {
            showLiveSummary(null, roomInfo);
            return;
        }
        // Both callbacks call showLiveSummary, so a failed request still shows the summary, only
        // without analysis; an empty response body is treated the same way.
        AngelLiveServiceHelper.getLiveAnalysis(liveId, new GenericTracker() {
            @Override
            public void onSuccess(Response response) {
                LiveAnalysis analysis = null;
                if (!TextUtils.isEmpty(response.getContent())) {
                    Gson gson = new Gson();
                    analysis = gson.fromJson(response.getContent(), LiveAnalysis.class);
                }
                showLiveSummary(analysis, roomInfo);
            }

            @Override
            public void onError(String msg) {
                showLiveSummary(null, roomInfo);
            }
        });
    }

    private void showLiveSummary(LiveAnalysis analysis, RoomInfo roomInfo) {
        UiUtils.closeProgress(this, mProgDialog);
        Bundle bundle = new Bundle(1);
        bundle.putParcelable("bundle_liveanalysis", analysis);
        bundle.putParcelable("bundle_roominfo", roomInfo);
        Fragment fragment = new LiveSummaryFragment();
        fragment.setArguments(bundle);
        // commitAllowingStateLoss lets the summary be added even when the network callback arrives
        // after the activity has saved its state, where a plain commit would throw. The summary is
        // added on top of the existing fragments.
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commitAllowingStateLoss();
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Only the live panel is toggled: it is hidden on entering picture-in-picture and shown
        // again on leaving, if the container's current fragment is a LiveFragment.
        if (isInPictureInPictureMode) {
            if (fragment instanceof LiveFragment) {
                ((LiveFragment) fragment).setPanelViewVisibility(false);
            }
        } else if (fragment instanceof LiveFragment) {
            ((LiveFragment) fragment).setPanelViewVisibility(true);
        }
    }

    //画中画

    public void setSrsCameraView(SrsCameraView srsCameraView) {
        this.srsCameraView = srsCameraView;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    void minimize() {
        //画中画模式
        if (srsCameraView != null) {
            // The window takes the camera view's shape: a 1080 by 1920 preview reduces to the
            // ratio 9:16. A ratio outside the range the platform accepts makes
            // enterPictureInPictureMode throw IllegalArgumentException, which is logged, and the
            // activity stays full screen.
            Rational aspectRatio = new Rational(srsCameraView.getWidth(), srsCameraView.getHeight());
            mPictureInPictureParamsBuilder.setAspectRatio(aspectRatio).build();
            try {
                enterPictureInPictureMode(mPictureInPictureParamsBuilder.build());
            } catch (IllegalArgumentException e) {
                Logger.d(TAG, "picture-in-picture not entered: " + e.getMessage());
            }
        }
    }

}

/*
 * Shows a live room as one full-screen fragment in a window kept awake, with the room data read
 * from either a deep-link URI or intent extras. onCreate calls getData to fill mLiveMaster and
 * mLiveInfo. It then does one of three things: fetches the room info by the master's id, shows the
 * fragment at once, or finishes. showFragment hands the master, the stored auth nonce and token,
 * and the info to a LiveClientFragment as arguments. On API 26 and up, pausing enters
 * picture-in-picture shaped like the surface view passed to setSurfaceView, unless isStartPIP was
 * cleared since the last onResume. Entering or leaving that mode hides or shows the fragment's
 * panel.
 */
package com.tordavan.angellive;

import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Rational;
import android.view.SurfaceView;
import android.view.WindowManager;

import androidx.annotation.RequiresApi;
import androidx.fragment.app.Fragment;

import com.tordavan.angellive.http.Response;
import com.tordavan.angellive.model.LiveMaster;
import com.tordavan.angellive.tracker.GenericTracker;
import com.tordavan.angellive.utils.Utils;
import com.google.gson.Gson;

public class LiveClientActivity extends BaseActivity implements LiveClientFragment.OnClientActListener {

    final private static String TAG = LiveClientActivity.class.getSimpleName();

    SurfaceView surfaceView;
    String mLiveInfo;
    LiveMaster mLiveMaster;
    /**
     * Set back to true on every onResume; setting it false before a pause stops that one pause
     * from entering picture-in-picture.
     */
    public boolean isStartPIP = true;

    /**
     * Created only on API 26 and up, and minimize is called only under the same check, so it is
     * non-null wherever it is used.
     */
    private PictureInPictureParams.Builder mPictureInPictureParamsBuilder;


    /**
     * These extra keys must match the ones getData reads when the intent carries no URI.
     */
    public static Intent newStartIntent(Context context, LiveMaster liveMaster, String liveInfo) {
        Intent intent = new Intent(context, LiveClientActivity.class);
        intent.putExtra("bundle_livemaster", liveMaster);
        intent.putExtra("bundle_live_info", liveInfo);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().setBackgroundDrawableResource(android.R.drawable.screen_background_dark);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_full);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // getData may call finish(), but onCreate still continues; with both fields left null, the
        // last branch below finishes again.
        getData();
        // Only the master is known, so the room info is fetched first; a room id of 0 or less is
        // routed to onError, which opens the host intro page and closes this activity.
        if (this.mLiveInfo == null && this.mLiveMaster != null) {
            AngelLiveServiceHelper.getLiveInfo(mLiveMaster.getId(), new GenericTracker() {
                @Override
                public void onSuccess(Response response) {
                    final int roomId = Utils.getInt(response.getJsonObj().get("roomId"));
                    Logger.d(TAG, "get room id:" + roomId);
                    if (roomId <= 0) {
                        onError("Invalid room id");
                    } else {
                        mLiveInfo = response.getContent();
                        showFragment();
                    }
                }

                @Override
                public void onError(String error) {
                    Logger.d(TAG, error);
                    HostIntroActivity.startActivity(LiveClientActivity.this, mLiveMaster);
                    finish();
                }
            });
        } else if (mLiveMaster != null || !TextUtils.isEmpty(mLiveInfo)) {
            showFragment();
        } else {
            Logger.e(TAG, "no room data");
            finish();
        }
        // Runs after the fragment is committed but before any onPause, so the builder exists by
        // the time minimize needs it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            initPIPParams();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void initPIPParams() {
        mPictureInPictureParamsBuilder = new PictureInPictureParams.Builder();
    }

    /**
     * A URI must have the host from host_liveroom and carry the master as JSON in the query
     * parameter; any other URI finishes the activity. Without a URI, both fields come from extras
     * and may be null.
     */
    private void getData() {
        Intent intent = getIntent();
        if (intent != null) {
            Uri uri = getIntent().getData();
            if (uri != null) {
                if (uri.getHost().equals(getString(R.string.host_liveroom))) {
                    String queryParameter = uri.getQueryParameter(getString(R.string.parameter_livemaster));
                    if (!TextUtils.isEmpty(queryParameter)) {
                        this.mLiveMaster = new Gson().fromJson(queryParameter, LiveMaster.class);
                    } else {
                        finish();
                    }
                } else {
                    finish();
                }
            } else {
                this.mLiveMaster = intent.getParcelableExtra("bundle_livemaster");
                this.mLiveInfo = intent.getStringExtra("bundle_live_info");
            }
        }
    }

    /**
     * While this is null, minimize does nothing, so picture-in-picture depends on it being set
     * before the first pause.
     */
    public void setSurfaceView(SurfaceView surfaceView) {
        this.surfaceView = surfaceView;
    }


    /**
     * The fragment is added rather than replaced, so a call is skipped when the container already
     * holds one, such as one restored after recreation.
     */
    private void showFragment() {
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null) {
            return;
        }
        String nonce = Settings.getAuthNonce(this);
        String token = Settings.getAuthToken(this);

        Bundle bundle = new Bundle();
        bundle.putParcelable("bundle_livemaster", this.mLiveMaster);
        bundle.putString("bundle_nonce", nonce);
        bundle.putString("bundle_token", token);
        bundle.putString("bundle_live_info", this.mLiveInfo);
        LiveClientFragment fragment = new LiveClientFragment();
        fragment.setArguments(bundle);

        // The call can come from a network callback after the state is saved; commit() would throw
        // there, while this form lets the transaction go through.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, fragment)
                .commitAllowingStateLoss();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isStartPIP = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(isStartPIP)
            minimize();
        }
    }

    @Override
    public void onBackPressed() {
        // The fragment gets first refusal; a true return means it consumed the back press.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment instanceof LiveClientFragment) {
            if (((LiveClientFragment) fragment).onBackPressed())
                return;
        }

        super.onBackPressed();
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (isInPictureInPictureMode) {
            if (fragment instanceof LiveFragment) {
                ((LiveFragment) fragment).setPanelViewVisibility(false);
            }
        } else {
            if (fragment instanceof LiveFragment) {
                ((LiveFragment) fragment).setPanelViewVisibility(true);
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    void minimize() {
        if (surfaceView != null) {
            // The ratio follows the surface's current pixel size, so 1080 by 1920 gives a portrait
            // window; a zero height or a ratio outside the platform's range makes the entry call
            // throw, and that throw is caught and logged below.
            Rational ratio = new Rational(surfaceView.getWidth(), surfaceView.getHeight());
            mPictureInPictureParamsBuilder.setAspectRatio(ratio).build();
            try {
                enterPictureInPictureMode(mPictureInPictureParamsBuilder.build());
            } catch (IllegalArgumentException e) {
                Logger.d(TAG, "picture-in-picture not entered: " + e.getMessage());
            }
        }
    }
}

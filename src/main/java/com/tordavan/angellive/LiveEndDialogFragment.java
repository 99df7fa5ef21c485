/*
 * A full-screen dialog with a transparent backing, shown when a live broadcast ends. It shows the
 * host avatar, the time since the room was created, a derived popularity figure and a follow
 * button. Master and room info come from the arguments in onCreate, and setupView needs both
 * non-null. Close and home dismiss the dialog; any dismissal finishes the host activity and, if it
 * was the task root, starts the main activity. Track hides itself, raises the local fan count and
 * sends a request whose result is only logged.
 */
package com.tordavan.angellive;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.tordavan.angellive.http.Response;
import com.tordavan.angellive.model.LiveMaster;
import com.tordavan.angellive.model.RoomInfo;
import com.tordavan.angellive.tracker.GenericTracker;
import com.tordavan.angellive.utils.Utility;
import com.tordavan.angellive.utils.Utils;
import com.squareup.picasso.Picasso;

import java.net.HttpURLConnection;
import java.util.Calendar;

public class LiveEndDialogFragment extends DialogFragment implements View.OnClickListener {
    final private static String TAG = LiveEndDialogFragment.class.getSimpleName();

    LiveMaster mLiveMaster;
    RoomInfo mRoomInfo;
    ImageButton mBtnTrack;
    TextView mTvTrack;
    TextView time;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mLiveMaster = bundle.getParcelable("bundle_livemaster");
            mRoomInfo = bundle.getParcelable("bundle_roominfo");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Dropping the window background and stretching the layout to MATCH_PARENT in onStart let
        // the layout's own background fill the screen.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_live_end, container, false);
        setupView(view);
        return view;
    }

    private void setupView(View view) {
        ImageView avatar = view.findViewById(R.id.host_avatar_img);
        Picasso.with(getContext()).load(mLiveMaster.getProfilePicture()).noFade().into(avatar);

        // All three buttons route to onClick; an id missing from the layout is skipped instead of
        // failing.
        setupImageButton(view, R.id.close_live_btn);
        setupImageButton(view, R.id.track_btn);
        setupImageButton(view, R.id.home_btn);

        mBtnTrack = view.findViewById(R.id.track_btn);
        // mBtnTrack must be assigned before this call, since setTrackButtonChecked dereferences
        // it.
        setTrackButtonChecked(mRoomInfo.mTracked);

        // Now minus mCreateAt in milliseconds; a room created 90,000 ms ago passes 90000 to
        // formatDuration.
        long duration = Calendar.getInstance().getTimeInMillis() - mRoomInfo.mCreateAt;
        TextView tvTime = view.findViewById(R.id.time);
        tvTime.setText(Utils.formatDuration(duration));

        // Three user ids give (3 + 1) * 1331 = 5324; an empty list still gives 1331.
        int popularity = (mRoomInfo.getUserIds().size() + 1) * 1331;
        TextView tvPopularity = view.findViewById(R.id.hot_num);
        tvPopularity.setText(Utility.formatPoint(popularity));
    }

    void setupImageButton(View view, @IdRes int resId) {
        ImageButton imageButton = view.findViewById(resId);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
    }

    /**
     * When already tracked, the button is hidden and loses its listener so no second request goes
     * out; otherwise it is shown and keeps the listener set by setupImageButton.
     */
    public void setTrackButtonChecked(boolean checked)
    {
        if (checked) {
            mBtnTrack.setVisibility(View.INVISIBLE);
            mBtnTrack.setOnClickListener(null);
        }
        else {
            mBtnTrack.setVisibility(View.VISIBLE);
        }
    }

    // 设置dialog全屏显示
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The activity is null once the fragment is detached, and then nothing is finished or
        // started.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.finish();
            if (activity.isTaskRoot()) {
                MainActivity.startActivity(activity);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.close_live_btn:
            case R.id.home_btn:
                dismiss();
                break;

            case R.id.track_btn:
                // The button is hidden and the count raised before the server answers; onError
                // only logs, so neither change is undone on failure.
                mBtnTrack.setVisibility(View.INVISIBLE);
                mLiveMaster.fansCount++;
                AngelLiveServiceHelper.trackLiveMaster(new GenericTracker() {
                    @Override
                    public void onSuccess(Response response) {
                        // A reply other than HTTP 200 goes to the same onError as a failed
                        // request.
                        if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                            Logger.d(TAG, "track succeed");
                        }
                        else {
                            onError("trackLiveMaster");
                        }
                    }

                    @Override
                    public void onError(String error) {
                        Logger.e(TAG, "track failed");
                    }
                }, mLiveMaster.getId());
                break;
        }
    }
}

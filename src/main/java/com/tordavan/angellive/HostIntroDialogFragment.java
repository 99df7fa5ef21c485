/*
 * Shows a host's profile card in a dialog pinned to the bottom of the screen and reports the
 * viewer's choice to a listener. onCreate reads the LiveMaster from the bundle_livemaster
 * argument, and onCreateDialog styles the window. setupView then fills the avatar, name,
 * description, counts and track button from it. Each of the three buttons dismisses the dialog
 * first, then calls the matching HostIntroListener method if one was set.
 */
package com.tordavan.angellive;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.tordavan.angellive.model.LiveMaster;
import com.squareup.picasso.Picasso;

import java.util.Locale;

public class HostIntroDialogFragment extends DialogFragment implements View.OnClickListener
{
    private static final String TAG = HostIntroDialogFragment.class.getSimpleName();
    ImageButton mBtnTrack;
    TextView mTvTrack;
    /**
     * Must come from the arguments before onCreateView, since setupView reads it without a null
     * check.
     */
    LiveMaster mLiveMaster;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mLiveMaster = bundle.getParcelable("bundle_livemaster");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        // A transparent background, full width, bottom gravity and the Slide_Bottom animation make
        // the dialog slide up from the bottom edge.
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.Slide_Bottom);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_host_intro, container, false);
        setupView(view);
        return view;
    }

    private void setupView(View view) {
        ImageView ivAvatar = (ImageView)view.findViewById(R.id.host_avatar_img);
        // A null or empty picture URL falls back to the bundled placeholder instead of calling
        // Picasso.
        if (mLiveMaster.getProfilePicture() != null && !mLiveMaster.getProfilePicture().isEmpty()) {
            Picasso.with(getContext()).load(mLiveMaster.getProfilePicture()).noFade().into(ivAvatar);
        } else {
            ivAvatar.setImageResource(R.drawable.live_personal_photo_100);
        }

        TextView tvHostId = (TextView)view.findViewById(R.id.host_id_text);
        String displayId = "";
        // The nickname is shown when present, otherwise the login id.
        if (mLiveMaster.nickname != null && !mLiveMaster.nickname.isEmpty()) {
            displayId = mLiveMaster.nickname;
        } else {
            displayId = mLiveMaster.loginId;
        }
        tvHostId.setText(displayId);

        TextView tvIntro = (TextView)view.findViewById(R.id.host_intro_text);
        tvIntro.setText(mLiveMaster.description);

        final TextView tvTrackCount = (TextView)view.findViewById(R.id.track_count_text);
        mTvTrack = tvTrackCount;
        // Locale.US keeps the counts in ASCII digits whatever the device locale.
        tvTrackCount.setText(String.format(Locale.US, "%d", mLiveMaster.trackerCount));

        final TextView tvFanCount = (TextView)view.findViewById(R.id.fan_count_text);
        tvFanCount.setText(String.format(Locale.US, "%d", mLiveMaster.fansCount));

        final TextView tvLikeCount = (TextView)view.findViewById(R.id.like_count_text);
        tvLikeCount.setText(String.format(Locale.US, "%d", mLiveMaster.likeCount));

        setupImageButton(view, R.id.close_live_btn);
        setupImageButton(view, R.id.reply_btn);
        setupImageButton(view, R.id.track_btn);
        mBtnTrack = (ImageButton)view.findViewById(R.id.track_btn);
        // Any nonzero tracking value counts as already following, so the button shows the unfollow
        // image.
        setTrackButtonChecked(mLiveMaster.tracking == 0 ? false : true);
    }

    /**
     * Ids missing from the layout are skipped, so the helper also works for layouts without a
     * given button.
     */
    void setupImageButton(View view, @IdRes int res) {
        ImageButton button = (ImageButton)view.findViewById(res);
        if (button == null) {
            return;
        }
        button.setOnClickListener(this);
    }

    /**
     * Needs mBtnTrack, which is assigned only in setupView, so callers must wait until the view
     * exists.
     */
    public void setTrackButtonChecked(boolean selected) {
        if (selected) {
            mBtnTrack.setImageResource(R.drawable.unfollow_anchor);
        } else {
            mBtnTrack.setImageResource(R.drawable.live_track_button_nor);
        }
    }

    /**
     * Set through setHostIntroListener; while it is null, every button only dismisses.
     */
    private HostIntroListener mListener;

    @Override
    public void onClick(View view) {
        int resId = view.getId();
        switch (resId) {
            case R.id.close_live_btn:
                dismiss();
                break;

            case R.id.reply_btn:
                dismiss();
                if (mListener != null) {
                    mListener.onReply(mLiveMaster);
                }
                break;

            case R.id.track_btn:
                dismiss();
                if (mListener != null) {
                    // The choice uses the tracking value captured when the dialog was opened;
                    // nothing here changes tracking or the button afterwards.
                    if (mLiveMaster.tracking == 0) {
                        mListener.onTrack(mLiveMaster);
                    } else {
                        mListener.onCancelTrack(mLiveMaster);
                    }
                }
                break;
        }
    }

    public void setHostIntroListener(HostIntroListener listener) {
        mListener = listener;
    }

    public interface HostIntroListener{
        void onReply(LiveMaster liveMaster);
        void onTrack(LiveMaster liveMaster);
        void onCancelTrack(LiveMaster liveMaster);
    }
}

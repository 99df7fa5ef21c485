/*
 * Shows the broadcaster's extra controls (beauty filter, microphone, camera and share) in a bottom
 * dialog and reports taps to a MoreItemListener. The three on/off states live in boolean fields,
 * so a host can set them before the view exists. onCreateView binds the buttons through
 * ButterKnife and copies the flags into their selected state. Click handlers first tell the
 * listener the new state, then update the button and flag through the same update methods the host
 * uses.
 */
package com.tordavan.angellive;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

public class HostMoreDialogFragment extends DialogFragment {
    boolean mBeautyEnabled;
    boolean mCameraEnabled;
    boolean mMicEnabled;
    MoreItemListener mListener;
    @BindView(R.id.filter_beauty_image)
    Button mImgFilterBeauty;
    @BindView(R.id.mic_image)
    Button mImgMic;
    @BindView(R.id.camera_image)
    Button mImgCamera;
    @BindView(R.id.share)
    Button share;

    /**
     * Beauty and camera start on; mic keeps the boolean default, false, until updateMic is called.
     */
    public HostMoreDialogFragment() {
        mBeautyEnabled = true;
        mCameraEnabled = true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_host_more, container, false);
        ButterKnife.bind(this, view);
        mImgFilterBeauty.setSelected(mBeautyEnabled);
        mImgMic.setSelected(mMicEnabled);
        mImgCamera.setSelected(mCameraEnabled);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(0));
        DisplayMetrics display = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(display);
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.gravity = Gravity.BOTTOM;
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(attributes);
    }

    /**
     * Calls made before the view is bound, or after unbinding, only store the flag; onCreateView
     * shows it.
     */
    public void updateFilterBeauty(boolean enabled) {
        mBeautyEnabled = enabled;
        if (mImgFilterBeauty == null) {
            return;
        }
        mImgFilterBeauty.setSelected(enabled);
    }

    /**
     * Same pattern as updateFilterBeauty: the flag is always stored, and the button changes only
     * while bound.
     */
    public void updateMic(boolean enabled) {
        mMicEnabled = enabled;
        if (mImgMic == null) {
            return;
        }
        mImgMic.setSelected(enabled);
    }

    public void updateCamera(boolean enabled) {
        if (mImgCamera == null) {
            return;
        }
        mCameraEnabled = enabled;
        mImgCamera.setSelected(enabled);
    }

    public void setMoreItemListener(MoreItemListener listener) {
        mListener = listener;
    }

    @OnClick(R.id.filter_beauty_image)
    void onFIlterBeautyClick() {
        if (mListener != null) {
            // Both negations read the same unchanged selection, so they agree: a selected button
            // sends false to the listener and is then shown unselected. Without a listener the
            // click changes nothing.
            mListener.onEnableFilterBeauty(!mImgFilterBeauty.isSelected());
            updateFilterBeauty(!mImgFilterBeauty.isSelected());
        }
    }

    @OnClick(R.id.mic_image)
    void onMicClick() {
        if (mListener != null) {
            mListener.onEnableMicrophone(!mImgMic.isSelected());
            updateMic(!mImgMic.isSelected());
        }
    }

    @OnClick(R.id.camera_image)
    void onCameraClick() {
        if (mListener != null) {
            // The camera button carries no on/off meaning of its own; the flag simply flips on
            // each switch, for example true to false.
            mListener.onSwitchCamera();
            updateCamera(!mCameraEnabled);
        }
    }

    @OnClick(R.id.share)
    void onShareClick() {
        if (mListener != null) {
            mListener.onShare();
        }
    }

    public interface MoreItemListener {
        void onEnableFilterBeauty(boolean enabled);
        void onEnableMicrophone(boolean enabled);
        void onSwitchCamera();
        void onShare();
        void onReplyGift();
    }
}

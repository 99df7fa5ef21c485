/*
 * Connects HostMoreDialogFragment to its layout in the form ButterKnife expects. The constructor
 * finds each of the four buttons by id, stores it in the fragment's field and routes its clicks to
 * the matching fragment method. unbind reverses every step. It keeps its own references to the
 * views so it can still remove their listeners after the fragment's fields are cleared.
 */
package com.tordavan.angellive;

import android.view.View;
import android.widget.Button;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class HostMoreDialogFragment_ViewBinding implements Unbinder {
  private HostMoreDialogFragment target;

  private View filterBeautyView;
  private View micView;
  private View cameraView;
  private View shareView;

  @UiThread
  public HostMoreDialogFragment_ViewBinding(final HostMoreDialogFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is absent, and castView throws if the view is not a
    // Button, so a layout mismatch fails here rather than later as a null field.
    view = Utils.findRequiredView(source, R.id.filter_beauty_image, "field 'mImgFilterBeauty' and method 'onFIlterBeautyClick'");
    target.mImgFilterBeauty = Utils.castView(view, R.id.filter_beauty_image, "field 'mImgFilterBeauty'", Button.class);
    filterBeautyView = view;
    // Clicks go through ButterKnife's DebouncingOnClickListener, which ignores clicks that arrive
    // in quick succession right after one it has just handled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onFIlterBeautyClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.mic_image, "field 'mImgMic' and method 'onMicClick'");
    target.mImgMic = Utils.castView(view, R.id.mic_image, "field 'mImgMic'", Button.class);
    micView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onMicClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.camera_image, "field 'mImgCamera' and method 'onCameraClick'");
    target.mImgCamera = Utils.castView(view, R.id.camera_image, "field 'mImgCamera'", Button.class);
    cameraView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onCameraClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.share, "field 'share' and method 'onShareClick'");
    target.share = Utils.castView(view, R.id.share, "field 'share'", Button.class);
    shareView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onShareClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    HostMoreDialogFragment target = this.target;
    // A second unbind throws, because target was already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // With these fields null, the fragment's update methods keep only their flags, as its own
    // comment describes.
    target.mImgFilterBeauty = null;
    target.mImgMic = null;
    target.mImgCamera = null;
    target.share = null;

    // Removing the listeners drops the views' references back to the fragment.
    filterBeautyView.setOnClickListener(null);
    filterBeautyView = null;
    micView.setOnClickListener(null);
    micView = null;
    cameraView.setOnClickListener(null);
    cameraView = null;
    shareView.setOnClickListener(null);
    shareView = null;
  }
}

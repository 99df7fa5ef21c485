/*
 * Fills ListViewHolder's picture, user name, login id and track button from the row view.
 * findRequiredViewAsType fails if any id is absent or has the wrong type. unbind nulls the four
 * fields and the stored target.
 */
package com.tordavan.angellive;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class RecommendsAdapter$ListViewHolder_ViewBinding implements Unbinder {
  private RecommendsAdapter.ListViewHolder target;

  @UiThread
  public RecommendsAdapter$ListViewHolder_ViewBinding(RecommendsAdapter.ListViewHolder target,
      View source) {
    this.target = target;

    target.picture = Utils.findRequiredViewAsType(source, R.id.imagebutton_thumbImage, "field 'picture'", ImageView.class);
    target.nickName = Utils.findRequiredViewAsType(source, R.id.textview_userName, "field 'nickName'", TextView.class);
    target.loginId = Utils.findRequiredViewAsType(source, R.id.textview_loginId, "field 'loginId'", TextView.class);
    target.trackBtn = Utils.findRequiredViewAsType(source, R.id.button_tracking, "field 'trackBtn'", ToggleButton.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    RecommendsAdapter.ListViewHolder target = this.target;
    // Clearing the target first makes the check above reject every later unbind call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.picture = null;
    target.nickName = null;
    target.loginId = null;
    target.trackBtn = null;
  }
}

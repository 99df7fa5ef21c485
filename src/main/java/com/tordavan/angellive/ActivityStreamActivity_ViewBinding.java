/*
 * Assigns the live show activity's view fields from a root view and sets them back to null on
 * unbind. The one-argument constructor searches the activity's whole window, and the two-argument
 * one searches any root it is given. The eleven fields set in the constructor are the same eleven
 * that unbind clears, so a field added to one list must be added to the other.
 */
package com.tordavan.angellive;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tordavan.angellive.ui.GuestContainerView;
import com.tordavan.angellive.ui.TeamContainerView;

/**
 * Binds the live show screen's views by id. findRequiredViewAsType fails right away if a view is
 * missing or has the wrong type.
 */
public class ActivityStreamActivity_ViewBinding implements Unbinder {
  private ActivityStreamActivity target;

  @UiThread
  public ActivityStreamActivity_ViewBinding(ActivityStreamActivity target) {
    // The decor view is the window's top view, so every id in the content layout can be found
    // under it.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ActivityStreamActivity_ViewBinding(ActivityStreamActivity target, View source) {
    // Kept so that unbind can reach the activity; a null value here means the bindings are already
    // cleared.
    this.target = target;

    // The quoted field description appears in the exception message when the view is missing or
    // has the wrong type.
    target.closeBtn = Utils.findRequiredViewAsType(source, R.id.close_live_btn, "field 'closeBtn'", ImageButton.class);
    target.inputArea = Utils.findRequiredViewAsType(source, R.id.input_bottom_nav, "field 'inputArea'", ConstraintLayout.class);
    target.mMsgListView = Utils.findRequiredViewAsType(source, R.id.msg_list, "field 'mMsgListView'", ListView.class);
    target.msgSendBtn = Utils.findRequiredViewAsType(source, R.id.msg_send_btn, "field 'msgSendBtn'", FrameLayout.class);
    target.mMsgEdit = Utils.findRequiredViewAsType(source, R.id.msg_edit, "field 'mMsgEdit'", EditText.class);
    target.apngImageView = Utils.findRequiredViewAsType(source, R.id.apngImageView, "field 'apngImageView'", ImageView.class);
    target.gifImageView = Utils.findRequiredViewAsType(source, R.id.gifImageView, "field 'gifImageView'", ImageView.class);
    target.guestContainerView = Utils.findRequiredViewAsType(source, R.id.llGustContainer, "field 'guestContainerView'", GuestContainerView.class);
    target.teamContainerView = Utils.findRequiredViewAsType(source, R.id.llTeamContainer, "field 'teamContainerView'", TeamContainerView.class);
    target.flGiftMask = Utils.findRequiredViewAsType(source, R.id.flGiftMask, "field 'flGiftMask'", FrameLayout.class);
    target.clLoot = Utils.findRequiredViewAsType(source, R.id.clLoot, "field 'clLoot'", ConstraintLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ActivityStreamActivity target = this.target;
    // Unbinding works only once. The first call clears target, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields drops the activity's references to the views.
    target.closeBtn = null;
    target.inputArea = null;
    target.mMsgListView = null;
    target.msgSendBtn = null;
    target.mMsgEdit = null;
    target.apngImageView = null;
    target.gifImageView = null;
    target.guestContainerView = null;
    target.teamContainerView = null;
    target.flGiftMask = null;
    target.clLoot = null;
  }
}

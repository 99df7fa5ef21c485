/*
 * Connects the views of the client-info dialog layout to a ClientInfoDialog.Builder and routes
 * their clicks to it. The constructor looks up each required view by id, stores it in the
 * Builder's fields, and attaches click listeners that call the Builder's handler methods. The
 * report, close, tag and home views get only a listener, with no field. unbind reverses this, and
 * it can run only once.
 */
package com.tordavan.angellive.ui;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tordavan.angellive.R;

public class ClientInfoDialog$Builder_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind; a null value marks the bindings as already cleared.
   */
  private ClientInfoDialog.Builder target;

  /**
   * Each of these six view fields keeps a view that has a click listener, so unbind can remove
   * that listener later.
   */
  private View view7f090203;

  private View view7f09037b;

  private View view7f0902d0;

  private View view7f0900f1;

  private View view7f09033d;

  private View view7f0901bc;

  @UiThread
  public ClientInfoDialog$Builder_ViewBinding(final ClientInfoDialog.Builder target, View source) {
    this.target = target;

    View view;
    target.avatar = Utils.findRequiredViewAsType(source, R.id.avatar, "field 'avatar'", CircleImageView.class);
    target.name = Utils.findRequiredViewAsType(source, R.id.name, "field 'name'", TextView.class);
    target.trackNum = Utils.findRequiredViewAsType(source, R.id.track_num, "field 'trackNum'", TextView.class);
    target.fansNum = Utils.findRequiredViewAsType(source, R.id.fans_num, "field 'fansNum'", TextView.class);
    target.likeNum = Utils.findRequiredViewAsType(source, R.id.like_num, "field 'likeNum'", TextView.class);
    target.info = Utils.findRequiredViewAsType(source, R.id.info, "field 'info'", TextView.class);
    view = Utils.findRequiredView(source, R.id.kick, "field 'kick' and method 'onKickClick'");
    target.kick = Utils.castView(view, R.id.kick, "field 'kick'", Button.class);
    view7f090203 = view;
    // The debouncing listener drops rapid repeat clicks, so a double tap does not call the handler
    // twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onKickClick();
      }
    });
    target.kickDivider = Utils.findRequiredView(source, R.id.kick_divider, "field 'kickDivider'");
    view = Utils.findRequiredView(source, R.id.track, "field 'track' and method 'onTrackClick'");
    target.track = Utils.castView(view, R.id.track, "field 'track'", Button.class);
    view7f09037b = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onTrackClick();
      }
    });
    target.levelImg = Utils.findRequiredViewAsType(source, R.id.img_level, "field 'levelImg'", ImageView.class);
    target.levelText = Utils.findRequiredViewAsType(source, R.id.tx_level, "field 'levelText'", TextView.class);
    // The report button is only clicked, never stored on the Builder, so it is looked up without a
    // cast.
    view = Utils.findRequiredView(source, R.id.report, "method 'onReportClick'");
    view7f0902d0 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onReportClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.close, "method 'onCloseClick'");
    view7f0900f1 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onCloseClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.tag, "method 'onTagClick'");
    view7f09033d = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onTagClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.home, "method 'onHomeClick'");
    view7f0901bc = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onHomeClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // A local copy is taken before the field is cleared, so the views can still be reset through
    // it.
    ClientInfoDialog.Builder target = this.target;
    // A second call fails here instead of clearing fields that are already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.avatar = null;
    target.name = null;
    target.trackNum = null;
    target.fansNum = null;
    target.likeNum = null;
    target.info = null;
    target.kick = null;
    target.kickDivider = null;
    target.track = null;
    target.levelImg = null;
    target.levelText = null;

    // Removing the listeners drops their references to the Builder, so the views no longer keep it
    // reachable.
    view7f090203.setOnClickListener(null);
    view7f090203 = null;
    view7f09037b.setOnClickListener(null);
    view7f09037b = null;
    view7f0902d0.setOnClickListener(null);
    view7f0902d0 = null;
    view7f0900f1.setOnClickListener(null);
    view7f0900f1 = null;
    view7f09033d.setOnClickListener(null);
    view7f09033d = null;
    view7f0901bc.setOnClickListener(null);
    view7f0901bc = null;
  }
}

/*
 * Connects RoomControlActivity's view fields and click methods to the views in its layout, and
 * later disconnects them. The constructor looks up each view, keeps the clickable ones, and
 * attaches listeners that call back into the activity. unbind clears the activity's fields and
 * detaches those listeners, and it may run only once.
 */
package com.tordavan.angellive;

import android.view.View;
import android.widget.EditText;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class RoomControlActivity_ViewBinding implements Unbinder {
  private RoomControlActivity target;

  private View view7f0900ec;

  private View view7f090079;

  private View view7f090170;

  @UiThread
  public RoomControlActivity_ViewBinding(RoomControlActivity target) {
    // Uses the window's decor view as the root, so ids are looked up across the whole window.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public RoomControlActivity_ViewBinding(final RoomControlActivity target, View source) {
    this.target = target;

    View view;
    // Each lookup throws if the id is missing from the layout or the view has the wrong type, and
    // the message names the field or method involved.
    target.search = Utils.findRequiredViewAsType(source, R.id.search, "field 'search'", EditText.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.clean, "method 'onCleanClick'");
    view7f0900ec = view;
    // The debouncing listener ignores a second click in the same frame, so a double tap runs the
    // handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCleanClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnBack, "method 'onBackClick'");
    view7f090079 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onBackClick();
      }
    });
    // The finish button reuses onBackClick, so it behaves exactly like the back button.
    view = Utils.findRequiredView(source, R.id.finish, "method 'onBackClick'");
    view7f090170 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onBackClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    RoomControlActivity target = this.target;
    // A second unbind fails at once instead of touching views that were already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.search = null;
    target.recyclerView = null;

    // Detaching the listeners drops their references to the activity, so these views no longer
    // keep it reachable.
    view7f0900ec.setOnClickListener(null);
    view7f0900ec = null;
    view7f090079.setOnClickListener(null);
    view7f090079 = null;
    view7f090170.setOnClickListener(null);
    view7f090170 = null;
  }
}

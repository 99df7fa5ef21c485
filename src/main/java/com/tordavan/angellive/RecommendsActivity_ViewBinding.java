/*
 * Connects RecommendsActivity to its views: it finds the recycler view and the complete button in
 * the source view and stores the recycler view in the activity's field. Button clicks go through a
 * debouncing listener to onCompleteClick. unbind clears the field and the button listener and can
 * run once; a second call throws IllegalStateException.
 */
package com.tordavan.angellive;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class RecommendsActivity_ViewBinding implements Unbinder {
  private RecommendsActivity target;

  /**
   * Kept so unbind can remove the click listener.
   */
  private View completeView;

  @UiThread
  public RecommendsActivity_ViewBinding(RecommendsActivity target) {
    // With no source given, views are searched from the window's decor view, so the content view
    // must already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public RecommendsActivity_ViewBinding(final RecommendsActivity target, View source) {
    this.target = target;

    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.btnComplete, "method 'onCompleteClick'");
    completeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCompleteClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    RecommendsActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;

    completeView.setOnClickListener(null);
    completeView = null;
  }
}

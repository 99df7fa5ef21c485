/*
 * Connects GiftCollectionFragment to its layout. The constructor looks up the required recycler
 * view for the fragment's field and wires the quit view to onQuitClick through a debouncing click
 * listener. unbind clears those references and detaches the listener, and it may run only once per
 * binding, because a second call finds the target already null and throws IllegalStateException.
 */
package com.tordavan.angellive.gift;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tordavan.angellive.R;

public class GiftCollectionFragment_ViewBinding implements Unbinder {
  private GiftCollectionFragment target;

  /**
   * The quit view is kept only so that unbind can remove its click listener.
   */
  private View view7f0902b7;

  @UiThread
  public GiftCollectionFragment_ViewBinding(final GiftCollectionFragment target, View source) {
    this.target = target;

    View view;
    // A required lookup fails when the id is absent from source, and the quoted text names the
    // field in the error.
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.quit, "method 'onQuitClick'");
    view7f0902b7 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onQuitClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    GiftCollectionFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling the target marks the binding as cleared, which is what the check above detects on a
    // repeat call.
    this.target = null;

    target.recyclerView = null;

    view7f0902b7.setOnClickListener(null);
    view7f0902b7 = null;
  }
}

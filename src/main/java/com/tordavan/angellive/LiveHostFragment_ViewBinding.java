/*
 * Binds the host fragment's elapsed-time label, two background views and the gift collection
 * button, whose debounced click calls onGiftCollectionClick, on top of the base fragment's
 * bindings. unbind clears these bindings and then the base bindings, and it throws
 * IllegalStateException when called a second time.
 */
package com.tordavan.angellive;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class LiveHostFragment_ViewBinding extends LiveFragment_ViewBinding {
  private LiveHostFragment target;

  private View giftCollectionView;

  @UiThread
  public LiveHostFragment_ViewBinding(final LiveHostFragment target, View source) {
    super(target, source);

    this.target = target;

    target.liveTime = Utils.findRequiredViewAsType(source, R.id.live_time, "field 'liveTime'", TextView.class);
    target.background1 = Utils.findRequiredView(source, R.id.background_1, "field 'background1'");
    target.background2 = Utils.findRequiredView(source, R.id.background_2, "field 'background2'");
    giftCollectionView = Utils.findRequiredView(source, R.id.gift_collection, "method 'onGiftCollectionClick'");
    giftCollectionView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onGiftCollectionClick();
      }
    });
  }

  @Override
  public void unbind() {
    LiveHostFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes a repeated unbind fail at the check above.
    this.target = null;

    target.liveTime = null;
    target.background1 = null;
    target.background2 = null;

    giftCollectionView.setOnClickListener(null);
    giftCollectionView = null;

    super.unbind();
  }
}

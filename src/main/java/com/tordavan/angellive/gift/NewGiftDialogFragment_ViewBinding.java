/*
 * Connects NewGiftDialogFragment's layout to its fields and click handlers. It looks up the tab
 * bar, list, point label and banner by id, failing if any is missing, and routes the send and
 * deposit buttons to onSendGiftClick and onDepositClick through debouncing listeners. unbind
 * reverses all of this and may run only once.
 */
package com.tordavan.angellive.gift;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tordavan.angellive.R;
import com.google.android.material.tabs.TabLayout;

public class NewGiftDialogFragment_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind; null afterwards marks the bindings as gone.
   */
  private NewGiftDialogFragment target;

  private View sendGiftView;
  private View depositView;

  @UiThread
  public NewGiftDialogFragment_ViewBinding(final NewGiftDialogFragment target, View source) {
    this.target = target;

    target.tabLayout = Utils.findRequiredViewAsType(source, R.id.tab_layout, "field 'tabLayout'", TabLayout.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
    target.giftPoint = Utils.findRequiredViewAsType(source, R.id.gift_point, "field 'giftPoint'", TextView.class);
    target.adView = Utils.findRequiredViewAsType(source, R.id.ad_view, "field 'adView'", ImageView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.send_gift, "method 'onSendGiftClick'");
    sendGiftView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSendGiftClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.deposit, "method 'onDepositClick'");
    depositView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDepositClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    NewGiftDialogFragment target = this.target;
    // A second unbind throws, since the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tabLayout = null;
    target.recyclerView = null;
    target.giftPoint = null;
    target.adView = null;

    // Listeners are removed so the buttons no longer call into the fragment.
    sendGiftView.setOnClickListener(null);
    sendGiftView = null;
    depositView.setOnClickListener(null);
    depositView = null;
  }
}

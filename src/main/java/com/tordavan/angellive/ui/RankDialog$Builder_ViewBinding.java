/*
 * Attaches the views of the rank dialog layout to a RankDialog.Builder and later detaches them.
 * The constructor finds the list and the six tab buttons in the given root view and stores each in
 * the builder's matching field. It also sends each tab's clicks to that tab's handler on the
 * builder, and keeps the tab views here so unbind() can remove their listeners. unbind() may run
 * only once; afterwards the builder's view fields are null.
 */
package com.tordavan.angellive.ui;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tordavan.angellive.R;

public class RankDialog$Builder_ViewBinding implements Unbinder {
  private RankDialog.Builder target;

  private View giftTabView;

  private View hostTabView;

  private View dayTabView;

  private View weekTabView;

  private View monthTabView;

  private View totalTabView;

  @UiThread
  public RankDialog$Builder_ViewBinding(final RankDialog.Builder target, View source) {
    this.target = target;

    // One local is reused for every tab: it holds the found view while it is cast into the
    // builder's field, kept for unbind, and given its listener.
    View view;
    // The lookup is required: if the layout has no such id, binding fails at once with an
    // exception that carries the description string, instead of leaving a null field.
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.tab_gift, "field 'gift' and method 'onTabGiftClick'");
    target.gift = Utils.castView(view, R.id.tab_gift, "field 'gift'", ImageButton.class);
    giftTabView = view;
    // The debouncing listener ignores clicks that arrive before the main thread runs the re-enable
    // step it posts, so a fast double tap reaches the handler only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTabGiftClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tab_host, "field 'host' and method 'onTabHostClick'");
    target.host = Utils.castView(view, R.id.tab_host, "field 'host'", ImageButton.class);
    hostTabView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTabHostClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tab_day, "field 'day' and method 'onTabDayClick'");
    target.day = Utils.castView(view, R.id.tab_day, "field 'day'", Button.class);
    dayTabView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTabDayClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tab_week, "field 'week' and method 'onTabWeekClick'");
    target.week = Utils.castView(view, R.id.tab_week, "field 'week'", Button.class);
    weekTabView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTabWeekClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tab_month, "field 'month' and method 'onTabMonthClick'");
    target.month = Utils.castView(view, R.id.tab_month, "field 'month'", Button.class);
    monthTabView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTabMonthClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tab_total, "field 'total' and method 'onTabTotalClick'");
    target.total = Utils.castView(view, R.id.tab_total, "field 'total'", Button.class);
    totalTabView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTabTotalClick(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    RankDialog.Builder target = this.target;
    // A null target means unbind() already ran, so a second call fails here instead of touching
    // views that were already released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The reference is cleared before any other work, so any later call is caught by the check
    // above.
    this.target = null;

    target.recyclerView = null;
    target.gift = null;
    target.host = null;
    target.day = null;
    target.week = null;
    target.month = null;
    target.total = null;

    // Removing the listeners stops the tab views from holding callbacks into the builder, which
    // would keep the builder reachable from the view tree.
    giftTabView.setOnClickListener(null);
    giftTabView = null;
    hostTabView.setOnClickListener(null);
    hostTabView = null;
    dayTabView.setOnClickListener(null);
    dayTabView = null;
    weekTabView.setOnClickListener(null);
    weekTabView = null;
    monthTabView.setOnClickListener(null);
    monthTabView = null;
    totalTabView.setOnClickListener(null);
    totalTabView = null;
  }
}

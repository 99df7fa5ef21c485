/*
 * Binds three views of a MyEventActivity into its fields and clears them again. The constructor
 * fills the back button, the ad pager and the page indicator from a source view. unbind sets those
 * fields back to null and may be called only once.
 */
package com.tordavan.angellive;

import android.view.View;
import android.widget.ImageButton;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.synnapps.carouselview.CirclePageIndicator;

public class MyEventActivity_ViewBinding implements Unbinder {
  private MyEventActivity target;

  @UiThread
  public MyEventActivity_ViewBinding(MyEventActivity target) {
    // With no source view given, views are looked up from the activity window's decor view, so the
    // content must be set before this runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MyEventActivity_ViewBinding(MyEventActivity target, View source) {
    this.target = target;

    target.imagebuttonBack = Utils.findRequiredViewAsType(source, R.id.imagebutton_back, "field 'imagebuttonBack'", ImageButton.class);
    target.adViewPager = Utils.findRequiredViewAsType(source, R.id.ad_view_pager, "field 'adViewPager'", ViewPager.class);
    target.indicator = Utils.findRequiredViewAsType(source, R.id.indicator, "field 'indicator'", CirclePageIndicator.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MyEventActivity target = this.target;
    // A second unbind call fails here, because the first call has already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imagebuttonBack = null;
    target.adViewPager = null;
    target.indicator = null;
  }
}

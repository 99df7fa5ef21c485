/*
 * Connects an ActivityBannerViewHolder to its layout. The constructor looks up the required image
 * view, stores it in the holder's image field and sends its clicks to onImageClick through a
 * debouncing listener. unbind undoes both steps.
 */
package com.tordavan.angellive.feeds.ui;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tordavan.angellive.R;

public class FeedViewHolder$ActivityBannerViewHolder_ViewBinding implements Unbinder {
    private FeedViewHolder.ActivityBannerViewHolder target;

    private View imageClickView;

    @UiThread
    public FeedViewHolder$ActivityBannerViewHolder_ViewBinding(final FeedViewHolder.ActivityBannerViewHolder target, View source) {
        this.target = target;

        View view;
        view = Utils.findRequiredView(source, R.id.image, "field 'image' and method 'onImageClick'");
        target.image = Utils.castView(view, R.id.image, "field 'image'", ImageView.class);
        // The view is kept so unbind can remove the click listener after the target reference is
        // gone.
        imageClickView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onImageClick();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        FeedViewHolder.ActivityBannerViewHolder target = this.target;
        // A second unbind finds target already null and throws, so each binding can be unbound
        // only once.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.image = null;

        imageClickView.setOnClickListener(null);
        imageClickView = null;
    }
}

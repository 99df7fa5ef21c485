/*
 * Unbinder for GiftRankDialog.Builder. The constructor looks up the list, name and avatar views in
 * the inflated layout and stores them in the builder's fields, and unbind sets those fields back
 * to null. A lookup fails if an id is missing or the view has the wrong type, and unbind may run
 * only once.
 */
package com.tordavan.angellive.ui;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tordavan.angellive.R;

public class GiftRankDialog$Builder_ViewBinding implements Unbinder {
    private GiftRankDialog.Builder target;

    @UiThread
    public GiftRankDialog$Builder_ViewBinding(GiftRankDialog.Builder target, View source) {
        this.target = target;

        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
        target.name = Utils.findRequiredViewAsType(source, R.id.name, "field 'name'", TextView.class);
        target.avatar = Utils.findRequiredViewAsType(source, R.id.avatar, "field 'avatar'", CircleImageView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        GiftRankDialog.Builder target = this.target;
        // A second unbind throws, because the first unbind set target to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.recyclerView = null;
        target.name = null;
        target.avatar = null;
    }
}

/*
 * Wires LiveShowGiftDialogFragment to its inflated layout. The constructor looks up each required
 * view, stores it in the fragment's matching field, and attaches click listeners that call
 * onSendGiftClick and onDepositClick. unbind reverses this by clearing the fragment's fields and
 * detaching both listeners, and it may run only once.
 */
package com.tordavan.angellive.gift;

import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tordavan.angellive.R;

public class LiveShowGiftDialogFragment_ViewBinding implements Unbinder {

    /**
     * Set to null by unbind, which uses that to detect a second call.
     */
    private LiveShowGiftDialogFragment target;

    /**
     * The clickable views are kept so unbind can remove their listeners.
     */
    private View sendGiftView;

    private View depositView;

    @UiThread
    public LiveShowGiftDialogFragment_ViewBinding(LiveShowGiftDialogFragment target, View source) {
        this.target = target;

        // findRequiredViewAsType throws an exception that names the field when the id is absent or
        // the view has another type.
        target.tvGuestName = Utils.findRequiredViewAsType(source, R.id.tvGuestName, "field 'tvGuestName'", TextView.class);
        target.ivHead = Utils.findRequiredViewAsType(source, R.id.ivHead, "field 'ivHead'", ImageView.class);
        target.giftPoint = Utils.findRequiredViewAsType(source, R.id.giftPoint, "field 'giftPoint'", TextView.class);
        target.horizontalScrollView = Utils.findRequiredViewAsType(source, R.id.nested_scroll_view, "field 'horizontalScrollView'", HorizontalScrollView.class);
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
        sendGiftView = Utils.findRequiredView(source, R.id.sendGift, "method 'onSendGiftClick'");
        // DebouncingOnClickListener ignores a click that follows another too closely, so a quick
        // double tap on send triggers onSendGiftClick once.
        sendGiftView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onSendGiftClick();
            }
        });
        depositView = Utils.findRequiredView(source, R.id.deposit, "method 'onDepositClick'");
        depositView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onDepositClick();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        LiveShowGiftDialogFragment target = this.target;
        // A second call throws, because target has already been cleared.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tvGuestName = null;
        target.ivHead = null;
        target.giftPoint = null;
        target.horizontalScrollView = null;
        target.recyclerView = null;

        // Detaching the listeners stops the views from keeping a reference to the fragment after
        // unbind.
        sendGiftView.setOnClickListener(null);
        sendGiftView = null;
        depositView.setOnClickListener(null);
        depositView = null;
    }
}

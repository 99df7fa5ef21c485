/*
 * Pairs a view with the listener that should receive its UI events. Both can be replaced later
 * through the setters, and nothing here calls the listener itself.
 */
package com.tordavan.angellive.ui;

import android.view.View;

public class ViewControl {

    private View mView;
    private IUiEventListener mUiEventListener;

    public ViewControl(View view, IUiEventListener uiEventListener) {
        this.mView = view;
        this.mUiEventListener = uiEventListener;
    }

    public View getmView() {
        return mView;
    }

    public void setmView(View mView) {
        this.mView = mView;
    }

    public IUiEventListener getmUiEventListener() {
        return mUiEventListener;
    }

    public void setmUiEventListener(IUiEventListener mUiEventListener) {
        this.mUiEventListener = mUiEventListener;
    }

    /**
     * Callback for clicks on a given view and for page changes reported by position.
     */
    public interface IUiEventListener {
        void onClick(View button);



        void onPageChanged(int position);
    }
}

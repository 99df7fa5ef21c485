/*
 * An image view that copies every drawable or bitmap set on it onto a wrapped ImageView, then
 * tells an optional listener. Each setter first updates itself, then the wrapped view if it still
 * exists, then the listener.
 */
package com.tordavan.angellive.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import java.lang.ref.WeakReference;

public class AwareImageView extends AppCompatImageView {
    /**
     * Held weakly so this view does not keep the wrapped view alive; once the wrapped view is
     * collected, the copying is skipped.
     */
    WeakReference<ImageView> mWrappedImageView;

    public AwareImageView(ImageView imageView) {
        // Built on the wrapped view's context, so both share the same resources and theme.
        super(imageView.getContext());
        mWrappedImageView = new WeakReference<>(imageView);
    }

    @Override
    public void setImageDrawable(@Nullable Drawable drawable) {
        super.setImageDrawable(drawable);
        if(mWrappedImageView.get()!=null)
            mWrappedImageView.get().setImageDrawable(drawable);
        if(mListener!=null)
            mListener.onSetImageDrawable(drawable);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        if(mWrappedImageView.get()!=null)
            mWrappedImageView.get().setImageBitmap(bitmap);
        if(mListener!=null)
            mListener.onSetImageBitmap(bitmap);
    }

    public interface OnSetImageListener {

        void onSetImageDrawable(@Nullable Drawable drawable);
        void onSetImageBitmap(Bitmap bitmap);

    }

    /**
     * A null listener is allowed; the setters check for it before calling.
     */
    OnSetImageListener mListener;

    public void setOnSetImageListener(OnSetImageListener listener) {
        mListener = listener;
    }
}

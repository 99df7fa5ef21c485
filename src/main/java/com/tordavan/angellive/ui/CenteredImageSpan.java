/*
 * An ImageSpan that draws its image within a line of text and lays the line out by the text's own
 * font metrics. getSize reports the drawable's right bound as the span width. draw shifts the
 * canvas by a vertical offset taken from the span's bottom, the drawable's bounds and the text's
 * ascent and descent. Both go through getCachedDrawable, which rebuilds the drawable after it has
 * been collected.
 */
package com.tordavan.angellive.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

public class CenteredImageSpan extends ImageSpan {

    private WeakReference<Drawable> mDrawableRef;

    public CenteredImageSpan(Context context, int resouceId) {
        super(context, resouceId);
    }

    public CenteredImageSpan(Context mContext, Bitmap bitmap) {
        super(mContext, bitmap);
    }

    @Override
    public int getSize(Paint paint, CharSequence charSequence, int start, int end, Paint.FontMetricsInt fontMetricsInt) {
        Drawable drawable = getCachedDrawable();
        Rect rect = drawable.getBounds();
        // The paint's metrics are copied so the line keeps the text's height and is not grown to
        // the image's height.
        if(fontMetricsInt!=null) {
            Paint.FontMetricsInt paintFontMetricsInt = paint.getFontMetricsInt();
            fontMetricsInt.ascent = paintFontMetricsInt.ascent;
            fontMetricsInt.descent = paintFontMetricsInt.descent;
            fontMetricsInt.top = paintFontMetricsInt.top;
            fontMetricsInt.bottom = paintFontMetricsInt.bottom;
        }
        // Width is the right edge of the drawable's bounds, which equals its width when the bounds
        // start at zero.
        return rect.right;
    }

    @Override
    public void draw(@NonNull Canvas canvas, CharSequence charSequence, int start, int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
        Drawable drawable = getCachedDrawable();
        // The save and restore pair undoes the translate, so later spans draw at the canvas's
        // original origin.
        canvas.save();

        int drawableHeight = drawable.getIntrinsicHeight();
        int ascent = paint.getFontMetricsInt().ascent;
        int descent = paint.getFontMetricsInt().descent;
        // Ascent is negative, so descent minus ascent is the text height; for example, with bottom
        // 100, bounds bottom 40, intrinsic height 40, ascent -28 and descent 8, the offset is 100
        // - 40 + (40 - 8 - 28)/2 = 62.
        int transY = bottom - drawable.getBounds().bottom + (drawableHeight-descent+ascent)/2;

        canvas.translate(x, transY);
        drawable.draw(canvas);
        canvas.restore();
    }

    // Keeps the drawable in a weak reference and reloads it once it has been collected
    private Drawable getCachedDrawable() {
        WeakReference<Drawable> wr = mDrawableRef;
        Drawable d = null;

        if (wr != null)
            d = wr.get();

        if (d == null) {
            // getDrawable supplies the image again from the span's own source, and the new weak
            // reference replaces the old one.
            d = getDrawable();
            mDrawableRef = new WeakReference<>(d);
        }

        return d;
    }
}

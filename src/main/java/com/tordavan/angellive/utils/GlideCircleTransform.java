/*
 * Glide bitmap transform that cuts a centred square from the picture. It paints that square
 * through a shader as a filled circle into a pooled bitmap, then strokes an optional border just
 * inside the edge. equals, hashCode and updateDiskCacheKey all combine the ID with the border
 * width and colour, so Glide caches each border setting apart from the others.
 */
package com.tordavan.angellive.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Crops the picture to a circle from its centre and rings it with a border of the given width (in
 * dp) and colour.
 */
public class GlideCircleTransform extends BitmapTransformation {
    private static final String ID = "com.tordavan.angellive.utils.GlideCircleTransform";

    private final float mBorderWidth;
    private final int mBorderColor;

    public GlideCircleTransform(Context context, int borderWidth, int borderColor) {
        // dp to pixels, e.g. 2 dp at density 3.0 gives 6 px.
        mBorderWidth = borderWidth * context.getResources().getDisplayMetrics().density;
        mBorderColor = borderColor;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // Centre crop, e.g. a 300×200 picture gives size 200, x 50 and y 0.
        int size = Math.min(toTransform.getWidth(), toTransform.getHeight());
        int x = (toTransform.getWidth() - size) / 2;
        int y = (toTransform.getHeight() - size) / 2;
        Bitmap squared = Bitmap.createBitmap(toTransform, x, y, size, size);

        Bitmap result = pool.get(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        float radius = size / 2f;

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // The shader maps the square bitmap 1:1 from the origin, so a circle of radius size/2
        // around its centre shows the middle of the crop.
        canvas.drawCircle(radius, radius, radius, paint);

        if (mBorderWidth > 0) {
            Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(mBorderWidth);
            borderPaint.setColor(mBorderColor);
            // A stroke is centred on its path, so pulling the radius in by half the width keeps
            // the whole border inside the bitmap. E.g. size 200 and 6 px give radius 97, and the
            // stroke covers 94 to 100.
            canvas.drawCircle(radius, radius, radius - mBorderWidth / 2f, borderPaint);
        }

        // createBitmap can return the source itself when the crop is the whole image. Only a
        // separate copy is recycled, since toTransform is not this method's to free.
        if (squared != toTransform) {
            squared.recycle();
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof GlideCircleTransform) {
            GlideCircleTransform other = (GlideCircleTransform) o;
            return mBorderWidth == other.mBorderWidth && mBorderColor == other.mBorderColor;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Mixes the same three values that equals compares, so equal transforms hash alike.
        return ID.hashCode() + 31 * Float.floatToIntBits(mBorderWidth) + 961 * mBorderColor;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID.getBytes(StandardCharsets.UTF_8));
        // 8 bytes: the float width, then the int colour, the same values equals compares.
        messageDigest.update(ByteBuffer.allocate(8).putFloat(mBorderWidth).putInt(mBorderColor).array());
    }
}

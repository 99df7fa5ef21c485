// Stand-in for com.github.sahasbhop.apngview.ApngDrawable (APNG view library, not served here): a drawable
// that shows the image's first frame and runs the animation's timing (one tick per frame, from the file's
// frame delays) for the number of plays asked, telling its ApngListener when it starts and ends. Frames after
// the first are not decoded. Only the members the app and ApngImageLoader use.
package com.github.sahasbhop.apngview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageView;

import com.github.sahasbhop.apngview.assist.ApngListener;

public class ApngDrawable extends Drawable implements Animatable, Runnable {

    /**
     * A plain PNG has one frame and no delay of its own; it is shown this long per play.
     */
    static final int STILL_FRAME_DELAY = 1000;

    private final Bitmap mBitmap;
    private final int mWidth;
    private final int mHeight;
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private int[] mFrameDelays = {STILL_FRAME_DELAY};
    // 0 or less plays forever.
    private int mNumPlays;
    private boolean mShowLastFrameOnStop = true;
    private ApngListener mApngListener;

    private boolean mRunning;
    private boolean mShowFrame = true;
    private int mCurrentFrame;
    private int mPlayCount;

    public ApngDrawable(Context context, Bitmap bitmap, Uri uri) {
        mBitmap = bitmap;
        mWidth = bitmap.getScaledWidth(context.getResources().getDisplayMetrics());
        mHeight = bitmap.getScaledHeight(context.getResources().getDisplayMetrics());
    }

    /**
     * The ApngDrawable an ImageView shows, or null when it shows something else.
     */
    public static ApngDrawable getFromView(ImageView imageView) {
        if (imageView == null)
            return null;
        Drawable drawable = imageView.getDrawable();
        return drawable instanceof ApngDrawable ? (ApngDrawable) drawable : null;
    }

    void setFrameDelays(int[] frameDelays) {
        mFrameDelays = frameDelays;
    }

    void setNumPlays(int numPlays) {
        mNumPlays = numPlays;
    }

    void setShowLastFrameOnStop(boolean showLastFrameOnStop) {
        mShowLastFrameOnStop = showLastFrameOnStop;
    }

    void setApngListener(ApngListener listener) {
        mApngListener = listener;
    }

    @Override
    public void start() {
        if (mRunning)
            return;
        mRunning = true;
        mShowFrame = true;
        mCurrentFrame = 0;
        mPlayCount = 0;
        if (mApngListener != null)
            mApngListener.onAnimationStart(this);
        invalidateSelf();
        scheduleNextFrame();
    }

    @Override
    public void stop() {
        if (!mRunning)
            return;
        mRunning = false;
        mHandler.removeCallbacks(this);
        if (!mShowLastFrameOnStop)
            mShowFrame = false;
        invalidateSelf();
        if (mApngListener != null)
            mApngListener.onAnimationEnd(this);
    }

    @Override
    public boolean isRunning() {
        return mRunning;
    }

    /**
     * One frame tick: moves to the next frame, counts a play after the last frame and stops once
     * the plays asked for are done.
     */
    @Override
    public void run() {
        if (!mRunning)
            return;

        mCurrentFrame++;
        if (mCurrentFrame >= mFrameDelays.length) {
            mCurrentFrame = 0;
            mPlayCount++;
            if (mNumPlays > 0 && mPlayCount >= mNumPlays) {
                stop();
                return;
            }
        }
        invalidateSelf();
        scheduleNextFrame();
    }

    private void scheduleNextFrame() {
        mHandler.postAtTime(this, SystemClock.uptimeMillis() + mFrameDelays[mCurrentFrame]);
    }

    @Override
    public void draw(Canvas canvas) {
        if (mShowFrame)
            canvas.drawBitmap(mBitmap, null, getBounds(), mPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return mWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return mHeight;
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}

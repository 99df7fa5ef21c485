/*
 * Lets an APNG frame be painted only by the animation's own scheduled run: run() raises a flag
 * that the next draw consumes, and draws triggered any other way are skipped and logged.
 */
package com.tordavan.angellive.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;

import com.tordavan.angellive.Logger;
import com.github.sahasbhop.apngview.ApngDrawable;

public class PremiumApngDrawable extends ApngDrawable {
    private final static String TAG = PremiumApngDrawable.class.getSimpleName();

    /**
     * Set by run and cleared by the draw it permits, so one run allows at most one draw.
     */
    private boolean isFromSchedule = false;

    public PremiumApngDrawable(Context context, Bitmap bitmap, Uri uri) {
        super(context, bitmap, uri);
    }

    @Override
    public void draw(Canvas canvas) {
        if (isFromSchedule) {
            isFromSchedule = false;
            super.draw(canvas);
        }
        else {
            Logger.d(TAG, "not from draw apng task");
        }
    }

    @Override
    public void run() {
        isFromSchedule = true;
        super.run();

        // animation has stopped, so no scheduled draw follows
        if (!isRunning()) {
            isFromSchedule = false;
        }
    }
}

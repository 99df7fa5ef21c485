/*
 * Spawns short-lived ImageViews at the bottom center of this FrameLayout and animates each one
 * upward with a fade, a sway and a sideways drift, then removes it once its animation ends.
 * startAnimation schedules a task that reposts itself and adds two views every 120 ms.
 * stopAnimation ends that loop by clearing mAddAnimTask, which the task checks before reposting.
 * shotOneAnimation adds a single view outside the loop. Each view's image comes from
 * getRandomDrawable and its motion from genAnimator, and both draw from the shared mRandom.
 */
package com.tordavan.angellive.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.tordavan.angellive.Logger;
import com.tordavan.angellive.R;

import java.util.ArrayList;
import java.util.Random;

public class FountainView extends FrameLayout {
    private final static String TAG = "FountainView";

    /**
     * Size in pixels given to every spawned ImageView's layout params. It is protected, so a
     * subclass can change it before views are added.
     */
    protected int mDrawableWidth = 80;
    protected int mDrawableHeight = 80;
    /**
     * Filled once in initData from the fixed resource list and only read after that. The same
     * Drawable instance may be shown by several views at once.
     */
    ArrayList<Drawable> mDrawableList;
    /**
     * The repeat task currently running, or null when stopped. isRunning reads this field, and the
     * task compares itself against it, so replacing the field or setting it to null ends an older
     * loop.
     */
    Runnable mAddAnimTask;
    Random mRandom;

    public FountainView(Context context) {
        this(context, null);
    }

    public FountainView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FountainView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mRandom = new Random();
        initData();
    }

    /**
     * Loads every drawable up front, so spawning a view needs no resource lookup.
     */
    private void initData() {
        int[] idList = new int[]{
                R.drawable.angel_one, R.drawable.angel_two, R.drawable.angel_three,
                R.drawable.cat_one, R.drawable.cat_two, R.drawable.cat_three,
                R.drawable.flower_one, R.drawable.flower_two, R.drawable.flower_three,
                R.drawable.fly_one, R.drawable.fly_two, R.drawable.fly_three,
                R.drawable.grass_one, R.drawable.grass_two, R.drawable.grass_three,
                R.drawable.love_one, R.drawable.love_two, R.drawable.love_three, R.drawable.love_four, R.drawable.love_five,
                R.drawable.love_six,
                R.drawable.star_one, R.drawable.star_two, R.drawable.star_three, R.drawable.star_four, R.drawable.star_five, R.drawable.star_six,
                R.drawable.star_t_one, R.drawable.star_t_two, R.drawable.star_t_three, R.drawable.star_t_four, R.drawable.star_t_five, R.drawable.star_t_six};

        mDrawableList = new ArrayList<>(idList.length);
        for (int id : idList) {
            mDrawableList.add(getContext().getDrawable(id));
        }
    }

    public void startAnimation() {
        Logger.d(TAG, "startAnimation");

        // Each call creates a new task. A previous task that is still posted sees it is no longer
        // mAddAnimTask, adds its last two views and does not repost, so calling this twice does
        // not keep doubling the rate.
        mAddAnimTask = new Runnable() {
            @Override
            public void run() {
                addAndPlayAnimation();
                addAndPlayAnimation();

                // Reposting only while this task is still the current one is how stopAnimation
                // takes effect. After a stop, at most the run that was already posted still adds
                // its two views.
                if (mAddAnimTask == this) {
                    postDelayed(mAddAnimTask, 120);
                }
            }
        };

        // The first burst runs at once on the calling thread, and later bursts run every 120 ms
        // through the view's message queue.
        mAddAnimTask.run();
    }

    public void stopAnimation() {
        Logger.d(TAG, "stopAnimation");
        mAddAnimTask = null;
    }

    public void shotOneAnimation() {
        Logger.d(TAG, "shotOneAnimation");
        addAndPlayAnimation();
    }

    public boolean isRunning() {
        return mAddAnimTask != null;
    }

    /**
     * Creates one view, attaches it and starts its animation set. The view is removed on the next
     * animation frame after the set ends.
     */
    private void addAndPlayAnimation() {
        final ImageView imgView = new ImageView(getContext());
        // Bottom and center-horizontal gravity puts every view's start point at the bottom middle,
        // and the translate offsets are measured from there.
        LayoutParams params = new LayoutParams(mDrawableWidth, mDrawableHeight, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        imgView.setLayoutParams(params);

        imgView.setImageDrawable(getRandomDrawable());
        addView(imgView);

        AnimationSet animSet = genAnimator();
        animSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Removal is posted to the next animation frame instead of being done inside the
                // end callback itself.
                postOnAnimation(new Runnable() {
                    @Override
                    public void run() {
                        imgView.clearAnimation();
                        removeView(imgView);
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        imgView.startAnimation(animSet);

        // This listener is registered after addView. If the container is already attached, the
        // callback does not fire for that attach. It fires if the view is attached later, for
        // example when the container itself is attached to a window, and then it removes the view
        // on the next animation frame.
        imgView.addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                postOnAnimation(new Runnable() {
                    @Override
                    public void run() {
                        imgView.clearAnimation();
                        removeView(imgView);
                    }
                });
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // do nothing
            }
        });
    }

    /**
     * Uniform pick over the list. nextInt would throw on an empty list, but initData always fills
     * the list from a fixed, non-empty set.
     */
    public Drawable getRandomDrawable() {
        int index = mRandom.nextInt(mDrawableList.size());
        return mDrawableList.get(index);
    }

    /**
     * Builds one randomized set, timed in ms from its start. The fade-in runs from 0 to 300, the
     * sway and the rise both start at 300, the rise lasts translateDuration, and the fade-out
     * covers the last 400 ms of the rise. Example: a translateDuration of 2000 gives a rise from
     * 300 to 2300 and a fade-out from 1900 to 2300.
     */
    public AnimationSet genAnimator() {
        // Each sway leg lasts 400 to 799 ms, and the rise lasts 1000 to 2999 ms.
        final int rotateDuration = mRandom.nextInt(400) + 400;
        final int translateDuration = mRandom.nextInt(2000) + 1000;

        // Passing false lets each child animation keep its own interpolator.
        AnimationSet animSet = new AnimationSet(false);
        animSet.setInterpolator(new LinearInterpolator());

        AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 0.75f);
        alphaAnimation.setInterpolator(new DecelerateInterpolator());
        alphaAnimation.setDuration(300);
        animSet.addAnimation(alphaAnimation);

        // The angle ranges from -35 to 35 degrees, and the view swings between angle and -angle
        // around its center. Example: an angle of 20 swings from 20 to -20 and back.
        int angle = mRandom.nextInt(36);
        if (mRandom.nextBoolean()) {
            angle = -angle;
        }

        final RotateAnimation rotateAni = new RotateAnimation(angle, -1 * angle, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAni.setInterpolator(new AnticipateInterpolator());
        rotateAni.setStartOffset(300);
        rotateAni.setDuration(rotateDuration);
        // Repeats without end, reversing on each leg. The translate listener below cancels it when
        // the rise finishes.
        rotateAni.setRepeatCount(Animation.INFINITE);
        rotateAni.setRepeatMode(Animation.REVERSE);
        animSet.addAnimation(rotateAni);

        // Offsets are fractions of the view's own size. Sideways drift is up to 20% of its width
        // in either direction, and the vertical end lies between -0.8 and -0.9 of its height.
        // Example: -0.85 with the default 80 px height moves the view up 68 px.
        float end_x = randomPercent(-0.2f, 0.2f);
        float end_y = randomPercent(-0.8f, -0.9f);
        TranslateAnimation translateAni = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, end_x,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, end_y);
        translateAni.setInterpolator(new LinearInterpolator());

        translateAni.setStartOffset(300);
        translateAni.setDuration(translateDuration);
        translateAni.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                rotateAni.cancel();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animSet.addAnimation(translateAni);

        AlphaAnimation alphaDismiss = new AlphaAnimation(0.75f, 0f);
        alphaDismiss.setInterpolator(new AccelerateInterpolator());
        // Starts 400 ms before the rise ends: the 300 ms offset plus translateDuration, minus the
        // 400 ms duration of this fade.
        alphaDismiss.setStartOffset(translateDuration - 400 + 300);
        alphaDismiss.setDuration(400);
        animSet.addAnimation(alphaDismiss);

        return animSet;
    }

    /**
     * Maps nextFloat, which lies in [0,1), linearly from minPercent toward maxPercent, so the two
     * bounds may be given in either order. Example: (-0.8, -0.9) with 0.5 gives -0.85.
     */
    private float randomPercent(float minPercent, float maxPercent) {
        float percent = mRandom.nextFloat();
        float ratio = (maxPercent - minPercent);
        return percent * ratio + minPercent;
    }
}

/*
 * A TextureView whose measured height can follow a width-to-height ratio. Callers set the ratio
 * with setAspectRatio, which triggers a new layout pass. onMeasure then keeps the full width given
 * by the parent and derives the height from it.
 */
package com.tordavan.angellive.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;

public class AutoFitTextureView extends TextureView {

    /**
     * A value of zero in either ratio field turns ratio sizing off.
     */
    private int mRatioWidth = 0;
    private int mRatioHeight = 0;

    public AutoFitTextureView(Context context) {
        this(context, null);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Zero is accepted and means "no ratio", so the view uses the sizes from its measure specs.
     */
    public void setAspectRatio(int width, int height){
        if( width < 0 || height < 0){
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        mRatioWidth = width;
        mRatioHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);

        if(0 == mRatioWidth || 0 == mRatioHeight){
            setMeasuredDimension(width, height);
        } else
            setMeasuredDimension(width, width * mRatioHeight / mRatioWidth);
    }
}

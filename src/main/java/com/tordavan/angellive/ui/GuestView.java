/*
 * Renders one guest as a card: the constructors inflate the module_guest layout into this frame
 * and wire a click on its root, setGuestModel then loads a circular avatar and the score, and the
 * container drives background colour, mask position and listener through package-private setters.
 * Clicks reach the listener only after both a listener and a model have been set, because the
 * model is the value handed to it.
 */
package com.tordavan.angellive.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.tordavan.angellive.R;
import com.tordavan.angellive.model.GuestModel;
import com.tordavan.angellive.utils.GlideCircleTransform;

import java.util.Locale;

public class GuestView extends FrameLayout {
    private GuestModel guestModel;
    private GuestContainerView.GuestItemClickListener guestItemClickListener;
    private ConstraintLayout clRoot;
    private ImageView ivHead;
    private TextView tvScore;
    private Guideline maskGuideLine;

    public GuestView(@NonNull Context context) {
        super(context);
        initUI();
        initAction();
    }

    public GuestView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initUI();
        initAction();
    }

    public GuestView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initUI();
        initAction();
    }

    private void initUI() {
        inflate(getContext(), R.layout.module_guest, this);

        // These references are looked up once here and every setter below writes through them, so
        // initUI must run before any of those setters.
        clRoot = (ConstraintLayout) findViewById(R.id.clRoot);
        ivHead = (ImageView) findViewById(R.id.ivHead);
        tvScore = (TextView) findViewById(R.id.tvScore);
        maskGuideLine = (Guideline) findViewById(R.id.maskGuideLine);
    }

    private void initAction() {
        clRoot.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // If either the listener or the model is missing, the click is dropped silently,
                // so a card shown before setGuestModel cannot report a guest.
                if (guestItemClickListener != null && guestModel != null) {
                    guestItemClickListener.onClick(guestModel);
                }
            }
        });
    }

    /**
     * guestModel must be non-null, because its thumbnail and score are read right away.
     */
    void setGuestModel(GuestModel guestModel) {
        this.guestModel = guestModel;

        Glide.with(this)
                .load(guestModel.getThumbnail())
                .apply(new RequestOptions().transform(new GlideCircleTransform(getContext(), 1, getContext().getResources().getColor(R.color.white))))
                .into(ivHead);

        setScore(guestModel.getScore());
    }

    void setGuestBackgroundColor(int color) {
        clRoot.setBackgroundColor(color);
    }

    void setScore(int score) {
        String scoreStr;

        // Values below 1000, including any negative ones, are shown as plain numbers.
        if (score < 1000) {
            scoreStr = String.valueOf(score);
        } else {
            float numK = score / 1000f;

            // Whole thousands drop the decimal: 2000 gives 2.0, which has no fraction, so the text
            // is 2K.
            if (numK % 1 == 0) {
                // numK is integer
                scoreStr = String.format(Locale.US, "%.0fK", numK);
            } else {
                scoreStr = String.valueOf(numK);
                if (scoreStr.contains(".")) {
                    // Keeps one digit after the point by cutting, not rounding: 1234 gives 1.234
                    // and then 1.2K, and 1999 gives 1.9K.
                    scoreStr = String.format(Locale.US, "%sK", scoreStr.substring(0, scoreStr.indexOf(".") + 2));
                }
            }
        }

        tvScore.setText(scoreStr);
    }

    void setMaskRation(float ratio) {
        // The guideline is placed at the complement of the ratio, so a ratio of 0.25 puts it at
        // 0.75 of the parent and a ratio of 0 puts it at 1.0.
        maskGuideLine.setGuidelinePercent(1-ratio);
    }

    void setGuestItemClickListener(GuestContainerView.GuestItemClickListener guestItemClickListener) {
        this.guestItemClickListener = guestItemClickListener;
    }
}

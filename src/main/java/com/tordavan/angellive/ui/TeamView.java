/*
 * Shows one team as a card: its name, a shortened total score and up to three guest avatars, each
 * with a diamond icon and a point label. setTeamModel fills the slots from the team's guest list,
 * hides the slots that have no guest, and records in guestPointMaps which point label belongs to
 * each guest id. updateGuestModelPoint later writes new points through that map, and
 * setGuestItemClickListener reports an avatar tap as the guest at the matching list index.
 * setMaskRation moves a guideline in the inflated layout to size a mask.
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
import com.tordavan.angellive.model.TeamModel;
import com.tordavan.angellive.utils.GlideCircleTransform;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class TeamView extends FrameLayout {

    private ConstraintLayout clRoot;
    private Guideline maskGuideLine;
    private TextView tvTeamName;
    private TextView tvTeamScore;

    private ImageView ivHeadOne;
    private ImageView ivDiamondOne;
    private TextView tvScoreOne;

    private ImageView ivHeadTwo;
    private ImageView ivDiamondTwo;
    private TextView tvScoreTwo;

    private ImageView ivHeadThree;
    private ImageView ivDiamondThree;
    private TextView tvScoreThree;

    /**
     * Kept so the click listeners can look up a guest when the tap happens. It is null until
     * setTeamModel runs.
     */
    private TeamModel teamModel;
    /**
     * Maps a guest id to the score label of that guest's slot. setTeamModel fills it and
     * updateGuestModelPoint reads it, so ids missing from it are ignored on update.
     */
    private Map<String, TextView> guestPointMaps = new HashMap<>();

    public TeamView(@NonNull Context context) {
        super(context);
        initUI();
    }


    public TeamView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initUI();
    }

    public TeamView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initUI();
    }

    /**
     * Inflates module_team with this view as parent, so the lookups below find its children. Every
     * constructor calls it, so the fields are set before any other method can use them.
     */
    private void initUI() {
        inflate(getContext(), R.layout.module_team, this);
        clRoot = findViewById(R.id.clRoot);
        maskGuideLine = findViewById(R.id.maskGuideLine);

        tvTeamName = findViewById(R.id.tvTeamName);
        tvTeamScore = findViewById(R.id.tvTeamScore);

        ivHeadOne = findViewById(R.id.ivHeadOne);
        ivDiamondOne = findViewById(R.id.ivDiamondOne);
        tvScoreOne = findViewById(R.id.tvScoreOne);

        ivHeadTwo = findViewById(R.id.ivHeadTwo);
        ivDiamondTwo = findViewById(R.id.ivDiamondTwo);
        tvScoreTwo = findViewById(R.id.tvScoreTwo);

        ivHeadThree = findViewById(R.id.ivHeadThree);
        ivDiamondThree = findViewById(R.id.ivDiamondThree);
        tvScoreThree = findViewById(R.id.tvScoreThree);
    }

    /**
     * 設定隊伍資料並顯示貴賓頭像
     */
    void setTeamModel(TeamModel teamModel) {
        this.teamModel = teamModel;

        // Slots are filled from third to first. A list with n guests fills the first n slots and
        // hides the rest; for example, two guests hide only slot three's head, diamond and score.
        if (teamModel.getGuestModelList().size() > 2) {
            GuestModel guestModel = teamModel.getGuestModelList().get(2);
            Glide.with(this).load(guestModel.getThumbnail()).apply(new RequestOptions()
                    .transform(new GlideCircleTransform(getContext(), 1, getContext().getResources().getColor(R.color.white)))).into(ivHeadThree);
            // If two guests share an id, the lower slot wins, because slots are processed from
            // three down to one and each later put overwrites the earlier one.
            guestPointMaps.put(guestModel.getId(), tvScoreThree);
        } else {
            ivHeadThree.setVisibility(GONE);
            ivDiamondThree.setVisibility(GONE);
            tvScoreThree.setVisibility(GONE);
        }

        if (teamModel.getGuestModelList().size() > 1) {
            GuestModel guestModel = teamModel.getGuestModelList().get(1);
            Glide.with(this).load(guestModel.getThumbnail()).apply(new RequestOptions()
                    .transform(new GlideCircleTransform(getContext(), 2, getContext().getResources().getColor(R.color.white)))).into(ivHeadTwo);
            guestPointMaps.put(guestModel.getId(), tvScoreTwo);
        } else {
            ivHeadTwo.setVisibility(GONE);
            ivDiamondTwo.setVisibility(GONE);
            tvScoreTwo.setVisibility(GONE);
        }

        if (teamModel.getGuestModelList().size() > 0) {
            GuestModel guestModel = teamModel.getGuestModelList().get(0);
            Glide.with(this).load(guestModel.getThumbnail()).apply(new RequestOptions()
                    .transform(new GlideCircleTransform(getContext(), 2, getContext().getResources().getColor(R.color.white)))).into(ivHeadOne);
            guestPointMaps.put(guestModel.getId(), tvScoreOne);
        } else {
            ivHeadOne.setVisibility(GONE);
            ivDiamondOne.setVisibility(GONE);
            tvScoreOne.setVisibility(GONE);
        }

        tvTeamName.setText(teamModel.getName());
        // The total goes through setScore so it gets the same thousands shortening as any later
        // update.
        setScore(teamModel.getScore());
    }

    void setTeamBackgroundColor(int colorId) {
        // The argument is used as a colour int, so a resource id must be resolved to a colour
        // before it is passed.
        clRoot.setBackgroundColor(colorId);
    }

    /**
     * Scores below 1000, including negatives, are shown as they are. Larger scores are divided by
     * 1000 and get a K suffix: 2000 gives "2K" and 1500 gives "1.5K".
     */
    void setScore(int score)
    {
        String result;
        if (score < 1000) {
            result = String.valueOf(score);
        } else {
            float s = score / 1000f;
            // Whole thousands drop the decimal part, so 3000 becomes 3.0 and is shown as "3K".
            if (s % 1 == 0f) {
                result = String.format(Locale.US, "%.0fK", s);
            } else {
                result = String.valueOf(s);
                if (result.contains(".")) {

                    // Keeps one digit after the point by cutting, not rounding: 12345 gives 12.345
                    // and is shown as "12.3K".
                    result = String.format(Locale.US, "%sK", result.substring(0, result.indexOf(".") + 2));
                }
            }
        }

        tvTeamScore.setText(String.valueOf(result));
    }

    void setMaskRation(float ratio)
    {
        // The guideline position is the inverse of the ratio: a ratio of 0.25 puts it at 0.75 of
        // the layout.
        maskGuideLine.setGuidelinePercent(1f - ratio);
    }

    /**
     * 更新貴賓點數
     */
    public void updateGuestModelPoint(Map<String, Integer> updateMap) {
        Iterator i = updateMap.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry<String, Integer> map = (Map.Entry<String, Integer>) i.next();
            // Points for guests that have no slot on this team are skipped.
            if (!guestPointMaps.containsKey(map.getKey())) {
                continue;
            }
            // Guest points are written as plain integers without the K shortening, so 1500 shows
            // as "1500".
            guestPointMaps.get(map.getKey()).setText(map.getValue().toString());
        }
    }

    /**
     * 貴賓點選(響應)
     */
    void setGuestItemClickListener(final GuestContainerView.GuestItemClickListener guestItemClickListener) {
        // A tap reads teamModel at click time, so setTeamModel must run before any tap. Slots
        // without a guest are GONE and receive no clicks, so each get index reached here exists.
        ivHeadOne.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                guestItemClickListener.onClick(teamModel.getGuestModelList().get(0));
            }
        });

        ivHeadTwo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                guestItemClickListener.onClick(teamModel.getGuestModelList().get(1));
            }
        });

        ivHeadThree.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                guestItemClickListener.onClick(teamModel.getGuestModelList().get(2));
            }
        });
    }
}

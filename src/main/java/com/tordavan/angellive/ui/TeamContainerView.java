/*
 * Lays out one TeamView per team side by side at equal widths, then updates them as scores arrive.
 * setTeamModels creates the views, colours them from a cycle of three backgrounds and indexes them
 * by team id. updateTeamsModelPoint uses that index to route each score and to scale every team's
 * mask against the top score. The guest click listener is stored for views created later and is
 * also pushed to views that already exist.
 */
package com.tordavan.angellive.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tordavan.angellive.model.TeamModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TeamContainerView extends LinearLayout {

    /**
     * Indexed by team position modulo its size, so the colours repeat.
     */
    private static SparseArray<String> backgroundColorMaps = new SparseArray<>();

    static {
        backgroundColorMaps.put(0, "#88385F");
        backgroundColorMaps.put(1, "#457C99");
        backgroundColorMaps.put(2, "#55377C");
    }

    private Map<String, TeamView> teamModelMaps = new HashMap<>();
    private GuestContainerView.GuestItemClickListener guestItemClickListener;

    public TeamContainerView(@NonNull Context context) {
        super(context);
        initUI();
    }

    public TeamContainerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initUI();
    }

    public TeamContainerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initUI();
    }

    private void initUI() {
        setOrientation(HORIZONTAL);
    }

    public void setTeamModels(ArrayList<TeamModel> teamModels) {

        int size = teamModels.size();

        for (int index = 0; index < size; index++) {

            TeamModel teamModel = teamModels.get(index);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.weight = 1f;
            TeamView teamView = new TeamView(getContext());
            // Uses the listener stored so far, which is null until setGuestItemClickListener is
            // called; that method then applies it to the views already created.
            teamView.setGuestItemClickListener(guestItemClickListener);
            teamView.setLayoutParams(layoutParams);
            teamView.setTeamModel(teamModel);

            // Colours cycle every three teams; team index 4 takes entry 4 % 3 = 1.
            teamView.setTeamBackgroundColor(Color.parseColor(backgroundColorMaps.get(index % backgroundColorMaps.size())));
            // Views are appended to any left from earlier calls, while the map keeps only the
            // latest view for each team id.
            addView(teamView);

            teamModelMaps.put(teamModel.getId(), teamView);
        }
    }

    public void setGuestItemClickListener(GuestContainerView.GuestItemClickListener guestItemClickListener) {
        this.guestItemClickListener = guestItemClickListener;
        for (Map.Entry<String, TeamView> entry : teamModelMaps.entrySet()) {
            entry.getValue().setGuestItemClickListener(guestItemClickListener);
        }
    }

    public void updateTeamsModelPoint(Map<String, Integer> teamRatios, Map<String, Integer> guestGifts) {

        // Starting at 0 keeps maxScore non-negative. Ids with no view are skipped in both passes,
        // so they can neither set the scale nor be updated.
        int maxScore = 0;
        for (Map.Entry<String, Integer> entry : teamRatios.entrySet()) {
            if (!teamModelMaps.containsKey(entry.getKey())) {
                continue;
            }
            maxScore = Math.max(maxScore, entry.getValue());
        }

        for (Map.Entry<String, Integer> entry : teamRatios.entrySet()) {
            if (!teamModelMaps.containsKey(entry.getKey())) {
                continue;
            }
            TeamView teamView = teamModelMaps.get(entry.getKey());
            teamView.setScore(entry.getValue());

            // Each known team's mask is its score divided by the top score; scores 30, 60 and 0
            // give 0.5, 1 and 0. When maxScore is 0 the ratio is set to 0 instead of dividing by
            // zero.
            float ratio = maxScore == 0 ? 0f : (entry.getValue() * 1f) / maxScore;
            float maskRation = ratio * 1f;
            maskRation = maskRation == 0 ? 0f : maskRation;
            teamView.setMaskRation(maskRation);
            // Each matched team receives the whole guestGifts map.
            teamView.updateGuestModelPoint(guestGifts);
        }
    }

}

/*
 * Shows up to six guests in six fixed GuestView slots from an inflated layout. setGuestModels
 * fills slot n from list index n-1, hides slots that get no guest, sets background colors that
 * depend on the guest count, and maps each guest id to its view. updateGuestModelsPoint uses that
 * map to set each mapped guest's score and a mask ratio relative to the highest score among mapped
 * guests. setGuestItemClickListener passes one listener to all six slots.
 */
package com.tordavan.angellive.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tordavan.angellive.R;
import com.tordavan.angellive.model.GuestModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GuestContainerView extends FrameLayout {

    private GuestView gvOne;
    private GuestView gvTwo;
    private GuestView gvThree;
    private GuestView gvFour;
    private GuestView gvFive;
    private GuestView gvSix;
    /**
     * Maps guest ids to slot views and is rebuilt on each setGuestModels call. Slots are filled
     * from index 5 down to 0, so with duplicate ids the lower list index wins.
     */
    private Map<String, GuestView> guestModelMaps;

    public GuestContainerView(@NonNull Context context) {
        super(context);
        guestModelMaps = new HashMap<>();
        initUI();
    }

    public GuestContainerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        guestModelMaps = new HashMap<>();
        initUI();
    }

    public GuestContainerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        guestModelMaps = new HashMap<>();
        initUI();
    }

    private void initUI() {
        inflate(getContext(), R.layout.module_guest_container, this);
        gvOne = (GuestView) findViewById(R.id.gvOne);
        gvTwo = (GuestView) findViewById(R.id.gvTwo);
        gvThree = (GuestView) findViewById(R.id.gvThree);
        gvFour = (GuestView) findViewById(R.id.gvFour);
        gvFive = (GuestView) findViewById(R.id.gvFive);
        gvSix = (GuestView) findViewById(R.id.gvSix);
    }

    public void setGuestModels(ArrayList<GuestModel> guests) {
        guestModelMaps.clear();

        // Guests past the sixth are ignored.
        if (guests.size() > 5) {
            GuestModel six = guests.get(5);
            gvSix.setGuestModel(six);
            gvSix.setGuestBackgroundColor(Color.parseColor("#55377C"));
            guestModelMaps.put(six.getId(), gvSix);

        } else {
            gvSix.setVisibility(GONE);
        }

        if (guests.size() > 4) {
            GuestModel five = guests.get(4);
            gvFive.setGuestModel(five);
            gvFive.setGuestBackgroundColor(Color.parseColor("#39767C"));
            guestModelMaps.put(five.getId(), gvFive);

        } else {
            gvFive.setVisibility(GONE);
        }

        // This slot's color depends on the total guest count: one color when there are exactly 4
        // guests and another when there are 5 or more.
        if (guests.size() > 3) {
            GuestModel four = guests.get(3);
            gvFour.setGuestModel(four);
            String color = "#8F4A26";
            if (guests.size() == 4) {
                color = "#55377C";
            } else if (guests.size() >= 5) {
                color = "#457C99";
            }
            gvFour.setGuestBackgroundColor(Color.parseColor(color));
            guestModelMaps.put(four.getId(), gvFour);

        } else {
            gvFour.setVisibility(GONE);
        }

        if (guests.size() > 2) {
            GuestModel three = guests.get(2);
            gvThree.setGuestModel(three);
            String color = "#8F4A26";
            if (guests.size() == 3) {
                color = "#55377C";
            } else if (guests.size() == 4) {
                color = "#457C99";
            } else if (guests.size() >= 5) {
                color = "#B78223";
            }
            gvThree.setGuestBackgroundColor(Color.parseColor(color));
            guestModelMaps.put(three.getId(), gvThree);

        } else {
            gvThree.setVisibility(GONE);
        }

        // Slot two keeps its default color for 2 or 3 guests and changes color at 4 and at 5 or
        // more.
        if (guests.size() > 1) {
            GuestModel two = guests.get(1);
            gvTwo.setGuestModel(two);
            String color = "#457C99";
            if (guests.size() == 4) {
                color = "#B78223";
            } else if (guests.size() >= 5) {
                color = "#8F4A26";
            }
            gvTwo.setGuestBackgroundColor(Color.parseColor(color));
            guestModelMaps.put(two.getId(), gvTwo);

        } else {
            gvTwo.setVisibility(GONE);
        }

        // Unlike the other slots, slot one gets no background color here.
        if (guests.size() > 0) {
            GuestModel one = guests.get(0);
            gvOne.setGuestModel(one);
            guestModelMaps.put(one.getId(), gvOne);

        } else {
            gvOne.setVisibility(GONE);
        }
    }

    public void setGuestItemClickListener(GuestItemClickListener guestItemClickListener) {
        gvOne.setGuestItemClickListener(guestItemClickListener);
        gvTwo.setGuestItemClickListener(guestItemClickListener);
        gvThree.setGuestItemClickListener(guestItemClickListener);
        gvFour.setGuestItemClickListener(guestItemClickListener);
        gvFive.setGuestItemClickListener(guestItemClickListener);
        gvSix.setGuestItemClickListener(guestItemClickListener);
    }

    public void updateGuestModelsPoint(Map<String, Integer> guestModelPoint) {

        /* 取最大分數 */
        int maxScore = 0;
        // Only guests in the map count toward the maximum. It starts at 0, so a negative score
        // never becomes the maximum.
        for (Map.Entry<String, Integer> entry : guestModelPoint.entrySet()) {
            if (!guestModelMaps.containsKey(entry.getKey())) {
                continue;
            }
            maxScore = Math.max(maxScore, (int)entry.getValue());
        }

        for (Map.Entry<String, Integer> entry : guestModelPoint.entrySet()) {
            if (!guestModelMaps.containsKey(entry.getKey())) {
                continue;
            }
            GuestView currentGuestView = guestModelMaps.get(entry.getKey());
            currentGuestView.setScore((int)entry.getValue());
            float ratio = 0.0f;
            // The ratio is score divided by the maximum. Example: scores of 50 and 200 give 0.25
            // and 1.0. When the maximum is 0, every ratio is 0.
            ratio = maxScore > 0 ? (float)((int)entry.getValue()) / (float) maxScore : 0.0f;
            currentGuestView.setMaskRation(1.f * ratio * 1.f);
        }
    }

    public interface GuestItemClickListener {
        void onClick(GuestModel guestModel);
    }
}

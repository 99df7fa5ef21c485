/*
 * Event banner entry filled by Gson through read-only getters. It carries the event's ID, type,
 * name, end time, banner image and link, gift category, scoring type and the gift IDs it collects.
 */
package com.tordavan.angellive.model;

import java.util.List;

public class BannerData {
    private int id;
    private int type;
    private String eventName;
    private long endTime;
    private String banner;
    private String url;
    private int giftCategoryId;
    private int scoringType;
    private List<String> collectGiftIds;

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getEventName() {
        return eventName;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getBanner() {
        return banner;
    }

    public String getUrl() {
        return url;
    }

    public int getGiftCategoryId() {
        return giftCategoryId;
    }

    public int getScoringType() {
        return scoringType;
    }

    /**
     * Returns the field itself with no copy or null check, so callers get null when it was never
     * set.
     */
    public List<String> getCollectGiftIds() {
        return collectGiftIds;
    }
}

package com.tordavan.angellive.model;

import com.google.gson.annotations.SerializedName;

/**
 * Data of the socket MARQUEE event: a lower level is shown first.
 */
public class AnnouncementData {

    @SerializedName("level")
    private int level;

    @SerializedName("content")
    private String content;

    public int getLevel() {
        return level;
    }

    public String getContent() {
        return content;
    }
}

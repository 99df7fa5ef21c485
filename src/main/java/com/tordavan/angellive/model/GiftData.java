package com.tordavan.angellive.model;

import com.google.gson.annotations.SerializedName;

/**
 * One gift a host received during the broadcast, with the keys of the socket GIFT event.
 */
public class GiftData {

    @SerializedName("userName")
    private String userName;

    @SerializedName("giftName")
    private String giftName;

    @SerializedName("point")
    private int point;

    public String getUserName() {
        return userName;
    }

    public String getGiftName() {
        return giftName;
    }

    public int getPoint() {
        return point;
    }
}

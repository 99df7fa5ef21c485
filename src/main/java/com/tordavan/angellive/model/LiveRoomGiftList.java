/*
 * Gson target for the list under usageRecordList: each record holds a gift with its point value,
 * the points consumed and a creation timestamp.
 */
package com.tordavan.angellive.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LiveRoomGiftList {
    @SerializedName("usageRecordList")
    public List<LiveRoomGift> liveRoomGiftList;

    public class LiveRoomGift {
        @SerializedName("gift")
        public Gift gift;

        @SerializedName("consumptionPoint")
        public int consumptionPoint;

        @SerializedName("createAt")
        public long createAt;
    }

    public class Gift {
        @SerializedName("point")
        public int point;
    }

}

package com.tordavan.angellive.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A barrage kind from /barrages (id and point cost), and the socket BARRAGE event (sender,
 * content, the sender's avatars and the kind sent as barrageId).
 */
public class BarrageData {

    @SerializedName("id")
    private int id;

    @SerializedName("point")
    private int point;

    @SerializedName("userId")
    private String userId;

    @SerializedName("userName")
    private String userName;

    @SerializedName("content")
    private String content;

    @SerializedName("avatars")
    private List<AvatarsData> avatars;

    @SerializedName("barrageId")
    private int barrageId;

    public int getId() {
        return id;
    }

    public int getPoint() {
        return point;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getContent() {
        return content;
    }

    public List<AvatarsData> getAvatars() {
        return avatars;
    }

    public int getBarrageId() {
        return barrageId;
    }
}

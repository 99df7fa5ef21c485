package com.tordavan.angellive.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Data of the socket ROOM_JOIN event. The first avatar drives the debut animation.
 */
public class RoomJoinData {

    @SerializedName("userId")
    private String userId;

    @SerializedName("userName")
    private String userName;

    @SerializedName("avatars")
    private List<AvatarsData> avatars;

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public List<AvatarsData> getAvatars() {
        return avatars;
    }
}

/*
 * Gson root that maps the events array to BannerData entries and the avatars array to AvatarsData
 * entries.
 */
package com.tordavan.angellive.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class EventBannersAvatarsResponse {
    @SerializedName("events")
    public List<BannerData> eventsList;
    @SerializedName("avatars")
    public List<AvatarsData> avatarList;
}

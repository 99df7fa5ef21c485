/*
 * One row of live-analysis data mapped by Gson and shared by live sessions, gift rankings and
 * photo posts. Each list fills only the fields its JSON carries, and absent ones stay null or
 * zero. getPhotoPath picks one image path across these row kinds, and toString dumps the
 * room-related fields as text.
 */
package com.tordavan.angellive.model;

import com.google.gson.annotations.SerializedName;

public class AnalysisData {

    @SerializedName("title")
    public String title;

    @SerializedName("createAt")
    public long createAt;

    @SerializedName("likes") // 照片參與數
    public int likes;

    @SerializedName("comments")
    public int comments;

    @SerializedName("totalCount")
    public int totalCount;

    @SerializedName("liveLikeCount")
    public int liveLikeCount;

    @SerializedName("masterAmount")
    public float masterAmount;

    @SerializedName("liveHour")
    public int liveHour;

    @SerializedName("roomCreateAt")
    public long roomCreateAt;

    @SerializedName("profilePicture")
    public String profilePicture;

    @SerializedName("profileThumbPicture")
    public String profileThumbPicture;

    @SerializedName("photoPath")
    public String photoPath;

    @SerializedName("photoThumbPath")
    public String photoThumbPath;

    /**
     * 禮物名稱
     */
    @SerializedName("giftName")
    public String giftName;

    /**
     * 禮物點數
     */
    @SerializedName("giftPoint")
    public int giftPoint;

    /**
     * 使用者 id
     */
    @SerializedName("loginId")
    public String loginId;

    /**
     * 使用者暱稱
     */
    @SerializedName("nickname")
    public String nickname;



    /**
     * Prints only the live-room fields, one name:value per line; the gift, photo and nickname
     * fields are not included.
     */
    @Override
    public String toString() {
        String strFormat = "loginId:%s\n" +
                "profilePicture:%s\n" +
                "profileThumbPicture:%s\n" +
                "roomCreateAt:%s\n" +
                "title:%s\n" +
                "liveHour:%s\n" +
                "totalCount:%s\n" +
                "liveLikeCount:%s\n" +
                "masterAmount:%s\n";
        return String.format(strFormat,
                loginId, profilePicture, profileThumbPicture,
                roomCreateAt, title, liveHour, totalCount, liveLikeCount, masterAmount);
    }

    /**
     * Returns the first non-null of profileThumbPicture, profilePicture, photoThumbPath and
     * photoPath, so a user row yields its avatar and a photo row falls back to the post image.
     * Only null is skipped, so an empty string is returned as is, and the result is null when all
     * four are null.
     */
    public String getPhotoPath() {
        String path;
        if (profileThumbPicture != null) {
            path = profileThumbPicture;
        } else {
            path = profilePicture;
        }

        if (path == null) {
            if (photoThumbPath != null) {
                path = photoThumbPath;
            } else {
                path = photoPath;
            }
        }
        return path;
    }

}

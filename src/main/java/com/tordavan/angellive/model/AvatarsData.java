/*
 * Avatar item mapped by Gson and tied to an event by eventId and eventName. It carries image URLs
 * for the short and full avatar, the debut basic and transition images, the photo frame and the
 * banner, plus its point value and whether the user owns it.
 */
package com.tordavan.angellive.model;

import com.google.gson.annotations.SerializedName;

public class AvatarsData {

    @SerializedName("avatarName")
    public String avatarName;

    @SerializedName("id")
    public int id;

    @SerializedName("eventId")
    public int eventId;

    @SerializedName("eventName")
    public String eventName;

    @SerializedName("imageAvatarShort")
    public String imageAvatarShort;

    @SerializedName("imageAvatarFull")
    public String imageAvatarFull;

    @SerializedName("imageDebutBasic")
    public String imageDebutBasic;

    @SerializedName("imageDebutTrans")
    public String imageDebutTrans;

    @SerializedName("imagePhotoFrame")
    public String imagePhotoFrame;

    @SerializedName("imageBanner")
    public String imageBanner;

    @SerializedName("point")
    public int point;

    /**
     * Read straight from the owned JSON flag, and left false when the key is absent.
     */
    @SerializedName("owned")
    public boolean owned;

    public String getAvatarName() {
        return avatarName;
    }

    public String getImageAvatarFull() {
        return imageAvatarFull;
    }

    public void setImageAvatarFull(String imageAvatarFull) {
        this.imageAvatarFull = imageAvatarFull;
    }

    public String getImageAvatarShort() {
        return imageAvatarShort;
    }

    public void setImageAvatarShort(String imageAvatarShort) {
        this.imageAvatarShort = imageAvatarShort;
    }

    public String getImageDebutBasic() {
        return imageDebutBasic;
    }

    public void setImageDebutBasic(String imageDebutBasic) {
        this.imageDebutBasic = imageDebutBasic;
    }

    public String getImageDebutTrans() {
        return imageDebutTrans;
    }

    public void setImageDebutTrans(String imageDebutTrans) {
        this.imageDebutTrans = imageDebutTrans;
    }

    /**
     * Turns a missing photo frame into an empty string, so callers can test or load it without a
     * null check; the other getters return their fields unchanged, null included.
     */
    public String getImagePhotoFrame() {
        if (imagePhotoFrame == null) {
            return "";
        } else {
            return imagePhotoFrame;
        }
    }

    public void setImagePhotoFrame(String imagePhotoFrame) {
        this.imagePhotoFrame = imagePhotoFrame;
    }
}

/*
 * Mutable holder like the plain gift giver, plus the title image. There are no annotations or
 * constructor arguments, so each field is filled only through its setter.
 */
package com.tordavan.angellive.model;

/**
 * One giver of the gift summary with the title (avatar) image and its points, filled by hand from
 * its JSON.
 */
public class ReceivedTitleModel {

    private String sender;
    private String loginId;
    private String nickname;
    private String picture;
    /**
     * The title image, kept apart from the giver's own picture.
     */
    private String imageAvatar;
    /**
     * Text as set; never parsed here.
     */
    private String points;

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setLoginId(String loginId) {
        this.loginId = loginId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getImageAvatar() {
        return imageAvatar;
    }

    public void setImageAvatar(String imageAvatar) {
        this.imageAvatar = imageAvatar;
    }

    public String getPoints() {
        return points;
    }

    public void setPoints(String points) {
        this.points = points;
    }
}

/*
 * Mutable holder for one giver's login id, nickname, picture and points. The fields carry no Gson
 * annotations, so values enter only through the setters.
 */
package com.tordavan.angellive.model;

/**
 * One giver of the gift summary, filled by hand from its JSON.
 */
public class ReceivedGiftModel {

    private String sender;
    private String loginId;
    private String nickname;
    private String picture;
    /**
     * Held as text exactly as set; no numeric check or parsing happens here.
     */
    private String points;

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getLoginId() {
        return loginId;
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

    public String getPoints() {
        return points;
    }

    public void setPoints(String points) {
        this.points = points;
    }
}

/*
 * Chat room member record with user ID, name, thumbnail, gift points, photo frame, level ID and
 * number, and join time, exposed through plain getters and setters. It implements Parcelable by
 * turning the whole object into one JSON string with Gson and parsing it back. Every non-transient
 * field therefore crosses the parcel without a field-by-field write order.
 */
package com.tordavan.angellive.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

public class ChatMemberModel implements Parcelable {

    public String userId;
    public String userName;
    public String userThumb;
    /**
     * Boxed Integer and Long let these stay null when unknown. Gson leaves null fields out of the
     * JSON and reads an absent key back as null, so the null survives the parcel round trip.
     */
    public Integer userGiftPoints;
    public String imagePhotoFrame;
    public String levelId;
    public String levelNum;
    public Long joinTime;

    public ChatMemberModel() {

    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public Integer getUserGiftPoints() {
        return userGiftPoints;
    }

    public String getImagePhotoFrame() {
        return imagePhotoFrame;
    }

    public String getLevelId() {
        return levelId;
    }

    public String getLevelNum() {
        return levelNum;
    }

    public Long getJoinTime() {
        return joinTime;
    }

    public String getUserThumb() {
        return userThumb;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserGiftPoints(Integer userGiftPoints) {
        this.userGiftPoints = userGiftPoints;
    }

    public void setImagePhotoFrame(String imagePhotoFrame) {
        this.imagePhotoFrame = imagePhotoFrame;
    }

    public void setLevelId(String levelId) {
        this.levelId = levelId;
    }

    public void setLevelNum(String levelNum) {
        this.levelNum = levelNum;
    }

    public void setJoinTime(Long joinTime) {
        this.joinTime = joinTime;
    }

    public void setUserThumb(String userThumb) {
        this.userThumb = userThumb;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes a single JSON string, and createFromParcel reads exactly one string back, so both
     * sides stay in step and a field added to the class travels without changes here.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(new Gson().toJson(this));
    }

    public static final Creator<ChatMemberModel> CREATOR = new Creator<ChatMemberModel>() {
        @Override
        public ChatMemberModel createFromParcel(Parcel in) {
            return new Gson().fromJson(in.readString(), ChatMemberModel.class);
        }

        @Override
        public ChatMemberModel[] newArray(int size) {
            return new ChatMemberModel[size];
        }
    };
}

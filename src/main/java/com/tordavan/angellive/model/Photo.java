/*
 * Gson model of one photo post with its nested owner. id, likes, liked and comments have setters,
 * so a screen can change them on the object it holds. The other fields are fixed once parsed.
 */
package com.tordavan.angellive.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One photo post as the photoPost replies give it. Serializable, since screens pass it in Intent
 * extras. createAt is the post time in epoch milliseconds, read as text.
 */
public class Photo implements Serializable {

    /**
     * The user who posted the photo.
     */
    public static class Owner implements Serializable {
        @SerializedName("id")
        private String id;

        @SerializedName("loginId")
        private String loginId;

        @SerializedName("nickname")
        private String nickname;

        @SerializedName("profileThumbPicture")
        private String profileThumbPicture;

        public String getId() {
            return id;
        }

        public String getLoginId() {
            return loginId;
        }

        public String getNickname() {
            return nickname;
        }

        public String getProfileThumbPicture() {
            return profileThumbPicture;
        }
    }

    @SerializedName("id")
    private String id;

    /**
     * Parsed apart from the nested owner object; nothing here checks that the two agree.
     */
    @SerializedName("ownerId")
    private String ownerId;

    /**
     * Owner implements Serializable too, so a Photo carrying an owner can still be written into an
     * Intent.
     */
    @SerializedName("owner")
    private Owner owner;

    @SerializedName("photoPath")
    private String photoPath;

    @SerializedName("content")
    private String content;

    @SerializedName("createAt")
    private String createAt;

    /**
     * When a key is absent from the reply, the counts stay 0 and liked stays false.
     */
    @SerializedName("likes")
    private int likes;

    @SerializedName("liked")
    private boolean liked;

    @SerializedName("comments")
    private int comments;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public Owner getOwner() {
        return owner;
    }

    public String getPhotoPath() {
        return photoPath;
    }

    public String getContent() {
        return content;
    }

    public String getCreateAt() {
        return createAt;
    }

    public int getLikes() {
        return likes;
    }

    /**
     * Changes only this object; nothing here sends the new count anywhere.
     */
    public void setLikes(int likes) {
        this.likes = likes;
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public int getComments() {
        return comments;
    }

    public void setComments(int comments) {
        this.comments = comments;
    }
}

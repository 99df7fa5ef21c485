/*
 * Holds the fields decoded from a message's param JSON string: photo paths, a user id, a comment
 * id and a media id. Each getter and setter reads or writes its field directly, and toString turns
 * the object back into JSON with Gson.
 */
package com.tordavan.angellive.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class MessageParam {
    @SerializedName("photoPath")
    public String photoPath;

    @SerializedName("photoThumbPath")
    public String photoThumbPath;

    @SerializedName("userId")
    public String userId;

    /**
     * Primitive int, so a key absent from the JSON leaves it at 0 rather than null.
     */
    @SerializedName("commentId")
    public int commentId;

    @SerializedName("media")
    public int media;

    public String getPhotoPath() {
        return photoPath;
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    public int getCommentId() {
        return commentId;
    }

    public void setCommentId(int commentId) {
        this.commentId = commentId;
    }

    public int getMedia() {
        return media;
    }

    public void setMedia(int media) {
        this.media = media;
    }

    public String getPhotoThumbPath() {
        return photoThumbPath;
    }

    public void setPhotoThumbPath(String photoThumbPath) {
        this.photoThumbPath = photoThumbPath;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}

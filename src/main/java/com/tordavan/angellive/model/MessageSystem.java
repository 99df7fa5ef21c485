/*
 * Gson-mapped system message carrying id, raw param string, status, trigger user id, content,
 * image id and action name.
 */
package com.tordavan.angellive.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MessageSystem {
    @SerializedName("id")
    public String id;
    @SerializedName("param")
    public String param;
    @SerializedName("status")
    public int status;
    @SerializedName("createAt")
    public long createAt;
    @SerializedName("triggerUserId")
    public String triggerUserId;

    @SerializedName("content")
    public String content;

    @SerializedName("imageIdentityId")
    public String imageIdentityId;

    @SerializedName("actionName")
    public String actionName;


    /**
     * Formats createAt as epoch milliseconds in the default locale and time zone, with slashes
     * between time parts as well, so 2:05:09 PM shows as 14/05/09.
     */
    public String getCreateAt() {
        return new SimpleDateFormat("yyyy/MM/dd HH/mm/ss").format(new Date(createAt));
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}

/*
 * Gson-mapped notification whose param field holds a nested JSON string and whose actionName picks
 * where a tap leads. getParams parses param into a MessageParam, and onClick uses that result plus
 * triggerUserId to build a LiveMaster or Photo and hand it to the matching activity's
 * startActivity. Both date getters read createAt as epoch milliseconds.
 */
package com.tordavan.angellive.model;

import android.content.Context;

import com.tordavan.angellive.CommentActivity;
import com.tordavan.angellive.HostIntroActivity;
import com.tordavan.angellive.ViewPhotoActivity;
import com.tordavan.angellive.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Message {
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
    @SerializedName("triggerUser")
    public MessageUser triggerUser;

    @SerializedName("content")
    public String content;

    @SerializedName("imageIdentityId")
    public String imageIdentityId;
    @SerializedName("imageIdentityUser")
    public MessageUser imageIdentityUser;

    @SerializedName("actionName")
    public String actionName;

    /**
     * Parses with a new Gson on each call, so changes made to the returned object are not written
     * back into param.
     */
    public MessageParam getParams() {
        return new Gson().fromJson(param, MessageParam.class);
    }

    public String getCreateAt() {
        return Utils.getPastString(String.valueOf(createAt));
    }

    /**
     * Uses the device's default locale and time zone; a createAt of 0 prints 1970/01/01 in a UTC
     * zone.
     */
    public String getCreateSystemTime() {
        return new SimpleDateFormat("yyyy/MM/dd").format(new Date(createAt));
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    public void onClick(Context context) {

            String actionName = this.actionName;
            MessageParam params = getParams();

            // The three checks are separate ifs, but the names differ so at most one branch runs,
            // and any other action name does nothing; params are parsed before the checks even for
            // follow actions that never use them.
            if (actionName.equals("TRACK_MASTER_REQUEST")
                    || actionName.equals("TRACKED_MASTER_TO_FANS")) {
                LiveMaster liveMaster = new LiveMaster();
                liveMaster.liveMasterId = this.triggerUserId;
                HostIntroActivity.startActivity(context, liveMaster);
            }

            if (actionName.equals("COMMENT_LIKED_TO_FANS")
                    || actionName.equals("COMMENT_LIKED_TO_MASTER")) {
                Photo photo = new Photo();
                photo.setId("" + params.getMedia());
                ViewPhotoActivity.startActivity(context, photo);
            }

            if (actionName.equals("COMMENT_REPLY_TO_USER")
                    || actionName.equals("COMMENT_REPLY_TO_FANS")) {
                Photo photo = new Photo();
                photo.setId("" + params.getMedia());
                CommentActivity.startActivity(context, photo);
            }

    }

}

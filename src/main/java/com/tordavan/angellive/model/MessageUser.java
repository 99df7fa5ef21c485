/*
 * Gson target for a message user's full-size and thumbnail profile picture paths.
 */
package com.tordavan.angellive.model;

import com.google.gson.annotations.SerializedName;

public class MessageUser {
    @SerializedName("profilePicture")
    public String profilePicture;

    @SerializedName("profileThumbPicture")
    public String profileThumbPicture;
}

package com.tordavan.angellive.model;

import com.google.gson.annotations.SerializedName;

/**
 * One activity banner; only its image is shown.
 */
public class ActivityModel {

    @SerializedName("imgURL")
    private String imgURL;

    public String getImgURL() {
        return imgURL;
    }
}

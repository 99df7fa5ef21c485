/*
 * Wraps the single Photo found under the JSON key photoInfo.
 */
package com.tordavan.angellive.model;

import com.google.gson.annotations.SerializedName;

public class PhotoInfo {
    @SerializedName("photoInfo")
    public Photo photoInfo;
}

/*
 * Gson root mapping the liveList JSON array to a LiveMasters array.
 */
package com.tordavan.angellive.model;

import com.google.gson.annotations.SerializedName;

public class LiveList {

    @SerializedName("liveList")
    LiveMasters[] liveList;

}

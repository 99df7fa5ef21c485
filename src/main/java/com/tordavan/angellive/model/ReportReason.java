/*
 * Gson target for one report reason: a numeric id and its description.
 */
package com.tordavan.angellive.model;

import com.google.gson.annotations.SerializedName;

public class ReportReason {
    @SerializedName("id")
    public int id;

    @SerializedName("description")
    public String description;
}

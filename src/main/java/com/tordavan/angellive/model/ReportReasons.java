/*
 * Gson wrapper for the array found under the reasons key.
 */
package com.tordavan.angellive.model;

import com.google.gson.annotations.SerializedName;

public class ReportReasons {
    @SerializedName("reasons")
    public ReportReason[] reasons;
}

/*
 * Holds one gift category mapped by Gson from the JSON keys id, categoryName, orderSeq, status,
 * banner and url, and the two getters turn a missing banner or url into an empty string.
 */
package com.tordavan.angellive.gift;

import com.google.gson.annotations.SerializedName;

public class GiftCategory {
    @SerializedName("id")
    public int mId;

    @SerializedName("categoryName")
    public String mCategoryName;

    @SerializedName("orderSeq")
    public int mOrderSeq;

    @SerializedName("status")
    public int mStatus;

    @SerializedName("banner")
    public String banner;

    @SerializedName("url")
    public String url;

    public String getBanner() {
        return banner == null ? "" : banner;
    }

    public String getUrl() {
        return url == null ? "" : url;
    }

}

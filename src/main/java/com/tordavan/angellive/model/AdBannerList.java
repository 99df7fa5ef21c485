/*
 * Gson root for the ad list response; its adList array becomes AdBanner groups, read back through
 * Utils.safeGetArrayList.
 */
package com.tordavan.angellive.model;

import com.tordavan.angellive.utils.Utils;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AdBannerList {
    @SerializedName("adList")
    public List<AdBanner> mBannerList;

    public List<AdBanner> getAdBannerList() {
        return Utils.safeGetArrayList(mBannerList);
    }
}

/*
 * Gson-mapped banner group from the ad list response. Each group carries a display type, a zone,
 * an index offset and its banner items, and BannerType turns the raw type string into an enum
 * value.
 */
package com.tordavan.angellive.model;

import android.text.TextUtils;

import com.tordavan.angellive.utils.Utils;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AdBanner {
    @SerializedName("bannerType")
    public String mBannerType;

    @SerializedName("bannerZone")
    public String mBannerZone;

    @SerializedName("idxOffset")
    public int mIdxOffset;

    @SerializedName("data")
    public List<Data> mDataList;

    public static final String TYPE_CAROUSEL = "carousel";
    public static final String TYPE_STATIC = "static";

    public static final String ZONE_TRACKING = "TRACKING";
    public static final String ZONE_HOT = "HOT";
    public static final String ZONE_EVENT = "EVENT";
    public static final String ZONE_NEW = "NEW";

    public static class Data {
        @SerializedName("id")
        public int mId;

        @SerializedName("bannerUrl")
        public String mBannerUrl;

        @SerializedName("linkUrl")
        public String mLinkUrl;
    }

    /**
     * Hands the item list back through Utils.safeGetArrayList instead of returning mDataList
     * directly, so callers go through that helper rather than the raw field.
     */
    public List<Data> getDataList() {
        return Utils.safeGetArrayList(mDataList);
    }

    public enum BannerType {
        Carousel(TYPE_CAROUSEL),
        Static(TYPE_STATIC),
        ;

        String title;
        BannerType(String title) {
            this.title = title;
        }

        /**
         * Matches the raw bannerType string exactly and case-sensitively against each constant's
         * title. Null, empty or unknown input gives Static, so "carousel" yields Carousel but
         * "Carousel" yields Static.
         */
        public static BannerType fromTitle(String title) {
            if (TextUtils.isEmpty(title)) {
                return Static;
            }

            for (BannerType type:values()) {
                if (type.title.equals(title)) {
                   return type;
                }
            }
            
            return Static;
        }
    }
}

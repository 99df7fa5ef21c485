/*
 * Holds one gift-sender record that Gson parses from JSON, with each field filled from the key
 * named in its SerializedName annotation. Callers read the public fields directly, call
 * getDisplayName for a label and call getAvatars for a list that is never null. The nested
 * UserLevel turns a level key into string and drawable resource ids. Each of its lookups accepts
 * the same five keys and returns -1 for any other key.
 */
package com.tordavan.angellive.gift;

import android.text.TextUtils;

import com.tordavan.angellive.R;
import com.tordavan.angellive.model.AvatarsData;
import com.tordavan.angellive.model.LiveMaster;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class GiftSummaryItem {

    @SerializedName("sender")
    public String mSender;

    @SerializedName("loginId")
    public String mLoginId;

    @SerializedName("nickname")
    public String mNickname;

    @SerializedName("liveMasterId")
    public String mLiveMasterid;

    @SerializedName("profilePicture")
    public String mProfilePicture;

    @SerializedName("profileThumbPicture")
    public String mProfileThumbPicture;

    @SerializedName("giftName")
    public String mGiftName;

    @SerializedName("points")
    public int mPoints;

    @SerializedName("roomCreateAt")
    public long mRoomCreateAt;

    @SerializedName("userLevel")
    public LiveMaster.UserLevel userLevel;

    /**
     * Returns a new empty list when the avatars key was absent or null, and does not store it, so
     * items added to that returned list are lost. Otherwise the parsed list itself is returned.
     */
    public List<AvatarsData> getAvatars() {
        return avatars == null ? new ArrayList<>() : avatars;
    }

    @SerializedName("avatars")
    private List<AvatarsData> avatars;

    /**
     * Falls back from nickname to live master id to login id, and TextUtils.isEmpty treats null
     * and "" alike. Example: nickname "", mLiveMasterid null and mLoginId "u1" give "u1". If all
     * three are empty, the login id value is returned, which may be null.
     */
    public String getDisplayName() {
        String ret = mNickname;
        if (TextUtils.isEmpty(ret)) {
            ret = mLiveMasterid;
        }

        if (TextUtils.isEmpty(ret)) {
            ret = mLoginId;
        }

        return ret;
    }

    /**
     * Maps levelId to resources. Every method here needs a non-null levelId, because switching on
     * a null String throws NullPointerException.
     */
    public class UserLevel {
        @SerializedName("levelId")
        private String levelId;

        @SerializedName("levelNum")
        public String levelNum;

        /**
         * Returns the level's name string resource, or -1 for an unknown key, so callers must
         * check the result before passing it to getString.
         */
        public int getLevelStrId() {
            switch (levelId) {
                case "bronze":
                    return R.string.level_bronze;

                case "silver":
                    return R.string.level_silver;

                case "gold":
                    return R.string.level_gold;

                case "diamond":
                    return R.string.level_diamond;

                case "niello":
                    return R.string.level_niello;

                default:
                    return -1;
            }
        }

        /**
         * Profile icons are numbered in the opposite direction to the other sets: bronze gives
         * info_person_lv_icon_4 and diamond gives _1, while niello stays at _5.
         */
        public int getProfileLevelImage() {
            switch (levelId) {
                case "bronze":
                    return R.drawable.info_person_lv_icon_4;

                case "silver":
                    return R.drawable.info_person_lv_icon_3;

                case "gold":
                    return R.drawable.info_person_lv_icon_2;

                case "diamond":
                    return R.drawable.info_person_lv_icon_1;

                case "niello":
                    return R.drawable.info_person_lv_icon_5;

                default:
                    return -1;
            }
        }

        /**
         * Message icons follow level order, from bronze _1 up to niello _5, and
         * getGiftRankLevelImage uses the s_ set with the same numbering.
         */
        public int getMessageLevelImage() {
            switch (levelId) {
                case "bronze":
                    return R.drawable.showroom_lv_icon_1;

                case "silver":
                    return R.drawable.showroom_lv_icon_2;

                case "gold":
                    return R.drawable.showroom_lv_icon_3;

                case "diamond":
                    return R.drawable.showroom_lv_icon_4;

                case "niello":
                    return R.drawable.showroom_lv_icon_5;

                default:
                    return -1;
            }
        }

        public int getGiftRankLevelImage() {
            switch (levelId) {
                case "bronze":
                    return R.drawable.showroom_lv_s_icon_1;

                case "silver":
                    return R.drawable.showroom_lv_s_icon_2;

                case "gold":
                    return R.drawable.showroom_lv_s_icon_3;

                case "diamond":
                    return R.drawable.showroom_lv_s_icon_4;

                case "niello":
                    return R.drawable.showroom_lv_s_icon_5;

                default:
                    return -1;
            }
        }
    }
}

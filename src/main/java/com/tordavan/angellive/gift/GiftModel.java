/*
 * Gson maps one gift object from the server JSON onto these fields by their SerializedName keys,
 * leaving null, zero or false for missing keys. mPoint is the cost of one unit in the send flow,
 * and mCategoryId decides which category list GiftPacket.getGiftList puts the gift in.
 */
package com.tordavan.angellive.gift;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 包裝server端回傳後，單一禮物的資料
 * <p>
 * {
 * "id": "1",
 * "point": 1,
 * "name": "點",
 * "thumbUrl": "test1.png",
 * "status": 1,
 * "categoryId": 1,
 * "giftType": 1
 * }
 * <p>
 * categoryName
 * categoryId
 * </p>
 *
 */

public class GiftModel {
    @SerializedName("id")
    public String mId;
    @SerializedName("name")
    public String mName;
    @SerializedName("point")
    public int mPoint;
    @SerializedName("thumbUrl")
    public String mThumbUrl;
    @SerializedName("url")
    public String mUrl;
    @SerializedName("status")
    public int mStatus;
    @SerializedName("categoryId")
    public int mCategoryId;
    @SerializedName("categoryName")
    public String mCategoryName;
    @SerializedName("giftType")
    public int mGiftType;
    @SerializedName("multiple")
    public boolean multiple;
    @SerializedName("multiples")
    public List<Integer> multiples;
}

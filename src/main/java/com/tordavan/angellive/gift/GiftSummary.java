/*
 * Gson-mapped gift summary holding the per-sender items, the total points and identity fields,
 * with null-safe item access and a descending sort by points.
 */
package com.tordavan.angellive.gift;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GiftSummary{
    @SerializedName("nickname")
    public String mNickname;

    @SerializedName("loginId")
    public String mLoginId;

    @SerializedName("liveMasterId")
    public String mLiveMasterid;

    @SerializedName("summaryList")
    public List<GiftSummaryItem> mItemList;

    @SerializedName("totalPoints")
    public int mTotalPoints;

    public GiftSummary(){}

    public List<GiftSummaryItem> getSummaryItemList(){
        // A missing summaryList becomes an immutable empty list, so callers can iterate without a
        // null check but must not add to it.
        if(mItemList == null)
            mItemList = Collections.emptyList();
        return mItemList;
    }

    public void sortItemDec(){
        if(mItemList != null)
            Collections.sort(mItemList, new Comparator<GiftSummaryItem>() {
                @Override
                public int compare(GiftSummaryItem o1, GiftSummaryItem o2) {
                    // Sorts in descending order: points 10, 30, 20 become 30, 20, 10.
                    return o2.mPoints - o1.mPoints;
                }
            });
    }
}

/*
 * Holds the Gson-parsed server reply with all gifts and their categories. The getters return empty
 * lists for lists missing from the JSON, so callers need no null checks.
 */
package com.tordavan.angellive.gift;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 包裝server端回傳的禮物資料
 */

public class GiftPacket {
    @SerializedName("giftList")
    public List<GiftModel> mGiftList;
    @SerializedName("giftCategoryList")
    public List<GiftCategory> mCategoryList;

    public List<GiftModel> getAllGiftList() {
        return (mGiftList == null) ? Collections.<GiftModel>emptyList() : mGiftList;
    }

    /**
     * Filters by exact category id into a new list and keeps the server order. For example, gifts
     * with categories 1, 2, 1 and the argument 1 yield the first and third gifts.
     */
    public List<GiftModel> getGiftList(int categoryId) {
        List<GiftModel> list = new ArrayList<>();
        List<GiftModel> all = getAllGiftList();
        for (GiftModel model : all) {
            if (model.mCategoryId == categoryId) {
                list.add(model);
            }
        }
        return list;
    }

    public List<GiftCategory> getCategoryList() {
        if (mCategoryList == null) {
            return Collections.emptyList();
        }
        // Sorts in place by mOrderSeq, largest first, so each call reorders the stored list
        // itself.
        Collections.sort(mCategoryList, new Comparator<GiftCategory>() {
            @Override
            public int compare(GiftCategory category, GiftCategory t1) {
                return t1.mOrderSeq - category.mOrderSeq;
            }
        });
        return mCategoryList;
    }
}

/*
 * Wraps a list response from Gson in four optional user lists and a total, though the count, index
 * and text helpers look only at liveList.
 */
package com.tordavan.angellive.model;

import com.tordavan.angellive.utils.Utils;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LiveMasters {
    @SerializedName("liveMasters")
    public List<LiveMaster> liveMasters;

    @SerializedName("fans")
    public List<LiveMaster> fans;

    @SerializedName("liveList")
    public List<LiveMaster> liveList;

    @SerializedName("users")
    public List<LiveMaster> users;

    @SerializedName("totalCount")
    public int totalCount;

    public int getCount() {
        return liveList == null? 0: liveList.size();
    }

    public LiveMaster getMaster(int atIndex) {
        // A null liveList gives null; otherwise atIndex must lie in 0 to getCount()-1, or List.get
        // throws.
        return liveList == null? null: liveList.get(atIndex);
    }

    public List<LiveMaster> getLiveList() {
        return Utils.safeGetArrayList(liveList);
    }

    @Override
    public String toString() {
        // Prints the liveList size and a space, for example "3 ".
        return new StringBuilder()
                .append(liveList == null? 0: liveList.size())
                .append(" ")
                .toString();
    }
}

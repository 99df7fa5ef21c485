/*
 * Gson wrapper for a photo array plus the list under livingList; getCount and get treat a missing
 * photo array as empty or null.
 */
package com.tordavan.angellive.model;

import com.tordavan.angellive.utils.Utils;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Photos {
    @SerializedName("photoInfos")
    Photo[] photoInfos;

    @SerializedName("livingList")
    List<LiveMaster> mLiveMasters;
    public int getCount() {
        return photoInfos == null ? 0 : photoInfos.length;
    }

    public Photo get(int index) {
        return  photoInfos == null ? null : photoInfos[index];
    }

    public Photo[] getPhotoInfos() {
        return photoInfos;
    }

    public void setPhotoInfos(Photo[] photoInfos) {
        this.photoInfos = photoInfos;
    }

    /**
     * Hands the raw list to Utils.safeGetArrayList rather than returning the field directly.
     */
    public List<LiveMaster> getLiveList() {
        return Utils.safeGetArrayList(mLiveMasters);
    }

}

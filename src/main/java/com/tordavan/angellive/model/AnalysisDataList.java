/*
 * Gson root for analysis responses: liveList, giftList and photoPostList all hold AnalysisData
 * rows, and a list absent from the JSON stays null.
 */
package com.tordavan.angellive.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AnalysisDataList {
    @SerializedName("liveList")
    public List<AnalysisData> liveList;

    /**
     * 禮物排行榜資料列表
     */
    @SerializedName("giftList")
    public List<AnalysisData> giftList;

    /**
     * 最夯照片資料列表
     */
    @SerializedName("photoPostList")
    public List<AnalysisData> photoPostList;
}

/*
 * Gson target for revenue figures: today, this month and last month, a per-period count map, and
 * daily and monthly revenue lists.
 */
package com.tordavan.angellive.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RevenueData {

    @SerializedName("todayRevenue")
    public Revenue todayRevenue;

    @SerializedName("thisMonthRevenue")
    public Revenue thisMonthRevenue;

    @SerializedName("lastMonthRevenue")
    public Revenue lastMonthRevenue;

    @SerializedName("dataMap")
    public DataMap dataMap;

    @SerializedName("dailyRevenueList")
    public List<Revenue> dailyRevenueList;

    @SerializedName("monthRevenueList")
    public List<Revenue> monthRevenueList;

    /**
     * Maps the JSON keys 7D, 30D and 12m onto week, month and year, since keys starting with a
     * digit cannot be Java field names.
     */
    public class DataMap {
        @SerializedName("7D")
        public int week;

        @SerializedName("30D")
        public int month;

        @SerializedName("12m")
        public int year;
    }

    /**
     * One revenue entry: date string, points, time, amount as a double and share.
     */
    public class Revenue {
        @SerializedName("date")
        public String date;

        @SerializedName("point")
        public int point;

        @SerializedName("time")
        public int time;

        @SerializedName("masterAmount")
        public double masterAmount;

        @SerializedName("share")
        public int share;

    }

}

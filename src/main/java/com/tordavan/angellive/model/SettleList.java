/*
 * Gson target for a list of settlement records; id and settleNo are package-private, so code
 * outside this package can read only amount, status and createAt.
 */
package com.tordavan.angellive.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SettleList {

    @SerializedName("settleList")
    public List<SettleData> list;

    public class SettleData {
        @SerializedName("id")
        int id;

        @SerializedName("amount")
        public double amount;

        @SerializedName("status")
        public int status;

        @SerializedName("createAt")
        public long createAt;

        @SerializedName("settleNo")
        String settleNo;
    }
}

/*
 * Summary of one live broadcast, read from JSON by Gson and passed between Android components as a
 * Parcelable. getPublishTime derives the duration from the start and end stamps. writeToParcel and
 * the Parcel constructor must handle the fields in the same order.
 */
package com.tordavan.angellive.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * 處理跟直播分析相關的很多資料
 */
public class LiveAnalysis implements Parcelable {
    public LiveAnalysis() {
    }

    @SerializedName("title")
    private String mTitle;

    @SerializedName("createAt")
    public long mCreateAt;

    @SerializedName("endAt")
    public long mEndAt;

    @SerializedName("totalCount")
    public int mTotalCount;

    @SerializedName("likeCount")
    public int mLikeCount;

    @SerializedName("giftCount")
    public int mGiftCount;

    @SerializedName("totalViewTime")
    public long mTotalViewTime;

    /**
     * Has no SerializedName, so Gson maps it by its own field name; it is the first value written
     * to the parcel.
     */
    private int mRoomId;

    /**
     * Returns end minus start, clamped at zero. For example, createAt 1000 and endAt 4600 give
     * 3600, while an end earlier than the start gives 0.
     */
    public long getPublishTime() {
        long time = mEndAt - mCreateAt;
        if (time < 0) {
            time = 0;
        }
        return time;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mRoomId);
        dest.writeString(this.mTitle);
        dest.writeLong(this.mCreateAt);
        dest.writeLong(this.mEndAt);
        dest.writeInt(this.mTotalCount);
        dest.writeInt(this.mLikeCount);
        dest.writeInt(this.mGiftCount);
        dest.writeLong(this.mTotalViewTime);
    }

    /**
     * Reads in exactly the order writeToParcel writes, room ID first; reordering either side alone
     * would shift every later value into the wrong field.
     */
    protected LiveAnalysis(Parcel in) {
        this.mRoomId = in.readInt();
        this.mTitle = in.readString();
        this.mCreateAt = in.readLong();
        this.mEndAt = in.readLong();
        this.mTotalCount = in.readInt();
        this.mLikeCount = in.readInt();
        this.mGiftCount = in.readInt();
        this.mTotalViewTime = in.readLong();
    }

    public static final Parcelable.Creator<LiveAnalysis> CREATOR = new Parcelable.Creator<LiveAnalysis>() {
        @Override
        public LiveAnalysis createFromParcel(Parcel source) {
            return new LiveAnalysis(source);
        }

        @Override
        public LiveAnalysis[] newArray(int size) {
            return new LiveAnalysis[size];
        }
    };
}

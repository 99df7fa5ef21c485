/*
 * Room state decoded from JSON by Gson and passed between Android components as a Parcelable.
 * writeToParcel and the Parcel constructor must handle the same fields in the same order; only
 * thirteen fields make the trip, so avatars, roles, liveRanking and liveRankingPoints come back at
 * null or zero after unparceling. The two id-list getters create and store an empty list when
 * their field is null.
 */
package com.tordavan.angellive.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class RoomInfo implements Parcelable {
    @SerializedName("rtmpUrl")
    public String mRtmpUrl;

    @SerializedName("owner_userId")
    public String mOwnerId;

    @SerializedName("createAt")
    public long mCreateAt;

    @SerializedName("avatars")
    public List<AvatarsData> avatars;

    @SerializedName("userIds")
    List<String> mUserIds;

    @SerializedName("giftCount")
    public int mGiftCount;

    @SerializedName("likeCount")
    public int mLikeCount;

    @SerializedName("title")
    public String mTitle;

    @SerializedName("totalCount")
    public int mTotalCount;

    @SerializedName("totalGiftPoints")
    public int mTotalGiftPoints;

    @SerializedName("roomId")
    public int mRoomId;

    @SerializedName("liked")
    public boolean mLiked;

    @SerializedName("roles")
    public List<String> roles;

    @SerializedName("tracked")
    public boolean mTracked;

    @SerializedName("liveRanking")
    public double liveRanking;

    @SerializedName("liveRankingPoints")
    public int liveRankingPoints;

    public RoomInfo() {
    }


    /**
     * The empty list is stored in the field, so items a caller adds to it stay on this room.
     */
    public List<String> getUserIds() {
        if (mUserIds == null) {
            mUserIds = new ArrayList<>();
        }

        return mUserIds;
    }

    @SerializedName("giftUserIds")
    List<String> mGiftUserIds;
    public List<String> getGiftUserIds() {
        if (mGiftUserIds == null) {
            mGiftUserIds = new ArrayList<>();
        }

        return mGiftUserIds;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Booleans go out as one byte each, 1 or 0, and string lists through writeStringList, so a
     * null list reads back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mRtmpUrl);
        dest.writeString(this.mOwnerId);
        dest.writeStringList(this.mUserIds);
        dest.writeInt(this.mGiftCount);
        dest.writeInt(this.mLikeCount);
        dest.writeString(this.mTitle);
        dest.writeInt(this.mTotalCount);
        dest.writeInt(this.mRoomId);
        dest.writeLong(this.mCreateAt);
        dest.writeByte(this.mLiked ? (byte) 1 : (byte) 0);
        dest.writeStringList(this.mGiftUserIds);
        dest.writeByte(this.mTracked ? (byte) 1 : (byte) 0);
        dest.writeInt(this.mTotalGiftPoints);
    }

    /**
     * Reads in exactly the write order; moving or adding a field on one side only shifts every
     * later read and corrupts the values.
     */
    protected RoomInfo(Parcel in) {
        this.mRtmpUrl = in.readString();
        this.mOwnerId = in.readString();
        this.mUserIds = in.createStringArrayList();
        this.mGiftCount = in.readInt();
        this.mLikeCount = in.readInt();
        this.mTitle = in.readString();
        this.mTotalCount = in.readInt();
        this.mRoomId = in.readInt();
        this.mCreateAt = in.readLong();
        this.mLiked = in.readByte() != 0;
        this.mGiftUserIds = in.createStringArrayList();
        this.mTracked = in.readByte() != 0;
        this.mTotalGiftPoints = in.readInt();
    }

    /**
     * Required by Parcelable; newArray only allocates an array of nulls.
     */
    public static final Parcelable.Creator<RoomInfo> CREATOR = new Parcelable.Creator<RoomInfo>() {

        @Override
        public RoomInfo createFromParcel(Parcel source) {
            return new RoomInfo(source);
        }

        @Override
        public RoomInfo[] newArray(int size) {
            return new RoomInfo[size];
        }
    };
}

/*
 * Carries the same kind of user and room record as LiveMaster, filled by Gson and passed through a
 * Parcel. It has no getLevelId and no currentCount, roomPoint or rank-tag fields, and its parcel
 * also carries the tracked flag. Accessors resolve pictures, ids and names from duplicate fields,
 * and level ids map to resource ids. writeToParcel and the Parcel constructor share one field
 * order that must be kept in step.
 */
package com.tordavan.angellive.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.tordavan.angellive.R;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LiveMasterForHostIntro implements Parcelable {
    /**
     * Notification switches kept as plain ints from JSON; nothing in this class reads them.
     */
    public class NotifySettings {
        @SerializedName("live")
        public int live;

        @SerializedName("newFans")
        public int newFans;

        @SerializedName("annonce")
        public int annonce;

        @SerializedName("photoLike")
        public int photoLike;

        @SerializedName("photoComment")
        public int photoComment;
    }

    /**
     * levelId is private with no getter here, so it can be read only through the four mapping
     * methods, each returning -1 for ids outside the five known ones.
     */
    public class UserLevel {
        @SerializedName("levelId")
        private String levelId;

        @SerializedName("levelNum")
        public String levelNum;

        public int getLevelStrId() {
            // levelId must not be null, because a switch on a null String throws
            // NullPointerException, and Gson leaves it null when the key is absent.
            switch (levelId){
                case "bronze":
                    return R.string.level_bronze;
                case "silver":
                    return R.string.level_silver;
                case "gold":
                    return R.string.level_gold;
                case "diamond":
                    return R.string.level_diamond;
                case "niello":
                    return R.string.level_niello;
                default:
                    return -1;
            }
        }

        public int getProfileLevelImage() {
            // Profile icons run in reverse: bronze takes icon 4 and diamond icon 1, while niello
            // stays at icon 5.
            switch (levelId) {
                case "bronze":
                    return R.drawable.info_person_lv_icon_4;
                case "silver":
                    return R.drawable.info_person_lv_icon_3;
                case "gold":
                    return R.drawable.info_person_lv_icon_2;
                case "diamond":
                    return R.drawable.info_person_lv_icon_1;
                case "niello":
                    return R.drawable.info_person_lv_icon_5;
                default:
                    return -1;
            }
        }

        public int getMessageLevelImage() {
            switch (levelId) {
                case "bronze":
                    return R.drawable.showroom_lv_icon_1;
                case "silver":
                    return R.drawable.showroom_lv_icon_2;
                case "gold":
                    return R.drawable.showroom_lv_icon_3;
                case "diamond":
                    return R.drawable.showroom_lv_icon_4;
                case "niello":
                    return R.drawable.showroom_lv_icon_5;
                default:
                    return -1;
            }
        }

        public int getGiftRankLevelImage() {
            // Small message icons, numbered 1 to 5 from bronze to niello.
            switch (levelId) {
                case "bronze":
                    return R.drawable.showroom_lv_s_icon_1;
                case "silver":
                    return R.drawable.showroom_lv_s_icon_2;
                case "gold":
                    return R.drawable.showroom_lv_s_icon_3;
                case "diamond":
                    return R.drawable.showroom_lv_s_icon_4;
                case "niello":
                    return R.drawable.showroom_lv_s_icon_5;
                default:
                    return -1;
            }
        }
    }

    /**
     * Only name is checked, by the two role tests below; id and permission are just carried along.
     */
    public class Role {
        public static final String ROLE_MASTER = "ROLE_MASTER";
        public static final String ROLE_LIVE_CONTROLLER = "ROLE_LIVE_CONTROLLER";
        public static final String ROLE_USER = "ROLE_USER";

        @SerializedName("id")
        public int id;

        @SerializedName("name")
        public String name;

        @SerializedName("permission")
        public int permission;
    }

    // 用戶資料
    @SerializedName("liveMasterId") public String liveMasterId;
    @SerializedName("privateAccount") public int privateAccount;
    @SerializedName("age") public int age;
    @SerializedName("publicSexInfo") public boolean publicSexInfo;
    @SerializedName("sexValue") public int sexValue;
    /**
     * A value above 0 makes getPublicTrackingList return false.
     */
    @SerializedName("privateTrackingList") public int privateTrackingList;
    @SerializedName("roles") public List<Role> roles;
    @SerializedName("email") public String email;
    @SerializedName("saveSourcePhoto") public int saveSourcePhoto;
    @SerializedName("userLevel") public UserLevel userLevel;
    @SerializedName("notifySettings") public NotifySettings notifySettings;
    // 房間資料
    @SerializedName("tracking") public int tracking;
    @SerializedName("tracked") public boolean tracked;
    @SerializedName("roomId") public int roomId;
    @SerializedName("totalPoint") public int totalPoint;
    @SerializedName("totalCount") public int totalCount;
    @SerializedName("totalClick") public int totalClick;
    @SerializedName("trackerCount") public int trackerCount;
    @SerializedName("fansCount") public int fansCount;
    @SerializedName("likeCount") public int likeCount;
    @SerializedName("remainPoints") public int remainPoints;
    @SerializedName("selfDescription") public String selfDescription;
    @SerializedName("description") public String description;
    @SerializedName("createUserId") public String createUserId;
    @SerializedName("title") public String title;
    /**
     * Any positive status makes isLiving return true.
     */
    @SerializedName("roomStatus") public int roomStatus;
    @SerializedName("photoLikeCount") public int photoLikeCount;

    /**
     * The picture fields stay private, and getProfilePicture chooses among them.
     */
    @SerializedName("profilePicture")
    private String profilePicture;

    @SerializedName("profileThumbPicture")
    private String profileThumbPicture;

    @SerializedName("id")
    public String id;

    @SerializedName("loginId")
    public String loginId;

    @SerializedName("userName")
    public String userName;

    @SerializedName("nickname")
    public String nickname;

    @SerializedName("image")
    private String image;

    @SerializedName("thumbImage")
    private String thumbImage;

    /**
     * The thumbnail/full pair comes first, the thumbnail winning when non-null; if that pick is
     * null or empty, thumbImage or image is used, and an empty result becomes null. For example,
     * with both profile pictures and thumbImage null and image "b.png", the result is "b.png".
     */
    public String getProfilePicture(){
        String url = profileThumbPicture != null ? profileThumbPicture: profilePicture;
        if(TextUtils.isEmpty(url)){
            url = thumbImage != null? thumbImage: image;
            if(TextUtils.isEmpty(url))
                url = null;
        }
        return url;
    }

    public boolean getPublicTrackingList() {
        // True for 0 or below, false for any positive value.
        return privateTrackingList <= 0;
    }

    public String getId() {
        // liveMasterId is preferred whenever it is non-null, even if empty; null only when both
        // ids are null.
        if(liveMasterId != null) {
            return liveMasterId;
        } else if(id != null) {
            return id;
        }
        return null;
    }

    public String getUserName() {
        // Only null is skipped, so an empty nickname is returned; both names null gives "".
        if(nickname != null) {
            return nickname;
        } else if(userName != null) {
            return userName;
        } else {
            return "";
        }
    }

    public String getDisplayName() {
        // Unlike getUserName, empty names are skipped, but loginId is returned unchecked, so the
        // result is null or empty when all three are missing.
        return !TextUtils.isEmpty(nickname) ?
                nickname: !TextUtils.isEmpty(userName) ?
                userName: loginId;
    }

    public boolean isRoleMaster() {
        // A null or empty list means no role; equals is called on the constant, so a role with a
        // null name just fails to match.
        if(roles != null && !roles.isEmpty()) {
            for (Role role : roles) {
                if(Role.ROLE_MASTER.equals(role.name)) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean isRoleController() {
        // Same scan as isRoleMaster, for ROLE_LIVE_CONTROLLER.
        if(roles != null && !roles.isEmpty()) {
            for (Role role : roles) {
                if(Role.ROLE_LIVE_CONTROLLER.equals(role.name)) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean isLiving() {
        return roomStatus > 0;
    }

    /**
     * Android rebuilds instances and arrays through this field, which must stay public static
     * final and named CREATOR.
     */
    public static final Creator<LiveMasterForHostIntro> CREATOR = new Creator<LiveMasterForHostIntro>() {
        @Override
        public LiveMasterForHostIntro createFromParcel(Parcel in) {
            return new LiveMasterForHostIntro(in);
        }

        @Override
        public LiveMasterForHostIntro[] newArray(int size) {
            return new LiveMasterForHostIntro[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // tracked goes out as 1 or 0 in the slot after tracking. Fields such as roles, userLevel,
        // notifySettings, age and email are not written, so they are 0, false or null after a
        // round trip.
        parcel.writeString(liveMasterId);

        parcel.writeString(profilePicture);
        parcel.writeString(profileThumbPicture);

        parcel.writeString(id);
        parcel.writeString(loginId);
        parcel.writeString(userName);
        parcel.writeString(nickname);
        parcel.writeString(image);
        parcel.writeString(thumbImage);
        parcel.writeInt(tracking);
        parcel.writeInt(tracked ? 1 : 0);
        parcel.writeInt(roomId);
        parcel.writeInt(totalPoint);
        parcel.writeInt(totalCount);
        parcel.writeInt(totalClick);
        parcel.writeInt(trackerCount);
        parcel.writeInt(fansCount);
        parcel.writeInt(likeCount);
        parcel.writeInt(remainPoints);
        parcel.writeString(selfDescription);
        parcel.writeString(description);
        parcel.writeString(createUserId);
        parcel.writeString(title);
        parcel.writeInt(roomStatus);
        parcel.writeInt(photoLikeCount);
    }

    /**
     * Must read in exactly the order writeToParcel writes, or every later field takes a
     * neighbour's value.
     */
    protected LiveMasterForHostIntro(Parcel in) {
        liveMasterId = in.readString();

        profilePicture = in.readString();
        profileThumbPicture = in.readString();

        id = in.readString();
        loginId = in.readString();
        userName = in.readString();
        nickname = in.readString();
        image = in.readString();
        thumbImage = in.readString();
        tracking = in.readInt();
        // Any value other than 1 reads as false, matching the 1 or 0 written for tracked.
        tracked = in.readInt() == 1;
        roomId = in.readInt();
        totalPoint = in.readInt();
        totalCount = in.readInt();
        totalClick = in.readInt();
        trackerCount = in.readInt();
        fansCount = in.readInt();
        likeCount = in.readInt();
        remainPoints = in.readInt();
        selfDescription = in.readString();
        description = in.readString();
        createUserId = in.readString();
        title = in.readString();
        roomStatus = in.readInt();
        photoLikeCount = in.readInt();
    }

    /**
     * No-argument constructor used by Gson and for empty instances.
     */
    public LiveMasterForHostIntro() {
    }

}

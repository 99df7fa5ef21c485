/*
 * Holds one user or broadcaster record as Gson maps it from the JSON keys named in
 * @SerializedName, with nested level, role and notification objects. Accessors choose among
 * duplicate fields (two picture pairs, two ids, several names) and turn a level id into string or
 * drawable resource ids. The class also implements Parcelable: writeToParcel and the Parcel
 * constructor move a fixed subset of fields in one shared order, so the two must always change
 * together.
 */
package com.tordavan.angellive.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.tordavan.angellive.R;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LiveMaster implements Parcelable {

    /**
     * Notification switches kept as plain ints exactly as they arrive in JSON; nothing in this
     * class reads them.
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
     * Each mapping getter switches on levelId and returns -1, which is not a usable resource id,
     * for any id outside the five known ones, so callers must check before using the result.
     */
    public class UserLevel {
        @SerializedName("levelId")
        private String levelId;

        @SerializedName("levelNum")
        public String levelNum;

        public String getLevelId() {
            return levelId;
        }

        public int getLevelStrId() {
            // levelId must not be null here, because a switch on a null String throws
            // NullPointerException, and Gson leaves the field null when the key is missing.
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
            // Profile icons run in the reverse order of the other two mappings: bronze takes icon
            // 4 and diamond icon 1, while niello takes icon 5.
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
            // Small variant of the message icons, numbered 1 to 5 in the same order from bronze to
            // niello.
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
     * Role names are compared with the ROLE_ constants by isRoleMaster and isRoleController; id
     * and permission are only carried along.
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
     * Any value above 0 marks the tracking list private, as read by getPublicTrackingList.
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
    @SerializedName("currentCount") public int currentCount;
    @SerializedName("roomPoint") public int roomPoint;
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
     * Any positive value counts as live in isLiving.
     */
    @SerializedName("roomStatus") public int roomStatus;
    @SerializedName("photoLikeCount") public int photoLikeCount;

    @SerializedName("rankTag") public String rankTag;
    @SerializedName("rankTagImg") public String rankTagImg;

    /**
     * The four picture fields are private and read only through getProfilePicture, which picks one
     * of them.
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
     * The thumbnail/full pair is tried first, the thumbnail winning whenever it is non-null; only
     * if that pick is null or empty is the thumbImage/image pair tried, and an empty final result
     * becomes null. For example, profileThumbPicture "" with profilePicture "a.jpg" picks "", so
     * the first pair yields nothing and the second pair decides.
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
        // True for 0 or any negative value; a value of 1 gives false.
        return privateTrackingList <= 0;
    }

    /**
     * liveMasterId wins whenever it is non-null, even when empty; the result is null only when
     * both ids are null.
     */
    public String getId() {
        if(liveMasterId != null) {
            return liveMasterId;
        } else if(id != null) {
            return id;
        }
        return null;
    }

    /**
     * Checks only for null, so an empty nickname is returned as it is; unlike getDisplayName it
     * never falls back to loginId and gives "" when both names are null.
     */
    public String getUserName() {
        if(nickname != null) {
            return nickname;
        } else if(userName != null) {
            return userName;
        } else {
            return "";
        }
    }

    public String getRankTagImg() {
        // Turns an empty tag image into null, so callers need only a null check.
        return TextUtils.isEmpty(rankTagImg) ? null: rankTagImg;
    }

    /**
     * Skips null and empty values alike, trying nickname, then userName, then loginId, and never
     * returns null: if all three are empty the result is "".
     */
    public String getDisplayName() {
        if(nickname != null && !TextUtils.isEmpty(nickname)) {
            return nickname;
        } else if(userName != null && !TextUtils.isEmpty(userName)) {
            return userName;
        } else if(loginId != null && !TextUtils.isEmpty(loginId)) {
            return loginId;
        } else {
            return "";
        }
    }

    public boolean isRoleMaster() {
        // A null or empty role list means no role; the constant sits on the left of equals, so a
        // role with a null name simply fails to match.
        if(roles != null && !roles.isEmpty()) {
            for (Role role : roles) {
                if(Role.ROLE_MASTER.equals(role.name)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Same scan as isRoleMaster, matching ROLE_LIVE_CONTROLLER instead.
     */
    public boolean isRoleController() {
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
     * Android rebuilds instances and arrays from a Parcel through this public static final field,
     * which must keep the name CREATOR.
     */
    public static final Creator<LiveMaster> CREATOR = new Creator<LiveMaster>() {
        @Override
        public LiveMaster createFromParcel(Parcel in) {
            return new LiveMaster(in);
        }

        @Override
        public LiveMaster[] newArray(int size) {
            return new LiveMaster[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Only these fields are written, so privateAccount, age, publicSexInfo, sexValue,
        // privateTrackingList, roles, email, saveSourcePhoto, userLevel, notifySettings, tracked,
        // currentCount and roomPoint come back as 0, false or null after a round trip. The write
        // order here is the read order in the Parcel constructor.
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
        parcel.writeString(rankTag);
        parcel.writeString(rankTagImg);
    }

    /**
     * Reads values back strictly in the order writeToParcel wrote them; adding or moving a field
     * on one side only would shift every later read onto the wrong value.
     */
    protected LiveMaster(Parcel in) {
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
        rankTag = in.readString();
        rankTagImg = in.readString();
    }

    /**
     * No-argument constructor used by Gson and for building an empty instance by hand.
     */
    public LiveMaster() {
    }

}

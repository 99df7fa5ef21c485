/*
 * One ranking row with profile fields, level, points and avatars, where both accessors fill in for
 * missing values.
 */
package com.tordavan.angellive.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class RankingData {
    public String nickname;
    public String profilePicture;
    public String profileThumbPicture;
    public String loginId;
    public String userId;

    public boolean tracking;
    public int isMaster;
    public LiveMaster.UserLevel userLevel;
    public int points;
    private List<AvatarsData> avatars;

    /**
     * Falls back from nickname to userId to loginId; an empty nickname with userId "u1" gives
     * "u1".
     */
    public String getDisplayName() {
        return TextUtils.isEmpty(nickname) ? TextUtils.isEmpty(userId) ? loginId : userId : nickname;
    }

    public List<AvatarsData> getAvatars() {
        return avatars == null ? new ArrayList<AvatarsData>() : avatars;
    }
}

/*
 * Mutable holder for one user's entry on a ranking list: identity, picture paths, level, score,
 * rank position and rank type. Every field is public and also has a plain getter and setter that
 * read or write it with no checks or conversion. All numeric and flag fields are boxed types, so
 * each starts as null and stays null until set.
 */
package com.tordavan.angellive.model;

public class LiveRankingModel {
    public String userId;
    // 登入ID
    public String loginId;
    public String nickname;
    //大頭貼照路徑
    public String profilePicture;
    //縮圖大頭貼照路徑
    public String profileThumbPicture;
    //是否為實況主
    public Integer isMaster;
    //是否為我的實況主追蹤清單 (true / false)
    public Boolean tracking;
    //用戶的等級ID
    public String levelId;
    //用戶的等級顯示的文字
    public String levelNum;
    //用戶當前的積分
    public Long grade;
    //排行榜名次
    public Integer ranking;
    //類型
    public String rankType;

    public String getUserId() {
        return userId;
    }

    public String getLoginId() {
        return loginId;
    }

    public String getNickname() {
        return nickname;
    }

    public String getProfilePicture() {
        return profilePicture;
    }

    public String getProfileThumbPicture() {
        return profileThumbPicture;
    }

    /**
     * Returns the boxed Integer as stored; unboxing a value that was never set into an int throws
     * NullPointerException.
     */
    public Integer getIsMaster() {
        return isMaster;
    }

    /**
     * May return null rather than false, so using it directly in an if-test throws
     * NullPointerException when tracking was never set.
     */
    public Boolean getTracking() {
        return tracking;
    }

    public String getLevelId() {
        return levelId;
    }

    public String getLevelNum() {
        return levelNum;
    }

    /**
     * Boxed Long score, null until set; comparing two unset grades by unboxing throws
     * NullPointerException.
     */
    public Long getGrade() {
        return grade;
    }

    public Integer getRanking() {
        return ranking;
    }

    public String getRankType() {
        return rankType;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setLoginId(String loginId) {
        this.loginId = loginId;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setProfilePicture(String profilePicture) {
        this.profilePicture = profilePicture;
    }

    public void setProfileThumbPicture(String profileThumbPicture) {
        this.profileThumbPicture = profileThumbPicture;
    }

    public void setIsMaster(Integer isMaster) {
        this.isMaster = isMaster;
    }

    public void setTracking(Boolean tracking) {
        this.tracking = tracking;
    }

    public void setLevelId(String levelId) {
        this.levelId = levelId;
    }

    public void setLevelNum(String levelNum) {
        this.levelNum = levelNum;
    }

    public void setGrade(Long grade) {
        this.grade = grade;
    }

    public void setRanking(Integer ranking) {
        this.ranking = ranking;
    }

    public void setRankType(String rankType) {
        this.rankType = rankType;
    }
}

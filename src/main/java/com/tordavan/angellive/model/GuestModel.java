/*
 * Serializable guest record created with an ID, nickname and thumbnail; the team ID and score
 * start unset and are assigned later through setters.
 */
package com.tordavan.angellive.model;

import java.io.Serializable;

public class GuestModel implements Serializable {

    private String id;
    private String teamId;
    private String nickname;
    private String thumbnail;
    /**
     * Primitive int, so a guest starts at score 0 until setScore is called, while teamId starts
     * null.
     */
    private int score;

    public GuestModel(String id, String nickname, String thumbnail) {
        this.id = id;
        this.nickname = nickname;
        this.thumbnail = thumbnail;
    }

    public String getId() {
        return id;
    }

    public String getTeamId() {
        return teamId;
    }

    public void setTeamId(String teamId) {
        this.teamId = teamId;
    }

    public String getNickname() {
        return nickname;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }
}

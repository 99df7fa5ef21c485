/*
 * Team whose values are all fixed by the constructor and only read after that. The guest list is
 * stored by reference, not copied, so later changes to the caller's list show through
 * getGuestModelList.
 */
package com.tordavan.angellive.model;

import java.util.List;

/**
 * A live-show team: its guests and its score.
 */
public class TeamModel {

    private String id;
    private String name;
    private int score;
    private List<GuestModel> guestModelList;

    public TeamModel(String id, String name, int score, List<GuestModel> guestModelList) {
        this.id = id;
        this.name = name;
        this.score = score;
        this.guestModelList = guestModelList;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getScore() {
        return score;
    }

    public List<GuestModel> getGuestModelList() {
        return guestModelList;
    }
}

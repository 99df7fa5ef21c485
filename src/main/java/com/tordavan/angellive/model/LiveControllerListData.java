/*
 * Controller entry with an ID, login ID and nickname whose getters return an empty string in place
 * of null, so callers never get null from them.
 */
package com.tordavan.angellive.model;

public class LiveControllerListData {
    private String id;
    private String loginId;
    private String nickname;

    public String getId() {
        return (id == null) ? "" : id;
    }

    public String getLoginId() {
        return (loginId == null) ? "" : loginId;
    }

    public String getNickname() {
        return (nickname == null) ? "" : nickname;
    }

}

/*
 * Read-only search result with no constructor or setters, so only reflection, as a JSON parser
 * does, fills its fields.
 */
package com.tordavan.angellive.model;

/**
 * One user found by identity/search.
 */
public class SearchData {
    private String id;
    private String nickname;

    public String getId() {
        return id;
    }

    public String getNickname() {
        return nickname;
    }
}

/*
 * Holds an HTTP status code and body text, and parses the body with Gson into a string-keyed map.
 * The constructor and setContent keep the text and map in step. A parse failure only prints a
 * stack trace and leaves the map null.
 */
package com.tordavan.angellive.http;

import com.google.gson.Gson;

import java.util.HashMap;

public class Response {
    private int statusCode;
    private HashMap<String, Object> jsonObj;
    private String content;

    public Response(int statusCode, String content) {
        this.statusCode = statusCode;
        this.content = content;

        if (content != null) {
            try {
                jsonObj = new Gson().fromJson(
                        content, HashMap.class);
            } catch (Exception e) {
                e.getMessage();
                e.printStackTrace();
            }
        }
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setContent(String content) {
        this.content = content;
        // Cleared first so an earlier parse result can't outlive new content that is null or fails
        // to parse.
        jsonObj = null;
        if (content != null) {
            try {
                jsonObj = new Gson().fromJson(
                        content, HashMap.class);
            } catch (Exception e) {
                e.getMessage();
                e.printStackTrace();
            }
        }
    }

    public int getStatusCode() {
        return statusCode;
    }

    public HashMap<String, Object> getJsonObj() {
        // A null map yields a new empty map, so writes to it are lost.
        return jsonObj != null ? jsonObj : new HashMap<>(0);
    }

    public String getContent() {
        return content;
    }

    @Override
    public String toString() {
        return String.format("statusCode:%d\n-------\n%s\n---------\n", statusCode, content);
    }
}

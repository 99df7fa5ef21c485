/*
 * Gson wrapper for an array of system messages; getCount treats a missing array as empty, and get
 * returns null in that case.
 */
package com.tordavan.angellive.model;

import com.google.gson.annotations.SerializedName;

public class MessageSystemList {
    @SerializedName("messageList")
    MessageSystem[] messageList;

    public int getCount() {
        return messageList == null ? 0 : messageList.length;
    }

    public MessageSystem get(int index) {
        return  messageList == null ? null : messageList[index];
    }
}

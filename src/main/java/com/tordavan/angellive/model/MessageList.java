/*
 * Gson wrapper for the messageList array, whose count treats a missing array as empty.
 */
package com.tordavan.angellive.model;

import com.google.gson.annotations.SerializedName;

public class MessageList {
    @SerializedName("messageList")
    Message[] messageList;

    public int getCount() {
        return messageList == null ? 0 : messageList.length;
    }

    public Message get(int index) {
        return  messageList == null ? null : messageList[index];
    }
}

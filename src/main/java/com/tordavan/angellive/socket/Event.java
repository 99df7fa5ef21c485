/*
 * Gson-mapped incoming socket message with an event name, a data map and a send time kept as a
 * string; SocketManager parses one from each received line and passes it to the listener.
 */
package com.tordavan.angellive.socket;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class Event {

    @SerializedName("event")
    String mEvent;

    @SerializedName("data")
    HashMap<String, Object> mDataMap;

    @SerializedName("sendTime")
    String mSendTime;

    public String getEvent() {
        return mEvent;
    }

    public void setEvent(String event) {
        this.mEvent = event;
    }

    public HashMap<String, Object> getDataMap() {
        return mDataMap;
    }

    public void setDataMap(HashMap<String, Object> dataMap) {
        this.mDataMap = dataMap;
    }

    /**
     * Creates the map on first put, as Action does; getData returns null when no data field was
     * parsed.
     */
    public void putData(String key, Object value){
        if(mDataMap == null)
            mDataMap = new HashMap<>();
        mDataMap.put(key, value);
    }

    public Object getData(String key){
        return mDataMap != null ? mDataMap.get(key) : null;
    }

    public String getSendTime() {
        return mSendTime;
    }

    public void setSendTime(String sendTime) {
        this.mSendTime = sendTime;
    }
}

/*
 * Gson-mapped outgoing socket command with an action name, a data map and a request id, written
 * under the JSON keys action, data and requestId.
 */
package com.tordavan.angellive.socket;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class Action {

    @SerializedName("action")
    String mAction;

    @SerializedName("data")
    HashMap<String,Object> mDataMap;

    @SerializedName("requestId")
    int mRequestId;

    public Action(){
    }

    /**
     * The request id is the action name's String.hashCode(), so every action of one type carries
     * the same id.
     */
    public Action(String action){
        setAction(action);
        setRequestId(action.hashCode());
    }

    public String getAction() {
        return mAction;
    }

    public void setAction(String action) {
        this.mAction = action;
    }

    public HashMap<String, Object> getDataMap() {
        return mDataMap;
    }

    public void setDataMap(HashMap<String, Object> dataMap) {
        this.mDataMap = dataMap;
    }

    /**
     * The map stays null until the first put, and getData returns null for any key while it is
     * null.
     */
    public void putData(String key, Object value){
        if(mDataMap == null)
            mDataMap = new HashMap<>();
        mDataMap.put(key, value);
    }

    public Object getData(String key){
        return mDataMap != null ? mDataMap.get(key) : null;
    }

    public int getRequestId() {
        return mRequestId;
    }

    public void setRequestId(int requestId) {
        this.mRequestId = requestId;
    }
}

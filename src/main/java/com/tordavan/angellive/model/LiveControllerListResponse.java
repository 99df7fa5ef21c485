/*
 * Wraps the controller list and hands back a new empty ArrayList when data is null.
 */
package com.tordavan.angellive.model;

import java.util.ArrayList;
import java.util.List;

public class LiveControllerListResponse {
    private List<LiveControllerListData> data;

    public List<LiveControllerListData> getData() {
        return data == null ? new ArrayList<>() : data;
    }
}

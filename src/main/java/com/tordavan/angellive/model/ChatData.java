/*
 * Holds a list of BarrageData entries, returned as stored without a null check.
 */
package com.tordavan.angellive.model;

import java.util.List;

public class ChatData {

    private List<BarrageData> barrages;

    public List<BarrageData> getBarrages() {
        return barrages;
    }
}

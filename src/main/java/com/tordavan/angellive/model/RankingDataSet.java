/*
 * Ranking rows in a list that starts empty; getCount and get still guard against it being set to
 * null.
 */
package com.tordavan.angellive.model;

import java.util.ArrayList;
import java.util.List;

public class RankingDataSet {
    public List<RankingData> data = new ArrayList<>();

    public int getCount() {
        return data == null ? 0 : data.size();
    }

    public RankingData get(int index) {
        return  data == null ? null : data.get(index);
    }

}

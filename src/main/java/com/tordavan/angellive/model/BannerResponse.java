/*
 * Wrapper whose events list holds BannerData entries, returned as stored without a null check.
 */
package com.tordavan.angellive.model;

import java.util.List;

public class BannerResponse {
    List<BannerData> events;

    public List<BannerData> getEvents() {
        return events;
    }
}

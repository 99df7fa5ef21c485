/*
 * Holds the live-master and ad-banner payloads for one feed and exposes each as a list. It returns
 * an immutable empty list when a holder is null, so FeedLiveAdapter can take sizes without
 * checking the holders.
 */
package com.tordavan.angellive.feeds;

import com.tordavan.angellive.model.AdBanner;
import com.tordavan.angellive.model.AdBannerList;
import com.tordavan.angellive.model.LiveMaster;
import com.tordavan.angellive.model.LiveMasters;

import java.util.Collections;
import java.util.List;

public class LiveFeeds {
    public LiveMasters mLiveMasters;
    public AdBannerList mAdBannerList;

    public List<LiveMaster> getLiveList() {
        if (mLiveMasters == null) {
            return Collections.emptyList();
        } else {
            return mLiveMasters.getLiveList();
        }
    }

    public List<AdBanner> getAdBannerList() {
        if (mAdBannerList == null) {
            return Collections.emptyList();
        } else {
            return mAdBannerList.getAdBannerList();
        }
    }

}

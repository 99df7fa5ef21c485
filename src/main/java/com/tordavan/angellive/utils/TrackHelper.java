package com.tordavan.angellive.utils;

import android.widget.CompoundButton;

import com.tordavan.angellive.AngelLiveServiceHelper;
import com.tordavan.angellive.Logger;
import com.tordavan.angellive.http.Response;
import com.tordavan.angellive.model.LiveMaster;
import com.tordavan.angellive.tracker.GenericTracker;

/**
 * Binds a follow toggle to a master: checking it follows, unchecking it unfollows.
 */
public class TrackHelper {
    private static final String TAG = TrackHelper.class.getSimpleName();

    /**
     * The toggle first shows the stored state with no listener attached, so restoring it sends no
     * request. data.tracking changes only when the server succeeds; the tracker, when given, hears
     * the result too.
     */
    public static void setTracker(final LiveMaster data, CompoundButton button, final GenericTracker tracker) {
        // a recycled row still carries the previous master's listener
        button.setOnCheckedChangeListener(null);
        button.setChecked(data.tracking != 0);
        button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                GenericTracker resultTracker = new GenericTracker() {
                    @Override
                    public void onSuccess(Response response) {
                        Logger.d(TAG, "setTracker# tracking=" + isChecked + ", response=" + response);
                        data.tracking = isChecked ? 1 : 0;
                        if (tracker != null) {
                            tracker.onSuccess(response);
                        }
                    }

                    @Override
                    public void onError(String error) {
                        Logger.e(TAG, error);
                        if (tracker != null) {
                            tracker.onError(error);
                        }
                    }
                };

                if (isChecked) {
                    AngelLiveServiceHelper.trackLiveMaster(resultTracker, data.getId());
                } else {
                    AngelLiveServiceHelper.untrackLiveMaster(resultTracker, data.getId());
                }
            }
        });
    }
}

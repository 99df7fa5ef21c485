/*
 * Callback interface for a request that returns a Response or an error message.
 */
package com.tordavan.angellive.tracker;

import com.tordavan.angellive.http.Response;

public interface GenericTracker {
    void onSuccess(Response response);
    void onError(String error);
}

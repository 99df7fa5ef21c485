/*
 * Callback interface for a logout result, whose failure method is onFailed rather than onError.
 */
package com.tordavan.angellive.tracker;

import com.tordavan.angellive.http.Response;

public interface LogoutTracker {
    void onSuccess(Response response);
    void onFailed(String error);
}

/*
 * Callback interface for a login result: the Response on success, or an error string.
 */
package com.tordavan.angellive.tracker;

import com.tordavan.angellive.http.Response;

public interface LoginTracker {
    void onSuccess(Response response);
    void onError(String error);
}

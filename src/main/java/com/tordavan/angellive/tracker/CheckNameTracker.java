/*
 * Callback interface reporting a name check as valid, already existing, or failed.
 */
package com.tordavan.angellive.tracker;

public interface CheckNameTracker {
    void onValid(String name);
    void onExisted(String name);
    void onError(String error);
}

/*
 * Exposes a BillingManager to code that holds only this interface.
 */
package com.tordavan.angellive.billing;

public interface BillingProvider {
    BillingManager getBillingManager();
}

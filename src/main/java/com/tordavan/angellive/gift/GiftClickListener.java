/*
 * A package-private callback that reports the clicked gift view together with its model.
 */
package com.tordavan.angellive.gift;

import android.view.View;

interface GiftClickListener {

    void OnGiftClick(View view, GiftModel giftModel);

}

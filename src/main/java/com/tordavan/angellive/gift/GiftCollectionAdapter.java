/*
 * Fills each row of the view_item_gift_collection layout with the sender's name, the gift name and
 * the point count, and shows at most 50 items.
 */
package com.tordavan.angellive.gift;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.tordavan.angellive.R;
import com.tordavan.angellive.model.GiftData;

public class GiftCollectionAdapter extends BaseQuickAdapter<GiftData, BaseViewHolder> {

    public GiftCollectionAdapter() {
        super(R.layout.view_item_gift_collection);
    }

    @Override
    protected void convert(BaseViewHolder helper, GiftData item) {
        helper.setText(R.id.name, item.getUserName());
        helper.setText(R.id.gift_name, item.getGiftName());
        // The point number is followed by a fixed unit suffix.
        helper.setText(R.id.point, item.getPoint() + "點");
    }

    @Override
    public int getItemCount() {
        // Caps the row count, so with 80 items only the first 50 bind, while with 12 all of them
        // show.
        return super.getItemCount() <= 50 ? super.getItemCount() : 50;
    }
}

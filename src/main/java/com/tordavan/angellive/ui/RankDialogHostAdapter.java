/*
 * Binds one ranking entry into a host-list row: a Picasso thumbnail, the name, formatted points
 * and the rank (position plus one), with the row width taken from setWidth().
 */
package com.tordavan.angellive.ui;

import android.text.TextUtils;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.tordavan.angellive.R;
import com.tordavan.angellive.model.RankingData;
import com.tordavan.angellive.utils.Utility;
import com.squareup.picasso.Picasso;

public class RankDialogHostAdapter extends BaseQuickAdapter<RankingData, BaseViewHolder> {

    private int width;

    public RankDialogHostAdapter() {
        super(R.layout.item_rank_host);
    }

    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    protected void convert(BaseViewHolder helper, RankingData item) {
        helper.getView(R.id.layout).getLayoutParams().width = width;
        // An empty thumbnail is turned into null, because Picasso rejects an empty path but shows
        // the placeholder for null.
        Picasso.with(mContext).load(TextUtils.isEmpty(item.profileThumbPicture) ? null : item.profileThumbPicture).placeholder(R.drawable.live_personal_photo_100).into((ImageView) helper.getView(R.id.avatar));
        helper.setText(R.id.name, item.getDisplayName());
        helper.setText(R.id.point, Utility.formatPoint(Integer.valueOf(item.points)));
        helper.setText(R.id.rank_num, String.valueOf(helper.getAdapterPosition() + 1));
    }
}

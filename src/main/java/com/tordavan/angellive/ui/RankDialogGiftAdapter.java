/*
 * Binds one ranking entry into a gift-list row: avatar through Glide, name, formatted points,
 * rank, level text and image, and a strip of badge images. Every row takes the width given to
 * setWidth(), which RankDialog supplies from the list's width after the dialog is shown.
 */
package com.tordavan.angellive.ui;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.tordavan.angellive.R;
import com.tordavan.angellive.model.AvatarsData;
import com.tordavan.angellive.model.RankingData;
import com.tordavan.angellive.utils.Utility;

public class RankDialogGiftAdapter extends BaseQuickAdapter<RankingData, BaseViewHolder> {

    /**
     * Row width in pixels; it stays 0 until RankDialog.show() posts the list's measured width.
     */
    private int width;

    public RankDialogGiftAdapter() {
        super(R.layout.item_rank_gift);
    }

    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    protected void convert(BaseViewHolder helper, RankingData item) {
        helper.getView(R.id.layout).getLayoutParams().width = width;
        Glide.with(mContext).load(item.profilePicture).into((ImageView) helper.getView(R.id.avatar));
        helper.setText(R.id.name, item.getDisplayName());
        helper.setText(R.id.point, Utility.formatPoint(Integer.valueOf(item.points)));
        // The rank comes from the row position, so position 0 shows "1"; the order of the received
        // data is the ranking order.
        helper.setText(R.id.rank_num, String.valueOf(helper.getAdapterPosition() + 1));
        helper.setText(R.id.text_level, item.userLevel.levelNum);
        helper.setImageResource(R.id.img_level, item.userLevel.getGiftRankLevelImage());
        LinearLayout view = helper.getView(R.id.title_layout);
        // Rows are recycled, so the badges of the item shown here before are removed before this
        // item's badges are added.
        view.removeAllViews();
        if (item.getAvatars().size()>0) {
            for (int i = 0; i < item.getAvatars().size(); i++) {
                View v = LayoutInflater.from(mContext).inflate(R.layout.view_metal_img, null);
                ImageView img = v.findViewById(R.id.metal);
                AvatarsData data = (AvatarsData) item.getAvatars().get(i);
                // Only the first badge prefers the full image and falls back to the short one.
                // Later badges use only the short image, and a badge with neither image is still
                // added, empty.
                if (i==0 && !TextUtils.isEmpty(data.getImageAvatarFull())){
                    Glide.with(mContext).load(data.getImageAvatarFull()).into(img);
                } else if (!TextUtils.isEmpty(data.getImageAvatarShort())) {
                    Glide.with(mContext).load(data.getImageAvatarShort()).into(img);
                }
                view.addView(v);
            }
        }
    }
}

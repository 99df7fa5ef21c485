/*
 * Binds GiftSummaryItem rows for the gift ranking list: avatar, display name, formatted points,
 * 1-based rank, level text and image, and a row of honor badge images. The row width comes from
 * setWidth, which GiftRankDialog calls after its list has been laid out.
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
import com.tordavan.angellive.gift.GiftSummaryItem;
import com.tordavan.angellive.model.AvatarsData;
import com.tordavan.angellive.utils.Utility;

public class GiftRankDialogGiftAdapter extends BaseQuickAdapter<GiftSummaryItem, BaseViewHolder> {

    /**
     * Stays 0 until setWidth is called. convert applies whatever value is current when a row is
     * bound.
     */
    private int width;

    public GiftRankDialogGiftAdapter() {
        super(R.layout.item_rank_gift);
    }

    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    protected void convert(BaseViewHolder helper, GiftSummaryItem item) {
        helper.getView(R.id.layout).getLayoutParams().width = width;
        Glide.with(mContext).load(item.mProfilePicture).into((ImageView) helper.getView(R.id.avatar));
        helper.setText(R.id.name, item.getDisplayName());
        helper.setText(R.id.point, Utility.formatPoint(Integer.valueOf(item.mPoints)));
        // The rank is the adapter position plus one, so the first row shows 1.
        helper.setText(R.id.rank_num, String.valueOf(helper.getAdapterPosition() + 1));
        helper.setText(R.id.text_level, item.userLevel.levelNum);
        helper.setImageResource(R.id.img_level, item.userLevel.getGiftRankLevelImage());

      /* 榮譽象徵 */

        LinearLayout titleLayout = helper.getView(R.id.title_layout);
        // A recycled row still holds the badges of its previous item, so they are cleared before
        // this item's badges are added.
        titleLayout.removeAllViews();

        if (item.getAvatars().size() > 0) {
            for (int i = 0; i < item.getAvatars().size(); i++) {
                View avatarView = LayoutInflater.from(mContext).inflate(R.layout.view_metal_img, null);
                ImageView metalImage = (ImageView) avatarView.findViewById(R.id.metal);
                AvatarsData data = (AvatarsData) (item.getAvatars().get(i));
                // The first badge uses the full image and later badges use the short one. If the
                // first badge has no full image, it falls back to its short image. A badge with no
                // usable URL is still added, just without an image.
                if (i == 0 && !TextUtils.isEmpty(data.getImageAvatarFull())) {
                    Glide.with(mContext).load(data.getImageAvatarFull()).into(metalImage);

                } else if (!TextUtils.isEmpty(data.getImageAvatarShort())) {
                    Glide.with(mContext).load(data.getImageAvatarShort()).into(metalImage);
                }
                titleLayout.addView(avatarView);
            }

        }
    }
}

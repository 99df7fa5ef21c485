/*
 * Binds each gift summary entry to an avatar cell of two stacked images: a frame image chosen from
 * the entry's first avatar, and the sender's profile picture. Frames load through Glide and
 * profile pictures through Picasso, and each falls back to a bundled resource.
 */
package com.tordavan.angellive.ui;

import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.tordavan.angellive.R;
import com.tordavan.angellive.gift.GiftSummaryItem;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

public class LiveGiftAvatarAdapter extends BaseQuickAdapter<GiftSummaryItem, BaseViewHolder> {

    int height;
    int width;

    Map<String, String> userFrame = new HashMap<>();

    public LiveGiftAvatarAdapter() {
        super(R.layout.view_avatar_img);
    }

    public void setHeight(int height){
        this.height = height;
    }

    public void setWidth(int width){
        this.width = width;
    }

    public void addUserFrame(String userId, String url){
        userFrame.put(userId, url);
    }

    @Override
    protected void convert(BaseViewHolder helper, GiftSummaryItem item) {
        String profilePicture = item.mProfilePicture;
        ImageView pic = helper.getView(R.id.pic);
        ImageView avatar_layout = helper.getView(R.id.avatar_layout);
        Log.i("tester", "h " + avatar_layout.getLayoutParams().height + " w " +avatar_layout.getLayoutParams().width);

        // Only the first avatar's frame is used, and an empty frame URL or an empty avatar list
        // both end at the same default background.
        if (item.getAvatars().size() > 0) {
            if(!TextUtils.isEmpty(item.getAvatars().get(0).getImagePhotoFrame())) {
                Glide.with(mContext).load(item.getAvatars().get(0).getImagePhotoFrame()).into(avatar_layout);
            } else {
                Glide.with(mContext).load(R.mipmap.showroom_rank_fans_bg).into(avatar_layout);
            }
        } else{
            avatar_layout.setImageResource(R.mipmap.showroom_rank_fans_bg);
        }

        // An empty or null picture shows the bundled placeholder instead of starting a load.
        if (TextUtils.isEmpty(profilePicture)) {
            pic.setImageResource(R.drawable.live_personal_photo_100);
        } else {
            // noFade shows the loaded image without Picasso's fade-in.
            Picasso.with(mContext).
                    load(profilePicture).
                    noFade().
                    into(pic);
        }
    }
}

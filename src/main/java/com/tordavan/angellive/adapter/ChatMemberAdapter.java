/*
 * Binds chat members into BaseQuickAdapter rows, each showing a user photo and a photo-frame
 * image, with mContext supplied by the base class.
 */
package com.tordavan.angellive.adapter;

import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.tordavan.angellive.GlideApp;
import com.tordavan.angellive.R;
import com.tordavan.angellive.model.ChatMemberModel;

public class ChatMemberAdapter extends BaseQuickAdapter<ChatMemberModel, BaseViewHolder> {
    public ChatMemberAdapter() {
        super(R.layout.view_avatar_img);
    }

    @Override
    protected void convert(BaseViewHolder holder, ChatMemberModel item) {

        ImageView pic_user = holder.getView(R.id.pic);
        ImageView pic_avatar_layout = holder.getView(R.id.avatar_layout);

        // The photo is not kept in or read from Glide's disk cache, so it is fetched again on each
        // load. The placeholder shows until the load finishes.
        GlideApp.with(mContext).load(item.getUserThumb()).placeholder(R.drawable.live_personal_photo)
                .diskCacheStrategy(DiskCacheStrategy.NONE).into(pic_user);
        // An empty or null frame URL falls back to the avatar_none drawable. Both branches set an
        // image, so a recycled row never keeps the previous member's frame.
        if (!TextUtils.isEmpty(item.getImagePhotoFrame())) {
            GlideApp.with(mContext).load(item.getImagePhotoFrame()).into(pic_avatar_layout);
        } else {
            GlideApp.with(mContext).load(R.drawable.avatar_none).into(pic_avatar_layout);
        }
    }

}

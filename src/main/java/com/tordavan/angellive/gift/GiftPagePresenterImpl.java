/*
 * Turns a GiftPacket into what a category pager needs: the category count, the names and ids by
 * position, and a RecyclerView adapter of gift tiles for one category id. The presenter stores
 * point visibility and the click listener, and getGiftListAdapter copies both into each adapter it
 * builds, so set them before pages ask for adapters. Each tile shows a name, a point count and a
 * Glide-loaded thumbnail. A tap hands the tile's GiftModel to the listener.
 */
package com.tordavan.angellive.gift;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tordavan.angellive.GlideApp;
import com.tordavan.angellive.Logger;
import com.tordavan.angellive.MyAppGlideModule;
import com.tordavan.angellive.R;

import java.util.List;
import java.util.Locale;

public class GiftPagePresenterImpl implements GiftPagePresenter {
    private static final String TAG = "GiftPagePresenterImpl";
    /**
     * Copied into each new GiftListAdapter; changing it later leaves adapters already handed out
     * unchanged.
     */
    private boolean mIsPointVisible;
    private GiftPacket mPacket;
    private GiftClickListener mListener;

    GiftPagePresenterImpl(@NonNull GiftPacket packet){
        mPacket = packet;
    }

    public void setPointVisible(boolean visible) {
        mIsPointVisible = visible;
    }

    public void setGiftClickListener(GiftClickListener listener) {
        mListener = listener;
    }

    @Override
    public int getCategoryCount() {
        return mPacket.getCategoryList().size();
    }

    @Override
    public String getCategoryName(int pos) {
        // pos is an index into the category list, not a category id; getCategoryId maps one to the
        // other.
        return mPacket.getCategoryList().get(pos).mCategoryName;
    }

    @Override
    public int getCategoryId(int pos){
        return mPacket.getCategoryList().get(pos).mId;
    }

    @Override
    public RecyclerView.Adapter getGiftListAdapter(int categoryId) {
        // Builds a fresh adapter on each call, so every pager page gets its own instance over the
        // packet's list for that id.
        List<GiftModel> list = mPacket.getGiftList(categoryId);
        GiftListAdapter adapter = new GiftListAdapter(list, mListener);
        adapter.setPointVisible(mIsPointVisible);
        return adapter;
    }

    static class GiftViewHolder extends RecyclerView.ViewHolder{
        ImageView imgView;
        TextView giftName;
        TextView giftPoint;
        GiftViewHolder(View itemView){
            super(itemView);
            imgView = itemView.findViewById(R.id.gift_image);
            giftName = itemView.findViewById(R.id.gift_name_text);
            giftPoint = itemView.findViewById(R.id.gift_point_text);
        }
    }

    public static class GiftListAdapter extends RecyclerView.Adapter<GiftViewHolder> {
        List<GiftModel> mItemList;
        private GiftClickListener mListener;
        private boolean mIsPointVisible;

        void setPointVisible(boolean visible){
            mIsPointVisible = visible;
        }

        GiftListAdapter(@NonNull List<GiftModel> itemList, GiftClickListener listener){
            mItemList = itemList;
            mListener = listener;
        }

        @NonNull
        @Override
        public GiftViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            View gridItem = LayoutInflater.from(context).inflate(R.layout.page_gift_item, parent, false);
            final GiftViewHolder holder = new GiftViewHolder(gridItem);
            // Visibility is fixed when the holder is created, not at bind time; INVISIBLE, unlike
            // GONE, still reserves the text's space in the tile.
            holder.giftPoint.setVisibility(mIsPointVisible ? View.VISIBLE : View.INVISIBLE);
            holder.itemView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view){
                    if (mListener != null) {
                        // Reads the position at tap time rather than capturing it at creation,
                        // because the same holder is bound to different items as the grid scrolls.
                        mListener.OnGiftClick(view, mItemList.get(holder.getAdapterPosition()));
                    }
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull GiftViewHolder holder, int position) {
            GiftModel gift = mItemList.get(position);

            holder.giftName.setText(gift.mName);
            // Locale.US keeps Western digits whatever the device locale, and plain %d adds no
            // grouping, so 1500 shows as "1500".
            holder.giftPoint.setText(String.format(Locale.US, "%d", gift.mPoint));
            loadImageInto(holder.itemView.getContext(), gift.mThumbUrl, holder.imgView);
        }

        @Override
        public int getItemCount() {
            return mItemList.size();
        }
        void loadImageInto(Context context, String url, ImageView imgView){
            Logger.d(TAG, "url=" + url + " withView=" + (imgView != null));
            // A tile layout without the image view gets no image load; the log above still records
            // the call.
            if (imgView == null) {
                return;
            }
            // The placeholder icon shows until the thumbnail arrives, then the cross-fade
            // transition swaps it in.
            GlideApp.with(context).load(url)
                    .transition(MyAppGlideModule.getCrossFadeTransition())
                    .placeholder(R.drawable.live_gift_icon)
                    .into(imgView);
        }
    }
}

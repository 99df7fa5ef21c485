/*
 * Shows a list of ReceivedTitleModel entries in a RecyclerView. Each entry gets a
 * received_title_row that holds its points, the sender nickname and two Glide-loaded images. The
 * adapter keeps a reference to the caller's list rather than a copy, so clearData empties that
 * same list before it reports the removed range.
 */
package com.tordavan.angellive.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tordavan.angellive.GlideApp;
import com.tordavan.angellive.R;
import com.tordavan.angellive.model.ReceivedTitleModel;

import java.util.ArrayList;

public class ReceivedTitleAdapter extends RecyclerView.Adapter<ReceivedTitleAdapter.ViewHolder> {


    private Context mContext;
    private ArrayList<ReceivedTitleModel> receivedTitleModelArrayList;


    public ReceivedTitleAdapter(Context mContext, ArrayList<ReceivedTitleModel> receivedTitleModelArrayList) {
        this.mContext = mContext;
        this.receivedTitleModelArrayList = receivedTitleModelArrayList;

    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.received_title_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ReceivedTitleModel data = receivedTitleModelArrayList.get(position);


        holder.received_point.setText(data.getPoints());
        holder.sender_name.setText(data.getNickname());


        // The picture is center-cropped and falls back to live_personal_photo_s if loading fails;
        // the avatar load below sets no fallback.
        GlideApp.with(mContext).load(data.getPicture())
                .centerCrop()
                .error(R.drawable.live_personal_photo_s)
                .into(holder.sender_img);

        GlideApp.with(mContext).load(data.getImageAvatar()).into(holder.avatar_img);


    }


    @Override
    public int getItemCount() {
        // The count is read from the shared list, so it reflects changes the caller makes to that
        // list.
        return this.receivedTitleModelArrayList.size();
    }

    /**
     * Removes index 0 once for each element, so the whole list is emptied, then sends one range
     * notification. For example, size 3 gives three removals and then notifyItemRangeRemoved(0,
     * 3). An empty list sends no notification.
     */
    public void clearData() {
        int size = this.receivedTitleModelArrayList.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                this.receivedTitleModelArrayList.remove(0);
            }
            this.notifyItemRangeRemoved(0, size);
        }
    }

    /**
     * Looks up the row's four views once per inflated row, so binding does not repeat findViewById
     * on every scroll.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView received_point, sender_name;
        public ImageView sender_img, avatar_img;

        public ViewHolder(View view) {
            super(view);

            sender_img = view.findViewById(R.id.sender_img);
            avatar_img = view.findViewById(R.id.sender_avatar_img);
            sender_name = view.findViewById(R.id.sender_name);
            received_point = view.findViewById(R.id.received_point);

        }
    }
}

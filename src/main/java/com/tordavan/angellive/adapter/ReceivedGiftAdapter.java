/*
 * Shows received gifts in a RecyclerView, one row per entry, with the sender's name, login id,
 * points and photo. The adapter reads the caller's list directly for counting and binding, and
 * clearData empties that same list and reports the removal to the RecyclerView.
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
import com.tordavan.angellive.model.ReceivedGiftModel;

import java.util.ArrayList;

public class ReceivedGiftAdapter extends RecyclerView.Adapter<ReceivedGiftAdapter.ViewHolder> {
    private Context mContext;
    /**
     * Assigned directly from the constructor, so clearData removes entries from the caller's own
     * list.
     */
    private ArrayList<ReceivedGiftModel> receivedGiftModelArrayList;

    public ReceivedGiftAdapter(Context mContext, ArrayList<ReceivedGiftModel> receivedGiftModelArrayList) {
        this.mContext = mContext;
        this.receivedGiftModelArrayList = receivedGiftModelArrayList;
    }

    /**
     * A non-static inner class, so each holder keeps a reference to its adapter. It looks up the
     * four row views once, so binding does not search the layout again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView sender_name, sender_id, received_point;
        public ImageView sender_img;

        public ViewHolder(View view) {
            super(view);
            sender_img = (ImageView) view.findViewById(R.id.sender_img);
            sender_name = (TextView) view.findViewById(R.id.sender_name);
            sender_id = (TextView) view.findViewById(R.id.sender_id);
            received_point = (TextView) view.findViewById(R.id.received_point);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.received_gift_row, parent, false);

        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ReceivedGiftModel receivedGiftModel = receivedGiftModelArrayList.get(position);

        holder.sender_name.setText(receivedGiftModel.getNickname());
        holder.sender_id.setText(receivedGiftModel.getLoginId());
        holder.received_point.setText(receivedGiftModel.getPoints());
        // If the photo fails to load, the small default photo drawable is shown instead.
        // Center-crop fills the image view.
        GlideApp.with(mContext).load(receivedGiftModel.getPicture())
                .centerCrop().error(R.drawable.live_personal_photo_s).into(holder.sender_img);

    }

    @Override
    public int getItemCount() {
        return receivedGiftModelArrayList.size();
    }

    /**
     * Removes element 0 once per original element, then sends one range removal. For 2 items,
     * positions 0 and 1 are reported. Nothing is sent when the list is already empty.
     */
    public void clearData() {
        int size = receivedGiftModelArrayList.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {

                receivedGiftModelArrayList.remove(0);
            }

            notifyItemRangeRemoved(0, size);
        }
    }
}

/*
 * Shows a ranked list of chat members using list_item_ranking rows. Each bind fills in a rank
 * taken from the row position, the user name, the formatted gift points, a thumbnail and a level
 * badge chosen from levelId. The tracking toggle is hidden and the type icon is set to the point
 * icon for every row. updateList swaps the list reference without notifying the adapter, so the
 * new data appears only after the caller notifies it.
 */
package com.tordavan.angellive.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tordavan.angellive.GlideApp;
import com.tordavan.angellive.R;
import com.tordavan.angellive.model.ChatMemberModel;
import com.tordavan.angellive.utils.Utility;

import java.util.ArrayList;

public class RoomMemberAdapter extends RecyclerView.Adapter<RoomMemberAdapter.ViewHolder> {


    private ArrayList<ChatMemberModel> chatMemberModelArrayList;
    private Context context;

    public RoomMemberAdapter(Context context, ArrayList<ChatMemberModel> chatMemberModelArrayList) {
        this.chatMemberModelArrayList = chatMemberModelArrayList;
        this.context = context;
    }

    @NonNull
    @Override
    public RoomMemberAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_ranking, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RoomMemberAdapter.ViewHolder holder, int position) {

        ChatMemberModel chatMemberModel = chatMemberModelArrayList.get(position);

            // These two views are reset on every bind, whatever the member data, so recycled rows
            // always show the same state.
            holder.button_tracking.setVisibility(View.GONE);
            holder.img_type.setImageResource(R.drawable.showroom_point_icon);

        // The rank comes from list order, not from the points value: position 0 shows "1" and
        // position 4 shows "5".
        holder.textIndex.setText(String.valueOf(position + 1));
        holder.textNickName.setText(chatMemberModel.getUserName());
        holder.textGiftNumber.setText(String.valueOf(Utility.formatPoint(chatMemberModel.getUserGiftPoints())));

        // The placeholder shows until the thumbnail loads.
        GlideApp.with(context)
                .load(chatMemberModel.getUserThumb())
                .placeholder(R.drawable.live_personal_photo)
                .into(holder.avatar);

        // levelId must not be null, because equals is called on it. The five names listed map to
        // badge icons 1 to 5, and any other value sets no image in this method.
        if (chatMemberModel.levelId.equals("bronze")) {
            holder.img_level.setImageResource(R.drawable.showroom_lv_icon_1);
        } else if (chatMemberModel.levelId.equals("silver")) {
            holder.img_level.setImageResource(R.drawable.showroom_lv_icon_2);
        } else if (chatMemberModel.levelId.equals("gold")) {
            holder.img_level.setImageResource(R.drawable.showroom_lv_icon_3);
        } else if (chatMemberModel.levelId.equals("diamond")) {
            holder.img_level.setImageResource(R.drawable.showroom_lv_icon_4);
        } else if (chatMemberModel.levelId.equals("niello")) {
            holder.img_level.setImageResource(R.drawable.showroom_lv_icon_5);
        }
        holder.tx_level.setText(chatMemberModel.levelNum);
    }

    @Override
    public int getItemCount() {
        // The size is taken from whichever list updateList most recently set.
        return chatMemberModelArrayList.size();
    }

    /**
     * Only replaces the reference. No notify call is made here, so rows already on screen keep
     * their old content until the adapter is notified.
     */
    public void updateList(ArrayList<ChatMemberModel> chatMemberAry) {
        this.chatMemberModelArrayList = chatMemberAry;
    }

    /**
     * Caches the eight views of a ranking row so binding does not look them up again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView textIndex, textNickName, textGiftNumber, tx_level;
        private ImageView avatar;
        private ToggleButton button_tracking;
        private ImageView img_type;
        private ImageView img_level;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            textIndex = itemView.findViewById(R.id.textIndex);
            avatar = itemView.findViewById(R.id.avatar);
            textNickName = itemView.findViewById(R.id.textNickName);
            textGiftNumber = itemView.findViewById(R.id.textGiftNumber);
            button_tracking = itemView.findViewById(R.id.button_tracking);
            img_type = itemView.findViewById(R.id.img_type);
            img_level = itemView.findViewById(R.id.img_level);
            tx_level = itemView.findViewById(R.id.tx_level);
        }
    }
}

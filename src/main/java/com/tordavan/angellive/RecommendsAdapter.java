/*
 * A RecyclerView adapter that shows live masters in two layouts chosen by position. The first nine
 * become grid cells and the rest become list rows. onCreateViewHolder inflates the layout for the
 * view type, and onBindViewHolder fills it from dataList at the same position. Both layouts load
 * the profile picture with Picasso, open the host intro on picture click and hand the track button
 * to TrackHelper. The 9 here must match the span lookup that RecommendsActivity sets.
 */
package com.tordavan.angellive;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tordavan.angellive.model.LiveMaster;
import com.tordavan.angellive.utils.TrackHelper;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class RecommendsAdapter extends RecyclerView.Adapter {

    /**
     * View type codes. The two values only need to differ from each other.
     */
    private final int GRID_VIEW = 111;
    private final int LIST_VIEW = 112;
    /**
     * Replaced by setData, which stores the caller's list and does not notify the RecyclerView.
     */
    List<LiveMaster> dataList;
    Context context;

    public RecommendsAdapter() {
        dataList = new ArrayList<>();
    }

    public void setData(List<LiveMaster> list) {
        dataList = list;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // Saved for onBindViewHolder, which uses it for Picasso and for starting
        // HostIntroActivity.
        context = parent.getContext();
        View v;
        switch (viewType) {
            case GRID_VIEW:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_grid_item_recommend, parent, false);
                holder = new GridViewHolder(v);
                break;
            case LIST_VIEW:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_live_master, parent, false);
                holder = new ListViewHolder(v);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int pos) {
        // The row's layout is chosen again from its position, in the same way as in
        // onCreateViewHolder.
        final LiveMaster data = dataList.get(pos);
        int type = getItemViewType(pos);
        switch (type) {
            case GRID_VIEW:
                GridViewHolder holder = (GridViewHolder) viewHolder;
                holder.nickName.setText(data.nickname);
                Picasso.with(context).load(data.getProfilePicture()).placeholder(R.drawable.empty_photo).into(holder.picture);
                // The picture and the whole grid cell both open the host intro for this master.
                holder.picture.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HostIntroActivity.startActivity(context, data);
                    }
                });
                TrackHelper.setTracker(data, holder.trackBtn, null);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HostIntroActivity.startActivity(context, data);
                    }
                });
                break;
            case LIST_VIEW:
                ListViewHolder holder2 = (ListViewHolder) viewHolder;
                Picasso.with(context).load(data.getProfilePicture()).placeholder(R.drawable.live_personal_photo_s).into(holder2.picture);
                holder2.picture.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        HostIntroActivity.startActivity(context, data);
                    }
                });
                holder2.loginId.setText(data.loginId);
                // Checked before use, unlike loginId.
                if( holder2.nickName != null)
                    holder2.nickName.setText(data.nickname);
                TrackHelper.setTracker(data, holder2.trackBtn, null);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Positions 0 to 8 are grid cells, so a list of 12 gives 9 cells and 3 list rows.
        if (position < 9)
            return GRID_VIEW;
        else
            return LIST_VIEW;
    }

    static class GridViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.image_photo)
        ImageView picture;
        @BindView(R.id.text_name)
        TextView nickName;
        @BindView(R.id.button_tracking)
        ToggleButton trackBtn;

        GridViewHolder(View rootView) {
            super(rootView);
            // Binding must come before setScaleType, because picture is null until ButterKnife
            // fills it.
            ButterKnife.bind(this, rootView);
            picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
    }

    static class ListViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.imagebutton_thumbImage)
        ImageView picture;
        @BindView(R.id.textview_userName)
        TextView nickName;
        @BindView(R.id.textview_loginId)
        TextView loginId;
        @BindView(R.id.button_tracking)
        ToggleButton trackBtn;

        ListViewHolder(View rootView) {
            super(rootView);
            ButterKnife.bind(this, rootView);
            picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
    }
}

package com.tordavan.angellive.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.tordavan.angellive.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Horizontal list of banner images. The image and link lists are the caller's, kept by reference
 * and matched by index; tapping a banner opens its link in the browser.
 */
public class BannerListAdapter extends RecyclerView.Adapter<BannerListAdapter.ViewHolder> {
    private Context mContext;
    private ArrayList<String> mImageList;
    private ArrayList<String> mLinkList;

    public BannerListAdapter(Context context, ArrayList<String> imageList, ArrayList<String> linkList) {
        mContext = context;
        mImageList = imageList;
        mLinkList = linkList;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;

        public ViewHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.image_view);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_banner_list_image, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Picasso.with(mContext).load(mImageList.get(position)).into(holder.image);

        final String link = mLinkList.get(position);
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A banner without a link does nothing; so does a link no app can open.
                if (TextUtils.isEmpty(link)) {
                    return;
                }
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    view.getContext().startActivity(intent);
                } catch (ActivityNotFoundException anf) {
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mImageList.size();
    }

    /**
     * Empties both lists in place, since the caller refills the same lists on its next bind.
     */
    public void clearData() {
        mImageList.clear();
        mLinkList.clear();
        notifyDataSetChanged();
    }
}

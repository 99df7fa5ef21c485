/*
 * Holds the views of one billing row and forwards taps on the card_view view to the listener,
 * along with the row's current adapter position.
 */
package com.tordavan.angellive.billing;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tordavan.angellive.R;

public final class RowViewHolder extends RecyclerView.ViewHolder{
    public TextView title;
    public TextView price;
    public TextView description;
    public ImageView skuIcon;

    public View contentLayout;
    public View button;


    public interface OnButtonClickListener {
        void onButtonClicked(int position);
    }

    public RowViewHolder(View itemView, OnButtonClickListener listener) {
        super(itemView);
        title = (TextView) itemView.findViewById(R.id.title);
        price = (TextView) itemView.findViewById(R.id.price);
        description = (TextView) itemView.findViewById(R.id.description);
        skuIcon = (ImageView) itemView.findViewById(R.id.sku_icon);
        contentLayout = itemView.findViewById(R.id.content_layout);
        button = itemView.findViewById(R.id.card_view);
        // A layout without card_view gets no click handling.
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the click happens, so it stays correct after items
                    // move. It is -1 (NO_POSITION) if the row no longer has a position.
                    listener.onButtonClicked(getAdapterPosition());
                }
            });
        }
    }


}

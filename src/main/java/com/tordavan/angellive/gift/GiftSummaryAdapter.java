/*
 * Fills the gift ranking list with one row per GiftSummaryItem, in adapter order. Each row shows
 * rank, name, formatted points, share of the total and avatar. Rows reuse recycled views through a
 * ViewHolder kept in the view's tag, and the first three rows get medal images. Call
 * setTotalPoints before the rows are drawn, or the percentages use the old total.
 */
package com.tordavan.angellive.gift;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tordavan.angellive.R;
import com.tordavan.angellive.ui.CircleImageView;
import com.tordavan.angellive.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.Locale;

public class GiftSummaryAdapter extends ArrayAdapter<GiftSummaryItem>{
    class ViewHolder{
        ImageView decoration;
        CircleImageView avater;
        TextView rankingNum;
        TextView nickname;
        TextView point;
        TextView percent;
    }

    /**
     * Denominator for each row's percentage; 0 until setTotalPoints is called.
     */
    int mTotalPoints;
    public GiftSummaryAdapter(@NonNull Context context){
        // Resource 0 is passed because getView inflates its own row layout.
        super(context, 0);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_gift_ranking, parent, false);
            holder = new ViewHolder();

            holder.decoration = convertView.findViewById(R.id.decoration_image);
            holder.avater = convertView.findViewById(R.id.avatar_img);
            holder.rankingNum = convertView.findViewById(R.id.ranking_number_text);
            holder.nickname = convertView.findViewById(R.id.nickname_text);
            holder.point = convertView.findViewById(R.id.points_num_text);
            holder.percent = convertView.findViewById(R.id.percent_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        GiftSummaryItem item = getItem(position);
        if(item != null) {
            // Rank is the list position plus one, so the items must already be in ranking order.
            holder.rankingNum.setText(getContext().getString(R.string.ranking_number, (position + 1)));
            holder.nickname.setText(item.getDisplayName());
            // Groups digits with commas: 12345 shows as "12,345".
            holder.point.setText(String.format(Locale.US, "%,d", item.mPoints));
            int percent = Utils.calPercentInt(item.mPoints, mTotalPoints);
            // Prints a space before the sign: 42 becomes "42 %".
            holder.percent.setText(String.format(Locale.US, "%d %%", percent));

            // A row without a picture gets the default photo explicitly, so a recycled view never
            // keeps the previous row's avatar.
            if(TextUtils.isEmpty(item.mProfileThumbPicture))
                holder.avater.setImageResource(R.drawable.live_personal_photo);
            else
                Picasso.with(getContext()).load(item.mProfileThumbPicture).noFade().into(holder.avater);
        }

        // Runs even when the item is null; the default branch clears the image so recycled rows
        // below third place lose any medal.
        switch(position){
            case 0:
                holder.decoration.setImageResource(R.drawable.first_icon);
                break;
            case 1:
                holder.decoration.setImageResource(R.drawable.second_icon);
                break;
            case 2:
                holder.decoration.setImageResource(R.drawable.third_icon);
                break;
            default:
                holder.decoration.setImageDrawable(null);
                break;
        }
        return convertView;
    }

    public void setTotalPoints(int totalPoints){
        mTotalPoints = totalPoints;
    }
}

/*
 * Pages angel offers in a ViewPager, one per AvatarsData entry, each with a title, a buy button
 * and a banner image. Entries already owned show a thank-you text on both the title and the
 * button, and have no click handler. Other entries put the event name in the title and the monthly
 * point deduction on the button. Clicking that button passes the entry to
 * OnBehaviorClick.doBuyAngel.
 */
package com.tordavan.angellive.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.tordavan.angellive.R;
import com.tordavan.angellive.model.AvatarsData;

import java.util.ArrayList;
import java.util.List;

public class BuyAngelAdapter extends PagerAdapter {

    List<AvatarsData> avatarsData = new ArrayList<>();
    Context context;
    private OnBehaviorClick onBehaviorClick;

    public BuyAngelAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<AvatarsData>  avatarsData) {
        // Replaces the list reference that getCount and instantiateItem read. No change
        // notification is sent here.
        this.avatarsData = avatarsData;
    }

    public void setOnBehaviorClick(OnBehaviorClick onBehaviorClick) {
        this.onBehaviorClick = onBehaviorClick;
    }

    public interface OnBehaviorClick {
        void doBuyAngel(AvatarsData data);

    }

    @Override
    public int getCount() {
        return avatarsData.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_buy_angel, container, false);
        final AvatarsData avatarData = avatarsData.get(position);
        TextView textAngelTitle = view.findViewById(R.id.textAngelTitle);
        Button button = view.findViewById(R.id.angel_buy_button);
        // A null entry skips the text and button setup, leaving the layout's defaults, and its
        // image load is given null.
        if (avatarData != null) {
            if (avatarData.owned) {
                textAngelTitle.setText("感謝您的守護。");
                button.setText("感謝您的守護。");
                // Clearing the listener means a page recycled from an unowned entry cannot start a
                // purchase for an owned one.
                button.setOnClickListener(null);
            } else {
                textAngelTitle.setText(context.getString(R.string.become_angel, avatarData.eventName));
                // The point value sits between a monthly-deduction label and a points unit. For
                // example, point 300 gives 每月扣除:300點.
                button.setText("每月扣除:" + avatarData.point + "點");
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A click with no callback set does nothing.
                        if (onBehaviorClick != null) {
                            onBehaviorClick.doBuyAngel(avatarData);
                        }
                    }
                });
            }
        }
        ImageView imageView = view.findViewById(R.id.imageAngel);
        Glide.with(context).load(avatarData != null ? avatarData.imageBanner : null).into(imageView);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Removes the view that instantiateItem added and returned as the page key.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}

/*
 * Pages banner images in a ViewPager, each page an inflated image view whose touches and clicks go
 * to two optional callbacks. setData swaps in the list that supplies both the page count and the
 * page content. On each page the touch listener reports press and release, so a host can react
 * while a finger is down. The click listener routes to a gift category when the banner has a
 * non-zero category id, and otherwise to its URL.
 */
package com.tordavan.angellive.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.tordavan.angellive.GlideApp;
import com.tordavan.angellive.R;
import com.tordavan.angellive.model.BannerData;

import java.util.ArrayList;
import java.util.List;

public class AdPagerAdapter extends PagerAdapter {

    /**
     * Starts empty, so getCount returns 0 before setData is called.
     */
    List<BannerData> adString = new ArrayList<>();
    Context context;
    private OnBehaviorClick onBehaviorClick;
    private OnTouchListener onTouchListener;


    public interface OnBehaviorClick {
        void onGiftCategoryClick(int giftCategoryId);
        void onUrlClick(String url);
    }
    public interface OnTouchListener {
        void onTouch(boolean isTouch);
    }


    public AdPagerAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<BannerData> data) {
        // Replaces the reference only. No notifyDataSetChanged call is made here.
        this.adString = data;
    }

    public void setOnBehaviorClick(OnBehaviorClick onBehaviorClick) {
        this.onBehaviorClick = onBehaviorClick;
    }
    public void setOnTouchListener(OnTouchListener onTouchListener) {
        this.onTouchListener = onTouchListener;
    }


    @Override
    public int getCount() {
        return adString.size();
    }

    @SuppressLint("ClickableViewAccessibility")
    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {

        View view = LayoutInflater.from(context).inflate(R.layout.item_live_client_ad, container, false);
        ImageView imageView = view.findViewById(R.id.image_view);
        final BannerData data = adString.get(position);
        GlideApp.with(context).load(data.getBanner()).into(imageView);
        // The pager requires instantiateItem to add the page to the container itself. The returned
        // view is the key later passed to destroyItem and isViewFromObject.
        container.addView(view);

        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (onTouchListener != null) {
                    // Down events report true, and up or cancel events report false. Other
                    // actions, such as moves, send nothing.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_POINTER_DOWN:
                            onTouchListener.onTouch(true);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_POINTER_UP:
                        case MotionEvent.ACTION_CANCEL:
                            onTouchListener.onTouch(false);
                            break;
                    }
                }
                // Returning false lets the image view keep handling the event, so the click
                // listener below still fires after a tap.
                return false;
            }
        });
        imageView.setOnClickListener(new  View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onBehaviorClick != null) {
                    // A non-zero category id takes precedence over the URL. With id 0 and a null
                    // URL, no callback is called.
                    if (data.getGiftCategoryId() != 0) {
                        onBehaviorClick.onGiftCategoryClick(data.getGiftCategoryId());
                    } else if (data.getUrl() != null) {
                        onBehaviorClick.onUrlClick(data.getUrl());
                    }
                    // Reports a release after the click as well. This happens only when a behavior
                    // callback is set, in addition to the false already sent for the up event.
                    if (onTouchListener != null) {
                        onTouchListener.onTouch(false);
                    }
                }
            }
        });
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Removes the page view that instantiateItem added and returned as its key.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Pages are keyed by their own view, so an identity comparison matches a page to its key.
        return view == object;
    }
}

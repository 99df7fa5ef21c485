/*
 * Pages a ViewPager through gift categories, one 4-column RecyclerView grid per category, taking
 * titles and gift adapters from a GiftPagePresenter. destroyItem puts removed pages into a pool,
 * and instantiateItem reuses the newest pooled page before building a new one. With no presenter
 * set, the pager shows zero pages.
 */
package com.tordavan.angellive.gift;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import com.tordavan.angellive.Logger;

import java.util.ArrayList;

public class GiftPagerAdapter extends PagerAdapter{
    private static final String TAG = "GiftPagerAdapter";

    public static final int SPAN_COUNT = 4;

    private GiftPagePresenter mPresenter;
    /**
     * Pooled RecyclerViews keep their GridLayoutManager; only the adapter is replaced when one is
     * reused.
     */
    private ArrayList<View> mInflatedPages = new ArrayList<>();   // recycled pages.

    public void setPresenter(GiftPagePresenter presenter){
        mPresenter = presenter;
        // Makes the ViewPager query getCount and rebuild its pages against the new presenter's
        // categories.
        notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        return mPresenter == null ? 0 : mPresenter.getCategoryCount();
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        return mPresenter == null ? null : mPresenter.getCategoryName(position);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        Logger.d(TAG, "instantiateItem:" + position +
                ", cc:" + container.getChildCount() + ", flp:" + mInflatedPages.size());
        RecyclerView pageView;
        Context context = container.getContext();

        if(mInflatedPages.size() > 0){
            // Takes from the end of the list so the removal shifts no elements.
            pageView = (RecyclerView) mInflatedPages.remove(mInflatedPages.size() - 1);
        }else{
            // create a new one.
            GridLayoutManager layoutManager = new GridLayoutManager(context, SPAN_COUNT);
            pageView = new RecyclerView(context);
            pageView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
            pageView.setLayoutManager(layoutManager);
        }

        container.addView(pageView);
        if (mPresenter != null) {
            int categoryId = mPresenter.getCategoryId(position);
            // The position is turned into a category id first, because the presenter builds
            // adapters by id.
            pageView.setAdapter(mPresenter.getGiftListAdapter(categoryId));
        }

        return pageView;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        // instantiateItem returns the page view itself as the key object, so equality with the
        // view is the whole test.
        return view.equals(o);
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        View view = (View)object;
        container.removeView(view);
        // Keeps the detached page for the next instantiateItem instead of dropping it.
        mInflatedPages.add(view);
        Logger.d(TAG, "destroyItem:" + position +
                ", cc:" + container.getChildCount() + ", flp:" + mInflatedPages.size());
    }
}

/*
 * Supplies index-based page data for the gift ViewPager: each index maps to a category's id, name
 * and gift list adapter.
 */
package com.tordavan.angellive.gift;

import androidx.recyclerview.widget.RecyclerView;

/**
 * PagePresenter提供PagerAdapter中所需要的設定
 *
 */

public interface GiftPagePresenter {
    int getCategoryCount();
    int getCategoryId(int index);
    String getCategoryName(int index);
    RecyclerView.Adapter getGiftListAdapter(int index);
}

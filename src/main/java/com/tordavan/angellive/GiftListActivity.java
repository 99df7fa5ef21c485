/*
 * Shows a two-page pager of a user's received gifts and received titles, with two tab headers
 * above it. startActivity passes the login id and a MODE string as extras. onCreate reads them,
 * builds one fragment per page for that login id, and uses MODE to pick the first page. Swipes
 * update the header colors through the page-change listener, and header clicks set both the colors
 * and the page. Page 0 is gifts and page 1 is titles throughout.
 */
package com.tordavan.angellive;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.legacy.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

public class GiftListActivity extends Activity {

    public String mLoginID;
    public String MODE;

    private ViewPager viewPager;
    private ImageView btnBack;
    private TextView cateGift, cateTitle;
    /**
     * Holds the pages in order; the adapter reads this list, so its order decides which header
     * matches which position.
     */
    private ArrayList<Fragment> mFragementReceivedList = new ArrayList<>();
    private ViewPager.OnPageChangeListener mPageChangeListener;

    /**
     * MODE "0" opens on the gifts page and "1" on the titles page; any other value leaves the
     * pager on its first page, with header colors as the layout sets them.
     */
    public static void startActivity(Context context, String loginID, String MODE) {
        Intent intent = new Intent();
        intent.setClass(context, GiftListActivity.class);
        //取得相關參數
        intent.putExtra("loginId", loginID);
        intent.putExtra("MODE", MODE);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gift_list);

        //取得相關參數
        mLoginID = getIntent().getStringExtra("loginId");
        MODE = getIntent().getStringExtra("MODE");

        btnBack = findViewById(R.id.btnBack);
        cateGift = findViewById(R.id.cateGift);
        cateTitle = findViewById(R.id.cateTitle);
        viewPager = findViewById(R.id.viewPager);

        mFragementReceivedList.add(ReceivedGiftFragment.newInstance(mLoginID));
        mFragementReceivedList.add(ReceivedTitleFragment.newInstance(mLoginID));

        // Uses framework fragments through getFragmentManager, which fits the android.app.Fragment
        // list and the legacy FragmentPagerAdapter.
        viewPager.setAdapter(new FragmentPagerAdapter(getFragmentManager()){
            @Override
            public Fragment getItem(int position) {
                return mFragementReceivedList.get(position);
            }

            @Override
            public int getCount() {
                return mFragementReceivedList.size();
            }
        });

        mPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        cateGift.setBackgroundColor(Color.parseColor("#EA267A"));
                        cateTitle.setBackgroundColor(Color.parseColor("#646464"));
                        break;

                    case 1:
                        cateGift.setBackgroundColor(Color.parseColor("#646464"));
                        cateTitle.setBackgroundColor(Color.parseColor("#EA267A"));
                        break;

                }

            }

            };
        viewPager.addOnPageChangeListener(mPageChangeListener);

        // setCurrentItem on the page already shown does not call onPageSelected, so the colors are
        // set directly here; MODE must be non-null, since equals is called on it.
        if(MODE.equals("0")){
            cateGift.setBackgroundColor(Color.parseColor("#EA267A"));
            cateTitle.setBackgroundColor(Color.parseColor("#646464"));
            viewPager.setCurrentItem(0);
        }else if(MODE.equals("1")){
            cateGift.setBackgroundColor(Color.parseColor("#646464"));
            cateTitle.setBackgroundColor(Color.parseColor("#EA267A"));
            viewPager.setCurrentItem(1);
        }

        cateGift.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Coloring here as well means the headers update even when the page is already
                // current and onPageSelected does not fire.
                cateGift.setBackgroundColor(Color.parseColor("#EA267A"));
                cateTitle.setBackgroundColor(Color.parseColor("#646464"));
                viewPager.setCurrentItem(0);
            }
        });

        cateTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cateGift.setBackgroundColor(Color.parseColor("#646464"));
                cateTitle.setBackgroundColor(Color.parseColor("#EA267A"));
                viewPager.setCurrentItem(1);
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    }

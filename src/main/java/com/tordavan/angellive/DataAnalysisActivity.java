/*
 * Shows the percentage change in revenue for week, month and year tabs. onCreate sets up the
 * views, selects the week tab and then requests the analysis report. On success the three figures
 * are stored in fields and the current tab is drawn again. The tabs share this activity's click
 * handler: switchTab colors the tapped tab and records its index, which updateUI uses to pick the
 * figure. Until a response arrives all figures are 0, so the screen shows "增加0%".
 */
package com.tordavan.angellive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.tordavan.angellive.http.Response;
import com.tordavan.angellive.impl.UserManagerImpl;
import com.tordavan.angellive.model.RevenueData;
import com.tordavan.angellive.tracker.GenericTracker;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DataAnalysisActivity extends Activity implements View.OnClickListener {
    private static final int TAB_WEEK = 0;
    private static final int TAB_MONTH = 1;
    private static final int TAB_YEAR = 2;


    public static void startActivity(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, DataAnalysisActivity.class);
        context.startActivity(intent);
    }

    /**
     * The order of additions in initTab makes each tab's list index match TAB_WEEK, TAB_MONTH and
     * TAB_YEAR.
     */
    private List<TextView> mTabs = new ArrayList<>();

    private TextView mDate;
    private TextView mAmount;

    private int mCurrentTab = 0;

    /**
     * Percentage changes from the report; they stay 0 if the request fails.
     */
    private int week = 0;
    private int month = 0;
    private int year = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_analysis);

        initUI();

        initTab();

        fetchData();
    }

    private void initUI() {
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });

        mDate = findViewById(R.id.date);
        mAmount = findViewById(R.id.amount);

        // The date shown is the time the screen opened, not a time taken from the report.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        mDate.setText(format.format(new Date()));
    }

    private void initTab() {
        TextView tabWeek = findViewById(R.id.week);
        tabWeek.setOnClickListener(this);
        mTabs.add(tabWeek);

        TextView tabMonth = findViewById(R.id.month);
        tabMonth.setOnClickListener(this);
        mTabs.add(tabMonth);

        TextView tabYear = findViewById(R.id.year);
        tabYear.setOnClickListener(this);
        mTabs.add(tabYear);

        switchTab(mTabs.get(0));
    }

    private void switchTab(View v) {
        // Tabs are matched by identity; the match gets the highlight color and its index, and
        // every other tab is set to opaque white.
        for (int i=0; i<mTabs.size(); i++) {
            TextView tab = mTabs.get(i);

            if (tab == v) {
                mCurrentTab = i;
                tab.setTextColor(0xffffe600);
            } else {
                tab.setTextColor(0xffffffff);
            }
        }

        updateUI();
    }

    /**
     * The sign picks the prefix and the magnitude is shown without a sign, e.g. week = -12 gives
     * "減少12%" and week = 5 gives "增加5%".
     */
    private void updateUI() {
        String text = "";
        switch (mCurrentTab) {
            case TAB_WEEK:
                text = "%";
                if (week >= 0) {
                    text = "增加" + week + text;
                } else {
                    text = "減少" + (-week) + text;
                }
                break;
            case TAB_MONTH:
                text = "%";
                if (month >= 0) {
                    text = "增加" + month + text;
                } else {
                    text = "減少" + (-month) + text;
                }
                break;
            case TAB_YEAR:
                text = "%";
                if (year >= 0) {
                    text = "增加" + year + text;
                } else {
                    text = "減少" + (-year) + text;
                }
                break;
        }

        mAmount.setText(text);
    }

    private void fetchData() {
        GenericTracker tracker = new GenericTracker() {
            @Override
            public void onSuccess(Response response) {
                // Parses the response body into RevenueData and copies the three figures from its
                // dataMap.
                Gson gson = new Gson();
                RevenueData revenueData = gson.fromJson(response.getContent(), RevenueData.class);

                week = revenueData.dataMap.week;
                month = revenueData.dataMap.month;
                year = revenueData.dataMap.year;

                updateUI();
            }

            @Override
            public void onError(String errorMessage) {

            }
        };
        AngelLiveServiceHelper.getAnalysisReport(tracker, UserManagerImpl.AnalysisType.Data, 0, 0);
    }

    @Override
    public void onClick(View v) {
        switchTab(v);
    }
}

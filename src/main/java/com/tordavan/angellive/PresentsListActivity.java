/*
 * Lists gift entries fetched for the All gift-list group. The response is parsed with Gson into
 * AnalysisDataList. notifyDataChanged turns each giftList entry into a ListItem holding its date,
 * photo path, nickname, gift name and points, skipping entries whose roomCreateAt is 0.
 * RevenueAdapter reads the activity's mList directly, so that list is the state shared between the
 * fetch and the rows.
 */
package com.tordavan.angellive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tordavan.angellive.http.Response;
import com.tordavan.angellive.impl.UserManagerImpl;
import com.tordavan.angellive.model.AnalysisData;
import com.tordavan.angellive.model.AnalysisDataList;
import com.tordavan.angellive.tracker.GenericTracker;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PresentsListActivity extends Activity{
   private RevenueAdapter mAdapter;
    private ListView mListView;
    private LayoutInflater inflater;
    /**
     * Backs RevenueAdapter. Only notifyDataChanged changes it, and only by adding items.
     */
    List<PresentsListActivity.ListItem> mList = new ArrayList<PresentsListActivity.ListItem>();
    private SimpleDateFormat dateformat;

    /**
     * Holds just the values one row shows. The constructor takes date first, in a different order
     * from the field declarations.
     */
    class ListItem{
        String name;
        int giftPoint;
        long date;
        String photo;
        String giftName;
        ListItem( long date, String photo,String name,String giftName,int giftPoint){
            this.date = date;
            this.photo = photo;
            this.name = name;
            this.giftName = giftName;
            this.giftPoint = giftPoint;
        }
    }

    private static class Holder {
        public ImageView photo;
        public TextView tvDate;
        public TextView tvGiftPoint;
        public TextView tvContent;
        public TextView tvGiftName;
    }

    public static void startActivity(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, PresentsListActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_presents_list);
        // A date-only pattern, so rows show the day without a time.
        dateformat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        inflater = getLayoutInflater();
        initUI();
        fetchData();
    }

    private void initUI() {
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mAdapter = new RevenueAdapter();
        mListView = (ListView) this.findViewById(R.id.listView);
        mListView.setAdapter(mAdapter);
    }

    private void fetchData() {
        AngelLiveServiceHelper.getGiftList(new GenericTracker() {
            @Override
            public void onSuccess(Response response) {
                // Parsed into the same AnalysisDataList type as the analysis reports. Only
                // giftList is used here.
                AnalysisDataList dataList = new Gson().fromJson(response.getContent(), AnalysisDataList.class);
                notifyDataChanged(dataList.giftList);
            }

            // A failed request leaves the current rows unchanged.
            @Override
            public void onError(String error) {

            }
        }, UserManagerImpl.GiftListGroup.All, 0, 0);

    }
    /**
     * Appends to mList instead of replacing it, so each call adds to what is already shown.
     * Entries whose roomCreateAt is 0 are skipped; for example, values 0, 1500 and 0 give one row,
     * dated 1500. roomCreateAt becomes the row's date.
     */
    private void notifyDataChanged(List<AnalysisData> list) {
        for(AnalysisData data:list){
            if(data.roomCreateAt==0)
                continue;
            mList.add(new PresentsListActivity.ListItem(data.roomCreateAt, data.getPhotoPath(), data.nickname, data.giftName, data.giftPoint));
        }
        // The ListView only re-reads getCount and the rows after this call.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Has no list of its own; it reads the outer mList, so rows follow whatever notifyDataChanged
     * has added.
     */
    class RevenueAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public PresentsListActivity.ListItem getItem(int i) {
            return mList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View rowView = view;
            PresentsListActivity.Holder holder = null;
            // New rows get a Holder in their tag. The photo view is made visible once, when the
            // row is created, and recycled rows keep that setting.
            if (rowView == null) {
                holder = new Holder();
                rowView = inflater.inflate(R.layout.list_item_amount_ext, viewGroup, false);
                holder.tvDate = (TextView) rowView.findViewById(R.id.tv_date);
                holder.photo = (ImageView) rowView.findViewById(R.id.photo);
                holder.photo.setVisibility(View.VISIBLE);
                holder.tvContent = (TextView) rowView.findViewById(R.id.tv_content);
                holder.tvGiftName = (TextView) rowView.findViewById(R.id.tv_gift_name);
                holder.tvGiftPoint = (TextView) rowView.findViewById(R.id.tv_gift_point);
                rowView.setTag(holder);

            } else {
                holder = (PresentsListActivity.Holder) rowView.getTag();
            }
            PresentsListActivity.ListItem listItem =  getItem(i);
            // date is treated as milliseconds since the epoch for Date(long).
            holder.tvDate.setText(dateformat.format(new Date( listItem.date)));
            holder.tvContent.setText(listItem.name);
            holder.tvGiftName.setText(listItem.giftName);
            holder.tvGiftPoint.setText(String.valueOf(listItem.giftPoint));
            Picasso.with(PresentsListActivity.this).load(listItem.photo).placeholder(R.drawable.empty_photo).into(holder.photo);
            return rowView;
        }
    }
}

/*
 * Shows a list of photo posts with per-post figures from the Post analysis report. onCreate
 * prepares the date format and inflater, attaches an empty AnalysisAdapter, then requests the
 * report. On success the body is parsed with Gson and photoPostList goes to the adapter; a null
 * parse result or a request error shows a connection-failed toast. Each row shows the photo, its
 * creation time, and the comment and like counts.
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
import android.widget.Toast;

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

public class PostAnalysisActivity extends Activity {

    private AnalysisAdapter mAdapter;
    private ListView mListView;
    private LayoutInflater inflater;
    /**
     * Shared by all rows and used only in getView on the UI thread, because SimpleDateFormat is
     * not thread-safe.
     */
    SimpleDateFormat dateformat;

    /**
     * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
     */
    private static class Holder {
        public ImageView photo;
        public TextView amount;
        public TextView amount2;
        public TextView date;
    }

    public static void startActivity(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, PostAnalysisActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_analysis);
        dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        inflater = getLayoutInflater();
        // initUI must run before fetchData, so that mAdapter exists when the response arrives.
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
        mAdapter = new AnalysisAdapter(this);
        mListView = (ListView) this.findViewById(R.id.listView);
        mListView.setAdapter(mAdapter);
    }

    private void fetchData() {
        AngelLiveServiceHelper
                .getAnalysisReport(new GenericTracker() {
                    @Override
                    public void onSuccess(Response response) {
                        AnalysisDataList dataList = new Gson().fromJson(response.getContent(), AnalysisDataList.class);
                        // Gson returns null for an empty body. That case goes to onError, so it
                        // shows the same toast as a failed request.
                        if (dataList == null) {
                            onError(null);
                            return;
                        }
                        mAdapter.update(dataList.photoPostList);
                    }

                    @Override
                    public void onError(String error) {
                        Toast.makeText(PostAnalysisActivity.this, R.string.connect_failed, Toast.LENGTH_SHORT).show();
                    }
                }, UserManagerImpl.AnalysisType.Post, 0, 0);
    }

    class AnalysisAdapter extends BaseAdapter {

        /**
         * Replaced as a whole by update and never changed in place.
         */
        List<AnalysisData> mList = new ArrayList<AnalysisData>();
        Context mContext;

        AnalysisAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public AnalysisData getItem(int i) {
            return mList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position serves as the id, so ids are not stable across updates.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View rowView = view;
            PostAnalysisActivity.Holder holder = null;
            // A null view means there is no row to recycle, so a new one is inflated and its
            // Holder is stored as the tag. Otherwise the Holder is read back from the tag.
            if (rowView == null) {
                holder = new Holder();
                rowView = inflater.inflate(R.layout.list_item_photo, viewGroup, false);
                holder.photo = (ImageView) rowView.findViewById(R.id.photo);
                holder.date = (TextView) rowView.findViewById(R.id.date);
                holder.amount = (TextView) rowView.findViewById(R.id.amount);
                holder.amount2 = (TextView) rowView.findViewById(R.id.amount2);
                rowView.setTag(holder);

            } else {
                holder = (PostAnalysisActivity.Holder) rowView.getTag();
            }
            AnalysisData data = getItem(i);
            // Picasso shows the placeholder until the photo loads. For a recycled row, it replaces
            // any earlier request on the same ImageView.
            Picasso.with(mContext).load(data.getPhotoPath()).placeholder(R.drawable.empty_photo).into(holder.photo);
            // createAt is treated as milliseconds since the epoch, which is what Date(long)
            // expects.
            holder.date.setText(dateformat.format(new Date(data.createAt)));
            holder.amount.setText(String.valueOf(data.comments));
            holder.amount2.setText(String.valueOf(data.likes));
            return rowView;

        }

        /**
         * Copies the given list, so later changes to the caller's list do not reach the adapter,
         * and then asks the list view to redraw.
         */
        public void update(List<AnalysisData> list) {
            mList = new ArrayList<>(list);
            notifyDataSetChanged();
        }

    }
}

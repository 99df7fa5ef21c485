/*
 * Reads the master id from the launching intent, sets up a ListView backed by an in-memory
 * adapter, and asks LiveManagerImpl for that master's event banners on each creation. A 200 reply
 * with a body is parsed with Gson into EventBannersAvatarsResponse, and its eventsList replaces
 * the adapter's rows. An error callback logs and shows a toast. masterId and the adapter's list
 * are shared by the fetch, the row views and the tap handler, which passes the master id and the
 * tapped row's id to MyEventActivity.
 */
package com.tordavan.angellive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tordavan.angellive.http.Response;
import com.tordavan.angellive.impl.LiveManagerImpl;
import com.tordavan.angellive.model.BannerData;
import com.tordavan.angellive.model.EventBannersAvatarsResponse;
import com.tordavan.angellive.tracker.GenericTracker;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the events of a master from events/avatars. A tap opens that event's avatars in
 * MyEventActivity.
 */
public class MyEventListActivity extends Activity implements AdapterView.OnItemClickListener {
    private static final String TAG = MyEventListActivity.class.getSimpleName();

    /**
     * Stays "" when the intent has no "masterId" extra; fetchEvents and onItemClick then pass that
     * empty id on.
     */
    private String masterId = "";
    private EventAdapter mAdapter;

    /**
     * Caches a row's child views and is stored as the row's tag, so a recycled row skips
     * findViewById.
     */
    private static class Holder {
        public ImageView banner;
        public TextView title;
    }

    public static void startActivity(Context context, String masterId) {
        Intent i = new Intent();
        i.setClass(context, MyEventListActivity.class);
        // The key must match the one onCreate checks with hasExtra, or masterId stays empty.
        i.putExtra("masterId", masterId);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_event_list);

        if (getIntent() != null && getIntent().hasExtra("masterId")) {
            masterId = getIntent().getStringExtra("masterId");
        }

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The adapter is created before fetchEvents runs, because the fetch callback calls
        // mAdapter.update.
        mAdapter = new EventAdapter(this);
        ListView listView = findViewById(R.id.listView);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);

        // Runs on every onCreate, so a recreated activity fetches again instead of keeping the old
        // rows.
        fetchEvents();
    }

    /**
     * A non-200 status or an empty body keeps the list as it is.
     */
    private void fetchEvents() {
        LiveManagerImpl.get().getEventBannersAvatars(masterId, new GenericTracker() {
            @Override
            public void onSuccess(Response response) {
                if (response.getStatusCode() != HttpURLConnection.HTTP_OK || TextUtils.isEmpty(response.getContent())) {
                    return;
                }
                EventBannersAvatarsResponse result = new Gson().fromJson(response.getContent(), EventBannersAvatarsResponse.class);
                // A reply without eventsList leaves the current rows as they are instead of
                // clearing them.
                if (result.eventsList != null) {
                    mAdapter.update(result.eventsList);
                }
            }

            @Override
            public void onError(String error) {
                Logger.d(TAG, "" + error);
                Toast.makeText(MyEventListActivity.this, R.string.my_event_list_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The click position indexes straight into the adapter's list, since getItemId is just the
        // position.
        MyEventActivity.startActivity(this, masterId, mAdapter.getItem(position).getId());
    }

    class EventAdapter extends BaseAdapter {
        List<BannerData> mList = new ArrayList<>();
        Context mContext;

        EventAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public BannerData getItem(int i) {
            return mList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View rowView = view;
            Holder holder;
            // A new row is inflated with the parent for its layout params but not attached,
            // because ListView adds it itself.
            if (rowView == null) {
                holder = new Holder();
                rowView = LayoutInflater.from(mContext).inflate(R.layout.list_item_my_event, viewGroup, false);
                holder.banner = (ImageView) rowView.findViewById(R.id.banner);
                holder.title = (TextView) rowView.findViewById(R.id.title);
                rowView.setTag(holder);
            } else {
                holder = (Holder) rowView.getTag();
            }
            BannerData data = getItem(i);
            // When a row has no banner, any pending Picasso load on the recycled ImageView is
            // cancelled first. This keeps an earlier row's image from arriving over the
            // placeholder.
            if (!TextUtils.isEmpty(data.getBanner())) {
                Picasso.with(mContext).load(data.getBanner()).placeholder(R.drawable.empty_photo).into(holder.banner);
            } else {
                Picasso.with(mContext).cancelRequest(holder.banner);
                holder.banner.setImageResource(R.drawable.empty_photo);
            }
            holder.title.setText(data.getEventName());
            return rowView;
        }

        public void update(List<BannerData> list) {
            // The list is copied, so later changes to the caller's list do not reach the rows
            // until update is called again.
            mList = new ArrayList<>(list);
            notifyDataSetChanged();
        }
    }
}

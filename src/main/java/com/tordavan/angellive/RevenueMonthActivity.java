/*
 * Lists monthly revenue rows under a summed total. onCreate sets placeholder total and message
 * text, attaches an empty RevenueAdapter, then requests the monthly report. On success,
 * notifyDataChanged adds up the points of monthRevenueList into the total label and passes the
 * list to the adapter, which copies it and refreshes. On failure the placeholders stay.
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
import android.widget.ListView;
import android.widget.TextView;

import com.tordavan.angellive.http.Response;
import com.tordavan.angellive.model.RevenueData;
import com.tordavan.angellive.tracker.GenericTracker;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class RevenueMonthActivity extends Activity {

	private TextView mTotal;
	private TextView mMessage;

	private RevenueAdapter mAdapter;
	private ListView mListView;
	private LayoutInflater inflater;

	public static void startActivity(Context ctx) {
		final Intent intent = new Intent();
		intent.setClass(ctx, RevenueMonthActivity.class);
		ctx.startActivity(intent);
	}

	class RevenueAdapter extends BaseAdapter {

		List<RevenueData.Revenue> mList = new ArrayList<RevenueData.Revenue>();

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public RevenueData.Revenue getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			Holder holder = null;
			// A row is inflated and its two text views cached in a Holder tag only when no
			// recycled view is offered; recycled rows reuse the cached views.
			if (view == null) {
				holder = new Holder();
				view = inflater.inflate(R.layout.list_item_amount, parent,
						false);
				holder.title = (TextView) view.findViewById(R.id.title);
				holder.amount = (TextView) view.findViewById(R.id.amount);
				view.setTag(holder);
			} else {
				holder = (Holder) view.getTag();
			}

			RevenueData.Revenue revenue = getItem(position);
			holder.title.setText(revenue.date);
			// %05d zero-pads the points to at least five digits, e.g. 42 shows as "00042 NTD".
			holder.amount.setText(String.format("%05d NTD", revenue.point));

			return view;
		}

		public void update(List<RevenueData.Revenue> list) {
			// Copies the given list, so later changes to the caller's list don't show until update
			// is called again.
			mList = new ArrayList<RevenueData.Revenue>(list);
			notifyDataSetChanged();
		}
	}

	private static class Holder {
		public TextView title;
		public TextView amount;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_revenue_monthly);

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

		mTotal = (TextView) findViewById(R.id.total);
		mMessage = (TextView) findViewById(R.id.message);

		// Placeholder total shown until the first successful fetch replaces it.
		mTotal.setText("總分潤\n\n" + "00000 NTD");
		mMessage.setText("實際分潤數字請參閱paypal轉帳後之金額\n轉帳手續費與匯率");

		mAdapter = new RevenueAdapter();
		mListView = (ListView) findViewById(R.id.listView);
		mListView.setAdapter(mAdapter);
	}

	private void fetchData() {
		AngelLiveServiceHelper
				.getRevenueMonthReport(new GenericTracker() {

					@Override
					public void onSuccess(Response response) {
						RevenueData data = new Gson().fromJson(
								response.getContent(), RevenueData.class);
						notifyDataChanged(data.monthRevenueList);
					}

					@Override
					public void onError(String errMsg) {

					}
				});
	}

	private void notifyDataChanged(List<RevenueData.Revenue> list) {
		// Points are summed as an int and formatted like the rows, e.g. points 120 and 35 give
		// "00155 NTD".
		int total = 0;
		for (RevenueData.Revenue r : list) {
			total += r.point;
		}
		mTotal.setText("總分潤\n\n" + String.format("%05d NTD", total));

		mAdapter.update(list);
	}

}

/*
 * Shows the user's settlement records, one row per entry with its creation date, a status label
 * and the amount. onCreate builds the date format before initUI and fetchData, because getView
 * formats each createAt with it. fetchData requests the records, and the parsed SettleList.list is
 * copied into the adapter, which redraws.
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
import com.tordavan.angellive.model.SettleList;
import com.tordavan.angellive.tracker.GenericTracker;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RevenueRecordsActivity extends Activity {

	private RevenueAdapter mAdapter;
	private ListView mListView;
	private LayoutInflater inflater;

	/**
	 * Formats createAt as yyyy-MM-dd; it is created once in onCreate and shared by every row.
	 */
	private SimpleDateFormat dateformat;

	public static void startActivity(Context ctx) {
		final Intent intent = new Intent();
		intent.setClass(ctx, RevenueRecordsActivity.class);
		ctx.startActivity(intent);
	}

	class RevenueAdapter extends BaseAdapter {

		List<SettleList.SettleData> list = new ArrayList<SettleList.SettleData>();

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public SettleList.SettleData getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			Holder holder = null;
			if (view == null) {
				holder = new Holder();
				view = inflater.inflate(R.layout.list_item_amount_ext, parent,
						false);
				holder.tvDate = (TextView) view.findViewById(R.id.tv_date);
				holder.tvContent = (TextView) view.findViewById(R.id.tv_content);
				holder.tvGiftName = (TextView) view.findViewById(R.id.tv_gift_name);
				holder.tvGiftPoint = (TextView) view.findViewById(R.id.tv_gift_point);
				// The fourth text view is hidden once, when the row is inflated; recycled rows
				// stay hidden because getView never changes its visibility again.
				holder.tvGiftPoint.setVisibility(View.GONE);
				view.setTag(holder);
			} else {
				holder = (Holder) view.getTag();
			}

			SettleList.SettleData item = getItem(position);
			holder.tvDate.setText(dateformat.format(item.createAt));
			// status 0 selects the first label, and any other value selects the second.
			holder.tvContent.setText(item.status==0?"未出帳":"已出帳");
			// The amount goes into the view held as tvGiftName as plain String.valueOf, with no
			// padding or unit.
			holder.tvGiftName.setText(String.valueOf(item.amount ));
			return view;
		}

		public void update(List<SettleList.SettleData> l) {
			// Replaces the list with a copy and redraws, so each fetch shows only the latest
			// records.
			list = new ArrayList<SettleList.SettleData>(l);
			notifyDataSetChanged();
		}
	}

	private static class Holder {
		public TextView tvDate;
		public TextView tvContent;
		public TextView tvGiftName;
		public TextView tvGiftPoint;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_revenue_records);
		// Built before initUI and fetchData so it exists before any row is drawn.
		dateformat = new SimpleDateFormat("yyyy-MM-dd",
				Locale.US);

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
		mListView = (ListView) findViewById(R.id.listView);
		mListView.setAdapter(mAdapter);
	}

	private void fetchData() {
		AngelLiveServiceHelper.getRevenueRecords(new GenericTracker() {

			@Override
			public void onSuccess(Response response) {
				SettleList list = new Gson().fromJson(response.getContent(),
						SettleList.class);
				mAdapter.update( list.list );
			}

			@Override
			public void onError(String errMsg) {

			}
		}, 0, 0 );
	}
}

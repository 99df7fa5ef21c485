/*
 * Shows the user's revenue summary as one mixed list and sends taps on its rows to the detailed
 * revenue and analysis screens. onCreate wires the views, then fetchData requests the report. On
 * success the parsed RevenueData is kept in revenueData, and notifyDataChanged rebuilds mList from
 * it; RevenueAdapter then renders each row by its type. A clickable row either launches another
 * activity or flips dailyRevenueListVisible and rebuilds from the stored revenueData, so the
 * toggle needs no new request.
 */
package com.tordavan.angellive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tordavan.angellive.http.Response;
import com.tordavan.angellive.model.RevenueData;
import com.tordavan.angellive.settings.TroubleShootingActivity;
import com.tordavan.angellive.tracker.GenericTracker;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RevenueActivity extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * Row kinds: getItemView picks a layout by these, and onItemClick acts only on TYPE_BUTTON and
	 * TYPE_CLICK rows.
	 */
	private static final int TYPE_TITLE = 0;
	private static final int TYPE_AMOUNT = 1;
	private static final int TYPE_MESSAGE = 2;
	private static final int TYPE_BUTTON = 3;
	private static final int TYPE_CLICK = 4;

	/**
	 * Action codes stored in ListItem.launch and dispatched in onItemClick; rows built with -1
	 * match no case, so tapping them does nothing.
	 */
	private static final int LAUNCH_TRANSFORM = 0;
	private static final int LAUNCH_SHARE_MONTHLY = 1;
	private static final int LAUNCH_DATA_ANALYSIS = 2;
	private static final int LAUNCH_POST_ANALYSIS = 3;
	private static final int LAUNCH_LIVE_ANALYSIS = 4;
	private static final int LAUNCH_PRESENTS = 5;
	private static final int LAUNCH_RECORDS = 7;
	private static final int CHANGE_DAILY_REVENUE_VISIBLE = 8;

	private RevenueAdapter mAdapter;
	private ListView mListView;
	private LayoutInflater inflater;

	/**
	 * Whether per-day rows are inserted between the today section and the monthly totals; the list
	 * starts collapsed.
	 */
	private boolean dailyRevenueListVisible = false;
	/**
	 * Last successful report, kept so the daily toggle can rebuild the list without fetching
	 * again.
	 */
	private RevenueData revenueData;

	public static void startActivity(Context ctx) {
		final Intent intent = new Intent();
		intent.setClass(ctx, RevenueActivity.class);
		ctx.startActivity(intent);
	}

	/**
	 * One row: title holds the label or message text, amount the value shown beside it, and launch
	 * the action code.
	 */
	class ListItem {
		int type;
		String title;
		String amount;
		int launch;

		ListItem(int type, String title, String amount, int launch) {
			this.type = type;
			this.title = title;
			this.amount = amount;
			this.launch = launch;
		}
	}

	List<ListItem> mList = new ArrayList<ListItem>();

	class RevenueAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public ListItem getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ListItem item = getItem(position);
			view = getItemView(item, view, parent);
			// Tags each row with its ListItem so onItemClick can read the item back from the
			// clicked view.
			view.setTag(item);
			return view;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_revenue);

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
		findViewById(R.id.btnSupport).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TroubleShootingActivity.startActivity(RevenueActivity.this);
			}
		});

		mAdapter = new RevenueAdapter();
		mListView = (ListView) findViewById(R.id.listView);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
	}

	private void fetchData() {
		AngelLiveServiceHelper.getRevenueReport(new GenericTracker() {

			@Override
			public void onSuccess(Response response) {
				revenueData = new Gson().fromJson(response.getContent(),
						RevenueData.class);
				// A null parse result is routed to onError, so the user sees the connection-failed
				// toast and the list stays as it was.
				if (revenueData == null) {
					onError(null);
					return;
				}
				if( revenueData.dailyRevenueList!=null) {
					// Reverses the daily list in place before storing it; toggles rebuild from
					// this already reversed list, so its order does not flip again.
					Collections.reverse( revenueData.dailyRevenueList );
				}
				notifyDataChanged(revenueData);
			}

			@Override
			public void onError(String errMsg) {
				Toast.makeText(RevenueActivity.this, R.string.connect_failed, Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void notifyDataChanged(RevenueData data) {
		// The list is rebuilt from scratch on each call, so repeated calls such as the daily
		// toggle never duplicate rows.
		mList.clear();
		SimpleDateFormat dateformat = new SimpleDateFormat("yyyy/MM/dd",
				Locale.US);

		RevenueData.Revenue revenue = data.todayRevenue;
		// Falls back to the device's current date, formatted yyyy/MM/dd, when today's figures
		// carry no date.
		String date = revenue.date == null ? dateformat.format(new Date())
				: revenue.date;
		mList.add(new ListItem(TYPE_AMOUNT, date, "", -1));
		mList.add(new ListItem(TYPE_AMOUNT, "今日點數", String.valueOf(revenue.point),
				-1));
		// time is divided by 60 and shown with two decimals, e.g. time 135 gives "2.25".
		mList.add(new ListItem(TYPE_AMOUNT, "今日時數", String.format("%.2f",
				(float) revenue.time / 60), -1));

		mList.add(new ListItem(TYPE_MESSAGE, getString(R.string.revenue_rule),
				"", -1));
		mList.add(new ListItem(TYPE_CLICK, getString(R.string.revenue_daily), "", CHANGE_DAILY_REVENUE_VISIBLE));

		// Daily rows appear only when toggled open and the server sent a list; each day adds one
		// date title row plus two amount rows.
		if (dailyRevenueListVisible && data.dailyRevenueList != null) {
			for (RevenueData.Revenue r : data.dailyRevenueList) {
				mList.add(new ListItem(TYPE_TITLE, r.date, "", -1));
				mList.add(new ListItem(TYPE_AMOUNT, "今日點數", String.valueOf(r.point),
						-1));
				mList.add(new ListItem(TYPE_AMOUNT, "今日時數", String.format("%.2f",
						(float) r.time / 60), -1));
			}
		}

		revenue = data.thisMonthRevenue;
		mList.add(new ListItem(TYPE_AMOUNT, "本月累積點數", String.valueOf(revenue.point),
				-1));
		mList.add(new ListItem(TYPE_AMOUNT, "本月累積時數", String.format("%.2f",
				(float) revenue.time / 60), -1));
		revenue = data.lastMonthRevenue;
		mList.add(new ListItem(TYPE_AMOUNT, "上月累積點數", String.valueOf(revenue.point),
				-1));
		mList.add(new ListItem(TYPE_AMOUNT, "上月累積時數", String.format("%.2f",
				(float) revenue.time / 60), -1));
		mList.add(new ListItem(TYPE_CLICK, getString(R.string.presents), "",
				LAUNCH_PRESENTS));
		mList.add(new ListItem(TYPE_CLICK, getString(R.string.revenue_transform), "", LAUNCH_TRANSFORM));
		mList.add(new ListItem(TYPE_CLICK, getString(R.string.revenue_monthly), "", LAUNCH_SHARE_MONTHLY));
		mList.add(new ListItem(TYPE_CLICK, getString(R.string.revenue_records), "", LAUNCH_RECORDS));
		mList.add(new ListItem(TYPE_CLICK, getString(R.string.data_analysis), "", LAUNCH_DATA_ANALYSIS));
		mList.add(new ListItem(TYPE_CLICK, getString(R.string.post_analysis), "", LAUNCH_POST_ANALYSIS));
		mList.add(new ListItem(TYPE_CLICK, getString(R.string.live_analysis_title), "", LAUNCH_LIVE_ANALYSIS));

		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Inflates a fresh view on every call instead of reusing the recycled one, because row types
	 * use different layouts. TYPE_CLICK rows share the amount layout with an empty amount, and an
	 * unknown type returns the passed-in view unchanged.
	 */
	private View getItemView(ListItem item, View view, ViewGroup parent) {
		if (item.type == TYPE_TITLE) {
			view = inflater.inflate(R.layout.list_item_title, parent, false);
			TextView title = (TextView) view.findViewById(R.id.title);
			title.setText(item.title);
		} else if (item.type == TYPE_AMOUNT) {
			view = inflater.inflate(R.layout.list_item_amount, parent, false);
			TextView title = (TextView) view.findViewById(R.id.title);
			title.setText(item.title);
			TextView amount = (TextView) view.findViewById(R.id.amount);
			amount.setText(item.amount);
		} else if (item.type == TYPE_MESSAGE) {
			view = inflater.inflate(R.layout.list_item_message, parent, false);
			TextView message = (TextView) view.findViewById(R.id.message);
			message.setText(item.title);
		} else if (item.type == TYPE_BUTTON) {
			view = inflater.inflate(R.layout.list_item_button, parent, false);
			TextView button = (TextView) view.findViewById(R.id.button);
			button.setText(item.title);
		} else if (item.type == TYPE_CLICK) {
			view = inflater.inflate(R.layout.list_item_amount, parent, false);
			TextView title = (TextView) view.findViewById(R.id.title);
			title.setText(item.title);
			TextView amount = (TextView) view.findViewById(R.id.amount);
			amount.setText(item.amount);
		}

		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Reads the item from the view tag set in getView rather than looking it up in mList by
		// position.
		ListItem item = (ListItem) view.getTag();
		if (item.type == TYPE_BUTTON || item.type == TYPE_CLICK) {
			switch (item.launch) {
			case LAUNCH_TRANSFORM:
				RevenueTransformActivity.startActivity(this);
				break;
			case LAUNCH_SHARE_MONTHLY:
				RevenueMonthActivity.startActivity(this);
				break;
			case LAUNCH_DATA_ANALYSIS:
				DataAnalysisActivity.startActivity(this);
				break;
			case LAUNCH_POST_ANALYSIS:
				PostAnalysisActivity.startActivity(this);
				break;
			case LAUNCH_LIVE_ANALYSIS:
				LiveAnalysisActivity.startActivity(this);
				break;
			case LAUNCH_PRESENTS:
				PresentsListActivity.startActivity(this);
				break;
			case LAUNCH_RECORDS:
				RevenueRecordsActivity.startActivity(this);
				break;
			case CHANGE_DAILY_REVENUE_VISIBLE:
				// This row exists only after notifyDataChanged ran from a successful fetch, so
				// revenueData is already set when the list is re-rendered here.
				dailyRevenueListVisible = !dailyRevenueListVisible;
				notifyDataChanged(revenueData);
				break;
			}
		}
	}
}

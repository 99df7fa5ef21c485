/*
 * Shows a privacy settings screen with two on/off switches, private account and private tracking
 * list, each followed by an explanatory message row. When the screen opens, the current values
 * from the cached user data are copied into mCheckMap. Tapping a switch row flips its image's
 * selected state and writes 1 or 0 under that row's key. When the screen pauses and either value
 * differs from the cached user, the map is posted to the server, and the cached user is updated
 * only when that post succeeds.
 */
package com.tordavan.angellive.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tordavan.angellive.R;
import com.tordavan.angellive.Settings;
import com.tordavan.angellive.http.Response;
import com.tordavan.angellive.impl.UserManagerImpl;
import com.tordavan.angellive.model.LiveMaster;
import com.tordavan.angellive.tracker.GenericTracker;
import com.tordavan.angellive.utils.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrivacyActivity extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener {
	private static final int TYPE_TITLE = 0;
	private static final int TYPE_AMOUNT = 1;
	private static final int TYPE_MESSAGE = 2;
	private static final int TYPE_SWITCH = 3;
	private static final int TYPE_CLICK= 4;
	private ListView mListView;
	private RevenueAdapter mAdapter;
	private LayoutInflater inflater;
	/**
	 * Working copy of the two settings, keyed by the same names as the LiveMaster fields and the
	 * posted parameters; 1 means on and 0 means off.
	 */
	private Map<String, Integer> mCheckMap = new HashMap<String, Integer>();
	/**
	 * Row models in display order, so each index matches the adapter position.
	 */
	List<ListItem> mList = new ArrayList<ListItem>();
	
	public static void startActivity(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, PrivacyActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_privacy);
		// Without cached user data there are no current values to show, and initList would read
		// from it, so the screen closes before building anything.
		if (Settings.getUserData() == null) {
			UiUtils.showToast(this, getString(R.string.network_unavailable));
			finish();
			return;
		}
		
		inflater = getLayoutInflater();
		// initList runs before initUI so the adapter starts with a filled mList and mCheckMap.
		initList();
		initUI();
	}
	
	public void onPause() {
		super.onPause();
		
		// Runs on every pause, so both leaving the screen and backgrounding it save changes; when
		// nothing differs, no request is sent.
		if (isSettingChange()) {
			UserManagerImpl.get().postPersonalSetting(new GenericTracker() {
				
				@Override
				public void onSuccess(Response response) {
					LiveMaster user = Settings.getUserData();
					// Cached values change only after the server accepts them; after a failed post
					// the map still differs from the cache, so the next pause posts again.
					user.privateTrackingList = mCheckMap.get("privateTrackingList");
					user.privateAccount = mCheckMap.get("privateAccount");
					Settings.setUserData(user);
				}
				
				@Override
				public void onError(String message) {
				}
			}, new HashMap<String, Object>(mCheckMap));
		}
	}
	
	/**
	 * True only when user data exists and either key in mCheckMap differs from the cached field;
	 * for example, cached privateAccount 0 with map value 1 gives true.
	 */
	private boolean isSettingChange() {
		return Settings.getUserData() != null &&
				(Settings.getUserData().privateTrackingList != mCheckMap.get("privateTrackingList") 
				|| Settings.getUserData().privateAccount != mCheckMap.get("privateAccount"));
	}
	
	private void initUI() {
		findViewById(R.id.btnBack).setOnClickListener(this);
		mAdapter = new RevenueAdapter();
		
		mListView = (ListView)findViewById(R.id.listView);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
	}

	/**
	 * Seeds mCheckMap from the cached user, then adds two switch rows, each followed by its
	 * message row; a switch row's key names its entry in mCheckMap.
	 */
	private void initList() {
		mCheckMap.put("privateTrackingList", Settings.getUserData().privateTrackingList);
		mCheckMap.put("privateAccount", Settings.getUserData().privateAccount);
		mList.add(new ListItem(TYPE_SWITCH, "不公開帳號", "", "privateAccount", -1));
		mList.add(new ListItem(TYPE_MESSAGE, "您的帳號設定不公開時，只有您核准的人看得到相片和影片（直播包括在內）。 您的現有粉絲並不會受到影響。", "", "", -1));
		mList.add(new ListItem(TYPE_SWITCH, "不公開追蹤名單", "", "privateTrackingList", -1));
		mList.add(new ListItem(TYPE_MESSAGE, "追蹤名單設為不公開時，其他用戶將無法看到您追蹤中及粉絲的用戶動態。", "", "", -1));
	}
	
	/**
	 * Inflates a new row on every call, ignoring the recycled view, and picks the layout by item
	 * type. A switch row stores its key on the switch image and shows it selected when the map
	 * value is 1. A type outside the five constants returns the passed view unchanged.
	 */
	private View getItemView(ListItem item, View view, ViewGroup parent) {
		if (item.type == TYPE_TITLE) {
			view = inflater.inflate(R.layout.list_item_title, parent, false);
			((TextView)view.findViewById(R.id.title)).setText(item.title);
		} else if (item.type == TYPE_AMOUNT) {
			view = inflater.inflate(R.layout.list_item_amount, parent, false);
			((TextView)view.findViewById(R.id.title)).setText(item.title);
			((TextView)view.findViewById(R.id.amount)).setText(item.amount);
		}else if (item.type == TYPE_MESSAGE) {
			view = inflater.inflate(R.layout.list_item_message, parent, false);
			((TextView)view.findViewById(R.id.message)).setText(item.title);
		}else if (item.type == TYPE_SWITCH) {
			view = inflater.inflate(R.layout.list_item_switch, parent, false);
			((TextView)view.findViewById(R.id.title)).setText(item.title);
			ImageView image = (ImageView)view.findViewById(R.id.btnSwitch);
			image.setTag(item.key);
			image.setSelected(mCheckMap.get(item.key) == 1);
		}else if (item.type == TYPE_CLICK) {
			view = inflater.inflate(R.layout.list_item_amount, parent, false);
			((TextView)view.findViewById(R.id.title)).setText(item.title);
			((TextView)view.findViewById(R.id.amount)).setText(item.amount);
		}
		return view;
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btnBack)
			finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row's ListItem comes from the tag that getView set, not from the position.
		ListItem item = (ListItem) view.getTag();
		if (item.type == TYPE_SWITCH) {
			ImageView image = (ImageView)view.findViewById(R.id.btnSwitch);
			boolean selected = !image.isSelected();
			image.setSelected(selected);
			String key = (String) image.getTag();
			// The toggled image state is the source of the new value (selected gives 1, cleared
			// gives 0), so the image and the map stay in step.
			mCheckMap.put(key, selected? 1 : 0);
		}
	}
	
	/**
	 * One row: type chooses the layout, key links a switch to mCheckMap, and amount is shown only
	 * by amount and click rows.
	 */
	class ListItem {
		int type;
		String title, amount, key;
		int launch;
		
		ListItem(int type, String title, String amount, String key, int launch) {
			this.type = type;
			this.title =title;
			this.amount = amount;
			this.key = key;
			this.launch = launch;
		}
	}
	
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
			// Tagging each row with its item is what lets onItemClick find the item's type.
			view = getItemView(item, view, parent);
			view.setTag(item);
			return view;
		}
		
	}
}

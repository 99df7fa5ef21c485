/*
 * Shows a ranking of users as a list in which each row carries a follow toggle. newInstance stores
 * the today flag, makes the fragment its own feed fetcher and forces list mode. fetch asks
 * FeedManagerImpl for the giver ranking, and fetchTracker parses the JSON reply into
 * mRankingDataSet and reports its count through notifyDataChanged. getListView binds each row from
 * that set and uses a separate layout for the first row. Flipping a row's toggle calls the track
 * or untrack service; on success the item's tracking flag is updated, and on error restoreToggle
 * puts the button back on the UI thread.
 */
package com.tordavan.angellive;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.tordavan.angellive.http.Response;
import com.tordavan.angellive.impl.FeedManagerImpl;
import com.tordavan.angellive.model.RankingData;
import com.tordavan.angellive.model.RankingDataSet;
import com.tordavan.angellive.tracker.GenericTracker;
import com.tordavan.angellive.utils.Utils;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

public class MessageRecommendListFragment extends ImageListFragment implements
		ImageListFragment.IFeedFetcher {
	private static final String TAG = "MessageRecommendListFragment";
	public static final String TYPE_TRACKING = "TRACKING";
	public static final String TYPE_SYSTEM = "SYSTEM";
	public static final String TYPE_MINE = "MINE";

	/**
	 * Replaced on every successful fetch; if the reply parses to null, the count passed to
	 * notifyDataChanged is 0.
	 */
	private RankingDataSet mRankingDataSet;

	/**
	 * Passed to getGiverRanking on every fetch and set only in newInstance.
	 */
	private boolean today;

	public MessageRecommendListFragment() {
	}

	/**
	 * The mode argument is not used; the stored "mode" is always 1, which getView sends to
	 * getListView.
	 */
	public static MessageRecommendListFragment newInstance(int mode,
			boolean today) {
		MessageRecommendListFragment instance = new MessageRecommendListFragment();
		instance.today = today;
		instance.setmFeedFetcher(instance);
		// Two row types, matching the 0 and 1 returned by getListItemViewType.
		instance.typeCount = 2;

		// always shown as a list, regardless of the requested mode
		Bundle args = new Bundle();
		args.putInt("mode", 1);
		instance.setArguments(args);
		return instance;
	}

	@Override
	public void fetch() {
		Logger.d(TAG, "fetch# Ranking(" + today + ")");
		FeedManagerImpl.get().getGiverRanking(fetchTracker, today);
	}

	GenericTracker fetchTracker = new GenericTracker() {
		@Override
		public void onSuccess(Response response) {
			onFetchComplete();
			hideProgress();

			Logger.d(TAG, "fetch# " + response);
			Logger.d(TAG, "fetch# Ranking:" + response);
			// Gson maps the response body straight onto RankingDataSet, so the JSON field names
			// must match that model.
			mRankingDataSet = new Gson().fromJson(response.getContent(),
					RankingDataSet.class);
			Logger.d(TAG,
					"fetch# Ranking:"
							+ (mRankingDataSet == null ? 0 : mRankingDataSet
									.getCount()));
			notifyDataChanged(mRankingDataSet != null ? mRankingDataSet
					.getCount() : 0);
		}

		@Override
		public void onError(String errorData) {
			onFetchComplete();
			hideProgress();

			Logger.d(TAG, errorData + "");
		}
	};

	/**
	 * Returns true only when mMenu was visible and was handed to Utils.dismissMenu, and false when
	 * there is no menu or it is not shown.
	 */
	public boolean checkMenuVisibility() {
		if (mMenu != null && mMenu.getVisibility() == View.VISIBLE) {
			Utils.dismissMenu(mMenu, 200L);
			return true;
		}

		return false;
	}

	/**
	 * Returns early when the bar is already gone or the fragment has no activity; otherwise the
	 * change is posted through runOnUiThread so it is applied on the UI thread whichever thread
	 * calls it.
	 */
	private void hideProgress() {
		if (progressBar.getVisibility() == View.GONE) {
			return;
		}
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressBar.setVisibility(View.GONE);
			}
		});
	}

	private void restoreToggle(final Holder holder, final RankingData data) {
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The holder may have been rebound to another item by the time this runs, so the
				// check uses identity and only resets a row that still shows this item.
				if (holder.data == data) {
					// The listener is detached so that setChecked does not fire a new track or
					// untrack call for the restored state.
					holder.toggleButton.setOnCheckedChangeListener(null);
					holder.toggleButton.setChecked(data.tracking);
					holder.toggleButton.setOnCheckedChangeListener(onCheckedChangeListener);
				}
			}
		});
	}

	private static class HolderTop extends Holder {
	}

	private static class Holder {
		public TextView textIndex;
		public ToggleButton toggleButton;
		public ImageView avatar;
		public TextView textNickName;
		public TextView textGiftNumber;

		/**
		 * The item bound most recently, read by the toggle and click listeners and by
		 * restoreToggle.
		 */
		RankingData data;
		int position;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (mMode == 1) {
			return getListView(position, convertView, parent);
		} else {
			return getGridView(position, convertView, parent);
		}
	}

	public View getListView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		View view = convertView;

		// Position 0 inflates the top layout and every other position inflates the normal layout.
		if (getListItemViewType(position) == 0) {
			if (convertView == null) {
				holder = new HolderTop();

				view = mInflater.inflate(R.layout.list_item_ranking_top, parent,
						false);

				holder.textIndex = (TextView) view.findViewById(R.id.textIndex);
				holder.toggleButton = (ToggleButton) view
						.findViewById(R.id.button_tracking);
				holder.avatar = (ImageView) view.findViewById(R.id.avatar);
				holder.textNickName = (TextView) view
						.findViewById(R.id.textNickName);
				holder.textGiftNumber = (TextView) view
						.findViewById(R.id.textGiftNumber);

			} else {
				// A recycled view carries its holder in its tag, which is set at the end of each
				// binding.
				holder = (Holder) convertView.getTag();
			}
		} else {
			if (convertView == null) {
				holder = new HolderTop();

				view = mInflater.inflate(R.layout.list_item_ranking, parent,
						false);

				holder.textIndex = (TextView) view.findViewById(R.id.textIndex);
				holder.toggleButton = (ToggleButton) view
						.findViewById(R.id.button_tracking);
				holder.avatar = (ImageView) view.findViewById(R.id.avatar);
				holder.textNickName = (TextView) view
						.findViewById(R.id.textNickName);
				holder.textGiftNumber = (TextView) view
						.findViewById(R.id.textGiftNumber);

			} else {
				holder = (Holder) convertView.getTag();
			}
		}

		RankingData item = mRankingDataSet.get(position);
		Logger.d(TAG, "getListView Message(" + position + "):"
				+ new Gson().toJson(item));
		holder.data = item;

		// Rank is shown 1-based, so position 0 displays "1" and the nickname gets the " Top1"
		// suffix.
		holder.textIndex.setText(String.valueOf(position + 1));
		holder.position = position;
		holder.textNickName.setText(item.nickname
				+ (position == 0 ? " Top1" : ""));
		// "%,d" adds the locale's grouping separator, for example 1234567 becomes "1,234,567" in
		// an English locale.
		holder.textGiftNumber.setText(String.format("%,d", item.points));
		holder.toggleButton.setChecked(item.tracking);
		// The shared listener reads this tag to find which row and item were toggled.
		holder.toggleButton.setTag(holder);
		holder.toggleButton.setOnCheckedChangeListener(onCheckedChangeListener);

		view.setTag(holder);
		view.setOnClickListener(clickListener);

		// With no thumbnail URL, the placeholder drawable is set directly.
		if (item != null && item.profileThumbPicture != null) {
			Picasso.with(getActivity())
					.load(item.profileThumbPicture)
					.placeholder(R.drawable.live_personal_photo_100)
					.into(holder.avatar);
		} else {
			holder.avatar.setImageResource(R.drawable.live_personal_photo_100);
		}

		return view;
	}

	CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The item is captured now, so the callbacks update this item even if the row is later
			// rebound to another one.
			final Holder holder = (Holder) buttonView.getTag();
			final RankingData data = holder.data;

			if (isChecked) {
				AngelLiveServiceHelper.trackLiveMaster(new GenericTracker() {
					@Override
					public void onSuccess(Response response) {
						Logger.d(TAG, "trackLiveMaster# response=" + response);
						// The item's tracking flag changes only after the server call succeeds; on
						// error the button is set back to the item's state.
						data.tracking = true;
					}

					@Override
					public void onError(String errorData) {
						Logger.e(TAG, errorData);
						restoreToggle(holder, data);
					}
				}, data.userId);
			} else {
				AngelLiveServiceHelper.untrackLiveMaster(new GenericTracker() {
					@Override
					public void onSuccess(Response response) {
						Logger.d(TAG, "trackLiveMaster# response=" + response);
						data.tracking = false;
					}

					@Override
					public void onError(String errorData) {
						Logger.e(TAG, errorData);
						restoreToggle(holder, data);
					}
				}, data.userId);
			}
		}
	};

	/**
	 * Row clicks only log the bound item.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final Holder holder = (Holder) v.getTag();
			final RankingData data = holder.data;

			Logger.d(TAG, "onItemClick :" + data);
		}
	};

	/**
	 * Returns convertView as given, which may be null.
	 */
	public View getGridView(int position, View convertView, ViewGroup parent) {
		return convertView;
	}

	@Override
	public int getListItemViewType(int position) {
		// Position 0 maps to type 0 and all later positions to type 1, so position 3 gives 1.
		return position == 0 ? 0 : 1;
	}

	/**
	 * Does nothing; row clicks are handled by clickListener, which is set on each bound view.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}

}

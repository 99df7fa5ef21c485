/*
 * Drives a search panel inside MainActivity that switches between a grid of discovery photos and a
 * list of live masters matching the typed keyword. setup wires the views; each edit shows the list
 * and reschedules a delayed MSG_SEARCH, so only a pause in typing reaches searchLiveMaster. A
 * search reply is applied on the UI thread, and only if its sequence number is still the latest.
 * showDiscovery loads photos into mPhotos and refreshes the grid adapter. The cancel button either
 * returns to discovery or asks the activity to close the panel.
 */
package com.tordavan.angellive;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.tordavan.angellive.http.Response;
import com.tordavan.angellive.impl.FeedManagerImpl;
import com.tordavan.angellive.model.LiveMasters;
import com.tordavan.angellive.model.Photo;
import com.tordavan.angellive.model.Photos;
import com.tordavan.angellive.tracker.GenericTracker;
import com.tordavan.angellive.ui.LiveMasterAdapter;
import com.tordavan.angellive.utils.UiUtils;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

public class SearchController {
	private static final String TAG = "SearchController";

	private int mColumnsOfGrid;
	private int mSpaceOfGrid;
	ViewGroup.LayoutParams mImageViewLayoutParams;
	private LiveMasterAdapter mAdapter;
	/**
	 * Incremented by every search, empty ones included; a reply is shown only if this still equals
	 * the number its request took.
	 */
	private int mSearchSeq;

	MainActivity mMainActivity;
	View mView;
	GridView mGridView;
	ListView mListView;
	EditText searchEditText;
	private static final int MSG_SEARCH = 1;
	/**
	 * Built without a looper argument, so it runs on the thread that constructs the controller;
	 * each message carries the keyword captured when it was posted.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_SEARCH) {
				final String keyword = (String) msg.obj;
				searchLiveMaster(keyword);
			}
		}};
	Photos mPhotos;
	private boolean mIsDiscovery = false;

	public boolean isDiscovery() {
		return mIsDiscovery;
	}

	public void setIsDiscovery(boolean isDiscovery) {
		mIsDiscovery = isDiscovery;
	}

	public SearchController(MainActivity activity, View view, boolean discovery) {
		mView = view;
		mMainActivity = activity;
		mIsDiscovery = discovery;

		setup();
	}

	public void setup() {
		mColumnsOfGrid = 3;
		mSpaceOfGrid = mMainActivity.getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);
		mGridView =  (GridView) mView.findViewById(R.id.gridView);
		mGridView.setVerticalSpacing(mSpaceOfGrid);
		mGridView.setHorizontalSpacing(mSpaceOfGrid);
		setGridViewColumns(mColumnsOfGrid);
		mGridView.setAdapter(new ImageAdapter(mMainActivity));

		mListView = (ListView) mView.findViewById(R.id.search_list_view);
		mAdapter = new LiveMasterAdapter(mMainActivity);
		mListView.setAdapter(mAdapter);
		ListView listView = (ListView) mView.findViewById(R.id.search_list_view);
		mAdapter = new LiveMasterAdapter(listView.getContext());
		listView.setAdapter(mAdapter);

		searchEditText = (EditText) mView.findViewById(R.id.edittext_search);
		searchEditText.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					showSearch();

					// Dropping the pending search before posting a new one 800 ms out means only
					// the text left after a pause is searched; typing three letters quickly yields
					// one search.
					if (mHandler.hasMessages(MSG_SEARCH)) {
							mHandler.removeMessages(MSG_SEARCH);
					}
					Message msg = new Message();
					msg.what = MSG_SEARCH;
					msg.obj = searchEditText.getText().toString();
					mHandler.sendMessageDelayed(msg, 800);
				}
				@Override
				public void afterTextChanged(Editable s) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
		});

		mView.findViewById(R.id.textview_cancel_search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Cancel keeps the panel open only in discovery mode with text present. Clearing
				// the text runs the watcher, which shows the list and schedules an empty search;
				// showDiscovery then switches back to the grid, and the empty search later just
				// clears the list.
				if (mIsDiscovery && !TextUtils.isEmpty(searchEditText.getText())) {
					searchEditText.setText("");
					showDiscovery();
				} else {
					mMainActivity.closeSearch();
				}
			}
		});

		if (mIsDiscovery) {
			showDiscovery();
		} else {
			showSearch();
		}
	}

	public void setGridViewColumns(int columns) {
		mColumnsOfGrid = columns;

		// Calculate the total column width to set item height
		int columWidth = (UiUtils.getDisplayWidth(mMainActivity) - mSpaceOfGrid * (mColumnsOfGrid - 1)) / mColumnsOfGrid;
		mImageViewLayoutParams = new ViewGroup.LayoutParams(columWidth, columWidth);

		// Set up the GridView
		mGridView.setColumnWidth(columWidth);
		mGridView.setNumColumns(mColumnsOfGrid);
	}

	private class ImageAdapter extends BaseAdapter {
		private class Holder {
			public ImageView picture;
			Photo photo;
		}

		public ImageAdapter(Context c) {
		}

		@Override
		public int getCount() {
			// Reports no items until discovery photos have been loaded.
			return mPhotos == null ? 0 : mPhotos.getCount();
		}

		@Override
		public Object getItem(int position) {
			return mPhotos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder = null;
			if (convertView == null) {
				holder = new Holder();

				LayoutInflater inflater = LayoutInflater.from(parent.getContext());
				convertView = inflater.inflate(R.layout.image_view_item, parent, false);
				holder.picture = (ImageView)convertView.findViewById(R.id.imageview_viewphoto);

				convertView.setTag(holder);
			} else {
				holder = (Holder)convertView.getTag();
			}

			Logger.d(TAG, "getGridView position:" + position);
			// The photo is reassigned on every bind, so a recycled cell opens the photo it now
			// shows.
			holder.photo = mPhotos.get(position);
			Picasso.with(mMainActivity).load(holder.photo.getPhotoPath()).placeholder(R.drawable.empty_photo).into(holder.picture);
			holder.picture.setTag(holder);
			holder.picture.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Logger.d(TAG, "onClick:" + v.getId());
					// The holder is read back from the image view's tag rather than captured, with
					// an early return if the tag is missing.
					Holder holder = (Holder)v.getTag();
					if (holder == null) {
						Logger.d(TAG, "onClick: holder is null!");
						return;
					}

					ViewPhotoActivity.startActivity(mMainActivity, holder.photo);
				}
			});

			convertView.setTag(holder);

			return convertView;
		}
	}

	public void hideSoftInput() {
		UiUtils.hideSoftInput(mMainActivity, searchEditText);
	}

	public void showSearch() {
		mListView.setVisibility(View.VISIBLE);
		mGridView.setVisibility(View.GONE);
	}

	public void showDiscovery() {
		mListView.setVisibility(View.GONE);
		mGridView.setVisibility(View.VISIBLE);

		// The grid is refreshed on success, on a null response and on error alike; only a non-null
		// response replaces mPhotos.
		FeedManagerImpl.get().getDiscoveryList(new GenericTracker() {
				@Override
				public void onSuccess(Response response) {
					if (response != null) {
						mPhotos = new Gson().fromJson(response.getContent(), Photos.class);
						((ImageAdapter)mGridView.getAdapter()).notifyDataSetChanged();
					} else {
						((ImageAdapter)mGridView.getAdapter()).notifyDataSetChanged();
					}
				}
				@Override
				public void onError(String err) {
					((ImageAdapter)mGridView.getAdapter()).notifyDataSetChanged();
				}
		});
	}

	private void searchLiveMaster(String keyword) {
		// Taking a new number first invalidates replies from earlier searches; the list is cleared
		// even when the keyword is empty and no request is made.
		final int seq = ++mSearchSeq;
		mAdapter.clear();

		if (TextUtils.isEmpty(keyword)) {
			return;
		}

		AngelLiveServiceHelper.searchLiveMaster(new GenericTracker() {
				@Override
				public void onSuccess(Response response) {
					if (response == null) {
						Logger.e("Search", "response is null");
						return;
					}
					final LiveMasters data = new Gson().fromJson(response.getContent(), LiveMasters.class);
					if (data == null) {
						return;
					}
					// The reply may arrive off the main thread, so the adapter is touched only
					// inside runOnUiThread.
					mMainActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// A search for a takes 1 and one for ab takes 2; a late reply for a
							// sees 1 != 2 and is dropped.
							if (seq == mSearchSeq) {
								mAdapter.addAll(data.liveMasters);
							}
						}
					});
				}

				@Override
				public void onError(String err) {
					Logger.e("Search", err);
				}
		}, keyword, 10000, 0);
	}
}

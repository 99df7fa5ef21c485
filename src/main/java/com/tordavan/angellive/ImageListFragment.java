/*
 * Shows a feed as a grid or a list, both fed by one adapter whose row count is pushed in through
 * notifyDataChanged and whose rows are built by the IFeedFetcher set from outside. Loading goes
 * through fetchData, which runs on resume, on becoming visible and on pull-to-refresh in either
 * swipe container, and the spinner stops through onFetchComplete. Thumbnails go through an
 * ImageFetcher whose cache is flushed on pause and closed on destroy, and whose work pauses during
 * a fling on some platform levels. Scroll events from both views are passed on, with the tab id,
 * to a TabScrollListener. onCreate needs an arguments bundle, since it reads the "mode" entry from
 * it.
 */
package com.tordavan.angellive;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.tordavan.angellive.feeds.util.ImageCache;
import com.tordavan.angellive.feeds.util.ImageFetcher;
import com.tordavan.angellive.feeds.util.Utils;
import com.tordavan.angellive.ui.HeaderGridView;
import com.tordavan.angellive.utils.UiUtils;

public class ImageListFragment extends Fragment implements AbsListView.OnScrollListener,
		AdapterView.OnItemClickListener {
	public static final String TAG = "ImageListFragment";

	private Context mContext;

	private static final String IMAGE_CACHE_DIR = "thumbs";

	private int mImageThumbSize;
	private int mImageThumbSpacing;

	private int mColumnsOfGrid;
	private int mSpaceOfGrid;

	private ImageAdapter mAdapter;
	ImageFetcher mImageFetcher;

	private HeaderGridView mGridView;
	private ListView mListView;

	ProgressDialog progressDialog;

	public static final int MODE_GRID = 0;
	public static final int MODE_LIST = 1;
	/**
	 * Replaced in onCreate by the "mode" argument; a bundle without that key yields 0, which is
	 * MODE_GRID.
	 */
	int mMode = MODE_LIST;

	public void setTabId(int tabId) {
		mTabId = tabId;
	}

	public int getTabId() {
		return mTabId;
	}

	/**
	 * The count becomes the adapter's getCount; calls made before onCreate only store it, and the
	 * adapter picks it up once it exists.
	 */
	public void notifyDataChanged(int dataCount) {
		mDataCount = dataCount;
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * fetch starts a load, and getView builds each row for both the grid and the list, since
	 * ImageAdapter delegates every row to it.
	 */
	public interface IFeedFetcher {
		public void fetch();

		public View getView(int position, View convertView, ViewGroup parent);
	}

	private IFeedFetcher mFeedFetcher;

	public void setmFeedFetcher(IFeedFetcher feedFetcher) {
		mFeedFetcher = feedFetcher;
	}

	/*
	 * this field is used to specify the header view height for GridView and
	 * ListView and the height is 0 when no header view is added.
	 */
	private int mHeaderViewHeight = 0;

	/*
	 * this field is used to decide to show or hide vertical scrollbar for
	 * GridView and ListView.
	 */
	private boolean mIsScrollbarVisible = true;

	/*
	 * this field is used to set the tabId for the ListView.
	 */
	private int mTabId = 0;

	public void setHeaderViewHeight(int height) {
		mHeaderViewHeight = height;
	}

	/**
	 * Receives every scroll event from both the grid and the list; onScroll also gets this
	 * fragment's tab id so one listener can serve several tabs.
	 */
	public interface TabScrollListener {
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount, int tabId);

		public void onScrollStateChanged(AbsListView view, int scrollState);
	}

	private TabScrollListener mTabScrollListener;

	public void setTabScrollListener(TabScrollListener listener) {
		mTabScrollListener = listener;
	}

	/**
	 * Square thumbnail size, recomputed by setGridViewColumns from the display width.
	 */
	ViewGroup.LayoutParams mImageViewLayoutParams;

	LayoutInflater mInflater;

	private SwipeRefreshLayout refreshGrid;
	private SwipeRefreshLayout refreshList;
	/**
	 * A pull on either container is a manual fetch, so it skips the 3-second throttle in
	 * fetchData.
	 */
	private SwipeRefreshLayout.OnRefreshListener refreshLayoutListener = new SwipeRefreshLayout.OnRefreshListener() {

		@Override
		public void onRefresh() {
			fetchData(true);
		}
	};

	/**
	 * The number of view types the adapter reports; with more than 1, position 0 gets its own
	 * type.
	 */
	public int typeCount = 1; // default is 1

	/**
	 * For example, with typeCount 2, position 0 gives type 0 and position 5 gives type 1; with
	 * typeCount 1 every position gives 0.
	 */
	public int getListItemViewType(int position) {
		if (typeCount == 1 || position == 0) {
			return 0;
		}

		return 1;
	}

	/**
	 * Rows come only from mFeedFetcher, so it must be set before any nonzero count is pushed; the
	 * constructor also fills the fragment's shared mInflater.
	 */
	private class ImageAdapter extends BaseAdapter {
		public ImageAdapter(Context context) {
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getViewTypeCount() {
			return typeCount;
		}

		@Override
		public int getItemViewType(int position) {
			return getListItemViewType(position);
		}

		@Override
		public int getCount() {
			return mDataCount;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return mFeedFetcher.getView(position, convertView, parent);
		}
	}

	private int mDataCount = 0;

	View mLayoutMessageEmpty;
	View progressBar;

	public boolean isShowProgress() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		Bundle args = getArguments();
		mMode = args.getInt("mode");

		mImageThumbSize = getResources().getDimensionPixelSize(
				R.dimen.image_thumbnail_size);
		mImageThumbSpacing = getResources().getDimensionPixelSize(
				R.dimen.image_thumbnail_spacing);

		mAdapter = new ImageAdapter(getActivity());

		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(),
				IMAGE_CACHE_DIR);

		cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of
													// app memory

		mImageFetcher = new ImageFetcher(getActivity(), mImageThumbSize);
		mImageFetcher.setLoadingImage(R.drawable.empty_photo);
		mImageFetcher.addImageCache(getActivity().getFragmentManager(),
				cacheParams);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.image_list_fragment,
				container, false);
		return v;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Logger.d(TAG, "TDEBUG#onViewCreated");
		progressBar = getView().findViewById(R.id.progress);
		// Hides the spinner when data already arrived, as when the view is rebuilt by detach and
		// attach.
		if (mDataCount > 0) {
			progressBar.setVisibility(View.GONE);
		}
		mLayoutMessageEmpty = view.findViewById(R.id.layoutMessageEmpty);

		refreshGrid = view.findViewById(R.id.refreshGrid);
		refreshGrid.setOnRefreshListener(refreshLayoutListener);

		refreshList = view.findViewById(R.id.refreshList);
		refreshList.setOnRefreshListener(refreshLayoutListener);

		mGridView = (HeaderGridView) getView().findViewById(R.id.gridView);
		mListView = (ListView) getView().findViewById(R.id.listView);
		// Must come after both swipe containers are found, since setMode touches them.
		setMode(mMode);

		mColumnsOfGrid = 3;
		mSpaceOfGrid = getResources().getDimensionPixelSize(
				R.dimen.image_thumbnail_spacing);

		// mSpaceOfGrid and mGridView are assigned first because the column width is computed from
		// them.
		setGridViewColumns(mColumnsOfGrid);

		mGridView.setVerticalSpacing(mSpaceOfGrid);
		mGridView.setHorizontalSpacing(mSpaceOfGrid);

		// The same blank spacer height goes on both views so that switching mode keeps the content
		// offset.
		if (mHeaderViewHeight > 0) {
			View headerView = new View(getActivity());
			AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.FILL_PARENT, mHeaderViewHeight);
			headerView.setLayoutParams(layoutParams);
			mGridView.addHeaderView(headerView);

			headerView = new View(getActivity());
			layoutParams = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.FILL_PARENT, mHeaderViewHeight);
			headerView.setLayoutParams(layoutParams);
			mListView.addHeaderView(headerView);
		}

		mGridView.setAdapter(mAdapter);
		mGridView.setOnScrollListener(this);
		// Only the grid gets item clicks; the list has none registered.
		mGridView.setOnItemClickListener(this);

		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(this);
		setListScrollbarVisible(mIsScrollbarVisible);

		mMenu = view.findViewById(R.id.menu);
		mPhotoMenuController = new PhotoMenuController(getActivity(), mMenu,
				null, new PhotoMenuController.OnDeleteListener() {
					@Override
					public void onDeleting() {
						// The delete callbacks may arrive after the fragment has left its
						// activity, so they do nothing then.
						if (getActivity() == null) {
							return;
						}
						if (getActivity() instanceof MainActivity) {
							progressDialog = UiUtils.showProgress(
									getActivity(),
									getString(R.string.please_wait));
						}
					}

					@Override
					public void onDeleted() {
						if (getActivity() == null) {
							return;
						}
						UiUtils.closeProgress(getActivity(), progressDialog);
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Detaching and reattaching rebuilds this fragment's view after a
								// delete; in two steps, since the platform fragment manager keeps
								// the view when both are in one transaction.
								getActivity()
										.getFragmentManager()
										.beginTransaction()
										.detach(ImageListFragment.this).commit();
								getActivity().getFragmentManager().executePendingTransactions();
								getActivity().getFragmentManager().beginTransaction()
										.attach(ImageListFragment.this).commit();
							}
						});
					}

					@Override
					public void onEdited() {
					}
				});
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// Becoming visible triggers an automatic fetch, which the 3-second throttle may skip.
		super.setUserVisibleHint(isVisibleToUser);
		Logger.d(TAG, "TDEBUG#setUserVisibleHint, isVisibleToUser:" + isVisibleToUser);
		if (isVisibleToUser) {
			fetchData(false);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	}

	public PhotoMenuController mPhotoMenuController;
	View mMenu;

	/**
	 * Any mode other than the two constants is left unchanged.
	 */
	public void switchMode() {
		if (mMode == MODE_GRID) {
			setMode(MODE_LIST);
		} else if (mMode == MODE_LIST) {
			setMode(MODE_GRID);
		}
	}

	public int getMode() {
		return mMode;
	}

	/**
	 * Needs the view to exist; the refreshing state moves to the container being shown so a
	 * running refresh keeps its spinner.
	 */
	public void setMode(int mode) {
		mMode = mode;

		if (mMode == MODE_LIST) {
			refreshList.setRefreshing(refreshGrid.isRefreshing());
			refreshList.setVisibility(View.VISIBLE);
			refreshGrid.setRefreshing(false);
			refreshGrid.setVisibility(View.GONE);
		} else {
			refreshGrid.setRefreshing(refreshList.isRefreshing());
			refreshGrid.setVisibility(View.VISIBLE);
			refreshList.setRefreshing(false);
			refreshList.setVisibility(View.GONE);
		}
	}

	public void onFetchComplete() {
		closeRefreshIndicator();
	}

	/**
	 * Exceptions are caught because this runs from fetchData, which can be reached before the view
	 * exists, when both containers are still null.
	 */
	private void closeRefreshIndicator() {
		try {
			refreshGrid.setRefreshing(false);
			refreshList.setRefreshing(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getGridViewColumns() {
		return mColumnsOfGrid;
	}

	/**
	 * For example, a 1080-pixel display, 8-pixel spacing and 3 columns give (1080 - 8 * 2) / 3 =
	 * 354 pixels, the fraction dropped by integer division.
	 */
	public void setGridViewColumns(int columns) {
		mColumnsOfGrid = columns;
		int panelWidth = UiUtils.getDisplayWidth(mContext);
		int thumbWidth = (panelWidth - mSpaceOfGrid * (mColumnsOfGrid - 1))
				/ mColumnsOfGrid;
		mImageViewLayoutParams = new android.view.ViewGroup.LayoutParams(
				thumbWidth, thumbWidth);
		mGridView.setColumnWidth(thumbWidth);
		mGridView.setNumColumns(columns);
	}

	/*
	 * Automatic fetches within 3 seconds of the previous one are skipped;
	 * a manual refresh always fetches.
	 */
	private long lastUpdate = 0;

	public void fetchData(boolean isManual) {
		// Without a fetcher there is nothing to load, so only the spinner is stopped.
		if (mFeedFetcher == null) {
			closeRefreshIndicator();
			return;
		}
		long currentTime = System.currentTimeMillis();

		// A skipped fetch also moves lastUpdate: with lastUpdate at 0, automatic calls at 2000 and
		// 4000 are both skipped, since 4000 - 2000 is still under 3000.
		if (!isManual && (currentTime - lastUpdate < 3000)) {
			Logger.d(TAG, "TDEBUG# don't fetch data");
			lastUpdate = currentTime;
			closeRefreshIndicator();
			return;
		}

		lastUpdate = currentTime;
		Logger.d(TAG, "TDEBUG# fetch data");
		mFeedFetcher.fetch();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * The value is stored so it can be set before the view exists; onViewCreated applies it then.
	 */
	public void setListScrollbarVisible(boolean visible) {
		mIsScrollbarVisible = visible;
		if (mGridView != null) {
			mGridView.setVerticalScrollBarEnabled(mIsScrollbarVisible);
		}
		if (mListView != null) {
			mListView.setVerticalScrollBarEnabled(mIsScrollbarVisible);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Allows image tasks to run again after onPause told them to stop early.
		mImageFetcher.setExitTasksEarly(false);

		Logger.d(TAG, "TDEBUG# onResume");
		fetchData(false);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Work is unpaused so no task stays blocked, tasks are told to exit early, and the cache
		// is flushed before the fragment goes to the background.
		mImageFetcher.setPauseWork(false);
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mImageFetcher.closeCache();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// A fling pauses image work only when Utils.hasHoneycomb() is false; any other scroll
		// state resumes it.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
			if (!Utils.hasHoneycomb()) {
				mImageFetcher.setPauseWork(true);
			}
		} else {
			mImageFetcher.setPauseWork(false);
		}

		if (mTabScrollListener != null) {
			mTabScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (mTabScrollListener != null) {
			mTabScrollListener.onScroll(view, firstVisibleItem,
					visibleItemCount, totalItemCount, getTabId());
		}
	}
}

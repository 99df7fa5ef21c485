/*
 * Shows a feed as a pull-to-refresh grid whose contents come from outside. The adapter's count is
 * whatever was last passed to notifyDataChanged, and each cell view is built by the IFeedFetcher
 * given to setmFeedFetcher. A fetch starts when the fragment becomes visible to the user or when
 * the user pulls to refresh, and automatic fetches are throttled to once per 5 seconds. The owner
 * calls onFetchComplete to stop the refresh spinner and notifyDataChanged to show results. A
 * column count set through setColumnsOfGrid before the view exists is applied in onViewCreated.
 */
package com.tordavan.angellive;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.tordavan.angellive.ui.HeaderGridView;

public class ImageGridFragment extends Fragment{
	public static final String TAG = "ImageGridFragment";
	private static final String IMAGE_CACHE_DIR = "thumbs";

	/**
	 * Defaults to 2 and is only read in onViewCreated. Once the view exists, setGridViewColumns is
	 * what changes the grid.
	 */
	private int columnsOfGrid = 2;

	private SwipeRefreshLayout refreshGrid;
	private HeaderGridView mGridView;
	private ImageAdapter mAdapter;
	private ImageListFragment.IFeedFetcher mFeedFetcher;
	LayoutInflater mInflater;

	private int mSpaceOfGrid;
	private int mImageThumbSize;
	private int mImageThumbSpacing;
	private int mColumnsOfGrid;
	private Context mContext;
	/**
	 * Time in milliseconds of the last fetch attempt, used by fetchData to throttle automatic
	 * fetches. Zero means the first automatic fetch always passes.
	 */
	private long lastUpdate = 0;


    private int mDataCount = 0;

	View progressBar;
	
	/**
	 * mAdapter is created in onCreate, so this must not be called before then. The count must not
	 * exceed the number of positions mFeedFetcher can build views for.
	 */
	public void notifyDataChanged(int count){
        mDataCount = count;
		mAdapter.notifyDataSetChanged();
	}

    public void setmFeedFetcher(ImageListFragment.IFeedFetcher mFeedFetcher){
        this.mFeedFetcher = mFeedFetcher;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(TAG,"TDEBUG#onCreate");
        mContext = getActivity();
        mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
        mImageThumbSpacing = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);

        mAdapter = new ImageAdapter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
        return inflater.inflate(R.layout.live_masters_fragment, container, false);
    }

    public void setColumnsOfGrid(int columnsOfGrid){
        this.columnsOfGrid = columnsOfGrid;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger.d(TAG, "TDEBUG#onViewCreated "+mDataCount);
        refreshGrid = (SwipeRefreshLayout)view.findViewById(R.id.refreshGrid);
        refreshGrid.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchData(true);
            }
        });

        progressBar = getView().findViewById(R.id.progress);
        // The progress bar is hidden here only if data arrived before the view was created.
        if(mDataCount > 0){
            progressBar.setVisibility(View.GONE);
        }

        mGridView = (HeaderGridView) getView().findViewById(R.id.gridView);
        mColumnsOfGrid = columnsOfGrid;
        mSpaceOfGrid = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);
        // setGridViewColumns needs mGridView, so it must run after the lookup above.
        setGridViewColumns(mColumnsOfGrid);
        mGridView.setPadding(mSpaceOfGrid, mSpaceOfGrid, mSpaceOfGrid, mSpaceOfGrid);
        mGridView.setVerticalSpacing(mSpaceOfGrid);
        mGridView.setHorizontalSpacing(mSpaceOfGrid);
        mGridView.setVerticalScrollBarEnabled(false);
        // A temporary header is present while the adapter is set so headers can be added later
        View headerView = new View(getActivity());
        mGridView.addHeaderView(headerView);
        mGridView.setAdapter(mAdapter);
        mGridView.removeHeaderView(headerView);

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Logger.d(TAG,"TDEBUG#setUserVisibleHint, isVisibleToUser:"+isVisibleToUser);
        if(isVisibleToUser){
            fetchData(false);
        }
    }

    public void onFetchComplete(){
        closeRefreshIndicator();
    }

    private void closeRefreshIndicator(){
        refreshGrid.setRefreshing(false);
    }

    public int getGridViewColumns(){
        return mColumnsOfGrid;
    }

    /**
     * Needs the grid view, so it works only after onViewCreated.
     */
    public void setGridViewColumns(int columns){
        mColumnsOfGrid = columns;
        mGridView.setNumColumns(mColumnsOfGrid);
    }

    public void addHeaderView(View view){
        mGridView.addHeaderView(view);
    }

    public void removeHeaderView(View view){
        mGridView.removeHeaderView(view);
    }

    public void fetchData(boolean userClick){
        if(mFeedFetcher == null){
            closeRefreshIndicator();
            return;
        }

        long now = System.currentTimeMillis();
        // For example, a fetch at t=0 sets lastUpdate to 0. Becoming visible again at t=3000 is
        // skipped and moves lastUpdate to 3000, so an automatic attempt at t=7000 is also skipped
        // (4000 ms < 5000). A pull to refresh passes userClick=true and always fetches.
        if(!userClick && now - lastUpdate < 5000){
            Logger.d(TAG, "TDEBUG# don't fetch data");
            lastUpdate = now;
            closeRefreshIndicator();
            return;
        }
        lastUpdate = now;
        Logger.d(TAG, "TDEBUG# fetch data");
        // The spinner is not closed here; the owner signals the end of the fetch through
        // onFetchComplete.
        mFeedFetcher.fetch();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    @Override
    public void onResume() {
        super.onResume();
        Logger.d(TAG, "TDEBUG# onResume");
    }


    /**
     * Adapter backing the GridView; item views are supplied by the feed fetcher.
     */
    private class ImageAdapter extends BaseAdapter {

        public ImageAdapter(Context context) {
            super();
            // Fills the outer fragment's mInflater field rather than a field of its own.
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mDataCount;
        }

        @Override
        public Object getItem(int position) {
            // Rows carry no data objects. Ids are positions, and all content comes from the feed
            // fetcher's views.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup container) {

            // mFeedFetcher must be set before any count above zero is reported, since every cell
            // is delegated to it.
            return mFeedFetcher.getView(position, convertView, container);
        }
    }
}

/*
 * A base fragment for a swipe-to-refresh RecyclerView that shows items either as a three-column
 * grid or as a single-column list. Subclasses supply the rows by overriding onCreateViewHolder,
 * onBindViewHolder, getItemCount, getItemViewType and getSpanSizeLookup, which the inner
 * CellsAdapter forwards to. The starting layout comes from the "mode" argument read in onCreate,
 * or from the layout type saved in onSaveInstanceState when the view is recreated. Each refresh,
 * including the first one started from onActivityCreated, waits 1000 ms, then hides the spinner
 * and redraws every item. A PhotoMenuController on the menu view shows a progress dialog during a
 * delete when the host is a MainActivity, and rebuilds the fragment's view once the delete
 * finishes.
 */
package com.tordavan.angellive.feeds.ui;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.tordavan.angellive.MainActivity;
import com.tordavan.angellive.PhotoMenuController;
import com.tordavan.angellive.R;
import com.tordavan.angellive.ui.GridSpacingItemDecoration;
import com.tordavan.angellive.utils.UiUtils;

public class GridListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = "GridListFragment";
    public static final int MODE_GRID = 0;
    public static final int MODE_LIST = 1;
    /**
     * The mode starts as list, is replaced by the "mode" argument in onCreate and is kept in step
     * with the layout by setRecyclerViewLayoutManager.
     */
    int mMode = MODE_LIST;
    public enum LayoutManagerType {
        GRID_LAYOUT_MANAGER,
        LINEAR_LAYOUT_MANAGER
    }
    protected RecyclerView mRecyclerView;
    CellsAdapter mAdapter;
    protected RecyclerView.LayoutManager mLayoutManager;
    protected SwipeRefreshLayout mRefreshLayout;
    /**
     * This is the column count in grid mode; it is also passed to the spacing decoration in both
     * modes.
     */
    protected final int mSpanCount = 3;
    protected LayoutManagerType mCurrentLayoutManagerType;

    private static final String KEY_LAYOUT_MANAGER = "layoutManager";

    public PhotoMenuController mPhotoMenuController;
    protected View mMenu;
    ProgressDialog progressDialog;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Arguments must be set before the fragment is created. With no "mode" key, getInt gives
        // 0, which is MODE_GRID.
        mMode = args.getInt("mode");
    }

    public GridListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.frag_grid_list, container, false);
        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRefreshLayout = view.findViewById(R.id.swipe_refresh);
        mRefreshLayout.setOnRefreshListener(this);

        mCurrentLayoutManagerType = mMode == MODE_GRID ? LayoutManagerType.GRID_LAYOUT_MANAGER : LayoutManagerType.LINEAR_LAYOUT_MANAGER;

        // A saved type overrides the mode argument, so a recreated view keeps the last layout set.
        // A missing entry falls back to the mode again.
        if (savedInstanceState != null) {
            // Restore saved layout manager type.
            mCurrentLayoutManagerType = (LayoutManagerType) savedInstanceState
                    .getSerializable(KEY_LAYOUT_MANAGER);
            if(mCurrentLayoutManagerType == null){
                mCurrentLayoutManagerType = mMode == MODE_GRID ? LayoutManagerType.GRID_LAYOUT_MANAGER : LayoutManagerType.LINEAR_LAYOUT_MANAGER;
            }
        }
        setRecyclerViewLayoutManager(mCurrentLayoutManagerType);


        // The adapter is created after the layout manager is set, so the first
        // setRecyclerViewLayoutManager call finds no adapter to reattach.
        mAdapter = new CellsAdapter();
        mRecyclerView.setAdapter(mAdapter);

        int spacing = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);
        mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(mSpanCount, spacing, true));

        mMenu = view.findViewById(R.id.menu);

        mPhotoMenuController = new PhotoMenuController(getActivity(), mMenu, null, new PhotoMenuController.OnDeleteListener() {

            @Override
            public void onDeleted() {
                // This guards against the callback arriving after the fragment has left its
                // activity.
                if (getActivity() == null) {
                    return;
                }
                UiUtils.closeProgress(getActivity(), progressDialog);

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Two steps: the platform fragment manager keeps the view when both
                        // are in one transaction.
                        getActivity().getFragmentManager().beginTransaction()
                                .detach(GridListFragment.this)
                                .commit();
                        // This runs the detach at once, so it completes before the attach is
                        // queued.
                        getActivity().getFragmentManager().executePendingTransactions();
                        getActivity().getFragmentManager().beginTransaction()
                                .attach(GridListFragment.this)
                                .commit();
                    }
                });

            }

            @Override
            public void onEdited() {

            }

            @Override
            public void onDeleting() {
                if (getActivity() == null)
                    return;
                // Only a MainActivity host gets a new dialog. Otherwise progressDialog keeps its
                // previous value, which onDeleted later passes to closeProgress.
                if (getActivity() instanceof MainActivity)
                    progressDialog = UiUtils.showProgress(getActivity(), getString(R.string.please_wait));

            }
        });

        return view;
    }


	public void setRecyclerViewLayoutManager(LayoutManagerType layoutManagerType) {
		int scrollPosition = 0;

		// Before onCreateView has found the RecyclerView, there is nothing to change.
		if(mRecyclerView == null){
			return;
		}

		// If a layout manager has already been set, get current scroll position.
		if (mRecyclerView.getLayoutManager() != null) {
			// Both managers this method sets extend LinearLayoutManager, so the cast holds. The
			// first fully visible item is kept, or the first partly visible one when no item is
			// fully shown.
			scrollPosition = ((LinearLayoutManager) mRecyclerView.getLayoutManager())
					.findFirstCompletelyVisibleItemPosition();
			if(scrollPosition == RecyclerView.NO_POSITION){
				scrollPosition = ((LinearLayoutManager) mRecyclerView.getLayoutManager())
						.findFirstVisibleItemPosition();
			}
		}

		switch (layoutManagerType) {
			case GRID_LAYOUT_MANAGER:
				mLayoutManager = new GridLayoutManager(getActivity(), mSpanCount);
				// A null lookup from the subclass leaves every item one column wide.
				GridLayoutManager.SpanSizeLookup spl = getSpanSizeLookup();
				if(spl != null) {
					((GridLayoutManager) mLayoutManager).setSpanSizeLookup(spl);
				}
				mCurrentLayoutManagerType = LayoutManagerType.GRID_LAYOUT_MANAGER;
				mMode = MODE_GRID;
				break;
			case LINEAR_LAYOUT_MANAGER:
				mLayoutManager = new LinearLayoutManager(getActivity());
				mCurrentLayoutManagerType = LayoutManagerType.LINEAR_LAYOUT_MANAGER;
				mMode = MODE_LIST;
				break;
			default:    //Default to linear
				mLayoutManager = new LinearLayoutManager(getActivity());
				mCurrentLayoutManagerType = LayoutManagerType.LINEAR_LAYOUT_MANAGER;
				mMode = MODE_LIST;
				break;
		}

		mRecyclerView.setLayoutManager(mLayoutManager);
		// The current adapter is set again so its items are laid out by the new manager.
		RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
		if(adapter != null) {
			mRecyclerView.setAdapter(adapter);
		}
		// For example, switching from list to grid while item 7 is the first fully visible row
		// scrolls the grid so that item 7 is in view again.
		mRecyclerView.scrollToPosition(scrollPosition);
	}

    public LayoutManagerType getRecyclerViewLayoutManager() {
        return mCurrentLayoutManagerType;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The saved type is read back in onCreateView when the view is recreated.
        savedInstanceState.putSerializable(KEY_LAYOUT_MANAGER, mCurrentLayoutManagerType);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first refresh starts here, after onCreateView has already set mRefreshLayout and
        // mAdapter.
        initLoad();
    }

    public void initLoad(){
        onRefresh();
    }


    @Override
    public void onRefresh() {
        // The base version loads nothing. It only waits 1000 ms on the refresh layout's handler
        // and then calls onRefreshDone, which stops the spinner and redraws all items.
        mRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                onRefreshDone();
            }
        }, 1000);
    }


    public void notifyDataSetChanged(){
        mAdapter.notifyDataSetChanged();
    }

    public void onRefreshDone(){
        closeRefreshIndicator();
        notifyDataSetChanged();
    }

    public void notifyDataItemChanged(int positionStart){
        mAdapter.notifyItemChanged(positionStart);
    }

    private void closeRefreshIndicator(){
        mRefreshLayout.setRefreshing(false);
    }

    /**
     * Each adapter call is forwarded to the fragment's overridable methods, so a subclass changes
     * its rows without writing its own adapter.
     */
    private class CellsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return GridListFragment.this.onCreateViewHolder(viewGroup, i);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            GridListFragment.this.onBindViewHolder(viewHolder, i);
        }

        @Override
        public int getItemCount() {
            return GridListFragment.this.getItemCount();
        }

        @Override
        public int getItemViewType(int position) {
            return GridListFragment.this.getItemViewType(position);
        }
    }

    /**
     * These defaults return no holder and zero items, so the base fragment shows an empty list.
     */
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i){
        return null;
    }

    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i){

    }

    public GridLayoutManager.SpanSizeLookup getSpanSizeLookup(){
        return null;
    }

    public int getItemCount(){
        return 0;
    }

    public int getItemViewType(int position){
        return 0;
    }

}

/*
 * A fragment that shows either a keyword search list of live masters or a discovery grid of
 * photos, switching between them by toggling the visibility of the two views. Each keystroke in
 * the search box reschedules one delayed message, so a search runs only 800 ms after the last
 * change. Each search takes a new sequence number, and only the newest one may fill the list.
 * Discovery fetches a photo list through FeedManagerImpl, parses it with Gson into mPhotos, and
 * refreshes the grid adapter, which reads mPhotos directly. The discovery flag must be set before
 * the view is set up, because setupViews reads it to pick the starting mode.
 */
package com.tordavan.angellive;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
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

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.tordavan.angellive.feeds.ui.RecyclingImageView;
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

public class SearchFragment extends Fragment {
    private static final String TAG = "SearchFragment";
    /**
     * The what-code of the delayed search message; it is also the code removed when a newer
     * keystroke arrives.
     */
    private static final int MSG_SEARCH = 1;

    private ListView mListView;
    private LiveMasterAdapter mAdapter;
    /**
     * Raised once per search; a reply carrying an older number is ignored so a slow earlier
     * request cannot overwrite newer results.
     */
    private int mSearchSeq = 0;

    /**
     * Built without a Looper argument, so it delivers on the looper of the thread that constructs
     * the fragment; the message carries the text captured when it was posted.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_SEARCH) {
                String keyword = (String) msg.obj;
                searchLiveMaster(keyword);
            }
        }
    };

    // discovery
    private boolean mIsDiscovery = false;
    /**
     * Square cell size shared by every grid cell; rebuilt by setGridViewColumns and reapplied to
     * each cell in getView.
     */
    ViewGroup.LayoutParams mImageViewLayoutParams;
    private int mColumnsOfGrid;
    private int mSpaceOfGrid;
    GridView mGridView;
    /**
     * Null until a discovery reply parses, which the adapter treats as zero cells.
     */
    Photos mPhotos;

    /**
     * Read only at the end of setupViews and in the cancel click, so it decides the starting mode
     * only if set before the view is created.
     */
    public void setIsDiscovery(boolean b) {
        mIsDiscovery = b;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews(view);
    }

    /**
     * The spacing must be read before setGridViewColumns, since the column width subtracts it.
     */
    private void setupViews(View view) {
        mColumnsOfGrid = 3;
        mSpaceOfGrid = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);

        mGridView = (GridView) getView().findViewById(R.id.gridView);
        setGridViewColumns(mColumnsOfGrid);
        mGridView.setVerticalSpacing(mSpaceOfGrid);
        mGridView.setHorizontalSpacing(mSpaceOfGrid);
        // Later code casts getAdapter() back to ImageAdapter, so the grid must keep this adapter
        // type.
        mGridView.setAdapter(new ImageAdapter(getContext()));

        mListView = (ListView) view.findViewById(R.id.search_list_view);
        mAdapter = new LiveMasterAdapter(getContext());
        mListView.setAdapter(mAdapter);

        final EditText searchEditText = (EditText) view.findViewById(R.id.edittext_search);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any typing switches to the list, even when the fragment started in discovery
                // mode.
                showSearch();
                // It shall just post requesting 800 ms later.
                if (mHandler.hasMessages(MSG_SEARCH)) {
                    mHandler.removeMessages(MSG_SEARCH);
                }
                Message m = new Message();
                m.what = MSG_SEARCH;
                m.obj = searchEditText.getText().toString();
                mHandler.sendMessageDelayed(m, 800);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        view.findViewById(R.id.textview_cancel_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In discovery mode cancel returns to the grid and reloads it; otherwise it closes
                // the hosting activity.
                if (mIsDiscovery) {
                    showDiscovery();
                } else {
                    getActivity().finish();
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
        // Fits the columns plus the gaps between them into the display width; with width 1080,
        // spacing 6 and 3 columns, (1080 - 12) / 3 = 356 px, and integer division drops any
        // remainder.
        int size = (UiUtils.getDisplayWidth(getContext()) - mSpaceOfGrid * (columns - 1)) / columns;
        // Recycled cells take the new size on their next bind, because both branches of getView
        // reapply these params.
        mImageViewLayoutParams = new ViewGroup.LayoutParams(size, size);

        mGridView.setColumnWidth(size);
        mGridView.setNumColumns(mColumnsOfGrid);
    }

    public void showSearch() {
        mListView.setVisibility(View.VISIBLE);
        mGridView.setVisibility(View.GONE);
    }

    public void showDiscovery() {
        mListView.setVisibility(View.GONE);
        mGridView.setVisibility(View.VISIBLE);

        // Each call fetches the list again; a null reply or an error keeps the previous mPhotos
        // and just refreshes the grid.
        FeedManagerImpl.get().getDiscoveryList(
                new GenericTracker() {
                    @Override
                    public void onSuccess(Response response) {
                        if(response != null) {
                            Gson gson = new Gson();
                            // Gson gives null for null or empty content, which leaves the grid
                            // with zero cells.
                            mPhotos = gson.fromJson(response.getContent(), Photos.class);
                            ((ImageAdapter) mGridView.getAdapter()).notifyDataSetChanged();
                        } else {
                            ((ImageAdapter) mGridView.getAdapter()).notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        ((ImageAdapter) mGridView.getAdapter()).notifyDataSetChanged();
                    }
                }
        );


    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    private void searchLiveMaster(String q) {
        // The number is captured before the request so the reply can be compared with whatever
        // search is newest when it arrives.
        final int seq = ++mSearchSeq;
        // The list is cleared before the empty check, so erasing the text empties the results
        // without sending a request.
        mAdapter.clear();
        if (TextUtils.isEmpty(q))
            return;
        AngelLiveServiceHelper.searchLiveMaster(
                new GenericTracker() {
                    @Override
                    public void onSuccess(Response response) {
                        if (response == null)
                            return;
                        Gson gson = new Gson();
                        final LiveMasters data = gson.fromJson(response.getContent(), LiveMasters.class);
                        // A null activity means the fragment is detached, so the reply is dropped.
                        Activity activity = getActivity();
                        if (activity == null || data == null)
                            return;
                        // The adapter is changed only on the UI thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // If "ab" is search 1 and "abc" is search 2, a late reply for "ab"
                                // finds 1 != 2 and is discarded.
                                if (seq != mSearchSeq)
                                    return;
                                mAdapter.addAll(data.liveMasters);
                            }
                        });
                    }

                    @Override
                    public void onError(String errorMessage) {
                        // Errors are only logged; the list stays empty from the clear above.
                        Logger.e(TAG, errorMessage);
                    }
                }
                ,q, 10000
                , 0);
    }



    /**
     * Serves grid cells straight from the fragment's mPhotos, so it needs notifyDataSetChanged
     * after mPhotos is replaced.
     */
    private class ImageAdapter extends BaseAdapter {

        public ImageAdapter(Context context) {

        }

        @Override
        public int getCount() {
            return mPhotos == null ? 0 : mPhotos.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mPhotos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids, so ids are not stable across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            Holder holder;
            // A new cell is a center-cropped RecyclingImageView holding its holder in its tag; a
            // reused cell gets its holder back from that tag.
            if (convertView == null) {
                holder = new Holder();

                v = new RecyclingImageView(getActivity());
                holder.picture = (ImageView) v;
                holder.picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.picture.setLayoutParams(mImageViewLayoutParams);

                v.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
                holder.picture.setLayoutParams(mImageViewLayoutParams);
            }

            Logger.d(TAG, "getGridView position:" + position);

            // The holder is rebound to the photo at this position each time, so a recycled cell
            // never keeps its old photo.
            holder.photo = mPhotos.get(position);
            Picasso.with(getContext()).load(holder.photo.getPhotoPath())
                    .placeholder(R.drawable.empty_photo) // optional
                    .into(holder.picture);
            // The click listener reads the photo from this tag when clicked, not when bound, so it
            // opens whatever photo the cell shows then.
            holder.picture.setTag(holder);
            holder.picture.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Logger.d(TAG, "onClick:"+view.getId());
                            Holder holder = (Holder) view.getTag();
                            if (holder == null) {
                                Logger.d(TAG, "onClick: holder is null!");
                                return;
                            }
                            ViewPhotoActivity.startActivity(getActivity(), holder.photo);
                        }
                    });
            // v and holder.picture are the same view, so this sets the same holder again.
            v.setTag(holder);
            return v;
        }

        private class Holder {
            Photo photo;
            public ImageView picture;
        }
    }
}

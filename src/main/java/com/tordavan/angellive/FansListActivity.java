/*
 * Shows a list of live masters (fans, tracked users or liked users), reloads it from the server on
 * every resume, and lets each row toggle tracking. onResume calls fetchData, which asks
 * FeedManagerImpl for the list matching mType. mLoaderTracker parses the JSON reply into
 * mLiveMasters, rebuilds trackList and refreshes the adapter. The adapter reads rows from
 * mLiveMasters.fans for TYPE_FANS and from users for the other two types, and keeps each row's
 * toggle state in trackList by position. A toggle sends a track or untrack request and marks the
 * list dirty, so onDestroy refreshes user data.
 */
package com.tordavan.angellive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.tordavan.angellive.http.Response;
import com.tordavan.angellive.impl.FeedManagerImpl;
import com.tordavan.angellive.model.LiveMaster;
import com.tordavan.angellive.model.LiveMasterForHostIntro;
import com.tordavan.angellive.model.LiveMasters;
import com.tordavan.angellive.tracker.GenericTracker;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class FansListActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	public static final int TYPE_FANS = 0;
	public static final int TYPE_TRACK = 1;
	public static final int TYPE_LIKE = 2;

    private static final String TAG = FansListActivity.class.getName();
    private static final String KEY_HOST_DATA = "key_host_data";

    private int mType;
    private LiveMasterForHostIntro mHostData;
    private ListView mListView;
    private FansListAdapter mAdapter;
    private LiveMasters mLiveMasters;
    private boolean mIsListDirty;

    
	/**
	 * Shared by all three fetches. A success replaces mLiveMasters wholesale. An error leaves
	 * whatever was shown before on screen.
	 */
	GenericTracker mLoaderTracker = new GenericTracker() {

		@Override
		public void onSuccess(Response response) {
            mLiveMasters = new Gson().fromJson(response.getContent(), LiveMasters.class);
            // trackList must be rebuilt before the adapter is notified, so getView never indexes a
            // state list shorter than, or left over from, the new rows.
            trackList.init();
            mAdapter.notifyDataSetChanged();
		}

		@Override
		public void onError(String error) {
		}
	};
    
    /**
     * Leaves the host out, so fetchData sends a null liveMasterId and the fans title takes no
     * name.
     */
    public static void startActivity(Context context, int type) {
        startActivity(context, type, null);
    }

    /**
     * The host travels as a parcelable extra under KEY_HOST_DATA and is read back in onCreate.
     * Without it, mHostData stays null there.
     */
    public static void startActivity(Context context, int type, LiveMasterForHostIntro host) {
        Intent intent = new Intent();
        intent.setClass(context, FansListActivity.class);
        intent.putExtra("type", type);
        if (host != null) {
            intent.putExtra(KEY_HOST_DATA, host);
        }
        context.startActivity(intent);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fans_list);

        // A missing "type" extra falls back to 0, which is TYPE_FANS.
        mType =getIntent().getIntExtra("type", 0);
        mHostData = getIntent().getParcelableExtra(KEY_HOST_DATA);
        initUI();

        mIsListDirty = false;
	}

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, including the return from HostIntroActivity. Each reload resets
        // trackList, so toggle states held only locally are replaced by the server's tracked
        // flags.
        fetchData(mType);
    }

	private void initUI() {
        setupTitle();

        mAdapter = new FansListAdapter(this);
        mListView  = (ListView)findViewById(R.id.listView);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LiveMaster liveMaster = mAdapter.getItem(position);
                HostIntroActivity.startActivity(FansListActivity.this, liveMaster);
            }
        });
        findViewById(R.id.btnBack).setOnClickListener(this);
	}

    private void setupTitle() {
        String title;
        // Only a fans list for a given host names that host: its nickname, or its loginId when the
        // nickname is null or empty. Any type other than fans or track gets the like title.
        if (mType == TYPE_FANS) {
            if (mHostData == null) {
                title = getString(R.string.fans_list_title);

            } else {
                String nickname = mHostData.nickname;
                String name = TextUtils.isEmpty(nickname)? mHostData.loginId : nickname;
                title = getString(R.string.fans_of, name);
            }

        } else if (mType == TYPE_TRACK) {
            title = getString(R.string.tracking_list_title);

        } else {
            title = getString(R.string.like_list_title);
        }

        ((TextView)findViewById(R.id.title)).setText(title);
    }

    private void fetchData(int type) {
        // The like request takes no id, so the host is ignored for TYPE_LIKE.
        String liveMasterId = mHostData == null? null : mHostData.liveMasterId;
        // A type outside the three constants sends no request, and the adapter then keeps
        // reporting zero rows.
        switch(type) {
        case TYPE_FANS:
        	FeedManagerImpl.get().getFansList(liveMasterId, mLoaderTracker);
            break;

        case TYPE_TRACK:
        	FeedManagerImpl.get().getTrackList(liveMasterId, mLoaderTracker);
            break;

        case TYPE_LIKE:
        	FeedManagerImpl.get().getLikeList(mLoaderTracker);
        	
            break;
        }
    }

	@Override
	public void onClick(View v) {
		// Only the back button is registered with this listener, so any click ends the screen.
		finish();
	}
	
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The tag is set in getView before this listener is attached. data.position is the
        // trackList index that the callbacks below update.
        TrackData data = (TrackData) buttonView.getTag();
        if (TextUtils.isEmpty(data.id)) {
            Logger.e(TAG, "No user id. Server data error?");
            return;
        }

        // Set before the request's outcome is known, so even a failed toggle triggers the refresh
        // in onDestroy.
        mIsListDirty = true;
        if (isChecked) {
            AngelLiveServiceHelper.trackLiveMaster(new GenericTracker() {

                @Override
                public void onSuccess(Response response) {
                    // On success the new state is stored for this position. On error trackList
                    // keeps its old value, so the row shows that old state the next time it is
                    // bound.
                    trackList.setTrack(data.position, 1);
                }

                @Override
                public void onError(String error) {
                    Logger.e(TAG, error);
                }
            }, data.id);

        } else {
            AngelLiveServiceHelper.untrackLiveMaster(new GenericTracker() {

                @Override
                public void onSuccess(Response response) {
                    trackList.setTrack(data.position, 0);
                }

                @Override
                public void onError(String error) {
                    Logger.e(TAG, error);
                }
            }, data.id);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // User data is refreshed at most once, when the screen closes, rather than after each
        // toggle.
        if (mIsListDirty) {
            Settings.refreshUserData();
        }
    }

    /**
     * Kept in the row view's tag so a recycled row reuses its child views without looking them up
     * again.
     */
    private static class Holder {
        public ImageView photo;
        public TextView loginId;
        public TextView username;
        public ToggleButton btnTracking;
    }

    class FansListAdapter extends BaseAdapter {
		LayoutInflater inflater;
		
		FansListAdapter(Context context) {
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// Returns zero before the first successful load and for an unknown type, so the list
			// shows no rows.
			if (mLiveMasters != null) {
				if (mType == TYPE_FANS) {
					return mLiveMasters.fans.size();
					
				} else if (mType == TYPE_TRACK) {
					return mLiveMasters.users.size();
				} else if (mType == TYPE_LIKE) {
					return mLiveMasters.users.size();
				}
			}
			
			return 0;
		}

		@Override
		public LiveMaster getItem(int index) {
			if (mLiveMasters != null) {
				if (mType == TYPE_FANS) {
					return mLiveMasters.fans.get(index);
					
				} else if (mType == TYPE_TRACK) {
					return mLiveMasters.users.get(index);
				} else if (mType == TYPE_LIKE) {
					return mLiveMasters.users.get(index);
				}
			}
			
			return null;
		}

		@Override
		public long getItemId(int index) {
			// Ids are plain positions, which change whenever the list is reloaded.
			return index;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
            Holder holder;
            if (view == null) {
                holder = new Holder();
                
                view = inflater.inflate(R.layout.item_live_master, parent, false);
                
                holder.photo = (ImageView)view.findViewById(R.id.imagebutton_thumbImage);
                
                holder.loginId = (TextView)view.findViewById(R.id.textview_loginId);
                // The login id text is still set in every bind, but it stays hidden.
                holder.loginId.setVisibility(View.GONE);
                holder.username = (TextView)view.findViewById(R.id.textview_userName);
                holder.btnTracking = (ToggleButton)view.findViewById(R.id.button_tracking);

                view.setTag(holder);
                
            } else {
            	holder = (Holder)view.getTag();
            }
			
            LiveMaster liveMaster = getItem(position);
			if (liveMaster != null) {
				Picasso.with(FansListActivity.this)
                .load(liveMaster.getProfilePicture())
                .placeholder(R.drawable.live_personal_photo_100)
                .into(holder.photo);
				
                holder.loginId.setText(liveMaster.loginId);
                if (mType == TYPE_LIKE) {
                	// Pads to at least two digits: 7 becomes "07", while 123 stays "123".
                	String like = String.format("%02d", liveMaster.totalClick);
                    holder.username.setText(getString(R.string.num_of_like, like));
                    
                } else {
                	holder.username.setText(liveMaster.getUserName());
                }
				
                // A new TrackData is made on each bind, so the toggle always carries the position
                // and id of the row it currently shows.
                TrackData data = new TrackData(position, liveMaster.id);
                holder.btnTracking.setTag(data);
                // Detach the listener so restoring state on a recycled row does not send a track request
                holder.btnTracking.setOnCheckedChangeListener(null);
				// The server's tracked flag is only the fallback. The first bind of an unknown
				// slot stores it, and later binds use the stored value, including values written
				// by setTrack. For example, with a slot at -1 and tracked true, this stores 1 and
				// checks the button.
				holder.btnTracking.setChecked(trackList.getTrack(position, liveMaster.tracked ? 1 : 0) == 1);
				holder.btnTracking.setOnCheckedChangeListener(FansListActivity.this);
			}
			
			return view;
		}
	}

    /**
     * Holds one entry per row, filled by init after each load.
     */
    TrackList trackList = new TrackList();

    // Per-row tracking state: 1 tracked, 0 not tracked, -1 not known yet
    class TrackList {
        List<Integer> list = new ArrayList<Integer>();

        /**
         * Builds exactly as many entries as the current row source holds, so positions line up
         * with getItem.
         */
        public void init() {
            list.clear();
            if (mLiveMasters != null) {
                // Every type other than fans is sized from users, the same source the adapter uses
                // for the track and like lists.
                int count = mType == TYPE_FANS? mLiveMasters.fans.size() : mLiveMasters.users.size();
                for (int i = 0; i < count; i++) {
                    // Every row in my own tracking list is by definition tracked, so it starts at 1.
                    // Other lists start unknown.
                    if (mType == TYPE_TRACK && mHostData == null) {
                        list.add(1);
                    } else {
                        list.add(-1);
                    }
                }
            }
        }

        /**
         * The position must be within the list built by init, or List.set throws.
         */
        public void setTrack(int position, int value) {
            list.set(position, value);
        }

        /**
         * A stored 0 or 1 wins over the caller's value; an unknown -1 is replaced by it. For
         * example, with list [-1, 0], getTrack(0, 1) stores and returns 1, and getTrack(1, 1)
         * returns 0.
         */
        public int getTrack(int position, int value) {
            int result = list.get(position);
            if (result == -1) {
                list.set(position, value);
            } else {
                value = result;
            }

            return value;
        }
    }

    /**
     * Links a toggle back to its row: position indexes trackList, and id is the live master id
     * sent to the track and untrack calls.
     */
    class TrackData {
        public int position;
        public String id;

        TrackData(int position, String id) {
            this.position = position;
            this.id = id;
        }
    }
}

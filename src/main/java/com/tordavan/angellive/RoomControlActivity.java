/*
 * Screen for choosing which live masters act as room controllers: a debounced search lists
 * candidate users, and each row's button adds or removes that user as a controller. onCreate binds
 * views, starts the search stream, sets up the list and fetches the current controllers. Typed
 * text flows through the emitter into searchUserList, whose results fill the adapter, while the
 * separately fetched controllerList decides which rows show as on. A successful add or remove
 * refetches the controller list, so the row icons follow the server's state.
 */
package com.tordavan.angellive;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.TextKeyListener;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tordavan.angellive.http.Response;
import com.tordavan.angellive.model.LiveControllerListData;
import com.tordavan.angellive.model.LiveControllerListResponse;
import com.tordavan.angellive.model.SearchData;
import com.tordavan.angellive.model.SearchResponse;
import com.tordavan.angellive.tracker.GenericTracker;
import com.google.gson.Gson;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class RoomControlActivity extends AppCompatActivity {

	@BindView(R.id.search)
	EditText search;
	@BindView(R.id.recycler_view)
	RecyclerView recyclerView;

	List<SearchData> userList;
	List<LiveControllerListData> controllerList;
	RoomControlAdapter adapter;
	/**
	 * Set when the stream built in registerRxObserver is subscribed; the text watcher pushes each
	 * edit into it and skips pushing while it is still null.
	 */
	ObservableEmitter observableEmitter;

	public RoomControlActivity() {
	}

	public static void startActivity(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, RoomControlActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_room_control);
		ButterKnife.bind(this);
		// Runs before initView so the stream exists before the text watcher that feeds it is
		// attached.
		registerRxObserver();

		initView();
		// Loads the controllers once on open; until they arrive, the adapter's empty default shows
		// every row as off.
		getRoomControlList();
	}

	private void initView() {
		adapter = new RoomControlAdapter();
		adapter.setOnItemClickListener(new RoomControlAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(String userId, boolean isBind) {
				// The adapter passes the inverse of the row's current state, so tapping an off row
				// adds the user and tapping an on row removes them.
				if (isBind) {
					addRoomController(userId);
				} else {
					removeRoomController(userId);
				}
			}
		});
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setAdapter(adapter);

		search.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (observableEmitter != null) {
					observableEmitter.onNext(search.getText().toString());
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				// A field that is empty or only whitespace empties the list at once, without
				// waiting for the debounced search.
				if (TextUtils.isEmpty(s.toString().trim())) {
					adapter.setNewData(new ArrayList<SearchData>());
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	@SuppressWarnings("unchecked")
	private void registerRxObserver() {
		// throttleWithTimeout emits a value only after 800 ms with no newer one, so quickly typing
		// a, ab, abc and then pausing sends just abc to searchUserList, which runs on the main
		// thread because it updates the adapter.
		Observable.create(new ObservableOnSubscribe<String>() {
			@Override
			public void subscribe(ObservableEmitter<String> e) throws Exception {
				observableEmitter = e;
			}
		})
				.throttleWithTimeout(800, TimeUnit.MILLISECONDS)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Consumer<String>() {
					@Override
					public void accept(String s) throws Exception {
						searchUserList(s);
					}
				});
	}

	private void searchUserList(String name) {
		AngelLiveServiceHelper.searchAllLiveMaster(new GenericTracker() {
			@Override
			public void onSuccess(Response response) {
				if (response == null) {
					Logger.e("Search", "response is null");
					return;
				}
				SearchResponse result = new Gson().fromJson(response.getContent(), SearchResponse.class);
				userList = result.getData();
				adapter.setNewData(userList);
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onError(String s) {
				Logger.e("Search", s);
			}
		}, name, 10000, 0);
	}

	private void getRoomControlList() {
		AngelLiveServiceHelper.getLiveControllerList(new GenericTracker() {
			@Override
			public void onSuccess(Response response) {
				try {
					String content = response.getContent();
					// Any failure while reading or parsing the reply is caught and printed, which
					// leaves the previous controller list and icons in place; onError does nothing
					// either.
					LiveControllerListResponse list = new Gson().fromJson(content, LiveControllerListResponse.class);
					controllerList = list.getData();
					adapter.setControllerList(controllerList);
					adapter.notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(String err) {

			}
		});
	}

	private void addRoomController(String controlerId) {
		AngelLiveServiceHelper.addLiveController(new GenericTracker() {
			@Override
			public void onSuccess(Response response) {
				try {
					// The list is refetched rather than patched locally, so the row turns on only
					// after the add succeeds, and a failed add leaves the icon unchanged.
					getRoomControlList();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(String err) {

			}
		}, controlerId);
	}

	private void removeRoomController(String controlerId) {
		AngelLiveServiceHelper.removeLiveController(new GenericTracker() {
			@Override
			public void onSuccess(Response response) {
				try {
					// Same refetch as after an add, so the row turns off only once the removal has
					// succeeded.
					getRoomControlList();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(String err) {

			}
		}, controlerId);
	}

	/**
	 * The back arrow and the finish button both close the screen this way.
	 */
	@OnClick({R.id.btnBack, R.id.finish})
	void onBackClick() {
		super.onBackPressed();
	}

	@OnClick(R.id.clean)
	void onCleanClick() {
		if (search.length() > 0) {
			// Clearing the editable fires the text watcher, so the result list empties as well.
			TextKeyListener.clear(search.getText());
		}
	}
}

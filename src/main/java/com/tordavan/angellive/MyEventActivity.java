/*
 * Shows the avatars of one event in a swipeable pager and lets the user buy one with points.
 * onCreate reads masterId and eventId from the start intent. fetchAvatars then downloads the
 * master's avatar list and keeps the entries whose eventId matches, and showPagerUI binds them to
 * a new adapter. Tapping an item goes through showAlertDialog to payAvatar, which after a
 * successful payment fetches the list again and refreshes the user data. Both network calls block
 * the calling thread on their future for up to five seconds.
 */
package com.tordavan.angellive;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tordavan.angellive.adapter.BuyAngelAdapter;
import com.tordavan.angellive.http.Response;
import com.tordavan.angellive.impl.LiveManagerImpl;
import com.tordavan.angellive.model.AvatarsData;
import com.tordavan.angellive.model.EventBannersAvatarsResponse;
import com.tordavan.angellive.model.LiveMaster;
import com.google.gson.Gson;
import com.synnapps.carouselview.CirclePageIndicator;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/*
 *    使用 Gson () 自動解析 JSON 到 java object
 *    使用 ViewPager 左右滑動切換資料
 */

public class MyEventActivity  extends Activity {
    private static final String TAG = MyEventActivity.class.getSimpleName();

    /**
     * Filtered list handed to the adapter; cleared and refilled on each successful fetch.
     */
    private List<AvatarsData> avatarDataList = new ArrayList<>();
    private String masterId = "";
    /**
     * Stays 0 when the intent has no eventId, and then only avatars with eventId 0 are kept.
     */
    private int eventId = 0;
    private BuyAngelAdapter buyAngelAdapter;

    @BindView(R.id.imagebutton_back) ImageButton imagebuttonBack;
    @BindView(R.id.ad_view_pager) ViewPager adViewPager;
    @BindView(R.id.indicator) CirclePageIndicator indicator;

    /**
     * @return Intent used to start this activity.
     */
    public static Intent newStartIntent(Context context) {
        // Explicit intent with no extras; startActivity adds masterId and eventId.
        Intent i = new Intent();
        i.setClass(context, MyEventActivity.class);
        return i;
    }



    public static void startActivity(Context context, String maserId, int eventId) {
        Intent i = MyEventActivity.newStartIntent(context);
        // These extra keys must match the ones read in onCreate.
        i.putExtra("masterId", maserId);
        i.putExtra("eventId", eventId);
        context.startActivity(i);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_event);
        ButterKnife.bind(this);

        if (getIntent() != null && getIntent().hasExtra("masterId")) {
            masterId = getIntent().getStringExtra("masterId");
        }

        if (getIntent() != null && getIntent().hasExtra("eventId")) {
            eventId = getIntent().getIntExtra("eventId", 0);
        }

        // Views are wired before the fetch because showPagerUI, reached from fetchAvatars, uses
        // the bound pager and indicator.
        setupViews();
        fetchAvatars();
    }



    private void fetchAvatars() {
        Future<Response> future = LiveManagerImpl.get().getEventBannersAvatars(masterId, null);
        try {
            // Blocks for at most 5000 ms. A null response, a non-200 status or an empty body ends
            // silently with the pager unchanged; only a timeout, interruption or failure shows a
            // toast.
            Response response = future.get(5000, TimeUnit.MILLISECONDS);
            if(response != null) {
                if(response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    String json = response.getContent();
                    if(!TextUtils.isEmpty(json)) {

                        Gson gson = new Gson();
                        // JSON 字串｜資料模式（class）
                        EventBannersAvatarsResponse result = gson.fromJson(json, EventBannersAvatarsResponse.class);

                        Log.v(TAG, result.avatarList.toString());
                        avatarDataList.clear();;

                        // AvatarsData 資料模式（class）｜avatarDataList 資料 Array
                        for (AvatarsData bannerData : result.avatarList) {
                            // Example: with eventId 3, only entries whose eventId is 3 reach the
                            // pager, and the rest of the master's list is dropped.
                            if (bannerData.eventId == eventId) {
                                avatarDataList.add(bannerData);
                            }
                        }

                        showPagerUI();

                    }
                }
            }
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            e.printStackTrace();
            Toast.makeText(this, "擷取頭樣失敗", Toast.LENGTH_SHORT).show();
        }
    }

    private void showPagerUI() {
        // A new adapter is built on every call, so a refetch after a purchase rebuilds the pager.
        buyAngelAdapter = new BuyAngelAdapter(this);

        buyAngelAdapter.setOnBehaviorClick(new BuyAngelAdapter.OnBehaviorClick() {
            @Override
            public void doBuyAngel(AvatarsData avatarsData) {
                showAlertDialog(avatarsData);
            }
        });
        buyAngelAdapter.setData(avatarDataList);
        buyAngelAdapter.notifyDataSetChanged();

        adViewPager.setAdapter(buyAngelAdapter);
        indicator.setViewPager(adViewPager);
    }
    private void  payAvatar(int avatarId, String masterId ) {
        // Posts the purchase. Only a 200 with a non-empty body triggers the refresh; any failure
        // just prints a stack trace with no message to the user.
        Future <Response> future = LiveManagerImpl.get().postPayAvatar(avatarId, masterId, null);
        try {
            Response response = future.get(5000, TimeUnit.MILLISECONDS);
            if (response != null) {
                if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    String json = response.getContent();
                    if (!TextUtils.isEmpty(json)) {
                        Gson gson = new Gson();
                        LiveMaster master = gson.fromJson(json, LiveMaster.class);
                        Log.v(TAG, "remainPoints: " + master.remainPoints);

                        // Reloads the avatar list, then asks Settings to refresh the user data
                        // that showAlertDialog checks points against.
                        fetchAvatars();
                        Settings.refreshUserData();
                    }
                }
            }
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            e.printStackTrace();
        }
    }

    private void setupViews() {
        imagebuttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }


    private void showAlertDialog(final AvatarsData avatarsData) {
        if (avatarsData == null) return;



        // The balance must be strictly greater than the price. With 100 points, a 100-point avatar
        // gets the insufficient-points message; with 101 points it gets the confirmation.
        if (Settings.getUserData().remainPoints > avatarsData.point) {
            new AlertDialog.Builder(this)
                    .setMessage("是否確定要扣 " + avatarsData.point + " 點進行頭銜兌換？")
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Confirming pays with the avatar's id and this screen's masterId.
                            payAvatar(avatarsData.id, masterId);
                        }
                    })
                    .create()
                    .show();
        } else {
            new AlertDialog.Builder(this)
                    .setMessage("點數不足，請洽客服。")
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show();
        }
    }
}

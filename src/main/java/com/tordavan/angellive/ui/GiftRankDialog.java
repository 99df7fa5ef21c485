/*
 * Dialog that shows a room's gift ranking list along with the owner's avatar and name. Builder
 * inflates the layout, binds its views with ButterKnife, sizes the window to 80% of the screen
 * width and the list to half the screen height, then connects the list to the adapter. show starts
 * a loader through the host fragment's LoaderManager. onCreateLoader builds a GiftSummaryLoader
 * for the room's owner and room ids, and onLoadFinished passes the summary items to the adapter.
 * The adapter's row width is set after layout, from the list's measured width.
 */
package com.tordavan.angellive.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.tordavan.angellive.R;
import com.tordavan.angellive.gift.GiftSummary;
import com.tordavan.angellive.gift.GiftSummaryLoader;
import com.tordavan.angellive.model.RoomInfo;

public class GiftRankDialog extends AppCompatDialog implements LoaderManager.LoaderCallbacks<GiftSummary> {

    /**
     * Builder reads this for display metrics, Glide loading and the layout manager.
     */
    private Context context;
    /**
     * Host whose LoaderManager runs the gift loader. Builder sets it, and loadData needs it.
     */
    private Fragment fragment;
    private RoomInfo mRoomInfo;
    private RecyclerView recyclerView;
    private GiftRankDialogGiftAdapter giftAdapter;
    private String avatarUrl;
    private String name;

    public GiftRankDialog(Context context) {
        super(context);
        this.context = context;
        giftAdapter = new GiftRankDialogGiftAdapter();
    }

    /**
     * Called from build after recyclerView has been assigned.
     */
    private void setListView() {
        recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(giftAdapter);
    }

    private void loadData() {
        // restartLoader with id 1 replaces any earlier loader with that id in the fragment, so
        // each show calls onCreateLoader again and loads fresh data.
        fragment.getLoaderManager().restartLoader(1, null, this);
    }

    @NonNull
    @Override
    public Loader<GiftSummary> onCreateLoader(int i, @Nullable Bundle bundle) {
        GiftSummaryLoader loader = new GiftSummaryLoader(getContext());
        // mRoomInfo is set only by Builder and must not be null here.
        loader.setParams(mRoomInfo.mOwnerId, mRoomInfo.mRoomId);
        return loader;
    }

    @Override
    public void onLoadFinished(@NonNull Loader<GiftSummary> loader, @Nullable GiftSummary giftSummary) {
        // A null result leaves the list showing whatever it held before.
        if (giftSummary != null) {
            giftAdapter.setNewData(giftSummary.getSummaryItemList());
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<GiftSummary> loader) {

    }

    @Override
    public void show() {
        loadData();
        super.show();
        // Posted so it runs after the list has been laid out and getWidth returns its real size,
        // which can be 0 before that. The adapter applies this width to each row it binds.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                giftAdapter.setWidth(recyclerView.getWidth());
            }
        });
    }

    /**
     * The only shown way to set the fragment, room and view fields. build must run before show,
     * because show uses recyclerView.
     */
    public static class Builder {
        GiftRankDialog customDialog;
        View custiomView;

        @BindView(R.id.recycler_view)
        RecyclerView recyclerView;

        @BindView(R.id.name)
        TextView name;

        @BindView(R.id.avatar)
        CircleImageView avatar;

        public Builder(Context context, Fragment fragment, RoomInfo roomInfo) {
            customDialog = new GiftRankDialog(context);
            custiomView = LayoutInflater.from(context).inflate(R.layout.view_gift_rank_dialog, null);
            customDialog.fragment = fragment;
            customDialog.mRoomInfo = roomInfo;
            // Fills recyclerView, name and avatar from custiomView, and build relies on all three.
            ButterKnife.bind(this, custiomView);
        }

        public Builder setName(String name) {
            customDialog.name = name;
            return this;
        }

        public Builder setAvatar(String avatar) {
            customDialog.avatarUrl = avatar;
            return this;
        }

        public GiftRankDialog build() {
            customDialog.recyclerView = recyclerView;
            recyclerView.setLayoutManager(new LinearLayoutManager(customDialog.context));
            customDialog.setContentView(custiomView);
            // A null or empty URL leaves the avatar as the layout defines it.
            if (customDialog.avatarUrl != null && !TextUtils.isEmpty(customDialog.avatarUrl)) {
                Glide.with(customDialog.context).load(customDialog.avatarUrl).into(avatar);
            }
            if (customDialog.name != null && !TextUtils.isEmpty(customDialog.name)) {
                // The name is shown after a fixed label prefix.
                name.setText("主播ID:" + customDialog.name);
            }

            DisplayMetrics displayMetrics = customDialog.context.getResources().getDisplayMetrics();
            int screenWidth = displayMetrics.widthPixels;    //宽度
            int screenHeight = displayMetrics.heightPixels;  //高度
            // 设置dialog的大小
            customDialog.setContentView(custiomView);
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            // Copies the current window attributes, so only the width is replaced and the other
            // values are kept.
            layoutParams.copyFrom(customDialog.getWindow().getAttributes());
            // Example: a screen 1080 px wide gives a dialog 864 px wide.
            layoutParams.width = (int) (screenWidth * 0.8f);
            customDialog.getWindow().setAttributes(layoutParams);
            // A color of 0 is fully transparent, so only the layout's own background shows.
            customDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            // Example: a screen 1920 px high gives a list 960 px high.
            recyclerView.getLayoutParams().height = (int) (screenHeight * 0.5);
            customDialog.setListView();
            return customDialog;
        }

    }

}

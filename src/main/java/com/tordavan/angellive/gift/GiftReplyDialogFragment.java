/*
 * Shows a reply dialog listing at most three gifts for one target user, titled with that user's
 * display name. onCreate picks the target and setupView binds the views and title.
 * onPostActivityCreated then shows the spinner and starts loader 0, whose GiftPacket arrives in
 * onLoadFinished. There each of the first gifts becomes an inflated tile with its thumbnail,
 * separated by fixed-width spacer views, and a tap hands the tile's GiftModel to the inherited
 * gift click listener.
 */
package com.tordavan.angellive.gift;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.loader.content.Loader;

import com.tordavan.angellive.GlideApp;
import com.tordavan.angellive.Logger;
import com.tordavan.angellive.MyAppGlideModule;
import com.tordavan.angellive.R;
import com.tordavan.angellive.utils.UiUtils;

import java.util.List;

public class GiftReplyDialogFragment extends GiftDialogFragment{
    private static final String TAG = "GiftReplyDialogFragment";
    LinearLayout mGiftContainer;


    /**
     * Caps the tiles added in onLoadFinished; a packet with fewer gifts shows them all.
     */
    private static final int MAX_GIFT_COUNT = 3;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // With no explicit target, the first entry of the target list is used; with neither,
        // mTargetId stays empty.
        if (TextUtils.isEmpty(mTargetId) && mTargetList != null && mTargetList.size() > 0) {
            mTargetId = mTargetList.get(0);
        }
        Logger.d(TAG, "onCreate: Reply to:" + mTargetId);
    }

    @LayoutRes
    @Override
    public int getContentLayout() {
        return R.layout.fragment_gift_reply;
    }

    @Override
    public void setupView(View rootView){
        mGiftContainer = rootView.findViewById(R.id.gift_container);
        mProgress = rootView.findViewById(R.id.loading_progress);

        // Falls back to the raw id when the name map has no entry for it.
        String displayName = mIdNameMap.containsKey(mTargetId) ? (String) mIdNameMap.get(mTargetId) : mTargetId;
        TextView title = rootView.findViewById(R.id.title_text);
        title.setText(getString(R.string.reply_to_id, displayName));
    }

    @Override
    public Dialog onPostCreateDialog(Dialog dialog){
        return dialog;
    }

    @Override
    public void toggleContentView(boolean showLoading){
        // The container goes INVISIBLE rather than GONE, so it keeps its layout space while
        // loading.
        mProgress.setVisibility(showLoading ? View.VISIBLE : View.GONE);
        mGiftContainer.setVisibility(showLoading ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onPostActivityCreated(){
        toggleContentView(true);
        // Loader id 0 with this fragment as the callbacks; its result arrives in onLoadFinished.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onLoadFinished(Loader<GiftPacket> loader, GiftPacket data) {
        List<GiftModel> pktList = data.getAllGiftList();
        Logger.d(TAG, "onLoadFinished: Reply, gift size=" + pktList.size());

        // If UiUtils.isSafe rejects the activity, no tiles are built and the spinner is left
        // showing.
        if(!UiUtils.isSafe(getActivity()))
            return;

        for(int i = 0; i < pktList.size() && i < MAX_GIFT_COUNT; i ++){
            // A spacer goes before every tile but the first, single_padding wide and 0 tall: 5
            // gifts give tile, spacer, tile, spacer, tile.
            if(i > 0){
                int dp = getResources().getDimensionPixelSize(R.dimen.single_padding);
                View sep = new View(getActivity());
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dp, 0);
                sep.setLayoutParams(layoutParams);
                mGiftContainer.addView(sep);
            }

            GiftModel gift = pktList.get(i);
            View giftModelView = createGiftModelView(gift);
            // The model rides on the view's tag, so the listener reads it back from whichever view
            // was clicked.
            giftModelView.setTag(gift);
            giftModelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mGiftClickListener != null) {
                        mGiftClickListener.OnGiftClick(v, (GiftModel)v.getTag());
                    }
                }
            });
            mGiftContainer.addView(giftModelView);
        }

        toggleContentView(false);
    }

    public View createGiftModelView(GiftModel giftModel){
        // Inflated against the container to get its layout params but not attached; the caller
        // adds it.
        View itemView = getLayoutInflater().inflate(R.layout.fixed_gift_item, mGiftContainer, false);
        TextView nameText = itemView.findViewById(R.id.gift_name_text);
        nameText.setText(giftModel.mName);
        ImageView giftImg = itemView.findViewById(R.id.gift_image);

        GlideApp.with(getActivity()).load(giftModel.mThumbUrl)
                .transition(MyAppGlideModule.getCrossFadeTransition())
                .placeholder(R.drawable.live_gift_icon)
                .into(giftImg);
        return itemView;
    }
}

/*
 * Row holders for a RecyclerView feed. Each subclass finds its child views once in its
 * constructor, fills them in an onBind method (the banner list, carousel, ad banner and live rows)
 * and keeps the bound model for later lookup. Whole-row clicks, and clicks on views passed to
 * setupClickableView, go through the shared mOnClickListener. That listener drops the click when
 * no OnFeedClickListener is set and otherwise calls onFeedClicked, which subclasses override to
 * pick the matching callback. The activity banner's image instead takes its clicks through its
 * ButterKnife binding.
 */
package com.tordavan.angellive.feeds.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.daimajia.slider.library.Transformers.BaseTransformer;
import com.tordavan.angellive.R;
import com.tordavan.angellive.adapter.BannerListAdapter;
import com.tordavan.angellive.model.AdBanner;
import com.tordavan.angellive.model.LiveMaster;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class FeedViewHolder extends RecyclerView.ViewHolder {

    /**
     * This is null until setFeedClickListener is called. mOnClickListener checks it, so
     * onFeedClicked overrides reached through that listener can call it without their own null
     * check.
     */
    OnFeedClickListener mOnFeedClickListener;

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mOnFeedClickListener == null) {
                return;
            }
            onFeedClicked(view);
        }
    };

    public FeedViewHolder(View itemView) {
        super(itemView);
        // This runs before the subclass constructors look up their child views, so the whole row
        // is clickable from the start; subclasses register more views with setupClickableView.
        setupClickableView(itemView);
    }

    public void setFeedClickListener(OnFeedClickListener feedClickListener) {
        this.mOnFeedClickListener = feedClickListener;
    }

    /**
     * By default only a tap on the row itself is reported. Other views registered with
     * setupClickableView arrive here too but are ignored unless a subclass override checks for
     * them.
     */
    public void onFeedClicked(View view) {

        if (view == itemView) {
            mOnFeedClickListener.onFeedClicked(this);
        }
    }

    /**
     * Any view passed here shares mOnClickListener, so its clicks reach onFeedClicked with that
     * view as the argument.
     */
    protected void setupClickableView(View view) {
        view.setOnClickListener(mOnClickListener);
    }

    public static class BannerListViewHolder extends FeedViewHolder {
        public AdBanner mAdBanner;
        public List<AdBanner.Data> mDataList;

        public RecyclerView.LayoutManager mLayoutManager;
        public RecyclerView mRecyclerView;
        public BannerListAdapter mAdapter;

        /**
         * These two lists are handed to the adapter in the constructor, and onBind appends to
         * them, so the i-th image and the i-th link stay paired by index.
         */
        public ArrayList<String> alLink = new ArrayList<>();
        public ArrayList<String> alImage = new ArrayList<>();

        public BannerListViewHolder(View itemView) {
            super(itemView);

            mRecyclerView = (RecyclerView) itemView.findViewById(R.id.banner_view);
            mRecyclerView.setHasFixedSize(true);
            mLayoutManager = new LinearLayoutManager(mRecyclerView.getContext(), LinearLayoutManager.HORIZONTAL, false);
            mRecyclerView.setLayoutManager(mLayoutManager);

            mAdapter = new BannerListAdapter(mRecyclerView.getContext(), alImage, alLink);

        }

        public void onBind(AdBanner adBanner) {
            mAdapter.clearData();
            mAdBanner = adBanner;
            mDataList = adBanner.getDataList();
            // Each data entry adds one banner URL and one link URL; an empty data list adds
            // nothing.
            for (int i = 0; i < mDataList.size(); i++) {
                alImage.add(mDataList.get(i).mBannerUrl);
                alLink.add(mDataList.get(i).mLinkUrl);

            }

            // The adapter is set only after the lists are filled, so the RecyclerView lays out the
            // entries from this bind.
            mRecyclerView.setAdapter(mAdapter);


        }

    }

    /**
     * A banner row whose only click target is the image. The row-level onFeedClicked is left
     * empty, so a tap on the row outside the image reports nothing.
     */
    public static class ActivityBannerViewHolder extends FeedViewHolder {

        /**
         * When false, onImageClick ignores taps; it is toggled with setButtonEnable.
         */
        boolean isButtonEnable = true;

        public ActivityBannerViewHolder(View itemView) {
            super(itemView);
            // This runs the generated binding, which fills image and wires its click to
            // onImageClick. That is why the annotated field and method below are not private.
            ButterKnife.bind(this, itemView);
        }

        public void setButtonEnable(boolean enable) {
            isButtonEnable = enable;
        }

        @BindView(R.id.image)
        public ImageView image;

        @OnClick(R.id.image)
        void onImageClick() {
            if (isButtonEnable)
                mOnFeedClickListener.onActivityBannerClicked(this);
        }

        @Override
        public void onFeedClicked(View view) {

        }
    }

    public static class FeedAdCarouselViewHolder extends FeedViewHolder {

        public SliderLayout mCarouselView;
        public PagerIndicator mIndicator;
        public AdBanner mAdBanner;
        private List<AdBanner.Data> mDataList;


        public FeedAdCarouselViewHolder(View itemView) {
            super(itemView);
            mCarouselView = (SliderLayout) itemView.findViewById(R.id.carousel_view);
            mIndicator = (PagerIndicator) itemView.findViewById(R.id.carousel_indicator);
        }

        public void onBind(AdBanner adBanner) {

            // Old sliders are removed first, so rebinding a recycled holder does not stack new
            // slides on top of the previous ones.
            mCarouselView.removeAllSliders();

            mAdBanner = adBanner;
            mDataList = adBanner.getDataList();
            for (int i = 0; i < mDataList.size(); i++) {
                DefaultSliderView sliderView = new DefaultSliderView(itemView.getContext());
                sliderView.image(mDataList.get(i).mBannerUrl).setScaleType(BaseSliderView.ScaleType.Fit);
                // This is a copy of i for the click listener. The listener reads the mDataList
                // field at click time, so it indexes whatever list the holder was last bound with.
                final int finalI = i;


                sliderView.setOnSliderClickListener(new BaseSliderView.OnSliderClickListener() {
                    @Override
                    public void onSliderClick(BaseSliderView slider) {

                        // An entry with a null or empty link does nothing on tap.
                        if (TextUtils.isEmpty(mDataList.get(finalI).mLinkUrl)) {
                            return;
                        }


                        // The link is opened with an ACTION_VIEW intent. If no app can handle it,
                        // the ActivityNotFoundException is caught and the tap has no effect.
                        try {
                            Uri uri = Uri.parse(mDataList.get(finalI).mLinkUrl);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            itemView.getContext().startActivity(intent);

                        } catch (ActivityNotFoundException anf) {
                        }

                    }
                });

                mCarouselView.addSlider(sliderView);

            }

            // With two or more slides, the carousel cycles on its own with a duration of 5000 and
            // a visible indicator. With zero or one slide, it gets a transformer that does nothing
            // to the pages, cycling stops and the indicator is hidden.
            if (mDataList.size() > 1) {
                mCarouselView.setPresetTransformer(SliderLayout.Transformer.Default);
                mCarouselView.setDuration(5000);
                mCarouselView.setCustomIndicator(mIndicator);
                mCarouselView.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Visible);
                mCarouselView.startAutoCycle();

            } else {
                mCarouselView.setPagerTransformer(false, new BaseTransformer() {
                    @Override
                    protected void onTransform(View view, float v) {

                    }
                });

                mCarouselView.stopAutoCycle();
                mCarouselView.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible);

            }

        }

        public AdBanner getAdBanner() {
            return mAdBanner;
        }

        /**
         * This is left empty so a row tap reports nothing; slide taps are handled by the slider
         * listeners set in onBind.
         */
        @Override
        public void onFeedClicked(View view) {

        }

    }

    public static class FeedAdBannerViewHolder extends FeedViewHolder {

        public ImageView picture;
        public AdBanner mAdBanner;

        public FeedAdBannerViewHolder(View itemView) {
            super(itemView);
            picture = (ImageView) itemView.findViewById(R.id.image_view);
        }

        public void onBind(AdBanner adBanner) {


            mAdBanner = adBanner;

            // mAdBanner is stored even when the list is empty, but in that case the image view is
            // left showing whatever it had before.
            if (adBanner.getDataList().isEmpty())
                return;

            // Only the first entry is shown.
            AdBanner.Data data = adBanner.getDataList().get(0);


            // NO_STORE keeps the loaded bitmap out of Picasso's memory cache.
            Picasso.with(picture.getContext())
                    .load(data.mBannerUrl)
                    .memoryPolicy(MemoryPolicy.NO_STORE)
                    .into(picture);

        }

        public AdBanner getAdBanner() {
            return mAdBanner;
        }

        @Override
        public void onFeedClicked(View view) {
            if (view == itemView) {
                // A row tap reports onAdBannerClicked instead of the base onFeedClicked callback.
                mOnFeedClickListener.onAdBannerClicked(this);
            }
        }


    }

    public static class FeedLiveViewHolder extends FeedViewHolder {

        public ImageView picture;
        public TextView nickName;
        public TextView numOfTracking;
        public TextView roomTitle;
        public ImageView imgOnlive;
        public ImageView imgAward;
        public View rankView;
        public LiveMaster mLiveMaster;

        public FeedLiveViewHolder(View itemView) {
            super(itemView);
            rankView = itemView.findViewById(R.id.rank_view);
            picture = (ImageView) itemView.findViewById(R.id.image_photo);
            picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
            nickName = (TextView) itemView.findViewById(R.id.text_name);
            numOfTracking = (TextView) itemView.findViewById(R.id.text_number);
            roomTitle = (TextView) itemView.findViewById(R.id.title);
            imgOnlive = (ImageView) itemView.findViewById(R.id.img_onlive);
            imgAward = (ImageView) itemView.findViewById(R.id.img_award);

            // The name is made clickable through the shared listener, so onFeedClicked can tell a
            // name tap apart from a row tap.
            setupClickableView(nickName);
        }

        public void onBind(LiveMaster liveMaster) {
            mLiveMaster = liveMaster;

            nickName.setText(String.valueOf(liveMaster.getDisplayName()));
            nickName.setShadowLayer(1.0f, 1.0f, 1.0f, Color.BLACK);

            roomTitle.setText(liveMaster.title);

            // The shown number is (currentCount + 1) * 1331 + roomPoint, grouped with US commas.
            // For example, currentCount 2 and roomPoint 10 give 3 * 1331 + 10 = 4003, shown as
            // "4,003".
            String format = "%,d";
            int manipulate = 1331;
            String fakePointString = String.format(Locale.US, format, (liveMaster.currentCount + 1) * manipulate + liveMaster.roomPoint);

            // Live rooms get the live background and the on-live badge. Other rooms get the hot
            // background, and the badge is removed from the layout.
            if (liveMaster.isLiving()) {
                rankView.setBackgroundResource(R.drawable.index_bg_live);
                imgOnlive.setVisibility(View.VISIBLE);
            } else {
                rankView.setBackgroundResource(R.drawable.index_bg_hot);
                imgOnlive.setVisibility(View.GONE);
            }

            numOfTracking.setText(fakePointString);

            Picasso.with(picture.getContext())
                    .load(liveMaster.getProfilePicture())
                    .placeholder(R.drawable.live_personal_photo_m)
                    .into(picture);

            Picasso.with(imgAward.getContext())
                    .load(liveMaster.getRankTagImg())
                    .placeholder(null)
                    .into(imgAward);
        }

        public LiveMaster getLiveMaster() {
            return mLiveMaster;
        }

        public void setTitleVisible(boolean visible) {
            roomTitle.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onFeedClicked(View view) {
            // The super call handles a row tap. A tap on nickName fails that check and reports
            // only onFeedNameClicked.
            super.onFeedClicked(view);

            if (view == nickName) {
                mOnFeedClickListener.onFeedNameClicked(this);
            }

        }
    }

    /**
     * Each callback receives the holder, so the receiver can read the bound model through getters
     * such as getLiveMaster or getAdBanner.
     */
    public interface OnFeedClickListener {

        void onFeedClicked(FeedViewHolder feedViewHolder);

        void onFeedNameClicked(FeedViewHolder feedViewHolder);

        void onAdBannerClicked(FeedViewHolder feedViewHolder);

        void onActivityBannerClicked(FeedViewHolder feedViewHolder);

        void onAdBannerClicked(FeedViewHolder feedViewHolder, int position);

    }

}

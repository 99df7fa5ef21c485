/*
 * Drives a profile screen. The constructor looks up its views, routes nearly all of their clicks
 * to the single onClick, and creates three tab buttons with the first one selected. setLiveMaster
 * fills the header from a LiveMaster and builds a three-page ViewPager: moving the pager updates
 * the tab selection, and clicking a tab moves the pager. Other clicks open further activities or
 * start an image picker. updateAvatar decodes a picked image off the main thread, uploads it, and
 * on receiving a hash sends a second request that links the hash to the user's nickname.
 */
package com.tordavan.angellive;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.legacy.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import at.blogc.android.views.ExpandableTextView;

import com.tordavan.angellive.http.Response;
import com.tordavan.angellive.model.LiveMaster;
import com.tordavan.angellive.settings.PersonalSettingsActivity;
import com.tordavan.angellive.tracker.GenericTracker;
import com.tordavan.angellive.utils.UiUtils;
import com.tordavan.angellive.utils.Utility;
import com.tordavan.angellive.utils.Utils;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class PersonalController implements View.OnClickListener {
    private static final String TAG = PersonalController.class.getSimpleName();
    private static final int TAB_MODE_GRID = 0;

    private Activity mActivity;
    private ImageView mPhoto;
    private TextView mTitle;
    private TextView mName;
    private TextView mIncome;
    private TextView mRanking;
    private ExpandableTextView mIntro;
    private ImageView mImgIntroMore;
    private TextView mTxIntroMore;
    private View mBtnIntroMore;
    private View mBtnNumOfTracks;
    private TextView mNumOfTracks;
    private View mBtnNumOfFans;
    private TextView mNumOfFans;
    private View mBtnNumOfHearts;
    private TextView mNumOfHearts;

    private View mSettingsBtn;
    private ImageView mBtnTitle;
    private ImageView mBtnBecomeLive;

    /**
     * Null until setLiveMaster gets a value; it is read by setupPages, by the title-button click
     * and by the avatar task when it links the new avatar to a nickname.
     */
    private LiveMaster mLiveMaster;

    /**
     * The pages behind the pager, in the order grid feed, list feed, personal menu. Index i must
     * match tab i in mTabs.
     */
    private ArrayList<Fragment> mFragmentList;

    /**
     * Index within mTabs of the tab switchTab last selected; it is 0 after construction.
     */
    private int mTabId;

    /**
     * Tab views in the order grid, list, personal. A pager position can index this list directly,
     * because setupPages adds pages in the same order.
     */
    private List<View> mTabs = new ArrayList<View>();

    private View mBtnApplyHost;

    ViewPager mViewPager;

    private ImageView imgLevel;
    private TextView textLevel;
    ImageView infoPersonItemIconAd;

    /**
     * mFragmentList is created before anything else. The pager gets no adapter here, so it has no
     * pages until setLiveMaster is called with a non-null value.
     */
    public PersonalController(Activity activity, View view) {
        mFragmentList = new ArrayList<>();
        mActivity = activity;

        initUI(view);

        initTab(view);
    }

    private void initUI(View view) {
        View actionbar = view.findViewById(R.id.action_bar);
        // Raises the action bar in its parent's drawing order so that it draws over overlapping
        // siblings.
        actionbar.bringToFront();

        mSettingsBtn = view.findViewById(R.id.btnSettings);

        mTitle = view.findViewById(R.id.title);
        mPhoto = view.findViewById(R.id.photo);
        mName = view.findViewById(R.id.name);
        mIntro = view.findViewById(R.id.intro);
        mIncome = view.findViewById(R.id.income);
        mRanking = view.findViewById(R.id.ranking);
        mNumOfFans = view.findViewById(R.id.numOfFans);
        mNumOfTracks = view.findViewById(R.id.numOfTracks);
        mNumOfHearts = view.findViewById(R.id.numOfHearts);

        mImgIntroMore = view.findViewById(R.id.imgIntroMore);
        mTxIntroMore = view.findViewById(R.id.txIntroMore);
        mBtnIntroMore = view.findViewById(R.id.btnIntroMore);
        mBtnNumOfTracks = view.findViewById(R.id.btnNumOfTracks);
        mBtnNumOfFans = view.findViewById(R.id.btnNumOfFans);
        mBtnNumOfHearts = view.findViewById(R.id.btnNumOfHearts);
        mBtnApplyHost = view.findViewById(R.id.btnApplyHost);

        mViewPager = view.findViewById(R.id.personalPager);

        mBtnTitle = view.findViewById(R.id.btnTitle);
        mBtnBecomeLive = view.findViewById(R.id.btnBecomeLive);

        textLevel = view.findViewById(R.id.tx_level);
        imgLevel = view.findViewById(R.id.img_level);

        // The counters show 0 until setLiveMaster writes the real values.
        mNumOfFans.setText("0");
        mNumOfTracks.setText("0");
        mNumOfHearts.setText("0");

        // Users with the master role do not see the apply-host button, and onClick checks the role
        // again at click time.
        if (Settings.getUserData().isRoleMaster()) {
            mBtnApplyHost.setVisibility(View.GONE);
        }

        mSettingsBtn.setOnClickListener(this);

        mRanking.setOnClickListener(this);

        mBtnApplyHost.setOnClickListener(this);
        // Each counter button carries its list type as a tag, so one onClick branch can open
        // FansListActivity with (int) v.getTag(). That cast needs a tag on all three buttons.
        mBtnNumOfFans.setTag(Integer.valueOf(FansListActivity.TYPE_FANS));
        mBtnNumOfTracks.setTag(Integer.valueOf(FansListActivity.TYPE_TRACK));
        mBtnNumOfHearts.setTag(Integer.valueOf(FansListActivity.TYPE_LIKE));

        mBtnIntroMore.setOnClickListener(this);
        mBtnNumOfFans.setOnClickListener(this);
        mBtnNumOfTracks.setOnClickListener(this);
        mBtnNumOfHearts.setOnClickListener(this);
        mIncome.setOnClickListener(this);
        mPhoto.setOnClickListener(this);
        mIntro.setOnClickListener(this);
        mBtnTitle.setOnClickListener(this);
        mBtnBecomeLive.setOnClickListener(this);
    }

    /**
     * Replaces any earlier pages with two FeedTrackFragment instances and a PersonalFragment. The
     * feeds take the current user id from Settings and get 0 or 1 as their first argument; the
     * PersonalFragment gets the login id of mLiveMaster. The first feed allows adding photos for
     * master-role users and removing them for everyone else.
     */
    private void setupPages(int enableId) {
        Logger.d(TAG, "setupPages#");

        if (mFragmentList.size() > 0) {
            mFragmentList.clear();
        }
        LiveMaster userData = Settings.getUserData();
        FeedTrackFragment feedTrackFragment = FeedTrackFragment.newInstance(0, userData.getId(), 0, false);
        if (Settings.getUserData().isRoleMaster()) {
            feedTrackFragment.setAddPhotoEnable();
        } else {
            feedTrackFragment.setRemovePhotoEnable();
        }
        mFragmentList.add(feedTrackFragment);

        feedTrackFragment = FeedTrackFragment.newInstance(1, userData.getId(), 0, false);
        mFragmentList.add(feedTrackFragment);
        mFragmentList.add(PersonalFragment.newInstance(mLiveMaster.loginId));

        // The count and the items are read from mFragmentList each time, so the adapter always
        // reflects the list as it was last filled.
        FragmentPagerAdapter adapter = new FragmentPagerAdapter(mActivity.getFragmentManager()) {
            @Override
            public int getCount() {
                return mFragmentList.size();
            }

            @Override
            public Fragment getItem(int position) {
                return mFragmentList.get(position);
            }
        };
        mViewPager.setAdapter(adapter);
        // When the user swipes the pager, the matching tab is selected. This relies on mTabs and
        // mFragmentList both holding three entries in the same order.
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Logger.d(TAG, "onPageSelected(" + position + ")");
                switchTab(mTabs.get(position));
            }
        });
    }

    /**
     * The order in which tabs are added here sets the index mapping that onPageSelected and
     * onTabClicked depend on.
     */
    private void initTab(View view) {
        View tab = view.findViewById(R.id.btnGrid);
        tab.setOnClickListener(this);
        mTabs.add(tab);

        tab = view.findViewById(R.id.btnList);
        tab.setOnClickListener(this);
        mTabs.add(tab);

        tab = view.findViewById(R.id.btnPersonal);
        tab.setOnClickListener(this);
        mTabs.add(tab);

        switchTab(mTabs.get(0));
    }

    /**
     * Selects only the tab that was passed in and clears every other tab. For example, passing
     * btnList selects index 1 and sets mTabId to 1. A view that is not in mTabs clears every tab
     * and leaves mTabId as it was.
     */
    private void switchTab(View clicked) {
        for (int i = 0; i < mTabs.size(); i++) {
            View iTab = mTabs.get(i);

            if (iTab == clicked) {
                mTabId = i;

                iTab.setSelected(true);
            } else {
                iTab.setSelected(false);
            }
        }
    }

    /**
     * A null argument is stored but leaves every view unchanged.
     */
    public void setLiveMaster(LiveMaster liveMaster) {
        mLiveMaster = liveMaster;
        if (mLiveMaster != null) {
            Picasso.with(mActivity)
                    .load(mLiveMaster.getProfilePicture())
                    .placeholder(R.drawable.live_personal_photo_100)
                    .into(mPhoto);

            mTitle.setText("帳號: " + liveMaster.loginId);
            mName.setText(liveMaster.nickname);
            mIntro.setText(liveMaster.selfDescription);
            // A description longer than 200 characters is cut to 3 lines and the more button is
            // shown; a 250-character text, for example, takes this path. A null description skips
            // both branches, so the line limit and the button keep their previous state.
            if (liveMaster.selfDescription != null) {
                if (liveMaster.selfDescription.length() > 200) {
                    mIntro.setMaxLines(3);
                    mBtnIntroMore.setVisibility(View.VISIBLE);
                } else {
                    mIntro.setMaxLines(Integer.MAX_VALUE);
                    mBtnIntroMore.setVisibility(View.GONE);
                }
            }

            mIncome.setText(mActivity.getString(R.string.income_value, Utility.formatPoint(liveMaster.totalPoint)));

            mNumOfFans.setText(String.valueOf(liveMaster.fansCount));
            mNumOfTracks.setText(String.valueOf(liveMaster.trackerCount));
            mNumOfHearts.setText(String.valueOf(liveMaster.likeCount));

            // Pages are built only once a profile has arrived, and each call rebuilds them.
            setupPages(TAB_MODE_GRID);

            // With no level, the level text and image keep whatever they already showed.
            if (liveMaster.userLevel != null) {
                // Joins the level name string and the level number with no separator between them.
                textLevel.setText(String.format("%s%s", mActivity.getString(liveMaster.userLevel.getLevelStrId()), liveMaster.userLevel.levelNum));
                imgLevel.setImageResource(liveMaster.userLevel.getProfileLevelImage());
            }
        }
    }

    @Override
    public void onClick(View v) {
        // A tab click selects the tab and also moves the pager. If that changes the page, the
        // pager's listener selects the same tab again.
        if (mTabs.contains(v)) {
            switchTab(v);
            onTabClicked(v);
        } else if (v == mRanking) {
            // ranking has no action
        } else if (v == mBtnNumOfFans || v == mBtnNumOfTracks || v == mBtnNumOfHearts) {
            // The tag was set in initUI to one of the FansListActivity types.
            int listType = (int) v.getTag();
            FansListActivity.startActivity(mActivity, listType);
        } else if (v == mIncome) {
            RevenueActivity.startActivity(mActivity);
        } else if (v == mSettingsBtn) {
            PersonalSettingsActivity.startActivity(mActivity);
        } else if (v == mBtnApplyHost) {
            // The role is read again at click time, so only users without the master role reach
            // ApplyHostActivity from this button.
            if (!Settings.getUserData().isRoleMaster()){
                ApplyHostActivity.startActivity(mActivity);
            }
        } else if (v == mPhoto) {
            // The picker's result goes to the activity's onActivityResult under
            // REQUEST_PICKUP_IMAGE, not to this controller.
            Intent intent = Utils.genImagePickerIntent(null);
            mActivity.startActivityForResult(intent, AppConstants.REQUEST_PICKUP_IMAGE);
        } else if (v == mBtnIntroMore) {
            // Toggles the intro. An expanded intro collapses back to 3 lines with the first icon;
            // a collapsed one expands without a line limit and gets the alternate icon and label.
            if (mIntro.isExpanded()) {
                mIntro.collapse();
                mIntro.setMaxLines(3);

                mImgIntroMore.setImageResource(R.drawable.info_person_more_button);
                mTxIntroMore.setText("更多");
            } else {
                mIntro.expand();
                mIntro.setMaxLines(Integer.MAX_VALUE);

                mImgIntroMore.setImageResource(R.drawable.info_person_more_button_2);
                mTxIntroMore.setText("收回");
            }
        } else if (v == mBtnTitle) {


            // Opens the gift list for the shown profile with "1" as the third argument, while the
            // gift row in PersonalFragment passes "0".
            GiftListActivity.startActivity(mActivity, mLiveMaster.getId(), "1");
        } else if (v == mBtnBecomeLive) {
            ApplyHostActivity.startActivity(mActivity);
        }
    }

    /**
     * Maps a tab id to its page index. Ids not listed here do nothing.
     */
    private void onTabClicked(View tab) {
        switch (tab.getId()) {
            case R.id.btnGrid:
                mViewPager.setCurrentItem(0);
                break;

            case R.id.btnList:
                mViewPager.setCurrentItem(1);
                break;

            case R.id.btnPersonal:
                mViewPager.setCurrentItem(2);
                break;
        }
    }

    /**
     * A null Uri is ignored, and each non-null call starts its own upload task.
     */
    public void updateAvatar(Uri uri) {
        if (uri != null) {
            new AvatarUploadTask().execute(uri);
        }
    }

    /**
     * The target size is read from mPhoto when the task is constructed on the calling thread. The
     * bitmap is therefore fitted to the view's current laid-out size, which is 0 by 0 before
     * layout.
     */
    class AvatarUploadTask extends AsyncTask<Uri, Void, Bitmap> {

        ProgressDialog progressDialog;
        private int photoWidth = mPhoto.getWidth();
        private int photoHeight = mPhoto.getHeight();

        @Override
        protected void onPreExecute() {
            // Shown on the main thread before the background work starts; each outcome in
            // onPostExecute closes it.
            progressDialog = UiUtils.showProgress(mActivity, mActivity.getString(R.string.please_wait));
        }

        @Override
        protected Bitmap doInBackground(Uri... uris) {
            // With no Uri the result is null, which onPostExecute reports as a failure.
            if (uris == null || uris.length == 0) {
                return null;
            }

            Uri uri = uris[0];
            Bitmap bitmapResized = null;

            InputStream is = null;
            // Any exception while opening or decoding is logged and leaves the result null. The
            // finally block closes the stream whether or not decoding succeeded.
            try {
                is = mActivity.getContentResolver().openInputStream(uri);
                bitmapResized = Utils.getFitSampleBitmap(is, photoWidth, photoHeight);
            } catch (Exception e) {
                Logger.e(TAG, e.getMessage());
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return bitmapResized;
        }

        @Override
        protected void onPostExecute(final Bitmap bitmap) {
            if (bitmap == null) {
                UiUtils.closeProgress(mActivity, progressDialog);
                Logger.toast(mActivity, mActivity.getString(R.string.update_info_failed));
                return;
            }

            // The nonce and token are read once and reused for both the upload and the nickname
            // request.
            final String auth = Settings.getAuthNonce(mActivity);
            final String authToken = Settings.getAuthToken(mActivity);

            AngelLiveServiceHelper.uploadUserAvatar(
                    authToken,
                    auth,
                    bitmap,
                    new GenericTracker() {
                        @Override
                        public void onSuccess(Response response) {
                            UiUtils.closeProgress(mActivity, progressDialog);
                            // The first entry of the response's "hashs" list is taken as the
                            // avatar hash. A missing or empty list gives a null hash, which is
                            // routed to this tracker's onError and shows the failure toast.
                            List hashs = (List) response.getJsonObj().get("hashs");
                            final String hash;
                            if (hashs != null && hashs.size() > 0) {
                                hash = (String) hashs.get(0);
                            } else {
                                hash = null;
                            }
                            if (TextUtils.isEmpty(hash)) {
                                onError("Avatar uploaded but no hash");
                            } else {
                                String nickname = mLiveMaster.nickname;
                                // The second request links the hash to the profile's current
                                // nickname. Its result is only logged, and on success the stored
                                // user data is refreshed.
                                AngelLiveServiceHelper.updateAvatarWithNickname(
                                        authToken,
                                        auth,
                                        hash,
                                        nickname,
                                        new GenericTracker() {
                                            @Override
                                            public void onSuccess(Response response) {
                                                Logger.d(TAG, "Avatar updated");
                                                Settings.refreshUserData();
                                            }

                                            @Override
                                            public void onError(String detail) {
                                                String errmsg = TextUtils.isEmpty(detail) ? "Update fail" : detail;
                                                Logger.d(TAG, errmsg);
                                            }
                                        }
                                );

                                // The new bitmap is shown straight away, without waiting for the
                                // nickname request to finish.
                                mPhoto.setImageBitmap(bitmap);
                            }
                        }

                        @Override
                        public void onError(String detail) {
                            UiUtils.closeProgress(mActivity, progressDialog);
                            Logger.toast(mActivity, mActivity.getString(R.string.update_info_failed));
                        }
                    }
            );
        }

    }
}

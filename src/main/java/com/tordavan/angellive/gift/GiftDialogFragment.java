/*
 * A bottom dialog that lists gifts in a ViewPager, either to send to one target or to reply to a
 * target picked from a list. onCreate reads mode, points, target id, target list and the id-name
 * map from the arguments GiftController builds, and onCreateView inflates and wires the views.
 * onActivityCreated shows a spinner and starts a GiftLoader, whose GiftPacket becomes a
 * GiftPagePresenterImpl on the pager adapter. A gift tap goes to the GiftListener as a reply, a
 * one-unit send, or a store request when points run short, and then the dialog dismisses. Without
 * a listener, gift and store taps do nothing and the dialog stays open.
 */
package com.tordavan.angellive.gift;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.tordavan.angellive.Logger;
import com.tordavan.angellive.R;
import com.tordavan.angellive.utils.UiUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

/**
 * 打賞流程的Dialog
 *
 */

public class GiftDialogFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<GiftPacket> {
    private static final String TAG = "GiftDialogFragment";
    /**
     * MODE_SEND is also the default when the arguments or the mode key are missing.
     */
    public static final int MODE_SEND = 0;
    public static final int MODE_REPLY = 1;
    int mMode;
    int mPoints;
    String mTargetId;
    ArrayList<String> mTargetList;
    /**
     * A raw Map because it is read back from a Serializable; its values are cast to String when
     * the names are built.
     */
    Map mIdNameMap;

    FrameLayout mContentFrame;
    ProgressBar mProgress;
    LinearLayout mTargetLayout;
    ListView mTargetListView;
    ViewPager mPager;
    TextView mPointsText;
    GiftPagerAdapter mPagerAdapter;
    GiftPagePresenterImpl mPresenter;
    private NewGiftDialogFragment.GiftListener mListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments this is a send dialog with zero points and a null target id.
        Bundle arg = getArguments();
        if (arg != null) {
            mMode = arg.getInt(GiftController.BUNDLE_MODE, MODE_SEND);
            mPoints = arg.getInt(GiftController.BUNDLE_POINTS, 0);
            mTargetId = arg.getString(GiftController.BUNDLE_TARGET_ID);
            mTargetList = arg.getStringArrayList(GiftController.BUNDLE_TARGET_LIST);
            Serializable obj = arg.getSerializable(GiftController.BUNDLE_ID_NAME_MAP);
            // Anything that is not a Map, including a missing key, becomes an empty map, so name
            // lookups never hit null.
            if (obj instanceof Map) {
                mIdNameMap = (Map) obj;
            } else {
                mIdNameMap = Collections.emptyMap();
            }
        } else {
            mMode = MODE_SEND;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Window styling lives in onPostCreateDialog, which a subclass can override.
        return onPostCreateDialog(dialog);
    }

    public Dialog onPostCreateDialog(Dialog dialog) {
        Window window = dialog.getWindow();
        // Drops the default window background, spans the full width at content height and pins the
        // dialog to the bottom with a slide animation.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.Slide_Bottom);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // getContentLayout may return a subclass layout. That layout must contain every id
        // setupView looks up, such as content_frame, gift_pager, target_list and cancel_btn,
        // because the results are used directly.
        View view = inflater.inflate(getContentLayout(), container, false);
        setupView(view);
        return view;
    }

    public void setupView(View view) {
        mContentFrame = view.findViewById(R.id.content_frame);
        mProgress = view.findViewById(R.id.loading_progress);
        mPager = view.findViewById(R.id.gift_pager);
        mPointsText = view.findViewById(R.id.points_num_text);
        // The store entry shows only in send mode; INVISIBLE keeps its space in the layout.
        view.findViewById(R.id.points_store_layout).setVisibility(mMode == MODE_SEND ? View.VISIBLE : View.INVISIBLE);
        mTargetLayout = view.findViewById(R.id.reply_target_layout);
        mTargetListView = view.findViewById(R.id.target_list);
        mTargetListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The picked row gives the reply target by index, which matches because nameList
                // is built in mTargetList order.
                mTargetId = mTargetList.get(position);
                showTargetList(false);
            }
        });
        View cancelBtn = view.findViewById(R.id.cancel_btn);
        // Cancel shows in every mode except send.
        cancelBtn.setVisibility(mMode != MODE_SEND ? View.VISIBLE : View.INVISIBLE);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        view.findViewById(R.id.store_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses only when a listener exists, after asking it to open the store.
                if (mListener != null) {
                    mListener.onStorePoint();
                    dismiss();
                }
            }
        });

        updatePointsText();
        // Reply mode starts on the target list, and the gift content stays hidden until a target
        // is picked.
        showTargetList(mMode == MODE_REPLY);
    }

    /**
     * 負責更新顯示的余額
     */
    public void updatePointsText() {
        // Locale.US keeps the digits ASCII whatever the device locale.
        mPointsText.setText(String.format(Locale.US, "%d", mPoints));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        onPostActivityCreated();
    }

    public void onPostActivityCreated() {
        // The spinner shows and the pager stays hidden until onLoadFinished swaps them.
        toggleContentView(true);
        mPagerAdapter = new GiftPagerAdapter();
        mPager.setAdapter(mPagerAdapter);
        // Loader id 0 with no args; onCreateLoader passes the mode to GiftLoader. initLoader
        // reuses an existing loader with the same id instead of creating a new one.
        getLoaderManager().initLoader(0, null, this);
    }

    public void showTargetList(boolean show) {
        mContentFrame.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        mTargetLayout.setVisibility(show ? View.VISIBLE : View.INVISIBLE);

        if (show) {
            // Names follow the id order. For example, ids [a, b] with the map {b: Bob} give the
            // rows [a, Bob].
            ArrayList<String> nameList = new ArrayList<>(mTargetList.size());
            for (int i = 0; i < mTargetList.size(); i++) {
                String id = mTargetList.get(i);
                if (mIdNameMap.containsKey(id)) {
                    nameList.add((String) mIdNameMap.get(id));
                } else {
                    nameList.add(id);
                }
            }
            // Each name fills the msg_text view of an item_live_msg row.
            ArrayAdapter adapter = new ArrayAdapter<String>(getContext(), R.layout.item_live_msg, R.id.msg_text, nameList);
            mTargetListView.setAdapter(adapter);
        }
    }

    /**
     * 顯示loading view與禮物列表的切換
     *
     * @param showLoading 顯示loading，否則顯示禮物列表
     */
    public void toggleContentView(boolean showLoading) {
        // The spinner becomes GONE but the pager only INVISIBLE, so the pager keeps its size while
        // loading.
        mProgress.setVisibility(showLoading ? View.VISIBLE : View.GONE);
        mPager.setVisibility(showLoading ? View.INVISIBLE : View.VISIBLE);
    }

    @NonNull
    @Override
    public Loader<GiftPacket> onCreateLoader(int id, @Nullable Bundle args) {
        Logger.d(TAG, "onCreateLoader: " + id);

        // Each creation makes a new loader, and mMode decides the fetch in loadInBackground.
        GiftLoader loader = new GiftLoader(getContext());
        loader.setMode(mMode);
        return loader;
    }

    @Override
    public void onLoadFinished(@NonNull Loader<GiftPacket> loader, GiftPacket data) {
        Logger.d(TAG, "onLoadFinished: ");
        // The presenter is rebuilt on every delivery, so a reload replaces the pages. Prices show
        // only in send mode.
        mPresenter = new GiftPagePresenterImpl(data);
        mPresenter.setPointVisible(mMode == MODE_SEND);
        mPresenter.setGiftClickListener(mGiftClickListener);
        mPagerAdapter.setPresenter(mPresenter);
        toggleContentView(false);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<GiftPacket> loader) {
        Logger.d(TAG, "onLoaderReset: " + loader);
    }

    public void setGiftListener(NewGiftDialogFragment.GiftListener listener) {
        mListener = listener;
    }

    @LayoutRes
    public int getContentLayout() {
        return R.layout.fragment_gift;
    }

    GiftClickListener mGiftClickListener = new GiftClickListener() {
        @Override
        public void OnGiftClick(View view, GiftModel item) {
            Logger.d(TAG, "OnGiftClick: " + item.mName);
            if (mListener != null) {
                if (mMode == MODE_REPLY) {
                    // The reply target is mTargetId, which a target row click sets.
                    mListener.onReplyGift(mTargetId, item);
                } else {
                    // Send mode checks the price of one unit against the points from the
                    // arguments. For example, 5 points and a 10-point gift show the no-points
                    // toast and ask for the store.
                    if (mPoints >= item.mPoint) {
                        // This dialog always sends a single unit.
                        mListener.onSendGift(mTargetId, item, 1);
                    } else {
                        UiUtils.showToast(getContext(), getString(R.string.no_more_points));
                        mListener.onStorePoint();
                    }
                }
                // Dismisses after every listener call, the store path included.
                dismiss();
            }
        }
    };
}

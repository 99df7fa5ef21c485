/*
 * Coordinates the gift flow for one host Activity. bindActivity keeps the Activity in a weak
 * reference and registers with Settings, and the update callback then refreshes the cached points.
 * The start methods pack mode, points and targets into a Bundle and show a send or reply dialog,
 * with this controller as its GiftListener. Dialog callbacks come back here and turn into socket
 * Actions sent through the SocketCallback, an auto-send forwarded to GiftFullAutoListener, or the
 * point store dialog. Call bindActivity before the dialog and animation calls, because each of
 * them returns silently while the Activity reference is empty; unbindActivity undoes both
 * registrations.
 */
package com.tordavan.angellive.gift;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.tordavan.angellive.LiveBillingIABDialogFragment;
import com.tordavan.angellive.Settings;
import com.tordavan.angellive.socket.Action;
import com.tordavan.angellive.socket.SocketHandler;
import com.tordavan.angellive.utils.UiUtils;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * 提供統管禮物相關流程的類別
 *
 */

public class GiftController implements NewGiftDialogFragment.GiftListener, Observer {
    private static final String TAG = "GiftController";
    public static final String BUNDLE_TARGET_ID = "bundle_target_id";
    public static final String BUNDLE_TARGET_LIST = "bundle_target_list";
    public static final String BUNDLE_ID_NAME_MAP = "bundle_id_name_map";
    public static final String BUNDLE_MODE = "bundle_mode";
    public static final String BUNDLE_POINTS = "bundle_points";
    public static final String BUNDLE_CATEGORY_ID = "BUNDLE_CATEGORY_ID";

    /**
     * Starts as an empty reference so get() returns null before bindActivity, and the show and
     * play methods return early.
     */
    WeakReference<FragmentActivity> mActivity = new WeakReference<>(null);
    GiftFullAutoListener giftFullAutoListener;
    SocketHandler.SocketCallback mCallback;
    /**
     * Maps a target id to its display name for the reply dialog. bindActivity resets it to an
     * empty map, and setIdNameMap never stores null.
     */
    Map<String, String> mIdNameMap;
    GiftAnimationPlayer mAnimPlayer;
    String mTargetId;
    /**
     * The sender's points as last known here. Settings updates or setPoints set it, each
     * onSendGift lowers it locally, and it is copied into the arguments of every dialog opened.
     */
    int mPoints;

    public GiftController() {
        mAnimPlayer = new GiftAnimationPlayer();
    }

    /**
     * 設定Activity並註冊點數變動的觀察者
     *
     * @param activity 用來顯示對話窗的Activity
     */
    public void bindActivity(FragmentActivity activity) {
        mActivity = new WeakReference<>(activity);
        // Clears names left from an earlier binding, so call setIdNameMap after bindActivity, not
        // before, or its map is lost.
        mIdNameMap = Collections.emptyMap();
        // Registers this as an Observer; update() then runs on each user-data change until
        // unbindActivity.
        Settings.registerUDChangeObserver(this);
    }

    /**
     * 解除綁定Activity與觀察者
     */
    public void unbindActivity() {
        Settings.unregisterUDChangeObserver(this);
        mActivity.clear();
    }

    /**
     * 由Activity或fragment提供與server傳訊的callback
     *
     * @param cb socket傳送的callback
     */
    public void setSocketCallback(SocketHandler.SocketCallback cb) {
        mCallback = cb;
    }

    /**
     * 由使用端提供監聽「自動送禮」的物件
     *
     * @param listener 自動送禮的監聽者
     */
    public void setGiftFullAutoListener(GiftFullAutoListener listener) {
        giftFullAutoListener = listener;
    }

    /**
     * 設定目前為止，送禮端的點數。
     *
     * @param points 點數
     */
    public void setPoints(int points) {
        mPoints = points;
    }

    /**
     * 設定id、name對，用於optional的回禮對話窗
     *
     * @param idNameMap id、name對
     */
    public void setIdNameMap(Map<String, String> idNameMap) {
        // Null becomes an empty map, so startReplyGift and the dialog's name lookup get a map to
        // work with.
        mIdNameMap = (idNameMap == null) ? Collections.<String, String>emptyMap() : idNameMap;
    }

    /**
     * Opens the send dialog for one target with the current points; the dialog reads these keys
     * back from its arguments.
     */
    public void startSendGift(String targetId) {
        Bundle args = new Bundle();
        args.putInt(BUNDLE_MODE, GiftDialogFragment.MODE_SEND);
        args.putInt(BUNDLE_POINTS, mPoints);
        args.putString(BUNDLE_TARGET_ID, targetId);
        showGiftDialog(args);
    }

    public void startSendGift(String targetId, int categoryId) {
        Bundle args = new Bundle();
        args.putInt(BUNDLE_MODE, GiftDialogFragment.MODE_SEND);
        args.putInt(BUNDLE_POINTS, mPoints);
        args.putString(BUNDLE_TARGET_ID, targetId);
        // The same arguments as the one-argument form, plus the category id under
        // BUNDLE_CATEGORY_ID.
        args.putInt(BUNDLE_CATEGORY_ID, categoryId);
        showGiftDialog(args);
    }

    /**
     * In reply mode the dialog first shows the target list and turns each id into a name through
     * BUNDLE_ID_NAME_MAP, using the raw id when the map has no entry.
     */
    public void startReplyGift(ArrayList<String> targetList) {
        Bundle args = new Bundle();
        args.putInt(BUNDLE_MODE, GiftDialogFragment.MODE_REPLY);
        args.putInt(BUNDLE_POINTS, mPoints);
        args.putStringArrayList(BUNDLE_TARGET_LIST, targetList);
        // The empty map from Collections.emptyMap is serializable. A map given to setIdNameMap
        // must also be serializable, or this cast throws ClassCastException.
        args.putSerializable(BUNDLE_ID_NAME_MAP, (Serializable) mIdNameMap);
        showReplyGiftDialog(args);
    }

    /**
     * 顯示回禮的對話窗
     *
     * @param targetId 回禮對象的id
     */
    public void startReplyGift(String targetId) {
        // Wraps the single id so both overloads build the same Bundle; the dialog still shows this
        // one-entry list for the user to pick from.
        ArrayList<String> list = new ArrayList<>(1);
        list.add(targetId);
        startReplyGift(list);
    }

    protected void showGiftDialog(Bundle args) {
        // No dialog is shown when no Activity is bound or the Activity has been collected.
        FragmentActivity activity = mActivity.get();
        if (activity == null) {
            return;
        }

        NewGiftDialogFragment frag = new NewGiftDialogFragment();
        frag.setArguments(args);
        frag.setGiftListener(this);
        UiUtils.showSingleDialogFrag(activity.getSupportFragmentManager(), frag);
    }

    protected void showReplyGiftDialog(Bundle args) {
        FragmentActivity activity = mActivity.get();
        if (activity == null) {
            return;
        }

        // Reply mode uses the GiftReplyDialogFragment subclass of GiftDialogFragment, not
        // NewGiftDialogFragment.
        GiftDialogFragment frag = new GiftReplyDialogFragment();
        frag.setArguments(args);
        frag.setGiftListener(this);
        UiUtils.showSingleDialogFrag(activity.getSupportFragmentManager(), frag);
    }

    /**
     * 播放禮物動畫
     *
     * @param mainAnimView 一般大小的動畫
     * @param zoomAnimView 放大的動畫
     * @param code 動畫代碼
     */
    public void playGiftAnimation(ImageView mainAnimView, ImageView zoomAnimView, String code) {
        FragmentActivity activity = mActivity.get();
        if (activity == null) {
            return;
        }
        // The bound Activity serves as the Context for the animation, so nothing plays without
        // one.
        mAnimPlayer.playAnimationSeq(activity, mainAnimView, zoomAnimView, code);
    }

    /**
     * 設定player的捲動高度。
     * @param dy 你的imageview頂端的Y軸座標
     */
    public void setGiftImageViewSorllHeight(int dy) {
        mAnimPlayer.setScrollHeight(dy);
    }


    @Override
    public void onSendFullAutoGift(String targetId, GiftModel gift, int point, int times) {
        // targetId is dropped; point and times are passed to the listener's amount and duration
        // parameters, in that order.
        if (giftFullAutoListener != null)
            giftFullAutoListener.onGiftFullAuto(gift, point, times);
    }

    @Override
    public void onPreSendGift(String targetId, GiftModel gift, int times) {
        // Without a socket callback nothing is sent and mTargetId stays unchanged.
        if (mCallback == null) {
            return;
        }
        mTargetId = targetId;
        Action preAction = new Action();
        preAction.setAction("GIFT_PRESEND");
        preAction.putData("giftId", gift.mId);
        preAction.putData("userId", targetId);
        preAction.putData("count", times);
        // The request id is the hash of the action name, so every presend request carries the same
        // id.
        preAction.setRequestId("GIFT_PRESEND".hashCode());
        mCallback.onSendSocketAction(preAction);
    }

    @Override
    public void onSendGift(String targetId, GiftModel gift, int times) {
        if (mCallback == null) {
            return;
        }

        mTargetId = targetId;

        // Points are deducted locally before the server answers. For example, mPoint 10 and times
        // 3 lower mPoints by 30. The next Settings update overwrites the value with remainPoints.
        int cost = gift.mPoint * times;
        mPoints -= cost;

        Action action = new Action();
        action.setAction("GIFT");
        action.putData("giftId", gift.mId);
        action.putData("userId", targetId);
        action.putData("count", times);
        action.setRequestId("GIFT".hashCode());
        mCallback.onSendSocketAction(action);
    }

    @Override
    public void onReplyGift(String targetId, GiftModel gift) {
        if (mCallback == null) {
            return;
        }

        mTargetId = targetId;

        // The same GIFT action as onSendGift, but with no count entry and no local point
        // deduction.
        Action action = new Action();
        action.setAction("GIFT");
        action.putData("giftId", gift.mId);
        action.putData("userId", targetId);
        action.setRequestId("GIFT".hashCode());
        mCallback.onSendSocketAction(action);
    }

    @Override
    public void onStorePoint() {
        // No store dialog without a bound Activity.
        if (mActivity.get() == null) {
            return;
        }
        DialogFragment frag = new LiveBillingIABDialogFragment();
        // Not cancelable, so the back key or a tap outside does not close the purchase dialog.
        frag.setCancelable(false);
        UiUtils.showSingleDialogFrag(mActivity.get().getSupportFragmentManager(), frag);
    }

    @Override
    public void update(Observable o, Object arg) {
        // Runs for each user-data change; null user data leaves the points as they are. Only the
        // cached field changes, because an open dialog keeps the points it was created with.
        if (Settings.getUserData() != null) {
            setPoints(Settings.getUserData().remainPoints);
        }
    }

    /**
     * 用來將與server相關動作，抽象化到使用端
     */
    public interface GiftFullAutoListener {
        /**
         * 執行「全自動」送禮時呼叫
         *
         * @param gift 要送出的禮物
         * @param amount 禮物數量
         * @param duration 持續時間
         */
        void onGiftFullAuto(GiftModel gift, int amount, int duration);
    }
}

/*
 * A dialog that shows a client's profile: avatar, name, counts, info text, level and a follow
 * button. Builder is the only place views are filled. Its constructor creates the dialog, inflates
 * the layout into custiomView and binds that layout's views to Builder fields. Most setters only
 * store values on the dialog, and build copies them into the views, sizes the window and returns
 * the dialog. Clicks reach the Builder's annotated methods, which pass them to the dialog's
 * OnClickListener. The one exception is close, which dismisses the dialog directly.
 */
package com.tordavan.angellive.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Priority;
import com.tordavan.angellive.GlideApp;
import com.tordavan.angellive.R;
import com.tordavan.angellive.utils.Utility;

public class ClientInfoDialog extends AppCompatDialog {
    /**
     * The inflated layout is shared by the dialog and its Builder; setTrackString reads the track
     * button from it after build.
     */
    View custiomView;
    private Context context;

    private String id;
    private String avatarUrl;
    private String name;
    private String track;
    private String fans;
    private String like;
    /**
     * Defaults to false, so build shows the not-tracked label unless setIsTrack(true) is called.
     */
    private boolean isTrack = false;
    private boolean isBlock = false;
    private String info;
    private String levelString;
    /**
     * Zero means no level image was given, and build then leaves the layout's own image in place.
     */
    private int levelImg;

    /**
     * When null, every button except close does nothing.
     */
    private OnClickListener onClickListener;

    public ClientInfoDialog(Context context) {
        super(context);
        this.context = context;
    }

    public interface OnClickListener {
        void onReportClick();

        void onTrackClick();

        void onTagClick();

        void onHomeClick();

        void onKickClick();
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * Usable after build to refresh the button label; it looks the view up by id each time and
     * leaves the isTrack field unchanged.
     */
    public void setTrackString(boolean isTrack) {

        if (isTrack) {
            ((TextView) custiomView.findViewById(R.id.track)).setText("取消追蹤");
        } else {
            ((TextView) custiomView.findViewById(R.id.track)).setText("追蹤");
        }
    }

    public static class Builder {
        @BindView(R.id.avatar)
        CircleImageView avatar;
        @BindView(R.id.name)
        TextView name;
        @BindView(R.id.track_num)
        TextView trackNum;
        @BindView(R.id.fans_num)
        TextView fansNum;
        @BindView(R.id.like_num)
        TextView likeNum;
        @BindView(R.id.info)
        TextView info;
        @BindView(R.id.kick)
        Button kick;
        @BindView(R.id.kick_divider)
        View kickDivider;
        @BindView(R.id.track)
        Button track;
        @BindView(R.id.img_level)
        ImageView levelImg;
        @BindView(R.id.tx_level)
        TextView levelText;

        @OnClick(R.id.report)
        void onReportClick() {
            // Each forwarding handler checks for the listener first, because setting one is
            // optional.
            if (customDialog.onClickListener != null) {
                customDialog.onClickListener.onReportClick();
            }
        }

        @OnClick(R.id.close)
        void onCloseClick() {
            // Close dismisses the dialog directly and never reaches the listener.
            customDialog.dismiss();
        }

        @OnClick(R.id.track)
        void onTrackClick() {
            if (customDialog.onClickListener != null) {
                customDialog.onClickListener.onTrackClick();
            }
        }

        @OnClick(R.id.tag)
        void onTagClick() {
            if (customDialog.onClickListener != null) {
                customDialog.onClickListener.onTagClick();
            }
        }

        @OnClick(R.id.home)
        void onHomeClick() {
            if (customDialog.onClickListener != null) {
                customDialog.onClickListener.onHomeClick();
            }
        }

        @OnClick(R.id.kick)
        void onKickClick() {
            if (customDialog.onClickListener != null) {
                customDialog.onClickListener.onKickClick();
            }
        }

        ClientInfoDialog customDialog;

        public Builder(Context context) {
            this.customDialog = new ClientInfoDialog(context);
            // The layout is inflated with no parent, so it gets its size from the dialog window.
            customDialog.custiomView = LayoutInflater.from(context).inflate(R.layout.view_client_info_dialog, null);
            // Binding fills the view fields, which setKickVisible and build rely on; the
            // constructor always finishes it before any setter runs.
            ButterKnife.bind(this, customDialog.custiomView);
        }

        public Builder setId(String id) {
            customDialog.id = id;
            return this;
        }

        public Builder setName(String name) {
            customDialog.name = name;
            return this;
        }

        public Builder setAvatar(String avatar) {
            customDialog.avatarUrl = avatar;
            return this;
        }

        public Builder setTrack(int track) {
            // Counts are kept as formatted strings; build shows one only if the formatted result
            // is non-empty.
            customDialog.track = Utility.formatPoint(track);
            return this;
        }

        public Builder setFans(int fans) {
            customDialog.fans = Utility.formatPoint(fans);
            return this;
        }

        public Builder setLike(int like) {
            customDialog.like = Utility.formatPoint(like);
            return this;
        }

        public Builder setInfo(String info) {
            customDialog.info = info;
            return this;
        }

        public Builder setIsTrack(boolean isTrack) {
            customDialog.isTrack = isTrack;
            return this;
        }

        public Builder setKickVisible(boolean visible) {
            // Unlike the other setters, this changes views at once, and the divider is hidden or
            // shown together with the kick button.
            kick.setVisibility(visible ? View.VISIBLE : View.GONE);
            kickDivider.setVisibility(visible ? View.VISIBLE : View.GONE);
            return this;
        }

        public Builder setOnClickListener(OnClickListener onClickListener) {
            customDialog.setOnClickListener(onClickListener);
            return this;
        }

        public Builder setLevelString(String levelString) {
            customDialog.levelString = levelString;
            return this;
        }

        public Builder setLevelImage(int levelImage) {
            customDialog.levelImg = levelImage;
            return this;
        }

        public ClientInfoDialog build() {
            // Any stored value that is null or empty leaves that view's layout default in place,
            // so setters may be skipped.
            customDialog.setContentView(customDialog.custiomView);
            if (customDialog.avatarUrl != null && !TextUtils.isEmpty(customDialog.avatarUrl)) {
                // The same default photo serves as both the loading placeholder and the error
                // image, and HIGH priority moves this load ahead of lower-priority Glide requests.
                GlideApp.with(customDialog.context)
                        .load(customDialog.avatarUrl)
                        .placeholder(R.drawable.live_personal_photo_100)
                        .error(R.drawable.live_personal_photo_100)
                        .priority(Priority.HIGH)
                        .into(avatar);
            } else {
                // With no URL, the default photo is set at once and no load is made.
                avatar.setImageResource(R.drawable.live_personal_photo_100);
            }
            if (customDialog.name != null && !TextUtils.isEmpty(customDialog.name)) {
                name.setText(customDialog.name);
            }
            if (customDialog.track != null && !TextUtils.isEmpty(customDialog.track)) {
                trackNum.setText(customDialog.track);
            }
            if (customDialog.fans != null && !TextUtils.isEmpty(customDialog.fans)) {
                fansNum.setText(customDialog.fans);
            }
            if (customDialog.like != null && !TextUtils.isEmpty(customDialog.like)) {
                likeNum.setText(customDialog.like);
            }
            // The info text can never be edited by key input or take focus; with no info, it is
            // also disabled.
            if (customDialog.info != null && !TextUtils.isEmpty(customDialog.info)) {
                info.setText(customDialog.info);
                info.setKeyListener(null);
                info.setFocusable(false);
            } else {
                info.setKeyListener(null);
                info.setFocusable(false);
                info.setEnabled(false);
            }

            if (customDialog.levelString != null && !TextUtils.isEmpty(customDialog.levelString)) {
                levelText.setText(customDialog.levelString);
            }

            if (customDialog.levelImg != 0) {
                levelImg.setImageResource(customDialog.levelImg);
            }

            if (customDialog.isTrack) {
                track.setText("取消追蹤");
            } else {
                track.setText("追蹤");
            }

            DisplayMetrics dm = customDialog.context.getResources().getDisplayMetrics();
            int screenWidth = dm.widthPixels;
            int screenHeight = dm.heightPixels;
            customDialog.setContentView(customDialog.custiomView);

            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            // Copying the window's current attributes first keeps every setting except the width
            // that is changed here.
            lp.copyFrom(customDialog.getWindow().getAttributes());
            // The width is 80% of the screen width in pixels; for example, a 1080-pixel screen
            // gives (int)(1080 * 0.8) = 864.
            lp.width = (int) (screenWidth * 0.8f);
            customDialog.getWindow().setAttributes(lp);
            // A ColorDrawable with color 0 is fully transparent, so only the layout's own drawing
            // shows around its content.
            customDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

            return customDialog;
        }

    }
}

/*
 * Connects a LiveFragment to the views of its inflated layout. The constructor looks up each view
 * by resource id, stores it in the matching field of the fragment, and attaches debounced click
 * handlers that forward taps on two views to the fragment's methods. The three numbered danmaku
 * slots are gathered into parallel arrays, so index i of every danmaku array refers to the same
 * slot. unbind reverses all of this and must be called once, after the constructor: it clears the
 * fragment's fields, the click listeners and this object's own reference to the fragment.
 */
package com.tordavan.angellive;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tordavan.angellive.ui.CircleImageView;
import com.synnapps.carouselview.CirclePageIndicator;

public class LiveFragment_ViewBinding implements Unbinder {
  /**
   * Set in the constructor and nulled by unbind; a null value is how unbind detects that it has
   * already run.
   */
  private LiveFragment target;

  /**
   * liveMsgBtn and picBtn keep the two clickable views so that unbind can detach their listeners.
   */
  private View liveMsgBtn;

  private View picBtn;

  /**
   * Runs on the main thread, with source being the root view of the fragment's layout. If a
   * required id is missing from that layout, or the view there is of the wrong class, the lookup
   * throws. The quoted description, such as field 'announcement', names the member in that error
   * message.
   */
  @UiThread
  public LiveFragment_ViewBinding(final LiveFragment target, View source) {
    this.target = target;

    // Reused for both clickable views; each is also saved in its own field because unbind must
    // detach its listener later.
    View view;
    target.mGiftUserListView = Utils.findRequiredViewAsType(source, R.id.h_list_view, "field 'mGiftUserListView'", RecyclerView.class);
    target.announcementBackground = Utils.findRequiredViewAsType(source, R.id.announcement_bg, "field 'announcementBackground'", ImageView.class);
    target.announcementIcon = Utils.findRequiredViewAsType(source, R.id.icon_announcement, "field 'announcementIcon'", ImageView.class);
    target.announcement = Utils.findRequiredViewAsType(source, R.id.announcement, "field 'announcement'", TextView.class);
    target.adViewPager = Utils.findRequiredViewAsType(source, R.id.ad_view_pager, "field 'adViewPager'", ViewPager.class);
    target.indicator = Utils.findRequiredViewAsType(source, R.id.indicator, "field 'indicator'", CirclePageIndicator.class);
    target.viewNPC = Utils.findRequiredViewAsType(source, R.id.npc_view, "field 'viewNPC'", LinearLayout.class);
    target.txNPC_round = Utils.findRequiredViewAsType(source, R.id.tx_npc_round, "field 'txNPC_round'", TextView.class);
    target.imgNPC = Utils.findRequiredViewAsType(source, R.id.npc_img, "field 'imgNPC'", ImageView.class);
    target.txNPC_name = Utils.findRequiredViewAsType(source, R.id.tx_npc_name, "field 'txNPC_name'", TextView.class);
    target.pgNPC_point = Utils.findRequiredViewAsType(source, R.id.pg_npc_point, "field 'pgNPC_point'", ProgressBar.class);
    target.txNPC_point = Utils.findRequiredViewAsType(source, R.id.tx_npc_point, "field 'txNPC_point'", TextView.class);
    target.rankAnnouncement = Utils.findRequiredViewAsType(source, R.id.rank_announcement, "field 'rankAnnouncement'", TextView.class);
    target.rankAnnouncementBg = Utils.findRequiredViewAsType(source, R.id.rank_announcement_bg, "field 'rankAnnouncementBg'", ImageView.class);
    target.giftNumberBtn = Utils.findRequiredViewAsType(source, R.id.gift_number_btn, "field 'giftNumberBtn'", ImageView.class);
    target.giftNumberText = Utils.findRequiredViewAsType(source, R.id.gift_number_text, "field 'giftNumberText'", TextView.class);
    // comingRoomLayout, giftInfoLayout, giftInfoLayout2 and picLayout are bound as plain View, so
    // any view class at those ids is accepted.
    target.comingRoomLayout = Utils.findRequiredView(source, R.id.coming_room, "field 'comingRoomLayout'");
    target.comingRoomAvatar = Utils.findRequiredViewAsType(source, R.id.coming_room_avatar, "field 'comingRoomAvatar'", ImageView.class);
    target.comingRoomTitle = Utils.findRequiredViewAsType(source, R.id.coming_room_title, "field 'comingRoomTitle'", TextView.class);
    target.comingRoomName = Utils.findRequiredViewAsType(source, R.id.coming_room_name, "field 'comingRoomName'", TextView.class);
    target.comingRoomBg = Utils.findRequiredViewAsType(source, R.id.coming_room_bg, "field 'comingRoomBg'", ImageView.class);
    target.giftInfoUserName = Utils.findRequiredViewAsType(source, R.id.gift_info_user_name, "field 'giftInfoUserName'", TextView.class);
    target.giftInfoGiftName = Utils.findRequiredViewAsType(source, R.id.gift_info_gift_name, "field 'giftInfoGiftName'", TextView.class);
    target.giftInfoAutoNum = Utils.findRequiredViewAsType(source, R.id.gift_info_auto_num, "field 'giftInfoAutoNum'", TextView.class);
    target.giftInfoLayout = Utils.findRequiredView(source, R.id.gift_info_layout, "field 'giftInfoLayout'");
    target.giftInfoAvatar = Utils.findRequiredViewAsType(source, R.id.gift_info_avatar, "field 'giftInfoAvatar'", ImageView.class);
    target.giftInfoPic = Utils.findRequiredViewAsType(source, R.id.gift_info_pic, "field 'giftInfoPic'", ImageView.class);
    target.giftInfoAutoBg = Utils.findRequiredViewAsType(source, R.id.gift_info_bg, "field 'giftInfoAutoBg'", ImageView.class);
    // The second set of gift info views mirrors the first, using the ids that end in 2.
    target.giftInfoUserName2 = Utils.findRequiredViewAsType(source, R.id.gift_info_user_name2, "field 'giftInfoUserName2'", TextView.class);
    target.giftInfoGiftName2 = Utils.findRequiredViewAsType(source, R.id.gift_info_gift_name2, "field 'giftInfoGiftName2'", TextView.class);
    target.giftInfoAutoNum2 = Utils.findRequiredViewAsType(source, R.id.gift_info_auto_num2, "field 'giftInfoAutoNum2'", TextView.class);
    target.giftInfoLayout2 = Utils.findRequiredView(source, R.id.gift_info_layout2, "field 'giftInfoLayout2'");
    target.giftInfoAvatar2 = Utils.findRequiredViewAsType(source, R.id.gift_info_avatar2, "field 'giftInfoAvatar2'", ImageView.class);
    target.giftInfoPic2 = Utils.findRequiredViewAsType(source, R.id.gift_info_pic2, "field 'giftInfoPic2'", ImageView.class);
    target.giftInfoAutoBg2 = Utils.findRequiredViewAsType(source, R.id.gift_info_bg2, "field 'giftInfoAutoBg2'", ImageView.class);
    target.panelView = Utils.findRequiredViewAsType(source, R.id.panel_view, "field 'panelView'", FrameLayout.class);
    // normalChat is the only optional binding. When the layout has no normal_chat view, the field
    // is set to null instead of throwing, so the fragment must check it before use.
    target.normalChat = Utils.findOptionalViewAsType(source, R.id.normal_chat, "field 'normalChat'", ImageButton.class);
    target.picLayout = Utils.findRequiredView(source, R.id.pic_layout, "field 'picLayout'");
    // The description names the handler method rather than a field, so a missing live_msg_btn
    // reports which click handler could not be wired.
    view = Utils.findRequiredView(source, R.id.live_msg_btn, "method 'onLiveMsgBtnClick'");
    liveMsgBtn = view;
    // The debouncing listener ignores a click that arrives while an earlier one is still being
    // handled, so a fast double tap calls onLiveMsgBtnClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLiveMsgBtnClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.pic, "method 'onPicClick'");
    picBtn = view;
    // Same debounced forwarding, from the pic view to onPicClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPicClick();
      }
    });
    // Every slot is a required lookup, so none of the three can be null and arrayFilteringNull
    // always yields three elements in slot order: index 0 is danmaku_1 and index 2 is danmaku_3.
    target.danmakuView = Utils.arrayFilteringNull(
        Utils.findRequiredViewAsType(source, R.id.danmaku_1, "field 'danmakuView'", ConstraintLayout.class), 
        Utils.findRequiredViewAsType(source, R.id.danmaku_2, "field 'danmakuView'", ConstraintLayout.class), 
        Utils.findRequiredViewAsType(source, R.id.danmaku_3, "field 'danmakuView'", ConstraintLayout.class));
    // Avatars are cast to the circular image view class, so a plain ImageView at these ids fails
    // the type check and throws.
    target.danmakuAvatar = Utils.arrayFilteringNull(
        Utils.findRequiredViewAsType(source, R.id.danmaku_1_avatar, "field 'danmakuAvatar'", CircleImageView.class), 
        Utils.findRequiredViewAsType(source, R.id.danmaku_2_avatar, "field 'danmakuAvatar'", CircleImageView.class), 
        Utils.findRequiredViewAsType(source, R.id.danmaku_3_avatar, "field 'danmakuAvatar'", CircleImageView.class));
    target.danmakuAvatarFrame = Utils.arrayFilteringNull(
        Utils.findRequiredViewAsType(source, R.id.danmaku_1_avatar_frame, "field 'danmakuAvatarFrame'", ImageView.class), 
        Utils.findRequiredViewAsType(source, R.id.danmaku_2_avatar_frame, "field 'danmakuAvatarFrame'", ImageView.class), 
        Utils.findRequiredViewAsType(source, R.id.danmaku_3_avatar_frame, "field 'danmakuAvatarFrame'", ImageView.class));
    target.danmakuMedal = Utils.arrayFilteringNull(
        Utils.findRequiredViewAsType(source, R.id.danmaku_1_medal, "field 'danmakuMedal'", LinearLayout.class), 
        Utils.findRequiredViewAsType(source, R.id.danmaku_2_medal, "field 'danmakuMedal'", LinearLayout.class), 
        Utils.findRequiredViewAsType(source, R.id.danmaku_3_medal, "field 'danmakuMedal'", LinearLayout.class));
    target.danmakuName = Utils.arrayFilteringNull(
        Utils.findRequiredViewAsType(source, R.id.danmaku_1_name, "field 'danmakuName'", TextView.class), 
        Utils.findRequiredViewAsType(source, R.id.danmaku_2_name, "field 'danmakuName'", TextView.class), 
        Utils.findRequiredViewAsType(source, R.id.danmaku_3_name, "field 'danmakuName'", TextView.class));
    target.danmakuContent = Utils.arrayFilteringNull(
        Utils.findRequiredViewAsType(source, R.id.danmaku_1_content, "field 'danmakuContent'", TextView.class), 
        Utils.findRequiredViewAsType(source, R.id.danmaku_2_content, "field 'danmakuContent'", TextView.class), 
        Utils.findRequiredViewAsType(source, R.id.danmaku_3_content, "field 'danmakuContent'", TextView.class));
    // Uses the same index order as the other danmaku arrays, so danmakuAni[1] belongs with
    // danmakuView[1].
    target.danmakuAni = Utils.arrayFilteringNull(
        Utils.findRequiredViewAsType(source, R.id.danmaku_1_ani, "field 'danmakuAni'", ImageView.class), 
        Utils.findRequiredViewAsType(source, R.id.danmaku_2_ani, "field 'danmakuAni'", ImageView.class), 
        Utils.findRequiredViewAsType(source, R.id.danmaku_3_ani, "field 'danmakuAni'", ImageView.class));
  }

  /**
   * Marked CallSuper so that a subclass overriding unbind still runs this cleanup. A second call
   * throws IllegalStateException because target is already null.
   */
  @Override
  @CallSuper
  public void unbind() {
    LiveFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulled before the fields are cleared, so this binding no longer holds the fragment.
    this.target = null;

    // Setting each fragment field to null releases its hold on the view hierarchy while the
    // fragment object itself lives on.
    target.mGiftUserListView = null;
    target.announcementBackground = null;
    target.announcementIcon = null;
    target.announcement = null;
    target.adViewPager = null;
    target.indicator = null;
    target.viewNPC = null;
    target.txNPC_round = null;
    target.imgNPC = null;
    target.txNPC_name = null;
    target.pgNPC_point = null;
    target.txNPC_point = null;
    target.rankAnnouncement = null;
    target.rankAnnouncementBg = null;
    target.giftNumberBtn = null;
    target.giftNumberText = null;
    target.comingRoomLayout = null;
    target.comingRoomAvatar = null;
    target.comingRoomTitle = null;
    target.comingRoomName = null;
    target.comingRoomBg = null;
    target.giftInfoUserName = null;
    target.giftInfoGiftName = null;
    target.giftInfoAutoNum = null;
    target.giftInfoLayout = null;
    target.giftInfoAvatar = null;
    target.giftInfoPic = null;
    target.giftInfoAutoBg = null;
    target.giftInfoUserName2 = null;
    target.giftInfoGiftName2 = null;
    target.giftInfoAutoNum2 = null;
    target.giftInfoLayout2 = null;
    target.giftInfoAvatar2 = null;
    target.giftInfoPic2 = null;
    target.giftInfoAutoBg2 = null;
    target.panelView = null;
    target.normalChat = null;
    target.picLayout = null;
    target.danmakuView = null;
    target.danmakuAvatar = null;
    target.danmakuAvatarFrame = null;
    target.danmakuMedal = null;
    target.danmakuName = null;
    target.danmakuContent = null;
    target.danmakuAni = null;

    // Each anonymous listener captured the fragment. If the listener stayed on a retained view,
    // that view would keep the fragment reachable, and a later tap would still call into it.
    liveMsgBtn.setOnClickListener(null);
    liveMsgBtn = null;
    picBtn.setOnClickListener(null);
    picBtn = null;
  }
}

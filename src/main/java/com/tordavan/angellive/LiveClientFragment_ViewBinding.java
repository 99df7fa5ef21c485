/*
 * Binds LiveClientFragment's view fields and click handlers from a root view, on top of what the
 * parent binding class binds. The constructor finds each required view by id and casts it to the
 * expected widget type. It stores the view in the fragment's field and attaches a debouncing click
 * listener that forwards to the fragment's handler. Each clickable view is also kept in a private
 * field. unbind reverses this: it clears the fragment's fields, detaches the listeners, and then
 * runs the parent's unbind.
 */
package com.tordavan.angellive;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class LiveClientFragment_ViewBinding extends LiveFragment_ViewBinding {
  /**
   * Nulled by unbind, so a second unbind hits the guard and throws.
   */
  private LiveClientFragment target;

  /**
   * These references exist only so unbind can remove the listeners again.
   */
  private View viewHostAvatar;
  private View viewChat1;
  private View viewChat2;
  private View viewTrack;
  private View viewGiftFullAutoBg;
  private View viewNormalChat;

  @UiThread
  public LiveClientFragment_ViewBinding(final LiveClientFragment target, View source) {
    // The parent binds its own fields before this class adds the ones below.
    super(target, source);
    this.target = target;

    View view;
    // A missing id makes the lookup throw, with this description naming the field and method in
    // the message.
    view = Utils.findRequiredView(source, R.id.host_avatar_img, "field 'hostAvatar' and method 'onHostAvatarClick'");
    target.hostAvatar = Utils.castView(view, R.id.host_avatar_img, "field 'hostAvatar'", ImageView.class);
    viewHostAvatar = view;
    // The debouncing listener drops repeat clicks that arrive before the last one has been
    // handled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onHostAvatarClick();
      }
    });
    target.hostName = Utils.findRequiredViewAsType(source, R.id.host_id_text, "field 'hostName'", TextView.class);
    target.avatarInfoBg = Utils.findRequiredViewAsType(source, R.id.background, "field 'avatarInfoBg'", ImageView.class);
    // Both chat buttons and normal_chat call the same onChatClick with the clicked view, so the
    // handler tells them apart by that view.
    view = Utils.findRequiredView(source, R.id.danmaku_chat_1, "field 'barrageChat1' and method 'onChatClick'");
    target.barrageChat1 = Utils.castView(view, R.id.danmaku_chat_1, "field 'barrageChat1'", ImageButton.class);
    viewChat1 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onChatClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.danmaku_chat_2, "field 'barrageChat2' and method 'onChatClick'");
    target.barrageChat2 = Utils.castView(view, R.id.danmaku_chat_2, "field 'barrageChat2'", ImageButton.class);
    viewChat2 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onChatClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.track_btn, "field 'track' and method 'onTrackClick'");
    target.track = Utils.castView(view, R.id.track_btn, "field 'track'", ImageView.class);
    viewTrack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onTrackClick();
      }
    });
    // Kept as a plain View with no cast, so any widget type at this id binds.
    target.trackLayout = Utils.findRequiredView(source, R.id.track_layout, "field 'trackLayout'");
    target.giftFlow = Utils.findRequiredViewAsType(source, R.id.gift_flow, "field 'giftFlow'", ImageView.class);
    target.giftFullAutoView = Utils.findRequiredView(source, R.id.gift_full_auto_layout, "field 'giftFullAutoView'");
    view = Utils.findRequiredView(source, R.id.gift_full_auto_bg, "field 'giftFullAutoBg' and method 'onGiftFullAutoClick'");
    target.giftFullAutoBg = Utils.castView(view, R.id.gift_full_auto_bg, "field 'giftFullAutoBg'", ImageView.class);
    viewGiftFullAutoBg = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onGiftFullAutoClick();
      }
    });
    target.giftFullAutoCover = Utils.findRequiredViewAsType(source, R.id.gift_full_auto_cover, "field 'giftFullAutoCover'", ImageView.class);
    target.giftFullAutoNum = Utils.findRequiredViewAsType(source, R.id.gift_full_auto_num, "field 'giftFullAutoNum'", TextView.class);
    // normal_chat is looked up only for its listener; no fragment field holds it.
    view = Utils.findRequiredView(source, R.id.normal_chat, "method 'onChatClick'");
    viewNormalChat = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onChatClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    LiveClientFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.hostAvatar = null;
    target.hostName = null;
    target.avatarInfoBg = null;
    target.barrageChat1 = null;
    target.barrageChat2 = null;
    target.track = null;
    target.trackLayout = null;
    target.giftFlow = null;
    target.giftFullAutoView = null;
    target.giftFullAutoBg = null;
    target.giftFullAutoCover = null;
    target.giftFullAutoNum = null;

    viewHostAvatar.setOnClickListener(null);
    viewHostAvatar = null;
    viewChat1.setOnClickListener(null);
    viewChat1 = null;
    viewChat2.setOnClickListener(null);
    viewChat2 = null;
    viewTrack.setOnClickListener(null);
    viewTrack = null;
    viewGiftFullAutoBg.setOnClickListener(null);
    viewGiftFullAutoBg = null;
    viewNormalChat.setOnClickListener(null);
    viewNormalChat = null;

    // The parent's fields are released after this class's own.
    super.unbind();
  }
}

/*
 * Runs the screen for watching one live room. It turns socket events into chat rows, a member
 * list, gift and entrance animations, three barrage lanes, queued marquee announcements and an NPC
 * progress panel. Socket callbacks arrive through SocketHandler, and onRxEvent serializes each
 * event's data map to JSON, keeps it in object, then switches on the event name to update
 * mRoomInfo, the message adapter and the member list. The lifecycle order matters: onAttach
 * creates the gift and game controllers, and onCreate reads the nonce, token and host and builds
 * the message adapter and socket manager. onCreateView binds views and starts the banner rotation,
 * and onActivityCreated subscribes the announcement, rank and entrance streams and fetches chat
 * costs and banners. After the socket connects it authorizes, and the AUTH event starts a
 * ten-second ping task that also refreshes the NPC panel, while subclasses supply the layout and
 * the close hook.
 */
package com.tordavan.angellive;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.tordavan.angellive.adapter.AdPagerAdapter;
import com.tordavan.angellive.adapter.ChatMemberAdapter;
import com.tordavan.angellive.gift.GiftController;
import com.tordavan.angellive.gift.GiftLoader;
import com.tordavan.angellive.gift.GiftSummary;
import com.tordavan.angellive.gift.GiftSummaryItem;
import com.tordavan.angellive.gift.GiftSummaryLoader;
import com.tordavan.angellive.http.Response;
import com.tordavan.angellive.model.AnnouncementData;
import com.tordavan.angellive.model.AvatarsData;
import com.tordavan.angellive.model.BannerData;
import com.tordavan.angellive.model.BannerResponse;
import com.tordavan.angellive.model.BarrageData;
import com.tordavan.angellive.model.ChatData;
import com.tordavan.angellive.model.ChatMemberModel;
import com.tordavan.angellive.model.LiveMaster;
import com.tordavan.angellive.model.LiveMasterForHostIntro;
import com.tordavan.angellive.model.LiveMasters;
import com.tordavan.angellive.model.RoomInfo;
import com.tordavan.angellive.model.RoomJoinData;
import com.tordavan.angellive.socket.Action;
import com.tordavan.angellive.socket.Event;
import com.tordavan.angellive.socket.SocketHandler;
import com.tordavan.angellive.socket.SocketManager;
import com.tordavan.angellive.tracker.GenericTracker;
import com.tordavan.angellive.ui.CenteredImageSpan;
import com.tordavan.angellive.ui.CircleImageView;
import com.tordavan.angellive.ui.ClientInfoDialog;
import com.tordavan.angellive.ui.LiveGiftAvatarAdapter;
import com.tordavan.angellive.ui.RankDialog;
import com.tordavan.angellive.utils.PlayApngHelper;
import com.tordavan.angellive.utils.UiUtils;
import com.tordavan.angellive.utils.Utility;
import com.tordavan.angellive.utils.Utils;
import com.github.sahasbhop.apngview.ApngDrawable;
import com.github.sahasbhop.apngview.ApngImageLoader;
import com.github.sahasbhop.apngview.assist.ApngListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.internal.LinkedTreeMap;
import com.squareup.picasso.Picasso;
import com.synnapps.carouselview.CirclePageIndicator;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes the socket listener and callback roles itself, so the SocketHandler built in onCreate and
 * the gift and game controllers set up in onAttach all call back into this fragment; it is also
 * the loader callback for the gift summary.
 */
public abstract class LiveFragment extends Fragment implements View.OnClickListener,
        SocketHandler.SocketListener, SocketHandler.SocketCallback, LoaderManager.LoaderCallbacks<GiftSummary> {

    private static final String TAG = "LiveFragment";

    /**
     * Read from the arguments in onCreate and passed to startAuthorize once the socket reports it
     * is connected; both stay null when the fragment has no arguments.
     */
    String mNonce, mToken;
    /**
     * Built in onCreate around a SocketHandler that wraps this fragment, so connection changes and
     * events come back through the onSocket methods and onRxEvent; onDestroy closes it on a fresh
     * thread, so the close does not run on the main thread.
     */
    SocketManager mSocket;
    /**
     * Starts as an empty RoomInfo and is replaced wholesale by the ROOM_IN event. After that,
     * ROOM_JOIN, ROOM_LEAVE and GIFT events edit it in place. The gift loader parameters and the
     * online count are read from it.
     */
    RoomInfo mRoomInfo;
    /**
     * Receives the sorted gift summary from onLoadFinished, and per-user photo frames from
     * ROOM_IN, ROOM_JOIN and GIFT events.
     */
    LiveGiftAvatarAdapter mGiftAvatarAdapter;
    /**
     * Created in onAttach and bound to the activity; it gets the viewer's point balance from AUTH
     * and gift responses, the id-to-name map from ROOM_JOIN, and plays gift animations into
     * imageView and apngView.
     */
    GiftController mGiftController;

    Map<String, String> mIdNameMap;
    /**
     * Cache of fetched user profiles by id, filled by updateUserInfoMap; shareLiveInvite reads the
     * room owner from it and the barrage lanes read sender pictures from it.
     */
    Map<String, LiveMaster> mIdUserInfoMap;
    /**
     * Level badge bitmaps keyed as "<icon>_<levelNum>", so each icon and level pair is drawn only
     * once for all chat rows.
     */
    Map<String, Bitmap> levelBitmap;
    /**
     * Chat list adapter; rows enter through filterMessage and onMessage and are rendered by the
     * anonymous getView built in onCreate.
     */
    ArrayAdapter<Event> mMsgAdapter;
    /**
     * Created and bound in onAttach, unbound in onDetach; onRxEvent forwards every socket event to
     * it.
     */
    MoraGameController mMoraController;

    // View references.
    ProgressDialog mWaitingDialog;

    LinearLayout mFullNav;
    EditText mMsgEdit;
    Button mSendBtn;
    ConstraintLayout mGiftNumFrame;
    /**
     * mGiftNumText switches between the points text and the ranking label on the two-second tick
     * started in setupBaseView.
     */
    TextView mViewOnlineText, mGiftNumText;
    View mInputNav;
    ListView mMsgListView;
    LinearLayout mMsgNav;
    /**
     * Targets for gift animations; apngView also carries the entrance debut animation.
     */
    ImageView imageView, apngView;
    /**
     * Last points text and ranking shown in the gift-number box; the points text already carries
     * the 9,999,999+ cap.
     */
    String currentLivePoint;
    int currentLiveRanking;
    /**
     * Created in setView before the pager is given it; setAdViewVisibility fills it with banner
     * data.
     */
    AdPagerAdapter adPagerAdapter;
    /**
     * Banner events from getRoomAdBanner; while null, the ad views stay hidden.
     */
    private List<BannerData> bannerData;
    /**
     * True while a finger is down on a banner; the three-second rotation skips its tick while it
     * is set.
     */
    private boolean isAdOnTouch = false;
    /**
     * Both intervals touch views, so onDestroyView disposes them.
     */
    private Disposable adIntervalDisposable, pointsIntervalDisposable;
    /**
     * Barrage kinds and their point costs from getChatCost. While it is null, every chat goes out
     * as plain chat and no barrage gets the intro animation.
     */
    ChatData chatData;
    /**
     * Compared with the ids of the first two barrage kinds in sendChatMessage; at -1 a message
     * goes out as plain chat unless a barrage kind has that id.
     */
    int selectChatId = -1;

    /**
     * JSON copy of the most recent socket event's data map, replaced in onRxEvent for each event.
     * The ping task and the NPC code read npc fields from it, so they see only what the latest
     * event carried.
     */
    JSONObject object;
    /**
     * Level-up animation URL, taken from the matching level entry of the last NPC asset list that
     * finished loading; it is played when a gift moves the NPC to a new level, and stays null
     * before any list has loaded.
     */
    String npc_Level_Up;
    /**
     * Epoch milliseconds from the ROOM_IN npc object; the panel is visible only while startTime <=
     * now < endTime.
     */
    Long npc_StartTime, npc_EndTime, currentTime;
    /**
     * Viewer's remaining points, set from AUTH and from gift RESPONSE events; sendChatMessage
     * checks barrage costs against it without deducting anything itself.
     */
    int memberPoint;
    /**
     * NPC state copied from the npc object of ROOM_IN, GIFT and ping refreshes; the fields are
     * boxed, so they stay null until the first npc object arrives.
     */
    Integer npc_Round, npc_Level, npc_subLevel, npc_currentPoints, npc_thresholdPoints, npc_giftCate;
    /**
     * Animation type codes matched against each asset's "type" in getNPC_Assets. Type 1 is shown
     * at rest and after each five-second timer, 2 follows NPC_ANGRY, 3 follows a gift within the
     * same sub-level, and 4 a sub-level change. npc_giftList holds the raw
     * availableGiftCategoryIds array text.
     */
    String npc_SateType_1 = "1", npc_SateType_2 = "2", npc_SateType_3 = "3", npc_SateType_4 = "4", npc_giftList;
    /**
     * Five-second timer that switches the NPC back to type 1 after an angry or gift animation;
     * onDestroy cancels the last one assigned.
     */
    CountDownTimer timer;
    /**
     * Stopped and cleared in onDestroy; getNPC_Assets creates it whenever it is null.
     */
    private RequestQueue npcRequestQueue;
    /**
     * Picasso keeps only a weak reference to a Target, so this field holds the share target until
     * its bitmap arrives.
     */
    private com.squareup.picasso.Target mShareTarget;

    /**
     * Nullable because a layout may lack this button; setInputMode clicks it only when it is
     * present.
     */
    @Nullable
    @BindView(R.id.normal_chat)
    ImageButton normalChat;
    /**
     * NPC panel. Tapping it sends a gift of the NPC's first allowed category, and its visibility
     * follows the npc time window.
     */
    @BindView(R.id.npc_view)
    LinearLayout viewNPC;
    /**
     * Tapping it opens ChatMemberFragment; it is hidden in full mode.
     */
    @BindView(R.id.pic_layout)
    View picLayout;
    /**
     * Progress is current points over the threshold, as a percentage.
     */
    @BindView(R.id.pg_npc_point)
    ProgressBar pgNPC_point;
    @BindView(R.id.tx_npc_point)
    TextView txNPC_point;
    @BindView(R.id.tx_npc_round)
    TextView txNPC_round;
    @BindView(R.id.npc_img)
    ImageView imgNPC;
    @BindView(R.id.tx_npc_name)
    TextView txNPC_name;

    /**
     * Three barrage lanes; index 0 to 2 in each of these arrays and in isDanmakuStarting refers to
     * the same lane.
     */
    @BindViews({R.id.danmaku_1_avatar,R.id.danmaku_2_avatar,R.id.danmaku_3_avatar})
    CircleImageView[] danmakuAvatar;
    @BindViews({R.id.danmaku_1_avatar_frame,R.id.danmaku_2_avatar_frame,R.id.danmaku_3_avatar_frame})
    ImageView[] danmakuAvatarFrame;
    @BindViews({R.id.danmaku_1_ani,R.id.danmaku_2_ani,R.id.danmaku_3_ani})
    ImageView[] danmakuAni;
    @BindViews({R.id.danmaku_1_name,R.id.danmaku_2_name,R.id.danmaku_3_name})
    TextView[] danmakuName;
    @BindViews({R.id.danmaku_1_content,R.id.danmaku_2_content,R.id.danmaku_3_content})
    TextView[] danmakuContent;
    @BindViews({R.id.danmaku_1_medal,R.id.danmaku_2_medal,R.id.danmaku_3_medal})
    LinearLayout[] danmakuMedal;
    @BindViews({R.id.danmaku_1,R.id.danmaku_2,R.id.danmaku_3})
    ConstraintLayout[] danmakuView;
    /**
     * Hidden while a rank reminder plays and shown again when it ends.
     */
    @BindView(R.id.gift_number_btn)
    ImageView giftNumberBtn;
    @BindView(R.id.gift_number_text)
    TextView giftNumberText;
    /**
     * Marquee announcement views: hidden at start, and hidden again 1.5 seconds after the queue
     * runs empty.
     */
    @BindView(R.id.announcement)
    TextView announcement;
    @BindView(R.id.announcement_bg)
    ImageView announcementBackground;
    @BindView(R.id.icon_announcement)
    ImageView announcementIcon;
    @BindView(R.id.rank_announcement)
    TextView rankAnnouncement;
    @BindView(R.id.rank_announcement_bg)
    ImageView rankAnnouncementBg;
    /**
     * Gift banner slot 0 uses the unsuffixed views and slot 1 the views ending in 2;
     * requestGiftSlot picks the slot.
     */
    @BindView(R.id.gift_info_bg)
    ImageView giftInfoAutoBg;
    @BindView(R.id.gift_info_bg2)
    ImageView giftInfoAutoBg2;
    @BindView(R.id.gift_info_user_name)
    TextView giftInfoUserName;
    @BindView(R.id.gift_info_user_name2)
    TextView giftInfoUserName2;
    @BindView(R.id.gift_info_gift_name)
    TextView giftInfoGiftName;
    @BindView(R.id.gift_info_gift_name2)
    TextView giftInfoGiftName2;
    @BindView(R.id.gift_info_auto_num)
    TextView giftInfoAutoNum;
    @BindView(R.id.gift_info_auto_num2)
    TextView giftInfoAutoNum2;
    @BindView(R.id.gift_info_avatar)
    ImageView giftInfoAvatar;
    @BindView(R.id.gift_info_avatar2)
    ImageView giftInfoAvatar2;
    @BindView(R.id.gift_info_pic)
    ImageView giftInfoPic;
    @BindView(R.id.gift_info_pic2)
    ImageView giftInfoPic2;
    @BindView(R.id.gift_info_layout)
    View giftInfoLayout;
    @BindView(R.id.gift_info_layout2)
    View giftInfoLayout2;
    /**
     * Entrance banner, shown while a joining user's debut animation plays.
     */
    @BindView(R.id.coming_room_bg)
    ImageView comingRoomBg;
    @BindView(R.id.coming_room_avatar)
    ImageView comingRoomAvatar;
    @BindView(R.id.coming_room_name)
    TextView comingRoomName;
    @BindView(R.id.coming_room_title)
    TextView comingRoomTitle;
    @BindView(R.id.coming_room)
    View comingRoomLayout;
    /**
     * Horizontal list of room members, fed by chatMemberAdapter.
     */
    @BindView(R.id.h_list_view)
    RecyclerView mGiftUserListView;
    /**
     * Indicator and pager for the ad banners, rotated every three seconds by setView.
     */
    @BindView(R.id.indicator)
    CirclePageIndicator indicator;
    @BindView(R.id.ad_view_pager)
    ViewPager adViewPager;
    /**
     * Shown or hidden through setPanelViewVisibility.
     */
    @BindView(R.id.panel_view)
    FrameLayout panelView;


    /**
     * Adapter for the member list; doChatroomUsers hands it the sorted chatMemberModelArrayList
     * after each change.
     */
    ChatMemberAdapter chatMemberAdapter;

    /**
     * Scratch model, reassigned for each member built in doChatroomUsers.
     */
    ChatMemberModel chatMemberModel = new ChatMemberModel();
    /**
     * Room members sorted by gift points, highest first, then by earlier join time. It changes on
     * ROOM_IN, ROOM_JOIN, GIFT and ROOM_LEAVE, and is passed to ChatMemberFragment when the
     * picture layout is tapped.
     */
    ArrayList<ChatMemberModel> chatMemberModelArrayList = new ArrayList<>();

    /**
     * Emitters captured when their streams are subscribed in onActivityCreated; onRxEvent pushes
     * into them and skips the push while they are still null.
     */
    private ObservableEmitter announcementEmitter;
    private ObservableEmitter rankAnnouncementEmitter;

    /**
     * Reads the session arguments and builds the per-fragment state. mLiveMaster must be set here,
     * because the message adapter and many handlers read its id and display name without null
     * checks.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mNonce = args.getString("bundle_nonce");
            mToken = args.getString("bundle_token");
            mLiveMaster = (LiveMaster) args.getParcelable("bundle_livemaster");
        }
        mGiftAvatarAdapter = new LiveGiftAvatarAdapter();

        mRoomInfo = new RoomInfo();
        mIdNameMap = new HashMap<>();
        levelBitmap = new HashMap<>();
        mIdUserInfoMap = new HashMap<>();
        // Renders each Event as a spannable line. Icons are placed by inserting two-space
        // placeholders at index 0 and putting an image span on the first space of each pair, so
        // each later insert ends up further left.
        mMsgAdapter = new ArrayAdapter<Event>(getContext(), R.layout.item_live_msg, R.id.msg_text) {

            // Captured once; it scales the avatar images and the level text drawn into badges.
            final float density = getResources().getDisplayMetrics().density;
            final int userColor = ContextCompat.getColor(getContext(), R.color.audience_text_color);
            final int liveMasterColor = ContextCompat.getColor(getContext(), R.color.live_master_text_color);
            final int systemColor = ContextCompat.getColor(getContext(), R.color.system_text_color);

            // Builds the row in three steps: color the text, insert placeholder pairs, then attach
            // image spans. From left to right the final slots are the join icon (ROOM_JOIN only),
            // the level badge at iconStartIndex, one slot per avatar from finalAvatarIndex, and
            // the host or controller badge at avatarIndex. For a host's ROOM_JOIN with one avatar
            // the prefix is eight characters: join icon at 0, level at 2, avatar at 4, badge at 6.
            @NonNull
            @Override
            public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                View item = super.getView(position, convertView, parent);
                // The row is tagged with its event so the asynchronous avatar callbacks below can
                // tell whether a recycled row still shows the same event.
                final TextView textMsg = item.findViewById(R.id.msg_text);
                final Event event = getItem(position);
                item.setTag(event);
                // Without a data map, the row keeps the text ArrayAdapter set from the event's
                // toString.
                HashMap<String, Object> data = event.getDataMap();
                if (data != null) {
                    // Default key color; the branches below may replace it according to the event
                    // type.
                    int keyTextColor = ContextCompat.getColor(getContext(), R.color.join_text_color);
                    // The name is searched for through Pattern.quote and put back through
                    // Matcher.quoteReplacement, so a $ or \ in it stays literal.
                    String id = data.containsKey("userName") ? data.get("userName").toString() : "";
                    int textColor = handleIdColor(data);
                    textMsg.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryInverse));
                    item.setBackgroundResource(R.drawable.live_msg_background_user);
                    // 153 of 255, about 60 percent opacity, applied to the user background set on
                    // the line above.
                    item.getBackground().setAlpha((int) 153F);
                    // Messages from the host get the host background.
                    if (data.containsKey("userId") && data.get("userId").toString().equals(mLiveMaster.getId()))
                        item.setBackgroundResource(R.drawable.live_msg_background_host);

                    String eventName = event.getEvent();
                    SpannableStringBuilder msg = new SpannableStringBuilder();
                    // Every event that reaches this adapter is expected to carry content;
                    // filterMessage and onMessage are the paths that add rows.
                    String content = (String) data.get("content");
                    // Example: content "@u1 hello" with id "u1" becomes "u1 hello". Because it
                    // starts with the id, the whole line takes the key color, and the first three
                    // characters (the name plus the following space) take the sender color.
                    if ("MESSAGE".equals(eventName)) {
                        String message = content.replaceFirst(Pattern.quote("@" + id), Matcher.quoteReplacement(id));
                        msg.append(message);
                        // A message that mentions the viewer's own display name gets the tag
                        // background.
                        if (message.contains("@" + Settings.getUserData().getDisplayName()))
                            item.setBackgroundResource(R.drawable.live_msg_background_tag);
                        if (message.startsWith(id)) {
                            msg.setSpan(new ForegroundColorSpan(keyTextColor), 0, message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            msg.setSpan(new ForegroundColorSpan(textColor), 0, id.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    } else if ("GIFT".equals(eventName)) {
                        // Both the sender's and the host's "@" prefixes are stripped. The line is
                        // white, and the sender name and the host name take the sender color; the
                        // host span expects the host's display name to appear in the message.
                        String liveMasterDisplayName = mLiveMaster.getDisplayName();
                        String message = content.replaceFirst(Pattern.quote("@" + id), Matcher.quoteReplacement(id)).replaceFirst(Pattern.quote("@" + liveMasterDisplayName), Matcher.quoteReplacement(liveMasterDisplayName));
                        item.setBackgroundResource(R.drawable.live_msg_background_gift);
                        msg.append(message);
                        int keyTextColor2 = ContextCompat.getColor(getContext(), android.R.color.white);
                        msg.setSpan(new ForegroundColorSpan(keyTextColor2), 0, message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        msg.setSpan(new ForegroundColorSpan(textColor), 0, id.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        msg.setSpan(new ForegroundColorSpan(textColor), message.indexOf(mLiveMaster.getDisplayName()), message.indexOf(mLiveMaster.getDisplayName()) + mLiveMaster.getDisplayName().length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        String message = content.replaceFirst(Pattern.quote("@" + id), Matcher.quoteReplacement(id));
                        msg.append(message);
                        if ("ROOM_JOIN".equals(eventName) || "ROOM_LEAVE".equals(eventName))
                            keyTextColor = ContextCompat.getColor(getContext(), R.color.join_text_color);
                        else if ("LIKE".equals(eventName))
                            keyTextColor = ContextCompat.getColor(getContext(), R.color.like_text_color);
                        else if ("TRACK".equals(eventName))
                            keyTextColor = ContextCompat.getColor(getContext(), R.color.tracking_text_color);
                        msg.setSpan(new ForegroundColorSpan(keyTextColor), 0, message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        if (message.contains(id))
                            msg.setSpan(new ForegroundColorSpan(userColor), message.indexOf(id), message.indexOf(id) + id.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    LiveMaster.UserLevel userLevel = null;

                    int iconStartIndex = 0;

                    // A join row gets one extra leading pair for the join icon, which moves the
                    // level slot to index 2.
                    if ("ROOM_JOIN".equals(eventName)) {
                        msg.insert(0, "  ");
                        iconStartIndex += 2;
                    }
                    // userLevel may arrive already typed, or as the LinkedTreeMap Gson builds for
                    // untyped JSON objects; the map form is round-tripped through a JsonObject
                    // into UserLevel.
                    if (data.get("userLevel") instanceof LiveMaster.UserLevel)
                        userLevel = (LiveMaster.UserLevel) data.get("userLevel");
                    else if (data.get("userLevel") instanceof LinkedTreeMap) {
                        Gson gson = new Gson();
                        JsonElement jsonElement = gson.toJsonTree(data.get("userLevel"));
                        JsonObject jsonObject = jsonElement.getAsJsonObject();
                        userLevel = gson.fromJson(jsonObject, LiveMaster.UserLevel.class);
                    }

                    // The level pair is inserted even when userLevel is null, leaving a blank gap.
                    msg.insert(0, "  ");

                    // Avatar slots start right after the level slot.
                    final int finalAvatarIndex = iconStartIndex + 2;
                    List<?> list = (List<?>) data.get("avatars");


                    int avatarIndex = finalAvatarIndex;
                    // One pair per avatar; avatarIndex ends just past them, where the badge goes.
                    for (int i = 0; list != null && i < list.size(); i++) {
                        msg.insert(0, "  ");
                        avatarIndex += 2;
                    }

                    // The badge slot is padded only for the host or a controller, which are the
                    // two cases handleMessageDrawable draws. For any sender other than the host,
                    // a roles list, when present, must be non-empty, because its first entry is
                    // read here.
                    if ((data.containsKey("userId") && data.get("userId").toString().equals(mLiveMaster.getId()))
                            || (data.get("roles") != null && ((List) data.get("roles")).get(0).equals("ROLE_LIVE_CONTROLLER"))) {
                        msg.insert(0, "  ");
                    }

                    // draw host / controller badge
                    handleMessageDrawable(msg, data, avatarIndex);

                    // Each avatar is converted the same way as userLevel. The first avatar is
                    // loaded from its full image and the rest from their short images, into slots
                    // finalAvatarIndex, +2, +4 and so on.
                    if (list != null && list.size() > 0) {
                        for (int i = 0; i < list.size(); i++) {
                            AvatarsData avatarsData = null;

                            if (list.get(i) instanceof AvatarsData) {
                                avatarsData = (AvatarsData) list.get(i);
                            } else if (list.get(i) instanceof LinkedTreeMap) {
                                Gson gson = new Gson();
                                JsonElement jsonElement = gson.toJsonTree(list.get(i));
                                JsonObject jsonObject = jsonElement.getAsJsonObject();
                                avatarsData = gson.fromJson(jsonObject, AvatarsData.class);
                            }


                            // Only avatars with a full image URL are drawn, even for later
                            // avatars, whose short image is the one loaded.
                            if (!TextUtils.isEmpty(avatarsData.getImageAvatarFull())) {
                                final int finalIndex = i;

                                // downloadOnly fetches the image into a cache file. The span is
                                // added from the listener when the file is ready, after the row
                                // was first shown.
                                Glide.with(getActivity()).downloadOnly().load(i == 0 ? avatarsData.getImageAvatarFull() : avatarsData.getImageAvatarShort()).listener(new RequestListener<File>() {
                                    @Override
                                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<File> target, boolean isFirstResource) {
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(File resource, Object model, Target<File> target, DataSource dataSource, boolean isFirstResource) {
                                        String path = resource.getPath();
                                        Bitmap bmp = BitmapFactory.decodeFile(path);
                                        // Scaled by density / 2: a 60x30 image at density 3
                                        // becomes 90x45.
                                        bmp = Bitmap.createScaledBitmap(bmp, (int) (bmp.getWidth() * density / 2), (int) (bmp.getHeight() * density / 2), false);
                                        msg.setSpan(new CenteredImageSpan(getActivity(), bmp), finalAvatarIndex + finalIndex * 2, finalAvatarIndex + finalIndex * 2 + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        // By now the row may have been recycled for another event,
                                        // so only a row still tagged with this event has its text
                                        // reset to show the new image span.
                                        if (item.getTag() == event) {
                                            textMsg.setText(msg);
                                        }
                                        // Returning true marks the resource as handled, so Glide
                                        // does not pass the file on to the target.
                                        return true;
                                    }
                                }).submit();

                            }
                        }
                    }
                    // The level badge takes the slot at iconStartIndex: 0 for most rows, 2 for
                    // joins.
                    if (userLevel != null) {
                        handleMsgLevel(userLevel, msg, iconStartIndex);
                    }
                    // Only ROOM_JOIN gets an icon here, at index 0.
                    handleMsgSystem(eventName, msg, 0);
                    textMsg.setText(msg);


                }
                return item;
            }

            // Puts the join icon on the given slot for ROOM_JOIN rows; other events leave it
            // empty.
            private void handleMsgSystem(String eventName, SpannableStringBuilder msg, int iconStartIndex) {
                if ("ROOM_JOIN".equals(eventName)) {
                    msg.setSpan(new CenteredImageSpan(getActivity(), R.drawable.showroom_control_icon_3), iconStartIndex, iconStartIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            // Puts the level badge bitmap, with the level number drawn in, on the given slot.
            private void handleMsgLevel(LiveMaster.UserLevel levelData, SpannableStringBuilder msg, int iconStartIndex) {
                Bitmap levelImg = getLevelBitmap(levelData.getMessageLevelImage(), levelData);
                msg.setSpan(new CenteredImageSpan(getActivity(), levelImg), iconStartIndex, iconStartIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // Draws the level number onto a copy of the icon and caches it under
            // "<icon>_<levelNum>". The text is white and 12dp, with its baseline at (15dp, 13dp);
            // the SRC transfer mode makes text pixels replace the icon's pixels rather than blend
            // with them.
            private Bitmap getLevelBitmap(int icon, LiveMaster.UserLevel levelData) {
                if (levelBitmap.containsKey(icon+"_"+levelData.levelNum))
                    return levelBitmap.get(icon+"_"+levelData.levelNum);

                Bitmap tempBmp = BitmapFactory.decodeResource(getResources(), icon);
                Bitmap cloneBmp = Bitmap.createBitmap(tempBmp.getWidth(), tempBmp.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(cloneBmp);
                Paint paint = new Paint();
                canvas.drawBitmap(tempBmp, 0, 0, paint);
                paint.setColor(getResources().getColor(android.R.color.white));
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                paint.setTextSize(12 * density);
                paint.setFlags(Paint.ANTI_ALIAS_FLAG);
                paint.setAntiAlias(true);
                canvas.drawText(levelData.levelNum, 15 * density, 13 * density, paint);
                levelBitmap.put(icon+"_"+levelData.levelNum, cloneBmp);
                return cloneBmp;
            }

            // The system-message check wins over the host check, which wins over the audience
            // default.
            private int handleIdColor(HashMap<String, Object> data) {
                int textColor;
                if (data.containsKey("systemMessage") && (boolean) data.get("systemMessage"))
                    textColor = systemColor;
                else if (data.containsKey("userId") && data.get("userId").toString().equals(mLiveMaster.getId()))
                    textColor = liveMasterColor;
                else
                    textColor = userColor;
                return textColor;
            }

            // Host messages get the host icon and controllers the controller icon; nobody else
            // gets a badge, which matches the padding inserted in getView.
            private void handleMessageDrawable(SpannableStringBuilder msg, HashMap<String, Object> data, int avatarIndex) {
                if (data.containsKey("userId") && data.get("userId").toString().equals(mLiveMaster.getId())) {
                    msg.setSpan(new CenteredImageSpan(getActivity(), R.mipmap.showroom_control_icon_2), avatarIndex, avatarIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (data.get("roles") != null && ((List<String>) data.get("roles")).get(0).equals("ROLE_LIVE_CONTROLLER")) {
                    msg.setSpan(new CenteredImageSpan(getActivity(), R.mipmap.showroom_control_icon_1), avatarIndex, avatarIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        };
        // The socket manager is created here, but connecting starts only when connectSocket is
        // called.
        mIsSocketConnected = false;
        mSocket = new SocketManager(new SocketHandler(this));
    }


    /**
     * ButterKnife binding comes first because setView uses the bound pager and indicator; the
     * subclass then gets the bound panel.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View panel = inflater.inflate(getContentView(), container, false);
        ButterKnife.bind(this, panel);
        setView();
        setContentView(panel);
        return panel;
    }

    /**
     * The streams are subscribed before the network calls start. With
     * subscribeOn(Schedulers.io()), each emitter field is assigned on an io thread shortly after
     * this call rather than at its return, and an event pushed earlier finds a null emitter and is
     * dropped.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        registerRankAnnouncementObservable();
        registerComingRoomObservable();
        registerAnnouncementObservable();

        // Loads the barrage kinds and costs into chatData; on failure chatData stays null and
        // messages go out as plain chat.
        AngelLiveServiceHelper.getChatCost(new GenericTracker() {
            @Override
            public void onSuccess(Response response) {
                if (response == null) {
                    onError("fetchUserInfoItemsToMap");
                    return;
                }

                String data = response.getContent();
                Gson gson = new Gson();
                chatData = gson.fromJson(data, ChatData.class);
            }

            @Override
            public void onError(String message) {
            }
        });
        // Any parse failure is printed and leaves the banner views as they were.
        AngelLiveServiceHelper.getRoomAdBanner(new GenericTracker() {
            @Override
            public void onSuccess(Response response) {
                try {
                    BannerResponse bannerResponse = new Gson().fromJson(response.getContent(), BannerResponse.class);
                    bannerData = bannerResponse.getEvents();

                    setAdViewVisibility(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String message) {

            }
        });

        // The announcement views start hidden and appear only when showAnnouncementView runs.
        announcementBackground.setVisibility(View.INVISIBLE);
        announcementIcon.setVisibility(View.INVISIBLE);
        announcement.setVisibility(View.INVISIBLE);

    }

    private void setAdViewVisibility(boolean show) {
        // With show false the banner list is not read. With a missing or empty list, both views
        // hide.
        if (!show || bannerData == null || bannerData.size() == 0) {
            indicator.setVisibility(View.INVISIBLE);
            adViewPager.setVisibility(View.INVISIBLE);
            return;
        }

        // The adapter gets the list and is refreshed before the views appear.
        adPagerAdapter.setData(bannerData);
        adPagerAdapter.notifyDataSetChanged();
        indicator.setVisibility(View.VISIBLE);
        adViewPager.setVisibility(View.VISIBLE);
    }

    /**
     * Entrance data pushed from ROOM_JOIN moves to the main thread and is shown by
     * showComingRoomView.
     */
    private void registerComingRoomObservable() {
        Observable<RoomJoinData> comingRoomObservable = Observable.create(new ObservableOnSubscribe<RoomJoinData>() {
            @Override
            public void subscribe(ObservableEmitter<RoomJoinData> emitter) throws Exception {
                comingRoomEmitter = emitter;
            }
        });
        comingRoomObservable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<RoomJoinData>() {
                    @Override
                    public void accept(RoomJoinData data) throws Exception {
                        showComingRoomView(data);
                    }
                });
    }

    /**
     * Rank reminder texts pushed from LIVE_RANKING_REMINT are shown on the main thread, one
     * animation per text.
     */
    private void registerRankAnnouncementObservable() {
        Observable<String> rankObservable = Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                rankAnnouncementEmitter = emitter;
            }
        });
        rankObservable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String content) throws Exception {
                        showRankAnnouncementView(content);
                    }
                });
    }

    /**
     * Queues announcements by level. The map step runs on whichever thread calls onNext: it adds
     * the item under announcementListSyncLock and sorts ascending by level, then the main-thread
     * step tries to start the next one. Collections.sort is stable, so equal levels keep arrival
     * order. Example: levels 3 then 1 arriving while one plays leave [1, 3], and level 1 plays
     * next.
     */
    private void registerAnnouncementObservable() {
        Observable<AnnouncementData> announcementFlow = Observable.create(new ObservableOnSubscribe<AnnouncementData>() {
            @Override
            public void subscribe(ObservableEmitter<AnnouncementData> emitter) throws Exception {
                announcementEmitter = emitter;
            }
        });

        announcementFlow.map(new Function<AnnouncementData, Object>() {
            @Override
            public Object apply(AnnouncementData data) throws Exception {
                synchronized (announcementListSyncLock) {
                    announcementDataList.add(data);

                    Collections.sort(announcementDataList, new Comparator<AnnouncementData>() {
                        @Override
                        public int compare(AnnouncementData a1, AnnouncementData a2) {
                            return Integer.valueOf(a1.getLevel()).compareTo(a2.getLevel());
                        }
                    });


                    return data;
                }
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {
                        prepareShowAnnouncement();
                    }
                });
    }


    /**
     * Binds the ad pager and starts its rotation. Every three seconds it moves one page forward
     * and wraps from the last page to 0, skipping ticks while the list is empty or a banner is
     * touched; with three pages the order is 0, 1, 2, 0.
     */
    private void setView() {
        adPagerAdapter = new AdPagerAdapter(getActivity());
        adViewPager.setAdapter(adPagerAdapter);
        indicator.setViewPager(adViewPager);

        adPagerAdapter.setOnTouchListener(new AdPagerAdapter.OnTouchListener() {
            @Override
            public void onTouch(boolean isDown) {
                isAdOnTouch = isDown;
            }
        });
        adIntervalDisposable = Observable
                .interval(3, TimeUnit.SECONDS)
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        int currentIndex = adViewPager.getCurrentItem();
                        if (adPagerAdapter.getCount() <= 0 || isAdOnTouch)
                            return;
                        else if (adPagerAdapter.getCount() - 1 == currentIndex)
                            adViewPager.setCurrentItem(0);
                        else
                            adViewPager.setCurrentItem(currentIndex + 1);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {

                    }
                });

    }

    /**
     * Finds and wires the shared views under v: gift and member lists, chat list, input bar,
     * buttons, the points tick and the NPC tap.
     */
    protected void setupBaseView(View v) {
        setupGiftAvatarView(v);

        mViewOnlineText = v.findViewById(R.id.view_online_text);

        mGiftNumFrame = v.findViewById(R.id.gift_number_frame);
        mGiftNumText = v.findViewById(R.id.gift_number_text);

        mMsgNav = v.findViewById(R.id.full_msg_bottom_nav);
        mFullNav = v.findViewById(R.id.full_bottom_nav);

        imageView = v.findViewById(R.id.gifImageView);

        apngView = v.findViewById(R.id.apngImageView);

        setupImageButton(v, R.id.close_live_btn);
        setupImageButton(v, R.id.live_full_btn);
        setupImageButton(v, R.id.live_full_msg_btn);
        setupImageButton(v, R.id.gift_number_btn);


        mMsgListView = v.findViewById(R.id.msg_list);
        mMsgListView.setAdapter(mMsgAdapter);
        // Tapping a row opens that sender's profile, except for the viewer's own messages. Rows
        // without a userId are ignored.
        mMsgListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Event e = mMsgAdapter.getItem(position);
                HashMap<String, Object> data = e.getDataMap();
                if (data != null && data.get("userId") != null) {
                    String eventType = e.getEvent();
                    String userId = data.get("userId").toString();
                    if (userId != null && userId.equals(mAuthUserID))
                        return;
                    showHostIntro(userId);
                }
            }
        });

        mMsgListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            // Keeps following new rows only while the bottom is in view. With 20 rows, 5 visible
            // and the first visible at 15, new rows scroll in; after the user scrolls up, the list
            // stays where it is.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (totalItemCount - visibleItemCount == firstVisibleItem) {
                    mMsgListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                } else {
                    mMsgListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
                }
            }
        });

        // measure one message line to size the list for five lines.
        final View previewMessageView = LayoutInflater.from(getActivity()).inflate(R.layout.item_live_msg, null);
        // On a layout pass, five times the preview row's measured height becomes the list height;
        // for example, 40px rows give 200px.
        previewMessageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                previewMessageView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                if (previewMessageView.getMeasuredHeight() != 0) {
                    mMsgListView.getLayoutParams().height = previewMessageView.getMeasuredHeight() * 5;
                } else {
                    previewMessageView.measure(View.MeasureSpec.EXACTLY, View.MeasureSpec.EXACTLY);
                    mMsgListView.getLayoutParams().height = previewMessageView.getMeasuredHeight() * 5;
                }
                mMsgListView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        mInputNav = v.findViewById(R.id.input_bottom_nav);
        mMsgEdit = v.findViewById(R.id.msg_edit);
        // Every editor action, whatever its id, sends the message and is reported as handled.
        mMsgEdit.setShowSoftInputOnFocus(true);
        mMsgEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Logger.d(TAG, "onEditorAction, id:" + actionId + ", event:" + event);
                sendChatMessage();
                return true;
            }
        });

        mSendBtn = v.findViewById(R.id.msg_send_btn);
        mSendBtn.setOnClickListener(this);

        // Switches the gift-number text every two seconds. The tick values are 0, 1, 2 and so on;
        // odd ticks show the points text and even ticks the ranking label, so the ranking appears
        // first, at two seconds.
        pointsIntervalDisposable = Observable
                .interval(2, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        if (aLong % 2 == 1)
                            mGiftNumText.setText(currentLivePoint);
                        else
                            mGiftNumText.setText("目前第" + currentLiveRanking + "名");
                    }
                });

        // Sends a gift from the NPC's first allowed category, but only after a ROOM_IN or GIFT
        // event has set npc_giftCate, and only when the viewer is not the host.
        viewNPC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (npc_giftCate != null) {
                    if (!(String.valueOf(mLiveMaster.getId())).equals(Settings.getUserData().getId())) {
                        mGiftController.startSendGift(mLiveMaster.getId(), npc_giftCate);
                    }
                }
            }
        });
    }

    /**
     * The kick button is the negative one and sends kickUser with type 1 for the current room; the
     * dialog cannot be dismissed by tapping outside it.
     */
    private void showKickDialog(final String id, String name) {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.kick_info, name))
                .setNegativeButton(R.string.kick_out, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mSocket.kickUser(mRoomInfo.mRoomId, id, 1);
                    }
                })
                .setPositiveButton(R.string.update_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .create();
        dialog.show();
    }

    /**
     * A button missing from the layout is skipped, so a layout may leave any of these out.
     */
    void setupImageButton(View v, @IdRes int viewId) {
        ImageButton button = v.findViewById(viewId);
        if (button != null)
            button.setOnClickListener(this);
    }

    /**
     * Sets up the member list as a horizontal list; tapping a member opens their profile unless it
     * is the viewer.
     */
    void setupGiftAvatarView(View v) {
        mGiftUserListView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        chatMemberAdapter = new ChatMemberAdapter();
        mGiftUserListView.setAdapter(chatMemberAdapter);

        chatMemberAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                synchronized (giftAvatarListSyncLock) {
                    ChatMemberModel user = chatMemberAdapter.getItem(position);
                    if (user == null || user.userId.equals(mAuthUserID))
                        return;
                    Logger.d(TAG, "click gift avatar,pos=" + position + ", uuid=" + user.userId);
                    showHostIntro(user.userId);
                }
            }
        });


    }

    /**
     * Connecting reports back through onSocketConnected or onSocketConnectFail.
     */
    public void connectSocket(SocketAddress address) {
        Logger.d(TAG, "connect socket:" + address);
        mSocket.connect(address);
    }

    /**
     * Read by the ping task, which stops once it is false, and logged by checkConnectedOrClose.
     */
    boolean mIsSocketConnected;
    /**
     * Monitor for the timed wait in awaitConnect and the notify in wakeConnectLock.
     */
    private final Object mConnectingLock = new Object();

    /**
     * Waits on a background thread for up to five seconds, or until wakeConnectLock is called,
     * then runs checkConnectedOrClose on the UI thread. If the fragment has no activity by then,
     * nothing runs.
     */
    protected void awaitConnect() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "View created. Waiting connect");
                synchronized (mConnectingLock) {
                    try {
                        mConnectingLock.wait(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                Activity a = getActivity();
                if (a != null) {
                    a.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            checkConnectedOrClose();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Ends a pending awaitConnect wait early. With no waiter the notify has no effect, and a later
     * awaitConnect still waits the full five seconds.
     */
    protected void wakeConnectLock() {
        synchronized (mConnectingLock) {
            mConnectingLock.notifyAll();
        }
    }

    /**
     * Only logs here; a subclass may override it to act once awaitConnect finishes.
     */
    protected void checkConnectedOrClose() {
        Logger.d(TAG, "connected or close. Socket:" + mIsSocketConnected);
    }

    /**
     * The intervals touch views, so they stop with the view rather than with the fragment.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (adIntervalDisposable != null)
            adIntervalDisposable.dispose();
        if (pointsIntervalDisposable != null)
            pointsIntervalDisposable.dispose();
    }

    /**
     * Releases network and timer resources; the socket close goes to a new thread so onDestroy
     * does not block on it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (npcRequestQueue != null) {
            npcRequestQueue.stop();
            npcRequestQueue = null;
        }

        if (timer != null) {
            timer.cancel();
        }

        needReconnect = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (mSocket != null)
                    mSocket.close();
            }
        }).start();
    }

    /**
     * The controllers are created here, before onCreate, and get this fragment as their socket
     * callback, so their actions go out through onSendSocketAction.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mMoraController = new MoraGameController();
        mMoraController.setSocketCallback(this);
        mMoraController.bindActivity(getActivity());

        mGiftController = new GiftController();
        mGiftController.setSocketCallback(this);
        mGiftController.bindActivity(getActivity());

        // Starts prefetching gift images as soon as a context is available.
        GiftLoader.preFetchGiftImageCache(context);
    }

    /**
     * Unbinds the controllers created in onAttach from the activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        mMoraController.unbindActivity();
        mGiftController.unbindActivity();
    }

    /**
     * Returns true when it consumed Back by closing the input bar; otherwise the caller handles
     * Back.
     */
    public boolean onBackPressed() {
        if (mInputNav != null) {
            Logger.d(TAG, String.format(Locale.US, "onBackPressed, input nav:%d", mInputNav.getVisibility()));
            if (mInputNav.getVisibility() == View.VISIBLE) {
                setInputMode(false);
                return true;
            }
        }

        return false;
    }

    /**
     * Full mode hides the room chrome and shows the full-mode nav, with each view null-checked.
     * Leaving full mode shows the ad views again only when banner data is present.
     */
    public void setFullMode(boolean enable) {
        safeSetVisibility(mViewOnlineText, enable ? View.INVISIBLE : View.VISIBLE);

        safeSetVisibility(mGiftNumFrame, enable ? View.INVISIBLE : View.VISIBLE);

        safeSetVisibility(mMsgNav, enable ? View.INVISIBLE : View.VISIBLE);
        safeSetVisibility(mMsgListView, enable ? View.INVISIBLE : View.VISIBLE);

        safeSetVisibility(mGiftUserListView, enable ? View.INVISIBLE : View.VISIBLE);
        safeSetVisibility(picLayout, enable ? View.INVISIBLE : View.VISIBLE);
        setAdViewVisibility(!enable);
        safeSetVisibility(mFullNav, enable ? View.VISIBLE : View.INVISIBLE);

    }

    /**
     * Accepts views that a layout lacks.
     */
    void safeSetVisibility(View v, int visibility) {
        if (v != null)
            v.setVisibility(visibility);
    }

    /**
     * Swaps the message nav for the input bar. Opening focuses the edit field and asks for the
     * soft keyboard only if focus was granted; closing clears focus. mMsgNav, mInputNav and
     * mMsgEdit must already have been found by setupBaseView.
     */
    public void setInputMode(boolean enable) {
        mMsgNav.setVisibility(enable ? View.INVISIBLE : View.VISIBLE);
        mInputNav.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
        if (enable) {
            if (normalChat != null) {
                normalChat.performClick();
            }
            if (mMsgEdit.requestFocus()) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.showSoftInput(mMsgEdit, InputMethodManager.SHOW_IMPLICIT);
            }
        } else
            mMsgEdit.clearFocus();
    }

    public void updateViewOnlineCount() {
        if (mViewOnlineText != null) {
            Log.e("CHATROOM-EVENT", mRoomInfo.getUserIds().toString());
            // The count is (number of user ids + 1) * 1331, formatted; with three ids that is 4 *
            // 1331 = 5324.
            mViewOnlineText.setText(Utility.formatPoint((mRoomInfo.getUserIds().size() + 1) * 1331));
        }
    }

    /**
     * Values up to 9,999,999 go through Utility.formatPoint, and anything larger is shown as
     * "9,999,999+". The text is also kept in currentLivePoint, so the alternating tick shows it
     * too.
     */
    public void updateGiftTotalPoints() {
        if (mGiftNumFrame != null) {
            String livePointText;
            if (mRoomInfo.mTotalGiftPoints <= 9999999)
                livePointText = Utility.formatPoint(mRoomInfo.mTotalGiftPoints);
            else
                livePointText = "9,999,999+";

            currentLivePoint = livePointText;
            mGiftNumText.setText(livePointText);
        }
    }


    /**
     * Requests profiles only for ids not yet cached; for example, ids [a, b] with a cached request
     * only [b]. If all are cached, it just refreshes the points text; a successful fetch goes to
     * updateUserInfoMap.
     */
    public void fetchUserInfoItemsToMap(final List<String> idList) {
        Set<String> idsNotYetQueried = new HashSet<String>(idList.size());
        for (String id : idList)
            if (!mIdUserInfoMap.containsKey(id))
                idsNotYetQueried.add(id);
        if (idsNotYetQueried.isEmpty()) {
            updateGiftTotalPoints();
            return;
        }

        AngelLiveServiceHelper.getUsersInfo(new ArrayList<>(idsNotYetQueried), new GenericTracker() {
            @Override

            public void onSuccess(Response response) {
                if (response == null) {
                    onError("fetchUserInfoItemsToMap");
                    return;
                }

                String data = response.getContent();
                LiveMasters liveMasters = new Gson().fromJson(data, LiveMasters.class);
                updateUserInfoMap(liveMasters);
            }

            @Override
            public void onError(String message) {
                Logger.d(TAG, "error when fetch uer info:" + String.valueOf(idList));
            }
        });
    }

    /**
     * Restarts loader 0, so a new GiftSummaryLoader is built with the current owner and room ids.
     */
    private void loadGiftHistoryData() {
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Uses mRoomInfo as it stands, so a load before ROOM_IN uses the empty RoomInfo's ids.
     */
    @Override
    public Loader<GiftSummary> onCreateLoader(int id, Bundle args) {
        GiftSummaryLoader loader = new GiftSummaryLoader(getContext());
        loader.setParams(mRoomInfo.mOwnerId, mRoomInfo.mRoomId);

        return loader;
    }

    /**
     * Sorts the summary by points, highest first, under giftAvatarListSyncLock: 10, 50, 20 becomes
     * 50, 20, 10. A null summary leaves the adapter unchanged.
     */
    @Override
    public void onLoadFinished(Loader<GiftSummary> loader, GiftSummary giftSummary) {
        if (giftSummary != null) {
            synchronized (giftAvatarListSyncLock) {

                Collections.sort(giftSummary.mItemList, new Comparator<GiftSummaryItem>() {
                    @Override
                    public int compare(GiftSummaryItem lhs, GiftSummaryItem rhs) {
                        return Integer.valueOf(rhs.mPoints).compareTo(lhs.mPoints);
                    }
                });
                mGiftAvatarAdapter.setNewData(giftSummary.mItemList);
            }
        }
    }

    /**
     * Guards the gift avatar data between loader results and avatar taps.
     */
    final Object giftAvatarListSyncLock = new Object();

    /**
     * Profiles are stored by id; a later fetch for the same id replaces the earlier one.
     */
    public void updateUserInfoMap(LiveMasters liveMasters) {
        if (liveMasters == null || liveMasters.users == null)
            return;

        for (LiveMaster liveMaster : liveMasters.users)
            mIdUserInfoMap.put(liveMaster.getId(), liveMaster);
    }

    /**
     * Adds only the event types shown in the message list.
     */
    public void filterMessage(Event event) {
        String eventType = event.getEvent();
        // Other types, such as ROOM_LEAVE, are still handled in onRxEvent but never appear as
        // rows.
        if ("MESSAGE".equals(eventType) || "LIKE".equals(eventType) ||
                "GIFT".equals(eventType) || "ROOM_JOIN".equals(eventType) ||
                "TRACK".equals(eventType) || "SYSTEM_MESSAGE".equals(eventType)) {
            mMsgAdapter.add(event);
        }
    }

    /**
     * The field is cleared before the checks, so text blocked for lack of points is lost. Until
     * chatData is loaded, messages go out as plain chat; once loaded it must hold at least two
     * barrage kinds.
     */
    public void sendChatMessage() {
        if (mMsgEdit == null)
            return;
        String msg = mMsgEdit.getText().toString();
        mMsgEdit.setText("");
        Logger.d(TAG, "Send chat:" + msg);
        // The first matching barrage kind wins: index 0, then index 1, otherwise plain chat. Each
        // barrage is sent only when memberPoint covers its cost. For a cost of 100 and a balance
        // of 80, the viewer gets a toast and the non-cancelable billing dialog instead, and
        // nothing is sent.
        if (!TextUtils.isEmpty(msg))

            if (chatData != null && selectChatId == chatData.getBarrages().get(0).getId())

                if (memberPoint >= chatData.getBarrages().get(0).getPoint()) {

                    mSocket.sendBarrageMessage(msg, chatData.getBarrages().get(0).getId());

                } else {
                    UiUtils.showToast(getContext(), getString(R.string.no_more_points));
                    DialogFragment dialogFragment = new LiveBillingIABDialogFragment();
                    dialogFragment.setCancelable(false);
                    UiUtils.showSingleDialogFrag(getChildFragmentManager(), dialogFragment);
                }
            else if (chatData != null && selectChatId == chatData.getBarrages().get(1).getId())

                if (memberPoint >= chatData.getBarrages().get(1).getPoint()) {

                    mSocket.sendBarrageMessage(msg, chatData.getBarrages().get(1).getId());

                } else {
                    UiUtils.showToast(getContext(), getString(R.string.no_more_points));
                    DialogFragment dialogFragment = new LiveBillingIABDialogFragment();
                    dialogFragment.setCancelable(false);
                    UiUtils.showSingleDialogFrag(getChildFragmentManager(), dialogFragment);
                }
            else
                mSocket.sendChatMessage(msg);


    }

    /**
     * Builds a share link in three layers. First an app URI with the host serialized as JSON in a
     * query parameter, then an http URI that carries it under the deep-link parameter, then a
     * short Firebase Dynamic Link to the http URI, with the app URI as the Android and iOS
     * fallback. The room owner's profile must already be in mIdUserInfoMap, because the callback
     * reads its display name.
     */
    public void shareLiveInvite() {
        final LiveMaster host = mIdUserInfoMap.get(mRoomInfo.mOwnerId);
        final Uri liveRoomUri = new Uri.Builder()
                .scheme(getString(R.string.host_scheme))
                .authority(getString(R.string.host_liveroom))
                .appendQueryParameter(getString(R.string.parameter_livemaster), new Gson().toJson(mLiveMaster))
                .build();

        Uri parentUri = new Uri.Builder()
                .scheme("http")
                .authority(getString(R.string.official_url))
                .appendQueryParameter(getString(R.string.deep_link), liveRoomUri.toString())
                .build();

        FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setDynamicLinkDomain(getString(R.string.firebase_dynamic_link))
                .setLink(parentUri)
                .setAndroidParameters(new DynamicLink.AndroidParameters.Builder("com.tordavan.truelovelive")
                        .setFallbackUrl(liveRoomUri)
                        .build())
                .setIosParameters(new DynamicLink.IosParameters.Builder(getString(R.string.ios_app_id))
                        .setAppStoreId(getString(R.string.ios_app_store_id))
                        .setFallbackUrl(liveRoomUri)
                        .build())
                .buildShortDynamicLink(ShortDynamicLink.Suffix.SHORT)
                .addOnCompleteListener(getActivity(), new OnCompleteListener<ShortDynamicLink>() {
                    @Override
                    public void onComplete(@NonNull Task<ShortDynamicLink> task) {
                        // Only a successful link opens the share chooser; a failure does nothing.
                        if (task.isSuccessful()) {
                            Uri shortLink = task.getResult().getShortLink();
                            String msg = getString(R.string.share_link_content, host.getDisplayName(),
                                    host.getDisplayName(), shortLink.toString());
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_method)));
                        }
                    }
                });
    }

    /**
     * Loads the image with Picasso and, once it arrives, shares it as a JPEG stream plus text; a
     * failed load does nothing.
     */
    private void shareImage(String imageURL, final String message) {

        mShareTarget = new com.squareup.picasso.Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

                Uri bmpUri = convertToUri(bitmap);
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                shareIntent.setType("image/jpeg");
                getActivity().startActivity(shareIntent);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };
        Picasso.with(getActivity()).load(imageURL).into(mShareTarget);
    }

    /**
     * Any Bitmap image to URI
     */
    private Uri convertToUri(Bitmap bitmap) {
        //Store bitmap to local and convert to URI
        String fullPathW = Environment.getExternalStorageDirectory().getPath() + "/Download/image.jpg";
        File file = new File(fullPathW);
        try {
            // createNewFile leaves an existing file in place and the stream then truncates it, so
            // each call overwrites the same image.jpg under Download.
            file.createNewFile();
            FileOutputStream fOut = new FileOutputStream(file);
            BufferedOutputStream bos = new BufferedOutputStream(fOut);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                bos.flush();
            } finally {
                // Closing the buffered stream also closes the file stream beneath it.
                bos.close();
            }
            return Uri.fromFile(file);
        } catch (IOException e) {
            Logger.e(TAG, e.toString());
        }
        return null;
    }

    /**
     * Layout inflated and bound in onCreateView.
     */
    @LayoutRes
    protected abstract int getContentView();

    /**
     * Receives the inflated, already bound panel before onCreateView returns it.
     */
    protected abstract void setContentView(View v);

    /**
     * The running ping task; setting it to null ends the ten-second loop at its next run.
     */
    Runnable mSocketPingTask;

    /**
     * Runs every ten seconds, the first time ten seconds after this call. Each run sends a ping,
     * queues the next run, then refreshes the NPC panel from object. A run stops the chain when
     * the task was cleared or mIsSocketConnected is false.
     */
    public void startSocketPing() {
        Logger.d(TAG, "startSocketPing");
        mSocketPingTask = new Runnable() {
            @Override
            public void run() {
                if (mSocketPingTask == null || !mIsSocketConnected)
                    return;

                mSocket.sendPingAction();
                // The next run is queued before the NPC block, which can throw JSONException.
                new Handler().postDelayed(mSocketPingTask, 10000);
                currentTime = System.currentTimeMillis();
                // Without an event that set object and an npc window from ROOM_IN, the panel is
                // hidden.
                if (object != null && npc_StartTime != null && npc_EndTime != null) {

                    try {
                        if (currentTime >= npc_StartTime && currentTime < npc_EndTime) {

                            npc_Round = object.getJSONObject("npc").getJSONObject("currentState").getInt("round");
                            npc_Level = object.getJSONObject("npc").getJSONObject("currentState").getInt("level");
                            npc_subLevel = object.getJSONObject("npc").getJSONObject("currentState").getInt("subLevel");
                            npc_currentPoints = object.getJSONObject("npc").getInt("currentPoints");
                            npc_thresholdPoints = object.getJSONObject("npc").getInt("thresholdPoints");


                            txNPC_round.setText(String.valueOf(npc_Round));
                            txNPC_point.setText(npc_currentPoints + "/" + npc_thresholdPoints);
                            // Percentage of the threshold: 30 of 120 points gives 25.
                            pgNPC_point.setProgress((int) (Double.parseDouble(String.valueOf(npc_currentPoints)) / Double.parseDouble(String.valueOf(npc_thresholdPoints)) * 100));
                            getNPC_Assets(npc_Level, npc_subLevel, npc_SateType_1);
                            viewNPC.setVisibility(View.VISIBLE);

                        } else if (currentTime > npc_EndTime) {
                            // Past the end of the window the panel hides, as it does before the
                            // start.
                            viewNPC.setVisibility(View.INVISIBLE);
                        } else {
                            viewNPC.setVisibility(View.INVISIBLE);

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    viewNPC.setVisibility(View.INVISIBLE);
                }

            }
        };
        new Handler().postDelayed(mSocketPingTask, 10000);
    }

    /**
     * A run that is already posted still fires once, sees the null field and stops.
     */
    public void stopSocketPing() {
        Logger.d(TAG, "stopSocketPing");
        mSocketPingTask = null;
    }

    @Override
    public void onSocketConnecting() {
        Logger.d(TAG, "onSocketConnecting");
    }

    /**
     * Authorization follows the connection at once; its reply arrives as the AUTH event.
     */
    @Override
    public void onSocketConnected() {
        Logger.d(TAG, "onSocketConnected");
        mSocket.startAuthorize(mNonce, mToken);
    }

    /**
     * beenKicked is set by KICK_ALERT and ROOM_NO_ENTRY, so the disconnect that follows shows no
     * second dialog over the kick dialog.
     */
    boolean needReconnect = true, beenKicked = false;
    /**
     * When true, a disconnect closes quietly, without the disconnect dialog.
     */
    protected boolean mIsTerminated = false;

    /**
     * Always stops pinging. The dialog that finishes the activity appears only when the viewer was
     * not kicked, the screen is not terminated, and the fragment is still attached.
     */
    @Override
    public void onSocketDisconnected() {
        Logger.d(TAG, "onSocketDisconnected");
        mIsSocketConnected = false;
        stopSocketPing();
        if (beenKicked)
            return;

        if (!mIsTerminated && getActivity() != null && isAdded()) {
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.socket_disconnect)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Activity a = getActivity();
                            if (a != null)
                                a.finish();
                        }
                    })
                    .setCancelable(false)
                    .create();
            dialog.show();
        }
    }

    /**
     * A failed connect offers only OK, which finishes the host activity.
     */
    @Override
    public void onSocketConnectFail() {
        if (getActivity() != null) {
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.socket_disconnect)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Activity a = getActivity();
                            if (a != null)
                                a.finish();
                        }
                    })
                    .setCancelable(false)
                    .create();
            dialog.show();
        }
    }

    /**
     * Non-cancelable kick notice; OK finishes the activity if it still exists.
     */
    public void showBeenKickedDialog() {
        if (getActivity() != null) {
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.you_are_kicked)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Activity a = getActivity();
                            if (a != null)
                                a.finish();
                        }
                    })
                    .setCancelable(false)
                    .create();
            dialog.show();
        }
    }

    /**
     * Shown for ROOM_NO_ENTRY; OK finishes the activity, as in the kick notice.
     */
    public void showNotAllowInDialog() {
        if (getActivity() != null) {
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.you_are_not_allow_in)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Activity a = getActivity();
                            if (a != null)
                                a.finish();
                        }
                    })
                    .setCancelable(false)
                    .create();
            dialog.show();
        }
    }

    /**
     * Posts to the UI thread so it can be called from socket threads.
     */
    protected void showInternetNotStable() {
        Activity a = getActivity();
        if (a != null)
            a.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Logger.toast(getContext(), getString(R.string.network_unavailable_retry));
                }
            });
    }

    /**
     * Handles every socket event. Each event first goes to the chat list filter and the game
     * controller, then its data map is serialized to JSON as object and the event name picks the
     * handler. Any exception inside the switch is printed, leaving the event handled up to the
     * step that failed.
     */
    @Override
    public void onRxEvent(Event event) {
        String eventName = event.getEvent();
        HashMap<String, Object> data = event.getDataMap();

        Logger.d(TAG, "onRxEvent, " + eventName);
        filterMessage(event);

        mMoraController.dispatchSocketEvent(event);

        try {
            Gson gson = new Gson();


            // object is replaced for every event, so NPC fields read later come from whichever
            // event arrived last.
            String strJson = gson.toJson(data);
            object = new JSONObject(strJson);
            switch (eventName) {
                // Stores the viewer's id and balance, passes the balance to the gift controller,
                // and starts the ping loop.
                case "AUTH": {
                    mAuthUserID = (String) data.get("userId");
                    memberPoint = Utils.getInt(data.get("remainPoints"), 0);
                    mGiftController.setPoints(memberPoint);
                    Logger.d(TAG, "Authorized, points=" + memberPoint);
                    startSocketPing();
                    break;
                }
                case "RESPONSE": {
                    if (data.containsKey("error")) {
                        handleErrorEvent(event);
                        break;
                    }
                    // The reply to a gift request is recognized by a requestId equal to the hash
                    // code of "GIFT", and it carries the new balance.
                    if (data.containsKey("requestId") && Utils.getInt(data.get("requestId")) == "GIFT".hashCode()) {
                        memberPoint = Utils.getInt(data.get("remainPoints"), 0);
                        mGiftController.setPoints(memberPoint);
                    }
                    return;
                }
                // Replaces the room info from the event. The user list is the room's ids plus the
                // viewer, and it drives the member list, the profile cache and the online count.
                case "ROOM_IN": {
                    Logger.d(TAG, "room in");
                    Log.e("CHATROOM-EVENT", "ROOM_IN: " + strJson);

                    mRoomInfo = gson.fromJson(gson.toJson(data), RoomInfo.class);

                    List<String> users = new ArrayList<>();
                    users.addAll(mRoomInfo.getUserIds());
                    users.addAll(Collections.singleton(mAuthUserID));


                    doChatroomUsers("ROOM_IN", mRoomInfo.mOwnerId, users, strJson);
                    fetchUserInfoItemsToMap(users);

                    updateViewOnlineCount();

                    String livePointText;
                    // The cap test reads liveRankingPoints from the raw map as a Double, while the
                    // text comes from mRoomInfo.mTotalGiftPoints.
                    if (((Double) data.get("liveRankingPoints")).intValue() <= 9999999)
                        livePointText = Utility.formatPoint(mRoomInfo.mTotalGiftPoints);
                    else
                        livePointText = "9,999,999+";

                    currentLivePoint = livePointText;
                    mGiftNumText.setText(livePointText);

                    currentLiveRanking = (int) (mRoomInfo.liveRanking);

                    // The viewer's photo frame, from the first listed avatar, is added only when
                    // the room lists avatars and the entrance stream has subscribed.
                    if (mRoomInfo.avatars.size() != 0) {
                        if (comingRoomEmitter != null) {
                            mGiftAvatarAdapter.addUserFrame(Settings.getUserId(getActivity()), mRoomInfo.avatars.get(0).getImagePhotoFrame());
                        }
                    }

                    // NPC state comes with the room info; a room without it is left as is.
                    try {
                        currentTime = System.currentTimeMillis();
                        npc_StartTime = object.getJSONObject("npc").getLong("startTime");
                        npc_EndTime = object.getJSONObject("npc").getLong("endTime");
                        // Visible only inside the npc window; for example, start 1000 and end 2000
                        // with now at 1500 shows the panel.
                        if (currentTime >= npc_StartTime && currentTime < npc_EndTime) {
                            viewNPC.setVisibility(View.VISIBLE);
                        } else {
                            viewNPC.setVisibility(View.INVISIBLE);
                        }
                        npc_Round = object.getJSONObject("npc").getJSONObject("currentState").getInt("round");
                        npc_Level = object.getJSONObject("npc").getJSONObject("currentState").getInt("level");
                        npc_subLevel = object.getJSONObject("npc").getJSONObject("currentState").getInt("subLevel");
                        npc_currentPoints = object.getJSONObject("npc").getInt("currentPoints");
                        npc_thresholdPoints = object.getJSONObject("npc").getInt("thresholdPoints");
                        npc_giftList = object.getJSONObject("npc").getString("availableGiftCategoryIds");
                        // availableGiftCategoryIds is parsed as a JSON array and its first id
                        // kept: "[7, 9]" gives 7.
                        JSONArray jsonArr = new JSONArray(npc_giftList);
                        npc_giftCate = jsonArr.getInt(0);

                        txNPC_round.setText(String.valueOf(npc_Round));
                        txNPC_point.setText(npc_currentPoints + "/" + npc_thresholdPoints);
                        pgNPC_point.setProgress((int) (Double.parseDouble(String.valueOf(npc_currentPoints)) / Double.parseDouble(String.valueOf(npc_thresholdPoints)) * 100));
                        getNPC_Assets(npc_Level, npc_subLevel, npc_SateType_1);
                    } catch (Exception e) {

                    }

                    break;
                }
                // Adds the joiner to the room, records their name token, and updates the member
                // list and profile cache. When they have avatars, their entrance animation is
                // queued.
                case "ROOM_JOIN": {
                    Log.e("CHATROOM-EVENT", "ROOM_JOIN: " + strJson);

                    final String enterUserId = (String) data.get("userId");

                    final RoomJoinData enterRoomData = new Gson().fromJson(new Gson().toJson(data), RoomJoinData.class);
                    Logger.d(TAG, "room join," + enterUserId);
                    if (!TextUtils.isEmpty(enterUserId)) {
                        mRoomInfo.getUserIds().add(enterUserId);
                        String content = (String) data.get("content");
                        // The leading token is kept only when content starts with "@" and has a
                        // space after it: "@u1 joined" stores "@u1", with the "@".
                        if (content.startsWith("@") && content.indexOf(" ") > 0)
                            mIdNameMap.put(enterUserId, content.substring(0, content.indexOf(" ")));


                        doChatroomUsers("ROOM_JOIN", mRoomInfo.mOwnerId, Collections.singletonList(enterUserId), strJson);
                        fetchUserInfoItemsToMap(Collections.singletonList(enterUserId));
                    }
                    mGiftController.setIdNameMap(mIdNameMap);

                    updateViewOnlineCount();

                    // getAvatars() must be non-null here; an empty list means no entrance
                    // animation and no frame.
                    if (enterRoomData.getAvatars().size() != 0) {
                        if (comingRoomEmitter != null) {
                            comingRoomEmitter.onNext(enterRoomData);
                            mGiftAvatarAdapter.addUserFrame(enterRoomData.getUserId(), enterRoomData.getAvatars().get(0).getImagePhotoFrame());
                        }
                    }

                    return;
                }
                // Removes the leaver from the room ids. The member list update runs even when the
                // id is empty, because it matches on the event's userId.
                case "ROOM_LEAVE": {
                    String leaveUserId = (String) data.get("userId");
                    Logger.d(TAG, "room leave, " + leaveUserId);
                    if (!TextUtils.isEmpty(leaveUserId)) {
                        mRoomInfo.getUserIds().remove(leaveUserId);
                    }

                    doChatroomUsers("ROOM_LEAVE", mRoomInfo.mOwnerId, Collections.singletonList(leaveUserId), strJson);

                    updateViewOnlineCount();
                    break;
                }
                case "KICK_ALERT": {
                    beenKicked = true;
                    // kickType arrives as a Double; 1 shows the kick notice and any other value
                    // the suspend notice. beenKicked is set first, so the disconnect that follows
                    // stays silent.
                    if (((Double) data.get("kickType")) == 1)
                        showBeenKickedDialog();
                    else
                        showSuspendDialog();
                    break;
                }
                case "ROOM_NO_ENTRY": {
                    beenKicked = true;
                    showNotAllowInDialog();
                    break;
                }
                // GIFT and GIFT_PRESEND share this handler, and each one adds the event's point
                // value to the sender in the member list.
                case "GIFT_PRESEND":
                case "GIFT": {
                    if (eventName.equals("GIFT")) {
                        Log.e("CHATROOM-EVENT", "EVENT_GIFT: " + strJson);
                    }

                    if (eventName.equals("GIFT_PRESEND")) {
                        Log.e("CHATROOM-EVENT", "GIFT_PRESEND: " + strJson);
                    }

                    final String senderId = (String) data.get("userId");

                    doChatroomUsers("GIFT", mRoomInfo.mOwnerId, Collections.singletonList(senderId), strJson);

                    final String targetId = (String) data.get("targetUserId");

                    int giftPoints = Utils.getInt(data.get("totalGiftPoints"), 0);
                    Logger.d(TAG, "receive gitf, uid= " + senderId + ", tid= " + targetId);

                    // Room counters change only for gifts to the room owner. The sender joins
                    // giftUserIds once, the count grows by one, and the total is replaced by the
                    // server's running total rather than summed.
                    if (!TextUtils.isEmpty(senderId) && !TextUtils.isEmpty(targetId)) {
                        if (targetId.equals(mRoomInfo.mOwnerId)) {
                            if (!mRoomInfo.getGiftUserIds().contains(senderId))
                                mRoomInfo.getGiftUserIds().add(senderId);
                            mRoomInfo.mGiftCount++;
                            mRoomInfo.mTotalGiftPoints = giftPoints;
                            // The sender's photo frame comes from their first avatar, either typed
                            // or as a Gson map.
                            List<?> list = (List<?>) data.get("avatars");
                            if (list != null && list.size() > 0) {
                                AvatarsData avatar = null;
                                if (list.get(0) instanceof AvatarsData) {
                                    avatar = (AvatarsData) list.get(0);
                                } else if (list.get(0) instanceof LinkedTreeMap) {
                                    avatar = gson.fromJson(gson.toJsonTree(list.get(0)).getAsJsonObject(), AvatarsData.class);
                                }

                                if (avatar != null)
                                    mGiftAvatarAdapter.addUserFrame(senderId, avatar.getImagePhotoFrame());
                            }
                        }


                        String giftpic = (String) data.get("url");

                        // multiple must be present. Single gifts play their animation straight
                        // away, and multiple gifts show the slot banner only on GIFT_PRESEND,
                        // after the sender's profile picture is fetched. A multiple GIFT event
                        // plays nothing here.
                        if (!(Boolean) (data.get("multiple"))) {
                            mGiftController.playGiftAnimation(imageView, apngView, giftpic);
                        } else if ((Boolean) (data.get("multiple")) && eventName.equals("GIFT_PRESEND")) {

                            AngelLiveServiceHelper.getLiveMasterInfo(new GenericTracker() {

                                @Override

                                public void onSuccess(Response response) {
                                    if (response == null) {
                                        onError("getLiveMasterInfo");
                                        return;
                                    }
                                    UiUtils.closeProgress(getActivity(), mWaitingDialog);
                                    String hostIntroResovleData = response.getContent();
                                    LiveMasterForHostIntro user = new Gson().fromJson(hostIntroResovleData, LiveMasterForHostIntro.class);
                                    if (user == null) {
                                        onError("getLiveMasterInfo");
                                        return;
                                    }

                                    // count arrives as a Double and is shown as a whole number.
                                    showMultipleGiftInfo((String) data.get("userId"), (String) data.get("userName"), (String) data.get("giftName"), user.getProfilePicture(), (String) data.get("url"), (Double) data.get("count"));


                                }

                                @Override
                                public void onError(String message) {

                                }
                            }, (String) data.get("userId"));

                        }
                        // NPC progress applies only when npc.isNpc is the string "true". An event
                        // without an npc object throws here into the outer catch, after all other
                        // work for the event is done.
                        if (object.getJSONObject("npc").getString("isNpc").equals("true")) {
                            // Compares the stored level with the target level. At the same level,
                            // a sub-level check chooses between a type 3 reaction and a type 4
                            // sub-level change; at a new level, the level-up animation plays and
                            // the target state is adopted.
                            if (npc_Level.equals(object.getJSONObject("npc").getJSONObject("toState").getInt("level"))) {
                                boolean sameSubLevel = npc_subLevel.equals(object.getJSONObject("npc").getJSONObject("currentState").getInt("subLevel"));
                                try {
                                    if (sameSubLevel) {
                                        npc_Round = object.getJSONObject("npc").getJSONObject("currentState").getInt("round");
                                        npc_Level = object.getJSONObject("npc").getJSONObject("currentState").getInt("level");
                                        npc_subLevel = object.getJSONObject("npc").getJSONObject("currentState").getInt("subLevel");
                                        npc_currentPoints = object.getJSONObject("npc").getInt("currentPoints");
                                        npc_thresholdPoints = object.getJSONObject("npc").getInt("thresholdPoints");
                                        npc_giftList = object.getJSONObject("npc").getString("availableGiftCategoryIds");
                                        JSONArray jsonArr = new JSONArray(npc_giftList);
                                        npc_giftCate = jsonArr.getInt(0);


                                        txNPC_round.setText(String.valueOf(npc_Round));
                                        txNPC_point.setText(npc_currentPoints + "/" + npc_thresholdPoints);
                                        pgNPC_point.setProgress((int) (Double.parseDouble(String.valueOf(npc_currentPoints)) / Double.parseDouble(String.valueOf(npc_thresholdPoints)) * 100));
                                        getNPC_Assets(npc_Level, npc_subLevel, npc_SateType_3);

                                    } else {
                                        // Type 4 is requested with the old level and sub-level,
                                        // before the fields are overwritten from currentState.
                                        getNPC_Assets(npc_Level, npc_subLevel, npc_SateType_4);
                                        npc_Round = object.getJSONObject("npc").getJSONObject("currentState").getInt("round");
                                        npc_Level = object.getJSONObject("npc").getJSONObject("currentState").getInt("level");
                                        npc_subLevel = object.getJSONObject("npc").getJSONObject("currentState").getInt("subLevel");
                                        npc_currentPoints = object.getJSONObject("npc").getInt("currentPoints");
                                        npc_thresholdPoints = object.getJSONObject("npc").getInt("thresholdPoints");
                                        npc_giftList = object.getJSONObject("npc").getString("availableGiftCategoryIds");
                                        JSONArray jsonArr = new JSONArray(npc_giftList);
                                        npc_giftCate = jsonArr.getInt(0);

                                        txNPC_round.setText(String.valueOf(npc_Round));
                                        txNPC_point.setText(npc_currentPoints + "/" + npc_thresholdPoints);
                                        pgNPC_point.setProgress((int) (Double.parseDouble(String.valueOf(npc_currentPoints)) / Double.parseDouble(String.valueOf(npc_thresholdPoints)) * 100));

                                    }
                                } catch (Exception e) {

                                }
                            } else {
                                try {
                                    // npc_Level_Up is the URL stored by the last asset fetch that
                                    // finished.
                                    mGiftController.playGiftAnimation(imageView, apngView, npc_Level_Up);
                                    npc_Round = object.getJSONObject("npc").getJSONObject("toState").getInt("round");
                                    npc_Level = object.getJSONObject("npc").getJSONObject("toState").getInt("level");
                                    npc_subLevel = object.getJSONObject("npc").getJSONObject("toState").getInt("subLevel");
                                    npc_currentPoints = object.getJSONObject("npc").getInt("currentPoints");
                                    npc_thresholdPoints = object.getJSONObject("npc").getInt("thresholdPoints");
                                    npc_giftList = object.getJSONObject("npc").getString("availableGiftCategoryIds");
                                    JSONArray jsonArr = new JSONArray(npc_giftList);
                                    npc_giftCate = jsonArr.getInt(0);

                                    txNPC_round.setText(String.valueOf(npc_Round));
                                    txNPC_point.setText(npc_currentPoints + "/" + npc_thresholdPoints);
                                    pgNPC_point.setProgress((int) (Double.parseDouble(String.valueOf(npc_currentPoints)) / Double.parseDouble(String.valueOf(npc_thresholdPoints)) * 100));
                                    getNPC_Assets(npc_Level, npc_subLevel, npc_SateType_1);
                                } catch (Exception e) {

                                }
                            }
                            // After any NPC gift, the panel returns to the type 1 animation five
                            // seconds later, using the NPC fields as they are at that moment.
                            timer = new CountDownTimer(5000, 1000) {
                                @Override
                                public void onTick(long millisUntilFinished) {

                                }

                                @Override
                                public void onFinish() {

                                    getNPC_Assets(npc_Level, npc_subLevel, npc_SateType_1);
                                    timer.cancel();
                                }
                            }.start();

                        }
                    }

                    break;
                }
                case "BARRAGE": {
                    receiveBarrageData(new Gson().fromJson(new Gson().toJson(data), BarrageData.class));
                    break;
                }
                // Example: liveRankingPoints 12345.0 shows 12345 through formatPoint, and
                // liveRanking 3.0 sets the ranking to 3.
                case "LIVE_RANKING": {

                    String livePointText;
                    if (((Double) data.get("liveRankingPoints")).intValue() <= 9999999)
                        livePointText = Utility.formatPoint(((Double) data.get("liveRankingPoints")).intValue());
                    else
                        livePointText = "9,999,999+";

                    currentLivePoint = livePointText;
                    currentLiveRanking = ((Double) data.get("liveRanking")).intValue();
                    mGiftNumText.setText(livePointText);
                    break;
                }
                // The reminder text is shown only once the rank stream has subscribed.
                case "LIVE_RANKING_REMINT": {
                    if (rankAnnouncementEmitter != null)
                        rankAnnouncementEmitter.onNext((String) data.get("content"));
                    break;
                }
                // Needs the npc window from an earlier ROOM_IN; before that, the unboxing fails
                // and the outer catch absorbs the event. Inside the window, an isAngry of "true"
                // plays type 2 for five seconds, then type 1.
                case "NPC_ANGRY": {
                    currentTime = System.currentTimeMillis();
                    if (currentTime >= npc_StartTime && currentTime < npc_EndTime) {
                        viewNPC.setVisibility(View.VISIBLE);
                        if (object.getString("isAngry").equals("true")) {
                            getNPC_Assets(npc_Level, npc_subLevel, npc_SateType_2);
                            timer = new CountDownTimer(5000, 1000) {
                                @Override
                                public void onTick(long millisUntilFinished) {

                                }

                                @Override
                                public void onFinish() {

                                    getNPC_Assets(npc_Level, npc_subLevel, npc_SateType_1);
                                    timer.cancel();
                                }
                            }.start();

                        }

                    } else {
                        viewNPC.setVisibility(View.INVISIBLE);
                    }
                    break;
                }
                // Marquee items go into the level-sorted announcement queue.
                case "MARQUEE": {
                    AnnouncementData announcementData = new Gson().fromJson(new Gson().toJson(data), AnnouncementData.class);
                    if (announcementEmitter != null)
                        announcementEmitter.onNext(announcementData);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels any rank animation still on the view, then plays it once. While it plays, the
     * gift-number button and text give way to the reminder text.
     */
    private void showRankAnnouncementView(final String text) {
        ApngImageLoader.getInstance().cancelDisplayTask(rankAnnouncementBg);
        ApngImageLoader.getInstance().displayApng("assets://apng/rank_announcement.png", rankAnnouncementBg, new ApngImageLoader.ApngConfig(1, true, true), new ApngListener() {
            @Override
            public void onAnimationStart(ApngDrawable drawable) {
                super.onAnimationStart(drawable);
                giftNumberBtn.setVisibility(View.GONE);
                giftNumberText.setVisibility(View.GONE);
                rankAnnouncementBg.setVisibility(View.VISIBLE);
                rankAnnouncement.setVisibility(View.VISIBLE);
                rankAnnouncement.setText(text);
            }

            @Override
            public void onAnimationEnd(ApngDrawable drawable) {
                super.onAnimationEnd(drawable);
                rankAnnouncementBg.setVisibility(View.GONE);
                rankAnnouncement.setVisibility(View.GONE);
                giftNumberBtn.setVisibility(View.VISIBLE);
                giftNumberText.setVisibility(View.VISIBLE);
            }
        });
    }


    /**
     * Starts the next queued announcement unless one is playing; the end of each animation calls
     * back here. An empty queue hides the announcement views 1.5 seconds later.
     */
    private void prepareShowAnnouncement() {
        if (isAnnouncementPlay) return;
        if (announcementDataList.size() > 0) {
            AnnouncementData nextData = null;
            synchronized (announcementListSyncLock) {
                nextData = announcementDataList.get(0);
                announcementDataList.remove(0);
            }

            if (isAnnouncementPlay) return;
            showAnnouncementView(nextData.getContent());
        } else {
            Observable
                    .timer(1500, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.newThread())
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) throws Exception {
                            announcementBackground.setVisibility(View.INVISIBLE);
                            announcementIcon.setVisibility(View.INVISIBLE);
                            announcement.setVisibility(View.INVISIBLE);
                        }
                    });
        }
    }

    /**
     * Shows the text over a ten-second marquee animation. isAnnouncementPlay is set when the
     * animation starts and cleared when it ends, and that end then pulls the next item.
     */
    private void showAnnouncementView(final String text) {
        announcementBackground.setVisibility(View.VISIBLE);
        announcementIcon.setVisibility(View.VISIBLE);
        announcement.setVisibility(View.VISIBLE);
        Animation blink = AnimationUtils.loadAnimation(getActivity(), R.anim.marquee_announcement);
        blink.setDuration(10000);
        blink.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                isAnnouncementPlay = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                isAnnouncementPlay = false;
                prepareShowAnnouncement();
            }
        });

        announcement.setText(text);
        // measure(0, 0) uses UNSPECIFIED specs, which gives the text's natural size.
        announcement.measure(0, 0);
        int h = announcement.getMeasuredHeight();
        int w = announcement.getMeasuredWidth();

        announcement.startAnimation(blink);
    }

    /**
     * Hide timers for the two gift banner slots; a repeat gift in a slot disposes that slot's
     * timer so the five seconds start again.
     */
    private Disposable disposableGift1, disposableGift2;

    /**
     * A sender keeps the same slot while their banner shows, and each repeat refreshes the count
     * and picture and restarts the five-second timer. With both slots held by others, the gift
     * waits in the pending queue. Example: u1 in slot 0, u2 in slot 1, u3 queued; when slot 0's
     * timer fires, u3 takes slot 0.
     */
    public void showMultipleGiftInfo(String giftUserId, String userName, String giftName, String profilePicture, String gifImgPath, double giftCount) {
        final int slot = requestGiftSlot(giftUserId);
        if (slot == 0) {
            if (disposableGift1 != null) {
                disposableGift1.dispose();
            }
            // A count of 3.0 shows as "X3".
            giftInfoAutoNum.setText("X" + (int) giftCount);
            Glide.with(getActivity()).load(gifImgPath).into(giftInfoPic);

            PlayApngHelper playApngHelper = new PlayApngHelper(getActivity(),gifImgPath);
            playApngHelper.setLoopTimes(1);
            playApngHelper.into(Glide.with(getContext()),giftInfoPic);

            // The sender name, gift name, avatar and looping background are set only when the slot
            // was hidden, so repeats change only the count and picture.
            if (giftInfoLayout.getVisibility() == View.INVISIBLE) {
                giftInfoLayout.setVisibility(View.VISIBLE);
                giftInfoUserName.setText(userName);
                giftInfoGiftName.setText(giftName);

                Glide.with(getActivity()).load(profilePicture).into(giftInfoAvatar);

                ApngImageLoader.getInstance().displayApng("assets://apng/gift_full_auto_bg.png", giftInfoAutoBg, new ApngImageLoader.ApngConfig(Integer.MAX_VALUE, true, true), new ApngListener() {
                    @Override
                    public void onAnimationStart(ApngDrawable drawable) {
                        super.onAnimationStart(drawable);
                        giftInfoLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(ApngDrawable drawable) {
                        super.onAnimationEnd(drawable);

                    }
                });
            }
            // When the timer fires, the slot hides, its animations stop, its images clear, the
            // slot is released and the next pending gift is shown.
            disposableGift1 = Observable.timer(5, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) throws Exception {
                            giftInfoLayout.setVisibility(View.INVISIBLE);
                            ApngDrawable apngDrawable = ApngDrawable.getFromView(giftInfoPic);
                            if (apngDrawable != null && apngDrawable.isRunning()) {
                                apngDrawable.stop();
                            }
                            giftInfoPic.setImageDrawable(null);

                            ApngDrawable apngDrawable2 = ApngDrawable.getFromView(giftInfoAutoBg);
                            if (apngDrawable2 != null && apngDrawable2.isRunning()) {
                                apngDrawable2.stop();
                            }

                            giftInfoAutoBg.setImageDrawable(null);

                            releaseGiftSlot(0);
                            showNextGift();
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            Log.d(TAG, throwable.getMessage());
                        }
                    });
        } else if (slot == 1) {
            // Slot 1 mirrors slot 0, using the views ending in 2.
            if (disposableGift2 != null) {
                disposableGift2.dispose();
            }

            giftInfoAutoNum2.setText("X" + (int) giftCount);
            Glide.with(getActivity()).load(gifImgPath).into(giftInfoPic2);

            PlayApngHelper playApngHelper = new PlayApngHelper(getActivity(),gifImgPath);

            playApngHelper.setLoopTimes(1);
            playApngHelper.into(Glide.with(getActivity()),giftInfoPic2);

            if (giftInfoLayout2.getVisibility() == View.INVISIBLE) {
                giftInfoLayout2.setVisibility(View.VISIBLE);

                Glide.with(getActivity()).load(profilePicture).into(giftInfoAvatar2);
                giftInfoUserName2.setText(userName);
                giftInfoGiftName2.setText(giftName);

                ApngImageLoader.getInstance().displayApng("assets://apng/gift_full_auto_bg.png", giftInfoAutoBg2, new ApngImageLoader.ApngConfig(Integer.MAX_VALUE, true, true), new ApngListener() {
                    @Override
                    public void onAnimationStart(ApngDrawable drawable) {
                        super.onAnimationStart(drawable);

                    }

                    @Override
                    public void onAnimationEnd(ApngDrawable drawable) {
                        super.onAnimationEnd(drawable);

                    }
                });
            }
            disposableGift2 = Observable.timer(5, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) throws Exception {
                            giftInfoLayout2.setVisibility(View.INVISIBLE);

                            ApngDrawable apngDrawable = ApngDrawable.getFromView(giftInfoPic2);
                            if (apngDrawable != null && apngDrawable.isRunning()) {
                                apngDrawable.stop();
                            }
                            giftInfoPic2.setImageDrawable(null);

                            ApngDrawable apngDrawable2 = ApngDrawable.getFromView(giftInfoAutoBg2);
                            if (apngDrawable2 != null && apngDrawable2.isRunning()) {
                                apngDrawable2.stop();
                            }

                            giftInfoAutoBg2.setImageDrawable(null);

                            releaseGiftSlot(1);
                            showNextGift();
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            Log.d(TAG, throwable.getMessage());
                        }
                    });

        } else {
            // Both slots belong to other senders.
            addToPendingMultiGift(giftUserId, userName, giftName, profilePicture, gifImgPath, giftCount);
        }
    }

    /**
     * Snapshot of a multiple-gift banner waiting for a free slot.
     */
    private class PendingMultiGift {
        public String userId;
        public String userName;
        public String giftName;
        public String userAvatar;
        public String giftCover;
        public double count;

        public PendingMultiGift(String giftUserId, String userName, String giftName, String profilePicture, String gifImgPath, double count) {
            this.userId = giftUserId;
            this.userName = userName;
            this.giftName = giftName;
            this.userAvatar = profilePicture;
            this.giftCover = gifImgPath;
            this.count = count;
        }
    }

    /**
     * FIFO of waiting banners, read and written under pendingMultiGiftListSyncLock.
     */
    private Queue<PendingMultiGift> pendingMultiGiftQueue = new LinkedList<>();

    /**
     * Sender id holding each banner slot; "" marks a free slot.
     */
    private String slotOwner[] = {"", ""};

    /**
     * Guards slotOwner and the pending queue. showNextGift calls showMultipleGiftInfo while
     * holding it, which works because Java monitors are reentrant.
     */
    private final Object pendingMultiGiftListSyncLock = new Object();

    /**
     * Shows at most one pending banner; each slot release calls it once.
     */
    private void showNextGift() {
        synchronized (pendingMultiGiftListSyncLock) {
            if (pendingMultiGiftQueue.size() > 0) {
                PendingMultiGift item = pendingMultiGiftQueue.poll();
                showMultipleGiftInfo(item.userId, item.userName, item.giftName, item.userAvatar, item.giftCover, item.count);
            }
        }
    }

    private void releaseGiftSlot(int slot) {
        synchronized (pendingMultiGiftListSyncLock) {
            slotOwner[slot] = "";
        }
    }

    /**
     * Returns the sender's own slot if they hold one, else claims the first free slot, else -1.
     * Example with owners ["u1", ""]: u1 gets 0, u2 claims 1, and then u3 gets -1.
     */
    private int requestGiftSlot(String uid) {
        synchronized (pendingMultiGiftListSyncLock) {
            for (int i = 0; i < slotOwner.length; i++) {
                if (uid.equals(slotOwner[i]))
                    return i;
            }

            for (int i = 0; i < slotOwner.length; i++) {
                if (slotOwner[i].isEmpty()) {
                    slotOwner[i] = uid;
                    return i;
                }
            }

            return -1;
        }
    }

    /**
     * Merges repeats: a queued item with the same sender and gift name takes the new count instead
     * of adding a second entry. Example: u1's gift g queued at 3, then a new event with count 5,
     * leaves one item with count 5.
     */
    private void addToPendingMultiGift(String userId, String userName, String giftName, String profilePicture, String gifImgPath, double count) {
        synchronized (pendingMultiGiftListSyncLock) {
            boolean isNewGift = true;
            for (PendingMultiGift item : pendingMultiGiftQueue) {
                if (item.userId.equals(userId)
                        && item.giftName.equals(giftName)) {
                    item.count = count;
                    isNewGift = false;
                }
            }
            if (isNewGift)
                pendingMultiGiftQueue.add(new PendingMultiGift(userId, userName, giftName, profilePicture, gifImgPath, count));
        }
    }

    /**
     * Queues the barrage and tries to start a free lane.
     */
    private void receiveBarrageData(BarrageData data) {
        synchronized (danmakuListSyncLock) {
            barrageDataList.add(data);
        }
        prepareShowBarrageData();
    }

    /**
     * Picks a random start lane (1 to 99, modulo 3) and tries the lanes in rotation. When all
     * three are busy, the item waits until a lane finishes and calls back here. Example: 40 gives
     * lane 1 first, then 2, then 0.
     */
    private void prepareShowBarrageData() {
        if (barrageDataList == null || barrageDataList.size() <= 0)
            return;

        int random = (int) (Math.random() * (99) + 1);
        if (!isDanmakuStarting[random % 3]) {
            showBarrageData(random % 3);
        } else if (!isDanmakuStarting[(random + 1) % 3]) {
            showBarrageData((random + 1) % 3);
        } else if (!isDanmakuStarting[(random + 2) % 3]) {
            showBarrageData((random + 2) % 3);
        }
    }

    /**
     * Marks the lane busy, takes the oldest barrage and fills the lane with avatar, name, content
     * and medals. The second barrage kind first plays a one-time intro animation in the lane and
     * then scrolls; other barrages scroll at once. The lane frees itself when the scroll animation
     * ends.
     */
    private void showBarrageData(final int position) {
        isDanmakuStarting[position] = true;
        BarrageData data;
        synchronized (danmakuListSyncLock) {
            data = barrageDataList.get(0);
            barrageDataList.remove(0);
        }
        Animation blink = AnimationUtils.loadAnimation(getActivity(), R.anim.marquee);
        blink.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                danmakuView[position].setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Frees the lane and pulls the next queued barrage.
                danmakuView[position].setVisibility(View.INVISIBLE);
                isDanmakuStarting[position] = false;
                prepareShowBarrageData();
            }
        });

        // The avatar stays empty while the sender's info is not yet in mIdUserInfoMap.
        Glide.with(this).load(mIdUserInfoMap.get(data.getUserId()) != null ? mIdUserInfoMap.get(data.getUserId()).getProfilePicture() : null).into(danmakuAvatar[position]);
        this.danmakuName[position].setText(data.getUserName());
        this.danmakuContent[position].setText(data.getContent());

        // Old medals are cleared first. When avatars are present, the first avatar's full image
        // comes first, then each avatar's short image, including the first's; the first avatar
        // also sets the lane's photo frame.
        danmakuMedal[position].removeAllViews();
        if (data.getAvatars().size() > 0) {
            View metalView = LayoutInflater.from(getActivity()).inflate(R.layout.view_metal_img, null);
            ImageView metalImg = metalView.findViewById(R.id.metal);

            if (!TextUtils.isEmpty(data.getAvatars().get(0).getImageAvatarFull())) {
                Glide.with(this).load(data.getAvatars().get(0).getImageAvatarFull()).into(metalImg);
                danmakuMedal[position].addView(metalView);
            }

            for (int i = 0; i < data.getAvatars().size(); i++) {
                View metalView1 = LayoutInflater.from(getActivity()).inflate(R.layout.view_metal_img, null);
                ImageView metalImg1 = metalView1.findViewById(R.id.metal);

                if (i == 0) {
                    if (!TextUtils.isEmpty(data.getAvatars().get(i).getImagePhotoFrame())) {
                        Glide.with(this).load(data.getAvatars().get(i).getImagePhotoFrame()).into(danmakuAvatarFrame[position]);
                    }

                    if (!TextUtils.isEmpty(data.getAvatars().get(i).getImageAvatarShort())) {
                        Glide.with(this).load(data.getAvatars().get(i).getImageAvatarShort()).into(metalImg1);
                        danmakuMedal[position].addView(metalView1);
                    }
                } else {
                    if (!TextUtils.isEmpty(data.getAvatars().get(i).getImageAvatarShort())) {
                        Glide.with(this).load(data.getAvatars().get(i).getImageAvatarShort()).into(metalImg1);
                        danmakuMedal[position].addView(metalView1);
                    }
                }
            }
            danmakuMedal[position].requestLayout();
        }

        // Only barrages of the second kind in chatData get the intro animation; with chatData
        // null, every barrage scrolls at once.
        if (chatData != null && data.getBarrageId() == chatData.getBarrages().get(1).getId()) {
            ApngImageLoader.getInstance().displayApng("assets://apng/ani_danmaku.png", danmakuAni[position], new ApngImageLoader.ApngConfig(1, true, true), new ApngListener() {
                @Override
                public void onAnimationStart(ApngDrawable drawable) {
                    super.onAnimationStart(drawable);
                    danmakuAni[position].setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(ApngDrawable drawable) {
                    super.onAnimationEnd(drawable);
                    danmakuAni[position].setVisibility(View.INVISIBLE);

                    danmakuView[position].startAnimation(blink);
                }
            });
        } else {
            danmakuView[position].startAnimation(blink);
        }
    }

    /**
     * Guards barrageDataList between the socket path that adds items and the lane code that
     * removes them.
     */
    final Object danmakuListSyncLock = new Object();
    /**
     * True while a lane is animating; prepareShowBarrageData starts only lanes marked false.
     */
    boolean[] isDanmakuStarting = new boolean[]{false, false, false};
    /**
     * Pending barrages in arrival order; showBarrageData always takes index 0.
     */
    List<BarrageData> barrageDataList = new ArrayList<>();

    /**
     * Set when the entrance stream subscribes; ROOM_IN and ROOM_JOIN check it before adding frames
     * or pushing entrances.
     */
    private ObservableEmitter comingRoomEmitter;

    /**
     * Fetches the joiner's profile for their picture, then shows the entrance with their first
     * avatar and name; a failed fetch only closes the progress dialog.
     */
    private void showComingRoomView(final RoomJoinData data) {
        AngelLiveServiceHelper.getLiveMasterInfo(new GenericTracker() {

            @Override
            public void onSuccess(Response response) {
                if (response == null) {
                    onError("getLiveMasterInfo");
                    return;
                }
                UiUtils.closeProgress(getActivity(), mWaitingDialog);
                String hostIntroResovleData = response.getContent();
                LiveMaster user = new Gson().fromJson(hostIntroResovleData, LiveMaster.class);
                if (user == null) {
                    onError("getLiveMasterInfo");
                    return;
                }
                showComingRoomView(data.getAvatars().get(0), data.getUserName(), user.getProfilePicture());
            }

            @Override
            public void onError(String message) {
                UiUtils.closeProgress(getActivity(), mWaitingDialog);
            }
        }, data.getUserId());
    }

    /**
     * Plays the avatar's debut animation once, on apngView and on the banner background. The
     * banner shows when playback starts, fills in the avatar, name and avatar title four seconds
     * later, and hides when playback ends.
     */
    protected void showComingRoomView(final AvatarsData avatarsData, final String userName, final String profilePicture) {

        PlayApngHelper playApngHelper = new PlayApngHelper(getActivity(),avatarsData.getImageDebutBasic());
        playApngHelper.setLoopTimes(1);
        playApngHelper.into(Glide.with(getActivity()),apngView);
        playApngHelper.setAnimatePngListener(new PlayApngHelper.AnimatePngListener() {
            @Override
            public void onAnimationStart(ApngDrawable drawable) {
                comingRoomLayout.setVisibility(View.VISIBLE);

                new CountDownTimer(4000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {

                        Glide.with(getActivity()).load(profilePicture).into(comingRoomAvatar);
                        comingRoomName.setText(userName);
                        comingRoomTitle.setText(avatarsData.getAvatarName());

                        comingRoomAvatar.setVisibility(View.VISIBLE);
                        comingRoomName.setVisibility(View.VISIBLE);
                        comingRoomTitle.setVisibility(View.VISIBLE);
                        cancel();
                    }
                }.start();
            }

            @Override
            public void onAnimationEnd(ApngDrawable drawable) {
                comingRoomLayout.setVisibility(View.INVISIBLE);

                comingRoomAvatar.setVisibility(View.INVISIBLE);
                comingRoomName.setVisibility(View.INVISIBLE);
                comingRoomTitle.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onFixedPng(Drawable drawable) {

            }
        });
        playApngHelper.into(Glide.with(getActivity()),comingRoomBg);
    }

    /**
     * Shown for KICK_ALERT with a kickType other than 1.
     */
    private void showSuspendDialog() {
        if (getActivity() != null) {
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.you_are_suspend)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Activity a = getActivity();
                            if (a != null)
                                a.finish();
                        }
                    })
                    .setCancelable(false)
                    .create();
            dialog.show();
        }
    }

    /**
     * An error reply to the authorization request, recognized by a requestId equal to the hash
     * code of "AUTH", starts the five-second awaitConnect check; other errors are only logged.
     */
    protected void handleErrorEvent(Event event) {
        HashMap<String, Object> data = event.getDataMap();
        Logger.d(TAG, "socket error event:" + data.get("error"));

        if (data.containsKey("requestId") && Utils.getInt(data.get("requestId")) == "AUTH".hashCode()) {
            Logger.d(TAG, "Socket auth failed.");
            awaitConnect();
        }
    }

    /**
     * Lock for the level-sorted marquee queue below; isAnnouncementPlay keeps a second
     * announcement from starting while one plays.
     */
    private Object announcementListSyncLock = new Object();
    private List<AnnouncementData> announcementDataList = new ArrayList<>();
    private boolean isAnnouncementPlay = false;

    /**
     * Shows controller text as a chat row. The event has no name, so getView colors it through its
     * default branch and it gets no join icon.
     */
    @Override
    public void onMessage(String content) {
        Event event = new Event();
        HashMap<String, Object> data = new HashMap<>();
        data.put("content", content);
        event.setDataMap(data);
        mMsgAdapter.add(event);
    }

    /**
     * Controllers send their actions through this fragment's socket.
     */
    @Override
    public void onSendSocketAction(Action action) {
        mSocket.sendAction(action);
    }

    /**
     * Dispatches taps for the buttons wired in setupImageButton and for the send button.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close_live_btn:
                // Hides the keyboard first if the edit field has it, then hands over to the close
                // hook.
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null && imm.isActive(mMsgEdit))
                    imm.hideSoftInputFromWindow(mMsgEdit.getWindowToken(), 0);
                confirmFinish();
                break;
            case R.id.live_full_msg_btn:
                setFullMode(false);
                break;
            case R.id.live_full_btn:
                setFullMode(true);
                break;
            case R.id.msg_send_btn:
                sendChatMessage();
                break;
            case R.id.gift_number_btn:
                new RankDialog.Builder(getActivity()).build().show();
                break;
            default:
                break;
        }
    }

    /**
     * Hook for the close button; it does nothing here.
     */
    protected void confirmFinish() {

    }

    /**
     * Bound by ButterKnife in onCreateView.
     */
    @OnClick(R.id.live_msg_btn)
    void onLiveMsgBtnClick() {
        setInputMode(true);
    }

    // -- Host intro dialog
    LiveMaster mLiveMaster;
    /**
     * Viewer's user id from the AUTH event; taps on the viewer's own rows and avatars are ignored
     * by comparing with it.
     */
    String mAuthUserID;

    /**
     * Shows a progress dialog, fetches the user's profile and opens the member dialog; null
     * responses and failures close the progress dialog.
     */
    public void showHostIntro(final String liveMasterUuid) {
        mWaitingDialog = UiUtils.showProgress(getActivity(), getString(R.string.please_wait));
        AngelLiveServiceHelper.getLiveMasterInfo(new GenericTracker() {
            @Override
            public void onSuccess(Response response) {
                if (response == null) {
                    onError("getLiveMasterInfo");
                    return;
                }
                UiUtils.closeProgress(getActivity(), mWaitingDialog);
                String hostIntroResolveData = response.getContent();
                LiveMaster user = new Gson().fromJson(hostIntroResolveData, LiveMaster.class);
                if (user == null) {
                    onError("getLiveMasterInfo");
                    return;
                }
                Bundle args = new Bundle();
                args.putParcelable("bundle_livemaster", user);
                new HostIntroDialogFragment().setArguments(args);

                showMemberInfoDialog(user);
            }

            @Override
            public void onError(String message) {
                Logger.d(TAG, "error when fetch uer info:" + liveMasterUuid);
                UiUtils.closeProgress(getActivity(), mWaitingDialog);
            }
        }, liveMasterUuid);
    }

    ClientInfoDialog clientInfoDialog;

    /**
     * Builds and shows the profile dialog for a user. The kick action is offered to controllers,
     * by their stored role or by the first room role, for anyone except the host and the viewer;
     * unless the stored role already qualifies, mRoomInfo.roles must hold at least one entry. The
     * level text joins the level name string with its number.
     */
    private void showMemberInfoDialog(final LiveMaster liveMaster) {

        clientInfoDialog = new ClientInfoDialog.Builder(getActivity())
                .setId(liveMaster.getId())
                .setAvatar(liveMaster.getProfilePicture())
                .setName(liveMaster.getUserName())
                .setFans(liveMaster.fansCount)
                .setLike(liveMaster.likeCount)
                .setTrack(liveMaster.trackerCount)
                .setInfo(liveMaster.description)
                .setIsTrack(liveMaster.tracked)
                .setKickVisible((Settings.getUserData().isRoleController() || mRoomInfo.roles.get(0).equals("ROLE_LIVE_CONTROLLER")) && !liveMaster.getId().equals(mLiveMaster.getId()) && !liveMaster.getId().equals(Settings.getUserData().getId()))
                .setLevelString(String.format("%s%s", getString(liveMaster.userLevel.getLevelStrId()), liveMaster.userLevel.levelNum))
                .setLevelImage(liveMaster.userLevel.getProfileLevelImage())
                .setOnClickListener(new ClientInfoDialog.OnClickListener() {
                    @Override
                    public void onReportClick() {
                        ReportActivity.startActivity(getActivity(), liveMaster.getId(), ReportActivity.TYPE_MASTER);
                    }

                    @Override
                    public void onTrackClick() {
                        // Toggles following through the service. Following the room's host also
                        // sends the socket track action, and unfollowing the host also calls
                        // cancelTrackHost.
                        if (!liveMaster.tracked) {
                            AngelLiveServiceHelper.trackLiveMaster(new GenericTracker() {

                                @Override
                                public void onSuccess(Response response) {

                                    clientInfoDialog.setTrackString(true);
                                    liveMaster.tracked = true;
                                    if (liveMaster.getId().equals(mLiveMaster.getId()))
                                        trackHost();
                                }

                                @Override
                                public void onError(String message) {
                                    Logger.e(TAG, message);
                                }
                            }, liveMaster.getId());
                        } else {
                            AngelLiveServiceHelper.untrackLiveMaster(new GenericTracker() {
                                @Override
                                public void onSuccess(Response response) {
                                    Settings.refreshUserData();

                                    clientInfoDialog.setTrackString(false);
                                    liveMaster.tracked = false;
                                    if (liveMaster.getId().equals(mLiveMaster.getId()))
                                        cancelTrackHost();
                                }

                                @Override
                                public void onError(String message) {
                                    Logger.e(TAG, message);
                                }
                            }, liveMaster.getId());
                        }
                    }

                    @Override
                    public void onTagClick() {
                        replyMsgTo(liveMaster);
                        clientInfoDialog.dismiss();
                    }

                    // Opens the user's home page either way. A room id above 0 opens it directly;
                    // an id of 0 or less, or any failure, goes through onError, which opens it as
                    // well.
                    @Override
                    public void onHomeClick() {
                        final ProgressDialog progressDialog = UiUtils.showProgress(getActivity(), getString(R.string.please_wait));
                        AngelLiveServiceHelper.getLiveInfo(liveMaster.getId(), new GenericTracker() {

                            @Override
                            public void onSuccess(Response response) {
                                final int roomId = Utils.getInt(response.getJsonObj().get("roomId"));
                                Logger.d(TAG, "get room id:" + roomId);
                                if (roomId <= 0) {
                                    onError("Invalid room id");
                                    return;
                                }

                                if (getActivity() != null && isAdded()) {
                                    HostIntroActivity.startActivity(getContext(), liveMaster);
                                    UiUtils.closeProgress(getActivity(), progressDialog);
                                }
                            }

                            @Override
                            public void onError(String message) {
                                Logger.d(TAG, message);
                                HostIntroActivity.startActivity(getActivity(), liveMaster);
                                UiUtils.closeProgress(getActivity(), progressDialog);
                            }
                        });
                    }

                    @Override
                    public void onKickClick() {
                        showKickDialog(liveMaster.getId(), liveMaster.getUserName());
                    }
                })
                .build();
        clientInfoDialog.show();

    }


    public void replyMsgTo(LiveMaster liveMaster) {
        setInputMode(true);
        mMsgEdit.setText(String.format(Locale.US, "@%s ", liveMaster.getDisplayName()));
        mMsgEdit.setSelection(mMsgEdit.getText().length());
    }

    /**
     * Sends the socket track action and marks the room as followed.
     */
    public void trackHost() {
        Logger.d(TAG, "trackHost");
        mSocket.sendTrackAction();
        mRoomInfo.mTracked = true;
        Settings.refreshUserData();
    }

    /**
     * Unfollows the host through the service and, on success, marks the room as not followed.
     */
    public void cancelTrackHost() {
        Logger.d(TAG, "cancelTrackHost");
        AngelLiveServiceHelper.untrackLiveMaster(new GenericTracker() {
            @Override
            public void onSuccess(Response response) {
                Logger.d(TAG, "target id:" + mLiveMaster.getId() + ", tracked:false");
                mRoomInfo.mTracked = false;
                Settings.refreshUserData();
            }

            @Override
            public void onError(String message) {
                Logger.e(TAG, message);
            }
        }, mLiveMaster.getId());
    }

    public void replyHost() {
        Logger.d(TAG, "replyHost");
        // Reply host chat
        replyMsgTo(mLiveMaster);
    }

    public void setPanelViewVisibility(boolean visible) {
        panelView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Opens the member list over fragment_container with the current members and the host's name
     * and picture; the fragment is added, not replaced, and no back stack entry is made.
     */
    @OnClick(R.id.pic_layout)
    void onPicClick() {
        ChatMemberFragment chatMemberFragment = ChatMemberFragment.newInstance();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("MEMBER_DATA", chatMemberModelArrayList);
        bundle.putString("MASTER_NAME", mLiveMaster.nickname);
        bundle.putString("MASTER_PIC", mLiveMaster.getProfilePicture());
        chatMemberFragment.setArguments(bundle);

        getFragmentManager().beginTransaction()
                .add(R.id.fragment_container, chatMemberFragment)
                .commit();

    }

    /**
     * Fetches the full NPC animation list on each call. For each entry at the given level it sets
     * the NPC name and level-up URL; where the sub-level also matches, every map item of the given
     * type starts looping in imgNPC. Example: level 2, sub-level 1 and type "1" play the type-1
     * map URLs of entry (2, 1).
     */
    private void getNPC_Assets(final Integer level, final Integer subLevel, final String type) {
        String url = Settings.getBaseHost() + "/api/v1/npc/animationList";
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("CHATROOM-EVENT", "NPC-ASSETS: " + response);


                        try {
                            JSONArray jsonArray = new JSONArray(response);

                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);

                                if (level.equals(jsonObject.getInt("level"))) {
                                    txNPC_name.setText(jsonObject.getString("npcRemark"));
                                    npc_Level_Up = jsonObject.getString("levelUpUrl");
                                    if (subLevel.equals(jsonObject.getInt("subLevel"))) {
                                        JSONArray jsonArray2 = new JSONArray(jsonObject.getString("map"));
                                        for (int j = 0; j < jsonArray2.length(); j++) {
                                            if (type.equals(jsonArray2.getJSONObject(j).getString("type"))) {
                                                PlayApngHelper helper = new PlayApngHelper(getActivity(),jsonArray2.getJSONObject(j).getString("url"));
                                                helper.setLoopTimes(Integer.MAX_VALUE);
                                                helper.into(Glide.with(getActivity()),imgNPC);
                                            }
                                        }

                                    }
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("ERROR", "error => " + error.toString());
            }
        }
        ) {
            // Each request carries the current auth token and nonce headers.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();

                params.put("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                params.put("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());

                return params;
            }
        };

        // A 500000 ms timeout, with Volley's default retry count and backoff.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                500000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Reuses one request queue, created on the first call.
        if (npcRequestQueue == null)
            npcRequestQueue = Volley.newRequestQueue(getContext());
        npcRequestQueue.add(stringRequest);

    }

    /**
     * Keeps chatMemberModelArrayList in step with room events and re-sorts it by gift points,
     * highest first, with ties broken by earlier join time. Example: (100 pts, t=5), (100, t=2),
     * (300, t=9) sorts as 300, then the t=2 entry, then t=5. JSON errors are printed and leave the
     * list as it was at the failing step.
     */
    private void doChatroomUsers(String ChatStatus, final String roomOwner, final List<String> userId, String strJson) {
        try {


            // strJson is the event data serialized in onRxEvent. ROOM_IN carries a users array;
            // the other events carry the single user's fields at the top level.
            final JSONObject obj = new JSONObject(strJson);
            Log.e("CHAT-MEMBER", strJson);

            switch (ChatStatus) {
                case "ROOM_IN":
                    AngelLiveServiceHelper.getUsersInfo(new ArrayList<>(userId), new GenericTracker() {

                        @Override
                        public void onSuccess(Response response) {
                            if (response == null) {
                                onError("fetchUserInfoItemsToMap");
                                return;
                            }


                            try {
                                // Builds one entry per fetched profile except the room owner. The
                                // room's users entry with the same id supplies points, join time,
                                // frame and level, and the profile supplies name and thumbnail.
                                // The viewer's entry comes from the event's top-level fields and
                                // the locally stored user level.
                                JSONArray jsonArray2 = obj.getJSONArray("users");

                                String strJson2 = response.getContent();

                                JSONArray userInfoJsonArray = new JSONObject(strJson2).getJSONArray("users");
                                for (int i = 0; i < userInfoJsonArray.length(); i++) {

                                    if (!userInfoJsonArray.getJSONObject(i).getString("id").equals(roomOwner)) {

                                        String UserName = userInfoJsonArray.getJSONObject(i).getString("nickname");

                                        // An empty thumbnail is stored as the literal text "NULL".
                                        String UserThumb = userInfoJsonArray.getJSONObject(i).getString("profileThumbPicture").isEmpty() ? "NULL" : userInfoJsonArray.getJSONObject(i).getString("profileThumbPicture");


                                        for (int i2 = 0; i2 < jsonArray2.length(); i2++) {

                                            if (jsonArray2.getJSONObject(i2).getString("id").equals(userInfoJsonArray.getJSONObject(i).getString("id"))) {
                                                chatMemberModel = new ChatMemberModel();
                                                chatMemberModel.setUserId(jsonArray2.getJSONObject(i2).getString("id"));
                                                chatMemberModel.setUserGiftPoints(jsonArray2.getJSONObject(i2).getInt("userGiftPoints"));
                                                chatMemberModel.setJoinTime(jsonArray2.getJSONObject(i2).getLong("joinTime"));

                                                if (jsonArray2.getJSONObject(i2).getJSONArray("avatars").length() > 0) {
                                                    chatMemberModel.setImagePhotoFrame(jsonArray2.getJSONObject(i2).getJSONArray("avatars").getJSONObject(0).getString("imagePhotoFrame"));
                                                } else {
                                                    chatMemberModel.setImagePhotoFrame("");
                                                }
                                                chatMemberModel.setLevelId(jsonArray2.getJSONObject(i2).getJSONObject("userLevel").getString("levelId"));
                                                chatMemberModel.setLevelNum(jsonArray2.getJSONObject(i2).getJSONObject("userLevel").getString("levelNum"));
                                                chatMemberModel.setUserThumb(UserThumb);
                                                chatMemberModel.setUserName(UserName);
                                                chatMemberModelArrayList.add(chatMemberModel);
                                            }

                                        }

                                        if (userInfoJsonArray.getJSONObject(i).getString("id").equals(mAuthUserID)) {
                                            chatMemberModel = new ChatMemberModel();
                                            chatMemberModel.setUserId(mAuthUserID);
                                            chatMemberModel.setUserGiftPoints(obj.getInt("userGiftPoints"));
                                            chatMemberModel.setJoinTime(obj.getLong("joinTime"));

                                            if (obj.getJSONArray("avatars").length() > 0) {
                                                chatMemberModel.setImagePhotoFrame(obj.getJSONArray("avatars").getJSONObject(0).getString("imagePhotoFrame"));
                                            } else {
                                                chatMemberModel.setImagePhotoFrame("");
                                            }
                                            chatMemberModel.setLevelId(Settings.getUserData().userLevel.getLevelId());
                                            chatMemberModel.setLevelNum(Settings.getUserData().userLevel.levelNum);
                                            chatMemberModel.setUserThumb(UserThumb);
                                            chatMemberModel.setUserName(UserName);
                                            chatMemberModelArrayList.add(chatMemberModel);
                                        }

                                    }

                                }
                                Collections.sort(chatMemberModelArrayList, new Comparator<ChatMemberModel>() {
                                    public int compare(ChatMemberModel o1, ChatMemberModel o2) {
                                        int r = o2.userGiftPoints - o1.userGiftPoints;
                                        if (r == 0) {
                                            // Join times are longs, and their difference is cast
                                            // to int for the comparator.
                                            r = (int) (o1.getJoinTime() - o2.getJoinTime());
                                        }
                                        return r;
                                    }
                                });
                                chatMemberAdapter.setNewData(chatMemberModelArrayList);


                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                        @Override
                        public void onError(String message) {
                            Logger.d(TAG, "error when fetch uer info:" + String.valueOf(userId));
                        }
                    });
                    break;
                // Builds the joiner's entry from the event's top-level fields and the first
                // profile returned, then appends it and re-sorts.
                case "ROOM_JOIN":
                    AngelLiveServiceHelper.getUsersInfo(new ArrayList<>(userId), new GenericTracker() {

                        @Override
                        public void onSuccess(Response response) {
                            if (response == null) {
                                onError("fetchUserInfoItemsToMap");
                                return;
                            }
                            String strJson = null;
                            try {

                                strJson = response.getContent();
                                JSONArray jsonArray = new JSONObject(strJson).getJSONArray("users");
                                String UserName = jsonArray.getJSONObject(0).getString("nickname");

                                String UserThumb = jsonArray.getJSONObject(0).getString("profileThumbPicture").isEmpty() ? "NULL" : jsonArray.getJSONObject(0).getString("profileThumbPicture");

                                chatMemberModel = new ChatMemberModel();
                                chatMemberModel.setUserId(obj.getString("userId"));
                                chatMemberModel.setUserGiftPoints(obj.getInt("userGiftPoints"));
                                chatMemberModel.setJoinTime(obj.getLong("joinTime"));
                                if (obj.getJSONArray("avatars").length() > 0) {
                                    chatMemberModel.setImagePhotoFrame(obj.getJSONArray("avatars").getJSONObject(0).getString("imagePhotoFrame"));
                                } else {
                                    chatMemberModel.setImagePhotoFrame("");
                                }
                                chatMemberModel.setLevelId(obj.getJSONObject("userLevel").getString("levelId"));
                                chatMemberModel.setLevelNum(obj.getJSONObject("userLevel").getString("levelNum"));
                                chatMemberModel.setUserThumb(UserThumb);
                                chatMemberModel.setUserName(UserName);
                                chatMemberModelArrayList.add(chatMemberModel);
                                Collections.sort(chatMemberModelArrayList, new Comparator<ChatMemberModel>() {
                                    public int compare(ChatMemberModel o1, ChatMemberModel o2) {
                                        int r = o2.userGiftPoints - o1.userGiftPoints;
                                        if (r == 0) {
                                            r = (int) (o1.getJoinTime() - o2.getJoinTime());
                                        }
                                        return r;
                                    }
                                });
                                chatMemberAdapter.setNewData(chatMemberModelArrayList);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                        }

                        @Override
                        public void onError(String message) {
                            Logger.d(TAG, "error when fetch uer info:" + String.valueOf(userId));
                        }
                    });
                    break;
                // Adds the event's point value to each matching member; a sender who is not in the
                // list changes nothing, but the list is still re-sorted.
                case "GIFT":

                    for (int i2 = 0; i2 < chatMemberModelArrayList.size(); i2++) {
                        if (chatMemberModelArrayList.get(i2).userId.equals(obj.getString("userId"))) {
                            chatMemberModelArrayList.get(i2).setUserGiftPoints(chatMemberModelArrayList.get(i2).getUserGiftPoints() + obj.getInt("point"));
                        }
                    }

                    Collections.sort(chatMemberModelArrayList, new Comparator<ChatMemberModel>() {
                        public int compare(ChatMemberModel o1, ChatMemberModel o2) {
                            int r = o2.userGiftPoints - o1.userGiftPoints;
                            if (r == 0) {
                                r = (int) (o1.getJoinTime() - o2.getJoinTime());
                            }
                            return r;
                        }
                    });


                    chatMemberAdapter.setNewData(chatMemberModelArrayList);
                    break;
                case "ROOM_LEAVE":

                    try {
                        for (int i2 = 0; i2 < chatMemberModelArrayList.size(); i2++) {
                            if (chatMemberModelArrayList.get(i2).userId.equals(obj.getString("userId"))) {
                                // Only the first entry with that id is removed.
                                chatMemberModelArrayList.remove(i2);
                                break;
                            }
                        }
                        chatMemberAdapter.setNewData(chatMemberModelArrayList);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

}

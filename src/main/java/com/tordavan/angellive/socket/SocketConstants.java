/*
 * Shared wire vocabulary for the socket protocol. ACTION_ values are the action names
 * SocketManager sends, EVENT_ values are event names for Event objects, and KEY_ values are the
 * keys of their data maps. Several EVENT_ constants are defined as the matching ACTION_ constant,
 * so an action and the event of the same type use one string. Changing a value here changes what
 * is sent over the wire.
 */
package com.tordavan.angellive.socket;

public class SocketConstants {

    /**
     * SocketManager also uses each action name's String.hashCode() as the request id it sends, so
     * changing a value here also changes that id.
     */
    public static final String ACTION_PING = "PING";
    public static final String ACTION_MESSAGE = "MESSAGE";
    public static final String ACTION_BARRAGE = "BARRAGE";
    public static final String ACTION_LIKE = "LIKE";
    public static final String ACTION_TRACK = "TRACK";
    public static final String ACTION_GIFT = "GIFT";
    public static final String ACTION_GIFT_PRESEND = "GIFT_PRESEND";
    /**
     * The Java name and the wire value differ: the string has no underscore between LIVE and SHOW.
     */
    public static final String ACTION_LIVE_SHOW_GIFT = "LIVESHOW_GIFT";
    public static final String ACTION_AUTH = "AUTH";
    public static final String ACTION_KICK = "KICK";
    public static final String ACTION_IN_ROOM = "IN_ROOM";
    public static final String ACTION_PLAY_INFO = "PLAY_INFO";
    public static final String ACTION_LEAVE_ROOM = "LEAVE_ROOM";
    public static final String ACTION_NEW_ROOM = "NEW_ROOM";
    public static final String ACTION_GAME_MORA_PAPER_SISSORS_STONE = "GAME_MORA_PAPER_SISSORS_STONE";

    public static final String ACTION_NEW_GAME_MORA = "NEW_GAME_MORA";
    public static final String ACTION_LEAVE_GAME = "LEAVE_GAME";
    public static final String ACTION_IN_GAME = "IN_GAME";
    public static final String ACTION_REJECT_GAME_INVITE = "REJECT_GAME_INVITE";

    /**
     * These aliases follow their ACTION_ constants, so changing an ACTION_ string changes the
     * matching EVENT_ string with it.
     */
    public static final String EVENT_AUTH = ACTION_AUTH;
    /**
     * Holds the same text as ACTION_BARRAGE but as its own literal, so it will not follow a change
     * to that constant.
     */
    public static final String EVENT_BARRAGE = "BARRAGE";
    public static final String EVENT_RESPONSE = "RESPONSE";
    public static final String EVENT_MESSAGE = ACTION_MESSAGE;
    public static final String EVENT_SYSTEM_MESSAGE = "SYSTEM_MESSAGE";
    public static final String EVENT_GIFT = ACTION_GIFT;
    public static final String EVENT_GIFT_PRESEND = ACTION_GIFT_PRESEND;
    public final static String EVENT_LIVE_SHOW_GIFT = ACTION_LIVE_SHOW_GIFT;
    public static final String EVENT_LIKE = ACTION_LIKE;
    public static final String EVENT_TRACK = ACTION_TRACK;
    public static final String EVENT_GAME_JOIN = "GAME_JOIN";
    public static final String EVENT_GAME_MORA_NEW = "GAME_MORA_NEW";
    public static final String EVENT_GAME_MORA_PAPER_SISSORS_STONE = ACTION_GAME_MORA_PAPER_SISSORS_STONE;
    public static final String EVENT_GAME_MORA_OUTCOME = "GAME_MORA_OUTCOME";
    public static final String EVENT_GAME_INVITE = "GAME_INVITE";
    public static final String EVENT_GAME_EXITED = "GAME_EXITED";
    public static final String EVENT_GAME_IN = "GAME_IN";
    public static final String EVENT_GAME_INVITE_CANCEL = "GAME_INVITE_CANCEL";
    public static final String EVENT_GAME_INVITE_REJECT = "GAME_INVITE_REJECT";
    public static final String EVENT_ROOM_EXITED = "ROOM_EXITED";
    public static final String EVENT_ROOM_IN = "ROOM_IN";
    public static final String EVENT_ROOM_JOIN = "ROOM_JOIN";
    public static final String EVENT_ROOM_LEAVE = "ROOM_LEAVE";
    public static final String EVENT_ROOM_NEW = "ROOM_NEW";
    public static final String EVENT_NPC_ANGRY = "NPC_ANGRY";
    public static final String EVENT_KICK_ALERT = "KICK_ALERT";
    public static final String EVENT_ROOM_NO_ENTRY = "ROOM_NO_ENTRY";

    public static final String EVENT_LIVE_RANKING = "LIVE_RANKING";
    public static final String EVENT_LIVE_RANKING_REMINT = "LIVE_RANKING_REMINT";
    /**
     * The wire value is just MARQUEE, without the LIVE prefix of the constant name.
     */
    public static final String EVENT_LIVE_MARQUEE = "MARQUEE";

    /**
     * Same text as the requestId JSON field name that Action serializes.
     */
    public static final String KEY_REQUEST_ID = "requestId";
    public static final String KEY_DEVICE = "device";
    public static final String KEY_VERSION = "version";
    public static final String KEY_PLATFORM = "platform";
    /**
     * Sent under KEY_PLATFORM by SocketManager.playInfo.
     */
    public static final String VAL_PLATFORM = "android";
    public static final String KEY_TOKEN = "token";
    public static final String KEY_NONCE = "nonce";
    public static final String KEY_ROLES = "roles";
    /**
     * SocketManager puts the room id into the data map as an int.
     */
    public static final String KEY_ROOM_ID = "roomId";
    public static final String KEY_TITLE = "title";
    public static final String KEY_CONTENT = "content";
    /**
     * sendBarrageMessage sends this id as an int, alongside the text under KEY_CONTENT.
     */
    public static final String KEY_BARRAGE_ID = "barrageId";
    public static final String KEY_AVATARS = "avatars";
    /**
     * Note the case: this key is userName, while KEY_RTMP_USER_NAME below is the lower-case
     * username.
     */
    public static final String KEY_USER_NAME = "userName";
    public static final String KEY_USER_ID = "userId";
    public static final String KEY_USER_IDS = "userIds";
    public static final String KEY_USER_LEVEL = "userLevel";
    public static final String KEY_GIFT_TYPE = "giftType";
    public static final String KEY_TYPE = "type";
    public static final String KEY_KICK_TYPE = "kickType";
    public static final String KEY_STATE = "state";
    public static final String KEY_SPEED = "speed";
    public static final String KEY_HANDLE = "handle";
    public static final String KEY_SYSTEM_MESSAGE = "systemMessage";
    public static final String KEY_GAME_ID = "gameId";
    public static final String KEY_GAME_TYPE = "gameType";
    public static final String KEY_MORA = "mora";
    public static final String KEY_MULTIPLE = "multiple";
    public static final String KEY_OUTCOME = "outcome";
    public static final String KEY_REMAIN_POINTS = "remainPoints";
    public static final String KEY_TOTAL_GIFT_POINTS = "totalGiftPoints";
    public static final String KEY_PUSH_RTMP_URL = "pushRtmpUrl";
    public static final String KEY_RTMP_URL = "rtmpUrl";
    /**
     * The RTMP credential keys are the bare words username and password, unlike the camel-case
     * keys elsewhere.
     */
    public static final String KEY_RTMP_USER_NAME = "username";
    public static final String KEY_RTMP_USER_PWD = "password";
    public static final String KEY_ERROR = "error";

    /**
     * The one key in this class that joins its words with an underscore instead of camel case.
     */
    public static final String KEY_OWNER_USER_ID = "owner_userId";
    public static final String KEY_GIFT_ID = "giftId";
    public static final String KEY_GIFT_NAME = "giftName";
    public static final String KEY_GIFT_USER_IDS = "giftUserIds";
    public static final String KEY_GIFT_COUNT = "giftCount";
    public static final String KEY_TOTAL_COUNT = "totalCount";
    public static final String KEY_GIVE_USER_ID = "giveUserId";
    public static final String KEY_TARGET_USER_ID = "targetUserId";
    /**
     * sendLiveShowGift puts its gift count under plain count, not under giftCount, which is a
     * separate key.
     */
    public static final String KEY_SEND_GIFT_COUNT = "count";

    public static final String KEY_LIVE_RANKING = "liveRanking";
    public static final String KEY_LIVE_RANKING_POINTS = "liveRankingPoints";
}

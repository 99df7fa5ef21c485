// Stand-in backend state: the users, sessions, photos, rooms, gifts and messages the stand-in server keeps in memory, and the seed (operator) data.
package standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static standin.StandInServer.fail;

/** Everything the stand-in server knows. All access holds the lock of this object. */
final class State {
    static final String[] LEVELS = {"bronze", "silver", "gold", "diamond", "niello"};

    final String base;
    final String host;
    final int socketPort;
    final Seed seed;
    final SecureRandom random = new SecureRandom();
    final long startedAt = State.now();

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, String> sms = new HashMap<>();
    /** loginId -> {phoneKey, phone, countryCode, code} of a code sent and not yet used. */
    final Map<String, String[]> pendingPhone = new HashMap<>();
    final Map<Integer, Photo> photos = new LinkedHashMap<>();
    final List<Gift> gifts = new ArrayList<>();
    final List<Spend> spends = new ArrayList<>();
    final Map<Integer, Room> rooms = new LinkedHashMap<>();
    final Map<String, Show> shows = new LinkedHashMap<>();
    final List<Msg> msgs = new ArrayList<>();
    final List<String> reports = new ArrayList<>();
    final List<String> applications = new ArrayList<>();
    final List<Purchase> purchases = new ArrayList<>();
    final List<String[]> avatarBuys = new ArrayList<>();
    final Map<String, byte[]> images = new HashMap<>();
    int nextUser = 1001;
    int nextPhoto = 1;
    int nextRoom = 1001;
    int nextMsg = 1;
    int nextComment = 1;
    int nextGame = 1;

    State(String seedText, String base, String host, int socketPort) {
        this.base = base;
        this.host = host;
        this.socketPort = socketPort;
        this.seed = new Seed(seedText, base);
        for (Map<String, Object> su : seed.list("users")) {
            User u = register(str(su.get("loginId")), str(su.get("password")), toInt(su.get("sex"), 2));
            u.host = Boolean.TRUE.equals(su.get("host"));
            u.points = toInt(su.get("points"), 0);
            if (su.get("nickname") != null) u.nickname = str(su.get("nickname"));
            if (su.get("description") != null) u.desc = str(su.get("description"));
            if (su.get("phoneNumber") != null) {
                u.phone = str(su.get("phoneNumber"));
                u.cc = str(su.get("phoneCountryCode"));
            }
        }
        for (Map<String, Object> ss : seed.list("liveshows")) {
            Show s = new Show();
            s.id = str(ss.get("id"));
            s.seed = ss;
            for (String g : map(ss.get("guest")).keySet()) s.byGuest.put(g, 0);
            for (String t : map(ss.get("team")).keySet()) s.byTeam.put(t, 0);
            Room r = new Room();
            r.id = ss.get("roomId") != null ? toInt(ss.get("roomId"), 0) : nextRoom++;
            r.title = str(ss.get("title"));
            r.createAt = startedAt;
            r.show = s;
            s.room = r;
            rooms.put(r.id, r);
            shows.put(s.id, s);
        }
    }

    // ---------------------------------------------------------------- model

    static final class User {
        String id, loginId, password, nickname, email = "", desc = "", phone, cc, fcmToken, picture;
        int age, sex = 2, points, privateAccount, privateTrackingList, saveSourcePhoto;
        boolean publicSex, host;
        long createAt, lastAccess;
        final Map<String, Object> notify = m("live", 1, "newFans", 1, "annonce", 1, "photoLike", 2, "photoComment", 2);
        final Set<String> follows = new LinkedHashSet<>();
        final Set<String> blocks = new LinkedHashSet<>();
        final Set<String> controllers = new LinkedHashSet<>();

        String display() {
            return nickname != null && !nickname.isEmpty() ? nickname : loginId;
        }
    }

    static final class Session {
        String token, nonce, userId;
    }

    static final class Photo {
        int id;
        String ownerId, url, content;
        long createAt;
        final Set<String> likes = new LinkedHashSet<>();
        final List<Comment> comments = new ArrayList<>();
    }

    static final class Comment {
        int id;
        String userId, text;
        long createAt;
    }

    /** A gift (kind "gift"), an event avatar bought for a host ("avatar") or a live-show gift ("show"). */
    static final class Gift {
        long time, roomCreateAt;
        String from, to, giftId, giftName, kind;
        int points, count, roomId;
    }

    /** Points a user spent: gifts, barrages, avatars, live-show gifts. */
    static final class Spend {
        long time;
        String userId, name;
        int points, unitPoint;
    }

    static final class Room {
        int id, giftPoints, giftCount, lastRank;
        String ownerId, title;
        long createAt, endAt, viewTime;
        Show show;
        final Map<String, Member> members = new LinkedHashMap<>();
        final Set<String> likes = new LinkedHashSet<>();
        final Set<String> viewers = new LinkedHashSet<>();
        final Set<String> kicked = new LinkedHashSet<>();
        final List<String> giftUserIds = new ArrayList<>();
        final Map<String, Integer> userGiftPoints = new HashMap<>();
        int[] npcState;  // {round, level, subLevel, points}

        boolean open() {
            return endAt == 0;
        }
    }

    static final class Member {
        String userId;
        long joinTime;
        ChatServer.Conn conn;
    }

    static final class Show {
        String id;
        Map<String, Object> seed;
        Room room;
        final Map<String, Integer> byGuest = new LinkedHashMap<>();
        final Map<String, Integer> byTeam = new LinkedHashMap<>();
    }

    static final class Msg {
        int id;
        String to, type, action, trigger, content, param;
        long createAt;
    }

    static final class Purchase {
        String userId, token, orderId, productId;
        int points;
        long time;
    }

    // ---------------------------------------------------------------- users and sessions

    User byLogin(String loginId) {
        if (loginId == null) return null;
        for (User u : users.values()) {
            if (u.loginId.equalsIgnoreCase(loginId)) return u;
        }
        return null;
    }

    User user(String id) {
        User u = id == null ? null : users.get(id);
        if (u == null) throw fail(404, "使用者不存在");
        return u;
    }

    /** The one path that makes an account (identity/register, seed users, test helper). */
    User register(String loginId, String password, int sex) {
        if (loginId == null || loginId.trim().isEmpty() || password == null || password.isEmpty()) {
            throw fail(400, "帳號或密碼不可為空");
        }
        if (byLogin(loginId) != null) throw fail(409, "此帳號已被使用");
        User u = new User();
        u.id = String.valueOf(nextUser++);
        u.loginId = loginId.trim();
        u.password = password;
        u.nickname = u.loginId;
        u.sex = sex < 2 ? sex : 2;
        u.publicSex = sex < 2;
        u.points = toInt(seed.settings().get("startPoints"), 0);
        u.createAt = State.now();
        u.picture = base + "/img/avatar_" + u.id + ".png";
        users.put(u.id, u);
        return u;
    }

    Map<String, Object> newSession(User u) {
        Session s = new Session();
        s.token = hex(24);
        s.nonce = hex(8);
        s.userId = u.id;
        sessions.put(s.token, s);
        u.lastAccess = State.now();
        return m("token", s.token, "nonce", s.nonce, "userId", u.id);
    }

    User userForSession(String token, String nonce) {
        Session s = token == null ? null : sessions.get(token);
        if (s == null || !s.nonce.equals(nonce)) return null;
        return users.get(s.userId);
    }

    String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static String phoneKey(String phone) {
        if (phone == null) return "";
        String digits = phone.replaceAll("[^0-9]", "");
        return digits.replaceFirst("^0+", "");
    }

    /** Makes a 6-digit code, "sends" it to the phone and keeps it for the login id. */
    String sendCode(String loginId, String phone, String cc) {
        String code = String.format("%06d", random.nextInt(1000000));
        sms.put(phoneKey(phone), code);
        pendingPhone.put(loginId.toLowerCase(), new String[]{phoneKey(phone), phone, cc, code});
        return code;
    }

    /** Checks a code sent to the login id and binds that phone to the user. */
    boolean bindPhone(User u, String code) {
        String[] p = pendingPhone.get(u.loginId.toLowerCase());
        if (p == null || code == null || !p[3].equals(code.trim())) return false;
        pendingPhone.remove(u.loginId.toLowerCase());
        u.phone = p[1];
        u.cc = p[2];
        return true;
    }

    boolean isFan(String fanId, String userId) {
        User f = users.get(fanId);
        return f != null && f.follows.contains(userId);
    }

    List<User> fansOf(String userId) {
        List<User> out = new ArrayList<>();
        for (User u : users.values()) {
            if (u.follows.contains(userId)) out.add(u);
        }
        return out;
    }

    boolean isControllerAnywhere(String userId) {
        for (User u : users.values()) {
            if (u.controllers.contains(userId)) return true;
        }
        return false;
    }

    void follow(User me, User target) {
        if (me.id.equals(target.id)) throw fail(400, "不能追蹤自己");
        if (me.follows.add(target.id) && wants(target, "newFans", me)) {
            message(target.id, "MINE", "TRACK_MASTER_REQUEST", me.id, "@" + me.display() + " 開始追蹤你了", null);
        }
    }

    int spentPoints(String userId) {
        int sum = 0;
        for (Spend s : spends) {
            if (s.userId.equals(userId)) sum += s.points;
        }
        return sum;
    }

    Map<String, Object> level(User u) {
        int step = spentPoints(u.id) / 500;
        int tier = Math.min(4, step / 5);
        int num = tier == 4 ? step - 19 : step % 5 + 1;
        return m("levelId", LEVELS[tier], "levelNum", String.valueOf(num));
    }

    List<Map<String, Object>> roles(User u) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (u.host) out.add(m("id", 2, "name", "ROLE_MASTER", "permission", 2));
        if (isControllerAnywhere(u.id)) out.add(m("id", 3, "name", "ROLE_LIVE_CONTROLLER", "permission", 1));
        out.add(m("id", 1, "name", "ROLE_USER", "permission", 0));
        return out;
    }

    /** Role names of a user inside a host's room, first the one that counts there. */
    List<String> roomRoles(User u, String ownerId) {
        List<String> out = new ArrayList<>();
        User owner = ownerId == null ? null : users.get(ownerId);
        if (owner != null && owner.controllers.contains(u.id)) out.add("ROLE_LIVE_CONTROLLER");
        if (u.host) out.add("ROLE_MASTER");
        out.add("ROLE_USER");
        return out;
    }

    String picture(User u) {
        return u.picture;
    }

    /** The user as the app's LiveMaster model, seen by viewer. */
    Map<String, Object> userJson(User u, User viewer) {
        Map<String, Object> j = m("id", u.id, "liveMasterId", u.id, "loginId", u.loginId,
                "nickname", u.display(), "userName", u.display(), "email", u.email, "age", u.age,
                "publicSexInfo", u.publicSex, "sexValue", u.sex, "selfDescription", u.desc,
                "description", u.desc, "privateAccount", u.privateAccount,
                "privateTrackingList", u.privateTrackingList, "saveSourcePhoto", u.saveSourcePhoto,
                "roles", roles(u), "userLevel", level(u), "notifySettings", new LinkedHashMap<>(u.notify));
        boolean tracking = viewer != null && viewer.follows.contains(u.id);
        j.put("tracking", tracking ? 1 : 0);
        j.put("tracked", tracking);
        Room r = openRoomOf(u.id);
        j.put("roomId", r == null ? 0 : r.id);
        j.put("roomStatus", r == null ? 0 : 1);
        j.put("currentCount", r == null ? 0 : viewerCount(r));
        j.put("roomPoint", r == null ? 0 : r.giftPoints);
        if (r != null) j.put("title", r.title);
        int photoLikes = 0;
        for (Photo p : photosBy(u.id)) photoLikes += p.likes.size();
        int roomLikes = 0;
        Set<String> allViewers = new LinkedHashSet<>();
        for (Room x : rooms.values()) {
            if (u.id.equals(x.ownerId)) {
                roomLikes += x.likes.size();
                allViewers.addAll(x.viewers);
            }
        }
        j.put("photoLikeCount", photoLikes);
        j.put("likeCount", photoLikes + roomLikes);
        j.put("fansCount", fansOf(u.id).size());
        j.put("trackerCount", u.follows.size());
        j.put("totalPoint", receivedPoints(u.id, 0, Long.MAX_VALUE));
        j.put("totalCount", allViewers.size());
        j.put("profilePicture", picture(u));
        j.put("profileThumbPicture", picture(u));
        j.put("image", picture(u));
        j.put("thumbImage", picture(u));
        if (viewer != null && viewer.id.equals(u.id)) {
            j.put("remainPoints", u.points);
            if (u.phone != null) {
                j.put("phoneNumber", u.phone);
                j.put("phoneCountryCode", u.cc);
            }
        }
        return j;
    }

    List<Map<String, Object>> usersJson(Collection<User> list, User viewer) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (User u : list) out.add(userJson(u, viewer));
        return out;
    }

    /** Whether "to" takes a notification of this kind from "from" (0 off, 1 people I follow, 2 all). */
    boolean wants(User to, String key, User from) {
        int v = toInt(to.notify.get(key), 1);
        if (key.equals("photoLike") || key.equals("photoComment")) {
            return v == 2 || (v == 1 && to.follows.contains(from.id));
        }
        return v != 0;
    }

    // ---------------------------------------------------------------- messages

    void message(String to, String type, String action, String trigger, String content, Map<String, Object> param) {
        Msg g = new Msg();
        g.id = nextMsg++;
        g.to = to;
        g.type = type;
        g.action = action;
        g.trigger = trigger;
        g.content = content;
        g.param = StandInServer.GSON.toJson(param == null ? m("userId", trigger) : param);
        g.createAt = State.now();
        msgs.add(g);
    }

    /** The inbox of a user, newest first; SYSTEM also holds the operator's announcements. */
    List<Map<String, Object>> messageList(User u, String type) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (int i = msgs.size() - 1; i >= 0; i--) {
            Msg g = msgs.get(i);
            if (!g.to.equals(u.id) || !g.type.equals(type)) continue;
            Map<String, Object> j = m("id", String.valueOf(g.id), "param", g.param, "status", 0,
                    "createAt", g.createAt, "triggerUserId", g.trigger, "content", g.content,
                    "actionName", g.action);
            User t = users.get(g.trigger);
            if (t != null) {
                j.put("triggerUser", m("profilePicture", picture(t), "profileThumbPicture", picture(t)));
                j.put("imageIdentityId", t.id);
                j.put("imageIdentityUser", m("profilePicture", picture(t), "profileThumbPicture", picture(t)));
            }
            out.add(j);
        }
        if (type.equals("SYSTEM")) {
            int i = 0;
            for (Map<String, Object> s : seed.list("systemMessages")) {
                out.add(m("id", "S" + (++i), "param", "{}", "status", 0, "createAt", startedAt,
                        "content", s.get("content"), "actionName", "SYSTEM"));
            }
        }
        return out;
    }

    void tellFans(User from, String action, String content, Map<String, Object> param, String notifyKey, String skip) {
        for (User f : fansOf(from.id)) {
            if (f.id.equals(skip)) continue;
            if (notifyKey == null || toInt(f.notify.get(notifyKey), 1) != 0) {
                message(f.id, "TRACKING", action, from.id, content, param);
            }
        }
    }

    // ---------------------------------------------------------------- photos

    List<Photo> photosBy(String ownerId) {
        List<Photo> out = new ArrayList<>();
        for (Photo p : photos.values()) {
            if (p.ownerId.equals(ownerId)) out.add(0, p);
        }
        return out;
    }

    Photo photo(String id) {
        Photo p = photos.get(toInt(id, -1));
        if (p == null) throw fail(404, "照片不存在");
        return p;
    }

    Map<String, Object> photoJson(Photo p, User viewer) {
        User o = users.get(p.ownerId);
        return m("id", String.valueOf(p.id), "ownerId", p.ownerId,
                "owner", m("id", o.id, "loginId", o.loginId, "nickname", o.display(),
                        "profilePicture", picture(o), "profileThumbPicture", picture(o)),
                "photoPath", p.url, "photoThumbPath", p.url, "content", p.content, "createAt", p.createAt,
                "likes", p.likes.size(), "liked", viewer != null && p.likes.contains(viewer.id),
                "comments", p.comments.size());
    }

    Map<String, Object> photoParam(Photo p, User from) {
        return m("photoPath", p.url, "photoThumbPath", p.url, "userId", from.id, "commentId", 0, "media", p.id);
    }

    String storeImage(byte[] bytes) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            StringBuilder sb = new StringBuilder();
            for (byte x : md.digest(bytes)) sb.append(String.format("%02x", x));
            images.put(sb.toString(), bytes);
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    String imageUrl(String hash) {
        if (!images.containsKey(hash)) throw fail(400, "圖片不存在");
        return base + "/img/" + hash + ".jpg";
    }

    // ---------------------------------------------------------------- rooms and gifts

    Room openRoomOf(String userId) {
        for (Room r : rooms.values()) {
            if (r.open() && r.show == null && userId.equals(r.ownerId)) return r;
        }
        return null;
    }

    int viewerCount(Room r) {
        int n = 0;
        for (String id : r.members.keySet()) {
            if (!id.equals(r.ownerId)) n++;
        }
        return n;
    }

    /** Open rooms, most viewers first, then most gift points. */
    List<Room> openRooms() {
        List<Room> out = new ArrayList<>();
        for (Room r : rooms.values()) {
            if (r.open() && r.show == null) out.add(r);
        }
        out.sort((a, b) -> a.members.size() != b.members.size() ? b.members.size() - a.members.size() : b.giftPoints - a.giftPoints);
        return out;
    }

    Map<String, Object> giftSeed(String giftId) {
        for (Map<String, Object> g : seed.list("gifts")) {
            if (str(g.get("id")).equals(giftId)) return g;
        }
        return null;
    }

    /** Takes points from a user and records what they were spent on; false when too few. */
    boolean spend(User u, int points, String name, int unitPoint) {
        if (points < 0 || u.points < points) return false;
        u.points -= points;
        Spend s = new Spend();
        s.time = State.now();
        s.userId = u.id;
        s.points = points;
        s.name = name;
        s.unitPoint = unitPoint;
        spends.add(s);
        return true;
    }

    Gift recordGift(String kind, User from, String to, Map<String, Object> giftSeed, int count, int points, Room room) {
        Gift g = new Gift();
        g.time = State.now();
        g.kind = kind;
        g.from = from.id;
        g.to = to;
        g.giftId = giftSeed == null ? null : str(giftSeed.get("id"));
        g.giftName = giftSeed == null ? null : str(giftSeed.containsKey("name") ? giftSeed.get("name") : giftSeed.get("avatarName"));
        g.count = count;
        g.points = points;
        if (room != null) {
            g.roomId = room.id;
            g.roomCreateAt = room.createAt;
        }
        gifts.add(g);
        return g;
    }

    int receivedPoints(String userId, long from, long to) {
        int sum = 0;
        for (Gift g : gifts) {
            if (userId.equals(g.to) && !g.kind.equals("show") && g.time >= from && g.time < to) sum += g.points;
        }
        return sum;
    }

    /** Milliseconds a host was live inside [from, to). */
    long liveTime(String userId, long from, long to) {
        long sum = 0;
        long now = State.now();
        for (Room r : rooms.values()) {
            if (r.show != null || !userId.equals(r.ownerId)) continue;
            long a = Math.max(from, r.createAt), b = Math.min(to, r.open() ? now : r.endAt);
            if (b > a) sum += b - a;
        }
        return sum;
    }

    /** A host's place among today's receivers (1 = most points) and the points, in the server's offset. */
    int[] dayRank(String userId) {
        long[] day = range("TODAY", toLong(seed.settings().get("offsetInMillis"), 0));
        Map<String, Integer> sums = new HashMap<>();
        for (Gift g : gifts) {
            if (!g.kind.equals("show") && g.time >= day[0] && g.time < day[1]) sums.merge(g.to, g.points, Integer::sum);
        }
        int mine = sums.getOrDefault(userId, 0);
        int rank = 1;
        for (Map.Entry<String, Integer> e : sums.entrySet()) {
            if (!e.getKey().equals(userId) && e.getValue() > mine) rank++;
        }
        return new int[]{rank, mine};
    }

    /** [from, to) in epoch ms of a named period, days starting at midnight in the given UTC offset. */
    static long[] range(String period, long offsetMillis) {
        ZoneOffset z = ZoneOffset.ofTotalSeconds((int) (offsetMillis / 1000));
        LocalDate today = Instant.now().atOffset(z).toLocalDate();
        LocalDate a, b;
        switch (period == null ? "" : period) {
            case "TODAY": a = today; b = today.plusDays(1); break;
            case "YESTERDAY": a = today.minusDays(1); b = today; break;
            case "WEEK": a = today.with(DayOfWeek.MONDAY); b = a.plusDays(7); break;
            case "LAST_WEEK": b = today.with(DayOfWeek.MONDAY); a = b.minusDays(7); break;
            case "MONTH": a = today.withDayOfMonth(1); b = a.plusMonths(1); break;
            case "LAST_MONTH": b = today.withDayOfMonth(1); a = b.minusMonths(1); break;
            case "ALL": return new long[]{0, Long.MAX_VALUE};
            default: throw fail(400, "unknown period " + period);
        }
        return new long[]{startOf(a, z), startOf(b, z)};
    }

    static long startOf(LocalDate d, ZoneOffset z) {
        return d.atStartOfDay().toInstant(z).toEpochMilli();
    }

    /** Event avatars a user has bought for a host, as the app's AvatarsData. */
    List<Map<String, Object>> ownedAvatars(String userId, String masterId) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (String[] b : avatarBuys) {
            if (b[0].equals(userId) && b[1].equals(masterId)) {
                Map<String, Object> a = avatarSeed(b[2]);
                if (a != null) {
                    Map<String, Object> j = new LinkedHashMap<>(a);
                    j.put("owned", true);
                    out.add(j);
                }
            }
        }
        return out;
    }

    Map<String, Object> avatarSeed(String id) {
        for (Map<String, Object> a : seed.list("avatars")) {
            if (str(a.get("id")).equals(id)) return a;
        }
        return null;
    }

    // ---------------------------------------------------------------- helpers

    /**
     * Wall-clock time in ms. Read through java.time so that a test sandbox that fakes
     * System.currentTimeMillis() in the classes it loads (Robolectric does) leaves the server on
     * real time, the same clock its periods (TODAY, WEEK, ...) are cut by.
     */
    static long now() {
        return Instant.now().toEpochMilli();
    }

    /** An ordered JSON object from key, value pairs. */
    static Map<String, Object> m(Object... kv) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] != null) out.put((String) kv[i], kv[i + 1]);
        }
        return out;
    }

    static String str(Object o) {
        if (o == null) return null;
        if (o instanceof Double && ((Double) o) == Math.rint((Double) o)) return String.valueOf(((Double) o).longValue());
        return String.valueOf(o);
    }

    static int toInt(Object o, int def) {
        if (o instanceof Number) return ((Number) o).intValue();
        if (o instanceof String) {
            try {
                return (int) Double.parseDouble((String) o);
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    static long toLong(Object o, long def) {
        if (o instanceof Number) return ((Number) o).longValue();
        if (o instanceof String) {
            try {
                return Long.parseLong((String) o);
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) {
        return o instanceof List ? (List<Object>) o : new ArrayList<>();
    }

    /** The operator's catalogue, read once from the seed file; "/img/..." values get the server's base. */
    static final class Seed {
        final Map<String, Object> root;
        final Map<String, Object> version;

        @SuppressWarnings("unchecked")
        Seed(String text, String base) {
            root = (Map<String, Object>) prefix(StandInServer.GSON.fromJson(text, Map.class), base);
            version = State.map(root.get("version"));
        }

        private static Object prefix(Object o, String base) {
            if (o instanceof String && ((String) o).startsWith("/img/")) return base + o;
            if (o instanceof Map) {
                Map<String, Object> mm = State.map(o);
                for (Map.Entry<String, Object> e : mm.entrySet()) e.setValue(prefix(e.getValue(), base));
            }
            if (o instanceof List) {
                List<Object> l = State.list(o);
                for (int i = 0; i < l.size(); i++) l.set(i, prefix(l.get(i), base));
            }
            return o;
        }

        List<Map<String, Object>> list(String key) {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Object o : State.list(root.get(key))) out.add(State.map(o));
            return out;
        }

        Map<String, Object> map(String key) {
            return State.map(root.get(key));
        }

        Map<String, Object> settings() {
            return map("settings");
        }
    }

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}

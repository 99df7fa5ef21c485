// Stand-in for the app's chat socket server: line-delimited JSON over TCP, live rooms, chat, likes, gifts, kicks and the mora game.
package standin;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static standin.State.m;
import static standin.State.str;
import static standin.State.toInt;

/**
 * Actions arrive as {"action", "data", "requestId"} lines; events go out as {"event", "data",
 * "sendTime"} lines, always with a data object. Errors are RESPONSE events carrying the action's
 * requestId. Every action runs under the state lock.
 */
final class ChatServer {
    private final ServerSocket server;
    private final List<Conn> conns = new CopyOnWriteArrayList<>();
    private final Map<String, Game> games = new HashMap<>();
    private State state;

    ChatServer() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    }

    int port() {
        return server.getLocalPort();
    }

    void attach(State s) {
        state = s;
    }

    void start() {
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Conn c = new Conn(server.accept());
                    conns.add(c);
                    Thread r = new Thread(() -> run(c), "standin-chat");
                    r.setDaemon(true);
                    r.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "standin-chat-accept");
        t.setDaemon(true);
        t.start();
    }

    void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        for (Conn c : conns) c.close();
    }

    /** One client connection. */
    final class Conn {
        final Socket socket;
        final BufferedWriter out;
        State.User user;
        State.Room room;
        Map<String, Object> playInfo;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
        }

        void send(String event, Map<String, Object> data) {
            String line = StandInServer.GSON.toJson(m("event", event, "data", data == null ? m() : data,
                    "sendTime", String.valueOf(State.now())));
            synchronized (this) {
                try {
                    out.write(line);
                    out.write('\n');
                    out.flush();
                } catch (IOException e) {
                    close();
                }
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    static final class Game {
        String id, moraA, moraB;
        Conn a, b;
        boolean started;
    }

    private void run(Conn c) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(c.socket.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.trim().isEmpty()) continue;
                Map<String, Object> action;
                try {
                    action = State.map(StandInServer.GSON.fromJson(line, Map.class));
                } catch (RuntimeException e) {
                    c.send("RESPONSE", m("error", "bad action"));
                    continue;
                }
                synchronized (state) {
                    try {
                        handle(c, str(action.get("action")), State.map(action.get("data")), toInt(action.get("requestId"), 0));
                    } catch (StandInServer.HttpError e) {
                        c.send("RESPONSE", m("error", e.getMessage(), "requestId", toInt(action.get("requestId"), 0)));
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                        c.send("RESPONSE", m("error", "伺服器錯誤", "requestId", toInt(action.get("requestId"), 0)));
                    }
                }
            }
        } catch (IOException ignored) {
        } finally {
            synchronized (state) {
                leave(c);
                endGames(c);
            }
            conns.remove(c);
            c.close();
        }
    }

    private static StandInServer.HttpError error(String message) {
        return StandInServer.fail(400, message);
    }

    private void handle(Conn c, String action, Map<String, Object> data, int requestId) {
        if ("AUTH".equals(action)) {
            State.User u = state.userForSession(str(data.get("token")), str(data.get("nonce")));
            if (u == null) throw error("驗證失敗");
            c.user = u;
            u.lastAccess = State.now();
            c.send("AUTH", m("userId", u.id, "remainPoints", u.points));
            return;
        }
        if (c.user == null) throw error("尚未驗證");
        State.User u = c.user;
        switch (action == null ? "" : action) {
            case "PING":
                return;
            case "PLAY_INFO":
                c.playInfo = data;
                return;
            case "NEW_ROOM":
                openRoom(c, str(data.get("title")));
                return;
            case "IN_ROOM":
                join(c, toInt(data.get("roomId"), 0));
                return;
            case "LEAVE_ROOM":
                leave(c);
                return;
            case "NEW_GAME_MORA":
            case "IN_GAME":
            case "REJECT_GAME_INVITE":
            case "LEAVE_GAME":
            case "GAME_MORA_PAPER_SISSORS_STONE":
                mora(c, action, data);
                return;
            default:
                break;
        }
        State.Room r = c.room;
        if (r == null || !r.open()) throw error("不在直播間內");
        switch (action) {
            case "MESSAGE": {
                String text = str(data.get("content"));
                if (text == null || text.trim().isEmpty()) throw error("訊息不可為空");
                broadcast(r, "MESSAGE", chat(u, r, "@" + u.display() + "：" + text));
                return;
            }
            case "BARRAGE": {
                Map<String, Object> kind = null;
                for (Map<String, Object> b : state.seed.list("barrages")) {
                    if (toInt(b.get("id"), -1) == toInt(data.get("barrageId"), -2)) kind = b;
                }
                if (kind == null) throw error("彈幕不存在");
                int point = toInt(kind.get("point"), 0);
                if (!state.spend(u, point, str(kind.get("name")), point)) throw error("點數不足");
                Map<String, Object> ev = chat(u, r, str(data.get("content")));
                ev.put("barrageId", toInt(kind.get("id"), 0));
                broadcast(r, "BARRAGE", ev);
                c.send("RESPONSE", m("requestId", requestId, "remainPoints", u.points));
                return;
            }
            case "LIKE":
                if (!r.likes.add(u.id)) throw error("你已經按過讚了");
                broadcast(r, "LIKE", chat(u, r, "@" + u.display() + " 點亮了愛心"));
                return;
            case "TRACK": {
                if (r.ownerId == null) throw error("沒有可追蹤的主播");
                state.follow(u, state.user(r.ownerId));
                broadcast(r, "TRACK", chat(u, r, "@" + u.display() + " 追蹤了主播"));
                return;
            }
            case "KICK":
                kick(c, r, str(data.get("userId")), toInt(data.get("kickType"), 1));
                return;
            case "GIFT":
            case "GIFT_PRESEND":
                gift(c, r, action, data, requestId);
                return;
            case "LIVESHOW_GIFT": {
                if (r.show == null) throw error("不是活動直播間");
                Map<String, Object> g = state.giftSeed(str(data.get("giftId")));
                if (g == null) throw error("禮物不存在");
                String target = str(data.get("targetUserId"));
                Map<String, Object> guest = State.map(State.map(r.show.seed.get("guest")).get(target));
                String name = guest.containsKey("nickname") ? str(guest.get("nickname")) : target;
                Map<String, Object> ev = chat(u, r, "@" + u.display() + " 送給 " + name + " " + str(g.get("name")));
                ev.put("url", g.get("url"));
                ev.put("giftId", str(g.get("id")));
                ev.put("targetUserId", target);
                broadcast(r, "LIVESHOW_GIFT", ev);
                return;
            }
            default:
                throw error("未知的動作 " + action);
        }
    }

    // ---------------------------------------------------------------- rooms

    String rtmpUrl(State.Room r) {
        if (r.show != null && r.show.seed.get("rtmpUrl") != null) return str(r.show.seed.get("rtmpUrl"));
        return "rtmp://" + state.host + ":1935/" + (r.show != null ? "show/" : "live/") + r.id;
    }

    /** The chat-list keys every shown event carries. */
    Map<String, Object> chat(State.User u, State.Room r, String content) {
        return m("userId", u.id, "userName", u.display(), "content", content,
                "roles", state.roomRoles(u, r.ownerId), "userLevel", state.level(u),
                "avatars", state.ownedAvatars(u.id, r.ownerId == null ? "" : r.ownerId), "systemMessage", false);
    }

    void broadcast(State.Room r, String event, Map<String, Object> data) {
        for (State.Member mb : new ArrayList<>(r.members.values())) {
            if (mb.conn != null) mb.conn.send(event, data);
        }
    }

    private void openRoom(Conn c, String title) {
        State.User u = c.user;
        if (!u.host) throw error("只有主播可以開播");
        leave(c);
        State.Room old = state.openRoomOf(u.id);
        if (old != null) closeRoom(old);
        State.Room r = new State.Room();
        r.id = state.nextRoom++;
        r.ownerId = u.id;
        r.title = title == null || title.trim().isEmpty() ? u.display() + "的直播間" : title;
        r.createAt = State.now();
        r.lastRank = state.dayRank(u.id)[0];
        state.rooms.put(r.id, r);
        addMember(c, r);
        String key = state.hex(8);
        c.send("ROOM_NEW", m("roomId", r.id, "pushRtmpUrl", rtmpUrl(r) + "?key=" + key,
                "username", Base64.getEncoder().encodeToString(State.utf8(u.loginId)),
                "password", Base64.getEncoder().encodeToString(State.utf8(key))));
        // The host is the room's first member: the room info, as a viewer gets it on joining.
        c.send("ROOM_IN", roomIn(r, u));
        state.tellFans(u, "TRACKED_MASTER_TO_FANS", "@" + u.display() + " 開始直播了：" + r.title, null, "live", null);
    }

    private void addMember(Conn c, State.Room r) {
        State.Member mb = new State.Member();
        mb.userId = c.user.id;
        mb.joinTime = State.now();
        mb.conn = c;
        State.Member was = r.members.put(mb.userId, mb);
        if (was != null && was.conn != null && was.conn != c) was.conn.room = null;
        c.room = r;
    }

    private void join(Conn c, int roomId) {
        State.User u = c.user;
        State.Room r = state.rooms.get(roomId);
        if (r == null || !r.open()) throw error("直播已結束");
        State.User owner = r.ownerId == null ? null : state.users.get(r.ownerId);
        if (r.kicked.contains(u.id) || (owner != null && owner.blocks.contains(u.id))) {
            c.send("ROOM_NO_ENTRY", m("roomId", r.id));
            return;
        }
        if (c.room != null && c.room != r) leave(c);
        addMember(c, r);
        if (!u.id.equals(r.ownerId)) r.viewers.add(u.id);
        c.send("ROOM_IN", roomIn(r, u));
        String notice = str(state.seed.settings().get("roomNotice"));
        if (notice != null) {
            c.send("SYSTEM_MESSAGE", m("content", notice, "userName", "系統", "roles", java.util.Collections.singletonList("ROLE_USER"),
                    "avatars", new ArrayList<>(), "systemMessage", true, "userId", r.ownerId));
        }
        Map<String, Object> ev = chat(u, r, "@" + u.display() + " 進入直播間");
        ev.put("userGiftPoints", r.userGiftPoints.getOrDefault(u.id, 0));
        ev.put("joinTime", r.members.get(u.id).joinTime);
        for (State.Member mb : new ArrayList<>(r.members.values())) {
            if (mb.conn != null && mb.conn != c) mb.conn.send("ROOM_JOIN", ev);
        }
    }

    private Map<String, Object> roomIn(State.Room r, State.User u) {
        String ownerKey = r.ownerId == null ? "" : r.ownerId;
        List<String> others = new ArrayList<>();
        List<Map<String, Object>> users = new ArrayList<>();
        for (State.Member mb : r.members.values()) {
            State.User x = state.users.get(mb.userId);
            // The member's own entry is the top-level userGiftPoints, joinTime and avatars.
            if (mb.userId.equals(u.id)) continue;
            others.add(mb.userId);
            users.add(m("id", x.id, "userGiftPoints", r.userGiftPoints.getOrDefault(x.id, 0), "joinTime", mb.joinTime,
                    "avatars", state.ownedAvatars(x.id, ownerKey), "userLevel", state.level(x)));
        }
        int[] rank = r.ownerId == null ? new int[]{0, 0} : state.dayRank(r.ownerId);
        Map<String, Object> j = m("roomId", r.id, "rtmpUrl", rtmpUrl(r), "owner_userId", r.ownerId,
                "createAt", r.createAt, "title", r.title, "avatars", state.ownedAvatars(u.id, ownerKey),
                "userIds", others, "giftCount", r.giftCount, "likeCount", r.likes.size(),
                "totalCount", r.viewers.size(), "totalGiftPoints", r.giftPoints, "liked", r.likes.contains(u.id),
                "roles", state.roomRoles(u, r.ownerId), "tracked", r.ownerId != null && u.follows.contains(r.ownerId),
                "liveRanking", rank[0], "liveRankingPoints", rank[1], "giftUserIds", r.giftUserIds,
                "users", users, "userGiftPoints", r.userGiftPoints.getOrDefault(u.id, 0),
                "joinTime", r.members.get(u.id).joinTime);
        Map<String, Object> npc = npc(r);
        if (npc != null) j.put("npc", npc);
        return j;
    }

    /** Takes the connection's user out of its room; the host leaving closes the room. */
    void leave(Conn c) {
        State.Room r = c.room;
        c.room = null;
        if (r == null || !r.open() || c.user == null) return;
        State.Member mb = r.members.get(c.user.id);
        if (mb == null || mb.conn != c) return;
        if (c.user.id.equals(r.ownerId)) {
            closeRoom(r);
            return;
        }
        r.members.remove(c.user.id);
        r.viewTime += State.now() - mb.joinTime;
        Map<String, Object> ev = chat(c.user, r, "@" + c.user.display() + " 離開直播間");
        broadcast(r, "ROOM_LEAVE", ev);
    }

    void closeRoom(State.Room r) {
        long now = State.now();
        r.endAt = now;
        for (State.Member mb : new ArrayList<>(r.members.values())) {
            if (!mb.userId.equals(r.ownerId)) r.viewTime += now - mb.joinTime;
            if (mb.conn != null) {
                mb.conn.room = null;
                if (!mb.userId.equals(r.ownerId)) mb.conn.send("ROOM_EXITED", m("roomId", r.id));
            }
        }
        r.members.clear();
    }

    private void kick(Conn c, State.Room r, String targetId, int kickType) {
        State.User u = c.user;
        boolean allowed = u.id.equals(r.ownerId);
        if (r.ownerId != null && state.users.get(r.ownerId).controllers.contains(u.id)) allowed = true;
        if (r.show != null) {
            for (Object loginId : State.list(r.show.seed.get("controller"))) {
                State.User x = state.byLogin(str(loginId));
                if (x != null && x.id.equals(u.id)) allowed = true;
            }
        }
        if (!allowed) throw error("沒有踢人的權限");
        State.Member mb = r.members.get(targetId);
        if (mb == null || targetId.equals(r.ownerId)) throw error("使用者不在直播間");
        r.kicked.add(targetId);
        r.members.remove(targetId);
        r.viewTime += State.now() - mb.joinTime;
        if (mb.conn != null) {
            mb.conn.room = null;
            mb.conn.send("KICK_ALERT", m("kickType", kickType, "roomId", r.id));
        }
        State.User t = state.users.get(targetId);
        broadcast(r, "ROOM_LEAVE", chat(t, r, "@" + t.display() + " 被請出直播間"));
    }

    // ---------------------------------------------------------------- gifts

    private void gift(Conn c, State.Room r, String action, Map<String, Object> data, int requestId) {
        State.User u = c.user;
        Map<String, Object> g = state.giftSeed(str(data.get("giftId")));
        if (g == null) throw error("禮物不存在");
        String targetId = data.get("userId") == null ? r.ownerId : str(data.get("userId"));
        State.User target = targetId == null ? null : state.users.get(targetId);
        if (target == null || !(r.members.containsKey(targetId) || targetId.equals(r.ownerId))) throw error("收禮者不在直播間");
        if (target.id.equals(u.id)) throw error("不能送禮給自己");
        int count = Math.max(1, toInt(data.get("count"), 1));
        int unit = toInt(g.get("point"), 0);
        int cost = unit * count;
        boolean presend = action.equals("GIFT_PRESEND");
        if (presend ? u.points < cost : !state.spend(u, cost, str(g.get("name")), unit)) throw error("點數不足");
        boolean toOwner = targetId.equals(r.ownerId);
        Map<String, Object> npc = null;
        if (!presend) {
            state.recordGift("gift", u, targetId, g, count, cost, r);
            r.giftCount += count;
            if (toOwner) {
                r.giftPoints += cost;
                if (!r.giftUserIds.contains(u.id)) r.giftUserIds.add(u.id);
                r.userGiftPoints.merge(u.id, cost, Integer::sum);
                npc = npcGift(r, g, cost);
            }
        }
        Map<String, Object> ev = chat(u, r, "@" + u.display() + " 送給 @" + target.display() + " " + str(g.get("name")) + " x" + count);
        ev.put("targetUserId", targetId);
        ev.put("totalGiftPoints", r.giftPoints);
        ev.put("point", cost);
        ev.put("url", g.get("url"));
        ev.put("thumbUrl", g.get("thumbUrl"));
        ev.put("multiple", Boolean.TRUE.equals(g.get("multiple")));
        ev.put("giftId", str(g.get("id")));
        ev.put("giftName", str(g.get("name")));
        ev.put("count", count);
        if (npc != null) ev.put("npc", npc);
        broadcast(r, action, ev);
        c.send("RESPONSE", m("requestId", requestId, "remainPoints", u.points));
        if (presend || !toOwner) return;
        // A gift to the host that the running NPC does not take makes it angry.
        if (npc == null && npc(r) != null) broadcast(r, "NPC_ANGRY", m("isAngry", "true"));
        int[] rank = state.dayRank(r.ownerId);
        broadcast(r, "LIVE_RANKING", m("liveRanking", rank[0], "liveRankingPoints", rank[1]));
        if (r.lastRank > 0 && rank[0] < r.lastRank) {
            broadcast(r, "LIVE_RANKING_REMINT", m("content", "恭喜 @" + target.display() + " 升上今日排行第 " + rank[0] + " 名！"));
        }
        r.lastRank = rank[0];
        if (cost >= toInt(state.seed.settings().get("marqueePoints"), Integer.MAX_VALUE)) {
            Map<String, Object> mq = m("level", 1, "content", "@" + u.display() + " 在 @" + target.display() + " 的直播間送出 " + str(g.get("name")) + " x" + count + "！");
            for (State.Room x : state.openRooms()) broadcast(x, "MARQUEE", mq);
        }
    }

    /** The room's NPC state when the operator runs one now, as ROOM_IN and GIFT carry it. */
    private Map<String, Object> npc(State.Room r) {
        Map<String, Object> cfg = state.seed.map("npc");
        List<Object> steps = State.list(cfg.get("steps"));
        long now = State.now();
        if (r.show != null || steps.isEmpty() || now < State.toLong(cfg.get("startTime"), 0)
                || now >= State.toLong(cfg.get("endTime"), 0)) return null;
        if (r.npcState == null) r.npcState = new int[]{1, 0, 0};
        Map<String, Object> step = State.map(steps.get(r.npcState[1]));
        Map<String, Object> cur = m("round", r.npcState[0], "level", toInt(step.get("level"), 1), "subLevel", toInt(step.get("subLevel"), 1));
        return m("startTime", cfg.get("startTime"), "endTime", cfg.get("endTime"), "currentState", cur,
                "toState", cur, "currentPoints", r.npcState[2], "thresholdPoints", toInt(step.get("threshold"), 1),
                "availableGiftCategoryIds", cfg.get("availableGiftCategoryIds"));
    }

    /** Feeds a gift to the NPC when its category counts; steps on past each threshold reached. */
    private Map<String, Object> npcGift(State.Room r, Map<String, Object> g, int cost) {
        if (npc(r) == null) return null;
        Map<String, Object> cfg = state.seed.map("npc");
        boolean counts = false;
        for (Object id : State.list(cfg.get("availableGiftCategoryIds"))) {
            if (toInt(id, -1) == toInt(g.get("categoryId"), -2)) counts = true;
        }
        if (!counts) return null;
        List<Object> steps = State.list(cfg.get("steps"));
        r.npcState[2] += cost;
        for (int t; r.npcState[2] >= (t = toInt(State.map(steps.get(r.npcState[1])).get("threshold"), 1)); ) {
            r.npcState[2] -= t;
            if (++r.npcState[1] == steps.size()) {
                r.npcState[1] = 0;
                r.npcState[0]++;
            }
        }
        Map<String, Object> j = npc(r);
        j.put("isNpc", "true");
        return j;
    }

    // ---------------------------------------------------------------- mora game

    private void mora(Conn c, String action, Map<String, Object> data) {
        if (action.equals("NEW_GAME_MORA")) {
            State.Room r = c.room;
            if (r == null) throw error("不在直播間內");
            Conn other = null;
            State.Member owner = r.ownerId == null ? null : r.members.get(r.ownerId);
            if (owner != null && owner.conn != c) other = owner.conn;
            for (State.Member mb : r.members.values()) {
                if (other == null && mb.conn != c && mb.conn != null) other = mb.conn;
            }
            if (other == null) throw error("沒有可以邀請的對象");
            Game g = new Game();
            g.id = "G" + state.nextGame++;
            g.a = c;
            g.b = other;
            games.put(g.id, g);
            c.send("GAME_MORA_NEW", m("gameId", g.id));
            other.send("GAME_INVITE", m("gameType", "MORA", "gameId", g.id, "content", "@" + c.user.display() + " 邀請你玩猜拳"));
            return;
        }
        Game g = games.get(str(data.get("gameId")));
        if (g == null || (g.a != c && g.b != c)) throw error("遊戲不存在");
        Map<String, Object> id = m("gameId", g.id);
        switch (action) {
            case "IN_GAME":
                if (c != g.b || g.started) throw error("無法加入遊戲");
                g.started = true;
                g.a.send("GAME_JOIN", id);
                g.b.send("GAME_JOIN", id);
                g.a.send("GAME_MORA_PAPER_SISSORS_STONE", id);
                g.b.send("GAME_MORA_PAPER_SISSORS_STONE", id);
                return;
            case "REJECT_GAME_INVITE":
                if (c != g.b || g.started) throw error("無法拒絕");
                games.remove(g.id);
                g.a.send("GAME_INVITE_REJECT", id);
                g.a.send("GAME_EXITED", id);
                g.b.send("GAME_EXITED", id);
                return;
            case "LEAVE_GAME":
                games.remove(g.id);
                Conn other = c == g.a ? g.b : g.a;
                if (!g.started) other.send("GAME_INVITE_CANCEL", id);
                other.send("GAME_EXITED", id);
                c.send("GAME_EXITED", id);
                return;
            default: {
                String mora = str(data.get("mora"));
                if (!g.started || !("STONE".equals(mora) || "PAPER".equals(mora) || "SISSORS".equals(mora))) throw error("無效的出拳");
                if (c == g.a) g.moraA = mora; else g.moraB = mora;
                if (g.moraA == null || g.moraB == null) return;
                games.remove(g.id);
                int res = beats(g.moraA, g.moraB) ? 1 : beats(g.moraB, g.moraA) ? -1 : 0;
                g.a.send("GAME_MORA_OUTCOME", m("gameId", g.id, "outcome", res > 0 ? "VICTORY" : res < 0 ? "LOSE" : "TIE"));
                g.b.send("GAME_MORA_OUTCOME", m("gameId", g.id, "outcome", res < 0 ? "VICTORY" : res > 0 ? "LOSE" : "TIE"));
                g.a.send("GAME_EXITED", id);
                g.b.send("GAME_EXITED", id);
            }
        }
    }

    private static boolean beats(String x, String y) {
        return (x.equals("STONE") && y.equals("SISSORS")) || (x.equals("SISSORS") && y.equals("PAPER"))
                || (x.equals("PAPER") && y.equals("STONE"));
    }

    private void endGames(Conn c) {
        for (Iterator<Game> it = games.values().iterator(); it.hasNext(); ) {
            Game g = it.next();
            if (g.a != c && g.b != c) continue;
            it.remove();
            Conn other = g.a == c ? g.b : g.a;
            if (!g.started) other.send("GAME_INVITE_CANCEL", m("gameId", g.id));
            other.send("GAME_EXITED", m("gameId", g.id));
        }
    }
}

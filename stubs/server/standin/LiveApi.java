// Stand-in backend REST: live lists and room info, gifts, summaries and rankings, revenue and analysis, points and products, live shows (v2).
package standin;

import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static standin.StandInServer.fail;
import static standin.State.m;

final class LiveApi {
    private LiveApi() {
    }

    static void register(StandInServer s) {
        State st = s.state;
        final String v1 = "/api/v1";

        // ---- live lists and rooms ----
        s.on("GET", v1 + "/live/hotList/{}/{}", true, r -> {
            // Open rooms first (most viewers, then gift points), then the other hosts by points received.
            List<State.User> list = new ArrayList<>();
            for (State.Room room : st.openRooms()) list.add(st.users.get(room.ownerId));
            List<State.User> rest = new ArrayList<>();
            for (State.User u : st.users.values()) {
                if (u.host && !list.contains(u)) rest.add(u);
            }
            Map<String, Integer> pts = new HashMap<>();
            for (State.User u : rest) pts.put(u.id, st.receivedPoints(u.id, 0, Long.MAX_VALUE));
            rest.sort((a, b) -> pts.get(b.id) - pts.get(a.id));
            list.addAll(rest);
            list.removeIf(u -> u.blocks.contains(r.me.id));
            return liveList(st, r, list);
        });
        s.on("GET", v1 + "/live/newList/{}/{}", true, r -> {
            // Open rooms, the newest first.
            List<State.Room> rooms = st.openRooms();
            rooms.sort((a, b) -> Long.compare(b.createAt, a.createAt));
            List<State.User> list = new ArrayList<>();
            for (State.Room room : rooms) {
                State.User u = st.users.get(room.ownerId);
                if (!u.blocks.contains(r.me.id)) list.add(u);
            }
            return liveList(st, r, list);
        });
        s.on("GET", v1 + "/live/info/{}", true, r -> {
            State.User u = st.user(r.arg(0));
            State.Room room = st.openRoomOf(u.id);
            Map<String, Object> j = m("roomId", room == null ? 0 : room.id, "socketIp", st.host, "socketPort", st.socketPort,
                    "liveMasterId", u.id);
            if (room != null) {
                j.put("title", room.title);
                j.put("createAt", room.createAt);
            }
            return j;
        });
        s.on("GET", v1 + "/live/masterInfo/{}", true, r -> st.userJson(st.user(r.arg(0)), r.me));
        s.on("GET", v1 + "/live/loadBalance", true, r -> m("socketIp", st.host, "socketPort", st.socketPort));
        s.on("GET", v1 + "/live/{}/analysis", true, r -> {
            State.Room room = st.rooms.get(State.toInt(r.arg(0), -1));
            if (room == null) throw fail(404, "直播不存在");
            if (!r.me.id.equals(room.ownerId)) throw fail(403, "不是你的直播");
            long end = room.open() ? State.now() : room.endAt;
            long viewTime = room.viewTime;
            for (State.Member mb : room.members.values()) {
                if (!mb.userId.equals(room.ownerId)) viewTime += end - mb.joinTime;
            }
            return m("title", room.title, "createAt", room.createAt, "endAt", end, "totalCount", room.viewers.size(),
                    "likeCount", room.likes.size(), "giftCount", room.giftCount, "giftPoints", room.giftPoints,
                    "totalViewTime", viewTime);
        });
        s.on("GET", v1 + "/live/activityRtmp", true, r -> {
            Object link = st.seed.map("liveBanner").get("linkUrl");
            return String.valueOf(link).startsWith("rtmp://") ? m("rtmpUrl", link) : m();
        });
        s.on("GET", v1 + "/barrages", true, r -> m("barrages", st.seed.list("barrages")));
        s.on("GET", v1 + "/npc/animationList", true, r -> {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> a : st.seed.list("npcAnimations")) {
                Map<String, Object> j = new LinkedHashMap<>(a);
                j.put("map", StandInServer.GSON.toJson(a.get("map")));  // the app reads map as a JSON string
                out.add(j);
            }
            return out;
        });
        s.on("GET", v1 + "/identity/liveControllers/list", true, r -> {
            List<Map<String, Object>> out = new ArrayList<>();
            for (String id : r.me.controllers) {
                State.User u = st.users.get(id);
                out.add(m("id", u.id, "loginId", u.loginId, "nickname", u.display()));
            }
            return m("data", out);
        });
        s.on("POST", v1 + "/identity/liveController/{}", true, r -> {
            State.User u = st.user(r.arg(0));
            if (!r.me.host) throw fail(403, "只有主播可以設定場控");
            if (u.id.equals(r.me.id)) throw fail(400, "不能設定自己");
            r.me.controllers.add(u.id);
            return m("success", true);
        });
        s.on("DELETE", v1 + "/identity/liveController/{}", true, r -> {
            r.me.controllers.remove(r.arg(0));
            return m("success", true);
        });

        // ---- gifts, summaries, rankings ----
        s.on("GET", v1 + "/gift/list", true, r -> m("giftList", st.seed.list("gifts"), "giftCategoryList", st.seed.list("giftCategories")));
        s.on("POST", v1 + "/gift/summary/{}", true, r -> {
            String master = r.str("liveMasterId") == null ? r.me.id : r.str("liveMasterId");
            State.User host = st.user(master);
            long[] range;
            int roomId = r.integer("roomId", 0);
            if (r.arg(0).equals("ROOM")) {
                range = new long[]{0, Long.MAX_VALUE};
            } else {
                range = State.range(r.arg(0), r.lng("offsetInMillis", 0));
                roomId = 0;
            }
            boolean avatar = Boolean.TRUE.equals(r.bool("avatar"));
            Map<String, Integer> sums = new LinkedHashMap<>();
            Map<String, String> lastGift = new HashMap<>();
            Map<String, Long> roomAt = new HashMap<>();
            int total = 0;
            for (State.Gift g : st.gifts) {
                if (!master.equals(g.to) || g.kind.equals("show") || g.time < range[0] || g.time >= range[1]) continue;
                if (roomId != 0 && g.roomId != roomId) continue;
                if (avatar != g.kind.equals("avatar")) continue;
                sums.merge(g.from, g.points, Integer::sum);
                lastGift.put(g.from, g.giftName);
                roomAt.put(g.from, g.roomCreateAt);
                total += g.points;
            }
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map.Entry<String, Integer> e : sums.entrySet()) {
                State.User u = st.users.get(e.getKey());
                list.add(m("sender", u.id, "loginId", u.loginId, "nickname", u.display(), "liveMasterId", master,
                        "profilePicture", u.picture, "profileThumbPicture", u.picture, "giftName", lastGift.get(u.id),
                        "points", e.getValue(), "roomCreateAt", roomAt.get(u.id), "userLevel", st.level(u),
                        "avatars", st.ownedAvatars(u.id, master)));
            }
            list.sort((a, b) -> (Integer) b.get("points") - (Integer) a.get("points"));
            return m("nickname", host.display(), "loginId", host.loginId, "liveMasterId", host.id, "totalPoints", total, "summaryList", list);
        });
        s.on("POST", v1 + "/gift/(giverRanking|receiverRanking|timeRanking|newMasterRanking)/{}", true, r -> {
            String kind = r.arg(0);
            long[] range = State.range(r.arg(1), r.lng("offsetInMillis", 0));
            Map<String, Long> score = new HashMap<>();
            if (kind.equals("timeRanking")) {
                for (State.User u : st.users.values()) {
                    long t = st.liveTime(u.id, range[0], range[1]);
                    if (t > 0) score.put(u.id, t);
                }
            } else {
                long newSince = State.now() - State.toLong(st.seed.settings().get("newMasterDays"), 30) * 86400000L;
                for (State.Gift g : st.gifts) {
                    if (g.kind.equals("show") || g.time < range[0] || g.time >= range[1]) continue;
                    String who = kind.equals("giverRanking") ? g.from : g.to;
                    if (kind.equals("newMasterRanking") && st.users.get(who).createAt < newSince) continue;
                    score.merge(who, (long) g.points, Long::sum);
                }
            }
            List<Map.Entry<String, Long>> entries = new ArrayList<>(score.entrySet());
            entries.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
            List<Map<String, Object>> data = new ArrayList<>();
            for (Map.Entry<String, Long> e : entries) {
                State.User u = st.users.get(e.getKey());
                Map<String, Object> j = m("userId", u.id, "loginId", u.loginId, "nickname", u.display(),
                        "profilePicture", u.picture, "profileThumbPicture", u.picture, "isMaster", u.host ? 1 : 0,
                        "tracking", r.me.follows.contains(u.id), "ranking", data.size() + 1, "userLevel", st.level(u),
                        "avatars", new ArrayList<>());
                if (kind.equals("timeRanking")) j.put("liveTimeSum", e.getValue());
                else j.put("points", e.getValue().intValue());
                data.add(j);
            }
            return m("data", data);
        });

        // ---- revenue and analysis (hosts) ----
        s.on("GET", v1 + "/personal/revenue/{}", true, r -> {
            long off = State.toLong(r.arg(0), 0);
            ZoneOffset z = zone(off);
            LocalDate today = Instant.now().atOffset(z).toLocalDate();
            List<Map<String, Object>> daily = new ArrayList<>();
            for (LocalDate d = today.withDayOfMonth(1); !d.isAfter(today); d = d.plusDays(1)) {
                daily.add(revenue(st, r.me, d.toString().replace('-', '/'), State.startOf(d, z), State.startOf(d.plusDays(1), z)));
            }
            YearMonth ym = YearMonth.from(today);
            return m("todayRevenue", revenue(st, r.me, today.toString().replace('-', '/'), State.startOf(today, z), State.startOf(today.plusDays(1), z)),
                    "thisMonthRevenue", month(st, r.me, ym, z), "lastMonthRevenue", month(st, r.me, ym.minusMonths(1), z),
                    "dailyRevenueList", daily);
        });
        s.on("POST", v1 + "/personal/revenueMonth", true, r -> {
            ZoneOffset z = zone(r.lng("offsetInMillis", 0));
            YearMonth ym = YearMonth.from(Instant.now().atOffset(z));
            List<Map<String, Object>> months = new ArrayList<>();
            for (int i = 0; i < 12; i++) months.add(month(st, r.me, ym.minusMonths(i), z));
            return m("monthRevenueList", months);
        });
        s.on("GET", v1 + "/personal/shareRevenue/{}/{}", true, r -> {
            // Every past month with income is settled on the first day of the next month.
            ZoneOffset z = zone(State.toLong(st.seed.settings().get("offsetInMillis"), 0));
            YearMonth now = YearMonth.from(Instant.now().atOffset(z));
            List<Map<String, Object>> list = new ArrayList<>();
            for (int i = 1; i <= 24; i++) {
                YearMonth ym = now.minusMonths(i);
                Map<String, Object> rev = month(st, r.me, ym, z);
                if ((Integer) rev.get("point") == 0) continue;
                list.add(m("id", list.size() + 1, "amount", rev.get("masterAmount"), "status", 1,
                        "createAt", State.startOf(ym.plusMonths(1).atDay(1), z), "settleNo", "S" + ym.toString().replace("-", "") + r.me.id));
            }
            return m("settleList", list);
        });
        s.on("GET", v1 + "/personal/revenueCurrent", true, r -> {
            ZoneOffset z = zone(State.toLong(st.seed.settings().get("offsetInMillis"), 0));
            return m("amount", month(st, r.me, YearMonth.from(Instant.now().atOffset(z)), z).get("masterAmount"));
        });
        s.on("GET", v1 + "/personal/dataAnalysis/{}", true, r -> {
            // Change in points received against the period before, in percent.
            long now = State.now(), day = 86400000L;
            ZoneOffset z = zone(State.toLong(r.arg(0), 0));
            YearMonth ym = YearMonth.from(Instant.now().atOffset(z));
            long y0 = State.startOf(ym.minusMonths(11).atDay(1), z), y1 = State.startOf(ym.plusMonths(1).atDay(1), z);
            long p0 = State.startOf(ym.minusMonths(23).atDay(1), z);
            return m("dataMap", m("7D", change(st, r.me, now - 14 * day, now - 7 * day, now),
                    "30D", change(st, r.me, now - 60 * day, now - 30 * day, now), "12m", change(st, r.me, p0, y0, y1)));
        });
        s.on("GET", v1 + "/personal/analysisPost", true, r -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (State.Photo p : st.photosBy(r.me.id)) {
                list.add(m("title", p.content, "createAt", p.createAt, "likes", p.likes.size(), "comments", p.comments.size(),
                        "photoPath", p.url, "photoThumbPath", p.url));
            }
            return m("photoPostList", list);
        });
        s.on("GET", v1 + "/personal/analysisLive/{}/{}", true, r -> {
            List<Map<String, Object>> list = new ArrayList<>();
            double share = share(st) / 100.0;
            for (State.Room room : st.rooms.values()) {
                if (room.show != null || !r.me.id.equals(room.ownerId)) continue;
                long end = room.open() ? State.now() : room.endAt;
                list.add(0, m("title", room.title, "createAt", room.createAt, "roomCreateAt", room.createAt,
                        "totalCount", room.viewers.size(), "liveLikeCount", room.likes.size(),
                        "liveHour", (int) ((end - room.createAt) / 3600000L), "masterAmount", room.giftPoints * share));
            }
            return m("liveList", list);
        });
        s.on("GET", v1 + "/personal/giftList/{}/{}", true, r -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (State.Gift g : st.gifts) {
                if (!r.me.id.equals(g.to) || g.kind.equals("show")) continue;
                State.User u = st.users.get(g.from);
                list.add(0, m("giftName", g.giftName, "giftPoint", g.points, "loginId", u.loginId, "nickname", u.display(),
                        "profilePicture", u.picture, "profileThumbPicture", u.picture, "createAt", g.time,
                        "roomCreateAt", g.roomCreateAt, "title", g.count > 1 ? g.giftName + " x" + g.count : g.giftName));
            }
            return m("giftList", list);
        });

        s.on("GET", v1 + "/personal/(giftListByDay|giftListSum)/{}/{}", true, r -> {
            // Received gifts summed per day (in the server's offset) or per gift.
            ZoneOffset z = zone(State.toLong(st.seed.settings().get("offsetInMillis"), 0));
            Map<String, Map<String, Object>> rows = new LinkedHashMap<>();
            for (State.Gift g : st.gifts) {
                if (!r.me.id.equals(g.to) || g.kind.equals("show")) continue;
                LocalDate d = Instant.ofEpochMilli(g.time).atOffset(z).toLocalDate();
                String key = r.arg(0).equals("giftListByDay") ? d.toString() : g.giftName;
                Map<String, Object> row = rows.computeIfAbsent(key, k -> m("title", k, "giftName", g.giftName,
                        "createAt", State.startOf(d, z), "roomCreateAt", State.startOf(d, z), "giftPoint", 0));
                row.put("giftPoint", (Integer) row.get("giftPoint") + g.points);
            }
            return m("giftList", new ArrayList<>(rows.values()));
        });

        // ---- points and products ----
        s.on("GET", v1 + "/personal/usage/{}/{}", true, r -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (State.Spend sp : st.spends) {
                if (sp.userId.equals(r.me.id)) {
                    list.add(0, m("gift", m("point", sp.unitPoint, "name", sp.name), "consumptionPoint", sp.points, "createAt", sp.time));
                }
            }
            return m("usageRecordList", list);
        });
        s.on("GET", v1 + "/personal/transaction/{}/{}", true, r -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (State.Purchase p : st.purchases) {
                if (p.userId.equals(r.me.id)) {
                    list.add(0, m("orderId", p.orderId, "productId", p.productId, "points", p.points, "createAt", p.time, "updateAt", p.time));
                }
            }
            return m("puchaseOrderList", list);
        });
        s.on("POST", v1 + "/transaction/android/verify", true, r -> {
            String token = r.str("purchaseToken");
            if (token == null || token.isEmpty()) throw fail(400, "缺少購買憑證");
            Map<String, Object> product = null;
            for (Map<String, Object> p : products(st, "android")) {
                if (String.valueOf(p.get("productId")).equals(r.str("productId"))) product = p;
            }
            if (product == null) throw fail(404, "商品不存在");
            for (State.Purchase p : st.purchases) {
                if (p.token.equals(token)) return m("success", true, "credited", false, "remainPoints", r.me.points);
            }
            State.Purchase p = new State.Purchase();
            p.userId = r.me.id;
            p.token = token;
            p.orderId = r.str("orderId");
            p.productId = r.str("productId");
            p.points = State.toInt(product.get("points"), 0);
            p.time = State.now();
            st.purchases.add(p);
            r.me.points += p.points;
            return m("success", true, "credited", true, "remainPoints", r.me.points);
        });
        s.on("GET", v1 + "/productInfo/android/enableList/PRODUCTION", true, r -> m("productInfos", products(st, "android")));
        s.on("GET", v1 + "/productInfo/pepay/enableList", true, r -> m("productInfos", products(st, "pepay")));

        // ---- live shows (v2, no session headers) ----
        s.on("POST", "/api/v2/liveshow/info", false, r -> {
            State.Show show = show(st, r);
            Map<String, Object> j = new LinkedHashMap<>(show.seed);
            List<String> controllers = new ArrayList<>();
            for (Object loginId : State.list(show.seed.get("controller"))) {
                State.User u = st.byLogin(State.str(loginId));
                if (u != null) controllers.add(u.id);
            }
            j.put("controller", controllers);
            j.put("points", scores(show));
            j.put("rtmpUrl", show.seed.get("rtmpUrl") != null ? show.seed.get("rtmpUrl") : "rtmp://" + st.host + ":1935/show/" + show.room.id);
            j.put("socketIp", st.host);
            j.put("socketPort", String.valueOf(st.socketPort));
            j.put("roomId", show.room.id);
            j.put("liveshowId", show.id);
            return j;
        });
        s.on("POST", "/api/v2/liveshow/scoreboard", false, r -> m("points", scores(show(st, r))));
        s.on("POST", "/api/v2/liveshow/sendGift", false, r -> {
            State.Show show = show(st, r);
            State.User u = st.user(r.str("giveUserId"));
            Map<String, Object> g = st.giftSeed(r.str("giftId"));
            if (g == null) throw fail(404, "禮物不存在");
            String guest = r.str("targetUserId");
            if (!show.byGuest.containsKey(guest)) throw fail(404, "來賓不存在");
            int point = State.toInt(g.get("point"), 0);
            if (!st.spend(u, point, State.str(g.get("name")), point)) throw fail(402, "點數不足");
            st.recordGift("show", u, guest, g, 1, point, show.room);
            show.byGuest.merge(guest, point, Integer::sum);
            String team = r.str("teamId");
            if (team == null || !show.byTeam.containsKey(team)) team = teamOf(show, guest);
            if (team != null) show.byTeam.merge(team, point, Integer::sum);
            return m("remainPoints", u.points, "points", scores(show));
        });
    }

    private static Map<String, Object> liveList(State st, StandInServer.Req r, List<State.User> list) {
        List<State.User> page = AccountApi.page(list, State.toInt(r.arg(0), 200), State.toInt(r.arg(1), 0));
        return m("liveList", st.usersJson(page, r.me), "totalCount", list.size());
    }

    static ZoneOffset zone(long offsetMillis) {
        return ZoneOffset.ofTotalSeconds((int) (offsetMillis / 1000));
    }

    private static int share(State st) {
        return State.toInt(st.seed.settings().get("revenueSharePercent"), 50);
    }

    /** A host's points received and minutes live in [from, to), with the host's share of the money. */
    private static Map<String, Object> revenue(State st, State.User u, String date, long from, long to) {
        int points = st.receivedPoints(u.id, from, to);
        int minutes = (int) (st.liveTime(u.id, from, to) / 60000L);
        double rate = State.toLong(st.seed.settings().get("pointValueCents"), 100) / 100.0;
        return m("date", date, "point", points, "time", minutes, "masterAmount", points * rate * share(st) / 100.0, "share", share(st));
    }

    private static Map<String, Object> month(State st, State.User u, YearMonth ym, ZoneOffset z) {
        return revenue(st, u, ym.format(DateTimeFormatter.ofPattern("yyyy/MM")), State.startOf(ym.atDay(1), z), State.startOf(ym.plusMonths(1).atDay(1), z));
    }

    private static int change(State st, State.User u, long a, long b, long c) {
        int before = st.receivedPoints(u.id, a, b), now = st.receivedPoints(u.id, b, c);
        if (before == 0) return now > 0 ? 100 : 0;
        return (int) Math.round((now - before) * 100.0 / before);
    }

    private static List<Map<String, Object>> products(State st, String kind) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : State.list(st.seed.map("products").get(kind))) out.add(State.map(o));
        return out;
    }

    private static State.Show show(State st, StandInServer.Req r) {
        State.Show show = st.shows.get(r.str("liveshowId"));
        if (show == null) throw fail(404, "活動不存在");
        return show;
    }

    private static String teamOf(State.Show show, String guest) {
        for (Map.Entry<String, Object> t : State.map(show.seed.get("team")).entrySet()) {
            for (Object g : State.list(State.map(t.getValue()).get("members"))) {
                if (guest.equals(State.str(g))) return t.getKey();
            }
        }
        return null;
    }

    private static Map<String, Object> scores(State.Show show) {
        return m("byTeam", new LinkedHashMap<>(show.byTeam), "byGuest", new LinkedHashMap<>(show.byGuest));
    }
}

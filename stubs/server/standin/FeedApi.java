// Stand-in backend REST: follows and fans, photo posts with likes and comments, the message inbox, banners and event avatars.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static standin.StandInServer.fail;
import static standin.State.m;

final class FeedApi {
    private FeedApi() {
    }

    static void register(StandInServer s) {
        State st = s.state;
        final String v1 = "/api/v1";

        // ---- follow and fans ----
        s.on("POST", v1 + "/track/tracking/{}", true, r -> {
            st.follow(r.me, st.user(r.arg(0)));
            return m("success", true);
        });
        s.on("DELETE", v1 + "/track/tracking/{}", true, r -> {
            r.me.follows.remove(st.user(r.arg(0)).id);
            return m("success", true);
        });
        s.on("GET", v1 + "/personal/trackList(?:/{})?/{}/{}", true, r -> {
            State.User u = r.arg(0) == null ? r.me : st.user(r.arg(0));
            if (u != r.me && u.privateTrackingList > 0) throw fail(403, "追蹤名單不公開");
            List<State.User> list = new ArrayList<>();
            for (String id : u.follows) list.add(st.users.get(id));
            return m("users", st.usersJson(AccountApi.page(list, State.toInt(r.arg(1), 200), State.toInt(r.arg(2), 0)), r.me),
                    "totalCount", list.size());
        });
        s.on("GET", v1 + "/track/fansList(?:/{})?/{}/{}", true, r -> {
            State.User u = r.arg(0) == null ? r.me : st.user(r.arg(0));
            List<State.User> list = st.fansOf(u.id);
            return m("fans", st.usersJson(AccountApi.page(list, State.toInt(r.arg(1), 200), State.toInt(r.arg(2), 0)), r.me),
                    "totalCount", list.size());
        });
        s.on("GET", v1 + "/personal/likeList/{}/{}", true, r -> {
            Map<String, Integer> clicks = new LinkedHashMap<>();
            for (State.Photo p : st.photosBy(r.me.id)) {
                for (String id : p.likes) clicks.merge(id, 1, Integer::sum);
            }
            List<Map<String, Object>> users = new ArrayList<>();
            for (Map.Entry<String, Integer> e : clicks.entrySet()) {
                Map<String, Object> j = st.userJson(st.users.get(e.getKey()), r.me);
                j.put("totalClick", e.getValue());
                users.add(j);
            }
            users.sort((a, b) -> (Integer) b.get("totalClick") - (Integer) a.get("totalClick"));
            return m("users", users, "totalCount", users.size());
        });

        // ---- photo posts ----
        s.on("GET", v1 + "/photoPost/trackingList/{}/{}", true, r -> {
            List<State.Photo> list = new ArrayList<>();
            for (State.Photo p : st.photos.values()) {
                if (r.me.follows.contains(p.ownerId)) list.add(0, p);
            }
            List<State.User> living = new ArrayList<>();
            for (String id : r.me.follows) {
                if (st.openRoomOf(id) != null) living.add(st.users.get(id));
            }
            return photos(st, r, list, living);
        });
        s.on("GET", v1 + "/photoPost/recommendList/{}/{}", true, r -> {
            List<State.Photo> list = new ArrayList<>();
            for (State.Photo p : st.photos.values()) {
                if (st.users.get(p.ownerId).host && !p.ownerId.equals(r.me.id)) list.add(0, p);
            }
            list.sort((a, b) -> b.likes.size() != a.likes.size() ? b.likes.size() - a.likes.size() : Long.compare(b.createAt, a.createAt));
            List<State.User> living = new ArrayList<>();
            for (State.Room room : st.openRooms()) living.add(st.users.get(room.ownerId));
            return photos(st, r, list, living);
        });
        s.on("GET", v1 + "/photoPost/allList/{}/{}", true, r -> {
            List<State.Photo> list = new ArrayList<>();
            for (State.Photo p : st.photos.values()) list.add(0, p);
            return photos(st, r, list, new ArrayList<>());
        });
        s.on("GET", v1 + "/photoPost/myLikeList/{}/{}/{}", true, r -> {
            State.User u = st.user(r.arg(0));
            List<State.Photo> list = new ArrayList<>();
            for (State.Photo p : st.photos.values()) {
                if (p.likes.contains(u.id)) list.add(0, p);
            }
            return photos(st, r, list, new ArrayList<>());
        });
        s.on("GET", v1 + "/photoPost/info/{}", true, r -> {
            State.Photo p = st.photos.get(State.toInt(r.arg(0), -1));
            return p == null ? m() : m("photoInfo", st.photoJson(p, r.me));
        });
        s.on("POST", v1 + "/photoPost/create", true, r -> {
            State.Photo p = new State.Photo();
            p.url = st.imageUrl(String.valueOf(r.str("hash")));
            p.id = st.nextPhoto++;
            p.ownerId = r.me.id;
            p.content = r.str("content") == null ? "" : r.str("content");
            p.createAt = State.now();
            st.photos.put(p.id, p);
            st.tellFans(r.me, "TRACKED_MASTER_TO_FANS", "@" + r.me.display() + " 發佈了新照片", st.photoParam(p, r.me), null, null);
            return m("success", true, "photoInfo", st.photoJson(p, r.me));
        });
        s.on("PUT", v1 + "/photoPost/update/{}", true, r -> {
            State.Photo p = own(st, r);
            String hash = r.str("hash");
            if (hash != null && !hash.isEmpty()) p.url = st.imageUrl(hash);
            if (r.body.containsKey("content")) p.content = r.str("content") == null ? "" : r.str("content");
            return m("success", true, "photoInfo", st.photoJson(p, r.me));
        });
        s.on("DELETE", v1 + "/photoPost/delete/{}", true, r -> {
            State.Photo p = own(st, r);
            st.photos.remove(p.id);
            return m("success", true);
        });
        s.on("GET", v1 + "/photoPost/{}/list/{}/{}", true, r -> {
            State.User u = st.user(r.arg(0));
            return photos(st, r, st.photosBy(u.id), new ArrayList<>());
        });
        s.on("POST", v1 + "/photo/like/{}", true, r -> {
            State.Photo p = st.photo(r.arg(0));
            if (!p.likes.add(r.me.id)) throw fail(409, "已經按過讚了");
            State.User owner = st.users.get(p.ownerId);
            if (!owner.id.equals(r.me.id)) {
                if (st.wants(owner, "photoLike", r.me)) {
                    st.message(owner.id, "MINE", "COMMENT_LIKED_TO_MASTER", r.me.id, "@" + r.me.display() + " 喜歡你的照片", st.photoParam(p, r.me));
                }
                st.tellFans(r.me, "COMMENT_LIKED_TO_FANS", "@" + r.me.display() + " 喜歡了 @" + owner.display() + " 的照片",
                        st.photoParam(p, r.me), null, owner.id);
            }
            return m("totalLikeCount", p.likes.size());
        });
        s.on("DELETE", v1 + "/photo/like/{}", true, r -> {
            State.Photo p = st.photo(r.arg(0));
            p.likes.remove(r.me.id);
            return m("totalLikeCount", p.likes.size());
        });
        s.on("GET", v1 + "/photo/comment/{}/list/{}/{}", true, r -> {
            State.Photo p = st.photo(r.arg(0));
            List<Map<String, Object>> out = new ArrayList<>();
            for (State.Comment c : p.comments) {
                State.User u = st.users.get(c.userId);
                out.add(m("id", String.valueOf(c.id), "comment", c.text, "personImg", u.picture, "personThumbImg", u.picture,
                        "userName", u.display(), "userId", u.id, "createAt", String.valueOf(c.createAt)));
            }
            return m("comments", AccountApi.page(out, State.toInt(r.arg(1), 200), State.toInt(r.arg(2), 0)), "totalCount", out.size());
        });
        s.on("POST", v1 + "/photo/comment/{}/create", true, r -> {
            State.Photo p = st.photo(r.arg(0));
            String text = r.str("comment");
            if (text == null || text.trim().isEmpty()) throw fail(400, "留言不可為空");
            State.Comment c = new State.Comment();
            c.id = st.nextComment++;
            c.userId = r.me.id;
            c.text = text;
            c.createAt = State.now();
            p.comments.add(c);
            State.User owner = st.users.get(p.ownerId);
            Map<String, Object> param = st.photoParam(p, r.me);
            param.put("commentId", c.id);
            if (!owner.id.equals(r.me.id)) {
                if (st.wants(owner, "photoComment", r.me)) {
                    st.message(owner.id, "MINE", "COMMENT_REPLY_TO_USER", r.me.id, "@" + r.me.display() + " 留言：" + text, param);
                }
                st.tellFans(r.me, "COMMENT_REPLY_TO_FANS", "@" + r.me.display() + " 在 @" + owner.display() + " 的照片留言", param, null, owner.id);
            }
            return m("success", true, "id", String.valueOf(c.id));
        });

        // ---- messages ----
        s.on("GET", v1 + "/messageList/{}/{}/{}", true, r -> {
            String type = r.arg(0);
            if (!type.equals("SYSTEM") && !type.equals("TRACKING") && !type.equals("MINE")) throw fail(400, "unknown type");
            return m("messageList", AccountApi.page(st.messageList(r.me, type), State.toInt(r.arg(1), 200), State.toInt(r.arg(2), 0)));
        });

        // ---- banners, events, event avatars ----
        s.on("GET", v1 + "/adBanner/list/{}", true, r -> {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> b : st.seed.list("adBanners")) {
                if (r.arg(0).equals(b.get("bannerZone"))) out.add(b);
            }
            return m("adList", out);
        });
        s.on("GET", v1 + "/liveBanner", true, r -> {
            Map<String, Object> b = new LinkedHashMap<>(st.seed.map("liveBanner"));
            b.put("timestamp", State.now());
            return b;
        });
        s.on("GET", v1 + "/welcomeBanner", true, r -> st.seed.map("welcomeBanner"));
        s.on("GET", v1 + "/events/banners", true, r -> m("events", activeEvents(st)));
        s.on("GET", v1 + "/events/avatars", true, r -> {
            String master = r.query.get("masterId");
            if (master == null || !st.users.containsKey(master)) throw fail(404, "主播不存在");
            List<Map<String, Object>> avatars = new ArrayList<>();
            for (Map<String, Object> a : st.seed.list("avatars")) {
                Map<String, Object> j = new LinkedHashMap<>(a);
                j.put("owned", bought(st, r.me.id, master, State.str(a.get("id"))));
                avatars.add(j);
            }
            return m("events", activeEvents(st), "avatars", avatars);
        });
        s.on("POST", v1 + "/avatar/pay", true, r -> {
            Map<String, Object> a = st.avatarSeed(r.str("avatarId"));
            if (a == null) throw fail(404, "頭像不存在");
            State.User master = st.user(r.str("masterId"));
            String id = State.str(a.get("id"));
            if (bought(st, r.me.id, master.id, id)) throw fail(409, "已擁有此頭像");
            int point = State.toInt(a.get("point"), 0);
            if (!st.spend(r.me, point, State.str(a.get("avatarName")), point)) throw fail(402, "點數不足");
            st.avatarBuys.add(new String[]{r.me.id, master.id, id});
            st.recordGift("avatar", r.me, master.id, a, 1, point, null);
            return st.userJson(r.me, r.me);
        });
    }

    private static boolean bought(State st, String userId, String masterId, String avatarId) {
        for (String[] b : st.avatarBuys) {
            if (b[0].equals(userId) && b[1].equals(masterId) && b[2].equals(avatarId)) return true;
        }
        return false;
    }

    private static List<Map<String, Object>> activeEvents(State st) {
        List<Map<String, Object>> out = new ArrayList<>();
        long now = State.now();
        for (Map<String, Object> e : st.seed.list("events")) {
            if (State.toLong(e.get("endTime"), Long.MAX_VALUE) > now) out.add(e);
        }
        return out;
    }

    private static State.Photo own(State st, StandInServer.Req r) {
        State.Photo p = st.photo(r.arg(0));
        if (!p.ownerId.equals(r.me.id)) throw fail(403, "不是你的照片");
        return p;
    }

    private static Map<String, Object> photos(State st, StandInServer.Req r, List<State.Photo> list, List<State.User> living) {
        List<Map<String, Object>> out = new ArrayList<>();
        int size = State.toInt(r.args[r.args.length - 2], 200), page = State.toInt(r.args[r.args.length - 1], 0);
        for (State.Photo p : AccountApi.page(list, size, page)) {
            if (!blockedBy(st, p.ownerId, r.me)) out.add(st.photoJson(p, r.me));
        }
        return m("photoInfos", out, "livingList", st.usersJson(living, r.me));
    }

    /** Whether the owner has blocked the viewer; such posts are left out of the viewer's lists. */
    private static boolean blockedBy(State st, String ownerId, State.User viewer) {
        return st.users.get(ownerId).blocks.contains(viewer.id);
    }
}

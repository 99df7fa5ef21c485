// Stand-in backend REST: accounts, sessions, profile and settings, blocks, reports, search, images and the plain files the app fetches.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import static standin.StandInServer.fail;
import static standin.State.m;

final class AccountApi {
    private AccountApi() {
    }

    static void register(StandInServer s) {
        State st = s.state;
        final String v1 = "/api/v1";

        // ---- sign up, log in, sessions ----
        s.on("POST", v1 + "/identity/exist", false, r -> {
            String loginId = r.str("loginId");
            if (loginId == null || loginId.trim().isEmpty()) return m("exist", true, "message", "帳號不可為空");
            if (st.byLogin(loginId) == null) return m("exist", false);
            String suggest = null;
            for (int i = 1; suggest == null; i++) {
                if (st.byLogin(loginId + i) == null) suggest = loginId + i;
            }
            return m("exist", true, "suggestLoginId", suggest, "message", "此帳號已被使用");
        });
        s.on("POST", v1 + "/identity/register", false, r -> {
            Boolean pub = r.bool("publicSexInfo");
            int sex = Boolean.FALSE.equals(pub) ? 2 : r.integer("sex", 2);
            State.User u = st.register(r.str("loginId"), r.str("password"), sex);
            return m("success", true, "id", u.id);
        });
        s.on("POST", v1 + "/identity/phoneAuthCode", false, r -> {
            State.User u = st.byLogin(r.str("loginId"));
            if (u == null) throw fail(404, "帳號不存在");
            if (State.phoneKey(r.str("phoneNumber")).isEmpty()) throw fail(400, "手機號碼不可為空");
            st.sendCode(u.loginId, r.str("phoneNumber"), r.str("phoneCountryCode"));
            return m("success", true);
        });
        s.on("POST", v1 + "/identity/phoneAuth", false, r -> {
            State.User u = st.byLogin(r.str("loginId"));
            if (u == null) throw fail(404, "帳號不存在");
            if (!st.bindPhone(u, r.str("activateCode"))) throw fail(400, "驗證碼錯誤");
            return st.newSession(u);
        });
        s.on("POST", v1 + "/auth/login", false, r -> {
            State.User u = st.byLogin(r.str("loginId"));
            if (u == null) return m("errorCode", 1, "errorMessage", "帳號不存在");
            if (!u.password.equals(r.str("password"))) return m("errorCode", 2, "errorMessage", "密碼錯誤");
            Map<String, Object> out = st.newSession(u);
            out.put("errorCode", 0);
            return out;
        });
        s.on("GET", v1 + "/auth/logout", true, r -> {
            st.sessions.remove(r.token);
            return m("success", true);
        });
        s.on("POST", v1 + "/auth/forgetPassword", false, r -> {
            State.User u = st.byLogin(r.str("loginId"));
            if (u == null) throw fail(404, "帳號不存在");
            String key = State.phoneKey(r.str("phoneNumber"));
            if (u.phone == null || key.isEmpty() || !State.phoneKey(u.phone).equals(key)) throw fail(400, "手機號碼不符");
            // The new password goes to the bound phone by SMS, like a code.
            u.password = String.format("%06d", st.random.nextInt(1000000));
            st.sms.put(key, u.password);
            return m("success", true);
        });
        s.on("GET", v1 + "/auth/userDetail", true, r -> st.userJson(r.me, r.me));
        s.on("GET", v1 + "/identity/accessLog", true, r -> {
            r.me.lastAccess = State.now();
            return m("success", true);
        });
        s.on("POST", v1 + "/identity/updateFCMToken", true, r -> {
            r.me.fcmToken = r.str("token");
            return m("success", true);
        });

        // ---- images ----
        s.on("POST", v1 + "/image/create/(personal|liveMaster)", true, r -> {
            byte[] img = StandInServer.multipartFile(r);
            if (img == null || img.length == 0) throw fail(400, "沒有圖片");
            List<String> hashs = new ArrayList<>();
            hashs.add(st.storeImage(img));
            return m("hashs", hashs);
        });
        s.on("POST", v1 + "/identity/update/personal/image", true, r -> {
            String hash = r.str("hash");
            if (hash != null && !hash.isEmpty()) r.me.picture = st.imageUrl(hash);
            String name = r.str("userName");
            if (name != null && !name.trim().isEmpty()) r.me.nickname = name.trim();
            return m("success", true);
        });
        s.on("GET", "/img/{}", false, r -> image(st, r.arg(0)));

        // ---- profile and settings ----
        s.on("GET", v1 + "/personal/info", true, r -> st.userJson(r.me, r.me));
        s.on("POST", v1 + "/personal/info", true, r -> {
            State.User u = r.me;
            if (r.body.containsKey("nickname")) u.nickname = r.str("nickname");
            if (r.body.containsKey("desc")) u.desc = r.str("desc");
            if (r.body.containsKey("email")) u.email = r.str("email");
            if (r.body.containsKey("age")) u.age = r.integer("age", u.age);
            if (r.body.containsKey("publicSexInfo")) u.publicSex = Boolean.TRUE.equals(r.bool("publicSexInfo"));
            if (r.body.containsKey("sex")) u.sex = r.integer("sex", u.sex);
            return st.userJson(u, u);
        });
        s.on("POST", v1 + "/personal/setting", true, r -> {
            State.User u = r.me;
            if (r.body.containsKey("saveSourcePhoto")) u.saveSourcePhoto = r.integer("saveSourcePhoto", 0);
            if (r.body.containsKey("privateTrackingList")) u.privateTrackingList = r.integer("privateTrackingList", 0);
            if (r.body.containsKey("privateAccount")) u.privateAccount = r.integer("privateAccount", 0);
            return m("success", true);
        });
        s.on("POST", v1 + "/personal/notifySetting", true, r -> {
            for (String k : new String[]{"photoLike", "photoComment", "annonce", "live", "newFans"}) {
                if (r.body.containsKey(k)) r.me.notify.put(k, r.integer(k, 1));
            }
            return m("success", true);
        });
        s.on("POST", v1 + "/personal/updatePassword", true, r -> {
            if (!r.me.password.equals(r.str("password"))) throw fail(400, "舊密碼錯誤");
            String pw = r.str("newPassword");
            if (pw == null || pw.isEmpty()) throw fail(400, "新密碼不可為空");
            r.me.password = pw;
            return m("success", true);
        });
        s.on("POST", v1 + "/personal/phoneAuthCode", true, r -> {
            if (State.phoneKey(r.str("phoneNumber")).isEmpty()) throw fail(400, "手機號碼不可為空");
            st.sendCode(r.me.loginId, r.str("phoneNumber"), r.str("phoneCountryCode"));
            return m("success", true);
        });
        s.on("POST", v1 + "/personal/updateMobile", true, r -> {
            if (!st.bindPhone(r.me, r.str("activateCode"))) throw fail(400, "驗證碼錯誤");
            return m("success", true);
        });
        s.on("POST", v1 + "/masterApplication", true, r -> {
            String name = r.str("name"), phone = r.str("phoneNumber");
            if (name == null || name.trim().isEmpty()) return m("success", false);
            st.applications.add(r.me.loginId + " " + name + " " + phone + " " + r.str("email") + " " + r.str("imageHash"));
            return m("success", true);
        });

        // ---- block and report ----
        s.on("POST", v1 + "/identity/blockUser", true, r -> {
            State.User t = st.user(r.str("blockUserId"));
            if (t.id.equals(r.me.id)) throw fail(400, "不能封鎖自己");
            r.me.blocks.add(t.id);
            return m("success", true);
        });
        s.on("POST", v1 + "/identity/unblockUser", true, r -> {
            r.me.blocks.remove(r.str("blockUserId"));
            return m("success", true);
        });
        s.on("GET", v1 + "/identity/blockUserList", true, r -> {
            List<State.User> list = new ArrayList<>();
            for (String id : r.me.blocks) list.add(st.users.get(id));
            return m("users", st.usersJson(list, r.me), "totalCount", list.size());
        });
        s.on("GET", v1 + "/identity/report/reason", true, r -> m("reasons", st.seed.map("reportReasons").get("identity")));
        s.on("GET", v1 + "/photoPost/report/reason", true, r -> m("reasons", st.seed.map("reportReasons").get("photo")));
        s.on("POST", v1 + "/identity/report/{}/{}", true, r -> {
            State.User t = st.user(r.arg(0));
            reason(st, "identity", r.arg(1));
            st.reports.add(r.me.loginId + " user " + t.id + " " + r.arg(1));
            return m("success", true);
        });
        s.on("POST", v1 + "/photoPost/report/{}/{}", true, r -> {
            State.Photo p = st.photo(r.arg(0));
            reason(st, "photo", r.arg(1));
            st.reports.add(r.me.loginId + " photo " + p.id + " " + r.arg(1));
            return m("success", true);
        });

        // ---- search and lookup ----
        s.on("POST", v1 + "/identity/search/liveMaster/{}/{}", true, r -> {
            String kw = r.str("liveMasterLoginId");
            List<State.User> hits = new ArrayList<>();
            for (State.User u : st.users.values()) {
                if (u.host && matches(u, kw)) hits.add(u);
            }
            List<State.User> page = page(hits, State.toInt(r.arg(0), 10000), State.toInt(r.arg(1), 0));
            return m("liveMasters", st.usersJson(page, r.me), "totalCount", hits.size());
        });
        s.on("POST", v1 + "/identity/search", true, r -> {
            String kw = r.str("input");
            List<State.User> hits = new ArrayList<>();
            for (State.User u : st.users.values()) {
                if (!u.id.equals(r.me.id) && matches(u, kw)) hits.add(u);
            }
            List<Map<String, Object>> data = new ArrayList<>();
            for (State.User u : page(hits, r.integer("size", 10000), r.integer("page", 0))) {
                data.add(m("id", u.id, "loginId", u.loginId, "nickname", u.display(),
                        "profileThumbPicture", u.picture, "isController", r.me.controllers.contains(u.id)));
            }
            return m("totalCount", hits.size(), "data", data);
        });
        s.on("POST", v1 + "/identity/usersInfo", true, r -> {
            List<State.User> list = new ArrayList<>();
            for (Object id : State.list(r.body.get("userIds"))) {
                State.User u = st.users.get(State.str(id));
                if (u != null) list.add(u);
            }
            return m("users", st.usersJson(list, r.me));
        });

        // ---- plain files: version file, payment page, terms ----
        s.on("GET", "/download/and_version.txt", false, r -> st.seed.version);
        s.on("GET", "/m_pay.php", false, r -> new StandInServer.Raw("text/html; charset=utf-8",
                ("<html><head><meta charset=\"utf-8\"></head><body><h3>付款服務</h3>"
                        + "<p>此環境沒有連接付款服務，不會扣款，也不會加值點數。</p></body></html>").getBytes(StandardCharsets.UTF_8)));
        s.on("GET", "/terms", false, r -> new StandInServer.Raw("text/html; charset=utf-8",
                ("<html><head><meta charset=\"utf-8\"></head><body><h3>使用者條款</h3><p>"
                        + State.str(st.seed.settings().get("terms")) + "</p></body></html>").getBytes(StandardCharsets.UTF_8)));
    }

    private static void reason(State st, String kind, String id) {
        for (Object o : State.list(st.seed.map("reportReasons").get(kind))) {
            if (State.str(State.map(o).get("id")).equals(id)) return;
        }
        throw fail(400, "檢舉原因不存在");
    }

    static boolean matches(State.User u, String kw) {
        if (kw == null || kw.trim().isEmpty()) return false;
        String k = kw.trim().toLowerCase();
        return u.loginId.toLowerCase().contains(k) || u.display().toLowerCase().contains(k);
    }

    static <T> List<T> page(List<T> all, int size, int page) {
        if (size <= 0) size = all.size();
        int from = Math.min(all.size(), Math.max(0, page) * size);
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
    }

    /** An uploaded image by its hash, or a solid-colour placeholder PNG made for the name. */
    private static StandInServer.Raw image(State st, String file) {
        String name = file.contains(".") ? file.substring(0, file.lastIndexOf('.')) : file;
        byte[] up = st.images.get(name);
        if (up != null) return new StandInServer.Raw("image/jpeg", up);
        byte[] png = png(64, 64, 0x404040 | (name.hashCode() & 0xBFBFBF));
        return new StandInServer.Raw("image/png", animation(name) ? apng(png, name.endsWith("_debut") ? 60 : 5) : png);
    }

    /** The animations the app plays (gift animations, avatar debuts, the NPC's states). */
    private static boolean animation(String name) {
        return (name.startsWith("gift_") && !name.endsWith("_thumb")) || name.endsWith("_debut")
                || name.endsWith("_trans") || name.startsWith("npc_");
    }

    /** The PNG as a one-frame animated PNG (acTL and fcTL before its IDAT), this many tenths of a second a play. */
    static byte[] apng(byte[] png, int tenths) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        int idat = 8 + 25;  // the signature and IHDR
        out.write(png, 0, idat);
        chunk(out, "acTL", new byte[]{0, 0, 0, 1, 0, 0, 0, 0}, 8);
        byte[] fc = new byte[26];
        System.arraycopy(png, 16, fc, 4, 8);  // width and height from IHDR
        fc[21] = (byte) tenths;
        fc[23] = 10;
        chunk(out, "fcTL", fc, 26);
        out.write(png, idat, png.length - idat);
        return out.toByteArray();
    }

    /** A solid-colour RGB PNG written by hand. */
    static byte[] png(int w, int h, int rgb) {
        byte[] rows = new byte[h * (1 + 3 * w)];
        for (int y = 0, i = 0; y < h; y++) {
            rows[i++] = 0;
            for (int x = 0; x < w; x++) {
                rows[i++] = (byte) (rgb >> 16);
                rows[i++] = (byte) (rgb >> 8);
                rows[i++] = (byte) rgb;
            }
        }
        Deflater d = new Deflater();
        d.setInput(rows);
        d.finish();
        byte[] buf = new byte[rows.length + 64];
        int n = d.deflate(buf);
        d.end();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        chunk(out, "IHDR", new byte[]{0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0}, 13);
        chunk(out, "IDAT", buf, n);
        chunk(out, "IEND", new byte[0], 0);
        return out.toByteArray();
    }

    private static void chunk(java.io.ByteArrayOutputStream out, String type, byte[] data, int len) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(len >>> 24);
        out.write(len >>> 16);
        out.write(len >>> 8);
        out.write(len);
        out.write(t, 0, 4);
        out.write(data, 0, len);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data, 0, len);
        long c = crc.getValue();
        out.write((int) (c >>> 24));
        out.write((int) (c >>> 16));
        out.write((int) (c >>> 8));
        out.write((int) c);
    }
}

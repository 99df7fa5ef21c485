// Stand-in for the app's REST backend and chat socket server: serves both on this machine (loopback, free ports) with its own in-memory state and seed data.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The stand-in backend. {@link #start()} opens the REST server and the chat socket server on the
 * loopback address, each on a free port, and loads the seed data file. Every REST path is
 * baseUrl() + "/api/v1/..." (and "/api/v2/liveshow/..."); images are served under "/img/".
 */
public class StandInServer {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    final State state;
    private final HttpServer http;
    private final ChatServer chat;
    private final ExecutorService pool;
    private final List<Route> routes = new ArrayList<>();

    private StandInServer(String seedText) throws IOException {
        String host = InetAddress.getLoopbackAddress().getHostAddress();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        chat = new ChatServer();
        String base = "http://" + host + ":" + http.getAddress().getPort();
        state = new State(seedText, base, host, chat.port());
        chat.attach(state);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::serve);
        AccountApi.register(this);
        FeedApi.register(this);
        LiveApi.register(this);
    }

    /** Starts both servers on free ports and loads stubs/server/seed.json (or -Dstandin.seed). */
    public static StandInServer start() throws IOException {
        String seedPath = System.getProperty("standin.seed", "stubs/server/seed.json");
        String seed = new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8);
        StandInServer s = new StandInServer(seed);
        s.http.start();
        s.chat.start();
        return s;
    }

    public String baseUrl() {
        return state.base;
    }

    public int socketPort() {
        return chat.port();
    }

    public void stop() {
        http.stop(0);
        chat.stop();
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        StandInServer s = start();
        System.out.println(s.baseUrl());
        System.out.println("socket port " + s.socketPort());
        Thread.currentThread().join();
    }

    // ---- state for tests (each reads under the state lock) ----

    /** The last code sent by SMS to this phone number (sign-up, phone binding, password reset). */
    public String smsCode(String phone) {
        synchronized (state) {
            return state.sms.get(State.phoneKey(phone));
        }
    }

    /** Registers a user through the same code as identity/register; host marks the operator's host role. */
    public String createUser(String loginId, String password, boolean host) {
        synchronized (state) {
            State.User u = state.register(loginId, password, 2);
            u.host = host;
            return u.id;
        }
    }

    /** Binds a phone to a user through the same code as identity/phoneAuthCode and identity/phoneAuth. */
    public void bindPhone(String loginId, String phone) {
        synchronized (state) {
            State.User u = state.byLogin(loginId);
            state.bindPhone(u, state.sendCode(u.loginId, phone, "+886"));
        }
    }

    /** Whether a session token the server issued is still open (not logged out). */
    public boolean sessionValid(String token) {
        synchronized (state) {
            return state.sessions.containsKey(token);
        }
    }

    /** The operator crediting points to a user, as a verified store purchase credits them. */
    public void givePoints(String loginId, int points) {
        synchronized (state) {
            state.byLogin(loginId).points += points;
        }
    }

    /**
     * A host's live room that ran for the given minutes until daysAgo days before now, with a
     * viewer's gift at its end, kept as the chat server keeps NEW_ROOM, GIFT and the room's end
     * (the viewer's points are spent now).
     */
    public void pastLive(String hostLoginId, int minutes, int daysAgo, String fromLoginId, String giftId, int count) {
        synchronized (state) {
            State.User host = state.byLogin(hostLoginId), from = state.byLogin(fromLoginId);
            State.Room r = new State.Room();
            r.id = state.nextRoom++;
            r.ownerId = host.id;
            r.title = host.display() + "的直播間";
            r.endAt = State.now() - daysAgo * 86400000L;
            r.createAt = r.endAt - minutes * 60000L;
            // The live lies within its day on this machine's clock, whose day ranges the app asks for.
            long dayStart = Instant.ofEpochMilli(r.endAt).atZone(ZoneId.systemDefault()).truncatedTo(ChronoUnit.DAYS).toInstant().toEpochMilli();
            if (r.createAt < dayStart) {
                r.endAt += dayStart - r.createAt;
                r.createAt = dayStart;
            }
            r.viewers.add(from.id);
            state.rooms.put(r.id, r);
            Map<String, Object> g = state.giftSeed(giftId);
            int cost = State.toInt(g.get("point"), 0) * count;
            if (!state.spend(from, cost, State.str(g.get("name")), State.toInt(g.get("point"), 0))) throw fail(402, "點數不足");
            state.recordGift("gift", from, host.id, g, count, cost, r).time = r.endAt;
            r.giftPoints += cost;
            r.giftCount += count;
        }
    }

    /** The operator publishing a new app build in the version file. */
    public void setVersion(int build, boolean forceUpdate) {
        synchronized (state) {
            state.seed.version.put("build", build);
            state.seed.version.put("forceUpdate", forceUpdate);
        }
    }

    /** The operator editing one field of the event banner (liveBanner); a null value removes it. */
    public void setLiveBanner(String key, Object value) {
        synchronized (state) {
            if (value == null) {
                state.seed.map("liveBanner").remove(key);
            } else {
                state.seed.map("liveBanner").put(key, value);
            }
        }
    }

    /** A user following another through the same code as track/tracking (the followed user is told). */
    public void follow(String fanLoginId, String targetLoginId) {
        synchronized (state) {
            state.follow(state.byLogin(fanLoginId), state.byLogin(targetLoginId));
        }
    }

    public String userId(String loginId) {
        synchronized (state) {
            State.User u = state.byLogin(loginId);
            return u == null ? null : u.id;
        }
    }

    public int points(String loginId) {
        synchronized (state) {
            return state.byLogin(loginId).points;
        }
    }

    /** Points this user has received from gifts, event avatars and live shows, all time. */
    public int receivedPoints(String loginId) {
        synchronized (state) {
            return state.receivedPoints(state.byLogin(loginId).id, 0, Long.MAX_VALUE);
        }
    }

    public String password(String loginId) {
        synchronized (state) {
            return state.byLogin(loginId).password;
        }
    }

    public String fcmToken(String loginId) {
        synchronized (state) {
            return state.byLogin(loginId).fcmToken;
        }
    }

    public String nickname(String loginId) {
        synchronized (state) {
            return state.byLogin(loginId).nickname;
        }
    }

    public String phone(String loginId) {
        synchronized (state) {
            return state.byLogin(loginId).phone;
        }
    }

    /** Login ids this user follows. */
    public Set<String> follows(String loginId) {
        synchronized (state) {
            return loginIds(state.byLogin(loginId).follows);
        }
    }

    /** Login ids this user has blocked. */
    public Set<String> blocks(String loginId) {
        synchronized (state) {
            return loginIds(state.byLogin(loginId).blocks);
        }
    }

    /** Login ids of this host's room controllers. */
    public Set<String> controllers(String loginId) {
        synchronized (state) {
            return loginIds(state.byLogin(loginId).controllers);
        }
    }

    /** Reports as "reporterLoginId user|photo targetId reasonId". */
    public List<String> reports() {
        synchronized (state) {
            return new ArrayList<>(state.reports);
        }
    }

    /** Host applications as "loginId name phone email imageHash". */
    public List<String> applications() {
        synchronized (state) {
            return new ArrayList<>(state.applications);
        }
    }

    /** Message contents of a user's inbox of one type (SYSTEM, TRACKING or MINE), newest first. */
    public List<String> messages(String loginId, String type) {
        synchronized (state) {
            List<String> out = new ArrayList<>();
            for (Map<String, Object> m : state.messageList(state.byLogin(loginId), type)) {
                out.add((String) m.get("content"));
            }
            return out;
        }
    }

    /** The open live room of a host, or 0. */
    public int roomOf(String loginId) {
        synchronized (state) {
            State.Room r = state.openRoomOf(state.byLogin(loginId).id);
            return r == null ? 0 : r.id;
        }
    }

    /** Ids of the open live rooms (live shows' rooms not included). */
    public List<Integer> openRooms() {
        synchronized (state) {
            List<Integer> out = new ArrayList<>();
            for (State.Room r : state.rooms.values()) {
                if (r.open() && r.show == null) out.add(r.id);
            }
            return out;
        }
    }

    /** Login ids of the members now in a room, the host included. */
    public Set<String> roomMembers(int roomId) {
        synchronized (state) {
            State.Room r = state.rooms.get(roomId);
            return r == null ? Collections.<String>emptySet() : loginIds(r.members.keySet());
        }
    }

    /** Ids of the photos a user has posted, newest first. */
    public List<Integer> photos(String loginId) {
        synchronized (state) {
            List<Integer> out = new ArrayList<>();
            for (State.Photo p : state.photosBy(state.byLogin(loginId).id)) out.add(p.id);
            return out;
        }
    }

    /** A user posting a photo of a plain picture with a caption, stored as photoPost/create stores it; its id. */
    public int postPhoto(String loginId, String content) {
        synchronized (state) {
            State.Photo p = new State.Photo();
            p.id = state.nextPhoto++;
            p.ownerId = state.byLogin(loginId).id;
            p.url = state.imageUrl(state.storeImage(AccountApi.png(64, 64, 0x8080C0)));
            p.content = content;
            p.createAt = State.now();
            state.photos.put(p.id, p);
            return p.id;
        }
    }

    /** Login ids of the users who like a photo. */
    public Set<String> photoLikers(int photoId) {
        synchronized (state) {
            return loginIds(state.photos.get(photoId).likes);
        }
    }

    /** A user liking a photo, as photo/like does (without its messages). */
    public void like(String loginId, int photoId) {
        synchronized (state) {
            state.photos.get(photoId).likes.add(state.byLogin(loginId).id);
        }
    }

    /** A user's privacy setting for the lists of fans and follows, as personal/setting stores it. */
    public void setPrivateTrackingList(String loginId, boolean hidden) {
        synchronized (state) {
            state.byLogin(loginId).privateTrackingList = hidden ? 1 : 0;
        }
    }

    /** The texts of a photo's comments, oldest first. */
    public List<String> comments(int photoId) {
        synchronized (state) {
            List<String> out = new ArrayList<>();
            for (State.Comment c : state.photos.get(photoId).comments) out.add(c.text);
            return out;
        }
    }

    /** A photo's caption, or null once it is deleted. */
    public String photoContent(int photoId) {
        synchronized (state) {
            State.Photo p = state.photos.get(photoId);
            return p == null ? null : p.content;
        }
    }

    /** A live show's score for a guest or a team id. */
    public int liveShowScore(String liveshowId, String guestOrTeamId) {
        synchronized (state) {
            State.Show s = state.shows.get(liveshowId);
            Integer v = s.byGuest.containsKey(guestOrTeamId) ? s.byGuest.get(guestOrTeamId) : s.byTeam.get(guestOrTeamId);
            return v == null ? 0 : v;
        }
    }

    private Set<String> loginIds(Iterable<String> userIds) {
        Set<String> out = new TreeSet<>();
        for (String id : userIds) {
            State.User u = state.users.get(id);
            if (u != null) out.add(u.loginId);
        }
        return out;
    }

    // ---- REST plumbing ----

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    static final class Route {
        final String method;
        final Pattern pattern;
        final boolean auth;
        final Handler handler;

        Route(String method, Pattern pattern, boolean auth, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.auth = auth;
            this.handler = handler;
        }
    }

    /** A reply that is not JSON: bytes with their content type. */
    static final class Raw {
        final String type;
        final byte[] bytes;

        Raw(String type, byte[] bytes) {
            this.type = type;
            this.bytes = bytes;
        }
    }

    /** Thrown by handlers to answer with an HTTP error status. */
    static final class HttpError extends RuntimeException {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static HttpError fail(int status, String message) {
        return new HttpError(status, message);
    }

    /**
     * Adds a route. In path, "{}" is one path segment handed to the handler as an argument;
     * the rest is a regular expression matched against the whole path.
     */
    void on(String method, String path, boolean auth, Handler h) {
        routes.add(new Route(method, Pattern.compile(path.replace("{}", "([^/]*)")), auth, h));
    }

    /** One request: its path arguments, query, JSON body (whatever the Content-Type) and user. */
    static final class Req {
        String method;
        String path;
        String[] args;
        Map<String, String> query = new LinkedHashMap<>();
        Map<String, Object> body = new LinkedHashMap<>();
        byte[] raw;
        String contentType;
        Map<String, String> headers = new LinkedHashMap<>();
        State.User me;
        String token;

        String arg(int i) {
            return args[i];
        }

        String str(String key) {
            Object v = body.get(key);
            if (v == null) return null;
            if (v instanceof Double && ((Double) v) == Math.rint((Double) v)) return String.valueOf(((Double) v).longValue());
            return String.valueOf(v);
        }

        int integer(String key, int def) {
            return State.toInt(body.get(key), def);
        }

        long lng(String key, long def) {
            Object v = body.get(key);
            if (v instanceof Number) return ((Number) v).longValue();
            try {
                return v == null ? def : Long.parseLong(String.valueOf(v));
            } catch (NumberFormatException e) {
                return def;
            }
        }

        Boolean bool(String key) {
            Object v = body.get(key);
            if (v instanceof Boolean) return (Boolean) v;
            if (v instanceof Number) return ((Number) v).intValue() != 0;
            if (v instanceof String) return Boolean.valueOf((String) v);
            return null;
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        int status = 200;
        byte[] out;
        String type = "application/json; charset=utf-8";
        try {
            Req r = new Req();
            r.method = ex.getRequestMethod();
            r.path = ex.getRequestURI().getRawPath();
            for (String k : ex.getRequestHeaders().keySet()) {
                r.headers.put(k.toLowerCase(), ex.getRequestHeaders().getFirst(k));
                if (k.equalsIgnoreCase("content-type")) r.contentType = String.join("; ", ex.getRequestHeaders().get(k));
            }
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) {
                for (String kv : q.split("&")) {
                    int i = kv.indexOf('=');
                    if (i > 0) r.query.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
                }
            }
            r.raw = readAll(ex.getRequestBody());
            boolean multipart = (r.contentType != null && r.contentType.contains("multipart/"))
                    || (r.raw.length > 1 && r.raw[0] == '-' && r.raw[1] == '-');
            if (r.raw.length > 0 && !multipart) {
                try {
                    Object parsed = GSON.fromJson(new String(r.raw, StandardCharsets.UTF_8), Object.class);
                    if (parsed instanceof Map) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> m = (Map<String, Object>) parsed;
                        r.body = m;
                    }
                } catch (RuntimeException e) {
                    throw fail(400, "body is not JSON");
                }
            }
            Object result = dispatch(r);
            if (result instanceof Raw) {
                type = ((Raw) result).type;
                out = ((Raw) result).bytes;
            } else {
                out = GSON.toJson(result == null ? new LinkedHashMap<>() : result).getBytes(StandardCharsets.UTF_8);
            }
        } catch (HttpError e) {
            status = e.status;
            out = GSON.toJson(State.m("message", e.getMessage())).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 500;
            out = GSON.toJson(State.m("message", String.valueOf(e))).getBytes(StandardCharsets.UTF_8);
            e.printStackTrace();
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Object dispatch(Req r) throws Exception {
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher m = route.pattern.matcher(r.path);
            if (!m.matches()) continue;
            pathKnown = true;
            if (!route.method.equals(r.method)) continue;
            r.args = new String[m.groupCount()];
            for (int i = 0; i < r.args.length; i++) {
                r.args[i] = m.group(i + 1) == null ? null : dec(m.group(i + 1));
            }
            synchronized (state) {
                if (route.auth) {
                    r.token = r.headers.get("x-auth-token");
                    r.me = state.userForSession(r.token, r.headers.get("x-auth-nonce"));
                    if (r.me == null) throw fail(401, "未授權");
                }
                return route.handler.handle(r);
            }
        }
        throw fail(pathKnown ? 405 : 404, "not found: " + r.method + " " + r.path);
    }

    private static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) bos.write(buf, 0, n);
        return bos.toByteArray();
    }

    /** The first file part of a multipart/form-data body, or null. */
    static byte[] multipartFile(Req r) {
        byte[] b = r.raw;
        String boundary = null;
        if (r.contentType != null && r.contentType.contains("boundary=")) {
            boundary = r.contentType.substring(r.contentType.indexOf("boundary=") + 9).split("[;,]")[0].replace("\"", "").trim();
        } else if (b.length > 2 && b[0] == '-' && b[1] == '-') {
            int eol = indexOf(b, "\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
            if (eol > 2) boundary = new String(b, 2, eol - 2, StandardCharsets.ISO_8859_1);
        }
        if (boundary == null) return null;
        byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(b, sep, 0);
        if (start < 0) return null;
        int headEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
        if (headEnd < 0) return null;
        int from = headEnd + 4;
        int end = indexOf(b, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), from);
        if (end < 0) end = b.length;
        byte[] out = new byte[end - from];
        System.arraycopy(b, from, out, 0, out.length);
        return out;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}

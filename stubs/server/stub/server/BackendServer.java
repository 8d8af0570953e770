/*
 * Stand-in for the app's backend: a small in-memory replacement written from the app's calls
 * (ServerUrls, XQHttpClient and the screens that use them). It answers the /mb/... paths with the
 * MessageResult envelope and the older /shop, /comment and /topic paths with the XQResponse envelope.
 * State lives in memory and starts empty. Listens on 127.0.0.1.
 *
 * Settings (system properties): xqb.server.port (main only, default 8090), xqb.server.version
 * (default "1"), xqb.server.versionMessage, xqb.server.apkDir (serves app_<channel>.apk from there),
 * xqb.server.reviewMillis (delay before an uploaded image counts as reviewed, default 0).
 *
 * The community topics (/topic/query2, /topic/latestQuery) with areaSearchType "nearby" keep the topics
 * whose author's stored location (/mb/api/my/setLocation) lies within 3 km of the caller's.
 * Moderation has paths of its own, which no screen calls: POST /admin/topic/<id>/pin,
 * /admin/topic/<id>/elite, /admin/topic/<id>/delete?moderator=<name> and
 * /admin/comment/<id>/delete?moderator=<name>; a deletion sends the author a TOPIC_DELETED or
 * COMMENT_DELETED notification from the named moderator.
 */
package stub.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.Year;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class BackendServer {

    /** Declaration order of User.AccountImageStatus: the upload reply sends an index into it. */
    private static final List<String> IMAGE_STATUS = Arrays.asList("NOT_VERIFIED", "VALID");
    /** String fields of a profile, as named by the app's User bean. */
    private static final List<String> PROFILE = Arrays.asList("nick", "forumNick", "sex", "degree",
            "profession", "school", "address", "introduce", "qq", "wechat", "livingProvince",
            "livingCity", "homeProvince", "homeCity");
    /** Fields the profile screen insists on (UserMyInfoActivity), besides birthYear and tall. */
    private static final List<String> REQUIRED = Arrays.asList("nick", "sex", "livingProvince",
            "livingCity", "homeProvince", "homeCity", "address", "degree", "profession", "qq",
            "introduce");
    private static final Pattern RESIZED = Pattern.compile("(.+)_\\d+x\\d+(\\.[^./]+)");
    private static final DateTimeFormatter LEGACY_DATE =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());
    private static final String LOGIN_FIRST = "请先登录";
    /** The community topics' "nearby" area: authors within 3 km of the caller. */
    private static final double NEARBY_METRES = 3000;

    private final Gson gson = new Gson();
    private final HttpServer http;
    private String version = System.getProperty("xqb.server.version", "1");
    private String versionMessage = System.getProperty("xqb.server.versionMessage", "发现新版本");
    private File apkDir = System.getProperty("xqb.server.apkDir") == null ? null
            : new File(System.getProperty("xqb.server.apkDir"));
    private long reviewMillis = Long.getLong("xqb.server.reviewMillis", 0L);

    private int nextId = 1;
    private final Map<String, byte[]> images = new HashMap<>();
    private final Map<Integer, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private final List<Topic> topics = new ArrayList<>();
    private final List<Comment> comments = new ArrayList<>();
    private final List<Talk> talks = new ArrayList<>();
    private final List<Browse> browses = new ArrayList<>();
    private final List<Notice> notices = new ArrayList<>();
    private final List<Shop> shops = new ArrayList<>();
    private final List<ShopComment> shopComments = new ArrayList<>();
    private final List<Map<String, String>> logs = new ArrayList<>();

    private BackendServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::exchange);
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free port. */
    public static BackendServer start(int port) throws IOException {
        BackendServer server = new BackendServer(port);
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = start(Integer.getInteger("xqb.server.port", 8090));
        System.out.println("Backend listening on " + server.baseUrl());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
    }

    /** The answer of /mb/android/version. */
    public synchronized void setVersion(String version, String message) {
        this.version = version;
        this.versionMessage = message;
    }

    /** Directory holding app_<channel>.apk files; null serves none. */
    public synchronized void setApkDir(File dir) {
        this.apkDir = dir;
    }

    /** How long an uploaded image stays NOT_VERIFIED. */
    public synchronized void setReviewMillis(long reviewMillis) {
        this.reviewMillis = reviewMillis;
    }

    /** Monitor logs posted to /mb/api/collectLog: maps with type, content and platform. */
    public synchronized List<Map<String, String>> monitorLogs() {
        return new ArrayList<>(logs);
    }

    // ---------------------------------------------------------------- model

    private static final class Account {
        int id;
        String phone, password;
        final Map<String, String> f = new HashMap<>();
        Integer birthYear, tall;
        double[] location;
        long created, lastLogin;
        final List<Img> images = new ArrayList<>();
        Img portrait, forumPortrait;
    }

    private static final class Img {
        int id;
        String path;
        long uploaded;
    }

    private static final class Topic {
        int id, authorId, viewCount, commentCount;
        String title, content, tags;
        List<String> images;
        long created;
        boolean elite, showOnTop;
    }

    private static final class Comment {
        int id, topicId, authorId;
        Integer parentId;
        String content;
        long created;
    }

    private static final class Talk {
        int senderId, receiverId;
        String content;
        long created;
        boolean read;
    }

    private static final class Browse {
        int viewerId, targetId;
        long time;
    }

    private static final class Notice {
        int id, userId;
        String type;
        Map<String, String> content;
        long created;
        boolean consumed;
    }

    private static final class Shop {
        int id;
        String name, phones, tags, detail, address, images;
        double[] location;
    }

    private static final class ShopComment {
        int shopId, userId;
        String content;
        long created;
    }

    // ---------------------------------------------------------------- HTTP

    private static final class Req {
        String path;
        final Map<String, List<String>> params = new LinkedHashMap<>();
        final List<Part> files = new ArrayList<>();
        boolean post;
        boolean delete;

        String p(String key) {
            List<String> v = params.get(key);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        List<String> all(String key) {
            return params.getOrDefault(key, Collections.emptyList());
        }

        int i(String key, int def) {
            String v = p(key);
            return v == null || v.isEmpty() ? def : Integer.parseInt(v.trim());
        }

        void add(String key, String value) {
            params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
    }

    private static final class Part {
        String name;
        byte[] data;
    }

    private static final class Res {
        final int status;
        final String type;
        final byte[] body;

        Res(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private void exchange(HttpExchange ex) throws IOException {
        Res res;
        try {
            Req req = new Req();
            req.path = ex.getRequestURI().getPath();
            req.post = "POST".equalsIgnoreCase(ex.getRequestMethod());
            req.delete = "DELETE".equalsIgnoreCase(ex.getRequestMethod());
            parseForm(ex.getRequestURI().getRawQuery(), req);
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
                parseMultipart(body, type, req);
            } else if (body.length > 0) {
                parseForm(new String(body, StandardCharsets.UTF_8), req);
            }
            synchronized (this) {
                res = route(req);
            }
        } catch (Exception e) {
            res = text(500, String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", res.type);
        ex.sendResponseHeaders(res.status, res.body.length == 0 ? -1 : res.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(res.body);
        }
    }

    private static void parseForm(String form, Req req) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            req.add(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** Parts with a filename become files, the others string parameters. */
    private static void parseMultipart(byte[] body, String contentType, Req req) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!bm.find()) {
            return;
        }
        byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) {
                return;
            }
            int headerEnd = indexOf(body, blank, start);
            int next = headerEnd < 0 ? -1 : indexOf(body, delim, headerEnd + 4);
            if (next < 0) {
                return;
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, next - 2));
            String name = attribute(headers, "name");
            if (name != null && attribute(headers, "filename") != null) {
                Part part = new Part();
                part.name = name;
                part.data = data;
                req.files.add(part);
            } else if (name != null) {
                req.add(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String attribute(String headers, String key) {
        Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- answers

    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            m.put((String) keyValues[i], keyValues[i + 1]);
        }
        return m;
    }

    private static Res text(int status, String body) {
        return new Res(status, "text/plain; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private Res json(Object body) {
        return new Res(200, "application/json; charset=UTF-8",
                gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    /** MessageResult success. */
    private Res ok(Object content) {
        return json(map("success", true, "message", "", "content", content));
    }

    /** MessageResult failure. */
    private Res fail(String message) {
        return json(map("success", false, "message", message));
    }

    /** XQResponse: content is the JSON text of the value. */
    private Res xq(Object content) {
        return json(map("status", 1, "content", gson.toJson(content)));
    }

    private Res xqFail(String message) {
        return json(map("status", 0, "content", message));
    }

    private static Map<String, Object> pageVo(List<?> content) {
        return map("content", content);
    }

    private static <T> List<T> slice(List<T> list, int from, int size) {
        if (from < 0 || from >= list.size() || size <= 0) {
            return new ArrayList<>();
        }
        return new ArrayList<>(list.subList(from, Math.min(list.size(), from + size)));
    }

    private static <T> List<T> newestFirst(List<T> list) {
        List<T> copy = new ArrayList<>(list);
        Collections.reverse(copy);
        return copy;
    }

    private static String humanTime(long time) {
        long s = Math.max(0, System.currentTimeMillis() - time) / 1000;
        if (s < 60) {
            return "刚刚";
        } else if (s < 3600) {
            return s / 60 + "分钟前";
        } else if (s < 86400) {
            return s / 3600 + "小时前";
        }
        return s / 86400 + "天前";
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    /** "lng,lat" → {lng, lat}, or null. */
    private static double[] location(String text) {
        String[] p = text == null ? new String[0] : text.split(",");
        try {
            return p.length == 2
                    ? new double[] {Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())}
                    : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Great-circle distance in metres. */
    private static double distance(double[] a, double[] b) {
        double la1 = Math.toRadians(a[1]), la2 = Math.toRadians(b[1]);
        double dLat = la2 - la1, dLng = Math.toRadians(b[0] - a[0]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private String status(Img img) {
        return System.currentTimeMillis() - img.uploaded >= reviewMillis ? "VALID" : "NOT_VERIFIED";
    }

    private Img store(String dir, byte[] data) {
        Img img = new Img();
        img.id = nextId++;
        img.path = dir + "/" + img.id + ".jpg";
        img.uploaded = System.currentTimeMillis();
        images.put(img.path, data);
        return img;
    }

    private static boolean complete(Account a) {
        return a.birthYear != null && a.tall != null
                && REQUIRED.stream().noneMatch(k -> empty(a.f.get(k)));
    }

    private static String forumName(Account a) {
        return empty(a.f.get("forumNick")) ? a.f.get("nick") : a.f.get("forumNick");
    }

    private Map<String, Object> userJson(Account a) {
        Map<String, Object> u = map("id", a.id);
        for (String key : PROFILE) {
            u.put(key, key.equals("forumNick") ? forumName(a) : a.f.get(key));
        }
        u.put("age", a.birthYear == null ? null : Year.now().getValue() - a.birthYear);
        u.put("birthYear", a.birthYear);
        u.put("tall", a.tall);
        u.put("humanTime", humanTime(a.lastLogin));
        u.put("portrait", a.portrait == null ? null : imageJson(a, a.portrait));
        u.put("images", a.images.stream().map(i -> imageJson(a, i)).collect(Collectors.toList()));
        u.put("forumPortrait", a.forumPortrait == null ? null
                : map("id", a.forumPortrait.id, "path", a.forumPortrait.path));
        return u;
    }

    private Map<String, Object> imageJson(Account a, Img img) {
        return map("id", img.id, "path", img.path, "status", status(img), "portrait", img == a.portrait);
    }

    private Map<String, Object> topicJson(Topic t) {
        return map("id", t.id, "title", t.title, "content", t.content,
                "images", t.images.isEmpty() ? null : gson.toJson(t.images),
                "user", userJson(accounts.get(t.authorId)), "createTime", t.created,
                "commentCount", t.commentCount, "viewCount", t.viewCount, "elite", t.elite,
                "showOnTop", t.showOnTop);
    }

    private Map<String, Object> commentJson(Comment c) {
        List<Object> subs = new ArrayList<>();
        if (c.parentId == null) {
            for (Comment sub : comments) {
                if (sub.parentId != null && sub.parentId == c.id) {
                    subs.add(commentJson(sub));
                }
            }
        }
        return map("id", c.id, "parentId", c.parentId, "content", c.content,
                "user", userJson(accounts.get(c.authorId)), "createTime", c.created,
                "subTopicCommentList", subs);
    }

    private Map<String, Object> talkJson(Talk t) {
        Account s = accounts.get(t.senderId), r = accounts.get(t.receiverId);
        return map("senderId", s.id, "receiverId", r.id, "senderName", s.f.get("nick"),
                "receiverName", r.f.get("nick"),
                "senderPortraitPath", s.portrait == null ? "" : s.portrait.path,
                "receiverPortraitPath", r.portrait == null ? "" : r.portrait.path,
                "readedByReceiver", t.read, "content", t.content, "humanTime", humanTime(t.created));
    }

    private void notify(int userId, Account from, String type, String... keyValues) {
        if (userId != from.id) {
            notice(userId, type.startsWith("REPLY") ? forumName(from) : from.f.get("nick"), type, keyValues);
        }
    }

    private void notice(int userId, String fromUserName, String type, String... keyValues) {
        Notice n = new Notice();
        n.id = nextId++;
        n.userId = userId;
        n.type = type;
        n.content = new LinkedHashMap<>();
        n.content.put("fromUserName", fromUserName);
        for (int i = 0; i < keyValues.length; i += 2) {
            n.content.put(keyValues[i], keyValues[i + 1]);
        }
        n.created = System.currentTimeMillis();
        notices.add(n);
    }

    private Topic topic(int id) {
        return topics.stream().filter(t -> t.id == id).findFirst().orElse(null);
    }

    private Account account(String id) {
        return empty(id) ? null : accounts.get(Integer.valueOf(id.trim()));
    }

    // ---------------------------------------------------------------- routes

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private Res route(Req r) throws IOException {
        String p = r.path;
        Matcher m;
        if (p.startsWith("/img/")) {
            return image(p.substring("/img/".length()));
        } else if ((m = match("/apk/(app_[^/]+\\.apk)", p)) != null) {
            File apk = apkDir == null ? null : new File(apkDir, m.group(1));
            return apk == null || !apk.isFile() ? text(404, "no apk")
                    : new Res(200, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
        } else if (p.equals("/mb/android/version")) {
            return ok(map("version", version, "message", versionMessage));
        } else if (p.equals("/mb/api/collectLog")) {
            Map<String, String> log = new LinkedHashMap<>();
            log.put("type", r.p("type"));
            log.put("content", r.p("content"));
            log.put("platform", r.p("platform"));
            logs.add(log);
            return ok(map());
        } else if (p.equals("/mb/api/login")) {
            return login(r);
        } else if (p.equals("/mb/api/register")) {
            return register(r);
        } else if (p.equals("/mb/api/user/search")) {
            // Open to guests; a token the server doesn't know (expired) is refused.
            return !empty(r.p("token")) && !tokens.containsKey(r.p("token")) ? fail(LOGIN_FIRST)
                    : search(r, tokens.get(r.p("token")));
        } else if ((m = match("/mb/api/user/(\\d+)", p)) != null) {
            Account a = account(m.group(1));
            return a == null ? fail("用户不存在") : ok(map("user", userJson(a)));
        } else if ((m = match("/mb/api/forum/([^/]+)/topics", p)) != null) {
            return topics(r, m.group(1));
        } else if ((m = match("/mb/api/forum/topic/(\\d+)", p)) != null) {
            Topic t = topic(Integer.parseInt(m.group(1)));
            return t == null ? fail("帖子不存在")
                    : ok(map("topic", topicJson(t), "commentPage", pageVo(floors(t, 0, 15))));
        } else if ((m = match("/mb/api/topic/(\\d+)/comment", p)) != null && !r.post) {
            Topic t = topic(Integer.parseInt(m.group(1)));
            return t == null ? fail("帖子不存在")
                    : ok(map("result", pageVo(floors(t, r.i("startIndex", 0), r.i("pageSize", 15)))));
        } else if ((m = match("/admin/topic/(\\d+)/(pin|elite|delete)", p)) != null) {
            return moderate(r, topic(Integer.parseInt(m.group(1))), m.group(2));
        } else if ((m = match("/admin/comment/(\\d+)/delete", p)) != null) {
            return deleteComment(r, Integer.parseInt(m.group(1)));
        } else if (p.startsWith("/shop/") || p.startsWith("/comment/") || p.startsWith("/topic/")) {
            return legacy(r);
        } else if (p.startsWith("/mb/api/my/") || p.equals("/mb/api/forum/topic")
                || p.startsWith("/mb/api/topic/")) {
            Account me = tokens.get(r.p("token"));
            return me == null ? fail(LOGIN_FIRST) : mine(r, me);
        }
        return text(404, "not found");
    }

    private Res image(String path) {
        byte[] data = images.get(path);
        Matcher m = RESIZED.matcher(path);
        if (data == null && m.matches()) {
            data = images.get(m.group(1) + m.group(2));
        }
        return data == null ? text(404, "no image") : new Res(200, "image/jpeg", data);
    }

    private Res login(Req r) {
        for (Account a : accounts.values()) {
            if (a.phone.equals(r.p("phone")) && a.password.equals(r.p("password") == null ? "" : r.p("password"))) {
                return ok(map("token", newToken(a), "account", gson.toJson(userJson(a)),
                        "userInfoComplete", complete(a)));
            }
        }
        return fail("手机或者密码错误");
    }

    private String newToken(Account a) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, a);
        return token;
    }

    private Res register(Req r) {
        String phone = r.p("phone");
        if (empty(phone)) {
            return fail("手机号码不能为空");
        } else if (accounts.values().stream().anyMatch(a -> a.phone.equals(phone))) {
            return fail("该手机号码已经注册");
        }
        Account a = new Account();
        a.id = nextId++;
        a.phone = phone;
        a.password = r.p("password") == null ? "" : r.p("password");
        a.f.put("nick", r.p("nick"));
        a.f.put("sex", r.p("sex"));
        a.created = a.lastLogin = System.currentTimeMillis();
        accounts.put(a.id, a);
        return ok(map("token", newToken(a), "account", gson.toJson(userJson(a))));
    }

    private Res search(Req r, Account me) {
        List<Account> found = new ArrayList<>();
        for (Account a : newestFirst(new ArrayList<>(accounts.values()))) {
            if (matches(a, r, "sex") && matches(a, r, "livingProvince") && matches(a, r, "livingCity")) {
                found.add(a);
            }
        }
        String orderBy = r.p("orderBy");
        if ("LAST_LOGIN_TIME".equals(orderBy)) {
            found.sort(Comparator.comparingLong((Account a) -> a.lastLogin).reversed());
        } else if ("DISTANCE".equals(orderBy) && me != null && me.location != null) {
            found.sort(Comparator.comparingDouble(
                    a -> a.location == null ? Double.MAX_VALUE : distance(me.location, a.location)));
        }
        int size = r.i("pageSize", 15);
        List<Object> rows = slice(found, r.i("page", 0) * size, size).stream()
                .map(this::userJson).collect(Collectors.toList());
        return ok(map("result", pageVo(rows)));
    }

    private static boolean matches(Account a, Req r, String key) {
        return empty(r.p(key)) || r.p(key).equals(a.f.get(key));
    }

    private Res topics(Req r, String tag) {
        List<Object> pinned = new ArrayList<>();
        List<Topic> tagged = new ArrayList<>();
        for (Topic t : newestFirst(topics)) {
            if (t.showOnTop) {
                pinned.add(topicJson(t));
            }
            if ("all".equals(tag) || Arrays.asList(t.tags.split(",")).contains(tag)) {
                tagged.add(t);
            }
        }
        int size = r.i("pageSize", 15);
        List<Object> rows = slice(tagged, r.i("page", 0) * size, size).stream()
                .map(this::topicJson).collect(Collectors.toList());
        return ok(map("showOnTop", pinned, "result", pageVo(rows)));
    }

    /** Top-level comments of a topic in arrival order, each with its replies. */
    private List<Object> floors(Topic t, int from, int size) {
        List<Comment> top = comments.stream().filter(c -> c.topicId == t.id && c.parentId == null)
                .collect(Collectors.toList());
        return slice(top, from, size).stream().map(this::commentJson).collect(Collectors.toList());
    }

    /**
     * Moderation, which no screen of the app calls: pins a topic (showOnTop), marks it elite, or deletes
     * it as the moderator named by the parameter "moderator", telling the author by TOPIC_DELETED.
     */
    private Res moderate(Req r, Topic t, String action) {
        if (t == null) {
            return fail("帖子不存在");
        } else if (action.equals("pin")) {
            t.showOnTop = true;
        } else if (action.equals("elite")) {
            t.elite = true;
        } else if (empty(r.p("moderator"))) {
            return fail("请写明版主");
        } else {
            topics.remove(t);
            notice(t.authorId, r.p("moderator"), "TOPIC_DELETED", "topic", t.title);
        }
        return ok(map());
    }

    /** Deletes a comment and its replies as the named moderator, telling the author by COMMENT_DELETED. */
    private Res deleteComment(Req r, int id) {
        Comment c = comments.stream().filter(x -> x.id == id && topic(x.topicId) != null).findFirst().orElse(null);
        if (c == null) {
            return fail("评论不存在");
        } else if (empty(r.p("moderator"))) {
            return fail("请写明版主");
        }
        Topic t = topic(c.topicId);
        Comment parent = comments.stream().filter(x -> c.parentId != null && x.id == c.parentId).findFirst().orElse(null);
        int before = comments.size();
        comments.removeIf(x -> x == c || x.parentId != null && x.parentId == c.id);
        t.commentCount -= before - comments.size();
        notice(c.authorId, r.p("moderator"), "COMMENT_DELETED", "comment", c.content,
                "targetComment", parent == null ? t.title : parent.content, "topicId", "" + t.id);
        return ok(map());
    }

    /** The calls that need a valid token. */
    private Res mine(Req r, Account me) {
        String p = r.path;
        Matcher m;
        long now = System.currentTimeMillis();
        if (p.equals("/mb/api/my/info")) {
            return ok(map("account", userJson(me)));
        } else if ((m = match("/mb/api/my/detail/(\\d+)/(update|fieldsUpdate)", p)) != null) {
            if (Integer.parseInt(m.group(1)) != me.id) {
                return fail("只能修改自己的资料");
            }
            return m.group(2).equals("update") ? update(r, me) : fieldsUpdate(r, me);
        } else if (p.equals("/mb/api/my/setLastLoginTime")) {
            me.lastLogin = now;
            return ok(map());
        } else if (p.equals("/mb/api/my/setLocation")) {
            me.location = location(r.p("location"));
            return ok(map());
        } else if (p.equals("/mb/api/my/image/upload") || p.equals("/mb/api/my/image/uploadForumPortrait")) {
            Part file = r.files.stream().filter(f -> f.name.equals("file")).findFirst().orElse(null);
            if (file == null) {
                return fail("请选择图片");
            } else if (p.endsWith("uploadForumPortrait")) {
                me.forumPortrait = store("portrait", file.data);
                return ok(map("image", map("id", me.forumPortrait.id, "src", me.forumPortrait.path)));
            }
            Img img = store("user", file.data);
            me.images.add(img);
            boolean portrait = "true".equals(r.p("setToPortrait"));
            if (portrait) {
                me.portrait = img;
            }
            return ok(map("image", map("id", img.id, "src", img.path,
                    "status", IMAGE_STATUS.indexOf(status(img)), "portrait", portrait)));
        } else if (p.equals("/mb/api/my/userBrowsed")) {
            Account target = account(r.p("targetUserId"));
            if (target == null) {
                return fail("用户不存在");
            } else if (target != me) {
                browses.removeIf(b -> b.viewerId == me.id && b.targetId == target.id);
                Browse b = new Browse();
                b.viewerId = me.id;
                b.targetId = target.id;
                b.time = now;
                browses.add(b);
                notify(target.id, me, "WHOSEEME");
            }
            return ok(map());
        } else if (p.equals("/mb/api/my/who_see_me")) {
            List<Object> rows = new ArrayList<>();
            for (Browse b : newestFirst(browses)) {
                if (b.targetId == me.id) {
                    rows.add(map("user", userJson(accounts.get(b.viewerId)), "humanCreateTime", humanTime(b.time)));
                }
            }
            return ok(map("result", rows));
        } else if (p.equals("/mb/api/my/clearWhoSeeMe")) {
            notices.stream().filter(n -> n.userId == me.id && n.type.equals("WHOSEEME"))
                    .forEach(n -> n.consumed = true);
            return ok(map());
        } else if (p.startsWith("/mb/api/my/talk") || p.equals("/mb/api/my/sendMessage")
                || p.equals("/mb/api/my/set_talk_readed")) {
            return talk(r, me);
        } else if (p.equals("/mb/api/my/topics")) {
            List<Topic> mineList = topics.stream().filter(t -> t.authorId == me.id).collect(Collectors.toList());
            int size = r.i("pageSize", 15);
            return ok(map("result", pageVo(slice(newestFirst(mineList), r.i("page", 0) * size, size)
                    .stream().map(this::topicJson).collect(Collectors.toList()))));
        } else if (p.startsWith("/mb/api/my/notification")) {
            return notifications(r, me);
        } else if (p.equals("/mb/api/forum/topic")) {
            return sendTopic(r, me);
        } else if ((m = match("/mb/api/topic/(\\d+)(/comment|/browsed)?", p)) != null) {
            Topic t = topic(Integer.parseInt(m.group(1)));
            if (t == null) {
                return fail("帖子不存在");
            } else if (m.group(2) == null) {
                if (!r.delete) {
                    return text(405, "DELETE only");
                }
                if (t.authorId != me.id) {
                    return fail("只能删除自己的帖子");
                }
                topics.remove(t);
                return ok(map());
            } else if (m.group(2).equals("/browsed")) {
                t.viewCount++;
                return ok(map());
            }
            return comment(r, me, t);
        }
        return text(404, "not found");
    }

    private Res update(Req r, Account me) {
        for (String key : PROFILE) {
            if (!key.equals("forumNick") && r.p(key) != null) {
                me.f.put(key, r.p(key));
            }
        }
        if (r.p("birthYear") != null) {
            me.birthYear = r.i("birthYear", 0);
        }
        if (r.p("tall") != null) {
            me.tall = r.i("tall", 0);
        }
        if (location(r.p("position")) != null) {
            me.location = location(r.p("position"));
        }
        return ok(map());
    }

    private Res fieldsUpdate(Req r, Account me) {
        List<String> fields = r.all("fields"), values = r.all("fieldsValue");
        if (fields.size() != values.size() || !PROFILE.containsAll(fields)) {
            return fail("字段有误");
        }
        for (int i = 0; i < fields.size(); i++) {
            me.f.put(fields.get(i), values.get(i));
        }
        return ok(map());
    }

    private Res talk(Req r, Account me) {
        String p = r.path;
        if (p.equals("/mb/api/my/talk/latest")) {
            Map<Integer, Object> latest = new LinkedHashMap<>();
            for (Talk t : newestFirst(talks)) {
                if (t.senderId == me.id || t.receiverId == me.id) {
                    latest.putIfAbsent(t.senderId == me.id ? t.receiverId : t.senderId, talkJson(t));
                }
            }
            return ok(map("messages", new ArrayList<>(latest.values())));
        }
        Account other = account(p.endsWith("sendMessage") ? r.p("receiverId") : r.p("targetUserId"));
        if (other == null) {
            return fail("用户不存在");
        } else if (p.endsWith("sendMessage")) {
            Talk t = new Talk();
            t.senderId = me.id;
            t.receiverId = other.id;
            t.content = r.p("content") == null ? "" : r.p("content");
            t.created = System.currentTimeMillis();
            talks.add(t);
            notify(other.id, me, "TALK_MESSAGE", "message", t.content);
            return ok(map());
        } else if (p.endsWith("set_talk_readed")) {
            talks.stream().filter(t -> t.senderId == other.id && t.receiverId == me.id).forEach(t -> t.read = true);
            return ok(map());
        }
        List<Object> rows = talks.stream()
                .filter(t -> t.senderId == me.id && t.receiverId == other.id
                        || t.senderId == other.id && t.receiverId == me.id)
                .map(this::talkJson).collect(Collectors.toList());
        return ok(map("targetUser", userJson(other), "messages", rows));
    }

    private Res notifications(Req r, Account me) {
        List<Notice> own = notices.stream().filter(n -> n.userId == me.id).collect(Collectors.toList());
        switch (r.path) {
            case "/mb/api/my/notifications":
                int size = r.i("pageSize", 15);
                return ok(map("result", pageVo(slice(newestFirst(own), r.i("page", 0) * size, size).stream()
                        .map(n -> map("id", n.id, "type", n.type, "content", gson.toJson(n.content),
                                "createTime", n.created))
                        .collect(Collectors.toList()))));
            case "/mb/api/my/notification":
                long since = r.p("since") == null ? 0 : Long.parseLong(r.p("since").trim());
                Map<String, Object> summary = new LinkedHashMap<>();
                own.stream().filter(n -> !n.consumed && n.created > since)
                        .forEach(n -> summary.merge(n.type, 1, (a, b) -> (Integer) a + (Integer) b));
                return ok(map("summary", summary));
            case "/mb/api/my/notification/consume/all":
                own.forEach(n -> n.consumed = true);
                return ok(map());
            case "/mb/api/my/notification_count":
                return ok(map("unread_message_count",
                        talks.stream().filter(t -> t.receiverId == me.id && !t.read).count()));
            default:
                return text(404, "not found");
        }
    }

    private Res sendTopic(Req r, Account me) {
        if (empty(r.p("title")) || r.p("content") == null) {
            return fail("标题和内容不能为空");
        }
        Topic t = new Topic();
        t.id = nextId++;
        t.authorId = me.id;
        t.title = r.p("title");
        t.content = r.p("content");
        t.tags = r.p("tags") == null ? "" : r.p("tags");
        t.images = new ArrayList<>();
        for (Part file : r.files) {
            t.images.add(store("topic", file.data).path);
        }
        t.created = System.currentTimeMillis();
        topics.add(t);
        return ok(map("topic", topicJson(t)));
    }

    private Res comment(Req r, Account me, Topic t) {
        if (empty(r.p("content"))) {
            return fail("评论内容不能为空");
        }
        Comment parent = null;
        if (r.p("commentId") != null) {
            int id = r.i("commentId", 0);
            parent = comments.stream().filter(c -> c.id == id && c.topicId == t.id).findFirst().orElse(null);
            if (parent == null) {
                return fail("评论不存在");
            }
        }
        Comment c = new Comment();
        c.id = nextId++;
        c.topicId = t.id;
        c.authorId = me.id;
        c.parentId = parent == null ? null : parent.parentId == null ? parent.id : parent.parentId;
        c.content = r.p("content");
        c.created = System.currentTimeMillis();
        comments.add(c);
        t.commentCount++;
        if (parent == null) {
            notify(t.authorId, me, "REPLY_TOPIC", "topic", t.title, "comment", c.content, "topicId", "" + t.id);
        } else {
            notify(parent.authorId, me, "REPLY_COMMENT", "comment", c.content,
                    "targetComment", parent.content, "topicId", "" + t.id);
        }
        return ok(map("comment", commentJson(c)));
    }

    // ---------------------------------------------------------------- older API (XQResponse)

    private Res legacy(Req r) {
        String p = r.path;
        Matcher m;
        if (p.equals("/shop/nearby")) {
            double[] from = location(r.p("location"));
            String tag = r.p("tags");
            List<Shop> found = newestFirst(shops).stream()
                    .filter(s -> empty(tag) || s.tags.contains(tag)).collect(Collectors.toList());
            if (from != null) {
                found.sort(Comparator.comparingDouble(s -> s.location == null ? Double.MAX_VALUE : distance(from, s.location)));
            }
            int size = r.i("pageSize", 10);
            List<Object> rows = slice(found, r.i("page", 0) * size, size).stream()
                    .map(s -> map("id", s.id, "name", s.name, "phones", s.phones, "tags", s.tags,
                            "address", s.address, "detail", s.detail, "images", s.images,
                            "distance", from == null || s.location == null ? 0.0 : distance(from, s.location)))
                    .collect(Collectors.toList());
            return xq(map("size", rows.size(), "shops", rows));
        } else if (p.equals("/shop/create")) {
            if (empty(r.p("name"))) {
                return xqFail("名称不能为空");
            }
            Shop s = new Shop();
            s.id = nextId++;
            s.name = r.p("name");
            s.phones = r.p("phones");
            s.tags = r.p("tags") == null ? "" : r.p("tags");
            s.detail = r.p("detail");
            s.address = r.p("address");
            s.location = location(r.p("location"));
            s.images = r.files.stream().map(f -> store("shop", f.data).path.substring("shop/".length()))
                    .collect(Collectors.joining(","));
            shops.add(s);
            return xq(map("id", s.id));
        } else if ((m = match("/comment/shopComment/(\\d+)", p)) != null) {
            int shopId = Integer.parseInt(m.group(1));
            List<Object> rows = shopComments.stream().filter(c -> c.shopId == shopId)
                    .limit(r.i("pageSize", 10000))
                    .map(c -> legacyUser(accounts.get(c.userId), map("content", c.content,
                            "createDate", LEGACY_DATE.format(Instant.ofEpochMilli(c.created)))))
                    .collect(Collectors.toList());
            return xq(map("totalRow", shopComments.stream().filter(c -> c.shopId == shopId).count(), "list", rows));
        } else if (p.equals("/comment/create")) {
            Account me = tokens.get(r.p("loginToken"));
            int shopId = r.i("comment.targetId", 0);
            if (me == null) {
                return xqFail(LOGIN_FIRST);
            } else if (empty(r.p("comment.content")) || shops.stream().noneMatch(s -> s.id == shopId)) {
                return xqFail("评论有误");
            }
            ShopComment c = new ShopComment();
            c.shopId = shopId;
            c.userId = me.id;
            c.content = r.p("comment.content");
            c.created = System.currentTimeMillis();
            shopComments.add(c);
            return xq(map());
        } else if (p.equals("/topic/query2")) {
            int size = r.i("pageSize", 10);
            List<Topic> found = newestFirst(topics).stream().filter(t -> inArea(r, t)).collect(Collectors.toList());
            return xq(map("list", slice(found, (r.i("pageNumber", 1) - 1) * size, size)
                    .stream().map(this::legacyTopic).collect(Collectors.toList())));
        } else if (p.equals("/topic/latestQuery")) {
            int lastId = r.i("lastLatestId", 0);
            return xq(newestFirst(topics).stream().filter(t -> t.id > lastId && inArea(r, t))
                    .map(this::legacyTopic).collect(Collectors.toList()));
        }
        return text(404, "not found");
    }

    /**
     * areaSearchType "xiaoqu" keeps the topics whose author has the caller's address (the community
     * the older API shows as user.xiaoqu.name); "nearby" those whose author's stored location lies within
     * NEARBY_METRES of the caller's; "all" keeps every topic.
     */
    private boolean inArea(Req r, Topic t) {
        Account me = tokens.get(r.p("loginToken")), author = accounts.get(t.authorId);
        String address = me == null ? null : me.f.get("address");
        if ("xiaoqu".equals(r.p("areaSearchType"))) {
            return !empty(address) && address.equals(author.f.get("address"));
        } else if ("nearby".equals(r.p("areaSearchType"))) {
            return me != null && me.location != null && author.location != null
                    && distance(me.location, author.location) <= NEARBY_METRES;
        }
        return true;
    }

    private Map<String, Object> legacyTopic(Topic t) {
        return legacyUser(accounts.get(t.authorId), map("id", t.id, "title", t.title, "type", t.tags,
                "sendTime", LEGACY_DATE.format(Instant.ofEpochMilli(t.created))));
    }

    /** Adds the flat user keys of the older API. */
    private static Map<String, Object> legacyUser(Account a, Map<String, Object> row) {
        row.put("user.nick", forumName(a));
        row.put("user.portrait", a.forumPortrait == null ? "" : a.forumPortrait.path.substring("portrait/".length()));
        row.put("user.xiaoqu.name", a.f.get("address") == null ? "" : a.f.get("address"));
        return row;
    }
}

/*
 * Stand-in for the app's backend web service (the "/guardWs/..." paths of UrlCommand, BASE_URL + path), which can't
 * be had here. A small working replacement on the JDK's com.sun.net.httpserver, bound to 127.0.0.1: its state is
 * real and in memory, and every reply is computed from that state and the request. SMS codes and mails are written
 * to its log (the SMS gateway and mail stand-ins). The property office acts through the public methods below or the
 * /admin/... paths. Orders become paid only through the payment notification path /notify.
 */
package standin.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import io.sigpipe.jbsdiff.Diff;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BackendServer {
    /** House.status values (House.STATE_APPROVED, STATE_REFUSE, STATE_AUDIT, STATE_SMS_VALIDATION). */
    public static final int HOUSE_APPROVED = 1, HOUSE_REFUSE = 2, HOUSE_AUDIT = 3, HOUSE_SMS_VALIDATION = 4;
    /** Authoriza.authStatus values; a house has at most AUTH_LIMIT approved authorizations. */
    public static final int AUTH_APPROVED = 1, AUTH_REFUSED = 2, AUTH_PENDING = 3, AUTH_LIMIT = 4;
    static final long DAY = 86400000L, SMS_VALID_MS = 10 * 60000L;
    static final int SOS_VALID_DAYS = 365;
    static final String P = "/guardWs";

    public static class Acc { public int id; public String dyId, username, phone, email, pendingEmail, pwd, nickName,
            imagePath, signature, signDay; public int sex, score, isActivityBodyguard, isActivityEmergencyHelp,
            isVolunteers = 1, isPush = 1, perfDegre, perfPoints, sosCount, guardMinutes; public long sosDue;
            public Double lat, lng; public Map<String, String> baseInfo = new LinkedHashMap<>();
            public Set<String> shareDays = new HashSet<>(); public String[] helpTime; }
    public static class Building { public int id, floor, num; public String name, buildNum; }
    public static class Community { public int id, cityId; public String name, num; public List<Building> buildings = new ArrayList<>(); }
    public static class House { public int id, communityId, buildingId, status; public String houseCode, name, phone, ownerDyId, smsCode; }
    public static class Auth { public int id, houseId, status, level; public String dyId, name, phone; }
    public static class Notice { public int id, communityId; public String title, content, createDate; }
    public static class Visitor { public int id, houseId; public long time; public boolean missed; public String image; }
    public static class Talk { public int id, communityId, type; public String dyId, name, text; public long time; public boolean read; }
    public static class ImageText { public int id; public String version, content, createDate; }
    public static class Order { public int id, type, timesLength, payType; public String orderId, dyId; public double total;
            public long date; public boolean paid; }
    public static class Help { public int id, type, minutes; public String dyId, content; public double lat, lng, fee;
            public long start; public List<String> helpers = new ArrayList<>(); }
    /** A help request noticed to a volunteer; alert and extras are the push JPush would carry to the volunteer's phone. */
    public static class HelpNotice { public int helpId, isRead; public String dyId, alert, extras; }
    public static class Region { public int id, parentId, level, host; public String name, letter; }
    public static class Version { public int num; public String name; }

    /** Everything the server knows; a standby instance shares it with its main instance. */
    public static class State {
        public final List<Acc> accounts = new ArrayList<>();
        public final Map<String, String> tokens = new HashMap<>();          // token -> dyId
        public final Map<String, String[]> smsCodes = new HashMap<>();      // phone#type -> {code, millis}
        public final Map<String, String> lastSms = new HashMap<>();         // phone -> last code sent
        public final List<String[]> mails = new ArrayList<>();              // {to, text, link}
        public final Map<String, String[]> mailKeys = new HashMap<>();      // key -> {dyId, "reset"|email}
        public final Map<String, Long> resetAllowed = new HashMap<>();      // phone -> millis of a checked SMS code
        public final List<Region> regions = new ArrayList<>();
        public final List<Community> communities = new ArrayList<>();
        public final List<House> houses = new ArrayList<>();
        public final List<Auth> auths = new ArrayList<>();
        public final List<Notice> notices = new ArrayList<>();
        public final List<Visitor> visitors = new ArrayList<>();
        public final List<Talk> talks = new ArrayList<>();
        public final List<ImageText> imageTexts = new ArrayList<>();
        public final List<Map<String, Object>> paymentConfigs = new ArrayList<>();
        public final List<Order> orders = new ArrayList<>();
        public final List<Map<String, String>> alipayLogs = new ArrayList<>();
        public final List<Help> helps = new ArrayList<>();
        public final List<HelpNotice> helpNotices = new ArrayList<>();
        public final List<String[]> feedback = new ArrayList<>();           // {dyId, productType, content}
        public final Map<String, byte[]> files = new HashMap<>();           // name under /files/ -> bytes
        public final Map<Integer, byte[]> apks = new HashMap<>();           // versionNum -> APK given as the installed one (putApk)
        public final Map<String, String[]> apps = new HashMap<>();          // gid of an authorizing app -> {description, icon under /files/}
        public Version version = new Version();
        public String imageTextVersion = "1";
        int seq = 1;
    }

    public final State state;
    private final HttpServer http;
    private final ExecutorService pool;
    private final Map<String, Handler> routes = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    interface Handler { Object handle(Req r) throws Exception; }

    static class Req {
        String path, rest, base; Map<String, String> params = new HashMap<>(); Map<String, byte[]> files = new HashMap<>();
        String headerToken;
        String p(String k) { return params.get(k); }
        int i(String k, int d) { try { return Integer.parseInt(params.get(k).trim()); } catch (Exception e) { return d; } }
    }
    static class Raw { final String type; final byte[] body; Raw(String t, byte[] b) { type = t; body = b; } }

    public static BackendServer start(int port) throws Exception { return new BackendServer(port, null); }

    /** A second instance on its own port sharing this one's state (the standby address). */
    public BackendServer startStandby(int port) throws Exception { return new BackendServer(port, state); }

    public static void main(String[] args) throws Exception {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        log("backend at " + s.baseUrl() + " (admin paths under /admin/)");
        if (args.length > 1) log("standby at " + s.startStandby(Integer.parseInt(args[1])).baseUrl());
        Thread.currentThread().join();
    }

    public int port() { return http.getAddress().getPort(); }
    public String baseUrl() { return "http://127.0.0.1:" + port(); }
    public void stop() { http.stop(0); pool.shutdownNow(); }

    private BackendServer(int port, State shared) throws Exception {
        state = shared != null ? shared : new State();
        if (shared == null) seed();
        routes();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backend"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::serve);
        http.start();
    }

    static void log(String s) { System.out.println("[backend] " + s); }

    // ------------------------------------------------------------------ HTTP plumbing
    private void serve(HttpExchange ex) {
        try {
            Req r = new Req();
            r.path = ex.getRequestURI().getPath();
            r.base = baseUrl();
            r.headerToken = ex.getRequestHeaders().getFirst("access_token");
            form(ex.getRequestURI().getRawQuery(), r.params);
            byte[] body = ex.getRequestBody().readAllBytes();
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            if (ct != null && ct.startsWith("multipart/form-data")) multipart(body, ct.substring(ct.indexOf("boundary=") + 9), r);
            else form(new String(body, StandardCharsets.UTF_8), r.params);
            Handler h = routes.get(r.path);
            if (h == null) for (Map.Entry<String, Handler> e : routes.entrySet())
                if (e.getKey().length() > 1 && e.getKey().endsWith("/") && r.path.startsWith(e.getKey())) { h = e.getValue(); r.rest = r.path.substring(e.getKey().length()); break; }
            Object out;
            if (h == null) out = null;
            else synchronized (state) { out = h.handle(r); }
            if (out == null) { ex.sendResponseHeaders(404, -1); return; }
            Raw raw = out instanceof Raw ? (Raw) out : out instanceof String
                    ? new Raw("text/plain;charset=UTF-8", ((String) out).getBytes(StandardCharsets.UTF_8))
                    : new Raw("application/json;charset=UTF-8", gson.toJson(out).getBytes(StandardCharsets.UTF_8));
            ex.getResponseHeaders().set("Content-Type", raw.type);
            ex.sendResponseHeaders(200, raw.body.length);
            ex.getResponseBody().write(raw.body);
        } catch (Exception e) {
            log("error " + ex.getRequestURI() + ": " + e);
            try { ex.sendResponseHeaders(500, -1); } catch (Exception ignored) { }
        } finally {
            ex.close();
        }
    }

    static void form(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) into.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    static void multipart(byte[] body, String boundary, Req r) {
        byte[] delim = ("--" + boundary.replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0 && pos + delim.length + 2 <= body.length && body[pos + delim.length] != '-') {
            int start = pos + delim.length + 2, hdrEnd = indexOf(body, "\r\n\r\n".getBytes(), start);
            int next = indexOf(body, delim, hdrEnd + 4);
            if (hdrEnd < 0 || next < 0) return;
            String hdr = new String(body, start, hdrEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, hdrEnd + 4, next - 2);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(hdr);
            if (name.find()) {
                if (hdr.contains("filename=")) r.files.put(name.group(1), content);
                else r.params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
    static Map<String, Object> ok(String msg, Object data) { return obj("result", 0, "message", msg, "data", data); }
    static Map<String, Object> ok(Object data) { return ok("成功", data); }
    static Map<String, Object> fail(int code, String msg) { return obj("result", code, "message", msg); }
    static <T> List<T> page(List<T> all, int page, int size) {
        int from = (Math.max(page, 1) - 1) * Math.max(size, 1);
        return from >= all.size() ? new ArrayList<>() : new ArrayList<>(all.subList(from, Math.min(all.size(), from + Math.max(size, 1))));
    }
    static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); }
    static boolean empty(String s) { return s == null || s.trim().isEmpty(); }

    // ------------------------------------------------------------------ lookups
    Acc byDyId(String dyId) { for (Acc a : state.accounts) if (a.dyId.equals(dyId)) return a; return null; }
    Acc byLogin(String login) {
        for (Acc a : state.accounts)
            if (login.equals(a.dyId) || login.equals(a.phone) || login.equalsIgnoreCase(String.valueOf(a.email)) || login.equals(a.username)) return a;
        return null;
    }
    Acc byId(int id) { for (Acc a : state.accounts) if (a.id == id) return a; return null; }
    /** The caller: by the access_token field, else dyId, else a dyId in the path, else the access_token header. */
    Acc caller(Req r) {
        if (r.p("access_token") != null) return byDyId(state.tokens.get(r.p("access_token")));
        if (r.p("dyId") != null) return byDyId(r.p("dyId"));
        if (r.rest != null && !r.rest.isEmpty()) return byDyId(r.rest.split("/")[0]);
        return r.headerToken == null ? null : byDyId(state.tokens.get(r.headerToken));
    }
    static final Map<String, Object> NO_LOGIN = fail(-1, "登录已失效，请重新登录");
    Community community(int id) { for (Community c : state.communities) if (c.id == id) return c; return null; }
    Building building(int id) { for (Community c : state.communities) for (Building b : c.buildings) if (b.id == id) return b; return null; }
    House house(int id) { for (House h : state.houses) if (h.id == id) return h; return null; }
    Auth auth(int id) { for (Auth a : state.auths) if (a.id == id) return a; return null; }
    static String norm(String code) { code = code == null ? "" : code.trim(); return code.length() == 3 ? "0" + code : code; }
    boolean samePlace(House h, int cid, int bid, String code) { return h.communityId == cid && h.buildingId == bid && h.houseCode.equals(norm(code)); }
    House approvedOwner(int cid, int bid, String code) {
        for (House h : state.houses) if (samePlace(h, cid, bid, code) && h.status == HOUSE_APPROVED) return h;
        return null;
    }
    /** Ids of the houses the account may use: its approved own houses and its approved authorizations. */
    Set<Integer> approvedHouseIds(Acc a) {
        Set<Integer> ids = new LinkedHashSet<>();
        for (House h : state.houses) if (h.ownerDyId.equals(a.dyId) && h.status == HOUSE_APPROVED) ids.add(h.id);
        for (Auth au : state.auths) if (au.dyId.equals(a.dyId) && au.status == AUTH_APPROVED && house(au.houseId) != null) ids.add(au.houseId);
        return ids;
    }
    Set<Integer> approvedCommunities(Acc a) {
        Set<Integer> ids = new LinkedHashSet<>();
        for (int hid : approvedHouseIds(a)) ids.add(house(hid).communityId);
        return ids;
    }

    String newSms(String phone, String type) {
        String code = String.format("%06d", random.nextInt(1000000));
        state.smsCodes.put(phone + "#" + type, new String[]{code, "" + System.currentTimeMillis()});
        state.lastSms.put(phone, code);
        log("SMS to " + phone + ": 您的验证码是 " + code + "（10分钟内有效）");
        return code;
    }
    boolean useSms(String phone, String type, String code) {
        String[] c = state.smsCodes.get(phone + "#" + type);
        if (c == null || code == null || !c[0].equals(code.trim()) || System.currentTimeMillis() - Long.parseLong(c[1]) > SMS_VALID_MS) return false;
        state.smsCodes.remove(phone + "#" + type);
        return true;
    }
    void mail(String base, String to, String text, String dyId, String what) {
        String key = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        state.mailKeys.put(key, new String[]{dyId, what});
        String link = base + P + "/account/mailLink?key=" + key;
        state.mails.add(new String[]{to, text, link});
        log("mail to " + to + ": " + text + " " + link);
    }

    // ------------------------------------------------------------------ JSON of the app's models
    Map<String, Object> accJson(Acc a, String token) {
        return obj("id", a.id, "account", a.dyId, "token", token, "phone", a.phone, "email", a.email, "password", a.pwd,
                "nickName", a.nickName, "imagePath", a.imagePath, "signature", a.signature, "sex", a.sex, "score", a.score,
                "isSign", LocalDate.now().toString().equals(a.signDay) ? 1 : 0, "isActivityBodyguard", a.isActivityBodyguard,
                "isActivityEmergencyHelp", a.isActivityEmergencyHelp, "perfectNum", a.perfDegre, "perfPoints", a.perfPoints,
                "houseList", houseList(a, true));
    }
    String login(Acc a) {
        String token = UUID.randomUUID().toString().replace("-", "");
        state.tokens.put(token, a.dyId);
        return token;
    }
    /** The houses of an account (its own and those it is authorized for); approvedOnly as the login reply lists them. */
    List<Object> houseList(Acc a, boolean approvedOnly) {
        List<Object> l = new ArrayList<>();
        for (House h : state.houses) if (h.ownerDyId.equals(a.dyId)) l.add(houseJson(h, null));
        for (Auth au : state.auths) if (au.dyId.equals(a.dyId) && house(au.houseId) != null) l.add(houseJson(house(au.houseId), au));
        if (approvedOnly) l.removeIf(m -> !Integer.valueOf(HOUSE_APPROVED).equals(((Map<?, ?>) m).get("status")));
        return l;
    }
    Map<String, Object> houseJson(House h, Auth au) {
        Community c = community(h.communityId);
        Building b = building(h.buildingId);
        Map<String, Object> m = obj("houseId", h.id, "name", h.name, "phone", h.phone, "status", h.status, "ownerStatus", 1,
                "communityId", c.id, "communityName", c.name, "communityNum", c.num, "buildingId", b.id, "buildingName", b.name,
                "buildNum", b.buildNum, "houseCode", h.houseCode, "authLevel", 0);
        if (au != null) m.putAll(obj("status", au.status, "ownerStatus", 2, "authId", "" + au.id, "authName", au.name,
                "authPhone", au.phone, "authLevel", au.level));
        return m;
    }
    static Map<String, Object> cityJson(Region g) {
        return obj("id", g.id, "name", g.name, "parentId", g.parentId, "levelNum", g.level, "orderNum", g.id, "is_host", g.host,
                "is_last_level", g.level == 3 ? 1 : 0, "city_character", g.letter);
    }

    // ------------------------------------------------------------------ the table of paths
    private void routes() {
        // the address check (URLAvailability) and the payment notification
        routes.put("/", r -> "/".equals(r.path) ? ok("ok", null) : null);
        routes.put("/notify", r -> payNotify(r.p("out_trade_no"), r.p("trade_status"), r.p("total_fee")));
        routes.put("/files/", r -> file(r.rest));
        routes.put("/video/", r -> r.rest.matches("(guard|bodyguard|emergency)\\.mp4") ? new Raw("video/mp4", introVideo()) : null);

        // accounts
        routes.put(P + "/account/guardRegister", this::register);
        routes.put(P + "/account/guardLogin", r -> {
            Acc a = empty(r.p("account")) ? null : byLogin(r.p("account").trim());
            if (a == null) return fail(1, "账号不存在");
            if (!a.pwd.equalsIgnoreCase(String.valueOf(r.p("pwd")))) return fail(2, "密码错误");
            return ok("登录成功", accJson(a, login(a)));
        });
        routes.put(P + "/guard/sms/sendMsg", r -> {
            String phone = r.p("phone"), type = String.valueOf(r.p("type"));
            if (phone == null || !phone.matches("1\\d{10}")) return fail(1, "手机号码不正确");
            Acc owner = byLogin(phone);
            if (("1".equals(type) || "4".equals(type)) && owner != null) return fail(1, "该手机号码已被注册");
            if ("6".equals(type) && owner == null) return fail(1, "该手机号码未注册");
            newSms(phone, type);
            return ok("发送成功", obj());
        });
        routes.put(P + "/account/checkFindPwd/", r -> {
            String[] pc = r.rest.split("/");
            if (pc.length < 2 || byLogin(pc[0]) == null) return fail(1, "该手机号码未注册");
            if (!useSms(pc[0], "6", pc[1])) return fail(2, "验证码错误或已过期");
            state.resetAllowed.put(pc[0], System.currentTimeMillis());
            return ok("验证成功，请设置新密码", obj());
        });
        routes.put(P + "/account/modifyPwd", r -> {
            Long at = state.resetAllowed.get(r.p("phone"));
            Acc a = r.p("phone") == null ? null : byLogin(r.p("phone"));
            if (a == null || at == null || System.currentTimeMillis() - at > SMS_VALID_MS) return fail(1, "请先验证手机号码");
            if (empty(r.p("pwd")) || !r.p("pwd").equals(r.p("cfimPwd"))) return fail(2, "两次输入的密码不一致");
            a.pwd = r.p("pwd");
            state.resetAllowed.remove(r.p("phone"));
            return ok("密码重置成功", obj());
        });
        routes.put(P + "/account/email/", r -> {
            String email = new String(Base64.getDecoder().decode(r.rest.trim()), StandardCharsets.UTF_8);
            Acc a = byLogin(email);
            if (a == null || !email.equalsIgnoreCase(a.email)) return fail(1, "该邮箱未绑定任何账号");
            mail(r.base, email, "找回密码：打开链接并以 pwd 参数提交新密码(MD5)", a.dyId, "reset");
            return ok("邮件已发送", obj());
        });
        routes.put(P + "/account/mailLink", r -> {
            String[] k = state.mailKeys.get(String.valueOf(r.p("key")));
            Acc a = k == null ? null : byDyId(k[0]);
            if (a == null) return fail(1, "链接无效或已使用");
            if ("reset".equals(k[1])) {
                if (empty(r.p("pwd"))) return fail(2, "请提交新密码");
                a.pwd = r.p("pwd");
            } else a.email = k[1];
            state.mailKeys.remove(r.p("key"));
            return ok("reset".equals(k[1]) ? "密码已重置" : "邮箱验证成功", obj());
        });
        routes.put(P + "/account/edit", r -> {
            Acc a = caller(r);
            if (a == null || a.id != r.i("accountId", -1)) return NO_LOGIN;
            String v = r.p("fieldValue");
            switch (String.valueOf(r.p("type"))) {
                case "1":
                    String nick = new String(Base64.getMimeDecoder().decode(String.valueOf(v).trim()), StandardCharsets.UTF_8).trim();
                    if (nick.isEmpty()) return fail(1, "昵称不能为空");
                    a.nickName = nick; break;
                case "2":
                    if (!"1".equals(v) && !"2".equals(v)) return fail(1, "性别不正确");
                    a.sex = Integer.parseInt(v); a.baseInfo.put("sex", v); break;
                case "5":
                    if (!a.pwd.equalsIgnoreCase(String.valueOf(r.p("pwd")))) return fail(1, "原密码错误");
                    if (empty(v)) return fail(2, "新密码不能为空");
                    a.pwd = v; break;
                default: return fail(1, "不支持的修改类型");
            }
            return ok("修改成功", obj());
        });
        routes.put(P + "/game/appInfo", r -> {
            String[] app = state.apps.get(String.valueOf(r.p("gid")));
            return app == null ? fail(1, "应用不存在") : ok(obj("description", app[0], "iconUrl", app[1]));
        });
        routes.put(P + "/account/headPhoto", r -> {
            Acc a = caller(r);
            if (a == null || a.id != r.i("accountId", -1)) return NO_LOGIN;
            if (!state.files.containsKey("up/" + r.p("imageId") + ".jpg")) return fail(1, "图片不存在");
            a.imagePath = r.p("imagePath");
            return ok("修改成功", obj());
        });
        routes.put(P + "/account/signature", r -> {
            Acc a = caller(r);
            if (a == null) return NO_LOGIN;
            String s = r.p("signature") == null ? "" : r.p("signature").trim();
            if (s.length() > 60) return fail(1, "个性签名不能超过60个字");
            a.signature = s;
            return ok("修改成功", obj());
        });
        routes.put(P + "/guard/userbase/checkPhone", r -> {
            Acc a = caller(r), other = r.p("phone") == null ? null : byLogin(r.p("phone"));
            if (a == null) return NO_LOGIN;
            if (other != null && other != a) return fail(1, "该手机号码已被其他账号绑定");
            if (!useSms(r.p("phone"), "4", r.p("checkCode"))) return fail(2, "验证码错误或已过期");
            a.phone = r.p("phone");
            return ok("验证成功", obj());
        });
        routes.put(P + "/guard/userbase/checkEmail", r -> {
            Acc a = caller(r), other = empty(r.p("email")) ? null : byLogin(r.p("email"));
            if (a == null) return NO_LOGIN;
            if (empty(r.p("email")) || !r.p("email").contains("@")) return fail(1, "邮箱格式不正确");
            if (other != null && other != a) return fail(1, "该邮箱已被其他账号绑定");
            a.pendingEmail = r.p("email");
            mail(r.base, a.pendingEmail, "验证邮箱：打开链接完成验证", a.dyId, a.pendingEmail);
            return ok("验证邮件已发送", obj());
        });
        routes.put(P + "/uploadfile/commonUpload", r -> {
            byte[] f = r.files.get("uploadfile");
            if (f == null || f.length == 0) return fail(1, "没有收到文件");
            int id = state.seq++;
            state.files.put("up/" + id + ".jpg", f);
            return ok(obj("imageUrl", r.base + "/files/up/" + id + ".jpg", "imageId", "" + id));
        });
        routes.put(P + "/guard/sign/add", r -> {
            Acc a = caller(r);
            if (a == null) return NO_LOGIN;
            String today = LocalDate.now().toString(), type = String.valueOf(r.p("type"));
            int score = 0;
            if ("2".equals(type)) {
                if (today.equals(a.signDay)) return fail(1, "一个自然日内只能签到一次");
                a.signDay = today; score = 5;
            } else if (Arrays.asList("31", "32", "4").contains(type)) {
                if (a.shareDays.add(today + "#" + type)) score = 2;
            } else return fail(2, "未知类型");
            a.score += score;
            return ok(obj("score", score));
        });
        routes.put(P + "/version/check", r -> {
            Version v = state.version;
            int from = r.i("versionNum", 0);
            String name = from < v.num && state.apks.containsKey(from) ? patch(from, v.num) : "app_" + v.num + ".apk";
            return ok(obj("versionNum", v.num, "apkVersionNum", v.name, "fileUrl", r.base + "/files/" + name));
        });

        // regions, communities, buildings
        routes.put(P + "/pcd/findPcd", r -> {
            List<Object> l = new ArrayList<>();
            for (Region g : state.regions) if (g.parentId == r.i("parentId", 0)) l.add(cityJson(g));
            return ok(l);
        });
        routes.put(P + "/pcd/hostPcd", r -> {
            List<Object> l = new ArrayList<>();
            for (Region g : state.regions) if (g.host == r.i("isHost", 1)) l.add(cityJson(g));
            return ok(l);
        });
        routes.put(P + "/guard/community/search", r -> {
            List<Object> l = new ArrayList<>();
            String key = r.p("key") == null ? "" : r.p("key").trim();
            for (Community c : state.communities)
                if (c.cityId == r.i("cityId", -1) && c.name.contains(key)) l.add(obj("communityId", c.id, "communityName", c.name));
            return ok(page(l, r.i("page", 1), r.i("pageSize", 20)));
        });
        routes.put(P + "/guard/building/list", r -> {
            Community c = community(r.i("communityId", -1));
            if (c == null) return fail(1, "小区不存在");
            List<Object> l = new ArrayList<>();
            for (Building b : c.buildings) l.add(obj("id", b.id, "name", b.name, "floor", b.floor, "num", b.num));
            return ok(page(l, r.i("page", 1), r.i("pageSize", 100)));
        });

        // houses and authorizations
        routes.put(P + "/guard/house/myHouseList", r -> { Acc a = caller(r); return a == null ? NO_LOGIN : ok(houseList(a, false)); });
        routes.put(P + "/guard/house/check", r -> {
            Acc a = caller(r);
            if (a == null) return NO_LOGIN;
            int cid = r.i("communityId", -1), bid = r.i("buildingId", -1);
            String err = placeError(cid, bid, r.p("houseCode"));
            if (err != null) return fail(1, err);
            for (House h : state.houses) if (samePlace(h, cid, bid, r.p("houseCode")) && h.ownerDyId.equals(a.dyId) && h.status != HOUSE_REFUSE) return ok(obj("status", 2));
            return ok(obj("status", approvedOwner(cid, bid, r.p("houseCode")) != null ? 1 : 3));
        });
        routes.put(P + "/guard/house/add", r -> {
            Acc a = caller(r);
            if (a == null) return NO_LOGIN;
            int cid = r.i("communityId", -1), bid = r.i("buildingId", -1);
            String err = placeError(cid, bid, r.p("houseCode"));
            if (err != null) return fail(1, err);
            if (empty(r.p("name"))) return fail(1, "请填写业主姓名");
            if (r.p("verifCode") != null) {
                if (!useSms(r.p("phone"), "2", r.p("verifCode"))) return fail(2, "验证码错误或已过期");
                a.phone = r.p("phone");
            }
            for (House h : state.houses) if (samePlace(h, cid, bid, r.p("houseCode")) && h.ownerDyId.equals(a.dyId) && h.status != HOUSE_REFUSE)
                return fail(1, "您已经是该房子的业主，不能重复添加!");
            return apply(a, cid, bid, r.p("houseCode"), r.p("name").trim(), r.p("phone"), null, null);
        });
        routes.put(P + "/guard/house/edit", r -> {
            Acc a = caller(r);
            if (a == null) return NO_LOGIN;
            int cid = r.i("communityId", -1), bid = r.i("buildingId", -1);
            String err = placeError(cid, bid, r.p("houseCode"));
            if (err != null) return fail(1, err);
            House h = r.i("ownerStatus", 1) == 1 ? house(r.i("id", -1)) : null;
            Auth au = r.i("ownerStatus", 1) == 1 ? null : auth(r.i("id", -1));
            if ((h == null || !h.ownerDyId.equals(a.dyId)) && (au == null || !au.dyId.equals(a.dyId))) return fail(1, "申请不存在");
            if ((h != null && h.status == HOUSE_APPROVED) || (au != null && au.status == AUTH_APPROVED)) return fail(1, "已审核通过的申请不能修改");
            if (empty(r.p("name"))) return fail(1, "请填写业主姓名");
            return apply(a, cid, bid, r.p("houseCode"), r.p("name").trim(), r.p("phone"), h, au);
        });
        routes.put(P + "/guard/house/cancle", r -> {
            Acc a = caller(r);
            if (a == null) return NO_LOGIN;
            if ("2".equals(r.p("type"))) {
                Auth au = auth(r.i("authId", -1));
                if (au == null || !au.dyId.equals(a.dyId)) return fail(1, "申请不存在");
                if (au.status != AUTH_PENDING) return fail(2, "该申请已处理，不能取消");
                state.auths.remove(au);
            } else {
                House h = house(r.i("houseId", -1));
                if (h == null || !h.ownerDyId.equals(a.dyId)) return fail(1, "申请不存在");
                if (h.status != HOUSE_AUDIT) return fail(2, "该申请已处理，不能取消");
                state.houses.remove(h);
            }
            return ok("已取消申请", obj());
        });
        routes.put(P + "/guard/house/delete", r -> {
            Acc a = caller(r);
            House h = house(r.i("houseId", -1));
            if (a == null) return NO_LOGIN;
            if (h == null || !h.ownerDyId.equals(a.dyId)) return fail(1, "房屋不存在");
            state.houses.remove(h);
            state.auths.removeIf(au -> au.houseId == h.id);
            return ok("删除成功", obj());
        });
        routes.put(P + "/guard/house/findByHouseId", r -> {
            Acc a = caller(r);
            House h = house(r.i("houseId", -1));
            if (a == null) return NO_LOGIN;
            if (h == null || !h.ownerDyId.equals(a.dyId)) return fail(1, "房屋不存在");
            return ok(houseJson(h, null));
        });
        routes.put(P + "/guard/house/smsVidtion", r -> {
            Acc a = caller(r);
            House h = house(r.i("houseId", -1));
            if (a == null) return NO_LOGIN;
            if (h == null || !h.ownerDyId.equals(a.dyId)) return fail(3, "房屋不存在");
            if (h.status != HOUSE_SMS_VALIDATION) return fail(1, "该房屋无需短信验证");
            if (h.smsCode == null || !h.smsCode.equals(String.valueOf(r.p("validationNo")).trim())) return fail(2, "验证码错误");
            h.status = HOUSE_APPROVED;
            h.smsCode = null;
            return ok("验证成功", obj());
        });
        routes.put(P + "/guard/houseAuth/details", r -> {
            Acc a = caller(r);
            Auth au = auth(r.i("houseAuthId", -1));
            if (a == null) return NO_LOGIN;
            if (au == null || house(au.houseId) == null || !au.dyId.equals(a.dyId)) return fail(1, "授权不存在");
            return ok(houseJson(house(au.houseId), au));
        });
        routes.put(P + "/guard/houseAuth/show", r -> {
            Acc a = caller(r);
            House h = house(r.i("houseId", -1));
            if (a == null) return NO_LOGIN;
            if (h == null || !h.ownerDyId.equals(a.dyId)) return fail(1, "房屋不存在");
            List<Object> l = new ArrayList<>();
            for (Auth au : state.auths)
                if (au.houseId == h.id && au.status != AUTH_REFUSED)
                    l.add(obj("id", au.id, "name", au.name, "phone", au.phone, "authStatus", au.status, "authLevel", au.level));
            return ok(l);
        });
        routes.put(P + "/guard/houseAuth/isPass", r -> {
            Acc a = caller(r);
            Auth au = auth(r.i("houseAuthId", -1));
            if (a == null) return NO_LOGIN;
            if (au == null || house(au.houseId) == null || !house(au.houseId).ownerDyId.equals(a.dyId)) return fail(1, "授权申请不存在");
            return dealAuth(au, r.i("isPass", 0));
        });
        routes.put(P + "/guard/houseAuth/delete", r -> {
            Acc a = caller(r);
            Auth au = auth(r.i("id", -1));
            House h = house(r.i("houseId", -1));
            if (a == null) return NO_LOGIN;
            if (au == null || h == null || au.houseId != h.id || (!au.dyId.equals(a.dyId) && !h.ownerDyId.equals(a.dyId))) return fail(1, "授权不存在");
            state.auths.remove(au);
            relevel(h.id);
            return ok("删除成功", obj());
        });
        routes.put(P + "/guard/houseAuth/sort", r -> {
            Acc a = caller(r);
            Auth au = auth(r.i("id", -1));
            House h = house(r.i("houseId", -1));
            if (a == null) return NO_LOGIN;
            if (au == null || h == null || au.houseId != h.id || !h.ownerDyId.equals(a.dyId) || au.status != AUTH_APPROVED) return fail(1, "授权不存在");
            int to = au.level + ("1".equals(r.p("type")) ? -1 : 1);
            for (Auth o : state.auths)
                if (o.houseId == h.id && o.status == AUTH_APPROVED && o.level == to) { o.level = au.level; au.level = to; return ok("排序成功", obj()); }
            return fail(2, "已经是最高或最低级别");
        });

        // message centre and talk
        routes.put(P + "/guard/notice/list", r -> {
            Acc a = caller(r);
            if (a == null) return NO_LOGIN;
            Set<Integer> cids = approvedCommunities(a);
            List<Object> l = new ArrayList<>();
            for (int i = state.notices.size() - 1; i >= 0; i--) {
                Notice n = state.notices.get(i);
                if (cids.contains(n.communityId)) l.add(obj("id", n.id, "title", n.title, "content", n.content,
                        "createDate", n.createDate, "communityName", community(n.communityId).name));
            }
            return ok(page(l, r.i("page", 1), r.i("pageSize", 20)));
        });
        routes.put(P + "/guard/visitor/list", r -> {
            Acc a = caller(r);
            if (a == null) return NO_LOGIN;
            Set<Integer> hids = approvedHouseIds(a);
            List<Object> l = new ArrayList<>();
            for (int i = state.visitors.size() - 1; i >= 0; i--) {
                Visitor v = state.visitors.get(i);
                if (hids.contains(v.houseId)) l.add(obj("id", v.id, "visitDate", "" + v.time, "visitorImage", r.base + "/files/" + v.image,
                        "communityName", community(house(v.houseId).communityId).name, "missedCalls", v.missed ? 1 : 0));
            }
            return ok(page(l, r.i("page", 1), r.i("pageSize", 20)));
        });
        routes.put(P + "/guard/talk/communityList", r -> {
            Acc a = caller(r);
            if (a == null) return NO_LOGIN;
            List<Object> l = new ArrayList<>();
            for (int cid : approvedCommunities(a)) {
                int read = 1;
                for (Talk t : state.talks) if (t.communityId == cid && t.dyId.equals(a.dyId) && t.type == 2 && !t.read) read = 0;
                l.add(obj("communityId", cid, "name", community(cid).name, "isRead", read));
            }
            return ok(l);
        });
        routes.put(P + "/guard/talk/list", r -> {
            Acc a = caller(r);
            if (a == null) return NO_LOGIN;
            int cid = r.i("communityId", -1);
            List<Object> l = new ArrayList<>();
            for (int i = state.talks.size() - 1; i >= 0; i--) {
                Talk t = state.talks.get(i);
                if (t.communityId != cid || !t.dyId.equals(a.dyId)) continue;
                t.read = true;
                l.add(obj("id", t.id, "type", t.type, "name", t.name, "context", t.text, "createDate", t.time,
                        "communityId", cid, "communityName", community(cid).name));
            }
            return ok(page(l, r.i("page", 1), r.i("pageSize", 10)));
        });
        routes.put(P + "/guard/talk/add", r -> {
            Acc a = caller(r);
            if (a == null) return NO_LOGIN;
            int cid = r.i("communityId", -1);
            if (!approvedCommunities(a).contains(cid)) return fail(1, "您在该小区没有已审核的房屋");
            if (empty(r.p("context"))) return fail(2, "内容不能为空");
            talk(cid, a.dyId, 1, empty(r.p("name")) ? (a.nickName != null ? a.nickName : a.dyId) : r.p("name"), r.p("context"));
            return ok("提交成功", obj());
        });
        routes.put(P + "/guard/talk/isPush", r -> {
            Acc a = caller(r);
            if (a == null) return NO_LOGIN;
            a.isPush = r.i("isPush", 1);
            return ok(obj());
        });

        // image-text and payment config
        routes.put(P + "/guard/imageText/list", r -> {
            if (state.imageTextVersion.equals(r.p("version"))) return ok(new ArrayList<>());
            int type = Math.min(Math.max(r.i("type", 1), 1), 5);
            List<Object> l = new ArrayList<>();
            for (ImageText it : state.imageTexts) {
                if (!it.version.equals(state.imageTextVersion)) continue;
                String name = "imagetext/" + it.id + "_" + type + ".jpg";
                int[] wh = {480, 800, 720, 1280, 1080, 1920, 640, 1136, 640, 960};
                byte[] img = state.files.computeIfAbsent(name, k -> png(wh[type * 2 - 2], wh[type * 2 - 1], 0x3060A0 + it.id * 0x202020, 0xF0F0F0));
                l.add(obj("imageId", it.id, "imageVersion", it.version, "imagePath", r.base + "/files/" + name, "content", it.content,
                        "size", img.length, "flag", 1, "isCollection", 0, "createDate", it.createDate));
            }
            return ok(page(l, r.i("page", 1), r.i("pageSize", 1000)));
        });
        routes.put(P + "/guard/paymentConfig/payMentCfgShow", r -> ok(state.paymentConfigs));

        // orders and balance
        routes.put(P + "/guard/order/submiPayOrderByConfig", r -> {
            Acc a = caller(r);
            if (a == null) return NO_LOGIN;
            Map<String, Object> cfg = config(r.i("type", 0));
            int times = r.i("times", 0);
            if (cfg == null) return fail(1, "未知的服务类型");
            if (times < 1) return fail(2, "购买数量不正确");
            if (!"1".equals(r.p("payType"))) return fail(3, "不支持的支付方式");
            Order o = new Order();
            o.id = state.seq++;
            o.orderId = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%06d", o.id);
            o.dyId = a.dyId; o.type = r.i("type", 0); o.payType = 1; o.date = System.currentTimeMillis();
            o.timesLength = times * (Integer) cfg.get("timeLength");
            o.total = Math.round(times * (Double) cfg.get("everyPrice") * 100) / 100.0;
            state.orders.add(o);
            return ok("下单成功", orderJson(o));
        });
        routes.put(P + "/guard/order/insertAlipayCallLog", r -> { state.alipayLogs.add(new HashMap<>(r.params)); return ok("已记录", obj()); });
        routes.put(P + "/guard/order/myServiceDuration/", r -> {
            Acc a = caller(r);
            if (a == null) return NO_LOGIN;
            long left = a.sosDue - System.currentTimeMillis();
            return ok(Arrays.asList(obj("type", 1, "timesLength", a.sosCount, "dueDay", left > 0 ? (int) ((left + DAY - 1) / DAY) : 0),
                    obj("type", 2, "timesLength", a.guardMinutes)));
        });
        routes.put(P + "/guard/order/myOrder/", r -> {
            String[] pc = r.rest.split("/");
            Acc a = byDyId(pc[0]);
            if (a == null || pc.length < 3) return fail(1, "用户不存在");
            List<Object> l = new ArrayList<>();
            for (int i = state.orders.size() - 1; i >= 0; i--) if (state.orders.get(i).dyId.equals(a.dyId)) l.add(orderJson(state.orders.get(i)));
            return ok(page(l, Integer.parseInt(pc[1]), Integer.parseInt(pc[2])));
        });

        // SOS / bodyguard, profile, neighbour help
        routes.put(P + "/guard/userbase/activate", r -> {
            Acc a = caller(r);
            if (a == null) return NO_LOGIN;
            locate(a, r);
            int add = 0;
            if ("1".equals(r.p("type"))) { add = a.isActivityEmergencyHelp == 1 ? 0 : 10; a.isActivityEmergencyHelp = 1; }
            else if ("2".equals(r.p("type"))) { add = a.isActivityBodyguard == 1 ? 0 : 10; a.isActivityBodyguard = 1; }
            else return fail(1, "未知类型，激活失败");
            a.score += add;
            return ok("激活成功", obj("addScore", add));
        });
        routes.put(P + "/guard/userbase/baseInfShow/", r -> {
            Acc a = caller(r);
            if (a == null) return NO_LOGIN;
            return ok(a.baseInfo.isEmpty() ? null : baseInfo(a, 0));
        });
        routes.put(P + "/guard/userbase/baseInfSave", r -> {
            Acc a = caller(r);
            if (a == null) return NO_LOGIN;
            if (r.p("sex") != null && !r.p("sex").matches("[012]")) return fail(1, "性别不正确");
            for (String k : new String[]{"name", "sex", "birth", "bloodType", "address", "provinceId", "cityId", "areaId", "emergencyPhone",
                    "emergencyName", "emergencyRelationship", "hospital", "doctor", "doctorPhone", "phone"})
                if (r.p(k) != null) a.baseInfo.put(k, r.p(k).trim());
            a.sex = Integer.parseInt(a.baseInfo.getOrDefault("sex", "" + a.sex).isEmpty() ? "0" : a.baseInfo.getOrDefault("sex", "" + a.sex));
            int filled = 0, before = a.perfPoints;
            for (String k : new String[]{"name", "birth", "bloodType", "address", "emergencyPhone", "emergencyName", "emergencyRelationship", "hospital", "doctor"})
                if (!empty(a.baseInfo.get(k))) filled++;
            if (a.sex != 0) filled++;
            a.perfDegre = filled * 10;
            a.perfPoints = filled * 2;
            int gained = Math.max(0, a.perfPoints - before);
            a.score += gained;
            return ok("保存成功", baseInfo(a, gained));
        });
        routes.put(P + "/guard/userbase/updateLocation", r -> { Acc a = caller(r); if (a == null) return NO_LOGIN; locate(a, r); return ok(obj()); });
        routes.put(P + "/guard/userbase/doNeiborVoter", r -> {
            Acc a = caller(r);
            if (a == null) return NO_LOGIN;
            if (!"0".equals(r.p("isVolunteers")) && !"1".equals(r.p("isVolunteers"))) return fail(1, "参数错误");
            a.isVolunteers = r.i("isVolunteers", 1);
            return ok("设置成功", obj());
        });
        routes.put(P + "/guard/userbase/doNeiborVoterSub", r -> {
            Acc a = caller(r);
            if (a == null) return NO_LOGIN;
            if (!String.valueOf(r.p("timeType")).matches("[012]")) return fail(1, "参数错误");
            a.helpTime = new String[] {r.p("timeType"), r.p("startTime"), r.p("endTime")};
            return ok("保存成功", obj());
        });
        routes.put(P + "/guard/userbase/userOrNeedHelpList", r -> {
            Acc a = caller(r);
            if (a == null) return NO_LOGIN;
            locate(a, r);
            List<Object> l = new ArrayList<>();
            Set<String> asking = new HashSet<>();
            for (Help h : state.helps)
                if (r.p("requestId") != null ? ("" + h.id).equals(r.p("requestId")) : System.currentTimeMillis() - h.start < DAY / 24) {
                    asking.add(h.dyId);
                    l.add(obj("dyId", h.dyId, "isNeedHelp", 1, "latitude", h.lat, "longitude", h.lng, "content", name(byDyId(h.dyId)) + "：" + h.content));
                }
            for (Acc v : state.accounts)
                if (v != a && !asking.contains(v.dyId) && v.isVolunteers == 1 && v.lat != null && near(a.lat, a.lng, v.lat, v.lng))
                    l.add(0, obj("dyId", v.dyId, "isNeedHelp", 2, "latitude", v.lat, "longitude", v.lng, "content", name(v)));
            return ok(l);
        });
        routes.put(P + "/guard/requestHelpNotice/requestList", r -> {
            Acc a = caller(r);
            if (a == null) return NO_LOGIN;
            List<Object> l = new ArrayList<>();
            for (int i = state.helps.size() - 1; i >= 0; i--) {
                Help h = state.helps.get(i);
                if (h.dyId.equals(a.dyId) && ("" + h.type).equals(r.p("type")))
                    l.add(obj("id", h.id, "type", h.type, "typeName", typeName(h.type), "requestStartDate", h.start, "callDuration", h.minutes,
                            "content", h.content, "requestPeople", h.helpers.size(), "noticeType", h.type, "feeDeduction", h.fee));
            }
            return ok(page(l, r.i("page", 1), r.i("pageSize", 10)));
        });
        routes.put(P + "/guard/requestHelpNotice/responseList", r -> {
            Acc a = caller(r);
            if (a == null) return NO_LOGIN;
            List<Object> l = new ArrayList<>();
            for (int i = state.helpNotices.size() - 1; i >= 0; i--) {
                HelpNotice n = state.helpNotices.get(i);
                if (!n.dyId.equals(a.dyId)) continue;
                Help h = help(n.helpId);
                l.add(obj("id", h.id, "typeName", typeName(h.type), "content", name(byDyId(h.dyId)) + "：" + h.content, "requestStartDate", h.start,
                        "imagePath", byDyId(h.dyId).imagePath, "isRead", n.isRead, "noticeType", h.type));
            }
            return ok(page(l, r.i("page", 1), r.i("pageSize", 20)));
        });
        routes.put(P + "/guard/requestHelpNotice/toHelp", r -> {
            Acc a = caller(r);
            if (a == null) return NO_LOGIN;
            for (HelpNotice n : state.helpNotices)
                if (n.dyId.equals(a.dyId) && ("" + n.helpId).equals(r.p("requestId"))) {
                    n.isRead = 1;
                    if ("1".equals(r.p("isHelp")) && !help(n.helpId).helpers.contains(a.dyId)) help(n.helpId).helpers.add(a.dyId);
                    return ok("1".equals(r.p("isHelp")) ? "感谢您的帮助" : "已忽略", obj());
                }
            return fail(1, "求助不存在");
        });
        routes.put(P + "/feedback/save", r -> {
            String c = r.p("content") == null ? "" : r.p("content").trim();
            if (c.isEmpty()) return fail(1, "反馈内容不能为空");
            if (c.length() > 200) return fail(2, "反馈内容不能超过200字");
            state.feedback.add(new String[]{r.p("dyId"), r.p("productType"), c});
            return ok("提交成功，感谢您的反馈！", obj());
        });

        // the property office (and the test harness)
        routes.put("/admin/house/approve", r -> done(approveHouse(r.i("houseId", -1))));
        routes.put("/admin/house/refuse", r -> done(refuseHouse(r.i("houseId", -1))));
        routes.put("/admin/house/sms", r -> { String c = requireHouseSms(r.i("houseId", -1)); return c == null ? fail(1, "房屋不存在") : ok(obj("code", c)); });
        routes.put("/admin/auth/approve", r -> done(approveAuth(r.i("id", -1))));
        routes.put("/admin/auth/refuse", r -> done(refuseAuth(r.i("id", -1))));
        routes.put("/admin/notice", r -> ok(obj("id", postNotice(r.i("communityId", -1), r.p("title"), r.p("content")))));
        routes.put("/admin/visitor", r -> ok(obj("id", logVisitor(r.i("houseId", -1), "1".equals(r.p("missed"))))));
        routes.put("/admin/talk", r -> ok(obj("id", talkReply(r.i("communityId", -1), r.p("dyId"), r.p("text")))));
        routes.put("/admin/help", r -> { // also the duty centre's calls: username is the dyId padded to 11 digits
            Acc a = byDyId(r.p("username") != null ? r.p("username").replaceFirst("^0+", "") : String.valueOf(r.p("dyId")));
            if (a == null) return fail(2, "账号不存在");
            int id = addHelpRequest(a.dyId, r.i("type", 1), Double.parseDouble(r.params.getOrDefault("latitude", "0")),
                    Double.parseDouble(r.params.getOrDefault("longitude", "0")), r.p("content"), r.i("minutes", 0));
            return id < 0 ? fail(1, "余额不足") : ok(obj("id", id));
        });
        routes.put("/admin/version", r -> { publishVersion(r.i("versionNum", 0), r.p("name"), null); return ok(obj()); });
        routes.put("/admin/apk", r -> { if (r.files.get("apk") == null) return fail(1, "没有APK"); putApk(r.i("versionNum", 0), r.files.get("apk")); return ok(obj()); });
        routes.put("/admin/imagetext", r -> ok(obj("version", publishImageText(String.valueOf(r.p("content")).split("\\|")))));
        routes.put("/admin/app", r -> { registerApp(r.p("gid"), r.p("description"), null); return ok(obj()); });
        routes.put("/admin/houses", r -> ok(state.houses));
        routes.put("/admin/auths", r -> ok(state.auths));
        routes.put("/admin/sms", r -> ok(obj("code", lastSmsCode(r.p("phone")))));
        routes.put("/admin/mail", r -> ok(obj("link", lastMailLink(r.p("to")))));
    }

    Map<String, Object> done(boolean b) { return b ? ok(obj()) : fail(1, "操作失败"); }

    /** The room must exist in the building: floor = first two digits (3 digits get a leading 0), room = next two. */
    String placeError(int cid, int bid, String code) {
        Community c = community(cid);
        Building b = building(bid);
        if (c == null || b == null || !c.buildings.contains(b)) return "单元楼不存在";
        String n = norm(code);
        if (!n.matches("\\d{4}")) return "房号不存在";
        int f = Integer.parseInt(n.substring(0, 2)), room = Integer.parseInt(n.substring(2));
        return f == 0 || room == 0 || f > b.floor || room > b.num ? "房号不存在" : null;
    }

    /**
     * Files an owner application, or an authorization request when the room already has an approved owner; an
     * existing application (h or au) is moved to the new room and put back under review.
     */
    Map<String, Object> apply(Acc a, int cid, int bid, String code, String name, String phone, House h, Auth au) {
        House owner = approvedOwner(cid, bid, code);
        if (owner != null && !owner.ownerDyId.equals(a.dyId)) {
            for (Auth o : state.auths)
                if (o != au && o.houseId == owner.id && o.dyId.equals(a.dyId) && o.status != AUTH_REFUSED) return fail(1, "您已申请过该房屋的开门授权");
            if (h != null) state.houses.remove(h);
            if (au == null) { au = new Auth(); au.id = state.seq++; au.dyId = a.dyId; state.auths.add(au); }
            au.houseId = owner.id; au.name = name; au.phone = phone; au.status = AUTH_PENDING; au.level = 0;
            return ok("申请已提交", obj("authId", "" + au.id, "houseId", owner.id));
        }
        if (au != null) state.auths.remove(au);
        if (h == null) { h = new House(); h.id = state.seq++; h.ownerDyId = a.dyId; state.houses.add(h); }
        h.communityId = cid; h.buildingId = bid; h.houseCode = norm(code); h.name = name; h.phone = phone; h.status = HOUSE_AUDIT;
        return ok("申请已提交", obj("houseId", h.id));
    }

    Map<String, Object> dealAuth(Auth au, int isPass) {
        if (au.status != AUTH_PENDING) return fail(2, "该申请已处理");
        if (isPass == 1) {
            int n = 0;
            for (Auth o : state.auths) if (o.houseId == au.houseId && o.status == AUTH_APPROVED) n++;
            if (n >= AUTH_LIMIT) return fail(1, "每个房子最多允许授权" + AUTH_LIMIT + "人,请删除授权人后再添加!");
            au.status = AUTH_APPROVED; au.level = n + 1;
        } else if (isPass == 2) au.status = AUTH_REFUSED;
        else return fail(3, "参数错误");
        return ok("操作成功", obj());
    }

    void relevel(int houseId) {
        List<Auth> l = new ArrayList<>();
        for (Auth o : state.auths) if (o.houseId == houseId && o.status == AUTH_APPROVED) l.add(o);
        l.sort(Comparator.comparingInt(o -> o.level));
        for (int i = 0; i < l.size(); i++) l.get(i).level = i + 1;
    }

    Map<String, Object> config(int type) {
        for (Map<String, Object> c : state.paymentConfigs) if (c.get("productType").equals(type)) return c;
        return null;
    }
    static Map<String, Object> orderJson(Order o) {
        return obj("id", o.id, "orderId", o.orderId, "dyId", o.dyId, "type", o.type, "timesLength", o.timesLength, "totalAmount", o.total,
                "payStateOrder", o.paid ? 1 : 0, "orderDate", o.date, "payType", o.payType, "orderDesc", typeName(o.type) + "充值");
    }

    /** The payment notification: the only way an order becomes paid and the balance grows. */
    Object payNotify(String tradeNo, String status, String fee) {
        Order o = null;
        for (Order x : state.orders) if (x.orderId.equals(tradeNo)) o = x;
        if (o == null || !("TRADE_SUCCESS".equals(status) || "TRADE_FINISHED".equals(status))) return "fail";
        try { if (Math.abs(Double.parseDouble(fee) - o.total) > 0.001) return "fail"; } catch (Exception e) { return "fail"; }
        if (o.paid) return "success";
        o.paid = true;
        Acc a = byDyId(o.dyId);
        if (o.type == 1) {
            a.sosCount += o.timesLength;
            a.sosDue = Math.max(a.sosDue, System.currentTimeMillis()) + SOS_VALID_DAYS * DAY;
        } else a.guardMinutes += o.timesLength;
        log("order " + o.orderId + " paid: " + o.total);
        return "success";
    }

    Map<String, Object> baseInfo(Acc a, int gained) {
        Map<String, Object> m = new LinkedHashMap<>(a.baseInfo);
        m.put("sex", "" + a.sex);
        m.putAll(obj("score", gained, "perfDegre", a.perfDegre, "perfPoints", a.perfPoints));
        return m;
    }

    static void locate(Acc a, Req r) {
        try { a.lat = Double.valueOf(r.p("latitude")); a.lng = Double.valueOf(r.p("longitude")); } catch (Exception ignored) { }
    }
    static boolean near(Double lat1, Double lng1, double lat2, double lng2) {
        if (lat1 == null) return true;
        double dy = (lat1 - lat2) * 111.0, dx = (lng1 - lng2) * 111.0 * Math.cos(Math.toRadians(lat1));
        return dx * dx + dy * dy <= 25;   // within 5 km
    }
    /** Whether a saved receive range {timeType, "HH:mm" start, end} holds this time; a range may run past midnight. */
    static boolean receives(String[] range, long time) {
        if (range == null || "0".equals(range[0])) return true;
        String t = new SimpleDateFormat("HH:mm").format(new Date(time));
        return range[1].compareTo(range[2]) <= 0 ? t.compareTo(range[1]) >= 0 && t.compareTo(range[2]) < 0
                : t.compareTo(range[1]) >= 0 || t.compareTo(range[2]) < 0;
    }
    static String typeName(int type) { return type == 1 ? "一呼百应" : "个人保镖"; }
    static String name(Acc a) { return a.nickName != null ? a.nickName : a.dyId; }
    Help help(int id) { for (Help h : state.helps) if (h.id == id) return h; return null; }

    Object register(Req r) {
        String login = r.p("account") == null ? "" : r.p("account").trim(), type = String.valueOf(r.p("type"));
        if (empty(r.p("pwd"))) return fail(1, "密码不能为空");
        if (login.isEmpty() || byLogin(login) != null) return fail(1, "该账号已被注册");
        Acc a = new Acc();
        switch (type) {
            case "1":
                if (!login.matches("1\\d{10}")) return fail(1, "手机号码不正确");
                if (!useSms(login, "1", r.p("verifCode"))) return fail(2, "验证码错误或已过期");
                a.phone = login; break;
            case "2":
                if (login.contains("@") || login.matches("\\d+")) return fail(1, "用户名不能为纯数字或邮箱");
                a.username = login; break;
            case "3":
                if (!login.matches("[^@\\s]+@[^@\\s]+\\.[A-Za-z]+")) return fail(1, "邮箱格式不正确");
                a.email = login; break;
            default: return fail(1, "未知的注册类型");
        }
        a.id = state.accounts.size() + 1;
        a.dyId = "" + (10000000 + a.id);
        a.pwd = r.p("pwd");
        state.accounts.add(a);
        log("registered " + login + " as " + a.dyId);
        return ok("注册成功", accJson(a, login(a)));
    }

    void talk(int cid, String dyId, int type, String name, String text) {
        Talk t = new Talk();
        t.id = state.seq++; t.communityId = cid; t.dyId = dyId; t.type = type; t.name = name; t.text = text;
        t.time = System.currentTimeMillis(); t.read = type == 1;
        state.talks.add(t);
    }

    // ------------------------------------------------------------------ files: images, APKs, patches
    Object file(String name) {
        byte[] b = state.files.get(name);
        if (b == null) return null;
        String type = name.endsWith(".png") || name.startsWith("imagetext/") || name.startsWith("visitor/") ? "image/png"
                : name.endsWith(".jpg") ? "image/jpeg" : name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
        return new Raw(type, b);
    }

    /** The intro videos' placeholder: 1.5 s of one solid colour, H.264 baseline (intro.mp4 beside this class). */
    static byte[] introVideo() throws java.io.IOException {
        try (InputStream in = BackendServer.class.getResourceAsStream("intro.mp4")) { return in.readAllBytes(); }
    }

    /** A plain PNG of w x h in two colours (bands), written by hand. */
    static byte[] png(int w, int h, int rgb, int rgb2) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            DeflaterOutputStream z = new DeflaterOutputStream(raw);
            byte[][] rows = new byte[2][1 + 3 * w];
            for (int k = 0; k < 2; k++) {
                int c = k == 0 ? rgb : rgb2;
                for (int x = 0; x < w; x++) { rows[k][1 + 3 * x] = (byte) (c >> 16); rows[k][2 + 3 * x] = (byte) (c >> 8); rows[k][3 + 3 * x] = (byte) c; }
            }
            for (int y = 0; y < h; y++) z.write(rows[(y * 6 / h) % 2 == 0 || y % 40 < 2 ? 0 : 1]);
            z.close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(out);
            d.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            new DataOutputStream(ihdr).writeInt(w);
            new DataOutputStream(ihdr).writeInt(h);
            ihdr.write(new byte[]{8, 2, 0, 0, 0});
            chunk(d, "IHDR", ihdr.toByteArray());
            chunk(d, "IDAT", raw.toByteArray());
            chunk(d, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (Exception e) { throw new RuntimeException(e); }
    }
    static void chunk(DataOutputStream d, String type, byte[] data) throws Exception {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        d.writeInt(data.length);
        d.write(type.getBytes(StandardCharsets.US_ASCII));
        d.write(data);
        d.writeInt((int) crc.getValue());
    }

    /** A small APK-shaped zip for a version: a manifest line, a shared body and a version-specific tail. */
    static byte[] apk(int versionNum, String name) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ZipOutputStream z = new ZipOutputStream(out);
            z.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            z.write(("<manifest package=\"com.welbefen.dy.doorbell\" versionCode=\"" + versionNum + "\" versionName=\"" + name + "\"/>").getBytes(StandardCharsets.UTF_8));
            z.putNextEntry(new ZipEntry("classes.dex"));
            byte[] body = new byte[48 * 1024];
            new Random(7).nextBytes(body);
            byte[] tail = new byte[1024];
            new Random(versionNum).nextBytes(tail);
            z.write(body);
            z.write(tail);
            z.close();
            return out.toByteArray();
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    /** The bsdiff patch from an installed APK (putApk) to a published one (made with jbsdiff), stored under /files/. */
    String patch(int from, int to) throws Exception {
        String name = "app_" + from + "_" + to + ".patch";
        if (!state.files.containsKey(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Diff.diff(state.apks.get(from), state.files.get("app_" + to + ".apk"), out);
            state.files.put(name, out.toByteArray());
        }
        return name;
    }

    // ------------------------------------------------------------------ the property office and tests (public API)
    public boolean approveHouse(int houseId) {
        synchronized (state) {
            House h = house(houseId);
            if (h == null || h.status == HOUSE_APPROVED || approvedOwner(h.communityId, h.buildingId, h.houseCode) != null) return false;
            h.status = HOUSE_APPROVED;
            for (House o : state.houses) if (o != h && samePlace(o, h.communityId, h.buildingId, h.houseCode) && o.status == HOUSE_AUDIT) o.status = HOUSE_REFUSE;
            return true;
        }
    }
    public boolean refuseHouse(int houseId) {
        synchronized (state) {
            House h = house(houseId);
            if (h == null || h.status == HOUSE_REFUSE) return false;
            h.status = HOUSE_REFUSE;
            return true;
        }
    }
    /** Puts a house under SMS validation: a new code goes to the house's phone (log); returns it, or null. */
    public String requireHouseSms(int houseId) {
        synchronized (state) {
            House h = house(houseId);
            if (h == null || h.phone == null) return null;
            h.status = HOUSE_SMS_VALIDATION;
            h.smsCode = newSms(h.phone, "house");
            return h.smsCode;
        }
    }
    public boolean approveAuth(int authId) { synchronized (state) { Auth au = auth(authId); return au != null && (Integer) dealAuth(au, 1).get("result") == 0; } }
    public boolean refuseAuth(int authId) { synchronized (state) { Auth au = auth(authId); return au != null && (Integer) dealAuth(au, 2).get("result") == 0; } }
    public int postNotice(int communityId, String title, String content) {
        synchronized (state) {
            if (community(communityId) == null) throw new IllegalArgumentException("no community " + communityId);
            Notice n = new Notice();
            n.id = state.seq++; n.communityId = communityId; n.title = title; n.content = content; n.createDate = now();
            state.notices.add(n);
            return n.id;
        }
    }
    /** A visitor rang at a house (the door unit's snapshot is a generated image). */
    public int logVisitor(int houseId, boolean missed) {
        synchronized (state) {
            if (house(houseId) == null) throw new IllegalArgumentException("no house " + houseId);
            Visitor v = new Visitor();
            v.id = state.seq++; v.houseId = houseId; v.time = System.currentTimeMillis(); v.missed = missed; v.image = "visitor/" + v.id + ".png";
            state.files.put(v.image, png(320, 240, 0x808080 + v.id * 0x0A0A0A, 0x202020));
            state.visitors.add(v);
            return v.id;
        }
    }
    /** The property office answers in the talk of a resident (dyId) in a community. */
    public int talkReply(int communityId, String dyId, String text) {
        synchronized (state) {
            if (community(communityId) == null || byDyId(dyId) == null) throw new IllegalArgumentException("no community or account");
            talk(communityId, dyId, 2, community(communityId).name + "物业", text);
            return state.talks.get(state.talks.size() - 1).id;
        }
    }
    /**
     * Records an SOS (type 1) or bodyguard (type 2) call of a resident, charging one SOS use or the call's minutes,
     * and notifies the volunteers near it who receive help requests (switch on, SOS service activated, the request's
     * time within their saved range). Returns the request id, or -1 when the balance does not cover it.
     */
    public int addHelpRequest(String dyId, int type, double lat, double lng, String content, int minutes) {
        synchronized (state) {
            Acc a = byDyId(dyId);
            if (a == null) throw new IllegalArgumentException("no account " + dyId);
            if (type == 1 ? a.sosCount < 1 || a.sosDue < System.currentTimeMillis() : a.guardMinutes < minutes) return -1;
            Help h = new Help();
            h.id = state.seq++; h.dyId = dyId; h.type = type; h.lat = lat; h.lng = lng; h.minutes = minutes;
            h.content = content == null ? typeName(type) + "求助" : content; h.start = System.currentTimeMillis();
            if (type == 1) { a.sosCount--; h.fee = (Double) config(1).get("everyPrice"); }
            else { a.guardMinutes -= minutes; h.fee = minutes * (Double) config(2).get("everyPrice") / (Integer) config(2).get("timeLength"); }
            a.lat = lat; a.lng = lng;
            state.helps.add(h);
            for (Acc v : state.accounts)
                if (v != a && v.isVolunteers == 1 && v.isActivityEmergencyHelp == 1 && receives(v.helpTime, h.start)
                        && (v.lat == null || near(lat, lng, v.lat, v.lng))) {
                    HelpNotice n = new HelpNotice();
                    n.helpId = h.id; n.dyId = v.dyId; n.alert = "邻居求助：" + h.content;
                    n.extras = gson.toJson(obj("type", 3, "id", "" + h.id));
                    state.helpNotices.add(n);
                }
            return h.id;
        }
    }
    /** Publishes a new app version; apk null = a generated one. */
    public void publishVersion(int versionNum, String name, byte[] apk) {
        synchronized (state) {
            byte[] b = apk != null ? apk : apk(versionNum, name);
            state.files.put("app_" + versionNum + ".apk", b);
            state.files.keySet().removeIf(k -> k.endsWith(".patch")); // made to the APK replaced here
            state.version = new Version();
            state.version.num = versionNum; state.version.name = name;
        }
    }
    /** Gives the server the APK installed on phones of an older version, so it serves a patch from it (else the full APK). */
    public void putApk(int versionNum, byte[] apk) {
        synchronized (state) { state.apks.put(versionNum, apk); state.files.put("app_" + versionNum + ".apk", apk);
            state.files.keySet().removeIf(k -> k.endsWith(".patch")); }
    }
    /** A new image-text version holding one image per caption; returns the version. */
    public String publishImageText(String... captions) {
        synchronized (state) {
            state.imageTextVersion = "" + (Integer.parseInt(state.imageTextVersion) + 1);
            for (String c : captions) {
                ImageText it = new ImageText();
                it.id = state.seq++; it.version = state.imageTextVersion; it.content = c; it.createDate = now();
                state.imageTexts.add(it);
            }
            return state.imageTextVersion;
        }
    }
    public String lastSmsCode(String phone) { synchronized (state) { return state.lastSms.get(phone); } }
    public String lastMailLink(String to) {
        synchronized (state) {
            for (int i = state.mails.size() - 1; i >= 0; i--) if (state.mails.get(i)[0].equalsIgnoreCase(to)) return state.mails.get(i)[2];
            return null;
        }
    }
    /** Registers an app that may ask for authorization (the description call of AuthorizationActivity); icon may be null. */
    public void registerApp(String gid, String description, byte[] icon) {
        synchronized (state) {
            String name = "app_" + gid + ".png";
            if (icon != null) state.files.put(name, icon);
            state.apps.put(gid, new String[]{description, name});
        }
    }
    /** The account for a login name (phone, email, username) or dyId, or null. */
    public Acc account(String login) { synchronized (state) { return byLogin(login); } }
    /** {SOS uses left, SOS days left, bodyguard minutes left}. */
    public int[] balance(String dyId) {
        synchronized (state) {
            Acc a = byDyId(dyId);
            long left = a.sosDue - System.currentTimeMillis();
            return new int[]{a.sosCount, left > 0 ? (int) ((left + DAY - 1) / DAY) : 0, a.guardMinutes};
        }
    }

    // ------------------------------------------------------------------ demo data
    private void seed() {
        Object[][] regions = {{110000, 0, 1, "北京", "B"}, {110100, 110000, 2, "北京市", "B"}, {110101, 110100, 3, "东城区", "D"},
                {110105, 110100, 3, "朝阳区", "C"}, {110108, 110100, 3, "海淀区", "H"}, {310000, 0, 1, "上海", "S"},
                {310100, 310000, 2, "上海市", "S"}, {310115, 310100, 3, "浦东新区", "P"}, {440000, 0, 1, "广东省", "G"},
                {440100, 440000, 2, "广州市", "G"}, {440106, 440100, 3, "天河区", "T"}, {440300, 440000, 2, "深圳市", "S"},
                {440305, 440300, 3, "南山区", "N"}};
        for (Object[] g : regions) {
            Region r = new Region();
            r.id = (Integer) g[0]; r.parentId = (Integer) g[1]; r.level = (Integer) g[2]; r.name = (String) g[3]; r.letter = (String) g[4];
            r.host = r.level == 2 ? 1 : 0;
            state.regions.add(r);
        }
        Object[][] communities = {{110100, "阳光花园", 3}, {110100, "翠湖小区", 2}, {110100, "金色家园", 2}, {440300, "海景花园", 2}};
        for (Object[] cc : communities) {
            Community c = new Community();
            c.id = state.seq++; c.cityId = (Integer) cc[0]; c.name = (String) cc[1]; c.num = String.format("%06d", 100000 + c.id);
            for (int i = 1; i <= (Integer) cc[2]; i++) {
                Building b = new Building();
                b.id = state.seq++; b.name = i + "栋1单元"; b.buildNum = String.format("%02d01", i); b.floor = 18; b.num = 4;
                c.buildings.add(b);
            }
            state.communities.add(c);
        }
        state.paymentConfigs.add(obj("id", 1, "everyPrice", 10.0, "moneyUnit", "元", "timeLength", 1, "timesUnit", "次", "productType", 1,
                "productDesc", "一呼百应：每次10元，购买后" + SOS_VALID_DAYS + "天内有效"));
        state.paymentConfigs.add(obj("id", 2, "everyPrice", 30.0, "moneyUnit", "元", "timeLength", 60, "timesUnit", "分钟", "productType", 2,
                "productDesc", "个人保镖：每小时30元，按分钟计"));
        publishImageText("<p>小区安全，从关好门窗开始</p>", "<p>出门前检查燃气和电源</p>", "<p>陌生人敲门，先看可视门铃</p>");
        publishVersion(22, "2.2", null);
    }
}

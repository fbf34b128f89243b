/*
 * Stand-in for the app's server (the PHP-style HTTP API "index.php/Api/<Module>/<action>" and its static
 * pages), which is not part of this project. Written from the app's own calls (see ../shared/api.md).
 * It keeps everything in memory; areas, news and the app version are read from the data files beside this
 * file, the eID card's certificate from stubs/eidcard.
 *
 * Run:  mvn -q compile exec:java -Dexec.mainClass=server.DrariraServer -Dexec.args=8080
 * Tests: DrariraServer s = DrariraServer.start(0); ... s.port(), s.smsCode(phone), s.stop().
 * Data: system property drarira.server.data (default stubs/server: areas.json, news.json, update.json,
 * static/*.html) and drarira.eidcard.dir (default stubs/eidcard: every *cert.pem is a card certificate).
 *
 * Every answer is {"code","message","resultCode"}: 10000 success, 20000 no (more) data, 40000 bad or
 * missing token, 30000 any other failure (eID and alterwarning failures carry an error detail in
 * resultCode).
 *
 * Real-name checks:
 * - idApprove: name and an 18-character ID number whose last character is the GB 11643 checksum
 *   (weights 7 9 10 5 8 4 2 1 6 3 7 9 10 5 8 4 2, sum mod 11 indexes "10X98765432") and whose
 *   characters 7-14 are a real birth date.
 * - EID0202003 (QR): biz_data must read "EID:<ID number>:<name>", the ID number passing the same check
 *   and the name not empty. Detail codes: Q01 not this format, Q02 bad ID number.
 * - EID0201002 (card): data_to_sign (base64) must decode to "<nonce>:..." with a nonce issued by gettime
 *   in the last 10 minutes and not yet used; eid_sign (base64) must verify over those bytes under the
 *   certificate whose serial number, as the app renders it (lower-case hex, no leading zeros), is eid_sn,
 *   with RSA PKCS#1 v1.5 over SHA-1 or SHA-256 as eid_sign_algorithm names it (upper-cased, letters and
 *   digits only, it must contain SHA256 or SHA1). Detail codes: E01 missing field, E02 unknown or used
 *   nonce, E03 unknown certificate, E04 unsupported algorithm, E05 bad signature.
 *
 * GET pages: /static/{question,about,law,contact,download}.html and /drarira-html/<same>.html (files in
 * static/), /static/news/<id>.html, /static/warning/<wid>.html (an alert's share page), /static/img/<name>.png
 * (a solid placeholder picture), /files/<name> (uploads, kept in a temp dir until stop()).
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

public final class DrariraServer {

    static final String OK = "10000", NO_MORE = "20000", FAILED = "30000", NO_LOGIN = "40000";
    static final long SMS_LIFE = 10 * 60 * 1000L, NONCE_LIFE = 10 * 60 * 1000L;
    static final Pattern PHONE = Pattern.compile("1\\d{10}");
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("uuuu-MM-dd").withResolverStyle(ResolverStyle.STRICT);
    static final DateTimeFormatter MINUTE = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm");
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    static final class User {
        String id, mobile, pwd, token = "", nickname, uname = "", idcard = "", sex = "1", logo = "",
                authed = "0", push = "1", hx = "", type = "";
        double lat, lon;
        boolean located;
    }

    static final class Child {
        String id, name, sex, birth, place, tla;
        List<String> pics = new ArrayList<>();
    }

    static final class Guard {
        String chldid, uid, agree, invitedBy;
        boolean primary;
    }

    static final class Warn {
        String wid, chldid, uid, status = "1", losetime, loseress, mend, fastname, fastmobile, time,
                outress = "", closeType = "", closeTime = "";
        double lat, lon, outlat, outlon;
    }

    static final class Clue {
        String id, wid, uid, reply, time;
        List<String> pics;
    }

    static final class Area {
        String id, name, pid;
    }

    static final class Upload {
        final String filename;
        final byte[] data;

        Upload(String filename, byte[] data) {
            this.filename = filename;
            this.data = data;
        }
    }

    /** An answer other than success; thrown from the handlers. */
    static final class Fail extends Exception {
        final String code;
        final Object payload;

        Fail(String code, String message, Object payload) {
            super(message, null, false, false);
            this.code = code;
            this.payload = payload;
        }
    }

    /** One API request: its fields, files, the viewer's base URL and the current user if any. */
    final class Req {
        final Map<String, String> params = new HashMap<>();
        final Map<String, Upload> files = new LinkedHashMap<>();
        String base;

        boolean has(String key) {
            return params.containsKey(key);
        }

        String p(String key) {
            String v = params.get(key);
            return v == null ? "" : v.trim();
        }

        int num(String key, int def) {
            try {
                return Integer.parseInt(p(key));
            } catch (NumberFormatException e) {
                return def;
            }
        }

        double coord(String key) throws Fail {
            return dbl(key, 0, "坐标格式不正确");
        }

        double dbl(String key, double def, String error) throws Fail {
            String v = p(key);
            if (v.isEmpty()) return def;
            try {
                return Double.parseDouble(v);
            } catch (NumberFormatException e) {
                throw fail(error);
            }
        }

        User user() throws Fail {
            User u = users.get(tokens.get(p("token")));
            if (u == null) throw new Fail(NO_LOGIN, "登录已失效，请重新登录", null);
            return u;
        }

        User viewer() {
            return users.get(tokens.get(p("token")));
        }

        /** The files pic0..picN in index order. */
        List<Upload> pics() {
            TreeMap<Integer, Upload> sorted = new TreeMap<>();
            for (Map.Entry<String, Upload> e : files.entrySet())
                if (e.getKey().matches("pic\\d+")) sorted.put(Integer.valueOf(e.getKey().substring(3)), e.getValue());
            return new ArrayList<>(sorted.values());
        }

        String url(String path) {
            return path.startsWith("/") ? base + path : path;
        }

        List<String> urls(List<String> paths) {
            return paths.stream().map(this::url).collect(Collectors.toList());
        }
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final Path uploads, dataDir;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String[]> sms = new HashMap<>();
    private final Map<String, String> lastSms = new HashMap<>();
    private final Map<String, Long> nonces = new HashMap<>();
    private final Map<String, X509Certificate> cards = new HashMap<>();
    private final Map<String, Child> children = new LinkedHashMap<>();
    private final List<Guard> guards = new ArrayList<>();
    private final Map<String, Warn> warns = new LinkedHashMap<>();
    private final List<String[]> follows = new ArrayList<>();
    private final List<Clue> clues = new ArrayList<>();
    private final List<Area> areas;
    private final List<Map<String, String>> news;
    private final JsonObject update;
    private int nextUser = 10001, nextChild = 1, nextWarn = 1, nextClue = 1, nextFile = 1;

    private DrariraServer(int port) throws IOException {
        dataDir = Paths.get(System.getProperty("drarira.server.data", "stubs/server"));
        Path cardDir = Paths.get(System.getProperty("drarira.eidcard.dir", "stubs/eidcard"));
        JsonObject a = readJson("areas.json"), n = readJson("news.json");
        areas = GSON.fromJson(a.get("areas"), new TypeToken<List<Area>>() {}.getType());
        List<Map<String, String>> list = GSON.fromJson(n.get("news"), new TypeToken<List<Map<String, String>>>() {}.getType());
        list.sort(Comparator.comparing((Map<String, String> m) -> m.get("time")).reversed());
        news = list;
        update = readJson("update.json");
        loadCards(cardDir);
        uploads = Files.createTempDirectory("drarira-uploads");
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "drarira-server");
            t.setDaemon(true);
            return t;
        });
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/", this::exchange);
        http.setExecutor(pool);
        http.start();
    }

    /** Starts a server on the port (0 = a free one). */
    public static DrariraServer start(int port) throws IOException {
        return new DrariraServer(port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(uploads)) {
            for (Path f : ds) Files.deleteIfExists(f);
            Files.deleteIfExists(uploads);
        } catch (IOException ignored) {
        }
    }

    /** The last SMS code sent to the phone (what the user's phone would receive), or null. */
    public synchronized String smsCode(String phone) {
        return lastSms.get(phone);
    }

    public static void main(String[] args) throws IOException {
        DrariraServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Drarira server stand-in on http://127.0.0.1:" + s.port()
                + "/  (run the app with -Ddrarira.server=http://127.0.0.1:" + s.port() + ")");
    }

    private JsonObject readJson(String name) throws IOException {
        return GSON.fromJson(new String(Files.readAllBytes(dataDir.resolve(name)), StandardCharsets.UTF_8), JsonObject.class);
    }

    private void loadCards(Path dir) {
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, "*cert.pem")) {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            for (Path f : ds) {
                try (InputStream in = Files.newInputStream(f)) {
                    X509Certificate c = (X509Certificate) cf.generateCertificate(in);
                    cards.put(c.getSerialNumber().toString(16), c);
                }
            }
        } catch (Exception e) {
            System.out.println("[eID] no card certificates read from " + dir + ": " + e);
        }
    }

    // ---------------------------------------------------------------- transport

    private void exchange(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            int api = path.indexOf("/Api/");
            if (api >= 0) {
                Req r = new Req();
                String host = ex.getRequestHeaders().getFirst("Host");
                r.base = "http://" + (host == null ? "127.0.0.1:" + port() : host);
                parseForm(ex.getRequestURI().getRawQuery(), r.params);
                byte[] body = readAll(ex.getRequestBody());
                String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
                if (type.startsWith("multipart/")) parseMultipart(body, type, r);
                else parseForm(new String(body, StandardCharsets.UTF_8), r.params);
                Map<String, Object> out = new LinkedHashMap<>();
                synchronized (this) {
                    try {
                        Object[] ok = route(path.substring(api + 5), r);
                        out.put("code", OK);
                        out.put("message", ok[0]);
                        out.put("resultCode", ok[1]);
                    } catch (Fail f) {
                        out.put("code", f.code);
                        out.put("message", f.getMessage());
                        out.put("resultCode", f.payload);
                    }
                }
                send(ex, 200, "application/json; charset=utf-8", GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
            } else {
                byte[] page = page(path);
                if (page == null) send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, contentType(path), page);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "application/json; charset=utf-8",
                    ("{\"code\":\"50000\",\"message\":\"server error\"}").getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            if (!k.isEmpty()) into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** multipart/form-data: text parts go to params, parts with a filename to files. */
    private static void parseMultipart(byte[] body, String contentType, Req r) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
        if (!bm.find()) return;
        byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2;
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int head = indexOf(body, blank, start);
            if (head >= 0 && head + 4 <= next - 2) {
                String headers = new String(body, start, head - start, StandardCharsets.UTF_8);
                String name = attr(headers, "name"), filename = attr(headers, "filename");
                byte[] data = Arrays.copyOfRange(body, head + 4, next - 2);
                if (name != null) {
                    if (filename != null) r.files.put(name, new Upload(filename, data));
                    else r.params.put(name, new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String attr(String headers, String key) {
        Matcher m = Pattern.compile("[;\\s]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- static pages and files

    private static String contentType(String path) {
        String p = path.toLowerCase();
        if (p.endsWith(".html")) return "text/html; charset=utf-8";
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
        if (p.endsWith(".gif")) return "image/gif";
        if (p.endsWith(".webp")) return "image/webp";
        return "application/octet-stream";
    }

    private byte[] page(String path) throws IOException {
        Matcher m;
        if ((m = Pattern.compile("/static/img/([\\w-]+)\\.png").matcher(path)).matches()) return placeholder(m.group(1));
        if ((m = Pattern.compile("/static/news/(\\w+)\\.html").matcher(path)).matches()) return newsPage(m.group(1));
        if ((m = Pattern.compile("/static/warning/(\\w+)\\.html").matcher(path)).matches()) return warnPage(m.group(1));
        if ((m = Pattern.compile("/(static|drarira-html)/([\\w-]+\\.html)").matcher(path)).matches())
            return fileOrNull(dataDir.resolve("static").resolve(m.group(2)));
        if ((m = Pattern.compile("/files/([\\w.-]+)").matcher(path)).matches()) return fileOrNull(uploads.resolve(m.group(1)));
        return null;
    }

    private static byte[] fileOrNull(Path f) throws IOException {
        return Files.isRegularFile(f) ? Files.readAllBytes(f) : null;
    }

    /** A solid square whose colour comes from the name (news pictures, the default avatar). */
    private static byte[] placeholder(String name) throws IOException {
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.45f, 0.85f);
        for (int y = 0; y < 96; y++) for (int x = 0; x < 96; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] html(String title, String body) {
        return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h2>"
                + esc(title) + "</h2>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
    }

    private synchronized byte[] newsPage(String id) {
        for (Map<String, String> n : news)
            if (id.equals(n.get("id"))) return html(n.get("title"), "<p>" + esc(n.get("time")) + "</p><p>" + esc(n.get("content")) + "</p>");
        return null;
    }

    private synchronized byte[] warnPage(String wid) {
        Warn w = warns.get(wid);
        if (w == null) return null;
        Child c = children.get(w.chldid);
        return html("寻找走失儿童：" + c.name, "<p>" + esc(c.birth) + " " + ("1".equals(c.sex) ? "男" : "女") + "</p><p>"
                + esc(w.losetime) + " 在 " + esc(w.loseress) + " 走失</p><p>" + esc(w.mend).replace("\n", "<br>") + "</p><p>联系电话："
                + esc(w.fastmobile) + "</p>" + ("1".equals(w.status) ? "" : "<p>预警已结束</p>"));
    }

    private String save(Upload u) throws IOException {
        String base = u.filename.replaceAll(".*[/\\\\]", "").replaceAll("[^\\w.-]", "_");
        String name = (nextFile++) + "_" + (base.isEmpty() ? "file" : base);
        Files.write(uploads.resolve(name), u.data);
        return "/files/" + name;
    }

    // ---------------------------------------------------------------- API

    static Fail fail(String message) {
        return new Fail(FAILED, message, null);
    }

    static Object[] ok(String message, Object payload) {
        return new Object[]{message, payload};
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
        return m;
    }

    private Object[] route(String action, Req r) throws Exception {
        switch (action) {
            case "Public/getCode": return getCode(r);
            case "Userinfo/register": return register(r);
            case "Userinfo/findPwd": return findPwd(r);
            case "Userinfo/login": return login(r);
            case "Userinfo/userMessage": return ok("", userInfo(r, r.user()));
            case "Userinfo/address": return address(r);
            case "Userinfo/userLonLat": return userLonLat(r);
            case "Userinfo/userSet": return userSet(r);
            case "Userinfo/idApprove": return idApprove(r);
            case "Userinfo/alterUserm": return alterUser(r);
            case "Userinfo/revisemobile": return reviseMobile(r);
            case "Userinfo/gettime": return getTime();
            case "Eid/EID0201002": return eidCard(r);
            case "Eid/EID0202003": return eidQr(r);
            case "News/newsList": return newsList(r);
            case "Family/chldList": return childList(r);
            case "Family/chldMessage": return childMessage(r);
            case "Family/childmessage": return childOperation(r);
            case "Family/delChld": return deleteChild(r);
            case "Family/delCustody": return deleteCustody(r);
            case "Family/moveCustody": return moveCustody(r);
            case "Family/isInviteY": return answerInvite(r);
            case "Warning/warningList": return warningList(r);
            case "Warning/singleWarning": return singleWarning(r);
            case "Warning/replyWlist": return clueList(r);
            case "Warning/focusWarning": return follow(r);
            case "Warning/alterwarning": return alterWarning(r);
            case "Warning/closewarning": return closeWarning(r);
            case "Warning/myWarning":
            case "Warning/myRWarningList": return myWarnings(r);
            case "Warning/focusWarningList": return followList(r);
            case "Warning/replyWarning": return reply(r);
            case "Warning/roundGuardian": return roundGuardian(r);
            case "Update/autoupdate": return autoUpdate(r);
            default: throw new Fail("40400", "no such action: " + action, null);
        }
    }

    // ---- account

    private User byMobile(String mobile) {
        for (User u : users.values()) if (u.mobile.equals(mobile)) return u;
        return null;
    }

    private Object[] getCode(Req r) throws Fail {
        String mobile = r.p("mobile"), type = r.p("type");
        if (!PHONE.matcher(mobile).matches()) throw fail("手机号格式不正确");
        boolean known = byMobile(mobile) != null;
        if (type.equals("find")) {
            if (!known) throw fail("该手机号未注册");
        } else if (type.equals("register") || type.equals("change")) {
            if (known) throw fail("该手机号已注册");
        } else throw fail("验证码类型不正确");
        String code = String.format("%06d", random.nextInt(1000000));
        sms.put(mobile + "|" + type, new String[]{code, String.valueOf(System.currentTimeMillis() + SMS_LIFE)});
        lastSms.put(mobile, code);
        // No SMS is actually sent to the phone here. The code is only printed to standard output
        // and stored in lastSms, where tests read it through smsCode(phone).
        System.out.println("[SMS] to " + mobile + " (" + type + "): 验证码 " + code);
        return ok("验证码已发送", "");
    }

    /** Checks the SMS code for the phone and purpose and uses it up. */
    private void useCode(String mobile, String type, String code) throws Fail {
        String[] s = sms.get(mobile + "|" + type);
        if (s == null || Long.parseLong(s[1]) < System.currentTimeMillis() || !s[0].equals(code)) throw fail("验证码错误或已过期");
        sms.remove(mobile + "|" + type);
    }

    private Object[] register(Req r) throws Fail {
        String mobile = r.p("mobile");
        if (!PHONE.matcher(mobile).matches()) throw fail("手机号格式不正确");
        if (byMobile(mobile) != null) throw fail("该手机号已注册");
        if (r.p("pwd").isEmpty()) throw fail("密码不能为空");
        useCode(mobile, "register", r.p("code"));
        User u = new User();
        u.id = String.valueOf(nextUser++);
        u.mobile = mobile;
        u.pwd = r.p("pwd");
        u.type = r.p("type");
        u.nickname = "用户" + mobile.substring(7);
        users.put(u.id, u);
        return ok("注册成功", "");
    }

    private void dropToken(User u) {
        tokens.remove(u.token);
        u.token = "";
    }

    private Object[] findPwd(Req r) throws Fail {
        User u = byMobile(r.p("mobile"));
        if (u == null) throw fail("该手机号未注册");
        if (r.p("pwd1").isEmpty()) throw fail("密码不能为空");
        if (!r.p("pwd1").equals(r.p("pwd2"))) throw fail("两次输入的密码不一致");
        useCode(u.mobile, "find", r.p("code"));
        u.pwd = r.p("pwd1");
        dropToken(u);
        return ok("密码已重置", "");
    }

    private Object[] login(Req r) throws Fail {
        User u = byMobile(r.p("mobile"));
        if (u == null) throw fail("该手机号未注册");
        if (!u.pwd.equalsIgnoreCase(r.p("pwd"))) throw fail("密码错误");
        dropToken(u);
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder t = new StringBuilder();
        for (byte x : b) t.append(String.format("%02x", x));
        u.token = t.toString();
        u.hx = r.p("hx");
        tokens.put(u.token, u.id);
        return ok("登录成功", u.token);
    }

    private Map<String, Object> userInfo(Req r, User u) {
        return map("id", u.id, "uname", u.uname, "nickname", u.nickname, "user_logo", logo(r, u), "id_authed", u.authed,
                "sex", u.sex, "mobile", u.mobile, "ispush", u.push);
    }

    private static String logo(Req r, User u) {
        return r.url(u.logo.isEmpty() ? "/static/img/avatar.png" : u.logo);
    }

    private Object[] address(Req r) {
        String pid = r.p("pid").isEmpty() ? "0" : r.p("pid");
        List<Object> out = new ArrayList<>();
        for (Area a : areas) if (pid.equals(a.pid)) out.add(map("id", a.id, "name", a.name, "pid", a.pid));
        return ok("", out);
    }

    private Area area(String id) {
        for (Area a : areas) if (a.id.equals(id)) return a;
        return null;
    }

    /** The area's full name, province first ("广东省广州市天河区"). */
    private String placeName(String id) {
        StringBuilder s = new StringBuilder();
        for (Area a = area(id); a != null; a = a.pid.equals(a.id) ? null : area(a.pid)) s.insert(0, a.name);
        return s.toString();
    }

    private boolean within(String id, String ancestor) {
        for (Area a = area(id); a != null; a = a.pid.equals(a.id) ? null : area(a.pid)) if (a.id.equals(ancestor)) return true;
        return false;
    }

    private Object[] userLonLat(Req r) throws Fail {
        User u = r.user();
        if (!r.has("lat") && !r.has("lon")) {
            dropToken(u);
            return ok("已退出登录", "");
        }
        double lat = r.coord("lat"), lon = r.coord("lon");
        if (lat != 0 || lon != 0) {
            u.lat = lat;
            u.lon = lon;
            u.located = true;
        }
        return ok("", "");
    }

    private Object[] userSet(Req r) throws Fail {
        User u = r.user();
        if (!r.p("ispush").matches("[01]")) throw fail("参数错误");
        u.push = r.p("ispush");
        return ok("设置成功", "");
    }

    /** GB 11643: 17 digits, a check character and a real birth date in characters 7-14. */
    static boolean idNumberOk(String id) {
        if (!id.matches("\\d{17}[0-9Xx]")) return false;
        int[] w = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) sum += (id.charAt(i) - '0') * w[i];
        if ("10X98765432".charAt(sum % 11) != Character.toUpperCase(id.charAt(17))) return false;
        try {
            LocalDate birth = LocalDate.parse(id.substring(6, 14), DateTimeFormatter.ofPattern("uuuuMMdd").withResolverStyle(ResolverStyle.STRICT));
            return birth.getYear() >= 1900 && !birth.isAfter(LocalDate.now());
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static void authed(User u, String name, String id) {
        u.uname = name;
        u.idcard = id.toUpperCase();
        u.authed = "1";
    }

    private Object[] idApprove(Req r) throws Fail {
        User u = r.user();
        if (r.p("name").isEmpty()) throw fail("请输入真实姓名");
        if (!idNumberOk(r.p("idcard"))) throw fail("身份证号码不正确");
        authed(u, r.p("name"), r.p("idcard"));
        return ok("实名认证成功", "");
    }

    private Object[] alterUser(Req r) throws Exception {
        User u = r.user();
        Upload pic = r.files.get("pic");
        if (pic == null && !r.has("nickname") && !r.has("sex")) throw fail("没有要修改的内容");
        if (pic != null && pic.data.length == 0) throw fail("头像文件为空");
        if (r.has("nickname") && r.p("nickname").isEmpty()) throw fail("昵称不能为空");
        if (r.has("sex") && !r.p("sex").matches("[12]")) throw fail("性别不正确");
        if (pic != null) u.logo = save(pic);
        if (r.has("nickname")) u.nickname = r.p("nickname");
        if (r.has("sex")) u.sex = r.p("sex");
        return ok("修改成功", "");
    }

    private Object[] reviseMobile(Req r) throws Fail {
        User u = r.user();
        String mobile = r.p("mobile");
        if (!PHONE.matcher(mobile).matches()) throw fail("手机号格式不正确");
        if (byMobile(mobile) != null) throw fail("该手机号已注册");
        useCode(mobile, "change", r.p("code"));
        u.mobile = mobile;
        return ok("手机号已更换", "");
    }

    // ---- real name by eID

    private Object[] getTime() {
        long now = System.currentTimeMillis();
        nonces.values().removeIf(t -> t < now);
        String nonce = (now / 1000) + String.format("%06d", random.nextInt(1000000));
        nonces.put(nonce, now + NONCE_LIFE);
        return ok("", nonce);
    }

    private static Fail eidFail(String message, String detail) {
        return new Fail(FAILED, message, detail);
    }

    private Object[] eidCard(Req r) throws Fail {
        User u = r.user();
        String data64 = r.p("data_to_sign"), sign64 = r.p("eid_sign"), sn = r.p("eid_sn").toLowerCase();
        if (data64.isEmpty() || sign64.isEmpty() || sn.isEmpty()) throw eidFail("eID数据不完整", "E01");
        byte[] data, sig;
        try {
            data = Base64.getMimeDecoder().decode(data64);
            sig = Base64.getMimeDecoder().decode(sign64);
        } catch (IllegalArgumentException e) {
            throw eidFail("eID数据格式不正确", "E01");
        }
        String text = new String(data, StandardCharsets.UTF_8);
        String nonce = text.indexOf(':') < 0 ? "" : text.substring(0, text.indexOf(':'));
        Long life = nonces.get(nonce);
        if (life == null || life < System.currentTimeMillis()) throw eidFail("签名数据已失效，请重试", "E02");
        X509Certificate cert = cards.get(sn.replaceFirst("^0+(?=.)", ""));
        if (cert == null) throw eidFail("未知的eID证书", "E03");
        String alg = r.p("eid_sign_algorithm").toUpperCase().replaceAll("[^A-Z0-9]", "");
        String jca = alg.contains("SHA256") ? "SHA256withRSA" : alg.contains("SHA1") ? "SHA1withRSA" : null;
        if (jca == null) throw eidFail("不支持的签名算法", "E04");
        boolean valid;
        try {
            Signature s = Signature.getInstance(jca);
            s.initVerify(cert.getPublicKey());
            s.update(data);
            valid = s.verify(sig);
        } catch (Exception e) {
            valid = false;
        }
        if (!valid) throw eidFail("eID签名验证失败", "E05");
        nonces.remove(nonce);
        u.authed = "1";
        return ok("实名认证成功", "");
    }

    private Object[] eidQr(Req r) throws Fail {
        User u = r.user();
        String[] f = r.p("biz_data").split(":", 3);
        if (f.length != 3 || !f[0].equals("EID") || f[2].trim().isEmpty()) throw eidFail("无法识别的eID二维码", "Q01");
        if (!idNumberOk(f[1])) throw eidFail("eID二维码中的身份号码不正确", "Q02");
        authed(u, f[2].trim(), f[1]);
        return ok("实名认证成功", "");
    }

    // ---- news

    private Object[] newsList(Req r) throws Fail {
        int p = Math.max(1, r.num("p", 1)), ps = Math.min(5, Math.max(1, r.num("ps", 5)));
        int from = (p - 1) * ps;
        if (from >= news.size()) throw new Fail(NO_MORE, "没有更多新闻了", new ArrayList<>());
        List<Object> out = new ArrayList<>();
        for (Map<String, String> n : news.subList(from, Math.min(news.size(), from + ps)))
            out.add(map("id", n.get("id"), "title", n.get("title"), "time", n.get("time"), "pic", r.url(n.get("pic")),
                    "type", n.get("type"), "link", r.url(n.get("link")), "content", n.get("content")));
        return ok("", out);
    }

    // ---- children archives and guardians

    private Guard guard(String chldid, String uid) {
        for (Guard g : guards) if (g.chldid.equals(chldid) && g.uid.equals(uid)) return g;
        return null;
    }

    private Child child(String id) throws Fail {
        Child c = children.get(id);
        if (c == null) throw fail("该儿童档案不存在");
        return c;
    }

    /** The user's accepted guardianship of the child. */
    private Guard accepted(Child c, User u) throws Fail {
        Guard g = guard(c.id, u.id);
        if (g == null || !"1".equals(g.agree)) throw fail("您不是该儿童的监护人");
        return g;
    }

    private Guard primary(Child c, User u) throws Fail {
        Guard g = accepted(c, u);
        if (!g.primary) throw fail("只有主监护人可以操作");
        return g;
    }

    private boolean open(Child c) {
        for (Warn w : warns.values()) if (w.chldid.equals(c.id) && "1".equals(w.status)) return true;
        return false;
    }

    private Object[] childList(Req r) throws Fail {
        User u = r.user();
        List<Object> out = new ArrayList<>();
        List<Child> all = new ArrayList<>(children.values());
        for (int i = all.size() - 1; i >= 0; i--) {
            Child c = all.get(i);
            Guard g = guard(c.id, u.id);
            if (g == null) continue;
            Map<String, Object> m = childJson(r, c);
            m.put("isw", open(c) ? "1" : "0");
            m.put("agree", g.agree);
            m.put("ctype", g.primary ? "1" : "2");
            out.add(m);
        }
        return ok("", out);
    }

    private Map<String, Object> childJson(Req r, Child c) {
        return map("chldid", c.id, "name", c.name, "sex", c.sex, "birth", c.birth, "place", placeName(c.place),
                "placeid", c.place, "tla", c.tla, "pic", r.urls(c.pics));
    }

    private Object[] childMessage(Req r) throws Fail {
        User u = r.user();
        Child c = child(r.p("chldid"));
        Guard mine = guard(c.id, u.id);
        if (mine == null) throw fail("您不是该儿童的监护人");
        Map<String, Object> m = childJson(r, c);
        m.put("isw", open(c) ? "1" : "0");
        m.put("ctype", mine.primary ? "1" : "2");
        List<Object> custody = new ArrayList<>();
        for (Guard g : guards) {
            if (!g.chldid.equals(c.id)) continue;
            User gu = users.get(g.uid);
            custody.add(map("id", gu.id, "chldid", c.id, "uname", gu.uname, "nickname", gu.nickname, "mobile", gu.mobile,
                    "user_logo", logo(r, gu), "agree", g.agree, "ctype", g.primary ? "1" : "2"));
        }
        m.put("custody", custody);
        return ok("", m);
    }

    private static String day(String s) throws Fail {
        try {
            LocalDate d = LocalDate.parse(s, DAY);
            if (d.isAfter(LocalDate.now())) throw fail("出生日期不正确");
            return s;
        } catch (RuntimeException e) {
            throw fail("出生日期不正确");
        }
    }

    /** The alert fields of a published alert, for an archived or a new child (wid, child and publisher are set by the caller). */
    private Warn warnFields(Req r, User u) throws Fail {
        Warn w = new Warn();
        try {
            String t = r.p("losetime");
            w.losetime = LocalDateTime.parse(t.length() > 16 ? t.substring(0, 16) : t, MINUTE).format(MINUTE);
        } catch (RuntimeException e) {
            throw fail("走失时间不正确");
        }
        w.loseress = r.p("loseress");
        if (w.loseress.isEmpty()) throw fail("请填写走失地点");
        w.lat = r.coord("loselat");
        w.lon = r.coord("loselon");
        w.mend = r.p("mend");
        w.fastname = r.p("fastname").isEmpty() ? (u.uname.isEmpty() ? u.nickname : u.uname) : r.p("fastname");
        w.fastmobile = r.p("fastmobile").isEmpty() ? u.mobile : r.p("fastmobile");
        w.uid = u.id;
        w.time = LocalDateTime.now().format(MINUTE);
        return w;
    }

    private void publish(Warn w, Child c) {
        w.wid = String.valueOf(nextWarn++);
        w.chldid = c.id;
        warns.put(w.wid, w);
    }

    private Object[] childOperation(Req r) throws Exception {
        User u = r.user();
        boolean warning = "1".equals(r.p("warning"));
        if (r.p("cid").isEmpty()) return newChild(r, u, warning);
        Child c = child(r.p("cid"));
        if (warning) {
            accepted(c, u);
            if (open(c)) throw fail("该儿童已有预警在发布中");
            publish(warnFields(r, u), c);
            return ok("预警已发布", "");
        }
        if (r.has("tla") && !r.has("name") && !r.has("dimg")) return invite(r, u, c);
        if (r.has("name") || r.has("dimg") || !r.files.isEmpty()) return editChild(r, u, c);
        throw fail("参数错误");
    }

    private Object[] newChild(Req r, User u, boolean warning) throws Exception {
        if (r.p("name").isEmpty()) throw fail("请填写姓名");
        if (!r.p("sex").matches("[12]")) throw fail("请选择性别");
        String birth = day(r.p("birth"));
        if (area(r.p("place")) == null) throw fail("请选择籍贯");
        List<Upload> pics = r.pics();
        if (pics.isEmpty() || pics.size() > 4) throw fail("请上传1至4张照片");
        Warn w = warning ? warnFields(r, u) : null;
        Child c = new Child();
        c.id = String.valueOf(nextChild++);
        c.name = r.p("name");
        c.sex = r.p("sex");
        c.birth = birth;
        c.place = r.p("place");
        c.tla = r.p("tla");
        for (Upload p : pics) c.pics.add(save(p));
        children.put(c.id, c);
        Guard g = new Guard();
        g.chldid = c.id;
        g.uid = u.id;
        g.agree = "1";
        g.invitedBy = "";
        g.primary = true;
        guards.add(g);
        if (w == null) return ok("档案已创建", "");
        publish(w, c);
        return ok("预警已发布", "");
    }

    private Object[] invite(Req r, User u, Child c) throws Fail {
        primary(c, u);
        User who = byMobile(r.p("tla"));
        if (who == null) throw fail("该手机号未注册");
        if (who == u) throw fail("不能邀请自己");
        if (guard(c.id, who.id) != null) throw fail("该用户已是监护人或已被邀请");
        Guard g = new Guard();
        g.chldid = c.id;
        g.uid = who.id;
        g.agree = "0";
        g.invitedBy = u.id;
        guards.add(g);
        // No push notification reaches the invited user here; the invitation is only printed. The
        // invited user sees it as a pending guardianship, with agree "0", in their child list
        // until they answer it through answerInvite.
        System.out.println("[PUSH] to " + who.mobile + ": " + u.nickname + " 邀请您成为 " + c.name + " 的监护人");
        return ok("邀请已发送", "");
    }

    private Object[] editChild(Req r, User u, Child c) throws Exception {
        accepted(c, u);
        if (r.has("name") && r.p("name").isEmpty()) throw fail("姓名不能为空");
        List<String> kept = new ArrayList<>(c.pics);
        for (String d : r.p("dimg").split(",")) {
            String file = d.trim().replaceAll(".*/", "");
            if (!file.isEmpty()) kept.removeIf(p -> p.endsWith("/" + file));
        }
        List<Upload> pics = r.pics();
        if (kept.isEmpty() && pics.isEmpty()) throw fail("请至少保留一张照片");
        for (Upload p : pics) kept.add(save(p));
        c.pics = kept;
        if (r.has("name")) c.name = r.p("name");
        return ok("修改成功", "");
    }

    private void removeWarn(Warn w) {
        warns.remove(w.wid);
        follows.removeIf(f -> f[1].equals(w.wid));
        clues.removeIf(k -> k.wid.equals(w.wid));
    }

    private Object[] deleteChild(Req r) throws Fail {
        User u = r.user();
        Child c = child(r.p("chldid"));
        Guard g = guard(c.id, u.id);
        if (g == null) throw fail("您不是该儿童的监护人");
        if (!g.primary) {
            guards.remove(g);
            return ok("删除成功", "");
        }
        for (Warn w : new ArrayList<>(warns.values())) if (w.chldid.equals(c.id)) removeWarn(w);
        guards.removeIf(x -> x.chldid.equals(c.id));
        children.remove(c.id);
        return ok("删除成功", "");
    }

    private Guard other(Req r, Child c) throws Fail {
        Guard g = guard(c.id, r.p("uid"));
        if (g == null) throw fail("该用户不是监护人");
        if (g.primary) throw fail("不能对主监护人本人操作");
        return g;
    }

    private Object[] deleteCustody(Req r) throws Fail {
        User u = r.user();
        Child c = child(r.p("chldid"));
        primary(c, u);
        guards.remove(other(r, c));
        return ok("已删除该监护人", "");
    }

    private Object[] moveCustody(Req r) throws Fail {
        User u = r.user();
        Child c = child(r.p("chldid"));
        Guard mine = primary(c, u), to = other(r, c);
        if (!"1".equals(to.agree)) throw fail("该用户尚未接受邀请");
        mine.primary = false;
        to.primary = true;
        return ok("主监护人已转让", "");
    }

    private Object[] answerInvite(Req r) throws Fail {
        User u = r.user();
        Child c = child(r.p("chldid"));
        Guard g = guard(c.id, u.id);
        if (g == null || !"0".equals(g.agree)) throw fail("没有待处理的邀请");
        if (r.p("type").equals("1")) {
            g.agree = "1";
            return ok("已接受邀请", "");
        }
        if (r.p("type").equals("2")) {
            guards.remove(g);
            return ok("已拒绝邀请", "");
        }
        throw fail("参数错误");
    }

    // ---- alerts

    static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    private static String num(double d) {
        return d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf((long) d) : String.valueOf(d);
    }

    private static String age(String birth) {
        try {
            return String.valueOf(Period.between(LocalDate.parse(birth, DAY), LocalDate.now()).getYears());
        } catch (RuntimeException e) {
            return "0";
        }
    }

    /** A list element (Alert, FollowAlert); m is the distance in metres from (lat, lon), "0" without a position. */
    private Map<String, Object> alertJson(Req r, Warn w, Double lat, Double lon) {
        Child c = children.get(w.chldid);
        String m = lat == null ? "0" : String.valueOf(Math.round(metres(lat, lon, w.lat, w.lon)));
        return map("wid", w.wid, "chldid", c.id, "name", c.name, "sex", c.sex, "birth", age(c.birth), "pic", r.urls(c.pics),
                "losetime", w.losetime, "loseress", w.loseress, "mend", w.mend, "m", m, "loselat", num(w.lat),
                "loselon", num(w.lon), "place", placeName(c.place), "status", w.status, "fastname", w.fastname,
                "fastmobile", w.fastmobile, "time", w.time);
    }

    private static final Comparator<Warn> NEWEST = Comparator.comparing((Warn w) -> w.losetime)
            .thenComparing(w -> Integer.valueOf(w.wid)).reversed();

    private Object[] warningList(Req r) throws Fail {
        double lat = r.coord("lat"), lon = r.coord("lon");
        Double la = lat == 0 && lon == 0 ? null : lat, lo = la == null ? null : lon;
        List<Warn> list = new ArrayList<>();
        for (Warn w : warns.values()) if ("1".equals(w.status)) list.add(w);
        String place = r.p("place");
        Area a = area(place);
        if (!place.isEmpty() && !place.equals("0")) {
            String key = a == null ? null : a.name.substring(0, Math.min(2, a.name.length()));
            list.removeIf(w -> a == null || !(within(children.get(w.chldid).place, a.id) || w.loseress.contains(key)));
        }
        list.sort(NEWEST);
        boolean paged = r.has("p"), ring = r.has("dies") || r.has("diex");
        if (ring) {
            if (la == null) throw new Fail(NO_MORE, "无法获取您的位置", new ArrayList<>());
            double from = r.dbl("dies", 0, "距离不正确"), to = r.dbl("diex", Double.MAX_VALUE, "距离不正确");
            list.removeIf(w -> metres(la, lo, w.lat, w.lon) < from || metres(la, lo, w.lat, w.lon) >= to);
            list.sort(Comparator.comparingDouble(w -> metres(la, lo, w.lat, w.lon)));
        }
        if (paged) {
            int p = Math.max(1, r.num("p", 1)), ps = Math.max(1, r.num("ps", 10));
            int from = Math.min(list.size(), (p - 1) * ps);
            list = list.subList(from, Math.min(list.size(), from + ps));
        }
        List<Object> out = new ArrayList<>();
        for (Warn w : list) out.add(alertJson(r, w, la, lo));
        if (out.isEmpty() && (paged || ring)) throw new Fail(NO_MORE, "没有更多数据了", out);
        return ok("", out);
    }

    private Warn warn(Req r) throws Fail {
        Warn w = warns.get(r.p("wid"));
        if (w == null) throw fail("该预警不存在");
        return w;
    }

    /** Whether the user may see contacts and change the alert: its publisher or an accepted guardian. */
    private boolean mayEdit(Warn w, User u) {
        if (u == null) return false;
        Guard g = guard(w.chldid, u.id);
        return w.uid.equals(u.id) || (g != null && "1".equals(g.agree));
    }

    private boolean follows(String uid, String wid) {
        for (String[] f : follows) if (f[0].equals(uid) && f[1].equals(wid)) return true;
        return false;
    }

    private Object[] singleWarning(Req r) throws Fail {
        Warn w = warn(r);
        User viewer = r.viewer();
        Child c = children.get(w.chldid);
        int focus = 0, reply = 0;
        for (String[] f : follows) if (f[1].equals(w.wid)) focus++;
        for (Clue k : clues) if (k.wid.equals(w.wid)) reply++;
        List<String> names = new ArrayList<>();
        for (Guard g : guards) {
            User gu = users.get(g.uid);
            if (g.chldid.equals(c.id) && "1".equals(g.agree)) names.add(gu.uname.isEmpty() ? gu.nickname : gu.uname);
        }
        User publisher = users.get(w.uid);
        return ok("", map("wid", w.wid, "chldid", c.id, "name", c.name, "sex", c.sex, "birth", c.birth, "tall", "",
                "shape", "", "liveplace", placeName(c.place), "pic", r.urls(c.pics), "losetime", w.losetime,
                "loseress", w.loseress, "mend", w.mend, "focus", String.valueOf(focus),
                "isfocus", viewer != null && follows(viewer.id, w.wid) ? "1" : "0", "reply", String.valueOf(reply),
                "place", placeName(c.place), "custody", String.join(",", names), "ctype", mayEdit(w, viewer) ? "1" : "0",
                "link", r.url("/static/warning/" + w.wid + ".html"), "mobile", publisher == null ? "" : publisher.mobile,
                "fastmobile", w.fastmobile, "fastname", w.fastname, "loselat", num(w.lat), "loselon", num(w.lon),
                "status", w.status));
    }

    private Object[] clueList(Req r) throws Fail {
        Warn w = warn(r);
        boolean contacts = mayEdit(w, r.viewer());
        int p = Math.max(1, r.num("p", 1)), ps = Math.max(1, r.num("ps", 5));
        List<Clue> list = new ArrayList<>();
        for (int i = clues.size() - 1; i >= 0; i--) if (clues.get(i).wid.equals(w.wid)) list.add(clues.get(i));
        int from = Math.min(list.size(), (p - 1) * ps);
        List<Object> out = new ArrayList<>();
        for (Clue k : list.subList(from, Math.min(list.size(), from + ps))) {
            User ku = users.get(k.uid);
            out.add(map("id", k.id, "wid", k.wid, "user_logo", logo(r, ku), "nickname", ku.nickname, "time", k.time,
                    "reply", k.reply, "pic", r.urls(k.pics), "mobile", contacts ? ku.mobile : ""));
        }
        if (out.isEmpty()) throw new Fail(NO_MORE, "没有更多线索了", out);
        return ok("", out);
    }

    private Object[] follow(Req r) throws Fail {
        User u = r.user();
        Warn w = warn(r);
        if (follows.removeIf(f -> f[0].equals(u.id) && f[1].equals(w.wid))) return ok("已取消关注", "0");
        follows.add(new String[]{u.id, w.wid});
        return ok("关注成功", "1");
    }

    private Warn editable(Req r, User u) throws Fail {
        Warn w = warn(r);
        if (!mayEdit(w, u)) throw fail("您不是该预警的发布人或监护人");
        if (!"1".equals(w.status)) throw fail("该预警已关闭");
        return w;
    }

    private Object[] alterWarning(Req r) throws Fail {
        User u = r.user();
        try {
            Warn w = editable(r, u);
            if (r.p("mend").isEmpty()) throw fail("请填写补充描述");
            w.mend = w.mend.isEmpty() ? r.p("mend") : w.mend + "\n" + r.p("mend");
            return ok("补充成功", "");
        } catch (Fail f) {
            throw new Fail(f.code, f.getMessage(), f.getMessage());
        }
    }

    private Object[] closeWarning(Req r) throws Fail {
        User u = r.user();
        Warn w = editable(r, u);
        w.outlat = r.coord("outlat");
        w.outlon = r.coord("outlon");
        w.outress = r.p("outress");
        w.closeType = r.p("type");
        w.closeTime = LocalDateTime.now().format(MINUTE);
        w.status = "0";
        return ok("预警已关闭", "");
    }

    /** My published alerts that are still open: a closed one leaves "my alerts", as the app drops its row. */
    private Object[] myWarnings(Req r) throws Fail {
        User u = r.user();
        List<Warn> all = new ArrayList<>(warns.values());
        List<Object> out = new ArrayList<>();
        for (int i = all.size() - 1; i >= 0; i--) if (all.get(i).uid.equals(u.id) && "1".equals(all.get(i).status)) out.add(alertJson(r, all.get(i), null, null));
        return ok("", out);
    }

    private Object[] followList(Req r) throws Fail {
        User u = r.user();
        List<Object> out = new ArrayList<>();
        for (int i = follows.size() - 1; i >= 0; i--)
            if (follows.get(i)[0].equals(u.id)) out.add(alertJson(r, warns.get(follows.get(i)[1]), null, null));
        return ok("", out);
    }

    private Object[] reply(Req r) throws Exception {
        User u = r.user();
        Warn w = warn(r);
        if (!"1".equals(w.status)) throw fail("该预警已关闭");
        if (r.p("reply").isEmpty()) throw fail("请填写线索内容");
        List<Upload> pics = r.pics();
        if (pics.size() > 6) throw fail("最多上传6张照片");
        Clue k = new Clue();
        k.id = String.valueOf(nextClue++);
        k.wid = w.wid;
        k.uid = u.id;
        k.reply = r.p("reply");
        k.time = LocalDateTime.now().format(MINUTE);
        k.pics = new ArrayList<>();
        for (Upload p : pics) k.pics.add(save(p));
        clues.add(k);
        return ok("线索已提交", "");
    }

    private Object[] roundGuardian(Req r) throws Fail {
        double lat = r.coord("lat"), lon = r.coord("lon"), m = r.dbl("m", 1000000, "距离不正确");
        List<Object> out = new ArrayList<>();
        for (User u : users.values()) {
            double d = metres(lat, lon, u.lat, u.lon);
            if (u.located && d <= m) out.add(map("lat", num(u.lat), "lon", num(u.lon), "m", String.valueOf(Math.round(d))));
        }
        return ok("", out);
    }

    // ---- app version

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(part(x, i), part(y, i));
            if (c != 0) return c;
        }
        return 0;
    }

    private static int part(String[] v, int i) {
        try {
            return i < v.length ? Integer.parseInt(v[i].replaceAll("\\D", "")) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private Object[] autoUpdate(Req r) throws Fail {
        String latest = update.get("ver").getAsString();
        if (compareVersions(latest, r.p("ver")) <= 0) throw new Fail(NO_MORE, "已是最新版本", null);
        return ok("发现新版本 " + latest, map("ver", latest, "link", r.url(update.get("link").getAsString()),
                "content", update.get("content").getAsString()));
    }
}

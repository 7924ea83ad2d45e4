package stubserver;

/*
 * Stand-in for the app's backend servers: the monitor API (www.monitor-host.example, also answered as
 * www.login-host.example), the media host (www.media-host.example), the history-video server
 * (download.video-server.example/sdupload4.php) and the notice server (version check, push
 * registration). It answers from the data file data.json, keeps every change in memory while it runs
 * and listens on 127.0.0.1: https 443 and http 80 (same routes for every name), http 18082 (notice).
 * Files are read from the folder named by the system property "stub.dir" (default "stubs/server").
 *
 * Certificates (made in stubs/server with the JDK's keytool, password "changeit"):
 *   keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 7300 -dname CN=www.monitor-host.example \
 *     -ext SAN=dns:www.monitor-host.example,dns:www.media-host.example,dns:www.login-host.example,dns:download.video-server.example \
 *     -storetype PKCS12 -keystore server.p12 -storepass changeit
 *   keytool -exportcert -rfc -alias stub -keystore server.p12 -storepass changeit \
 *     | keytool -importcert -noprompt -alias stub -storetype PKCS12 -keystore trust.p12 -storepass changeit
 */

import cn.hutool.captcha.CaptchaUtil;
import cn.hutool.captcha.LineCaptcha;
import cn.hutool.captcha.generator.RandomGenerator;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.RandomUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.digest.DigestUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import com.sun.net.httpserver.*;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {
    private static final DateTimeFormatter F = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter T = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    // 视频（事件视频、历史视频）准备完成所需时间，进度按四步升到100
    private static final long PREPARE_MS = 4000;
    private static final String MEDIA = "http://www.media-host.example";
    private static StubServer running;

    private final File dir = new File(System.getProperty("stub.dir", "stubs/server"));
    private final JSONObject data;
    private final PrivateKey key;
    private final List<HttpServer> servers = new ArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, JSONObject> tokens = new HashMap<>();
    private final Map<String, Code> captchas = new HashMap<>();
    private final Map<String, Code> phoneCodes = new HashMap<>();
    private final Map<String, Long> clips = new HashMap<>();
    private final List<JSONObject> noticeDevices = new ArrayList<>();
    private String lastCaptcha;

    // 验证码及其失效时刻
    private static class Code {
        final String code;
        final long until;

        Code(String code, long ttl) {
            this.code = code;
            until = System.currentTimeMillis() + ttl;
        }
    }

    private static class Resp {
        final int status;
        final String type;
        final byte[] body;

        Resp(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    /** Starts the server, or returns the one already running in this JVM. */
    public static synchronized StubServer start() throws Exception {
        if (running == null) {
            StubServer server = new StubServer();
            server.listen();
            running = server;
        }
        return running;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("[stub] listening on 127.0.0.1: https 443, http 80, http 18082");
        Thread.currentThread().join();
    }

    private StubServer() throws Exception {
        System.setProperty("java.awt.headless", "true");
        data = JSONUtil.parseObj(FileUtil.readUtf8String(new File(dir, "data.json")));
        resolveTimes(data, LocalDateTime.now());
        key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
                Base64.getMimeDecoder().decode(FileUtil.readUtf8String(new File(dir, "rsa-private-key.txt")).trim())));
        for (JSONObject u : list("users")) {
            files.put(u.getStr("avatarPath"), picture(u.getInt("id"), u.getStr("username")));
        }
        for (JSONObject im : list("images")) {
            LocalDateTime t = time(find("events", im.get("eventId")).getStr("alarmTime")).plusSeconds(im.getInt("id") % 10);
            im.set("url", "/files/images/" + im.get("id") + ".jpg").set("resolution", "640x360").set("timestamp", t.format(F));
            files.put(im.getStr("url"), picture(im.getStr("name").hashCode(), "EVENT " + im.get("eventId") + " #" + im.get("id")));
        }
        for (JSONObject ph : list("bridgePhotos")) {
            ph.set("url", "/files/bridges/" + ph.get("id") + ".jpg").set("resolution", "640x360")
                    .set("timestamp", find("bridges", ph.get("bridgeId")).getStr("createTime"));
            files.put(ph.getStr("url"), picture(ph.getInt("id"), find("bridges", ph.get("bridgeId")).getStr("code")));
        }
        for (JSONObject v : list("videos")) {
            if ("ready".equals(v.getStr("state"))) {
                v.set("started", 0L);
            }
            v.set("failed", "failed".equals(v.getStr("state")));
            files.put("/files/videos/" + v.get("id") + ".mp4", mp4("video" + v.get("id")));
            files.put("/files/posters/" + v.get("id") + ".jpg", picture(v.getInt("id"), "VIDEO " + v.get("id")));
        }
    }

    private void listen() throws IOException {
        try {
            char[] pw = "changeit".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(new File(dir, "server.p12"))) {
                ks.load(in, pw);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            serve(https);
            serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0));
            serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 18082), 0));
        } catch (Exception e) {
            stop();
            throw new IOException("stub server did not start", e);
        }
    }

    private void serve(HttpServer server) {
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
        servers.add(server);
    }

    /** Stops listening; a later start() begins afresh from the data file. */
    public void stop() {
        synchronized (this) {
            for (HttpServer s : servers) {
                s.stop(0);
            }
            servers.clear();
            pool.shutdownNow();
        }
        synchronized (StubServer.class) {
            if (running == this) {
                running = null;
            }
        }
    }

    /** The live data (users, bridges, devices, events, images, videos, versions...); lock the server to change it. */
    public JSONObject data() {
        return data;
    }

    /** The code kept for the phone by /api/auth/mobile/getcode, or null. */
    public synchronized String lastPhoneCode(String phone) {
        Code c = phoneCodes.get(phone);
        return c == null ? null : c.code;
    }

    /** The code drawn in the last captcha image. */
    public synchronized String lastCaptcha() {
        return lastCaptcha;
    }

    /** Makes every captcha issued so far unknown, as after its two minutes. */
    public synchronized void expireCaptchas() {
        captchas.clear();
    }

    /** Push registrations received by POST /notice/device. */
    public synchronized List<JSONObject> noticeDevices() {
        return new ArrayList<>(noticeDevices);
    }

    private void handle(HttpExchange ex) {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            Resp r;
            synchronized (this) {
                r = route(ex, ex.getRequestURI().getPath(), query(ex.getRequestURI().getRawQuery()), body);
            }
            send(ex, r);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, json(500, j("message", String.valueOf(e))));
            } catch (Exception ignored) {
                // the answer was already under way
            }
        } finally {
            ex.close();
        }
    }

    private Resp route(HttpExchange ex, String path, Map<String, String> q, byte[] body) throws Exception {
        String base = (ex instanceof HttpsExchange ? "https://" : "http://") + ex.getRequestHeaders().getFirst("Host");
        String text = new String(body, UTF_8);
        JSONObject in = JSONUtil.isTypeJSONObject(text) ? JSONUtil.parseObj(text) : new JSONObject();
        JSONObject user = tokens.get(ex.getRequestHeaders().getFirst("Authorization"));
        if (path.startsWith("/api/") && !path.matches("/api/auth/(code|login|mobile/.*)") && user == null) {
            return json(401, j("status", 401, "message", "未登录或登录已过期"));
        }
        String now = LocalDateTime.now().format(F);
        JSONObject o;
        switch (path) {
            case "/api/auth/code": {
                LineCaptcha captcha = CaptchaUtil.createLineCaptcha(111, 36, 4, 20);
                captcha.setGenerator(new RandomGenerator("abcdefhkmnprstuvwxy345678", 4));
                captcha.createCode();
                String uuid = IdUtil.fastSimpleUUID();
                captchas.values().removeIf(c -> c.until < System.currentTimeMillis());
                captchas.put(uuid, new Code(captcha.getCode(), 120_000));
                lastCaptcha = captcha.getCode();
                return json(200, j("img", captcha.getImageBase64Data(), "uuid", uuid));
            }
            case "/api/auth/login": {
                Code c = captchas.remove(in.getStr("uuid", ""));
                if (c == null || c.until < System.currentTimeMillis()) {
                    return json(400, j("message", "验证码不存在或已过期"));
                }
                if (!c.code.equalsIgnoreCase(in.getStr("code", ""))) {
                    return json(400, j("message", "验证码错误"));
                }
                JSONObject u = findBy("users", "username", in.getStr("username"));
                if (u == null || !u.getBool("enabled") || !u.getStr("password").equals(decrypt(in.getStr("password")))) {
                    return json(400, j("code", "-1", "message", "用户名或密码错误"));
                }
                return json(200, j("token", issue(u), "user", j("user", userJson(u))));
            }
            case "/api/auth/mobile/getcode": {
                String phone = q.get("phone");
                if (findBy("users", "phone", phone) == null) {
                    return json(400, j("message", "手机号未注册"));
                }
                phoneCodes.put(phone, new Code(RandomUtil.randomNumbers(6), 300_000));
                System.out.println("[stub] login code for " + phone + ": " + phoneCodes.get(phone).code);
                return json(200, j("message", "验证码已发送"));
            }
            case "/api/auth/mobile/login": {
                String phone = in.getStr("phone", "");
                Code c = phoneCodes.get(phone);
                if (c == null || c.until < System.currentTimeMillis()) {
                    return json(400, j("message", "验证码不存在或已过期"));
                }
                if (!c.code.equals(in.getStr("code"))) {
                    return json(400, j("message", "验证码错误"));
                }
                phoneCodes.remove(phone);
                return json(200, j("token", issue(findBy("users", "phone", phone))));
            }
            case "/api/auth/info":
                return json(200, j("user", userJson(user)));
            case "/api/device/state/count":
                return ok(j("total", countDevices(66, 70, 76)));
            case "/api/camera/count":
                return ok(j("total", countDevices(73, 81)));
            case "/api/device/state/homepage/count":
                return ok(j("bridgeCount", list("bridges").size(), "deviceCount", list("devices").size()));
            case "/api/event/page":
                return eventPage(in);
            case "/api/event/update": {
                JSONObject e = find("events", in.get("id"));
                if (e == null) {
                    return missing("事件不存在");
                }
                for (String k : new String[]{"status", "vehicleInfo", "description"}) {
                    if (in.containsKey(k)) {
                        e.set(k, in.get(k));
                    }
                }
                if (e.getInt("status") == 10 || e.getInt("status") == 99) {
                    e.set("handledBy", user.getStr("nickName")).set("handledTime", now);
                }
                return ok(eventJson(e));
            }
            case "/api/event/getEvent":
                o = find("events", q.get("eventId"));
                return o == null ? missing("事件不存在") : ok(eventJson(o));
            case "/api/event/images":
                return ok(filter("images", "eventId", q.get("eventId")));
            case "/api/event/image/upload":
                return upload(ex.getRequestHeaders().getFirst("Content-Type"), body, now);
            case "/api/event/image/delete":
                o = find("images", q.get("imgId"));
                if (o == null) {
                    return missing("图片不存在");
                }
                data.getJSONArray("images").remove(o);
                files.remove(o.getStr("url"));
                return json(200, j("message", "删除成功"));
            case "/api/video/history": {
                List<JSONObject> l = new ArrayList<>();
                for (JSONObject v : filter("videos", "eventId", q.get("eventId"))) {
                    l.add(videoJson(find("videos", v.get("id"))));
                }
                return ok(l);
            }
            case "/api/video/refresh":
            case "/api/video/recover":
                o = find("videos", q.get("id"));
                if (o == null) {
                    return missing("视频不存在");
                }
                o.set("started", System.currentTimeMillis()).set("failed", false);
                return ok(videoJson(o));
            case "/api/bridge/one":
                o = find("bridges", q.get("id"));
                return o == null ? missing("桥涵不存在") : ok(copy(o));
            case "/api/camera/camera": {
                List<JSONObject> l = new ArrayList<>();
                for (JSONObject d : filter("devices", "bridgeId", q.get("bridgeId"))) {
                    if (d.getInt("modelId") == 73 || d.getInt("modelId") == 81) {
                        l.add(j("id", d.get("id"), "code", d.get("code"), "name", d.get("name"), "deviceSeq", d.get("deviceSeq"),
                                "modelId", d.get("modelId"), "modelName", model(d).get("name"), "bridgeId", d.get("bridgeId"),
                                "location", d.get("location"), "position", d.get("position"), "status", d.get("status")));
                    }
                }
                return ok(l);
            }
            case "/api/bridge/devices": {
                List<JSONObject> l = new ArrayList<>();
                for (JSONObject b : list("bridges")) {
                    List<JSONObject> devices = new ArrayList<>();
                    for (JSONObject d : filter("devices", "bridgeId", b.get("id"))) {
                        JSONObject m = copy(model(d)).set("id", d.get("modelId"));
                        m.remove("points");
                        m.remove("interval");
                        d.remove("points");
                        devices.add(d.set("model", m).set("bridge", j("id", b.get("id"), "name", b.get("name"), "code", b.get("code"))));
                    }
                    l.add(j("bridge", copy(b), "devices", devices));
                }
                return ok(l);
            }
            case "/api/sensor/log/realtime/v2":
                return sensorLog(in);
            case "/api/event/stat/dept/bridge": {
                LocalDateTime s = time(in.getStr("startTime")), e = time(in.getStr("endTime"));
                List<JSONObject> l = new ArrayList<>();
                for (JSONObject b : list("bridges")) {
                    int n = 0;
                    for (JSONObject ev : filter("events", "bridgeId", b.get("id"))) {
                        n += within(time(ev.getStr("alarmTime")), s, e) ? 1 : 0;
                    }
                    if (n > 0) {
                        l.add(j("itemName", b.get("name"), "value", n, "bridgeId", b.get("id"), "deptId", b.getStr("deptId")));
                    }
                }
                l.sort(Comparator.comparing((JSONObject x) -> x.getInt("value")).reversed());
                for (int i = 0; i < l.size(); i++) {
                    l.get(i).set("order", i + 1);
                }
                return ok(l);
            }
            case "/api/bridge/profile": {
                o = find("bridges", q.get("id"));
                if (o == null) {
                    return missing("桥涵不存在");
                }
                List<JSONObject> images = filter("bridgePhotos", "bridgeId", o.get("id"));
                for (JSONObject im : images) {
                    im.set("url", base + im.getStr("url"));
                }
                return ok(copy(o).set("images", images));
            }
            case "/sdupload4.php":
                return historyClip(base, q.get("u"), time(q.get("t1")));
            case "/notice/device":
                noticeDevices.add(in.set("receivedAt", now));
                return json(200, j("code", 200, "message", "ok"));
            case "/version/check":
                return versionCheck(base, q.get("version"));
            default:
        }
        if (path.startsWith("/api/live/v2/start/")) {
            o = find("devices", path.substring(path.lastIndexOf('/') + 1));
            if (o == null || (o.getInt("modelId") != 73 && o.getInt("modelId") != 81)) {
                return missing("摄像头不存在");
            }
            o.set("liveStarted", now);
            return ok(j("deviceId", o.get("id"), "code", o.get("code"), "startTime", now));
        }
        byte[] f = files.get(path);
        if (path.startsWith("/files/videos/")) {
            JSONObject v = find("videos", FileUtil.mainName(path));
            f = v != null && "100.0".equals(videoJson(v).getStr("percent")) ? f : null;
        }
        if (f != null) {
            String ext = FileUtil.extName(path);
            return new Resp(200, "mp4".equals(ext) ? "video/mp4" : "apk".equals(ext)
                    ? "application/vnd.android.package-archive" : "image/" + ("jpg".equals(ext) ? "jpeg" : ext), f);
        }
        return json(404, j("status", 404, "message", "Not Found"));
    }

    private Resp eventPage(JSONObject in) {
        LocalDateTime s = time(in.getStr("alarmTimeStart")), e = time(in.getStr("alarmTimeEnd"));
        String bridgeCode = in.getStr("bridgeCode");
        Integer status = in.getInt("status");
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject ev : list("events")) {
            JSONObject o = eventJson(ev);
            if ((StrUtil.isEmpty(bridgeCode) || bridgeCode.equals(o.getStr("bridgeCode"))) && (status == null || status.equals(o.getInt("status")))
                    && within(time(o.getStr("alarmTime")), s, e)) {
                l.add(o);
            }
        }
        Comparator<JSONObject> byTime = Comparator.comparing(o -> o.getStr("alarmTime"));
        l.sort("ascend".equals(in.getStr("sortOrder")) ? byTime : byTime.reversed());
        int no = Math.max(1, in.getInt("pageNo", 1)), size = Math.max(1, in.getInt("pageSize", 10));
        int from = Math.min(l.size(), (no - 1) * size), to = Math.min(l.size(), from + size);
        return ok(j("total", l.size(), "pageNo", no, "pageSize", size, "records", new ArrayList<>(l.subList(from, to))));
    }

    private Resp upload(String contentType, byte[] body, String now) throws IOException {
        Map<String, Object[]> parts = multipart(contentType, body);
        Object[] eventId = parts.get("eventId"), file = parts.get("file");
        JSONObject e = eventId == null ? null : find("events", new String((byte[]) eventId[1], UTF_8).trim());
        if (e == null || file == null) {
            return json(400, j("message", "缺少事件或图片"));
        }
        long id = 0;
        for (JSONObject im : list("images")) {
            id = Math.max(id, im.getLong("id"));
        }
        String name = StrUtil.emptyToDefault((String) file[0], "upload.jpg");
        String url = "/files/images/" + (id + 1) + "." + StrUtil.emptyToDefault(FileUtil.extName(name), "jpg").toLowerCase();
        byte[] bytes = (byte[]) file[1];
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
        files.put(url, bytes);
        JSONObject im = j("id", id + 1, "eventId", e.get("id"), "name", name, "url", url,
                "resolution", image == null ? "" : image.getWidth() + "x" + image.getHeight(), "timestamp", now);
        data.getJSONArray("images").add(im);
        return ok(copy(im));
    }

    private Resp sensorLog(JSONObject in) {
        JSONObject d = findBy("devices", "deviceSeq", in.getStr("deviceSeq"));
        List<JSONObject> points = new ArrayList<>(), pointData = new ArrayList<>();
        JSONArray ps = d == null ? null : d.containsKey("points") ? d.getJSONArray("points") : model(d).getJSONArray("points");
        LocalDateTime now = LocalDateTime.now(), s = time(in.getStr("startTime")), e = time(in.getStr("endTime"));
        int count = in.getInt("count", 100);
        for (int i = 0; ps != null && i < ps.size(); i++) {
            JSONArray p = ps.getJSONArray(i);
            points.add(j("id", d.getInt("id") * 100 + i, "name", p.getStr(0), "display", p.getStr(1), "pointType", "AI",
                    "driverId", d.get("driverId"), "unit", p.getStr(2), "format", "0.00", "enable", true, "expression", "x"));
            LinkedList<JSONObject> values = new LinkedList<>();
            JSONObject max = new JSONObject(), min = new JSONObject();
            for (LocalDateTime t = now.toLocalDate().minusDays(2).atStartOfDay(); !t.isAfter(now); t = t.plusMinutes(model(d).getInt("interval", 10))) {
                if (within(t, s, e)) {
                    double minute = t.toEpochSecond(ZoneOffset.UTC) / 60.0, seed = d.getInt("id") + i;
                    double v = p.getDouble(3) + p.getDouble(4) * (Math.sin(minute / 180 + seed) + 0.15 * Math.sin(minute / 7 + seed * 3));
                    values.add(j("value", Math.round(v * 100) / 100.0, "originTime", t.format(T)));
                    if (values.size() > count) {
                        values.removeFirst();
                    }
                }
            }
            for (JSONObject v : values) {
                max = max.isEmpty() || v.getDouble("value") > max.getDouble("value") ? v : max;
                min = min.isEmpty() || v.getDouble("value") < min.getDouble("value") ? v : min;
            }
            pointData.add(j("pointName", p.getStr(0), "values", values, "max", max.isEmpty() ? null : max, "min", min.isEmpty() ? null : min));
        }
        return ok(j("points", points, "pointData", pointData));
    }

    private Resp historyClip(String base, String u, LocalDateTime t) {
        String from = data.getJSONObject("recordings").getStr(StrUtil.nullToEmpty(u));
        if (from == null || t == null || t.isBefore(time(from)) || t.isAfter(LocalDateTime.now())) {
            return json(200, j("code", "404", "msg", "该时段无录像", "data", j("r", "0", "mp4", "")));
        }
        String name = "/mp4/" + u + "/" + t.format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + ".mp4";
        int p = progress(clips.computeIfAbsent(name, k -> System.currentTimeMillis()));
        if (p < 100) {
            return json(200, j("code", "201", "msg", "视频生成中", "data", j("r", String.valueOf(p), "mp4", "")));
        }
        files.computeIfAbsent(name, StubServer::mp4);
        return json(200, j("code", "200", "msg", "成功", "data", j("r", "100", "mp4", base + name)));
    }

    private Resp versionCheck(String base, String current) throws IOException {
        JSONObject newest = null;
        boolean force = false;
        for (JSONObject v : list("versions")) {
            if (newest == null || StrUtil.compareVersion(v.getStr("appVersion"), newest.getStr("appVersion")) > 0) {
                newest = v;
            }
            force |= current != null && StrUtil.compareVersion(v.getStr("appVersion"), current) > 0 && v.getBool("forceUpgrade");
        }
        String version = newest.getStr("appVersion");
        boolean upgrade = current == null || StrUtil.compareVersion(version, current) > 0;
        String name = "/apk/sentinel-" + version + ".apk";
        if (!files.containsKey(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                zip.putNextEntry(new ZipEntry("assets/version.txt"));
                zip.write((version + "\n" + newest.getStr("upgradeLog")).getBytes(UTF_8));
            }
            files.put(name, out.toByteArray());
        }
        return ok(j("appVersion", version, "upgrade", upgrade, "forceUpgrade", upgrade && (current == null ? newest.getBool("forceUpgrade") : force),
                "upgradeLog", newest.get("upgradeLog"), "apkUrl", base + name, "apkSize", files.get(name).length,
                "apkMd5", DigestUtil.md5Hex(files.get(name))));
    }

    private JSONObject eventJson(JSONObject e) {
        JSONObject b = find("bridges", e.get("bridgeId")), d = find("devices", e.get("deviceId"));
        return copy(e).set("bridgeCode", b.get("code")).set("address", b.get("address"))
                .set("deviceModel", d == null ? null : d.getStr("modelId"))
                .set("ignored", e.getInt("status") == 10).set("handled", e.getInt("status") == 99);
    }

    private JSONObject videoJson(JSONObject v) {
        if (!v.containsKey("started") && !v.getBool("failed")) {
            v.set("started", System.currentTimeMillis());
        }
        int p = v.getBool("failed") ? 0 : progress(v.getLong("started"));
        JSONObject e = find("events", v.get("eventId"));
        // the event's clips follow each other, 30 s each in id order, the first starting 15 s before the alarm
        long before = filter("videos", "eventId", v.get("eventId")).stream().filter(o -> o.getInt("id") < v.getInt("id")).count();
        LocalDateTime t = time(e.getStr("alarmTime")).minusSeconds(15).plusSeconds(30 * before);
        return j("id", v.get("id"), "name", e.get("code") + "_" + v.get("id") + ".mp4", "url", MEDIA + "/files/videos/" + v.get("id") + ".mp4",
                "poster", MEDIA + "/files/posters/" + v.get("id") + ".jpg", "startTime", t.format(T),
                "endTime", t.plusSeconds(30).format(T), "type", "mp4", "percent", p + ".0",
                "msg", v.getBool("failed") ? "视频获取失败，请点击恢复" : p == 0 ? "视频准备中" : p < 100 ? "视频生成中" : "");
    }

    private JSONObject userJson(JSONObject u) {
        JSONObject o = copy(u).set("dept", copy(find("depts", u.get("deptId"))));
        o.remove("password");
        return o;
    }

    private String issue(JSONObject user) {
        String token = "Bearer " + IdUtil.fastSimpleUUID();
        tokens.put(token, user);
        return token;
    }

    private String decrypt(String s) {
        try {
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.DECRYPT_MODE, key);
            return new String(c.doFinal(Base64.getMimeDecoder().decode(s)), UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private int countDevices(int... models) {
        int n = 0;
        for (JSONObject d : list("devices")) {
            for (int m : models) {
                n += d.getInt("modelId") == m ? 1 : 0;
            }
        }
        return n;
    }

    private JSONObject model(JSONObject device) {
        return data.getJSONObject("models").getJSONObject(device.getStr("modelId"));
    }

    private List<JSONObject> list(String name) {
        List<JSONObject> l = new ArrayList<>();
        for (Object o : data.getJSONArray(name)) {
            l.add((JSONObject) o);
        }
        return l;
    }

    private JSONObject find(String name, Object id) {
        return findBy(name, "id", id);
    }

    private JSONObject findBy(String name, String field, Object value) {
        for (JSONObject o : list(name)) {
            if (String.valueOf(o.get(field)).equals(String.valueOf(value))) {
                return o;
            }
        }
        return null;
    }

    /** Copies of the items whose field equals the value. */
    private List<JSONObject> filter(String name, String field, Object value) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject o : list(name)) {
            if (String.valueOf(o.get(field)).equals(String.valueOf(value))) {
                l.add(copy(o));
            }
        }
        return l;
    }

    private static JSONObject copy(JSONObject o) {
        return JSONUtil.parseObj(o.toString());
    }

    private static JSONObject j(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    private static Resp ok(Object data) {
        return json(200, j("code", 200, "data", data));
    }

    private static Resp missing(String message) {
        return json(404, j("message", message));
    }

    private static Resp json(int status, JSONObject o) {
        return new Resp(status, "application/json;charset=UTF-8", o.toString().getBytes(UTF_8));
    }

    /** 0, 25, 50, 75 and then 100 over PREPARE_MS from the start. */
    private static int progress(long started) {
        return (int) Math.min(100, (System.currentTimeMillis() - started) * 4 / PREPARE_MS * 25);
    }

    private static boolean within(LocalDateTime t, LocalDateTime from, LocalDateTime to) {
        return t != null && (from == null || !t.isBefore(from)) && (to == null || !t.isAfter(to));
    }

    /** "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd'T'HH:mm:ss"; null when absent or malformed. */
    private static LocalDateTime time(String s) {
        try {
            return LocalDateTime.parse(s.trim().replace(' ', 'T'));
        } catch (Exception e) {
            return null;
        }
    }

    /** Turns every "T-40m"-like string of the data into a time; without days it stays within today. */
    private static void resolveTimes(Object node, LocalDateTime now) {
        if (node instanceof JSONObject) {
            for (Map.Entry<String, Object> e : ((JSONObject) node).entrySet()) {
                Object v = e.getValue();
                if (v instanceof String && ((String) v).matches("T[+-]\\d+[smhd]")) {
                    String s = (String) v;
                    char unit = s.charAt(s.length() - 1);
                    long n = Long.parseLong(s.substring(1, s.length() - 1)) * (unit == 's' ? 1 : unit == 'm' ? 60 : unit == 'h' ? 3600 : 86400);
                    LocalDateTime t = now.plusSeconds(n), today = now.toLocalDate().atStartOfDay();
                    e.setValue((unit != 'd' && t.isBefore(today) ? today : t).format(F));
                } else {
                    resolveTimes(v, now);
                }
            }
        } else if (node instanceof JSONArray) {
            for (Object o : (JSONArray) node) {
                resolveTimes(o, now);
            }
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) {
                m.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
            }
        }
        return m;
    }

    /** Parts of a multipart/form-data body by name: {file name or null, bytes}. */
    private static Map<String, Object[]> multipart(String contentType, byte[] b) {
        Map<String, Object[]> parts = new HashMap<>();
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(StrUtil.nullToEmpty(contentType));
        if (!bm.find()) {
            return parts;
        }
        byte[] delim = ("\r\n--" + bm.group(1)).getBytes(ISO_8859_1);
        int i = indexOf(b, Arrays.copyOfRange(delim, 2, delim.length), 0);
        while (i >= 0) {
            int head = i + delim.length - 2;
            if (head + 2 > b.length || (b[head] == '-' && b[head + 1] == '-')) {
                break;
            }
            int content = indexOf(b, "\r\n\r\n".getBytes(ISO_8859_1), head);
            int end = content < 0 ? -1 : indexOf(b, delim, content + 4);
            if (end < 0) {
                break;
            }
            String headers = new String(b, head, content - head, UTF_8);
            Matcher name = Pattern.compile("(?<![a-z])name=\"([^\"]*)\"").matcher(headers), file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                parts.put(name.group(1), new Object[]{file.find() ? file.group(1) : null, Arrays.copyOfRange(b, content + 4, end)});
            }
            i = end + 2;
        }
        return parts;
    }

    private static int indexOf(byte[] b, byte[] p, int from) {
        outer:
        for (int i = Math.max(0, from); i <= b.length - p.length; i++) {
            for (int k = 0; k < p.length; k++) {
                if (b[i + k] != p[k]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** Writes the answer; files honour "Range: bytes=a-b" with 206 and always carry Content-Length. */
    private static void send(HttpExchange ex, Resp r) throws IOException {
        byte[] b = r.body;
        int status = r.status;
        ex.getResponseHeaders().set("Content-Type", r.type);
        String range = ex.getRequestHeaders().getFirst("Range");
        if (!r.type.startsWith("application/json")) {
            ex.getResponseHeaders().set("Accept-Ranges", "bytes");
            Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(StrUtil.nullToEmpty(range));
            if (m.matches() && !(m.group(1) + m.group(2)).isEmpty()) {
                long len = b.length;
                long from = m.group(1).isEmpty() ? Math.max(0, len - Long.parseLong(m.group(2))) : Long.parseLong(m.group(1));
                long to = m.group(1).isEmpty() || m.group(2).isEmpty() ? len - 1 : Math.min(len - 1, Long.parseLong(m.group(2)));
                if (from >= len || from > to) {
                    ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
                    status = 416;
                    b = new byte[0];
                } else {
                    ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
                    status = 206;
                    b = Arrays.copyOfRange(b, (int) from, (int) to + 1);
                }
            }
        }
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        if (b.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(b);
            }
        }
    }

    /** A small MP4-shaped file (ftyp and mdat boxes), the same bytes for the same name. */
    private static byte[] mp4(String name) {
        byte[] payload = new byte[4096];
        new Random(name.hashCode()).nextBytes(payload);
        byte[] ftyp = "isom\0\0\2\0isomiso2mp41".getBytes(ISO_8859_1);
        return ByteBuffer.allocate(16 + ftyp.length + payload.length).putInt(8 + ftyp.length).put("ftyp".getBytes(ISO_8859_1))
                .put(ftyp).putInt(8 + payload.length).put("mdat".getBytes(ISO_8859_1)).put(payload).array();
    }

    /** A 640x360 JPEG of a bridge under a sky, labelled. */
    private static byte[] picture(long seed, String label) throws IOException {
        BufferedImage im = new BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        Random r = new Random(seed);
        g.setPaint(new GradientPaint(0, 0, new Color(90 + r.nextInt(80), 140 + r.nextInt(80), 230), 0, 360, new Color(110, 130, 100)));
        g.fillRect(0, 0, 640, 360);
        g.setColor(new Color(70, 70, 80));
        g.fillRect(0, 110 + r.nextInt(40), 640, 34);
        for (int x = 60 + r.nextInt(60); x < 640; x += 160) {
            g.fillRect(x, 140, 26, 220);
        }
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
        g.drawString(label, 20, 340);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(im, "jpg", out);
        return out.toByteArray();
    }
}

// Stand-in for the app's own backends (HTTP and STOMP), which can't be had here (details in the class comment).
package standin.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import standin.broker.BrokerGateway;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the app's own backends, which can't be had here: one small HTTP server on
 * 127.0.0.1 (JDK HttpServer) doing their work from the data file market.tsv and the requests it
 * gets. Routes (base http://127.0.0.1:PORT, default port 18080):
 * <pre>
 * POST /api                         server_domain: AES envelope data+txid, every api_* transaction (MemberApi)
 * POST /stock_list                  stock_list: the stock master list
 * POST /owl/auth, /sowl/auth        owl_api_auth, small_owl_api_auth: appId/appSecret -> {token}
 * GET  /owl/CODE[/NO/N], /sowl/...  owl_api_server_domain ".../owl/", small_owl_api_server_domain ".../sowl/": tables (Market.table)
 * POST /owl2/auth                   owl2_api_domain ".../owl2": token; POST /owl2/api/stock/sellBuy; GET /owl2/api/news/all/N
 * GET  /owlws/top                   owl_api_ws_server_domain ".../owlws/" + owl_ws_fifth_top "top": WebSocket token
 * POST /bubble?name=NO              bubble_domain: chip bubbles
 * POST /fridge                      fridge_url: analytics events
 * POST /push/edit, /push/youtube    push_edit_domain, push_youtube_domain: multipart posts (admin)
 * GET|POST /video/edit              push_video_edit_domain: video upload page (admin)
 * POST /xflash[/purchaseFinish.do]  xflash_url: web purchase page (the payment service answers unpaid)
 * GET  /web/privacy|copyright|tutorial/N|news/ID, /tutorial/N.html, /media/FILE   pages, uploads, HLS, video thumbnails
 * ws://127.0.0.1:PORT+1/ANY         web_socket_domain, web_claud_domain, fifth_socket_domain: STOMP (StompServer)
 * </pre>
 * Owl codes: kday kweek kmonth legal mainforce margin perf1 perf2 perf3 index1 index2 index3 basic
 * stopbuy stopshort focus warning futures. The api_* txid values may be the resource names
 * themselves ("api_check_member") or without the "api_" prefix. Start in-process with
 * {@code new StandInServer(port).start()} / {@code stop()}, or as a process through {@link #main}.
 * Test hooks (a test's own calls only): {@link #verifyOrder}, {@link #credit}, {@link #grantAdmin}, {@link #otp},
 * {@link #announceVersion};
 * {@link #events} lists the analytics events received.
 */
public class StandInServer {
    private final int requestedPort;
    private HttpServer http;
    private ScheduledExecutorService clock;
    private StompServer stomp;
    private HttpsServer brokerTls;
    final Market market;
    final MemberApi api;
    private final Map<String, String[]> tokens = new ConcurrentHashMap<>();
    private final Map<String, byte[]> media = new ConcurrentHashMap<>();
    final List<Map<String, String>> events = new ArrayList<>();

    public StandInServer(int port) throws IOException {
        this.requestedPort = port;
        this.market = Market.load();
        this.api = new MemberApi(market);
        market.openSession();
        // the shipped videos' media: clip.mp4 (10 s of one colour, a fragmented MP4 made with ffmpeg) for each
        try (java.io.InputStream in = StandInServer.class.getResourceAsStream("clip.mp4")) {
            byte[] clip = in.readAllBytes();
            for (String id : api.videos.keySet()) media.put(id + ".mp4", clip);
        }
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        server.start();
        System.out.println("stand-in server on http://127.0.0.1:" + server.port() + " and ws://127.0.0.1:" + server.wsPort());
    }

    public synchronized StandInServer start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 50);
        http.createContext("/", this::route);
        try {
            // the broker's gateway beside the app's APIs, and its https hosts (pointed here by jdk.net.hosts.file)
            BrokerGateway broker = new BrokerGateway();
            broker.setPriceSource(no -> {
                synchronized (market) {
                    Market.Stock s = market.stocks.get(no);
                    return s == null ? null : s.price;
                }
            });
            broker.register(http);
            brokerTls = broker.startTls(new InetSocketAddress("127.0.0.1", 443));
            broker.trustInThisJvm();
        } catch (Exception e) {
            throw new IOException(e);
        }
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-http");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        clock = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "stand-in-clock");
            t.setDaemon(true);
            return t;
        });
        stomp = new StompServer(this);
        stomp.start(requestedPort == 0 ? 0 : requestedPort + 1);
        long[] second = {0};
        clock.scheduleAtFixedRate(() -> {
            try {
                market.tick();
                stomp.publish(++second[0]);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }, 1, 1, TimeUnit.SECONDS);
        return this;
    }

    public synchronized void stop() {
        if (http != null) http.stop(0);
        if (brokerTls != null) brokerTls.stop(0);
        if (clock != null) clock.shutdownNow();
        try {
            if (stomp != null) stomp.stop();
        } catch (IOException ignored) {
        }
        http = null;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The STOMP-over-WebSocket port: PORT + 1, or a free port when started with 0. */
    public int wsPort() {
        return stomp.port();
    }

    // ---- test hooks: what the store, the SMS gateway or an operator would do ----

    /** Marks a store order id as verified, as the store's server-side check would; one use. */
    public void verifyOrder(String orderId) {
        api.verifiedOrders.add(orderId);
    }

    public void credit(String account, int coins) {
        MemberApi.Member m = api.accounts.get(account);
        synchronized (m) {
            m.coins += coins;
            m.coinLog.add(new String[]{"儲值", MemberApi.time(System.currentTimeMillis()), String.valueOf(coins)});
        }
    }

    public void grantAdmin(String account) {
        api.accounts.get(account).admin = true;
    }

    /** The version the store offers (market.tsv's "version" until set); older apps are told to update. */
    public void announceVersion(String version) {
        market.version = version;
    }

    /** The analytics events received so far, each as its form fields. */
    public List<Map<String, String>> events() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    /** The last OTP sent by SMS to this account's phone, or null. */
    public String otp(String account) {
        MemberApi.Member m = api.accounts.get(account);
        return m == null ? null : m.otp;
    }

    // ---- the router ----

    private void route(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            String text = new String(body, StandardCharsets.UTF_8);
            String base = "http://" + ex.getRequestHeaders().getFirst("Host");
            String[] parts = path.replaceAll("^/+|/+$", "").split("/");
            switch (parts[0]) {
                case "api": json(ex, envelope(text, base)); break;
                case "stock_list": json(ex, stockList()); break;
                case "owl": case "sowl": owl(ex, parts, text); break;
                case "owl2": owl2(ex, parts, text, base); break;
                case "owlws": {
                    if (!authorized(ex, "owl")) return;
                    JsonObject o = new JsonObject();
                    o.addProperty("token", issue("ws"));
                    o.addProperty("websocketServiceUrl", "ws://127.0.0.1:" + wsPort() + "/owl");
                    o.addProperty("topicPattern", "/topic/stock1.%s");
                    json(ex, o.toString());
                    break;
                }
                case "bubble": json(ex, bubbles(query(ex).getOrDefault("name", ""))); break;
                case "fridge":
                    synchronized (events) {
                        events.add(form(text));
                    }
                    json(ex, MemberApi.ok().toString());
                    break;
                case "push": json(ex, pushEdit(ex, body, parts.length > 1 && "youtube".equals(parts[1])).toString()); break;
                case "video": html(ex, videoPage(ex, body)); break;
                case "xflash": html(ex, xflash(text, parts.length > 1)); break;
                case "web": html(ex, page(parts)); break;
                case "tutorial": html(ex, page(new String[]{"web", "tutorial", parts.length > 1 ? parts[1].replace(".html", "") : ""})); break;
                case "media": media(ex, parts.length > 1 ? parts[1] : ""); break;
                default: send(ex, 404, "text/plain", "not found".getBytes());
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void json(HttpExchange ex, String body) throws IOException {
        send(ex, 200, "application/json; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void html(HttpExchange ex, String body) throws IOException {
        send(ex, 200, "text/html; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    /** Form fields; the Base64 "data" field is taken raw unless it was percent-encoded (the WebView posts it raw). */
    static Map<String, String> form(String body) {
        Map<String, String> map = new LinkedHashMap<>();
        if (body.trim().startsWith("{")) return map;
        for (String pair : body.split("&")) {
            int i = pair.indexOf('=');
            if (i < 0) continue;
            String name = URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), value = pair.substring(i + 1);
            map.put(name, "data".equals(name) && !value.contains("%") ? value : URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static Map<String, String> query(HttpExchange ex) {
        String q = ex.getRequestURI().getRawQuery();
        return q == null ? new LinkedHashMap<>() : form(q);
    }

    // ---- server_domain envelope ----

    static String sha256Hex(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /** AES-128/CBC/PKCS5 with key = first 16 and IV = last 16 hex chars of SHA-256(txid), Base64 (as SecurityUtil). */
    static String decrypt(String data, String txid) throws Exception {
        String h = sha256Hex(txid);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(h.substring(0, 16).getBytes(StandardCharsets.US_ASCII), "AES"),
                new IvParameterSpec(h.substring(48).getBytes(StandardCharsets.US_ASCII)));
        return new String(c.doFinal(Base64.getMimeDecoder().decode(data.replace(' ', '+'))), StandardCharsets.UTF_8).trim();
    }

    /** MD5 of the fields in the call's append order plus the first 32 hex chars of SHA-256(txid), as SecurityUtil.appendAndHash. */
    static String checksum(JsonObject req, String order, String txid) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (String f : order.split(",")) sb.append("A".equals(f) ? "A" : MemberApi.str(req, f));
        sb.append(sha256Hex(txid), 0, 32);
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** Decrypts and checks one request; null when it isn't a valid envelope. */
    private JsonObject open(Map<String, String> form, String[] tx) {
        String txid = form.getOrDefault("txid", "");
        tx[0] = txid.startsWith("api_") ? txid.substring(4) : txid;
        String order = MemberApi.CHECKSUM.get(tx[0]);
        try {
            JsonObject req = JsonParser.parseString(decrypt(form.getOrDefault("data", ""), txid)).getAsJsonObject();
            return order != null && checksum(req, order, txid).equals(MemberApi.str(req, "checksum")) ? req : null;
        } catch (Exception e) {
            return null;
        }
    }

    private String envelope(String body, String base) {
        String[] tx = new String[1];
        JsonObject req = open(form(body), tx);
        JsonObject answer = req == null ? MemberApi.fail("1", MemberApi.CHECKSUM.containsKey(tx[0]) ? "資料驗證失敗" : "不支援的交易")
                : api.handle(tx[0], req, base);
        JsonObject wrap = new JsonObject();
        wrap.addProperty("response_data", answer.toString());
        return wrap.toString();
    }

    private String stockList() {
        JsonObject o = MemberApi.ok();
        JsonArray list = new JsonArray();
        for (Market.Stock s : market.stocks.values()) list.add(MemberApi.stock(s));
        o.add("stocks", list);
        return o.toString();
    }

    // ---- data hosts: tokens, tables, sellBuy, news, bubbles ----

    private String issue(String kind) {
        String token = java.util.UUID.randomUUID().toString().replace("-", "");
        long expiry = LocalDateTime.of(LocalDate.now().plusDays(1), LocalTime.MIDNIGHT)
                .atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
        tokens.put(token, new String[]{kind, String.valueOf(expiry)});
        return token;
    }

    boolean validToken(String kind, String token) {
        String[] t = token == null ? null : tokens.get(token);
        return t != null && t[0].equals(kind) && Long.parseLong(t[1]) > System.currentTimeMillis();
    }

    /** True for a live Bearer token of this kind; otherwise answers 401. */
    private boolean authorized(HttpExchange ex, String kind) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && validToken(kind, auth.replaceFirst("^Bearer\\s+", ""))) return true;
        send(ex, 401, "application/json", "{\"message\":\"unauthorized\"}".getBytes());
        return false;
    }

    /** Answers an app-credential POST with a token, or an empty token for wrong credentials. */
    private String auth(String kind, String body) {
        Map<String, String> f = form(body);
        String[] app = market.apps.get(kind);
        JsonObject o = new JsonObject();
        boolean ok = app != null && app[2].equals(f.get("appId")) && app[3].equals(f.get("appSecret"));
        o.addProperty("token", ok ? issue(kind) : "");
        return o.toString();
    }

    private void owl(HttpExchange ex, String[] parts, String body) throws IOException {
        if (parts.length > 1 && "auth".equals(parts[1])) {
            json(ex, auth(parts[0], body));
            return;
        }
        if (!authorized(ex, parts[0])) return;
        if (parts.length < 2) {
            send(ex, 404, "text/plain", "not found".getBytes());
            return;
        }
        String no = parts.length > 2 ? parts[2] : "";
        int rows = parts.length > 3 ? Math.max(1, MemberApi.parseInt(parts[3])) : Integer.MAX_VALUE;
        Market.Table t = market.table(parts[1], no, rows);
        JsonObject o = new JsonObject();
        Gson gson = new Gson();
        o.add("Title", gson.toJsonTree(t == null ? new ArrayList<>() : t.title));
        o.add("Data", gson.toJsonTree(t == null ? new ArrayList<>() : t.data));
        json(ex, o.toString());
    }

    private void owl2(HttpExchange ex, String[] parts, String body, String base) throws IOException {
        String rest = String.join("/", parts);
        if ("owl2/auth".equals(rest)) {
            json(ex, auth("owl2", body));
        } else if (!authorized(ex, "owl2")) {
            return;
        } else if (rest.equals("owl2/api/stock/sellBuy")) {
            String raw = body.trim().startsWith("{") ? body : URLDecoder.decode(body, StandardCharsets.UTF_8);
            JsonArray out = new JsonArray();
            for (JsonElement e : JsonParser.parseString(raw).getAsJsonObject().getAsJsonArray("symbols")) {
                Market.Stock s = market.stocks.get(e.getAsString());
                if (s == null) continue;
                JsonObject o = new JsonObject();
                synchronized (market) {
                    o.addProperty("symbol", s.no);
                    o.addProperty("sell", String.valueOf(s.sellVolume));
                    o.addProperty("buy", String.valueOf(s.buyVolume));
                    o.addProperty("exchange", "P".equals(s.market) ? "TWSE" : "TPEx");
                }
                out.add(o);
            }
            json(ex, out.toString());
        } else if (rest.startsWith("owl2/api/news")) {
            json(ex, news(parts.length > 4 ? MemberApi.parseInt(parts[4]) : 50, base));
        } else {
            send(ex, 404, "text/plain", "not found".getBytes());
        }
    }

    /** The data file's news plus one item per stock whose last close moved 3% or more. */
    private String news(int limit, String base) {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
        iso.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Taipei"));
        List<Object[]> items = new ArrayList<>();
        for (String[] n : market.records("news"))
            items.add(new Object[]{n[1], n[3], n[2], market.startTime - Long.parseLong(n[4]) * 60000});
        for (Market.Stock s : market.stocks.values()) {
            Market.Bar last = s.days.get(s.days.size() - 1), prev = s.days.get(s.days.size() - 2);
            double change = (last.close / prev.close - 1) * 100;
            if (Math.abs(change) >= 3)
                items.add(new Object[]{"m" + s.no, String.format(java.util.Locale.US, "%s(%s) 收盤%s %.2f%%，成交 %d 張", s.name, s.no, change > 0 ? "上漲" : "下跌",
                        Math.abs(change), last.volume), "盤後統計", market.startTime - 30 * 60000});
        }
        items.sort((a, b) -> Long.compare((Long) b[3], (Long) a[3]));
        JsonArray data = new JsonArray();
        for (Object[] it : items.subList(0, Math.min(Math.max(limit, 1), items.size()))) {
            JsonArray row = new JsonArray();
            row.add((String) it[0]);
            row.add((String) it[1]);
            row.add(base + "/web/news/" + it[0]);
            row.add((String) it[2]);
            row.add(iso.format(new Date((Long) it[3])));
            data.add(row);
        }
        JsonObject o = new JsonObject();
        o.add("Data", data);
        return o.toString();
    }

    /** [[{time,type}]]: the last 30 days whose move plus a tenth of the main-force share stands out, type ±1..3 by strength. */
    private String bubbles(String no) {
        Market.Stock s = market.stocks.get(no);
        JsonArray list = new JsonArray();
        if (s != null) {
            List<Market.Bar> d = s.days;
            for (int i = Math.max(1, d.size() - 30); i < d.size(); i++) {
                double change = (d.get(i).close / d.get(i - 1).close - 1) * 100;
                double force = d.get(i).major * 100.0 / Math.max(1, d.get(i).volume);
                double v = change + force / 10;
                int level = Math.abs(v) >= 4.5 ? 3 : Math.abs(v) >= 3 ? 2 : Math.abs(v) >= 2 ? 1 : 0;
                if (level == 0) continue;
                JsonObject b = new JsonObject();
                b.addProperty("time", d.get(i).date + "1330");
                b.addProperty("type", String.valueOf(v > 0 ? level : -level));
                list.add(b);
            }
        }
        JsonArray outer = new JsonArray();
        outer.add(list);
        return outer.toString();
    }

    // ---- uploads and pages ----

    /** Multipart parts: name -> text, or name -> "\0" + media id for files (stored in media). */
    private Map<String, String> multipart(HttpExchange ex, byte[] body) {
        Map<String, String> out = new LinkedHashMap<>();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) return out;
        byte[] sep = ("--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        List<Integer> at = new ArrayList<>();
        for (int i = 0; i + sep.length <= body.length; i++) {
            int j = 0;
            while (j < sep.length && body[i + j] == sep[j]) j++;
            if (j == sep.length) at.add(i);
        }
        for (int k = 0; k + 1 < at.size(); k++) {
            int start = at.get(k) + sep.length + 2, end = at.get(k + 1);
            String part = new String(body, start, end - start, StandardCharsets.ISO_8859_1);
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) continue;
            String headers = part.substring(0, head);
            int from = start + head + 4, to = end;
            while (to > from && (body[to - 1] == '\n' || body[to - 1] == '\r')) to--;
            String name = headers.replaceAll("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
            if (headers.contains("filename=")) {
                if (to <= from) continue;
                String id = api.newId("img") + (name.startsWith("file") && headers.contains(".mp4") ? ".mp4" : ".jpg");
                byte[] bytes = new byte[to - from];
                System.arraycopy(body, from, bytes, 0, bytes.length);
                media.put(id, bytes);
                out.put(name, "\0" + id);
            } else {
                out.put(name, new String(body, from, to - from, StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    /** Creates or edits a post for an admin member; one line of JSON back. */
    private JsonObject pushEdit(HttpExchange ex, byte[] body, boolean youtube) {
        Map<String, String> f = multipart(ex, body);
        MemberApi.Member m = api.sessions.get(f.getOrDefault("memberToken", ""));
        if (m == null) return MemberApi.fail("2", "登入資訊已失效，請重新登入");
        if (!m.admin) return MemberApi.fail("1", "權限不足");
        if (f.getOrDefault("name", "").trim().isEmpty()) return MemberApi.fail("1", "請輸入標題");
        synchronized (api) {
            MemberApi.Item it = api.posts.get(f.getOrDefault("id", ""));
            if (it == null) {
                if (!f.getOrDefault("id", "").isEmpty()) return MemberApi.fail("1", "找不到此文章");
                it = new MemberApi.Item();
                it.id = api.newId("p");
                it.type = "1";
                api.posts.put(it.id, it);
            }
            it.title = f.get("name");
            it.content = f.getOrDefault("content", "");
            it.point = Math.max(0, MemberApi.parseInt(f.getOrDefault("point", "0")));
            try {
                it.release = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(f.getOrDefault("show_time", "")).getTime();
            } catch (Exception e) {
                it.release = System.currentTimeMillis();
            }
            if (youtube) it.youtube = f.getOrDefault("youtube", "");
            for (int k = 0; k < 10; k++) {
                String v = f.get(k == 0 ? "file" : "file" + k);
                if (v != null && v.startsWith("\0")) it.image[k] = v.substring(1);
            }
            JsonObject o = MemberApi.ok();
            o.addProperty("message", "儲存完成");
            return o;
        }
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String doc(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title></head><body><h3>" + esc(title) + "</h3>" + body + "</body></html>";
    }

    /** GET: the form (filled when ?id= names a video); POST: stores the video and alerts success. */
    private String videoPage(HttpExchange ex, byte[] body) {
        if ("POST".equals(ex.getRequestMethod())) {
            Map<String, String> f = multipart(ex, body);
            if (f.getOrDefault("title", "").trim().isEmpty()) return doc("新增影音", "<script>alert('請輸入標題');history.back();</script>");
            synchronized (api) {
                MemberApi.Item v = api.videos.get(f.getOrDefault("id", ""));
                if (v == null) {
                    v = new MemberApi.Item();
                    v.id = api.newId("v");
                    api.videos.put(v.id, v);
                }
                v.title = f.get("title").trim();
                v.point = Math.max(0, MemberApi.parseInt(f.getOrDefault("point", "0")));
                try {
                    v.release = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm").parse(f.getOrDefault("release", "")).getTime();
                } catch (Exception e) {
                    v.release = System.currentTimeMillis();
                }
                String file = f.get("file");
                if (file != null && file.startsWith("\0")) media.put(v.id + ".mp4", media.remove(file.substring(1)));
            }
            return doc("新增影音", "<script>alert('儲存資料成功');</script>");
        }
        MemberApi.Item v = api.videos.get(query(ex).getOrDefault("id", ""));
        return doc("新增影音", "<form method=\"post\" enctype=\"multipart/form-data\">"
                + "<input type=\"hidden\" name=\"id\" value=\"" + (v == null ? "" : esc(v.id)) + "\">"
                + "標題 <input name=\"title\" value=\"" + (v == null ? "" : esc(v.title)) + "\"><br>"
                + "金幣 <input name=\"point\" type=\"number\" value=\"" + (v == null ? 0 : v.point) + "\"><br>"
                + "上架時間 <input name=\"release\" type=\"datetime-local\"><br>"
                + "影片 <input name=\"file\" type=\"file\" accept=\"video/mp4\"><br>"
                + "<button type=\"submit\">儲存</button></form>");
    }

    /** The web purchase page: shows the order the app posted; the payment service is a stand-in that never completes. */
    private String xflash(String body, boolean finish) {
        if (finish) return doc("付款結果", "<p>付款未完成：金流服務無法使用，會員狀態未變更。</p>");
        String[] tx = new String[1];
        JsonObject req = open(form(body), tx);
        if (req == null || !"xflash_buy".equals(tx[0])) return doc("購買方案", "<p>資料驗證失敗</p>");
        return doc("購買方案", "<p>商品：" + esc(MemberApi.str(req, "product_id")) + "</p><p>會員：" + esc(MemberApi.str(req, "member_account"))
                + "</p><p>優惠代碼：" + esc(MemberApi.str(req, "no")) + "</p><form method=\"post\" action=\"/xflash/purchaseFinish.do\">"
                + "<button type=\"submit\">前往付款</button></form>");
    }

    private String page(String[] parts) {
        String what = parts.length > 1 ? parts[1] : "";
        switch (what) {
            case "privacy": return doc("隱私權政策", "<p>本服務僅蒐集提供服務所需之帳號、手機號碼與裝置識別碼，不提供予第三方。</p>");
            case "copyright": return doc("著作權聲明", "<p>本服務所提供之資料與內容僅供參考，未經同意不得轉載。</p>");
            case "tutorial": return doc("使用說明 " + (parts.length > 2 ? esc(parts[2]) : ""), "<p>自選、籌碼、達陣與廣播頁的操作說明。</p>");
            case "news": {
                for (String[] n : market.records("news"))
                    if (parts.length > 2 && n[1].equals(parts[2])) return doc(n[2], "<p>" + esc(n[3]) + "</p>");
                Market.Stock st = parts.length > 2 && parts[2].startsWith("m") ? market.stocks.get(parts[2].substring(1)) : null;
                if (st == null) return doc("新聞", "<p>查無此則新聞</p>");
                Market.Bar last = st.days.get(st.days.size() - 1), prev = st.days.get(st.days.size() - 2);
                return doc(st.name + "(" + st.no + ")", "<p>收盤 " + Market.fmt(last.close) + "，漲跌 " + Market.fmt(last.close - prev.close)
                        + "，成交 " + last.volume + " 張；外資 " + last.foreign + "、投信 " + last.trust + "、主力 " + last.major + " 張。</p>");
            }
            default: return doc("說明", "<p>" + esc(what) + "</p>");
        }
    }

    /** Uploaded images and videos; NAME.m3u8 is an HLS playlist of the video NAME. */
    private void media(HttpExchange ex, String name) throws IOException {
        if (name.endsWith(".m3u8") && api.videos.containsKey(name.substring(0, name.length() - 5))) {
            String id = name.substring(0, name.length() - 5);
            send(ex, 200, "application/vnd.apple.mpegurl", ("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n"
                    + "#EXTINF:10.0,\n" + id + ".mp4\n#EXT-X-ENDLIST\n").getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (name.startsWith("youtube-")) {
            java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(320, 180, java.awt.image.BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = img.createGraphics();
            g.setColor(new java.awt.Color(0x33, 0x44, 0x55));
            g.fillRect(0, 0, 320, 180);
            g.setColor(java.awt.Color.WHITE);
            g.fillPolygon(new int[]{140, 140, 190}, new int[]{65, 115, 90}, 3);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            javax.imageio.ImageIO.write(img, "jpg", out);
            send(ex, 200, "image/jpeg", out.toByteArray());
            return;
        }
        byte[] bytes = media.get(name);
        if (bytes == null) send(ex, 404, "text/plain", "not found".getBytes());
        else send(ex, 200, name.endsWith(".mp4") ? "video/mp4" : "image/jpeg", bytes);
    }
}

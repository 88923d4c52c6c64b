// Stand-in for the broker's gateway and certificate hosts, which can't be had here (details in the class comment).
package standin.broker;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Function;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the broker's hosts that the order module and CapitalCert call, which can't be had
 * here: the order gateway (R.string.gatewayurl, the AES-enveloped ICTG_O_* transactions), the API
 * gateway's RSA login, the mobile gateway's certificate authority, the certificate activation
 * check and the API consent page. It works from broker.json (users, accounts, stocks, earlier
 * deals) and the requests it gets: sessions, orders matched against a moving price, deals,
 * positions, P&amp;L and certificates are all computed while it runs (BrokerBook, BrokerCert).
 * <pre>
 * POST /capital/gateway                      gatewayurl: form data=AES(json, txid)&amp;txid=ICTG_O_xx, answer AES(json, txid)
 * POST /Gateway/GetRSAPublicKey.ashx         {Source} -&gt; {Code:"000",datas:{PublicKey_PEM,KeyName}}
 * POST /Gateway/Login.ashx                   {LoginID,Password(RSA),KeyName,Source} -&gt; {Code,Message,datas:{Account:[{Acno,BrokerID}]}}
 * GET|POST /MobileGateway/CertService.ashx   Func=CN|Apply|Renew|Status, IDNO, CN, CSR, CertHash -&gt; '|'-separated text
 * GET  /vorderGW/NetCertCheckFlag.aspx       activation: IDNO, CERTID, UDATA=id,birth(yyyyMMdd),branch,account,OF
 * GET|POST /SignAgreeWebAPI/SignAgreeWebAPI.aspx  consent page: LoginID, Token (the passwordKey of a 907 login)
 * </pre>
 * Plug into a running server with {@link #register}; the *.broker.example hosts are https, so
 * they need {@link #startTls} (a server certificate from the stand-in's CA) on port 443 of
 * 127.0.0.1 and a client that trusts {@link #trustStore()} (see {@link #main}).
 */
public class BrokerGateway {
    public static final String GATEWAY_PATH = "/capital/gateway";
    public static final String MOBILE_GATEWAY_PATH = "/MobileGateway/CertService.ashx";
    public static final String CONSENT_PATH = "/SignAgreeWebAPI/SignAgreeWebAPI.aspx";

    static final class Account {
        String brokerId, acno, custName, market;
    }

    static final class User {
        String loginId, password, birthday;
        boolean consentSigned;
        List<Account> accounts;
        transient int errTimes;
        transient String consentKey;
    }

    static final class StockData {
        String no, name, ref, creditStopFlag, contra;
        int creditPercent, lendPercent, creditQuota, lendQuota;
    }

    static final class DealData {
        String acno, stockId, bs, kind, qty, price, time;
        int daysAgo;
    }

    static final class Data {
        List<User> users;
        List<StockData> stocks;
        List<DealData> deals;
    }

    /** Append order of each transaction's checksum (CapitalOrderPlugin), before the txid part. */
    static final Map<String, String> CHECKSUM = Map.of(
            "ICTG_O_01", "loginId,pwd,source,deviceUid",
            "ICTG_O_02", "loginId,token,brokerId,acno,stockId,orderType,bs,qty,price,priceType,priceMark,condition,tradeType,source,orderKey,rawData,sign,cn,certId,deviceUid",
            "ICTG_O_03", "loginId,token,brokerId,acno,stockId,orderType,price,qty,tradeType,source,orderKey,priceType,priceMark,orseq,orderNo,condition,rawData,sign,cn,certId,deviceUid",
            "ICTG_O_04", "loginId,token,source,market,replyType,format,brokerId,ibno,acno,subAcno,product,bs,top,deviceUid",
            "ICTG_O_05", "loginId,token,source,brokerId,acno,deviceUid",
            "ICTG_O_07", "loginId,token,source,brokerId,acno,txType,startDate,endDate,deviceUid",
            "ICTG_O_08", "loginId,token,source,brokerId,acno,txType,date,stockId,orderNo,qty,seqNo,deviceUid",
            "ICTG_O_11", "loginId,token,source,brokerId,acno,deviceUid",
            "ICTG_O_12", "loginId,token,source,brokerId,acno,stockId,deviceUid",
            "ICTG_O_14", "loginId,token,source,stockId,deviceUid");

    final Map<String, User> users = new LinkedHashMap<>();
    final BrokerBook book = new BrokerBook();
    final BrokerCert cert;
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Random random = new SecureRandom();

    public BrokerGateway() throws Exception {
        Data data;
        InputStream in = BrokerGateway.class.getResourceAsStream("broker.json");
        if (in == null) in = Files.newInputStream(Paths.get("stubs/standin/broker/broker.json"));
        try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            data = new Gson().fromJson(r, Data.class);
        }
        for (User u : data.users) users.put(u.loginId, u);
        for (StockData d : data.stocks) {
            BrokerBook.Stock s = new BrokerBook.Stock();
            s.no = d.no;
            s.name = d.name;
            s.ref = s.price = Double.parseDouble(d.ref);
            s.creditStopFlag = d.creditStopFlag;
            s.contra = d.contra;
            s.creditPercent = d.creditPercent;
            s.lendPercent = d.lendPercent;
            s.creditQuota = d.creditQuota;
            s.lendQuota = d.lendQuota;
            s.random = new Random(d.no.hashCode() * 31L + System.currentTimeMillis() / 86_400_000L);
            book.stocks.put(s.no, s);
        }
        int n = 0;
        for (DealData d : data.deals) {
            BrokerBook.Deal deal = new BrokerBook.Deal();
            deal.acno = d.acno;
            deal.stockId = d.stockId;
            deal.bs = d.bs;
            deal.kind = d.kind;
            deal.tradeType = "0";
            deal.qty = Long.parseLong(d.qty);
            deal.price = Double.parseDouble(d.price);
            deal.fee = BrokerBook.fee(deal.qty * deal.price);
            deal.date = time(System.currentTimeMillis()).toLocalDate().minusDays(d.daysAgo).format(BrokerBook.DAY);
            deal.time = d.time;
            deal.orderNo = String.format("H%04d", ++n);
            deal.closeNo = String.format("H%05d", n);
            book.deals.add(deal);
        }
        cert = new BrokerCert(users);
    }

    /** Prices from elsewhere (e.g. the quote stand-in's live price by stock number) instead of the own price walk. */
    public synchronized void setPriceSource(Function<String, Double> source) {
        book.setPriceSource(source);
    }

    /**
     * Test hook, the CA's policy: days the next certificate it issues is valid (then 365 again);
     * under 30 its status says "expiring" (31), which makes CapitalCert renew it. Static, for the
     * stand-in that issues next: a test reaches it only through StandInServer, which keeps no handle.
     */
    public static void setNextCertificateDays(int days) {
        BrokerCert.nextDays = days;
    }

    /** Adds the gateway's, the certificate hosts' and the consent page's contexts to a server. */
    public void register(HttpServer server) {
        server.createContext(GATEWAY_PATH, ex -> serve(ex, this::gateway));
        server.createContext("/Gateway/GetRSAPublicKey.ashx", ex -> serve(ex, body -> cert.publicKey().toString()));
        server.createContext("/Gateway/Login.ashx", ex -> serve(ex, body -> cert.login(JsonParser.parseString(body).getAsJsonObject()).toString()));
        server.createContext(MOBILE_GATEWAY_PATH, ex -> serve(ex, body -> mobileGateway(params(ex, body))));
        server.createContext("/vorderGW/NetCertCheckFlag.aspx", ex -> serve(ex, body -> cert.activate(params(ex, body))));
        server.createContext(CONSENT_PATH, ex -> serve(ex, body -> consent(ex, params(ex, body))));
    }

    /** An https server for the *.broker.example hosts (port 443 when they are pointed at 127.0.0.1). */
    public HttpsServer startTls(InetSocketAddress address) throws Exception {
        HttpsServer https = HttpsServer.create(address, 50);
        https.setHttpsConfigurator(new HttpsConfigurator(cert.serverContext()));
        register(https);
        https.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-broker-tls");
            t.setDaemon(true);
            return t;
        }));
        https.start();
        return https;
    }

    /** Trust store (PKCS12) holding the stand-in's CA, which signed its TLS and user certificates. */
    public KeyStore trustStore() throws Exception {
        return cert.trustStore();
    }

    /** A client TLS context that trusts the stand-in's CA, e.g. for HttpsURLConnection.setDefaultSSLSocketFactory. */
    public SSLContext clientSslContext() throws Exception {
        return cert.clientContext();
    }

    /** For a client in this JVM (a test host): its https connections trust the stand-in's CA. */
    public void trustInThisJvm() throws Exception {
        SSLContext ctx = clientSslContext();
        SSLContext.setDefault(ctx);
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
    }

    /**
     * Runs alone: {@code BrokerGateway [httpPort [httpsPort [trustStoreFile]]]}, defaults 18080 (as gatewayurl), 443
     * (0 = no https) and none. The trust store is written with the password "changeit"; give it to
     * the client JVM as -Djavax.net.ssl.trustStore (it holds this run's CA only), with
     * -Djdk.net.hosts.file=stubs/standin/broker/hosts, which points the broker hosts at 127.0.0.1.
     * In one JVM with the client, {@link #trustInThisJvm} does the trust store's part.
     */
    public static void main(String[] args) throws Exception {
        BrokerGateway g = new BrokerGateway();
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080, tls = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        g.register(http);
        http.start();
        System.out.println("broker gateway on http://127.0.0.1:" + http.getAddress().getPort() + GATEWAY_PATH);
        if (tls > 0) System.out.println("broker https hosts on 127.0.0.1:" + g.startTls(new InetSocketAddress("127.0.0.1", tls)).getAddress().getPort());
        if (args.length > 2) {
            try (OutputStream out = Files.newOutputStream(Path.of(args[2]))) {
                g.trustStore().store(out, "changeit".toCharArray());
            }
            System.out.println("trust store " + args[2]);
        }
    }

    // ---- transport ----

    interface Handler {
        String handle(String body) throws Exception;
    }

    private void serve(HttpExchange ex, Handler h) throws IOException {
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            ex.getRequestBody().transferTo(buf);
            String answer;
            synchronized (this) {
                book.advance(System.currentTimeMillis());
                answer = h.handle(buf.toString(StandardCharsets.UTF_8));
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", answer.startsWith("<") ? "text/html; charset=UTF-8" : "text/plain; charset=UTF-8");
            ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception e) {
            byte[] bytes = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(500, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        } finally {
            ex.close();
        }
    }

    /** Query and body fields: a form, or a JSON object's string members. */
    static Map<String, String> params(HttpExchange ex, String body) {
        Map<String, String> map = new LinkedHashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) map.putAll(form(q));
        if (body.trim().startsWith("{")) {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(body).getAsJsonObject().entrySet())
                if (e.getValue().isJsonPrimitive()) map.put(e.getKey(), e.getValue().getAsString());
        } else map.putAll(form(body));
        return map;
    }

    static Map<String, String> form(String body) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) map.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    static LocalDateTime time(long ms) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneId.systemDefault());
    }

    static String str(JsonObject j, String name) {
        JsonElement e = j.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static String sha256Hex(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /** AES-128/CBC/PKCS5, key = first 16 and IV = last 16 hex chars of SHA-256(txid), Base64 (as AppUtil.encryptAes). */
    static Cipher cipher(int mode, String txid) throws Exception {
        String h = sha256Hex(txid);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(h.substring(0, 16).getBytes(StandardCharsets.US_ASCII), "AES"),
                new IvParameterSpec(h.substring(48).getBytes(StandardCharsets.US_ASCII)));
        return c;
    }

    static String checksum(JsonObject req, String txid) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (String f : CHECKSUM.get(txid).split(",")) sb.append(str(req, f));
        sb.append(sha256Hex(txid), 0, 32);
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    // ---- the order gateway ----

    private String gateway(String body) throws Exception {
        Map<String, String> f = form(body);
        String txid = f.getOrDefault("txid", ""), data = f.getOrDefault("data", "").replace(' ', '+');
        JsonObject reply;
        if (!CHECKSUM.containsKey(txid)) {
            reply = result("999", "不支援的交易代號", null);
        } else {
            JsonObject req = null;
            try {
                req = JsonParser.parseString(new String(cipher(Cipher.DECRYPT_MODE, txid).doFinal(
                        java.util.Base64.getMimeDecoder().decode(data)), StandardCharsets.UTF_8).trim()).getAsJsonObject();
            } catch (Exception e) {
                reply = result("998", "資料解密失敗", null);
            }
            if (req == null) reply = result("998", "資料解密失敗", null);
            else if (!checksum(req, txid).equals(str(req, "checksum"))) reply = result("997", "檢查碼錯誤", null);
            else reply = transaction(txid, req);
        }
        return java.util.Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, txid).doFinal(reply.toString().getBytes(StandardCharsets.UTF_8)));
    }

    static JsonObject result(String code, String message, JsonElement datas) {
        JsonObject j = new JsonObject();
        j.addProperty("result", code);
        j.addProperty("message", message);
        if (datas != null) j.add("datas", datas);
        return j;
    }

    /** Counts a wrong password; three in a row lock the user. Returns the reason a login fails, or null. */
    static String checkPassword(User u, String password) {
        if (u == null) return "查無此帳號";
        if (u.errTimes >= 3) return "帳戶已鎖定，請洽營業員";
        if (!u.password.equals(password)) {
            u.errTimes++;
            return u.errTimes >= 3 ? "密碼錯誤，帳戶已鎖定" : "密碼錯誤";
        }
        u.errTimes = 0;
        return null;
    }

    private JsonObject transaction(String txid, JsonObject req) throws Exception {
        String today = time(System.currentTimeMillis()).format(BrokerBook.DAY);
        if ("ICTG_O_01".equals(txid)) return login(req);
        String loginId = str(req, "loginId");
        if (!loginId.equals(sessions.get(str(req, "token")))) return result("908", "連線逾時", null);
        if ("ICTG_O_14".equals(txid)) return result("0", "", book.stockRule(str(req, "stockId")));
        Account account = null;
        for (Account a : users.get(loginId).accounts)
            if (a.acno.equals(str(req, "acno")) && a.brokerId.equals(str(req, "brokerId"))) account = a;
        if (account == null) return result("920", "查無此交易帳號", null);
        String acno = account.acno;
        switch (txid) {
            case "ICTG_O_02":
            case "ICTG_O_03":
                return order(txid, req, loginId, account);
            case "ICTG_O_04":
                return result("0", "", book.replies(acno, str(req, "replyType"), str(req, "product"), str(req, "bs"), str(req, "top"), today));
            case "ICTG_O_05":
                return result("0", "", book.unrealized(acno));
            case "ICTG_O_07":
                return result("0", "", book.realized(acno, str(req, "startDate"), str(req, "endDate")));
            case "ICTG_O_08":
                return result("0", "", book.realizedDetail(acno, str(req, "date"), str(req, "stockId"), str(req, "seqNo")));
            case "ICTG_O_11":
                return result("0", "", book.dayTrading(acno, today));
            case "ICTG_O_12":
                return result("0", "", book.dayTradingDetail(acno, str(req, "stockId"), today));
            default:
                return result("999", "不支援的交易代號", null);
        }
    }

    private JsonObject login(JsonObject req) {
        User u = users.get(str(req, "loginId"));
        String error = checkPassword(u, str(req, "pwd"));
        JsonObject datas = new JsonObject();
        if (error != null) {
            datas.addProperty("errTimes", String.valueOf(u == null ? 0 : u.errTimes));
            return result(u == null ? "905" : u.errTimes >= 3 ? "904" : "902", error, datas);
        }
        if (!u.consentSigned) {
            u.consentKey = token();
            JsonObject j = result("907", "此帳戶尚未簽署 API 服務同意書", null);
            j.addProperty("passwordKey", u.consentKey);
            return j;
        }
        String token = token();
        sessions.put(token, u.loginId);
        datas.addProperty("token", token);
        datas.addProperty("errTimes", "0");
        JsonArray accounts = new JsonArray();
        for (Account a : u.accounts) {
            JsonObject j = new JsonObject();
            j.addProperty("brokerId", a.brokerId);
            j.addProperty("acno", a.acno);
            j.addProperty("custName", a.custName);
            j.addProperty("market", a.market);
            accounts.add(j);
        }
        datas.add("accounts", accounts);
        return result("0", "登入成功", datas);
    }

    private String token() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return BrokerCert.hex(b);
    }

    /**
     * Place (02) or change (03) an order. The order must carry the signed text, which starts with
     * account, stock and quantity, signed with the user's certificate that certId names.
     */
    private JsonObject order(String txid, JsonObject req, String loginId, Account account) {
        String stockId = str(req, "stockId"), qty = str(req, "qty"), rawData = str(req, "rawData");
        if (!rawData.startsWith(account.acno + stockId + qty)) return result("930", "簽章內容與委託不符", null);
        String bad = cert.verify(loginId, str(req, "certId"), rawData, str(req, "sign"));
        if (bad != null) return result("931", bad, null);
        long n;
        double price;
        try {
            n = Long.parseLong(qty);
            price = "ICTG_O_02".equals(txid) && "1".equals(str(req, "priceType")) ? 0 : Double.parseDouble(str(req, "price"));
        } catch (NumberFormatException e) {
            return result("940", "委託數量或價格錯誤", null);
        }
        if ("ICTG_O_03".equals(txid)) {
            BrokerBook.Order o = null;
            for (BrokerBook.Order x : book.orders)
                if (x.acno.equals(account.acno) && x.orderNo.equals(str(req, "orderNo")) && x.stockId.equals(stockId)) o = x;
            if (o == null) return result("941", "查無此委託", null);
            String error = book.modify(o, str(req, "orderType"), n, price);
            return error != null ? result("942", error, null) : result("0", "委託變更成功", book.reply(o));
        }
        BrokerBook.Order o = new BrokerBook.Order();
        o.acno = account.acno;
        o.brokerId = account.brokerId;
        o.stockId = stockId;
        o.bs = str(req, "bs");
        o.kind = BrokerBook.kindOf(str(req, "orderType"));
        o.tradeType = str(req, "tradeType");
        o.priceType = str(req, "priceType");
        o.priceMark = str(req, "priceMark");
        o.condition = str(req, "condition");
        o.qty = n;
        o.price = price;
        if (!"B".equals(o.bs) && !"S".equals(o.bs)) return result("940", "買賣別錯誤", null);
        String error = book.place(o, System.currentTimeMillis());
        return error != null ? result("940", error, null) : result("0", "委託成功", book.reply(o));
    }

    // ---- certificate hosts and the consent page ----

    private String mobileGateway(Map<String, String> p) throws Exception {
        String id = p.getOrDefault("IDNO", ""), cn = p.getOrDefault("CN", "");
        switch (p.getOrDefault("Func", "")) {
            case "CN":
                return cert.commonName(id);
            case "Apply":
                return cert.issue(id, cn, p.getOrDefault("CSR", ""), false);
            case "Renew":
                return cert.issue(id, cn, p.getOrDefault("CSR", ""), true);
            case "Status":
                return cert.status(id, cn, p.getOrDefault("CertHash", ""));
            default:
                return "9|不支援的功能";
        }
    }

    /** GET shows the consent with an agree button; POST (the button) records it for the user. */
    private String consent(HttpExchange ex, Map<String, String> p) {
        User u = users.get(p.getOrDefault("LoginID", ""));
        String key = p.getOrDefault("Token", "");
        String page;
        if (u == null || u.consentKey == null || !u.consentKey.equals(key)) {
            page = "<p>連結已失效，請重新登入後再簽署。</p>";
        } else if ("POST".equals(ex.getRequestMethod())) {
            u.consentSigned = true;
            u.consentKey = null;
            page = "<p>" + u.loginId + " 已完成 API 服務同意書簽署，請回到 App 重新登入。</p>";
        } else {
            page = "<h3>API 服務同意書</h3><p>帳號 " + u.loginId + " 同意透過 API 下單之相關約定。</p>"
                    + "<form method=\"post\"><input type=\"hidden\" name=\"LoginID\" value=\"" + u.loginId + "\">"
                    + "<input type=\"hidden\" name=\"Token\" value=\"" + key + "\"><button type=\"submit\">同意並簽署</button></form>";
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>API 服務同意書</title></head><body>" + page + "</body></html>";
    }
}

// Stand-in for the app's member backend behind server_domain, which can't be had here (details in the class comment).
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app's member backend behind server_domain (every api_* transaction of the AES
 * envelope): members, sessions, OTP, coins and their history, favourite groups, videos, posts,
 * push settings and in-app products, kept in memory while the server runs. Gates stay in force: a
 * new member is unpaid and not admin, a purchase receipt is refused unless it was verified, coins
 * are spent only when credited.
 */
final class MemberApi {
    /** Append order of each transaction's checksum fields (D = deviceToken, deviceUUID, "A"), keyed by txid without "api_". */
    static final Map<String, String> CHECKSUM = new LinkedHashMap<>();

    static {
        String d = "deviceToken,deviceUUID,A";
        CHECKSUM.put("forcibly_update_app", "deviceVersion," + d);
        for (String t : new String[]{"check_member", "query_admin", "get_point", "get_point_list", "video_list",
                "not_open_video_list", "push_list", "favourite_list", "favourite_perspective_list"})
            CHECKSUM.put(t, d + ",memberToken");
        CHECKSUM.put("buy", d + ",memberToken,type,id");
        CHECKSUM.put("del_video", d + ",memberToken,id");
        CHECKSUM.put("push_delete", d + ",memberToken,id");
        CHECKSUM.put("push_status", "memberToken," + d);
        CHECKSUM.put("push_switch", "memberToken,push_status," + d);
        CHECKSUM.put("change_pwd", "memberToken,pwd1,pwd2," + d);
        CHECKSUM.put("check_account", "account," + d);
        CHECKSUM.put("register", "account,mobile,pwd1,pwd2," + d);
        CHECKSUM.put("device_login", "account,pwd,version," + d);
        CHECKSUM.put("re_otp", "memberToken," + d);
        CHECKSUM.put("auth_otp", "code,memberToken," + d);
        CHECKSUM.put("reset_phone", "memberToken,mobile," + d);
        CHECKSUM.put("get_iap", d);
        CHECKSUM.put("update_product_pay", "memberToken,productId,receiptData,transactionId," + d);
        CHECKSUM.put("favourite_stock", d + ",memberToken,groupId");
        CHECKSUM.put("favourite_commit", d + ",memberToken,groupId,groupName");
        CHECKSUM.put("favourite_group_del", d + ",memberToken,groupId");
        CHECKSUM.put("industry_list", d + ",memberToken,secondId");
        CHECKSUM.put("xflash_buy", "product_id,member_id,member_account,no,is_pay");
    }

    static final class Member {
        String uid, account, pwd, mobile, otp;
        boolean verified, paid, admin, push = true;
        int coins;
        final List<String[]> coinLog = new ArrayList<>();
        final Set<String> bought = new HashSet<>();
        final Map<String, Group> groups = new LinkedHashMap<>();
    }

    static final class Group {
        String id, name;
        List<String> stocks = new ArrayList<>();
    }

    static final class Item {
        String id, title, type, content, youtube;
        final String[] image = new String[10];
        int point;
        long release;
    }

    private final Market market;
    private final SecureRandom random = new SecureRandom();
    final Map<String, Member> accounts = new ConcurrentHashMap<>();
    final Map<String, Member> sessions = new ConcurrentHashMap<>();
    final Set<String> verifiedOrders = ConcurrentHashMap.newKeySet();
    final Map<String, Item> videos = new LinkedHashMap<>();
    final Map<String, Item> posts = new LinkedHashMap<>();
    private int nextId = 1;

    MemberApi(Market market) {
        this.market = market;
        for (String[] v : market.records("video")) {
            Item it = new Item();
            it.id = v[1]; it.title = v[2]; it.point = Integer.parseInt(v[3]);
            it.release = market.startTime + Long.parseLong(v[4]) * 86400000L;
            videos.put(it.id, it);
        }
        for (String[] p : market.records("post")) {
            Item it = new Item();
            it.id = p[1]; it.title = p[2]; it.type = p[3]; it.point = Integer.parseInt(p[4]);
            it.release = market.startTime + Long.parseLong(p[5]) * 86400000L;
            it.youtube = "-".equals(p[6]) ? "" : "https://www.youtube.com/watch?v=" + p[6];
            it.content = p[7];
            posts.put(it.id, it);
        }
        for (String[] r : market.records("member")) {
            Member m = new Member();
            m.account = r[1]; m.pwd = r[2]; m.mobile = r[3]; m.uid = newId("m"); m.verified = true;
            accounts.put(m.account, m);
        }
    }

    String newId(String prefix) {
        synchronized (this) {
            return prefix + (nextId++) + Long.toHexString(random.nextLong() & 0xffffL);
        }
    }

    static String time(long t) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t));
    }

    static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("result", "0");
        o.addProperty("message", "");
        return o;
    }

    static JsonObject fail(String code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("result", code);
        o.addProperty("message", message);
        return o;
    }

    static String str(JsonObject req, String name) {
        JsonElement e = req.get(name);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** Answers one decrypted request whose checksum already matched. */
    JsonObject handle(String tx, JsonObject req, String baseUrl) {
        switch (tx) {
            case "forcibly_update_app": {
                JsonObject o = ok();
                o.addProperty("isUpdate", older(str(req, "deviceVersion"), market.version) ? "1" : "0");
                o.addProperty("verifyVersion", market.version);
                return o;
            }
            case "check_account":
                return str(req, "account").isEmpty() ? fail("1", "請輸入帳號")
                        : accounts.containsKey(str(req, "account")) ? fail("1", "此帳號已被使用") : ok();
            case "register": return register(req);
            case "device_login": return login(req);
            case "get_iap": {
                JsonObject o = ok();
                JsonArray list = new JsonArray();
                for (String[] p : market.records("product")) {
                    JsonObject item = new JsonObject();
                    item.addProperty("title", p[3]);
                    item.addProperty("price", p[4]);
                    item.addProperty("tag", p[5]);
                    item.addProperty("android_product_id", p[1]);
                    item.addProperty("ios_product_id", p[2]);
                    list.add(item);
                }
                o.add("productList", list);
                return o;
            }
            case "xflash_buy": return ok();
            default:
        }
        Member m = sessions.get(str(req, "memberToken"));
        if (m == null) return fail("2", "登入資訊已失效，請重新登入");
        switch (tx) {
            case "check_member": return ok();
            case "re_otp":
                sendOtp(m);
                return ok();
            case "auth_otp":
                if (m.otp == null || !m.otp.equals(str(req, "code"))) return fail("1", "驗證碼錯誤");
                m.verified = true;
                m.otp = null;
                return ok();
            case "reset_phone":
                if (!str(req, "mobile").matches("09\\d{8}")) return fail("1", "手機號碼格式錯誤");
                m.mobile = str(req, "mobile");
                m.verified = false;
                return ok();
            case "change_pwd":
                if (str(req, "pwd1").length() < 6 || !str(req, "pwd1").equals(str(req, "pwd2"))) return fail("1", "兩次輸入的密碼不一致或過短");
                m.pwd = str(req, "pwd1");
                return ok();
            case "query_admin": {
                JsonObject o = ok();
                o.addProperty("isAdmin", m.admin ? "1" : "0");
                return o;
            }
            case "get_point": {
                JsonObject o = ok();
                o.addProperty("point", String.valueOf(m.coins));
                return o;
            }
            case "get_point_list": {
                JsonObject o = ok();
                JsonArray list = new JsonArray();
                for (int i = m.coinLog.size() - 1; i >= 0; i--) {
                    JsonObject e = new JsonObject();
                    e.addProperty("title", m.coinLog.get(i)[0]);
                    e.addProperty("createTime", m.coinLog.get(i)[1]);
                    e.addProperty("point", m.coinLog.get(i)[2]);
                    list.add(e);
                }
                o.add("memberPoint", list);
                return o;
            }
            case "buy": return buy(m, str(req, "type"), str(req, "id"));
            case "video_list": case "not_open_video_list": {
                boolean unopened = tx.startsWith("not");
                if (unopened && !m.admin) return fail("1", "權限不足");
                JsonObject o = ok();
                List<JsonObject> rows = new ArrayList<>();
                long now = System.currentTimeMillis();
                synchronized (this) {
                    for (Item v : videos.values()) {
                        if ((v.release > now) != unopened) continue;
                        JsonObject e = new JsonObject();
                        e.addProperty("id", v.id);
                        e.addProperty("title", v.title);
                        e.addProperty("mediaLink", baseUrl + "/media/" + v.id + ".m3u8");
                        e.addProperty("originalLink", baseUrl + "/media/" + v.id + ".mp4");
                        e.addProperty("point", String.valueOf(v.point));
                        e.addProperty("releaseTime", time(v.release));
                        e.addProperty("isBuy", m.bought.contains("1:" + v.id) ? "1" : "0");
                        rows.add(0, e);
                    }
                }
                JsonArray list = new JsonArray();
                rows.forEach(list::add);
                o.add("media", list);
                return o;
            }
            case "del_video": case "push_delete": {
                if (!m.admin) return fail("1", "權限不足");
                synchronized (this) {
                    Item gone = (tx.equals("del_video") ? videos : posts).remove(str(req, "id"));
                    return gone == null ? fail("1", "找不到此項目") : ok();
                }
            }
            case "push_list": return pushList(m, Math.max(1, parseInt(str(req, "page"))), baseUrl);
            case "push_status": {
                JsonObject o = ok();
                o.addProperty("push_status", m.push ? "1" : "0");
                return o;
            }
            case "push_switch":
                m.push = "1".equals(str(req, "push_status"));
                return ok();
            case "update_product_pay": return pay(m, req);
            case "favourite_list": case "favourite_perspective_list": {
                JsonObject o = ok();
                JsonArray pool = new JsonArray();
                synchronized (m) {
                    for (Group g : m.groups.values()) pool.add(group(g, tx.startsWith("favourite_perspective")));
                }
                o.add("pool", pool);
                return o;
            }
            case "favourite_stock": {
                Group g = m.groups.get(str(req, "groupId"));
                if (g == null) return fail("1", "找不到此群組");
                JsonObject o = group(g, true);
                o.addProperty("result", "0");
                o.addProperty("message", "");
                return o;
            }
            case "favourite_commit": return commit(m, req);
            case "favourite_group_del":
                synchronized (m) {
                    return m.groups.remove(str(req, "groupId")) == null ? fail("1", "找不到此群組") : ok();
                }
            case "industry_list": {
                JsonObject o = ok();
                o.addProperty("secondId", str(req, "secondId"));
                JsonArray list = new JsonArray();
                for (Market.Stock s : market.stocks.values())
                    if (s.industryId.equals(str(req, "secondId"))) list.add(stock(s));
                o.add("stocks", list);
                return o;
            }
            default:
                return fail("1", "不支援的交易：" + tx);
        }
    }

    private JsonObject register(JsonObject req) {
        String account = str(req, "account");
        if (account.length() < 4) return fail("1", "帳號至少 4 個字元");
        if (!account.contains("@")) return fail("1", "請輸入有效email信箱");
        if (!str(req, "mobile").matches("09\\d{8}")) return fail("1", "手機號碼格式錯誤");
        if (str(req, "pwd1").length() < 6 || !str(req, "pwd1").equals(str(req, "pwd2"))) return fail("1", "兩次輸入的密碼不一致或過短");
        Member m = new Member();
        m.account = account;
        m.pwd = str(req, "pwd1");
        m.mobile = str(req, "mobile");
        m.uid = newId("m");
        if (accounts.putIfAbsent(account, m) != null) return fail("1", "此帳號已被使用");
        sendOtp(m); // the phone check opens counting down, as after a code was sent
        JsonObject o = ok();
        o.addProperty("memberToken", session(m));
        return o;
    }

    /** Makes a new SMS code for the member's phone and sends it: the SMS gateway's stand-in prints it. */
    private void sendOtp(Member m) {
        m.otp = String.format(java.util.Locale.US, "%06d", random.nextInt(1000000));
        System.out.println("[stand-in SMS] " + m.mobile + ": " + m.otp);
    }

    private JsonObject login(JsonObject req) {
        Member m = accounts.get(str(req, "account"));
        if (m == null || !m.pwd.equals(str(req, "pwd"))) return fail("1", "帳號或密碼錯誤");
        String token = session(m);
        if (!m.verified) {
            JsonObject o = fail("903", "請完成手機驗證");
            o.addProperty("memberToken", token);
            return o;
        }
        JsonObject o = m.paid ? ok() : fail("999", "您尚未訂閱方案，請先購買方案");
        o.addProperty("memberToken", token);
        o.addProperty("memberUid", m.uid);
        o.addProperty("name", m.account);
        o.addProperty("uuid", m.uid);
        o.addProperty("pwd_status", "1");
        o.addProperty("is_pay", m.paid ? "1" : "0");
        o.addProperty("mustEditPwd", "0");
        return o;
    }

    private String session(Member m) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        sessions.put(sb.toString(), m);
        return sb.toString();
    }

    private JsonObject buy(Member m, String type, String id) {
        synchronized (this) {
            Item it = ("1".equals(type) ? videos : posts).get(id);
            if (it == null || !("1".equals(type) || "0".equals(type))) return fail("1", "找不到此項目");
            String key = type + ":" + id;
            synchronized (m) {
                if (m.bought.contains(key) || it.point == 0) return ok();
                if (m.coins < it.point) return fail("1", "金幣不足，請先儲值");
                m.coins -= it.point;
                m.bought.add(key);
                m.coinLog.add(new String[]{"解鎖：" + it.title, time(System.currentTimeMillis()), String.valueOf(-it.point)});
            }
            return ok();
        }
    }

    private JsonObject pushList(Member m, int page, String baseUrl) {
        List<Item> list = new ArrayList<>();
        long now = System.currentTimeMillis();
        synchronized (this) {
            for (Item p : posts.values()) if (p.release <= now || m.admin) list.add(0, p);
        }
        list.sort((a, b) -> Long.compare(b.release, a.release));
        JsonArray daily = new JsonArray();
        for (int i = (page - 1) * 20; i < Math.min(list.size(), page * 20); i++) {
            Item p = list.get(i);
            JsonObject e = new JsonObject();
            e.addProperty("id", p.id);
            e.addProperty("name", p.title);
            e.addProperty("type", p.type);
            e.addProperty("point", String.valueOf(p.point));
            e.addProperty("isBuy", m.bought.contains("0:" + p.id) ? "1" : "0");
            e.addProperty("content", p.content == null ? "" : p.content);
            e.addProperty("youtube", p.youtube == null ? "" : p.youtube);
            e.addProperty("rebot_type", "1");
            e.addProperty("releaseTime", time(p.release));
            for (int k = 0; k < 10; k++)
                e.addProperty(k == 0 ? "images" : "images" + k, p.image[k] == null ? "" : baseUrl + "/media/" + p.image[k]);
            daily.add(e);
        }
        JsonObject o = ok();
        o.add("daily", daily);
        return o;
    }

    /** Applies a purchase only when its order was verified with the store (verifiedOrders) for a known product. */
    private JsonObject pay(Member m, JsonObject req) {
        String order = str(req, "transactionId");
        String[] product = null;
        for (String[] p : market.records("product")) if (p[1].equals(str(req, "productId"))) product = p;
        if (product == null) return fail("1", "查無此商品，請重新登入 !");
        if (order.isEmpty() || !verifiedOrders.remove(order)) return fail("1", "無法驗證購買憑證，請重新登入 !");
        synchronized (m) {
            if ("subs".equals(product[6])) {
                m.paid = true;
            } else {
                m.coins += Integer.parseInt(product[7]);
                m.coinLog.add(new String[]{"儲值：" + product[3], time(System.currentTimeMillis()), product[7]});
            }
        }
        return ok();
    }

    private JsonObject commit(Member m, JsonObject req) {
        String name = str(req, "groupName").trim();
        if (name.isEmpty()) return fail("1", "請輸入群組名稱");
        synchronized (m) {
            Group g = m.groups.get(str(req, "groupId"));
            if (str(req, "groupId").isEmpty()) {
                g = new Group();
                g.id = newId("g");
                m.groups.put(g.id, g);
            } else if (g == null) {
                return fail("1", "找不到此群組");
            }
            g.name = name;
            JsonElement stocks = req.get("stocks");
            if (stocks != null && stocks.isJsonArray()) {
                List<String> list = new ArrayList<>();
                for (JsonElement e : stocks.getAsJsonArray()) {
                    JsonObject s = e.getAsJsonObject();
                    String no = str(s, "stockNo").isEmpty() ? str(s, "stock_no") : str(s, "stockNo");
                    if (market.stocks.containsKey(no) && !list.contains(no)) list.add(no);
                }
                g.stocks = list;
            }
            JsonObject o = ok();
            o.addProperty("groupId", g.id);
            return o;
        }
    }

    private JsonObject group(Group g, boolean withStocks) {
        JsonObject o = new JsonObject();
        o.addProperty("groupId", g.id);
        o.addProperty("groupName", g.name);
        if (withStocks) {
            JsonArray list = new JsonArray();
            for (String no : g.stocks) list.add(stock(market.stocks.get(no)));
            o.add("stocks", list);
        }
        return o;
    }

    static JsonObject stock(Market.Stock s) {
        JsonObject o = new JsonObject();
        o.addProperty("stockNo", s.no);
        o.addProperty("stockName", s.name);
        o.addProperty("marketType", s.market);
        o.addProperty("secondId", s.industryId);
        o.addProperty("secondTitle", s.industry);
        o.addProperty("number", String.valueOf(s.score));
        o.addProperty("major", String.valueOf(s.major));
        o.addProperty("foreign_investor", String.valueOf(s.foreign));
        o.addProperty("investment_trust", String.valueOf(s.trust));
        return o;
    }

    static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** True when dotted version a is lower than b. */
    static boolean older(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? parseInt(x[i]) : 0, q = i < y.length ? parseInt(y[i]) : 0;
            if (p != q) return p < q;
        }
        return false;
    }
}

// Stand-in for the broker's order book and accounts, which can't be had here (details in the class comment).
package standin.broker;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Function;

/**
 * Stand-in for the broker's order book and accounts behind its gateway (the ICTG_O_* transactions):
 * working orders, their matching against a moving price, the deals, and everything that follows
 * from the deals (positions, unrealized and realized P&amp;L, day trading, credit quotas). The
 * stocks, their reference prices and the accounts' earlier deals come from broker.json; nothing
 * is stored that can be computed from the deals.
 */
final class BrokerBook {
    static final DateTimeFormatter DAY = DateTimeFormatter.BASIC_ISO_DATE;
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HHmmss");
    static final long STEP_MS = 2000;

    static final class Stock {
        String no, name, creditStopFlag = "0", contra = "1";
        double ref, price;
        int creditPercent = 60, lendPercent = 90, creditQuota = 9999, lendQuota = 9999;
        Random random;
    }

    static final class Order {
        String acno, brokerId, stockId, bs, kind, tradeType, priceType, priceMark, condition, orderNo, orseq, date, time, status;
        double price;
        long qty, filled; // qty: as placed, less reductions
        double filledAmount;
        boolean cancelled;

        long remaining() {
            return cancelled ? 0 : qty - filled;
        }
    }

    static final class Deal {
        String acno, stockId, bs, kind, tradeType, orderNo, closeNo, date, time;
        long qty;
        double price;
        long fee, tax;
    }

    /** What a closing deal realized: the open lots (or parts of them) it closed. */
    static final class Close {
        Deal deal;
        final List<Deal> legs = new ArrayList<>(); // opening parts, qty = closed part, fee/tax prorated
        long cost, proceeds, profit, dayQty, dayProfit;
    }

    final Map<String, Stock> stocks = new LinkedHashMap<>();
    final List<Order> orders = new ArrayList<>();
    final List<Deal> deals = new ArrayList<>();
    private Function<String, Double> priceSource;
    private long lastStep;
    private int orderSeq, dealSeq;

    void setPriceSource(Function<String, Double> source) {
        priceSource = source;
    }

    // ---- prices ----

    static double tick(double p) {
        return p < 10 ? 0.01 : p < 50 ? 0.05 : p < 100 ? 0.1 : p < 500 ? 0.5 : p < 1000 ? 1 : 5;
    }

    static double round(double p) {
        double t = tick(p);
        return Math.round(Math.round(p / t) * t * 100) / 100.0;
    }

    static boolean onTick(double p) {
        double t = tick(p);
        return Math.abs(Math.round(p / t) * t - p) < 1e-6;
    }

    double upLimit(Stock s) {
        return Math.floor(s.ref * 1.1 / tick(s.ref * 1.1) + 1e-9) * tick(s.ref * 1.1);
    }

    double downLimit(Stock s) {
        return Math.ceil(s.ref * 0.9 / tick(s.ref * 0.9) - 1e-9) * tick(s.ref * 0.9);
    }

    /**
     * Moves every price to now and matches the working orders at each step on the way, so a fill
     * carries the time its price was reached. Without an outside price source the price walks one
     * tick at a time around the reference price, within the daily limits.
     */
    void advance(long now) {
        if (lastStep == 0) lastStep = now - STEP_MS;
        if (priceSource != null) {
            for (Stock s : stocks.values()) {
                Double p = priceSource.apply(s.no);
                if (p != null && p > 0) s.price = p;
            }
            lastStep = now;
            match(now);
            return;
        }
        // The catch-up loop replays at most 600 steps of 2 s, so when more than 20 minutes have
        // passed since the last call, the simulated walk restarts 20 minutes before now and the
        // steps before that are skipped. A market feed would keep no such cap.
        for (long t = Math.max(lastStep + STEP_MS, now - 600 * STEP_MS); t <= now; t += STEP_MS) {
            for (Stock s : stocks.values()) {
                double drift = (s.ref - s.price) / s.ref * 20;
                double r = s.random.nextGaussian() + drift;
                double next = s.price + (r > 0.6 ? 1 : r < -0.6 ? -1 : 0) * tick(s.price);
                s.price = Math.max(downLimit(s), Math.min(upLimit(s), round(next)));
            }
            match(t);
            lastStep = t;
        }
    }

    // ---- orders ----

    /** Opening side per kind: cash and margin positions open with a buy, short positions with a sell. */
    static String openSide(String kind) {
        return "融券".equals(kind) || "借券".equals(kind) ? "S" : "B";
    }

    static String kindOf(String orderType) {
        switch (orderType == null ? "" : orderType) {
            case "2": return "融資";
            case "3": return "融券";
            case "4": return "借券";
            default: return "現股";
        }
    }

    static String conditionOf(String kind) {
        switch (kind) {
            case "融資": return "3";
            case "融券": return "4";
            case "借券": return "5";
            default: return "0";
        }
    }

    static String cateOf(String tradeType) {
        return "2".equals(tradeType) ? "C" : "3".equals(tradeType) ? "B" : "A";
    }

    /** Shares of the account's position of this kind that no working closing order holds back. */
    long available(String acno, String stockId, String kind, String bs) {
        long held = 0;
        for (long[] p : replay(acno).positions(acno, stockId, kind)) held += p[0];
        for (Order o : orders)
            if (o.acno.equals(acno) && o.stockId.equals(stockId) && o.kind.equals(kind) && o.bs.equals(bs)) held -= o.remaining();
        return held;
    }

    /** Validates and books an order; returns an error text, or null with the order added. */
    String place(Order o, long now) {
        Stock s = stocks.get(o.stockId);
        if (s == null) return "查無此商品代號";
        if (o.qty <= 0) return "委託數量錯誤";
        if ("0".equals(o.tradeType) && o.qty % 1000 != 0) return "整股委託數量須為 1,000 股的倍數";
        if ("2".equals(o.tradeType) && o.qty >= 1000) return "零股委託數量須小於 1,000 股";
        if (!"2".equals(o.tradeType) && o.qty > 499000) return "整股單筆委託不可超過 499 張";
        if (!"1".equals(o.priceType) && (!onTick(o.price) || o.price < downLimit(s) - 1e-6 || o.price > upLimit(s) + 1e-6))
            return "委託價格超出漲跌停範圍或不符升降單位";
        if ("借券".equals(o.kind) && !"S".equals(o.bs)) return "借券僅能賣出";
        if (!openSide(o.kind).equals(o.bs)) {
            if (available(o.acno, o.stockId, o.kind, o.bs) < o.qty) return "庫存不足，可委託股數不足";
        } else if ("融資".equals(o.kind)) {
            if (!"0".equals(s.creditStopFlag)) return "此商品暫停融資";
            if (creditLeft(s, true) * 1000 < o.qty) return "融資額度不足";
        } else if ("融券".equals(o.kind)) {
            if (!"0".equals(s.creditStopFlag)) return "此商品暫停融券";
            if (creditLeft(s, false) * 1000 < o.qty) return "融券額度不足";
        }
        LocalDateTime at = BrokerGateway.time(now);
        o.date = at.format(DAY);
        o.time = at.format(TIME);
        o.orderNo = String.format("W%04d", ++orderSeq);
        o.orseq = o.date + String.format("%05d", orderSeq);
        if ("1".equals(o.priceType)) o.price = s.price;
        orders.add(o);
        match(now);
        // IOC / FOK: what could not be filled at once is cancelled (a fill takes all that is left, so FOK is all or nothing)
        if (("1".equals(o.condition) || "2".equals(o.condition)) && o.remaining() > 0) o.cancelled = true;
        return null;
    }

    /** Quota left in lots: the stock's quota less what margin buys (short sells) used today. */
    int creditLeft(Stock s, boolean margin) {
        int quota = margin ? s.creditQuota : s.lendQuota;
        if (quota == 9999) return 9999;
        String today = BrokerGateway.time(System.currentTimeMillis()).format(DAY);
        long used = 0;
        for (Order o : orders)
            if (o.stockId.equals(s.no) && o.date.equals(today) && o.kind.equals(margin ? "融資" : "融券") && o.bs.equals(margin ? "B" : "S"))
                used += o.filled + o.remaining();
        return (int) Math.max(0, quota - used / 1000);
    }

    /** D cancels what is left, C reduces by qty, P reprices what is left. */
    String modify(Order o, String mode, long qty, double price) {
        if (o.remaining() <= 0) return "此委託已無剩餘股數，無法變更";
        Stock s = stocks.get(o.stockId);
        switch (mode) {
            case "D":
                o.cancelled = true;
                return null;
            case "C":
                if (qty <= 0 || qty > o.remaining()) return "減量股數須大於 0 且不可大於剩餘股數";
                o.qty -= qty;
                if (o.remaining() == 0) o.cancelled = true;
                return null;
            case "P":
                if (!onTick(price) || price < downLimit(s) - 1e-6 || price > upLimit(s) + 1e-6) return "委託價格超出漲跌停範圍或不符升降單位";
                o.price = price;
                o.priceType = "2";
                return null;
            default:
                return "委託方式錯誤";
        }
    }

    private void match(long t) {
        LocalDateTime at = BrokerGateway.time(t);
        for (Order o : orders) {
            if (o.remaining() <= 0) continue;
            Stock s = stocks.get(o.stockId);
            boolean cross = "1".equals(o.priceType) || ("B".equals(o.bs) ? s.price <= o.price + 1e-6 : s.price >= o.price - 1e-6);
            if (!cross) continue;
            Deal d = new Deal();
            d.acno = o.acno;
            d.stockId = o.stockId;
            d.bs = o.bs;
            d.kind = o.kind;
            d.tradeType = o.tradeType;
            d.orderNo = o.orderNo;
            d.closeNo = String.format("%06d", ++dealSeq);
            d.date = at.format(DAY);
            d.time = at.format(TIME);
            // Every order whose limit the current price meets fills all its remaining shares in
            // one deal at that price, with no opposite order or traded volume needed. On an
            // exchange an order fills only against opposite orders and can fill in parts over
            // time.
            d.qty = o.remaining();
            d.price = s.price; // at or better than the limit
            d.fee = fee(d.qty * d.price);
            o.filled += d.qty;
            o.filledAmount += d.qty * d.price;
            deals.add(d);
        }
    }

    static long fee(double amount) {
        return Math.max(20, (long) Math.floor(amount * 0.001425));
    }

    static long tax(double amount, boolean dayTrade) {
        return (long) Math.floor(amount * (dayTrade ? 0.0015 : 0.003));
    }

    /** Order status codes as the entrust page reads them. */
    static String status(Order o) {
        if (o.filled >= o.qty && o.filled > 0) return "2";
        if (o.cancelled) return o.filled > 0 ? "4" : "3";
        return o.filled > 0 ? "5" : "7";
    }

    // ---- what follows from the deals ----

    static final class Replay {
        final Map<String, List<Deal>> lots = new LinkedHashMap<>(); // acno|stock|kind -> open parts (qty left)
        final List<Close> closes = new ArrayList<>();
        final Map<Deal, Long> taxes = new HashMap<>();

        List<long[]> positions(String acno, String stockId, String kind) {
            List<long[]> out = new ArrayList<>();
            for (Deal lot : lots.getOrDefault(acno + "|" + stockId + "|" + kind, List.of())) out.add(new long[]{lot.qty});
            return out;
        }
    }

    /**
     * Replays the deals in time order: an opening deal adds a lot, a closing deal closes lots (the
     * same day's cash lots first, which is day trading, then the oldest), and what it closed is
     * realized. Sell taxes are 0.3%, 0.15% for the day-traded part.
     */
    Replay replay(String onlyAcno) {
        Replay r = new Replay();
        List<Deal> sorted = new ArrayList<>(deals);
        sorted.sort((a, b) -> (a.date + a.time + a.closeNo).compareTo(b.date + b.time + b.closeNo));
        for (Deal d : sorted) {
            if (onlyAcno != null && !onlyAcno.equals(d.acno)) continue;
            String key = d.acno + "|" + d.stockId + "|" + d.kind;
            List<Deal> open = r.lots.computeIfAbsent(key, k -> new ArrayList<>());
            if (openSide(d.kind).equals(d.bs)) {
                Deal lot = copy(d);
                if ("S".equals(d.bs)) lot.tax = tax(d.qty * d.price, false);
                r.taxes.put(d, lot.tax);
                open.add(lot);
                continue;
            }
            Close c = new Close();
            c.deal = d;
            long left = d.qty;
            List<Deal> order = new ArrayList<>();
            if ("現股".equals(d.kind)) for (Deal lot : open) if (lot.date.equals(d.date)) order.add(lot);
            for (Deal lot : open) if (!order.contains(lot)) order.add(lot);
            long sellTax = 0;
            for (Deal lot : order) {
                if (left == 0) break;
                long part = Math.min(left, lot.qty);
                Deal leg = copy(lot);
                leg.qty = part;
                leg.fee = Math.round(lot.fee * (double) part / lot.qty);
                leg.tax = Math.round(lot.tax * (double) part / lot.qty);
                lot.fee -= leg.fee;
                lot.tax -= leg.tax;
                lot.qty -= part;
                left -= part;
                c.legs.add(leg);
                boolean day = "現股".equals(d.kind) && lot.date.equals(d.date);
                if ("S".equals(d.bs)) sellTax += tax(part * d.price, day);
                if (day) c.dayQty += part;
            }
            open.removeIf(l -> l.qty == 0);
            r.taxes.put(d, sellTax);
            long closeFee = d.fee, closeAmount = Math.round(d.qty * d.price);
            long legAmount = 0, legFee = 0, legTax = 0, dayAmount = 0, dayLegCost = 0;
            for (Deal leg : c.legs) {
                long amount = Math.round(leg.qty * leg.price);
                legAmount += amount;
                legFee += leg.fee;
                legTax += leg.tax;
                if ("現股".equals(d.kind) && leg.date.equals(d.date)) {
                    dayAmount += amount;
                    dayLegCost += amount + leg.fee;
                }
            }
            if ("B".equals(openSide(d.kind))) {
                c.cost = legAmount + legFee;
                c.proceeds = closeAmount - closeFee - sellTax;
            } else {
                c.cost = closeAmount + closeFee;
                c.proceeds = legAmount - legFee - legTax;
            }
            c.profit = c.proceeds - c.cost;
            if (c.dayQty > 0) {
                double share = (double) c.dayQty / d.qty;
                long dayProceeds = Math.round(c.dayQty * d.price) - Math.round(closeFee * share) - tax(c.dayQty * d.price, true);
                c.dayProfit = dayProceeds - dayLegCost;
            }
            r.closes.add(c);
        }
        return r;
    }

    private static Deal copy(Deal d) {
        Deal c = new Deal();
        c.acno = d.acno;
        c.stockId = d.stockId;
        c.bs = d.bs;
        c.kind = d.kind;
        c.tradeType = d.tradeType;
        c.orderNo = d.orderNo;
        c.closeNo = d.closeNo;
        c.date = d.date;
        c.time = d.time;
        c.qty = d.qty;
        c.price = d.price;
        c.fee = d.fee;
        c.tax = d.tax;
        return c;
    }

    // ---- replies, in the gateway's field names (all values text) ----

    static String num(double v) {
        return String.format("%.2f", v);
    }

    static String roc(String yyyyMMdd) {
        return (Integer.parseInt(yyyyMMdd.substring(0, 4)) - 1911) + yyyyMMdd.substring(4);
    }

    JsonObject reply(Order o) {
        JsonObject j = new JsonObject();
        Stock s = stocks.get(o.stockId);
        j.addProperty("productCode", o.stockId);
        j.addProperty("productName", s.name);
        j.addProperty("orderNo", o.orderNo);
        j.addProperty("orderDate", o.date);
        j.addProperty("orderTime", o.time);
        j.addProperty("orderStatus", status(o));
        j.addProperty("orderCate", cateOf(o.tradeType));
        j.addProperty("orderCondition", conditionOf(o.kind));
        j.addProperty("orderMode", o.priceType);
        j.addProperty("condition", o.condition);
        j.addProperty("bs", o.bs);
        j.addProperty("priceMark", o.priceMark);
        j.addProperty("originalKeyNo", o.orseq);
        j.addProperty("price", num(o.price));
        j.addProperty("averagePrice", num(o.filled > 0 ? o.filledAmount / o.filled : 0));
        j.addProperty("qty", String.valueOf(o.qty));
        j.addProperty("originalQty", String.valueOf(o.qty)); // the order as it stands after reductions
        j.addProperty("remainingQty", String.valueOf(o.remaining()));
        j.addProperty("txQty", String.valueOf(o.filled));
        return j;
    }

    JsonObject reply(Deal d, long tax) {
        Order o = null;
        for (Order x : orders) if (x.orderNo.equals(d.orderNo)) o = x;
        JsonObject j = o != null ? reply(o) : new JsonObject();
        j.addProperty("productCode", d.stockId);
        j.addProperty("productName", stocks.get(d.stockId).name);
        j.addProperty("orderNo", d.orderNo);
        j.addProperty("bs", d.bs);
        j.addProperty("orderCate", cateOf(d.tradeType));
        j.addProperty("orderCondition", conditionOf(d.kind));
        j.addProperty("price", num(d.price));
        j.addProperty("txQty", String.valueOf(d.qty));
        j.addProperty("closeNo", d.closeNo);
        j.addProperty("closeDate", d.date);
        j.addProperty("closeTime", d.time);
        j.addProperty("fee", String.valueOf(d.fee));
        j.addProperty("tax", String.valueOf(tax));
        return j;
    }

    /** ICTG_O_04: today's orders ("O") or deals ("D") of the account, oldest first, the last top ones. */
    JsonArray replies(String acno, String type, String product, String bs, String top, String today) {
        List<JsonObject> out = new ArrayList<>();
        if ("D".equals(type)) {
            Replay r = replay(acno);
            for (Deal d : deals)
                if (d.acno.equals(acno) && d.date.equals(today) && matches(d.stockId, product) && matches(d.bs, bs))
                    out.add(reply(d, r.taxes.getOrDefault(d, 0L)));
        } else {
            for (Order o : orders)
                if (o.acno.equals(acno) && o.date.equals(today) && matches(o.stockId, product) && matches(o.bs, bs))
                    out.add(reply(o));
        }
        int n = top != null && top.matches("\\d+") && Integer.parseInt(top) > 0 ? Integer.parseInt(top) : out.size();
        JsonArray a = new JsonArray();
        for (JsonObject j : out.subList(Math.max(0, out.size() - n), out.size())) a.add(j);
        return a;
    }

    private static boolean matches(String value, String filter) {
        return filter == null || filter.isEmpty() || filter.equals(value);
    }

    /** ICTG_O_05: one row per held stock and kind, then the 臺幣 total row (tradeKind 9999). */
    JsonArray unrealized(String acno) {
        Replay r = replay(acno);
        JsonArray a = new JsonArray();
        long tCost = 0, tValue = 0, tProfit = 0;
        for (Map.Entry<String, List<Deal>> e : r.lots.entrySet()) {
            if (e.getValue().isEmpty()) continue;
            String[] k = e.getKey().split("\\|");
            Stock s = stocks.get(k[1]);
            long shares = 0, amount = 0, fees = 0, taxes = 0;
            for (Deal lot : e.getValue()) {
                shares += lot.qty;
                amount += Math.round(lot.qty * lot.price);
                fees += lot.fee;
                taxes += lot.tax;
            }
            long value = Math.round(shares * s.price), cost, profit;
            if ("B".equals(openSide(k[2]))) {
                cost = amount + fees;
                profit = value - fee(value) - tax(value, false) - cost;
            } else {
                cost = amount - fees - taxes;
                profit = cost - value - fee(value);
            }
            long pending = 0;
            for (Order o : orders)
                if (o.acno.equals(acno) && o.stockId.equals(k[1]) && o.kind.equals(k[2]) && !o.bs.equals(openSide(k[2]))) pending += o.remaining();
            JsonObject j = new JsonObject();
            j.addProperty("stockId", s.no);
            j.addProperty("stockName", s.name);
            j.addProperty("tradeKind", k[2]);
            j.addProperty("currency", "臺幣");
            j.addProperty("stockNos", String.valueOf(shares));
            j.addProperty("unknowNos", String.valueOf(pending));
            j.addProperty("marketPrice", num(s.price));
            j.addProperty("avgPrice", num((double) cost / shares));
            j.addProperty("marketValue", String.valueOf(value));
            j.addProperty("cost", String.valueOf(cost));
            j.addProperty("profit", String.valueOf(profit));
            j.addProperty("ratio", num(cost == 0 ? 0 : profit * 100.0 / cost));
            a.add(j);
            tCost += cost;
            tValue += value;
            tProfit += profit;
        }
        JsonObject t = new JsonObject();
        t.addProperty("stockId", "");
        t.addProperty("stockName", "合計");
        t.addProperty("tradeKind", "9999");
        t.addProperty("currency", "臺幣");
        t.addProperty("marketValue", String.valueOf(tValue));
        t.addProperty("cost", String.valueOf(tCost));
        t.addProperty("profit", String.valueOf(tProfit));
        t.addProperty("ratio", num(tCost == 0 ? 0 : tProfit * 100.0 / tCost));
        a.add(t);
        return a;
    }

    /** ICTG_O_07: one row per closing deal between the two dates (yyyyMMdd, both included). */
    JsonArray realized(String acno, String start, String end) {
        JsonArray a = new JsonArray();
        for (Close c : replay(acno).closes) {
            Deal d = c.deal;
            if (d.date.compareTo(start) < 0 || d.date.compareTo(end) > 0) continue;
            JsonObject j = new JsonObject();
            j.addProperty("ymd", roc(d.date));
            j.addProperty("companyNo", d.stockId);
            j.addProperty("bCompanyNames", stocks.get(d.stockId).name);
            j.addProperty("kind", d.kind + ("B".equals(d.bs) ? "買進" : "賣出"));
            j.addProperty("kindN", conditionOf(d.kind));
            j.addProperty("dFlag", "Y");
            j.addProperty("seqnoS", d.orderNo);
            j.addProperty("seqnorS", d.closeNo);
            j.addProperty("stockNos", String.valueOf(d.qty));
            j.addProperty("price", num(d.price));
            j.addProperty("profit", String.valueOf(c.profit));
            j.addProperty("ratio", num(c.cost == 0 ? 0 : c.profit * 100.0 / c.cost));
            a.add(j);
        }
        return a;
    }

    /** ICTG_O_08: the lots a closing deal closed, the closing deal itself, then the total (9999). */
    JsonArray realizedDetail(String acno, String rocDate, String stockId, String closeNo) {
        JsonArray a = new JsonArray();
        for (Close c : replay(acno).closes) {
            Deal d = c.deal;
            if (!d.closeNo.equals(closeNo) || !d.stockId.equals(stockId) || !roc(d.date).equals(rocDate)) continue;
            Stock s = stocks.get(d.stockId);
            long total = 0;
            List<Deal> rows = new ArrayList<>(c.legs);
            Deal closing = copy(d);
            closing.tax = 0;
            for (Deal leg : c.legs) if ("現股".equals(d.kind) && "S".equals(d.bs)) closing.tax += tax(leg.qty * d.price, leg.date.equals(d.date));
            if ("S".equals(d.bs) && !"現股".equals(d.kind)) closing.tax = tax(d.qty * d.price, false);
            rows.add(closing);
            for (Deal row : rows) {
                long amount = Math.round(row.qty * row.price);
                long pay = "S".equals(row.bs) ? amount - row.fee - row.tax : -(amount + row.fee);
                double loan = "融資".equals(row.kind) ? s.creditPercent / 100.0 : "融券".equals(row.kind) ? s.lendPercent / 100.0 : 0;
                long days = LocalDate.parse(row.date, DAY).until(LocalDate.parse(d.date, DAY)).getDays();
                long interest = row == closing || !"融資".equals(row.kind) ? 0 : Math.round(amount * loan * 0.0645 * days / 365);
                JsonObject j = new JsonObject();
                j.addProperty("ymd", roc(row.date));
                j.addProperty("tradeKind", row.kind);
                j.addProperty("bs", row.bs);
                j.addProperty("price", num(row.price));
                j.addProperty("stockNos", String.valueOf(row.qty));
                j.addProperty("hCharge", String.valueOf(row.fee));
                j.addProperty("hTax", String.valueOf(row.tax));
                j.addProperty("selfSecu", String.valueOf(loan == 0 ? 0 : Math.round("融資".equals(row.kind) ? amount * (1 - loan) : amount * loan)));
                j.addProperty("loanMort", String.valueOf(Math.round(amount * loan)));
                j.addProperty("loanInterest", String.valueOf(interest));
                j.addProperty("payamt", String.valueOf(pay - interest));
                a.add(j);
                total += pay - interest;
            }
            JsonObject t = new JsonObject();
            t.addProperty("ymd", roc(d.date));
            t.addProperty("tradeKind", "9999");
            t.addProperty("payamt", String.valueOf(total));
            a.add(t);
        }
        return a;
    }

    /** ICTG_O_11: today's day trades (cash, same-day lots closed), one row per stock. */
    JsonArray dayTrading(String acno, String today) {
        Map<String, long[]> per = new LinkedHashMap<>(); // qty, profit, closing amount, cost
        for (Close c : replay(acno).closes) {
            if (c.dayQty == 0 || !c.deal.date.equals(today)) continue;
            long[] v = per.computeIfAbsent(c.deal.stockId, k -> new long[4]);
            v[0] += c.dayQty;
            v[1] += c.dayProfit;
            v[2] += Math.round(c.dayQty * c.deal.price);
            for (Deal leg : c.legs) if (leg.date.equals(today)) v[3] += Math.round(leg.qty * leg.price) + leg.fee;
        }
        JsonArray a = new JsonArray();
        for (Map.Entry<String, long[]> e : per.entrySet()) {
            long[] v = e.getValue();
            JsonObject j = new JsonObject();
            j.addProperty("stockId", e.getKey());
            j.addProperty("stockName", e.getKey() + " " + stocks.get(e.getKey()).name);
            j.addProperty("seqno", "1");
            j.addProperty("detail", "Y");
            j.addProperty("price", num((double) v[2] / v[0]));
            j.addProperty("offNos", String.valueOf(v[0]));
            j.addProperty("realProfit", String.valueOf(v[1]));
            j.addProperty("ratio", num(v[3] == 0 ? 0 : v[1] * 100.0 / v[3]) + "%");
            a.add(j);
        }
        return a;
    }

    /** ICTG_O_12: today's cash deals of the stock with the part of each that was day-traded. */
    JsonArray dayTradingDetail(String acno, String stockId, String today) {
        Replay r = replay(acno);
        Map<String, Long> off = new HashMap<>();
        for (Close c : r.closes) {
            if (c.dayQty == 0 || !c.deal.date.equals(today)) continue;
            off.merge(c.deal.closeNo, c.dayQty, Long::sum);
            for (Deal leg : c.legs) if (leg.date.equals(today)) off.merge(leg.closeNo, leg.qty, Long::sum);
        }
        JsonArray a = new JsonArray();
        for (Deal d : deals) {
            if (!d.acno.equals(acno) || !d.stockId.equals(stockId) || !d.date.equals(today) || !off.containsKey(d.closeNo)) continue;
            long offQty = off.get(d.closeNo), amount = Math.round(d.qty * d.price), tax = r.taxes.getOrDefault(d, 0L);
            long preCharge = Math.round(d.fee * (double) offQty / d.qty);
            JsonObject j = new JsonObject();
            j.addProperty("nos", String.valueOf(d.qty));
            j.addProperty("offNos", String.valueOf(offQty));
            j.addProperty("price", num(d.price));
            j.addProperty("cost", String.valueOf(amount));
            j.addProperty("charge", String.valueOf(d.fee));
            j.addProperty("preCharge", String.valueOf(preCharge));
            j.addProperty("tax", String.valueOf(tax));
            j.addProperty("preTax", String.valueOf("S".equals(d.bs) ? tax(offQty * d.price, true) : 0));
            j.addProperty("payamt", String.valueOf("S".equals(d.bs) ? amount - d.fee - tax : -(amount + d.fee)));
            a.add(j);
        }
        return a;
    }

    /** ICTG_O_14: the stock's credit rule with today's quotas left. */
    JsonArray stockRule(String stockId) {
        JsonArray a = new JsonArray();
        Stock s = stocks.get(stockId);
        if (s == null) return a;
        JsonObject j = new JsonObject();
        j.addProperty("companyNo", s.no);
        j.addProperty("creditStopFlag", s.creditStopFlag);
        j.addProperty("creditPercent", String.valueOf(s.creditPercent));
        j.addProperty("lendPercent", String.valueOf(s.lendPercent));
        j.addProperty("creditQuota", String.valueOf(creditLeft(s, true)));
        j.addProperty("lendQuota", String.valueOf(creditLeft(s, false)));
        j.addProperty("contra", s.contra);
        a.add(j);
        return a;
    }
}

// Stand-in for the indicator and stock-pool feeds of the app's STOMP host, which can't be had here (details in the class comment).
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.function.Predicate;

/**
 * Stand-in for the indicator and stock-pool feeds of the app's "AppWave" STOMP host: each value is
 * computed from Market's daily bars and live session (KD, RSI, MACD, average price, large/small
 * order flow, cost lines, volume by price) and each pool is the set of stocks that meets the rule
 * its name states (chip score bands, accumulation, crossing the moving average, movers).
 */
final class Indicators {
    private Indicators() {
    }

    private static String f(double v) {
        return String.format(Locale.US, "%.2f", v);
    }

    private static double ma(List<Market.Bar> b, int n, int end) {
        double sum = 0;
        int k = 0;
        for (int i = Math.max(0, end - n + 1); i <= end; i++, k++) sum += b.get(i).close;
        return k == 0 ? 0 : sum / k;
    }

    private static double ret(List<Market.Bar> b, int n) {
        int last = b.size() - 1;
        return b.get(last).close / b.get(Math.max(0, last - n)).close - 1;
    }

    private static long sum(List<Market.Bar> b, int n, int who) {
        long s = 0;
        for (int i = Math.max(0, b.size() - n); i < b.size(); i++)
            s += who == 0 ? b.get(i).major : who == 1 ? b.get(i).foreign : b.get(i).trust;
        return s;
    }

    /** Ticks of at least this volume count as large (main-force) orders. */
    private static long large(Market.Stock s) {
        return Math.max(5, s.days.get(s.days.size() - 1).volume / 1500);
    }

    /** The value of the indicator topic NAME.NO (ws_api_get_*) for a stock, or null for an unknown name. */
    static String value(Market market, String name, Market.Stock s) {
        List<Market.Bar> b = market.withToday(s);
        int last = b.size() - 1;
        switch (name) {
            case "avg":
                synchronized (market) {
                    return f(s.volume == 0 ? s.ref : s.amount / 1000.0 / s.volume);
                }
            case "kd": {
                double k = 50;
                for (int i = 0; i <= last; i++) {
                    double hi = b.get(i).high, lo = b.get(i).low;
                    for (int j = Math.max(0, i - 8); j < i; j++) {
                        hi = Math.max(hi, b.get(j).high);
                        lo = Math.min(lo, b.get(j).low);
                    }
                    k = k * 2 / 3 + (hi == lo ? 50 : (b.get(i).close - lo) / (hi - lo) * 100) / 3;
                }
                return f(k);
            }
            case "rsi": {
                double up = 0, down = 0;
                for (int i = Math.max(1, last - 13); i <= last; i++) {
                    double d = b.get(i).close - b.get(i - 1).close;
                    if (d > 0) up += d; else down -= d;
                }
                return f(up + down == 0 ? 50 : up / (up + down) * 100);
            }
            case "macd": {
                double e12 = b.get(0).close, e26 = e12, m = 0;
                for (Market.Bar x : b) {
                    e12 += (x.close - e12) * 2 / 13;
                    e26 += (x.close - e26) * 2 / 27;
                    m += (e12 - e26 - m) * 2 / 10;
                }
                return f(e12 - e26 - m);
            }
            case "match3dayHigh": {
                double hi = 0;
                for (int i = Math.max(0, last - 2); i <= last; i++) hi = Math.max(hi, b.get(i).high);
                return f(hi);
            }
            case "retail": {
                long small = 0, all = 0, big = large(s);
                synchronized (market) {
                    for (Market.Tick t : s.ticks) {
                        all += t.volume;
                        if (t.volume < big) small += t.volume;
                    }
                }
                return String.valueOf(all == 0 ? 50 : Math.round(small * 100.0 / all));
            }
            case "buySellCombo": {
                Market.Bar y = s.days.get(s.days.size() - 1);
                long[] flows = {y.foreign, y.trust, y.dealer, y.major, s.buyVolume - s.sellVolume};
                int buy = 0, sell = 0;
                for (int i = 0; i < flows.length; i++) {
                    if (flows[i] > 0) buy |= 1 << i;
                    if (flows[i] < 0) sell |= 1 << i;
                }
                JsonObject o = new JsonObject();
                o.addProperty("buy", buy);
                o.addProperty("sell", sell);
                return o.toString();
            }
            case "largeLoose": case "largeLooseValue": case "bubble": case "ballLine":
                return flow(market, name, s);
            case "offensiveDefensiveLine": {
                JsonObject o = new JsonObject();
                o.addProperty("major", Math.round(cost(b, 0, true)));
                o.addProperty("foreignBuy", Math.round(cost(b, 1, true)));
                o.addProperty("foreignSell", Math.round(cost(b, 1, false)));
                o.addProperty("trustBuy", Math.round(cost(b, 2, true)));
                o.addProperty("trustSell", Math.round(cost(b, 2, false)));
                return o.toString();
            }
            case "priceAmountPre2day": case "priceAmount5day": case "priceAmount10day": {
                int n = name.endsWith("2day") ? 2 : name.endsWith("10day") ? 10 : 5;
                TreeMap<Double, Long> map = new TreeMap<>();
                for (int i = Math.max(0, s.days.size() - n); i < s.days.size(); i++) {
                    Market.Bar x = s.days.get(i);
                    for (double p : new double[]{x.open, x.close, Market.round((x.high + x.low) / 2)})
                        map.merge(p, x.volume / 3, Long::sum);
                }
                JsonObject o = new JsonObject();
                map.forEach((p, v) -> o.addProperty(f(p), v));
                JsonArray a = new JsonArray();
                a.add(o);
                return a.toString();
            }
            default:
                return null;
        }
    }

    /** Average close of the last 20 days on which foreign (1), trust (2) or main force (0) bought (or sold). */
    private static double cost(List<Market.Bar> b, int who, boolean buying) {
        double sum = 0, w = 0;
        for (int i = Math.max(0, b.size() - 20); i < b.size(); i++) {
            Market.Bar x = b.get(i);
            long v = who == 0 ? x.major : who == 1 ? x.foreign : x.trust;
            if (buying ? v > 0 : v < 0) {
                sum += x.close * Math.abs(v);
                w += Math.abs(v);
            }
        }
        return w == 0 ? b.get(b.size() - 1).close : sum / w;
    }

    /** Per-minute order flow of today's ticks: large orders signed by tick direction are main force, the rest retail. */
    private static String flow(Market market, String name, Market.Stock s) {
        long big = large(s);
        TreeMap<String, long[]> minutes = new TreeMap<>();
        TreeMap<String, double[]> prices = new TreeMap<>();
        SimpleDateFormat hhmm = new SimpleDateFormat("HHmm");
        synchronized (market) {
            double prev = s.ref, amount = 0, volume = 0, bought = 0, sold = 0;
            for (Market.Tick t : s.ticks) {
                String key = hhmm.format(new Date(t.time));
                long[] m = minutes.computeIfAbsent(key, k -> new long[5]);
                int sign = t.price >= prev ? 1 : -1;
                prev = t.price;
                if (t.volume >= big) {
                    m[0] += sign * t.volume;
                    m[2]++;
                    if (sign > 0) m[3] += t.volume; else m[4] += t.volume;
                } else {
                    m[1] += sign * t.volume;
                }
                amount += t.price * t.volume;
                volume += t.volume;
                if (sign > 0) bought += t.volume; else sold += t.volume;
                prices.put(key, new double[]{t.price, amount / volume, bought, sold});
            }
        }
        if ("largeLoose".equals(name)) {
            long major = 0, retail = 0;
            for (long[] m : minutes.values()) {
                major += m[0];
                retail += m[1];
            }
            JsonObject o = new JsonObject();
            o.addProperty("major", major);
            o.addProperty("retail", retail);
            return o.toString();
        }
        JsonArray a = new JsonArray();
        for (String key : minutes.keySet()) {
            long[] m = minutes.get(key);
            JsonObject o = new JsonObject();
            o.addProperty("time", "bubble".equals(name) ? LocalDate.now().format(Market.DAY) + key : key); // a bubble's time is yyyyMMddHHmm
            if ("largeLooseValue".equals(name)) {
                o.addProperty("major", m[0]);
                o.addProperty("retail", m[1]);
            } else if ("bubble".equals(name)) {
                if (m[2] == 0) continue;
                o.addProperty("type", m[0] >= 0 ? "1" : "-1");
                o.addProperty("count", m[2]);
                o.addProperty("buy", m[3]);
                o.addProperty("sell", m[4]);
            } else {
                double[] p = prices.get(key);
                o.addProperty("data1", f(p[0]));
                o.addProperty("data2", f(p[1]));
                o.addProperty("data3", String.valueOf((long) p[2]));
                o.addProperty("data4", String.valueOf((long) p[3]));
            }
            a.add(o);
        }
        return a.toString();
    }

    // ---- pools and filters ----

    /** A pool item: the stock at price against ref ("1" up, "0" down, the rate unsigned) and when it touched, day since of b. */
    private static JsonObject item(Market market, Market.Stock s, List<Market.Bar> b, int since, double price, double ref) {
        JsonObject o = new JsonObject();
        double spread = price - ref;
        o.addProperty("stockNo", s.no);
        o.addProperty("stockName", s.name);
        o.addProperty("spreadType", spread > 0 ? "1" : spread < 0 ? "0" : "W");
        o.addProperty("price", f(price));
        o.addProperty("pxSpread", f(spread));
        o.addProperty("pxSpreadRate", f(Math.abs(spread / ref * 100)) + "%");
        o.addProperty("time", touched(market, s, since >= 0 && since < b.size() ? b.get(since).date : LocalDate.now().format(Market.DAY)));
        o.addProperty("battery", String.valueOf(Math.max(0, Math.min(5, 3 + Long.signum(sum(b, 5, 0)) + Long.signum(sum(b, 5, 1))))));
        o.addProperty("fraction", String.valueOf(s.score));
        return o;
    }

    /** "yyyyMMdd HH:mm:ss": a past day at its close, today at the stock's first trade. */
    private static String touched(Market market, Market.Stock s, String day) {
        synchronized (market) {
            if (!day.equals(LocalDate.now().format(Market.DAY)) || s.ticks.isEmpty()) return day + " 13:30:00";
            return day + new SimpleDateFormat(" HH:mm:ss").format(new Date(s.ticks.get(0).time));
        }
    }

    /** Index of the last day whose close crossed the n-day average upward (up) or downward, within the last 5 days; -1 if none. */
    private static int crossed(List<Market.Bar> b, int n, boolean up) {
        for (int i = b.size() - 1; i >= Math.max(1, b.size() - 5); i--) {
            boolean now = b.get(i).close > ma(b, n, i), before = b.get(i - 1).close > ma(b, n, i - 1);
            if (up ? now && !before : !now && before) return i;
        }
        return -1;
    }

    private static Predicate<Market.Stock> rule(Market market, String name) {
        switch (name) {
            case "pool.1": return s -> s.score >= 15;
            case "pool.2": return s -> s.score >= 11 && s.score < 15 && s.major > 0;
            case "shortPool.1": return s -> s.score <= 5;
            case "shortPool.2": return s -> s.score > 5 && s.score <= 8 && s.major == 0;
            case "charge.1": return s -> Math.abs(ret(s.days, 5)) < 0.03 && sum(s.days, 5, 0) > 0;
            case "charge.2": return s -> Math.abs(ret(s.days, 5)) < 0.03 && sum(s.days, 5, 1) > 0;
            case "shortCharge.1": return s -> Math.abs(ret(s.days, 5)) < 0.03 && sum(s.days, 5, 0) < 0;
            case "shortCharge.2": return s -> Math.abs(ret(s.days, 5)) < 0.03 && sum(s.days, 5, 1) < 0;
            case "lineStart.1": return s -> crossed(market.withToday(s), 20, true) >= 0;
            case "lineStart.2": return s -> crossed(market.withToday(s), 5, true) >= 0;
            case "shortLineStart.1": return s -> crossed(market.withToday(s), 20, false) >= 0;
            case "shortLineStart.2": return s -> crossed(market.withToday(s), 5, false) >= 0;
            case "raise.1": return s -> s.price > s.ref;
            case "raise.2": return s -> s.price < s.ref;
            case "five.1": return s -> ret(market.withToday(s), 5) > 0;
            case "five.2": return s -> ret(market.withToday(s), 5) < 0;
            case "top50": return s -> true;
            case "stockFullTag": return s -> s.major > 0 && s.foreign > 0 && s.trust > 0;
            case "buySell.1": return s -> s.buyVolume > s.sellVolume;
            case "buySell.2": return s -> s.buyVolume < s.sellVolume;
            case "stockPrice.1": return s -> s.price >= 100;
            case "stockPrice.2": return s -> s.price < 100;
            case "rebot.3": return s -> s.score >= 16;
            case "rebot.4": return s -> s.score >= 13 && s.score < 16;
            case "rebot.5": return s -> s.score >= 10 && s.score < 13;
            case "rebot.6": return s -> s.score < 10;
            case "poolMarketPrice.1": return s -> s.volume > 0 && s.price * s.volume * 1000 >= s.amount;
            case "poolMarketPrice.2": return s -> s.volume > 0 && s.price * s.volume * 1000 < s.amount;
            case "poolCombo5.1": return s -> combo(s) == 5;
            case "poolCombo5.2": return s -> combo(s) == -5;
            case "poolMajorBuy": return s -> s.buyVolume - s.sellVolume + s.days.get(s.days.size() - 1).major > 0;
            case "poolMajorSell": return s -> s.buyVolume - s.sellVolume + s.days.get(s.days.size() - 1).major < 0;
            case "poolFilter": case "poolHistoryDaily": case "poolHistory":
                return rule(market, "pool.1").or(rule(market, "pool.2"));
            case "poolEmptyFilter": case "poolEmptyHistoryDaily": case "shortPoolHistory":
                return rule(market, "shortPool.1").or(rule(market, "shortPool.2"));
            default:
                if (name.endsWith("History")) {
                    String base = name.substring(0, name.length() - 7);
                    return rule(market, base + ".1").or(rule(market, base + ".2"));
                }
                return null;
        }
    }

    /** Foreign, trust, main force, price and buy/sell all bullish (5) or all bearish (-5). */
    private static int combo(Market.Stock s) {
        Market.Bar y = s.days.get(s.days.size() - 1);
        int n = 0;
        for (double v : new double[]{y.foreign, y.trust, y.major, s.price - s.ref, s.buyVolume - s.sellVolume}) n += (int) Math.signum(v);
        return n;
    }

    /** A pool, funnel or filter topic: {"stocks":[…]}, or the warnings {"pool1":[…],"pool2":[…]}; null when unknown. */
    static String list(Market market, String topic) {
        String name = topic.matches("(poolHistoryDaily|poolEmptyHistoryDaily)\\..*") ? topic.substring(0, topic.indexOf('.')) : topic;
        if ("warning".equals(name) || "shortWarning".equals(name)) {
            boolean longSide = "warning".equals(name);
            JsonObject o = new JsonObject();
            for (int k = 1; k <= 2; k++) {
                JsonArray a = new JsonArray();
                Predicate<Market.Stock> in = rule(market, (longSide ? "pool." : "shortPool.") + k);
                for (Market.Stock s : market.stocks.values()) {
                    if (!in.test(s)) continue;
                    List<Market.Bar> b = market.withToday(s);
                    JsonArray labels = new JsonArray();
                    boolean above = b.get(b.size() - 1).close > ma(b, 20, b.size() - 1);
                    if (longSide && !above) labels.add("跌破月線");
                    if (!longSide && above) labels.add("站上月線");
                    if (longSide ? s.sellVolume > s.buyVolume : s.buyVolume > s.sellVolume) labels.add(longSide ? "主力賣超" : "主力買超");
                    if (labels.size() == 0) continue;
                    JsonObject w = new JsonObject();
                    w.addProperty("stockNo", s.no);
                    w.add("data", labels);
                    a.add(w);
                }
                o.add("pool" + k, a);
            }
            return o.toString();
        }
        Predicate<Market.Stock> rule = rule(market, name);
        if (rule == null) return null;
        List<Market.Stock> chosen = new ArrayList<>();
        synchronized (market) {
            for (Market.Stock s : market.stocks.values()) if (rule.test(s)) chosen.add(s);
        }
        if (name.startsWith("raise") || name.equals("top50")) {
            Comparator<Market.Stock> byRate = Comparator.comparingDouble(s -> (s.price - s.ref) / s.ref);
            chosen.sort(name.equals("top50") ? Comparator.comparingLong((Market.Stock s) -> -s.volume) : name.endsWith("1") ? byRate.reversed() : byRate);
            if (chosen.size() > 50) chosen = chosen.subList(0, 50);
        }
        // NAME.NO of a history topic: that stock's touches, one a day since it joined, at that day's close.
        String only = name.equals(topic) ? null : topic.substring(name.length() + 1);
        JsonArray a = new JsonArray();
        for (Market.Stock s : chosen) {
            if (only != null && !only.equals(s.no)) continue;
            List<Market.Bar> b = market.withToday(s);
            int since = name.contains("ineStart") ? crossed(b, name.endsWith("2") ? 5 : 20, !name.startsWith("short")) : b.size() - 6;
            if (only != null) {
                for (int i = Math.max(1, since); i < b.size(); i++) a.add(item(market, s, b.subList(0, i + 1), i, b.get(i).close, b.get(i - 1).close));
                continue;
            }
            double price, ref;
            synchronized (market) {
                price = s.price;
                ref = s.ref;
            }
            a.add(item(market, s, b, since, price, ref));
        }
        JsonObject o = new JsonObject();
        o.add("stocks", a);
        return o.toString();
    }
}

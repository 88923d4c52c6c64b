// Stand-in for the market data behind the app's own data hosts, which can't be had here (details in the class comment).
package standin.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Stand-in for the market data behind the app's own data hosts (the Owl, Small-Owl and Owl2 table
 * APIs and the quote feeds): it reads the shipped data file market.tsv (stocks with market,
 * industry, chip score, flags, reference price) and derives from it a daily price history per
 * stock, the indices, and a live price path that moves while the server runs. Every table it
 * answers is computed from these, not stored.
 */
final class Market {
    static final DateTimeFormatter DAY = DateTimeFormatter.BASIC_ISO_DATE;

    static final class Bar {
        String date;
        double open, high, low, close;
        long volume, foreign, trust, dealer, major;
    }

    static final class Tick {
        long time;
        double price, bid, ask;
        long volume;
    }

    static final class Stock {
        String no, name, market, industryId, industry, company, founded;
        int score, major, foreign, trust;
        long capital;
        double ref;
        Set<String> flags = new HashSet<>();
        List<Bar> days = new ArrayList<>();
        // live state of the current session, moved by tick()
        double price, open, high, low;
        long volume, buyVolume, sellVolume, amount;
        final List<Tick> ticks = new ArrayList<>();
        Random random;
    }

    final Map<String, Stock> stocks = new LinkedHashMap<>();
    final List<String[]> records = new ArrayList<>();
    final Map<String, String[]> apps = new LinkedHashMap<>();
    String version = "";
    final long startTime = System.currentTimeMillis();

    Market(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null; ) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\t");
            switch (f[0]) {
                case "version": version = f[1]; break;
                case "app": apps.put(f[1], f); break;
                case "stock": addStock(f); break;
                default: records.add(f);
            }
        }
    }

    /** The data file: system property standin.data, else stubs/standin/server/market.tsv, else the class path. */
    static Market load() throws IOException {
        Path path = Paths.get(System.getProperty("standin.data", "stubs/standin/server/market.tsv"));
        if (Files.exists(path)) {
            try (InputStream in = Files.newInputStream(path)) {
                return new Market(in);
            }
        }
        try (InputStream in = Market.class.getResourceAsStream("market.tsv")) {
            if (in == null) throw new IOException("market.tsv not found: " + path.toAbsolutePath());
            return new Market(in);
        }
    }

    List<String[]> records(String kind) {
        List<String[]> list = new ArrayList<>();
        for (String[] r : records) if (r[0].equals(kind)) list.add(r);
        return list;
    }

    private void addStock(String[] f) {
        Stock s = new Stock();
        s.no = f[1]; s.name = f[2]; s.market = f[3]; s.industryId = f[4]; s.industry = f[5];
        s.score = Integer.parseInt(f[6]); s.major = Integer.parseInt(f[7]);
        s.foreign = Integer.parseInt(f[8]); s.trust = Integer.parseInt(f[9]);
        s.ref = Double.parseDouble(f[10]); s.capital = Long.parseLong(f[11]);
        s.founded = f[12]; s.company = f[13];
        if (!"-".equals(f[14])) s.flags.addAll(Arrays.asList(f[14].split(",")));
        s.random = new Random(s.no.hashCode());
        s.days = history(s);
        s.price = s.open = s.high = s.low = s.ref;
        stocks.put(s.no, s);
    }

    static double tickSize(double p) {
        return p < 10 ? 0.01 : p < 50 ? 0.05 : p < 100 ? 0.1 : p < 500 ? 0.5 : p < 1000 ? 1 : 5;
    }

    static double round(double p) {
        double t = tickSize(p);
        return Math.round(Math.round(p / t) * t * 100) / 100.0;
    }

    /** 260 trading days ending with the last weekday before today, closing at the stock's reference price. */
    private List<Bar> history(Stock s) {
        Random r = new Random(s.no.hashCode() * 31L);
        int n = 260;
        double[] close = new double[n];
        close[n - 1] = s.ref;
        double drift = (s.score - 10) * 0.0006;
        for (int i = n - 1; i > 0; i--) {
            close[i - 1] = round(close[i] / (1 + drift + r.nextGaussian() * 0.017));
        }
        List<LocalDate> dates = new ArrayList<>();
        LocalDate d = LocalDate.now();
        while (dates.size() < n) {
            d = d.minusDays(1);
            if (d.getDayOfWeek() != DayOfWeek.SATURDAY && d.getDayOfWeek() != DayOfWeek.SUNDAY) dates.add(0, d);
        }
        long base = Math.max(300, s.capital / 25000);
        List<Bar> bars = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            Bar b = new Bar();
            b.date = dates.get(i).format(DAY);
            b.close = close[i];
            b.open = round(i == 0 ? close[i] : close[i - 1] * (1 + r.nextGaussian() * 0.006));
            b.high = round(Math.max(b.open, b.close) * (1 + Math.abs(r.nextGaussian()) * 0.008));
            b.low = round(Math.min(b.open, b.close) * (1 - Math.abs(r.nextGaussian()) * 0.008));
            b.volume = (long) (base * (0.5 + Math.abs(r.nextGaussian())));
            b.foreign = flow(r, b.volume, s.foreign, 0.12);
            b.trust = flow(r, b.volume, s.trust, 0.04);
            b.dealer = flow(r, b.volume, 0, 0.03);
            b.major = flow(r, b.volume, s.major, 0.15);
            bars.add(b);
        }
        return bars;
    }

    private static long flow(Random r, long volume, int flag, double scale) {
        return Math.round(volume * scale * (r.nextGaussian() + (flag > 0 ? 0.4 : -0.1)));
    }

    /** Daily bars of a stock or of an index (TWA00 listed, TWC00 OTC), oldest first; null if unknown. */
    List<Bar> daily(String code) {
        Stock s = stocks.get(code);
        if (s != null) return s.days;
        if (!"TWA00".equals(code) && !"TWC00".equals(code)) return null;
        String market = "TWA00".equals(code) ? "P" : "O";
        double scale = "TWA00".equals(code) ? 22000 : 250;
        List<Bar> out = new ArrayList<>();
        List<Stock> members = new ArrayList<>();
        for (Stock m : stocks.values()) if (m.market.equals(market)) members.add(m);
        int n = members.get(0).days.size();
        double last = 0;
        for (Stock m : members) last += m.capital * m.days.get(n - 1).close;
        for (int i = 0; i < n; i++) {
            Bar b = new Bar();
            b.date = members.get(0).days.get(i).date;
            for (Stock m : members) {
                Bar x = m.days.get(i);
                double w = m.capital / last * scale;
                b.open += x.open * w; b.high += x.high * w; b.low += x.low * w; b.close += x.close * w;
                b.volume += x.volume; b.foreign += x.foreign; b.trust += x.trust; b.dealer += x.dealer; b.major += x.major;
            }
            b.open = Math.round(b.open * 100) / 100.0; b.high = Math.round(b.high * 100) / 100.0;
            b.low = Math.round(b.low * 100) / 100.0; b.close = Math.round(b.close * 100) / 100.0;
            out.add(b);
        }
        return out;
    }

    /** Groups daily bars by ISO week ("week") or month ("month"); the period keeps its last date. */
    static List<Bar> period(List<Bar> days, String unit) {
        List<Bar> out = new ArrayList<>();
        String key = null;
        Bar cur = null;
        for (Bar d : days) {
            LocalDate date = LocalDate.parse(d.date, DAY);
            String k = "week".equals(unit) ? date.get(IsoFields.WEEK_BASED_YEAR) + "-" + date.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR)
                    : d.date.substring(0, 6);
            if (!k.equals(key)) {
                key = k;
                cur = new Bar();
                cur.open = d.open; cur.high = d.high; cur.low = d.low;
                out.add(cur);
            }
            cur.date = d.date; cur.close = d.close;
            cur.high = Math.max(cur.high, d.high); cur.low = Math.min(cur.low, d.low);
            cur.volume += d.volume; cur.foreign += d.foreign; cur.trust += d.trust; cur.dealer += d.dealer; cur.major += d.major;
        }
        return out;
    }

    /** Live index values (time, value, volume, trade value in NT$) for TWA00 and TWC00, one per tick. */
    final Map<String, List<double[]>> indexTicks = new LinkedHashMap<>();

    /** Starts the session an hour back, so the intraday charts have a path when the server starts. */
    void openSession() {
        for (int i = 360; i > 0; i--) tickAt(startTime - i * 10000L);
    }

    /** The session's clock for a moment: the first tick of openSession is 09:00 today, so the ticks fall in trading hours whatever the hour. */
    long sessionTime(long now) {
        return LocalDate.now().atTime(9, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() + now - (startTime - 3600000L);
    }

    synchronized void tick() {
        tickAt(System.currentTimeMillis());
    }

    /** Moves every stock's live price one step: a trade at the new price, buy or sell side by its direction. */
    synchronized void tickAt(long now) {
        long at = sessionTime(now);
        for (Stock s : stocks.values()) {
            if (s.flags.contains("stop") || s.random.nextInt(4) != 0) continue;
            double limit = s.ref * 0.1;
            int step = s.random.nextInt(3) - 1 + (s.random.nextInt(100) < Math.abs(s.score - 10) ? Integer.signum(s.score - 10) : 0);
            double next = round(s.price + tickSize(s.price) * Math.max(-1, Math.min(1, step)));
            next = Math.max(round(s.ref - limit + tickSize(s.ref)), Math.min(round(s.ref + limit - tickSize(s.ref)), next));
            long vol = 1 + s.random.nextInt(Math.max(2, (int) (s.days.get(s.days.size() - 1).volume / 400)));
            if (s.volume == 0) s.open = s.high = s.low = next;
            if (next >= s.price) s.buyVolume += vol; else s.sellVolume += vol;
            s.price = next;
            s.high = Math.max(s.high, next);
            s.low = Math.min(s.low, next);
            s.volume += vol;
            s.amount += Math.round(vol * 1000 * next);
            Tick t = new Tick();
            t.time = at; t.price = next; t.volume = vol;
            t.bid = next; t.ask = round(next + tickSize(next));
            s.ticks.add(t);
            if (s.ticks.size() > 5000) s.ticks.remove(0);
        }
        for (String index : new String[]{"TWA00", "TWC00"}) {
            double[] v = indexNow(index);
            List<double[]> list = indexTicks.computeIfAbsent(index, k -> new ArrayList<>());
            list.add(new double[]{at, v[0], v[1], v[3]});
            if (list.size() > 20000) list.remove(0);
        }
    }

    /** The index from live prices, with the weights of daily(): {value, volume, previous close, the market's trade value in NT$}. */
    synchronized double[] indexNow(String index) {
        String market = "TWA00".equals(index) ? "P" : "O";
        double scale = "TWA00".equals(index) ? 22000 : 250, last = 0, now = 0;
        long volume = 0, amount = 0;
        for (Stock m : stocks.values()) {
            if (!m.market.equals(market)) continue;
            last += m.capital * m.ref;
            now += m.capital * m.price;
            volume += m.volume;
            amount += m.amount;
        }
        return new double[]{Math.round(now / last * scale * 100) / 100.0, volume, scale, amount};
    }

    /** Daily bars plus today's bar from the live session. */
    synchronized List<Bar> withToday(Stock s) {
        List<Bar> list = new ArrayList<>(s.days);
        if (s.volume > 0) {
            Bar b = new Bar();
            b.date = LocalDate.now().format(DAY);
            b.open = s.open; b.high = s.high; b.low = s.low; b.close = s.price; b.volume = s.volume;
            b.major = s.buyVolume - s.sellVolume;
            list.add(b);
        }
        return list;
    }

    // ---- tables of the Owl / Small-Owl data APIs: {"Title":[…],"Data":[[…],…]} ----

    static final class Table {
        final List<String> title;
        final List<List<String>> data = new ArrayList<>();

        Table(String... title) {
            this.title = new ArrayList<>(Arrays.asList(title));
        }

        void row(Object... cells) {
            List<String> row = new ArrayList<>();
            for (Object c : cells) row.add(c instanceof Double ? fmt((Double) c) : String.valueOf(c));
            data.add(row);
        }
    }

    static String fmt(double v) {
        return v == Math.rint(v) && Math.abs(v) < 1e15 ? String.valueOf((long) v) : String.format(java.util.Locale.US, "%.2f", v);
    }

    /**
     * The table a code names, for a stock (or index) and a row count, or null when the code is
     * unknown. Codes are the path segments of owl_app_* / owl_api_future_code.
     */
    Table table(String code, String stockNo, int rows) {
        switch (code) {
            case "kday": return kline(stockNo, "day", rows);
            case "kweek": return kline(stockNo, "week", rows);
            case "kmonth": return kline(stockNo, "month", rows);
            case "legal": return perDay(stockNo, rows, code);
            case "mainforce": return perDay(stockNo, rows, code);
            case "margin": return perDay(stockNo, rows, code);
            case "perf1": case "perf2": case "perf3": return performance(stockNo, code);
            case "index1": case "index2": case "index3": return signals(stockNo, code);
            case "basic": return basic(stockNo);
            case "stopbuy": return stopList();
            case "stopshort": case "focus": case "warning": return flagged(code);
            case "futures": return futures();
            default: return null;
        }
    }

    private Table kline(String no, String unit, int rows) {
        List<Bar> days = daily(no);
        if (days == null) return null;
        List<Bar> bars = "day".equals(unit) ? days : period(days, unit);
        Stock s = stocks.get(no);
        String name = s != null ? s.name : "TWA00".equals(no) ? "加權指數" : "櫃買指數";
        // Month rows lead with 年月; 成交量 follows 收盤價, where the app's live bar puts it.
        Table t = new Table("日期", "股票代號", "股票名稱", "開盤價", "最高價", "最低價", "收盤價", "成交量", "漲跌", "漲幅",
                "成交金額(百萬)", "外資買賣超", "投信買賣超", "自營商買賣超", "主力買賣超", "外資持股成本", "投信持股成本",
                "主力成本線", "融資成本(推估)", "K(9)", "D(9)", "DIF", "MACD", "DIF-MACD");
        if ("month".equals(unit)) t.title.add(0, "年月");
        double k = 50, d = 50, ema12 = 0, ema26 = 0, macd = 0;
        List<List<String>> all = new ArrayList<>();
        for (int i = 0; i < bars.size(); i++) {
            Bar b = bars.get(i);
            double prev = i == 0 ? b.open : bars.get(i - 1).close;
            double hi = b.high, lo = b.low;
            for (int j = Math.max(0, i - 8); j <= i; j++) {
                hi = Math.max(hi, bars.get(j).high);
                lo = Math.min(lo, bars.get(j).low);
            }
            double rsv = hi == lo ? 50 : (b.close - lo) / (hi - lo) * 100;
            k = k * 2 / 3 + rsv / 3;
            d = d * 2 / 3 + k / 3;
            ema12 = i == 0 ? b.close : ema12 + (b.close - ema12) * 2 / 13;
            ema26 = i == 0 ? b.close : ema26 + (b.close - ema26) * 2 / 27;
            double dif = ema12 - ema26;
            macd = i == 0 ? dif : macd + (dif - macd) * 2 / 10;
            List<String> row = new ArrayList<>();
            if ("month".equals(unit)) row.add(b.date.substring(0, 6));
            Collections.addAll(row, b.date, no, name, fmt(b.open), fmt(b.high), fmt(b.low), fmt(b.close), String.valueOf(b.volume),
                    fmt(b.close - prev), fmt((b.close - prev) / prev * 100),
                    fmt(b.volume * b.close / 1000), String.valueOf(b.foreign), String.valueOf(b.trust),
                    String.valueOf(b.dealer), String.valueOf(b.major), fmt(cost(bars, i, 0)), fmt(cost(bars, i, 1)),
                    fmt(cost(bars, i, 2)), fmt(round(cost(bars, i, 3) * 0.97)), fmt(k), fmt(d), fmt(dif), fmt(macd), fmt(dif - macd));
            all.add(row);
        }
        Collections.reverse(all);
        t.data.addAll(all.subList(0, Math.min(rows, all.size())));
        return t;
    }

    /** Average close of the last 20 periods weighted by the buying of foreign (0), trust (1), major (2) or all (3). */
    private static double cost(List<Bar> bars, int i, int who) {
        double sum = 0, weight = 0;
        for (int j = Math.max(0, i - 19); j <= i; j++) {
            Bar b = bars.get(j);
            long f = who == 0 ? b.foreign : who == 1 ? b.trust : who == 2 ? b.major : b.volume;
            if (f > 0) {
                sum += b.close * f;
                weight += f;
            }
        }
        return weight == 0 ? bars.get(i).close : round(sum / weight);
    }

    private Table perDay(String no, int rows, String code) {
        Stock s = stocks.get(no);
        if (s == null) return null;
        Table t = "legal".equals(code) ? new Table("日期", "股票代號", "股票名稱", "外資", "投信", "自營商", "三大法人")
                : "mainforce".equals(code) ? new Table("日期", "股票代號", "股票名稱", "主力買賣超", "家數差", "5日籌碼集中(%)", "20日籌碼集中(%)")
                : new Table("日期", "股票代號", "股票名稱", "融資增減", "融資餘額", "融券增減", "借券賣", "當沖(張)");
        Random r = new Random(no.hashCode() + code.hashCode());
        long margin = s.days.get(0).volume * 3;
        List<List<String>> all = new ArrayList<>();
        for (int i = 0; i < s.days.size(); i++) {
            Bar b = s.days.get(i);
            long marginChange = Math.round(b.volume * 0.05 * r.nextGaussian());
            margin = Math.max(0, margin + marginChange);
            if ("legal".equals(code)) {
                t.row(b.date, no, s.name, b.foreign, b.trust, b.dealer, b.foreign + b.trust + b.dealer);
            } else if ("mainforce".equals(code)) {
                t.row(b.date, no, s.name, b.major, Math.round(b.major / 40.0 - r.nextGaussian() * 5),
                        concentration(s.days, i, 5), concentration(s.days, i, 20));
            } else {
                t.row(b.date, no, s.name, marginChange, margin, Math.round(b.volume * 0.01 * r.nextGaussian()),
                        Math.abs(Math.round(b.volume * 0.02 * r.nextGaussian())), Math.round(b.volume * 0.15 * Math.abs(r.nextGaussian())));
            }
            all.add(t.data.remove(t.data.size() - 1));
        }
        Collections.reverse(all);
        t.data.addAll(all.subList(0, Math.min(rows, all.size())));
        return t;
    }

    /** Net main-force buying over n days as a share of their volume, in percent. */
    private static double concentration(List<Bar> days, int i, int n) {
        long net = 0, vol = 0;
        for (int j = Math.max(0, i - n + 1); j <= i; j++) {
            net += days.get(j).major;
            vol += days.get(j).volume;
        }
        return vol == 0 ? 0 : Math.round(net * 10000.0 / vol) / 100.0;
    }

    private Table performance(String no, String code) {
        Stock s = stocks.get(no);
        if (s == null) return null;
        Random r = new Random(no.hashCode() + 7);
        String month = LocalDate.now().minusMonths(1).format(DateTimeFormatter.ofPattern("yyyyMM"));
        double revenue = s.capital * (0.8 + r.nextDouble()) / 12;
        double growth = (s.score - 8) * 2.5 + r.nextGaussian() * 5;
        double gross = 15 + s.score * 1.6 + r.nextDouble() * 5;
        double operating = gross * 0.55;
        double profit = revenue * operating / 100 * 0.8 * 3;
        if ("perf1".equals(code)) {
            Table t = new Table("年月", "股票代號", "股票名稱", "日期", "單月合併營收(千)", "單月合併營收月變動(%)", "單月合併營收年成長(%)");
            t.row(month, no, s.name, s.days.get(s.days.size() - 1).date, Math.round(revenue), fmt(r.nextGaussian() * 6), fmt(growth));
            return t;
        }
        if ("perf2".equals(code)) {
            Table t = new Table("年季", "股票代號", "股票名稱", "日期", "毛利率(%)", "營業利益率(%)", "ROE–稅後權益報酬率(%)");
            t.row(month, no, s.name, s.days.get(s.days.size() - 1).date, fmt(gross), fmt(operating), fmt(operating * 0.6));
            return t;
        }
        Table t = new Table("年季", "股票代號", "股票名稱", "日期", "稅後純益(千)", "每股稅後盈餘(元)");
        t.row(month, no, s.name, s.days.get(s.days.size() - 1).date, Math.round(profit), fmt(profit / (s.capital / 10.0)));
        return t;
    }

    /** Signal names the stock shows now (columns 1-2), from its bars; index1 adds returns, index3 a new-high flag. */
    private Table signals(String no, String code) {
        Stock s = stocks.get(no);
        if (s == null) return null;
        List<Bar> d = s.days;
        int n = d.size();
        double ma20 = 0, high = 0;
        for (int i = n - 20; i < n; i++) ma20 += d.get(i).close / 20;
        for (int i = 0; i < n - 1; i++) high = Math.max(high, d.get(i).close);
        double last = d.get(n - 1).close;
        if ("index1".equals(code)) {
            Table t = new Table("股票代號", "均線", "趨勢", "5日漲幅", "20日漲幅");
            t.row(no, last >= ma20 ? "站上月線" : "跌破月線", d.get(n - 1).close >= d.get(n - 6).close ? "短線走升" : "短線走弱",
                    fmt((last / d.get(n - 6).close - 1) * 100), fmt((last / d.get(n - 21).close - 1) * 100));
            return t;
        }
        if ("index2".equals(code)) {
            Table t = new Table("股票代號", "外資", "投信");
            t.row(no, d.get(n - 1).foreign > 0 ? "外資買超" : "", d.get(n - 1).trust > 0 ? "投信買超" : "");
            return t;
        }
        Table t = new Table("股票代號", "營收", "籌碼", "收盤創新高");
        t.row(no, s.score >= 12 ? "營收成長" : "", s.major > 0 ? "主力集中" : "", last > high ? 1 : 0);
        return t;
    }

    private Table basic(String no) {
        Stock s = stocks.get(no);
        if (s == null) return null;
        String[] parts = s.industry.split("-");
        String[] listing = {"", "", "", ""};
        for (String[] r : records("listing")) if (r[1].equals(no)) listing = r;
        boolean listed = "P".equals(s.market);
        Table t = new Table("股票代號", "股票名稱", "市場別", "日期", "公司名稱", "產業", "資本額(千)", "成立日期", "上市日期", "上櫃日期", "經營業務");
        t.row(no, s.name, listed ? "上市" : "上櫃", s.days.get(s.days.size() - 1).date, s.company,
                parts[1] + "–" + parts[parts.length - 1], s.capital, s.founded, listed ? listing[2] : "", listed ? "" : listing[2], listing[3]);
        return t;
    }

    private Table stopList() {
        Table t = new Table("股票代號", "股票名稱", "暫停交易日期", "暫停交易時間", "恢復交易日期", "恢復交易時間");
        int i = 0;
        for (Stock s : stocks.values()) {
            if (!s.flags.contains("stop")) continue;
            String from = LocalDate.now().minusDays(1).format(DAY);
            t.row(s.no, s.name, from, "09:00", i++ % 2 == 0 ? "99991231" : LocalDate.now().plusDays(3).format(DAY), i % 2 == 1 ? "00:00" : "09:00");
        }
        return t;
    }

    private Table flagged(String code) {
        String flag = "stopshort".equals(code) ? "shore" : "focus".equals(code) ? "focus" : "warn";
        Table t = new Table("股票代號", "股票名稱", "市場別", "收盤價", "原因");
        String reason = "shore".equals(flag) ? "暫停融券賣出" : "focus".equals(flag) ? "週轉率異常" : "連續漲跌幅異常";
        for (Stock s : stocks.values())
            if (s.flags.contains(flag)) t.row(s.no, s.name, s.market, s.days.get(s.days.size() - 1).close, reason);
        return t;
    }

    private Table futures() {
        List<String> title = new ArrayList<>(Arrays.asList("商品類別", "契約代號", "契約名稱", "到期月份"));
        for (int i = 4; i < 19; i++) title.add("欄位" + i);
        title.add("股票代號");
        title.add("股票名稱");
        Table t = new Table(title.toArray(new String[0]));
        String month = LocalDate.now().plusMonths(1).format(DateTimeFormatter.ofPattern("yyyyMM"));
        int c = 0;
        for (Stock s : stocks.values()) {
            if (!s.flags.contains("fut")) continue;
            List<String> row = new ArrayList<>(Arrays.asList("股票期貨", "F" + (char) ('A' + c / 26) + (char) ('A' + c % 26), s.name + "期貨", month));
            c++;
            while (row.size() < 19) row.add("0");
            row.add(s.no);
            row.add(s.name);
            t.data.add(row);
        }
        return t;
    }
}

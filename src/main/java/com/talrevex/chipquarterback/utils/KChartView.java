/*
 * Builds the rows a stock K-line chart shows and computes its technical indicators on them.
 * buildChartData and buildChartDataWithVolume copy prices and chip figures from a source
 * ItemOwlData into 30-slot string rows under the titles list. They then run the RSI, KD, MACD,
 * Bollinger and DMI passes, which addAllIndicators also offers for data that is already built.
 * Each pass walks the rows from first to last, carries the previous row's result forward, and
 * writes text into the columns it finds by title through getIndex, changing the rows in place.
 */
package com.talrevex.chipquarterback.utils;

import android.content.Context;
import android.graphics.Color;

import androidx.annotation.NonNull;

import com.talrevex.graphview.ItemOwlData;
import com.talrevex.marbo.MarboView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class KChartView extends MarboView {
    /**
     * There are 29 titles for rows built with 30 slots. The add methods find their target columns
     * by passing these exact strings to getIndex. The build methods never write slot 25 or slot
     * 29, so those stay null.
     */
    public ArrayList<String> titles = new ArrayList<String>(
            Arrays.asList("日期", "開盤價", "最高價", "最低價", "收盤價", "漲幅(%)", "成交量", "K(9)",
                    "D(9)", "MACD", "DIF-MACD", "DIF", "保利加通道–頂部值(20)", "保利加通道–底部值(20)",
                    "RSI(5)", "RSI(10)", "外資買賣超", "投信買賣超", "1日主力買賣超", "自營商",
                    "自營商買賣超(避險)", "外資持股成本", "投信持股成本",
                    "主力成本線", "融資成本(推估)", "籌碼泡泡", "+DI(14)", "-DI(14)", "ADX"));


    /**
     * Gives three decimal places, e.g. 12.34567 becomes "12.346". Calls that add Locale.US get a
     * decimal point that does not depend on the device locale.
     */
    private String numberFormat = "%.3f";


    /**
     * Calls only MarboView setters with fixed arguments; nothing here depends on chart data.
     */
    public KChartView(Context ctx) {
        super(ctx);
        SetMAColor(0, Color.YELLOW);
        SetMAColor(2, Color.WHITE);
        SetMAColor(3, Color.MAGENTA);
        SetChartColor(0, Color.RED);
        SetChartColor(1, Color.rgb(25, 236, 11));
        SetDisplayOptions(7);
        SetAutoCrossLineType(1);
        RemapChartColumnIndex(34, 20);
        RemapChartColumnIndex(31 + 15, 21);
        RemapChartColumnIndex(31 + 16, 22);
        RemapChartColumnIndex(31 + 17, 23);
        RemapChartColumnIndex(31 + 18, 24);
        RemapChartColumnIndex(31 + 30, 25);
        RemapChartColumnIndex(31 + 31, 26);
        RemapChartColumnIndex(31 + 32, 27);
        RemapChartColumnIndex(31 + 33, 28);


        SetBubbleStyle(1, Color.parseColor("#B3990000"), 2);
        SetBubbleStyle(2, Color.parseColor("#B3FF3030"), 3);
        SetBubbleStyle(3, Color.parseColor("#B3FF9B9B"), 4);

        SetBubbleStyle(4, Color.parseColor("#B3005800"), 2);
        SetBubbleStyle(5, Color.parseColor("#B300D000"), 3);
        SetBubbleStyle(6, Color.parseColor("#B391E580"), 4);

    }

    /**
     * Returns null when origData is null and a row list with no entries when it has no rows. Slot
     * 5 and slots 7–12 get empty strings and slots 13–15 stay null; the passes later overwrite
     * every indicator slot except slot 5.
     */
    public ItemOwlData buildChartData(ItemOwlData origData, int principal) {
        if (origData == null) return null;
        ArrayList listData = new ArrayList<>();
        ItemOwlData owlData = new ItemOwlData();
        owlData.setTitle(titles);
        for (int i = 0; i < origData.getCount(); i++) {
            String[] items = new String[30];

            items[0] = origData.getDate(i);
            items[1] = String.valueOf(origData.getOpen(i));
            items[2] = String.valueOf(origData.getHeight(i));
            items[3] = String.valueOf(origData.getLow(i));
            items[4] = String.valueOf(origData.getClose(i));
            items[5] = "";
            items[6] = String.valueOf(origData.getAmount(i));
            items[7] = "";
            items[8] = "";
            items[9] = "";
            items[10] = "";
            items[11] = "";
            items[12] = "";
            items[16] = origData.get外資(i);
            items[17] = origData.get投信(i);
            items[18] = origData.get主力(i);
            items[19] = origData.get自營(i);
            items[20] = origData.get自營避險(i);
            items[21] = origData.get外資持股成本(i);
            items[22] = origData.get投信持股成本(i);
            items[23] = origData.get主力成本線(i);
            items[24] = origData.get融資成本(i);

            // Copying into an ArrayList gives each row its own list, which the indicator passes
            // modify with set.
            listData.add(new ArrayList<String>(Arrays.asList(items)));
        }

        owlData.setData(listData);

        // The passes run after setData because each one reads its input through owlData, not
        // origData.
        addRsi(owlData);
        addStochastic(owlData);
        addMacd(owlData);
        addBollingerBands(owlData);
        addDmi(owlData);

        return owlData;
    }

    /** The chart data of a day (0), week (1) or month (2) series. */
    public ItemOwlData toPeriodData(ItemOwlData origData, int period) {
        return buildChartData(origData, period);
    }

    /**
     * Uses the same layout as buildChartData, but slot 6 holds the deal amount rounded to a whole
     * number, falling back to the total amount when the deal amount is 0. For example, a deal
     * amount of 0 and a total of 1234.6 give "1235". Slots 16, 17 and 19 take the amount getters
     * instead of the plain ones.
     */
    public ItemOwlData buildChartDataWithVolume(ItemOwlData origData, int principal) {
        if (origData == null) return null;
        ArrayList listData = new ArrayList<>();
        ItemOwlData owlData = new ItemOwlData();
        owlData.setTitle(titles);
        for (int i = 0; i < origData.getCount(); i++) {
            String[] items = new String[30];

            items[0] = origData.getDate(i);
            items[1] = String.valueOf(origData.getOpen(i));
            items[2] = String.valueOf(origData.getHeight(i));
            items[3] = String.valueOf(origData.getLow(i));
            items[4] = String.valueOf(origData.getClose(i));
            items[5] = "";
            items[6] = origData.getDealAmount(i) == 0 ?
                    String.format("%.0f", origData.getTotalAmount(i)) : String.format("%.0f", origData.getDealAmount(i));
            items[7] = "";
            items[8] = "";
            items[9] = "";
            items[10] = "";
            items[11] = "";
            items[12] = "";
            items[16] = origData.get外資買賣超金額(i);
            items[17] = origData.get投信買賣超金額(i);
            items[18] = origData.get主力(i);
            items[19] = origData.get自營商近5日買賣超金額(i);
            items[20] = origData.get自營避險(i);
            items[21] = origData.get外資持股成本(i);
            items[22] = origData.get投信持股成本(i);
            items[23] = origData.get主力成本線(i);
            items[24] = origData.get融資成本(i);

            listData.add(new ArrayList<String>(Arrays.asList(items)));
        }

        owlData.setData(listData);

        addRsi(owlData);
        addStochastic(owlData);
        addMacd(owlData);
        addBollingerBands(owlData);
        addDmi(owlData);

        return owlData;
    }

    /**
     * Each row's full result is handed to the next row as lastCalculation, so the rows must be
     * processed in order. DEA goes into the MACD column, DIF minus DEA into DIF-MACD, and DIF into
     * DIF. A row that throws is printed and skipped, and the next row continues from the last good
     * result.
     */
    public ItemOwlData addMacd(ItemOwlData srcData) {
        int count = srcData.getCount();

        String[] lastCalculation = null;
        for (int i = 0; i < count; i++) {
            ArrayList<String> arList = srcData.getPosition(i);

            try {
                String[] currentCalculation = calcMacd(srcData, i, lastCalculation);
                lastCalculation = currentCalculation;
                arList.set(srcData.getIndex("MACD"), currentCalculation[3]);
                arList.set(srcData.getIndex("DIF-MACD"), currentCalculation[4]);
                arList.set(srcData.getIndex("DIF"), currentCalculation[2]);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return srcData;
    }

    /**
     * Smooths the weighted price (H + L + 2C) / 4 with factors 2/13 and 2/27 for the two EMAs and
     * 2/10 for DEA. On the first row both EMAs start at that price and DEA at 0: H 10, L 8, C 9
     * give a price of 9, both EMAs 9, and DIF, DEA and MACD all 0. The result holds EMA13, EMA25,
     * DIF, DEA and MACD in that order.
     */
    private String[] calcMacd(ItemOwlData srcData, int pos, String[] lastCalculation) {
        int slowDays = 13;
        int fastDays = 25;
        int signalDays = 9;

        float todayClose = srcData.getClose(pos);
        float todayLow = srcData.getLow(pos);
        float todayHeight = srcData.getHeight(pos);
        float today = (todayHeight + todayLow + todayClose * 2) / 4.0f;

        if (lastCalculation == null) {
            lastCalculation = new String[5];
            lastCalculation[0] = String.valueOf(today);
            lastCalculation[1] = String.valueOf(today);
            lastCalculation[2] = String.valueOf(0);
            lastCalculation[3] = String.valueOf(0);
            lastCalculation[4] = String.valueOf(0);
        }

        float yestEMA13 = Float.valueOf(lastCalculation[0]);
        float todayEMA13 = exponentialSmooth(today, yestEMA13, 2.0f / slowDays).floatValue();
        float yestEMA25 = Float.valueOf(lastCalculation[1]);
        float todayEMA25 = exponentialSmooth(today, yestEMA25, 2.0f / (fastDays + 2)).floatValue();
        float todayDif = todayEMA13 - todayEMA25;	// DIF
        // Slot 3 is the only formatted value the next row parses back, and it is the one formatted
        // with Locale.US, so Float.valueOf can read it.
        float todayDeaYestDea = Float.valueOf(lastCalculation[3]);
        float todayDea = exponentialSmooth(todayDif, todayDeaYestDea, 2.0f / (signalDays + 1)).floatValue(); // DEA
        float todayMacd = todayDif - todayDea;	// MACD

        return new String[]{String.valueOf(todayEMA13), String.valueOf(todayEMA25), String.format(numberFormat, todayDif), String.format(Locale.US, numberFormat, todayDea), String.format(numberFormat, todayMacd)};
    }

    /**
     * Runs two separate chains, RSI(5) and RSI(10), each carrying its own previous result. An
     * exception on a row is ignored and leaves that row's cells unchanged.
     */
    public ItemOwlData addRsi(ItemOwlData srcData) {
        String[] lastCalculationRsi5 = null;
        String[] lastCalculationRsi10 = null;

        int count = srcData.getCount();
        for (int i = 0; i < count; i++) {
            ArrayList<String> arList = srcData.getPosition(i);

            try {
                String[] currentCalculationRsi5 = calcRsi(srcData, i, 5, lastCalculationRsi5);
                lastCalculationRsi5 = currentCalculationRsi5;
                String[] currentCalculationRsi10 = calcRsi(srcData, i, 10, lastCalculationRsi10);
                lastCalculationRsi10 = currentCalculationRsi10;

                arList.set(srcData.getIndex("RSI(5)"), currentCalculationRsi5[0]);
                arList.set(srcData.getIndex("RSI(10)"), currentCalculationRsi10[0]);

            } catch (Exception ex) {

            }
        }

        return srcData;
    }

    /**
     * Returns blanks while pos < term, because there are fewer than term price changes yet. At pos
     * == term it seeds the averages with the plain mean of the last term changes. After that it
     * smooths each new gain and loss with factor 1/term, starting from the averages carried in
     * slots 1 and 2 of the previous result.
     */
    private String[] calcRsi(ItemOwlData srcData, int pos, int term, String[] lastCalculation) {
        int startPos = pos + 1;
        if (startPos < term + 1) return new String[]{"", "", ""};

        float up = 0;
        float down = 0;
        Float RS = 0f;
        Float value = null;

        float alpha = (float) 1 / term;
        float avgUp = 0;
        float avgDown = 0;

        if (pos == term) {
            // 計算第1次的上漲及下跌平均
            for (int a = startPos - term; a <= pos; a++) {
                // The index a runs from pos − term + 1 to pos; for example, term 5 at pos 5 covers
                // the changes from row 0 to row 1 through row 4 to row 5.
                float result = srcData.getClose(a) - srcData.getClose(a - 1);
                if (result >= 0) {
                    up = up + result;
                } else {
                    down = down + Math.abs(result);
                }
            }
            avgUp = up / term;
            avgDown = down / term;

        } else {
            float result = srcData.getClose(pos) - srcData.getClose(pos - 1);

            float yestUp = Float.valueOf(lastCalculation[1]);
            value = exponentialSmooth(result > 0 ? Math.abs(result) : 0, yestUp, alpha);
            avgUp = value;

            float yestDn = Float.valueOf(lastCalculation[2]);
            value = exponentialSmooth(result < 0 ? Math.abs(result) : 0, yestDn, alpha);
            avgDown = value;
        }

        // Gives the up average's share of all movement in percent, e.g. avgUp 0.6 and avgDown 0.2
        // give 75. With no movement at all, 0/0 is NaN and is shown as 0.
        RS = (avgUp / (avgUp + avgDown)) * 100;

        if (RS.isInfinite()) RS = 100f;
        if (RS.isNaN()) RS = 0f;

        return new String[]{String.format(numberFormat, RS), String.valueOf(avgUp), String.valueOf(avgDown)};
    }

    public ItemOwlData addStochastic(ItemOwlData srcData) {
        int count = srcData.getCount();
        int n = 9;

        for (int i = 0; i < count; i++) {
            ArrayList<String> arList = srcData.getPosition(i);

            try {
                String[] currentCalculationStochastic = calcStochastic(srcData, i, n);
                arList.set(srcData.getIndex("K(9)"), currentCalculationStochastic[0]);
                arList.set(srcData.getIndex("D(9)"), currentCalculationStochastic[1]);

            } catch (Exception ex) {

            }
        }

        return srcData;
    }

    /**
     * Needs n rows, so the first output is at pos 8. RSV places today's close within the window's
     * high–low range in percent. A flat window gives NaN, shown as 0, while a zero range with a
     * different close gives infinity, shown as 100.
     */
    private String[] calcStochastic(ItemOwlData srcData, int pos, int n) {
        int startPos = pos + 1;
        if (startPos < n) return new String[]{"", ""};

        float todayClose = srcData.getClose(pos);
        float max = Float.MIN_VALUE;
        float min = Float.MAX_VALUE;

        for (int i = startPos - n; i <= pos; i++) {
            if (srcData.getHeight(i) > max) max = srcData.getHeight(i);
            if (srcData.getLow(i) < min) min = srcData.getLow(i);
        }

        Float rsv = ((todayClose - min) / (max - min)) * 100;
        if (rsv.isInfinite()) rsv = 100f;
        if (rsv.isNaN()) rsv = 0f;


        // The first output row starts from K and D of 50. Later rows smooth from the previous
        // row's values as returned by getK9 and getD9. For example, RSV 80 with a previous K and D
        // of 50 gives K 60 and D 53.333.
        float K = pos == n - 1 ? 50f : srcData.getK9(pos - 1);
        float D = pos == n - 1 ? 50f : srcData.getD9(pos - 1);

        float alpha = (float) 1 / 3;
        float todayK = exponentialSmooth(rsv, K, alpha);
        float todayD = exponentialSmooth(todayK, D, alpha);

        return new String[]{String.format(Locale.US, numberFormat, todayK), String.format(Locale.US, numberFormat, todayD)};
    }

    public ItemOwlData addBollingerBands(ItemOwlData srcData) {
        int count = srcData.getCount();
        int n = 20;

        for (int i = 0; i < count; i++) {
            ArrayList<String> arList = srcData.getPosition(i);

            try {
                String[] currentCalculationBollingerBands = calcBollinger(srcData, i, n);
                arList.set(srcData.getIndex("保利加通道–頂部值(20)"), currentCalculationBollingerBands[0]);
                arList.set(srcData.getIndex("保利加通道–底部值(20)"), currentCalculationBollingerBands[1]);

            } catch (Exception ex) {

            }
        }

        return srcData;
    }

    /**
     * Uses the last n closes ending at pos, so the first band appears at pos 19. The deviation
     * divides by n, and the bands sit two deviations on either side of the mean, e.g. mean 100 and
     * deviation 2.5 give 105 and 95.
     */
    private String[] calcBollinger(ItemOwlData srcData, int pos, int n) {
        int startPos = pos + 1;
        if (startPos < n) return new String[]{"", ""};

        float ma = 0f;
        double sd = 0f;
        float upper = 0f;
        float lower = 0f;

        for (int i = startPos - n; i <= pos; i++) {
            ma += srcData.getClose(i);
        }

        ma = ma / n;

        for (int i = startPos - n; i <= pos; i++) {
            sd += Math.pow((srcData.getClose(i) - ma), 2);
        }

        sd = Math.pow(sd / n, 0.5);

        upper = ma + ((float) sd * 2);
        lower = ma - ((float) sd * 2);

        return new String[]{String.format(numberFormat, upper), String.format(numberFormat, lower)};
    }

    /**
     * Keeps one DMIData per row in a list that the smoothing helpers read for earlier rows. Each
     * record is added at the end of its iteration, so the list size equals i during the
     * calculations. Row 0 has no previous prices, so all of its values stay 0.
     */
    private ItemOwlData addDmi(ItemOwlData srcData) {
        int count = srcData.getCount();

        List<DMIData> dmiDatas = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            ArrayList<String> arList = srcData.getPosition(i);

            DMIData dmiData = new DMIData();
            // High, low and close are parsed back from the text in slots 2–4, so those cells must
            // hold numbers. This parsing sits outside the try block.
            dmiData.date = srcData.Data.get(i).get(0);
            dmiData.high = Float.valueOf(srcData.Data.get(i).get(2));
            dmiData.low = Float.valueOf(srcData.Data.get(i).get(3));
            dmiData.close = Float.valueOf(srcData.Data.get(i).get(4));

            if (i != 0) {
                dmiData.prevHigh = dmiDatas.get(i - 1).high;
                dmiData.prevLow = dmiDatas.get(i - 1).low;
                dmiData.prevClose = dmiDatas.get(i - 1).close;

                // TR = Max(H-L, Abs(H-PC), Abs(L-PC))
                dmiData.trueRange = trueRange(dmiData.high, dmiData.low, dmiData.prevClose);

                // DM = H-PH
                dmiData.upMove = downMove(dmiData.prevHigh, dmiData.high);
                // DM_ = PL-L
                dmiData.downMove = upMove(dmiData.prevLow, dmiData.low);
                // Raw DM = DM > DM_ ? DM : 0
                dmiData.plusDmRaw = plusDm(dmiData.upMove, dmiData.downMove);
                // Raw DM_ = DM_ > DM ? DM_ : 0
                dmiData.minusDmRaw = minusDm(dmiData.upMove, dmiData.downMove);


                // Smoothed values start at row 14. Earlier rows keep +DI, -DI and DX at 0.
                if (i >= 14) {
                    // At i == 14 each helper averages the current value with the values stored for
                    // rows 0–13. Row 0's raw values are 0, so the seed equals the mean of the 14
                    // raw values on rows 1–14. Later rows blend the previous smoothed value with
                    // weight 13/14 and the new value with weight 1/14.
                    dmiData.trueRange14 = smoothTr(dmiDatas, dmiData.trueRange);
                    dmiData.plusDm14 = smoothPlusDm(dmiDatas, dmiData.plusDmRaw);
                    dmiData.minusDm14 = smoothMinusDm(dmiDatas, dmiData.minusDmRaw);

                    // DI14 = 100 * DM14 / TR14
                    if (dmiData.trueRange14 != 0) {
                        // If TR14 is 0, both DI values stay 0, and DX is then skipped as well
                        // because their sum is 0.
                        dmiData.plusDi14 = percentOfBase(dmiData.plusDm14, dmiData.trueRange14);
                        dmiData.minusDi14 = percentOfValue(dmiData.minusDm14, dmiData.trueRange14);
                    }

                    // DX=100 * Abs(DI14 – DI14_) / (DI14 + DI14_))
                    if (dmiData.plusDi14 + dmiData.minusDi14 != 0) {
                        dmiData.dx = directionalIndex(dmiData.plusDi14, dmiData.minusDi14);
                    }
                }

                // ADX is set only from row 27 on. Earlier rows show 0.0.
                if (i >= 27) {
                    // At i == 27 the seed sums DX over rows 0–27. Rows 0–13 hold DX 0, so dividing
                    // by 14 gives the mean of the 14 real DX values on rows 14–27.
                    dmiData.adx = smoothAdx(dmiDatas, dmiData.dx);
                }
            }

            try {
                // DMI values are written unrounded with String.valueOf, unlike the three-decimal
                // text of the other indicators.
                arList.set(srcData.getIndex("+DI(14)"), String.valueOf(dmiData.plusDi14));
                arList.set(srcData.getIndex("-DI(14)"), String.valueOf(dmiData.minusDi14));
                arList.set(srcData.getIndex("ADX"), String.valueOf(dmiData.adx));

            } catch (Exception e) {

            }
            // The record is added only after its calculations, so the helpers see earlier rows
            // only.
            dmiDatas.add(dmiData);
        }

        return srcData;
    }

    /**
     * Runs the same five passes, in the same order as the build methods, on data the caller has
     * already filled.
     */
    public ItemOwlData addAllIndicators(ItemOwlData srcData) {
        addRsi(srcData);
        addStochastic(srcData);
        addMacd(srcData);
        addBollingerBands(srcData);
        addDmi(srcData);
        return srcData;
    }

    /**
     * Moves yesterday's value the fraction alpha toward today's value, e.g. yesterday 50, today 80
     * and alpha 1/3 give 60.
     */
    private Float exponentialSmooth(float todayClose, float yesterdayResult, float alpha) {
        return yesterdayResult + alpha * (todayClose - yesterdayResult);
    }

    // TR = Max(H-L, Abs(H-PC), Abs(L-PC))
    //
    // H => high price, L => low price, PC => previous close price
    private float trueRange(float high, float low, float prevClose) {
        // For example, H 12, L 10 and PC 13 give max(2, 1, 3) = 3, so a gap from the previous
        // close counts when it exceeds the day's range.
        float abs1 = Math.abs(high - prevClose);
        float abs2 = Math.abs(low - prevClose);
        float max = Math.max(high - low, abs1);
        max = Math.max(max, abs2);
        return max;
    }

    private float smoothTr(List<DMIData> datas, float currentTr) {
        // s(n) = s(n-1) * 13 / 14 + TR / 14
        if (datas.size() < 14) {
            return 0;
        } else if (datas.size() == 14) {
            float sum = currentTr;
            for (DMIData data : datas) {
                sum += data.trueRange;
            }
            currentTr = sum / 14;

        } else {
            // Reads the previous record's trueRange14, which addDmi stored one iteration earlier.
            float prev = datas.get(datas.size() - 1).trueRange14;
            currentTr = prev * 13 / 14 + currentTr / 14;
        }
        return currentTr;
    }

    // DM = H-PH
    //
    // H => high price, PH => previous high price
    private float downMove(float prevHigh, float high) {
        // Returns how far the high rose; addDmi stores this result in upMove.
        return high - prevHigh;
    }

    // DM_ = PL-L
    //
    // PL => previous low price, L => low price
    private float upMove(float prevLow, float low) {
        // Returns how far the low fell; addDmi stores this result in downMove. For example, a rise
        // of 1.5 and a fall of 0.5 give +DM 1.5 and −DM 0, and equal moves give 0 for both.
        return prevLow - low;
    }

    // Raw DM = DM > DM_ ? DM : 0
    // 默認 14 天
    // 第2個交易日後為資料來源
    // DM : +DM
    private float plusDm(float upMove, float downMove) {
        // >0
        return upMove > downMove ? upMove > 0 ? upMove : 0 : 0;
    }

    // Raw DM_ = DM_ > DM ? DM_ : 0
    // 默認 14 天
    // DM_ : -DM
    private float minusDm(float upMove, float downMove) {
        // >0
        return upMove < downMove ? downMove > 0 ? downMove : 0 : 0;
    }

    // 3. DM 的 14 天平滑 (DM14)
    // s(n) = s(n-1) * 13 / 14 + Raw DM / 14
    private float smoothPlusDm(List<DMIData> datas, float currentDm) {
        // Seeds and smooths the same way as smoothTr, but on the raw +DM values.
        if (datas.size() < 14) {
            return 0;
        } else if (datas.size() == 14) {
            float sum = currentDm;
            for (DMIData data : datas) {
                sum += data.plusDmRaw;
            }
            currentDm = sum / 14;

        } else {
            float prev = datas.get(datas.size() - 1).plusDm14;
            currentDm = prev * 13 / 14 + currentDm / 14;
        }
        return currentDm;
    }

    /**
     * Does the same for the raw −DM values, reading minusDmRaw and minusDm14.
     */
    private float smoothMinusDm(List<DMIData> datas, float currentDm) {
        if (datas.size() < 14) {
            return 0;
        } else if (datas.size() == 14) {
            float sum = currentDm;
            for (DMIData data : datas) {
                sum += data.minusDmRaw;
            }
            currentDm = sum / 14;

        } else {
            float prev = datas.get(datas.size() - 1).minusDm14;
            currentDm = prev * 13 / 14 + currentDm / 14;
        }
        return currentDm;
    }

    /**
     * Uses the same pattern as the DM smoothing, but seeds once 27 rows are stored, the first
     * point with 14 real DX values.
     */
    private float smoothAdx(List<DMIData> datas, float currentDx) {
        if (datas.size() < 27) {
            return 0;
        } else if (datas.size() == 27) {
            float sum = currentDx;
            for (DMIData data : datas) {
                sum += data.dx;
            }
            currentDx = sum / 14;

        } else {
            float prev = datas.get(datas.size() - 1).adx;
            currentDx = prev * 13 / 14 + currentDx / 14;
        }
        return currentDx;
    }

    // 3. DI = 100 * DM14 / TR14
    private float percentOfBase(float dmN, float trueRangeN) {
        // Both DI helpers compute the same ratio, and addDmi calls them only when TR14 is not 0.
        return (dmN / trueRangeN) * 100;
    }

    // 3. -DI = 100 * DM14_ / TR14
    private float percentOfValue(float dmN_, float trueRangeN) {
        return (dmN_ / trueRangeN) * 100;
    }

    // 4. DX=100 * Abs(DI14 – DI14_) / (DI14 + DI14_))
    //
    // DI14 => +DI 值, DI14_ => -DI 值
    // 計算出來後作為 ADX 計算的資料來源。
    private float directionalIndex(float plusDiN, float minusDiN) {
        // For example, +DI 30 and −DI 10 give 20 / 40 × 100 = 50; addDmi calls this only when the
        // sum is not 0.
        float abs = Math.abs(plusDiN - minusDiN);
        float i = plusDiN + minusDiN;
        return abs / i * 100;
    }

    /**
     * Working record for one row in addDmi: its prices, raw moves and their smoothed forms. Fields
     * that a row does not reach stay 0.
     */
    class DMIData {
        public String date;
        public float high;
        public float low;
        public float close;
        public float prevHigh;
        public float prevLow;
        public float prevClose;

        public float trueRange;
        public float trueRange14;

        public float upMove;        // DM
        public float plusDmRaw;
        public float plusDm14;      // 14 days

        public float downMove;      // DM_
        public float minusDmRaw;
        public float minusDm14;

        public float plusDi14;
        public float minusDi14;

        public float dx;

        public float adx;

        @Override
        @NonNull
        public String toString() {
            // Puts all of the row's computed values on one line for logging.
            return "date=" + date +
                    " TR=" + trueRange +
                    " TR14=" + trueRange14 +
                    " DM=" + upMove +
                    " RawDM=" + plusDmRaw +
                    " DM14=" + plusDm14 +
                    " DM_=" + downMove +
                    " RawDM_=" + minusDmRaw +
                    " DM14_=" + minusDm14 +
                    " DI14=" + plusDi14 +
                    " DI14_=" + minusDi14 +
                    " DX=" + dx +
                    " ADX14=" + adx;
        }
    }

}

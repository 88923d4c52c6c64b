// Stand-in for the native chart library's view, which can't be had here (details in the class comment).
package com.talrevex.marbo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.SparseIntArray;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the view of the native chart library "marboapp" (a renderer that can't be had
 * here). It keeps the settings the app passes and shows a plain placeholder of the data it is
 * given: the closing prices as one line over a dark background, and the bar count. No native
 * code is used.
 */
public class MarboView extends View {

    private static boolean resumed;

    private final SparseIntArray maColors = new SparseIntArray();
    private final SparseIntArray chartColors = new SparseIntArray();
    private final SparseIntArray columnMap = new SparseIntArray();
    private int displayOptions;
    private int crossLineType;
    private int chartTypes;
    private int costTypes;
    private int dateFormat;
    private int timeFormat;
    private final List<Float> closes = new ArrayList<>();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MarboView(Context context) {
        super(context);
        linePaint.setStrokeWidth(3);
        linePaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(28);
    }

    public static void OnActivityResume() {
        resumed = true;
    }

    public static void OnActivityPause() {
        resumed = false;
    }

    public void onResume() {
        invalidate();
    }

    public void SetMAColor(int index, int color) {
        maColors.put(index, color);
    }

    public void SetChartColor(int index, int color) {
        chartColors.put(index, color);
    }

    public void SetDisplayOptions(int options) {
        displayOptions = options;
    }

    public void SetAutoCrossLineType(int type) {
        crossLineType = type;
    }

    public void RemapChartColumnIndex(int from, int to) {
        columnMap.put(from, to);
    }

    public void SetBubbleStyle(int style, int color, int size) {
    }

    public void SetChartTypes(int types) {
        chartTypes = types;
        invalidate();
    }

    public void SetCostTypes(int types) {
        costTypes = types;
        invalidate();
    }

    public void SetDisplayDateFormat(int date, int time) {
        dateFormat = date;
        timeFormat = time;
    }

    /**
     * Takes the chart data as JSON ({"Title":[…],"Data":[[…],…]}); "" clears the chart.
     */
    public void LoadChartData(String json, boolean resetPosition) {
        closes.clear();
        try {
            JSONObject data = new JSONObject(json);
            JSONArray titles = data.has("Title") ? data.optJSONArray("Title") : data.optJSONArray("title");
            JSONArray rows = data.has("Data") ? data.optJSONArray("Data") : data.optJSONArray("data");
            int column = 4;
            for (int i = 0; titles != null && i < titles.length(); i++)
                if ("收盤價".equals(titles.optString(i))) column = i;
            for (int i = 0; rows != null && i < rows.length(); i++) {
                JSONArray row = rows.optJSONArray(i);
                if (row != null) closes.add(Float.parseFloat(row.optString(column, "0")));
            }
        } catch (Exception e) {
            closes.clear();
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.rgb(16, 24, 40));
        int width = getWidth(), height = getHeight();
        if (closes.size() > 1) {
            float max = Float.NEGATIVE_INFINITY, min = Float.POSITIVE_INFINITY;
            for (float c : closes) {
                max = Math.max(max, c);
                min = Math.min(min, c);
            }
            float range = max - min == 0 ? 1 : max - min;
            linePaint.setColor(chartColors.get(0, Color.RED));
            float step = (float) width / (closes.size() - 1);
            for (int i = 1; i < closes.size(); i++)
                canvas.drawLine((i - 1) * step, height - (closes.get(i - 1) - min) / range * height * 0.8f - height * 0.1f,
                        i * step, height - (closes.get(i) - min) / range * height * 0.8f - height * 0.1f, linePaint);
        }
        canvas.drawText("K線 " + closes.size(), 12, 36, textPaint);
    }
}

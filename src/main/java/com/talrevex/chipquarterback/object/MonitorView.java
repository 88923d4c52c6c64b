/*
 * Builds a semi-transparent black overlay that stacks seven right-aligned white text lines:
 * connection count, retry count, two websocket statuses, two page statuses and a running trace.
 * buildViews creates every line once from the constructor, and each setter rewrites one line from
 * its arguments, except setTrace, which prepends to what is already shown. As with any Android
 * view, the setters must be called on the UI thread.
 */
package com.talrevex.chipquarterback.object;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.project.util.Utils;
import com.talrevex.capitalorder.utils.base.BaseLinearLayout;

public class MonitorView extends BaseLinearLayout {

    /**
     * The lines are added in this declaration order, top to bottom.
     */
    private TextView lineCountView;
    private TextView retryCountView;
    private TextView starWsView;
    private TextView appWsView;
    private TextView primaryStatusView;
    private TextView secondaryStatusView;
    private TextView traceView;

    public MonitorView(Context context) {
        super(context);
        this.buildViews();
    }

    private void buildViews() {
        // Fills the parent; the alpha of 100 out of 255 applies to the background drawable only,
        // so the text stays opaque.
        this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        this.setBackgroundColor(Color.BLACK);
        this.getBackground().setAlpha(100);
        this.setOrientation(LinearLayout.VERTICAL);
        // The layout's right gravity, each child's own right gravity and end text alignment
        // together keep every line against the right edge.
        this.setGravity(Gravity.RIGHT);

        LayoutParams lineCountParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Only the first line has a 70dp top margin, which pushes the whole block down; every line
        // has a 10dp right margin.
        lineCountParams.setMargins(0, Utils.dpToPx(70, context), Utils.dpToPx(10, context), 0);
        lineCountParams.gravity = Gravity.RIGHT;
        this.lineCountView = new TextView(context);
        this.lineCountView.setTextColor(Color.WHITE);
        this.lineCountView.setLayoutParams(lineCountParams);
        this.lineCountView.setTextAlignment(TEXT_ALIGNMENT_TEXT_END);
        this.lineCountView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        this.lineCountView.setText(String.format("目前連線數... (%s)", 0));

        LayoutParams retryCountParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        retryCountParams.setMargins(0, 0, Utils.dpToPx(10, context), 0);
        retryCountParams.gravity = Gravity.RIGHT;
        this.retryCountView = new TextView(context);
        this.retryCountView.setTextColor(Color.WHITE);
        this.retryCountView.setLayoutParams(retryCountParams);
        this.retryCountView.setTextAlignment(TEXT_ALIGNMENT_TEXT_END);
        this.retryCountView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        this.retryCountView.setText(String.format("重新連線次數... (%s)", 0));

        LayoutParams starWsParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        starWsParams.setMargins(0, 0, Utils.dpToPx(10, context), 0);
        starWsParams.gravity = Gravity.RIGHT;
        this.starWsView = new TextView(context);
        this.starWsView.setTextColor(Color.WHITE);
        this.starWsView.setLayoutParams(starWsParams);
        this.starWsView.setTextAlignment(TEXT_ALIGNMENT_TEXT_END);
        this.starWsView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        this.starWsView.setText(String.format("StarWs:未連線(%s)", 0));

        LayoutParams appWsParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        appWsParams.setMargins(0, 0, Utils.dpToPx(10, context), 0);
        appWsParams.gravity = Gravity.RIGHT;
        this.appWsView = new TextView(context);
        this.appWsView.setTextColor(Color.WHITE);
        this.appWsView.setLayoutParams(appWsParams);
        this.appWsView.setTextAlignment(TEXT_ALIGNMENT_TEXT_END);
        this.appWsView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        this.appWsView.setText(String.format("AppWs:未連線(%s)", 0));

        LayoutParams primaryStatusParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        primaryStatusParams.setMargins(0, 0, Utils.dpToPx(10, context), 0);
        primaryStatusParams.gravity = Gravity.RIGHT;
        this.primaryStatusView = new TextView(context);
        this.primaryStatusView.setTextColor(Color.WHITE);
        this.primaryStatusView.setLayoutParams(primaryStatusParams);
        this.primaryStatusView.setTextAlignment(TEXT_ALIGNMENT_TEXT_END);
        // The primary and secondary status lines start with no text and are filled only by their
        // setters.
        this.primaryStatusView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);

        LayoutParams secondaryStatusParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The extra 10dp bottom margin separates the status lines from the trace below.
        secondaryStatusParams.setMargins(0, 0, Utils.dpToPx(10, context), Utils.dpToPx(10, context));
        secondaryStatusParams.gravity = Gravity.RIGHT;
        this.secondaryStatusView = new TextView(context);
        this.secondaryStatusView.setTextColor(Color.WHITE);
        this.secondaryStatusView.setLayoutParams(secondaryStatusParams);
        this.secondaryStatusView.setTextAlignment(TEXT_ALIGNMENT_TEXT_END);
        this.secondaryStatusView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);

        // MATCH_PARENT height lets the trace stretch down through the space left below the status
        // lines.
        LayoutParams traceParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        traceParams.setMargins(0, 0, Utils.dpToPx(10, context), 0);
        this.traceView = new TextView(context);
        traceParams.gravity = Gravity.RIGHT;
        this.traceView.setTextColor(Color.WHITE);
        this.traceView.setLayoutParams(traceParams);
        this.traceView.setTextAlignment(TEXT_ALIGNMENT_TEXT_END);
        this.traceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);

        this.addView(this.lineCountView);
        this.addView(this.retryCountView);
        this.addView(this.starWsView);
        this.addView(this.appWsView);
        this.addView(this.primaryStatusView);
        this.addView(this.secondaryStatusView);
        this.addView(this.traceView);
    }

    /**
     * Example: setPrimaryStatus("Quotes", 3) shows "Quotes (3)"; setSecondaryStatus uses the same
     * format.
     */
    public void setPrimaryStatus(String pageName, int count) {
        this.primaryStatusView.setText(String.format("%s (%s)", pageName, count));
    }

    public void setSecondaryStatus(String pageName, int count) {
        this.secondaryStatusView.setText(String.format("%s (%s)", pageName, count));
    }

    /**
     * Unlike setAppWsStatus, there is no space before the parenthesis: ("ok", 2) gives
     * "StarWs:ok(2)" here and "AppWs:ok (2)" there.
     */
    public void setStarWsStatus(String status, int count) {
        this.starWsView.setText(String.format("StarWs:%s(%s)", status, count));
    }

    public void setLineCounts(int count) {
        this.lineCountView.setText(String.format("目前連線數... (%s)", count));
    }

    public void setRetryCounts(int count) {
        this.retryCountView.setText(String.format("重新連線次數... (%s)", count));
    }

    /**
     * Newest entry first: starting empty, setTrace("a") then setTrace("b") leaves "b \na \n";
     * nothing trims it, so the text grows with every call.
     */
    public void setTrace(String text) {
        this.traceView.setText(String.format("%s \n%s", text, this.traceView.getText().toString()));
    }

    public void setAppWsStatus(String status, int count) {
        this.appWsView.setText(String.format("AppWs:%s (%s)", status, count));
    }
}

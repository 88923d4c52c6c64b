/*
 * Builds the stock-add screen's views in code inside StockAddView and stores the ones the logic
 * needs into the shared ClassVariable. buildLayout lays out the white input box with the search
 * field and the hidden results list, then buildGroupPanel adds the group list below it.
 * InitStockAddView must call this before attaching listeners, because searchInput, stockListView,
 * groupContainer and groupListView only exist once it has run. Sizes come from dp conversion and
 * from screen values in SharedPreferences.
 */
package com.talrevex.chipquarterback.object.stockadd;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrevex.chipquarterback.R;
import com.project.util.Utils;
import com.project.util.resolution.SetResolution;

public class LayoutStockAddView {
    public void buildLayout(InitStockAddView.ClassVariable vars) {
        // The root is made focusable in touch mode so it can hold focus when the search field
        // gives it up.
        vars.stockAddView.setOrientation(LinearLayout.VERTICAL);
        vars.stockAddView.setFocusable(true); //将Layout焦点为true
        vars.stockAddView.setFocusableInTouchMode(true); //使Layout在触控模式下可获得焦点
        LinearLayout inputLayout = new LinearLayout(vars.context);
        LinearLayout.LayoutParams input = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        inputLayout.setOrientation(LinearLayout.VERTICAL);
        // A 15dp margin on every side, with 10dp padding on the left and right only, insets the
        // input box from the screen edges.
        input.setMargins(Utils.dpToPx(15, vars.context), Utils.dpToPx(15, vars.context), Utils.dpToPx(15, vars.context), Utils.dpToPx(15, vars.context));
        inputLayout.setPadding(Utils.dpToPx(10, vars.context), Utils.dpToPx(0, vars.context), Utils.dpToPx(10, vars.context), Utils.dpToPx(0, vars.context));
        input.gravity = Gravity.CENTER_HORIZONTAL;
        inputLayout.setBackgroundResource(R.drawable.bg_button_white3);
        vars.stockAddView.addView(inputLayout, input);

        vars.searchInput = new EditText(vars.context);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        vars.searchInput.setBackgroundColor(Color.TRANSPARENT);
        vars.searchInput.setSingleLine();
        vars.searchInput.setGravity(Gravity.LEFT);
        vars.searchInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        // Same colour as vars.textColor, so the hint, the typed text and the result rows match.
        vars.searchInput.setTextColor(Color.parseColor("#FF6A6A6A"));
        vars.searchInput.setHintTextColor(Color.parseColor("#FF6A6A6A"));
        vars.searchInput.setHint("輸入股票名稱或代碼");
        inputLayout.addView(vars.searchInput, param);

        View divider = new View(vars.context);
        LinearLayout.LayoutParams dividerParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                Utils.dpToPx(1, vars.context));
        divider.setBackgroundColor(Color.parseColor("#FF959595"));
        // Added but hidden; nothing in this class shows it.
        divider.setVisibility(View.GONE);
        inputLayout.addView(divider, dividerParam);

        vars.stockListView = new ListView(vars.context);
        // The list height is the stored scale times 160 px, e.g. a scale of 3.0 gives 480 px; with
        // no stored scale it falls back to 0.
        LinearLayout.LayoutParams stockListViewParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int) (vars.preferences.getFloat(SetResolution.scale, 0) * 160f)); //按照比例設定高度
        vars.stockListView.setDivider(new ColorDrawable(vars.textColor));
        vars.stockListView.setDividerHeight(Utils.dpToPx(1, vars.context));
        // Hidden until the TextWatcher in InitStockAddView has a search to show.
        vars.stockListView.setVisibility(View.GONE);
        inputLayout.addView(vars.stockListView, stockListViewParam);


        buildGroupPanel(vars);
    }

    /**
     * Holds the prompt text and the group list; groupContainer is stored so InitStockAddView can
     * show it once groups are loaded.
     */
    private void buildGroupPanel(InitStockAddView.ClassVariable vars) {
        LinearLayout background = new LinearLayout(vars.context);
        RelativeLayout.LayoutParams backgroundParam = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        background.setOrientation(LinearLayout.VERTICAL);
        background.setGravity(Gravity.CENTER_HORIZONTAL);
        vars.stockAddView.addView(background, backgroundParam);
        vars.groupContainer = new LinearLayout(vars.context);
        vars.groupContainer.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams containerParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        background.addView(vars.groupContainer, containerParam);
        TextView notice = new TextView(vars.context);
        notice.setPadding(
                Utils.dpToPx(18, vars.context),
                Utils.dpToPx(8, vars.context),
                Utils.dpToPx(18, vars.context),
                Utils.dpToPx(8, vars.context));
        // A half-transparent black strip behind the prompt text.
        notice.setBackgroundColor(Color.parseColor("#50000000"));
        notice.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        notice.setTextColor(Color.WHITE);
        notice.setText("請選擇要加入的組合");
        vars.groupContainer.addView(notice);
        vars.groupListView = new ListView(vars.context);
        RelativeLayout.LayoutParams groupListViewParam = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        groupListViewParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
        vars.groupListView.setDivider(new ColorDrawable(Color.parseColor("#FFEBF1F9")));
        vars.groupListView.setDividerHeight(Utils.dpToPx(1, vars.context));
        vars.groupContainer.addView(vars.groupListView, groupListViewParam);
    }
}

/*
 * Builds a title bar in code on the inherited layout: a back icon, a centred title row with hidden
 * arrows on each side, and a hidden right list button form the base, and each public init or set
 * method adds one more optional control. Most sizes are the stored scale factor times a design
 * unit, text buttons use dp conversion, and the arrows use the resizer. Each builder creates a
 * fresh view, stores it in a field and adds it to the layout. Calling one twice therefore leaves
 * two views, with the field pointing at the newer one. Subclasses call these builders and then
 * attach listeners to the fields.
 */
package com.talrevex.chipquarterback.object.title;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.object.Favourite.FavouriteView;
import com.talrevex.chipquarterback.utils.base.BaseRelativeLayout;
import com.talrevex.chipquarterback.utils.kf.ResizeUtil;
import com.project.util.Utils;
import com.project.util.resolution.SetResolution;

public class LayoutTitleView extends BaseRelativeLayout
{
    /**
     * Created by initBackButton during the base bar setup; null before that.
     */
    ImageView backButton;

    /**
     * The back icon is 60x35 scaled units with 25 units of right padding, so the image sits toward
     * the left of its touch area. Example: with a stored scale of 2.0 the view is 120x70 px and
     * the right padding is 50 px. If no scale has been stored, the default of 0 makes every one of
     * these sizes 0.
     */
    private void initBackButton ()
    {
        this.backButton = new ImageView (this.context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams ((int) (60 * this.preferences.getFloat (SetResolution.SCALE, 0)), (int) (35 * this.preferences.getFloat (SetResolution.SCALE, 0)));
        this.backButton.setPadding ((int) (0 * this.preferences.getFloat (SetResolution.SCALE, 0)), (int) (5 * this.preferences.getFloat (SetResolution.SCALE, 0)), (int) (25 * this.preferences.getFloat (SetResolution.SCALE, 0)), (int) (5 * this.preferences.getFloat (SetResolution.SCALE, 0)));
        // No horizontal rule is added, so the icon stays at the layout's left edge.
        params.addRule (RelativeLayout.CENTER_VERTICAL);
        this.layout.addView (this.backButton, params);
        this.backButton.setImageResource (R.mipmap.ico_head_back);
    }

    /**
     * Created hidden by initRightListButton as part of the base bar; TitleView.setRightList
     * toggles it.
     */
    Button rightListButton;

    /**
     * The right list button is 30 scaled units square and sits 5 units in from the right edge. It
     * starts GONE with no background, so nothing shows until a caller makes it visible.
     */
    private void initRightListButton ()
    {
        this.rightListButton = new Button (this.context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams ((int) (30 * this.preferences.getFloat (SetResolution.SCALE, 0)), (int) (30 * this.preferences.getFloat (SetResolution.SCALE, 0)));
        params.addRule (RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule (RelativeLayout.CENTER_VERTICAL);
        params.setMargins (0, 0, (int) (5 * this.preferences.getFloat (SetResolution.SCALE, 0)), 0);
        this.layout.addView (this.rightListButton, params);
        // Resource id 0 clears the default button background drawable.
        this.rightListButton.setBackgroundResource (0);
        this.rightListButton.setVisibility (View.GONE);
    }

    /**
     * Set by TitleView.setEdit; the favourite commit callback uses it to refresh the list.
     */
    FavouriteView favouriteView;

    TextView titleText;
    ImageView arrowLeft;
    ImageView arrowRight;

    /**
     * Shared by setRightButton and setPushEdit; whichever ran last owns the field.
     */
    TextView rightButton;
    ImageView pushEditButton;
    ImageView searchButton;

    ImageView addButton;
    TextView cancelButton;
    TextView finishButton;
    ImageView refreshButton;

    /**
     * Centres a horizontal row holding the left arrow, the title and the right arrow in the
     * parent. The row is 45 scaled units high and only as wide as its content, so while both
     * arrows are GONE the title alone is centred.
     */
    private void initTitleLayout ()
    {
        LinearLayout layout = new LinearLayout (this.context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.WRAP_CONTENT, (int) (45 * this.preferences.getFloat (SetResolution.SCALE, 0)));
        params.addRule (RelativeLayout.CENTER_IN_PARENT);
        layout.setOrientation (LinearLayout.HORIZONTAL);
        layout.setGravity (Gravity.CENTER_VERTICAL);
        this.layout.addView (layout, params);

        this.arrowLeft = new ImageView (this.context);
        // The arrows are sized through the resizer rather than the stored scale: a 45x40 box whose
        // padding pushes the image toward the title.
        LinearLayout.LayoutParams params_1 = new LinearLayout.LayoutParams (this.resizer.scaleWidth (45), this.resizer.scaleWidth (40));
        this.arrowLeft.setPadding (this.resizer.scaleWidth (20), this.resizer.scaleWidth (10), this.resizer.scaleWidth (5), this.resizer.scaleWidth (10));
        this.arrowLeft.setImageResource (R.mipmap.ico_nav_arrow_left);
        // Both arrows start GONE; callers reach them through TitleView.getArrowButtons and must
        // show them themselves.
        this.arrowLeft.setVisibility (View.GONE);
        layout.addView (this.arrowLeft, params_1);

        this.titleText = new TextView (this.context);
        LinearLayout.LayoutParams params_2 = new LinearLayout.LayoutParams (RelativeLayout.LayoutParams.WRAP_CONTENT, (int) (45 * this.preferences.getFloat (SetResolution.SCALE, 0)));
        // Caps the title at the screen width minus 120 scaled units, which leaves room for the
        // side controls. For a 1080 px screen and scale 3.0 that is 1080 - 360 = 720 px. Longer
        // text stays on one line and is cut with an ending ellipsis.
        this.titleText.setMaxWidth ((int) ((this.preferences.getFloat (SetResolution.SCREEN_WIDTH, 0)) - (120 * this.preferences.getFloat (SetResolution.SCALE, 0))));
        this.titleText.setEllipsize (TextUtils.TruncateAt.END);
        this.titleText.setSingleLine (true);
        layout.addView (this.titleText, params_2);
        this.titleText.setTextSize (TypedValue.COMPLEX_UNIT_SP, 23);
        this.titleText.setTextColor (Color.WHITE);
        this.titleText.setGravity (Gravity.CENTER);
        this.titleText.getPaint ().setFakeBoldText (true);
        // A listener that returns at once still makes the title clickable, so taps on it are
        // handled here and do nothing.
        this.titleText.setOnClickListener (new View.OnClickListener ()
        {
            @Override
            public void onClick (View view)
            {
                return;
            }
        });

        this.arrowRight = new ImageView (this.context);
        LinearLayout.LayoutParams params_3 = new LinearLayout.LayoutParams (this.resizer.scaleWidth (45), this.resizer.scaleWidth (40));
        this.arrowRight.setPadding (this.resizer.scaleWidth (5), this.resizer.scaleWidth (10), this.resizer.scaleWidth (20), this.resizer.scaleWidth (10));
        this.arrowRight.setImageResource (R.mipmap.ico_nav_arrow_right);
        this.arrowRight.setVisibility (View.GONE);
        layout.addView (this.arrowRight, params_3);
    }

    /**
     * The cancel text button sits at the left edge, 10 dp in, and starts GONE. In the shown code
     * it only becomes visible when the edit listener from TitleView.setEdit enters edit mode.
     */
    public void initCancelButton ()
    {
        this.cancelButton = new TextView (this.context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule (RelativeLayout.CENTER_VERTICAL);
        // These text buttons convert dp values with Utils.dpToPx, so they follow screen density
        // instead of the stored scale.
        params.setMargins (Utils.dpToPx (10, this.context), 0, 0, 0);
        this.cancelButton.setPadding (Utils.dpToPx (10, this.context), Utils.dpToPx (3, this.context), Utils.dpToPx (10, this.context), Utils.dpToPx (3, this.context));
        this.cancelButton.setBackgroundResource (R.drawable.bg_button_white2);
        this.cancelButton.setTextSize (TypedValue.COMPLEX_UNIT_SP, 16);
        this.cancelButton.setTextColor (Color.WHITE);
        this.cancelButton.setText ("取消");
        this.cancelButton.setVisibility (View.GONE);
        this.layout.addView (this.cancelButton, params);
    }

    /**
     * The edit icon is right-aligned in a box 45 scaled units square, with 10 units of padding on
     * each side, and it is visible as soon as it is built. For scale 2.0 that is a 90 px box with
     * 20 px padding, leaving 50 px for the image.
     */
    public void initEditButton ()
    {
        this.editButton = new ImageView (this.context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams ((int) (45 * this.preferences.getFloat (SetResolution.SCALE, 0)), (int) (45 * this.preferences.getFloat (SetResolution.SCALE, 0)));
        this.editButton.setPadding ((int) (10 * this.preferences.getFloat (SetResolution.SCALE, 0)), (int) (10 * this.preferences.getFloat (SetResolution.SCALE, 0)), (int) (10 * this.preferences.getFloat (SetResolution.SCALE, 0)), (int) (10 * this.preferences.getFloat (SetResolution.SCALE, 0)));
        params.addRule (RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule (RelativeLayout.CENTER_VERTICAL);
        this.editButton.setImageResource (R.mipmap.ico_head_edit);
        this.layout.addView (this.editButton, params);
    }

    /**
     * The finish button takes the same right edge as the edit icon. It starts GONE, and the
     * edit-mode listeners in TitleView swap the two so that only one shows at a time.
     */
    public void initFinishButton ()
    {
        this.finishButton = new TextView (this.context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule (RelativeLayout.CENTER_VERTICAL);
        params.addRule (RelativeLayout.ALIGN_PARENT_RIGHT);
        params.setMargins (0, 0, Utils.dpToPx (10, this.context), 0);
        this.finishButton.setBackgroundResource (R.drawable.bg_button_white2);
        this.finishButton.setPadding (Utils.dpToPx (10, this.context), Utils.dpToPx (3, this.context), Utils.dpToPx (10, this.context), Utils.dpToPx (3, this.context));
        this.finishButton.setTextSize (TypedValue.COMPLEX_UNIT_SP, 16);
        this.finishButton.setTextColor (Color.WHITE);
        this.finishButton.setText ("完成");
        this.finishButton.setVisibility (View.GONE);
        this.layout.addView (this.finishButton, params);
    }

    /**
     * Builds an add icon at the left edge, vertically centred. initFilterAndHistory assigns the
     * same addButton field, so the builder that ran last owns it; the earlier icon stays in the
     * layout but is no longer referenced.
     */
    public void initAddButton ()
    {
        this.addButton = new ImageView (this.context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams ((int) (45 * this.preferences.getFloat (SetResolution.SCALE, 0)), (int) (45 * this.preferences.getFloat (SetResolution.SCALE, 0)));
        params.addRule (RelativeLayout.CENTER_VERTICAL);
        this.addButton.setPadding ((int) (10 * this.preferences.getFloat (SetResolution.SCALE, 0)), (int) (10 * this.preferences.getFloat (SetResolution.SCALE, 0)), (int) (10 * this.preferences.getFloat (SetResolution.SCALE, 0)), (int) (10 * this.preferences.getFloat (SetResolution.SCALE, 0)));
        this.addButton.setImageResource (R.mipmap.add);
        this.layout.addView (this.addButton, params);
    }

    public void prepareHistory ()
    {
    }

    ImageView btnFilter;

    ImageView pageFooterButton;

    TextView historyButton;

    /**
     * Builds two rows. The first row, at the left, holds the add icon and the page footer icon.
     * The second row, aligned right, holds the filter icon and the history text button. Each row
     * uses its own params. This method is the only place that creates pageFooterButton, btnFilter
     * and historyButton.
     */
    public void initFilterAndHistory ()
    {
        LinearLayout layoutFilter = new LinearLayout (this.context);
        RelativeLayout.LayoutParams layoutFilterParams = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutFilterParams.addRule (RelativeLayout.CENTER_VERTICAL);

        layoutFilter.setOrientation (LinearLayout.HORIZONTAL);
        layoutFilter.setGravity (Gravity.CENTER_VERTICAL);
        //新增
        this.addButton = new ImageView (this.context);
        // The add icon here uses a 5-unit right margin to keep a gap before the footer icon in the
        // same row.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams ((int) (45 * this.preferences.getFloat (SetResolution.SCALE, 0)), (int) (45 * this.preferences.getFloat (SetResolution.SCALE, 0)));
        params.setMargins (0, 0, (int) (5 * this.preferences.getFloat (SetResolution.SCALE, 0)), 0);

        this.addButton.setPadding ((int) (10 * this.preferences.getFloat (SetResolution.SCALE, 0)), (int) (10 * this.preferences.getFloat (SetResolution.SCALE, 0)), (int) (10 * this.preferences.getFloat (SetResolution.SCALE, 0)), (int) (10 * this.preferences.getFloat (SetResolution.SCALE, 0)));
        this.addButton.setImageResource (R.mipmap.add);
        layoutFilter.addView (this.addButton, params);
        //加入頁尾
        pageFooterButton = new ImageView (this.context);
        LinearLayout.LayoutParams varParams = new LinearLayout.LayoutParams ((int) (45 * this.preferences.getFloat (SetResolution.SCALE, 0)), (int) (45 * this.preferences.getFloat (SetResolution.SCALE, 0)));
        this.pageFooterButton.setPadding ((int) (10 * this.preferences.getFloat (SetResolution.SCALE, 0)), (int) (10 * this.preferences.getFloat (SetResolution.SCALE, 0)), (int) (10 * this.preferences.getFloat (SetResolution.SCALE, 0)), (int) (10 * this.preferences.getFloat (SetResolution.SCALE, 0)));
        this.pageFooterButton.setImageResource (R.mipmap.ico_page_footm_w);
        // An initial tag value stored on the view; neither class here reads it back.
        this.pageFooterButton.setTag (2);
        layoutFilter.addView (this.pageFooterButton, varParams);
        // The left row is added without a horizontal rule, so it starts at the layout's left edge
        // next to any back icon.
        this.layout.addView (layoutFilter, layoutFilterParams);

        LinearLayout layoutHistory = new LinearLayout (this.context);
        RelativeLayout.LayoutParams layoutHistoryParams = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutHistoryParams.addRule (RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutHistoryParams.addRule (RelativeLayout.CENTER_VERTICAL);

        layoutHistory.setOrientation (LinearLayout.HORIZONTAL);
        layoutHistory.setGravity (Gravity.CENTER_VERTICAL);
        this.btnFilter = new ImageView (this.context);
        LinearLayout.LayoutParams params_1 = new LinearLayout.LayoutParams ((int) (45 * this.preferences.getFloat (SetResolution.SCALE, 0)), (int) (45 * this.preferences.getFloat (SetResolution.SCALE, 0)));
        // A right margin of 10 scaled units separates the filter icon from the history button.
        params_1.setMargins (0, 0, (int) (10 * this.preferences.getFloat (SetResolution.SCALE, 0)), 0);

        this.btnFilter.setPadding ((int) (10 * this.preferences.getFloat (SetResolution.SCALE, 0)), (int) (10 * this.preferences.getFloat (SetResolution.SCALE, 0)), (int) (10 * this.preferences.getFloat (SetResolution.SCALE, 0)), (int) (10 * this.preferences.getFloat (SetResolution.SCALE, 0)));
        // The filter starts with the off icon and tag 0; neither the icon nor the tag is changed
        // again in these classes.
        this.btnFilter.setImageResource (R.mipmap.icon_filter_off);
        this.btnFilter.setTag (0);

        layoutHistory.addView (this.btnFilter, params_1);
        this.historyButton = new TextView (this.context);
        LinearLayout.LayoutParams params_2 = new LinearLayout.LayoutParams (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // A 5 dp right margin keeps the history button off the screen edge, since its row is
        // aligned to the parent's right.
        params_2.setMargins (0, 0, Utils.dpToPx (5, this.context), 0);
        this.historyButton.setPadding (Utils.dpToPx (10, this.context), Utils.dpToPx (5, this.context), Utils.dpToPx (10, this.context), Utils.dpToPx (5, this.context));
        this.historyButton.setBackgroundResource (R.drawable.bg_button_white2);
        this.historyButton.setTextSize (TypedValue.COMPLEX_UNIT_SP, 16);
        this.historyButton.setTextColor (Color.parseColor ("#FFFFFFFF"));
        this.historyButton.setText ("紀錄");
        layoutHistory.addView (this.historyButton, params_2);

        this.layout.addView (layoutHistory, layoutHistoryParams);
    }

    /**
     * Builds a refresh icon, right-aligned and centred vertically, in a box 45 scaled units square
     * with 10 units of padding. It is visible once built.
     */
    public void initRefreshButton ()
    {
        this.refreshButton = new ImageView (this.context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams ((int) (45 * this.preferences.getFloat (SetResolution.SCALE, 0)), (int) (45 * this.preferences.getFloat (SetResolution.SCALE, 0)));
        params.addRule (RelativeLayout.CENTER_VERTICAL);
        params.addRule (RelativeLayout.ALIGN_PARENT_RIGHT);
        this.refreshButton.setPadding ((int) (10 * this.preferences.getFloat (SetResolution.SCALE, 0)), (int) (10 * this.preferences.getFloat (SetResolution.SCALE, 0)), (int) (10 * this.preferences.getFloat (SetResolution.SCALE, 0)), (int) (10 * this.preferences.getFloat (SetResolution.SCALE, 0)));
        this.refreshButton.setImageResource (R.mipmap.ico_head_update);
        this.layout.addView (this.refreshButton, params);
    }

    /**
     *
     * @return btnFilter
     */
    public ImageView getBtnFilter ()
    {
        return this.btnFilter;
    }

    TextView stockOrderButton;

    ImageView stockAddButton;

    /**
     * Placement depends on call order. If initStockOrderButton already ran, the add icon is placed
     * to the left of the order button through that button's id. Otherwise the add icon takes the
     * right edge itself.
     */
    public void initStockAddButton ()
    {
        this.stockAddButton = new ImageView (this.context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams ((int) (35 * this.preferences.getFloat (SetResolution.SCALE, 0)), (int) (35 * this.preferences.getFloat (SetResolution.SCALE, 0)));
        params.addRule (RelativeLayout.CENTER_VERTICAL);
        this.stockAddButton.setPadding ((int) (5 * this.preferences.getFloat (SetResolution.SCALE, 0)), (int) (5 * this.preferences.getFloat (SetResolution.SCALE, 0)), (int) (5 * this.preferences.getFloat (SetResolution.SCALE, 0)), (int) (5 * this.preferences.getFloat (SetResolution.SCALE, 0)));
        this.stockAddButton.setImageResource (R.mipmap.add);
        if (null != this.stockOrderButton)
        {
            // This LEFT_OF rule uses the fixed id that initStockOrderButton assigns to the order
            // button.
            params.addRule (RelativeLayout.LEFT_OF, this.stockOrderButton.getId ());
        }
        else
        {
            params.addRule (RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        this.layout.addView (this.stockAddButton, params);
    }

    public void initStockOrderButton ()
    {
        this.stockOrderButton = new TextView (this.context);
        // The fixed id lets sibling rules refer to this view; the LEFT_OF rule in
        // initStockAddButton depends on it.
        this.stockOrderButton.setId (15);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule (RelativeLayout.CENTER_VERTICAL);
        params.addRule (RelativeLayout.ALIGN_PARENT_RIGHT);
        params.setMargins (0, 0, Utils.dpToPx (5, this.context), 0);
        this.stockOrderButton.setPadding (Utils.dpToPx (5, this.context), Utils.dpToPx (3, this.context), Utils.dpToPx (5, this.context), Utils.dpToPx (3, this.context));
        this.stockOrderButton.setBackgroundResource (R.drawable.bg_button_white2);
        this.stockOrderButton.setTextSize (TypedValue.COMPLEX_UNIT_SP, 16);
        this.stockOrderButton.setTextColor (Color.WHITE);
        this.stockOrderButton.setText ("下單");
        // Hidden until TitleView.showStockOrderButton is called.
        this.stockOrderButton.setVisibility (View.GONE);
        this.layout.addView (this.stockOrderButton, params);
    }

    /**
     * Created by initEditButton; TitleView swaps its visibility with the cancel and finish
     * buttons.
     */
    ImageView editButton;

    public LayoutTitleView (Context context)
    {
        super (context);
    }

    public LayoutTitleView (Context context, @Nullable AttributeSet attrs)
    {
        super (context, attrs);
    }

    /**
     * Base setup run from TitleView's constructors. It applies the title background colour and
     * then adds the back icon, the title row and the right list button in that order. backButton
     * and titleText exist only after this runs.
     */
    void initTitleBar ()
    {
        this.layout.setBackgroundResource (R.color.bg_title);
        new ResizeUtil (this.context);
        this.initBackButton ();
        this.initTitleLayout ();
        this.initRightListButton ();
    }

    TextView centerRightButton;

    /**
     * Builds a right-aligned text button with a 60 dp right margin, which leaves room at the edge
     * for another right-aligned control; at density 2 that margin is 120 px.
     */
    public void setCenterRightButton (String text)
    {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins (Utils.dpToPx (10, this.context), Utils.dpToPx (5, this.context), Utils.dpToPx (60, this.context), Utils.dpToPx (5, this.context));
        layoutParams.addRule (RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule (RelativeLayout.CENTER_VERTICAL);
        this.centerRightButton = new TextView (this.context);
        this.centerRightButton.setLayoutParams (layoutParams);
        this.centerRightButton.setPadding (Utils.dpToPx (10, this.context), Utils.dpToPx (5, this.context), Utils.dpToPx (10, this.context), Utils.dpToPx (5, this.context));
        this.centerRightButton.setBackgroundResource (R.drawable.bg_button_white2);
        this.centerRightButton.setTextSize (TypedValue.COMPLEX_UNIT_SP, 16);
        this.centerRightButton.setTextColor (Color.WHITE);
        this.centerRightButton.setText (text);

        this.layout.addView (this.centerRightButton, layoutParams);
    }

    /**
     * rule is any RelativeLayout verb without an anchor, added next to CENTER_VERTICAL to place
     * the pen icon. With ALIGN_PARENT_RIGHT, a second text button is also built and placed just
     * left of the icon, and it takes over the rightButton field.
     */
    public void setPushEdit (int rule)
    {
        this.pushEditButton = new ImageView (this.context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams ((int) (45 * this.preferences.getFloat (SetResolution.SCALE, 0)), (int) (45 * this.preferences.getFloat (SetResolution.SCALE, 0)));
        params.addRule (RelativeLayout.CENTER_VERTICAL);
        params.addRule (rule);
        this.pushEditButton.setPadding ((int) (10 * this.preferences.getFloat (SetResolution.SCALE, 0)), (int) (10 * this.preferences.getFloat (SetResolution.SCALE, 0)), (int) (10 * this.preferences.getFloat (SetResolution.SCALE, 0)), (int) (10 * this.preferences.getFloat (SetResolution.SCALE, 0)));
        this.pushEditButton.setImageResource (R.mipmap.icon_edit_bigpen);
        this.layout.addView (this.pushEditButton, params);

        if (RelativeLayout.ALIGN_PARENT_RIGHT == rule)
        {
            //增加文字
            rightButton = new TextView (this.context);
            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params1.addRule (RelativeLayout.ALIGN_PARENT_RIGHT);
            params1.addRule (RelativeLayout.CENTER_VERTICAL);
            // The right margin equals the pen icon's width plus 5 dp, so the text sits beside the
            // icon instead of under it. With scale 2.0 and density 2 that is 90 + 10 = 100 px.
            params1.setMargins (0, 0, (int) (45 * this.preferences.getFloat (SetResolution.SCALE, 0)) + Utils.dpToPx (5, this.context), 0);
            this.rightButton.setPadding (Utils.dpToPx (10, this.context), Utils.dpToPx (5, this.context), Utils.dpToPx (10, this.context), Utils.dpToPx (5, this.context));
            this.rightButton.setBackgroundResource (R.drawable.bg_button_blue);
            this.rightButton.setTextSize (TypedValue.COMPLEX_UNIT_SP, 16);
            this.rightButton.setTextColor (Color.parseColor ("#FF8CADCD"));
            // Starts with the string tag "false"; neither class here reads it back.
            this.rightButton.setTag ("false");
            this.rightButton.setText ("預編");
            this.layout.addView (this.rightButton, params1);
        }
    }

    /**
     * Replaces the rightButton field with a fresh text button 5 dp from the right edge. TitleView
     * overrides this method to add a click handler, but its setRightButtonListener calls this
     * version through super.
     */
    public void setRightButton (String text)
    {
        this.rightButton = new TextView (this.context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule (RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule (RelativeLayout.CENTER_VERTICAL);
        params.setMargins (0, 0, Utils.dpToPx (5, this.context), 0);
        this.rightButton.setPadding (Utils.dpToPx (10, this.context), Utils.dpToPx (5, this.context), Utils.dpToPx (10, this.context), Utils.dpToPx (5, this.context));
        this.rightButton.setBackgroundResource (R.drawable.bg_button_white2);
        this.rightButton.setTextSize (TypedValue.COMPLEX_UNIT_SP, 16);
        this.rightButton.setTextColor (Color.WHITE);
        this.rightButton.setText (text);
        this.layout.addView (this.rightButton, params);
    }

    /**
     * Builds a search icon in a box 45 scaled units square. rule chooses its horizontal place, for
     * example ALIGN_PARENT_LEFT or ALIGN_PARENT_RIGHT, next to CENTER_VERTICAL.
     */
    public void setSearch (int rule)
    {
        this.searchButton = new ImageView (this.context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams ((int) (45 * this.preferences.getFloat (SetResolution.SCALE, 0)), (int) (45 * this.preferences.getFloat (SetResolution.SCALE, 0)));
        params.addRule (RelativeLayout.CENTER_VERTICAL);
        params.addRule (rule);
        this.searchButton.setPadding ((int) (10 * this.preferences.getFloat (SetResolution.SCALE, 0)), (int) (10 * this.preferences.getFloat (SetResolution.SCALE, 0)), (int) (10 * this.preferences.getFloat (SetResolution.SCALE, 0)), (int) (10 * this.preferences.getFloat (SetResolution.SCALE, 0)));
        this.searchButton.setImageResource (R.mipmap.btn_search);
        this.layout.addView (this.searchButton, params);
    }
}

/*
 * Builds the whole login dialog view in code and exposes its inputs, toggles and button to
 * subclasses through package-private fields. The constructor calls initViews, which creates a
 * RelativeLayout root and a vertically centred LinearLayout column. It then fills the column in
 * call order: header, account and password group, remember row and login button. The close button
 * goes last, into the root itself. Most sizes are a base number times the stored SCALE_RATIO
 * preference, others come from resizeUtil or dp2px, and the only listeners attached here are the
 * clear and close actions.
 */
package com.talrevex.capitalorder.object.order.tools;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.talrevex.capitalorder.R;
import com.talrevex.capitalorder.utils.SetResolution;
import com.project.util.Utils;
import com.talrevex.capitalorder.utils.base.BaseDialog;
import com.zcw.togglebutton.ToggleButton;

/**
 * 登入小窗的佈局
 */
class CapitalLoginLayout extends BaseDialog {

    /**
     * Every view field is assigned by initViews or a build method during construction, so all are
     * non-null once the constructor returns; CapitalLoginDialog sets rootLayout as the dialog
     * content.
     */
    RelativeLayout rootLayout;
    LinearLayout contentLayout;
    EditText accountInput;
    EditText passwordInput;
    ToggleButton rememberAccountToggle;
    ToggleButton rememberPasswordToggle;
    TextView loginButton;

    /**
     * 預設建構
     */
    public CapitalLoginLayout(final Context context) {
        // initViews runs inside this constructor, so a subclass constructor already sees every
        // view built.
        super(context, R.style.dialogBgStyle);
        this.initViews();
    }

    /**
     * 記住密碼的佈局
     */
    private void buildRememberRow() {

        // 佈局 記住密碼
        LinearLayout infoLayout = new LinearLayout(context);
        // Width is 250 times the SCALE_RATIO preference, truncated to int: a ratio of 1.5 gives
        // 375 px. If the ratio was never stored, the 0 default makes this, and every size built
        // the same way, zero.
        LinearLayout.LayoutParams infoLayoutParams = new LinearLayout.LayoutParams(
                (int) (250 * prefs.getFloat(SetResolution.SCALE_RATIO,0f)),
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // Same scale for the margins: with ratio 1.5 they are 15 px on three sides and 30 px at
        // the bottom.
        infoLayoutParams.setMargins(
                (int) (10 * prefs.getFloat(SetResolution.SCALE_RATIO,0f)),
                (int) (10 * prefs.getFloat(SetResolution.SCALE_RATIO,0f)),
                (int) (10 * prefs.getFloat(SetResolution.SCALE_RATIO,0f)),
                (int) (20 * prefs.getFloat(SetResolution.SCALE_RATIO,0f))
        );
        this.contentLayout.addView(
                infoLayout,
                infoLayoutParams
        );
        infoLayout.setOrientation(LinearLayout.HORIZONTAL);
        infoLayout.setVisibility(View.VISIBLE);

        // 左邊的留言
        LinearLayout leftInfoInput = new LinearLayout(context);
        LinearLayout.LayoutParams leftInfoInputParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // Both halves are MATCH_PARENT with weight 1, so the row splits them equally; the 5 dp
        // margins on the facing sides leave a 10 dp gap between them.
        leftInfoInputParams.weight = 1f;
        leftInfoInputParams.setMargins(
                0,
                0,
                Utils.dp2px(5f, context),
                0
        );
        infoLayout.addView(
                leftInfoInput,
                leftInfoInputParams
        );


        TextView leftMsgText = new TextView(context);
        LinearLayout.LayoutParams leftMsgTextParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        // Weight 1 makes the label take the space left in its half, pushing the toggle added next
        // to the end of the half.
        leftMsgTextParams.weight = 1f;
        leftInfoInput.addView(
                leftMsgText,
                leftMsgTextParams
        );
        leftMsgText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        leftMsgText.setTextColor(Color.WHITE);
        leftMsgText.setGravity(Gravity.CENTER_VERTICAL);
        leftMsgText.setText(
                context.getString(R.string.remember_account)
        );

        // Inflated with no parent and added afterwards; the toggle is then sized by editing its
        // layout params directly, which takes effect because the dialog has not been laid out yet.
        View leftToggleView = View.inflate(context, R.layout.view_toggle_button, null);
        leftInfoInput.addView(leftToggleView);
        rememberAccountToggle = leftToggleView.findViewById(R.id.view_toggle_button);
        // A ratio of 1.5 sizes the toggle to 60 by 37 px, the 37.5 height being truncated by the
        // int cast.
        rememberAccountToggle.getLayoutParams().width = (int) (40 * prefs.getFloat(SetResolution.SCALE_RATIO,0f));
        rememberAccountToggle.getLayoutParams().height = (int) (25 * prefs.getFloat(SetResolution.SCALE_RATIO,0f));


        // 右邊的留言
        LinearLayout rightInfoInput = new LinearLayout(context);
        LinearLayout.LayoutParams rightInfoInputParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        rightInfoInputParams.weight = 1f;
        rightInfoInputParams.setMargins(
                Utils.dp2px(5f, context),
                0,
                0,
                0
        );
        infoLayout.addView(
                rightInfoInput,
                rightInfoInputParams
        );


        TextView rightMsgText = new TextView(context);
        LinearLayout.LayoutParams rightMsgTextParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        rightMsgTextParams.weight = 1f;
        rightInfoInput.addView(
                rightMsgText,
                rightMsgTextParams
        );
        rightMsgText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        rightMsgText.setTextColor(Color.WHITE);
        rightMsgText.setGravity(Gravity.CENTER_VERTICAL);
        // Only this label is parsed as HTML, so markup in the remember_password string is
        // rendered, while remember_account is shown as plain text.
        rightMsgText.setText(
                Html.fromHtml(context.getString(R.string.remember_password))
        );

        View rightToggleView = View.inflate(context, R.layout.view_toggle_button, null);
        rightInfoInput.addView(rightToggleView);

        rememberPasswordToggle = rightToggleView.findViewById(R.id.view_toggle_button);
        rememberPasswordToggle.getLayoutParams().width = (int) (40 * prefs.getFloat(SetResolution.SCALE_RATIO,0f));
        rememberPasswordToggle.getLayoutParams().height = (int) (25 * prefs.getFloat(SetResolution.SCALE_RATIO,0f));
    }

    /**
     * 關閉按鈕
     */
    private void buildCloseButton() {

        // 關閉按鈕
        ImageView closeButton = new ImageView(this.context);
        // A square of 50 scaled width units at the top right of the root; the larger left and
        // bottom padding pushes the icon toward that corner.
        RelativeLayout.LayoutParams closeButtonParams = new RelativeLayout.LayoutParams(
                resizeUtil.scaleWidth(50),
                resizeUtil.scaleWidth(50)
        );
        closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        closeButton.setPadding(resizeUtil.scaleWidth(20),resizeUtil.scaleWidth(10),resizeUtil.scaleWidth(10),resizeUtil.scaleWidth(20));
        closeButton.setImageResource(R.mipmap.btn_close);
        this.rootLayout.addView(
                closeButton,
                closeButtonParams
        );

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel rather than dismiss, so any cancel listener set on the dialog also runs.
                CapitalLoginLayout.this.dialog.cancel();
            }
        });
    }

    /**
     * 帳號密碼的輸入欄位
     */
    private void buildInputFields() {

        // 帳號密碼群組
        LinearLayout accountPasswordGroup = new LinearLayout(this.context);
        // Same 250-scaled width as the remember row, so the two line up; the drawable background
        // frames both input rows.
        LinearLayout.LayoutParams accountPasswordGroupParams = new LinearLayout.LayoutParams(
                (int) (250 * prefs.getFloat(SetResolution.SCALE_RATIO,0f)),
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        accountPasswordGroup.setBackgroundResource(R.drawable.login_dialog_input_group_style);
        accountPasswordGroup.setOrientation(LinearLayout.VERTICAL);
        this.contentLayout.addView(
                accountPasswordGroup,
                accountPasswordGroupParams
        );

        // 帳號輸入欄位
        LinearLayout accountInputLayout = new LinearLayout(context);
        accountInputLayout.setOrientation(LinearLayout.HORIZONTAL);
        accountPasswordGroup.addView(accountInputLayout);

        this.accountInput = new EditText(this.context);
        LinearLayout.LayoutParams accountInputParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (50 * prefs.getFloat(SetResolution.SCALE_RATIO,0f))
        );
        accountInputParams.weight = 1;
        // setFocusableInTouchMode(true) also makes the view focusable, so the field ends up
        // focusable; reversing the two calls would leave it unfocusable.
        this.accountInput.setFocusable(false);
        this.accountInput.setFocusableInTouchMode(true);
        this.accountInput.setInputType(InputType.TYPE_CLASS_TEXT);
        this.accountInput.setTextColor(Color.BLACK);
        this.accountInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        this.accountInput.setHintTextColor(
                ContextCompat.getColor(this.context, R.color.font_hint)
        );
        this.accountInput.setHint("請輸入帳號");
        this.accountInput.setGravity(Gravity.CENTER_VERTICAL);
        // Filters also apply to setText, so a longer value, such as a restored account id, is cut
        // to its first 10 characters.
        this.accountInput.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(10)
        });
        accountInput.setSingleLine();
        accountInput.setBackgroundColor(Color.TRANSPARENT);
        // Set after setSingleLine, so it replaces the single-line transformation that call
        // installs; a transformation changes only what is drawn, and getText still returns the
        // typed text.
        accountInput.setTransformationMethod(new AccountTransformationMethod());
        accountInput.setPadding(Utils.dp2px(10f, this.context), 0, Utils.dp2px(10f, this.context), 0);
        accountInputLayout.addView(this.accountInput,accountInputParams);

        // The clear icon is sized by resizeUtil height scaling, unlike the input beside it, and is
        // centred with a 10 dp right margin.
        LinearLayout.LayoutParams accountCleanParams = new LinearLayout.LayoutParams(
                resizeUtil.scaleHeight(17),
                resizeUtil.scaleHeight(17)
        );
        accountCleanParams.gravity = Gravity.CENTER;
        accountCleanParams.setMargins(0,0,Utils.dp2px(10f, this.context),0);

        ImageView accountClean = new ImageView(context);
        accountClean.setImageResource(R.mipmap.btn_clean);
        accountInputLayout.addView(accountClean, accountCleanParams);
        accountClean.setOnClickListener(v -> {
            CapitalLoginLayout.this.accountInput.setText("");
        });

        // 中間的水平線
        this.addDivider(accountPasswordGroup);

        LinearLayout passwordInputLayout = new LinearLayout(context);
        // Here the row, not the field, gets the 50-scaled height and the 10 dp side padding; the
        // field fills the row's height and shares its width with the clear icon by weight.
        LinearLayout.LayoutParams passwordInputLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (50 * prefs.getFloat(SetResolution.SCALE_RATIO,0f))
        );
        passwordInputLayoutParams.weight = 1;
        passwordInputLayout.setGravity(Gravity.CENTER);
        passwordInputLayout.setPadding(Utils.dp2px(10f, this.context), 0, Utils.dp2px(10f, this.context), 0);
        accountPasswordGroup.addView(passwordInputLayout,passwordInputLayoutParams);

        // 密碼的輸入欄位
        this.passwordInput = new EditText(this.context);
        LinearLayout.LayoutParams passwordInputParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        passwordInputParams.weight = 1;
        // Same pair as on the account field, ending focusable.
        passwordInput.setFocusable(false);
        passwordInput.setFocusableInTouchMode(true);
        this.passwordInput.setTextColor(Color.BLACK);
        this.passwordInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        this.passwordInput.setHintTextColor(
                ContextCompat.getColor(this.context, R.color.font_hint)
        );
        this.passwordInput.setHint(R.string.password_hint);
        this.passwordInput.setGravity(Gravity.CENTER_VERTICAL);
        passwordInput.setSingleLine();
        this.passwordInput.setBackgroundColor(Color.TRANSPARENT);
        // No length filter here, unlike the account; the password variation plus
        // PasswordTransformationMethod draws dots while getText keeps the real characters.
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordInputLayout.addView(this.passwordInput,passwordInputParams);

        LinearLayout.LayoutParams passwordCleanParams = new LinearLayout.LayoutParams(
                resizeUtil.scaleHeight(17),
                resizeUtil.scaleHeight(17)
        );
        passwordCleanParams.gravity = Gravity.CENTER;

        ImageView passwordClean = new ImageView(context);
        passwordClean.setImageResource(R.mipmap.btn_clean);
        passwordInputLayout.addView(passwordClean, passwordCleanParams);
        passwordClean.setOnClickListener(v -> {
            CapitalLoginLayout.this.passwordInput.setText("");
        });
    }

    /**
     * 登入按鈕
     */
    private void buildLoginButton() {

        // 按鈕群組
        LinearLayout buttonGroupLayout = new LinearLayout(context);
        // The button column is narrower, 200 times the ratio, and is centred by the content
        // column's horizontal gravity.
        LinearLayout.LayoutParams buttonGroupLayoutParams = new LinearLayout.LayoutParams(
                (int) (200 * prefs.getFloat(SetResolution.SCALE_RATIO,0f)),
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        buttonGroupLayout.setOrientation(LinearLayout.VERTICAL);
        this.contentLayout.addView(
                buttonGroupLayout,
                buttonGroupLayoutParams
        );

        // 登入鈕
        this.loginButton = new TextView(context);
        LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // This bottom margin is the space below the last item in the column.
        buttonsParams.setMargins(0,0,0,resizeUtil.scaleHeight(40));
        buttonsParams.weight = 1;
        this.loginButton.setPadding(
                (int) (10 * prefs.getFloat(SetResolution.SCALE_RATIO,0f)),
                (int) (10 * prefs.getFloat(SetResolution.SCALE_RATIO,0f)),
                (int) (10 * prefs.getFloat(SetResolution.SCALE_RATIO,0f)),
                (int) (10 * prefs.getFloat(SetResolution.SCALE_RATIO,0f))
        );
        this.loginButton.setText("登入");
        this.loginButton.setTextColor(Color.WHITE);
        this.loginButton.setGravity(Gravity.CENTER);
        this.loginButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        this.loginButton.setBackgroundResource(R.drawable.login_btn_style);
        buttonGroupLayout.addView(
                this.loginButton,
                buttonsParams
        );
    }

    /**
     * 頭部的 Logo
     */
    private void buildHeader() {

        // Logo
        ImageView logo = new ImageView(this.context);
        // The logo is the first item in the column but is set GONE, so it takes no space.
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(
                (int) (80 * prefs.getFloat(SetResolution.SCALE_RATIO,0f)),
                (int) (80 * prefs.getFloat(SetResolution.SCALE_RATIO,0f))
        );
        this.contentLayout.addView(
                logo,
                logoParams
        );
        logo.setImageResource(R.mipmap.ico_start);
        logo.setVisibility(View.GONE);

        // 標題的父層
        LinearLayout titlesParent = new LinearLayout(this.context);
        LinearLayout.LayoutParams titlesParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // The title block is added to the column only after both texts are in it, still ahead of
        // every later builder, so it sits above the inputs.
        titlesParams.setMargins(
                0,
                (int) (10 * prefs.getFloat(SetResolution.SCALE_RATIO,0f)),
                0,
                0
        );
        titlesParent.setOrientation(LinearLayout.VERTICAL);

        // 標題文字
        TextView title = new TextView(this.context);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP,36f);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(Color.WHITE);
        title.setText("範例公司");
        titlesParent.addView(title);

        // 登入文字
        TextView centerText = new TextView(this.context);
        centerText.setTextSize(TypedValue.COMPLEX_UNIT_SP,22f);
        centerText.setGravity(Gravity.CENTER);
        centerText.setTextColor(Color.WHITE);
        // The 50-scaled bottom padding here is the gap between the header and the input group.
        centerText.setPadding(
                0,
                (int) (10 * prefs.getFloat(SetResolution.SCALE_RATIO,0f)),
                0,
                (int) (50 * prefs.getFloat(SetResolution.SCALE_RATIO,0f))
        );
        centerText.setText("帳   戶   登   入");
        titlesParent.addView(centerText);

        contentLayout.addView(
                titlesParent,
                titlesParams
        );
    }

    /**
     * 初始化元件
     */
    private void initViews() {

        // The background image covers the full dialog, since CapitalLoginDialog gives the root
        // MATCH_PARENT in both directions.
        this.rootLayout = new RelativeLayout(this.context);
        this.rootLayout.setBackgroundResource(R.mipmap.bg_start02);

        // 定位
        this.contentLayout = new LinearLayout(context);
        RelativeLayout.LayoutParams contentLayoutParam = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // The column fills the root's width and is centred vertically; each builder sets its own
        // children's widths.
        contentLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.rootLayout.addView(
                this.contentLayout,
                contentLayoutParam
        );
        // The column itself can take focus in touch mode, so focus has a place to rest other than
        // the two inputs.
        contentLayout.setFocusable(true);
        contentLayout.setFocusableInTouchMode(true);
        contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        contentLayout.setOrientation(LinearLayout.VERTICAL);

        // Call order fixes the top-to-bottom order of the column; the close button comes after the
        // column is in the root, so it is drawn on top of it.
        this.buildHeader();

        this.buildInputFields();

        this.buildRememberRow();

        this.buildLoginButton();

        this.buildCloseButton();
    }

    /**
     * 新增中線
     */
    private void addDivider(final ViewGroup parent) {

        // A plain 2 dp view filling the group's width, placed between the two input rows.
        View divideLine = new View(this.context);
        LinearLayout.LayoutParams divideLineParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Utils.dp2px(2f,this.context)
        );
        divideLine.setBackgroundColor(
                Color.parseColor("#A0A0A0A0")
        );
        parent.addView(divideLine, divideLineParams);
    }
}

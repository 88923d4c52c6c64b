/*
 * Builds a login screen in code on top of the layout, context, resizer and preferences inherited
 * from BaseRelativeLayout. buildViews is the only non-private builder. It first adds a
 * customer-service icon to the outer layout. It then adds a hidden, centered vertical column whose
 * children are appended in call order: logo, account and password fields, two remember toggles,
 * login and register labels, and a forgot-password row. Last comes a version label in the outer
 * layout's bottom-right corner. Sizes come from resizer.scale or from a SCALE_RATIO float in
 * preferences, so both must be ready before buildViews runs.
 */
package com.talrevex.chipquarterback.object.login;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.object.delayListener.DelayClickListener;
import com.talrevex.chipquarterback.utils.FridgeUtil;
import com.talrevex.chipquarterback.utils.base.BaseRelativeLayout;
import com.talrevex.chipquarterback.utils.kf.NativeUtil;
import com.project.util.Utils;
import com.project.util.resolution.SetResolution;
import com.zcw.togglebutton.ToggleButton;

/**
 * The protected view fields are assigned only inside buildViews, so they stay null until it has
 * run.
 */
public class LayoutHolder extends BaseRelativeLayout {
    /**
     * Both fields are created with setFocusable(false) followed by setFocusableInTouchMode(true);
     * only the touch-mode setting is applied last.
     */
    protected EditText accountEdit, passwordEdit;
    /**
     * Sits inside the password row; no click handler is attached to it here.
     */
    protected Button fingerprintButton;
    /**
     * contentLayout holds the whole form column, and forgetPasswordLayout is the row with the lock
     * icon and underlined link.
     */
    protected LinearLayout contentLayout, forgetPasswordLayout;
    protected ToggleButton rememberAccountToggle, rememberPasswordToggle;
    /**
     * Built as plain styled labels with no click handlers attached in this class.
     */
    protected TextView loginText, registerText;
    protected String userAccount, userPassword;
    protected Dialog dialog;


    public LayoutHolder(Context context) {
        super(context);
    }

    public LayoutHolder(Context context, @Nullable AttributeSet set) {
        super(context, set);
    }

    /**
     * Order matters. The service icon and version label go straight into the outer layout, while
     * everything between them goes into contentLayout. The builder calls therefore fix the
     * top-to-bottom order of the form.
     */
    protected void buildViews() {
        buildServiceButton();

        // Full width and vertically centered by CENTER_IN_PARENT; its height wraps the form, so
        // the column floats in the middle of the screen.
        contentLayout = new LinearLayout(context);
        LayoutParams contentLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        contentLayoutParams.addRule(CENTER_IN_PARENT, TRUE);
        // Making the container focusable in touch mode gives focus a place to land other than the
        // two edit texts.
        contentLayout.setFocusable(true);
        contentLayout.setFocusableInTouchMode(true);
        contentLayout.setGravity(Gravity.CENTER);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        // Starts invisible and stays hidden until its visibility is changed. The service icon and
        // version label are outside it, so they show regardless.
        contentLayout.setVisibility(View.INVISIBLE);
        layout.addView(contentLayout, contentLayoutParams);

        // Each call appends to contentLayout, so reordering these lines reorders the form.
        buildLogo();
        buildInputFields();
        buildRememberRow();
        buildLoginButtons();
        buildForgetPasswordRow();
        buildVersionLabel();
    }

    private void buildLogo() {
        ImageView logoImage = new ImageView(context);
        LinearLayout.LayoutParams logoImageParams = new LinearLayout.LayoutParams(resizer.scale(240), resizer.scale(130));
        logoImageParams.setMargins(0, resizer.scale(0), 0, resizer.scale(10));
        logoImage.setImageResource(R.mipmap.ico_login_text);
        contentLayout.addView(logoImage, logoImageParams);
    }

    private void buildInputFields() {
        LinearLayout inputGroupLayout = new LinearLayout(context);
        // Width is 250 times the stored ratio, truncated to int. A ratio of 1.5 gives 375 px. The
        // fallback ratio of 0 would give a width of 0.
        LinearLayout.LayoutParams inputGroupLayoutParams = new LinearLayout.LayoutParams((int) ((float) 250 * preferences.getFloat(SetResolution.SCALE_RATIO, 0)), LinearLayout.LayoutParams.WRAP_CONTENT);
        inputGroupLayout.setBackgroundResource(R.drawable.bg_button_white1);
        inputGroupLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.addView(inputGroupLayout, inputGroupLayoutParams);

        // account row
        LinearLayout accountInputLayout = new LinearLayout(context);
        accountInputLayout.setOrientation(LinearLayout.HORIZONTAL);
        inputGroupLayout.addView(accountInputLayout);

        accountEdit = new EditText(context);
        // Height is 50 times the ratio, so 75 px at ratio 1.5. Weight 1 lets the field take
        // whatever width the clear icon leaves.
        LinearLayout.LayoutParams accountEditParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) ((float) 50 * preferences.getFloat(SetResolution.SCALE_RATIO, 0)));
        accountEditParams.weight = 1;
        // The later call to setFocusableInTouchMode(true) makes the field focusable again on
        // touch, so these two calls only work in this order.
        accountEdit.setFocusable(false);
        accountEdit.setFocusableInTouchMode(true);
        accountEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        accountEdit.setTextColor(Color.BLACK);
        accountEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        accountEdit.setHintTextColor(Color.parseColor("#FF6A6A6A"));
        accountEdit.setHint(R.string.account_hint);
        accountEdit.setGravity(Gravity.CENTER_VERTICAL);
        accountEdit.setSingleLine();
        accountEdit.setBackgroundColor(Color.TRANSPARENT);
        // Horizontal padding is set on the edit itself because the account row has no padding of
        // its own.
        accountEdit.setPadding(Utils.dpToPx(10, context), 0, Utils.dpToPx(10, context), 0);
        accountInputLayout.addView(accountEdit, accountEditParams);

        // 17 scaled units square with a right margin, so the clear icon stays off the rounded edge
        // of the white background.
        LinearLayout.LayoutParams cleanLayoutParams = new LinearLayout.LayoutParams(resizer.scale(17), resizer.scale(17));
        cleanLayoutParams.gravity = Gravity.CENTER;
        cleanLayoutParams.setMargins(0, 0, Utils.dpToPx(10, context), 0);

        ImageView cleanAccountImage = new ImageView(context);
        cleanAccountImage.setImageResource(R.mipmap.btn_clean);
        accountInputLayout.addView(cleanAccountImage, cleanLayoutParams);
        // Empties the account field and leaves the password untouched.
        cleanAccountImage.setOnClickListener(view -> accountEdit.setText(""));

        // divider between account and password rows
        setLineView(inputGroupLayout);

        LinearLayout passwordInputLayout = new LinearLayout(context);
        // Fixed height of 50 times the ratio, matching the account edit height.
        LinearLayout.LayoutParams passwordInputLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) ((float) 50 * preferences.getFloat(SetResolution.SCALE_RATIO, 0)));
        passwordInputLayoutParams.weight = 1;
        passwordInputLayout.setGravity(Gravity.CENTER);
        // In this row the padding sits on the container, so the fingerprint and clear icons sit
        // inside it too.
        passwordInputLayout.setPadding(Utils.dpToPx(10, context), 0, Utils.dpToPx(10, context), 0);
        inputGroupLayout.addView(passwordInputLayout, passwordInputLayoutParams);

        passwordEdit = new EditText(context);
        LinearLayout.LayoutParams passwordParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // A WRAP_CONTENT width with weight 1 lets the edit absorb the space left after the
        // fingerprint and clear icons.
        passwordParams.weight = 1;
        passwordEdit.setFocusable(false);
        passwordEdit.setFocusableInTouchMode(true);
        passwordEdit.setTextColor(Color.BLACK);
        passwordEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        passwordEdit.setHintTextColor(Color.parseColor("#FF6A6A6A"));
        passwordEdit.setHint(R.string.password_hint);
        passwordEdit.setGravity(Gravity.CENTER_VERTICAL);
        passwordEdit.setSingleLine();
        passwordEdit.setBackgroundColor(Color.TRANSPARENT);
        // The password input type and PasswordTransformationMethod together keep the characters
        // masked while typing.
        passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordInputLayout.addView(passwordEdit, passwordParams);

        fingerprintButton = new Button(context);
        // 31 times the ratio for both sides; the int cast truncates, so ratio 1.5 gives 46 px, not
        // 46.5.
        LinearLayout.LayoutParams fingerprintParams = new LinearLayout.LayoutParams((int) ((float) 31 * preferences.getFloat(SetResolution.SCALE_RATIO, 0)), (int) ((float) 31 * preferences.getFloat(SetResolution.SCALE_RATIO, 0)));
        fingerprintButton.setBackgroundResource(R.mipmap.ico_fingerprint);
        passwordInputLayout.addView(fingerprintButton, fingerprintParams);

        LinearLayout.LayoutParams cleanLayoutParams1 = new LinearLayout.LayoutParams(resizer.scale(17), resizer.scale(17));
        cleanLayoutParams1.gravity = Gravity.CENTER;
        // The margin goes on the left here, between the fingerprint button and the icon, because
        // the row's own padding already covers the right edge.
        cleanLayoutParams1.setMargins(Utils.dpToPx(10, context), 0, 0, 0);

        ImageView cleanPasswordImage = new ImageView(context);
        cleanPasswordImage.setImageResource(R.mipmap.btn_clean);
        passwordInputLayout.addView(cleanPasswordImage, cleanLayoutParams1);
        // Clears only the password field.
        cleanPasswordImage.setOnClickListener(v -> passwordEdit.setText(""));
    }

    /**
     * Draws a full-width divider 2 dp tall in a semi-transparent grey and appends it to whatever
     * group is passed in.
     */
    private void setLineView(ViewGroup inputGroupLayout) {
        View lineView = new View(context);
        LinearLayout.LayoutParams lineViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.dpToPx(2, context));
        lineView.setBackgroundColor(Color.parseColor("#A0A0A0A0"));
        inputGroupLayout.addView(lineView, lineViewParams);
    }

    private void buildRememberRow() {
        LinearLayout rememberLayout = new LinearLayout(context);
        // Same 250-unit width as the input group, so the toggles line up under the fields.
        LinearLayout.LayoutParams rememberLayoutParams = new LinearLayout.LayoutParams((int) ((float) 250 * preferences.getFloat(SetResolution.SCALE_RATIO, 0)), LinearLayout.LayoutParams.WRAP_CONTENT);
        // A margin of 20 times the ratio on every side, which is 30 px each at ratio 1.5.
        rememberLayoutParams.setMargins((int) ((float) 20 * preferences.getFloat(SetResolution.SCALE_RATIO, 0)), (int) ((float) 20 * preferences.getFloat(SetResolution.SCALE_RATIO, 0)), (int) ((float) 20 * preferences.getFloat(SetResolution.SCALE_RATIO, 0)), (int) ((float) 20 * preferences.getFloat(SetResolution.SCALE_RATIO, 0)));
        contentLayout.addView(rememberLayout, rememberLayoutParams);
        rememberLayout.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout rememberAccountLayout = new LinearLayout(context);
        LinearLayout.LayoutParams tempRememberLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Both halves use weight 1 with a 5 dp inner margin, splitting the row evenly with a 10 dp
        // gap.
        tempRememberLayoutParams.weight = 1;
        tempRememberLayoutParams.setMargins(0, 0, Utils.dpToPx(5, context), 0);
        rememberLayout.addView(rememberAccountLayout, tempRememberLayoutParams);

        TextView rememberAccountText = new TextView(context);
        LinearLayout.LayoutParams rememberAccountTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        rememberAccountTextParams.weight = 1;
        rememberAccountText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        rememberAccountText.setTextColor(Color.WHITE);
        rememberAccountText.setGravity(Gravity.CENTER);
        rememberAccountText.setText(context.getString(R.string.remember_account));
        // Inflated with a null root; the toggle is then looked up by id inside the inflated view.
        @SuppressLint("InflateParams") View rememberAccountToggleView = View.inflate(context, R.layout.view_toggle_button, null);
        rememberAccountToggle = rememberAccountToggleView.findViewById(R.id.view_toggle_button);
        // Overrides the inflated size to 40 by 20 times the ratio; the parent later measures with
        // these values.
        rememberAccountToggle.getLayoutParams().width = (int) ((float) 40 * preferences.getFloat(SetResolution.SCALE_RATIO, 0));
        rememberAccountToggle.getLayoutParams().height = (int) ((float) 20 * preferences.getFloat(SetResolution.SCALE_RATIO, 0));
        // The toggle view is added before the text, so the switch sits left of its label.
        rememberAccountLayout.addView(rememberAccountToggleView);
        rememberAccountLayout.addView(rememberAccountText, rememberAccountTextParams);

        LinearLayout rememberPasswordLayout = new LinearLayout(context);
        LinearLayout.LayoutParams tempRememberPasswordLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tempRememberPasswordLayoutParams.weight = 1;
        tempRememberPasswordLayoutParams.setMargins(Utils.dpToPx(5, context), 0, 0, 0);
        rememberLayout.addView(rememberPasswordLayout, tempRememberPasswordLayoutParams);

        TextView rememberPasswordText = new TextView(context);
        LinearLayout.LayoutParams rememberPasswordTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        rememberPasswordTextParams.weight = 1;
        rememberPasswordText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        rememberPasswordText.setTextColor(Color.WHITE);
        rememberPasswordText.setGravity(Gravity.CENTER);
        // The resource string is passed through Html.fromHtml, so markup in it is rendered rather
        // than shown as text.
        rememberPasswordText.setText(Html.fromHtml(context.getString(R.string.remember_password)));
        @SuppressLint("InflateParams") View rememberPasswordToggleView = View.inflate(context, R.layout.view_toggle_button, null);
        rememberPasswordToggle = rememberPasswordToggleView.findViewById(R.id.view_toggle_button);
        // Same 40 by 20 scaling as the account toggle, so both switches match.
        rememberPasswordToggle.getLayoutParams().width = (int) ((float) 40 * preferences.getFloat(SetResolution.SCALE_RATIO, 0));
        rememberPasswordToggle.getLayoutParams().height = (int) ((float) 20 * preferences.getFloat(SetResolution.SCALE_RATIO, 0));
        rememberPasswordLayout.addView(rememberPasswordToggleView);
        rememberPasswordLayout.addView(rememberPasswordText, rememberPasswordTextParams);
    }

    private void buildLoginButtons() {
        LinearLayout btnLayout = new LinearLayout(context);
        // The button column is 200 scaled units wide and centered by contentLayout's gravity.
        LinearLayout.LayoutParams btnLayoutParams = new LinearLayout.LayoutParams(resizer.scale(200), LinearLayout.LayoutParams.WRAP_CONTENT);
        btnLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.addView(btnLayout, btnLayoutParams);

        loginText = new TextView(context);
        // Each button has a fixed height of 40 scaled units. Because the column wraps its content,
        // the weight of 1 gets no extra space to share.
        LinearLayout.LayoutParams loginTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, resizer.scale(40));
        loginTextParams.weight = 1;
        loginText.setText(R.string.home_login);
        loginText.setTextColor(Color.WHITE);
        loginText.setGravity(Gravity.CENTER);
        loginText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        loginText.setBackgroundResource(R.mipmap.btn_pop_line);
        btnLayout.addView(loginText, loginTextParams);

        registerText = new TextView(context);
        LinearLayout.LayoutParams registerTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, resizer.scale(40));
        registerTextParams.weight = 1;
        // Only the register label has a top margin, giving a 10-unit gap below login.
        registerTextParams.setMargins(0, resizer.scale(10), 0, 0);
        registerText.setText(R.string.register_member);
        registerText.setTextColor(Color.WHITE);
        registerText.setGravity(Gravity.CENTER);
        registerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        registerText.setBackgroundResource(R.mipmap.btn_pop_line);
        btnLayout.addView(registerText, registerTextParams);
    }

    private void buildForgetPasswordRow() {
        // Kept in a field so its visibility can be changed after the form is built.
        forgetPasswordLayout = new LinearLayout(context);
        LinearLayout.LayoutParams forgetPasswordLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        forgetPasswordLayoutParams.setMargins(0, resizer.scale(10), 0, 0);
        forgetPasswordLayout.setGravity(Gravity.CENTER);
        contentLayout.addView(forgetPasswordLayout, forgetPasswordLayoutParams);

        View forgetPasswordImage = new View(context);
        // A 15 by 15 square scaled by the ratio, drawn as a View background rather than an
        // ImageView.
        LinearLayout.LayoutParams forgetPasswordImageParams = new LinearLayout.LayoutParams((int) ((float) 15 * preferences.getFloat(SetResolution.SCALE_RATIO, 0)), (int) ((float) 15 * preferences.getFloat(SetResolution.SCALE_RATIO, 0)));
        forgetPasswordImageParams.setMargins(0, 0, Utils.dpToPx(5, context), 0);
        forgetPasswordImage.setBackgroundResource(R.mipmap.ico_login_lock);
        forgetPasswordLayout.addView(forgetPasswordImage, forgetPasswordImageParams);

        TextView forgetPasswordText = new TextView(context);
        LinearLayout.LayoutParams forgetPasswordTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        forgetPasswordText.setPadding(0, Utils.dpToPx(10, context), 0, Utils.dpToPx(10, context));
        // The resource string is wrapped in u tags before Html.fromHtml, so the link text is
        // underlined.
        forgetPasswordText.setText(Html.fromHtml("<u>" + context.getString(R.string.forget_password) + "</u>"));
        forgetPasswordText.setTextColor(Color.WHITE);
        forgetPasswordText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // A transparent background keeps the link text over the screen background.
        forgetPasswordText.setBackgroundResource(android.R.color.transparent);
        forgetPasswordLayout.addView(forgetPasswordText, forgetPasswordTextParams);
    }

    /**
     * Adds a service icon directly to the outer layout, outside the hidden form.
     */
    private void buildServiceButton() {
        ImageView customerServiceButton = new ImageView(context);
        // 30 by 50 times the ratio, with a 15-unit margin on every side.
        LayoutParams customServiceButtonParams = new LayoutParams((int) ((float) 30 * preferences.getFloat(SetResolution.SCALE_RATIO, 0)), (int) ((float) 50 * preferences.getFloat(SetResolution.SCALE_RATIO, 0)));
        // Only ALIGN_PARENT_RIGHT is set, so the icon sits in the top-right corner by
        // RelativeLayout's default top placement.
        customServiceButtonParams.addRule(ALIGN_PARENT_RIGHT);
        customServiceButtonParams.setMargins((int) ((float) 15 * preferences.getFloat(SetResolution.SCALE_RATIO, 0)), (int) ((float) 15 * preferences.getFloat(SetResolution.SCALE_RATIO, 0))
                , (int) ((float) 15 * preferences.getFloat(SetResolution.SCALE_RATIO, 0)), (int) ((float) 15 * preferences.getFloat(SetResolution.SCALE_RATIO, 0)));
        customerServiceButton.setImageResource(R.mipmap.ico_nav_service);
        // DelayClickListener receives 1500, and the click work runs in onDelayedClick.
        customerServiceButton.setOnClickListener(new DelayClickListener(1500) {
            @Override
            public void onDelayedClick(View view) {
                // Records the click through FridgeUtil before opening email, so the event is sent
                // even if the email step fails.
                new FridgeUtil(LayoutHolder.this.context).sendEvent("click", "memberLoginService", "客服", "");
                // Calls NativeUtil.sendEmail with empty strings for both text arguments.
                NativeUtil.sendEmail(LayoutHolder.this.context, "", "");
            }
        });
        // Added to the outer layout, so the icon stays visible while contentLayout is invisible.
        layout.addView(customerServiceButton, customServiceButtonParams);
    }

    private void buildVersionLabel() {
        TextView version = new TextView(context);
        LayoutParams versionParams2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Both rules pin the label to the bottom-right corner of the outer layout.
        versionParams2.addRule(ALIGN_PARENT_RIGHT);
        versionParams2.addRule(ALIGN_PARENT_BOTTOM);
        version.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        version.setTextColor(ContextCompat.getColor(context, R.color.text_hint));
        try {
            // Joins a fixed version literal with the app name after a fixed substring and all
            // newlines are removed, so a multi-line app name fits on one line.
            version.setText("版本編號:1.17.1.1 " + context.getString(R.string.app_name).replace("籌碼四分衛", "").replace("\n", ""));
        } catch (Exception e) {
            // If building the text throws, the stack trace is printed and the label stays empty.
            e.printStackTrace();
        }
        // Added whether or not the text was set, so the corner slot always holds this view.
        layout.addView(version, versionParams2);
    }
}

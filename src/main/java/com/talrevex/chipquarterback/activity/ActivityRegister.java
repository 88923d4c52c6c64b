/*
 * Builds a member sign-up screen in code: four labelled input rows (email account, password,
 * password again, mobile), a verify button beside the account field, and a next button. Verify
 * sends the trimmed account to the check-account API and reports availability in a dialog. Next
 * validates the inputs and posts an encrypted registration request. On a parsed member reply it
 * stores the token and credentials in shared preferences and moves to ActivityPhoneCert. Both
 * requests build a JSON body through SecurityUtil and carry a txid read from string resources, and
 * replies arrive through the two HttpApiUtil listeners held as fields.
 */
package com.talrevex.chipquarterback.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.domain.result.ItemResultLogin;
import com.talrevex.chipquarterback.domain.result.ItemResultMember;
import com.talrevex.chipquarterback.domain.result.ItemResultRegister;
import com.talrevex.chipquarterback.object.delayListener.DelayClickListener;
import com.talrevex.chipquarterback.object.title.TitleView;
import com.talrevex.chipquarterback.utils.FridgeUtil;
import com.talrevex.chipquarterback.utils.http.AnalyzeJson;
import com.talrevex.chipquarterback.utils.http.ApiHttpClient;
import com.talrevex.chipquarterback.utils.http.HttpApiUtil;
import com.talrevex.chipquarterback.utils.kf.AppUtil;
import com.talrevex.chipquarterback.utils.kf.SecurityUtil;
import com.project.util.AlertDialog;
import com.project.util.Utils;
import com.project.util.http.RequestParams;
import com.project.util.resolution.SetResolution;

/**
 * Extends plain Activity rather than BaseActivity, so it sets context and prefs itself in
 * onCreate; initViews must run before any listener fires because the input fields are only
 * assigned there.
 */
public class ActivityRegister extends Activity {

    /**
     * Points at this activity once onCreate runs; the listeners use it for dialogs, string
     * resources and starting the next screen.
     */
    private Context context;
    /**
     * Preferences file named by SetResolution.PREFS_NAME: read for the layout scale, written with
     * the member data after a successful registration.
     */
    private SharedPreferences prefs;

    private LinearLayout registerLayout;
    private LinearLayout accountLayout;

    //帳號
    private String account;
    /**
     * Assigned by addInputRow when the row titled 帳號 is built, and null until then.
     */
    private EditText accountInput;

    //行動電話
    private EditText phoneInput;

    //密碼
    private String password;
    /**
     * Assigned by addInputRow for the 設定密碼 row; passwordInput and confirmPasswordInput are both
     * capped at 8 characters there.
     */
    private EditText passwordInput;

    //再次輸入設定密碼
    private EditText confirmPasswordInput;

    /**
     * Dash-stripped mobile number, kept from the next click until registerListener saves it.
     */
    private String phone;

    /**
     * Set from each check-account reply; its only reads are in checkAccountListener, to decide
     * whether to show the available dialog.
     */
    private Boolean accountAvailable = false; //帳號可使用

    /**
     * Verify button handler: it reads and trims the account, then either sends the availability
     * check or prompts for an email address.
     */
    private View.OnClickListener verifyClickListener = new DelayClickListener(1500) {
        @Override
        public void onDelayedClick(View v) {
            account = accountInput.getText().toString().trim();

            if (!"".equals(account) && account.contains("@") && account.length() > 3) {
                checkAccount();
            } else {
                new AlertDialog().show(context, context.getString(R.string.alert_button_ok),
                        null, null, null, "請輸入您的電子信箱");
            }
        }
    };

    /**
     * Next button handler; the FridgeUtil click event is sent before any check, so it is logged
     * even when validation then fails.
     */
    private View.OnClickListener nextClickListener = new DelayClickListener(1500) {
        @Override
        public void onDelayedClick(View v) {
            new FridgeUtil(context).sendEvent("click", "memberLoginAccountjoin",
                    "帳密頁加入會員", "");
            // All four fields must be non-empty after trimming, otherwise the empty-data alert
            // appears and no request is sent.
            if (!"".equals(accountInput.getText().toString().trim())
                    && !"".equals(passwordInput.getText().toString().trim())
                    && !"".equals(confirmPasswordInput.getText().toString().trim())
                    && !"".equals(phoneInput.getText().toString().trim())) {
                // Dashes are removed before the format test: "0912-345-567" becomes "0912345567",
                // which starts with "09" and is ten characters, so it passes; "912345678" fails
                // both conditions.
                String phone = phoneInput.getText().toString().trim().replace("-", "");
                if (phone.startsWith("09") && phone.length() == 10) {
                    account = accountInput.getText().toString().trim();
                    // The password kept for saving comes from the confirmation field; both
                    // password fields are sent separately as pwd1 and pwd2.
                    password = confirmPasswordInput.getText().toString().trim();
                    ActivityRegister.this.phone = phone;
                    submitRegister();
                } else {
                    new AlertDialog().show(context, context.getString(R.string.alert_button_ok),
                            null, null, null, "手機格式有誤 !");
                }
            } else {
                new AlertDialog().show(context, context.getString(R.string.alert_button_ok),
                        null, null, null, "註冊資料不得為空 !");
            }
        }
    };

    /**
     * Parses the check-account reply with the same txid the request used.
     */
    private HttpApiUtil.OnHttpApiFinishListener checkAccountListener = new HttpApiUtil.OnHttpApiFinishListener() {
        @Override
        public void onResponse(String data, ApiHttpClient httpcli) {
            AnalyzeJson an_json = new AnalyzeJson(context, httpcli);
            accountAvailable = an_json.parseCheckMember(data, context.getString(R.string.api_check_account));

            // The isFinishing guard keeps the dialog off an activity that is closing; a false
            // result shows nothing from this listener.
            if (accountAvailable && !((Activity) context).isFinishing()) {
                new AlertDialog().show(context, context.getString(R.string.alert_button_ok),
                        null, null, null, "您可使用此名稱作為會員帳號");
            }
        }
    };


    /**
     * Handles the registration reply; a null parse result leaves the user on this form with
     * nothing saved.
     */
    private HttpApiUtil.OnHttpApiFinishListener registerListener = new HttpApiUtil.OnHttpApiFinishListener() {
        @Override
        public void onResponse(String data, ApiHttpClient httpcli) {
            AnalyzeJson an_json = new AnalyzeJson(context, httpcli);

            ItemResultMember member = an_json.parseJsonWithKey(data, ItemResultMember.class, context.getString(R.string.api_register));
            if (member != null) {
                String token = member.memberToken;

                //save token
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("member_token", token);
                editor.putString("member_type", "dplayer");
                editor.putString("member_account", account);
                editor.putString("member_password", password);
                editor.putString("member_phone", ActivityRegister.this.phone);
                // commit writes synchronously, so the token, the type "dplayer", the account, the
                // password and the phone are stored before ActivityPhoneCert starts and can read
                // them.
                editor.commit();

                Intent intent = new Intent(context, ActivityPhoneCert.class);
                context.startActivity(intent);
                // Closing this screen means going back from phone certification does not return to
                // the filled form.
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register);
        this.context = this;
        // Must be set before initViews, which reads the layout scale from these preferences.
        prefs = getSharedPreferences(SetResolution.PREFS_NAME, Context.MODE_PRIVATE);

        initViews();
    }

    /**
     * 註冊
     */
    private void submitRegister() {
        // Each value placed in ItemResultRegister is what SecurityUtil.append returns, and the
        // checksum comes from appendAndHash(txid) on the same instance after all appends. The JSON
        // is then encrypted with txid as the second argument and sent as "data" next to the plain
        // "txid". The inputs are read again here rather than taken from the fields the next
        // handler set.
        HttpApiUtil httpcli = new HttpApiUtil(context);
        String txid = context.getString(R.string.api_register);
        SecurityUtil securityUtil = new SecurityUtil();

        ItemResultRegister item_result = new ItemResultRegister();
        item_result.account = securityUtil.append(accountInput.getText().toString().trim());
        item_result.mobile = securityUtil.append(phoneInput.getText().toString().trim());
        item_result.pwd1 = securityUtil.append(passwordInput.getText().toString().trim());
        item_result.pwd2 = securityUtil.append(confirmPasswordInput.getText().toString().trim());
        item_result.deviceToken = securityUtil.append(AppUtil.getFcmToken());
        item_result.deviceUUID = securityUtil.append(Utils.getDeviceUuid(context));

        // Appended after the device values and before the txid, in the same position as in
        // checkAccount.
        securityUtil.append("A");
        item_result.checksum = securityUtil.appendAndHash(txid);

        RequestParams params = new RequestParams();

        String gsonstr = new Gson().toJson(item_result);
        params.put("data", SecurityUtil.encrypt(gsonstr, txid));

        params.put("txid", txid);

        // The listener is attached before sendRequest so the reply is routed to registerListener.
        httpcli.setFinishListener(registerListener);
        httpcli.sendRequest(context.getString(R.string.server_domain), params, true, false);
    }

    private void initViews() {
        registerLayout = (LinearLayout) findViewById(R.id.register_layout);

        accountLayout = (LinearLayout) findViewById(R.id.account_register_layout);
        // Side padding is the stored scale times 30, e.g. scale 1.5 gives 45 px; with no stored
        // scale the default 0 gives no padding.
        accountLayout.setPadding((int) (prefs.getFloat(SetResolution.KEY_SCALE, 0) * 30), 0, (int) (prefs.getFloat(SetResolution.KEY_SCALE, 0) * 30), 0);
        accountLayout.setFocusable(true);
        accountLayout.setFocusableInTouchMode(true);

        TitleView title = (TitleView) findViewById(R.id.account_register_title_view);
        title.setTitle("加入會員");
        title.setBackgroundResource(0);

        //帳號
        addInputRow("帳號", "請輸入有效email信箱", "範例 : 123@mail.com");
        //密碼
        addInputRow("設定密碼", "請輸入您的密碼", "請輸入英文或數字八碼");
        //再次輸入設定密碼
        addInputRow("再次輸入設定密碼", "請輸入您的密碼", "請再次輸入您所設定的密碼");
        //行動電話
        addInputRow("行動電話", "請輸入您的手機號碼", "範例 : 0912-345-567");

        // Must follow the addInputRow calls because these fields are null until then; it replaces
        // the bare password type set there with text class plus password variation.
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        confirmPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        // The next button goes into registerLayout, not into accountLayout with the rows, so the
        // row padding does not apply to it.
        Button next = new Button(context);
        LinearLayout.LayoutParams button_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        button_params.setMargins(0, Utils.dpToPx(10, context), 0, Utils.dpToPx(0, context));
        button_params.gravity = Gravity.CENTER_HORIZONTAL;

        next.setBackgroundResource(R.color.pink);
        next.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        next.setText("下一步");
        next.setOnClickListener(nextClickListener);

        registerLayout.addView(next, button_params);
    }

    /**
     * Appends one field group to accountLayout: a title, a horizontal row holding the EditText
     * (weight 1, so it takes the space the verify button leaves), a 1 dp white divider and a
     * description. The title string selects the special cases and which field receives the
     * EditText, so the titles passed from initViews must match these literals exactly or the field
     * stays null.
     */
    private void addInputRow(String title, String hint, String description) {
        LinearLayout.LayoutParams layout_params;

        TextView title_view = new TextView(context);
        layout_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        title_view.setPadding(0,(int)(prefs.getFloat(SetResolution.KEY_SCALE,0)*20),0,0);
        title_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        title_view.setTextColor(0xffffffff);
        title_view.setText(title);
        accountLayout.addView(title_view, layout_params);

        LinearLayout input_layout = new LinearLayout(context);
        layout_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        input_layout.setOrientation(LinearLayout.HORIZONTAL);
        accountLayout.addView(input_layout, layout_params);

        EditText input = new EditText(context);
        layout_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layout_params.weight = 1;
        // The mobile field is capped at 10 characters and opens the phone keypad.
        if ("行動電話".equals(title)) {
            input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(10)});
            input.setInputType(InputType.TYPE_CLASS_PHONE);
        }

        // Both password rows are capped at 8 characters and masked with the password
        // transformation.
        if ("設定密碼".equals(title)) {
            input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(8)});
            input.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
            input.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        if ("再次輸入設定密碼".equals(title)) {
            input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(8)});
            input.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
            input.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }

        // setFocusableInTouchMode(true) also makes the view focusable again, so the net effect is
        // a field that takes focus when touched.
        input.setFocusable(false);
        input.setFocusableInTouchMode(true);
        input.setBackgroundColor(0x00000000);
        input.setHintTextColor(ContextCompat.getColor(context, R.color.text_hint));
        input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        input.setSingleLine();
        input.setHint(hint);
        input_layout.addView(input, layout_params);

        if ("帳號".equals(title)) {
            accountInput = input;
        }

        if ("行動電話".equals(title)) {
            phoneInput = input;
        }

        if ("設定密碼".equals(title)) {
            passwordInput = input;
            passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }

        if ("再次輸入設定密碼".equals(title)) {
            confirmPasswordInput = input;
            confirmPasswordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
            confirmPasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }

        // Only the account row gets the verify button, sized to its content beside the input.
        if ("帳號".equals(title)) {
        TextView verify = new TextView(context);
        layout_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        verify.setPadding(Utils.dpToPx(15, context), Utils.dpToPx(3, context), Utils.dpToPx(15, context), Utils.dpToPx(3, context));
        verify.setBackgroundResource(R.drawable.bg_circle_blue_deep);
        verify.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        verify.setTextColor(0xffffffff);
        verify.setText("驗證");
        verify.setOnClickListener(verifyClickListener);

        input_layout.addView(verify, layout_params);
        }
        // The white 1 dp line serves as the field's underline, since the EditText background was
        // made transparent above.
        View temp = new View(context);
        layout_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                Utils.dpToPx(1, context));
        temp.setBackgroundColor(0xffffffff);

        accountLayout.addView(temp, layout_params);

        TextView desc_view = new TextView(context);
        layout_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Top padding is 5 dp while bottom padding is the scale times 5 px, so the two are in
        // different units.
        desc_view.setPadding(0, Utils.dpToPx(5, context), 0, (int)(prefs.getFloat(SetResolution.KEY_SCALE,0)*5));
        desc_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        desc_view.setTextColor(0xffffffff);
        desc_view.setText(description);

        accountLayout.addView(desc_view, layout_params);
    }

    /**
     * 檢查帳號可否使用
     */
    private void checkAccount() {
        // Same encrypted request shape as submitRegister, but ItemResultLogin carries only the
        // account, the device token and the device UUID under the check-account txid, and the
        // reply goes to checkAccountListener.
        HttpApiUtil httpcli = new HttpApiUtil(context);
        String txid = context.getString(R.string.api_check_account);
        SecurityUtil securityUtil = new SecurityUtil();

        ItemResultLogin item_result = new ItemResultLogin();
        item_result.account = securityUtil.append(accountInput.getText().toString().trim());
        item_result.deviceToken = securityUtil.append(AppUtil.getFcmToken());
        item_result.deviceUUID = securityUtil.append(Utils.getDeviceUuid(context));

        securityUtil.append("A");
        item_result.checksum = securityUtil.appendAndHash(txid);

        RequestParams params = new RequestParams();

        String gsonstr = new Gson().toJson(item_result);
        params.put("data", SecurityUtil.encrypt(gsonstr, txid));

        params.put("txid", txid);

        httpcli.setFinishListener(checkAccountListener);
        httpcli.sendRequest(context.getString(R.string.server_domain), params, true, false);
    }
}

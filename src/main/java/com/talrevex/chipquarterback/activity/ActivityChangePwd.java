/*
 * Password-change screen that builds its form in code and submits the new password to the server.
 * onCreate loads the layout, creates the click listener, then adds two masked 8-character inputs
 * and a submit button to the container. On click, the DelayClickListener validates the inputs, and
 * submitPasswordChange sends an encrypted request whose reply reaches passwordChangeListener. On
 * success the new password is written to shared preferences and the task is restarted at
 * ActivityHomePage. Each validation or server failure resets the listener's click time so the
 * button can be pressed again at once.
 */
package com.talrevex.chipquarterback.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.domain.result.ItemResultRegister;
import com.talrevex.chipquarterback.object.delayListener.DelayClickListener;
import com.talrevex.chipquarterback.object.title.TitleView;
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
 * 修改密碼
 *
 */
public class ActivityChangePwd extends Activity{
    private Context context;
    /**
     * Opened in onCreate from the SetResolution.PREF_NAME file; it supplies the SCALE factor for
     * padding and stores the password after a successful change.
     */
    private SharedPreferences preferences;
    /**
     * view
     */
    private EditText newPwdInput;
    private EditText confirmPwdInput;
    private LinearLayout layoutContainer;
    /**
     * Created before initViews because initViews attaches it to the submit button; if it were
     * still null at that point, the button would get no click handler.
     */
    private DelayClickListener delayClickListener;
    /**
     * value
     */
    private String newPassword;
    /**
     * Captured from the inputs on each click; submitPasswordChange sends these values, and the
     * success handler saves the newPassword from the last click.
     */
    private String confirmPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_pwd);
        /* initialization */
        context = this;
        preferences = getSharedPreferences(SetResolution.PREF_NAME, MODE_PRIVATE);
        /* init listener */
        initDelayClickListener();
        /* find view */
        initViews();
    }

    private void initDelayClickListener() {
        // The 30000 value goes to DelayClickListener; each error path calls setLastClickTime(0) so
        // the next tap is accepted without waiting.
        delayClickListener = new DelayClickListener(context, 30000) {
            @Override
            public void onDelayedClick(View v) {
                /* get editText value */
                newPassword = newPwdInput.getText().toString().trim();
                confirmPassword = confirmPwdInput.getText().toString().trim();
                // If either field is empty after trimming, the handler stops here with an alert.
                if ("".equals(newPassword) || "".equals(confirmPassword)) {
                    new AlertDialog().showErrorAlertWithIcon(context, context.getString(R.string.alert_button_ok), null, null, null, "請填妥資料");
                    /* 立刻回復為可重複點擊狀態 */
                    delayClickListener.setLastClickTime(0);
                    return;
                }
                // Both values must be exactly 8 characters. For example, a 7-character pair falls
                // to the else branch and its format alert, while two 8-character values that
                // differ show the mismatch alert.
                if (newPassword.length() == 0x08 && confirmPassword.length() == 0x08) {
                    if (!newPassword.equals(confirmPassword)) {
                        new AlertDialog().showErrorAlertWithIcon(context, context.getString(R.string.alert_button_ok), null, null, null, "密碼不一致 !");
                        /* 立刻回復為可重複點擊狀態 */
                        delayClickListener.setLastClickTime(0);
                        return;
                    }
                    // If the stored member token is empty, no request is sent and the click time
                    // is not reset.
                    String memberToken = AppUtil.getMemberToken(context);
                    if (!"".equals(memberToken))
                        submitPasswordChange(memberToken);
                } else {
                    new AlertDialog().showErrorAlertWithIcon(context, context.getString(R.string.alert_button_ok), null, null, null, "密碼格式有誤 !");
                    /* 立刻回復為可重複點擊狀態 */
                    delayClickListener.setLastClickTime(0);
                }
            }
        };
    }

    private void initViews() {
        layoutContainer = (LinearLayout) findViewById(R.id.set_pws_layout);
        // Lets the container take focus in touch mode; clearing its padding leaves each row to set
        // its own insets.
        layoutContainer.setFocusable(true);
        layoutContainer.setFocusableInTouchMode(true);
        layoutContainer.setPadding(0,0,0,0);
        /* title */
        TitleView title = (TitleView) findViewById(R.id.set_pws_title_view);
        title.setTitle("修改密碼");

        newPwdInput = new EditText(context);
        confirmPwdInput = new EditText(context);

        // Rows are added in call order, so the new-password row sits above the confirm row, with
        // the submit area after both.
        addInputRow(newPwdInput, "設定新密碼", "請輸入您的新密碼", "請輸入英文或數字八碼");
        addInputRow(confirmPwdInput, "再次設定新密碼", "請再次輸入您的新密碼", "");

        RelativeLayout layoutSubmit = new RelativeLayout(context);
        LinearLayout.LayoutParams paramsSubmit = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Weight 1 gives the submit wrapper the container's leftover space, and the button is
        // aligned to the bottom of that space.
        paramsSubmit.weight = 1.0f;
        layoutContainer.addView(layoutSubmit, paramsSubmit);

        /* 確認修改 */
        Button submitButton = new Button(context);
        RelativeLayout.LayoutParams paramsSubmitButton = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsSubmitButton.addRule(RelativeLayout.CENTER_HORIZONTAL);
        paramsSubmitButton.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        submitButton.setBackgroundResource(R.color.pink);
        submitButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        submitButton.setText("確認修改");
        submitButton.setOnClickListener(delayClickListener);
        layoutSubmit.addView(submitButton, paramsSubmitButton);
    }

    /**
     * 設定項目 View
     *
     * @param editText  EditText View
     * @param title     Title String
     * @param hint      Hint String
     * @param footprint Footprint String
     */
    private void addInputRow(EditText editText, String title, String hint, String footprint) {
        TextView titleView = new TextView(context);
        LinearLayout.LayoutParams paramsTitle = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Padding scales with the stored SCALE factor, which defaults to 0 when absent; with SCALE
        // 1.5 the left pad is 30 px and the right pad is 15 px.
        titleView.setPadding((int) (20 * preferences.getFloat(SetResolution.SCALE, 0)), 0, (int) (10 * preferences.getFloat(SetResolution.SCALE, 0)), 0);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleView.setTextColor(Color.WHITE);
        titleView.setText(title);
        layoutContainer.addView(titleView, paramsTitle);

        LinearLayout layoutInput = new LinearLayout(context);
        LinearLayout.LayoutParams paramsInput = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutInput.setPadding((int) (20 * preferences.getFloat(SetResolution.SCALE, 0)), 0, (int) (10 * preferences.getFloat(SetResolution.SCALE, 0)), 0);
        layoutInput.setOrientation(LinearLayout.VERTICAL);
        layoutContainer.addView(layoutInput, paramsInput);

        LinearLayout.LayoutParams paramsEditText = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsEditText.weight = 1.0f;
        // The second call leaves the field focusable in touch mode, so tapping it still focuses
        // it.
        editText.setFocusable(false);
        editText.setFocusableInTouchMode(true);
        /* clear edittext background */
        editText.setBackgroundColor(Color.TRANSPARENT);
        /* disable multi line */
        editText.setSingleLine();
        /* set hint color */
        editText.setHintTextColor(ContextCompat.getColor(context, R.color.text_hint));
        editText.setHint(hint);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        layoutInput.addView(editText, paramsEditText);

        if ("帳號".equals(title)) {
            InputFilter inputFilter = new InputFilter.LengthFilter(0x08);
            editText.setFilters(new InputFilter[]{inputFilter});
        }

        if ("行動電話".equals(title)) {
            InputFilter inputFilter = new InputFilter.LengthFilter(0x0a);
            editText.setFilters(new InputFilter[]{inputFilter});
            editText.setInputType(InputType.TYPE_CLASS_PHONE);
        }

        // Both password rows get the same 8-character limit and masked text input, which matches
        // the exact-length rule in the click handler.
        if ("設定新密碼".equals(title)) {
            InputFilter inputFilter = new InputFilter.LengthFilter(0x08);
            editText.setFilters(new InputFilter[]{inputFilter});
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }

        if ("再次設定新密碼".equals(title)) {
            InputFilter inputFilter = new InputFilter.LengthFilter(0x08);
            editText.setFilters(new InputFilter[]{inputFilter});
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }

        /* 底線 */
        View titleLine = new View(context);
        // A 1 dp white line under the input serves as its underline, since the EditText background
        // was made transparent.
        LinearLayout.LayoutParams paramsTitleLine = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.dpToPx(1, context));
        titleLine.setBackgroundColor(Color.WHITE);
        layoutInput.addView(titleLine, paramsTitleLine);

        /* 說明文字 */
        TextView footprintView = new TextView(context);
        LinearLayout.LayoutParams paramsFootprint = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Bottom padding uses the same SCALE factor; for example, SCALE 2.0 gives 20 px.
        footprintView.setPadding(0, Utils.dpToPx(5, context), 0, (int) (preferences.getFloat(SetResolution.SCALE, 0) * 10));
        footprintView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        footprintView.setTextColor(Color.WHITE);
        footprintView.setText(footprint);
        layoutInput.addView(footprintView, paramsFootprint);
    }

    /**
     * 送出請求
     *
     * @param memberToken member token
     */
    private void submitPasswordChange(String memberToken) {
        // Each submission uses a new HttpApiUtil and a new SecurityUtil.
        HttpApiUtil httpApi = new HttpApiUtil(context);
        String txid = context.getString(R.string.api_change_pwd);
        SecurityUtil securityUtil = new SecurityUtil();

        /* encrypt */
        ItemResultRegister itemResultRegister = new ItemResultRegister();
        // The append calls run on one SecurityUtil in a fixed order: the literal "A" after the
        // device fields, then appendAndHash(txid) last. The checksum comes from this instance
        // after the whole sequence, so reordering or dropping a call changes it.
        itemResultRegister.memberToken = securityUtil.append(memberToken);
        itemResultRegister.pwd1 = securityUtil.append(newPassword);
        itemResultRegister.pwd2 = securityUtil.append(confirmPassword);
        itemResultRegister.deviceToken = securityUtil.append(AppUtil.getFcmToken());
        itemResultRegister.deviceUUID = securityUtil.append(Utils.getDeviceUuid(context));
        securityUtil.append("A");
        itemResultRegister.checksum = securityUtil.appendAndHash(txid);

        RequestParams requestParams = new RequestParams();
        // The payload is the Gson JSON of itemResultRegister, encrypted with the txid string; txid
        // is also sent in the clear as its own parameter.
        requestParams.add("data", SecurityUtil.encrypt(new Gson().toJson(itemResultRegister), txid));
        requestParams.add("txid", txid);
        // The listener is set before sendRequest, so the reply reaches passwordChangeListener.
        httpApi.setFinishListener(passwordChangeListener);
        httpApi.sendRequest(context.getString(R.string.server_domain), requestParams, true, false);
    }

    /**
     * Created by a field initializer, so the listener exists from construction and is ready before
     * any request is sent.
     */
    private HttpApiUtil.OnHttpApiFinishListener passwordChangeListener = new HttpApiUtil.OnHttpApiFinishListener() {
        @Override
        public void onResponse(String response, ApiHttpClient client) {
            AnalyzeJson ajson = new AnalyzeJson(context, client);
            // parseCheckMember decides success for the api_change_pwd transaction; any other
            // result only makes the button clickable again.
            if (ajson.parseCheckMember(response, context.getString(R.string.api_change_pwd))) {
                //設定成功
                new AlertDialog().showErrorAlertWithIcon(context, context.getString(R.string.alert_button_ok), new AlertDialog.OnAlertClickListener() {
                    @Override
                    public void onAlertClick(Dialog alert) {
                        SharedPreferences.Editor editor = preferences.edit();
                        // The new password replaces member_password; member_switch_2 is
                        // overwritten only when it already holds a non-empty value.
                        editor.putString("member_password", newPassword);
                        if (!preferences.getString("member_switch_2", "").equals(""))
                            editor.putString("member_switch_2", newPassword);
                        editor.apply();
                        //跳回首頁
                        Intent intent = new Intent(context, ActivityHomePage.class);
                        // NEW_TASK with CLEAR_TASK discards the existing back stack, so this
                        // screen and those under it are finished and the home page starts a fresh
                        // task.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(intent);
                    }
                }, null, null, "密碼修改完成 !");
            } else {
                /* 立刻回復為可重複點擊狀態 */
                delayClickListener.setLastClickTime(0);
            }
        }
    };
}

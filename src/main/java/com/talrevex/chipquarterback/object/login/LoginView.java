/*
 * Runs the login form. init fills the fields from remembered values and wires the toggles and
 * buttons, and both the typed path and the fingerprint path end in login, which sends an encrypted
 * api_device_login request. loginListener takes the reply: it saves the account and the remember
 * choices, and on full success it also saves the session and opens the home page. The remember
 * flags, userAccount and userPassword are shared by the form, the fingerprint path and that
 * listener. buildLoginButtons releases the fingerprint signal, the dialog and the billing unit.
 */
package com.talrevex.chipquarterback.object.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

import com.google.gson.Gson;
import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.activity.ActivityHomePage;
import com.talrevex.chipquarterback.activity.ActivityRegister;
import com.talrevex.chipquarterback.domain.result.ItemResultLogin;
import com.talrevex.chipquarterback.object.InAppBillingUnit;
import com.talrevex.chipquarterback.object.delayListener.DelayClickListener;
import com.talrevex.chipquarterback.utils.FridgeUtil;
import com.talrevex.chipquarterback.utils.http.AnalyzeJson;
import com.talrevex.chipquarterback.utils.http.HttpApiUtil;
import com.talrevex.chipquarterback.utils.kf.AppUtil;
import com.talrevex.chipquarterback.utils.kf.NativeUtil;
import com.talrevex.chipquarterback.utils.kf.SecurityUtil;
import com.project.util.AlertDialog;
import com.project.util.Utils;
import com.project.util.http.RequestParams;

import java.util.Arrays;

/**
 * The login screen: account and password (remembered on request), fingerprint login with the
 * remembered password, register, forgot password. A good login opens the home page.
 */
public class LoginView extends LayoutHolder {
    /** The account and password form (the mode ActivityMain uses). */
    public static final int LOGIN_MODE_ACCOUNT = 2;

    /**
     * Handed to AnalyzeJson for the 999 path, and asked by handleActivityResult about purchase
     * results.
     */
    private InAppBillingUnit billingUnit;
    /**
     * Set from the saved values in init and by the toggles after that; read only when a login
     * reply is accepted.
     */
    private boolean rememberAccount, rememberPassword;
    /**
     * Kept so that buildLoginButtons can cancel a fingerprint scan that is still running when the
     * screen goes away.
     */
    private CancellationSignal fingerprintSignal;

    /**
     * Result of api_device_login: a login the server takes (0, 903 OTP, 999 unpaid) stores the typed
     * account, the remember switches and the login kind now, as the 999 path (a restored purchase, the
     * web order) carries on without coming back to this view; a refused one leaves them as they were.
     * Result "0" stores the session and opens the home page; the other codes (903, 999, -1 disclaimer)
     * are shown by AnalyzeJson.
     */
    private HttpApiUtil.OnHttpApiFinishListener loginListener = (data, client) -> {
        AnalyzeJson json = new AnalyzeJson(context, client);
        // handleLoginResponse runs first for every reply, so its messages still appear for results
        // that stop at the next line.
        boolean done = json.handleLoginResponse(data, context.getString(R.string.api_device_login), billingUnit);
        // Any result outside 0, 903 and 999, including a missing one, returns here and leaves the
        // preferences untouched.
        if (!Arrays.asList("0", "903", "999").contains(json.getResponseValue("result"))) return;
        // member_switch_1 and member_switch_2 hold a value only while its remember switch is on,
        // and an empty string otherwise; init and the fingerprint path read empty as not
        // remembered. commit writes synchronously.
        preferences.edit()
                .putString("member_account", userAccount)
                .putString("member_password", userPassword)
                .putString("member_switch_1", rememberAccount ? userAccount : "")
                .putString("member_switch_2", rememberPassword ? userPassword : "")
                .putBoolean("is_member_login", true)
                .commit();
        // done is the value handleLoginResponse returned; when it is false, nothing more is stored
        // and no page opens.
        if (!done) return;

        preferences.edit()
                .putString("member_token", json.getResponseValue("memberToken"))
                .putString("member_id", json.getResponseValue("memberUid"))
                .putString("member_status", "1".equals(json.getResponseValue("is_pay")) ? "1" : "0")
                .commit();
        // push_type comes from the intent that started the hosting activity, and falls back to 0
        // when the context is not an Activity or has no intent.
        int pushType = context instanceof Activity && ((Activity) context).getIntent() != null
                ? ((Activity) context).getIntent().getIntExtra("push_type", 0) : 0;
        navigateAfterLogin(context, pushType);
    };

    public LoginView(Context context) {
        super(context);
        init();
    }

    public LoginView(Context context, AttributeSet set) {
        super(context, set);
        init();
    }

    private void init() {
        // The views must exist before the lines below fill them in and wire them.
        buildViews();
        billingUnit = new InAppBillingUnit(context);

        String savedAccount = preferences.getString("member_switch_1", "");
        String savedPassword = preferences.getString("member_switch_2", "");
        accountEdit.setText(savedAccount);
        passwordEdit.setText(savedPassword);
        // A remember switch starts on exactly when its saved value is non-empty.
        rememberAccount = !"".equals(savedAccount);
        rememberPassword = !"".equals(savedPassword);
        if (rememberAccount) rememberAccountToggle.setToggleOn(false);
        if (rememberPassword) rememberPasswordToggle.setToggleOn(false);
        // From here on the flags follow the toggles; the values saved are the ones in force when a
        // reply is accepted, not at toggle time.
        rememberAccountToggle.setOnToggleChanged(on -> rememberAccount = on);
        rememberPasswordToggle.setOnToggleChanged(on -> rememberPassword = on);

        // Decided once here; startFingerprint checks again on each tap, because the setting or the
        // enrolled fingerprints can change in the meantime.
        fingerprintButton.setVisibility(isFingerprintUsable() ? VISIBLE : GONE);
        fingerprintButton.setOnClickListener(new DelayClickListener(1500) {
            @Override
            public void onDelayedClick(View view) {
                startFingerprint();
            }
        });

        loginText.setOnClickListener(new DelayClickListener(1500) {
            @Override
            public void onDelayedClick(View view) {
                // The event is sent before login checks for empty fields, so it is logged even for
                // an empty form.
                new FridgeUtil(context).sendEvent("click", "memberLogin", "登入", "");
                login(accountEdit.getText().toString().trim(), passwordEdit.getText().toString().trim());
            }
        });

        registerText.setOnClickListener(new DelayClickListener(1500) {
            @Override
            public void onDelayedClick(View view) {
                new FridgeUtil(context).sendEvent("click", "memberLoginJoin", "加入會員", "");
                context.startActivity(new Intent(context, ActivityRegister.class));
            }
        });

        forgetPasswordLayout.setOnClickListener(new DelayClickListener(1500) {
            @Override
            public void onDelayedClick(View view) {
                new FridgeUtil(context).sendEvent("click", "memberLoginForget", "忘記密碼", "");
                // Prefills the email with the account exactly as typed, which may be empty.
                NativeUtil.sendEmail(context, context.getString(R.string.forget_password),
                        context.getString(R.string.account_hint) + " : " + accountEdit.getText().toString().trim());
            }
        });
    }

    /** Mode 2 shows the account and password form, which starts hidden. */
    public void setLoginMode(int mode) {
        // Any other mode hides the form with INVISIBLE, so it still keeps its space in the layout.
        contentLayout.setVisibility(mode == LOGIN_MODE_ACCOUNT ? VISIBLE : INVISIBLE);
    }

    /** Sends api_device_login; an empty account or password is refused before any request. */
    private void login(String account, String password) {
        if ("".equals(account) || "".equals(password)) {
            new AlertDialog().show(context, context.getString(R.string.alert_button_ok), null, null, null, "帳號及密碼不得為空 !");
            return;
        }
        // Kept in fields because the reply listener saves them later; a second login sent before
        // the first reply overwrites them.
        userAccount = account;
        userPassword = password;

        String txid = context.getString(R.string.api_device_login);
        // The values go through one SecurityUtil instance in a fixed order, with the letter A
        // added last and appendAndHash(txid) producing the checksum; keep that order when adding
        // or moving fields.
        SecurityUtil util = new SecurityUtil();
        ItemResultLogin param = new ItemResultLogin();
        param.account = util.append(account);
        param.pwd = util.append(password);
        param.version = util.append(AppUtil.APP_VERSION);
        param.deviceToken = util.append(AppUtil.getFcmToken());
        param.deviceUUID = util.append(Utils.getDeviceUuid(context));
        util.append("A");
        param.checksum = util.appendAndHash(txid);

        RequestParams params = new RequestParams();
        // The whole parameter object is sent as encrypted JSON; the txid is given to encrypt and
        // is also sent beside it as plain text.
        params.add("data", SecurityUtil.encrypt(new Gson().toJson(param), txid));
        params.add("txid", txid);

        HttpApiUtil httpApiUtil = new HttpApiUtil(context);
        httpApiUtil.setFinishListener(loginListener);
        httpApiUtil.sendRequest(context.getString(R.string.server_domain), params, true, false);
    }

    /** Fingerprint login needs the setting on, the hardware, and a remembered account and password. */
    private boolean isFingerprintUsable() {
        // The platform fingerprint API exists only from API 23 (M).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;
        // The setting is stored as the string "True"; any other value, or no value, turns the
        // feature off.
        if (!"True".equals(preferences.getString("figner_print_enable", "False"))) return false;
        // Both remembered values are required, because a successful scan logs in with them instead
        // of with the text fields.
        if ("".equals(preferences.getString("member_switch_1", "")) || "".equals(preferences.getString("member_switch_2", ""))) return false;
        FingerprintManagerCompat manager = FingerprintManagerCompat.from(context);
        return manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
    }

    private void startFingerprint() {
        // Checked again because the button's visibility was decided when the view was built.
        if (!isFingerprintUsable()) return;
        // Each attempt gets a new signal, kept in the field so that the dialog's cancel button and
        // buildLoginButtons can stop this scan.
        fingerprintSignal = new CancellationSignal();
        AlertDialog alertDialog = new AlertDialog();
        alertDialog.show(context, context.getString(R.string.alert_button_cancel), d -> {
            fingerprintSignal.cancel();
            d.dismiss();
        }, null, null, "請按壓指紋感應器");
        // The shown dialog is kept so that the success callback and buildLoginButtons can dismiss
        // it.
        dialog = alertDialog.getDialog();
        // No CryptoObject is passed, so success only means that an enrolled finger matched.
        FingerprintManagerCompat.from(context).authenticate(null, 0, fingerprintSignal, new FingerprintManagerCompat.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                if (dialog != null) dialog.dismiss();
                // Logs in with the remembered account and password from preferences, not with what
                // the fields show now.
                login(preferences.getString("member_switch_1", ""), preferences.getString("member_switch_2", ""));
            }

            @Override
            public void onAuthenticationFailed() {
                // A finger that does not match is only logged; the dialog stays up for another
                // try.
                new FridgeUtil(context).sendEvent("click", "memberLoginFingerprint", "指紋錯誤", "");
            }
        }, null);
    }

    /** Results of the Play purchase flow that a 999 login may start go to the billing helper. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent intent) {
        // False when there is no billing unit or helper yet, or when the helper reports that the
        // result does not belong to its purchase flow.
        return billingUnit != null && billingUnit.getBillingHelper() != null
                && billingUnit.getBillingHelper().handleActivityResult(requestCode, resultCode, intent);
    }

    /** Called as the login screen is destroyed: stops fingerprint listening and the billing unit. */
    public void buildLoginButtons() {
        // Each step is null-checked, so teardown works whether or not a scan or a dialog ever
        // started.
        if (fingerprintSignal != null) fingerprintSignal.cancel();
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        if (billingUnit != null) billingUnit.release();
    }

    /** A member whose session the server confirmed goes straight on. */
    public static void open(Context context, int pushType) {
        navigateAfterLogin(context, pushType);
    }

    /** Opens the home page as a new task, handing on the push type (1-3 broadcast, 4 video). */
    public static void navigateAfterLogin(Context context, int pushType) {
        Intent intent = new Intent(context, ActivityHomePage.class);
        intent.putExtra("push_type", pushType);
        // NEW_TASK together with CLEAR_TASK starts the home page in a fresh task with nothing
        // behind it; NEW_TASK also lets a non-Activity context start it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}

/*
 * Connects an Android app to a brokerage order gateway, and keeps the session state that every
 * request needs. Each request copies the shared params1 template and adds its own fields, passing
 * each value through one AppUtil instance before appendAndHash builds the checksum. The JSON is
 * then encrypted under the transaction id and posted to gatewayUrl. The response listener decrypts
 * and parses the reply into ItemCapitalData, converts its datas into the payload type for that
 * transaction id and hands it to the matching listener. It then reacts to common result codes with
 * relogin prompts or alerts. Login through showLoginDialog must come first, because it writes
 * loginId and token into params1 and stores loginData.
 */
package com.talrevex.capitalorder.object.order.plugin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Pair;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import com.velrilio.capitalcertlib.CapitalCert;
import com.velrilio.capitalcertlib.Interface.CertCallBack;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.talrevex.capitalorder.R;
import com.talrevex.capitalorder.domain.ItemCapitalData;
import com.talrevex.capitalorder.object.order.tools.CapitalLoginDialog;
import com.talrevex.capitalorder.object.order.tools.OrderTagPlugin;
import com.talrevex.capitalorder.object.order.tools.SignDataCallback;
import com.talrevex.capitalorder.utils.AlertDialog;
import com.talrevex.capitalorder.utils.AppUtil;
import com.talrevex.capitalorder.utils.H5;
import com.talrevex.capitalorder.utils.ResizeUtil;
import com.project.util.Utils;
import com.talrevex.capitalorder.utils.base.BaseTextView;
import com.talrevex.capitalorder.utils.http.AnalyzeJson;
import com.talrevex.capitalorder.utils.http.HttpApiUtil;
import com.project.util.http.RequestParams;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Unchecked warnings come from calling the raw CapitalCallback with typed payloads in the response
 * routers and from the raw Pair cast when reading the decode key.
 */
@SuppressWarnings("unchecked")
public class CapitalOrderPlugin {

    private Context context;
    private String gatewayUrl;
    /**
     * Supplies the SharedPreferences used here and scales the height of the custom toast.
     */
    private ResizeUtil resizeUtil;
    /**
     * Holds the selected account as JSON under "capital_user_account". Both getSavedAccount and
     * findMatchingAccount read it back.
     */
    private SharedPreferences preferences;

    /**
     * Set only after a successful login from the dialog. An empty loginId makes checkLogin and
     * showReloginPrompt treat the user as logged out, and signWithCert passes both values to
     * initCert.
     */
    String loginId = "";
    String loginPassword = "";
    /**
     * A null value also counts as logged out in checkLogin and showReloginPrompt.
     */
    ItemCapitalData.LoginData loginData;
    /**
     * The external listener set by setLoginListener. It is told about a login only after
     * certificate signing has called back.
     */
    LoginListener loginListener;

    /**
     * Built once in the constructor, so the sandbox choice cannot change for the life of this
     * plugin.
     */
    private CapitalCert capitalCert;

    /**
     * Only one relogin prompt is kept. Each prompt dismisses and replaces the previous one, so
     * prompts do not stack.
     */
    private AlertDialog alertDialog;
    /**
     * Reused across calls while it was built for the same activity, and rebuilt when the activity
     * differs.
     */
    CapitalLoginDialog loginDialog;
    /**
     * Host of the agreement-signing page opened when login returns result "907".
     */
    String consentDomain;

    /**
     * Parses a seven-digit date whose year has three digits. For example, formatRocDate("1130115")
     * reads year 113, month 01 and day 15, and prints "01/15".
     */
    public final SimpleDateFormat rocDateFormat = new SimpleDateFormat("yyyMMdd");
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
    public final SimpleDateFormat timeParser = new SimpleDateFormat("HHmmss");
    public final SimpleDateFormat monthDayFormat = new SimpleDateFormat("MM/dd");
    public final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    /**
     * Groups by thousands and keeps at most two decimals, dropping trailing zeros. For example,
     * 1234567.891 formats as "1,234,567.89" and 1000.0 as "1,000".
     */
    public final DecimalFormat amountFormat = new DecimalFormat("###,###,###,###.##");

    /**
     * Indexed by product type code through getProductTypeName. The list has 14 entries, and
     * indexes 0 and 9 hold empty labels.
     */
    public final List<String> productTypeNames = new ArrayList<>(Arrays.asList("", "證", "期", "債", "複", "海外基金", "海外股市", "海外債券", "保經保代", "", "海外期貨", "衍生商品", "海外期貨(IB)", "信託"));

    /**
     * Session template shared by every request. Builders deep-copy it, so per-request fields never
     * leak back into it. Only login and saveAccount change its values.
     */
    JsonObject params1 = new JsonObject();

    /**
     * The sandbox flag only selects the CapitalCert mode. Gateway and consent hosts come from
     * string resources.
     */
    public CapitalOrderPlugin(Context context, boolean isSandboxStage) {
        this.context = context;
        resizeUtil = new ResizeUtil(this.context);
        preferences = resizeUtil.getPreferences();
        capitalCert = new CapitalCert(isSandboxStage);
        context.getString(R.string.capitalurl);
        gatewayUrl = context.getString(R.string.gatewayurl);
        consentDomain = context.getString(R.string.consentdomain);

        // All five keys are seeded with empty values so that params.get(key).getAsString() in the
        // request builders finds each key even before login. A missing key would make get() return
        // null.
        params1.addProperty("loginId", "");
        params1.addProperty("token", "");
        params1.addProperty("brokerId", "");
        params1.addProperty("acno", "");
        params1.addProperty("source", "z6");
    }

    /**
     * Turns a six-digit time such as "093015" into "09:30:15". Input that fails to parse is
     * returned unchanged.
     */
    public String formatTime(String rawTime) {
        try {
            rawTime = timeFormat.format(timeParser.parse(rawTime));
        } catch (Exception ignore) {
        }
        return rawTime;
    }

    /**
     * Strips percent signs and commas before parsing. "+1.5%" becomes red, "-2,300" parses to
     * -2300 and becomes green, and zero or non-numeric text stays white. The original text, not
     * the parsed number, is what gets wrapped in the font tag.
     */
    public String colorBySign(String raw) {
        String color = "#FFFFFF";
        try {
            float number = Float.valueOf(raw.replaceAll("%", "").replaceAll(",", ""));
            if (number > 0) {
                color = "#FF0000";
            } else if (number < 0) {
                color = "#00FF00";
            }
        } catch (Exception ignore) {
        }
        return H5.fontColor(color, raw);
    }

    /**
     * Maps the single-letter share type codes A to E to display labels. Any other code, including
     * lower-case letters, yields an empty string.
     */
    public String getShareType(String raw) {
        switch (raw) {
            case "A":
                raw = "整股";
                break;
            case "B":
                raw = "盤後";
                break;
            case "C":
                raw = "零股";
                break;
            case "D":
                raw = "拍實";
                break;
            case "E":
                raw = "鉅額";
                break;
            default:
                raw = "";
        }
        return raw;
    }

    /**
     * A null input returns an empty string before the switch. Codes not listed, such as "7", also
     * map to an empty string.
     */
    public String getOrderConditionName(String raw) {
        if (raw == null) return "";
        switch (raw) {
            case "0":
                raw = "現股";
                break;
            case "1":
                raw = "代資";
                break;
            case "2":
                raw = "代券";
                break;
            case "3":
                raw = "融資";
                break;
            case "4":
                raw = "融券";
                break;
            case "5":
                raw = "一般策略性借券實出";
                break;
            case "6":
                raw = "略性交易借券實出";
                break;
            case "8":
                raw = "無券";
                break;
            default:
                raw = "";
        }
        return raw;
    }

    /**
     * Uses Locale.US so the decimal separator is always a dot. For example, "12.3" becomes
     * "12.30", and text AppUtil does not accept as a float is returned untouched.
     */
    public String formatPrice(String raw) {
        return AppUtil.isFloat(raw) ? String.format(Locale.US, "%.2f", Float.valueOf(raw)) : raw;
    }

    /**
     * Parses as a double before applying amountFormat. For example, "1234567.891" becomes
     * "1,234,567.89".
     */
    public String formatAmount(String raw) {
        return AppUtil.isFloat(raw) ? amountFormat.format(Double.valueOf(raw)) : raw;
    }

    /**
     * When the key is absent, Gson receives an empty string and returns null. A blank AccountData
     * is then returned, so callers can read fields without a null check, though those fields may
     * themselves be null.
     */
    public ItemCapitalData.AccountData getSavedAccount() {
        ItemCapitalData.AccountData account = new Gson().fromJson(preferences.getString("capital_user_account", ""), ItemCapitalData.AccountData.class);
        return account == null ? new ItemCapitalData().new AccountData() : account;
    }

    public ItemCapitalData.LoginData getLoginData() {
        return loginData;
    }

    /**
     * Saving null stores the JSON text "null", which getSavedAccount later parses to null and
     * replaces with a blank account. The template's brokerId and acno are kept in step, so later
     * requests use the new account.
     */
    public void saveAccount(ItemCapitalData.AccountData account) {
        preferences.edit().putString("capital_user_account", new Gson().toJson(account)).apply();
        if (account != null) {
            params1.addProperty("brokerId", account.brokerId);
            params1.addProperty("acno", account.acno);
        } else {
            params1.addProperty("brokerId", "");
            params1.addProperty("acno", "");
        }
    }

    /**
     * Same conversion as the example on rocDateFormat. Unparsable input is returned as it was
     * given.
     */
    public String formatRocDate(String raw) {
        try {
            raw = monthDayFormat.format(rocDateFormat.parse(raw));
        } catch (Exception ignore) {
        }
        return raw;
    }

    /**
     * When no session exists, the caller's message is replaced with the not-logged-in question.
     * Otherwise the caller's message is shown with a relogin button. Either positive button
     * cancels the prompt and opens the login dialog. A finishing activity gets no dialog.
     */
    public void showReloginPrompt(@NonNull Activity activity, String message) {
        if (activity.isFinishing()) return;

        String action;
        if (AppUtil.isEmpty(loginData) || AppUtil.isEmpty(loginId)) {
            message = "您尚未登入，是否要前往登入？";
            action = "是";
        } else {
            action = "重新登入";
        }

        if (alertDialog == null) {
            alertDialog = new AlertDialog();
        } else {
            alertDialog.dismiss();
            alertDialog = null;
            alertDialog = new AlertDialog();
        }
        alertDialog.showAlert(activity, action, dialog -> {
            dialog.cancel();
            showLoginDialog(activity);
        }, activity.getString(R.string.alert_button_cancel), null, message);
    }

    /**
     * Defaults to the first account from login. It then switches to an account whose acno,
     * custName, brokerId and market all equal the saved account, and a later match wins over an
     * earlier one. A null field throws inside the try, which only skips that account. It returns
     * null when loginData is null or has no accounts.
     */
    public ItemCapitalData.AccountData findMatchingAccount(ItemCapitalData.LoginData loginData) {
        // Reads preferences directly instead of through getSavedAccount, so a missing saved
        // account stays null and the matching loop is skipped.
        ItemCapitalData.AccountData oAccount = new Gson().fromJson(preferences.getString("capital_user_account", ""), ItemCapitalData.AccountData.class);
        if (loginData != null && !AppUtil.isEmpty(loginData.accounts)) {
            ItemCapitalData.AccountData nAccount = loginData.accounts.get(0);
            if (oAccount != null) {
                for (ItemCapitalData.AccountData account : loginData.accounts) {
                    try {
                        if (account.acno.equals(oAccount.acno) && account.custName.equals(oAccount.custName) && account.brokerId.equals(oAccount.brokerId) && account.market.equals(oAccount.market)) {
                            nAccount = account;
                        }
                    } catch (Exception ignore) {
                    }
                }
            }
            return nAccount;
        }
        return null;
    }

    public void setLoginListener(LoginListener loginCallback) {
        this.loginListener = loginCallback;
    }

    /**
     * An index at or beyond the list size, such as 14, returns an empty string instead of
     * throwing.
     */
    public String getProductTypeName(int index) {
        return (!AppUtil.isEmpty(productTypeNames) && productTypeNames.size() > index) ? productTypeNames.get(index) : "";
    }

    /**
     * Turns an eight-digit date such as "20240115" into "01/15". Text that fails to parse is
     * returned as it came in.
     */
    public String formatDateSlash(String raw) {
        try {
            raw = monthDayFormat.format(dateFormat.parse(raw));
        } catch (Exception ignore) {
        }
        return raw;
    }

    /**
     * The order condition label is red with the buy tag when bs is "B", and green with the sell
     * tag when bs is "S", in either case of letter. Any other bs returns the plain label.
     */
    public String describeReplyOrder(ItemCapitalData.ReplyData reply) {
        if (reply == null) return "";

        String condition = getOrderConditionName(reply.orderCondition);
        if (!AppUtil.isEmpty(reply.bs)) {
            if ("B".equals(reply.bs.toUpperCase())) {
                condition = H5.fontColor("#FF0000", condition) + OrderTagPlugin.BUY_TAG;
            } else if ("S".equals(reply.bs.toUpperCase())) {
                condition = H5.fontColor("#00FF00", condition) + OrderTagPlugin.SELL_TAG;
            }
        }
        return condition;
    }

    /**
     * Returns true at once, with no UI, when both loginData and loginId are set. Otherwise the
     * message argument is replaced by the not-logged-in question, a prompt that leads to the login
     * dialog is shown, and false is returned.
     */
    public boolean checkLogin(@NonNull Activity activity, String message) {
        if (activity.isFinishing()) return false;

        String action = null;
        if (AppUtil.isEmpty(loginData) || AppUtil.isEmpty(loginId)) {
            message = "您尚未登入，是否要前往登入？";
            action = "是";
        } else {
            return true;
        }

        if (alertDialog == null) {
            alertDialog = new AlertDialog();
        } else {
            alertDialog.dismiss();
            alertDialog = null;
            alertDialog = new AlertDialog();
        }
        alertDialog.showAlert(activity, action, dialog -> {
            dialog.cancel();
            showLoginDialog(activity);
        }, activity.getString(R.string.alert_button_cancel), null, message);
        return false;
    }

    /**
     * Creates the dialog as an anonymous CapitalLoginDialog whose performLogin runs login. The
     * remember flags, loginPreferences and hostContext used inside are members of the dialog.
     */
    public void showLoginDialog(@NonNull Activity activity) {
        if (activity.isFinishing()) return;

        if (loginDialog == null || loginDialog.context != activity) {
            loginDialog = null;
            loginDialog = new CapitalLoginDialog(activity) {
                @Override
                public void performLogin(String id, String password) {
                    CapitalOrderPlugin.this.login(activity, id, password, new LoginListener() {
                        @Override
                        public void onLoginData(boolean isSuccess, ItemCapitalData callback, ItemCapitalData.LoginData data) {
                            if (isSuccess) {
                                // A success result without a response or login data returns
                                // silently. The session stays unchanged and the dialog stays open.
                                if (callback == null || data == null) return;

                                // Session fields are set before signing because signWithCert reads
                                // loginId and loginPassword.
                                loginId = id;
                                loginPassword = password;
                                loginData = data;

                                // Each remember option either stores its value or removes the
                                // stored one, so unticking an option clears what was saved before.
                                if (rememberAccount) {
                                    loginPreferences.edit().putString("capital_user_id", id).apply();
                                } else {
                                    loginPreferences.edit().remove("capital_user_id").apply();
                                }
                                if (rememberPassword) {
                                    loginPreferences.edit().putString("capital_user_pw", password).apply();
                                } else {
                                    loginPreferences.edit().remove("capital_user_pw").apply();
                                }

                                // Writing id and token into the template makes every later request
                                // carry this session.
                                params1.addProperty("source", "z6");
                                params1.addProperty("loginId", id);
                                params1.addProperty("token", data.token);

                                // The external listener is told and the dialog is closed only from
                                // onSignData, on the UI thread. If certificate setup fails,
                                // certError runs checkLogin instead, so the listener is not called
                                // and the dialog stays open.
                                CapitalOrderPlugin.this.signWithCert((Activity) hostContext, "", new SignDataCallback() {
                                    @Override
                                    public void onSignData(SignDataCallback.CapitalSignData signData) {
                                        activity.runOnUiThread(() -> {
                                            if (loginListener != null) {
                                                loginListener.onLoginData(isSuccess, callback, data);
                                            }
                                            if (loginDialog != null) {
                                                loginDialog.cancel();
                                            }
                                        });
                                    }
                                });
                            } else {
                                // Only result "907" gets handling here. Other failure codes are
                                // handled by the shared result switch in postRequest, which runs
                                // after this callback returns.
                                if (callback != null && "907".equals(callback.result)) {
                                    AlertDialog prompt = new AlertDialog();
                                    prompt.showAlert(activity, hostContext.getString(R.string.alert_button_ok),
                                            new AlertDialog.OnAlertClickListener() {
                                                @Override
                                                public void onClick2(Dialog dialog) {
                                                    dialog.cancel();
                                                    // Builds the agreement page URL from the entered id
                                                    // and the passwordKey returned with the failed
                                                    // login.
                                                    String url = "https://" + consentDomain + "/SignAgreeWebAPI/SignAgreeWebAPI.aspx?LoginID=" + id
                                                            + "&Token=" + callback.passwordKey + "&Source=z6&Market=S";
                                                    Intent intent = new Intent();
                                                    intent.setAction(Intent.ACTION_VIEW);
                                                    intent.setData(Uri.parse(url));
                                                    // 查詢裝置中是否有可以開啟連結的應用程式
                                                    if (intent.resolveActivity(activity.getPackageManager()) != null) {
                                                        // A chooser lets the user pick the browser. A device
                                                        // with no handler gets a toast instead.
                                                        activity.startActivity(Intent.createChooser(intent, "請選擇用以下瀏覽器開啟連結"));
                                                    } else {
                                                        Toast.makeText(activity, "在此裝置中找不到瀏覽器，請自行安裝瀏覽器。", Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            },
                                            hostContext.getString(R.string.alert_button_cancel),
                                            null,
                                            "此帳戶尚未簽署 API 服務同意書，是否前往簽署");
                                }
                            }
                        }
                    });
                }
            };
        }

        // Shows either the reused dialog or the one just built. Nothing is shown if the activity
        // is finishing.
        loginDialog.show();
    }

    /**
     * Each value goes through the same AppUtil instance in a fixed order before appendAndHash
     * receives the transaction id. Reordering these lines changes the sequence appendAndHash works
     * from. The response arrives through postRequest, whose ICTG_O_01 branch hands LoginData to
     * the callback.
     */
    public void login(@NonNull Activity activity, String id, String password, LoginListener loginCallback) {
        AppUtil appUtil = new AppUtil();

        JsonObject params = new JsonObject();
        params.addProperty("loginId", appUtil.append(id));
        params.addProperty("pwd", appUtil.append(password));
        params.addProperty("source", appUtil.append("z6"));
        params.addProperty("deviceUid", appUtil.append(Utils.getDeviceUid(context)));
        params.addProperty("checksum", appUtil.appendAndHash("ICTG_O_01"));

        // The transaction id is used both as the encryption argument and as the txid field, and
        // postRequest also routes the response by it.
        postRequest(activity, AppUtil.encryptAes(params.toString(), "ICTG_O_01"), "ICTG_O_01", loginCallback);
    }

    /**
     * Shows a progress dialog, then initialises the certificate with the stored credentials. Only
     * after certSuccess does it sign rawData, with the callback bound to the activity and progress
     * dialog.
     */
    public void signWithCert(@NonNull Activity activity, String rawData, SignDataCallback signCallback) {
        Dialog progressDialog = AppUtil.createProgressDialog(activity);
        progressDialog.show();

        capitalCert.initCert(loginId, loginPassword, activity, new CertCallBack() {
            @Override
            public void certSuccess(String s) {
                capitalCert.getSign(loginId, rawData, "", signCallback.bind(activity, progressDialog));
            }

            @Override
            public void certError(String s, int i, String s1) {
                // On failure the progress dialog is cancelled here, and the relogin check runs on
                // the UI thread unless the activity is finishing.
                progressDialog.cancel();
                if (!activity.isFinishing()) {
                    activity.runOnUiThread(() -> checkLogin(activity, String.format("「  下單失敗  」\n%s，請再次登入。", s1)));
                }
            }
        });
    }

    // 下單
    public void placeOrder(@NonNull Activity activity, String stockId, String orderType, String bs
            , String qty, String price, String priceType, String priceMark, String condition, String tradeType
            , String orderKey, String rawData, String sign, String cn, String certId, OrderListener orderCallback) {
        // Works on a deep copy so order fields stay out of the shared template.
        JsonObject params = params1.deepCopy();
        AppUtil appUtil = new AppUtil();

        // Session values are already in the copied JSON, so they are only fed to the AppUtil
        // sequence and not added again.
        appUtil.append(params.get("loginId").getAsString());
        appUtil.append(params.get("token").getAsString());
        appUtil.append(params.get("brokerId").getAsString());
        appUtil.append(params.get("acno").getAsString());

        params.addProperty("stockId", appUtil.append(stockId));
        params.addProperty("orderType", appUtil.append(orderType));
        params.addProperty("bs", appUtil.append(bs));
        params.addProperty("qty", appUtil.append(qty));
        params.addProperty("price", appUtil.append(price));
        params.addProperty("priceType", appUtil.append(priceType));
        params.addProperty("priceMark", appUtil.append(priceMark));
        params.addProperty("condition", appUtil.append(condition));
        params.addProperty("tradeType", appUtil.append(tradeType));
        // Source is fed into the sequence at this point, between tradeType and orderKey, while its
        // JSON value stays the one from the template.
        appUtil.append(params.get("source").getAsString());
        params.addProperty("orderKey", appUtil.append(orderKey));
        params.addProperty("rawData", appUtil.append(rawData));
        params.addProperty("sign", appUtil.append(sign));
        params.addProperty("cn", appUtil.append(cn));
        params.addProperty("certId", appUtil.append(certId));
        params.addProperty("deviceUid", appUtil.append(Utils.getDeviceUid(context)));
        // The checksum value from appendAndHash is also passed through append before it is stored.
        params.addProperty("checksum", appUtil.append(appUtil.appendAndHash("ICTG_O_02")));

        // Routed through postRequest, where OrderListener receives the whole ItemCapitalData as
        // its payload.
        postRequest(activity, AppUtil.encryptAes(params.toString(), "ICTG_O_02"), "ICTG_O_02", orderCallback);
    }

    // 改價 / 刪單
    public void modifyOrder(@NonNull Activity activity, String stockId, String orderType, String price, String qty
            , String tradeType, String orderKey, String priceType, String priceMark, String orseq, String orderNo
            , String condition, String rawData, String sign, String cn, String certId, OrderListener orderCallback) {
        // Follows the same deep-copy and append pattern as placeOrder, with a different field
        // order. orseq and orderNo are added for this request.
        JsonObject params = params1.deepCopy();
        AppUtil appUtil = new AppUtil();

        appUtil.append(params.get("loginId").getAsString());
        appUtil.append(params.get("token").getAsString());
        appUtil.append(params.get("brokerId").getAsString());
        appUtil.append(params.get("acno").getAsString());

        params.addProperty("stockId", appUtil.append(stockId));
        params.addProperty("orderType", appUtil.append(orderType));
        params.addProperty("price", appUtil.append(price));
        params.addProperty("qty", appUtil.append(qty));
        params.addProperty("tradeType", appUtil.append(tradeType));
        appUtil.append(params.get("source").getAsString());
        params.addProperty("orderKey", appUtil.append(orderKey));
        params.addProperty("priceType", appUtil.append(priceType));
        params.addProperty("priceMark", appUtil.append(priceMark));
        params.addProperty("orseq", appUtil.append(orseq));
        params.addProperty("orderNo", appUtil.append(orderNo));
        params.addProperty("condition", appUtil.append(condition));
        params.addProperty("rawData", appUtil.append(rawData));
        params.addProperty("sign", appUtil.append(sign));
        params.addProperty("cn", appUtil.append(cn));
        params.addProperty("certId", appUtil.append(certId));
        params.addProperty("deviceUid", appUtil.append(Utils.getDeviceUid(context)));
        params.addProperty("checksum", appUtil.append(appUtil.appendAndHash("ICTG_O_03")));

        postRequest(activity, AppUtil.encryptAes(params.toString(), "ICTG_O_03"), "ICTG_O_03", orderCallback);
    }

    // 回報查詢
    public void queryOrderReplies(@NonNull Activity activity, String market, String replyType, String format
            , String product, String bs, String top, ReplyListener replyCallback) {
        // Unlike the other builders, brokerId and acno come from the saved account and overwrite
        // the template copies in the JSON. Only loginId, token and source are fed from the
        // template.
        JsonObject params = params1.deepCopy();
        ItemCapitalData.AccountData account = getSavedAccount();
        AppUtil appUtil = new AppUtil();

        appUtil.append(params.get("loginId").getAsString());
        appUtil.append(params.get("token").getAsString());
        appUtil.append(params.get("source").getAsString());

        params.addProperty("market", appUtil.append(market));
        params.addProperty("replyType", appUtil.append(replyType));
        params.addProperty("format", appUtil.append(format));
        params.addProperty("brokerId", appUtil.append(account.brokerId));
        // The cast picks the String overload of append for the null argument, both here and for
        // subAcno.
        params.addProperty("ibno", appUtil.append((String) null));
        params.addProperty("acno", appUtil.append(account.acno));
        params.addProperty("subAcno", appUtil.append((String) null));
        params.addProperty("product", appUtil.append(product));
        params.addProperty("bs", appUtil.append(bs));
        params.addProperty("top", appUtil.append(top));
        params.addProperty("deviceUid", appUtil.append(Utils.getDeviceUid(context)));
        params.addProperty("checksum", appUtil.append(appUtil.appendAndHash("ICTG_O_04")));

        // Sent through postOrderRequest, the only caller of that method.
        postOrderRequest(activity, AppUtil.encryptAes(params.toString(), "ICTG_O_04"), "ICTG_O_04", replyCallback);
    }

    // 未實現
    public void queryUnrealized(@NonNull Activity activity, UnRealizedListener unrealizedCallback) {
        // Here txType is added with a plain empty string and not through append, so it appears in
        // the JSON but is not fed to the sequence.
        JsonObject params = params1.deepCopy();
        AppUtil appUtil = new AppUtil();

        appUtil.append(params.get("loginId").getAsString());
        appUtil.append(params.get("token").getAsString());
        params.addProperty("source", appUtil.append("z6"));
        appUtil.append(params.get("brokerId").getAsString());
        appUtil.append(params.get("acno").getAsString());
        params.addProperty("txType", "");
        params.addProperty("deviceUid", appUtil.append(Utils.getDeviceUid(context)));
        params.addProperty("checksum", appUtil.append(appUtil.appendAndHash("ICTG_O_05")));

        postRequest(activity, AppUtil.encryptAes(params.toString(), "ICTG_O_05"), "ICTG_O_05", unrealizedCallback);
    }

    // 已實現彙總
    public void queryRealized(@NonNull Activity activity, String startDate, String endDate, RealizedListener realizedCallback) {
        // Date range query. startDate and endDate are fed after txType and before deviceUid.
        JsonObject params = params1.deepCopy();
        AppUtil appUtil = new AppUtil();

        appUtil.append(params.get("loginId").getAsString());
        appUtil.append(params.get("token").getAsString());
        params.addProperty("source", appUtil.append("z6"));
        appUtil.append(params.get("brokerId").getAsString());
        appUtil.append(params.get("acno").getAsString());
        params.addProperty("txType", appUtil.append("''"));
        params.addProperty("startDate", appUtil.append(startDate));
        params.addProperty("endDate", appUtil.append(endDate));
        params.addProperty("deviceUid", appUtil.append(Utils.getDeviceUid(context)));
        params.addProperty("checksum", appUtil.append(appUtil.appendAndHash("ICTG_O_07")));

        postRequest(activity, AppUtil.encryptAes(params.toString(), "ICTG_O_07"), "ICTG_O_07", (CapitalCallback) realizedCallback);
    }

    // 已實現明細
    public void queryRealizedDetail(@NonNull Activity activity, String date, String stockId, String orderNo, String qty, String seqNo, RealizedDetailListener realizedDetailCallback) {
        // Identifies a single realized trade by date, stockId, orderNo, qty and seqNo, fed in that
        // order.
        JsonObject params = params1.deepCopy();
        AppUtil appUtil = new AppUtil();

        appUtil.append(params.get("loginId").getAsString());
        appUtil.append(params.get("token").getAsString());
        params.addProperty("source", appUtil.append("z6"));
        appUtil.append(params.get("brokerId").getAsString());
        appUtil.append(params.get("acno").getAsString());
        params.addProperty("txType", appUtil.append(""));
        params.addProperty("date", appUtil.append(date));
        params.addProperty("stockId", appUtil.append(stockId));
        params.addProperty("orderNo", appUtil.append(orderNo));
        params.addProperty("qty", appUtil.append(qty));
        params.addProperty("seqNo", appUtil.append(seqNo));
        params.addProperty("deviceUid", appUtil.append(Utils.getDeviceUid(context)));
        params.addProperty("checksum", appUtil.append(appUtil.appendAndHash("ICTG_O_08")));

        postRequest(activity, AppUtil.encryptAes(params.toString(), "ICTG_O_08"), "ICTG_O_08", realizedDetailCallback);
    }

    // 當沖彙總
    public void queryDayTrading(@NonNull Activity activity, DayTradingListener dayTradingCallback) {
        // Sends only the session fields, source and deviceUid, with no filter.
        JsonObject params = params1.deepCopy();
        AppUtil appUtil = new AppUtil();

        appUtil.append(params.get("loginId").getAsString());
        appUtil.append(params.get("token").getAsString());
        params.addProperty("source", appUtil.append("z6"));
        appUtil.append(params.get("brokerId").getAsString());
        appUtil.append(params.get("acno").getAsString());
        params.addProperty("deviceUid", appUtil.append(Utils.getDeviceUid(context)));
        params.addProperty("checksum", appUtil.append(appUtil.appendAndHash("ICTG_O_11")));

        postRequest(activity, AppUtil.encryptAes(params.toString(), "ICTG_O_11"), "ICTG_O_11", dayTradingCallback);
    }

    // 當沖明細
    public void queryDayTradingDetail(@NonNull Activity activity, String stockId, DayTradingDetailListener dayTradingDetailCallback) {
        // Same as queryDayTrading plus one stockId filter.
        JsonObject params = params1.deepCopy();
        AppUtil appUtil = new AppUtil();

        appUtil.append(params.get("loginId").getAsString());
        appUtil.append(params.get("token").getAsString());
        params.addProperty("source", appUtil.append("z6"));
        appUtil.append(params.get("brokerId").getAsString());
        appUtil.append(params.get("acno").getAsString());
        params.addProperty("stockId", appUtil.append(stockId));
        params.addProperty("deviceUid", appUtil.append(Utils.getDeviceUid(context)));
        params.addProperty("checksum", appUtil.append(appUtil.appendAndHash("ICTG_O_12")));

        postRequest(activity, AppUtil.encryptAes(params.toString(), "ICTG_O_12"), "ICTG_O_12", dayTradingDetailCallback);
    }

    /**
     * Feeds only loginId, token, source and stockId into the sequence, though the copied JSON
     * still carries brokerId and acno from the template.
     */
    public void queryStockRule(@NonNull Activity activity, String stockId, QueryListener ruleCallback) {
        JsonObject params = params1.deepCopy();
        AppUtil appUtil = new AppUtil();

        appUtil.append(params.get("loginId").getAsString());
        appUtil.append(params.get("token").getAsString());
        params.addProperty("source", appUtil.append("z6"));

        params.addProperty("stockId", appUtil.append(stockId));
        params.addProperty("deviceUid", appUtil.append(Utils.getDeviceUid(context)));
        params.addProperty("checksum", appUtil.append(appUtil.appendAndHash("ICTG_O_14")));

        postRequest(activity, AppUtil.encryptAes(params.toString(), "ICTG_O_14"), "ICTG_O_14", ruleCallback);
    }

    /**
     * Differs from postRequest in handling only ICTG_O_04 payloads and in the two flags passed to
     * post. The result-code handling is the same.
     */
    private void postOrderRequest(Activity activity, String encryptedString, String txId, CapitalCallback iCallback) {
        if (activity.isFinishing()) return;

        final HttpApiUtil httpApiUtil = new HttpApiUtil(activity);

        RequestParams params = new RequestParams();
        params.put("data", encryptedString);
        params.put("txid", txId);

        httpApiUtil.setOnResponseListener((jsonData, client) -> {

            // The response may arrive after the user has left, so a finishing activity stops all
            // handling.
            if (activity.isFinishing()) return;

            AnalyzeJson analyzeJson = new AnalyzeJson(context, client);
            ItemCapitalData itemCapitalData = null;
            try {
                Gson gson = new Gson();
                // The decode key is read from the second parameter pair of the client's request.
                // Any decode or parse failure leaves itemCapitalData null, and the listener is
                // still called.
                itemCapitalData = gson.fromJson(analyzeJson.decode(jsonData, (String) ((Pair) client.buildRequest("", null, null).params.getPairs().get(1)).second), ItemCapitalData.class);
            } catch (Exception ignore) {
            }

            switch (txId) {
                case "ICTG_O_04": {
                    Gson gson = new Gson();
                    // Serialising datas back to JSON and parsing it with a TypeToken turns Gson's
                    // generic objects into typed records. A null response becomes JSON "null",
                    // which yields a null list.
                    List<ItemCapitalData.ReplyData> data = gson.fromJson(gson.toJson(itemCapitalData == null ? null : itemCapitalData.datas),
                            new TypeToken<ArrayList<ItemCapitalData.ReplyData>>() {
                            }.getType());
                    if (iCallback != null && iCallback instanceof ReplyListener) {
                        iCallback.callback(itemCapitalData, data);
                    }
                }
            }

            // The listener has already run, so prompts here appear after its UI work. Codes "0",
            // "1" and "907" show nothing. "908" to "910" force a relogin prompt. "901", "911" and
            // "913" go through checkLogin, which shows nothing while a local session still exists.
            // Any other code shows the server message.
            if (itemCapitalData != null) {
                switch (itemCapitalData.result) {
                    case "0":
                    case "1":
                    case "907":
                        break;
                    case "908":
                    case "909":
                    case "910":
                        showReloginPrompt(activity, itemCapitalData.message + "，請再次登入。");
                        break;
                    case "901":
                    case "911":
                    case "913":
                        if ("ICTG_O_02".equals(txId)) {
                            checkLogin(activity, String.format("「  下單失敗  」\n%s，請再次登入。", itemCapitalData.message));
                        } else {
                            checkLogin(activity, itemCapitalData.message + "，請再次登入。");
                        }
                        break;
                    default:
                        new AlertDialog().showAlert(activity,
                                activity.getString(R.string.alert_button_ok),
                                null,
                                null,
                                null,
                                itemCapitalData.message);
                }
            }
        });

        // Posts to the gateway URL read in the constructor.
        httpApiUtil.post(gatewayUrl, params, false, true);
    }

    /**
     * Main response router used by login, order and most query calls. The decode step, the typed
     * payload per transaction id and the trailing result-code handling match postOrderRequest.
     */
    private void postRequest(Activity activity, String encryptedString, String txId, CapitalCallback iCallback) {
        if (activity.isFinishing()) return;

        final HttpApiUtil httpApiUtil = new HttpApiUtil(activity);

        RequestParams params = new RequestParams();
        params.put("data", encryptedString);
        params.put("txid", txId);

        httpApiUtil.setOnResponseListener((jsonData, client) -> {

            if (activity.isFinishing()) return;

            AnalyzeJson analyzeJson = new AnalyzeJson(context, client);
            ItemCapitalData itemCapitalData = null;
            try {
                Gson gson = new Gson();
                itemCapitalData = gson.fromJson(analyzeJson.decode(jsonData, (String) ((Pair) client.buildRequest("", null, null).params.getPairs().get(1)).second), ItemCapitalData.class);
            } catch (Exception ignore) {
            }

            switch (txId) {
                case "ICTG_O_01": {
                    Gson gson = new Gson();
                    ItemCapitalData.LoginData data = gson.fromJson(gson.toJson(itemCapitalData == null ? null : itemCapitalData.datas), ItemCapitalData.LoginData.class);

                    // When the server reports two failed attempts, an alert appears before the
                    // callback runs.
                    if (data != null && "2".equals(data.errTimes)) {
                        new AlertDialog().showAlert(activity,
                                context.getString(R.string.alert_button_ok),
                                null,
                                null,
                                null,
                                "輸入錯誤次數已達 2 次，累計 3 次即鎖定帳戶");
                    }

                    if (iCallback != null && iCallback instanceof LoginListener) {
                        iCallback.callback(itemCapitalData, data);
                    }

                    break;
                }
                case "ICTG_O_03":
                // Order submit and modify both give OrderListener the whole response as its
                // payload.
                case "ICTG_O_02": {
                    if (iCallback != null && iCallback instanceof OrderListener) {
                        iCallback.callback(itemCapitalData, itemCapitalData);
                    }
                    break;
                }
                case "ICTG_O_04": {
                    Gson gson = new Gson();
                    List<ItemCapitalData.ReplyData> data = gson.fromJson(gson.toJson(itemCapitalData == null ? null : itemCapitalData.datas),
                            new TypeToken<ArrayList<ItemCapitalData.ReplyData>>() {
                            }.getType());
                    if (iCallback != null && iCallback instanceof ReplyListener) {
                        iCallback.callback(itemCapitalData, data);
                    }
                    break;
                }
                case "ICTG_O_05": {
                    Gson gson = new Gson();
                    List<ItemCapitalData.UnRealizedData> data = gson.fromJson(gson.toJson(itemCapitalData == null ? null : itemCapitalData.datas),
                            new TypeToken<ArrayList<ItemCapitalData.UnRealizedData>>() {
                            }.getType());
                    if (iCallback != null && iCallback instanceof UnRealizedListener) {
                        iCallback.callback(itemCapitalData, data);
                    }
                    break;
                }
                case "ICTG_O_06": {
                    Gson gson = new Gson();
                    List<ItemCapitalData.UnRealizedDetail> data = gson.fromJson(gson.toJson(itemCapitalData == null ? null : itemCapitalData.datas),
                            new TypeToken<ArrayList<ItemCapitalData.UnRealizedDetail>>() {
                            }.getType());
                    break;
                }
                case "ICTG_O_07": {
                    Gson gson = new Gson();
                    List<ItemCapitalData.RealizedData> data = gson.fromJson(gson.toJson(itemCapitalData == null ? null : itemCapitalData.datas),
                            new TypeToken<ArrayList<ItemCapitalData.RealizedData>>() {
                            }.getType());
                    if (iCallback != null && iCallback instanceof RealizedListener) {
                        iCallback.callback(itemCapitalData, data);
                    }
                    break;
                }
                case "ICTG_O_08": {
                    Gson gson = new Gson();
                    List<ItemCapitalData.RealizedDetail> data = gson.fromJson(gson.toJson(itemCapitalData == null ? null : itemCapitalData.datas),
                            new TypeToken<ArrayList<ItemCapitalData.RealizedDetail>>() {
                            }.getType());
                    if (iCallback != null && iCallback instanceof RealizedDetailListener) {
                        iCallback.callback(itemCapitalData, data);
                    }
                    break;
                }
                case "ICTG_O_11": {
                    Gson gson = new Gson();
                    List<ItemCapitalData.DayTradingData> data = gson.fromJson(gson.toJson(itemCapitalData == null ? null : itemCapitalData.datas),
                            new TypeToken<ArrayList<ItemCapitalData.DayTradingData>>() {
                            }.getType());
                    if (iCallback != null && iCallback instanceof DayTradingListener) {
                        iCallback.callback(itemCapitalData, data);
                    }
                    break;
                }
                case "ICTG_O_12": {
                    Gson gson = new Gson();
                    List<ItemCapitalData.DayTradingDetail> data = gson.fromJson(gson.toJson(itemCapitalData == null ? null : itemCapitalData.datas),
                            new TypeToken<ArrayList<ItemCapitalData.DayTradingDetail>>() {
                            }.getType());
                    if (iCallback != null && iCallback instanceof DayTradingDetailListener) {
                        iCallback.callback(itemCapitalData, data);
                    }
                    break;
                }
                case "ICTG_O_14": {
                    Gson gson = new Gson();
                    List<ItemCapitalData.StockOrderRule> data = gson.fromJson(gson.toJson(itemCapitalData == null ? null : itemCapitalData.datas),
                            new TypeToken<ArrayList<ItemCapitalData.StockOrderRule>>() {
                            }.getType());
                    if (iCallback != null && iCallback instanceof QueryListener) {
                        // QueryListener receives only the first rule, or null when the list is
                        // empty or missing.
                        iCallback.callback(itemCapitalData, AppUtil.isEmpty(data) ? null : data.get(0));
                    }
                    break;
                }
            }

            if (itemCapitalData != null) {
                // Same result-code mapping as in postOrderRequest, applied after the typed
                // callback.
                switch (itemCapitalData.result) {
                    case "0":
                    case "1":
                    case "907":
                        break;
                    case "908":
                    case "909":
                    case "910":
                        showReloginPrompt(activity, itemCapitalData.message + "，請再次登入。");
                        break;
                    case "901":
                    case "911":
                    case "913":
                        if ("ICTG_O_02".equals(txId)) {
                            checkLogin(activity, String.format("「  下單失敗  」\n%s，請再次登入。", itemCapitalData.message));
                        } else {
                            checkLogin(activity, itemCapitalData.message + "，請再次登入。");
                        }
                        break;
                    default:
                        new AlertDialog().showAlert(activity,
                                activity.getString(R.string.alert_button_ok),
                                null,
                                null,
                                null,
                                itemCapitalData.message);
                }
            }
        });

        // The two flags are the reverse of those used in postOrderRequest.
        httpApiUtil.post(gatewayUrl, params, true, false);
    }

    /**
     * Receives the parsed response and a payload typed for one transaction. The response is null
     * when decoding failed.
     */
    public interface CapitalCallback<T> {
        void callback(ItemCapitalData response, T t);
    }

    /**
     * Declared as an inner abstract class, so instances must be created from an enclosing plugin
     * instance. Success is true only for result "0", so result "1" arrives as a failure.
     */
    public abstract class LoginListener implements CapitalCallback<ItemCapitalData.LoginData> {

        @Override
        public void callback(ItemCapitalData response, ItemCapitalData.LoginData data) {
            onLoginData(response != null && "0".equals(response.result), response, data);
        }

        public abstract void onLoginData(boolean success, ItemCapitalData response, ItemCapitalData.LoginData data);
    }

    /**
     * These marker interfaces fix the payload type. The instanceof checks in the routers use them
     * to decide which callback receives which transaction's data.
     */
    public interface QueryListener extends CapitalCallback<ItemCapitalData.StockOrderRule> {

    }

    public interface DayTradingDetailListener extends CapitalCallback<List<ItemCapitalData.DayTradingDetail>> {

    }

    public interface DayTradingListener extends CapitalCallback<List<ItemCapitalData.DayTradingData>> {

    }

    public interface RealizedDetailListener extends CapitalCallback<List<ItemCapitalData.RealizedDetail>> {

    }

    public interface RealizedListener extends CapitalCallback<List<ItemCapitalData.RealizedData>> {

    }

    public interface UnRealizedListener extends CapitalCallback<List<ItemCapitalData.UnRealizedData>> {

    }

    public interface ReplyListener extends CapitalCallback<List<ItemCapitalData.ReplyData>> {

    }

    /**
     * Unlike the list-based listeners, the payload here is the same ItemCapitalData object passed
     * as the response.
     */
    public interface OrderListener extends CapitalCallback<ItemCapitalData> {

    }

    /**
     * Returns two strings built from one timestamp in yyyyMMddHHmmss form from the device clock.
     * With account A, date D, operation O and timestamp T, the result is {A+T, A+D+O+T}. A missing
     * acno concatenates as the text "null".
     */
    public String[] buildSignData(String date, String operation) {
        ItemCapitalData.AccountData account = getSavedAccount();

        SimpleDateFormat rocDates = new SimpleDateFormat("yyyyMMddHHmmss");

        String nowStr = rocDates.format(new Date());

        return new String[]{
                account.acno + nowStr,
                account.acno + date
                        + operation
                        + nowStr
        };
    }

    /**
     * A pure white background (0xFFFFFFFF) gets black text, and any other colour gets white text.
     * The bar is one line high, scaled from 45, and is shown across the top of the screen.
     */
    public void showToast(@ColorInt int background, String message) {
        BaseTextView toast = new BaseTextView(context)
                .withLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, resizeUtil.scaleSize(45)))
                .withBackgroundColor(background)
                .withTextColor(background == 0xFFFFFFFF ? 0xFF000000 : 0xFFFFFFFF)
                .withTextSize(18f)
                .withTypeface(Typeface.DEFAULT_BOLD)
                .withGravity(Gravity.CENTER)
                .withMaxLines(1)
                .withText(message);

        // The text view sits inside a RelativeLayout, which becomes the toast's view, so a parent
        // layout applies its match-parent width and scaled height.
        RelativeLayout layout = new RelativeLayout(context);
        layout.addView(toast);

        Toast systemToast = new Toast(context);
        systemToast.setDuration(Toast.LENGTH_LONG);
        systemToast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
        systemToast.setView(layout);
        systemToast.show();
    }
}

/*
 * Turns server responses into app values and objects. Most parse methods first unwrap the payload:
 * they take its response_data field or decrypt it with the request url, then read the result
 * field, where "0" means success. On success they return parsed data or store strings in
 * responseValues, which callers read afterward through getResponseValue on the same instance.
 * Failures mostly go to showError, which reports through the ApiHttpClient, and end in null, false
 * or an empty string. handleLoginResponse also shows a dialog for each failure code. For code 999
 * it runs a version check whose callback may submit a billing purchase.
 */
package com.talrevex.chipquarterback.utils.http;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.google.gson.Gson;
import com.talrevex.chipquarterback.AppApplication;
import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.activity.ActivityDuty;
import com.talrevex.chipquarterback.activity.ActivityPhoneCert;
import com.talrevex.chipquarterback.activity.ActivityPortalXFlash;
import com.talrevex.chipquarterback.activity.ActivityPurchasing;
import com.talrevex.chipquarterback.domain.ItemGoldInfo;
import com.talrevex.chipquarterback.domain.ItemInAppBilling;
import com.talrevex.chipquarterback.domain.ItemProduct;
import com.talrevex.chipquarterback.domain.ItemPush;
import com.talrevex.chipquarterback.domain.ItemStockData;
import com.talrevex.chipquarterback.domain.ItemVideo;
import com.talrevex.chipquarterback.object.InAppBillingUnit;
import com.talrevex.chipquarterback.object.stock.BubbleData;
import com.talrevex.chipquarterback.utils.ConcurrentHashMap;
import com.talrevex.chipquarterback.utils.googleBilling.IabHelper;
import com.talrevex.chipquarterback.utils.googleBilling.IabResult;
import com.talrevex.chipquarterback.utils.googleBilling.Inventory;
import com.talrevex.chipquarterback.utils.googleBilling.Purchase;
import com.talrevex.chipquarterback.utils.kf.ApiUtil;
import com.talrevex.chipquarterback.utils.kf.AppUtil;
import com.talrevex.chipquarterback.utils.kf.SecurityUtil;
import com.project.util.AlertDialog;
import com.talrevex.capitalorder.utils.JsonUtil;
import com.project.util.resolution.SetResolution;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyzeJson {
    /**
     * Holds string results between a parse call and later getResponseValue calls. Keys such as
     * message, push_status, verifyVersion and the login fields are overwritten by each later parse
     * and never cleared.
     */
    private Map<String, String> responseValues = new HashMap();
    /**
     * Used for string resources, preferences and starting activities. The store-page path in the
     * 999 login branch casts it to Activity, so that path needs an Activity context.
     */
    private Context context;
    /**
     * May be null, and then showError shows nothing. parseJson calls it without a check.
     */
    private ApiHttpClient apiClient;

    public AnalyzeJson(Context context, ApiHttpClient apiClient) {
        this.context = context;
        this.apiClient = apiClient;
    }

    /**
     * Keeps the parts after the first dash. "A-B-C" gives "BC", "A-B" gives "B", "A" stays "A",
     * and four or more parts give an empty string. split drops trailing empty parts, so "A-B-"
     * counts as two parts and gives "B".
     */
    private String formatSecondTitle(String secondTitle) {
        StringBuilder resultSecondTitle = new StringBuilder();
        String[] spArray = secondTitle.split("-");
        if (spArray.length == 3) {
            resultSecondTitle.append(spArray[1]);
            resultSecondTitle.append(spArray[2]);
        } else if (spArray.length == 2) {
            resultSecondTitle.append(spArray[1]);
        } else if (spArray.length == 1) {
            resultSecondTitle.append(spArray[0]);
        }

        return resultSecondTitle.toString();
    }

    /**
     * Returns the inner JSON text that the caller then parses with JSONObject. The url also serves
     * as the key for decryption.
     */
    private String unwrapResponse(String responseDecoded, String url) throws JSONException {
        JsonUtil ju = new JsonUtil();
        // This is a substring test, so any text containing the key takes this branch, not only
        // JSON with that field.
        if (responseDecoded.contains("response_data")) {
            // The response_data value is read as a string holding the inner JSON text.
            return ju.getString(new JSONObject(responseDecoded), "response_data");
        } else {
            try {
                responseDecoded = SecurityUtil.decrypt(responseDecoded, url);
            } catch (Exception e) {
                // A failed decrypt is only logged. The input goes on unchanged, and the caller's
                // JSON parse then decides whether it is usable.
                e.printStackTrace();
            }

            return responseDecoded;
        }
    }

    private void showError(String result, String message) {
        String errorMessage = this.getDefaultMessage(result);
        // getDefaultMessage returns an empty string for every code, so the server's message is the
        // one shown.
        if ("".equals(errorMessage)) {
            errorMessage = message;
        }

        // Without a client the error is dropped without any dialog.
        if (this.apiClient != null) {
            if (errorMessage.contains("(") && errorMessage.contains(")")) {
                this.apiClient.showError("確定", errorMessage);
            } else {
                this.apiClient.showError("確定", errorMessage);
            }
        }
    }

    /**
     * Parses plain JSON without unwrapping into a map keyed by stockNo. In the same pass it
     * refills the shared AppApplication.stockDataList in response order. Returns null on a failure
     * result, a missing stocks array or any exception.
     */
    public Map<String, ItemStockData> parseStocks(String responseDecoded) {
        try {
            JsonUtil ju = new JsonUtil();
            JSONObject root = new JSONObject(responseDecoded);
            if ("0".equals(ju.getString(root, "result"))) {
                JSONArray stocks = ju.getJSONArray(root, "stocks");
                // A duplicate stockNo keeps only the last entry in the map, while the list keeps
                // every entry.
                Map<String, ItemStockData> itemStockMap = new ConcurrentHashMap();
                // The list is cleared before the array is checked. A success without stocks
                // therefore leaves the shared list empty and returns null, and an exception
                // partway through the loop leaves it partly filled.
                AppApplication.stockDataList.clear();
                if (stocks != null) {
                    int i = 0;

                    // The loop exits only through the return below, once i reaches the array
                    // length.
                    while (true) {
                        if (i < stocks.length()) {
                            JSONObject currentStock = stocks.getJSONObject(i);
                            ItemStockData showDataNotice = new ItemStockData();
                            showDataNotice.stockNo = ju.getString(currentStock, "stockNo");
                            showDataNotice.stockName = ju.getString(currentStock, "stockName");
                            showDataNotice.marketType = ju.getString(currentStock, "marketType");
                            showDataNotice.secondId = ju.getString(currentStock, "secondId");
                            showDataNotice.number = ju.getString(currentStock, "number");
                            showDataNotice.major = ju.getString(currentStock, "major");
                            showDataNotice.foreign_investor = ju.getString(currentStock, "foreign_investor");
                            showDataNotice.investment_trust = ju.getString(currentStock, "investment_trust");
                            showDataNotice.marketType = ju.getString(currentStock, "marketType");
                            // Stored after formatSecondTitle, so "A-B-C" is kept as "BC".
                            showDataNotice.secondTitle = this.formatSecondTitle(ju.getString(currentStock, "secondTitle"));
                            itemStockMap.put(showDataNotice.stockNo, showDataNotice);
                            AppApplication.stockDataList.add(showDataNotice);
                            ++i;
                            continue;
                        }

                        return itemStockMap;
                    }
                }
            } else {
                // On failure the shared list has not been touched.
                this.showError(ju.getString(root, "result"), ju.getString(root, "message"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * A missing key gives an empty string rather than null. A key stored with a null value still
     * returns null.
     */
    public String getResponseValue(String key) {
        return this.responseValues.containsKey(key) ? this.responseValues.get(key) : "";
    }

    /**
     * Unlike most parsers here, a failure result only stores the message for getResponseValue and
     * shows no error. Null is returned then, as it is for a missing productList or any exception.
     */
    public List<ItemProduct> parseProducts(String responseDecoded, String url) {
        try {
            JsonUtil ju = new JsonUtil();
            String dataToBeAnalyzed = unwrapResponse(responseDecoded, url);
            JSONObject root = new JSONObject(dataToBeAnalyzed);
            if ("0".equals(ju.getString(root, "result"))) {
                JSONArray products = ju.getJSONArray(root, "productList");
                if (products != null) {
                    List productList = new ArrayList();

                    for (int i = 0; i < products.length(); ++i) {
                        JSONObject currentProduct = products.getJSONObject(i);
                        // Each element is turned back into text so Gson can map its fields onto
                        // ItemProduct by name.
                        productList.add(new Gson().fromJson(currentProduct.toString(), ItemProduct.class));
                    }

                    return productList;
                }
            } else {
                this.responseValues.put("message", ju.getString(root, "message"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns null, not an empty list, for a missing daily array, a failure result or any
     * exception.
     */
    public List<ItemPush> parseDailyPushes(String responseDecoded, String url) {
        try {
            JsonUtil ju = new JsonUtil();
            String dataToBeAnalyzed = this.unwrapResponse(responseDecoded, url);
            JSONObject root = new JSONObject(dataToBeAnalyzed);
            if ("0".equals(ju.getString(root, "result"))) {
                List<ItemPush> pushList = new ArrayList();
                JSONArray daily = ju.getJSONArray(root, "daily");
                if (daily != null) {
                    for (int i = 0; i < daily.length(); ++i) {
                        JSONObject current = daily.getJSONObject(i);
                        ItemPush push = new Gson().fromJson(current.toString(), ItemPush.class);
                        // Newlines become <BR> tags, so "a\nb" becomes "a<BR>b". A push with null
                        // content throws here, and the whole call then returns null.
                        String pushContentReplacedEnter = push.content.replace("\n", "<BR>");
                        push.content = pushContentReplacedEnter;
                        pushList.add(push);
                    }

                    return pushList;
                }

                return null;
            } else {
                this.showError(ju.getString(root, "result"), ju.getString(root, "message"));
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * On success, stores push_status for getResponseValue. Only JSONException is caught, so other
     * exceptions reach the caller.
     */
    public boolean updatePushStatus(String responseDecoded, String url) {
        try {
            JsonUtil ju = new JsonUtil();
            String dataToBeAnalyzed = unwrapResponse(responseDecoded, url);
            JSONObject root = new JSONObject(dataToBeAnalyzed);
            String result = ju.getString(root, "result");
            if ("0".equals(result)) {
                this.responseValues.put("push_status", ju.getString(root, "push_status"));
                return true;
            } else {
                this.showError(result, ju.getString(root, "message"));
                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns a fixed suffix string only when the result is "0" and isAdmin is "1". Every other
     * case, including failures and exceptions, gives an empty string.
     */
    public String getAdminKey(String responseDecoded, String url) {
        try {
            JsonUtil ju = new JsonUtil();
            String dataToBeAnalyzed = unwrapResponse(responseDecoded, url);
            JSONObject root = new JSONObject(dataToBeAnalyzed);
            if ("0".equals(ju.getString(root, "result"))) {
                if ("1".equals(ju.getString(root, "isAdmin"))) {
                    return "_KeKeKe";
                } else {
                    return "";
                }
            } else {
                this.showError(ju.getString(root, "result"), ju.getString(root, "message"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * The message is stored in both branches, so callers can read it whether the check passed or
     * not.
     */
    public boolean parseCheckMember(String responseDecoded, String url) {
        try {
            JsonUtil ju = new JsonUtil();
            // A null url means the text is taken as plain JSON and parsed as is.
            String dataToBeAnalyzed = url != null ? unwrapResponse(responseDecoded, url) : responseDecoded;
            JSONObject root = new JSONObject(dataToBeAnalyzed);
            if ("0".equals(ju.getString(root, "result"))) {
                this.responseValues.put("message", ju.getString(root, "message"));
                return true;
            } else {
                this.responseValues.put("message", ju.getString(root, "message"));
                // No error is shown for the check-member API itself, so callers of that API see
                // only false plus the stored message. A null url never matches, so the error is
                // shown then.
                if (!this.context.getString(R.string.api_check_member).equals(url)) {
                    this.showError(ju.getString(root, "result"), ju.getString(root, "message"));
                }

                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Works like parseCheckMember but never shows an error. The outcome is only the boolean and
     * the stored message.
     */
    public boolean parseMessageOnly(String responseDecoded, String url) {
        try {
            JsonUtil ju = new JsonUtil();
            String dataToBeAnalyzed = url != null ? unwrapResponse(responseDecoded, url) : responseDecoded;
            JSONObject root = new JSONObject(dataToBeAnalyzed);
            if ("0".equals(ju.getString(root, "result"))) {
                this.responseValues.put("message", ju.getString(root, "message"));
                return true;
            } else {
                this.responseValues.put("message", ju.getString(root, "message"));
                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Uses the value of the second pair in the params of the client from apiClient.getClient as
     * the url for unwrapping. It throws if apiClient is null or there are fewer than two pairs,
     * since nothing here catches that. A null value there skips unwrapping.
     */
    public <T> T parseJson(String responseDecoded, Class<T> type) {
        return this.parseJsonWithKey(responseDecoded, type,
                (String) ((Pair) this.apiClient.getClient("", null, null).params.getPairs().get(1)).second);
    }

    /**
     * Maps each memberPoint element onto ItemGoldInfo. Null means a missing array, a failure
     * result or an exception.
     */
    public List<ItemGoldInfo> parseGoldInfo(String responseDecoded,String url) {
        try {
            JsonUtil ju = new JsonUtil();
            String dataToBeAnalyzed = unwrapResponse(responseDecoded, url);
            JSONObject root = new JSONObject(dataToBeAnalyzed);
            if ("0".equals(ju.getString(root, "result"))) {
                JSONArray array = ju.getJSONArray(root, "memberPoint");
                if (array != null) {
                    List list = new ArrayList();

                    for (int i = 0; i < array.length(); ++i) {
                        JSONObject current = array.getJSONObject(i);
                        list.add(new Gson().fromJson(current.toString(), ItemGoldInfo.class));
                    }

                    return list;
                }
            } else {
                this.showError(ju.getString(root, "result"), ju.getString(root, "message"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Maps the whole root object, including result and message, onto type. Fields of type that are
     * absent from the JSON keep Gson's defaults. On failure the message is both stored and shown.
     */
    public <T> T parseJsonWithKey(String responseDecoded, Class<T> type, String url) {
        try {
            JsonUtil ju = new JsonUtil();
            String dataToBeAnalyzed = url != null ? unwrapResponse(responseDecoded, url) : responseDecoded;
            JSONObject root = new JSONObject(dataToBeAnalyzed);
            if ("0".equals(ju.getString(root, "result"))) {
                return new Gson().fromJson(root.toString(), type);
            } else {
                this.responseValues.put("message", ju.getString(root, "message"));
                this.showError(ju.getString(root, "result"), ju.getString(root, "message"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Maps each media element onto ItemVideo. Null means a missing array, a failure result or an
     * exception.
     */
    public List<ItemVideo> parseVideos(String responseDecoded, String url) {
        try {
            JsonUtil ju = new JsonUtil();
            String dataToBeAnalyzed = this.unwrapResponse(responseDecoded, url);
            JSONObject root = new JSONObject(dataToBeAnalyzed);
            if ("0".equals(ju.getString(root, "result"))) {
                JSONArray array = ju.getJSONArray(root, "media");
                if (array != null) {
                    List videoList = new ArrayList();

                    for (int i = 0; i < array.length(); ++i) {
                        JSONObject current = array.getJSONObject(i);
                        videoList.add(new Gson().fromJson(current.toString(), ItemVideo.class));
                    }

                    return videoList;
                }
            } else {
                this.showError(ju.getString(root, "result"), ju.getString(root, "message"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The bubble data is wrapped in an outer array; only its first element is parsed.
     */
    public List<BubbleData> parseBubbles(String responseDecoded) {
        try {
            List bubbleList = new ArrayList();
            JsonUtil ju = new JsonUtil();
            // Expects plain JSON with no unwrapping and no result field. For example,
            // [[{"time":"09:00","type":"a"}]] yields one bubble with that time and type.
            JSONArray root = new JSONArray(responseDecoded);
            // An empty outer array returns null, not an empty list.
            if (root.length() > 0) {
                // Going through toString lets the first element be either a nested array or a
                // string that holds the array's text.
                JSONArray resultData = new JSONArray(root.get(0).toString());

                for (int i = 0; i < resultData.length(); ++i) {
                    JSONObject dataItem = resultData.getJSONObject(i);
                    BubbleData bubble = new BubbleData();
                    bubble.time = ju.getString(dataItem, "time");
                    bubble.type = ju.getString(dataItem, "type");
                    bubbleList.add(bubble);
                }

                return bubbleList;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns true only when isUpdate is "1", and stores verifyVersion on any success. The 999
     * login callback relies on both: true leads to the update dialog, and false goes on to read
     * the stored verifyVersion.
     */
    public boolean parseVerifyVersion(String responseDecoded, String url) {
        try {
            JsonUtil ju = new JsonUtil();
            String dataToBeAnalyzed = this.unwrapResponse(responseDecoded, url);
            JSONObject root = new JSONObject(dataToBeAnalyzed);
            if ("0".equals(ju.getString(root, "result"))) {
                this.responseValues.put("verifyVersion", ju.getString(root, "verifyVersion"));
                return ju.getString(root, "isUpdate").equals("1");
            } else {
                this.showError(ju.getString(root, "result"), ju.getString(root, "message"));
                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the point value on success and an empty string otherwise. The message is stored in
     * both branches, and the error is also shown on failure.
     */
    public String parsePoint(String responseDecoded, String url) {
        try {
            JsonUtil ju = new JsonUtil();
            String dataToBeAnalyzed = url != null ? unwrapResponse(responseDecoded, url) : responseDecoded;
            JSONObject root = new JSONObject(dataToBeAnalyzed);
            if ("0".equals(ju.getString(root, "result"))) {
                this.responseValues.put("message", ju.getString(root, "message"));
                return ju.getString(root, "point");
            } else {
                this.responseValues.put("message", ju.getString(root, "message"));
                this.showError(ju.getString(root, "result"), ju.getString(root, "message"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     *  Analyzes the login response and, for the known failure codes, shows the matching dialog.
     */
    public boolean handleLoginResponse(String responseDecoded, String url, InAppBillingUnit billingUnit) {
        // Returns true only for result "0", after storing the login fields for getResponseValue
        // (the result itself is stored for every code).
        // Every other code returns false, even when a dialog follows. The 999 branch finishes
        // later in a callback.
        try {
            // Opened up front because the 903 and 999 branches write member data. The 999 callback
            // also reuses this same preferences object.
            SharedPreferences preferences = this.context.getSharedPreferences(SetResolution.PREFERENCE_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            JsonUtil ju = new JsonUtil();
            String dataToBeAnalyzed = this.unwrapResponse(responseDecoded, url);
            JSONObject root = new JSONObject(dataToBeAnalyzed);
            this.responseValues.put("result", ju.getString(root, "result"));
            if ("0".equals(ju.getString(root, "result"))) {
                this.responseValues.put("memberToken", ju.getString(root, "memberToken"));
                this.responseValues.put("name", ju.getString(root, "name"));
                this.responseValues.put("uuid", ju.getString(root, "uuid"));
                this.responseValues.put("pwd_status", ju.getString(root, "pwd_status"));
                this.responseValues.put("is_pay", ju.getString(root, "is_pay"));
                this.responseValues.put("mustEditPwd", ju.getString(root, "mustEditPwd"));
                this.responseValues.put("memberUid", ju.getString(root, "memberUid"));
                return true;
            } else if ("903".equals(ju.getString(root, "result"))) {
                // commit() writes the token synchronously before the dialog that opens phone
                // verification with Lock_OTP set to false.
                editor.putString("member_token", ju.getString(root, "memberToken")).commit();
                (new AlertDialog()).show(this.context, this.context.getString(R.string.alert_button_ok),
                        new AlertDialog.OnAlertClickListener() {

                            @Override
                            public void onAlertClick(Dialog dialog) {
                                Intent intent = new Intent(AnalyzeJson.this.context, ActivityPhoneCert.class);
                                intent.putExtra("Lock_OTP", false);
                                AnalyzeJson.this.context.startActivity(intent);
                                dialog.dismiss();
                            }
                        }, null, null, "請完成手機驗證 !");
            } else if ("999".equals(ju.getString(root, "result"))) {
                // Held as final locals because the nested callbacks use them after this method has
                // already returned false.
                final String message = ju.getString(root, "message");
                final String memberToken = ju.getString(root, "memberToken");
                final String memberId = ju.getString(root, "memberUid");
                // member_status is set to "0" whatever the later version check decides.
                editor.putString("member_token", memberToken).putString("member_id", memberId).putString(
                        "member_status", "0").commit();
                // The version-check response arrives through onResponse with its own client. A
                // separate AnalyzeJson parses it, so this instance's responseValues stay as they
                // are.
                ApiUtil.forceUpdateApp(this.context, new HttpApiUtil.OnHttpApiFinishListener() {
                    @Override
                    public void onResponse(String responseDecoded, ApiHttpClient apiClient) {
                        AnalyzeJson analyzeJson = new AnalyzeJson(AnalyzeJson.this.context, apiClient);
                        // True means an update is required, and the dialog's button leads to the
                        // store page.
                        if (analyzeJson.parseVerifyVersion(responseDecoded, AnalyzeJson.this.context.getString(R.string.api_forcibly_update_app))) {
                            (new AlertDialog()).show(AnalyzeJson.this.context, AnalyzeJson.this.context.getString(R.string.alert_button_ok),
                                    new AlertDialog.OnAlertClickListener() {

                                        /**
                                         * Opens the app's store page, falling back to any viewer if the store app is missing,
                                         * then closes the activity.
                                         */
                                        @Override
                                        public void onAlertClick(Dialog dialog) {
                                            try {
                                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                                                        "https://play.google.com/store/apps/details?id=com.talrevex.chipquarterback"));
                                                // setPackage limits the intent to the store app. If
                                                // that app is absent, startActivity throws and the
                                                // catch retries without the package.
                                                intent.setPackage("com.android.vending");
                                                AnalyzeJson.this.context.startActivity(intent);
                                                ((Activity)AnalyzeJson.this.context).finish();
                                            } catch (Exception e) {
                                                Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse(
                                                        "https://play.google.com/store/apps/details?id=com.talrevex.chipquarterback"));
                                                AnalyzeJson.this.context.startActivity(intent1);
                                                ((Activity)AnalyzeJson.this.context).finish();
                                            }
                                        }
                                    }, null, null,
                                    AnalyzeJson.this.context.getString(R.string.alert_button_update));
                        } else {
                            // Saves verifyVersion as use_service whatever its value, before the
                            // branch below reads it again.
                            preferences.edit().putString("use_service", analyzeJson.getResponseValue("verifyVersion")).commit();
                            // Only this exact verifyVersion value leads to the purchase check. Any
                            // other value shows the message with a button to ActivityPortalXFlash.
                            if ("1.17.1.1".equals(analyzeJson.getResponseValue("verifyVersion"))) {
                                // Without a ready billing unit the purchase check is skipped, and
                                // the message dialog leads straight to ActivityPurchasing.
                                if (billingUnit != null && billingUnit.isBillingReady()) {
                                    billingUnit.queryInventory(new IabHelper.QueryInventoryFinishedListener() {
                                        @Override
                                        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                                            // A failed query, an empty inventory or an inventory
                                            // with no purchased item falls through to the same
                                            // ActivityPurchasing dialog as the no-billing branch.
                                            if (result.isSuccess()) {
                                                List<Purchase> purchases = inventory.getAllPurchases();
                                                if (purchases != null && purchases.size() > 0) {
                                                    List<String> purchase_item = new ArrayList();
                                                    List<ItemInAppBilling> purchase_item_status = new ArrayList();
                                                    List<String> purchase_item_info = new ArrayList();
                                                    String member_token = AppUtil.getMemberToken(AnalyzeJson.this.context);

                                                    // Only purchases in the purchased state are
                                                    // collected. The three lists grow together, so one
                                                    // index describes one purchase across all three.
                                                    for (Purchase purchase : purchases) {
                                                        Log.d("KF", "Purchases_Item = " + purchase.getOriginalJson());
                                                        if (purchase.isPurchased()) {
                                                            purchase_item.add(purchase.getSku());
                                                            ItemInAppBilling item = new ItemInAppBilling();

                                                            try {
                                                                // Flag 2 is Base64.NO_WRAP, so the encoded text has
                                                                // no line breaks. If encoding fails, the failed
                                                                // field and any after it stay unset, but the item is
                                                                // still added.
                                                                item.data = new String(Base64.encode(purchase.getOriginalJson().getBytes("UTF-8"), 2));
                                                                item.signature = new String(Base64.encode(purchase.getSignature().getBytes("UTF-8"), 2));
                                                            } catch (Exception e1) {
                                                                e1.printStackTrace();
                                                            }

                                                            purchase_item_status.add(item);
                                                            purchase_item_info.add(purchase.getOrderId());
                                                        }
                                                    }

                                                    // Only the last collected purchase is submitted,
                                                    // with its sku, order id and encoded item taken from
                                                    // the same index. Returning here skips the fallback
                                                    // dialog.
                                                    if (purchase_item.size() > 0) {
                                                        if (billingUnit != null) {
                                                            billingUnit.submitPurchase(member_token, purchase_item.get(purchase_item.size() - 1),
                                                                    purchase_item_info.get(purchase_item_info.size() - 1),
                                                                    purchase_item_status.get(purchase_item_status.size() - 1), null);
                                                        }
                                                        return;
                                                    }
                                                }
                                            }

                                            (new AlertDialog()).show(AnalyzeJson.this.context, AnalyzeJson.this.context.getString(R.string.alert_button_ok),
                                                    new AlertDialog.OnAlertClickListener() {

                                                        @Override
                                                        public void onAlertClick(Dialog dialog) {
                                                            Intent intent = new Intent(AnalyzeJson.this.context, ActivityPurchasing.class);
                                                            AnalyzeJson.this.context.startActivity(intent);
                                                            dialog.cancel();
                                                        }
                                                    }, null, null, message);
                                        }
                                    });
                                } else {
                                    (new AlertDialog()).show(AnalyzeJson.this.context, AnalyzeJson.this.context.getString(R.string.alert_button_ok),
                                            new AlertDialog.OnAlertClickListener() {

                                                @Override
                                                public void onAlertClick(Dialog dialog) {
                                                    Intent intent = new Intent(AnalyzeJson.this.context, ActivityPurchasing.class);
                                                    AnalyzeJson.this.context.startActivity(intent);
                                                    dialog.cancel();
                                                }
                                            }, null, null, message);
                                }
                            } else {
                                (new AlertDialog()).show(AnalyzeJson.this.context, AnalyzeJson.this.context.getString(R.string.alert_button_ok),
                                        new AlertDialog.OnAlertClickListener() {

                                            @Override
                                            public void onAlertClick(Dialog dialog) {
                                                Intent intent = new Intent(AnalyzeJson.this.context, ActivityPortalXFlash.class);
                                                AnalyzeJson.this.context.startActivity(intent);
                                                dialog.cancel();
                                            }
                                        }, null, null, message);
                            }
                        }
                    }
                });
            } else if (this.context.getString(R.string.api_device_login).equals(url) && "-1".equals(ju.getString(root, "result"))) {
                (new AlertDialog()).show(this.context, this.context.getString(R.string.alert_button_ok),
                        new AlertDialog.OnAlertClickListener() {

                            @Override
                            public void onAlertClick(Dialog dialog) {
                                // Result -1 is handled here only for the device-login API. The
                                // dialog shows the server message, then opens ActivityDuty with
                                // the disclaimer content and an empty header and url.
                                dialog.dismiss();
                                Intent intent = new Intent(AnalyzeJson.this.context, ActivityDuty.class);
                                intent.putExtra("Title_String", "免責聲明 ");
                                intent.putExtra("Header_String", "");
                                intent.putExtra("Content_String", AnalyzeJson.this.context.getString(R.string.duty_content));
                                intent.putExtra("Url_String", "");
                                AnalyzeJson.this.context.startActivity(intent);
                            }
                        }, null, null, ju.getString(root, "message"));
            } else {
                // Every remaining code, including -1 from any other url, goes to the generic error
                // path and ends in false.
                this.showError(ju.getString(root, "result"), ju.getString(root, "message"));
            }
        } catch (JSONException e) {
            // Invalid JSON ends here and returns false without any dialog.
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Takes the result code but maps no code to a message. Its empty result makes showError fall
     * back to the server's message.
     */
    private String getDefaultMessage(String result)
    {
        String message = "";
        return message;
    }
}

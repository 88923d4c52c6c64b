/*
 * Sets up in-app billing as a chain: the constructor requests the product list from the server, a
 * non-empty list starts IabHelper setup, and a successful setup sets billingReady. queryInventory
 * needs both the fetched products and billingReady, and submitPurchase needs a matching product,
 * so calling either before the asynchronous chain completes returns without doing anything.
 * submitPurchase sends a checksummed, encrypted receipt; the default purchaseListener then stores
 * member status "1" and restarts the task at the home page, or shows the server message and
 * restarts at the main activity. release disposes the helper only after a successful setup.
 */
package com.talrevex.chipquarterback.object;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.activity.ActivityHomePage;
import com.talrevex.chipquarterback.activity.ActivityMain;
import com.talrevex.chipquarterback.domain.ItemInAppBilling;
import com.talrevex.chipquarterback.domain.ItemProduct;
import com.talrevex.chipquarterback.domain.result.ItemResultBase;
import com.talrevex.chipquarterback.domain.result.ItemResultMember;
import com.talrevex.chipquarterback.domain.result.ItemResultProgram;
import com.talrevex.chipquarterback.utils.googleBilling.IabHelper;
import com.talrevex.chipquarterback.utils.googleBilling.IabResult;
import com.talrevex.chipquarterback.utils.http.AnalyzeJson;
import com.talrevex.chipquarterback.utils.http.ApiHttpClient;
import com.talrevex.chipquarterback.utils.http.HttpApiUtil;
import com.talrevex.chipquarterback.utils.kf.AppUtil;
import com.talrevex.chipquarterback.utils.kf.SecurityUtil;
import com.project.util.AlertDialog;
import com.project.util.Utils;
import com.project.util.http.RequestParams;
import com.project.util.resolution.SetResolution;

import java.util.ArrayList;
import java.util.List;

public class InAppBillingUnit {

    /**
     * Prefix for debug log tags; the setup callback appends its name directly, with no separator.
     */
    private String                                    logTag                    = "KF_IAB";
    private Context                                   context = null;

    /**
     * Written only by the setup callback: false until setup reports success, and false again after
     * a failed setup; release does not reset it.
     */
    private boolean                                   billingReady              = false;
    private IabHelper                                 billingHelper;
    /**
     * Starts empty and is replaced by whatever parseProducts returns, which can be null or empty;
     * queryInventory guards against both.
     */
    private List<ItemProduct>                         products = new ArrayList<>();

    /**
     * Preferences file named by SetResolution.preferencesName; the purchase listener writes
     * member_status here.
     */
    private SharedPreferences                         preferences;

    public InAppBillingUnit(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(SetResolution.preferencesName, Context.MODE_PRIVATE);
        this.initialize(context);
    }

    private void fetchProducts() {
        HttpApiUtil apiUtil = new HttpApiUtil(this.context);
        String apiPath = this.context.getString(R.string.api_get_iap);

        // The checksum covers device token, device UUID and the fixed "A", in that order, with the
        // API path hashed last; the JSON is encrypted using the API path, which is also sent as
        // "txid".
        SecurityUtil securityUtil = new SecurityUtil();
        ItemResultBase productsTemp = new ItemResultMember();
        productsTemp.deviceToken = securityUtil.append(AppUtil.getFcmToken());
        productsTemp.deviceUUID = securityUtil.append(Utils.getDeviceUuid(context));
        securityUtil.append("A");
        productsTemp.checksum = securityUtil.appendAndHash(apiPath);

        RequestParams params = new RequestParams();
        params.add("data", SecurityUtil.encrypt(new Gson().toJson(productsTemp), apiPath));
        params.add("txid", apiPath);

        apiUtil.setFinishListener(this.productListListener);
        apiUtil.sendRequest(this.context.getString(R.string.server_domain), params, true, false);
    }

    private HttpApiUtil.OnHttpApiFinishListener productListListener = new HttpApiUtil.OnHttpApiFinishListener() {

        @Override
        public void onResponse(String response, ApiHttpClient httpClient) {
            AnalyzeJson analyzeJson = new AnalyzeJson(InAppBillingUnit.this.context, httpClient);

            InAppBillingUnit.this.products = analyzeJson.parseProducts(response, InAppBillingUnit.this.context.getString(R.string.api_get_iap));

            // A missing or empty list stops the chain here and shows the server's "message", so
            // the helper is never created and billingReady stays false.
            if ((InAppBillingUnit.this.products == null) || (InAppBillingUnit.this.products.size() <= 0)) {
                new AlertDialog().showErrorAlertWithIcon(context, context.getString(R.string.alert_button_ok), null, null, null, analyzeJson.getResponseValue("message"));
                return;
            }

            InAppBillingUnit.this.setupBillingHelper();
        }
    };

    /**
     * Setup is asynchronous; billingReady changes only when the callback below runs.
     */
    private void setupBillingHelper() {
        String base64EncodedPublicKey = this.context.getString(R.string.google_base64EncodedPublicKey);
        this.billingHelper = new IabHelper(this.context, base64EncodedPublicKey);
        this.billingHelper.enableDebugLogging(false);
        this.billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

            @Override
            public void onIabSetupFinished(IabResult iabResult) {
                // release may have nulled the helper before setup finished; the result is then
                // ignored.
                if ((InAppBillingUnit.this.billingHelper == null) || (iabResult == null)) {
                    return;
                }

                Log.d(InAppBillingUnit.this.logTag + "onIabSetupFinished", "finished." + iabResult.toString());
                if (!iabResult.isSuccess()) {
                    InAppBillingUnit.this.billingReady = false;
                } else {
                    InAppBillingUnit.this.billingReady = true;
                }
            }
        });
    }

    public Boolean isBillingReady() {
        return this.billingReady;
    }

    /**
     * dispose runs only after a successful setup, but the reference is cleared in every case, so
     * getBillingHelper then returns null and a pending setup callback is ignored.
     */
    public void release() {
        if ((this.billingHelper != null) && this.isBillingReady()) {
            this.billingHelper.dispose();
        }
        this.billingHelper = null;
    }

    public IabHelper getBillingHelper() {
        return this.billingHelper;
    }

    private void initialize(Context context) {
        this.fetchProducts();
    }

    public void submitPurchase(String memberToken, String productId, String data, ItemInAppBilling item, HttpApiUtil.OnHttpApiFinishListener finishListener) {
        // Returns silently, with no listener called, when productId matches none of the server's
        // android_product_id values, which is also the case while the list is still empty.
        Boolean isProductIdMatch = false;
        for (ItemProduct product : this.products) {
            if (productId.equals(product.android_product_id)) {
                isProductIdMatch = true;
            }
        }
        if (!isProductIdMatch) {
            return;
        }

        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        HttpApiUtil apiUtil = new HttpApiUtil(this.context);
        String apiPath = this.context.getString(R.string.api_update_product_pay);
        SecurityUtil securityUtil = new SecurityUtil();
        ItemResultProgram resultProgram = new ItemResultProgram();
        // Checksum order: member token, product id, receipt JSON, transaction id (the data
        // argument), device token, device UUID, "A", then the hashed API path; changing fields or
        // order changes the checksum.
        resultProgram.memberToken = securityUtil.append(memberToken);
        resultProgram.productId = securityUtil.append(productId);
        resultProgram.receiptData = securityUtil.append(gson.toJson(item));
        resultProgram.transactionId = securityUtil.append(data);
        resultProgram.deviceToken = securityUtil.append(AppUtil.getFcmToken());
        resultProgram.deviceUUID = securityUtil.append(Utils.getDeviceUuid(context));
        securityUtil.append("A");
        resultProgram.checksum = securityUtil.appendAndHash(apiPath);

        RequestParams params = new RequestParams();
        params.add("data", SecurityUtil.encrypt(gson.toJson(resultProgram), apiPath));
        params.add("txid", apiPath);

        // A caller-supplied listener replaces the default handling entirely, so the preference
        // write and navigation happen only when finishListener is null.
        if (finishListener == null) {
            apiUtil.setFinishListener(this.purchaseListener);
        } else {
            apiUtil.setFinishListener(finishListener);
        }
        apiUtil.sendRequest(this.context.getString(R.string.server_domain), params, true, false);
    }

    private HttpApiUtil.OnHttpApiFinishListener purchaseListener = new HttpApiUtil.OnHttpApiFinishListener() {

        @Override
        public void onResponse(String response, ApiHttpClient httpClient) {
            AnalyzeJson analyzeJson = new AnalyzeJson(InAppBillingUnit.this.context, httpClient);
            if (analyzeJson.parseCheckMember(response, context.getString(R.string.api_update_product_pay))) {
                // commit writes synchronously before the new activity starts, and the flags clear
                // the existing task so the home page becomes its root.
                InAppBillingUnit.this.preferences.edit().putString("member_status", "1").commit();

                Intent intent = new Intent(InAppBillingUnit.this.context, ActivityHomePage.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                InAppBillingUnit.this.context.startActivity(intent);
            } else {
                // On failure, navigation to ActivityMain happens only when the dialog's button
                // callback runs.
                new AlertDialog().showErrorAlertWithIcon(InAppBillingUnit.this.context, InAppBillingUnit.this.context.getString(R.string.alert_button_ok),
                                                         dialog -> {
                                                             Intent intent = new Intent(InAppBillingUnit.this.context, ActivityMain.class);
                                                             intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                             InAppBillingUnit.this.context.startActivity(intent);
                                                         },
                                                         null, null, analyzeJson.getResponseValue("message"));
            }
        }
    };

    public void queryInventory(IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener) {
        // Returns silently unless setup succeeded and products is non-empty; otherwise every
        // server-provided product id is queried, with true passed as the first argument.
        if (!this.billingReady) {
            return;
        }
        if ((this.products == null) || (this.products.size() == 0)) {
            return;
        }

        List<String> additionalSkuList = new ArrayList<>();
        for (ItemProduct product : this.products) {
            additionalSkuList.add(product.android_product_id);
        }
        try {
            this.billingHelper.queryInventoryAsync(true, additionalSkuList, queryInventoryFinishedListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
            new AlertDialog().showErrorAlertWithIcon(this.context, this.context.getString(R.string.alert_button_ok), null, null, null, e.getMessage());
        }
    }
}

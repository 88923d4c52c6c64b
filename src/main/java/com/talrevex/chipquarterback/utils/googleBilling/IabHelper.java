/*
 * Talks to the Play billing service through its bound interface. startSetup binds and checks
 * support, and the purchase, inventory and consume calls only run after it has succeeded; each
 * first checks setupDone. asyncInProgress, set by flagStartAsync and cleared by flagEndAsync,
 * allows one such operation at a time. A purchase flow holds that flag from launch until
 * handleActivityResult receives the matching request code. Inventory and consume run on their own
 * threads and post their results through mainHandler, and dispose unbinds and drops the service
 * and any pending purchase listener.
 */
package com.talrevex.chipquarterback.utils.googleBilling;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's link to Google Play's in-app billing service (version 3): binds to the service,
 * lists products and owned purchases, starts purchase flows and consumes items. Listeners are
 * called on the main thread; one asynchronous operation runs at a time.
 */
public class IabHelper {
    /**
     * Response codes as the billing service returns them; getResponseDesc names 0 to 8.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    /**
     * The helper's own codes, all -1001 or lower, so they cannot collide with the service's;
     * getResponseDesc finds them by their distance from -1000.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;

    /**
     * Passed as the item type to the service calls; consumeAsync accepts only inapp.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    /**
     * Every service call asks for billing API version 3.
     */
    private static final int API_VERSION = 3;
    private static final String TAG = "IabHelper";

    private final Context context;
    /**
     * Carries inventory and consume results from their worker threads to the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean debugLog;
    private boolean setupDone;
    private boolean subscriptionsSupported;
    /**
     * Changed only inside the synchronized flagStartAsync and flagEndAsync.
     */
    private boolean asyncInProgress;
    private String asyncOperation = "";
    private IInAppBillingService service;
    private ServiceConnection serviceConnection;

    /**
     * State of the purchase flow in progress; stored only once a buy intent is obtained, and read
     * by handleActivityResult.
     */
    private int requestCode;
    private String purchasingItemType;
    private OnIabPurchaseFinishedListener purchaseListener;

    /** The store's public key is not used here: the server checks each purchase's signature. */
    public IabHelper(Context context, String base64PublicKey) {
        // Only the application context is stored, so bindService and unbindService use the same
        // context and no Activity is held.
        this.context = context.getApplicationContext();
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** Thrown when an asynchronous operation is asked for while another one runs. */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    /**
     * Binds to the billing service and checks that in-app billing (and subscriptions) work for
     * this app; the listener gets the outcome.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Calling setup again on a helper that is already set up throws.
        if (setupDone) throw new IllegalStateException("IAB helper is already set up.");
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                String packageName = context.getPackageName();
                // In-app support is required: any other answer goes to the listener and leaves
                // setupDone false, so later calls throw from checkSetupDone.
                int response = service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    if (listener != null) listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
                    return;
                }
                // Subscription support is only recorded; setup still succeeds without it, and
                // subscription flows and inventory queries consult this flag.
                subscriptionsSupported = service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
                setupDone = true;
                logDebug("Setup successful.");
                if (listener != null) listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package makes the bind intent explicit, which bindService requires from
        // Android 5.0 on.
        intent.setPackage("com.android.vending");
        boolean bound = false;
        try {
            // A false return and a caught SecurityException both end as BILLING_UNAVAILABLE; on
            // success the listener is called later, from onServiceConnected.
            bound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            Log.w(TAG, e);
        }
        if (!bound && listener != null)
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
    }

    /** Unbinds from the service; the helper can't be used afterwards. */
    public void dispose() {
        setupDone = false;
        if (serviceConnection != null) {
            try {
                // Unbind errors, such as a connection that never bound, are ignored so that
                // dispose always finishes.
                context.unbindService(serviceConnection);
            } catch (Exception ignored) {
            }
        }
        serviceConnection = null;
        service = null;
        // With the listener dropped, a purchase result that arrives after dispose reaches no one.
        purchaseListener = null;
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        launchPurchaseFlow(activity, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        launchPurchaseFlow(activity, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
    }

    private void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        // A helper that is not set up throws IllegalStateException here, before the async flag is
        // set, so no flag is left behind.
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        if (itemType.equals(ITEM_TYPE_SUBS) && !subscriptionsSupported) {
            // Every failure path clears the async flag before it calls the listener, so the
            // listener may start another operation at once.
            flagEndAsync();
            if (listener != null) listener.onIabPurchaseFinished(new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available."), null);
            return;
        }
        try {
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, itemType, extraData);
            int response = getResponseCodeFromBundle(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                flagEndAsync();
                if (listener != null) listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Stored before the store screen starts so that handleActivityResult can match the
            // request code; the async flag stays set until that happens.
            this.requestCode = requestCode;
            this.purchaseListener = listener;
            this.purchasingItemType = itemType;
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            // Any exception here, a missing BUY_INTENT included, ends as SEND_INTENT_FAILED with
            // the flag cleared.
            flagEndAsync();
            if (listener != null) listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        }
    }

    /**
     * Hands the store's answer to a purchase flow to its listener. False when the result is not
     * the flow's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A foreign request code returns false and changes nothing, so the caller can route the
        // result elsewhere.
        if (requestCode != this.requestCode) return false;
        checkSetupDone("handleActivityResult");
        flagEndAsync();
        // The listener is taken and cleared before any call, so each flow's result is delivered
        // only once.
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        if (data == null) {
            if (listener != null) listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // Missing extras or a missing RESPONSE_CODE read as OK; a RESULT_OK reply without extras
        // then fails the null check below as UNKNOWN_PURCHASE_RESPONSE.
        int responseCode = getResponseCodeFromIntent(data);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        // RESULT_OK with code 0 builds the purchase; RESULT_OK with any other code passes that
        // code on; RESULT_CANCELED gives USER_CANCELLED (-1005); any other result code gives
        // UNKNOWN_PURCHASE_RESPONSE (-1006).
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            if (purchaseData == null || dataSignature == null) {
                if (listener != null) listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "IAB returned null purchaseData or dataSignature"), null);
                return true;
            }
            try {
                Purchase purchase = new Purchase(purchasingItemType, purchaseData, dataSignature);
                if (listener != null) listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
            } catch (Exception e) {
                // Any exception from the Purchase constructor ends as BAD_RESPONSE with no
                // purchase.
                if (listener != null) listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            if (listener != null) listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchashing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            if (listener != null) listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            if (listener != null) listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        }
        return true;
    }

    /**
     * Lists the owned purchases (both types) and, when asked, the details of the given SKUs.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        // The service calls run on a worker thread named iab-inventory.
        new Thread(() -> {
            IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
            Inventory inventory = new Inventory();
            try {
                // The steps run in order: in-app purchases, in-app details, subscription
                // purchases, subscription details. Each runs only if the one before returned OK,
                // so the first failure's code becomes the result, and subscriptions are skipped
                // when unsupported.
                int response = queryPurchases(inventory, ITEM_TYPE_INAPP);
                if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails)
                    response = querySkuDetails(ITEM_TYPE_INAPP, inventory, moreSkus);
                if (response == BILLING_RESPONSE_RESULT_OK && subscriptionsSupported) {
                    response = queryPurchases(inventory, ITEM_TYPE_SUBS);
                    if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails)
                        response = querySkuDetails(ITEM_TYPE_SUBS, inventory, moreSkus);
                }
                if (response != BILLING_RESPONSE_RESULT_OK)
                    result = new IabResult(response, "Error refreshing inventory (querying owned items).");
            } catch (Exception e) {
                result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
            }
            // The flag is cleared before the post so the listener can start the next operation;
            // the inventory passed may be partly filled when a later step failed.
            flagEndAsync();
            final IabResult finalResult = result;
            if (listener != null) mainHandler.post(() -> listener.onQueryInventoryFinished(finalResult, inventory));
        }, "iab-inventory").start();
    }

    /** Uses up an owned item, so that it can be bought again. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        checkSetupDone("consume");
        flagStartAsync("consume");
        new Thread(() -> {
            IabResult result;
            // Subscriptions are refused without a service call, and a null or empty token ends as
            // MISSING_TOKEN (-1007); otherwise the service's own code becomes the result.
            if (!ITEM_TYPE_INAPP.equals(purchase.getItemType())) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Items of type '" + purchase.getItemType() + "' can't be consumed.");
            } else if (purchase.getToken() == null || purchase.getToken().isEmpty()) {
                result = new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
            } else {
                int response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
                result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                        ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
            }
            flagEndAsync();
            final IabResult finalResult = result;
            if (listener != null) mainHandler.post(() -> listener.onConsumeFinished(purchase, finalResult));
        }, "iab-consume").start();
    }

    public static String getResponseDesc(int code) {
        String[] iabMsgs = ("0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/"
                + "5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");
        String[] helperMsgs = ("0:OK/-1001:Remote exception during initialization/-1002:Bad response received/"
                + "-1003:Purchase signature verification failed/-1004:Send intent failed/-1005:User cancelled/"
                + "-1006:Unknown purchase response/-1007:Missing token/-1008:Unknown error/"
                + "-1009:Subscriptions not available/-1010:Invalid consumption attempt").split("/");
        // Helper codes are looked up at index -1000 - code: -1002 gives index 2, "-1002:Bad
        // response received", while -1011 falls past the eleven entries and gives "-1011:Unknown
        // IAB Helper Error".
        if (code <= -1000) {
            int index = -1000 - code;
            if (index >= 0 && index < helperMsgs.length) return helperMsgs[index];
            return code + ":Unknown IAB Helper Error";
        }
        // Codes -999 to -1, and codes of 9 or more, come back as the code plus ":Unknown"; codes 0
        // to 8 index iabMsgs, so 7 gives "7:Item Already Owned".
        if (code < 0 || code >= iabMsgs.length) return code + ":Unknown";
        return iabMsgs[code];
    }

    private int queryPurchases(Inventory inventory, String itemType) throws Exception {
        String continueToken = null;
        // Owned items arrive in pages; each reply's INAPP_CONTINUATION_TOKEN is sent back until it
        // is missing or empty.
        do {
            Bundle ownedItems = service.getPurchases(API_VERSION, context.getPackageName(), itemType, continueToken);
            int response = getResponseCodeFromBundle(ownedItems);
            if (response != BILLING_RESPONSE_RESULT_OK) return response;
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // A reply with either list absent stops the query as BAD_RESPONSE, and purchases
            // already added from earlier pages stay in the inventory.
            if (purchaseDataList == null || signatureList == null) return IABHELPER_BAD_RESPONSE;
            // The data list and the signature list are paired by index; a signature list shorter
            // than the data list throws, and the inventory thread reports that as
            // REMOTE_EXCEPTION.
            for (int i = 0; i < purchaseDataList.size(); ++i)
                inventory.addPurchase(new Purchase(itemType, purchaseDataList.get(i), signatureList.get(i)));
            continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
        } while (continueToken != null && !continueToken.isEmpty());
        return BILLING_RESPONSE_RESULT_OK;
    }

    private int querySkuDetails(String itemType, Inventory inventory, List<String> moreSkus) throws Exception {
        // Asks about the owned SKUs of this type plus moreSkus, without duplicates: owned [a] with
        // moreSkus [a, b] gives [a, b].
        ArrayList<String> skuList = new ArrayList<>(inventory.getSkusByItemType(itemType));
        if (moreSkus != null)
            for (String sku : moreSkus)
                if (!skuList.contains(sku)) skuList.add(sku);
        // With nothing to ask about, the query counts as a success and no service call is made.
        if (skuList.isEmpty()) return BILLING_RESPONSE_RESULT_OK;
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        Bundle skuDetails = service.getSkuDetails(API_VERSION, context.getPackageName(), itemType, querySkus);
        int response = getResponseCodeFromBundle(skuDetails);
        if (response != BILLING_RESPONSE_RESULT_OK) return response;
        ArrayList<String> details = skuDetails.getStringArrayList("DETAILS_LIST");
        if (details == null) return IABHELPER_BAD_RESPONSE;
        for (String json : details) inventory.addSkuDetails(new SkuDetails(itemType, json));
        return BILLING_RESPONSE_RESULT_OK;
    }

    private static int getResponseCodeFromBundle(Bundle bundle) {
        Object o = bundle.get("RESPONSE_CODE");
        // A bundle without RESPONSE_CODE is read as OK.
        if (o == null) return BILLING_RESPONSE_RESULT_OK;
        if (o instanceof Integer) return (Integer) o;
        // A Long code is narrowed to int; any other type gives BAD_RESPONSE.
        if (o instanceof Long) return (int) ((Long) o).longValue();
        return IABHELPER_BAD_RESPONSE;
    }

    private static int getResponseCodeFromIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        return extras == null ? BILLING_RESPONSE_RESULT_OK : getResponseCodeFromBundle(extras);
    }

    private void checkSetupDone(String operation) {
        if (!setupDone) throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
    }

    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        // The check and the set happen in one synchronized call, so two threads cannot both start
        // an operation.
        if (asyncInProgress)
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        asyncOperation = operation;
        asyncInProgress = true;
    }

    private synchronized void flagEndAsync() {
        asyncOperation = "";
        asyncInProgress = false;
    }

    private void logDebug(String msg) {
        // Logs only after enableDebugLogging(true); the setup success message is the only one sent
        // through here.
        if (debugLog) Log.d(TAG, msg);
    }
}

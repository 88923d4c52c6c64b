// Stand-in for Google Play's in-app billing service; it answers unpaid, which can't be had here (details in the class comment).
package com.android.vending.billing;

import android.app.PendingIntent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Google Play's in-app billing service (version 3), which can't be had here. It
 * answers as the store would for a user who has paid nothing: billing is supported, the products
 * are those of the developer's catalogue (the product lines of the stand-in backend's data file,
 * standin/server/market.tsv), nothing is owned, and no purchase can be completed (the buy request
 * answers BILLING_UNAVAILABLE). Only a test's own call to {@link Stub#ownPurchase} gives the user
 * a purchase.
 */
public interface IInAppBillingService {

    int isBillingSupported(int apiVersion, String packageName, String type);

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle);

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload);

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken);

    int consumePurchase(int apiVersion, String packageName, String purchaseToken);

    abstract class Stub implements IInAppBillingService {
        private static final int RESULT_OK = 0;
        private static final int RESULT_BILLING_UNAVAILABLE = 3;
        private static final int RESULT_ITEM_NOT_OWNED = 8;

        /** purchase token -> {type, purchase data JSON, signature} */
        private static final Map<String, String[]> owned = new LinkedHashMap<>();

        private static final IInAppBillingService SERVICE = new Stub() {
        };

        /** The catalogue: product id -> type ("inapp" or "subs"). */
        private static Map<String, String> catalogue;

        private static synchronized Map<String, String> catalogue() {
            if (catalogue != null) return catalogue;
            catalogue = new HashMap<>();
            try (InputStream in = Stub.class.getClassLoader().getResourceAsStream("standin/server/market.tsv")) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                for (String line; (line = reader.readLine()) != null; ) {
                    String[] f = line.split("\t");
                    if (f.length > 6 && "product".equals(f[0])) catalogue.put(f[1], f[6]);
                }
            } catch (Exception e) {
                // no catalogue: no products
            }
            return catalogue;
        }

        /** The service a binding to the store hands back; here always the stand-in. */
        public static IInAppBillingService asInterface(IBinder binder) {
            return SERVICE;
        }

        /** For tests only: the user owns this purchase (its JSON carries productId and purchaseToken). */
        public static synchronized void ownPurchase(String type, String purchaseData, String signature) throws Exception {
            owned.put(new JSONObject(purchaseData).getString("purchaseToken"), new String[]{type, purchaseData, signature});
        }

        /** For tests only: the user owns nothing again. */
        public static synchronized void clearPurchases() {
            owned.clear();
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return RESULT_OK;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle reply = new Bundle();
            ArrayList<String> details = new ArrayList<>();
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                if (!type.equals(catalogue().get(sku))) continue;
                try {
                    details.add(new JSONObject().put("productId", sku).put("type", type).toString());
                } catch (Exception ignored) {
                }
            }
            reply.putInt("RESPONSE_CODE", RESULT_OK);
            reply.putStringArrayList("DETAILS_LIST", details);
            return reply;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle reply = new Bundle();
            reply.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
            reply.putParcelable("BUY_INTENT", (PendingIntent) null);
            return reply;
        }

        @Override
        public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
            for (String[] purchase : owned.values()) {
                if (!purchase[0].equals(type)) continue;
                try {
                    skus.add(new JSONObject(purchase[1]).getString("productId"));
                } catch (Exception e) {
                    continue;
                }
                data.add(purchase[1]);
                signatures.add(purchase[2]);
            }
            Bundle reply = new Bundle();
            reply.putInt("RESPONSE_CODE", RESULT_OK);
            reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return reply;
        }

        @Override
        public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
        }
    }
}

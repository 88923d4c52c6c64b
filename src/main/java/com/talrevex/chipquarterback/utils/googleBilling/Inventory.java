/*
 * Collects the SKU details and purchases from one billing query in two maps keyed by SKU. Code in
 * the same package fills the maps through the add methods, and callers read new lists through the
 * getters.
 */
package com.talrevex.chipquarterback.utils.googleBilling;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Inventory {
    Map<String, SkuDetails> skuDetailsMap = new HashMap();
    Map<String, Purchase> purchaseMap = new HashMap();

    Inventory() {
    }

    /**
     * Scans purchases only, not SKU details, so a type that has details but no purchase yields an
     * empty list.
     */
    public List<String> getSkusByItemType(String itemType) {
        List<String> skuList = new ArrayList();
        Iterator it = this.purchaseMap.values().iterator();

        while(it.hasNext()) {
            Purchase p = (Purchase)it.next();
            if(p.getItemType().equals(itemType)) {
                skuList.add(p.getSku());
            }
        }

        return skuList;
    }

    public Purchase getPurchase(String sku) {
        return (Purchase)this.purchaseMap.get(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return (SkuDetails)this.skuDetailsMap.get(sku);
    }

    /**
     * Returns a new list, so changing it leaves the map untouched.
     */
    public List<String> getAllSkus() {
        return new ArrayList(this.skuDetailsMap.keySet());
    }

    public List<String> getPurchasedSkus() {
        return new ArrayList(this.purchaseMap.keySet());
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList(this.purchaseMap.values());
    }

    public List<SkuDetails> getAllSkuDetails(){
        return new ArrayList(this.skuDetailsMap.values());
    }

    void addSkuDetails(SkuDetails d) {
        this.skuDetailsMap.put(d.getSku(), d);
    }

    /**
     * A second purchase with the same SKU replaces the first.
     */
    void addPurchase(Purchase p) {
        this.purchaseMap.put(p.getSku(), p);
    }
}

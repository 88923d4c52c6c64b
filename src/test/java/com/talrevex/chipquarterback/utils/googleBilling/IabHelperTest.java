/*
 * Drives IabHelper against the billing service Stub, which here answers for a user who has paid
 * nothing. The test gives the user one purchase with Stub.ownPurchase, runs startSetup, queries
 * the inventory, then consumes the owned item and queries again. Each asynchronous step reports
 * through a listener into an AtomicReference, and the test hands that reference's getter to
 * waitFor before it moves on. The Stub keeps owned purchases in a static map, so ownNothing
 * empties it after every test; otherwise a purchase left by one test would still be listed in the
 * next.
 */
package com.talrevex.chipquarterback.utils.googleBilling;

import static com.talrevex.chipquarterback.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.android.vending.billing.IInAppBillingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

/** The app's billing helper against the store, which answers for a user who has paid nothing. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IabHelperTest {
    private static final String GEM = "com.chipquarterback.gem_60";

    @After
    public void ownNothing() {
        IInAppBillingService.Stub.clearPurchases();
    }

    private static Inventory query(IabHelper helper) throws Exception {
        AtomicReference<Inventory> inventory = new AtomicReference<>();
        // A failed result stores null, the same value the reference holds before any answer, so
        // only a successful query gives waitFor an Inventory.
        helper.queryInventoryAsync(true, Collections.singletonList(GEM), (result, inv) -> inventory.set(result.isSuccess() ? inv : null));
        return waitFor(inventory::get);
    }

    @Test
    public void ownedItemIsListedUntilConsumed() throws Exception {
        // The Stub keys this purchase by its purchaseToken t1 and lists it only for the type
        // inapp.
        IInAppBillingService.Stub.ownPurchase("inapp",
                "{\"orderId\":\"GPA.1\",\"productId\":\"" + GEM + "\",\"purchaseState\":0,\"purchaseToken\":\"t1\"}", "sig");
        IabHelper helper = new IabHelper(RuntimeEnvironment.getApplication(), "key");
        AtomicReference<IabResult> setup = new AtomicReference<>();
        helper.startSetup(setup::set);
        waitFor(setup::get);

        Purchase owned = query(helper).getPurchase(GEM);
        assertNotNull(owned);
        assertTrue(owned.isPurchased());
        assertEquals("GPA.1", owned.getOrderId());

        AtomicReference<IabResult> consumed = new AtomicReference<>();
        helper.consumeAsync(owned, (p, result) -> consumed.set(result));
        assertTrue(waitFor(consumed::get).isSuccess());
        // The consume call removed token t1 from the Stub, so the second query is expected to list
        // no purchases at all.
        assertTrue(query(helper).getAllPurchases().isEmpty());
    }
}

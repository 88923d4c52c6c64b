/*
 * Robolectric tests of buying: an unpaid member is sent to ActivityPurchasing, where every plan
 * must scroll fully into view, and a subscription the store stub still holds as pending is handed
 * in when the member logs in, opening ActivityHomePage with that login's session saved. The store
 * stub's owned purchases are shared static state, emptied after each test. payAtLogin runs the
 * full sequence of registration, phone verification, an unpaid login, the plan list and the paid
 * login, and both tests build on it.
 */
package com.talrevex.chipquarterback.object.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.vending.billing.IInAppBillingService;
import com.project.util.resolution.SetResolution;
import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.Screens;
import com.talrevex.chipquarterback.activity.ActivityHomePage;
import com.talrevex.chipquarterback.activity.ActivityMain;
import com.talrevex.chipquarterback.activity.ActivityPhoneCert;
import com.talrevex.chipquarterback.activity.ActivityPurchasing;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** An unpaid member is sent to buy and sees every plan; a pending store purchase is handed in at login; buying coins. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.talrevex.chipquarterback.AppApplication")
@GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as the host draws it
public class PurchaseRestoreTest extends Screens {
    /**
     * Empties the stub's owned purchases so none carry into the next test.
     */
    @After
    public void ownNothing() {
        IInAppBillingService.Stub.clearPurchases();
    }

    /**
     * Types the account and the fixed password "abcd1234" and taps login, returning the view
     * without waiting for the answer.
     */
    private static LoginView login(ActivityMain main, String account) throws InterruptedException {
        LoginView login = main.findViewById(R.id.login_view);
        type(login.accountEdit, account);
        type(login.passwordEdit, "abcd1234");
        tap(login.loginText);
        return login;
    }

    /** A verified member whose store subscription, still pending, is handed in at a login that remembers the account. */
    private static ActivityMain payAtLogin(String account) throws Exception {
        // The first login of a new account asks for phone verification, completed here through the
        // SMS code.
        register(account);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        login(main, account);
        waitFor(() -> dialogText("請完成手機驗證 !"));
        confirm();
        ActivityPhoneCert cert = Robolectric.buildActivity(ActivityPhoneCert.class, shadowOf(main).getNextStartedActivity()).setup().get();
        enterSmsCode(cert.getWindow().getDecorView(), account);

        // Verified but unpaid, the next login reports no subscription.
        ActivityMain unpaid = Robolectric.buildActivity(ActivityMain.class).setup().get();
        login(unpaid, account);
        waitFor(() -> dialogText("您尚未訂閱方案"));
        confirm(); // sent to buy: each plan the stand-in lists shows whole once scrolled to
        View plans = Robolectric.buildActivity(ActivityPurchasing.class, shadowOf(unpaid).getNextStartedActivity()).setup().get().getWindow().getDecorView();
        // Waits for the plan list to load, then lets it lay out.
        loadedList(plans);
        ShadowLooper.idleMainLooper(); // the list laid out
        // Each price is asked to scroll fully on screen; its visible rectangle must then be as
        // tall as the view itself, so a clipped plan fails.
        for (String plan : new String[]{"$990 /", "$9900 /"}) {
            TextView price = findText(plans, plan);
            assertNotNull(plan, price);
            price.requestRectangleOnScreen(new Rect(0, 0, price.getWidth(), price.getHeight()), true);
            ShadowLooper.idleMainLooper();
            Rect seen = new Rect();
            assertTrue(plan, price.getGlobalVisibleRect(seen) && seen.height() == price.getHeight());
        }

        // One order id per account, used as both orderId and purchaseToken; purchaseState 0 with
        // the monthly product id makes it an owned subscription.
        String order = "GPA." + account;
        IInAppBillingService.Stub.ownPurchase("subs",
                "{\"orderId\":\"" + order + "\",\"productId\":\"standin.ticket.monthly\",\"purchaseState\":0,\"purchaseToken\":\"" + order + "\"}", "sig");
        // The test server is told of this order so that it accepts it when handed in.
        server.verifyOrder(order);
        ActivityMain paid = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // Remembering the account is what later stores it as "member_switch_1".
        tap(((LoginView) paid.findViewById(R.id.login_view)).rememberAccountToggle);
        login(paid, account);
        // Skips any started intent that does not target ActivityHomePage, including one without a
        // component.
        waitFor(() -> {
            Intent next = shadowOf(paid).getNextStartedActivity();
            return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(ActivityHomePage.class.getName()) ? next : null;
        });
        return paid;
    }

    @Test
    public void pendingSubscriptionIsHandedInAtLoginAndOpensTheHomePageWithTheLoginsSession() throws Exception {
        ActivityMain paid = payAtLogin("restore@mail.example");
        SharedPreferences session = paid.getSharedPreferences(SetResolution.PREFS_NAME, Context.MODE_PRIVATE);
        // The session left by the paid login: status "1", logged-in flag, account and remembered
        // account.
        assertEquals("1", session.getString("member_status", ""));
        assertTrue(session.getBoolean("is_member_login", false));
        assertEquals("restore@mail.example", session.getString("member_account", ""));
        assertEquals("restore@mail.example", session.getString("member_switch_1", ""));
    }

    @Test
    public void memberSeesTheCoinPacksAndTheStoreChargesNothingUnpaid() throws Exception {
        payAtLogin("buyer@mail.example");
        // With the store owning nothing, a tap on a pack cannot complete a purchase.
        IInAppBillingService.Stub.clearPurchases();
        ActivityPurchasing purchasing = Robolectric.buildActivity(ActivityPurchasing.class).setup().get();
        RecyclerView products = purchasing.findViewById(R.id.program_recycler_view);
        // The first product row's button carries the coin pack's product id as its tag.
        View coins = waitFor(() -> products.findViewHolderForAdapterPosition(0)).itemView.findViewById(R.id.view_product_btn);
        assertEquals("com.chipquarterback.gem_60", coins.getTag());
        assertEquals("60枚", ((TextView) coins.findViewById(R.id.view_product_icon_text)).getText().toString()); // a coin pack, not a ticket
        // The first two rows' counts must each lay out on a single line.
        for (int i = 0; i < 2; i++) { // each pack's count reads on one line
            TextView count = products.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.view_product_icon_text);
            assertEquals(count.getText().toString(), 1, count.getLineCount());
        }
        tap(coins);
        // The store's failure message shows and the completion message does not.
        assertNotNull(waitFor(() -> dialogText("Unable to buy item")));
        assertNull(dialogText("購買完成！"));
    }
}

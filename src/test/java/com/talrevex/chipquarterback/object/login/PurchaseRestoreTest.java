package com.talrevex.chipquarterback.object.login;

import static com.talrevex.chipquarterback.Screens.confirm;
import static com.talrevex.chipquarterback.Screens.dialogText;
import static com.talrevex.chipquarterback.Screens.find;
import static com.talrevex.chipquarterback.Screens.findText;
import static com.talrevex.chipquarterback.Screens.layout;
import static com.talrevex.chipquarterback.Screens.register;
import static com.talrevex.chipquarterback.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.android.vending.billing.IInAppBillingService;
import com.project.util.resolution.SetResolution;
import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.activity.ActivityHomePage;
import com.talrevex.chipquarterback.activity.ActivityMain;
import com.talrevex.chipquarterback.activity.ActivityPhoneCert;
import com.talrevex.chipquarterback.activity.ActivityPurchasing;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.server.StandInServer;

/** J10, J11: an unpaid member is sent to buy; a pending store purchase is handed in at login; buying coins. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.talrevex.chipquarterback.AppApplication")
public class PurchaseRestoreTest {
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer(18080).start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void ownNothing() {
        IInAppBillingService.Stub.clearPurchases();
    }

    private static LoginView login(ActivityMain main, String account) {
        LoginView login = main.findViewById(R.id.login_view);
        login.accountEdit.setText(account);
        login.passwordEdit.setText("abcd1234");
        login.loginText.performClick();
        return login;
    }

    /** A verified member whose store subscription, still pending, is handed in at login. */
    private static ActivityMain payAtLogin(String account) throws Exception {
        register(account);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        login(main, account);
        waitFor(() -> dialogText("請完成手機驗證 !"));
        confirm();
        ActivityPhoneCert cert = Robolectric.buildActivity(ActivityPhoneCert.class, shadowOf(main).getNextStartedActivity()).setup().get();
        View decor = cert.getWindow().getDecorView();
        findText(decor, "發送驗證碼").performClick();
        find(decor, EditText.class, 1).setText(waitFor(() -> server.otp(account)));
        Thread.sleep(1600); // one tap per 1.5 s
        findText(decor, "提交驗證碼").performClick();
        waitFor(() -> dialogText("簡訊驗證成功！"));

        ActivityMain unpaid = Robolectric.buildActivity(ActivityMain.class).setup().get();
        login(unpaid, account);
        waitFor(() -> dialogText("您尚未訂閱方案"));
        ShadowDialog.getLatestDialog().dismiss();

        String order = "GPA." + account;
        IInAppBillingService.Stub.ownPurchase("subs",
                "{\"orderId\":\"" + order + "\",\"productId\":\"standin.ticket.monthly\",\"purchaseState\":0,\"purchaseToken\":\"" + order + "\"}", "sig");
        server.verifyOrder(order);
        ActivityMain paid = Robolectric.buildActivity(ActivityMain.class).setup().get();
        login(paid, account);
        waitFor(() -> {
            Intent next = shadowOf(paid).getNextStartedActivity();
            return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(ActivityHomePage.class.getName()) ? next : null;
        });
        return paid;
    }

    @Test
    public void pendingSubscriptionIsHandedInAtLoginAndOpensTheHomePage() throws Exception {
        ActivityMain paid = payAtLogin("restore@mail.example");
        assertEquals("1", paid.getSharedPreferences(SetResolution.PREFS_NAME, Context.MODE_PRIVATE).getString("member_status", ""));
    }

    @Test
    public void memberSeesTheCoinPacksAndTheStoreChargesNothingUnpaid() throws Exception {
        payAtLogin("buyer@mail.example");
        IInAppBillingService.Stub.clearPurchases();
        ActivityPurchasing purchasing = Robolectric.buildActivity(ActivityPurchasing.class).setup().get();
        RecyclerView products = purchasing.findViewById(R.id.program_recycler_view);
        waitFor(() -> products.getAdapter().getItemCount() > 0 ? products : null);
        layout(products);
        View coins = products.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.view_product_btn);
        assertEquals("standin.coins100", coins.getTag());
        coins.performClick();
        assertNotNull(waitFor(() -> dialogText("Unable to buy item")));
        assertNull(dialogText("購買完成！"));
    }
}

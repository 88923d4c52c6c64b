package com.talrevex.capitalorder.sample;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talrevex.capitalorder.object.order.OrderView;
import com.talrevex.capitalorder.object.order.tools.CapitalLoginDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import standin.server.StandInServer;

/** O2, O3, O14: broker login from the order screen (with the certificate activation) and choosing the account. */
public class BrokerOrderTest extends OrderScreens {

    @Test
    public void loginFillsTheAccountsAndPickingOneIsSaved() throws Exception {
        OrderView orderView = login("A123456789", "a1234567");
        assertEquals("證9A95-0123456 王大明", orderView.accountDropdown.getText().toString());
        orderView.accountDropdown.getOnItemClickListener().onItemClick(null, null, 1, 1);
        idle();
        assertEquals("0654321", orderView.plugin.getSavedAccount().acno);
    }

    /** A restarted gateway forgets the session: polling meets 908 and prompts again and again; logging in anew closes every login dialog. */
    @Test
    public void afterTheSessionIsLostTheReloginLeavesNoLoginDialogOpen() throws Exception {
        login("A123456789", "a1234567");
        server.stop();
        server = new StandInServer(18080).start();
        for (int i = 0; i < 2; i++) click(waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return dialogText("重新登入");
        }));
        signIn("A123456789", "a1234567");
        waitFor(() -> activateIfAsked() || ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof CapitalLoginDialog && d.isShowing()) ? null : "");
    }
}

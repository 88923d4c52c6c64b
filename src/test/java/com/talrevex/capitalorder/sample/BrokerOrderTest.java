package com.talrevex.capitalorder.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talrevex.capitalorder.object.order.OrderView;
import com.talrevex.capitalorder.object.order.tools.CapitalLoginDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;

import standin.broker.BrokerGateway;
import standin.server.StandInServer;

/** Broker login from the order screen (with the certificate activation) and choosing the account. */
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
        OrderView orderView = login("A123456789", "a1234567");
        waitFor(() -> findText(orderView, "2,000")); // the page has its position: no reply is under way when the gateway goes
        server.stop();
        server = new StandInServer(18080).start();
        for (int i = 0; i < 2; i++) click(waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return dialogText("重新登入");
        }));
        signIn("A123456789", "a1234567");
        waitFor(() -> activateIfAsked() || ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof CapitalLoginDialog && d.isShowing()) ? null : "");
    }

    /** The CA's first certificate has 10 days left (status 31), so CapitalCert renews it, and orders are signed with the new one. */
    @Test
    public void anExpiringCertificateIsRenewedAndOrdersAreSignedWithTheNewOne() throws Exception {
        BrokerGateway.setNextCertificateDays(10);
        OrderView orderView = login("A123456789", "a1234567");
        File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Cert/A123456789.cert");
        String[] cnAndPem = new String(Files.readAllBytes(saved.toPath())).split("\n", 2);
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cnAndPem[1].getBytes()));
        assertEquals("A123456789-01", cnAndPem[0]); // renewed under its name: applying anew would get -02
        URL nextName = new URL("http://127.0.0.1:" + server.port() + BrokerGateway.MOBILE_GATEWAY_PATH + "?Func=CN&IDNO=A123456789");
        assertEquals("66521|A123456789-03", new String(nextName.openStream().readAllBytes())); // the CA issued two
        assertTrue(cert.getNotAfter().toString(), cert.getNotAfter().getTime() > System.currentTimeMillis() + 300 * 24 * 3600 * 1000L);
        buy(orderView, "1135"); // the stand-in accepts only a signature by the activated certificate in force, not the revoked one
        click(dialogText("確定"));
        waitFor(() -> toasts().contains("委託成功 買入 台積晶圓 1000 股") ? "" : null);
    }
}

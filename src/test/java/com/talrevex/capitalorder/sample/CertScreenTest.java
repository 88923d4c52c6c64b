package com.talrevex.capitalorder.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talrevex.capitalorder.R;
import com.talrevex.chipquarterback.Screens;
import com.zcw.togglebutton.ToggleButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The demo's certificate screen, logged in as the sample's test identity Z000000000 with 記住密碼, gets and
 * shows its certificate; 申請憑證 shows the saved one again and 更新憑證 signs anew for that identity.
 */
public class CertScreenTest extends OrderScreens {

    @Test
    public void certScreenShowsTheCertificateAndItsButtonsSignForTheTestIdentity() throws Exception {
        OrderSample.initialize(RuntimeEnvironment.getApplication(), false); // as AppApplication.onCreate does
        ActivityCert screen = Robolectric.buildActivity(ActivityCert.class).setup().get();
        click(dialogText("是"));
        View login = top().getWindow().getDecorView();
        Screens.type(find(login, EditText.class, 0), "Z000000000");
        Screens.type(find(login, EditText.class, 1), "z0000000");
        tap(find(login, ToggleButton.class, 1)); // remember the password (and the id): CertModel signs in with them
        click(findText(login, "登入"));
        TextView start = screen.findViewById(R.id.cert_start), end = screen.findViewById(R.id.cert_end), sn = screen.findViewById(R.id.cert_sn);
        waitFor(() -> activateIfAsked("59", "1", "1") || sn.length() == 0 ? null : "");

        assertEquals("證9A95-0000000 測試帳號", ((TextView) screen.findViewById(R.id.account)).getText().toString());
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date now = new Date();
        assertTrue(start.getText() + " - " + end.getText(), f.parse(start.getText().toString()).before(now) && f.parse(end.getText().toString()).after(now));
        String serial = sn.getText().toString();
        assertTrue(serial, serial.matches("[0-9a-f]{40,}"));

        // 申請憑證: the saved certificate has not expired, so it is shown again; 更新憑證: signed anew, the same certificate
        for (int button : new int[]{R.id.register_cert, R.id.update_cert}) {
            start.setText("");
            sn.setText("");
            click(screen.findViewById(button));
            waitFor(() -> sn.length() == 0 ? null : "");
            assertEquals(serial, sn.getText().toString());
            assertTrue(start.length() > 0);
        }
    }
}

package com.talrevex.capitalorder.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talrevex.capitalorder.R;
import com.zcw.togglebutton.ToggleButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

/** O13: the demo's certificate screen shows the account and the certificate after the broker login. */
public class CertScreenTest extends OrderScreens {

    @Test
    public void certScreenShowsTheCertificateAfterLoginAndRegisterShowsTheSavedOne() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        OrderSample.initialize(main, false); // as the demo's first order tab does
        ActivityCert screen = Robolectric.buildActivity(ActivityCert.class).setup().get();
        click(dialogText("是"));
        View login = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        find(login, EditText.class, 0).setText("A123456789");
        find(login, EditText.class, 1).setText("a1234567");
        find(login, ToggleButton.class, 1).performClick(); // remember the password (and the id): CertModel signs in with them
        click(findText(login, "登入"));
        TextView start = screen.findViewById(R.id.cert_start), end = screen.findViewById(R.id.cert_end), sn = screen.findViewById(R.id.cert_sn);
        waitFor(() -> activateIfAsked() || sn.length() == 0 ? null : "");

        assertEquals("證9A95-0123456 王大明", ((TextView) screen.findViewById(R.id.account)).getText().toString());
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date now = new Date();
        assertTrue(start.getText() + " - " + end.getText(), f.parse(start.getText().toString()).before(now) && f.parse(end.getText().toString()).after(now));
        String serial = sn.getText().toString();
        assertTrue(serial, serial.matches("[0-9a-f]{40,}"));

        // 申請憑證: the saved certificate has not expired, so it is shown again
        start.setText("");
        sn.setText("");
        click(screen.findViewById(R.id.register_cert));
        assertEquals(serial, sn.getText().toString());
        assertTrue(start.length() > 0);
    }
}

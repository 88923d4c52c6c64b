package com.talrevex.chipquarterback.object.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.activity.ActivityLoading;
import com.talrevex.chipquarterback.activity.ActivityMain;
import com.talrevex.chipquarterback.activity.ActivityPhoneCert;
import com.talrevex.chipquarterback.activity.ActivityRegister;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import standin.server.StandInServer;

/** J1, J3, J4, J5: start without a session to the login screen, log in, register, verify the phone. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.talrevex.chipquarterback.AppApplication")
public class LoginViewTest {
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer(18080).start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void startWithoutSessionOpensLoginWhichChecksFieldsAndAsksTheServer() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityLoading loading = Robolectric.buildActivity(ActivityLoading.class, launch).setup().get();
        Intent next = waitFor(() -> shadowOf(loading).getNextStartedActivity());
        assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());

        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, next).setup().get();
        LoginView login = main.findViewById(R.id.login_view);
        assertEquals(View.VISIBLE, login.contentLayout.getVisibility());

        login.loginText.performClick();
        assertNotNull(dialogText("帳號及密碼不得為空 !"));

        ShadowDialog.getLatestDialog().dismiss();
        Thread.sleep(1600); // the login button takes one click per 1.5 s
        login.accountEdit.setText("nobody@mail.example");
        login.passwordEdit.setText("12345678");
        login.loginText.performClick();
        assertNotNull(waitFor(() -> dialogText("帳號或密碼錯誤")));
    }

    @Test
    public void registerFromLoginChecksThePhoneAndOpensPhoneVerification() throws Exception {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        LoginView login = main.findViewById(R.id.login_view);
        login.registerText.performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityRegister.class.getName(), next.getComponent().getClassName());

        ActivityRegister register = Robolectric.buildActivity(ActivityRegister.class, next).setup().get();
        ViewGroup form = register.findViewById(R.id.account_register_layout);
        String[] values = {"new@mail.example", "abcd1234", "abcd1234", "0912"};
        for (int i = 0; i < values.length; i++) find(form, EditText.class, i).setText(values[i]);
        TextView nextButton = findText(register.getWindow().getDecorView(), "下一步");
        nextButton.performClick();
        assertNotNull(dialogText("手機格式有誤 !"));

        ShadowDialog.getLatestDialog().dismiss();
        Thread.sleep(1600);
        find(form, EditText.class, 3).setText("0912345678");
        nextButton.performClick();
        Intent cert = waitFor(() -> shadowOf(register).getNextStartedActivity());
        assertEquals(ActivityPhoneCert.class.getName(), cert.getComponent().getClassName());
    }

    @Test
    public void phoneVerificationAfterLoginSendsAndChecksTheSmsCode() throws Exception {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        LoginView login = main.findViewById(R.id.login_view);
        login.registerText.performClick();
        ActivityRegister register = Robolectric.buildActivity(ActivityRegister.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ViewGroup form = register.findViewById(R.id.account_register_layout);
        String[] values = {"otp@mail.example", "abcd1234", "abcd1234", "0922333444"};
        for (int i = 0; i < values.length; i++) find(form, EditText.class, i).setText(values[i]);
        findText(register.getWindow().getDecorView(), "下一步").performClick();
        waitFor(() -> shadowOf(register).getNextStartedActivity());

        login.accountEdit.setText("otp@mail.example");
        login.passwordEdit.setText("abcd1234");
        login.loginText.performClick();
        assertNotNull(waitFor(() -> dialogText("請完成手機驗證 !")));
        ShadowDialog.getLatestDialog().findViewById(R.id.error_alart_button1).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        ActivityPhoneCert cert = Robolectric.buildActivity(ActivityPhoneCert.class, next).setup().get();
        View decor = cert.getWindow().getDecorView();
        findText(decor, "提交驗證碼").performClick();
        assertNotNull(dialogText("驗證碼不得為空 !"));
        ShadowDialog.getLatestDialog().dismiss();

        findText(decor, "發送驗證碼").performClick();
        String code = waitFor(() -> server.otp("otp@mail.example"));
        find(decor, EditText.class, 1).setText(code);
        Thread.sleep(1600);
        findText(decor, "提交驗證碼").performClick();
        assertNotNull(waitFor(() -> dialogText("簡訊驗證成功！")));
    }

    private static <T extends View> T find(View v, Class<T> type, int index) {
        java.util.List<T> all = new java.util.ArrayList<>();
        collect(v, type, all);
        return all.get(index);
    }

    private static <T extends View> void collect(View v, Class<T> type, java.util.List<T> all) {
        if (type.isInstance(v)) all.add(type.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, all);
    }

    private static <T> T waitFor(Supplier<T> found) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            T t = found.get();
            if (t != null) return t;
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        fail("timed out");
        return null;
    }

    private static TextView dialogText(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : findText(dialog.getWindow().getDecorView(), text);
    }

    private static TextView findText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}

/*
 * Robolectric tests of the entry flow: a launch with no session routes from ActivityLoading to
 * ActivityMain, whose LoginView checks empty fields, remembers credentials and asks the server.
 * Registration checks the phone and e-mail formats before opening ActivityPhoneCert, and a login
 * with an unverified phone leads to SMS code entry. Remembered values persist in the shared
 * preferences across the ActivityMain instances each test builds, and dialogs are read through the
 * inherited Screens helpers.
 */
package com.talrevex.chipquarterback.object.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.Screens;
import com.talrevex.chipquarterback.activity.ActivityLoading;
import com.talrevex.chipquarterback.activity.ActivityMain;
import com.talrevex.chipquarterback.activity.ActivityPhoneCert;
import com.talrevex.chipquarterback.activity.ActivityRegister;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Start without a session to the login screen, log in, register, verify the phone. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.talrevex.chipquarterback.AppApplication")
public class LoginViewTest extends Screens {
    @Test
    public void startWithoutSessionOpensLoginWhichChecksFieldsAndAsksTheServer() throws Exception {
        // A launcher intent with no stored session must lead to ActivityMain.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityLoading loading = Robolectric.buildActivity(ActivityLoading.class, launch).setup().get();
        Intent next = waitFor(() -> shadowOf(loading).getNextStartedActivity());
        assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());

        // The login screen is built from the intent ActivityLoading started.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, next).setup().get();
        LoginView login = main.findViewById(R.id.login_view);
        assertEquals(View.VISIBLE, login.contentLayout.getVisibility());

        // Tapping login with both fields empty is refused at once, before any server call.
        tap(login.loginText);
        assertNotNull(dialogText("帳號及密碼不得為空 !"));

        confirm();
        Thread.sleep(1600); // the login button takes one click per 1.5 s
        type(login.accountEdit, "demo@mail.example");
        type(login.passwordEdit, "abcd1234");
        // Both remember toggles are switched on so that later starts of the login screen fill in
        // the account and password.
        tap(login.rememberAccountToggle);
        tap(login.rememberPasswordToggle);
        tap(login.loginText);
        waitFor(() -> dialogText("您尚未訂閱方案")); // taken: the unpaid member is sent to buy

        // the next start fills in the remembered password; a mistyped one is refused and leaves it
        login = Robolectric.buildActivity(ActivityMain.class).setup().get().findViewById(R.id.login_view);
        // The third start shows the remembered password filled in; typing a wrong one is refused.
        type(login.passwordEdit, "abcd1243");
        tap(login.loginText);
        assertNotNull(waitFor(() -> dialogText("帳號或密碼錯誤")));
        // A further start still shows the remembered password unchanged, and logging in with it
        // reaches the unsubscribed message again.
        login = Robolectric.buildActivity(ActivityMain.class).setup().get().findViewById(R.id.login_view);
        assertEquals("abcd1234", login.passwordEdit.getText().toString());
        tap(login.loginText);
        waitFor(() -> dialogText("您尚未訂閱方案"));
    }

    @Test
    public void registerFromLoginChecksThePhoneAndOpensPhoneVerification() throws Exception {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        LoginView login = main.findViewById(R.id.login_view);
        // The register link starts ActivityRegister.
        tap(login.registerText);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityRegister.class.getName(), next.getComponent().getClassName());

        ActivityRegister register = Robolectric.buildActivity(ActivityRegister.class, next).setup().get();
        // A four-digit phone number, "0912", fails the format check.
        fillRegister(register, "new@mail.example", "0912");
        assertNotNull(dialogText("手機格式有誤 !"));

        confirm();
        // Waits 1.6 s between attempts, as between the login attempts above.
        Thread.sleep(1600);
        fillRegister(register, "new.mail.example", "0912345678");
        // A ten-digit phone with an address lacking "@" passes the phone check and fails the
        // e-mail check.
        assertNotNull(waitFor(() -> dialogText("請輸入有效email信箱"))); // not an e-mail: refused

        confirm();
        Thread.sleep(1600);
        // Valid values start ActivityPhoneCert.
        fillRegister(register, "new@mail.example", "0912345678");
        Intent cert = waitFor(() -> shadowOf(register).getNextStartedActivity());
        assertEquals(ActivityPhoneCert.class.getName(), cert.getComponent().getClassName());
    }

    @Test
    public void phoneVerificationAfterLoginSendsAndChecksTheSmsCode() throws Exception {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        LoginView login = main.findViewById(R.id.login_view);
        tap(login.registerText);
        ActivityRegister register = Robolectric.buildActivity(ActivityRegister.class, shadowOf(main).getNextStartedActivity()).setup().get();
        fillRegister(register, "otp@mail.example", "0922333444");
        waitFor(() -> shadowOf(register).getNextStartedActivity());

        // The registered but unverified account logs in through the original login screen and is
        // asked to verify its phone.
        type(login.accountEdit, "otp@mail.example");
        type(login.passwordEdit, "abcd1234");
        tap(login.loginText);
        assertNotNull(waitFor(() -> dialogText("請完成手機驗證 !")));
        confirm();
        // Confirming that prompt starts ActivityPhoneCert.
        Intent next = shadowOf(main).getNextStartedActivity();
        ActivityPhoneCert cert = Robolectric.buildActivity(ActivityPhoneCert.class, next).setup().get();
        View decor = cert.getWindow().getDecorView();
        // Submitting with no code entered is refused.
        tap(findText(decor, "提交驗證碼"));
        assertNotNull(dialogText("驗證碼不得為空 !"));
        confirm();

        // The helper sends and enters the SMS code for the account.
        enterSmsCode(decor, "otp@mail.example");
    }
}

/*
 * A Robolectric test that makes the device report fingerprint hardware with one enrolled finger,
 * then follows fingerprint login end to end. The home fragment's opt-in prompt stores the choice
 * in the shared preferences, and a later ActivityMain uses that choice and the remembered account
 * and password to offer and perform a fingerprint login.
 */
package com.talrevex.chipquarterback.object.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;

import com.project.util.resolution.SetResolution;
import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.Screens;
import com.talrevex.chipquarterback.activity.ActivityHomePage;
import com.talrevex.chipquarterback.activity.ActivityMain;
import com.talrevex.chipquarterback.fragment.FragmentHome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

/** The home page offers fingerprint login once; the login screen then logs in with a finger. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.talrevex.chipquarterback.AppApplication")
public class FingerprintLoginTest extends Screens {
    @Test
    public void fingerprintOptInLetsTheRememberedMemberLogInWithAFinger() throws Exception {
        // The feature flag, detected hardware and one enrolled fingerprint together make
        // fingerprint login available to the app.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager fingerprints = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        register("finger@mail.example");
        ActivityHomePage home = Robolectric.buildActivity(ActivityHomePage.class).setup().get();
        // Placing the home fragment under the tag "Home" is what brings up the opt-in question.
        home.getSupportFragmentManager().beginTransaction()
                .replace(R.id.home_page_fragment_layout, FragmentHome.newInstance(), "Home").commitNow();
        waitFor(() -> dialogText("是否開啟指紋登入功能 ?"));
        confirm();
        SharedPreferences prefs = home.getSharedPreferences(SetResolution.PREFS_NAME, Context.MODE_PRIVATE);
        // The opt-in is stored as the string "True" under the key as it is spelled here.
        assertEquals("True", prefs.getString("figner_print_enable", ""));

        // an earlier login remembered the account and password
        prefs.edit().putString("member_switch_1", "finger@mail.example").putString("member_switch_2", "abcd1234").commit();
        // A fresh login screen reads the opt-in and the remembered credentials, so the fingerprint
        // button shows.
        Activity main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        LoginView login = main.findViewById(R.id.login_view);
        assertEquals(View.VISIBLE, login.fingerprintButton.getVisibility());
        type(login.passwordEdit, "abcd1243"); // a mistyped password is refused and leaves the remembered one
        tap(login.loginText);
        waitFor(() -> dialogText("帳號或密碼錯誤"));
        confirm();
        // After the error is dismissed, the fingerprint path logs in with the remembered password
        // rather than the typed one.
        tap(login.fingerprintButton);
        waitFor(() -> dialogText("請按壓指紋感應器"));
        // The shadow reports a matching finger to the pending authentication.
        fingerprints.authenticationSucceeds();
        waitFor(() -> dialogText("請完成手機驗證 !")); // the server knows the remembered account
    }
}

/*
 * Robolectric tests that drive the settings page opened from a home page, using the helpers
 * inherited from Screens to tap rows, confirm dialogs and wait on asynchronous work. Each test
 * starts its own ActivityHomePage and checks one row's effect: the push toggle's new state is read
 * back by a later settings page, log-out asks and then clears the session and starts ActivityMain,
 * the unsubscribe and contact rows start mail intents, and the version check shows a dialog. Shown
 * dialogs are read from ShadowDialog's shared list, so spinner checks are narrowed to the activity
 * under test.
 */
package com.talrevex.chipquarterback.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.project.util.resolution.SetResolution;
import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.Screens;
import com.talrevex.chipquarterback.activity.ActivityHomePage;
import com.talrevex.chipquarterback.activity.ActivityMain;
import com.zcw.togglebutton.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

/** The settings page with its push toggle, version check, mails and log-out. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.talrevex.chipquarterback.AppApplication")
public class SettingsJobsTest extends Screens {
    /**
     * Reads the private boolean field "toggleOn" of ToggleButton by reflection; a missing field or
     * access failure is thrown to the caller.
     */
    private static boolean isOn(ToggleButton toggle) throws Exception {
        Field on = ToggleButton.class.getDeclaredField("toggleOn");
        on.setAccessible(true);
        return on.getBoolean(toggle);
    }

    /** Whether a spinner (a request under way) shows on the screen. */
    private static boolean spinning(Activity screen) {
        // Counts only showing ProgressDialogs whose context resolves to this activity, so a
        // spinner left by another home page instance does not keep the wait going.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing() && activity(d.getContext()) == screen);
    }

    private static ToggleButton pushToggle(View screen) {
        // Takes the first RecyclerView on the screen, scrolls it to the "推播通知" row and returns
        // that row's first ToggleButton; it looks the row up afresh on every call.
        return all(scrollTo(all(screen, RecyclerView.class).get(0), "推播通知"), ToggleButton.class).get(0);
    }

    @Test
    public void pushToggleReachesTheServerWhenSettingsClose() throws Exception {
        register("push@mail.example");
        ActivityController<ActivityHomePage> first = Robolectric.buildActivity(ActivityHomePage.class).setup();
        View screen = openSettings(first.get());
        // Yields null while the push toggle reads off and the toggle once it reads on, so the test
        // starts from the on state.
        ToggleButton toggle = waitFor(() -> {
            try {
                return isOn(pushToggle(screen)) ? pushToggle(screen) : null;
            } catch (Exception e) {
                // Reflection failures inside the lambda surface as test failures.
                throw new AssertionError(e);
            }
        });
        // Turning the toggle off, then pausing the home page, which is the point at which the new
        // setting should be sent.
        tap(toggle);
        first.pause();
        // The setting is sent, and the next settings page asks for it, each while a spinner shows.
        ShadowLooper.idleMainLooper();
        waitUntil(() -> !spinning(first.get()));

        // A fresh home page, so the settings it opens must read the push setting back rather than
        // reuse the first screen's views.
        ActivityHomePage again = Robolectric.buildActivity(ActivityHomePage.class).setup().get();
        View next = openSettings(again);
        waitUntil(() -> !spinning(again));
        ShadowLooper.idleMainLooper();
        // The value saved by the first page was off, so the new page must show it off.
        assertFalse(isOn(pushToggle(next)));
    }

    @Test
    public void logOutAsksFirstThenEndsTheSession() throws Exception {
        register("bye@mail.example");
        ActivityHomePage home = Robolectric.buildActivity(ActivityHomePage.class).setup().get();
        tapRow(openSettings(home), "登出");
        // dialogText yields non-null only when a dialog shows the logout alert string.
        assertTrue(dialogText(home.getString(R.string.alert_logout)) != null);
        confirm();
        assertEquals(ActivityMain.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // The stored token must be cleared; the default "" also lets an absent key pass.
        assertEquals("", home.getSharedPreferences(SetResolution.PREFS_NAME, Context.MODE_PRIVATE).getString("member_token", ""));
    }

    @Test
    public void cancelSubscriptionMailCarriesTheReasonGiven() throws Exception {
        ActivityHomePage home = Robolectric.buildActivity(ActivityHomePage.class).setup().get();
        tapRow(openSettings(home), "取消訂閱");
        // Two confirmations lead to the reason dialog, which is then the latest dialog shown.
        confirm();
        confirm();
        View edit = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        type(all(edit, EditText.class).get(0), "價格太高");
        // Submitting the typed reason, then two more confirmations before the mail intent is
        // started.
        tap(edit.findViewById(R.id.edit_alart_button1));
        confirm();
        confirm();
        Intent mail = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The subject ends with "] 取消訂閱" and the body carries the typed reason.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("] 取消訂閱"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("價格太高"));
    }

    @Test
    public void contactUsMailsServiceWithTheAccount() throws Exception {
        register("ask@mail.example");
        ActivityHomePage home = Robolectric.buildActivity(ActivityHomePage.class).setup().get();
        tapRow(openSettings(home), "聯絡我們");
        Intent mail = shadowOf(home).getNextStartedActivity();
        // The first recipient is the service address and the body names the registered account.
        assertEquals("service@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("ask@mail.example"));
    }

    @Test
    public void versionCheckAsksTheServerAndSaysTheAppIsCurrent() throws Exception {
        ActivityHomePage home = Robolectric.buildActivity(ActivityHomePage.class).setup().get();
        tapRow(openSettings(home), "最新版檢查");
        // The wait itself is the check: the test passes only if the up-to-date message appears.
        waitFor(() -> dialogText("已是最新版本"));
    }
}

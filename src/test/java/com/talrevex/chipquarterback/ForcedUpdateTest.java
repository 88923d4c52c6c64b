/*
 * Checks that the app asks the server for its latest version each time it returns to the
 * foreground, and that a newer answer brings up an update dialog whose button opens the app's
 * store page. The test drives the activity's lifecycle by hand and uses the shared server from
 * Screens. The server's version must be announced before the activity starts or resumes, because
 * the check runs at those points. versionChecked waits for the check's progress dialog to have
 * come and gone, then runs what the answer posted.
 */
package com.talrevex.chipquarterback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;

import com.talrevex.chipquarterback.activity.ActivityTutorial;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Each return to the foreground asks the server's version; a newer one forces the update. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.talrevex.chipquarterback.AppApplication")
public class ForcedUpdateTest extends Screens {
    /** Waits until the version check's spinner has come and gone, then lets its answer through. */
    private static void versionChecked() throws InterruptedException {
        waitFor(() -> {
            // A progress dialog that was shown and is no longer showing means the request has
            // ended; the dialog is returned because waitFor needs a non-null value to stop.
            for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ProgressDialog && !d.isShowing()) return d;
            return null;
        });
        // Runs the callback posted after the spinner closes, so an update dialog would already be
        // up before the null check that follows.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aNewerVersionForcesTheUpdateWhenTheAppComesBack() throws Exception {
        server.announceVersion("1.17.1.1");
        ActivityController<ActivityTutorial> screen = Robolectric.buildActivity(ActivityTutorial.class).setup();
        versionChecked();
        assertNull(dialogText("前往更新"));

        server.announceVersion("1.18.0");
        // Leaving and coming back replays onStop and onRestart/onResume, which starts a second
        // check that now sees 1.18.0.
        screen.pause().stop();
        screen.restart().resume();
        waitFor(() -> dialogText("前往更新"));
        confirm();
        // The dialog's first button must start an activity whose data is the store page for this
        // app's package.
        assertEquals("https://play.google.com/store/apps/details?id=com.talrevex.chipquarterback",
                shadowOf(screen.get()).getNextStartedActivity().getDataString());
    }
}

// Stand-in for the YouTube Android Player API, which can't be had here (details in the class comment).
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Stand-in for the YouTube Android Player API (not served by any registry): why a player could
 * not start. Only SUCCESS and the not-recoverable SERVICE_MISSING occur here.
 */
public enum YouTubeInitializationResult {
    SUCCESS, SERVICE_MISSING;

    public boolean isUserRecoverableError() {
        return false;
    }

    public Dialog getErrorDialog(Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage(name()).create();
    }
}

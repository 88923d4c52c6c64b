/*
 * Base activity for screens with a YouTube player that handles failed player setup. A recoverable
 * failure shows the library's error dialog with request code 1, and any other failure shows a long
 * toast with the error. When a result comes back with request code 1, initialization is retried
 * through the provider that the subclass returns from getPlayerProvider, with this activity again
 * as the listener.
 */
package com.talrevex.chipquarterback.utils;

import android.content.Intent;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.talrevex.chipquarterback.R;

public abstract class YouTubeRecoveryActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener {

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
        if (errorReason.isUserRecoverableError()) {
            errorReason.getErrorDialog(this, 1).show();
        } else {
            String errorMessage = String.format(getString(R.string.error_player), errorReason.toString());
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not checked, so initialization is retried however the dialog's
        // activity ended.
        if (requestCode == 1) {
            getPlayerProvider().initialize(getString(R.string.google_api_key), this);
        }
    }

    protected abstract YouTubePlayer.Provider getPlayerProvider();
}

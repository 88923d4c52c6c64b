// Stand-in for the YouTube Android Player API, which can't be had here (details in the class comment).
package com.google.android.youtube.player;

import android.app.Activity;

/**
 * Stand-in for the YouTube Android Player API (not served by any registry): the base activity
 * of screens that hold a YouTubePlayerView.
 */
public class YouTubeBaseActivity extends Activity {
}

// Stand-in for the YouTube Android Player API, which can't be had here (details in the class comment).
package com.google.android.youtube.player;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for the YouTube Android Player API (not served by any registry): a plain placeholder
 * player. Initializing reports success at once with a player that shows the cued video's id
 * instead of playing it; a(key, listener) is the initialize the app calls.
 */
public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    private final TextView placeholder;

    public YouTubePlayerView(Context context) {
        this(context, null);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        placeholder = new TextView(context);
        placeholder.setTextColor(Color.WHITE);
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setText("YouTube");
        addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void a(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        initialize(developerKey, listener);
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        post(() -> listener.onInitializationSuccess(this, new PlaceholderPlayer(), false));
    }

    private class PlaceholderPlayer implements YouTubePlayer {
        private PlayerStateChangeListener stateListener;

        @Override
        public void a(String videoId) {
            placeholder.setText("YouTube\n" + videoId);
            if (stateListener != null) {
                stateListener.a();
                stateListener.a(videoId);
            }
        }

        @Override
        public void a(int millis) {
        }

        @Override
        public void a(PlaybackEventListener listener) {
        }

        @Override
        public void a(PlayerStateChangeListener listener) {
            stateListener = listener;
        }
    }
}

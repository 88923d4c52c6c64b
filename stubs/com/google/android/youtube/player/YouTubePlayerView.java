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
 * player. Initializing reports success at once with a player that shows the loaded video's id
 * instead of playing it.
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

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        post(() -> listener.onInitializationSuccess(this, new PlaceholderPlayer(), false));
    }

    private class PlaceholderPlayer implements YouTubePlayer {
        private PlayerStateChangeListener stateListener;

        @Override
        public void loadVideo(String videoId) {
            placeholder.setText("YouTube\n" + videoId);
            if (stateListener != null) {
                stateListener.onLoading();
                stateListener.onLoaded(videoId);
            }
        }

        @Override
        public void seekToMillis(int millis) {
        }

        @Override
        public void setPlaybackEventListener(PlaybackEventListener listener) {
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            stateListener = listener;
        }
    }
}

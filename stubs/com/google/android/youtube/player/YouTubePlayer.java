// Stand-in for the YouTube Android Player API, which can't be had here (details in the class comment).
package com.google.android.youtube.player;

/**
 * Stand-in for the YouTube Android Player API (not served by any registry): the members the app calls.
 */
public interface YouTubePlayer {

    void loadVideo(String videoId);

    void seekToMillis(int millis);

    void setPlaybackEventListener(PlaybackEventListener listener);

    void setPlayerStateChangeListener(PlayerStateChangeListener listener);

    enum ErrorReason {
        NOT_PLAYABLE, UNKNOWN
    }

    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    interface PlayerStateChangeListener {
        void onLoading();

        void onLoaded(String videoId);

        void onAdStarted();

        void onVideoStarted();

        void onVideoEnded();

        void onError(ErrorReason reason);
    }

    interface PlaybackEventListener {
        void onPlaying();

        void onBuffering(boolean isBuffering);

        void onPaused();

        void onSeekTo(int newPositionMillis);

        void onStopped();
    }
}

// Stand-in for the YouTube Android Player API, which can't be had here (details in the class comment).
package com.google.android.youtube.player;

/**
 * Stand-in for the YouTube Android Player API (not served by any registry), under the member
 * names the app calls: a(videoId) cues a video, a(millis) seeks, a(listener) sets a listener.
 */
public interface YouTubePlayer {

    void a(String videoId);

    void a(int millis);

    void a(PlaybackEventListener listener);

    void a(PlayerStateChangeListener listener);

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

    /** a() loading, a(videoId) loaded, b() ad started, c() video started, d() video ended. */
    interface PlayerStateChangeListener {
        void a();

        void a(String videoId);

        void b();

        void c();

        void d();

        void a(ErrorReason reason);
    }

    /** a() playing, a(isBuffering) buffering, b() paused, a(millis) seek, onStopped() stopped. */
    interface PlaybackEventListener {
        void a();

        void a(boolean isBuffering);

        void b();

        void a(int newPositionMillis);

        void onStopped();
    }
}

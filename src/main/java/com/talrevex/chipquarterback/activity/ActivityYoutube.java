/*
 * Plays one YouTube video full screen, in immersive mode, with the video chosen by the "video_id"
 * extra. onCreate sets the window flags, reads the extras and initializes the player view with the
 * API key. onInitializationSuccess keeps the player, attaches both listeners and loads the video
 * only on a fresh start. When the video ends, the state listener seeks to the position taken from
 * the "id" extra.
 */
package com.talrevex.chipquarterback.activity;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.utils.YouTubeRecoveryActivity;

public class ActivityYoutube extends YouTubeRecoveryActivity implements YouTubePlayer.OnInitializedListener {
	private YouTubePlayerView playerView;
	private String videoId;
	private String startSeconds;
	private YouTubePlayer player;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The immersive-sticky flags hide the status and navigation bars; they reappear only
		// briefly after a swipe.
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN);
		setContentView(R.layout.activity_youtube);
		startSeconds = getIntent().getStringExtra("id");
		videoId = getIntent().getStringExtra("video_id");

		playerView = (YouTubePlayerView)findViewById(R.id.activity_youtube);
		playerView.initialize(getString(R.string.google_api_key), this);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}


	private YouTubePlayer.PlayerStateChangeListener stateListener = new YouTubePlayer.PlayerStateChangeListener() {
		@Override
		public void onLoading() {

		}

		@Override
		public void onLoaded(String s) {

		}

		@Override
		public void onAdStarted() {

		}

		@Override
		public void onVideoStarted() {

		}

		@Override
		public void onVideoEnded() {
			try {
				// The "id" extra is parsed as an integer and used as milliseconds, so "30000"
				// seeks to 30 s. A null or non-numeric value throws, and that exception is
				// swallowed.
				player.seekToMillis(Integer.valueOf(startSeconds).intValue());
			} catch (Exception e) {

			}
		}

		@Override
		public void onError(YouTubePlayer.ErrorReason errorReason) {

		}
	};

	private YouTubePlayer.PlaybackEventListener playbackListener = new YouTubePlayer.PlaybackEventListener() {
		@Override
		public void onPlaying() {

		}

		@Override
		public void onBuffering(boolean b) {

		}

		@Override
		public void onPaused() {

		}

		@Override
		public void onSeekTo(int i) {

		}

		@Override
		public void onStopped() {

		}
	};

	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
		this.player = youTubePlayer;
		this.player.setPlaybackEventListener(playbackListener);
		this.player.setPlayerStateChangeListener(stateListener);
		// A restored player already holds its video and position, so loading again would restart
		// playback.
		if(!wasRestored){
			this.player.loadVideo(videoId);
		}
	}


	/**
	 * Supplies the player view as the provider that the superclass uses for initialization
	 * recovery.
	 */
	@Override
	protected YouTubePlayer.Provider getPlayerProvider() {
		return playerView;
	}
}

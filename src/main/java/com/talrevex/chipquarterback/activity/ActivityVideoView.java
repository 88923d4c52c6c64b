/*
 * Plays an HLS video full screen with ExoPlayer, using the title and stream URL from the launching
 * intent or from saved state. onCreate builds the player with a custom buffer policy and binds it
 * to both the PlayerView and a separate PlayerControlView. It then shows a cancelable progress
 * dialog and prepares the media source. The activity listens to the player: it dismisses that
 * dialog once the player reports READY, or shows an error alert. onResume and onPause start and
 * pause playback through playWhenReady, onDestroy releases the player, and a button cycles the
 * playback speed in quarter steps.
 */
package com.talrevex.chipquarterback.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.talrevex.chipquarterback.R;
import com.project.util.AlertDialog;

public class ActivityVideoView extends Activity implements Player.EventListener {

    Context context;
    PlayerView playerView;
    SimpleExoPlayer player;
    ProgressDialog progressDialog;
    Button speedButton;

    String videoTitle, videoUrl;
    /**
     * Current rate multiplier, starting at 1; the speed button moves it through 1.25, 1.5, 1.75
     * and 2 before it wraps back to 1.
     */
    float playbackSpeed = 1;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Immersive sticky mode hides the status and navigation bars and lets the layout extend
        // under them; a swipe shows the bars only briefly.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        setContentView(R.layout.activity_video_view);

        context = this;

        // A fresh launch reads the intent extras, while a recreated activity reads the same keys
        // back from the bundle written in onSaveInstanceState.
        if (savedInstanceState == null) {
            videoTitle = getIntent().getStringExtra("Video_Title");
            videoUrl = getIntent().getStringExtra("Video_Url");
        } else {
            videoTitle = savedInstanceState.getString("Video_Title");
            videoUrl = savedInstanceState.getString("Video_Url");
        }

        playerView = (PlayerView) findViewById(R.id.VideoView);
        speedButton = (Button) findViewById(R.id.speed_btn);

        DefaultLoadControl.Builder builder = new DefaultLoadControl.Builder();
        // Buffer policy in milliseconds: keep at least 15 s and at most 50 s buffered, and need 5
        // s both to start playback and to resume after a rebuffer.
        builder.setBufferDurationsMs(15000,50000,5000,5000);
        DefaultLoadControl loadControl = builder.createDefaultLoadControl();
        SimpleExoPlayer.Builder builder2 = new SimpleExoPlayer.Builder(this);
        builder2.setLoadControl(loadControl);

        player = builder2.build();
        PlayerControlView controller = (PlayerControlView) findViewById(R.id.controller);
        // One player drives both the video surface and the separate controller, so the controls
        // act on what is shown.
        controller.setPlayer(player);
        playerView.setPlayer(player);

        //播放速度
        if (!player.getPlayWhenReady()){

            // Playback has not been requested yet, so the stored speed of 1 is applied before
            // anything plays.
            PlaybackParameters param = new PlaybackParameters(playbackSpeed);
            player.setPlaybackParameters(param);
        }

        // Registering the activity routes errors and state changes to onPlayerError and
        // onPlayerStateChanged below.
        player.addListener(this);
        playerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch on the video reveals the controller; returning false leaves the event
                // unconsumed, so the view still handles it.
                controller.show();
                return false;
            }
        });

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("正在處理中...");
        progressDialog.setIndeterminate(false);
        // Back cancels the dialog and the cancel listener finishes the activity, while taps
        // outside are ignored; otherwise the dialog stays up until the player reaches READY.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface arg0) {
                        finish();
                    }
                });
        progressDialog.show();

        // The user agent is built from the package string, and the URL is always treated as an HLS
        // playlist.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, "com.talrevex.chipquarterback"));
        HlsMediaSource mediaSource = new HlsMediaSource.Factory(dataSourceFactory)
                .createMediaSource(Uri.parse(videoUrl));
        // Preparing starts loading, but playback begins only when onResume sets playWhenReady.
        player.prepare(mediaSource);

        speedButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each press adds 0.25 and wraps past 2: for example 1.75 becomes 2.0 and the
                // label reads "2.0x", and the next press gives 2.25, which resets to 1.0. The new
                // rate is applied at once.
                playbackSpeed += 0.25;

                if (playbackSpeed > 2){
                    playbackSpeed = 1;
                }
                PlaybackParameters param = new PlaybackParameters(playbackSpeed);
                player.setPlaybackParameters(param);
                speedButton.setText(String.valueOf(playbackSpeed) + "x");
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stopping and releasing frees the player's resources, and nulling both fields makes the
        // null checks in onPause and onResume skip them afterwards.
        if (player != null) {
            player.stop();
            player.release();
            player = null;
            playerView = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the view and stops playback while the activity is not in front; onResume restarts
        // both.
        if (playerView != null){
            playerView.onPause();
        }

        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    // Player.EventListener implementation
    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {
        String errorMessage;

        // Takes the message of the underlying cause according to the error type; any other type
        // leaves the message empty.
        switch (e.type) {
            case ExoPlaybackException.TYPE_RENDERER:
                errorMessage = e.getRendererException().getMessage();
                break;
            case ExoPlaybackException.TYPE_SOURCE:
                errorMessage = e.getSourceException().getMessage();
                break;
            case ExoPlaybackException.TYPE_UNEXPECTED:
                errorMessage = e.getUnexpectedException().getMessage();
                break;
            default:
                errorMessage = "";
                break;
        }

        // The OK handler closes the alert and cancels the progress dialog, which fires that
        // dialog's cancel listener and finishes the activity.
        new AlertDialog().showErrorAlertWithIcon(context, context.getString(R.string.alert_button_ok), new AlertDialog.OnAlertClickListener() {

            @Override
            public void onAlertClick(Dialog dialog) {
                dialog.cancel();
                progressDialog.cancel();
            }
        }, null, null, errorMessage);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Only READY acts, by dismissing the progress dialog; buffering, ended and idle leave the
        // screen unchanged.
        switch (playbackState) {
            case Player.STATE_BUFFERING:
                break;
            case Player.STATE_ENDED:
                break;
            case Player.STATE_IDLE:
                break;
            case Player.STATE_READY:
                progressDialog.dismiss();
            default:
                break;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        if (playerView != null){
            playerView.onResume();
        }

        // Setting playWhenReady here is also what first starts playback after prepare in onCreate.
        if (player != null) {
            player.setPlayWhenReady(true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores both values under the same keys that onCreate reads when the activity is
        // recreated, so the same stream is reloaded.
        outState.putString("Video_Title", videoTitle);
        outState.putString("Video_Url", videoUrl);
    }

    /**
     * This callback and those below are left empty; only errors and state changes drive the
     * screen.
     */
    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        
    }

    @Override
    public void onSeekProcessed() {

    }

    @Override
    public void onTimelineChanged(Timeline timeline, @Nullable Object manifest, int reason) {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }
}

/*
 * Turns soundboard action intents into calls to the AudioService playback methods, and restarts
 * the current clip when PLAY arrives during playback. Audio focus is requested and abandoned
 * through an AudioFocusRequest on Android O and later, and through the music stream before that,
 * with focusState changed only when the helper reports success. A receiver registered from
 * onCreate to onDestroy sends a PAUSE straight to onStartCommand when audio becomes noisy.
 */
package com.dalnelio.jjmht;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

/**
 * AudioService variant for short clips, with media usage, music content and transient, duckable
 * audio focus.
 */
public class SoundboardService extends AudioService {
    protected AudioFocusRequest focusRequest = null;

    /**
     * Calls onStartCommand on this instance directly, so the PAUSE intent runs here and is never
     * delivered through the system.
     */
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                Intent serviceIntent = new Intent("com.dalnelio.jjmht.soundboard.action.PAUSE", null, context, AudioService.class);

                serviceIntent.putExtra("com.dalnelio.jjmht.extra.IGNORE_PAUSE_IF_STOPPED", true);
                SoundboardService.this.onStartCommand(serviceIntent, 0, 0);
            }
        }
    };

    @Override
    final void play(Intent intent) {
    // A PLAY during playback seeks to 0 first, so the clip restarts from its beginning before the
    // superclass play logic runs.
    if ((AudioService.PlaybackState.Playing == state) && (null != player) && player.supports(PlayerCommand.CommandType.SEEK_TO)) {
        player.seekTo(0);
    }

    super.play(intent);
}
    @Override
    protected final void onTrackLoaded(String trackId, long trackIndex) {
    }

    @Override
    protected final void onFileChanged(String filename) {
    }

    @Override
    protected final void onPlayStart() {
    }

    @Override
    protected final void onPlayStop() {
    }

    @Override
    protected final void onPlayPause() {
    }

    @Override
    protected final void onPlayResume() {
    }

    @Override
    final int getUsage() {
        return AudioAttributes.USAGE_MEDIA;
    }

    @Override
    final int getContentType() {
        return AudioAttributes.CONTENT_TYPE_MUSIC;
    }

    @Override
    final AudioFocusRequest getFocusRequest() {
        // Built once and cached, so requestAudioFocus and abandonAudioFocus pass the same request
        // object.
        if (null == focusRequest) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK).setAudioAttributes(getAudioAttributes()).setAcceptsDelayedFocusGain(true).setWillPauseWhenDucked(true).setOnAudioFocusChangeListener(audioFocusHelper).build();
        }

        return focusRequest;
    }

    @Override
    final void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // focusState changes only when the helper reports success, so a failed abandon leaves
            // it FOCUSED.
            if ((focusState == FocusState.FOCUSED) && (audioFocusHelper != null) && audioFocusHelper.abandonFocus(getFocusRequest())) {
                focusState = FocusState.NO_FOCUS;
            }
        } else {
            if ((focusState == FocusState.FOCUSED) && (audioFocusHelper != null) && audioFocusHelper.abandonFocus()) {
                focusState = FocusState.NO_FOCUS;
            }
        }
    }

    @Override
    final void requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if ((focusState != FocusState.FOCUSED) && (audioFocusHelper != null) && audioFocusHelper.requestFocus(getFocusRequest())) {
                focusState = FocusState.FOCUSED;
            }
        } else {
            // Before Android O, focus is requested for STREAM_MUSIC without a request object.
            if ((focusState != FocusState.FOCUSED) && (audioFocusHelper != null) && audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
                focusState = FocusState.FOCUSED;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // Registered on the application context, and onDestroy unregisters it from the same
            // context.
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception e) {
            // do nothing
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // Unregistering a receiver that was never registered throws, and the catch absorbs
            // that.
            getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch (Exception e) {
            // do nothing
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // The state is set to Playing before the notification is built, so the player starts only
        // after the notification update.
        setState(PlaybackState.Playing);

        String text = getCurrentTitle();
        // The notification text is the current title plus the localized playing label in
        // parentheses.
        text += " (" + getString(R.string.audio_notification_playing) + ")";
        updateNotification(text);
        configureAndStartPlayer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an action not listed below does nothing.
        if (null != intent) {
            final String action = intent.getAction();

            if ("com.dalnelio.jjmht.soundboard.action.PLAY".equals(action)) {
                play(intent);
            } else if ("com.dalnelio.jjmht.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.dalnelio.jjmht.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.dalnelio.jjmht.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.dalnelio.jjmht.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.dalnelio.jjmht.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.dalnelio.jjmht.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.dalnelio.jjmht.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        // The system does not recreate this service on its own after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public final String getPlayAction() {
        return "com.dalnelio.jjmht.soundboard.action.PLAY";
    }

    @Override
    public final String getStopAction() {
        return "com.dalnelio.jjmht.soundboard.action.STOP";
    }

    @Override
    public final String getPauseAction() {
        return "com.dalnelio.jjmht.soundboard.action.PAUSE";
    }

    @Override
    public final String getSkipAction() {
        return "com.dalnelio.jjmht.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.dalnelio.jjmht.soundboard.action.REWIND";
    }
}

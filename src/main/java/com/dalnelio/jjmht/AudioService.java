/*
 * Foreground playback service driven by start actions (play, pause, stop, previous, next, skip,
 * rewind) and by bound clients. It builds one Player per track in playTrack and moves through
 * Preparing, Playing, Paused and Stopped via setState. setState copies the state into the
 * playlist, fires the subclass hooks and broadcasts it locally. Audio focus gates starting: a
 * prepared track without focus waits, paused, until AudioFocusHelper sees a gain. A playlist not
 * yet at hand is requested through a PendingIntent, and the static onPlaylistLoaded hands it back
 * to every running service.
 */
package com.dalnelio.jjmht;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Plays the playlist it is handed through MediaPlayer, in the foreground while playing, and
 * broadcasts its state, position, track and now-playing text to the screens.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The constant's name is what goes out as the STATE extra of each state broadcast.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    enum FocusState { FOCUSED, NO_FOCUS }

    interface PlayerCommand {
        enum CommandType { SEEK_TO }
    }

    private static final String ACTION_PREFIX = "com.dalnelio.jjmht.audio.action.";
    private static final String EXTRA_TRACK_INDEX = "com.dalnelio.jjmht.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.dalnelio.jjmht.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.dalnelio.jjmht.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_PLAYER_TYPE = "com.dalnelio.jjmht.extra.PLAYER_TYPE";
    private static final String EXTRA_TITLE = "com.dalnelio.jjmht.extra.TITLE";
    private static final String EXTRA_STATE = "com.dalnelio.jjmht.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.dalnelio.jjmht.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.dalnelio.jjmht.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.dalnelio.jjmht.extra.ERROR_MESSAGE";
    private static final String BROADCAST_STATE_CHANGED = "com.dalnelio.jjmht.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.dalnelio.jjmht.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.dalnelio.jjmht.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.dalnelio.jjmht.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.dalnelio.jjmht.broadcast.ERROR";
    private static final String CHANNEL_ID = "audio";
    private static final int NOTIFICATION_ID = 1;

    /** Running services, touched on the main thread only; the playlist hooks reach them here. */
    private static final List<AudioService> running = new ArrayList<>();

    /** Player type of the screen that commands this service; sent with every state broadcast. */
    public int playerMode;
    /**
     * This class changes it only through setState, so the playlist copy, the hooks and the
     * broadcasts stay in step.
     */
    PlaybackState state = PlaybackState.Stopped;
    /**
     * Null when no track is loaded; playTrack replaces it and releasePlayer clears it.
     */
    Player player;
    /**
     * The service's own record of focus. requestAudioFocus and abandonAudioFocus check it, so a
     * repeated request or abandon does nothing.
     */
    FocusState focusState = FocusState.NO_FOCUS;
    AudioFocusHelper audioFocusHelper;

    private LocalBroadcastManager broadcaster;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Together with pendingIndex and pendingPlaylistId, this describes a play request waiting for
     * a playlist manager; takePlaylist consumes all three.
     */
    private boolean pendingStart;
    private int pendingIndex;
    private String pendingPlaylistId;
    /**
     * Set by a transient loss while playing or by a prepared track that found no focus; cleared by
     * a user pause or by stop.
     */
    private boolean resumeOnFocusGain;

    /**
     * The MediaPlayer of one track, with the commands that track allows.
     */
    static class Player {
        final MediaPlayer mediaPlayer;
        private final boolean seekable;

        Player(MediaPlayer mediaPlayer, boolean seekable) {
            this.mediaPlayer = mediaPlayer;
            this.seekable = seekable;
        }

        boolean supports(PlayerCommand.CommandType command) {
            // Seeking is the only known command, and playTrack builds live streams as unseekable.
            return command == PlayerCommand.CommandType.SEEK_TO && seekable;
        }

        void seekTo(int millis) {
            mediaPlayer.seekTo(millis);
        }
    }

    /**
     * Asks for and gives back audio focus, and pauses or resumes the service as focus comes and
     * goes.
     */
    class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
        /**
         * Uses the enclosing service as the context; the helper is created in onCreate, after
         * super.onCreate.
         */
        private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        /**
         * Path for API 26 and up; the listener comes from the request built by getFocusRequest.
         */
        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        /**
         * Path for earlier APIs, which registers this helper directly as the listener.
         */
        boolean requestFocus(int streamType) {
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                focusState = FocusState.FOCUSED;
                if (resumeOnFocusGain && state == PlaybackState.Paused) {
                    resume();
                }
            } else {
                focusState = FocusState.NO_FOCUS;
                // Any value other than AUDIOFOCUS_GAIN counts as a loss. wasPlaying is read before
                // pause changes the state. Example: playing, then AUDIOFOCUS_LOSS_TRANSIENT,
                // leaves the track paused with resume set, and a later GAIN calls resume(); a
                // plain AUDIOFOCUS_LOSS leaves it paused.
                boolean wasPlaying = (state == PlaybackState.Playing);
                // Passing false pauses without abandoning focus, so the helper stays registered
                // and can hear the gain.
                pause(false);
                // A transient loss gives the focus back later; a lasting loss does not.
                resumeOnFocusGain = wasPlaying && focusChange != AudioManager.AUDIOFOCUS_LOSS;
            }
        }
    }

    /**
     * A playlist manager has read a playlist; a service waiting for it takes it and starts the
     * track it was asked to play.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // A manager may call from any thread. Posting to the main looper keeps the running list
        // and the players on the main thread, and looping over a copy protects the loop if the
        // list changes meanwhile.
        new Handler(Looper.getMainLooper()).post(() -> {
            for (AudioService service : new ArrayList<>(running)) {
                service.takePlaylist(playlist);
            }
        });
    }

    /**
     * A playlist manager has expanded a playlist into the given one; a service waiting for it
     * takes it.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        // Handled exactly like a load, so a waiting service takes it only if its id matches the
        // one being waited for.
        onPlaylistLoaded(playlist);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Added here and removed in onDestroy, so the static playlist hooks reach only live
        // services.
        running.add(this);
        broadcaster = LocalBroadcastManager.getInstance(this);
        audioFocusHelper = new AudioFocusHelper();
    }

    @Override
    public void onDestroy() {
        running.remove(this);
        releasePlayer();
        abandonAudioFocus();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action, so nothing happens.
        String action = (intent != null) ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            pause(true);
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            // Unlike play, this always rebuilds the player, even for a paused track.
            if (playlist != null) {
                playlist.previous();
                playTrack(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            advance(Playlist.AdvanceSource.MANUAL);
        } else if (getSkipAction().equals(action)) {
            skip();
        } else if (getRewindAction().equals(action)) {
            rewind();
        }
        // After killing the service, the system does not restart it on its own; it comes back only
        // for a new command.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getPrevAction() {
        return ACTION_PREFIX + "PREV";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public String getSkipAction() {
        return ACTION_PREFIX + "SKIP";
    }

    public String getRewindAction() {
        return ACTION_PREFIX + "REWIND";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Whether a playlist still to come from a manager starts its track when it arrives.
     */
    public void setPendingStart(boolean pendingStart) {
        this.pendingStart = pendingStart;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isActive() {
        return state != PlaybackState.Stopped;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isLoading() {
        return state == PlaybackState.Preparing;
    }

    /**
     * Playing over the network rather than from the app's assets.
     */
    public boolean isStreaming() {
        // Any non-asset item counts, remote files included; with no current item the answer is
        // false.
        return currentItem != null && !currentItem.isLocal();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getCurrentTitle() {
        return (currentItem != null) ? currentItem.title : getString(R.string.no_track);
    }

    /**
     * Milliseconds into the current track, or -1 when no track is started.
     */
    public int getPosition() {
        // The MediaPlayer is queried only while Playing or Paused; while Preparing, or with no
        // player, the answer is -1.
        return (player != null && (isPlaying() || isPaused())) ? player.mediaPlayer.getCurrentPosition() : -1;
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        // SEQUENTIAL is reported when there is no playlist.
        return (playlist != null) ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Ignored when there is no playlist; a playlist set later keeps its own mode.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public void reset() {
        stop();
    }

    /**
     * Plays the TRACK_INDEX track (the current one when absent), or resumes it when it is the
     * paused one. Without the playlist named by the intent, the intent's PLAYLIST_LOAD_INTENT
     * has a manager load it, and the track starts once it comes.
     */
    void play(Intent intent) {
        // The player type persists: later play intents without the extra keep the last value.
        playerMode = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerMode);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // A load is triggered when there is no playlist, or when the intent names a different one;
        // without a load intent the current playlist is used even if ids differ. Example: playlist
        // A is set and the intent names B with a load intent, so the request is parked and B is
        // loaded.
        if (loadIntent != null && (playlist == null || (playlistId != null && !playlistId.equals(playlist.id)))) {
            pendingStart = true;
            pendingIndex = index;
            pendingPlaylistId = playlistId;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled PendingIntent means no playlist will come, so the wait is dropped;
                // any current track keeps playing.
                pendingStart = false;
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            // With no current index yet, playback starts from the first track.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // For the same item with a live player, a paused track resumes, while a playing or
        // preparing one is left alone instead of restarting.
        if (player != null && AudioItem.isSameItem(currentItem, playlist.getItem(index))) {
            if (isPaused()) {
                resume();
            }
        } else {
            playTrack(index);
        }
    }

    /**
     * Plays the intent's data URL alone, titled by its TITLE extra.
     */
    void playUrl(Intent intent) {
        String url = intent.getDataString();
        String title = intent.getStringExtra(EXTRA_TITLE);
        // A null title falls back to the URL for the item, while the Playlist is given the title
        // as it is.
        AudioItem item = new AudioItem(url, (title != null) ? title : url, null, AudioItem.TrackType.FILE);
        playlist = new Playlist(url, title, Collections.singletonList(item));
        playTrack(0);
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) {
            play(intent);
        }
    }

    /**
     * Pauses a playing track. A pause that releases the focus is the user's: the track does not
     * come back when focus returns.
     */
    void pause(boolean releaseFocus) {
        // Only a Playing track is paused; in Preparing or Paused, only the focus handling below
        // runs.
        if (isPlaying()) {
            player.mediaPlayer.pause();
            setState(PlaybackState.Paused);
            broadcastPosition(getPosition());
            // The service leaves the foreground but keeps its notification showing.
            stopForeground(false);
        }
        if (releaseFocus) {
            resumeOnFocusGain = false;
            abandonAudioFocus();
        }
    }

    private void resume() {
        requestAudioFocus();
        // Reuses onPrepared because the player is already prepared. It sets Playing, refreshes the
        // notification and starts, or drops back to Paused if the focus request was refused.
        onPrepared(player.mediaPlayer);
    }

    void stop() {
        releasePlayer();
        resumeOnFocusGain = false;
        abandonAudioFocus();
        setState(PlaybackState.Stopped);
        stopForeground(true);
        // Ends the started service; a bound client keeps it alive until it unbinds.
        stopSelf();
    }

    /**
     * Ends the current track now, going on as if it had finished.
     */
    void skip() {
        // Uses COMPLETION, so whatever Playlist.advance does at a natural track end applies; the
        // next action passes MANUAL instead.
        advance(Playlist.AdvanceSource.COMPLETION);
    }

    void rewind() {
        // Ignored for live streams, for a player still preparing, and when there is no player.
        if (player != null && player.supports(PlayerCommand.CommandType.SEEK_TO) && !isLoading()) {
            player.seekTo(0);
            broadcastPosition(0);
        }
    }

    private void advance(Playlist.AdvanceSource source) {
        // With no playlist, or nothing to advance to, playback stops entirely.
        if (playlist != null && playlist.advance(source)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    private void takePlaylist(Playlist loaded) {
        // A null pendingPlaylistId accepts any loaded playlist. Otherwise the ids must match, so a
        // load that answers another request is ignored.
        if (pendingStart && loaded != null && (pendingPlaylistId == null || pendingPlaylistId.equals(loaded.id))) {
            pendingStart = false;
            playlist = loaded;
            // pendingIndex is -1 when the intent had no TRACK_INDEX, because play stores it before
            // choosing a default; isPlayable then decides, and an unplayable index stops the
            // service.
            playTrack(pendingIndex);
        }
    }

    private void playTrack(int index) {
        // The index is checked before anything is torn down. The old player is released before the
        // new one is built, so at most one MediaPlayer exists.
        if (!playlist.isPlayable(index)) {
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        releasePlayer();
        currentItem = playlist.getItem(index);
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioAttributes(getAudioAttributes());
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        // Everything but a live stream can seek.
        player = new Player(mediaPlayer, !currentItem.type.isLiveStream());
        try {
            if (currentItem.isLocal()) {
                // Asset URLs are relative to the playlist's folder when it has one. Example:
                // folder audio and url a.mp3 open audio/a.mp3.
                String path = TextUtils.isEmpty(playlist.folder) ? currentItem.url : playlist.folder + "/" + currentItem.url;
                // The descriptor is closed as soon as setDataSource returns; the player keeps what
                // it needs.
                try (AssetFileDescriptor fd = getAssets().openFd(path)) {
                    mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                mediaPlayer.setDataSource(currentItem.url);
            }
        } catch (IOException e) {
            // An unreadable source is handled like a playback error: the service stops and
            // broadcasts ERROR naming the track.
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return;
        }
        onFileChanged(currentItem.url);
        onTrackLoaded(currentItem.url, index);
        send(new Intent(BROADCAST_TRACK_CHANGED));
        // Focus is asked for before preparing so that onPrepared finds it; if it is refused, the
        // prepared track waits paused.
        requestAudioFocus();
        setState(PlaybackState.Preparing);
        updateNotification(getCurrentTitle());
        // Preparation runs in the background; onPrepared or onError arrives later.
        mediaPlayer.prepareAsync();
    }

    private void releasePlayer() {
        if (player != null) {
            player.mediaPlayer.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Playing is set before start is tried; without focus, configureAndStartPlayer replaces it
        // with Paused straight away.
        setState(PlaybackState.Playing);
        updateNotification(getCurrentTitle());
        configureAndStartPlayer();
    }

    /**
     * Starts the prepared player when the service holds audio focus; without it the track waits,
     * paused, for the focus to come.
     */
    void configureAndStartPlayer() {
        if (focusState != FocusState.FOCUSED) {
            // With this set, the next focus gain calls resume, which runs onPrepared again.
            resumeOnFocusGain = true;
            setState(PlaybackState.Paused);
            stopForeground(false);
            return;
        }
        player.mediaPlayer.start();
        // The now-playing text is broadcast only when the player really starts.
        send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getCurrentTitle()));
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        advance(Playlist.AdvanceSource.COMPLETION);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // stop releases the player but leaves currentItem in place, so the error message still
        // names the failed track.
        stop();
        send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_error_playing, getCurrentTitle())));
        // Returning true tells MediaPlayer the error was handled, so it does not also call
        // onCompletion.
        return true;
    }

    void setState(PlaybackState newState) {
        PlaybackState oldState = state;
        state = newState;
        if (playlist != null) {
            // The state is copied into the playlist so that the playlist reflects what the service
            // is doing.
            playlist.playbackState = newState;
        }
        if (newState == PlaybackState.Playing) {
            // Paused to Playing counts as a resume, any other way into Playing as a start. So a
            // track that prepared without focus and waited paused reports onPlayResume when it
            // finally plays.
            if (oldState == PlaybackState.Paused) {
                onPlayResume();
            } else {
                onPlayStart();
            }
        } else if (newState == PlaybackState.Paused) {
            onPlayPause();
        } else if (newState == PlaybackState.Stopped) {
            onPlayStop();
        }
        // Every call is broadcast, even to an unchanged state, and carries the current player
        // type.
        send(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, playerMode));
    }

    private void broadcastPosition(int position) {
        send(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
    }

    private void send(Intent intent) {
        broadcaster.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    /**
     * Shows the text in the playback notification and keeps the service in the foreground. A tap
     * opens the playlist's screen, or the app.
     */
    void updateNotification(String text) {
        // Notification channels exist only from API 26; creating an existing channel again does
        // not duplicate it.
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // The playlist owner's class name opens its screen; otherwise the package's launch intent
        // is used.
        Intent open = (playlist != null && playlist.ownerName != null)
                ? new Intent().setClassName(this, playlist.ownerName)
                : getPackageManager().getLaunchIntentForPackage(getPackageName());
        // Calling startForeground on each update refreshes the notification and brings the service
        // back to the foreground after a pause.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE))
                .build());
    }

    /** Usage of the audio: AudioAttributes.USAGE_*. */
    int getUsage() {
        // getAudioAttributes and getFocusRequest both build from this and getContentType.
        return AudioAttributes.USAGE_MEDIA;
    }

    /** Content type of the audio: AudioAttributes.CONTENT_TYPE_*. */
    int getContentType() {
        return AudioAttributes.CONTENT_TYPE_MUSIC;
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setUsage(getUsage()).setContentType(getContentType()).build();
    }

    AudioFocusRequest getFocusRequest() {
        // Uses the API 26 builder, so callers check the version first.
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(getAudioAttributes())
                .setOnAudioFocusChangeListener(audioFocusHelper).build();
    }

    void requestAudioFocus() {
        // No request is made while focus is held, and the state changes only when the system
        // grants the request.
        if ((focusState != FocusState.FOCUSED) && (Build.VERSION.SDK_INT >= 26
                ? audioFocusHelper.requestFocus(getFocusRequest()) : audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC))) {
            focusState = FocusState.FOCUSED;
        }
    }

    void abandonAudioFocus() {
        // The state returns to NO_FOCUS only when the system confirms the abandon.
        if ((focusState == FocusState.FOCUSED) && (Build.VERSION.SDK_INT >= 26
                ? audioFocusHelper.abandonFocus(getFocusRequest()) : audioFocusHelper.abandonFocus())) {
            focusState = FocusState.NO_FOCUS;
        }
    }

    /** Hooks for subclasses: a track was chosen, its file was set, playback started, stopped, paused, resumed. */
    protected void onTrackLoaded(String trackId, long trackIndex) {
    }

    protected void onFileChanged(String filename) {
    }

    protected void onPlayStart() {
    }

    protected void onPlayStop() {
    }

    protected void onPlayPause() {
    }

    protected void onPlayResume() {
    }
}

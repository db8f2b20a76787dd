/*
 * Runs playlist loading, expansion and saving as queued background jobs, one intent at a time on
 * the service's worker thread, and reports each outcome through local broadcasts. A load reads a
 * saved playlist, checks its age and on success makes it the shared static current playlist. An
 * expand builds a new playlist from the current one plus four string-array resources and may then
 * save it, and a save writes the current playlist to a file, so both need a load or
 * setCurrentPlaylist to have put a playlist in place first. Every status change goes both to a
 * volatile field and to private shared preferences, which the static helpers read so other
 * components can poll progress. A cancel intent is acted on at once in onStartCommand, which marks
 * the live loader or expander cancelled instead of waiting in the queue behind the running job.
 */
package com.dalnelio.jjmht;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Shoutcastradio_1617284123_778c02e3af_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.dalnelio.jjmht.Shoutcastradio_1617284123_778c02e3af.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.dalnelio.jjmht.Shoutcastradio_1617284123_778c02e3af.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.dalnelio.jjmht.Shoutcastradio_1617284123_778c02e3af.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.dalnelio.jjmht.Shoutcastradio_1617284123_778c02e3af.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.dalnelio.jjmht.Shoutcastradio_1617284123_778c02e3af.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalnelio.jjmht.Shoutcastradio_1617284123_778c02e3af.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalnelio.jjmht.Shoutcastradio_1617284123_778c02e3af.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.dalnelio.jjmht.Shoutcastradio_1617284123_778c02e3af.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.dalnelio.jjmht.Shoutcastradio_1617284123_778c02e3af.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.dalnelio.jjmht.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalnelio.jjmht.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.dalnelio.jjmht.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.dalnelio.jjmht.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.dalnelio.jjmht.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalnelio.jjmht.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalnelio.jjmht.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalnelio.jjmht.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalnelio.jjmht.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Status is kept in this preferences file under KEY_STATUS, so the static readers can see it
     * without a service instance.
     */
    private static final String PREFERENCES_FILENAME = "com.dalnelio.jjmht.Shoutcastradio_1617284123_778c02e3af.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist; a successful load or expand replaces it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set on the main thread by a cancel intent and read on the worker thread after a job, hence
     * volatile; it is never reset, so every later load or expand handled by this instance reports
     * cancellation.
     */
    private volatile boolean cancelled = false;
    /**
     * Hold the job in progress so onStartCommand and onDestroy, running on the main thread, can
     * cancel it.
     */
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile Playlist.PlaylistLoader loader = null;
    private LocalBroadcastManager broadcastManager = null;
    /**
     * Last status set by this instance; broadcastError and the not-loaded broadcast copy it into
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Builds a load request with a max age of 0, which loadPlaylist treats as no age limit, so the
     * saved playlist is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1617284123_778c02e3af_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable, stale, or the loader was cancelled or
     * failed. A failed read sets ERROR_LOADING; a cancelled one leaves the status as the caller set
     * it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Taken before the read starts, so the age is measured from the start of the load.
                long currentTimeMillis = System.currentTimeMillis();
                this.loader.read(this, filename);
                if (!this.loader.isCancelled()) {
                    if (!this.loader.isFailed()) {
                        // For example, with the default max age of one day (86,400,000 ms), a
                        // playlist saved two hours earlier gives an age of 7,200,000 and is FRESH;
                        // one saved 25 hours earlier is STALE; a timestamp later than now gives a
                        // negative age and is STALE too.
                        long age = currentTimeMillis - this.loader.timestamp;
                        // A non-positive max age accepts a saved playlist of any age
                        if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                            playlist = this.loader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService hears of the playlist here, before onHandleIntent
                            // checks for cancellation and sends its broadcast.
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, so receivers of the not-loaded broadcast can
                // tell it apart from a read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename, or no playlist, fails before any write; a null filename is
        // then left out of the error broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING also stops onDestroy from cancelling the loader used for this write.
        setStatus(PlaylistStatus.SAVING);
        // The loader is built around the playlist in order to write it; storing it in the field
        // lets a cancel intent reach it.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    public Shoutcastradio_1617284123_778c02e3af_PlaylistManager() {
        super("Shoutcastradio_1617284123_778c02e3af_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they work from any context even when no service
     * instance is running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void putStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                // commit writes synchronously, so a static reader called right after setStatus
                // returns sees the new value.
                edit.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(KEY_STATUS)) {
            // Stored names come from putStatus, which writes name(), so valueOf maps them back;
            // with no stored key the result is UNKNOWN.
            return PlaylistStatus.valueOf(sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so callers must call setStatus before broadcasting.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Updates the field for this instance's broadcasts and the preferences for the static readers.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        putStatus(KEY_STATUS, playlistStatus);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Matches the start of every ACTION_ and BROADCAST_ string above, but not the EXTRA_ keys,
     * which use a shorter prefix.
     */
    public static String getPrefix() {
        return "com.dalnelio.jjmht.Shoutcastradio_1617284123_778c02e3af.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, and IntentService calls onCreate before any
        // intent is handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued behind the job in
        // progress, so a cancel reaches a running load or expand at once; the cancel intent is
        // still passed to super and later reaches onHandleIntent, where it does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; any other pending or running loader, and any
        // pending or running expander, is cancelled as the service goes away.
        if (this.status != PlaylistStatus.SAVING && this.loader != null) {
            if (this.loader.isRunning() || this.loader.isPending()) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is set first so that isLoadingOrExpanding reports it while the read runs.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, the max age defaults to one day; createLoadIntent always sets 0.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist loaded = loadPlaylist(filename, maxAge);
            // Cancellation wins over the result: even a playlist that did load is dropped, and
            // CANCELLED_LOADING is broadcast.
            if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            } else if (loaded != null) {
                if (loaded != null) {
                    Intent loadedBroadcast = new Intent();
                    loadedBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is set before the broadcast, so a receiver can fetch it
                    // with getCurrentPlaylist.
                    currentPlaylist = loaded;
                    loadedBroadcast.putExtra(EXTRA_FILENAME, filename);
                    loadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                    this.broadcastManager.sendBroadcast(loadedBroadcast);
                    return;
                }
                return;
            } else {
                // Reached for a missing, stale or unreadable file; EXTRA_STATUS says which one.
                Intent notLoadedBroadcast = new Intent();
                notLoadedBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedBroadcast.putExtra(EXTRA_STATUS, this.status.name());
                notLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(notLoadedBroadcast);
                return;
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // With no current playlist the job ends as ERROR_EXPANDING, and the error broadcast
            // carries neither a filename nor an id.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            if (playlist != null) {
                String playlistId = playlist.id;
                // All four array resource ids are read with 0 as the default and passed to
                // getStringArray as they are.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a filename that is not empty; a missing filename still
                // passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean save = (!"".equals(saveFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expanded;
                // A cancel that arrived before this point ends the job before any resources are
                // read.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    expanded = null;
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander playlistExpander = this.expander;
                            // Copies the current playlist's description, location, category and
                            // image onto the expander before expanding.
                            playlistExpander.description = playlist.description;
                            playlistExpander.location = playlist.location;
                            playlistExpander.category = playlist.category;
                            playlistExpander.image = playlist.image;
                            expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                        } else {
                            expanded = null;
                        }
                    } else {
                        expanded = null;
                    }
                } else {
                    expanded = null;
                }
                // If the expander was cancelled during expand, the job counts as
                // CANCELLED_EXPANDING even if a playlist came back.
                if (this.expander == null || !this.expander.isCancelled()) {
                    if (expanded != null) {
                        // The order is status, then AudioService, then the shared playlist and its
                        // broadcast, then the optional save to the given file.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent expandedBroadcast = new Intent();
                            expandedBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            this.broadcastManager.sendBroadcast(expandedBroadcast);
                        }
                        if (save) {
                            savePlaylist(expanded, saveFilename);
                            return;
                        }
                        return;
                    }
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever playlist is current, which may be the one just loaded or expanded.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            return;
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }
}

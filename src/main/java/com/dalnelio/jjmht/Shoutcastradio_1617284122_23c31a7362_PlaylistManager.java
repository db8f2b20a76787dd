/*
 * Runs playlist load, expand and save jobs as an IntentService: callers queue intents built on the
 * action constants, onHandleIntent handles them one at a time on the worker thread, and results go
 * back as local broadcasts. Each step records a PlaylistStatus both in a volatile field and in a
 * private shared-preferences file, so the static status helpers can answer from any ContextWrapper
 * without a service instance. A loaded or expanded playlist is kept in a static field that callers
 * read through getCurrentPlaylist. Cancellation is taken in onStartCommand on the main thread,
 * where it flags the loader and expander the worker may be running.
 */
package com.dalnelio.jjmht;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Shoutcastradio_1617284122_23c31a7362_PlaylistManager extends IntentService {
    /**
     * Shared by all service instances and callers; it is replaced after a successful load or
     * expand and read by the expand and save actions.
     */
    private static Playlist currentPlaylist;
    /**
     * These are volatile because onHandleIntent writes them on the worker thread while
     * onStartCommand and onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent; it is checked after a load and before an expand.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * setStatus stores the status in this preferences file under the key STATUS, and getStatus
     * reads it from the same file.
     */
    private static final String PREFERENCES_FILE = "com.dalnelio.jjmht.Shoutcastradio_1617284122_23c31a7362.PlaylistManager";
    private static final String PACKAGE_PREFIX = "com.dalnelio.jjmht.Shoutcastradio_1617284122_23c31a7362.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.dalnelio.jjmht.PlaylistManager.extra.";

    private static final String INTENT_ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    private static final String INTENT_ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    private static final String INTENT_ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
    private static final String INTENT_ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * One day: 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int. It is used when a load
     * intent carries no max age.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * These are sent through LocalBroadcastManager, so only receivers registered in this process
     * get them; each one carries CATEGORY_DEFAULT.
     */
    private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST_ACTION = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_LOADED_BROADCAST_ACTION = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ERROR_BROADCAST_ACTION = PACKAGE_PREFIX + "broadcast.ERROR";

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets the current playlist.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * True while a save or an expand is in progress according to the stored status; a plain load
     * does not count as busy.
     */
    static boolean isBusy(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here as well as LOADING, so isLoading and isBusy are both true during an
     * expand.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns cached result of last operation by the PlaylistManager.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        // Falls back to UNKNOWN when the key is absent. putStatus stores PlaylistStatus.name(), so
        // valueOf finds the constant; any other stored text would make valueOf throw
        // IllegalArgumentException.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(
                PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                result = PlaylistStatus.valueOf(preferences.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    public Shoutcastradio_1617284122_23c31a7362_PlaylistManager() {
        // The string names the IntentService worker thread.
        super("Shoutcastradio_1617284122_23c31a7362_PlaylistManager");
    }

    /**
     * Creates an intent that loads the playlist saved in the given file, regardless of its age.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        // A max age of 0 turns off the age check in loadPlaylist, so a file of any age is
        // accepted; without this extra, the one-day default would apply.
        final Intent intent = new Intent(INTENT_ACTION_LOAD, null,
                context, Shoutcastradio_1617284122_23c31a7362_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Each optional extra is left out when its value is null.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        // The status name lets receivers tell which operation failed and in what way.
        final Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private Playlist loadPlaylist(final String fileName, final long maxAge) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // now is captured before the read, so the age is measured from the time the load
                // started.
                final long now = System.currentTimeMillis();
                loader.read(this, fileName);
                // A cancelled or failed load returns null as ERROR_LOADING; the caller turns a
                // cancelled one into CANCELLED_LOADING.
                if (!(loader.isCancelled() || loader.isFailed())) {
                    // Example: with maxAge 86,400,000 and a file saved 90,000,000 ms earlier, the
                    // age is over the limit, so the status becomes STALE and null is returned. A
                    // timestamp later than now gives a negative age, which is also STALE unless
                    // maxAge is 0 or less.
                    final long age = now - loader.timestamp;
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        // A playlist is built and passed to AudioService only when it is fresh;
                        // stale, missing and failed loads return null.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String fileName) {
        // A null playlist, or a null or empty file name, skips the write and falls through to
        // ERROR_SAVING below.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                // Returning here keeps a successful save from reaching the error status and
                // broadcast at the end.
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Initializes the local broadcast manager.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // This must be set before onHandleIntent runs, since every broadcast path uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader doing the write is left running; otherwise a
        // running or pending loader is marked CANCELLED.
        if (this.status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (INTENT_ACTION_LOAD.equals(action)) {
                // LOADING is stored before the file name is checked, so getStatus reports it for
                // the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A load intent without a max age uses the one-day default; createLoadIntent
                // passes 0 instead.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (fileName != null && !"".equals(fileName)) {
                    final Playlist loadedPlaylist = this.loadPlaylist(fileName, maxAge);
                    // Cancellation is checked first and overrides whatever status loadPlaylist
                    // set, including FRESH.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (this.expander != null && this.expander.isCancelled())) {
                        // handle cancellation gracefully.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if (loadedPlaylist != null) {
                            // notify calling activity to swap in the new playlist.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast goes out, so a
                            // receiver that calls getCurrentPlaylist sees the new one.
                            Shoutcastradio_1617284122_23c31a7362_PlaylistManager.currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            // notify calling activity that playlist needs to be downloaded.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells the receiver why nothing was loaded: STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (INTENT_ACTION_EXPAND.equals(action)) {
                // Expansion works on the static current playlist, so a load or a
                // setCurrentPlaylist call has to come first.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = Shoutcastradio_1617284122_23c31a7362_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // Each resource id is 0 when its extra is missing.
                    final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this test; the later save then rejects it and
                    // reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Cancellation is checked before any resources are read, and the return skips
                    // the rest of the expand.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (this.expander != null) {
                                // The four arrays come from the resource ids supplied in the
                                // intent.
                                final String[] files = resources.getStringArray(filesResourceId);
                                final String[] titles = resources.getStringArray(titlesResourceId);
                                final String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                this.expander.description = playlist.description;
                                this.expander.location = playlist.location;
                                this.expander.category = playlist.category;
                                this.expander.image = playlist.image;
                                expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                            }
                        }
                    }
                    // A cancelled expander takes priority over any result it produced.
                    if (this.expander != null && this.expander.isCancelled()) {
                        // handle cancellation gracefully.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The steps run in this order: status EXPANDED, AudioService notified,
                        // static playlist replaced, then the broadcast.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        // notify calling activity to swap in the new playlist.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Shoutcastradio_1617284122_23c31a7362_PlaylistManager.currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        // When a save follows, the stored status moves on to SAVING and then to
                        // SAVED or ERROR_SAVING, so EXPANDED is no longer the stored status
                        // afterwards.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (INTENT_ACTION_SAVE.equals(action)) {
                // SAVING is stored even when savePlaylist then rejects its inputs and sets
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Shoutcastradio_1617284122_23c31a7362_PlaylistManager.getCurrentPlaylist(),
                        intent.getStringExtra(EXTRA_FILENAME));
            } else //noinspection StatementWithEmptyBody
                if (INTENT_ACTION_CANCEL.equals(action)) {
                // Nothing. Handling cancellation at onStartCommand level.
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // the loader or expander while onHandleIntent is still busy with an earlier job.
        if (intent != null && INTENT_ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // After stopSelf, the cancel intent is still passed to super and queued, and
            // onHandleIntent does nothing with it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void setStatus(final PlaylistStatus status) {
        // The field serves broadcastError and onDestroy within this instance, while the stored
        // preference serves the static helpers.
        this.status = status;
        putStatus("STATUS", status);
    }

    /**
     * Saves a (string) value to shared preferences.
     */
    private void putStatus(final String tag, final PlaylistStatus playlistStatus) {
        final SharedPreferences preferences = getSharedPreferences(
                PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // commit writes synchronously, so the status is stored before the next step or
                // broadcast.
                editor.putString(tag, playlistStatus.name());
                editor.commit();
            }
        }
    }

}

/*
 * Runs playlist LOAD, EXPAND and SAVE jobs one intent at a time on the IntentService worker
 * thread, picking the job from the intent action. Each step records a PlaylistStatus both in a
 * field and in private SharedPreferences under "STATUS", so static helpers such as isLoading can
 * read it from any context. Results go out as local broadcasts carrying the filename, the playlist
 * id or the status name. A loaded or expanded playlist becomes the static currentPlaylist, which
 * EXPAND and SAVE then work on, so they need an earlier LOAD or setCurrentPlaylist call. CANCEL is
 * caught in onStartCommand on the main thread, and the worker checks the flags it sets.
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

public class Shoutcastradio_1617284123_ea202b5ff4_PlaylistManager extends IntentService {
  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on the
   * main thread; it mirrors the last value saved to preferences.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static, so it outlives this service instance for as long as the process lives and is visible
   * to the static accessors.
   */
  private static Playlist currentPlaylist;
  /**
   * Replaced for each load or save job; kept in a field so the main thread can cancel the job in
   * progress.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only in onStartCommand and never cleared, so once set it holds for the rest of this
   * service instance.
   */
  private volatile boolean cancelled;

  /**
   * Returns null unless the read was neither cancelled nor failed and the playlist is young
   * enough. If the loader ends cancelled or failed without throwing, the status is ERROR_LOADING.
   */
  private Playlist loadPlaylist(String path, long maxAgeMilliseconds) {
    Playlist playlist = null;
    // Stored before the read starts, so a CANCEL that arrives during the read can reach this
    // loader.
    loader = new Playlist.PlaylistLoader();
    if (null != loader) {
      try {
        // Taken before the read, so age runs from the start of the read. With the one-day default
        // of 86,400,000 ms, an age of 90,000,000 ms gives STALE; a negative age from a future
        // timestamp is also STALE whenever the maximum is positive.
        long now = System.currentTimeMillis();
        loader.read(this, path);

        if (!loader.isCancelled() && !loader.isFailed()) {
          long age = now - loader.timestamp;

          // a maximum age of zero or less accepts a playlist of any age
          if ((maxAgeMilliseconds <= 0) || ((age >= 0) && (age <= maxAgeMilliseconds))) {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears of the playlist before onHandleIntent sends PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException exception) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException exception) {
        exception.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * Returns UNKNOWN when the key is absent. saveStatus stores name(), so valueOf maps a stored
   * value back to the same constant.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.dalnelio.jjmht.Shoutcastradio_1617284123_ea202b5ff4.PlaylistManager", Context.MODE_PRIVATE);

    if ((null != prefs) && prefs.contains("STATUS")) {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  /**
   * Every action and broadcast string in this class begins with this prefix.
   */
  public static String getActionPrefix() {
    return "com.dalnelio.jjmht.Shoutcastradio_1617284123_ea202b5ff4.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist, a null filename or an empty filename skips the write and ends in
   * ERROR_SAVING. On success, the early return skips the error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if ((null != playlist) && (null != filename) && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (null == loader) return;

      try {
        loader.write(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);

        return;
      } catch (IOException exception) {
        exception.printStackTrace();
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * The field is set before the preference, so a broadcastError that follows reads the new status.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus("STATUS", status);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.dalnelio.jjmht.Shoutcastradio_1617284123_ea202b5ff4.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.dalnelio.jjmht.PlaylistManager.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * commit writes synchronously on the worker thread before returning.
   */
  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences("com.dalnelio.jjmht.Shoutcastradio_1617284123_ea202b5ff4.PlaylistManager", Context.MODE_PRIVATE);

    if (null != prefs) {
      SharedPreferences.Editor editor = prefs.edit();

      if (null != editor) {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }

  /**
   * The STATUS extra is read from the field, so every caller sets the status first.
   */
  private void broadcastError(String filename, String playlistID) {
    Intent intent = new Intent();
    intent.setAction("com.dalnelio.jjmht.Shoutcastradio_1617284123_ea202b5ff4.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.dalnelio.jjmht.PlaylistManager.extra.STATUS", status.name());

    if (null != filename) {
      intent.putExtra("com.dalnelio.jjmht.PlaylistManager.extra.FILENAME", filename);
    }

    if (null != playlistID) {
      intent.putExtra("com.dalnelio.jjmht.PlaylistManager.extra.PLAYLIST_ID", playlistID);
    }

    broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Reads from preferences, so it answers without a running service instance.
   */
  static boolean isExpanding(ContextWrapper context) {
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }

  /**
   * EXPANDING counts as loading here and also as saving in isSaving.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }

  public Shoutcastradio_1617284123_ea202b5ff4_PlaylistManager() {
    super("Shoutcastradio_1617284123_ea202b5ff4_PlaylistManager");
  }

  /**
   * A maximum age of 0 accepts a playlist of any age. A LOAD intent built without this extra falls
   * back to one day.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent("com.dalnelio.jjmht.Shoutcastradio_1617284123_ea202b5ff4.PlaylistManager.action.LOAD", null, context, Shoutcastradio_1617284123_ea202b5ff4_PlaylistManager.class);

    intent.putExtra("com.dalnelio.jjmht.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.dalnelio.jjmht.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

    return intent;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Created here, before any onHandleIntent, because every broadcast goes through it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A loader that is writing during SAVING is left running; only reading or pending loaders are
    // cancelled.
    if (PlaylistStatus.SAVING != status) {
      if ((null != loader) && (loader.isRunning() || loader.isPending())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }

    if ((null != expander) && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // A null intent is ignored and leaves the status unchanged.
    if (null != intent) {
      final String action = intent.getAction();

      if ("com.dalnelio.jjmht.Shoutcastradio_1617284123_ea202b5ff4.PlaylistManager.action.LOAD".equals(action)) {
        // LOADING is recorded before the filename is checked, so a bad filename moves LOADING to
        // ERROR_LOADING.
        setStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra("com.dalnelio.jjmht.PlaylistManager.extra.FILENAME");
        long maxAgeMilliseconds = intent.getLongExtra("com.dalnelio.jjmht.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

        if ((null == filename) || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

          // Checked after the load, so cancellation overrides whatever status loadPlaylist set.
          // The expander test also reacts to an expander cancelled during an earlier EXPAND on
          // this instance.
          if (cancelled || ((null != this.loader) && this.loader.isCancelled()) || ((null != expander) && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (null != playlist) {
            if (null != playlist) {
              Intent bcastIntent = new Intent();
              bcastIntent.setAction("com.dalnelio.jjmht.Shoutcastradio_1617284123_ea202b5ff4.PlaylistManager.broadcast.PLAYLIST_LOADED");
              bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Assigned before sending, so a receiver that calls getCurrentPlaylist sees the new
              // playlist.
              currentPlaylist = playlist;
              bcastIntent.putExtra("com.dalnelio.jjmht.PlaylistManager.extra.FILENAME", filename);
              bcastIntent.putExtra("com.dalnelio.jjmht.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              broadcastManager.sendBroadcast(bcastIntent);
            }
          } else {
            Intent bcastIntent = new Intent();
            bcastIntent.setAction("com.dalnelio.jjmht.Shoutcastradio_1617284123_ea202b5ff4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // This carries the status left by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING,
            // also when the read failed without an exception.
            bcastIntent.putExtra("com.dalnelio.jjmht.PlaylistManager.extra.STATUS", status.name());
            bcastIntent.putExtra("com.dalnelio.jjmht.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(bcastIntent);
          }
        }
      } else if ("com.dalnelio.jjmht.Shoutcastradio_1617284123_ea202b5ff4.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // Read once into a local, so the whole job works on the same playlist even if
        // currentPlaylist is replaced.
        Playlist playlist = currentPlaylist;

        if (null != playlist) {
          String playlistID = playlist.id;

          // Each id defaults to 0 when absent, and all four are passed to getStringArray below, so
          // the intent must carry all four.
          int filesResID = intent.getIntExtra("com.dalnelio.jjmht.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResID = intent.getIntExtra("com.dalnelio.jjmht.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResID = intent.getIntExtra("com.dalnelio.jjmht.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResID = intent.getIntExtra("com.dalnelio.jjmht.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.dalnelio.jjmht.PlaylistManager.extra.FILENAME");
          // A null filename passes the empty-string test; savePlaylist then reports ERROR_SAVING
          // for it.
          boolean save = (!"".equals(filename) && intent.getBooleanExtra("com.dalnelio.jjmht.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

          Playlist newPlaylist = null;

          // Cancellation is checked before any expansion work begins.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else if (playlist != null) {
            Resources resources = getResources();

            if (null != resources) {
              // Kept in the field before expand runs, so onStartCommand or onDestroy can cancel it
              // mid-expansion.
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

              if (null != expander) {
                String[] files = resources.getStringArray(filesResID);
                String[] titles = resources.getStringArray(titlesResID);
                String[] descriptions = resources.getStringArray(descriptionsResID);
                String[] trackTypes = resources.getStringArray(trackTypesResID);
                // The id and name go through the constructor; the rest of the metadata is copied
                // from the current playlist here.
                expander.location = playlist.location;
                expander.category = playlist.category;
                expander.description = playlist.description;
                expander.image = playlist.image;
                // The four arrays are passed in the same order they are loaded above.
                newPlaylist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
              }
            }
          }

          // Cancellation is tested first, so it wins even when toPlaylist returned a playlist.
          if ((null != expander) && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistID);
          } else if (null != newPlaylist) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(newPlaylist);

            if (null != newPlaylist) {
              Intent bcastIntent = new Intent();
              bcastIntent.setAction("com.dalnelio.jjmht.Shoutcastradio_1617284123_ea202b5ff4.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Replaced before the broadcast, so receivers and a later SAVE see the expanded
              // playlist.
              currentPlaylist = newPlaylist;
              bcastIntent.putExtra("com.dalnelio.jjmht.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
              broadcastManager.sendBroadcast(bcastIntent);
            }

            if (save) {
              // Runs after the EXPANDED broadcast, and its SAVED or ERROR_SAVING status replaces
              // EXPANDED.
              savePlaylist(newPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistID);
          }
        } else {
          // No current playlist, so the error carries neither a filename nor an id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("com.dalnelio.jjmht.Shoutcastradio_1617284123_ea202b5ff4.PlaylistManager.action.SAVE".equals(action)) {
        // A null current playlist ends in ERROR_SAVING inside savePlaylist.
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra("com.dalnelio.jjmht.PlaylistManager.extra.FILENAME");

        final Playlist playlist = currentPlaylist;
        savePlaylist(playlist, filename);
      } else if ("com.dalnelio.jjmht.Shoutcastradio_1617284123_ea202b5ff4.PlaylistManager.action.CANCEL".equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread before the intent is queued, so CANCEL takes effect at once instead
    // of waiting behind queued jobs. super still queues it, and onHandleIntent does nothing with
    // it.
    if ((null != intent) && "com.dalnelio.jjmht.Shoutcastradio_1617284123_ea202b5ff4.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
      cancelled = true;

      if (null != loader) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (null != expander) expander.cancel();

      // Stopping the service leads to onDestroy, which cancels any running expander again.
      stopSelf();
    }

    return super.onStartCommand(intent, flags, startId);
  }
}

/*
 * Background service that loads, expands and saves playlists, one request at a time on the
 * IntentService worker thread. Every step records a PlaylistStatus both in a volatile field and in
 * private SharedPreferences, so other components can query progress through the static getStatus
 * helpers without binding to the service. Results go out as local broadcasts carrying the file
 * name, playlist id or status name. The loaded or expanded playlist is kept in a static field:
 * expand and save work on whatever an earlier load or expand stored there. Cancel requests are
 * intercepted in onStartCommand on the main thread, so they can stop a loader or expander the
 * worker is still running.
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

public class Shoutcastradio_1617284123_b0b6cf5415_PlaylistManager extends IntentService {

  private static final String DOT = ".";
  /**
   * Shared prefix for the action strings and the preferences file name.
   */
  private static final String BASE_NAME =
      "com.dalnelio.jjmht.Shoutcastradio_1617284123_b0b6cf5415.PlaylistManager";

  /**
   * Actions
   */
  private static final String ACTION_LOAD = BASE_NAME + DOT + "action.LOAD";
  private static final String ACTION_EXPAND = BASE_NAME + DOT + "action.EXPAND";
  private static final String ACTION_SAVE = BASE_NAME + DOT + "action.SAVE";
  /**
   * ACTION_CANCEL is acted on in onStartCommand; the other three are processed in onHandleIntent.
   */
  private static final String ACTION_CANCEL = BASE_NAME + DOT + "action.CANCEL";
  
  /**
   * Broadcast Actions
   */
  public static final String BASE_BROADCAST_ACTION = BASE_NAME + DOT + "broadcast.";
  /**
   * Receivers registered with LocalBroadcastManager listen for these; each broadcast also adds
   * CATEGORY_DEFAULT.
   */
  public static final String BROADCAST_ACTION_PLAYLIST_LOADED = 
      BASE_BROADCAST_ACTION + "PLAYLIST_LOADED";
  public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = 
      BASE_BROADCAST_ACTION + "PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = 
      BASE_BROADCAST_ACTION + "PLAYLIST_EXPANDED";
  public static final String BROADCAST_ACTION_PLAYLIST_SAVED = 
      BASE_BROADCAST_ACTION + "PLAYLIST_SAVED";
  public static final String BROADCAST_ACTION_ERROR = 
      BASE_BROADCAST_ACTION + "ERROR";
  
  /**
   * Extra keys
   */
  private static final String EXTRA_PREFIX = "com.dalnelio.jjmht.PlaylistManager.extra.";

  /**
   * When this extra is absent, a load accepts playlists up to one day old; a value of zero or less
   * accepts any age.
   */
  private static final String EXTRA_KEY_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  
  /**
   * Resource ids of string arrays passed to the expander; an absent extra reads as 0.
   */
  private static final String EXTRA_KEY_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_KEY_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_KEY_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_KEY_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  
  /**
   * Honoured only together with a non-empty EXTRA_KEY_FILENAME.
   */
  private static final String EXTRA_KEY_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  
  private static final String EXTRA_KEY_FILENAME = EXTRA_PREFIX + "FILENAME";
  
  private static final String EXTRA_KEY_STATUS = EXTRA_PREFIX + "STATUS";
  
  /**
   * The broadcast keys are the same strings as the intent extra keys, so the not-loaded broadcast,
   * which uses the private names, is read with these constants too.
   */
  public static final String BROADCAST_EXTRA_KEY_STATUS = EXTRA_KEY_STATUS;
  public static final String BROADCAST_EXTRA_KEY_FILENAME = EXTRA_KEY_FILENAME;
  public static final String BROADCAST_EXTRA_KEY_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  
  /**
   * Preferences
   */
  private static final String PREFERENCES_NAME = BASE_NAME;
  private static final String PREFERENCES_KEY_STATUS = "STATUS";
  
  /**
   * Static so it outlives a single service instance, which IntentService stops once its queue is
   * empty; expand and save read it.
   */
  private static Playlist currentPlaylist;
  
  private LocalBroadcastManager broadcaster;
  
  /**
   * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  /**
   * Set on the main thread by a cancel request and read by the worker; it is never cleared, so it
   * stays true for the rest of this instance's life.
   */
  private volatile boolean cancelled;
  
  /**
   * Held in a field so onStartCommand and onDestroy can reach the object the worker is using;
   * savePlaylist also stores its writer here.
   */
  private volatile Playlist.PlaylistLoader loader;

  private volatile Playlist.PlaylistExpander expander;

  public Shoutcastradio_1617284123_b0b6cf5415_PlaylistManager() {
    // IntentService uses this name for its worker thread.
    super("Shoutcastradio_1617284123_b0b6cf5415_PlaylistManager");
  }

  /**
   * Creates an Intent that loads the named playlist file regardless of its age.
   */
  static Intent createLoadIntent(Context context, String fileName) {
    // Explicit intent aimed at this service; the zero maximum age makes loadPlaylist skip the
    // staleness check.
    Intent intent = new Intent(ACTION_LOAD, null, context,
        Shoutcastradio_1617284123_b0b6cf5415_PlaylistManager.class);
    intent.putExtra(EXTRA_KEY_FILENAME, fileName);
    intent.putExtra(EXTRA_KEY_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast goes through this, and onCreate runs before any intent is handled.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // The loader is left alone while SAVING because savePlaylist reuses this field for the writer,
    // so a save in progress is not cancelled.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && 
        (loader.isPending() || loader.isRunning())) {
      /* Stop loader */
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((expander != null) && (expander.isPending() || expander.isRunning())) {
      /* Stop expander */
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    // A null intent is ignored.
    if (intent != null) {
      String action = intent.getAction();
      String fileName = null;
      long maxAgeMilliSeconds = 0L;
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        fileName = intent.getStringExtra(EXTRA_KEY_FILENAME);
        // Defaults to one day when the caller sends no age.
        maxAgeMilliSeconds = intent.getLongExtra(EXTRA_KEY_MAX_AGE_MILLISECS, 
            DateUtils.DAY_IN_MILLIS);
        // A null or empty file name ends as ERROR_LOADING with an error broadcast carrying that
        // name.
        if ((fileName != null) && (!"".equals(fileName))){
          Playlist playlist = loadPlaylist(fileName, maxAgeMilliSeconds);
          // Checked before any success broadcast; loadPlaylist reports a cancelled read as
          // ERROR_LOADING, and this overwrites it with CANCELLED_LOADING.
          if (cancelled || ((loader != null) && (loader.isCancelled())) ||
              ((expander != null) && (expander.isCancelled()))) {
            /*
             * Loading cancelled.
             */
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
            return;
          }
          if (playlist != null) {
            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The playlist is stored before broadcasting so receivers calling getCurrentPlaylist
              // see it.
              setCurrentPlaylist(playlist);
              broadcastIntent.putExtra(BROADCAST_EXTRA_KEY_FILENAME, fileName);
              broadcastIntent.putExtra(BROADCAST_EXTRA_KEY_PLAYLIST_ID, playlist.id);
              broadcaster.sendBroadcast(broadcastIntent);
            }          
          } else {
            // Status here is STALE, NOT_FOUND or ERROR_LOADING, and its name is sent so receivers
            // can tell them apart.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_KEY_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_KEY_FILENAME, fileName);
            broadcaster.sendBroadcast(broadcastIntent);
          }
        } /* END if fileName exists */
        else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expanding needs a playlist already stored by a load; without one the request ends as
        // ERROR_EXPANDING.
        Playlist playlist = getCurrentPlaylist();
        Playlist expandedPlaylist = null;
        String playlistId = null;
        String saveFileName = null;
        boolean save = false;
        String[] files = null;
        String[] titles = null;
        String[] descriptions = null;
        String[] trackTypes = null;
        if (playlist != null) {
          playlistId = playlist.id;
        
          /*
           * Get array(s)
           */
          int filesArrayResId = intent.getIntExtra(EXTRA_KEY_FILES_RES_ID, 0);
          int titlesArrayResId = intent.getIntExtra(EXTRA_KEY_TITLES_RES_ID, 0);
          int descriptionsArrayResId = intent.getIntExtra(EXTRA_KEY_DESCRIPTIONS_RES_ID, 0);
          int trackTypesArrayResId = intent.getIntExtra(EXTRA_KEY_TRACK_TYPES_RES_ID, 0);
          saveFileName = intent.getStringExtra(EXTRA_KEY_FILENAME);
          // A null file name passes the empty check, so save may be true; savePlaylist then
          // rejects it and reports ERROR_SAVING.
          save = ((!"".equals(saveFileName)) && 
              intent.getBooleanExtra(EXTRA_KEY_SAVE_AFTER_EXPANDING, false));
          // Cancel seen before any work starts.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else if (playlist != null) {
            Resources resources = getResources();
            if (resources != null) {
              // Assigned to the field before the long expand call so a cancel arriving meanwhile
              // can reach it.
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
              if (expander != null) {
                files = resources.getStringArray(filesArrayResId);
                titles = resources.getStringArray(titlesArrayResId);
                descriptions = resources.getStringArray(descriptionsArrayResId);
                trackTypes = resources.getStringArray(trackTypesArrayResId);
                // The expanded playlist keeps the source playlist's metadata.
                expander.description = playlist.description;
                expander.location = playlist.location;
                expander.category = playlist.category;
                expander.image = playlist.image;
                expandedPlaylist = 
                    expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
              }
            }
          }
        } else {
          /* No playlist */
          setStatus(PlaylistStatus.ERROR_EXPANDING);          
          broadcastError(null, null);
          return;
        }
        // Catches a cancel that arrived during expand, reported as CANCELLED_EXPANDING with the
        // source playlist id.
        if ((expander != null) && expander.isCancelled()) {
          /*
           * Expanding cancelled.
           */
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        /*
         * Broadcast and store that playlist was expanded
         */
        if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // The service is given the expanded playlist before the current playlist is replaced.
          AudioService.onPlaylistExpanded(expandedPlaylist);
          if (expandedPlaylist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before broadcasting so receivers read the expanded playlist.
            setCurrentPlaylist(expandedPlaylist);
            broadcastIntent.putExtra(BROADCAST_EXTRA_KEY_PLAYLIST_ID, expandedPlaylist.id);
            broadcaster.sendBroadcast(broadcastIntent);
          }
          /*
           * If saving the expanded playlist was requested
           */
          if (save) {
            // Saving runs after the expanded broadcast and moves the status on from EXPANDED to
            // SAVING, then SAVED or ERROR_SAVING.
            savePlaylist(expandedPlaylist, saveFileName);
          }
        } else {
          // Reached when no expanded playlist was produced, for example when getResources returned
          // null.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
        
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        fileName = intent.getStringExtra(EXTRA_KEY_FILENAME);
        Playlist playlist = getCurrentPlaylist();
        // With no current playlist, savePlaylist reports ERROR_SAVING.
        savePlaylist(playlist, fileName);
      } else if (ACTION_CANCEL.equals(action)) {
        /* Cancelling is handled in onStartCommand */
      } /* END else - cancel */
    } /* END if intent notnull */
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // onStartCommand runs on the main thread before the intent is queued, so a cancel takes effect
    // while the worker is still busy; the cancel intent itself is then queued and ignored by
    // onHandleIntent.
    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  /**
   * Reads the persisted status, so it works from any context even when the service is not running;
   * UNKNOWN if nothing was stored yet.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    PlaylistStatus managerStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
        getPreferencesName(), Context.MODE_PRIVATE);
    if ((sharedPreferences != null) && 
        sharedPreferences.contains(PREFERENCES_KEY_STATUS)) {
      managerStatus = 
          PlaylistStatus.valueOf(
              sharedPreferences.getString(
                  PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return managerStatus;
  }
  
  static boolean isExpanding(ContextWrapper cw) {
    return (getStatus(cw) == PlaylistStatus.EXPANDING);
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper cw) {
    PlaylistStatus status = getStatus(cw);
    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }
  
  static boolean isSavingOrExpanding(ContextWrapper cw) {
    PlaylistStatus status = getStatus(cw);
    return ((status == PlaylistStatus.SAVING) || 
        (status == PlaylistStatus.EXPANDING));
  }
  
  /**
   * Loads the playlist from the named file unless it is older than the given maximum age
   * (a maximum age of zero or less accepts any age).
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMilliSeconds) {
    // Example: with a one-day maximum age (86,400,000 ms) and a file stamped 90,000,000 ms before
    // the read started, the age exceeds the limit, the status becomes STALE and null is returned.
    Playlist playlist = null;
    long milliSecondsSinceLastLoad = 0L;
    // Stored in the field so a cancel can stop the read.
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // Taken before reading, so the age is measured from the start of the load.
        long currentTimeMillis = System.currentTimeMillis();
        loader.read(this, fileName);
        if ((loader.isCancelled()) || (loader.isFailed())) {
          // onHandleIntent turns this into CANCELLED_LOADING for a cancel.
          setStatus(PlaylistStatus.ERROR_LOADING);
          return null; 
        }
        milliSecondsSinceLastLoad = currentTimeMillis - loader.timestamp;
        // A negative age, meaning a timestamp later than now, is also treated as stale when a
        // limit is set.
        if ((maxAgeMilliSeconds > 0L) && 
            ((milliSecondsSinceLastLoad < 0L) || 
                (milliSecondsSinceLastLoad > maxAgeMilliSeconds))) {
          
          setStatus(PlaylistStatus.STALE);
          
        } else {
          playlist = loader.getPlaylist(this);
          
          setStatus(PlaylistStatus.FRESH);
          // The audio service is told only about fresh playlists.
          AudioService.onPlaylistLoaded(playlist);
          
        }
      } catch (FileNotFoundException fnf) {
        /* The file wasn't found - status needs to be updated */
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  private void savePlaylist(Playlist playlist, String fileName) {
    // Requires a playlist and a non-empty file name; anything else falls through to the error
    // path.
    if ((playlist != null) && (fileName != null)  && (!"".equals(fileName))) {
      setStatus(PlaylistStatus.SAVING);
      // The writer replaces the loader field, which makes onDestroy skip it while the status is
      // SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.write(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(fileName);
        // Returning here keeps a successful save from reaching the error broadcast below.
        return;
      } catch (IOException ioe) {
        ioe.printStackTrace();
      }
    }
    // Reached for invalid arguments or a failed write; the file name may be null in the broadcast
    // check below.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  /**
   * Writes both the field and preferences so static getStatus callers see the same value.
   */
  private void setStatus(PlaylistStatus managerStatus) {
    status = managerStatus;
    putStatus(PREFERENCES_KEY_STATUS, status);
  }
  
  private static String getPreferencesName() {
    return PREFERENCES_NAME;
  }
  
  public static String getPrefix() {
    // Same prefix the action strings are built from.
    return PREFERENCES_NAME + DOT;
  }
  
  private void putStatus(String key, PlaylistStatus managerStatus) {
    SharedPreferences sharedPreferences = 
        getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        // commit writes synchronously on the worker thread, so the status is stored before the
        // following broadcast goes out.
        editor.putString(key, managerStatus.name()).commit();
      }
    }
  }
  
  /**
   * Sends a broadcast to indicate that the playlist named by the fileName parameter has 
   * been saved.
   * @param fileName
   */
  private void broadcastSaved(String fileName) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(BROADCAST_EXTRA_KEY_FILENAME, fileName);
    broadcaster.sendBroadcast(broadcastIntent);
  }
  
  /**
   * Broadcasts manager status error
   */
  private void broadcastError(String fileName, String playlistId) {
    // Carries the current status name so receivers can tell cancellation from failure; file name
    // and playlist id are added only when non-null.
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_KEY_STATUS, status.name());
    if (fileName != null) {
      broadcastIntent.putExtra(BROADCAST_EXTRA_KEY_FILENAME, fileName);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(BROADCAST_EXTRA_KEY_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(broadcastIntent);
  }
  
}

/*
 * An IntentService that loads, expands and saves one playlist at a time on its worker thread,
 * handling queued intents in order. Each step records a PlaylistStatus both in a volatile field
 * and in private SharedPreferences, so that the static helpers (getStatus, isLoading and the like)
 * can read it from any ContextWrapper. Results go out as local broadcasts: loaded, not loaded,
 * expanded, saved or error. The error and not-loaded broadcasts carry the status name. The static
 * currentPlaylist is shared with callers: expand and save read it, and a successful load or expand
 * replaces it. A cancel is handled in onStartCommand on the main thread, which flags the loader
 * and expander that the worker is still running.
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

public class Shoutcastradio_1617284122_2c452517f5_PlaylistManager extends IntentService {
	
	/**
	 * Shared by the action and broadcast names and exposed by getPrefix; the extras use a shorter
	 * prefix of their own.
	 */
	private static final String PREFIX = "com.dalnelio.jjmht.Shoutcastradio_1617284122_2c452517f5.PlaylistManager.";

	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	
	/**
	 * Always carries EXTRA_STATUS, plus EXTRA_FILENAME or EXTRA_PLAYLIST_ID when those are
	 * non-null.
	 */
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	
	static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	
	static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	
	static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String EXTRA_FILENAME = "com.dalnelio.jjmht.PlaylistManager.extra.FILENAME";
	
	public static final String EXTRA_PLAYLIST_ID = "com.dalnelio.jjmht.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Private, so callers outside this class get it only through createLoadIntent, which sets it
	 * to 0; when the extra is absent, the load defaults to one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalnelio.jjmht.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	static final String EXTRA_STATUS = "com.dalnelio.jjmht.PlaylistManager.extra.STATUS";
	
	public static final String EXTRA_FILES_RES_ID = "com.dalnelio.jjmht.PlaylistManager.extra.FILES_RES_ID";
	
	public static final String EXTRA_TITLES_RES_ID = "com.dalnelio.jjmht.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalnelio.jjmht.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalnelio.jjmht.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalnelio.jjmht.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
    public static String getPrefix() {
        return PREFIX;
    }
	
	/**
	 * Static, so it is shared across service instances and callers; written by setCurrentPlaylist
	 * and by the loaded/expanded broadcast builders on the worker thread.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread; it holds the loader for either a load or a save.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Never reset, so once a cancel arrives it stays set for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Mirrors the last value setStatus persisted; the broadcasts and onDestroy read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private static final String SHARED_PREFS_NAME = "com.dalnelio.jjmht.Shoutcastradio_1617284122_2c452517f5.PlaylistManager";
	
	private static final String SHARED_PREFS_KEY_STATUS = "STATUS";
	
	private LocalBroadcastManager broadcastManager;
	
	public Shoutcastradio_1617284122_2c452517f5_PlaylistManager() {
		super("Shoutcastradio_1617284122_2c452517f5_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN only when the key was never written; otherwise the persisted value stays
	 * after the service stops, and valueOf throws if the stored name is not a constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus toReturn = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME , Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(SHARED_PREFS_KEY_STATUS)) {
				String statusName = prefs.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				toReturn = PlaylistStatus.valueOf(statusName);
			}
		}
		return toReturn;
	}
	
	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, so this load never ends as
	 * STALE.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent toReturn = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1617284122_2c452517f5_PlaylistManager.class);
		toReturn.putExtra(EXTRA_FILENAME, filename);
		toReturn.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return toReturn;
	}
	
	/**
	 * EXPANDING counts as loading too, so the value stays true through a load followed by an
	 * expand.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (
			status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING
		);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (
			status == PlaylistStatus.EXPANDING
		);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (
			status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING
		);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override	public void onCreate() {
		super.onCreate();
		// Must be set before onHandleIntent runs, because every broadcast goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before super queues the intent, so a cancel reaches a load or
		// expand the worker is already running; the loader state and expander.cancel() are what
		// their own checks then see.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued here, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader used for saving is left alone so a write is never cancelled on destroy; an
		// active expander is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				boolean isActive = playlistFile.isPending() || playlistFile.isRunning();
				if (isActive) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			boolean isStillActive = expander.isPending() || expander.isRunning();
			if (isStillActive) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// load
				
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				Playlist loadedPlaylist = null;
				
				// A null filename is dropped from the error broadcast, but an empty one is
				// included.
				if (filename != null && !"".equals(filename)) {
					loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// This check comes after loadPlaylist has set its own status, so a cancel
				// overwrites that status, for example ERROR_LOADING, with CANCELLED_LOADING.
				if (cancelled 
						|| (playlistFile != null && playlistFile.isCancelled()) 
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);				
				} else {
					
					// A null result covers STALE, NOT_FOUND and ERROR_LOADING, a failed load included.
					// The status extra lets receivers tell these apart.
					if (loadedPlaylist != null) {
						// if we found it, broadcast that the playlist was loaded
						Intent broadcastIntent = buildBroadcastIntent(loadedPlaylist, filename);
						// buildBroadcastIntent also makes loadedPlaylist the currentPlaylist.
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						// if not, broadcast the fact we couldn't find it
						Intent broadcastIntent = buildBroadcastNotLoadedIntent(filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// expand
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// Works on a snapshot of the shared playlist, so a later setCurrentPlaylist does
				// not affect this expansion.
				Playlist initialPlaylist = currentPlaylist;
				if (initialPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist expandedPlaylist = null;
				String playlistId = initialPlaylist.id;

				// These four resource ids name string arrays that are passed to expand in this
				// order; each defaults to 0 when the extra is missing.
				int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				boolean save = false;
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, so a save request with no filename ends in
				// savePlaylist reporting ERROR_SAVING after the expanded broadcast.
				if (!("".equals(filename))) {
					save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, initialPlaylist.id);
					return;
				} else if (initialPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.name);
						if (expander != null) {
							String[] itemNamesArray = resources.getStringArray(fileResId);
							String[] titleArray = resources.getStringArray(titleResId);
							String[] descriptionArray = resources.getStringArray(descriptionResId);
							String[] trackTypeArray = resources.getStringArray(trackTypeResId);
							
							// The metadata is copied onto the expander before expand, so that the
							// playlist it builds keeps them.
							expander.description = initialPlaylist.description;
							expander.location = initialPlaylist.location;
							expander.category = initialPlaylist.category;
							expander.image = initialPlaylist.image;
							
							expandedPlaylist = expander.expand(
								itemNamesArray
								, titleArray 
								, descriptionArray 
								, trackTypeArray
							).toPlaylist();
						}
					}
				}
				// Cancellation is tested first, so a cancelled expander reports
				// CANCELLED_EXPANDING even when expand returned a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					// The order here is: set the status, notify AudioService, then broadcast
					// (which also sets currentPlaylist), and only then save.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					Intent broadcastIntent = buildBroadcastExpandedIntent(expandedPlaylist);				
					broadcastManager.sendBroadcast(broadcastIntent);
					if (save) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);				
				}
			} else if (ACTION_SAVE.equals(action)) {
				// save
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; if none is, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlistToSave = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist toReturn = null;
		// Replacing the field lets onStartCommand and onDestroy cancel this particular loader.
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// Taken before the read, so the age is measured from the start of the read.
				long now = System.currentTimeMillis();
				playlistFile.read(this, filename);
				// Sets ERROR_LOADING even on a cancel; onHandleIntent later replaces that with
				// CANCELLED_LOADING.
				if (playlistFile.isCancelled() || playlistFile.isFailed()) {
					// cancelled or failed: an error, which a cancel turns into CANCELLED_LOADING
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					long lastModTimestamp = playlistFile.timestamp;
					long diff = now - lastModTimestamp;
					// For example, with maxAge 86,400,000 (one day) and a file last written 25
					// hours ago, diff is 90,000,000, which exceeds maxAge, so the result is STALE
					// and the method returns null. A timestamp in the future gives diff < 0 and is
					// also STALE, and maxAge 0 skips the test.
					if (maxAge > 0 && (diff < 0 || diff > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						toReturn = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before any broadcast goes out.
						AudioService.onPlaylistLoaded(toReturn);
					}
				}
			} catch (FileNotFoundException se) {			
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return toReturn;
	}
	
	private void setStatus(PlaylistStatus status) {
		// The field is set first so broadcasts read the new value; commit() writes synchronously,
		// so getStatus sees the value once this returns.
		this.status = status;
		saveStatus(SHARED_PREFS_KEY_STATUS, status);
	}
	
	private void saveStatus(String key, PlaylistStatus statusToSave) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME , Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, statusToSave.name());
				editor.commit();
			}
		}
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null
				&& filename != null) {
			if (!"".equals(filename)) {
				// SAVING is set before the loader is replaced, so onDestroy skips cancelling it.
				setStatus(PlaylistStatus.SAVING);
				playlistFile = new Playlist.PlaylistLoader(playlist);
				if (playlistFile == null) {
					return;
				}
				try {
					playlistFile.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached on a null playlist, a null or empty filename, or an IOException during the
		// write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Reads the status field, so it must be called after setStatus has set the outcome.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
		
	/**
	 * It also sets currentPlaylist as a side effect, which is how a successful load becomes the
	 * current playlist.
	 */
	private Intent buildBroadcastIntent(Playlist playlist, String filename) {
		Intent toReturn = new Intent();
		toReturn.setAction(BROADCAST_PLAYLIST_LOADED);
		toReturn.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		toReturn.putExtra(EXTRA_FILENAME, filename);
		toReturn.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		return toReturn;
	}
	
	private Intent buildBroadcastNotLoadedIntent(String filename) {
		Intent toReturn = new Intent();
		toReturn.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		toReturn.addCategory(Intent.CATEGORY_DEFAULT);
		// Tells receivers why the load produced nothing: STALE, NOT_FOUND or ERROR_LOADING.
		toReturn.putExtra(EXTRA_STATUS, status.name());
		toReturn.putExtra(EXTRA_FILENAME, filename);
		return toReturn;
	}
	
	private Intent buildBroadcastExpandedIntent(Playlist playlist) {
		Intent toReturn = new Intent();
		toReturn.setAction(BROADCAST_PLAYLIST_EXPANDED);
		toReturn.addCategory(Intent.CATEGORY_DEFAULT);
		// This is what makes the expanded playlist the current playlist for later saves and
		// expansions.
		currentPlaylist = playlist;
		toReturn.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		return toReturn;
	}
}

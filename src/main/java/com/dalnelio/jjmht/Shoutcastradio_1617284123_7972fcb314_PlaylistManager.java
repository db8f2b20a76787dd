/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through app-local broadcasts. onHandleIntent picks a branch by action;
 * loadPlaylist, the expand branch and savePlaylist each move a status through setStatus. setStatus
 * mirrors the status into SharedPreferences so that static helpers such as isBusy can read it from
 * any Context. The static currentPlaylist holds the last loaded or expanded playlist, and both
 * expand and save work on it, so a load must come first. A cancel is caught in onStartCommand,
 * which runs before the intent is queued, and it flags whichever loader or expander is running.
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

public class Shoutcastradio_1617284123_7972fcb314_PlaylistManager extends IntentService {

	private static final String PACKAGE = "com.dalnelio.jjmht.PlaylistManager";

	private static final String BROADCAST_PREFIX = 
			"com.dalnelio.jjmht.Shoutcastradio_1617284123_7972fcb314.PlaylistManager.broadcast.";

	public static final String BROADCAST_PLAYLIST_LOADED = 
			BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
			BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = 
			BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = 
			BROADCAST_PREFIX + "ERROR";

	/**
	 * Extra keys are built from PACKAGE, which is a different string from the action and broadcast
	 * prefixes, so senders and receivers should use these constants instead of rebuilding the
	 * keys.
	 */
	public static final String EXTRA_FILENAME = PACKAGE + ".extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE + ".extra.MAX_AGE_MILLISECS";
	/**
	 * These resource ids name the string arrays read by the expand branch; a missing extra arrives
	 * as 0.
	 */
	public static final String EXTRA_FILES_RES_ID = PACKAGE + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = PACKAGE + ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE + ".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE + ".extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = PACKAGE + ".extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = PACKAGE + ".extra.STATUS";

	public static final String ACTION_PREFIX = 
			"com.dalnelio.jjmht.Shoutcastradio_1617284123_7972fcb314.PlaylistManager.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String PREFS_FILE_NAME = 
			"com.dalnelio.jjmht.Shoutcastradio_1617284123_7972fcb314.PlaylistManager";

	/**
	 * setStatus stores the enum name under this key, and readStatus parses it back with valueOf.
	 */
	public static final String PREFS_PLAYLIST_STATUS = "STATUS";

	/** One day. */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

	/**
	 * Builds an explicit ACTION_LOAD intent for this service; because it always sets a max age,
	 * the one-day default in onHandleIntent applies only to intents built without that extra.
	 */
	static Intent createLoadIntent(Context context, 
			String filename) {
		Intent i = new Intent(ACTION_LOAD, 
				null, 
				context, 
				Shoutcastradio_1617284123_7972fcb314_PlaylistManager.class);

		i.putExtra(EXTRA_FILENAME, filename);

		// A max age of zero disables the staleness check.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 
				0L);

		return i;
	}

	/**
	 * Static, so it outlives each service instance; the loaded and expanded broadcast helpers set
	 * it, setCurrentPlaylist can also set it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Set on the main thread by onStartCommand and read on the worker thread; it is never reset,
	 * so every later LOAD or EXPAND handled by this instance is reported as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * The same field holds the reader during a load and the writer during a save; onDestroy and
	 * onStartCommand cancel through it.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * In-memory copy of the last setStatus value; error and not-loaded broadcasts send its name as
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager; 

	public Shoutcastradio_1617284123_7972fcb314_PlaylistManager() {
		super("Shoutcastradio_1617284123_7972fcb314_PlaylistManager");		
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	private void broadcastError(String filename, 
			String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(i);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * LOADING alone does not count as busy, while isLoading also counts EXPANDING.
	 */
	static boolean isBusy(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.SAVING
				|| s == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, is not found or hits an IO error.
	 * A cancel or loader failure sets ERROR_LOADING, which the caller turns into
	 * CANCELLED_LOADING for a cancel.
	 */
	private Playlist loadPlaylist(String filename, 
			long maxAgeMillis) {
		Playlist p = null;

		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return p;

		try {
			// The time is taken before the read, so a slow read does not add to the measured age.
			long timeNow = System.currentTimeMillis();
			loader.read(this, filename);
			if (loader.isCancelled() || loader.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return p;
			}

			long age = timeNow - loader.timestamp;
			// Example: with the one-day default of 86,400,000 ms, a file stamped 90,000,000 ms ago
			// is STALE; a timestamp in the future gives a negative age and is STALE too.
			if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return p;
			}

			// The playlist is built only after the freshness check, and AudioService is told
			// before the caller broadcasts.
			p = loader.getPlaylist(this);

			setStatus(PlaylistStatus.FRESH);

			AudioService.onPlaylistLoaded(p);
		}
		catch (FileNotFoundException fnf) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ie) {
			ie.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return p;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop loader and expander
		if (status != PlaylistStatus.SAVING) {			
			// The loader is not cancelled during SAVING, when it is writing the file; the expander
			// is cancelled in any state.
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			// LOADING is persisted first so that isLoading, called from another component, returns
			// true during the read.
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
					DEFAULT_MAX_AGE_MILLISECS);

			// An empty or missing filename is reported with BROADCAST_ERROR, not
			// BROADCAST_PLAYLIST_NOT_LOADED.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, 
					maxAgeMillis);			
			// A cancel takes precedence over a result, so a playlist read just before the cancel
			// is discarded; an expander cancelled by an earlier EXPAND in this instance also
			// counts.
			if (cancelled || (loader != null && loader.isCancelled()) 
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if (playlist != null) {
				broadcastPlaylistLoaded(filename, 
						playlist);
			}
			else {
				// EXTRA_STATUS tells why: STALE, NOT_FOUND or ERROR_LOADING, also when the loader
				// failed.
				broadcastPlaylistNotLoaded(filename);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// EXPAND works on whatever currentPlaylist holds, so a LOAD or setCurrentPlaylist has
			// to come first.
			Playlist p = currentPlaylist;
			if (p == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, 
						null);
				return;
			}

			String playlistId = p.id;

			// A missing extra leaves id 0, which is not a valid resource id for getStringArray.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 
					0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 
					0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 
					0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 
					0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
			boolean save = (!"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

			Playlist expanded = null;

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, 
						p.id);
				return;
			}
			else {
				Resources r = getResources();
				if (r != null) {
					// Kept in a field so that onStartCommand and onDestroy can cancel it while
					// expand runs.
					expander = new Playlist.PlaylistExpander(p.id, 
							p.name);
					if (expander != null) {					
						String[] files = r.getStringArray(filesResId); 
						String[] titles = r.getStringArray(titlesResId);
						String[] descriptions = r.getStringArray(descriptionsResId);
						String[] trackTypes = r.getStringArray(trackTypesResId);

						// Metadata is copied from the source playlist, since expand receives only
						// the four arrays.
						expander.description = p.description;
						expander.category = p.category;
						expander.location = p.location;
						expander.image = p.image;

						expanded = expander.expand(files, 
								titles, 
								descriptions, 
								trackTypes)
								.toPlaylist();
					}
				}
			}

			// Checked before the result, so a cancel during expand discards a built playlist.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			else if (expanded != null) {
				// broadcastPlaylistExpanded replaces currentPlaylist with the expanded playlist,
				// so a later SAVE writes the expanded version.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expanded);
				broadcastPlaylistExpanded(expanded);
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			// The save runs in the same worker call after the broadcast, so the status goes
			// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
			if (save)
				savePlaylist(expanded, filename);
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever currentPlaylist holds when this intent is handled.
			savePlaylist(currentPlaylist, 
					filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches the loader
		// or expander while onHandleIntent is still busy; the cancel intent is still passed to
		// super and later reaches the empty branch.
		if (intent != null 
				&& ACTION_CANCEL.equals(intent.getAction())
				) {
			cancelled = true;

			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();

			// stopSelf without a start id asks to stop the whole service, whatever intents are
			// still queued.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_EXPANDED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			// Storing the playlist here makes a successful expand the new current playlist.
			currentPlaylist = playlist;
			i.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
			broadcastManager.sendBroadcast(i);
		}
	}

	private void broadcastPlaylistLoaded(String filename, 
			Playlist playlist) {
		if (playlist != null) {
			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_LOADED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			i.putExtra(EXTRA_FILENAME, filename);
			i.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);

			broadcastManager.sendBroadcast(i);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {		
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
		i.putExtra(EXTRA_STATUS, status.name());
		i.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(i);
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus defaultValue = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences(PREFS_FILE_NAME, 
				Context.MODE_PRIVATE);
		// If nothing has been written yet, the result is UNKNOWN; in this code only writeStatus
		// stores values, and it stores enum names, so valueOf can parse them.
		if (preferences != null && preferences.contains(PREFS_PLAYLIST_STATUS)) 
			return PlaylistStatus.valueOf(preferences.getString(PREFS_PLAYLIST_STATUS, 
					defaultValue.name()));

		return defaultValue;
	}

	private void savePlaylist(Playlist playlist, 
			String filename) {
		if (playlist == null 
				|| filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, 
					null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Wraps the playlist to be written and replaces any loader left from an earlier load.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;

		try {
			loader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			// Returning here skips the shared error path below, which handles only IOException.
			return;
		}
		catch (IOException oe) {
			oe.printStackTrace();
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, 
				null);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Every status change goes through here, so the field and the persisted value stay in step.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		writeStatus(PREFS_PLAYLIST_STATUS, 
				status);
	}

	private void writeStatus(String name, 
			PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(PREFS_FILE_NAME, 
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(name, value.name());
				// commit writes before returning, unlike apply, so the status is stored by the
				// time the next step runs.
				editor.commit();
			}
		}
	}
}

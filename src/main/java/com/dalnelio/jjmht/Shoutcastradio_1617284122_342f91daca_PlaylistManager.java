/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a playlist file and
 * checking its age, expanding the loaded playlist from string-array resources, and saving it.
 * Every step records a PlaylistStatus both in a field and in SharedPreferences, so the static
 * helpers can read it from other components. Results go out as local broadcasts. The static
 * currentPlaylist carries data between jobs: a load sets it, an expand reads it and replaces it,
 * and a save writes it. A cancel is handled on the main thread in onStartCommand, which sets flags
 * that the worker checks after each long step.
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

public class Shoutcastradio_1617284122_342f91daca_PlaylistManager extends IntentService {
	/**
	 * Set on the main thread by a cancel intent and read on the worker thread after a load or
	 * expand, so it must be volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * The last value passed to setStatus; broadcasts report it as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The loader or writer of the current job, held in a field so that onStartCommand and
	 * onDestroy can cancel it from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	
	private LocalBroadcastManager broadcastManager;

	private static final String PACKAGE_NAME = "com.dalnelio.jjmht.";
	private static final String INTENT_PREFIX = PACKAGE_NAME + "Shoutcastradio_1617284122_342f91daca.PlaylistManager.";
	
	private static final String EXTRA_PREFIX = PACKAGE_NAME + "PlaylistManager.";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS_NAME = "com.dalnelio.jjmht.Shoutcastradio_1617284122_342f91daca.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	public static final String ACTION_LOAD = INTENT_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = INTENT_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = INTENT_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = INTENT_PREFIX + "action.CANCEL";
	
	private static final String MESSAGE_PLAYLIST_LOADED = "com.dalnelio.jjmht.Shoutcastradio_1617284122_342f91daca.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String MESSAGE_PLAYLIST_NOT_LOADED = "com.dalnelio.jjmht.Shoutcastradio_1617284122_342f91daca.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String MESSAGE_PLAYLIST_EXPANDED = "com.dalnelio.jjmht.Shoutcastradio_1617284122_342f91daca.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String MESSAGE_PLAYLIST_SAVED = "com.dalnelio.jjmht.Shoutcastradio_1617284122_342f91daca.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String MESSAGE_ERROR = "com.dalnelio.jjmht.Shoutcastradio_1617284122_342f91daca.PlaylistManager.broadcast.ERROR";
		
	/**
	 * Static, so it outlives this service instance and is shared by every job and every caller of
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	
	public Shoutcastradio_1617284122_342f91daca_PlaylistManager() {
		super("Shoutcastradio_1617284122_342f91daca_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return INTENT_PREFIX;
	}
	
	/**
	 * Reads the status persisted by setStatus and returns UNKNOWN when none has been stored yet;
	 * valueOf throws if the stored text is not an enum name.
	 */
	static PlaylistStatus loadStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return loadStatus(context) == PlaylistStatus.EXPANDING;		
	}
	
	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A max age of 0 makes loadPlaylist skip the age check, so the file is accepted however old it
	 * is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Shoutcastradio_1617284122_342f91daca_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // never stale
		return intent;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * The loader is left alone while status is SAVING, so a write that is in progress is not
	 * interrupted; a running expander is always cancelled.
	 */
	@Override public void onDestroy() {
		// Interrupt any load or expansion that is still in progress.
		if (status != PlaylistStatus.SAVING && playlistStore != null && 
				(playlistStore.isRunning() || playlistStore.isPending())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending()))
			playlistBuilder.cancel();
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread as soon as the intent arrives, before it is queued, so a cancel
	 * takes effect while the worker is still busy with an earlier job; the intent is still queued,
	 * and onHandleIntent then ignores it.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			// Treat the cancel action specially.
			if (playlistStore != null)
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistBuilder != null)
				playlistBuilder.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Called on the worker thread for one queued intent at a time, so jobs never overlap each
	 * other.
	 */
	@Override protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);		
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, a file older than one day is treated as stale.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			Playlist playlist;
			// A null or empty filename fails at once with ERROR_LOADING and an error broadcast
			// that carries no usable name.
			if (filename != null && !"".equals(filename)) {
				playlist = loadPlaylist(filename, maxAge);
				// A cancel may arrive during the read; in that case nothing is broadcast as
				// loaded, even if the read produced a playlist.
				if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
						(playlistBuilder != null && playlistBuilder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
			}
			else {
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null) {
				if (playlist != null) {
					Intent messageIntent = new Intent();
					messageIntent.setAction(MESSAGE_PLAYLIST_LOADED);
					messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast, so a receiver that calls getCurrentPlaylist gets
					// the new playlist.
					currentPlaylist = playlist;
					messageIntent.putExtra(EXTRA_FILENAME, filename);
					messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(messageIntent);
				}
			}
			else {
				// Reached when loadPlaylist returned null. Status is then STALE, NOT_FOUND or
				// ERROR_LOADING, also when the loader failed without throwing.
				Intent messageIntent = new Intent();
				messageIntent.setAction(MESSAGE_PLAYLIST_NOT_LOADED);
				messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
				messageIntent.putExtra(EXTRA_STATUS, status.name());
				messageIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(messageIntent);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist playlist, expandedPlaylist;
			// Expanding needs a playlist from an earlier load; without one it ends with
			// ERROR_EXPANDING and no filename or id.
			if ((playlist = currentPlaylist) != null) {
				// Kept so the error broadcasts below can still name the playlist.
				String plId = playlist.id;
				// The four array ids default to 0; the caller must supply all of them, because
				// each one is read with getStringArray.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving is requested only with a non-empty filename. A null filename still passes
				// this test, and savePlaylist then reports ERROR_SAVING.
				boolean save = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
				String[] paths, titles, descriptions, types;
				if (cancelled) {
					expandedPlaylist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null) {
					Resources res;
					if ((res = getResources()) != null) {			
						playlistBuilder = new Playlist.PlaylistExpander(playlist.id, 
								playlist.name);
						if (playlistBuilder != null) {
							paths = res.getStringArray(filesResId);
							titles = res.getStringArray(titlesResId);
							descriptions = res.getStringArray(descrsResId);
							types = res.getStringArray(typesResId);
							
							// Copy the fields of the unexpanded playlist into the expander.
							playlistBuilder.description = playlist.description;
							playlistBuilder.location = playlist.location;
							playlistBuilder.category = playlist.category;
							playlistBuilder.image = playlist.image;
							
							// build playlist
							expandedPlaylist = playlistBuilder.expand(paths, titles, descriptions, types).toPlaylist();
						}
						else {
							expandedPlaylist = null;
						}
					}
					else {
						expandedPlaylist = null;
					}
				}
				else {
					expandedPlaylist = null;
				}
	
				// Checked after building because a cancel from onStartCommand can arrive while
				// expand or toPlaylist runs.
				if (playlistBuilder != null && playlistBuilder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, plId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the expanded playlist before the broadcast goes
					// out.
					AudioService.onPlaylistExpanded(expandedPlaylist);
							
					if (expandedPlaylist != null) {
						Intent messageIntent = new Intent();
						messageIntent.setAction(MESSAGE_PLAYLIST_EXPANDED);
						messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						messageIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(messageIntent);
					}
					
					// Runs after the expanded broadcast, so the status then moves on to SAVING and
					// then SAVED or ERROR_SAVING.
					if (save)
						savePlaylist(expandedPlaylist, filename);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, plId);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Writes whatever currentPlaylist holds at the time; if no playlist was loaded, the
			// result is ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Do nothing; onStartCommand has handled this already.
		}
	}

	/**
	 * Returns a playlist only when it is fresh, and leaves status as FRESH, STALE, NOT_FOUND or
	 * ERROR_LOADING. Example: start 10000, file timestamp 4000, maxAge one day gives dt 6000,
	 * which is within the limit, so the playlist is fresh. A timestamp later than start gives a
	 * negative dt, which counts as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Taken before the read, so time spent reading does not count toward the file's
				// age.
				long start = System.currentTimeMillis();
				playlistStore.read(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
					long timestamp = playlistStore.timestamp;
					long dt;
					if (maxAge <= 0 || ((dt = (start - timestamp)) >= 0 && dt <= maxAge)) {
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;		
	}
	
	/**
	 * Returns early only after a successful write and its broadcast; every other path, including a
	 * null playlist or an empty filename, ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any loader left from a load; because status is already SAVING, onDestroy
			// will not cancel this one.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null)
				return;
			try {
				playlistStore.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The field serves this instance, and the preference serves loadStatus callers in other
	 * components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref(PREF_STATUS, status);
	}
	
	private void saveStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs;
		SharedPreferences.Editor editor;
		if ((prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)) != null &&
				(editor = prefs.edit()) != null) {
			editor.putString(key, status.name());
			// commit writes synchronously on the worker thread, so the new status is stored before
			// any broadcast that follows it.
			editor.commit();
		}
	}
	
	/**
	 * Always carries the current status; the filename and the playlist id are added only when they
	 * are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(MESSAGE_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(MESSAGE_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}	
}

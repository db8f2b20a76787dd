/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread. Each
 * outcome goes out as a local broadcast, and the current step is stored as a status name in
 * private shared preferences, so the static helpers can answer loading or busy queries from any
 * context. A successful load or expand stores its playlist in a static slot that later expand and
 * save requests read. A load, or setLastPlaylist, must therefore come before them. Cancel requests
 * are acted on as they arrive and flag whichever loader or expander is in flight.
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

public class Shoutcastradio_1617284122_bdc5d68def_PlaylistManager extends IntentService {
	public Shoutcastradio_1617284122_bdc5d68def_PlaylistManager() {
		super("Shoutcastradio_1617284122_bdc5d68def_PlaylistManager");
	}

	/* package */ static final String ACTION_PREFIX =
			"com.dalnelio.jjmht.Shoutcastradio_1617284122_bdc5d68def.PlaylistManager.";
	/* package */ static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/* package */ static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	/* package */ static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/* package */ static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/* package */ static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.dalnelio.jjmht.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/* package */ static final String EXTRA_FILENAME = "com.dalnelio.jjmht.PlaylistManager.extra.FILENAME";
	/* package */ static final String EXTRA_FILES_RES_ID = "com.dalnelio.jjmht.PlaylistManager.extra.FILES_RES_ID";
	/* package */ static final String EXTRA_MAX_AGE_MILLISECS =
			"com.dalnelio.jjmht.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/* package */ static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.dalnelio.jjmht.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/* package */ static final String EXTRA_STATUS = "com.dalnelio.jjmht.PlaylistManager.extra.STATUS";
	/* package */ static final String EXTRA_PLAYLIST_ID = "com.dalnelio.jjmht.PlaylistManager.extra.PLAYLIST_ID";
	/* package */ static final String EXTRA_TITLES_RES_ID =
			"com.dalnelio.jjmht.PlaylistManager.extra.TITLES_RES_ID";
	/* package */ static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.dalnelio.jjmht.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/* package */ static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	/* package */ static final String BROADCAST_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	/* package */ static final String BROADCAST_PLAYLIST_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	/* package */ static final String BROADCAST_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	/* package */ static final String BROADCAST_PLAYLIST_SAVED =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	/* package */ static final String PREF_STATUS = "STATUS";
	/* package */ static final String SHARED_PREF_NAME = "com.dalnelio.jjmht.Shoutcastradio_1617284122_bdc5d68def.PlaylistManager";

	/* package */ static Intent createLoadIntent(Context context, String filename) {
		// Builds an explicit load request. The max age of 0 turns the staleness check off, because
		// loadPlaylist compares ages only when maxAge is above zero. An intent without this extra
		// gets one day instead.
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Shoutcastradio_1617284122_bdc5d68def_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Set in onCreate and used by every broadcast method, so all broadcasts stay inside this app's
	 * process.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile.
	 */
	private volatile boolean cancelled;

	/**
	 * The current expander and loader are kept in fields so that cancel handling and onDestroy on
	 * the main thread can reach the ones the worker thread is using.
	 */
	private volatile Playlist.PlaylistExpander expander;

	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Static, so the result of a load survives this service instance stopping and is still there
	 * for a later expand or save request while the process lives.
	 */
	private static Playlist lastPlaylist;
	/**
	 * In-memory copy of the last status passed to updateStatus; broadcastError and the not-loaded
	 * broadcast report this value to receivers.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		PlaylistStatus error = PlaylistStatus.UNKNOWN;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.read(this, filename);
				// On cancel or failure, null is returned as ERROR_LOADING; the caller turns a cancel
				// into CANCELLED_LOADING.
				if (loader.isCancelled() || loader.isFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				// Example: with maxAge of one day (86,400,000 ms) and a file timestamp two days
				// old, age is 172,800,000, so the status becomes STALE and null is returned. A
				// timestamp later than now gives a negative age and is stale too.
				long age = now - loader.timestamp;
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					updateStatus(PlaylistStatus.STALE);
				} else {
					// Only a playlist that passed the age check is built and handed to
					// AudioService.
					playlist = loader.getPlaylist(this);
					updateStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException fnfe) {
				// A missing file yields NOT_FOUND and other I/O errors yield ERROR_LOADING; either
				// is written once after the try.
				error = PlaylistStatus.NOT_FOUND;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				error = PlaylistStatus.ERROR_LOADING;
			}
			if (error != PlaylistStatus.UNKNOWN) {
				updateStatus(error);
			}
		}
		return playlist;
	}

	/* package */ static PlaylistStatus readStatus(ContextWrapper context) {
		// Returns UNKNOWN when no status was ever stored. valueOf needs the stored text to match a
		// constant name exactly, which holds for values written through saveStatus.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREF_NAME, 
				Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_STATUS)) {
			String statusName = preferences.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/* package */ static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;	
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean failed = false;
		// A missing playlist or an empty filename skips the write and goes straight to
		// ERROR_SAVING with an error broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
			failed = true;
		} else {
			updateStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				// A successful write records SAVED before broadcasting; an IOException falls
				// through to the failure branch below.
				loader.write(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				failed = true;
			}
		}
		if (failed) {
			// The status is set first because broadcastError copies the status field into the
			// intent.
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void updateStatus(PlaylistStatus newStatus) {
		// Updates the field and the persisted copy together, so readStatus callers see the same
		// value; saveStatus commits synchronously.
		status = newStatus;
		saveStatus(PREF_STATUS, newStatus);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences preferences = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
		if (preferences != null) {
			android.content.SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn the kind of failure from EXTRA_STATUS, so callers must set the status
		// before calling. Filename and playlist id are added only when non-null.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/* package */ static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	/* package */ static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/* package */ static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// Both LOADING and EXPANDING count as loading.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/* package */ static boolean isBusy(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// Busy means a save or an expand is in progress; a plain load does not count.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained before any intent is handled, since every broadcast goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// NB a running save must not be cancelled
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			// Marking the loader CANCELLED makes isCancelled true, which onHandleIntent reports as
			// CANCELLED_LOADING.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent passedIntent) {
		if (passedIntent == null) {
			return;
		}
		String action = passedIntent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is persisted before any work, so isLoading reports true while the file is
			// read.
			updateStatus(PlaylistStatus.LOADING);
			String filename = passedIntent.getStringExtra(EXTRA_FILENAME);
			// Without this extra, a playlist older than one day is rejected as stale.
			long maxAge = passedIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			String playlistId = null; 
			if (filename == null || "".equals(filename)) {
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, playlistId);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAge);
			// Cancellation takes precedence over any result. A set cancel flag, a cancelled loader
			// or a cancelled expander reports CANCELLED_LOADING even if a playlist was read.
			if (cancelled || (loader != null && loader.isCancelled()) || 
					(expander != null && expander.isCancelled())) {
				updateStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, playlistId);
			} else if (playlist != null) {
				if (playlist != null) {
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_LOADED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					// The loaded playlist becomes the source for later expand and save requests.
					lastPlaylist = playlist;
					intent.putExtra(EXTRA_FILENAME, filename);
					intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(intent);
				}
			} else {
				// A null result without a cancel means NOT_FOUND, STALE or ERROR_LOADING, and the
				// receiver gets that status in EXTRA_STATUS.
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_STATUS, status.name());
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			updateStatus(PlaylistStatus.EXPANDING);
			String playlistId = null;
			// Expansion builds on the last stored playlist; with none, it fails at once with
			// ERROR_EXPANDING.
			Playlist playlist = lastPlaylist;
			if (playlist != null) {
				playlistId = playlist.id;
			} else {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			// All four ids must name string-array resources. The default 0 names none, and
			// getStringArray throws for it.
			int filesId = passedIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesId = passedIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsId = passedIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesId = passedIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = passedIntent.getStringExtra(EXTRA_FILENAME);
			// Saving is considered only when the filename is not empty. A null filename still
			// reads the flag, and savePlaylist then fails it as ERROR_SAVING.
			boolean save = !"".equals(filename) ?
					passedIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false): false;
			Playlist expanded = null;
			if (cancelled) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else {
				// load the resource arrays
				Resources resources = null;
				if (playlist != null) {
					resources = getResources();
				}
				if (resources != null) {
					// create expander using previous playlist details
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					if (expander != null) {
						String[] files = resources.getStringArray(filesId);
						String[] titles = resources.getStringArray(titlesId);
						String[] descriptions = resources.getStringArray(descriptionsId);
						String[] trackTypes = resources.getStringArray(trackTypesId);
						expander.description = playlist.description;
						expander.category = playlist.category;
						expander.location = playlist.location;
						expander.image = playlist.image;
						expanded = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
					}
				}
			}
			// Checked after expansion, so a cancel that arrived during expand() discards the
			// result.
			if (expander != null && expander.isCancelled()) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expanded != null) {
				// On success AudioService is told first, then the expanded playlist replaces the
				// stored one and is broadcast. The optional save comes last and writes that same
				// playlist.
				updateStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expanded);
				if (expanded != null) {
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					lastPlaylist = expanded;
					intent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					broadcastManager.sendBroadcast(intent);
				}
				if (save) {
					savePlaylist(expanded, filename);
				}
			} else {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Writes whichever playlist was last loaded, expanded or set through setLastPlaylist.
			updateStatus(PlaylistStatus.SAVING);
			Playlist playlist = lastPlaylist;
			String filename = passedIntent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, so a cancel takes effect while the
		// worker is still busy. super still queues the intent, and onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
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
}

/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Each step records a PlaylistStatus in
 * the status field and also in private SharedPreferences, so the static is...() checks can read
 * progress from any context without binding to the service. A loaded or expanded playlist becomes
 * the static currentPlaylist. A later EXPAND uses it as its source and a SAVE writes it out, so
 * both need an earlier LOAD or a call to setCurrentPlaylist. CANCEL is caught in onStartCommand on
 * the main thread, where it flags the running loader or expander and stops the service.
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

public class Shoutcastradio_1617284122_5ae37f701b_PlaylistManager extends IntentService {

	// Action prefix
	static final String ACTION_PREFIX = "com.dalnelio.jjmht.Shoutcastradio_1617284122_5ae37f701b.PlaylistManager.";

	// Status-related key(s)
	static final String STATUS_KEY = "STATUS";

	// Action(s)
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Broadcast(s)
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	/**
	 * Sent when a load finishes without a playlist, carrying EXTRA_STATUS and EXTRA_FILENAME.
	 */
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	/**
	 * Sent for rejected input, cancellation and failures of any action; EXTRA_STATUS always holds
	 * the status set just before it.
	 */
	static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// Parameter(s)
	static final String EXTRA_FILENAME = "com.dalnelio.jjmht.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "com.dalnelio.jjmht.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Array resource IDs used by EXPAND; an ID left out of the intent reads as 0.
	 */
	static final String EXTRA_FILES_RES_ID = "com.dalnelio.jjmht.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.dalnelio.jjmht.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalnelio.jjmht.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalnelio.jjmht.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_STATUS = "com.dalnelio.jjmht.PlaylistManager.extra.STATUS";
	/**
	 * Honoured only by EXPAND, and only when the filename extra is not the empty string.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalnelio.jjmht.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Read as a long: 0 or a negative value turns off the age check in loadPlaylist.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.dalnelio.jjmht.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Current (loaded or expanded) playlist
	private static Playlist currentPlaylist = null;

	// Action-related
	private volatile boolean cancelled;
	/**
	 * Set in onCreate, so every broadcast helper relies on onCreate having run first.
	 */
	private LocalBroadcastManager broadcastManager;

	// PlaylistLoader (may be writing)
	private volatile Playlist.PlaylistLoader loader;

	// PlaylistExpander
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Holds the value last written to SharedPreferences; broadcastError and the NOT_LOADED
	 * broadcast send it as EXTRA_STATUS, and onDestroy reads it so that a save in progress is not
	 * cancelled.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Shoutcastradio_1617284122_5ae37f701b_PlaylistManager() {
		super("Shoutcastradio_1617284122_5ae37f701b_PlaylistManager");
	}

	// Create an intent to load the specified playlist
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent =
				new Intent(ACTION_LOAD, null, context,
						Shoutcastradio_1617284122_5ae37f701b_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		// Accept the saved playlist regardless of its age
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns null when the file is missing, unreadable or stale, or when the load was cancelled
	 * or failed. A cancelled or failed load sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		// Kept in a field rather than a local so that onStartCommand and onDestroy, on the main
		// thread, can mark this read as cancelled while it runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the read, so the age is measured from when loading started.
				final long now = System.currentTimeMillis();

				loader.read(this, filename);

				if (!loader.isCancelled() && !loader.isFailed()) {
					final long age = now - loader.timestamp;

					// With the one-day default of 86,400,000 and a timestamp written 90,000,000 ms
					// before now, age exceeds the limit and the result is STALE. A timestamp later
					// than now gives a negative age, which is also STALE. A max age of 0 skips the
					// test entirely.
					if ((maxAgeMilliseconds > 0) && ((age < 0) || (age > maxAgeMilliseconds))) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist here, before onHandleIntent
						// stores it as currentPlaylist and broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else {
					// A cancelled read also lands here; onHandleIntent then sees
					// loader.isCancelled() and replaces this status with CANCELLED_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			} catch (FileNotFoundException e) {
				// Both catch paths fall through to the single setStatus call below and return
				// null.
				playlistStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				playlistStatus = PlaylistStatus.ERROR_LOADING;
			}

			setStatus(playlistStatus);
		}

		return playlist;
	}

	/**
	 * Returns the status last committed by setStatus, so it reflects whichever run wrote last and
	 * stays set after the service stops. With no key stored it returns UNKNOWN, and a stored name
	 * matching no constant makes Enum.valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs =
				context.getSharedPreferences("com.dalnelio.jjmht.Shoutcastradio_1617284122_5ae37f701b.PlaylistManager",
						Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			final String s =
					prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			playlistStatus = PlaylistStatus.valueOf(s);
		}
		return playlistStatus;
	}

	// Package name-prefixed class identifier
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	// currentPlaylist getter
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// currentPlaylist setter
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * LOADING lasts only until loadPlaylist writes its result status, so this turns false before
	 * the LOADED or NOT_LOADED broadcast is sent.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// If the playlist is still loading or saving
		// and we are no longer saving, flag this as cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null)
				&& (loader.isPending() || loader.isRunning())) {
			// Only the state field is set; loadPlaylist checks isCancelled() after read returns. A
			// write is left alone because savePlaylist sets status to SAVING first.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// Interrupt currently running playlist expansion if already running
		if ((expander != null) && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}

	/**
	 * LOAD, EXPAND and SAVE each end with a status write and at least one broadcast. CANCEL still
	 * reaches this method after onStartCommand and does nothing here.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String action, filename;
		long maxAgeMilliseconds;

		if (intent != null) {
			action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// Written before the extras are read, so isLoadingOrExpanding reports true for the
				// whole load.
				setStatus(PlaylistStatus.LOADING);

				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the max age is 24 * 60 * 60 * 1000 =
				// 86,400,000.
				maxAgeMilliseconds =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);

				Playlist playlist = null;
				// Null and the empty string are both rejected with ERROR_LOADING before any loader
				// is created.
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					playlist = loadPlaylist(filename, maxAgeMilliseconds);
				}

				// Checked after loadPlaylist, so a cancel during the read replaces the status
				// loadPlaylist wrote with CANCELLED_LOADING, and neither LOADED nor NOT_LOADED is
				// sent.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						// currentPlaylist is replaced before the broadcast goes out, so receivers
						// calling getCurrentPlaylist see the new playlist.
						Shoutcastradio_1617284122_5ae37f701b_PlaylistManager.setCurrentPlaylist(playlist);

						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					// EXTRA_STATUS carries the status left by loadPlaylist (STALE, NOT_FOUND or
					// ERROR_LOADING, a silent failure included), so receivers can tell the cases
					// apart.
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist sourcePlaylist =
						Shoutcastradio_1617284122_5ae37f701b_PlaylistManager.getCurrentPlaylist();
				Playlist newPlaylist = null;
				final Resources res;
				String sourcePlaylistId = null;
				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;
				boolean save;
				String[] files;
				String[] titles;
				String[] descriptions;
				String[] trackTypes;

				if (sourcePlaylist != null) {
					sourcePlaylistId = sourcePlaylist.id;

					// Resources.getStringArray throws Resources.NotFoundException for an ID it
					// cannot resolve, including the default 0.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A filename of "" gives false whatever the flag says. A null filename passes
					// this test, and savePlaylist then rejects it with ERROR_SAVING.
					save =
							((!"".equals(filename)) && intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false));

					// This sees only a cancel that arrived before this point; a cancel during
					// expansion is caught by the expander.isCancelled() test below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else {
						// Build a new playlist from the arrays
						if ((sourcePlaylist != null) && ((res = getResources()) != null)
								&& ((expander =
										new Playlist.PlaylistExpander(sourcePlaylist.id,
												sourcePlaylist.name)) != null)) {
							files = res.getStringArray(filesResId);
							titles = res.getStringArray(titlesResId);
							descriptions = res.getStringArray(descriptionsResId);
							trackTypes = res.getStringArray(trackTypesResId);
							// The new playlist takes its description, location, category and image
							// from the source, not from the intent.
							expander.description = sourcePlaylist.description;
							expander.location = sourcePlaylist.location;
							expander.category = sourcePlaylist.category;
							expander.image = sourcePlaylist.image;
							// expand runs on the worker thread while onStartCommand may call
							// expander.cancel() from the main thread, which is why the field is
							// volatile.
							newPlaylist =
									expander.expand(files, titles, descriptions, trackTypes).toPlaylist();

						}
					}

					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
						return;
					}

					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is notified before currentPlaylist is swapped and EXPANDED
						// is broadcast, and the optional save runs only after that broadcast.
						AudioService.onPlaylistExpanded(newPlaylist);

						if (newPlaylist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							Shoutcastradio_1617284122_5ae37f701b_PlaylistManager.setCurrentPlaylist(newPlaylist);

							broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}

						// Save the new playlist (if requested)
						if (save)
							savePlaylist(newPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				} else {
					// Expansion has no source playlist, so the error carries neither a filename
					// nor a playlist ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Writes whatever currentPlaylist holds when this intent is reached, so a SAVE
				// queued behind a LOAD or EXPAND saves that request's result.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Checks its input before touching the loader, then sets SAVING before replacing the loader,
	 * so onDestroy never flags this writer as cancelled.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The write goes through the same loader field that CANCEL and onDestroy inspect.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null)
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}

	}

	/**
	 * Updates the field and the preference together; broadcastError reads the field, so setStatus
	 * must run before it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(STATUS_KEY, status);
	}

	private void writeStatus(String statusType, PlaylistStatus status) {
		final SharedPreferences prefs =
				getSharedPreferences("com.dalnelio.jjmht.Shoutcastradio_1617284122_5ae37f701b.PlaylistManager",
						MODE_PRIVATE);

		if (prefs != null) {
			// Save pref(s)
			final SharedPreferences.Editor edit = prefs.edit();

			if (edit != null) {
				edit.putString(statusType, status.name());
				// commit writes synchronously on the worker thread, so a readStatus call in this
				// process sees the new value once setStatus returns.
				edit.commit();
			}
		}
	}

	/**
	 * The filename and playlist ID are added only when non-null, so receivers must allow for
	 * either one being absent. Load and save errors pass a filename, and expand errors pass a
	 * playlist ID.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so CANCEL takes effect
	 * at once instead of waiting behind the request being handled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;

		if (intent != null) {
			action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				if (expander != null)
					expander.cancel();

				// Stopping leads to onDestroy, which flags again whatever is still pending or
				// running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}

/*
 * Runs playlist jobs on an IntentService worker thread: load reads a playlist file, expand builds
 * a larger playlist from the current one plus string-array resources, and save writes the current
 * playlist to a file. Each outcome is stored as a PlaylistStatus in private SharedPreferences, so
 * the static isLoading, isSaving and isExpanding checks can read it, and is announced by a local
 * broadcast. A loaded or expanded playlist becomes the static currentPlaylist, which expand and
 * save then read. Cancel requests reach the running loader or expander through volatile fields.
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

public class Shoutcastradio_PlaylistManager extends IntentService {
	/**
	 * Action strings for the four requests; load, expand and save are handled one at a time in
	 * onHandleIntent, while cancel takes effect in onStartCommand as soon as it arrives.
	 */
	private static final String ACTION_LOAD = "com.dalnelio.jjmht.Shoutcastradio_1617284123_40432bff84.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.dalnelio.jjmht.Shoutcastradio_1617284123_40432bff84.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.dalnelio.jjmht.Shoutcastradio_1617284123_40432bff84.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.dalnelio.jjmht.Shoutcastradio_1617284123_40432bff84.PlaylistManager.action.EXPAND";
	/**
	 * Broadcast actions sent through LocalBroadcastManager, so they reach only receivers in this
	 * app's process.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = "com.dalnelio.jjmht.Shoutcastradio_1617284123_40432bff84.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.dalnelio.jjmht.Shoutcastradio_1617284123_40432bff84.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalnelio.jjmht.Shoutcastradio_1617284123_40432bff84.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = "com.dalnelio.jjmht.Shoutcastradio_1617284123_40432bff84.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalnelio.jjmht.Shoutcastradio_1617284123_40432bff84.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String EXTRA_FILENAME = "com.dalnelio.jjmht.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.dalnelio.jjmht.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.dalnelio.jjmht.PlaylistManager.extra.STATUS";
	/**
	 * Maximum playlist file age in milliseconds; zero or less turns the age check off, and a load
	 * intent without this extra gets 24 hours.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalnelio.jjmht.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.dalnelio.jjmht.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dalnelio.jjmht.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalnelio.jjmht.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalnelio.jjmht.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalnelio.jjmht.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PREFS_NAME = "com.dalnelio.jjmht.Shoutcastradio_1617284123_40432bff84.PlaylistManager";
	private static final String KEY_PREFIX = "com.dalnelio.jjmht.Shoutcastradio_1617284123_40432bff84.PlaylistManager.";
	private static final String KEY_STATUS = "STATUS";
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread but read on the main thread in onDestroy, hence volatile;
	 * setStatus keeps it and the stored copy in step.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request on the main thread and checked by the worker after a load and before
	 * an expand starts.
	 */
	private volatile boolean cancelled;
	/**
	 * Hold the job in progress so onStartCommand and onDestroy can cancel it from the main thread;
	 * savePlaylist also reuses loader for writing.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Static, so it outlives this service instance; a later expand or save intent works on
	 * whatever playlist was last loaded, expanded or set here.
	 */
	private static Playlist currentPlaylist;
	
	public Shoutcastradio_PlaylistManager() {
		super("Shoutcastradio_1617284123_40432bff84_PlaylistManager");
	}
	
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
								   Shoutcastradio_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check in loadPlaylist, so the file loads however
		// old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the read is cancelled, fails or is too old; a cancelled or failed read sets
	 * ERROR_LOADING, which the caller turns into CANCELLED_LOADING for a cancel. Only a successful
	 * load sets FRESH and notifies AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the read, so the age check ignores how long reading
				// took.
				long now = System.currentTimeMillis();
				loader.read(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = (now - loader.timestamp);
					// Example: with the 24 hour default of 86,400,000 ms, a timestamp 90,000,000
					// ms before now is STALE; a timestamp later than now gives a negative age,
					// also STALE.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist in
                        // currentPlaylist and broadcasts it.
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
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			// Values are written with name() by saveStatus, so valueOf maps them back; a string
			// that is no enum name would make valueOf throw IllegalArgumentException.
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getKeyPrefix() {
		return KEY_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist or an empty filename fails at once, with ERROR_SAVING set before
		// broadcastError reads it.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// The playlist is wrapped in a loader only to write it; keeping it in the loader field
			// lets onDestroy see it, where the SAVING status stops it being cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	private void setStatus(PlaylistStatus value) {
		status = value;
		saveStatus(KEY_STATUS, value);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status field, so callers must call setStatus before this to report the
	 * right error.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// add the status to the intent
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			// add the filename to the intent
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			// add the playlistID to the intent
			i.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving, since an expand may end
		// by saving.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// if in the middle of loading, set flag to not continue
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// if in the middle of expanding, cancel it
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// set status to loading
				setStatus(PlaylistStatus.LOADING);
				// load the playlist from the file
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, files older than one day (86,400,000 ms) are rejected as
				// stale.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any cancel flag wins over the load result and replaces the ERROR_LOADING set
                    // by loadPlaylist; an expander cancelled by an earlier expand also counts.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
                    }
					else if (playlist != null) {
						if (playlist != null) {
							// broadcast playlist loaded
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// save the loaded playlist to static
							currentPlaylist = playlist;
							// add the filename to the intent
							i.putExtra(EXTRA_FILENAME, filename);
							// add the playlistID to the intent
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(i);
						}
					}
					else {
						// broadcast playlist not loaded
						Intent i = new Intent();
						// Sent for a null playlist; the status extra tells STALE, NOT_FOUND and
						// ERROR_LOADING apart.
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// add the status to the intent
						i.putExtra(EXTRA_STATUS, status.name());
						// add the filename to the intent
						i.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(i);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from currentPlaylist, so it needs a playlist loaded or set
				// beforehand; without one the branch ends in ERROR_EXPANDING with no playlist id.
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					Playlist playlist = null;
					String playlistID = oldPlaylist.id;

					// A missing extra gives id 0, and each id is passed to getStringArray, so all
					// four resources must be supplied.
					int filesResID = intent.getIntExtra(Shoutcastradio_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(Shoutcastradio_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(Shoutcastradio_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(Shoutcastradio_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(Shoutcastradio_PlaylistManager.EXTRA_FILENAME);
					// Saving is requested only for a non-empty filename; a null filename still
					// reads the flag and then fails in savePlaylist with ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename)) ? intent.getBooleanExtra(Shoutcastradio_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false) : false;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}
					else {
						if (oldPlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
								if (expander != null) {
									String[] files = res.getStringArray(filesResID);
									String[] titles = res.getStringArray(titlesResID);
									String[] descriptions = res.getStringArray(descriptionsResID);
									String[] trackTypes = res.getStringArray(trackTypesResID);
									// Metadata of the old playlist is copied so the expanded
									// playlist keeps it; id and name come through the constructor.
									expander.description = oldPlaylist.description;
	                                expander.location = oldPlaylist.location;
	                                expander.category = oldPlaylist.category;
	                                expander.image = oldPlaylist.image;
									playlist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
								}
	                        }
						}
					}

	                if (expander != null && expander.isCancelled()) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, playlistID);
	                }
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
	                    // AudioService receives the expanded playlist, before currentPlaylist is
	                    // replaced.
	                    AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							// broadcast playlist expanded
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast so receivers
							// calling getCurrentPlaylist get the expanded playlist.
							currentPlaylist = playlist;
							// add the playlistID to the intent
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(i);
						}
						// save the playlist to the file
	                    if (saveAfterExpanding) {
	                        // The status moves on from EXPANDED to SAVING and then SAVED or
	                        // ERROR_SAVING, each ending with its own broadcast.
	                        savePlaylist(playlist, filename);
	                    }
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again before writing, or ERROR_SAVING when no playlist
				// has been loaded or the filename is missing.
				setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // save the playlist to the file
                savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread when each request arrives, ahead of the queued
		// work, so a cancel reaches the job the worker is running now.
		if (intent != null) {
            final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)){
                cancelled = true;
                // if in the middle of loading, set flag to not continue
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // if in the middle of expanding, cancel it
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the service to stop, which leads to onDestroy and its own cancel
                // checks.
                stopSelf();
            }
		}
		return super.onStartCommand(intent, flags, startId);
	}
}

/*
 * Handles playlist load, expand and save requests, sent as Intents, one at a time on the
 * IntentService worker thread, and reports each outcome as a local broadcast. Every step writes a
 * PlaylistStatus both to a volatile field and to SharedPreferences, so static helpers such as
 * isExpanding can query progress from other components. The resulting playlist is kept in a static
 * field: expanding starts from it and saving writes it out. Cancel requests are caught in
 * onStartCommand on the main thread, so they can reach a loader or expander while the worker is
 * busy.
 */
package com.dalnelio.jjmht;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dalnelio.jjmht.Playlist.PlaylistExpander;
import com.dalnelio.jjmht.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This service loads, expands and saves playlists on the worker thread of
 * an IntentService, so the UI thread stays free.
 */
public class Shoutcastradio_1617284122_26fbfa905f_PlaylistManager extends IntentService {

	/**
	 * SharedPreferences file that holds the last status under STATUS_KEY.
	 */
	private static final String PREFS_FILENAME = "com.dalnelio.jjmht.Shoutcastradio_1617284122_26fbfa905f.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	private static final String ACTION_PREFIX = "com.dalnelio.jjmht.Shoutcastradio_1617284122_26fbfa905f.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.dalnelio.jjmht.PlaylistManager";
	/** Intent sent to this service to load a playlist. */
	public static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	/** Intent sent to this service to expand the current playlist. */
	public static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	/** Intent sent to this service to save the current playlist to a given file. */
	public static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
	/** Intent sent to this service to cancel any ongoing operations and stop itself */
	public static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
	
	/** Prefix of the broadcasts sent from this service. */
	private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + ".broadcast";
	/** Broadcast sent from this service to indicate that loading has finished successfully. */
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	/** Broadcast sent from this service to indicate that loading has finished unsuccessfully. */
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	/** Broadcast sent from this service to indicate that expanding has finished successfully. */
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
	/** Broadcast sent from this service to indicate that saving has finished successfully. */
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + ".PLAYLIST_SAVED";
	/** Broadcast sent from this service when an operation failed or was cancelled. */
	public static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + ".ERROR";

	/**
	 * Carries a PlaylistStatus name, as written by status.name(), on error and not-loaded
	 * broadcasts.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	/** Maximum age (in milliseconds) of playlists to be loaded from storage.  If a loaded playlist is older
	 * and this setting is > 0, it is reported as stale and not returned. */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";

	/**
	 * Default maximum age when a load intent has no max-age extra: 24*60*60*1000 = 86,400,000 ms.
	 */
	private static final long MILLISECS_IN_DAY = 24L * 60L * 60L * 1000L;

	/**
	 * Ids of string-array resources read by an expand request; each defaults to 0 when missing,
	 * and getStringArray throws Resources.NotFoundException for an id that names no resource.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";			
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Sends in-app broadcasts only; it is set in onCreate, which runs before onHandleIntent.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives each service instance; it is written after a successful load or
	 * expand and read by save and expand.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes these fields on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop a running loader, unless a save is in progress
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		// Cancel a running expansion
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	public Shoutcastradio_1617284122_26fbfa905f_PlaylistManager() {
		super("Shoutcastradio_1617284122_26fbfa905f_PlaylistManager");
	}

	/** Creates a Intent reflecting the request to load a given playlist. */
	static Intent createLoadIntent(Context context, String filename) {
	    // A max age of 0 turns off the staleness check in loadPlaylist; without the extra,
	    // onHandleIntent uses the one-day default.
	    Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1617284122_26fbfa905f_PlaylistManager.class);
	    intent.putExtra(EXTRA_FILENAME, filename);
	    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	    return intent;
	}

	/**
	 * Reads the file through a new PlaylistLoader, which is stored in the field so a cancel can
	 * reach it. Sets FRESH, STALE, NOT_FOUND or ERROR_LOADING; only the FRESH branch returns a
	 * playlist, and it also passes that playlist to AudioService.onPlaylistLoaded.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before reading, so the age is measured from the start of the
				// load.
				final long now = System.currentTimeMillis();
		
				loader.read(this, filename);
		        // Nothing is returned if loading was cancelled or interrupted; that is an ERROR_LOADING,
				// which the caller turns into CANCELLED_LOADING for a cancel.
				if (!loader.isCancelled() && !loader.isFailed()) {		        
					// Example with the one-day default: a timestamp two days old gives 172,800,000
					// > 86,400,000, so STALE. A timestamp in the future gives a negative age and
					// is also stale.
					final long ageInMillis = now - loader.timestamp;
					// Playlists older than the given maximum age are reported as stale.
					if (maxAgeMillis > 0L && (ageInMillis < 0L || ageInMillis > maxAgeMillis)) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe) {
				// FileNotFoundException extends IOException, so it must be caught first to yield
				// NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Returns the status last persisted by setStatus, or UNKNOWN if none was stored; valueOf
	 * throws IllegalArgumentException for a stored string that names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus restoredStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, 
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			restoredStatus = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return restoredStatus;
	}

	/**
	 * Includes the trailing dot; every action and broadcast name declared here starts with this
	 * string.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX + ".";
	}

	/**
	 * Save and expand requests read the playlist placed here.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Each path ends in one broadcast: SAVED on success, or ERROR carrying ERROR_SAVING for a null
	 * playlist, a null or empty filename, or an IOException from write.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// While the status is SAVING, onDestroy leaves this loader running.
		setStatus(PlaylistStatus.SAVING);
		loader = new PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Persists every change at once, through a synchronous commit in saveStatus, so the static
	 * readers see it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}


	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, 
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Puts the current status name into the intent, so callers must call setStatus first; filename
	 * and playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, not the field, so they work without a running
	 * service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}


	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus restoredStatus = readStatus(context); 
		return restoredStatus == PlaylistStatus.LOADING	|| restoredStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus restoredStatus = readStatus(context);
		return restoredStatus == PlaylistStatus.SAVING || restoredStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel can reach the loader and
	 * expander while onHandleIntent is still busy. The cancel intent is still queued and later
	 * falls into the empty ACTION_CANCEL branch.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Handles one queued intent at a time on the worker thread; a null intent is ignored.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_IN_DAY);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist fullPlaylist = loadPlaylist(filename, maxAgeMillisecs);
			// A cancel seen after loading replaces whatever status loadPlaylist set, so the error
			// broadcast carries CANCELLED_LOADING.
			if ((cancelled || loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
		        setStatus(PlaylistStatus.CANCELLED_LOADING);
        		broadcastError(filename, null);
			}
			else if (fullPlaylist != null) {
				// Broadcast that loading has finished successfully 
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The static field is updated before the broadcast, so receivers can call
				// getCurrentPlaylist.
				currentPlaylist = fullPlaylist;
		        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, fullPlaylist.id);
				broadcaster.sendBroadcast(broadcastIntent);
			}
			else {
				// Broadcast that loading finished without a complete playlist 
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so receivers
				// can tell why nothing was loaded.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again and then SAVED or ERROR_SAVING for whatever
			// currentPlaylist holds now.
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
	        // If no current playlist exists, nothing is expanded and the error broadcast carries
	        // ERROR_EXPANDING with no playlist id.
	        final Playlist basicPlaylist = currentPlaylist;
	        String playlistId = null;
	        Playlist expandedPlaylist = null;
	        boolean savePlaylist = false;
	        String filename = null;

	        if (basicPlaylist != null) {
	        	playlistId = basicPlaylist.id;
	        	final int defaultStringArrayResource = 0;
		        final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, defaultStringArrayResource);
		        final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, defaultStringArrayResource);
		        final int descriptionResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, defaultStringArrayResource);
		        final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, defaultStringArrayResource);
	        	Resources resources = getResources();
		        filename = intent.getStringExtra(EXTRA_FILENAME);
		        // A null filename passes this test; savePlaylist later turns it into ERROR_SAVING.
		        if (!"".equals(filename)) {
		        	savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
		        }
		        // This check sees only a cancel that arrived before the expander exists; later
		        // cancels go through expander.cancel() and are caught below.
		        if (cancelled) {
		        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        	broadcastError(null, basicPlaylist.id);
		        	return;
		        }
		        else if (basicPlaylist != null && resources != null) {
					// Create a PlaylistExpander instance and expand the playlist with the
			        // given string array resources.
					expander = new PlaylistExpander(basicPlaylist.id, 
							basicPlaylist.name);
					if (expander != null) {
				        final String[ ] files = resources.getStringArray(filesResourceId);
				        final String[ ] titles = resources.getStringArray(titlesResourceId);
				        final String[ ] descriptions = resources.getStringArray(descriptionResourceId);
				        final String[ ] trackTypes = resources.getStringArray(trackTypesResourceId);
				        final PlaylistExpander playlistExpander = expander;
				        // The basic playlist's metadata is copied onto the expander so the
				        // expanded playlist keeps it.
				        playlistExpander.location = basicPlaylist.location;
				        playlistExpander.description = basicPlaylist.description;
				        playlistExpander.category = basicPlaylist.category;
				        playlistExpander.image = basicPlaylist.image;
				        expandedPlaylist = playlistExpander.expand(files, titles, 
			        			descriptions, trackTypes).toPlaylist();
					}
		        }
		        if ((expander != null && expander.isCancelled())) {
			        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, basicPlaylist.id);
        			return;
		        }
	        }        
	        
			// Status, AudioService, the static field and the broadcast are all updated before any
			// save, so a failed save still leaves the expansion reported.
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				
				AudioService.onPlaylistExpanded(expandedPlaylist);

				// Broadcast that expanding has finished with a full playlist
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = expandedPlaylist;
		        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				broadcaster.sendBroadcast(broadcastIntent);
			
				// The save sends its own broadcast and leaves the status at SAVED or ERROR_SAVING
				// rather than EXPANDED.
				if (savePlaylist) {
					savePlaylist(expandedPlaylist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand().
		}
	}

}

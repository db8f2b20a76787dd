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

/**
 * Handles operations on the playlist, such as loading or saving it, or expanding resource arrays into a
 * {@link Playlist}. The operations are launched asynchronously and run in a separate thread. Results are
 * reported using local broadcasts.
 */
public class Shoutcastradio_1617284122_e4c60bed40_PlaylistManager extends IntentService {
	
	
	/**
	 * The name given to IntentService names the worker thread that runs onHandleIntent, one queued
	 * intent at a time.
	 */
	public Shoutcastradio_1617284122_e4c60bed40_PlaylistManager() {
		super(Shoutcastradio_1617284122_e4c60bed40_PlaylistManager.class.getSimpleName());
	}
	
	// Current status.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Used to load and save playlists.
	private volatile Playlist.PlaylistLoader loader;
	
	// Used to expand resource arrays into playlists.
	private volatile Playlist.PlaylistExpander expander;
	
	// Broadcast manager for delivering local messages.
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * This is static, so the current playlist outlives any one service instance and is shared with
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	// Set to true once a cancel request has been received.
	private volatile boolean cancelled;
	
	
	// Filename extra name used to store the name of a file containing a playlist.
	static final String FILENAME_EXTRA = "com.dalnelio.jjmht.PlaylistManager.extra.FILENAME";
	
	// String extra name of the status in broadcasts or other intents.
	static final String STATUS_EXTRA = "com.dalnelio.jjmht.PlaylistManager.extra.STATUS";
	
	// String extra name of the playlist in broadcasts or other intents.
	static final String PLAYLIST_ID_EXTRA = "com.dalnelio.jjmht.PlaylistManager.extra.PLAYLIST_ID";
	
	// Resource id of the string array with the file names expanded into a playlist.
	static final String FILES_RES_ID_EXTRA = "com.dalnelio.jjmht.PlaylistManager.extra.FILES_RES_ID";
	
	// Resource id of the string array with the titles expanded into a playlist.
	static final String TITLES_RES_ID_EXTRA = "com.dalnelio.jjmht.PlaylistManager.extra.TITLES_RES_ID";
	
	// Resource id of the string array with the descriptions expanded into a playlist.
	static final String DESCRIPTIONS_RES_ID_EXTRA = "com.dalnelio.jjmht.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	// Resource id of the string array with the track types expanded into a playlist.
	static final String TRACK_TYPES_RES_ID_EXTRA = "com.dalnelio.jjmht.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	// Set to true to save to the file name indicated in the FILENAME_EXTRA a playlist that's being expanded.
	static final String SAVE_AFTER_EXPANDING_EXTRA = "com.dalnelio.jjmht.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Maximum age of a playlist. If the age of a loaded playlist is above this milliseconds, it will be
	// considered "overdue" and will not be used.
	static final String MAX_AGE_EXTRA = "com.dalnelio.jjmht.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// Name of the preferences file holding the status.
	static final String PREFERENCES = "com.dalnelio.jjmht.Shoutcastradio_1617284122_e4c60bed40.PlaylistManager";
	
	// Preferences key of the stored status.
	static final String STATUS_KEY = "STATUS";
	
	// The actions handled by this intent service. The load action requires that the FILENAME_EXTRA is
	// set and will load the file and notify the listeners; the expand action requires that FILES_RES_ID_EXTRA,
	// TITLES_RES_ID_EXTRA, DESCRIPTIONS_RES_ID_EXTRA, and TRACK_TYPES_RES_ID_EXTRA are set and will expand them
	// into a list and save it to the file name indicated in the FILENAME_EXTRA if SAVE_AFTER_EXPANDING_EXTRA is
	// set to true; the save action saves the current playlist to the file name in the FILENAME_EXTRA.
	static final String LOAD_ACTION = getPrefix() + "action.LOAD";
	static final String EXPAND_ACTION = getPrefix() + "action.EXPAND";
	static final String SAVE_ACTION = getPrefix() + "action.SAVE";
	
	// Request cancelling the current operation.
	static final String CANCEL_ACTION = getPrefix() + "action.CANCEL";
	
	// Broadcasts.
	
	// Posted when the playlist has been loaded. Includes the FILENAME_EXTRA and PLAYLIST_ID_EXTRA.
	static final String PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	
	// Posted when a playlist could not be loaded. Includes the STATUS_EXTRA and FILENAME_EXTRA.
	static final String PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	
	// Posted when the current playlist has been saved.  Includes the FILENAME_EXTRA.
	static final String PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	
	// Posted when the current playlist has been expanded.  Includes the PLAYLIST_ID_EXTRA.
	static final String PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	
	// Posted on any error condition.  Includes the current STATUS_EXTRA, and may include FILENAME_EXTRA or
	// PLAYLIST_ID_EXTRA.
	static final String PLAYLIST_ERROR = getPrefix() + "broadcast.ERROR";
	
	/**
	 * Returns the String to prefix actions and broadcasts with.
	 */
	public static String getPrefix() {
		return "com.dalnelio.jjmht.Shoutcastradio_1617284122_e4c60bed40.PlaylistManager.";
	}
	
	
	/**
	 * Builds a load request. Without MAX_AGE_EXTRA the handler would default to a one-day limit,
	 * which is 24 * 60 * 60 * 1000 = 86400000 ms.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD_ACTION, null, context, Shoutcastradio_1617284122_e4c60bed40_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		// Set the maximum age to zero so that whatever playlist is loaded doesn't expire.
		intent.putExtra(MAX_AGE_EXTRA, 0L);
		return intent;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * These checks read the persisted status, not the field, so they work from other components
	 * whether or not the service is running.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored. A stored name must match a PlaylistStatus constant,
	 * or valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Default status.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = contextWrapper.getSharedPreferences(
				Shoutcastradio_1617284122_e4c60bed40_PlaylistManager.PREFERENCES, Context.MODE_PRIVATE);
		
		if (preferences != null) {
			if (preferences.contains(STATUS_KEY)) {
				String statusName = preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				
				result = PlaylistStatus.valueOf(statusName);
			}
		}
		
		return result;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save is not cancelled here, so a write already in progress is not interrupted.
		// Expansion is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			// Cancel any operation.
			if (loader != null) {
				if (loader.isPending() || loader.isRunning())
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Runs on the worker thread. CANCEL_ACTION reaches this method too but does nothing here.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			
			if (LOAD_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				// Load the playlist.
				
				String playlistFilename = intent.getStringExtra(FILENAME_EXTRA);
				
				// Defaults to one day.
				long maxAge = intent.getLongExtra(MAX_AGE_EXTRA, DateUtils.DAY_IN_MILLIS);
				
				// notify stays true only when no playlist came back and nothing was cancelled, so
				// stale, missing or failed files get PLAYLIST_NOT_LOADED.
				boolean notify = true;
				
				if ((playlistFilename != null) && ! "".equals(playlistFilename)) {
					Playlist playlist = loadPlaylist(playlistFilename, maxAge);
					
					// Cancellation is checked before the result, so a cancelled load reports an
					// error even if a playlist was returned.
					if (cancelled || ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						notify = false;
						
						// Operation cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Make it the current playlist.
							currentPlaylist = playlist;
							
							// Tell it has been loaded.
							broadcastIntent.putExtra(FILENAME_EXTRA, playlistFilename);
							broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
							
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// Returning here skips the PLAYLIST_NOT_LOADED broadcast below.
						return;
					}
				
				} else {
					notify = false;
					
					// No file name.
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(playlistFilename, null);
				}
				
				if (notify) {
					// Not loaded (or stale).
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// This carries the status loadPlaylist left: STALE, NOT_FOUND or
					// ERROR_LOADING, also when the loader failed without throwing.
					broadcastIntent.putExtra(STATUS_EXTRA, status.name());
					broadcastIntent.putExtra(FILENAME_EXTRA, playlistFilename);
					
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			
			} else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				// This local copy shadows the static field, so every check and use below sees the
				// same object even if setCurrentPlaylist runs meanwhile.
				Playlist currentPlaylist = Shoutcastradio_1617284122_e4c60bed40_PlaylistManager.currentPlaylist;
				
				if (currentPlaylist != null) {
					String currentPlaylistId = currentPlaylist.id;
					
					// Each id defaults to 0 when its extra is absent, so getStringArray would
					// throw Resources.NotFoundException. All four extras are required.
					int filesResourceArrayId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					int titlesResourceArrayId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					int descriptionsResourceArrayId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					int typesResourceArrayId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					
					String playlistFilename = intent.getStringExtra(FILENAME_EXTRA);
					boolean saveAfterExpanding = false;
					// A null filename passes this check. savePlaylist later rejects it with
					// ERROR_SAVING.
					if (! "".equals(playlistFilename)) {
						saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
					}
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						
						if (resources != null) {
							// A new expander is made for each request. It is kept in the field so
							// onStartCommand and onDestroy can cancel it.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (expander != null) {
								String[] filesArray = resources.getStringArray(filesResourceArrayId);
								String[] titlesArray = resources.getStringArray(titlesResourceArrayId);
								String[] descriptionsArray = resources.getStringArray(descriptionsResourceArrayId);
								String[] typesArray = resources.getStringArray(typesResourceArrayId);
								
								expander.category = currentPlaylist.category;
								expander.image = currentPlaylist.image;
								expander.description = currentPlaylist.description;
								expander.location = currentPlaylist.location;
								
								playlist = expander.expand(filesArray, titlesArray, descriptionsArray, typesArray)
										.toPlaylist();
							}
						}
					}
					
					if ((expander != null) && expander.isCancelled()) {
						// Cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
						
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// Let the audio service know about the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Make it the current playlist.
							Shoutcastradio_1617284122_e4c60bed40_PlaylistManager.currentPlaylist = playlist;
							
							// Tell it has been expanded.
							broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
							
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// Now save the playlist.
						
						if (saveAfterExpanding) {
							savePlaylist(playlist, playlistFilename);
						}
						return;
						
					} else {
						// Error expanding.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				
				} else {
					// Nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			
			} else if (SAVE_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				String playlistFilename = intent.getStringExtra(FILENAME_EXTRA);
				
				// If there is no current playlist, this ends in ERROR_SAVING and an error
				// broadcast.
				savePlaylist(currentPlaylist, playlistFilename);
			
			} else if (CANCEL_ACTION.equals(action)) {
				// Handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Runs on the main thread while the worker may still be busy, so cancellation reaches the
	 * running loader or expander. cancelled is never reset on this instance.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && CANCEL_ACTION.equals(intent.getAction())) {
			cancelled = true;
			
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			
			if (expander != null) {
				expander.cancel();
			}
			
			stopSelf();
		}
		
		// The super call also queues the intent, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns null when the load is stale, missing, failed, cancelled or hits an IOException, with
	 * the status set to match. With maxAge 86400000 and a file stamped 25 h ago, age is 90000000
	 * ms, so the result is STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the time spent reading the file does not
				// count toward the age.
				long currentTime = System.currentTimeMillis();
				
				loader.read(this, filename);
				
				if (! loader.isCancelled() && ! loader.isFailed()) {
					long age = currentTime - loader.timestamp;
					
					if (maxAge > 0L) {
						// If the loaded file is stale, don't use and exit.
						if ((age < 0L) || (age > maxAge)) {
							setStatus(PlaylistStatus.STALE);
							return playlist;
						}
					}
					
					playlist = loader.getPlaylist(this);
					
					setStatus(PlaylistStatus.FRESH);
					
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e) {
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips the write and reports ERROR_SAVING, as
	 * does an IOException.
	 */
	private void savePlaylist(Playlist playlist, String  filename) {
		boolean success = false;
		
		if ((playlist != null) && (filename != null) && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Create a playlist loader with the playlist to save.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					success = true;
					
					// Advise that the playlist has been saved.
					broadcastSaved(filename);
				
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		if (! success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			// Advise of the error.
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Updates both the field and the preferences, so the static readStatus checks see the change.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS_KEY, status);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// The status sent is the one at send time, so setStatus must come before each call.
		intent.putExtra(STATUS_EXTRA, this.status.name());
		if (filename != null) {
			intent.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(FILENAME_EXTRA, filename);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	private void putStatus(String name, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null) {
				editor.putString(name, status.name());
				
				// commit writes synchronously on the worker thread, so the status is stored before
				// the broadcast that follows.
				editor.commit();
			}
		}
	}
}

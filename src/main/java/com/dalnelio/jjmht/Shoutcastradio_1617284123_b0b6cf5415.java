/*
 * Runs a radio playlist screen that shows a list of audio items in a RecyclerView and drives
 * playback by binding to AudioService and sending it intents. The list comes from one of two
 * places. If it is not expandable, it is built directly from resource arrays. Otherwise a
 * playlist-manager service loads the saved JSON file or expands the list, reports back by local
 * broadcast, and leaves the result in that manager's static current playlist. Playback reaches the
 * screen through AudioService broadcasts and a one-second position poll, while a bound
 * AudioCacheService and a background task keep per-item cache states in step with the list. Binds
 * and receivers start in onStart and end in onStop, so code that touches audioService or
 * audioCacheService has to allow for null.
 */
package com.dalnelio.jjmht;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnelio.jjmht.Playlist.AdvanceSource;
import com.dalnelio.jjmht.Playlist.ExpandMode;
import com.dalnelio.jjmht.Playlist.PlaylistMode;
import com.dalnelio.jjmht.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for its own transport buttons and as both track listeners of the
 * PlaylistAdapter, passing itself three times when refreshPlaylistAdapter creates the adapter.
 */
public class Shoutcastradio_1617284123_b0b6cf5415 extends AndromoActivity
                                      implements View.OnClickListener,
                                                 PlaylistAdapter.TrackClickListener,
                                                 PlaylistAdapter.TrackContextMenuListener {

    /**
     * Ids for the managed dialogs. Showing dialog 3 starts a track-info lookup in onPrepareDialog,
     * and dialog 2 later shows what that lookup produced.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Key in the activity's own preferences (getPreferences), not in the instance-state bundle, so
     * the list position survives a full restart of the screen.
     */
    private static final String STATE_LIST_INDEX = "listIndex";

    /**
     * The same file name goes to the manager for load, save and expand, so all three act on one
     * stored playlist.
     */
    private static final String PLAYLIST_JSON_FILE = "Shoutcastradio_1617284123_b0b6cf5415_playlist.json";
    private static final String DATA_DIR = "Shoutcastradio_1617284123_b0b6cf5415";
    /**
     * Maximum age handed to loadPlaylist in the normal case, one day (86,400,000 ms); onCreate
     * passes 0 instead while a track-info dialog is being restored.
     */
    private static final long PLAYLIST_EXPIRATION = DateUtils.DAY_IN_MILLIS;

    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Saves progressAnimating, which is true when a refresh spinner was asked for before the
     * refresh menu item existed; onCreateOptionsMenu starts the spinner once the item is created.
     */
    private static final String STATE_REFRESH_ANIMATING = "StartProgressWhenActionReady";
    private static final String STATUS_TEXT = "StatusText";
    private static final String STATE_REFRESH_MENU_ITEM_NEEDED = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Optional launch extra: a track index to start once both a service and a list are available;
     * -1 means none.
     */
    private static final String AUTO_PLAY_TRACK_INDEX = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION = "fromNotification";

    /**
     * Extra keys and actions sent to the services this screen starts; a key only has effect if it
     * equals the one the receiving side reads.
     */
    private static final String TRACK_INDEX = "com.dalnelio.jjmht.extra.TRACK_INDEX";
    private static final String PLAYLIST_ID = "com.dalnelio.jjmht.extra.PLAYLIST_ID";
    private static final String PLAYLIST_MANAGER_PREFIX = "com.dalnelio.jjmht.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String PLAYLIST_LOAD_INTENT = "com.dalnelio.jjmht.extra.PLAYLIST_LOAD_INTENT";
    private static final String PLAYER_TYPE = "com.dalnelio.jjmht.extra.PLAYER_TYPE";
    private static final String TITLE = "com.dalnelio.jjmht.extra.TITLE";
    private static final String FROM_URI = "com.dalnelio.jjmht.extra.FROM_URI";
    private static final String AUTOPLAY = "com.dalnelio.jjmht.extra.AUTOPLAY";
    private static final String AUTOPLAY_INTENT = "com.dalnelio.jjmht.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_STATE = "com.dalnelio.jjmht.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.dalnelio.jjmht.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.dalnelio.jjmht.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.dalnelio.jjmht.extra.ERROR_MESSAGE";

    /**
     * Extras for the playlist-manager intents: the file name, the maximum age for loading, the
     * four resource-array ids for expanding, and the status string carried by an error broadcast.
     */
    private static final String EXTRA_FILENAME = "com.dalnelio.jjmht.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalnelio.jjmht.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.dalnelio.jjmht.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalnelio.jjmht.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalnelio.jjmht.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalnelio.jjmht.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalnelio.jjmht.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_STATUS = "com.dalnelio.jjmht.PlaylistManager.extra.STATUS";

    private static final String ACTION_LOAD = "com.dalnelio.jjmht.Shoutcastradio_1617284123_b0b6cf5415.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.dalnelio.jjmht.Shoutcastradio_1617284123_b0b6cf5415.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.dalnelio.jjmht.Shoutcastradio_1617284123_b0b6cf5415.PlaylistManager.action.SAVE";
    private static final String ACTION_PLAY = "com.dalnelio.jjmht.audio.action.PLAY";
    private static final String ACTION_START = "com.dalnelio.jjmht.audio.action.START";
    private static final String ACTION_DOWNLOAD = "com.dalnelio.jjmht.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.dalnelio.jjmht.AudioCache.action.DELETE";

    /**
     * Actions AudioService broadcasts through LocalBroadcastManager; onStart registers for all
     * five under the default category.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.dalnelio.jjmht.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.dalnelio.jjmht.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.dalnelio.jjmht.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.dalnelio.jjmht.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.dalnelio.jjmht.broadcast.ERROR";

    private static final String RINGTONE_SET = "com.dalnelio.jjmht.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_ERROR = "com.dalnelio.jjmht.SetRingtoneService.ERROR";

    /**
     * Results of the playlist manager's work, handled by PlaylistManagerReceiver: a load result, a
     * signal to expand instead, save and expand completion, and an error with a status.
     */
    private static final String PLAYLIST_LOADED = "com.dalnelio.jjmht.Shoutcastradio_1617284123_b0b6cf5415.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "com.dalnelio.jjmht.Shoutcastradio_1617284123_b0b6cf5415.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED = "com.dalnelio.jjmht.Shoutcastradio_1617284123_b0b6cf5415.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED = "com.dalnelio.jjmht.Shoutcastradio_1617284123_b0b6cf5415.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR = "com.dalnelio.jjmht.Shoutcastradio_1617284123_b0b6cf5415.PlaylistManager.broadcast.ERROR";

    /**
     * Request code for the system write-settings screen; its result comes back through
     * onActivityResult, unlike the 1–3 codes below, which come back through
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * These codes serve both as storage-permission request codes and as the value of
     * pendingPermissionRequest, and each one maps to a RingtoneManager type in the permission
     * callbacks.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Context-menu group ids. onContextItemSelected switches on the group id and treats the item
     * id as the track position, so each group names an action and each item id names a row.
     */
    private static final int MENU_SET_RINGTONE = 1;
    private static final int MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_SET_ALARM_SOUND = 3;
    private static final int MENU_SHARE_TRACK = 4;
    private static final int MENU_SHOW_TRACK_INFO = 6;
    private static final int MENU_DOWNLOAD_TRACK = 11;
    private static final int MENU_ADD_TO_CACHE = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY_TRACK = 14;
    private static final int MENU_RESUME_TRACK = 15;
    private static final int MENU_PAUSE_TRACK = 16;
    private static final int MENU_STOP_TRACK = 17;
    private static final int MENU_CLEAR_CACHE = 18;
    private static final int MENU_REMOVE_FROM_CACHE = 19;

    @SuppressWarnings("FieldCanBeLocal")
    private int toolbarColor;
    /**
     * -1 means no accent chosen; onCreate replaces it with the app default before anything reads
     * it.
     */
    int accentColor = -1;
    /**
     * Both fields are set together when a ringtone-type request begins and go back to -1 together
     * once the request is granted, refused or cancelled; -1 means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager broadcastManager;
    /**
     * Initial values are kept until applyToolbarColor runs; primaryColor changes only when a color
     * is passed in or the toolbar theme attribute resolves.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    private static boolean enabledFlag = true;
    /**
     * Static, so one checker is shared by every instance of this screen.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
    /**
     * serviceConnected becomes true in onServiceConnected; serviceBinding marks a bind request
     * sent but not yet answered. onStop clears both after unbinding.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;
    /**
     * Nothing in this class changes these after construction, so with these values the context
     * menu leaves out the ringtone, notification and alarm entries and offers share.
     */
    private boolean ringtoneSupported = false;
    private boolean notificationSupported = false;
    private boolean alarmSupported = false;
    private boolean shareSupported = true;
    private boolean shareMenuVisible = true;
    /**
     * Flipped by the blink runnable on each tick, so the time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean timeVisible = false;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Built while the activity is constructed on the main thread, so runnables posted here run on
     * the main thread.
     */
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Read from the launch intent in onCreate and used once, by whichever of onServiceConnected or
     * refreshPlaylistAdapter first runs with a service and a list; then set back to -1.
     */
    private int autoPlayTrackIndex = -1;

    private ServiceConnection audioServiceConnection;
    /**
     * Kept after onServiceDisconnected and cleared only in onDestroy, so null checks elsewhere
     * guard against a service that was never bound, not against one that disconnected.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    private ServiceConnection audioCacheConnection;
    /**
     * Set on connect and not cleared on disconnect or unbind; cacheServiceBound is the flag that
     * says whether the binding is live.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    /**
     * At most one sync runs at a time: startCacheSync cancels the previous task, and onStop
     * cancels and drops the current one.
     */
    private CacheSyncTask cacheSyncTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list the screen shows. When the service already plays a matching list, this field is
     * pointed at the service's own instance, so both work on one object.
     */
    private Playlist playlist;

    private PlayerType playerType = PlayerType.STREAM;
    private CacheServiceBinding cacheServiceHandle;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Mirror of the last text given to setTrackTitle; it is saved in the instance state and shown
     * again in onCreate.
     */
    private String statusText;
    /**
     * Set true when the activity is about to be recreated for a configuration change and reset in
     * onPause.
     */
    private boolean retainingInstance;

    private BlinkController blinkController;
    private boolean refreshPending;
    /**
     * Reposts itself every 1000 ms while the service is playing and stops once the service stops
     * playing.
     */
    private Runnable progressUpdater;

    /**
     * One toast is reused so a quick series of mode changes replaces the text on screen instead of
     * stacking toasts.
     */
    private Toast toast = null;

    /**
     * Inflated again each time the info dialog is created; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Field values for the info dialog. showTrackInfo fills them, the instance state saves them,
     * and onPrepareDialog shows each non-empty one under its heading.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    int trackInfoScrollY;
    /**
     * Item whose info lookup is running. It goes into the instance state as a Parcelable, so a
     * recreated screen knows a lookup was under way.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoLoader trackInfoTask;
    /**
     * URL of a stream that is skipped when a new live-stream lookup is requested; volatile, so a
     * write from another thread is seen by the main-thread check in isDifferentFromLastHtml.
     */
    volatile String lastBadHtml;

    private MenuItem refreshMenuItem;
    private boolean progressAnimating;
    /**
     * needRefreshAction decides whether the options menu keeps the refresh item; progressAnimating
     * records a spinner requested while that item was missing.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    boolean showingTrackInfo;

    private static String getAnalyticsEventName() {
        // Lower-cases "Radio" and appends the suffix, giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1617284123_b0b6cf5415_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent screen counts as reachable only when the theme checker reports the "material"
        // theme.
        return themeChecker.isTheme(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent screens, read from a shared resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up views, both service connections, the blink and progress runnables and the list,
        // then restores saved state and decides how the playlist will be obtained; the services
        // are not bound until onStart.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1617284123_b0b6cf5415_activity_title);

        // The transport controls come from a ViewStub filled with the radio layout; if inflation
        // yields nothing, the stub is hidden so no empty space remains.
        ViewStub stub = findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of giving it
            // the stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already held, and only wired when the layout
        // contains it, so a layout without one of them still works.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = findViewById(R.id.stop);
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        audioServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The binder carries a reference to the service; get() can yield null, and the
                // null checks that follow in this callback allow for that.
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                serviceConnected = true;
                updateNowPlayingUi();

                // Reconnecting while our list is paused restarts the blinking time label, which
                // the paused-state broadcast would otherwise have started.
                if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }

                if (playlist != null && audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();

                    // Three outcomes. A service with no list, or an empty one, gets ours. A
                    // service whose list matches ours lends us its instance, so the adapter shows
                    // its current track and state. A service playing some other list is left
                    // alone.
                    if (serviceList == null || serviceList.size() == 0) {
                        audioService.setPlaylist(playlist);
                        // 3 is the same mode value this class sets each time it hands a list to
                        // the service or starts it with a player type.
                        audioService.playerMode = 3;
                        audioService.setPendingStart(false);
                    } else if (playlist.matches(serviceList)) {
                        playlist = serviceList;
                        audioService.playerMode = 3;
                        audioService.setPendingStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }

                    // A launch index wins over a pending refresh; both are used once. For example,
                    // a launch extra of 2 plays row 2 and resets the index to -1.
                    if (autoPlayTrackIndex >= 0) {
                        playTrack(autoPlayTrackIndex);
                        autoPlayTrackIndex = -1;
                        refreshPending = false;
                    } else if (refreshPending) {
                        playTrack(0);
                        refreshPending = false;
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps its last value until onDestroy.
                serviceConnected = false;
            }
        };

        audioCacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // On connect, the service is pointed at the shared "audio_cache.dat" file and
                // given this screen's own cache file name through mergeAndDelete, before
                // startCacheSync reconciles the list with the cache.
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                cacheServiceBound = true;
                audioCacheService.switchToFile("audio_cache.dat");
                audioCacheService.mergeAndDelete("Shoutcastradio_1617284123_b0b6cf5415_cache.dat");
                startCacheSync();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the bound flag and handle are cleared; audioCacheService keeps its value,
                // so code that checks it for null can still reach the old object.
                cacheServiceBound = false;
                cacheServiceHandle = null;
            }
        };

        blinkController = new BlinkController(new Runnable() {
            @Override
            public void run() {
                // timeVisible starts false, so the first tick hides the label and sets the flag;
                // the next tick shows it, and so on.
                if (timeCurrentView != null) {
                    timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                    timeVisible = !timeVisible;
                }
            }
        });

        progressUpdater = new Runnable() {
            @Override
            public void run() {
                // Two nearly identical paths: with a seek bar, both the bar and the label are
                // updated; without one, only the label. Each path reschedules itself only while
                // the service reports it is playing.
                if (audioService != null) {
                    int position;

                    if (seekBar != null) {
                        position = audioService.getPosition();
                        // The service reports -1 when it has no position, and the label then reads
                        // "0:00".
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setTimeText(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setTimeText("0:00");
                        }

                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    } else {
                        position = audioService.getPosition();
                        if (position != -1) {
                            setTimeText(TimeFormatter.format(position));
                        } else {
                            setTimeText("0:00");
                        }

                        if (audioService.isPlaying()) {
                            timeCurrentView.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };

        recyclerView = findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when the adapter's contents
        // change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppDefaults.getDefaultAccent(this);
        }

        // True when a restored screen should reopen the info dialog or restart a lookup; it makes
        // the playlist load below use a maximum age of 0 instead of a day.
        boolean trackInfoPending;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            // A non-null item here means a lookup was running when the state was saved.
            pendingTrackInfoItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // Puts the last status line back on the title view straight away, before any service
            // broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressAnimating = savedInstanceState.getBoolean(STATE_REFRESH_ANIMATING);
            needRefreshAction = savedInstanceState.getBoolean(STATE_REFRESH_MENU_ITEM_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();

        if (intent != null) {
            // -1 when the extra is absent, which leaves autoplay off.
            autoPlayTrackIndex = intent.getIntExtra(AUTO_PLAY_TRACK_INDEX, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }

        refreshPending = false;

        // When the manager is idle, this screen starts the work. An expandable list is loaded from
        // the stored file, and the result arrives through PlaylistManagerReceiver. Any other list
        // is built here from the four resource arrays and shown at once.
        if (!(Shoutcastradio_1617284123_b0b6cf5415_PlaylistManager.isLoadingOrExpanding(this))) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1617284123_b0b6cf5415_track_types, R.array.Shoutcastradio_1617284123_b0b6cf5415_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Normal case: one day of maximum age. While a track-info dialog is being
                // restored, 0 is passed instead.
                loadPlaylist((!showingTrackInfo && !trackInfoPending)
                        ? PLAYLIST_EXPIRATION : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = DATA_DIR + "/" + "radio_playlist_10";
                Playlist.PlaylistExpander resources = expander.withResources(this,
                                R.array.Shoutcastradio_1617284123_b0b6cf5415_track_files,
                                R.array.Shoutcastradio_1617284123_b0b6cf5415_track_titles,
                                R.array.Shoutcastradio_1617284123_b0b6cf5415_track_descriptions,
                                R.array.Shoutcastradio_1617284123_b0b6cf5415_track_types);
                resources.expandMode = ExpandMode.AUTOMATIC;
                // The shuffle setting comes from preferences first (see getPlaylistMode), and
                // repeat always starts off.
                resources.playlistMode = getPlaylistMode();
                resources.repeatMode = RepeatMode.OFF;
                resources.ownerName = getClass().getName();
                playlist = resources.build();

                refreshPlaylistAdapter();
            }
        } else {
            // While the manager is still busy from an earlier instance, no new request is sent and
            // its broadcast will bring the list. A fresh start works out whether the refresh item
            // is needed; a restored one already has that from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1617284123_b0b6cf5415_track_types, R.array.Shoutcastradio_1617284123_b0b6cf5415_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows the spinner again for an expansion still running from before recreation.
            if ((Shoutcastradio_1617284123_b0b6cf5415_PlaylistManager.isExpanding(this))) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.showAd(this, findViewById(R.id.contentAdLayout));

        final Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 asks applyToolbarColor to take the color from the toolbar theme attribute.
        applyToolbarColor(-1);
    }

    @Override
    public void onStart() {
        // Binds both services and registers the three local receivers; onStop reverses each step
        // and nulls the fields, so this runs cleanly on every start.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding stops a second bindService while a bind is still in flight. Both flags
        // are reset in onStop, which also unbinds a bind still in flight.
        if (!serviceConnected && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(ACTION_START, null, this, AudioService.class);
            // The bind intent already carries the start action and player type 3.
            intent.putExtra(PLAYER_TYPE, 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Same guard as the audio bind: no second bind while one is live or still pending.
        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when missing, so a start that follows no stop never registers
        // a second copy.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(RINGTONE_SET);
            filter.addAction(RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(PLAYLIST_LOADED);
            filter.addAction(PLAYLIST_NOT_LOADED);
            filter.addAction(PLAYLIST_SAVED);
            filter.addAction(PLAYLIST_EXPANDED);
            filter.addAction(PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Covers a service that is still held from an earlier start: the UI is refreshed now
        // rather than waiting for a reconnect or broadcast.
        updateNowPlayingUi();
    }

    @Override
    public void onPause() {
        // Saves the first fully visible row and the playback state to preferences, and clears the
        // configuration-change flag.
        super.onPause();
        saveScrollState();
        retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved on each stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Shoutcastradio_1617284123_b0b6cf5415_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling asks the running task to stop; its loop checks isCancelled between items and
        // onPostExecute skips the redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding is needed even while a bind is still pending, because bindService has already
        // been called for this connection.
        if (serviceConnected || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceConnected = false;
            serviceBinding = false;
        }

        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(audioCacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these views makes updateNowPlayingUi set the title again on the next start,
        // because it only sets the title while trackTitleView is null.
        trackTitleView = null;
        seekBar = null;

        // Clears progressAnimating too, so a stopped screen does not restart the spinner when the
        // menu is next created.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled and its item dropped. onSaveInstanceState has already stored
        // that item, so a recreated screen can still restart the lookup.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Shows the ad again once the base class reports a delayed load.
        AdHelper.showAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // The share and refresh items come from the inflated menu and are then kept or removed
        // according to the flags.
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists. A spinner asked for before the menu
        // existed (progressAnimating true) starts now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // The shuffle entries change the mode without setting handled, so super still sees the
            // selection.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;

            // Repeat changes are handled only when a list exists; without one, the selection
            // passes to super.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    // The stop action and class both come from the running service, so the intent
                    // reaches that same service.
                    Intent intent = new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt, so
                // refreshPlaylistAdapter can scroll back to it.
                saveScrollState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                gotoCurrentTrack();
                handled = true;
                break;

            case R.id.share:
                String s = "";

                // The share text is built from the playing track if the service is active,
                // otherwise from the list's current item. For example, a title with a URL gives
                // the listening_to text for the title, a space, then the URL.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getCurrentTitle();

                    // The no-track placeholder title is not shared as if it were a track name.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.hasUrl()) {
                        if (s.length() > 0) {
                            s += " ";
                        }
                        s += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    s = getNowPlayingText(playlist.getCurrentItem());
                }

                // If nothing else produced text, the app's default name is shared instead.
                if (s.length() == 0) {
                    s = getString(R.string.listening_to, AppDefaults.getDefaultName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, s);
                startActivity(intent);

                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the track position and the group id holds the action; -1 as an item id
        // goes straight to super.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int menuId = item.getGroupId();

        switch (menuId) {
        case MENU_PLAY_TRACK:
        case MENU_RESUME_TRACK:
            playTrack(itemId);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;

        case MENU_PAUSE_TRACK:
            // Pause and stop send a plain service action with no index, so the service pauses or
            // stops whatever it is on. They are sent only when our list is the service's list and
            // the chosen row is playable.
            if (audioService != null) {
                if (playlist != null) {
                    if (playlist.matches(audioService.getPlaylist())) {
                        if (playlist.isPlayable(itemId)) {
                            audioService.playerMode = 3;
                            audioService.setPendingStart(false);
                            startService(new Intent(audioService.getPauseAction(), null,
                                              this, audioService.getClass()));
                        }
                    }
                }
            }
            break;

        case MENU_STOP_TRACK:
            if (audioService != null) {
                if (playlist != null) {
                    if (playlist.matches(audioService.getPlaylist())) {
                        if (playlist.isPlayable(itemId)) {
                            audioService.playerMode = 3;
                            audioService.setPendingStart(false);
                            startService(new Intent(audioService.getStopAction(), null,
                                              this, audioService.getClass()));
                        }
                    }
                }
            }
            break;

        // Live streams are never downloaded. The download gets a notification PendingIntent that,
        // when used, starts AudioService on this row, and inside it a second PendingIntent that
        // reloads the stored playlist through the manager.
        case MENU_DOWNLOAD_TRACK:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    PendingIntent notificationIntent = null;

                    // Two separate IdGenerator values serve as request codes, so the two
                    // PendingIntents are not merged with each other or with earlier ones that have
                    // equal intents.
                    int notificationId = IdGenerator.next();
                    Playlist playlistRef = playlist;
                    String title = audioItem.title;

                    Intent serviceIntent = new Intent(ACTION_PLAY, null, this, AudioService.class);
                    serviceIntent.putExtra(TRACK_INDEX, itemId);
                    serviceIntent.putExtra(PLAYER_TYPE, 3);

                    if (playlistRef != null) {
                        serviceIntent.putExtra(PLAYLIST_ID, playlistRef.id);
                    }

                    serviceIntent.putExtra(PLAYLIST_MANAGER_PREFIX, Shoutcastradio_1617284123_b0b6cf5415_PlaylistManager.getPrefix());

                    if (title != null && !title.isEmpty()) {
                        serviceIntent.putExtra(TITLE, title);
                    }

                    Intent loadPlaylistIntent = Shoutcastradio_1617284123_b0b6cf5415_PlaylistManager.createLoadIntent(this, PLAYLIST_JSON_FILE);
                    serviceIntent.putExtra(PLAYLIST_LOAD_INTENT, PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                    notificationIntent = PendingIntent.getService(this, notificationId, serviceIntent, 0);

                    // A bound cache service is called directly; otherwise the cache service is
                    // started with a download intent that carries the same autoplay PendingIntent.
                    if (notificationIntent != null) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.url, false, true, notificationIntent);
                        } else {
                            serviceIntent = new Intent(ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra(FROM_URI, audioItem.url);
                            serviceIntent.putExtra(AUTOPLAY, true);
                            serviceIntent.putExtra(AUTOPLAY_INTENT, notificationIntent);
                            startService(serviceIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        case MENU_CANCEL_DOWNLOAD:
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.url);
                }
            }
            break;

        // Same download route as above, but with autoplay false and no notification intent.
        case MENU_ADD_TO_CACHE:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.download(audioItem.url);
                    } else {
                        Intent intent = new Intent(ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra(FROM_URI, audioItem.url);
                        intent.putExtra(AUTOPLAY, false);
                        startService(intent);
                    }
                }
            }
            break;

        // Removes the row's URL from the cache, directly when bound and otherwise through a delete
        // intent.
        case MENU_REMOVE_FROM_CACHE:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteItem(audioItem.url);
                    } else {
                        Intent intent = new Intent(ACTION_DELETE, null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra(FROM_URI, audioItem.url);
                        startService(intent);
                    }
                }
            }
            break;

        case MENU_CLEAR_CACHE:
            // If our list is playing this row, the player is reset before the row's cache priority
            // is set to 0; otherwise only the priority changes, and only when the cache service is
            // present. The list is redrawn only after a change.
            if (audioService != null && playlist != null) {
                boolean changed = false;

                if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
                    audioService.playerMode = 3;
                    audioService.setPendingStart(false);
                    audioService.reset();
                    if (audioCacheService != null) {
                        audioCacheService.setItemPriority(playlist.getUrl(itemId), 0);
                    }
                    changed = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setItemPriority(playlist.getUrl(itemId), 0);
                    changed = true;
                }

                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        case MENU_SET_RINGTONE:
            // Needs two permissions in turn. Without write-settings access, the system settings
            // page is shown first and onActivityResult continues to the storage step; with it, the
            // storage permission is checked right away.
            if (ringtoneSupported) {
                if (canWriteSettings()) {
                    requestStoragePermissionThenSet(REQUEST_SET_RINGTONE, itemId);
                } else {
                    requestWriteSettingsThenSet(REQUEST_SET_RINGTONE, itemId);
                }
            }
            break;

        case MENU_SET_NOTIFICATION_SOUND:
            if (notificationSupported) {
                if (canWriteSettings()) {
                    requestStoragePermissionThenSet(REQUEST_SET_NOTIFICATION_SOUND, itemId);
                } else {
                    requestWriteSettingsThenSet(REQUEST_SET_NOTIFICATION_SOUND, itemId);
                }
            }
            break;

        case MENU_SET_ALARM_SOUND:
            if (alarmSupported) {
                if (canWriteSettings()) {
                    requestStoragePermissionThenSet(REQUEST_SET_ALARM_SOUND, itemId);
                } else {
                    requestWriteSettingsThenSet(REQUEST_SET_ALARM_SOUND, itemId);
                }
            }
            break;

    case MENU_SHARE_TRACK:
        // Builds the share text for the chosen row rather than for the playing track; a missing
        // row or list shows an error toast and nothing is shared.
        if (shareSupported) {
            Intent shareIntent = null;
            String s = "";

            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);

                if (audioItem != null) {
                    s = getNowPlayingText(audioItem);

                    if (s.length() == 0) {
                        s = getString(R.string.listening_to, AppDefaults.getDefaultName(this, accentColor));
                    }

                    shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, s);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if (shareIntent != null) {
                startActivity(shareIntent);
            }
        }
        break;

        case MENU_SHOW_TRACK_INFO:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);

                if (audioItem != null) {
                    // The lookup does not start here: showing the progress dialog calls
                    // onPrepareDialog, which reads pendingTrackInfoItem and starts the matching
                    // task.
                    pendingTrackInfoItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
        break;

        default:
            return super.onContextItemSelected(item);
        }

        // Every group handled above counts as consumed, even when its guard skipped the action.
        return true;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands our list to the service and starts at the list's current index,
                    // or at 0 when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.playerMode = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentIndex =  (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra(TRACK_INDEX, currentIndex);
                    intent.putExtra(PLAYER_TYPE, 3);

                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays our list, the service moves to the previous or next
                // track; otherwise only the local list's index moves and the rows are redrawn.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(AdvanceSource.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles shuffle, stores it and shows a toast naming the new mode.
                if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no list, the
                // current mode is taken as OFF, so the first tap selects ONE_TRACK.
                RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : RepeatMode.OFF;
                String msg;

                switch (repeatMode) {
                case OFF:
                    msg = getString(R.string.repeating_current_song);
                    setRepeatMode(RepeatMode.ONE_TRACK, msg);
                    break;
                case ONE_TRACK:
                    msg = getString(R.string.repeating_all_songs);
                    setRepeatMode(RepeatMode.ALL_TRACKS, msg);
                    break;
                case ALL_TRACKS:
                    msg = getString(R.string.repeat_is_off);
                    setRepeatMode(RepeatMode.OFF, msg);
                    break;
                }
            }
        }
    }

    @Override
    public void onTrackClicked(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Only valid rows get a menu. The row position becomes every entry's item id and the
        // action its group id. The info entry needs an item, and the ringtone entry also needs a
        // phone radio.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_SHOW_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneSupported && hasCellularPhone()) {
                menu.add(MENU_SET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationSupported) {
                menu.add(MENU_SET_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSupported) {
                menu.add(MENU_SET_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareSupported) {
                menu.add(MENU_SHARE_TRACK, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;

        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                // Closing the info dialog by OK or by cancel clears showingTrackInfo, so a later
                // recreation does not reopen it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the lookup, drops its item and
                        // removes the dialog, so the next request builds a fresh one; with no task
                        // running, cancelling does nothing.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        final ScrollView scrollView;

        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                // Each of the five fields follows one rule: a non-empty value shows its heading,
                // divider and text, and an empty or null value hides all three.
                if (showingTrackInfo && trackInfoView != null) {

                    TextView titleText = trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A missing title falls back to the track-has-no-title text, not an empty
                        // line.
                        titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View horizontalLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (horizontalLine != null) {
                            horizontalLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (horizontalLine != null) {
                            horizontalLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    horizontalLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (horizontalLine != null) {
                            horizontalLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (horizontalLine != null) {
                            horizontalLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }


                    heading = trackInfoView.findViewById(R.id.year_heading);
                    horizontalLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (horizontalLine != null) {
                            horizontalLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (horizontalLine != null) {
                            horizontalLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    horizontalLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (horizontalLine != null) {
                            horizontalLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (horizontalLine != null) {
                            horizontalLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    horizontalLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (horizontalLine != null) {
                            horizontalLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                        } else {
                            // Without a description view there is nothing to scroll, so this
                            // leaves the switch before the scroll step.
                            break;
                        }
                        scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted, so it runs after the dialog has laid out its
                            // contents and the saved offset can take effect.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (horizontalLine != null) {
                            horizontalLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

        case DIALOG_GETTING_TRACK_INFO:
            // Live streams use ShoutcastInfoTask, unless their URL equals lastBadHtml; then the
            // dialog opens at once with empty data. Other items read a local asset through a file
            // descriptor, or fetch over HTTP.
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isDifferentFromLastHtml(audioItem.url)) {
                        pendingTrackInfoItem = audioItem;

                        TrackInfoLoadCallback callback = new TrackInfoLoadCallback(this, audioItem);
                        ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(audioItem.url);
                    } else {
                        showTrackInfo(audioItem, TrackData.empty());
                    }
                } else {
                    String urlOrPath;
                    pendingTrackInfoItem = audioItem;
                    TrackInfoResultCallback callback = new TrackInfoResultCallback(this, audioItem);
                    if (audioItem.isLocal()) {
                        LocalTrackInfoTask task = new LocalTrackInfoTask(callback);
                        trackInfoTask = task;
                        try {

                            urlOrPath = audioItem.url;
                            // Local tracks are asset paths relative to the playlist folder when
                            // one is set. For example, folder "music" and url "a.mp3" open
                            // "music/a.mp3"; with no folder, or no list yet after a restart,
                            // "a.mp3" is opened as given.
                            String folder = (playlist != null) ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                urlOrPath = folder + "/" + audioItem.url;
                            }
                            task.execute(getAssets().openFd(urlOrPath));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new TrackInfoApplyRunnable(this, audioItem));
                            }
                        }
                    } else {
                        HttpTrackInfoTask task = new HttpTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(audioItem.url);
                    }
                }
            } else {
                // With no pending item, for example when it was dropped before the dialog was
                // prepared, an error runnable is posted instead of a lookup.
                if (mainHandler != null) {
                    mainHandler.post(new TrackInfoErrorRunnable(this));
                }
            }
            break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being kept through a configuration change; onPause clears
        // the mark.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is stored only while a lookup is running; onCreate reads its presence
        // as a reason to restore the info dialog.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }

        savedInstanceState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is captured only while the info dialog is shown.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        // These literal keys must match the ones read in onCreate, or restored dialogs would show
        // empty fields.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean(STATE_REFRESH_ANIMATING, progressAnimating);
        savedInstanceState.putBoolean(STATE_REFRESH_MENU_ITEM_NEEDED, needRefreshAction);
        savedInstanceState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On a return to an expandable list, the ad is refreshed and the list brought up to date
        // from the manager's last status: an expanded list is expanded again, a saved one is
        // reloaded with the one-day maximum age, and any other status does nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Shoutcastradio_1617284123_b0b6cf5415_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_EXPIRATION);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        // On return from the write-settings page, a granted access with a pending request
        // continues to the storage step; a refusal clears the pending state.
        case REQUEST_WRITE_SETTINGS:
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionThenSet(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
            break;
        default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each code set the track given by pendingTrackIndex as its ringtone type once the first
        // result is granted.
        switch (requestCode) {
        case REQUEST_SET_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case REQUEST_SET_NOTIFICATION_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case REQUEST_SET_ALARM_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // Pending state is cleared after every result, granted or not, and also for codes this
        // class does not own.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Builds a share line. For example, title "T", artist "A" and album "B" give "T (A, B)", then
     * a space and the URL when the item has one. With no title the URL alone is used. The result
     * is always wrapped in the listening_to text.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String s = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                s = title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean foundArtist = (artist != null && artist.length() > 0);
                boolean foundAlbum = (album != null && album.length() > 0);
                boolean foundYear = (year != null && year.length() > 0);
                if (foundArtist || foundAlbum || foundYear) {
                    s += " (";
                    if (foundArtist) {
                        s += artist;
                        if (foundAlbum) {
                            s += ", " + album;
                        }
                        if (foundYear) {
                            s += ", " + year;
                        }
                    } else if (foundAlbum) {
                        s += album;
                        if (foundYear) {
                            s += ", " + year;
                        }
                    } else if (foundYear) {
                        s += year;
                    }
                    s += ")";
                }
                if (audioItem.hasUrl()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += audioItem.url;
                }
            } else {
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    s = audioItem.url;
                }
            }
        }
        return getString(R.string.listening_to, s);
    }

    private void requestStoragePermissionThenSet(int requestCode, int pendingTrackIndex) {
        // The pending request is recorded first, so the rationale dialog and the permission
        // callbacks can find it later.
        pendingPermissionRequest = requestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, the confirm dialog comes first; OK requests
            // the permission and Cancel or dismiss clears the pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which) {
                                          switch (which) {
                                          case DialogInterface.BUTTON_POSITIVE:
                                              ActivityCompat.requestPermissions(Shoutcastradio_1617284123_b0b6cf5415.this,
                                                      new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                      pendingPermissionRequest);
                                              break;
                                          case DialogInterface.BUTTON_NEGATIVE:
                                          default:
                                              pendingPermissionRequest = -1;
                                              Shoutcastradio_1617284123_b0b6cf5415.this.pendingTrackIndex = -1;
                                              break;
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener() {
                                      @Override
                                      public void onCancel(DialogInterface dialog) {
                                          pendingPermissionRequest = -1;
                                          Shoutcastradio_1617284123_b0b6cf5415.this.pendingTrackIndex = -1;
                                      }
                                  });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // With storage permission already held, the sound is set at once and the pending state
            // cleared, with no callback involved.
            switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_SET_ALARM_SOUND:
                setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingPermissionRequest = -1;
            this.pendingTrackIndex = -1;
        }
    }

    private void loadPlaylist(long threshold) {
        // The manager replies by broadcast with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED,
        // which makes the receiver expand the list instead.
        Intent intent = new Intent(ACTION_LOAD, null, this, Shoutcastradio_1617284123_b0b6cf5415_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_JSON_FILE);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, threshold);
        startService(intent);
    }

    private void gotoCurrentTrack() {
        // Only shows the no-current-track toast; the list is not scrolled.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    }

    /**
     * Clears the lookup state at once, then posts the dialog swap to mainHandler, so the UI
     * changes happen on the main thread whichever thread calls this.
     */
    void showTrackInfo(AudioItem audioItem, TrackData info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast = "";
                    // Information that is null or equal by reference to TrackData.empty() leaves
                    // just the item title and no status block.
                    if (info != null && info != TrackData.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        if (info.getText().length() > 0) {
                            // Any text from the lookup goes two line breaks below the item's title
                            // in the title field.
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + info.getText();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // The status block has five lines: online or offline, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate.
                        shoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for this result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    // Must be set before showDialog, because onPrepareDialog fills the views only
                    // while it is true.
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * Drops the lookup that produced the info about to be shown.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * The info dialog's views start again at the top for the newly filled fields.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * The info dialog is rebuilt on its next showDialog, so it shows the current fields.
     */
    void refreshTrackInfoDisplay() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    private boolean isDifferentFromLastHtml(String url) {
        boolean canStartTask = false;
        // True only for a non-null URL that differs from lastBadHtml. A null URL gives false, so
        // that stream opens the dialog with empty data and no lookup.
        if (url != null && !url.equals(lastBadHtml)) {
            canStartTask = true;
        }
        return canStartTask;
    }

    private SharedPreferences getAudioPreferences() {
        // Preferences that hold the "PLAYLIST_MODE" and "REPEAT_MODE" values written by the two
        // setters below.
        return getSharedPreferences("com.dalnelio.jjmht.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.PlaylistMode getPlaylistMode() {
        String storedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        // A stored name is turned back into the enum with valueOf, which throws
        // IllegalArgumentException for a name that is not a constant. Without a stored value, the
        // mode comes from our list, then the service, then SEQUENTIAL.
        Playlist.PlaylistMode playlistMode = (storedMode != null) ? Playlist.PlaylistMode.valueOf(storedMode) : null;
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.playlistMode;
            } else if (audioService != null) {
                playlistMode = audioService.getPlaylistMode();
            } else {
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        // Applied to each list PlaylistManagerReceiver adopts, so repeat starts off after a load
        // or expand.
        return Playlist.RepeatMode.OFF;
    }

    private void saveScrollState() {
        if (layoutManager != null) {
            // Saves the first fully visible row, or 0 when none is fully visible; commit writes
            // synchronously before pausing goes on.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(STATE_LIST_INDEX, position);

                    // The playback state name and current index are written too, but only when a
                    // list exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            // Falls back to row 0 when nothing was saved.
            int position = prefs.getInt(STATE_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void expandPlaylist() {
        // The manager gets a list built with this screen's path and modes through
        // setCurrentPlaylist, and the resource-array ids and file name through the intent. It
        // saves after expanding, and PLAYLIST_EXPANDED stops the spinner.
        Intent intent = new Intent(ACTION_EXPAND, null, getApplicationContext(), Shoutcastradio_1617284123_b0b6cf5415_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = DATA_DIR + "/" + "radio_playlist_10";
        expander.expandMode = ExpandMode.AUTOMATIC;
        expander.playlistMode = getPlaylistMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.ownerName = getClass().getName();

        Shoutcastradio_1617284123_b0b6cf5415_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra(EXTRA_FILES_RES_ID,
                        R.array.Shoutcastradio_1617284123_b0b6cf5415_track_files);
        intent.putExtra(EXTRA_TITLES_RES_ID,
                        R.array.Shoutcastradio_1617284123_b0b6cf5415_track_titles);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID,
                        R.array.Shoutcastradio_1617284123_b0b6cf5415_track_descriptions);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID,
                        R.array.Shoutcastradio_1617284123_b0b6cf5415_track_types);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_JSON_FILE);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);

        startService(intent);

        startRefreshAnimation();
    }

    private void showToast(String text) {
        // Empty or null text shows nothing; otherwise the shared toast is reused.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setPlaylistMode(Playlist.PlaylistMode playlistMode, String msg) {
        // Both lists get the mode (they may be the same object), the choice is stored for later
        // getPlaylistMode calls, and a non-empty message is toasted.
        if (playlist != null) {
            playlist.playlistMode = playlistMode;
        }

        Playlist audioServicePlaylist;

        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        } else {
            audioServicePlaylist = null;
        }

        if (audioServicePlaylist != null) {
            audioServicePlaylist.playlistMode = playlistMode;
        }

        SharedPreferences settings = getAudioPreferences();

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void setRepeatMode(RepeatMode repeatMode, String msg) {
        // Same pattern as setPlaylistMode, except the service gets the mode through its own setter
        // rather than a field on its list.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences settings = getAudioPreferences();

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        // Before Android M, writing system settings needs no runtime grant, so this reports true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    private void requestWriteSettingsThenSet(final int requestCode, int pendingTrackIndex) {
        pendingPermissionRequest = requestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK opens the system write-settings page for this package and the answer
                        // returns as REQUEST_WRITE_SETTINGS; Cancel or dismiss clears the pending
                        // state.
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.dalnelio.jjmht"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionRequest = -1;
                            Shoutcastradio_1617284123_b0b6cf5415.this.pendingTrackIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        Shoutcastradio_1617284123_b0b6cf5415.this.pendingTrackIndex = -1;
                    }
                });
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // One listener serves both buttons and tells them apart by the which value; dismissing
        // without a button goes to the cancel listener.
        builder.setMessage(message)
         .setPositiveButton(android.R.string.ok, clickListener)
         .setNegativeButton(android.R.string.cancel, clickListener)
         .setOnCancelListener(cancelListener)
         .create()
         .show();
    }

    private boolean isCurrentPlaylistPlaying() {
        // Despite the name, this reports only that our list matches the service's list, whatever
        // the playback state; false when either one is missing.
        boolean currentPlaylistIsPlaying = false;

        if (audioService != null && playlist != null) {
            currentPlaylistIsPlaying = playlist.matches(audioService.getPlaylist());
        }

        return currentPlaylistIsPlaying;
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible. Pause shows only when playing is true and our
        // list is the service's list; otherwise play shows.
        boolean currentPlaylistIsPlaying = (playing && isCurrentPlaylistPlaying());

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (currentPlaylistIsPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (currentPlaylistIsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void applyToolbarColor(int color) {
        // -1 means take the color from the toolbar theme attribute; if that attribute does not
        // resolve, primaryColor keeps its previous value.
        if (color == -1) {
            int attr = ThemeHelper.resolveAttr(this, R.attr.toolbar_theme);

            if (attr != 0) {
                color = ThemeHelper.getPrimaryColor(ThemeHelper.getThemedContext(this, attr));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }

        // secondaryColor starts equal to primaryColor and is blended against the toolbar theme
        // only when that attribute resolves.
        secondaryColor = primaryColor;

        int attr = ThemeHelper.resolveAttr(this, R.attr.toolbar_theme);

        if (attr != 0) {
            secondaryColor = ThemeHelper.blendColor(ThemeHelper.getThemedContext(this, attr),
                    primaryColor);
        }

        // The play, pause and stop icons and both text views are tinted with primaryColor; these
        // lookups use locals and leave the fields unchanged.
        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryColor);
        }

        TextView timeCurrentView = findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(primaryColor);
        }

        ImageView stopView = findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int colorPrimary, int colorOnPrimary) {
        // The controls background changes only for a real swatch color, while the foreground tint
        // is applied in every case.
        if (colorPrimary != -1) {
            toolbarColor = colorPrimary;
            LinearLayout mediaControls = findViewById(R.id.music_controls);
            if (mediaControls != null) {
                mediaControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(colorOnPrimary);
    }

    private boolean hasCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only an explicit PHONE_TYPE_NONE
        // counts as no phone.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void setAsRingtoneOrSound(int position, int ringtoneType) {
        // Checks in order: storage mounted, list present, valid item, not a live stream, and a
        // phone radio for the ringtone type only. Each failure shows its own toast instead of
        // starting SetRingtoneService.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalnelio.jjmht.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.dalnelio.jjmht.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dalnelio.jjmht.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int nameResId;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            nameResId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            nameResId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            nameResId = R.string.alarm_sound;
            break;
        default:
            // Only the three RingtoneManager types used in this class have names; any other value
            // throws.
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameResId);
    }

    private void setTrackTitle(String text) {
        // The text is also kept in statusText, so it is saved and shown again after recreation.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        // The view is looked up once and kept, and the text is ignored if the layout has no such
        // view.
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent(ACTION_SAVE, null, this, Shoutcastradio_1617284123_b0b6cf5415_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_JSON_FILE);
        // The list reaches the manager through setCurrentPlaylist, not the intent, so it has to be
        // set before the service is started.
        Shoutcastradio_1617284123_b0b6cf5415_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once with this activity as all three listeners; later calls only
        // swap its list.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1617284123_b0b6cf5415));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playlistMatches = playlist.matches(servicePlaylist);
                boolean audioServiceIsLoading = audioService.isLoading();
                // Autoplay happens only while the service is loading, or is paused on a different
                // list. A service playing this list or another one is not interrupted, but the
                // request is still used up.
                if (audioServiceIsLoading || (audioService.isPaused() && !playlistMatches)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (refreshPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playlistMatches = playlist.matches(servicePlaylist);
                boolean audioServiceIsLoading = audioService.isLoading();
                if (audioServiceIsLoading || (audioService.isPaused() && !playlistMatches)) {
                    playTrack(0);
                }
            } else {
                // With neither an autoplay index nor a pending refresh, this returns without
                // touching refreshPending.
                return;
            }
            refreshPending = false;
        }
    }

    // Hands the given playlist to the audio service, keeping the current track when the service plays a matching list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            // A service with no list just receives the new one. With a list, the current track is
            // carried over only if the service's list is a different instance from ours that still
            // matches the new list. An unrelated service list returns early and the service keeps
            // it.
            if (servicePlaylist != null) {
                Playlist.init();

                if (!servicePlaylist.sameAs(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    int i = servicePlaylist.getCurrentIndex();

                    // The service list's own index is trusted only if it points at the service's
                    // current item. Otherwise the item is searched for in the new list, first as
                    // an item and then by URL; -1 means not found.
                    if (i == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(i), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();

                        if (audioItem != null) {
                            i = newPlaylist.indexOf(audioItem);
                            if (i == -1) {
                                i = newPlaylist.indexOf(audioItem.url);
                            }
                        } else {
                            i = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(i)) {
                        newPlaylist.setCurrentIndex(i);
                    }
                }
                // Carries the service's playback state onto the new list, so rows show play or
                // pause correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerMode = 3;
        }
    }

    // Reconciles the cache with the current list, one sync task at a time.
    private void startCacheSync() {
        // The task gets its activity before execute, because doInBackground reads the playlist and
        // services through it.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    private void playTrack(int position) {
        if (playlist != null) {
            // The list index is set even when nothing else can happen, so a later play starts from
            // this row.
            playlist.setCurrentIndex(position);
        }

        AudioItem selectedItem;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        if (adapter != null) {
            // The item comes from the adapter at the same position, so position is a row index in
            // the shown list.
            selectedItem = (AudioItem)adapter.getItem(position);
        } else {
            selectedItem = null;
        }

        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerMode = 3;
            audioService.setPendingStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(TRACK_INDEX, position);

            startService(intent);

            // Dropping the view makes updateNowPlayingUi set the new track's title.
            trackTitleView = null;

            // If the service is not bound, the play intent itself is used to bind; once the
            // connection arrives, onServiceConnected refreshes the UI.
            if (!serviceConnected) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    private void startRefreshAnimation() {
        // With the menu item present, the spinner expands now and nothing is left pending. Without
        // it, progressAnimating becomes true so onCreateOptionsMenu can start the spinner later.
        boolean refresh;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refresh = false;
        } else {
            refresh = true;
        }

        progressAnimating = refresh;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressAnimating = false;
    }

    private void updateNowPlayingUi() {
        // Does nothing unless our list is the service's list. The title is set only when
        // trackTitleView is null, and one position poll is scheduled while playing.
        if (audioService != null && isCurrentPlaylistPlaying()) {
            int position;
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getCurrentTitle());
                }
                position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Registered for the ringtone-set and ringtone-error broadcasts from onStart to onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!RINGTONE_SET.equals(action)) {
                RINGTONE_ERROR.equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's replies: adopting a loaded or expanded list, falling back to
     * expansion, and stopping the spinner on an expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playlistMatches;

            if (PLAYLIST_LOADED.equals(action)) {
                playlistMatches = true;

                // Worked out before playlist is replaced, so it compares the service's list with
                // the old list. It is true when the service has no list, and false only when there
                // is no service or its list does not match.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
                    playlistMatches = false;
                }

                RepeatMode repeatMode = getDefaultRepeatMode();
                PlaylistMode playlistMode = getPlaylistMode();
                Playlist currentPlaylist = Shoutcastradio_1617284123_b0b6cf5415_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {
                    // The adopted list takes the default repeat mode and the stored shuffle mode,
                    // is synced to the service, shown, and saved again through the manager.
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    savePlaylist();

                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerMode = 3;
                    }

                    updateNowPlayingUi();

                    // A loaded list that the service holds paused restarts the blinking time
                    // label.
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }

                    // Runs the cache sync again for the new list, but only while the cache service
                    // is bound.
                    if (cacheServiceBound) {
                        startCacheSync();
                    }
                }
            } else if (PLAYLIST_NOT_LOADED.equals(action)) {
                // No usable stored list: expand from the resource arrays instead.
                expandPlaylist();
            } else if (PLAYLIST_EXPANDED.equals(action)) {
                playlistMatches = true;

                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
                    playlistMatches = false;
                }

                RepeatMode repeatMode = getDefaultRepeatMode();
                PlaylistMode playlistMode = getPlaylistMode();
                Playlist currentPlaylist = Shoutcastradio_1617284123_b0b6cf5415_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    // Same adoption as a load, except there is no save here, since the expand
                    // intent already asked the manager to save after expanding.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerMode = 3;
                    }

                    if (cacheServiceBound) {
                        startCacheSync();
                    }
                }

                stopRefreshAnimation();
            } else if (PLAYLIST_SAVED.equals(action)) {
                // nothing to do once the playlist has been saved
            } else if (PLAYLIST_ERROR.equals(action)) {

                String statusExtra = intent.getStringExtra(EXTRA_PLAYLIST_STATUS);

                if (statusExtra != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // constant; only an expansion error changes the screen, by stopping the
                    // spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int position;

            // Broadcasts about any other list are ignored, so another screen's playback does not
            // change this one.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if (BROADCAST_STATE_CHANGED.equals(action)) {

                String state = intent.getStringExtra(EXTRA_STATE);

                intent.getIntExtra(PLAYER_TYPE, 0);

                // valueOf needs a non-null state name that matches a constant. Preparing shows the
                // new title with a steady time label at "0:00", Paused starts blinking, Playing
                // refreshes the UI, and Stopped resets the bar and label.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);

                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);

                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // On stop, a real track title is cleared, while the no-track text is left
                        // in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // The rows are redrawn after each state change, so per-row play indicators follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (BROADCAST_POSITION_CHANGED.equals(action)) {

                if (seekBar != null) {
                    // The broadcast position, 0 if missing, updates the seek bar when there is one
                    // and always updates the label.
                    position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);

                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String title;
                String text = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);

                // Empty text shows the no-track string. While stopped, a real status line is
                // blanked instead of being replaced by the new text.
                if (text != null && text.length() != 0) {
                    title = text;
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                } else {
                    title = getString(R.string.no_track);
                }

                setTrackTitle(title);
            } else if (BROADCAST_TRACK_CHANGED.equals(action)) {
                // the track list is refreshed through STATE_CHANGED
            } else if (BROADCAST_ERROR.equals(action)) {

                String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

                // A service error message takes the title line's place.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles cache entries with the list on a background thread, reading the activity's fields
     * directly, and returns whether any entry changed so onPostExecute can redraw.
     */
    final class CacheSyncTask extends AsyncTask {

        Shoutcastradio_1617284123_b0b6cf5415 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // A flagged entry stays flagged only when Wi-Fi-only is on and its cached file
                // exists. A DOWNLOADED entry is flagged under the same test and otherwise reset to
                // NONE.
                boolean onlyWifi = NetworkUtils.isWifiOnly();
                boolean autoCache = NetworkUtils.isAutoCacheEnabled();
                AudioItem audioItem = null;
                boolean currentPlaylistIsPlaying = false;

                if (activity.audioService != null) {
                    currentPlaylistIsPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used for the
                    // comparison instead of the service's current track.
                    audioItem = (currentPlaylistIsPlaying) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // The loop checks isCancelled before each item, so a cancel from onStop or a
                    // newer sync ends it between items.
                    for (int position = 0, count = activity.playlist.size(); position < count && !isCancelled(); position++) {
                        AudioItem item = activity.playlist.getItem(position);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrentTrack = item.isSameAs(audioItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.flagged) {
                                    if (!onlyWifi || activity.audioCacheService == null || cacheItem.filename == null || cacheItem.filename.length() <= 0 || !new File(activity.audioCacheService.getFilePath(cacheItem.filename)).exists()) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    if (!onlyWifi || activity.audioCacheService == null || cacheItem.filename == null || cacheItem.filename.length() <= 0 || !new File(activity.audioCacheService.getFilePath(cacheItem.filename)).exists()) {
                                        activity.audioCacheService.setItemState(url, CacheItem.State.NONE);
                                    } else {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    changed = true;
                                }
                                CacheItem.State state = cacheItem.state;
                                // With auto-cache on, queued items are downloaded unless they are
                                // live streams or not downloadable. Entries marked as playing or
                                // streaming that are not the current track are marked STOPPED.
                                if (autoCache && state == CacheItem.State.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.url);
                                    }
                                } else if ((state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING) && (!currentPlaylistIsPlaying || !isCurrentTrack)) {
                                    activity.audioCacheService.setItemState(url, CacheItem.State.STOPPED);
                                    changed = true;
                                }
                            }
                            if (currentPlaylistIsPlaying && isCurrentTrack) {
                                CacheItem.State newState;
                                AudioCacheService target;
                                // The current track's entry follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused. Any other state
                                // skips the entry through continue.
                                if (activity.audioService.isPlaying()) {
                                    newState = (activity.audioService.isStreaming()) ? CacheItem.State.STREAMING : CacheItem.State.PLAYING;

                                    target = activity.audioCacheService;
                                } else if (!activity.audioService.isPaused()) {
                                    continue;
                                } else {
                                    newState = CacheItem.State.PAUSED;
                                    target = activity.audioCacheService;
                                }
                                target.setItemState(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the flag and DOWNLOADED checks run; no play
                    // states are changed.
                    for (int position = 0, count = activity.playlist.size(); position < count && !isCancelled(); position++) {
                        AudioItem item = activity.playlist.getItem(position);
                        if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.flagged) {
                                    if (!onlyWifi || activity.audioCacheService == null || cacheItem.filename == null || cacheItem.filename.length() <= 0 || !new File(activity.audioCacheService.getFilePath(cacheItem.filename)).exists()) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    if (!onlyWifi || activity.audioCacheService == null || cacheItem.filename == null || cacheItem.filename.length() <= 0 || !new File(activity.audioCacheService.getFilePath(cacheItem.filename)).exists()) {
                                        activity.audioCacheService.setItemState(url, CacheItem.State.NONE);
                                    } else {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;

            // The list is redrawn only for a task that was not cancelled and reported a change.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

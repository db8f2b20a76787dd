/*
 * Keeps a current AudioCacheMap of downloadable audio items and the name of the cache file it
 * belongs to, and carries out downloads, loads, saves and cross-file updates by starting the
 * FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater services. Requests
 * arrive either as onStartCommand actions or as AudioCacheControl calls through the binder. The
 * four inner receivers, registered in onCreate and unregistered in onDestroy, turn those helpers'
 * local result broadcasts into item state changes and AudioCache.broadcast.* events. currentMap,
 * currentFilename, the static name-to-map registry, the loadingFilename/savingFilename guards,
 * pendingDownloads and the activeDownloads counter are shared by every path. The counter decides
 * when the foreground download notification is removed and a save of a changed map is started.
 */
package com.dalnelio.jjmht;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheControl {
    /**
     * Set in onCreate; every broadcast method and receiver registration goes through it, so none
     * of them can run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Outside observer; itemListener forwards each item state change to it when it is non-null.
     */
    private ItemListener listener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Raised once per started download by showForegroundNotification and lowered on each
     * DOWNLOADED, CANCELLED or ERROR result counted as pending. When it reaches zero it is clamped
     * to 0, a changed map is saved and the foreground notification is removed.
     */
    private int activeDownloads;
    /**
     * isChanged compares these two clocks. For example, an item change at 5000 ms and a last save
     * at 4000 ms count as changed; a SAVED result at 6000 ms makes the map unchanged again.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Name of the cache file that currentMap belongs to; it stays empty until the first
     * switchToFile, and saveIfChanged saves nothing while it is empty.
     */
    private String currentFilename = "";
    /**
     * When non-empty, this name is loaded as soon as the save in progress ends, whether it was
     * saved, cancelled or failed; loadFile clears it once it starts that load.
     */
    private String nextFilename = "";
    /**
     * Names of the load and the save in progress, with "" meaning none. A second request for the
     * same name is skipped until a result broadcast clears the field.
     */
    private String loadingFilename;
    private String savingFilename;
    /**
     * Built once and reused, so progress updates change the same notification that startForeground
     * showed.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Source URIs whose downloads this service started or saw reported as downloading. The set is
     * replaced by null whenever it becomes empty.
     */
    private Set<String> pendingDownloads;

    /**
     * Static, so maps registered by name outlive a single service instance; registerMap creates
     * the concurrent map on first use.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Size argument given to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Relays the map's file deletion results as a DELETED broadcast, or as an ERROR broadcast with
     * a localized message.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public void onFileDeleted(String filename, String path, boolean success) {
            if (success) {
                broadcastDeleted(filename, path);
            } else {
                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Map used before any cache file is chosen; switchToFile later merges its entries into the
     * first chosen file's map.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
    /**
     * Every item state change stamps lastChangeTime, so the next saveIfChanged writes the map. It
     * also broadcasts STATUS_CHANGE and passes the change on to the outside listener.
     */
    private ItemListener itemListener = new ItemListener() {
        @Override
        public void onItemStateChanged(String filename, CacheItem.State state) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStateChanged(filename, state);
            if (listener != null) {
                listener.onItemStateChanged(filename, state);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this service as the AudioCacheControl.
        return new AudioCacheBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The id "audio_cache" must match the one in
        // getNotificationBuilder. The channel is quiet: low importance, hidden on the lock screen,
        // with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Guarantees a real map before itemListener is attached, since item changes must reach
        // this service to be broadcast and counted as changes.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
        }
        currentMap.itemListener = itemListener;
        // Each receiver is created and registered only while its field is null, so a second
        // onCreate on the same instance does not register it twice. Each filter admits only its
        // helper's actions in the default category.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalnelio.jjmht.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.dalnelio.jjmht.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.dalnelio.jjmht.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.dalnelio.jjmht.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.dalnelio.jjmht.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalnelio.jjmht.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.dalnelio.jjmht.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.dalnelio.jjmht.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, intentFilter);
            // Starts with no save in progress, so the first saveFile for any name is not skipped.
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalnelio.jjmht.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.dalnelio.jjmht.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.dalnelio.jjmht.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.dalnelio.jjmht.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, intentFilter);
            // Same reset for loads, so the first loadFile for any name is not skipped.
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalnelio.jjmht.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.dalnelio.jjmht.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.dalnelio.jjmht.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so helper results that arrive late no longer touch this
        // instance's map or counters.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Any pending change is handed to AudioCacheSaver; the saverReceiver has already been
        // unregistered, so this instance does not receive that save's result.
        saveIfChanged();
        // The map may still be held in the static registry, so its listeners are cleared and it no
        // longer calls back into this destroyed service.
        if (currentMap != null) {
            currentMap.itemListener = null;
            currentMap.mapListener = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // The START and SET_ITEM branches do nothing; such an intent only gets the service created
        // and running.
        if (action.equals("com.dalnelio.jjmht.AudioCache.action.START")) {
        } else if (action.equals("com.dalnelio.jjmht.AudioCache.action.SAVE_CACHE")) {
            // Without a FILENAME extra, the current cache file name is used. If both are empty,
            // saveFile ignores the request.
            String filename = intent.getStringExtra("com.dalnelio.jjmht.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // The save is skipped only when ONLY_IF_CHANGED is true and nothing changed. For
            // example, with lastChangeTime 500 and lastSaveTime 700 such a request starts no save.
            if (!intent.getBooleanExtra("com.dalnelio.jjmht.extra.ONLY_IF_CHANGED", false) || isChanged()) {
                saveFile(filename);
            }
        } else if (action.equals("com.dalnelio.jjmht.AudioCache.action.LOAD_CACHE")) {
            // Same fallback to the current cache file name as SAVE_CACHE; an empty result is
            // ignored by loadFile.
            String filename = intent.getStringExtra("com.dalnelio.jjmht.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadFile(filename);
        } else if (action.equals("com.dalnelio.jjmht.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.dalnelio.jjmht.AudioCache.action.DOWNLOAD")) {
            // Maps the intent extras onto startDownload; the OVERWRITE and AUTOPLAY extras default
            // to false when absent.
            startDownload(intent.getStringExtra("com.dalnelio.jjmht.extra.FROM_URI"),
                    intent.getBooleanExtra("com.dalnelio.jjmht.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.dalnelio.jjmht.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.dalnelio.jjmht.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.dalnelio.jjmht.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("com.dalnelio.jjmht.extra.FROM_URI"));
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated until another
        // intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * Null or empty names are ignored. A null map removes the entry instead of storing it, because
     * ConcurrentHashMap rejects null values.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename != null) {
            if (filename.length() > 0) {
                if (caches == null) {
                    caches = new ConcurrentHashMap<>();
                }
                if (map != null) {
                    caches.put(filename, map);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when the name
     * is not registered.
     */
    public static AudioCacheMap getMap(String filename) {
        AudioCacheMap audioCacheMap = null;
        if (!(filename == null || filename.length() <= 0 || caches == null)) {
            audioCacheMap = caches.get(filename);
        }
        return audioCacheMap;
    }

    /**
     * Writes "notfound_" plus the name as true into the private "AudioCacheService" preferences;
     * mergeAndDelete reads this flag and skips the name from then on. apply() writes the value in
     * the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null) {
            if (filename.length() > 0) {
                SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (sharedPreferences != null) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    if (editor != null) {
                        editor.putBoolean("notfound_" + filename, true);
                        editor.apply();
                    }
                }
            }
        }
    }

    @Override
    public final void switchToFile(String filename) {
        // An empty target name changes nothing.
        if (filename.length() > 0) {
            if (currentMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchCache(filename, true);
                    return;
                } else {
                    registerMap(currentFilename, currentMap);
                    saveFile(currentFilename);
                }
            }
            switchCache(filename, false);
        }
    }

    @Override
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPreferences != null) {
                notFound = sharedPreferences.getBoolean("notfound_" + filename, false);
            }
            if (!notFound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.dalnelio.jjmht.extra.FILENAME", filename);
                intent.putExtra("com.dalnelio.jjmht.extra.MERGE_AND_DELETE", true);
                this.startService(intent);
            }
        }
    }

    final void loadFile(String filename) {
        // Null or empty names are ignored. A name already being loaded is not requested again
        // until a LOADED, CANCELLED, FILE_NOT_FOUND or ERROR result clears loadingFilename.
        if (filename != null && filename.length() > 0) {
            if (filename.equals(loadingFilename) == false) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.dalnelio.jjmht.extra.FILENAME", filename);
                loadingFilename = filename;
                this.startService(intent);
                // A queued load of this same name is no longer needed.
                if (filename.equals(nextFilename)) {
                    nextFilename = "";
                }
            }
        }
    }

    final void saveFile(String filename) {
        // Always saves currentMap, under whatever name is given, so callers pass the name that map
        // belongs to.
        startSaver(filename, currentMap);
    }

    private void startSaver(String filename, AudioCacheMap cacheMap) {
        // Nothing is saved for a null or empty name or a null map, or while a save of the same
        // name is still running.
        if (filename != null && filename.length() > 0 && cacheMap != null) {
            if (filename.equals(savingFilename) == false) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // Registered before the saver starts, so getMap(filename) returns this map while
                // the save runs.
                registerMap(filename, cacheMap);
                intent.putExtra("com.dalnelio.jjmht.extra.FILENAME", filename);
                savingFilename = filename;
                // Started as a foreground service, so the save can be started even while the app
                // is in the background on API 26 and later.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * If the name is not registered, a new map is made current, registered, and filled by an
     * asynchronous load. If the name is registered, its map gets this service's listeners and
     * becomes current. With copyFromCurrent, the old current map's entries are merged into the new
     * or registered map first. currentFilename is set in both cases.
     */
    private void switchCache(String filename, boolean copyFromCurrent) {
        AudioCacheMap newMap = getMap(filename);
        // The name is unregistered: a fresh map is made current and filled later by an
        // asynchronous load. When LOADED arrives, AudioCacheLoaderReceiver calls this method again
        // with copyFromCurrent, and the merge then happens against whatever map is registered
        // under the name at that time.
        if (newMap == null) {
            AudioCacheMap oldMap = currentMap;
            currentMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
            currentMap.itemListener = itemListener;
            if (copyFromCurrent && oldMap != null) {
                currentMap.mergeFrom(oldMap);
            }
            registerMap(filename, currentMap);
            loadFile(filename);
        } else {
            newMap.mapListener = mapListener;
            newMap.itemListener = itemListener;
            if (copyFromCurrent) {
                if (currentMap != null) {
                    // Prevents merging a map into itself when the registered map is already the
                    // current one.
                    if (newMap != currentMap) {
                        newMap.mergeFrom(currentMap);
                    }
                }
            }
            currentMap = newMap;
        }
        currentFilename = filename;
    }

    private void saveIfChanged() {
        // Uses currentFilename; startSaver ignores it while it is empty, so nothing is saved
        // before a file is chosen.
        if (isChanged()) {
            startSaver(currentFilename, currentMap);
        }
    }

    private boolean isChanged() {
        return lastChangeTime > lastSaveTime;
    }

    private void showForegroundNotification(Notification notification) {
        // The count rises before startForeground. Repeated calls reuse the same notification id,
        // so only one notification is shown whatever the number of downloads.
        activeDownloads++;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Uses the "audio_cache" channel created in onCreate. The notification is ongoing and
            // alerts only once, so later progress updates stay silent.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void addPendingDownload(String filename) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        // A set, so a URI reported twice is held once.
        pendingDownloads.add(filename);
    }

    private boolean isPending(String filename) {
        // False when no downloads are pending or the URI is null.
        return pendingDownloads != null && filename != null && pendingDownloads.contains(filename);
    }

    /**
     * Sends the state as its enum constant name under STATUS, with the item key under FILE.
     */
    void broadcastStateChanged(String filename, CacheItem.State state) {
        Intent intent = new Intent();
        intent.setAction("com.dalnelio.jjmht.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalnelio.jjmht.extra.STATUS", state.name());
        intent.putExtra("com.dalnelio.jjmht.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The DOWNLOADED, ALREADY_IN_CACHE, DOWNLOADING and DELETED broadcasts share one layout: the
     * item key under FROM_URI and the file path under TO_PATH.
     */
    void broadcastDownloaded(String filename, String filePath) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.dalnelio.jjmht.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.dalnelio.jjmht.extra.FROM_URI", filename);
        downloadedIntent.putExtra("com.dalnelio.jjmht.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(downloadedIntent);
    }

    void broadcastAlreadyInCache(String filename, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.dalnelio.jjmht.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalnelio.jjmht.extra.FROM_URI", filename);
        intent.putExtra("com.dalnelio.jjmht.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * LOADED and CANCELLED carry only the cache file name, under FILENAME.
     */
    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dalnelio.jjmht.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalnelio.jjmht.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dalnelio.jjmht.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalnelio.jjmht.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String filename, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.dalnelio.jjmht.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalnelio.jjmht.extra.FROM_URI", filename);
        intent.putExtra("com.dalnelio.jjmht.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String filename, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.dalnelio.jjmht.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalnelio.jjmht.extra.FROM_URI", filename);
        intent.putExtra("com.dalnelio.jjmht.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE and no ERROR_MESSAGE extra; broadcastErrorMessage sends the
     * same action with both extras.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.dalnelio.jjmht.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalnelio.jjmht.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.dalnelio.jjmht.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalnelio.jjmht.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.dalnelio.jjmht.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A repeated request for a running download neither starts a second one nor raises
        // activeDownloads.
        if (isPending(fromUri)) {
            return true;
        }
        if (currentMap == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        // A cached entry whose file still exists is reported as READY without using the network; a
        // cached entry whose file is gone falls through and is downloaded again.
        if (!overwrite && currentMap.isCached(fromUri)) {
            String path = currentMap.getFilePath(fromUri);
            if (new File(path).exists()) {
                currentMap.setItemState(fromUri, CacheItem.State.READY);
                broadcastAlreadyInCache(fromUri, path);
                return true;
            }
        }
        // Checked only after the cache test, so cached items are still reported when downloads are
        // not allowed.
        if (NetworkUtils.isDownloadAllowed() == false) {
            return false;
        }
        // The empty content text is replaced by the file name on the first PROGRESS broadcast.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        showForegroundNotification(notification);
        currentMap.setItemState(fromUri, CacheItem.State.QUEUED);
        // The cache directory is created if missing before the download is queued.
        String cacheDirPath = currentMap.getCacheDirectory();
        new File(cacheDirPath).mkdirs();
        // The temporary path is stored on the item, while the downloader is given the final file
        // path as TO_PATH.
        String tempPath = currentMap.createTempPath(fromUri);
        currentMap.setDownloadPath(fromUri, tempPath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.dalnelio.jjmht.extra.FROM_URI", fromUri);
        intent.putExtra("com.dalnelio.jjmht.extra.TO_PATH", currentMap.getFilePath(fromUri));
        intent.putExtra("com.dalnelio.jjmht.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.dalnelio.jjmht.extra.AUTOPLAY", autoplay);
        // Tags the download with the cache file that requested it, so FileDownloaderReceiver can
        // tell whether a result belongs to the current file or must be passed to
        // AudioCacheUpdater.
        intent.putExtra("com.dalnelio.jjmht.extra.AUDIO_CACHE_FILENAME", currentFilename);
        long timestamp = System.currentTimeMillis();
        intent.putExtra("com.dalnelio.jjmht.extra.TIMESTAMP", timestamp);
        if (autoplayIntent != null) {
            intent.putExtra("com.dalnelio.jjmht.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        // The downloader is always told not to overwrite; the overwrite argument only decides
        // whether the cached-file shortcut above is skipped.
        intent.putExtra("com.dalnelio.jjmht.extra.OVERWRITE", false);
        // text/html is passed to the downloader as an unacceptable MIME type.
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.dalnelio.jjmht.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        this.startService(intent);
        // Marked pending only after the service was started; the result receivers remove the mark.
        addPendingDownload(fromUri);
        return true;
    }

    @Override
    public final void setItemPriority(String filename, int priority) {
        if (currentMap != null) {
            currentMap.setItemPriority(filename, priority);
        }
    }

    @Override
    public final void setItemPriorityStatus(String filename, int priority, CacheItem.State status) {
        if (currentMap != null) {
            currentMap.setItemPriorityStatus(filename, priority, status);
        }
    }

    @Override
    public final void setItemState(String filename, CacheItem.State state) {
        if (currentMap != null) {
            currentMap.setItemState(filename, state);
        }
    }

    @Override
    public final void setItemFlag(String filename, boolean flag) {
        if (currentMap != null) {
            currentMap.setItemFlag(filename, flag);
        }
    }

    @Override
    public final String getCacheDirectory() {
        // Returns "" when there is no current map.
        if (currentMap != null) {
            return currentMap.getCacheDirectory();
        }
        return "";
    }

    @Override
    public final boolean download(String filename) {
        // A plain download: cached files are reused, with no autoplay.
        return this.startDownload(filename, false, false, null);
    }

    @Override
    public final void cancelDownload(String filename) {
        // Only items in the QUEUED or DOWNLOADING state get a cancel request. The state change and
        // counter update happen later, when FileDownloader broadcasts CANCELLED.
        if (currentMap != null && filename != null && filename.length() > 0) {
            CacheItem.State state = currentMap.getItemState(filename);
            if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
                Intent intent = new Intent("com.dalnelio.jjmht.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.dalnelio.jjmht.extra.FROM_URI", filename);
                intent.putExtra("com.dalnelio.jjmht.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.dalnelio.jjmht.extra.AUDIO_CACHE_FILENAME", currentFilename);
                this.startService(intent);
            }
        }
    }

    @Override
    public final boolean deleteItem(final String filename) {
        if (currentMap != null && filename != null) {
            if (filename.length() > 0 && NetworkUtils.isDownloadAllowed() && currentMap.isCached(filename)) {
                final String path = currentMap.getFilePath(filename);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // The file is deleted by FileDeleteTask. Its callback reads currentMap
                        // when it runs, clears the item's flag, sets it READY and broadcasts
                        // DELETED, or broadcasts an ERROR message on failure.
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleted(boolean result) {
                                if (result) {
                                    AudioCacheService.this.currentMap.setItemFlag(filename, false);
                                    AudioCacheService.this.currentMap.setItemState(filename, CacheItem.State.READY);
                                    AudioCacheService.this.broadcastDeleted(filename, path);
                                } else {
                                    AudioCacheService.this.broadcastErrorMessage(filename, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else {
                        // The file is already gone, so the item is only reset, with no DELETED
                        // broadcast.
                        currentMap.setItemFlag(filename, false);
                        currentMap.setItemState(filename, CacheItem.State.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public final CacheItem getItem(String filename) {
        // An empty CacheItem is returned instead of null when there is no map.
        if (currentMap != null) {
            return currentMap.getItem(filename);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String id) {
        // hasItem, isCached, getFilePath and getTempPath answer false or "" when there is no
        // current map.
        if (currentMap != null) {
            return currentMap.hasItem(id);
        }
        return false;
    }

    @Override
    public final boolean isCached(String id) {
        if (currentMap != null) {
            return currentMap.isCached(id);
        }
        return false;
    }

    @Override
    public final String getFilePath(String id) {
        if (currentMap != null) {
            return currentMap.getFilePath(id);
        }
        return "";
    }

    @Override
    public final String getTempPath(String id) {
        if (currentMap != null) {
            return currentMap.getTempPath(id);
        }
        return "";
    }

    /**
     * Turns FileDownloader results into item states, broadcasts, notification updates and counter
     * changes. A result is applied to the current map when it was requested for the current cache
     * file, or when the current map already holds the item.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean matchesCurrentFilename = false;
            String intentFilename = intent.getStringExtra("com.dalnelio.jjmht.extra.AUDIO_CACHE_FILENAME");
            if (intentFilename != null && intentFilename.equals(currentFilename)) {
                matchesCurrentFilename = true;
            }
            // This if stands apart from the else-if chain below; DOWNLOADING matches none of those
            // actions, so it is handled only here.
            if ("com.dalnelio.jjmht.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalnelio.jjmht.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (matchesCurrentFilename || currentMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.dalnelio.jjmht.extra.TO_PATH");
                        currentMap.setItemState(fromUri, CacheItem.State.DOWNLOADING);
                        // Marks the URI pending without raising activeDownloads.
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            // A finished download sets the item's flag, moves it to DOWNLOADED and fires autoplay.
            // If the download was counted, it lowers the counter. For example, two started
            // downloads make the count 2; the first DOWNLOADED leaves 1 and keeps the
            // notification; the second reaches 0, saves a changed map and removes the
            // notification.
            if ("com.dalnelio.jjmht.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalnelio.jjmht.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (matchesCurrentFilename || currentMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.dalnelio.jjmht.extra.TO_PATH");
                        currentMap.setItemFlag(fromUri, true);
                        currentMap.setItemState(fromUri, CacheItem.State.DOWNLOADED);
                        // if autoplay was set, send it now
                        boolean autoplay = intent.getBooleanExtra("com.dalnelio.jjmht.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dalnelio.jjmht.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // NOP
                                }
                            }
                        }
                        // Read before the URI is removed from the pending set, because isPending
                        // would be false afterwards.
                        boolean wasPending = matchesCurrentFilename || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // The result was requested for a different cache file, so AudioCacheUpdater is
                    // asked to record the key and path in that file. This happens even when the
                    // block above already updated the current map for the same item.
                    if (!matchesCurrentFilename) {
                        String toPath = intent.getStringExtra("com.dalnelio.jjmht.extra.TO_PATH");
                        if (intentFilename != null && intentFilename.length() > 0
                                && fromUri != null && fromUri.length() > 0
                                && toPath != null && toPath.length() > 0) {
                            // Started in the foreground like the saver; its outcome arrives at
                            // AudioCacheUpdaterReceiver.
                            Intent updateIntent = new Intent("com.dalnelio.jjmht.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // carry over the extras of the download broadcast
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.dalnelio.jjmht.extra.AUDIO_CACHE_FILENAME", intentFilename);
                            updateIntent.putExtra("com.dalnelio.jjmht.extra.KEY", fromUri);
                            updateIntent.putExtra("com.dalnelio.jjmht.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.dalnelio.jjmht.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalnelio.jjmht.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (matchesCurrentFilename || currentMap.hasItem(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.dalnelio.jjmht.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.dalnelio.jjmht.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.dalnelio.jjmht.extra.TO_PATH");
                        String filename = "";
                        if (toPath != null) {
                            int filenamePosition = toPath.lastIndexOf('/');
                            if (filenamePosition < 0) {
                                filenamePosition = toPath.lastIndexOf('\\');
                            }
                            if (filenamePosition >= 0) {
                                filename = toPath.substring(filenamePosition + 1);
                            } else {
                                filename = toPath;
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.dalnelio.jjmht.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalnelio.jjmht.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (matchesCurrentFilename || currentMap.hasItem(fromUri)) {
                        currentMap.setItemState(fromUri, CacheItem.State.CANCELLED);
                        if (matchesCurrentFilename || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.dalnelio.jjmht.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalnelio.jjmht.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (matchesCurrentFilename || currentMap.hasItem(fromUri)) {
                        currentMap.setItemState(fromUri, CacheItem.State.ERROR);
                        String message = intent.getStringExtra("com.dalnelio.jjmht.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.dalnelio.jjmht.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.dalnelio.jjmht.extra.ERROR_MESSAGE", message);
                            errorIntent.putExtra("com.dalnelio.jjmht.extra.FILE", fromUri);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        // Same pending and counter bookkeeping as for DOWNLOADED and CANCELLED.
                        if (matchesCurrentFilename || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies AudioCacheSaver results only for the name in savingFilename; results for other names
     * are ignored. Each outcome ends the save, clears the guard and starts the queued load of
     * nextFilename, if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalnelio.jjmht.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.dalnelio.jjmht.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a successful save stamps lastSaveTime, which makes isChanged false
                    // until the next item change.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        loadFile(nextFilename);
                        nextFilename = "";
                    }
                }
            } else if ("com.dalnelio.jjmht.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dalnelio.jjmht.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        loadFile(nextFilename);
                        nextFilename = "";
                    }
                }
            } else if ("com.dalnelio.jjmht.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dalnelio.jjmht.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        loadFile(nextFilename);
                        nextFilename = "";
                    }
                }
            }
        }

        /**
         * Tells other components that the named cache file was written.
         */
        private void broadcastSaved(String filename) {
            Intent intent = new Intent();
            intent.setAction("com.dalnelio.jjmht.AudioCache.broadcast.SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.dalnelio.jjmht.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Handles AudioCacheLoader results, both for plain loads started by loadFile and for merge
     * loads started by mergeAndDelete.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalnelio.jjmht.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.dalnelio.jjmht.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // A merge load of another file takes that file's registered map, adds the
                    // current entries to it and makes it current under the current name. It then
                    // deletes the file from app storage, flags it not found and drops its registry
                    // entry. Nothing happens if no map is registered under that name.
                    if (intent.getBooleanExtra("com.dalnelio.jjmht.extra.MERGE_AND_DELETE", false)) {
                        if (filename != null && filename.length() > 0 && filename.equals(currentFilename) == false) {
                            AudioCacheMap newMap = getMap(filename);
                            if (newMap != null) {
                                newMap.mapListener = mapListener;
                                newMap.itemListener = itemListener;
                                if (newMap != currentMap) {
                                    if (currentMap != null) {
                                        newMap.mergeFrom(currentMap);
                                    }
                                }
                                currentMap = newMap;
                                // The merged map is registered under the current file name before
                                // the other name's entry is removed, so it stays reachable after
                                // the removal.
                                registerMap(currentFilename, currentMap);
                                File file = AudioCacheService.this.getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // the merged file is deleted; the result is not used
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean result) {
                                        }
                                    }).execute(path);
                                }
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                if (filename != null) {
                                    if (filename.length() > 0) {
                                        if (caches != null) {
                                            caches.remove(filename);
                                        }
                                    }
                                }
                                // Marks the merged map as changed, so the next saveIfChanged
                                // writes the combined entries into the current file.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // A plain load counts only for the current file; a load result for any
                        // other name is ignored and does not clear loadingFilename.
                        if (filename.equals(currentFilename)) {
                            // Merges the in-memory map into the map registered under the name and
                            // makes the result current.
                            switchCache(filename, true);
                            if (filename.equals(nextFilename)) {
                                nextFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.dalnelio.jjmht.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dalnelio.jjmht.extra.FILENAME");
                // Only a cancel for the load in progress is reported and clears the guard.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.dalnelio.jjmht.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.dalnelio.jjmht.extra.FILENAME");
                // A missing file in merge mode is flagged, so mergeAndDelete never asks for it
                // again; for a plain load of the guarded name it is reported as an error.
                if (intent.getBooleanExtra("com.dalnelio.jjmht.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.dalnelio.jjmht.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dalnelio.jjmht.extra.FILENAME");
                // Errors from merge loads are ignored; errors from plain loads of the guarded name
                // are reported and clear the guard.
                if (intent.getBooleanExtra("com.dalnelio.jjmht.extra.MERGE_AND_DELETE", false)) {
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that belonged to another cache file. The
     * counter is lowered only for keys still pending, which is not the case when
     * FileDownloaderReceiver already removed them.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalnelio.jjmht.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.dalnelio.jjmht.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.dalnelio.jjmht.extra.PATH");
                    // Autoplay fires from here only if the SAVED broadcast carries the AUTOPLAY
                    // extra and a PendingIntent.
                    boolean autoplay = intent.getBooleanExtra("com.dalnelio.jjmht.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.dalnelio.jjmht.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // NOP
                            }
                        }
                    }
                    // A pending key is cleared and counted down, the same as a finished download;
                    // otherwise only DOWNLOADED is broadcast.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.dalnelio.jjmht.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.dalnelio.jjmht.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.dalnelio.jjmht.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.dalnelio.jjmht.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}

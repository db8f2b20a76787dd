/*
 * Worker that records a finished download. It takes the map registered for the cache file, or
 * reads the file and registers the map when the service has none. It then marks the key flagged
 * and DOWNLOADED, writes the file back, and answers through AudioCacheWorker.answer.
 */
package com.dalnelio.jjmht;

import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded in the cache file AUDIO_CACHE_FILENAME (its registered map,
 * else the one read from the file) and saves that file. Answers SAVED, CANCELLED or ERROR with the
 * request's extras.
 */
public class AudioCacheUpdater extends AudioCacheWorker {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started as a foreground service; its own notification id, apart from AudioCacheService's.
        startForeground(3, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.dalnelio.jjmht.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.dalnelio.jjmht.extra.KEY");
        String result = "CANCELLED";
        try {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            // Registering the map that was just read means later lookups by the service and by
            // AudioCacheSaver reach this same object and see this update.
            if (map == null) {
                map = AudioCacheMap.load(this, filename);
                AudioCacheService.registerMap(filename, map);
            }
            // The flag and state change in memory even if the request was cancelled; only the save
            // is skipped, so the file lags behind until a later save.
            map.setItemFlag(key, true);
            map.setItemState(key, CacheItem.State.DOWNLOADED);
            if (!cancelled) {
                map.save(this, filename);
                result = "SAVED";
            }
        } catch (IOException e) {
            result = "ERROR";
        }
        answer(intent, result);
    }
}

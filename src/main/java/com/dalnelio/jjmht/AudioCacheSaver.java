/*
 * Queued worker that saves a cache map. Each request looks up the map AudioCacheService holds
 * under the file name, writes it with AudioCacheMap.save, and broadcasts the result through
 * AudioCacheWorker.answer.
 */
package com.dalnelio.jjmht;

import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Writes the map registered under a cache file name (extra FILENAME) to that private file.
 * Answers SAVED, CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheSaver extends AudioCacheWorker {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started as a foreground service; its own notification id, apart from AudioCacheService's.
        startForeground(2, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.dalnelio.jjmht.extra.FILENAME");
        String result = "CANCELLED";
        // A request still queued when the service is destroyed is answered CANCELLED without
        // touching the file, so the file keeps its previous contents.
        if (!cancelled) {
            try {
                AudioCacheService.getMap(filename).save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        answer(intent, result);
    }
}

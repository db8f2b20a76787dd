package com.dalnelio.jjmht;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file (extra FILENAME) into a map and registers it with AudioCacheService. Answers
 * LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.dalnelio.jjmht.extra.FILENAME");
        String result;
        try {
            AudioCacheMap map = AudioCacheMap.load(this, filename);
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerMap(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcastIntent = new Intent("com.dalnelio.jjmht.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}

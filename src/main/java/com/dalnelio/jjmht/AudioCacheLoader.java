/*
 * Background worker that reads a saved cache map from private storage and registers it with
 * AudioCacheService under the same file name. It then broadcasts the outcome through
 * AudioCacheWorker.answer.
 */
package com.dalnelio.jjmht;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file (extra FILENAME) into a map and registers it with AudioCacheService. Answers
 * LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheLoader extends AudioCacheWorker {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.dalnelio.jjmht.extra.FILENAME");
        String result;
        try {
            AudioCacheMap map = AudioCacheMap.load(this, filename);
            // The read can finish after the service has been destroyed; a cancelled load is not
            // registered, so it never replaces the map the service holds.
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
        answer(intent, result);
    }
}

/*
 * Common base of the loader, saver and updater. IntentService runs their requests one at a time on
 * a worker thread. answer broadcasts each outcome locally under the action <class
 * name>.broadcast.<result>, for example com.dalnelio.jjmht.AudioCacheSaver.broadcast.SAVED.
 */
package com.dalnelio.jjmht;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * A worker of the audio cache: answers each request with a broadcast named after its class,
 * carrying the request's extras, and counts as cancelled once it is destroyed.
 */
abstract class AudioCacheWorker extends IntentService {
    /**
     * Volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    volatile boolean cancelled;

    AudioCacheWorker(String name) {
        super(name);
    }

    void answer(Intent request, String result) {
        Intent broadcastIntent = new Intent(getClass().getName() + ".broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets a receiver tell which file or key the answer concerns.
        broadcastIntent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}

package com.dalnelio.jjmht;

import android.os.AsyncTask;

/**
 * The common type of the tasks that fetch a track's info in the background.
 */
public abstract class TrackInfoLoader<P, R> extends AsyncTask<P, Void, R> {
}

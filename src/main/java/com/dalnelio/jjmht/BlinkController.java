/*
 * Runs an action every 500 ms on the thread whose looper the Handler was created on. Each tick
 * runs the action and then schedules itself again. start clears any pending tick before posting,
 * so repeated starts never run two loops.
 */
package com.dalnelio.jjmht;

import android.os.Handler;

/**
 * Runs an action every half second on the main thread while started.
 */
public class BlinkController {
    private static final long INTERVAL = 500;

    private final Handler handler = new Handler();
    private final Runnable tick;

    public BlinkController(final Runnable action) {
        tick = new Runnable() {
            @Override
            public void run() {
                action.run();
                handler.postDelayed(this, INTERVAL);
            }
        };
    }

    public void start() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}

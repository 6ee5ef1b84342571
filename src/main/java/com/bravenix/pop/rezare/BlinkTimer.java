/*
 * Wraps an action in a Runnable that runs it and then reposts itself every 500 ms on a Handler
 * tied to the constructing thread's looper. A caller starts the loop by posting task; stop removes
 * the pending post.
 */
package com.bravenix.pop.rezare;

import android.os.Handler;

/**
 * Runs an action over and over at a fixed interval on the main thread, once started by posting
 * {@link #task}, until {@link #stop()}.
 */
class BlinkTimer {

    final Handler handler = new Handler();
    final long intervalMillis = 500;
    boolean running;
    final Runnable task;

    BlinkTimer(final Runnable action) {
        task = new Runnable() {
            @Override
            public void run() {
                action.run();
                // Reposting after each run keeps the loop going until stop removes the pending
                // callback.
                handler.postDelayed(this, intervalMillis);
            }
        };
    }

    void stop() {
        handler.removeCallbacks(task);
        running = false;
    }
}

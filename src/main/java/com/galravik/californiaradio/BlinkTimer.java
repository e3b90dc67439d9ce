/*
 * Repeats the caller's tick on the main looper by reposting one Runnable after each run. The
 * running flag decides whether it reposts, and stop both clears the flag and removes any pending
 * post.
 */
package com.galravik.californiaradio;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every INTERVAL_MS between start() and stop(). Starting while
 * running keeps the one schedule; stopping while stopped does nothing.
 */
public class BlinkTimer {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running = false;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();

            // The flag is read after tick runs, so a stop called from inside tick ends the cycle.
            if (running)
                handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        if (!running) {
            running = true;
            // The first tick comes one full interval after start, not at once.
            handler.postDelayed(loop, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}

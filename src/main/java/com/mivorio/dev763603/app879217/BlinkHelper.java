package com.mivorio.dev763603.app879217;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every half second between start() and stop(); the screens
 * use it to blink the elapsed time while paused. start() while already running does not add a
 * second loop.
 */
public class BlinkHelper {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            blink.run();
            // The loop reposts only after blink returns, so an exception in blink ends it.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkHelper(Runnable blink) {
        this.blink = blink;
    }

    public void start() {
        // Removing first keeps a single loop when start() is called again, and restarts the
        // half-second delay.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}

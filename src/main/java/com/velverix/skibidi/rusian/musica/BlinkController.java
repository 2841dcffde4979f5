package com.velverix.skibidi.rusian.musica;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every 500 ms from start() until stop(). The screens use it to
 * blink the elapsed-time label while playback is paused.
 */
final class BlinkController {

    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            if (running) {
                tick.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    BlinkController(Runnable tick) {
        this.tick = tick;
    }

    void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, INTERVAL_MS);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}

package com.dalvevo.alatfal;

import android.os.Handler;
import android.os.Looper;

/**
 * Repeats a task on the main thread every delayMillis while running. The owner starts it by posting runnable with
 * handler (after delayMillis) and setting running.
 */
public class DelayedRunner {

    public boolean running;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable runnable;
    public long delayMillis = 500;

    public DelayedRunner(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                if (running) {
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(runnable);
    }
}

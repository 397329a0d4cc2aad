/*
 * Repeats a given task on the main looper every 500 ms: start posts a runnable that runs the task
 * and then reposts itself, and stop removes it.
 */
package com.mivorio.dev872461.app1007508;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread about twice a second until stopped.
 */
final class BlinkHelper {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    BlinkHelper(Runnable task) {
        this.task = task;
    }

    void start() {
        // Clearing first keeps a second start from running two chains at once.
        handler.removeCallbacks(repeater);
        handler.post(repeater);
    }

    void stop() {
        handler.removeCallbacks(repeater);
    }
}

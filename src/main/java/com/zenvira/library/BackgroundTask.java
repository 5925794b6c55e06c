package com.zenvira.library;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work off the main thread, one task after another in the order given, and reports
 * completion on the main thread.
 */
public final class BackgroundTask {

    public static final String TAG = "BackgroundTask";

    /**
     * Told on the main thread once a task has run. The base class does nothing, so a plain
     * instance can be passed where no one needs to know.
     */
    public static class Callback {
        public void onTaskStarting() {
        }

        public void onTaskCompleted() {
        }

        public void onTaskFailed(String message) {
        }
    }

    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private BackgroundTask() {
    }

    public static void run(Runnable task) {
        run(task, (Runnable) null);
    }

    /** callback (which may be null) hears onTaskStarting on the calling thread before the task is queued. */
    public static void run(Runnable task, final Callback callback) {
        if (callback != null) {
            callback.onTaskStarting();
        }
        run(task, callback != null ? new CallbackRunner(callback) : null);
    }

    /**
     * Runs task in the background, then whenComplete (which may be null) on the main thread.
     */
    public static void run(final Runnable task, final Runnable whenComplete) {
        sExecutor.execute(() -> {
            task.run();
            if (whenComplete != null) {
                sMainHandler.post(whenComplete);
            }
        });
    }
}

package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;

/** A background task is a partial wake lock held while its work runs, known by its task id. */
public class BackgroundTaskManager {
    /**
     * 180,000 ms; the wake lock releases itself after this even if stopBackgroundTask is never
     * called.
     */
    private static final long TIMEOUT_MS = 3 * 60 * 1000;
    private static final BackgroundTaskManager instance = new BackgroundTaskManager();

    private final Map<Integer, PowerManager.WakeLock> tasks = new HashMap<>();
    private int lastTaskId = 0;

    public static BackgroundTaskManager getInstance() {
        return instance;
    }

    /** Acquires a wake lock, released by stopBackgroundTask or after a time-out; returns the task id. */
    public synchronized int startBackgroundTask(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Ids start at 1 and only grow, so an id is never reused while the manager lives.
        int taskId = ++lastTaskId;
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "locationmanager:task" + taskId);
        wakeLock.acquire(TIMEOUT_MS);
        tasks.put(taskId, wakeLock);
        return taskId;
    }

    public synchronized void stopBackgroundTask(Context context, int taskId) {
        PowerManager.WakeLock wakeLock = tasks.remove(taskId);
        // After the time-out the lock may already be released, and releasing an unheld wake lock
        // throws; an unknown id does nothing.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}

/*
 * Cancels the futures and shuts down the executors passed to it as varargs.
 */
package com.obrazo.sdk.utils;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

/**
 * Stops a measurement's scheduled tasks; null entries are skipped.
 */
public class TaskCleanupManager {

    public void cancelScheduledFutures(ScheduledFuture<?>... futures) {
        for (ScheduledFuture<?> future : futures) {
            // Passing true also interrupts a task that is already running, not only pending ones.
            if (future != null) future.cancel(true);
        }
    }

    public void shutdownSchedulers(ScheduledExecutorService... schedulers) {
        for (ScheduledExecutorService scheduler : schedulers) {
            // shutdownNow interrupts running tasks and drops the queued ones.
            if (scheduler != null) scheduler.shutdownNow();
        }
    }
}

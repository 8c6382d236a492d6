/*
 * Submits callables to one fixed pool of four threads, shared through a single instance.
 */
package com.obrazo.sdk.utils;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the SDK's small background tasks, such as saving preferences, on a shared pool.
 */
public class ThreadPoolProvider {

    private static final ThreadPoolProvider instance = new ThreadPoolProvider();
    private final ExecutorService executor = Executors.newFixedThreadPool(4);

    public static ThreadPoolProvider getInstance() {
        return instance;
    }

    public void addCallable(Callable<?> callable) {
        // The returned Future is not kept. Callers never see the result, and an exception from the
        // callable stays inside that Future.
        executor.submit(callable);
    }
}

package com.obrazo.sdk.tti;

/**
 * Interface for a class that reads the current time in milliseconds.
 */
interface TimeSource {
    /**
     * Values need not be wall-clock time; ElapsedRealtimeClock counts from boot.
     */
    long getCurrentTimeMillis();
}

/*
 * Holds one reading of a CPU statistics file: its path, an overall CPU figure, a raw list of
 * entries and an error flag. The shorter constructors all delegate to the four-argument one.
 */
package com.obrazo.sdk.utils;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class CpuData {
    @NotNull
    private final String statFile;
    private final int overallCpu;
    private final List entries;
    private final boolean hasError;

    public final int getOverallCpu() {
        return this.overallCpu;
    }

    public CpuData(@NotNull String statFile, int overallCpu, @NotNull List entries, boolean hasError) {
        this.statFile = statFile;
        this.overallCpu = overallCpu;
        this.entries = entries;
        this.hasError = hasError;
    }

    public CpuData(@NotNull String statFile, int overallCpu, @NotNull List entries) {
        // A reading built this way always has hasError set to false.
        this(statFile, overallCpu, entries, false);
    }

    public CpuData(@NotNull String statFile, boolean hasError) {
        // An error-only reading stores -1 as overallCpu and an empty list, so getOverallCpu cannot
        // be told apart from a real value without checking getHasError.
        this(statFile, -1, Collections.emptyList(), hasError);
    }

    public final boolean getHasError() {
        return hasError;
    }

    @NotNull
    public final String getStatFile() {
        return this.statFile;
    }
}

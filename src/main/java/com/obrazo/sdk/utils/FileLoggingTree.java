/*
 * Writes each Timber log call as one timestamped line appended to a file in the app's files
 * directory.
 */
package com.obrazo.sdk.utils;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

/**
 * A Timber tree that appends each log line to sdk_log.txt in the app's files.
 */
public class FileLoggingTree extends Timber.Tree {
    private final File file;

    public FileLoggingTree(Context context) {
        file = new File(context.getFilesDir(), "sdk_log.txt");
    }

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        // A new formatter is made per call because SimpleDateFormat is not safe to share between
        // logging threads. The time is in the device's default zone.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        try (FileWriter writer = new FileWriter(file, true)) {
            // The priority is written as its number, and the throwable t is not written. Write
            // failures are dropped.
            writer.write(time + " " + priority + " " + tag + ": " + message + "\n");
        } catch (IOException ignored) {
        }
    }
}

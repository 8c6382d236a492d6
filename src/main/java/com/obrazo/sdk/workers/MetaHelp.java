/*
 * Exposes one process-wide static field that stays null until something assigns it.
 */
package com.obrazo.sdk.workers;

import com.obrazo.sdk.utils.FileLoggingTree;

/**
 * Holds the SDK's file log tree once a worker has made it.
 */
public class MetaHelp {
    public static FileLoggingTree tree;
}

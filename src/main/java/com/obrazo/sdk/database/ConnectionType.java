/*
 * Stored by constant name, so renaming a constant breaks reading older rows.
 */
package com.obrazo.sdk.database;

/**
 * Access technology of the active network; its name is what the metrics report.
 */
public enum ConnectionType {
    TWO_G, THREE_G, FOUR_G, FOUR_G_CA, FIVE_G, WIFI, UNKNOWN
}

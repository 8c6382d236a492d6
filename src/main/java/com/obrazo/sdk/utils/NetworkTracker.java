/*
 * Polls the current access technology and counts how often it differs from the last value seen.
 */
package com.obrazo.sdk.utils;

import android.content.Context;

import com.obrazo.sdk.database.ConnectionType;

/**
 * Follows the access technology during a measurement and counts how often it changes.
 */
public class NetworkTracker {
    private ConnectionType currentConnectionType = ConnectionType.UNKNOWN;
    private int networkChangeCount;

    public void setCurrentConnectionType(ConnectionType type) {
        currentConnectionType = type;
    }

    public ConnectionType getCurrentConnectionType() {
        return currentConnectionType;
    }

    public int getNetworkChangeCount() {
        return networkChangeCount;
    }

    public void trackNetworkChanges(Context context) {
        ConnectionType type = TrackingHelper.getInstance().getAccessTechnology(context);
        // The tracker starts at UNKNOWN. Unless setCurrentConnectionType seeds it first, the first
        // poll that returns any other type counts as a change. The count is never reset.
        if (type != currentConnectionType) {
            networkChangeCount++;
            currentConnectionType = type;
        }
    }
}

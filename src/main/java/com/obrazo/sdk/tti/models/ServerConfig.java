/*
 * Wraps the list of time-to-interaction servers.
 */
package com.obrazo.sdk.tti.models;

import java.util.List;

/**
 * The time-to-interaction servers offered to this device.
 */
public class ServerConfig {
    public List<Server> servers;
}

/*
 * Holds a time-to-interaction server's name and URL.
 */
package com.obrazo.sdk.tti.models;

/**
 * A time-to-interaction test server.
 */
public class Server {
    public String name;
    public String url;
}

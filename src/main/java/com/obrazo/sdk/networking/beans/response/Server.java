/*
 * A game server as received in a response.
 */
package com.obrazo.sdk.networking.beans.response;

/**
 * A game server: url is the host or IP address that is pinged.
 */
public class Server {
    public String name;
    public String url;
    public String location;
}

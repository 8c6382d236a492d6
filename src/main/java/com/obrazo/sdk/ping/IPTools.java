/*
 * Resolves a URL or a bare host name to an IP address string.
 */
package com.obrazo.sdk.ping;

import java.net.InetAddress;
import java.net.URI;

public class IPTools {

    /**
     * The IP address of a URL's host, or of a bare host name; null when it cannot be resolved.
     */
    public static String getIpAddress(String urlOrHost) {
        try {
            String host = urlOrHost.contains("://") ? URI.create(urlOrHost.trim()).getHost() : urlOrHost.trim();
            return InetAddress.getByName(host).getHostAddress();
        } catch (Exception e) {
            return null;
        }
    }
}

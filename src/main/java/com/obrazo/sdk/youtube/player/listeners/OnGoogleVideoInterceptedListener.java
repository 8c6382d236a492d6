/*
 * Called from the player's WebView request thread with each matching URL, and with the HTTP
 * method, such as GET, in the request parameter.
 */
package com.obrazo.sdk.youtube.player.listeners;

/**
 * Told of each video stream request the player makes: its URL and its method.
 */
public interface OnGoogleVideoInterceptedListener {
    void onGoogleVideoUrlIntercepted(String url, String request);
}

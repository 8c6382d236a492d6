/*
 * Called by YouTubePlayerView.initialize as soon as the page load has started, not when it
 * completes.
 */
package com.obrazo.sdk.youtube.player.listeners;

import com.obrazo.sdk.youtube.player.YouTubePlayer;

/**
 * Called once the player page is loaded and its controls can be used.
 */
public interface YouTubePlayerInitListener {
    void onInitSuccess(YouTubePlayer youTubePlayer);
}

/*
 * Callbacks that the player delivers on the main thread to every registered listener; the enum
 * values are PlayerConstants mappings of the page's string codes.
 */
package com.obrazo.sdk.youtube.player.listeners;

import androidx.annotation.NonNull;

import com.obrazo.sdk.youtube.player.PlayerConstants;

/**
 * The player's events; times are in seconds.
 */
public interface YouTubePlayerListener {
    void onReady();

    void onStateChange(@NonNull PlayerConstants.PlayerState state);

    void onPlaybackQualityChange(@NonNull PlayerConstants.PlaybackQuality playbackQuality);

    void onPlaybackRateChange(@NonNull PlayerConstants.PlaybackRate playbackRate);

    void onError(@NonNull PlayerConstants.PlayerError error);

    void onApiChange();

    /**
     * Called about every 100 ms after ready; a time the player cannot report arrives as 0.
     */
    void onCurrentSecond(float second);

    void onVideoDuration(float duration);

    void onVideoLoadedFraction(float loadedFraction);

    void onVideoId(@NonNull String videoId);
}

/*
 * Turns the string values carried by the IFrame player's events into enums. Every parser answers
 * UNKNOWN for a value it does not list. A null argument makes the String switch throw
 * NullPointerException.
 */
package com.obrazo.sdk.youtube.player;

/**
 * The values the IFrame player reports, under the names its events use.
 */
public class PlayerConstants {

    public enum PlayerState {
        UNKNOWN, UNSTARTED, ENDED, PLAYING, PAUSED, BUFFERING, VIDEO_CUED
    }

    public enum PlaybackQuality {
        UNKNOWN, DEFAULT, TINY, SMALL, MEDIUM, LARGE, HD720, HD1080, HD1440, HD2160, HIGH_RES
    }

    public enum PlayerError {
        UNKNOWN, INVALID_PARAMETER_IN_REQUEST, HTML_5_PLAYER, VIDEO_NOT_FOUND, VIDEO_NOT_PLAYABLE_IN_EMBEDDED_PLAYER
    }

    public enum PlaybackRate {
        UNKNOWN, RATE_0_25, RATE_0_5, RATE_1, RATE_1_5, RATE_2
    }

    /**
     * Codes are matched as strings, so "4" and any other unlisted code give UNKNOWN.
     */
    static PlayerState state(String state) {
        switch (state) {
            case "-1": return PlayerState.UNSTARTED;
            case "0": return PlayerState.ENDED;
            case "1": return PlayerState.PLAYING;
            case "2": return PlayerState.PAUSED;
            case "3": return PlayerState.BUFFERING;
            case "5": return PlayerState.VIDEO_CUED;
            default: return PlayerState.UNKNOWN;
        }
    }

    static PlaybackQuality quality(String quality) {
        // Matching is exact and case-sensitive, e.g. "HD720" gives UNKNOWN.
        switch (quality) {
            case "default": return PlaybackQuality.DEFAULT;
            case "tiny": return PlaybackQuality.TINY;
            case "small": return PlaybackQuality.SMALL;
            case "medium": return PlaybackQuality.MEDIUM;
            case "large": return PlaybackQuality.LARGE;
            case "hd720": return PlaybackQuality.HD720;
            case "hd1080": return PlaybackQuality.HD1080;
            case "hd1440": return PlaybackQuality.HD1440;
            case "hd2160": return PlaybackQuality.HD2160;
            case "highres": return PlaybackQuality.HIGH_RES;
            default: return PlaybackQuality.UNKNOWN;
        }
    }

    static PlayerError error(String error) {
        switch (error) {
            case "2": return PlayerError.INVALID_PARAMETER_IN_REQUEST;
            case "5": return PlayerError.HTML_5_PLAYER;
            case "100": return PlayerError.VIDEO_NOT_FOUND;
            // Two codes, 101 and 150, share one result.
            case "101":
            case "150": return PlayerError.VIDEO_NOT_PLAYABLE_IN_EMBEDDED_PLAYER;
            default: return PlayerError.UNKNOWN;
        }
    }

    static PlaybackRate rate(String rate) {
        // The text must match exactly, so "1.0" or "0.50" give UNKNOWN even though they equal
        // listed rates.
        switch (rate) {
            case "0.25": return PlaybackRate.RATE_0_25;
            case "0.5": return PlaybackRate.RATE_0_5;
            case "1": return PlaybackRate.RATE_1;
            case "1.5": return PlaybackRate.RATE_1_5;
            case "2": return PlaybackRate.RATE_2;
            default: return PlaybackRate.UNKNOWN;
        }
    }
}

/*
 * Wraps the player WebView in a frame it fills completely. initialize starts loading the player
 * page and then hands the player to the init listener right away, before the load finishes.
 * release detaches and destroys the WebView, and the player must not be used after that.
 */
package com.obrazo.sdk.youtube.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obrazo.sdk.youtube.player.listeners.OnGoogleVideoInterceptedListener;
import com.obrazo.sdk.youtube.player.listeners.YouTubePlayerInitListener;

/**
 * Holds the player's WebView.
 */
@SuppressLint("ViewConstructor")
public class YouTubePlayerView extends FrameLayout {

    private final YouTubePlayer player;

    public YouTubePlayerView(Context context, OnGoogleVideoInterceptedListener interceptedListener) {
        super(context);
        player = new YouTubePlayer(context, interceptedListener);
        // MATCH_PARENT in both directions gives the WebView the frame's whole area.
        addView(player, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Loads the player page and hands the player over; its calls take effect once the page has
     * reported ready. The network flag is accepted for the callers' sake; loading always needs one.
     */
    public void initialize(YouTubePlayerInitListener initListener, boolean handleNetworkEvents) {
        player.loadPlayerPage();
        // Called right after the load starts, not when it ends, so control calls made here run
        // before the page has a player and have no effect.
        initListener.onInitSuccess(player);
    }

    public void enterFullScreen() {
        ViewGroup.LayoutParams params = getLayoutParams();
        // With no layout params, for example before the view is added to a parent, there is
        // nothing to widen and the call returns.
        if (params == null) return;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        setLayoutParams(params);
    }

    public void release() {
        // Removed first so that the destroyed WebView does not stay in the view hierarchy.
        removeView(player);
        player.destroy();
    }
}

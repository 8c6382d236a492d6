/*
 * Hosts the IFrame player script in a WebView and drives it in both directions. Control methods
 * become JavaScript strings that are posted to the main thread and evaluated in the page. The page
 * calls back into the object registered as "bridge", whose methods parse the string payloads and
 * fan each event out to every listener, again on the main thread. After ready, the page reports
 * current time and loaded fraction every 100 ms, and it reports duration and video id each time
 * the state becomes 1. Separately, every resource request whose URL contains "googlevideo.com"
 * goes to the interception listener. loadPlayerPage must run before any control call can have an
 * effect.
 */
package com.obrazo.sdk.youtube.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obrazo.sdk.youtube.player.listeners.OnGoogleVideoInterceptedListener;
import com.obrazo.sdk.youtube.player.listeners.YouTubePlayerListener;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A WebView running the IFrame player script. Its controls are calls into the page, and the page
 * reports the player's events back through the bridge, which hands them to the listeners on the
 * main thread. Requests for the video stream are reported to the interception listener.
 */
@SuppressLint("ViewConstructor")
public class YouTubePlayer extends WebView {

    /**
     * The page builds the player into the 'player' div once the IFrame API script calls
     * onYouTubeIframeAPIReady. Every value crosses the bridge as a string, which is why the
     * numbers are wrapped in String(...) here and parsed by number(...) on the Java side. autoplay
     * 0 and controls 0 leave starting and steering playback to the Java methods.
     */
    private static final String PAGE = "<!DOCTYPE html><html><head>"
            + "<meta name='viewport' content='width=device-width, initial-scale=1'>"
            + "<style>body{margin:0;background:#000}</style></head><body><div id='player'></div>"
            + "<script src='https://www.youtube.com/iframe_api'></script><script>"
            + "var player;"
            + "function onYouTubeIframeAPIReady(){player=new YT.Player('player',{width:'100%',height:'100%',"
            + "playerVars:{autoplay:0,controls:0,playsinline:1},events:{"
            + "onReady:function(){bridge.sendReady();setInterval(report,100);},"
            + "onStateChange:function(e){bridge.sendStateChange(String(e.data));"
            + "if(e.data==1){bridge.sendVideoDuration(String(player.getDuration()));"
            + "var d=player.getVideoData();if(d&&d.video_id)bridge.sendVideoId(d.video_id);}},"
            + "onPlaybackQualityChange:function(e){bridge.sendPlaybackQualityChange(String(e.data));},"
            + "onPlaybackRateChange:function(e){bridge.sendPlaybackRateChange(String(e.data));},"
            + "onError:function(e){bridge.sendError(String(e.data));},"
            + "onApiChange:function(){bridge.sendApiChange();}}});}"
            + "function report(){if(!player||!player.getCurrentTime)return;"
            + "bridge.sendVideoCurrentTime(String(player.getCurrentTime()));"
            + "bridge.sendVideoLoadedFraction(String(player.getVideoLoadedFraction()));}"
            + "</script></body></html>";

    /**
     * Copy-on-write lets dispatch iterate on the main thread while listeners are added or removed
     * from other threads, with no ConcurrentModificationException. Adding the same listener twice
     * returns false and keeps one entry.
     */
    private final Set<YouTubePlayerListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * Bridge methods are invoked on a WebView background thread, and evaluateJavascript must run
     * on the UI thread, so both directions hop through this handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @SuppressLint("SetJavaScriptEnabled")
    YouTubePlayer(Context context, OnGoogleVideoInterceptedListener interceptedListener) {
        super(context);
        WebSettings settings = getSettings();
        // JavaScript is needed both for the page script and for the bridge calls.
        settings.setJavaScriptEnabled(true);
        // Without this, play() issued from script could not start playback without a user tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        // Resources are fetched from the network rather than served from the cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // The name must match the bridge object that the page script calls.
        addJavascriptInterface(new Bridge(), "bridge");
        setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Runs on a WebView background thread, so the interception listener is called off
                // the main thread.
                String url = request.getUrl().toString();
                // A plain substring test on the whole URL, so the host string anywhere in the URL,
                // including the path or query, counts as a match.
                if (interceptedListener != null && url.contains("googlevideo.com")) {
                    interceptedListener.onGoogleVideoUrlIntercepted(url, request.getMethod());
                }
                // Returning null lets the WebView load the request normally; the listener only
                // observes it.
                return null;
            }
        });
    }

    void loadPlayerPage() {
        // The https youtube.com base URL gives the inline page that origin for its script and
        // player requests; no history URL is set.
        loadDataWithBaseURL("https://www.youtube.com", PAGE, "text/html", "utf-8", null);
    }

    public boolean addListener(YouTubePlayerListener listener) {
        return listeners.add(listener);
    }

    public boolean removeListener(YouTubePlayerListener listener) {
        return listeners.remove(listener);
    }

    public void loadVideo(String videoId, float startSeconds) {
        // Locale.US keeps a dot as the decimal separator, so 12.5f becomes 12.500000, which
        // JavaScript parses as one argument. The id is inserted between single quotes exactly as
        // given.
        run(String.format(Locale.US, "player.loadVideoById('%s', %f)", videoId, startSeconds));
    }

    public void play() {
        run("player.playVideo()");
    }

    public void stopVideo() {
        run("player.stopVideo()");
    }

    public void setVolume(int volume) {
        run("player.setVolume(" + volume + ")");
    }

    /**
     * Arguments arrive as height then width, but the page's setSize takes width first, so
     * setSize(360, 640) runs player.setSize(640, 360).
     */
    public void setSize(int height, int width) {
        run("player.setSize(" + width + ", " + height + ")");
    }

    /**
     * The script is guarded on player and player.getIframe existing, so a call made before the
     * page has built the player does nothing and is not queued.
     */
    private void run(String script) {
        mainHandler.post(() -> evaluateJavascript("if(player&&player.getIframe){" + script + "}", null));
    }

    /**
     * Each event is posted once and reaches every listener registered when the posted task runs,
     * in the set's insertion order.
     */
    private void dispatch(Event event) {
        mainHandler.post(() -> {
            for (YouTubePlayerListener listener : listeners) event.send(listener);
        });
    }

    private interface Event {
        void send(YouTubePlayerListener listener);
    }

    /**
     * A payload that Float.parseFloat rejects, such as "undefined" when the player has no value
     * yet, becomes 0 instead of throwing on the bridge thread.
     */
    private static float number(String value) {
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Receives the page's player events.
     */
    public class Bridge {
        @JavascriptInterface
        public void sendReady() {
            dispatch(YouTubePlayerListener::onReady);
        }

        @JavascriptInterface
        public void sendStateChange(String state) {
            // The page sends e.data as a string; PlayerConstants.state maps it to the PlayerState
            // that the listener contract declares non-null.
            dispatch(listener -> listener.onStateChange(PlayerConstants.state(state)));
        }

        @JavascriptInterface
        public void sendPlaybackQualityChange(String quality) {
            dispatch(listener -> listener.onPlaybackQualityChange(PlayerConstants.quality(quality)));
        }

        @JavascriptInterface
        public void sendPlaybackRateChange(String rate) {
            dispatch(listener -> listener.onPlaybackRateChange(PlayerConstants.rate(rate)));
        }

        @JavascriptInterface
        public void sendError(String error) {
            dispatch(listener -> listener.onError(PlayerConstants.error(error)));
        }

        @JavascriptInterface
        public void sendApiChange() {
            dispatch(YouTubePlayerListener::onApiChange);
        }

        /**
         * Called by the page's 100 ms report timer from ready onward, so listeners get about ten
         * updates a second whatever the playback state.
         */
        @JavascriptInterface
        public void sendVideoCurrentTime(String seconds) {
            dispatch(listener -> listener.onCurrentSecond(number(seconds)));
        }

        @JavascriptInterface
        public void sendVideoDuration(String seconds) {
            // Sent only when the state becomes 1, so listeners receive the duration again at every
            // such transition.
            dispatch(listener -> listener.onVideoDuration(number(seconds)));
        }

        @JavascriptInterface
        public void sendVideoLoadedFraction(String fraction) {
            dispatch(listener -> listener.onVideoLoadedFraction(number(fraction)));
        }

        @JavascriptInterface
        public void sendVideoId(String videoId) {
            // Sent on the same state change as the duration, and only when the page's video data
            // has a non-empty video_id.
            dispatch(listener -> listener.onVideoId(videoId));
        }
    }
}

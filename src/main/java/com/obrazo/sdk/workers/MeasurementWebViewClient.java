/*
 * Marks the shared metric as failed when the WebView reports a load error; it does not stop the
 * load or touch timing, which ProgressChromeClient and TimeoutTask own. HTTP error responses and
 * SSL errors pass to the default handling without setting the flag.
 */
package com.obrazo.sdk.workers;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class MeasurementWebViewClient extends WebViewClient {
    final PageLoadTask pageLoadTask;

    MeasurementWebViewClient(PageLoadTask pageLoadTask) {
        this.pageLoadTask = pageLoadTask;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        super.onReceivedSslError(view, handler, error);
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning false lets the WebView follow redirects itself, so a redirect chain stays in
        // the same load and its time counts toward the measurement.
        return false;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Subresource failures such as a broken image are ignored; only a failed main document
        // marks the page failed.
        if (request.isForMainFrame()) {
            pageLoadTask.metric.isPageFailsToLoad(true);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        // This older callback sets the flag without any frame check.
        pageLoadTask.metric.isPageFailsToLoad(true);
    }
}

/*
 * Watches the WebView's progress callbacks on the main thread to stamp first-byte and end times on
 * the PageLoadTask and to end the measurement. The endTime null check lets only the first
 * completion or overrun call finishMeasurement. Clearing the handler stops TimeoutTask from
 * finishing it a second time.
 */
package com.obrazo.sdk.workers;

import android.content.Context;
import android.os.Handler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.obrazo.sdk.utils.TelephonyHelper;
import com.obrazo.sdk.utils.ThreadPoolProvider;

class ProgressChromeClient extends WebChromeClient {
    final PageLoadTask pageLoadTask;
    final Handler handler;

    ProgressChromeClient(PageLoadTask pageLoadTask, Handler handler) {
        this.pageLoadTask = pageLoadTask;
        this.handler = handler;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        try {
            super.onProgressChanged(view, newProgress);

            // Progress above 10 stands for the first byte: start 1000 and a callback at 1300
            // record 300 ms, and a cell info fetch starts on a pool thread.
            if (pageLoadTask.firstByteTime == null && newProgress > 10) {
                pageLoadTask.firstByteTime = System.currentTimeMillis() - pageLoadTask.startTime;
                pageLoadTask.metric.firstByteTime(pageLoadTask.firstByteTime);

                ThreadPoolProvider.getInstance().addCallable(() -> this.fetchCellInfo(pageLoadTask.context));
            }

            long currentLoadingTime = System.currentTimeMillis() - pageLoadTask.startTime;
            // A late callback ends an unfinished load as failed and removes the pending
            // TimeoutTask so it cannot finish the load again.
            if (pageLoadTask.endTime == null && currentLoadingTime > pageLoadTask.worker.timeoutMillis) {
                pageLoadTask.endTime = System.currentTimeMillis();
                if (pageLoadTask.worker.webView != null) {
                    pageLoadTask.worker.webView.stopLoading();
                    pageLoadTask.metric.isPageFailsToLoad(true);
                    handler.removeCallbacksAndMessages(null);
                    pageLoadTask.finishMeasurement();
                }
                return;
            }

            if (pageLoadTask.endTime == null) {
                // Reads the view's own progress rather than newProgress; reaching 100 is the
                // success end.
                if (view.getProgress() == 100) {
                    pageLoadTask.endTime = System.currentTimeMillis();
                    handler.removeCallbacksAndMessages(null);
                    pageLoadTask.finishMeasurement();
                }
            }
        } catch (OutOfMemoryError | Exception ignored) {
        }
    }

    private String fetchCellInfo(Context context) throws Exception {
        // Runs on a pool thread; finishMeasurement uses the list only if it arrives before the
        // load ends.
        pageLoadTask.worker.cellInfos = TelephonyHelper.getInstance().getCellInfo(context);
        return null;
    }
}

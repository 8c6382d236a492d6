/*
 * Runs on the main looper after worker.timeoutMillis and ends the load as failed unless
 * ProgressChromeClient cancelled it first; it does not check endTime.
 */
package com.obrazo.sdk.workers;

class TimeoutTask implements Runnable {
    final PageLoadTask pageLoadTask;

    @Override
    public void run() {
        pageLoadTask.endTime = System.currentTimeMillis();
        if (pageLoadTask.worker.webView != null) {
            pageLoadTask.worker.webView.stopLoading();
            pageLoadTask.metric.isPageFailsToLoad(true);
            pageLoadTask.finishMeasurement();
        }
    }

    TimeoutTask(PageLoadTask pageLoadTask) {
        this.pageLoadTask = pageLoadTask;
    }
}

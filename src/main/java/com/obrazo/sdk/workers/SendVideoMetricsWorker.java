/*
 * Sends stored video metrics to the reporting endpoint and settles their rows by the outcome.
 * doWork reads rows with getNotSentVideoMetric, flags them as sending and saves them. It starts a
 * HandlerThread that cancels the call after 15 seconds and enqueues the list. The callbacks hand a
 * write task to the shared pool: a successful response deletes the rows, and every other outcome
 * goes through resetAndSave. doWork waits on a latch released in the task's finally block, and in
 * onResponse it is also released if submitting the task throws.
 */
package com.obrazo.sdk.workers;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.obrazo.sdk.database.DatabaseClient;
import com.obrazo.sdk.database.dao.VideoMetricDAO;
import com.obrazo.sdk.networking.ApiClient;
import com.obrazo.sdk.networking.UrlProvider;
import com.obrazo.sdk.networking.beans.request.VideoMetric;
import com.obrazo.sdk.networking.beans.response.Settings;
import com.obrazo.sdk.utils.SettingsManager;
import com.obrazo.sdk.utils.ThreadPoolProvider;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SendVideoMetricsWorker extends BaseMetricsWorker {
    /**
     * One count. It is released either by a write task or by the catch in onResponse when
     * submitting the task fails.
     */
    private volatile CountDownLatch latch = new CountDownLatch(1);
    private Call<Void> call;
    /**
     * Set in doWork and read by resetAndSave and the callback tasks.
     */
    VideoMetricDAO videoDao;

    /**
     * Clears the sending flag on every metric and saves the whole list again, so those rows are
     * picked up by a later run.
     */
    private void resetAndSave(List<VideoMetric> metricList) {
        for (VideoMetric metric : metricList) {
            metric.isSending(false);
        }
        videoDao.insertAll(metricList);
    }

    @Override
    public void doWork(Context context) {
        // This check sits outside the try, so a missing database returns before any rows are read.
        if (DatabaseClient.getAppDatabase() == null) {
            return;
        }

        try {
            videoDao = DatabaseClient.getAppDatabase().videoDao();
            final List<VideoMetric> videoMetricList = videoDao.getNotSentVideoMetric();

            // An empty list sends nothing and never reaches the latch wait.
            if (videoMetricList.size() == 0) {
                return;
            }

            // Flags every row as sending before the request is built.
            for (VideoMetric metric : videoMetricList) {
                metric.isSending(true);
                videoDao.insertAll(videoMetricList);
            }

            // A dedicated looper thread runs the 15-second cancel.
            HandlerThread thread = new HandlerThread("CustomTimeoutThread");
            thread.start();
            Handler handler = new Handler(thread.getLooper());

            // Post a runnable to cancel the call if it times out
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A cancelled call is reported to onFailure, which calls resetAndSave.
                    if (call != null && !call.isCanceled()) {
                        call.cancel();
                    }
                }
            }, 15000L);

            Settings settings = SettingsManager.getInstance().getSettings();
            String reportingUrl = UrlProvider.getReportingUrl(settings);
            call = ApiClient.apiService().sendVideoMetrics(videoMetricList, reportingUrl);
            call.enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call,
                                       final Response<Void> response) {

                    try {
                        thread.quit();

                        // submit the write transaction
                        ThreadPoolProvider.getInstance().addCallable(() -> {
                            try {
                                handler.removeCallbacksAndMessages(null);

                                // A status from 200 to 299 deletes the sent rows; any other
                                // status, for example 404, restores them through resetAndSave.
                                if (response.isSuccessful()) {
                                    // Deletes only the rows that were sent; rows stored meanwhile
                                    // stay.
                                    videoDao.delete(videoMetricList);
                                } else {
                                    resetAndSave(videoMetricList);
                                }
                            } finally {
                                latch.countDown();
                            }
                            return null;
                        });
                    } catch (OutOfMemoryError | Exception ignore) {
                        // If submitting the task throws, the latch is released here so doWork does
                        // not keep waiting.
                        latch.countDown();
                    } finally {
                        // Quits the timeout looper whether or not submission succeeded.
                        thread.quit();
                    }
                }

                @Override
                public void onFailure(Call<Void> call, final Throwable t) {
                    try {
                        thread.quit();

                        // submit the write transaction
                        ThreadPoolProvider.getInstance().addCallable(() -> {
                            try {
                                handler.removeCallbacksAndMessages(null);

                                resetAndSave(videoMetricList);
                            } finally {
                                latch.countDown();
                            }
                            return null;
                        });
                    } catch (OutOfMemoryError | Exception ignore) {
                    }
                }
            });

            // wait for response from network
            try {
                // Blocks until the latch is released. An interrupt ends the wait and doWork
                // returns.
                latch.await();
            } catch (InterruptedException e) {
            }
        } catch (OutOfMemoryError | Exception ignore) {
        }
    }
}

/*
 * Sends stored file-transfer metrics to the reporting endpoint as one batch and keeps or drops
 * their rows by the outcome. Unsent rows are read, flagged as sending and written back. A
 * 15-second cancel is scheduled on a dedicated HandlerThread, and the list is enqueued with
 * Retrofit. Both callbacks quit that thread and submit a write task to the shared pool. A 2xx
 * response deletes the sent rows; anything else clears the flag and re-saves them. doWork waits on
 * a one-shot latch that the write task releases in its finally block.
 */
package com.obrazo.sdk.workers;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.obrazo.sdk.database.DatabaseClient;
import com.obrazo.sdk.database.dao.FileTransferMetricDAO;
import com.obrazo.sdk.networking.ApiClient;
import com.obrazo.sdk.networking.UrlProvider;
import com.obrazo.sdk.networking.beans.request.FileTransferMetric;
import com.obrazo.sdk.networking.beans.response.Settings;
import com.obrazo.sdk.utils.SettingsManager;
import com.obrazo.sdk.utils.ThreadPoolProvider;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SendFileTransferMetricsWorker extends BaseMetricsWorker {
    /**
     * A single count, released by whichever callback's write task runs. doWork awaits it so the
     * worker does not finish while the upload is pending.
     */
    private volatile CountDownLatch latch = new CountDownLatch(1);
    /**
     * Read by the timeout runnable on the HandlerThread and assigned on the calling thread after
     * that runnable has been posted.
     */
    private Call<Void> call;

    @Override
    public void doWork(Context context) {
        try {
            // Returns immediately when no database is available, so nothing is flagged or sent.
            if (DatabaseClient.getAppDatabase() == null) {
                return;
            }

            FileTransferMetricDAO fileTransferMetricDAO = DatabaseClient.getAppDatabase().fileTransferMetricDAO();
            List<FileTransferMetric> measurementList = fileTransferMetricDAO.getNotSentMetric();

            // Nothing to upload; returning here avoids waiting on a latch that no callback would
            // release.
            if (measurementList.size() == 0) {
                return;
            }

            // Marks every row of the batch as in flight and persists that mark before the network
            // call starts.
            for (FileTransferMetric measurement : measurementList) {
                measurement.isSending(true);
            }
            fileTransferMetricDAO.insertAll(measurementList);

            // Runs the 15-second timeout on its own looper, separate from the callback thread.
            HandlerThread thread = new HandlerThread("CustomTimeoutThread");
            thread.start();
            Handler handler = new Handler(thread.getLooper());

            // Post a runnable to cancel the call if it times out
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The isCanceled check avoids a second cancel. A cancelled call ends in
                    // onFailure, which puts the batch back.
                    if (call != null && !call.isCanceled()) {
                        call.cancel();
                    }
                }
            }, 15000L);

            Settings settings = SettingsManager.getInstance().getSettings();
            String reportingUrl = UrlProvider.getReportingUrl(settings);
            // The reporting URL is resolved from the settings current at send time and passed with
            // the batch.
            call = ApiClient.apiService().sendFileTransferMetrics(measurementList, reportingUrl);
            call.enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call,
                                       final Response<Void> response) {
                    try {
                        // Stops the timeout looper and drops its pending cancel once a response is
                        // in hand.
                        thread.quit();

                        // submit the write transaction
                        ThreadPoolProvider.getInstance().addCallable(() -> {
                            try {
                                handler.removeCallbacksAndMessages(null);

                                // A successful status, for example 200, removes the sent rows. A
                                // 4xx or 5xx status clears the sending flag so a later run can
                                // retry them.
                                if (response.isSuccessful()) {
                                    // Deletes only the rows that were sent; rows stored meanwhile
                                    // stay.
                                    fileTransferMetricDAO.delete(measurementList);
                                } else {
                                    for (FileTransferMetric measurement : measurementList) {
                                        measurement.isSending(false);
                                    }
                                    fileTransferMetricDAO.insertAll(measurementList);
                                }
                            } finally {
                                latch.countDown();
                            }
                            return null;
                        });
                    } catch (OutOfMemoryError | Exception ignore) {
                    }
                }

                @Override
                public void onFailure(Call<Void> call, final Throwable t) {
                    try {
                        // A network error or a timeout cancel lands here; the batch is always
                        // restored rather than dropped.
                        thread.quit();
                        // submit the write transaction
                        ThreadPoolProvider.getInstance().addCallable(() -> {
                            try {
                                handler.removeCallbacksAndMessages(null);

                                for (FileTransferMetric measurement : measurementList) {
                                    measurement.isSending(false);
                                }
                                fileTransferMetricDAO.insertAll(measurementList);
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
                // Waits until a write task counts the latch down. An interrupt ends the wait
                // early.
                latch.await();
            } catch (InterruptedException e) {
            }
        } catch (OutOfMemoryError | Exception ignore) {
        }
    }
}

/*
 * Uploads stored page-load metrics and then removes or restores their rows. doWork reads the
 * unsent rows, flags them as sending and saves them. It posts a 15-second cancel on a private
 * HandlerThread and enqueues a Retrofit call with the list and the reporting URL from the
 * settings. Either callback quits the timeout thread and submits a write task to the shared pool.
 * On a 2xx response the task deletes the batch; on any other result it clears the flag and
 * re-saves the batch. The task counts down the latch in a finally block, which releases doWork.
 */
package com.obrazo.sdk.workers;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.obrazo.sdk.database.DatabaseClient;
import com.obrazo.sdk.database.dao.PageLoadedMetricDAO;
import com.obrazo.sdk.networking.ApiClient;
import com.obrazo.sdk.networking.UrlProvider;
import com.obrazo.sdk.networking.beans.request.PageLoadMetric;
import com.obrazo.sdk.networking.beans.response.Settings;
import com.obrazo.sdk.utils.SettingsManager;
import com.obrazo.sdk.utils.ThreadPoolProvider;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SendPageLoadMetricsWorker extends BaseMetricsWorker {
    /**
     * A single count, released by the write task even when the database write throws.
     */
    private volatile CountDownLatch latch = new CountDownLatch(1);
    /**
     * Assigned after the timeout runnable is posted; the runnable checks for null before
     * cancelling.
     */
    private Call<Void> call;
    /**
     * Stored in a field and set in doWork, so both callback write tasks use the same DAO.
     */
    PageLoadedMetricDAO pageLoadDao;

    @Override
    public void doWork(Context context) {
        try {
            // No database means no work, so the method returns before anything is started.
            if (DatabaseClient.getAppDatabase() == null) {
                return;
            }

            pageLoadDao = DatabaseClient.getAppDatabase().pageLoadDAO();
            List<PageLoadMetric> measurementList = pageLoadDao.getNotSentMetric();

            // With no rows there is no request, so no callback would ever release the latch.
            if (measurementList.size() == 0) {
                return;
            }

            // Every fetched row is marked as sending, and the batch is persisted in one insertAll
            // call.
            for(int i = 0; i < measurementList.size(); i++) {
                PageLoadMetric measurement = measurementList.get(i);
                measurement.isSending(true);
            }

            pageLoadDao.insertAll(measurementList);

            // The timeout has its own looper; quitting it in a callback discards the pending
            // cancel.
            HandlerThread thread = new HandlerThread("CustomTimeoutThread");
            thread.start();
            Handler handler = new Handler(thread.getLooper());

            // Post a runnable to cancel the call if it times out
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Cancels the request 15000 ms after posting unless it is already cancelled.
                    // The cancel is then reported through onFailure.
                    if (call != null && !call.isCanceled()) {
                        call.cancel();
                    }
                }
            }, 15000L);

            Settings settings = SettingsManager.getInstance().getSettings();
            String reportingUrl = UrlProvider.getReportingUrl(settings);
            // The request body is the same list that is later deleted or re-saved.
            call = ApiClient.apiService().sendPageLoadMetrics(measurementList, reportingUrl);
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

                                // Statuses from 200 to 299 delete the batch. A 503, for example,
                                // restores the rows with the flag cleared.
                                if (response.isSuccessful()) {
                                    // Deletes only the rows that were sent; rows stored meanwhile
                                    // stay.
                                    pageLoadDao.delete(measurementList);
                                } else {
                                    for (PageLoadMetric measurement : measurementList) {
                                        measurement.isSending(false);
                                    }
                                    pageLoadDao.insertAll(measurementList);
                                }
                            } finally {
                                latch.countDown();
                            }
                            return null;
                        });
                    } catch (OutOfMemoryError | Exception ignore){
                    }
                }
                @Override
                public void onFailure(Call<Void> call, final Throwable t) {
                    try {
                        // Failures and timeout cancels both end here, and the batch is kept for a
                        // later run.
                        thread.quit();
                        // submit the write transaction
                        ThreadPoolProvider.getInstance().addCallable(() -> {
                            try {
                                handler.removeCallbacksAndMessages(null);

                                for(PageLoadMetric measurement: measurementList) {
                                    measurement.isSending(false);
                                }
                                pageLoadDao.insertAll(measurementList);
                            } finally {
                                latch.countDown();
                            }
                            return null;
                        });
                    } catch (OutOfMemoryError | Exception ignore){
                    }
                }
            });

            // wait for response from network
            try {
                // doWork returns only after a write task releases the latch or the thread is
                // interrupted.
                latch.await();
            } catch (InterruptedException e) {
            }
        } catch (OutOfMemoryError | Exception ignore){
        }
    }
}

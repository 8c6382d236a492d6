/*
 * Uploads stored data-usage metrics as one batch and settles their rows according to the result.
 * doWork reads the rows returned by getNotSentMetric, flags them as sending and saves them. It
 * then posts a 15-second cancel on a private HandlerThread and enqueues a Retrofit call with the
 * list and a reporting URL taken from the current settings. Each callback passes the database
 * write to the shared thread pool: a successful response deletes the batch, while any other
 * response or a failure clears the flag and saves the rows again. doWork blocks on the latch until
 * that write task counts it down.
 */
package com.obrazo.sdk.workers;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.obrazo.sdk.database.DatabaseClient;
import com.obrazo.sdk.database.dao.DataUsageMetricDAO;
import com.obrazo.sdk.networking.ApiClient;
import com.obrazo.sdk.networking.UrlProvider;
import com.obrazo.sdk.networking.beans.request.DataUsageMetric;
import com.obrazo.sdk.networking.beans.response.Settings;
import com.obrazo.sdk.utils.SettingsManager;
import com.obrazo.sdk.utils.ThreadPoolProvider;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SendDataUsageMetricsWorker extends BaseMetricsWorker {
    /**
     * Has a count of one. The write task in either callback counts it down inside a finally block,
     * so the wait ends even if the database write throws. The latch is created once for each
     * worker instance.
     */
    private volatile CountDownLatch latch = new CountDownLatch(1);
    /**
     * Kept in a field because the timeout runnable is posted before the call is assigned. The
     * runnable reads the field on the timeout thread only when it fires.
     */
    private Call<Void> call;

    @Override
    public void doWork(Context context) {
        try {
            // With no database there is nothing to read, so doWork returns before any thread or
            // call is created.
            if (DatabaseClient.getAppDatabase() == null) {
                return;
            }

            DataUsageMetricDAO dataUsageMetricDao = DatabaseClient.getAppDatabase().dataUsageMetricDAO();
            List<DataUsageMetric> measurementList = dataUsageMetricDao.getNotSentMetric();

            // An empty batch sends nothing and starts no timeout thread, so no await is ever
            // reached.
            if (measurementList.size() == 0) {
                return;
            }

            // Flags the whole batch and stores the flag before the request goes out. Both
            // callbacks later either remove the rows or clear the flag.
            for (DataUsageMetric measurement : measurementList) {
                measurement.isSending(true);
            }
            dataUsageMetricDao.insertAll(measurementList);

            // A dedicated looper thread runs only the timeout; each callback quits it once a
            // result arrives.
            HandlerThread thread = new HandlerThread("CustomTimeoutThread");
            thread.start();
            Handler handler = new Handler(thread.getLooper());

            // Post a runnable to cancel the call if it times out
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Fires 15000 ms after posting. Retrofit reports a cancelled call to
                    // onFailure, which restores the rows with the flag cleared.
                    if (call != null && !call.isCanceled()) {
                        call.cancel();
                    }
                }
            }, 15000L);

            Settings settings = SettingsManager.getInstance().getSettings();
            String reportingUrl = UrlProvider.getReportingUrl(settings);
            // The same list object is the request body and is later passed to the delete or
            // re-insert, so the rows written afterwards are exactly the rows sent.
            call = ApiClient.apiService().sendDataUsageMetrics(measurementList, reportingUrl);
            call.enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call,
                                       final Response<Void> response) {
                    // Quitting the looper discards the pending cancel message, so a response that
                    // arrives in time is not cancelled afterwards.
                    thread.quit();
                    try {
                        // submit the write transaction
                        ThreadPoolProvider.getInstance().addCallable(() -> {
                            try {
                                handler.removeCallbacksAndMessages(null);

                                // isSuccessful holds for codes 200 to 299. For example, a 204
                                // deletes the batch, while a 500 puts it back unflagged for the
                                // next run.
                                if (response.isSuccessful()) {
                                    // Deletes only the rows that were sent; rows stored meanwhile
                                    // stay.
                                    dataUsageMetricDao.delete(measurementList);
                                } else {
                                    for (DataUsageMetric measurement : measurementList) {
                                        measurement.isSending(false);
                                    }
                                    dataUsageMetricDao.insertAll(measurementList);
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
                    thread.quit();
                    try {
                        // submit the write transaction
                        ThreadPoolProvider.getInstance().addCallable(() -> {
                            try {
                                handler.removeCallbacksAndMessages(null);
                                for (DataUsageMetric measurement : measurementList) {
                                    measurement.isSending(false);
                                }
                                dataUsageMetricDao.insertAll(measurementList);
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
                // Blocks the worker thread until a write task finishes. An interrupt ends the
                // wait, and doWork then returns.
                latch.await();
            } catch (InterruptedException e) {
            }
        } catch (OutOfMemoryError | Exception ignore) {
        }
    }
}

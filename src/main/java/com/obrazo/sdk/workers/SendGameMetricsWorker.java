/*
 * Reports stored per-game metrics in a single request that also carries device details, then
 * updates the rows by the outcome. doWork reads the unsent GameInfoMetric rows, fills a BaseMetric
 * with collectDeviceInfo and flags the rows as sending. It schedules cancelCall after 15 seconds
 * on a private HandlerThread, wraps all games in one GameMetric and enqueues it. On success,
 * offline rows are deleted and the others are kept, marked sent, with their counters zeroed. On a
 * bad status or a failure, the flag is cleared. The latch is counted down in the callback itself,
 * right after the write task is submitted.
 */
package com.obrazo.sdk.workers;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.obrazo.sdk.database.DatabaseClient;
import com.obrazo.sdk.database.dao.GameMetricDAO;
import com.obrazo.sdk.networking.ApiClient;
import com.obrazo.sdk.networking.UrlProvider;
import com.obrazo.sdk.networking.beans.request.BaseMetric;
import com.obrazo.sdk.networking.beans.request.GameInfoMetric;
import com.obrazo.sdk.networking.beans.request.GameMetric;
import com.obrazo.sdk.networking.beans.response.Settings;
import com.obrazo.sdk.utils.SettingsManager;
import com.obrazo.sdk.utils.ThreadPoolProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SendGameMetricsWorker extends BaseMetricsWorker {

    /**
     * One count, released in onResponse or onFailure immediately after the write task is handed to
     * the pool.
     */
    private volatile CountDownLatch latch = new CountDownLatch(1);
    private Call<Void> call;

    /**
     * Posted to the timeout handler with a 15000 ms delay. Cancelling an enqueued call makes
     * Retrofit invoke onFailure, which restores the batch.
     */
    private void cancelCall(){
        if (call != null && !call.isCanceled()){
            call.cancel();
        }
    }

    @Override
    public void doWork(Context context) {
        try {
            if (DatabaseClient.getAppDatabase() == null) {
                return;
            }
            GameMetricDAO dao = DatabaseClient.getAppDatabase().gameInfoDAO();
            List<GameInfoMetric> games = dao.getNotSentMetric();

            BaseMetric baseMetric = new BaseMetric();
            // Device details go into a plain BaseMetric, which is then copied into the request
            // object.
            collectDeviceInfo(context, baseMetric);

            if (games.size() == 0) {
                return;
            }

            // Flags every game row as sending and saves the flag before the request.
            for(GameInfoMetric metric: games) {
                metric.isSending(true);
            }
            dao.insertAll(games);

            HandlerThread thread = new HandlerThread("CustomTimeoutThread");
            thread.start();
            Handler handler = new Handler(thread.getLooper());

            // Post a runnable to cancel the call if it times out
            handler.postDelayed(this::cancelCall, 15000L);

            Settings settings = SettingsManager.getInstance().getSettings();
            // The body is a list with exactly one GameMetric that carries the device fields, the
            // whole games list and the anonymize setting.
            List<GameMetric> requestBody = new ArrayList<>();
            GameMetric gameMetric = new GameMetric();
            gameMetric.copyFrom(baseMetric);
            gameMetric.games = games;
            gameMetric.anonymize = settings.anonymize;
            requestBody.add(gameMetric);

            String reportingUrl = UrlProvider.getReportingUrl(settings);

            call = ApiClient.apiService().sendGameMetrics(requestBody, reportingUrl);
            call.enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    try {
                        thread.quit();

                        // submit the write transaction
                        ThreadPoolProvider.getInstance().addCallable(() -> {
                            handler.removeCallbacksAndMessages(null);

                            if (response.isSuccessful()) {
                                // For each game row, isOffline decides the outcome. A row with
                                // isOffline true is deleted. A row with isOffline false stays
                                // stored, marked sent, with pingsCount and failedMeasurementsCount
                                // reset to 0.0, and is saved with insert.
                                for (GameInfoMetric metric: games) {
                                    if (metric.isOffline) {
                                        dao.delete(metric);
                                    } else {
                                        metric.isSent(true);
                                        metric.pingsCount = 0.0f;
                                        metric.failedMeasurementsCount = 0.0f;
                                        dao.insert(metric);
                                    }
                                }
                            } else {
                                // On a non-2xx status every game keeps its data and only the
                                // sending flag is cleared.
                                for(GameInfoMetric metric: games) {
                                    metric.isSending(false);
                                }
                                dao.insertAll(games);
                            }
                            return null;
                        });

                        // Released once the task is submitted rather than when it finishes, so
                        // doWork can return before the rows are written.
                        latch.countDown();
                    } catch (OutOfMemoryError | Exception ignore){
                    }
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    try {
                        thread.quit();
                        // Here the pending cancel is removed on the callback thread before the
                        // write is submitted.
                        handler.removeCallbacksAndMessages(null);

                        // submit the write transaction
                        ThreadPoolProvider.getInstance().addCallable(() -> {
                            for (GameInfoMetric metric: games) {
                                metric.isSending(false);
                            }
                            dao.insertAll(games);
                            return null;
                        });
                        latch.countDown();
                    } catch (OutOfMemoryError | Exception ignore){
                    }
                }
            });

            // wait for response from network
            try {
                // Waits until a callback has counted the latch down. An interrupt ends the wait
                // and doWork returns.
                latch.await();
            } catch (InterruptedException e) {
            }
        } catch (OutOfMemoryError | Exception ignore){
        }
    }
}

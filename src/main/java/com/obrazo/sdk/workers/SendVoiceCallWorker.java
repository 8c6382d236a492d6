/*
 * Uploads stored voice-call metrics and updates their rows by the result. doWork reads rows with
 * getNotSentAll, flags them as sending and saves them. It schedules cancelCall 15 seconds later on
 * a private HandlerThread and enqueues the list with the reporting URL from the current settings.
 * Both callbacks quit that thread and submit a write task to the shared pool. The task deletes the
 * rows after a 2xx response and otherwise clears the flag and re-saves them, releasing the latch
 * in a finally block. Only Exception is caught here, so an OutOfMemoryError propagates out of
 * doWork.
 */
package com.obrazo.sdk.workers;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.obrazo.sdk.database.DatabaseClient;
import com.obrazo.sdk.database.dao.VoiceCallDAO;
import com.obrazo.sdk.networking.ApiClient;
import com.obrazo.sdk.networking.UrlProvider;
import com.obrazo.sdk.networking.beans.request.VoiceCallMetric;
import com.obrazo.sdk.networking.beans.response.Settings;
import com.obrazo.sdk.utils.SettingsManager;
import com.obrazo.sdk.utils.ThreadPoolProvider;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SendVoiceCallWorker extends BaseMetricsWorker {
    /**
     * A single count, released in the write task's finally block after the rows are settled.
     */
    private volatile CountDownLatch latch = new CountDownLatch(1);
    private Call<Void> call;
    /**
     * Set in doWork and shared with the write tasks submitted by both callbacks.
     */
    VoiceCallDAO voiceCallDao;

    /**
     * Runs on the timeout thread 15000 ms after posting. A cancelled call ends up in onFailure,
     * which restores the batch.
     */
    private void cancelCall(){
        if (call != null && !call.isCanceled()){
            call.cancel();
        }
    }

    @Override
    public void doWork(Context context) {
        // Outside the try: a missing database returns before any row is touched.
        if (DatabaseClient.getAppDatabase() == null) {
            return;
        }

        try {
            voiceCallDao = DatabaseClient.getAppDatabase().voiceCallDAO();
            final List<VoiceCallMetric> voiceCallMetricList = voiceCallDao.getNotSentAll();

            // With no rows there is no request, and doWork returns without waiting.
            if (voiceCallMetricList.size() == 0) {
                return;
            }

            // Marks each row as sending and stores the list before the network call.
            for(VoiceCallMetric metric: voiceCallMetricList) {
                metric.isSending(true);
                voiceCallDao.insertAll(voiceCallMetricList);
            }

            // The cancel runs on its own looper; each callback quits it once a result is known.
            HandlerThread thread = new HandlerThread("CustomTimeoutThread");
            thread.start();
            Handler handler = new Handler(thread.getLooper());

            // Post a runnable to cancel the call if it times out
            handler.postDelayed(this::cancelCall, 15000L);

            Settings settings = SettingsManager.getInstance().getSettings();
            String reportingUrl = UrlProvider.getReportingUrl(settings);
            // The list sent here is the same one later deleted or re-saved, so only these rows are
            // affected.
            call = ApiClient.apiService().sendVoiceCallMetrics(voiceCallMetricList, reportingUrl);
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

                                // For example, a 200 removes the batch, while a 500 clears the
                                // sending flag so the rows stay for a retry.
                                if (response.isSuccessful()) {
                                    // Deletes only the rows that were sent; rows stored meanwhile
                                    // stay.
                                    voiceCallDao.delete(voiceCallMetricList);
                                } else {
                                    for (VoiceCallMetric metric: voiceCallMetricList) {
                                        metric.isSending(false);
                                    }
                                    voiceCallDao.insertAll(voiceCallMetricList);
                                }
                            } finally {
                                latch.countDown();
                            }
                            return null;
                        });
                    } catch (Exception ignore){
                    }
                }
                @Override
                public void onFailure(Call<Void> call, final Throwable t) {
                    // Network errors and timeout cancels both restore the batch with the flag
                    // cleared.
                    try {
                        thread.quit();

                        // submit the write transaction
                        ThreadPoolProvider.getInstance().addCallable(() -> {
                            try {
                                handler.removeCallbacksAndMessages(null);

                                for(VoiceCallMetric metric: voiceCallMetricList){
                                    metric.isSending(false);
                                }
                                voiceCallDao.insertAll(voiceCallMetricList);
                            } finally {
                                latch.countDown();
                            }
                            return null;
                        });
                    } catch (Exception ignore){
                    }
                }
            });

            // wait for response from network
            try {
                // Waits until a write task counts the latch down. An interrupt ends the wait.
                latch.await();
            } catch (InterruptedException e) { }
        } catch (Exception ignore){
        }
    }
}

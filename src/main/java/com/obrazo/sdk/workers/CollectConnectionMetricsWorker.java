/*
 * Once its time window allows, samples the device's access technology at a fixed frequency for 180
 * seconds, then reports per-technology totals. Each sample is stored as a ConnectionTimePassive
 * row. reportConnectionMetrics then sums those rows into a ConnectionMetric and hands it to
 * collectDeviceInfo, and both connection tables are cleared. doWork waits on doneLatch, which the
 * sampling task releases after its last sample. The finish time is saved in Storage so that runs
 * too close together are skipped.
 */
package com.obrazo.sdk.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.obrazo.sdk.database.ConnectionTimePassive;
import com.obrazo.sdk.database.ConnectionType;
import com.obrazo.sdk.database.DatabaseClient;
import com.obrazo.sdk.database.dao.ConnectionTimeActiveDAO;
import com.obrazo.sdk.database.dao.ConnectionTimePassiveDAO;
import com.obrazo.sdk.networking.beans.request.ConnectionMetric;
import com.obrazo.sdk.networking.beans.response.Settings;
import com.obrazo.sdk.utils.FileLoggingTree;
import com.obrazo.sdk.utils.SettingsManager;
import com.obrazo.sdk.utils.Storage;
import com.obrazo.sdk.utils.TrackingHelper;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class CollectConnectionMetricsWorker extends Worker {

    /**
     * Count of one, released from the scheduler thread by the sample that brings remainingSamples
     * to zero or below.
     */
    private volatile CountDownLatch doneLatch = new CountDownLatch(1);
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    private int metricIdCounter = 0;
    /**
     * Set in doWork before scheduling and decremented only by recordConnectionSample on the single
     * scheduler thread.
     */
    private int remainingSamples;

    private BaseMetricsWorker deviceInfoWorker = new BaseMetricsWorker();

    public CollectConnectionMetricsWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    /**
     * Sums the stored durations by type. FOUR_G and FOUR_G_CA are merged, and types with no case
     * add nothing. For example, rows WIFI 30, WIFI 30 and UNKNOWN 30 give wifi 60, no-connection
     * 30 and a total of 60, because UNKNOWN is left out of the total.
     */
    private void reportConnectionMetrics(Context context) {
        try {
            if (DatabaseClient.getAppDatabase() == null) {
                return;
            }

            ConnectionMetric connectionMetric = new ConnectionMetric();

            List<ConnectionTimePassive> connectionTimes = DatabaseClient.getAppDatabase().connectionTimePassiveDAO().getAll();
            // The counter starts at 0 for each worker instance, so the first report gets id 0.
            connectionMetric.metricId = metricIdCounter;
            metricIdCounter += 1;
            int passiveTwoG = 0;
            int passiveThreeG = 0;
            int passiveFourG = 0;
            int passiveWifi = 0;
            int passiveUnknown = 0;
            for (ConnectionTimePassive connectionTimePassive : connectionTimes) {
                switch (connectionTimePassive.connectionType()) {
                    case TWO_G:
                        passiveTwoG += connectionTimePassive.duration();
                        break;
                    case THREE_G:
                        passiveThreeG += connectionTimePassive.duration();
                        break;
                    case FOUR_G:
                    case FOUR_G_CA:
                        passiveFourG += connectionTimePassive.duration();
                        break;
                    case WIFI:
                        passiveWifi += connectionTimePassive.duration();
                        break;
                    case UNKNOWN:
                        passiveUnknown += connectionTimePassive.duration();
                        break;
                }
            }

            connectionMetric.connectionTimePassive2g(passiveTwoG);
            connectionMetric.connectionTimePassive3g(passiveThreeG);
            connectionMetric.connectionTimePassive4g(passiveFourG);
            connectionMetric.connectionTimePassiveWifi(passiveWifi);
            connectionMetric.noConnectionTimePassive(passiveUnknown);

            connectionMetric.totalTimePassive(passiveTwoG + passiveThreeG + passiveFourG + passiveWifi);
            BaseMetricsWorker.collectDeviceInfo(context, connectionMetric);
        } catch (OutOfMemoryError | Exception ignored) {
            
        }
    }

    /**
     * Each row records the sampling interval as its duration, falling back to 30 as doWork does,
     * so summed durations approximate time spent on each technology.
     */
    private void recordConnectionSample(
            TrackingHelper trackingHelper,
            Settings settings,
            ConnectionTimePassiveDAO connectionTimePassiveDAO) {

        try {
            ConnectionType currentAccessTechnology = trackingHelper.getAccessTechnology(
                    getApplicationContext());

            ConnectionTimePassive connectionTimePassive = new ConnectionTimePassive();
            connectionTimePassive.connectionType(currentAccessTechnology);
            connectionTimePassive.duration(settings.connectionMeasurementFrequency() != null
                    ? settings.connectionMeasurementFrequency().intValue()
                    : 30);

            connectionTimePassiveDAO.insert(connectionTimePassive);
        } catch (OutOfMemoryError | Exception ignored) {
            
        } finally {
            // A failed sample still counts, and a frequency above 180 s takes a single sample.
            remainingSamples--;
            if (remainingSamples <= 0) {
                doneLatch.countDown();
            }
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        // Without a database the work ends as a success with nothing sampled.
        if (DatabaseClient.getAppDatabase() == null) {
            return Result.success();
        }

        ConnectionTimeActiveDAO connectionTimeActiveDAO = DatabaseClient
                .getAppDatabase().connectionTimeActiveDAO();
        ConnectionTimePassiveDAO connectionTimePassiveDAO = DatabaseClient
                .getAppDatabase().connectionTimePassiveDAO();

        if (MetaHelp.tree == null) {
            MetaHelp.tree = new FileLoggingTree(getApplicationContext());
        }

        try {
            Settings settings = SettingsManager.getInstance().getSettings();

            if (settings == null) {
                return Result.success();
            }

            if (!settings.connectionMeasurements()) {
                return Result.success();
            }

            long lastConnectionTimestamp = Storage.getInstance().getConnectionTimestamp();
            long now = System.currentTimeMillis();
            int connectionRepeatDelay = settings.connectionMeasurementPeriodicity().intValue();

            // Skips runs within connectionMeasurementPeriodicity × 45 s of the last stored finish.
            // With a periodicity of 20 that window is 900,000 ms. Math.abs also skips a stored
            // time that lies up to that far in the future. Early returns do not update the
            // timestamp.
            if (Math.abs(lastConnectionTimestamp - now) < connectionRepeatDelay * 45 * 1000L) {
                return Result.success();
            }

            deviceInfoWorker.doWork(getApplicationContext());

            TrackingHelper trackingHelper = TrackingHelper.getInstance();

            // Resets TrackingHelper's active-technology state before this sampling window starts.
            trackingHelper.activeAccessTechnologyLastChangeTime = 0;
            trackingHelper.activeAccessTechnology = ConnectionType.UNKNOWN;

            int frequency = 30;
            if (settings.connectionMeasurementFrequency() != null) {
                frequency = settings.connectionMeasurementFrequency();
            }

            // Sample the access technology for 180 seconds in total
            remainingSamples = 180 / frequency;

            Future<?> scheduledFuture = scheduler.scheduleAtFixedRate(() -> {
                        recordConnectionSample(trackingHelper, settings, connectionTimePassiveDAO);
                    },
                    0,
                    frequency * 1000,
                    TimeUnit.MILLISECONDS
            );

            try {
                // If interrupted, execution carries on and reports whatever samples exist so far.
                doneLatch.await();
            } catch (InterruptedException ignored) {
                
            }

            scheduledFuture.cancel(true);
            scheduler.shutdown();
            // Runs only after sampling has stopped, so the rows it sums no longer change.
            reportConnectionMetrics(getApplicationContext());

            // Both tables are cleared after the report so the next run sums only its own samples.
            connectionTimeActiveDAO.deleteAll();
            connectionTimePassiveDAO.deleteAll();

            // Stored only on this full path and used by the periodicity check on the next run.
            Storage.getInstance().setConnectionTimestamp(System.currentTimeMillis());
        } catch (OutOfMemoryError | Exception ignored) {
            
        }

        return Result.success();
    }

    @Override
    public void onStopped() {
        super.onStopped();

        if (MetaHelp.tree == null) {
            MetaHelp.tree = new FileLoggingTree(getApplicationContext());
        }
    }
}

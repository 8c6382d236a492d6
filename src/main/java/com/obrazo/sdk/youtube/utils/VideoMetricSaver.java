/*
 * Inserts a video load score or a metric into the app database when one exists and writes the
 * returned row id back onto the object. With no database, both calls store nothing; saveMetric
 * still runs its callback.
 */
package com.obrazo.sdk.youtube.utils;

import com.obrazo.sdk.database.DatabaseClient;
import com.obrazo.sdk.database.VideoLoadScore;
import com.obrazo.sdk.networking.beans.request.VideoMetric;

/**
 * Stores a video test's score and metric.
 */
public class VideoMetricSaver {

    /**
     * A score that was never stamped is stamped now, so it counts among the recent scores.
     */
    public void saveScore(VideoLoadScore score) {
        if (DatabaseClient.getAppDatabase() == null) return;
        if (score.timestamp() == 0) score.timestamp(System.currentTimeMillis());
        score.id(DatabaseClient.getAppDatabase().videoScoreDao().insert(score));
    }

    /**
     * done runs in the finally block, so it runs when there is no database and also when the
     * insert throws; in that case the exception still propagates after done has run.
     */
    public void saveMetric(VideoMetric metric, Runnable done) {
        try {
            if (DatabaseClient.getAppDatabase() != null) {
                metric.id = DatabaseClient.getAppDatabase().videoDao().insert(metric);
            }
        } finally {
            if (done != null) done.run();
        }
    }
}

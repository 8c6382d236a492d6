/*
 * On every start command, ensures a low-importance notification channel exists on Android O and
 * later and promotes the service to the foreground with an ongoing notification. It then calls
 * startTracking if measurements are allowed. START_STICKY asks the system to recreate the service
 * after it is killed, and the recreated service goes through the same steps.
 */
package com.obrazo.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.obrazo.R;
import com.obrazo.sdk.utils.FirstLaunch;
import com.obrazo.sdk.workers.TrackingManager;

/**
 * Keeps the process, and with it the background measurements, running in the foreground with an
 * ongoing notification; it starts tracking when measurements are allowed.
 */
public class ForegroundService extends Service {
    private static final String CHANNEL = "measurements";
    private static final int NOTIFICATION_ID = 1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Channels exist only from Android O; creating a channel again with the same id does not
        // fail, so repeated start commands are harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.location)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.menu_my_network_quality))
                .setOngoing(true)
                .build();
        // The same id on every start replaces the single notification instead of adding another.
        startForeground(NOTIFICATION_ID, notification);
        // Checked on every start command, so startTracking is called each time the service starts
        // while measurements are allowed.
        if (FirstLaunch.getInstance().isMeasurementsAllowed()) {
            TrackingManager.startTracking(this);
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started only; binding is not supported.
        return null;
    }
}

package com.peltevel.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

/**
 * Foreground service that keeps the microphone alive while Live Follow records, so capture
 * goes on with the screen off or the app in the background. AudioHubPlugin starts it with
 * the recorder and stops it in cleanup().
 */
public class LiveFollowMicService extends Service {

    private static final String TAG = "LiveFollowMicService";
    private static final String CHANNEL_ID = "live_follow_mic";
    private static final int NOTIFICATION_ID = 4101;

    /** Starts the service in the foreground. Failures are logged, never thrown. */
    public static void startSafely(Context context) {
        try {
            ContextCompat.startForegroundService(context, new Intent(context, LiveFollowMicService.class));
        } catch (Throwable t) {
            Log.w(TAG, "start failed", t);
        }
    }

    /** Stops the service; a no-op when it is not running. Failures are logged, never thrown. */
    public static void stopSafely(Context context) {
        try {
            context.stopService(new Intent(context, LiveFollowMicService.class));
        } catch (Throwable t) {
            Log.w(TAG, "stop failed", t);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, "Live Follow", NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_peltevel)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("Live Follow is listening")
            .setOngoing(true)
            .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        // Not restarted by the system: a new recording session starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

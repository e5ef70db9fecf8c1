package com.zaltevel.fastrebootpro;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

/**
 * The status bar shortcut: started with ACTION_FOREGROUND it keeps an ongoing notification whose
 * tap starts a reboot run. Stopping the service removes the notification.
 */
public class NotificationService extends Service {
    public static final String ACTION_FOREGROUND = "com.zaltevel.fastrebootpro.INTENT_ACTION_FOREGROUND";

    private static final int NOTIFICATION_ID = 1;
    /** Kept apart from the interval alarm's request code, so the two PendingIntents differ. */
    private static final int REQUEST_CODE = 2;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_FOREGROUND.equals(intent.getAction())) {
            Intent rebootIntent = new Intent(this, DoReboot.class);
            rebootIntent.putExtra(DoReboot.EXTRA_STATUSBAR_SHORTCUT, true);
            rebootIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent contentIntent = PendingIntent.getActivity(this, REQUEST_CODE, rebootIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            Notification notification = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_stat_reboot)
                    .setContentTitle(getString(R.string.notificationTitle))
                    .setContentText(getString(R.string.notificationText))
                    .setContentIntent(contentIntent)
                    .setOngoing(true)
                    .build();
            startForeground(NOTIFICATION_ID, notification);
        }
        // Redelivered after a restart, so the shortcut comes back with the service.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

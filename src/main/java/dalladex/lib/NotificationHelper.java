/*
 * Builds the ongoing notification for two monitors. The two methods differ only in the class the
 * tap intent names and in which channel-id field they read. On Android O and later each creates a
 * silent channel and posts the notification under id 4444. Below O it is only built and returned.
 * Title, text and icon come from DriverMonitor's static fields in both methods.
 */
package dalladex.lib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

final class NotificationHelper {

    /**
     * Both ids hold the same string, so both notifications share one channel. Creating it again
     * with that id updates its name and description rather than adding a second channel.
     */
    private static String driverChannelId = "lmfrgnot1";
    private static String rideChannelId = "lmfrgnot1";

    static Notification buildDriverNotification(Context context) {
        Intent notificationIntent = new Intent(context.getApplicationContext(), DriverMonitor.class);
        // With SINGLE_TOP, tapping the notification reuses the activity if it is already on top
        // instead of stacking a new copy; request code 0 and flags 0 are passed.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(context.getApplicationContext(), 0, notificationIntent, 0);
        Notification notification;
        // Notification channels exist only from API 26, and the builder's channel id has no effect
        // below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel(driverChannelId,
                    DriverMonitor.foregroundTitle, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(DriverMonitor.foregroundTitle);
            notificationChannel.enableVibration(false);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationChannel.setSound(null, null);

            notificationManager.createNotificationChannel(notificationChannel);
            notification = new NotificationCompat.Builder(context.getApplicationContext(), driverChannelId)
                    .setContentTitle(DriverMonitor.foregroundTitle)
                    .setContentText(DriverMonitor.foregroundText)
                    .setSmallIcon(DriverMonitor.vehicleType)
                    .setSound(null)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setContentIntent(pendingIntent).build();
            // Assigning flags replaces any flags the builder set; ongoing plus no-clear keeps
            // swipe and clear-all from removing it.
            notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

            // Only this branch posts; the pre-O branch just returns the notification.
            notificationManager.notify(4444, notification);
        } else {
            notification = new NotificationCompat.Builder(context.getApplicationContext(), driverChannelId)
                    .setContentTitle(DriverMonitor.foregroundTitle)
                    .setContentText(DriverMonitor.foregroundText)
                    .setSmallIcon(DriverMonitor.vehicleType)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setSound(null)
                    .setContentIntent(pendingIntent).build();
            notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        }

        return notification;
    }

    /**
     * Same steps as the driver version with the same channel string and id 4444, so posting either
     * notification replaces the other.
     */
    static Notification buildRideNotification(Context context) {
        Intent notificationIntent = new Intent(context.getApplicationContext(), RideMonitorService.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(context.getApplicationContext(), 0, notificationIntent, 0);
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel(rideChannelId,
                    DriverMonitor.foregroundTitle, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(DriverMonitor.foregroundTitle);
            notificationChannel.enableVibration(false);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationChannel.setSound(null, null);

            notificationManager.createNotificationChannel(notificationChannel);
            notification = new NotificationCompat.Builder(context.getApplicationContext(), rideChannelId)
                    .setContentTitle(DriverMonitor.foregroundTitle)
                    .setContentText(DriverMonitor.foregroundText)
                    .setSmallIcon(DriverMonitor.vehicleType)
                    .setSound(null)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setContentIntent(pendingIntent).build();
            notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

            notificationManager.notify(4444, notification);
        } else {
            notification = new NotificationCompat.Builder(context.getApplicationContext(), rideChannelId)
                    .setContentTitle(DriverMonitor.foregroundTitle)
                    .setContentText(DriverMonitor.foregroundText)
                    .setSmallIcon(DriverMonitor.vehicleType)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setSound(null)
                    .setContentIntent(pendingIntent).build();
            notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        }

        return notification;
    }
}

package dalladex.lib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Each daily broadcast starts ConfigFetchService.
 */
public class DailyAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConfigFetchService.start(context);
    }

    /**
     * The first alarm fires one day after scheduling on the elapsed-realtime clock and wakes the
     * device. Inexact, so the system may shift it.
     */
    static void scheduleDaily(Context context) {
        AlarmManager alarmManager =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // When the alarm goes off, we want to broadcast an Intent to our
        // BroadcastReceiver. Here we provide a PendingIntent that will
        // launch our alarm receiver when triggered.
        Intent intent = new Intent(context, DailyAlarmReceiver.class);
        // Same request code and intent each time, so scheduling again replaces the existing alarm
        // instead of adding one.
        PendingIntent broadcast = PendingIntent.getBroadcast(context, 0,
                intent, 0);
        if (alarmManager != null) {
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_DAY,
                    AlarmManager.INTERVAL_DAY,
                    broadcast);
        }
    }
}

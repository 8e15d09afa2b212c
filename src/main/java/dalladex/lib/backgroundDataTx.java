/*
 * Runs as a repeating alarm chain: each broadcast schedules the next alarm, then asks the
 * AppConfig singleton to send background data. scheduleAlarm must be called once to start the
 * chain.
 */
package dalladex.lib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.legacy.content.WakefulBroadcastReceiver;

public class backgroundDataTx extends WakefulBroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// Rescheduling comes before sending, so a failure while sending, which is caught
			// below, does not break the chain.
			scheduleAlarm(context.getApplicationContext());
			AppConfig appConfig = AppConfig.getInstance();
			if (appConfig != null) {
				appConfig.sendBackgroundData();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    static void scheduleAlarm(Context context)
    {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);   
		Intent bgDataTx = new Intent("dalladex.call.backgroundDatatx");
		// Request code 0 and flags 0 yield a matching PendingIntent each time, so the new alarm
		// replaces any pending one.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, bgDataTx, 0);    
		int intervalSeconds = 120;
		try {
			intervalSeconds = AppConfig.dataTxIntervalSeconds;
		} catch (Exception e) {
			intervalSeconds = 120;
			e.printStackTrace();
		}

		long currentTimeMillis = System.currentTimeMillis();
		// With the default of 120 seconds, the alarm fires 120000 ms after now on the wall clock.
		long nextUpdateTimeMillis = currentTimeMillis +intervalSeconds * 1000;

		// From Android M, setExactAndAllowWhileIdle lets the alarm fire during Doze; older
		// releases fall back to setAlarmClock, setExact or set.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextUpdateTimeMillis, pendingIntent);    
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(nextUpdateTimeMillis, pendingIntent), pendingIntent);    
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			alarmManager.setExact(AlarmManager.RTC_WAKEUP, nextUpdateTimeMillis, pendingIntent);    
		} else {
			alarmManager.set(AlarmManager.RTC_WAKEUP, nextUpdateTimeMillis, pendingIntent);
		}        
	} 
}

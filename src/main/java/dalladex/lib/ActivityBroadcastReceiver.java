package dalladex.lib;

import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

/**
 * Receives the activity recognition results requested by ActivityService and hands the most
 * probable activity back to it as an update command (ACTIVITY_EVENT 3). The service is started
 * wakefully; ActivityService releases the wake lock with completeWakefulIntent.
 */
public class ActivityBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ActivityRecognitionResult.hasResult(intent)) {
            return;
        }
        ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
        DetectedActivity activity = result != null ? result.getMostProbableActivity() : null;
        if (activity == null) {
            return;
        }
        Intent serviceIntent = new Intent(context, ActivityService.class);
        serviceIntent.putExtra("ACTIVITY_EVENT", 3);
        serviceIntent.putExtra("ActivityService.ACTIVITY_TYPE", activity.getType());
        serviceIntent.putExtra("ActivityService.ACTIVITY_CONFIDENCE", activity.getConfidence());
        startWakefulService(context, serviceIntent);
    }
}

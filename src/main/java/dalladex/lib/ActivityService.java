package dalladex.lib;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.lang.ref.SoftReference;

/**
 * Driven only by start commands carrying an "ACTIVITY_EVENT" int. A start command begins
 * recognition, recognition results arrive back as update commands, and a stop command ends the
 * service.
 */
public class ActivityService extends Service {
    
    private Bundle extras;
    private Notification foregroundNotification;
    private final int actionNone = 0x01;
    private final int actionStart = 0x02;
    private final int actionUpdate = 0x03;
    private final int actionStop = 0x04;
    private PendingIntent updatePendingIntent;
    private boolean updatesRequested = false;
    /**
     * Cleared when removal of updates completes; nothing shown here sets it to true.
     */
    static boolean recognitionActive;
    /**
     * Passed to requestActivityUpdates as the requested interval: 1000 ms, one second.
     */
    private long detectionIntervalMillis = 1000;
    private FrameTracker activityHistory = null;
    private ActivityRecognitionClient recognitionClient = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if(DriverMonitor.foregroundMode) {
            foregroundNotification = NotificationHelper
                    .buildDriverNotification(this);
            // Uses the same id, 4444, as the actionStart path, so a second call replaces this
            // notification instead of adding one.
            startForeground(4444, foregroundNotification);
        }

        if (recognitionClient == null) {
            recognitionClient =
                    new ActivityRecognitionClient(this);
        }
        if (activityHistory == null) {
            activityHistory = new FrameTracker();
        }
        if (extras == null) {
            extras = new Bundle();
        }
        Intent intent = new Intent(this, ActivityBroadcastReceiver.class);
        // FLAG_CANCEL_CURRENT cancels any earlier intent of this kind. Updates must therefore be
        // requested and removed with this instance's updatePendingIntent.
        updatePendingIntent =
                PendingIntent.getBroadcast(
                        this,
                        0,
                        intent,
                        PendingIntent.FLAG_CANCEL_CURRENT
                );
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {

        super.onStartCommand(intent, flags, startId);
        // A sticky restart can deliver a null intent. Then nothing runs, and completeWakefulIntent
        // is not called either.
        if (intent != null) {
            // A missing extra reads as 0, which matches no case and falls to default.
            final int command = intent.getIntExtra("ACTIVITY_EVENT", 0);
            switch (command) {
                case actionUpdate:
                    // Updates are dropped until the request task has succeeded. Samples that
                    // arrive before the success callback are lost.
                    if (updatesRequested) {
                        int activityType = intent.getIntExtra("ActivityService.ACTIVITY_TYPE", 0);
                        int newDatum = intent.getIntExtra("ActivityService.ACTIVITY_CONFIDENCE", 0);
                        if (activityHistory != null) {
                            // Published only once; later instances keep pointing at the first
                            // tracker stored.
                            if (FrameTracker.instance == null) {
                                FrameTracker.instance = new SoftReference<>(activityHistory);
                            }
                            // Record the sample in each of the ring buffers
                            activityHistory.frameIds[activityHistory.head] = activityType;
                            activityHistory.sampleIds[activityHistory.head] = newDatum;
                            // cursor ends up at the slot just written and count at the
                            // one before it.
                            activityHistory.count = activityHistory.cursor;
                            activityHistory.cursor = activityHistory.head;
                            // Wraps at historySize. With a size of 10, index 9 goes back to 0 and
                            // overwrites the oldest sample.
                            activityHistory.head = (activityHistory.head + 1) % activityHistory.historySize;
                            activityHistory.fastIndexes[activityHistory.slowCount] = activityType;
                            activityHistory.fastValues[activityHistory.slowCount] = newDatum;
                            // Wraps at 200, so only the most recent 200 samples are kept in this
                            // history.
                            activityHistory.slowCount = (activityHistory.slowCount + 1) % 200;
                            activityHistory.slowTimes[activityHistory.slowHead] = activityType;
                            activityHistory.slowValues[activityHistory.slowHead] = newDatum;
                            // Wraps at 60. For example, slowHead 59 becomes 0.
                            activityHistory.slowHead = (activityHistory.slowHead + 1) % 60;
                            // Samples alternate between the first and the second slot
                            if (activityHistory.liveFlag.compareAndSet(false, true)) {
                                activityHistory.liveFirst = newDatum;
                                activityHistory.liveSecond = activityType;
                                // This break leaves the switch, not just the if, so
                                // completeWakefulIntent below still runs.
                                break;
                            }
                            activityHistory.liveFlag.set(false);
                            activityHistory.stableFirst = newDatum;
                            activityHistory.stableSecond = activityType;
                        }
                    }
                    break;
                case actionStart:
                    if(DriverMonitor.foregroundMode) {
                        foregroundNotification = NotificationHelper
                                .buildDriverNotification(this);
                        startForeground(4444, foregroundNotification);
                    }

                    // Clears earlier samples before a new request, so a restart never mixes old
                    // and new data.
                    if (activityHistory != null) {
                        activityHistory.reset();
                        activityHistory.started = true;
                    }
                    // Throws if onCreate did not run first, because recognitionClient would still
                    // be null.
                    Task<Void> task = recognitionClient.requestActivityUpdates(
                            detectionIntervalMillis,
                            updatePendingIntent);
                    task.addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            // Set asynchronously; until this runs, actionUpdate ignores incoming
                            // samples.
                            updatesRequested = true;
                        }
                    });
                    task.addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            updatesRequested = false;
                        }
                    });
                    break;
                case actionStop:
                    // Posted to the main looper so that the foreground stop and self-stop run on
                    // the main thread.
                    Handler handler = new Handler(getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            stopForeground(true);
                            // stopSelfResult stops the service only if startId is the latest start
                            // request; a newer start keeps it alive.
                            stopSelfResult(startId);
                        }
                    });
                    break;
                default:
                    break;
            }
            // Releases the wake lock of the wakeful broadcast for every non-null intent, whatever
            // the command.
            ActivityBroadcastReceiver.completeWakefulIntent(intent);
        }
        // After the process is killed, the system may restart the service with a null intent.
        return Service.START_STICKY;
    }

    @Override
    public boolean stopService(Intent name) {
        stopActivityUpdates();
        return super.stopService(name);
    }

    /**
     * Can run more than once, from stopService, onDestroy and onTaskRemoved. The null checks make
     * repeated runs harmless.
     */
    private void stopActivityUpdates(){
        if (recognitionClient != null && updatePendingIntent != null) {
            // Exceptions are only logged, so the foreground stop and the history cleanup below
            // still run.
            try {
                Task<Void> task =
                        recognitionClient.removeActivityUpdates(updatePendingIntent);
                task.addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        // Both flags are cleared whether removal succeeds or fails.
                        updatesRequested = false;
                        recognitionActive = false;
                    }
                });
                task.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        updatesRequested = false;
                        recognitionActive = false;
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(DriverMonitor.foregroundMode) {
            stopForeground(true);
        }

        if (activityHistory != null) {
            activityHistory.clear();
            // With history set to null, later update and start commands skip recording until a new
            // instance runs onCreate.
            activityHistory = null;
        }
    }

    @Override
    public void onDestroy() {
        stopActivityUpdates();

        super.onDestroy();
        stopSelf();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        stopActivityUpdates();
        super.onTaskRemoved(intent);
        stopSelf();
    }
}

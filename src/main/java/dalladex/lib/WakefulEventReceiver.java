package dalladex.lib;

import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

/**
 * Receiver whose onReceive does nothing; it never calls startWakefulService, so no wake lock is
 * taken here.
 */
public final class WakefulEventReceiver extends WakefulBroadcastReceiver {

    private boolean registered = false;

    /**
     * Receives the broadcast; no action is taken.
     *
     * @param context The Context in which the receiver is running.
     * @param intent  The intent associated with the broadcast.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
    }
}

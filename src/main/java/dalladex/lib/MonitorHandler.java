/*
 * Handles two message kinds for a DriverMonitor. Message 1 copies the RMOBJSTATUS flag from the
 * message data into the monitor's pendingReset, and fires event -97 when that flag is false or
 * initialized is false. Message 2 sets five static DriverMonitor thresholds to 5.0 and the
 * monitor's connectionMode to 0. Other messages go to the base Handler.
 */
package dalladex.lib;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

final class MonitorHandler extends Handler {
	DriverMonitor monitor = null;
    Context context = null;
	
	MonitorHandler(DriverMonitor mntr, Context context) {
		monitor = mntr;
        this.context = context;
	}
	
    @Override
    public final void handleMessage(Message msg) {

        switch (msg.what) {

            case 1:

                Bundle bundle = msg.getData();
                if (bundle == null) {
                    break;
                }

                boolean objStatus = bundle.getBoolean("RMOBJSTATUS");
                if (monitor != null) {
                    monitor.pendingReset = objStatus;
                    // pendingReset is written first and then read back, so the check uses the flag
                    // just received; a missing key reads as false and so fires the event.
                    if (!monitor.pendingReset || !monitor.initialized) {
                        DriverMonitor.fireEvent(-97, 0, 0);
                    }
                }
                break;

            case 2:

                if (monitor != null) {
                    // The thresholds are static, so this reset applies to every DriverMonitor,
                    // though it runs only when this handler has a monitor.
                    DriverMonitor.steerThreshold = 5.0F;
                    DriverMonitor.brakeThreshold = 5.0F;
                    DriverMonitor.accelThreshold = 5.0F;
                    DriverMonitor.swerveThreshold = 5.0F;
                    DriverMonitor.tiltThreshold = 5.0F;
                    monitor.connectionMode = 0;
                }
                break;

            default:
                super.handleMessage(msg);
                break;
        }//switch
    }
}

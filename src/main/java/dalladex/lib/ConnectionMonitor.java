/*
 * Checks whether the phone is joined to the camera access point named by
 * WifiCameraService.cameraSsid and keeps the answer in one static byte shared by every instance.
 * checkConnectedSsid writes it, getConnectionState maps it to a result code, and the constructor
 * and resetState set it back to zero, so building a monitor clears an earlier result.
 */
package dalladex.lib;

import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class ConnectionMonitor {
    private static byte connectionState;
    private final String deviceId;
    private int keepAliveSeconds;
    private int maxPoolSize;
    private int corePoolSize;
    private final byte connectedCode;
    private final byte errorCode;
    private final byte idleCode;
    private Context context;
    private BlockingQueue<Runnable> workQueue;
    private Executor executor;

    ConnectionMonitor(Context context) {
        this.deviceId = "000000000000000";
        this.context = null;
        this.connectedCode = (byte) 7;
        this.errorCode = (byte) -1;
        this.idleCode = (byte) 1;
        this.corePoolSize = 3;
        this.maxPoolSize = 4;
        this.keepAliveSeconds = 10;
        this.workQueue = new LinkedBlockingQueue<>(this.maxPoolSize);
        this.executor = new ThreadPoolExecutor(this.corePoolSize, this.maxPoolSize, this.keepAliveSeconds, TimeUnit.SECONDS, this.workQueue);
        this.context = context;
        connectionState = (byte) 0;
    }

    static void resetState() {
        connectionState = (byte) 0;
    }

    final void checkConnectedSsid() {
        NetworkInfo.DetailedState detailedState;
        // Cleared first, so Wi-Fi being off, no connection info, or a state other than CONNECTED
        // or OBTAINING_IPADDR leaves it at 0.
        connectionState = (byte) 0;
        WifiManager wifiManager = (WifiManager) this.context.getApplicationContext().getSystemService("wifi");
        String ssid = null;
        if (wifiManager.isWifiEnabled()) {
            WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            if (connectionInfo != null && ((detailedState = WifiInfo.getDetailedStateOf(connectionInfo.getSupplicantState())) == NetworkInfo.DetailedState.CONNECTED || detailedState == NetworkInfo.DetailedState.OBTAINING_IPADDR)) {
                ssid = connectionInfo.getSSID();
            }
        }
        if (ssid == null) {
            return;
        }
        // getSSID may return the name in double quotes, so both forms count: a cameraSsid of CAM_1
        // matches "CAM_1" whether quoted or bare.
        if (ssid.equals(String.format("\"%s\"", WifiCameraService.cameraSsid)) || ssid.equals(WifiCameraService.cameraSsid)) {
            connectionState = this.connectedCode;
        }
    }

    static int getConnectionState() {
        // 7 maps to 1, -1 to 2, other positive values to 3, and zero or other negative values to
        // 4; a failed check therefore gives 4.
        byte state = connectionState;
        if (state == 7) {
            return 1;
        }
        if (state == -1) {
            return 2;
        }
        return state > 0 ? 3 : 4;
    }
}

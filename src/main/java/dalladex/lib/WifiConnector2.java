/*
 * Drives the phone's Wi-Fi toward the camera access point whose name and key live in static fields
 * of WifiCameraService. scanAndConnect scans, reports visible camera SSIDs through DriverMonitor
 * events, picks the target or a fallback SSID, rewrites its saved configuration, disables other
 * saved networks and reconnects. Its helpers wait by setting flags on the passed WifiConnector to
 * true and sleeping until they turn false or a retry limit is hit. bindToWifiNetwork and
 * unbindProcessNetwork bind the process's traffic to Wi-Fi or release it, and the remove and
 * disable methods undo the camera entries. Most methods block the calling thread with sleeps, some
 * for tens of seconds.
 */
package dalladex.lib;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class WifiConnector2 {
    private final boolean networkBound = false;
    /**
     * Static, so at most one pending request from this class is registered at a time: each
     * bindToWifiNetwork call unregisters the previous callback before storing a new one.
     */
    private static ConnectivityManager.NetworkCallback wifiCallback;

    WifiConnector2() {
    }

    /**
     * Asks the system for a Wi-Fi network and, when one becomes available, binds this process to
     * it once. The method returns after a 100 ms pause, so the binding may still be pending when
     * the call ends. Below API 21 it does nothing, and any exception from the request is printed
     * and swallowed.
     */
    @TargetApi(21)
    final void bindToWifiNetwork(Context context) {
        NetworkCapabilities networkCapabilities;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService("connectivity");
            // Only request a Wi-Fi network when the process is not already bound to one
            boolean requestWifi = true;
            // The existing binding is checked only from API 23, where getBoundNetworkForProcess
            // exists; on API 21 and 22 a request is always made.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && connectivityManager != null) {
                Network boundNetworkForProcess = connectivityManager.getBoundNetworkForProcess();
                if (boundNetworkForProcess != null && (networkCapabilities = connectivityManager.getNetworkCapabilities(boundNetworkForProcess)) != null) {
                    requestWifi = true ^ networkCapabilities.hasTransport(1);
                }
            }
            if (requestWifi) {
                NetworkRequest.Builder builder = new NetworkRequest.Builder();
                builder.addTransportType(1);
                try {
                    // Unregistering an earlier callback that already removed itself in onAvailable
                    // throws; that exception is printed and ignored, so the new request still goes
                    // ahead.
                    if (wifiCallback != null) {
                        try {
                            connectivityManager.unregisterNetworkCallback(wifiCallback);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    wifiCallback = new ConnectivityManager.NetworkCallback() {
                        @Override
                        public final void onAvailable(Network network) {
                            try {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    connectivityManager.bindProcessToNetwork(network);
                                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    ConnectivityManager.setProcessDefaultNetwork(network);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    connectivityManager.unregisterNetworkCallback(this);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public final void onLost(Network network) {
                        }

                        @Override
                        public final void onUnavailable() {
                        }

                        @Override
                        public final void onLosing(Network network, int i) {
                        }

                        @Override
                        public final void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                        }

                        @Override
                        public final void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                        }
                    };
                    // The callback fires asynchronously; the 100 ms sleep only gives it a short
                    // head start and does not wait for it.
                    connectivityManager.requestNetwork(builder.build(), wifiCallback);
                    Thread.sleep(100L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Clears the process binding by passing null, so traffic follows the system default network
     * again; failures are printed and the call still returns after about 100 ms.
     */
    @TargetApi(21)
    static void unbindProcessNetwork(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ((ConnectivityManager) context.getApplicationContext().getSystemService("connectivity")).bindProcessToNetwork(null);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ConnectivityManager.setProcessDefaultNetwork(null);
            }
            Thread.sleep(100L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Drops the saved camera networks while the phone is still connected to a camera access point.
    static void reconnectIfMismatch(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService("wifi");
        if (wifiManager != null) {
            String currentSsid = "";
            if (wifiManager.isWifiEnabled()) {
                WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                if (connectionInfo != null) {
                    NetworkInfo.DetailedState detailedState = WifiInfo.getDetailedStateOf(connectionInfo.getSupplicantState());
                    if (detailedState == NetworkInfo.DetailedState.CONNECTED || detailedState == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
                        currentSsid = connectionInfo.getSSID();
                    }
                }
                // When Wi-Fi is on but not connected, currentSsid stays "" and none of the checks
                // match, so nothing is removed. Matching is by substring on the camera name or
                // RIDECAM, or by an exact case-insensitive RT2860AP.
                String quotedName = String.format("\"%s\"", WifiCameraService.cameraName);
                String quotedRidecam = String.format("\"%s\"", "RIDECAM");
                if (currentSsid.contains(quotedName) || currentSsid.equalsIgnoreCase("RT2860AP") || currentSsid.contains(WifiCameraService.cameraName) || currentSsid.contains(quotedRidecam) || currentSsid.contains("RIDECAM")) {
                    removeCameraNetworks(context);
                }
            }
        }
    }

    /**
     * Reports whether the current connection is the given SSID or WifiCameraService.cameraSsid,
     * writing the current SSID into connectedSsid[0] ("" when not connected). If the radio is off,
     * it asks to turn it on and does not read the connection on this call.
     */
    private static boolean isConnectedTo(String[] connectedSsid, String ssid, WifiConnector wifiConnector, Context context) throws InterruptedException {
        String currentSsid = "";
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService("wifi");
        wifiConnector.enableWifi(new boolean[1]);
        if (wifiManager.isWifiEnabled()) {
            WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            if (connectionInfo != null) {
                NetworkInfo.DetailedState detailedStateOf = WifiInfo.getDetailedStateOf(connectionInfo.getSupplicantState());
                if (detailedStateOf == NetworkInfo.DetailedState.CONNECTED || detailedStateOf == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
                    currentSsid = connectionInfo.getSSID();
                }
            }
        } else {
            wifiManager.setWifiEnabled(true);
        }
        boolean connected = currentSsid.equals(ssid) || currentSsid.equals(WifiCameraService.cameraSsid);
        connectedSsid[0] = currentSsid;
        return connected;
    }

    /**
     * Returns the network id of the last saved configuration whose SSID equals the given name or
     * cameraSsid, or -1 when none matches; an exception ends the search and returns what was found
     * so far.
     */
    private static int findNetworkId(String ssid, Context context) {
        int networkId = -1;
        try {
            List<WifiConfiguration> configuredNetworks = ((WifiManager) context.getApplicationContext().getSystemService("wifi")).getConfiguredNetworks();
            if (configuredNetworks != null) {
                for (WifiConfiguration configuration : configuredNetworks) {
                    if (configuration.SSID.equals(ssid) || configuration.SSID.equals(WifiCameraService.cameraSsid)) {
                        networkId = configuration.networkId;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return networkId;
    }

    /**
     * Runs one connect attempt. It counts the attempt in attemptCount[0], reports visible camera
     * access points and, when a connection is needed, selects the target SSID, rewrites its saved
     * entry and reconnects. cameraFound[0] is reset and set only on the connect path. quickConnect
     * skips the forced reconnect for retryPending and stops the SSID search at the first exact
     * match.
     */
    static void scanAndConnect(Context context, int[] attemptCount, boolean[] cameraFound, WifiConnector wifiConnector, boolean quickConnect) throws InterruptedException {
        attemptCount[0] = attemptCount[0] + 1;
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService("wifi");
        if (wifiManager == null) {
            return;
        }
        String quotedSsid = String.format("\"%s\"", WifiCameraService.cameraSsid);
        String[] connectedSsid = new String[1];
        boolean needsConnect = !isConnectedTo(connectedSsid, quotedSsid, wifiConnector, context);
        // A pending retry forces a new connection even when the phone is already on the target,
        // except in quick-connect mode.
        if (!quickConnect && WifiCameraService.retryPending && !needsConnect) {
            needsConnect = true;
        }
        String.format("\"%s\"", "RIDECAM");
        boolean startScan = wifiManager.startScan();
        // The flag is set here and the loop waits while it stays true, sleeping 300 ms up to 7
        // times (about 2.1 s) until something clears it; the results are read afterwards either
        // way.
        if (startScan) {
            wifiConnector.scanResultsReceived = true;
            boolean scanPending = wifiConnector.scanResultsReceived;
            int waits = 0;
            while (scanPending) {
                Thread.sleep(300L);
                scanPending = wifiConnector.scanResultsReceived;
                waits++;
                if (waits > 6) {
                    break;
                }
            }
        }
        List<ScanResult> scanResults = wifiManager.getScanResults();
        // The prefix is the camera name up to the first underscore, so CAM_12 gives CAM; a name
        // without an underscore is used whole.
        int indexOf = WifiCameraService.cameraName.indexOf("_");
        String namePrefix = WifiCameraService.cameraName;
        if (indexOf >= 0) {
            namePrefix = WifiCameraService.cameraName.substring(0, indexOf);
        }
        // Report which camera access points are visible
        if (scanResults != null) {
            ArrayList<String> matchingSsids = new ArrayList<>();
            int matchCount = 0;
            for (int i = 0; i < scanResults.size(); i++) {
                String ssid = scanResults.get(i).SSID;
                if (ssid.contains(String.format("\"%s\"", namePrefix)) || ssid.contains(namePrefix)) {
                    matchCount++;
                    matchingSsids.add(ssid);
                }
            }
            // No match fires event -1001 through the numeric callback; otherwise -1002 carries the
            // matching SSIDs. Each event is sent only if its callback is set.
            if (matchCount == 0) {
                if (DriverMonitor.eventCallback != null) {
                    DriverMonitor.fireEvent(-1001, 0, 0);
                }
            } else if (DriverMonitor.stringEventCallback != null) {
                DriverMonitor.fireStringEvent(-1002, 0, matchingSsids.toArray(new String[matchingSsids.size()]));
            }
        }
        if (needsConnect) {
            // Reuses the first scan if it started; otherwise it tries again, then waits on the
            // same flag with the same 7 × 300 ms limit.
            if (!startScan) {
                startScan = wifiManager.startScan();
            }
            if (startScan) {
                wifiConnector.scanResultsReceived = true;
                boolean scanPending = wifiConnector.scanResultsReceived;
                int waits = 0;
                while (scanPending) {
                    Thread.sleep(300L);
                    scanPending = wifiConnector.scanResultsReceived;
                    waits++;
                    if (waits > 6) {
                        break;
                    }
                }
            }
            List<ScanResult> connectScanResults = wifiManager.getScanResults();
            cameraFound[0] = false;
            int networkId;
            boolean networkAdded;
            if (connectScanResults != null) {
                // A non-target SSID containing the camera name becomes the fallback candidate,
                // with the last one seen winning; "null" remains only if no such SSID was seen.
                String candidateSsid = "null";
                int cameraCount = 0;
                for (int i = 0; i < connectScanResults.size(); i++) {
                    String ssid = connectScanResults.get(i).SSID;
                    if (!ssid.contains(String.format("\"%s\"", WifiCameraService.cameraName)) && !ssid.contains(WifiCameraService.cameraName)) {
                        continue;
                    }
                    cameraCount++;
                    if (!ssid.equals(quotedSsid) && !ssid.equals(WifiCameraService.cameraSsid)) {
                        candidateSsid = ssid;
                        continue;
                    }
                    // An exact match marks the target found. In normal mode the loop goes on, so
                    // cameraCount and the candidate still cover every result, and secondaryAddress
                    // takes the unquoted SSID.
                    cameraFound[0] = true;
                    if (quickConnect) {
                        break;
                    }
                    WifiCameraService.secondaryAddress = ssid.replace("\"", "");
                }
                // On a pending retry with the target visible among several camera access points,
                // the target is dropped so the fallback below can switch to another one; the retry
                // flag ends up cleared in every case.
                if (!quickConnect && cameraFound[0] && WifiCameraService.retryPending && cameraCount > 1) {
                    cameraFound[0] = false;
                    WifiCameraService.retryPending = false;
                }
                if (WifiCameraService.retryPending) {
                    WifiCameraService.retryPending = false;
                }
                // Fall back to another visible camera access point
                if (!cameraFound[0] && cameraCount > 0 && (WifiCameraService.secondaryFlag || WifiCameraService.connectionType == 0 || DecoderThread.state == 0 && WifiCameraService.connectionType == 2)) {
                    // The fallback rewrites the shared cameraSsid, so later calls target the new
                    // SSID. It happens only when secondaryFlag is set, connectionType is 0, or
                    // connectionType is 2 while DecoderThread.state is 0.
                    WifiCameraService.cameraSsid = candidateSsid.replace("\"", "");
                    quotedSsid = String.format("\"%s\"", WifiCameraService.cameraSsid);
                    cameraFound[0] = true;
                }
                if (cameraFound[0]) {
                    // Every other saved network is disabled first, so only the camera entry
                    // remains enabled for the system to join.
                    List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
                    for (WifiConfiguration wifiConfiguration : configuredNetworks) {
                        String ssid = wifiConfiguration.SSID;
                        if (ssid != null && !ssid.equals(quotedSsid) && !ssid.equals(WifiCameraService.cameraSsid)) {
                            wifiManager.disableNetwork(wifiConfiguration.networkId);
                        }
                    }
                    // This pass stops at the first saved entry for the target, so maxPriority
                    // covers only entries before it; for example, priorities 3 and 9 followed by
                    // the target give 9. That old entry is removed so a fresh one with the camera
                    // key can be added; if removal fails, the old id is kept and nothing is added.
                    Iterator<WifiConfiguration> iterator = configuredNetworks.iterator();
                    int maxPriority = -1;
                    boolean removeFailed;
                    while (true) {
                        if (!iterator.hasNext()) {
                            networkId = 0;
                            removeFailed = false;
                            break;
                        }
                        WifiConfiguration wifiConfiguration = iterator.next();
                        if (wifiConfiguration.priority > maxPriority) {
                            maxPriority = wifiConfiguration.priority;
                        }
                        String ssid = wifiConfiguration.SSID;
                        if (ssid != null && (ssid.equals(quotedSsid) || ssid.equals(WifiCameraService.cameraSsid))) {
                            networkId = wifiConfiguration.networkId;
                            removeFailed = !wifiManager.removeNetwork(networkId);
                            break;
                        }
                    }
                    if (!removeFailed) {
                        boolean[] added = new boolean[1];
                        networkId = addNetworkConfig(quotedSsid, wifiManager, maxPriority, context, added);
                        networkAdded = added[0];
                    } else {
                        networkAdded = false;
                    }
                } else {
                    networkId = 0;
                    networkAdded = false;
                }
            } else {
                networkId = 0;
                networkAdded = false;
            }
            if (cameraFound[0]) {
                // A saved entry for the target is required: without one, the method returns at
                // once and skips the waits below.
                Iterator<WifiConfiguration> iterator = wifiManager.getConfiguredNetworks().iterator();
                boolean hasSavedNetwork = true;
                boolean connected;
                while (true) {
                    if (!iterator.hasNext()) {
                        connected = false;
                        hasSavedNetwork = false;
                        break;
                    }
                    String ssid = iterator.next().SSID;
                    if (ssid == null || (!ssid.equals(quotedSsid) && !ssid.equals(WifiCameraService.cameraSsid))) {
                        continue;
                    }
                    // The first try uses networkId from above. If that fails and no entry was
                    // added in this pass (because the old one could not be removed), a new entry
                    // with priority 99999 is added and tried once more.
                    reconnectToNetwork(wifiManager, wifiConnector, networkId);
                    connected = retryIsConnectedTo(connectedSsid, quotedSsid, wifiConnector, context);
                    if (!connected && !networkAdded) {
                        reconnectToNetwork(wifiManager, wifiConnector, addNetworkConfig(quotedSsid, wifiManager, -1, context, new boolean[1]));
                        connected = retryIsConnectedTo(connectedSsid, quotedSsid, wifiConnector, context);
                    }
                    break;
                }
                // If the phone is still not connected, it waits 4 s, then 25 s more on API 28 and
                // above if a scan was started and the check still fails.
                if (hasSavedNetwork && !connected) {
                    Thread.sleep(4000L);
                    if (!isConnectedTo(connectedSsid, quotedSsid, wifiConnector, context) && startScan && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        Thread.sleep(25000L);
                    }
                }
                return;
            }
            // No camera was chosen: pause 1 s, plus 25 s on API 28 and above when a scan was
            // started.
            Thread.sleep(1000L);
            if (startScan && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Thread.sleep(25000L);
            }
        }
    }

    /**
     * Checks once and then up to 10 more times at 1 s intervals, so a failing call takes about 10
     * s; connectedSsid[0] holds the SSID from the last check.
     */
    private static boolean retryIsConnectedTo(String[] connectedSsid, String ssid, WifiConnector wifiConnector, Context context) throws InterruptedException {
        boolean isConnectedTo = isConnectedTo(connectedSsid, ssid, wifiConnector, context);
        int attempts = 0;
        while (!isConnectedTo && ++attempts <= 10) {
            Thread.sleep(1000L);
            isConnectedTo = isConnectedTo(connectedSsid, ssid, wifiConnector, context);
        }
        return isConnectedTo;
    }

    /**
     * Builds a saved entry for ssid with cameraKey as the quoted pre-shared key and a priority one
     * above maxPriority, capped at 99999; for example, maxPriority 41 gives 42, and -1 gives
     * 99999. added[0] is set to true on every path, even when all three attempts fail and the id
     * comes from findNetworkId, which may be -1.
     */
    private static int addNetworkConfig(String ssid, WifiManager wifiManager, int maxPriority, Context context, boolean[] added) {
        WifiConfiguration wifiConfiguration = new WifiConfiguration();
        wifiConfiguration.SSID = ssid;
        wifiConfiguration.preSharedKey = String.format("\"%s\"", WifiCameraService.cameraKey);
        if (maxPriority == -1 || maxPriority >= 99999) {
            wifiConfiguration.priority = 99999;
        } else {
            wifiConfiguration.priority = maxPriority + 1;
        }
        int addNetwork = wifiManager.addNetwork(wifiConfiguration);
        // Retry with progressively more explicit security settings
        if (addNetwork == -1) {
            // The second attempt marks the entry hidden and sets a status and a key-management
            // bit; the third also sets group cipher, pairwise cipher and protocol bits on the same
            // object.
            wifiConfiguration.status = 2;
            wifiConfiguration.hiddenSSID = true;
            wifiConfiguration.allowedKeyManagement.set(1);
            addNetwork = wifiManager.addNetwork(wifiConfiguration);
            if (addNetwork == -1) {
                wifiConfiguration.allowedGroupCiphers.set(2);
                wifiConfiguration.allowedGroupCiphers.set(3);
                wifiConfiguration.allowedPairwiseCiphers.set(1);
                wifiConfiguration.allowedPairwiseCiphers.set(2);
                wifiConfiguration.allowedProtocols.set(1);
                wifiConfiguration.allowedProtocols.set(0);
                wifiConfiguration.allowedGroupCiphers.set(0);
                wifiConfiguration.allowedGroupCiphers.set(1);
                addNetwork = wifiManager.addNetwork(wifiConfiguration);
            }
        }
        if (addNetwork == -1) {
            addNetwork = findNetworkId(ssid, context);
        }
        int networkId = addNetwork;
        added[0] = true;
        return networkId;
    }

    /**
     * Disconnects, enables networkId with attemptConnect true, then reconnects. After each call
     * that succeeds, it sets a WifiConnector flag and waits while the flag stays true, at most 5 ×
     * 300 ms, so the whole method takes up to about 4.5 s. A call that fails skips its wait.
     */
    private static void reconnectToNetwork(WifiManager wifiManager, WifiConnector wifiConnector, int networkId) throws InterruptedException {
        boolean disconnect = wifiManager.disconnect();
        int enableWaits = 0;
        int disconnectWaits = 0;
        if (disconnect) {
            wifiConnector.notDisconnected = true;
            boolean pending = wifiConnector.notDisconnected;
            while (pending) {
                Thread.sleep(300L);
                pending = wifiConnector.notDisconnected;
                disconnectWaits++;
                if (disconnectWaits > 4) {
                    break;
                }
            }
        }
        if (wifiManager.enableNetwork(networkId, true)) {
            wifiConnector.notConnected = true;
            boolean pending = wifiConnector.notConnected;
            while (pending) {
                Thread.sleep(300L);
                pending = wifiConnector.notConnected;
                enableWaits++;
                if (enableWaits > 4) {
                    break;
                }
            }
        }
        boolean reconnect = wifiManager.reconnect();
        int reconnectWaits = 0;
        if (reconnect) {
            wifiConnector.notConnected = true;
            boolean pending = wifiConnector.notConnected;
            while (pending) {
                Thread.sleep(300L);
                pending = wifiConnector.notConnected;
                reconnectWaits++;
                if (reconnectWaits > 4) {
                    return;
                }
            }
        }
    }

    /**
     * Entries matching the same rule as reconnectIfMismatch are disabled and removed. Every other
     * saved entry is re-enabled without forcing a connection, and reconnect then lets the system
     * join one of the remaining networks. Runs only when Wi-Fi is already on.
     */
    static void removeCameraNetworks(Context context) {
        String quotedName = String.format("\"%s\"", WifiCameraService.cameraName);
        String quotedRidecam = String.format("\"%s\"", "RIDECAM");
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService("wifi");
        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
            List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
            if (configuredNetworks != null) {
                for (WifiConfiguration wifiConfiguration : configuredNetworks) {
                    String ssid = wifiConfiguration.SSID;
                    if (ssid != null && (ssid.contains(quotedName) || ssid.equalsIgnoreCase("RT2860AP") || ssid.contains(WifiCameraService.cameraName) || ssid.contains(quotedRidecam) || ssid.contains("RIDECAM"))) {
                        int networkId = wifiConfiguration.networkId;
                        wifiManager.disableNetwork(networkId);
                        wifiManager.removeNetwork(networkId);
                        continue;
                    }
                    if (wifiConfiguration.SSID != null) {
                        wifiManager.enableNetwork(wifiConfiguration.networkId, false);
                    }
                }
            }
            wifiManager.reconnect();
        }
    }

    /**
     * Uses the same matching as removeCameraNetworks, but camera entries are only disabled and
     * kept, no reconnect is issued, and it runs whether or not Wi-Fi is on.
     */
    static void disableCameraNetworks(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService("wifi");
        if (wifiManager != null) {
            List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
            String quotedName = String.format("\"%s\"", WifiCameraService.cameraName);
            String quotedRidecam = String.format("\"%s\"", "RIDECAM");
            if (configuredNetworks != null) {
                for (WifiConfiguration wifiConfiguration : configuredNetworks) {
                    String ssid = wifiConfiguration.SSID;
                    if (ssid != null && (ssid.contains(quotedName) || ssid.equalsIgnoreCase("RT2860AP") || ssid.contains(WifiCameraService.cameraName) || ssid.contains(quotedRidecam) || ssid.contains("RIDECAM"))) {
                        wifiManager.disableNetwork(wifiConfiguration.networkId);
                        continue;
                    }
                    if (wifiConfiguration.SSID != null) {
                        wifiManager.enableNetwork(wifiConfiguration.networkId, false);
                    }
                }
            }
        }
    }

    /**
     * Disables every saved configuration, camera or not, without removing any; a null list from
     * getConfiguredNetworks leaves everything as it is.
     */
    static void disableAllNetworks(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService("wifi");
        if (wifiManager != null) {
            List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
            if (configuredNetworks != null) {
                for (WifiConfiguration wifiConfiguration : configuredNetworks) {
                    wifiManager.disableNetwork(wifiConfiguration.networkId);
                }
            }
        }
    }
}

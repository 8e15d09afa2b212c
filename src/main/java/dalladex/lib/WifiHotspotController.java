/*
 * Controls and inspects the device's Wi-Fi hotspot through WifiManager methods found by
 * reflection. The constructor locates each method by name; every other method calls through those
 * handles and turns any failure, including a method that was not found, into false. getHotspotInfo
 * also picks a local IPv4 address to report alongside the hotspot SSID and key.
 */
package dalladex.lib;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

final class WifiHotspotController {

    private Method getWifiApConfigurationMethod;
    private Method getWifiApStateMethod;
    private Method isWifiApEnabledMethod;
    private Method setWifiApEnabledMethod;
    private Context context;
    private WifiManager wifiManager;
    private String hostAddress;
    private String preSharedKey;
    private String ssid;

    final boolean setHotspotEnabled(final boolean enabled) {
        try {
            if (enabled) {
                // Client Wi-Fi is switched off before enabling the hotspot; disabling leaves it as
                // is. The current AP configuration is fetched and passed back unchanged.
                this.wifiManager.setWifiEnabled(false);
            }
            // A null result from invoke fails the unboxing and also ends in false.
            return (boolean) this.setWifiApEnabledMethod.invoke(this.wifiManager, this.getWifiApConfigurationMethod.invoke(this.wifiManager), enabled);
        } catch (InvocationTargetException invocationTargetException) {
            return false;
        } catch (Exception ex) {
            return false;
        }
    }

    final boolean getHotspotInfo(final String[] ssidOut, final String[] keyOut, final String[] addressOut) {
        boolean found = false;
        try {

            final WifiConfiguration wifiConfiguration = (WifiConfiguration) this.getWifiApConfigurationMethod.invoke(this.wifiManager);
            // Default address kept when no suitable interface is found or the lookup throws.
            this.hostAddress = "192.168.49.1";
            try {
                final Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
                Enumeration<InetAddress> inetAddresses = null;
                InetAddress element = null;
                // First IPv4 address of an active physical interface, or null if there is none.
                String address = null;
                while (networkInterfaces.hasMoreElements()) {
                    final NetworkInterface networkInterface = networkInterfaces.nextElement();
                    // Skips loopback, virtual, down and point-to-point interfaces, and also those
                    // without a hardware address.
                    if (!networkInterface.isLoopback() && !networkInterface.isVirtual()) {
                        if (!networkInterface.isUp() || networkInterface.isPointToPoint()) {
                            continue;
                        }
                        if (networkInterface.getHardwareAddress() != null) {
                            // The update clause clears element after each non-IPv4 address, so
                            // element is non-null after the loop only when the break kept a 4-byte
                            // IPv4 address; an interface with only IPv6 addresses is passed over.
                            for (inetAddresses = networkInterface.getInetAddresses(); inetAddresses.hasMoreElements(); element = null) {
                                element = inetAddresses.nextElement();
                                if (element.getAddress().length == 4) {
                                    break;
                                }
                            }
                            if (element != null) {
                                address = element.getHostAddress();
                                break;
                            }
                            continue;
                        }
                    }
                }
                if (address != null) {
                    this.hostAddress = address;
                }
            } catch (Exception ex) {
            }
            this.ssid = wifiConfiguration.SSID;
            this.preSharedKey = wifiConfiguration.preSharedKey;
            found = true;
        } catch (Exception ex) {
            found = false;
        }
        // Outputs are written only on success and only when all three arrays have room; three
        // one-element arrays receive SSID, key and address at index 0, while any empty array
        // leaves all three untouched although true is still returned.
        if (found && ssidOut.length > 0 && keyOut.length > 0 && addressOut.length > 0) {
            ssidOut[0] = this.ssid;
            keyOut[0] = this.preSharedKey;
            addressOut[0] = this.hostAddress;
        }
        return found;
    }

    final boolean isHotspotEnabled() {
        boolean enabled = false;
        try {
            enabled = (boolean) this.isWifiApEnabledMethod.invoke(this.wifiManager);
        } catch (Exception ex) {
            enabled = false;
        }
        return enabled;
    }

    WifiHotspotController(final Context context) {
        this.ssid = "";
        this.preSharedKey = "";
        this.hostAddress = "";
        this.context = context;
        this.wifiManager = (WifiManager) this.context.getApplicationContext().getSystemService("wifi");
        try {
            // getDeclaredMethods searches only the runtime class itself, not its superclasses; a
            // name not found leaves its field null, and if names repeat the last match wins.
            final Method[] declaredMethods = this.wifiManager.getClass().getDeclaredMethods();
            for (int i = 0; i < declaredMethods.length; ++i) {
                final Method method = declaredMethods[i];
                final String name = method.getName();
                if (name.equals("getWifiApState")) {
                    this.getWifiApStateMethod = method;
                } else if (name.equals("isWifiApEnabled")) {
                    this.isWifiApEnabledMethod = method;
                } else if (name.equals("setWifiApEnabled")) {
                    this.setWifiApEnabledMethod = method;
                } else {
                    if (!name.equals("getWifiApConfiguration")) {
                        continue;
                    }
                    this.getWifiApConfigurationMethod = method;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}

/*
 * Decides whether the active network may carry uploads by combining the connection state, the
 * system background-data setting and an integer mode stored under "pref_networkTypeTripDataFlag"
 * in the "LM_rememberInfo" preferences. canUseMobileData runs the checks, and each mode picks
 * which of the two private checks run. preferWifi accepts WiFi, but in dashcam mode only when the
 * connected SSID does not contain the camera's own name. isSubtypeAllowed accepts a fixed list of
 * mobile radio subtypes. Modes 2 and 4 try WiFi first and fall back to mobile, mode 3 blocks all
 * traffic, and an unrecognised mode yields false.
 */
package dalladex.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

/**
 * Network policy. Decides whether the active network may be used for
 * uploading trip data, based on the stored network-type preference.
 */
final class NetworkPolicy {

    private int bulkPollCount;
    private SharedPreferences.Editor rider;
    private SharedPreferences prefs;
    private Context networkUtils;

    /**
     * Only the context matters to the checks that follow; it is the source of every system service
     * and of the preferences file.
     */
    NetworkPolicy(Context context) {
        this.bulkPollCount = 0;
        this.rider = null;
        this.prefs = null;

        this.networkUtils = context;
        this.bulkPollCount = 0;
    }

    /**
     * Returns true only when the mode-specific check passes and the active network is also
     * available and connected. Example: with mode 2 on a connected LTE link, preferWifi fails
     * because the type is mobile, isSubtypeAllowed accepts LTE, and the result is true.
     */
    final boolean canUseMobileData(boolean forceAllNetworks) {
        ConnectivityManager cm =
                (ConnectivityManager) this.networkUtils.getApplicationContext().getSystemService(
                        Context.CONNECTIVITY_SERVICE);

        NetworkInfo ni = cm.getActiveNetworkInfo();

        this.networkUtils.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

        // With no active network, or with background data turned off, the method returns false
        // before the preferences are read.
        if (ni == null || !cm.getBackgroundDataSetting())
            return false;

        int type = ni.getType();
        int subtype = ni.getSubtype();
        boolean allow = ni.isAvailable() && ni.isConnected();

        SharedPreferences spf = this.networkUtils.getApplicationContext().getSharedPreferences(
                "LM_rememberInfo", Context.MODE_PRIVATE);

        // Mode 2 (WiFi first, then mobile) applies when the preferences object is missing or the
        // key has never been written.
        int networkMode = 2;

        if (spf != null)
            networkMode = spf.getInt("pref_networkTypeTripDataFlag", 2);

        boolean typeAllowed = false;

        if (networkMode == 0) {
            typeAllowed = preferWifi(type, cm);
        } else if (networkMode == 1) {
            // Mode 1 checks mobile subtypes only, so a WiFi connection never qualifies here
            // because isSubtypeAllowed rejects every type other than TYPE_MOBILE.
            typeAllowed = isSubtypeAllowed(type, subtype, forceAllNetworks, networkMode);
        } else if (networkMode == 2) {
            typeAllowed = preferWifi(type, cm);
            if (!typeAllowed)
                typeAllowed = isSubtypeAllowed(type, subtype, forceAllNetworks, networkMode);
        } else if (networkMode == 3) {
            // Mode 3 blocks every network. A value above 4 or below 0 matches no branch and leaves
            // typeAllowed false, which has the same effect.
            typeAllowed = false;
        } else if (networkMode == 4) {
            // Mode 4 has the same order as mode 2. The only difference is in isSubtypeAllowed,
            // where an unknown mobile subtype then depends on
            // DriverMonitor.allowUnknownMobileNetwork.
            typeAllowed = preferWifi(type, cm);
            if (!typeAllowed)
                typeAllowed = isSubtypeAllowed(type, subtype, forceAllNetworks, networkMode);
        }

        return typeAllowed && allow;
    }

    /**
     * Returns the SSID only when WiFi is enabled and the supplicant state maps to CONNECTED or
     * OBTAINING_IPADDR. Otherwise it returns null, which preferWifi treats as no usable WiFi.
     */
    private static String getWifiSsid(Context context) {
        WifiManager wm =
                (WifiManager) context.getApplicationContext().getSystemService(
                        Context.WIFI_SERVICE);
        if (wm.isWifiEnabled()) {
            WifiInfo ns = wm.getConnectionInfo();
            if (ns != null) {
                NetworkInfo.DetailedState ds = WifiInfo.getDetailedStateOf(ns.getSupplicantState());
                if ((((ds == NetworkInfo.DetailedState.CONNECTED)) || ((ds == NetworkInfo.DetailedState.OBTAINING_IPADDR)))) {
                    return ns.getSSID();
                }
            }
        }
        return null;
    }

    // On the camera device, the camera's own hotspot does not count as usable WiFi.
    private boolean preferWifi(int type, ConnectivityManager cm) {
        // Outside dashcam mode any WiFi connection is accepted at once. In dashcam mode the SSID
        // must be readable; a null SSID leaves the result false.
        boolean isWifiPresent = false;
        if ((type == ConnectivityManager.TYPE_WIFI)) {
            if (!AppConfig.dashcamMode)
                return true;
            String ssid = getWifiSsid(this.networkUtils.getApplicationContext());
            if (ssid != null) {
                final String specialSsidStr = String.format("\"%s\"", "RIDECAM");
                // x becomes 1 when the SSID contains the camera name in quoted or bare form. The
                // bare check also covers the quoted form that WifiInfo usually reports.
                final byte x = (byte) ((((ssid.contains(specialSsidStr)))
                        || (ssid.contains("RIDECAM")) == true) ? 1 : 0);
                // Both branches set WiFi as the preferred network, but only a non-camera SSID
                // makes the WiFi count as usable.
                if (x == 0) {
                    cm.setNetworkPreference(ConnectivityManager.TYPE_WIFI);
                    isWifiPresent = true;
                } else {
                    cm.setNetworkPreference(ConnectivityManager.TYPE_WIFI);
                }
            }
        }
        return isWifiPresent;
    }

    /**
     * Applies only to TYPE_MOBILE; every other type returns false. Each subtype listed below is
     * accepted. A subtype that is not listed, such as NETWORK_TYPE_NR, reaches the default case
     * and is refused.
     */
    private static boolean isSubtypeAllowed(int type, int subtype, boolean force, int netType) {
        boolean isOK = false;
        if ((type == ConnectivityManager.TYPE_MOBILE)) {
            switch (subtype) {
                case TelephonyManager.NETWORK_TYPE_UNKNOWN: {
                    // An unknown subtype passes in every mode except 4, where the static
                    // DriverMonitor flag decides.
                    if (netType == 4) {
                        isOK = DriverMonitor.allowUnknownMobileNetwork;
                    } else {
                        isOK = true;
                    }
                    break;
                }
                case TelephonyManager.NETWORK_TYPE_1xRTT: {
                    isOK = true;
                    break;
                }
                case TelephonyManager.NETWORK_TYPE_CDMA: {
                    isOK = true;
                    break;
                }
                case TelephonyManager.NETWORK_TYPE_EDGE: {
                    isOK = true;
                    break;
                }
                case TelephonyManager.NETWORK_TYPE_EHRPD: {
                    isOK = true;
                    break;
                }
                case TelephonyManager.NETWORK_TYPE_EVDO_0: {
                    isOK = true;
                    break;
                }
                case TelephonyManager.NETWORK_TYPE_EVDO_A: {
                    isOK = true;
                    break;
                }
                case TelephonyManager.NETWORK_TYPE_EVDO_B: {
                    isOK = true;
                    break;
                }
                case TelephonyManager.NETWORK_TYPE_GPRS: {
                    isOK = true;
                    break;
                }
                case TelephonyManager.NETWORK_TYPE_HSDPA: {
                    isOK = true;
                    break;
                }
                case TelephonyManager.NETWORK_TYPE_HSPA: {
                    isOK = true;
                    break;
                }
                case TelephonyManager.NETWORK_TYPE_HSPAP: {
                    isOK = true;
                    break;
                }
                case TelephonyManager.NETWORK_TYPE_HSUPA: {
                    isOK = true;
                    break;
                }
                case TelephonyManager.NETWORK_TYPE_IDEN: {
                    isOK = true;
                    break;
                }
                case TelephonyManager.NETWORK_TYPE_LTE: {
                    isOK = true;
                    break;
                }
                case TelephonyManager.NETWORK_TYPE_UMTS: {
                    isOK = true;
                    break;
                }
                default: {
                    isOK = false;
                }
            }
        }
        return isOK;
    }

}

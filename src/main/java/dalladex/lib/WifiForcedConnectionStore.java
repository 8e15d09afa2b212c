/*
 * Saves forced connection settings for access point, Wi-Fi Direct, Wi-Fi Direct only and hotspot
 * modes into the private "forcedWifiConfPref" preferences, then answers which Wi-Fi Direct or
 * hotspot mode is forced. The constructor copies each mode's present and valid flags and name pair
 * from the given info and writes them only when the AP, Wi-Fi Direct or hotspot entry is present.
 * The two getters read back the same keys through prefs.
 */
package dalladex.lib;

import android.content.Context;
import android.content.SharedPreferences;

final class WifiForcedConnectionStore {

    private final boolean enabledFlag = false;
    private final boolean wifiDirectEnabled = false;
    private final String prefName = "wifiForcedConnectionInfo";

    SharedPreferences prefs;

    private final boolean active = true;

    private Context context;

    /**
     * Returns -1 when no forced configuration is stored, 1 when Wi-Fi Direct is forced, and -2
     * when a configuration exists but Wi-Fi Direct is off; getHotSpotForceMode follows the same
     * rule with the hotspot flag.
     */
    final int getWifiDirectForceMode() {
        int mode = -1;
        if (this.prefs.getBoolean("pref_storeForceWifiConfFlag", false)) {
            final boolean wifiDirectForced = this.prefs.getBoolean("pref_storeForceWifiDirectModeFlag", false);
            mode = -2;
            if (wifiDirectForced) {
                mode = 1;
            }
        }
        return mode;
    }

    final int getHotSpotForceMode() {
        int mode = -1;
        if (this.prefs.getBoolean("pref_storeForceWifiConfFlag", false)) {
            final boolean hotSpotForced = this.prefs.getBoolean("pref_storeForceHotSpotModeFlag", false);
            mode = -2;
            if (hotSpotForced) {
                mode = 1;
            }
        }
        return mode;
    }

    /**
     * argContext must be non-null since the preferences are opened from it; a null info only opens
     * the preferences and writes nothing.
     */
    WifiForcedConnectionStore(Context argContext, wifiConnectionModeInfoDetails argWifiConnectionModeInfo) {

        this.prefs = null;
        this.context = null;
        this.context = argContext;
        if (this.prefs == null) {
            this.prefs = this.context.getSharedPreferences("forcedWifiConfPref", Context.MODE_PRIVATE);
        }
        if (argWifiConnectionModeInfo != null) {
            // Index 0 of each flag array is the present flag and index 1 the valid flag; value
            // arrays stay null unless the mode is both present and valid.
            final boolean[] apFlags = new boolean[2];
            final boolean[] wifiDirectFlags = new boolean[2];
            final boolean[] onlyWifiDirectFlags = new boolean[2];
            final boolean[] hotSpotFlags = new boolean[2];
            final String[] apValues = new String[2];
            final String[] wifiDirectValues = new String[2];
            final String[] hotSpotValues = new String[2];
            apFlags[0] = argWifiConnectionModeInfo.firstPresent[0];
            apFlags[1] = argWifiConnectionModeInfo.firstValid[0];
            if (argWifiConnectionModeInfo.firstPresent[0] && argWifiConnectionModeInfo.firstValid[0]) {
                apValues[0] = argWifiConnectionModeInfo.firstNames[0];
                apValues[1] = argWifiConnectionModeInfo.firstNames[1];
            }
            onlyWifiDirectFlags[0] = argWifiConnectionModeInfo.fourthPresent[0];
            onlyWifiDirectFlags[1] = argWifiConnectionModeInfo.fourthValid[0];
            // A valid Wi-Fi Direct only entry forces the caller's second entry to present and
            // valid before wifiDirectFlags are read, so Wi-Fi Direct is enabled and written too.
            // Example: fourth present and valid with second absent gives wifiDirectFlags {true,
            // true}, so both Wi-Fi Direct flags are saved with secondNames.
            if (argWifiConnectionModeInfo.fourthValid[0]) {
                argWifiConnectionModeInfo.secondValid[0] = (argWifiConnectionModeInfo.secondPresent[0] = true);
            }
            if (argWifiConnectionModeInfo.fourthPresent[0] && argWifiConnectionModeInfo.fourthValid[0]) {
                wifiDirectValues[0] = argWifiConnectionModeInfo.secondNames[0];
                wifiDirectValues[1] = argWifiConnectionModeInfo.secondNames[1];
            }
            wifiDirectFlags[0] = argWifiConnectionModeInfo.secondPresent[0];
            wifiDirectFlags[1] = argWifiConnectionModeInfo.secondValid[0];
            if (argWifiConnectionModeInfo.secondPresent[0] && argWifiConnectionModeInfo.secondValid[0]) {
                wifiDirectValues[0] = argWifiConnectionModeInfo.secondNames[0];
                wifiDirectValues[1] = argWifiConnectionModeInfo.secondNames[1];
            }
            hotSpotFlags[0] = argWifiConnectionModeInfo.thirdPresent[0];
            hotSpotFlags[1] = argWifiConnectionModeInfo.thirdValid[0];
            if (argWifiConnectionModeInfo.thirdPresent[0] && argWifiConnectionModeInfo.thirdValid[0]) {
                hotSpotValues[0] = argWifiConnectionModeInfo.thirdNames[0];
                hotSpotValues[1] = argWifiConnectionModeInfo.thirdNames[1];
            }
            // The Wi-Fi Direct only entry alone never triggers a write; its valid flag counts only
            // through the second entry it forces.
            if (apFlags[0] | wifiDirectFlags[0] | hotSpotFlags[0]) {
                if (this.prefs != null) {
                    final SharedPreferences.Editor edit = this.prefs.edit();
                    if (edit != null) {
                        // Every mode flag is first written with a default, true for all but Wi-Fi
                        // Direct only, then overwritten only for modes whose present flag is set.
                        edit.putBoolean("pref_storeForceWifiConfFlag", true);
                        edit.putBoolean("pref_storeForceAPModeFlag", true);
                        edit.putBoolean("pref_storeForceWifiDirectModeFlag", true);
                        edit.putBoolean("pref_storeForceHotSpotModeFlag", true);
                        edit.putBoolean("pref_storeForceOnlyWifiDirectModeFlag", false);
                        if (apFlags[0]) {
                            edit.putBoolean("pref_storeForceAPModeFlag", apFlags[1]);
                            if (apFlags[1]) {
                                edit.putString("pref_storeForceAPModeVal_0", apValues[0]);
                                edit.putString("pref_storeForceAPModeVal_1", apValues[1]);
                            }
                        }
                        if (wifiDirectFlags[0]) {
                            edit.putBoolean("pref_storeForceWifiDirectModeFlag", wifiDirectFlags[1]);
                            if (wifiDirectFlags[1]) {
                                edit.putString("pref_storeForceWifiDirectModeVal_0", wifiDirectValues[0]);
                                edit.putString("pref_storeForceWifiDirectModeVal_1", wifiDirectValues[1]);
                            }
                        }
                        if (onlyWifiDirectFlags[0]) {
                            edit.putBoolean("pref_storeForceOnlyWifiDirectModeFlag", onlyWifiDirectFlags[1]);
                            if (onlyWifiDirectFlags[1]) {
                                // Wi-Fi Direct only reuses the Wi-Fi Direct value keys, writing
                                // the same secondNames pair again.
                                edit.putString("pref_storeForceWifiDirectModeVal_0", wifiDirectValues[0]);
                                edit.putString("pref_storeForceWifiDirectModeVal_1", wifiDirectValues[1]);
                            }
                        }
                        if (hotSpotFlags[0]) {
                            edit.putBoolean("pref_storeForceHotSpotModeFlag", hotSpotFlags[1]);
                            if (hotSpotFlags[1]) {
                                edit.putString("pref_storeForceHotSpotModeVal_0", hotSpotValues[0]);
                                edit.putString("pref_storeForceHotSpotModeVal_1", hotSpotValues[1]);
                            }
                        }
                        // commit writes synchronously, so the flags are stored before the
                        // constructor returns.
                        edit.commit();
                    }
                }
            }
        }
    }
}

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

    final int getWifiDirectForceMode() {
        int n = -1;
        if (this.prefs.getBoolean("pref_storeForceWifiConfFlag", false)) {
            final boolean boolean1 = this.prefs.getBoolean("pref_storeForceWifiDirectModeFlag", false);
            n = -2;
            if (boolean1) {
                n = 1;
            }
        }
        return n;
    }

    final int getHotSpotForceMode() {
        int n = -1;
        if (this.prefs.getBoolean("pref_storeForceWifiConfFlag", false)) {
            final boolean boolean1 = this.prefs.getBoolean("pref_storeForceHotSpotModeFlag", false);
            n = -2;
            if (boolean1) {
                n = 1;
            }
        }
        return n;
    }

    WifiForcedConnectionStore(Context argContext, wifiConnectionModeInfoDetails argWifiConnectionModeInfo) {

        this.prefs = null;
        this.context = null;
        this.context = argContext;
        if (this.prefs == null) {
            this.prefs = this.context.getSharedPreferences("forcedWifiConfPref", 0);
        }
        if (argWifiConnectionModeInfo != null) {
            final boolean[] array = new boolean[2];
            final boolean[] array2 = new boolean[2];
            final boolean[] array3 = new boolean[2];
            final boolean[] array4 = new boolean[2];
            final String[] array5 = new String[2];
            final String[] array6 = new String[2];
            final String[] array7 = new String[2];
            array[0] = argWifiConnectionModeInfo.firstPresent[0];
            array[1] = argWifiConnectionModeInfo.firstValid[0];
            if (argWifiConnectionModeInfo.firstPresent[0] && argWifiConnectionModeInfo.firstValid[0]) {
                array5[0] = argWifiConnectionModeInfo.firstNames[0];
                array5[1] = argWifiConnectionModeInfo.firstNames[1];
            }
            array3[0] = argWifiConnectionModeInfo.fourthPresent[0];
            array3[1] = argWifiConnectionModeInfo.fourthValid[0];
            if (argWifiConnectionModeInfo.fourthValid[0]) {
                argWifiConnectionModeInfo.secondValid[0] = (argWifiConnectionModeInfo.secondPresent[0] = true);
            }
            if (argWifiConnectionModeInfo.fourthPresent[0] && argWifiConnectionModeInfo.fourthValid[0]) {
                array6[0] = argWifiConnectionModeInfo.secondNames[0];
                array6[1] = argWifiConnectionModeInfo.secondNames[1];
            }
            array2[0] = argWifiConnectionModeInfo.secondPresent[0];
            array2[1] = argWifiConnectionModeInfo.secondValid[0];
            if (argWifiConnectionModeInfo.secondPresent[0] && argWifiConnectionModeInfo.secondValid[0]) {
                array6[0] = argWifiConnectionModeInfo.secondNames[0];
                array6[1] = argWifiConnectionModeInfo.secondNames[1];
            }
            array4[0] = argWifiConnectionModeInfo.thirdPresent[0];
            array4[1] = argWifiConnectionModeInfo.thirdValid[0];
            if (argWifiConnectionModeInfo.thirdPresent[0] && argWifiConnectionModeInfo.thirdValid[0]) {
                array7[0] = argWifiConnectionModeInfo.thirdNames[0];
                array7[1] = argWifiConnectionModeInfo.thirdNames[1];
            }
            if (array[0] | array2[0] | array4[0]) {
                if (this.prefs != null) {
                    final SharedPreferences.Editor edit = this.prefs.edit();
                    if (edit != null) {
                        edit.putBoolean("pref_storeForceWifiConfFlag", true);
                        edit.putBoolean("pref_storeForceAPModeFlag", true);
                        edit.putBoolean("pref_storeForceWifiDirectModeFlag", true);
                        edit.putBoolean("pref_storeForceHotSpotModeFlag", true);
                        edit.putBoolean("pref_storeForceOnlyWifiDirectModeFlag", false);
                        if (array[0]) {
                            edit.putBoolean("pref_storeForceAPModeFlag", array[1]);
                            if (array[1]) {
                                edit.putString("pref_storeForceAPModeVal_0", array5[0]);
                                edit.putString("pref_storeForceAPModeVal_1", array5[1]);
                            }
                        }
                        if (array2[0]) {
                            edit.putBoolean("pref_storeForceWifiDirectModeFlag", array2[1]);
                            if (array2[1]) {
                                edit.putString("pref_storeForceWifiDirectModeVal_0", array6[0]);
                                edit.putString("pref_storeForceWifiDirectModeVal_1", array6[1]);
                            }
                        }
                        if (array3[0]) {
                            edit.putBoolean("pref_storeForceOnlyWifiDirectModeFlag", array3[1]);
                            if (array3[1]) {
                                edit.putString("pref_storeForceWifiDirectModeVal_0", array6[0]);
                                edit.putString("pref_storeForceWifiDirectModeVal_1", array6[1]);
                            }
                        }
                        if (array4[0]) {
                            edit.putBoolean("pref_storeForceHotSpotModeFlag", array4[1]);
                            if (array4[1]) {
                                edit.putString("pref_storeForceHotSpotModeVal_0", array7[0]);
                                edit.putString("pref_storeForceHotSpotModeVal_1", array7[1]);
                            }
                        }
                        edit.commit();
                    }
                }
            }
        }
    }
}

/*
 * Advertises the credentials of a Wi-Fi Direct group this device owns and reports progress in a
 * static status code. The nested receiver reacts to a connected broadcast by setting status 1 and
 * requesting connection info; onConnectionInfoAvailable then sets 2 and requests group info when
 * this device is group owner, or -3 when it is not. onGroupInfoAvailable stores the group's name,
 * passphrase and frequency and publishes them as a DNS-SD local service. release unregisters the
 * receiver, removes the service and group and drops the framework handles.
 */
package dalladex.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;

import java.util.HashMap;

final class WifiDirectGroupManager implements WifiP2pManager.ConnectionInfoListener, WifiP2pManager.GroupInfoListener {

    /**
     * Shared by all instances: -1 idle, 1 connected, 2 group owner, 3 service requested, 4 service
     * advertised or unchanged, -3 not owner, -4 exception, -5 registration failed.
     */
    static int status = -1;

    private final boolean enabled = false;

    Context context;
    /**
     * 0 until the first broadcast, then 1 while Wi-Fi Direct is enabled or connected and 2 after a
     * disabled or disconnected broadcast.
     */
    int p2pState;
    String networkName;
    String passphrase;
    String groupOwnerAddress;
    IntentFilter intentFilter;
    BroadcastReceiver stateReceiver;
    int frequency;
    WifiP2pManager.Channel channel;
    WifiP2pManager manager;

    // Reads the value that follows the "frequency" label in the group's text dump.
    private static int parseFrequency(WifiP2pGroup wifiP2pGroup) {
        int frequency = -1;

        try {
            // Example: a line "frequency: 2437" splits on ":" into "frequency" and "2437"; the
            // label sets found and the next token is parsed, giving 2437.
            final String[] lines = wifiP2pGroup.toString().split("\n");
            boolean found = false;
            for (String line : lines) {
                for (String part : line.trim().split(":")) {
                    final String token = part.trim();
                    if (found) {
                        frequency = Integer.valueOf(token);
                        break;
                    }
                    if (token.equalsIgnoreCase("frequency")) {
                        found = true;
                    }
                }
                // found also ends the scan when the label is the last token of its line, so a
                // value on the following line is never read and -1 comes back.
                if (found) {
                    break;
                }
            }
        }
        catch (Exception next) {
            // A token that is not an integer throws here and leaves -1 as the result.
            next.printStackTrace();
        }
        return frequency;
    }

    static int getStatus() {
        return status;
    }

    /**
     * clearServices and removeGroup run before manager and channel are nulled, because both skip
     * their framework calls once manager is null; status -1 marks the manager idle again.
     */
    final void release() {
        status = -1;
        if (this.context != null && this.stateReceiver != null) {
            this.context.unregisterReceiver(this.stateReceiver);
        }
        this.clearServices();
        this.removeGroup();
        this.context = null;
        this.manager = null;
        this.channel = null;
        this.stateReceiver = null;
        this.intentFilter = null;
    }

    private void removeGroup() {
        if (this.manager != null) {
            this.manager.removeGroup(this.channel, new WifiP2pManager.ActionListener() {
                @Override
                public final void onSuccess() {
                }

                @Override
                public final void onFailure(final int reason) {
                }
            });
        }
    }

    /**
     * Leaves manager, channel and the receiver unset, so clearServices and removeGroup make no
     * framework calls until manager is assigned.
     */
    WifiDirectGroupManager(Context context) {
        this.p2pState = 0;
        this.networkName = "";
        this.passphrase = "";
        this.groupOwnerAddress = "";
        this.frequency = -1;
        this.stateReceiver = null;
        this.intentFilter = null;
        this.context = context;
    }

    private void clearServices() {
        // Emptying the stored name and passphrase makes the next onGroupInfoAvailable see a change
        // and advertise again instead of stopping at 4.
        this.networkName = "";
        this.passphrase = "";
        if (this.manager != null) {
            this.manager.clearLocalServices(this.channel, new WifiP2pManager.ActionListener() {
                @Override
                public final void onSuccess() {
                }

                @Override
                public final void onFailure(final int reason) {
                }
            });
        }
    }

    @Override
    public final void onConnectionInfoAvailable(WifiP2pInfo wifiP2pInfo) {
        try {
            // Only the group owner advertises; a client device just reports -3. The group info
            // request calls back into onGroupInfoAvailable on this object.
            if (wifiP2pInfo.isGroupOwner) {
                this.groupOwnerAddress = wifiP2pInfo.groupOwnerAddress.getHostAddress();
                WifiDirectGroupManager.status = 2;
                this.manager.requestGroupInfo(this.channel, this);
            } else {
                WifiDirectGroupManager.status = -3;
            }
        } catch (Exception ex) {
            WifiDirectGroupManager.status = -4;
        }
    }

    @Override
    public final void onGroupInfoAvailable(WifiP2pGroup wifiP2pGroup) {
        try {
            for (final Object next : wifiP2pGroup.getClientList()) {
            }
            // A group whose name and passphrase match what was last advertised is already
            // published, so only status 4 is set and no service is added again.
            if (this.networkName.equals(wifiP2pGroup.getNetworkName()) && this.passphrase.equals(wifiP2pGroup.getPassphrase())) {
                WifiDirectGroupManager.status = 4;
            } else {
                this.networkName = wifiP2pGroup.getNetworkName();
                this.passphrase = wifiP2pGroup.getPassphrase();
                this.frequency = parseFrequency(wifiP2pGroup);
                // The instance name joins "NI", network name, passphrase and owner address with
                // colons, as in NI:<name>:<pass>:<address>, so peers discovering the _wdm_p2p._tcp
                // service can read the credentials from it.
                final String instanceName = "NI" + ":" + wifiP2pGroup.getNetworkName() + ":" + wifiP2pGroup.getPassphrase() + ":" + this.groupOwnerAddress;
                final HashMap<String, String> txtRecord = new HashMap<String, String>();
                txtRecord.put("available", "visible");
                final WifiP2pDnsSdServiceInfo serviceInfo = WifiP2pDnsSdServiceInfo.newInstance(instanceName, "_wdm_p2p._tcp", txtRecord);
                this.manager.addLocalService(this.channel, serviceInfo, new WifiP2pManager.ActionListener() {
                    @Override
                    public final void onSuccess() {
                        WifiDirectGroupManager.status = 4;
                    }

                    @Override
                    public final void onFailure(final int reason) {
                        WifiDirectGroupManager.status = -5;
                    }
                });
                // 3 is set right after the request; the listener's 4 or -5 reports the
                // registration result when it arrives.
                WifiDirectGroupManager.status = 3;
                new StringBuilder("WD Name: ").append(this.networkName).append(" ").append(this.passphrase).append(" ").append(this.frequency);
            }
        }
        catch (Exception ex) {
            WifiDirectGroupManager.status = -4;
        }
    }

    static final class WifiDirectStateReceiver extends BroadcastReceiver
    {
        private WifiP2pManager.Channel channel = null;
        private WifiP2pManager manager = null;
        private WifiDirectGroupManager owner = null;

        @Override
        public final void onReceive(Context mContext, final Intent intent) {
            final String action = intent.getAction();
            if ("android.net.wifi.p2p.STATE_CHANGED".equals(action)) {
                // State 2 is WifiP2pManager.WIFI_P2P_STATE_ENABLED; any other state, including a
                // missing extra read as -1, sets p2pState to 2.
                if (intent.getIntExtra("wifi_p2p_state", -1) == 2) {
                    if (this.owner != null) {
                        this.owner.p2pState = 1;
                    }
                }
                else if (this.owner != null) {
                    this.owner.p2pState = 2;
                }
            }
            else {
                if ("android.net.wifi.p2p.CONNECTION_STATE_CHANGE".equals(action)) {
                    // A connected network starts the chain with status 1 and passes the owner as
                    // the connection-info listener; a disconnect only updates p2pState and leaves
                    // status unchanged.
                    if (((NetworkInfo)intent.getParcelableExtra("networkInfo")).isConnected()) {
                        if (this.owner != null) {
                            this.owner.p2pState = 1;
                        }
                        WifiDirectGroupManager.status = 1;
                        this.manager.requestConnectionInfo(this.channel, this.owner);
                        return;
                    }
                    if (this.owner != null) {
                        this.owner.p2pState = 2;
                    }
                }
            }
        }

        WifiDirectStateReceiver(WifiDirectGroupManager argOwner, WifiP2pManager argManager, WifiP2pManager.Channel argChannel) {
            this.owner = argOwner;
            this.channel = argChannel;
            this.manager = argManager;
        }
    }
}

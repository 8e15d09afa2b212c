/*
 * Brings up one of three links to a camera (a phone hotspot, a Wi-Fi Direct group, or a plain
 * Wi-Fi network) and records in the cameraConfPref preferences whether each setup worked, along
 * with its credentials. connectToHotspot and connectToWifiDirect first read the stored
 * configuration and go on only when its flag is 1. They then start the link, bind through the
 * WifiConnector2 delegate, and probe the camera with short TCP connects; on success they pass a
 * string array describing the link to the common connection model. Most steps poll the platform in
 * loops with Thread.sleep, so they block the calling thread for seconds at a time. The nested
 * WifiStateReceiver updates wifiState and the two latch flags from system broadcasts.
 */
package dalladex.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.RemoteException;

import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.net.Socket;

/*
 * Sets up hotspot, Wi-Fi Direct and Wi-Fi links to the camera and keeps their configuration in the preferences.
 */
final class WifiConnector
{
    /**
     * Built once in the constructor from the application context.
     */
    private WifiArpScanner connectivity = null;

    /**
     * WiFi force connection checker
     */
    private WifiForcedConnectionStore connectionChecker = null;

    /**
     * Provider of the common wifi connection model
     */
    private Object modelProvider = null;

    private int lastState = -1;

    /**
     * Preferences
     */
    private SharedPreferences prefs = null;

    /**
     * Application context
     */
    Context context        = null;


    private NetworkPolicy configStore    = null;

    /**
     * wifi network state of the connector
     */
    byte wifiState         = -1;

    /**
     * flag cleared once scan results have been received
     */
    boolean scanResultsReceived = true;

    /**
     * flag to detect if any of supplicant states notified the client that the supplicant is in not connected state
     */
    boolean  notConnected   = true;

    /**
     * flag to detect if any of supplicant states notified the client that the supplicant is in disconnected state
     */
    boolean  notDisconnected = true;

    /**
     * delegate that binds to the wifi network
     */
    private WifiConnector2 notifier = null;

    /**
     * WiFi Direct manager object to manage the lifecycle of the P2P network
     */
    WifiDirectGroupManager wifiDirect = null;

    /**
     * object to manage WiFi Hotspot in Android
     */
    WifiHotspotController hotspot = null;

    /**
     * Broadcast receiver for the Wifi intent filters
     */
    WifiStateReceiver wifiReceiver = null;

    private final boolean scanPending;

    private final boolean connectPending;

    private final boolean hotspotActive;

    private final boolean wifiEnabledOnStart;

    /**
     * Constructor for the WiFi object
     * @param context   application context
     * @param connectionChecker   force connection holder
     * @param modelProvider connection model provider
     * @param notifier  a network operations delegate
     */
    WifiConnector(Context context, WifiForcedConnectionStore connectionChecker, Object modelProvider, WifiConnector2 notifier) {
        // The constructor does all setup: it opens the preferences, builds the helpers, and
        // registers the broadcast receiver before any connect method can run, so the state fields
        // start updating right away.
        this.context = context;

        // Every other method reads and writes this one preferences file, so the stored flags and
        // credentials are shared across instances and survive restarts.
        if (prefs == null)
            prefs = this.context.getSharedPreferences("cameraConfPref", Context.MODE_PRIVATE);

        this.connectionChecker = connectionChecker;
        this.modelProvider = modelProvider;

        if (configStore == null)
            configStore = new NetworkPolicy(this.context.getApplicationContext());

        this.notifier = notifier;

        if (connectivity == null)
            connectivity = new WifiArpScanner(this.context.getApplicationContext());

        if (wifiReceiver == null)
            wifiReceiver = new WifiStateReceiver(this);

        // Each broadcast action is registered with its own IntentFilter on the same
        // WifiStateReceiver instance, so one receiver handles scan, network-state and
        // supplicant-state events.
        this.context.registerReceiver(wifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        this.context.registerReceiver(wifiReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        this.context.registerReceiver(wifiReceiver, new IntentFilter(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));

        scanPending = false;
        connectPending = false;
        hotspotActive = false;
        wifiEnabledOnStart = true;
    }


    /** Force connection methods for Hotspot Access Point **************************/

    void storeApMode(boolean force)
    {

        // Sets pref_storeCamConfFlag along with the mode value. Readers such as getApModeAttempts
        // and loadHotspotConfig treat a missing flag as "nothing stored" and ignore the other
        // keys.
        SharedPreferences prefs = this.prefs;
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("pref_storeCamConfFlag", true);
                // force stores 1 and otherwise -2, matching the 1/-2 success/failure convention
                // used by the other stored flags here.
                if (force)
                    editor.putInt("pref_storeAPModeFlag", 1);
                else
                    editor.putInt("pref_storeAPModeFlag", -2);
                // commit writes synchronously, so a later read from another method sees the value
                // at once; its boolean result is not checked.
                editor.commit();
            }
        }
    }

    /**
     * Counts only after some configuration has been stored; with no pref_storeCamConfFlag nothing
     * is written. For example, a stored count of 2 becomes 3, and a missing key starts from 0 and
     * becomes 1.
     */
    void incrementApAttempts()
    {
        SharedPreferences prefs = this.prefs;
        if (prefs != null && prefs.getBoolean("pref_storeCamConfFlag", false)) {
            int count = prefs.getInt("pref_storeAPModeNumAttempts", 0);
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                count++;
                editor.putInt("pref_storeAPModeNumAttempts", count);
                editor.commit();
            }

        }
    }

    /**
     * Returns -1 when no configuration was ever stored, otherwise the stored count (0 if the key
     * is absent). prefs is read without a null check; it relies on the constructor having set it.
     */
    int getApModeAttempts()
    {
        int count = 0;
        SharedPreferences prefs = this.prefs;
        if (prefs.getBoolean("pref_storeCamConfFlag", false))
            count =  prefs.getInt("pref_storeAPModeNumAttempts", 0);
        else
            count = -1;
        
        return count;
    }
    
    /**
     * Returns 1 when the hotspot ends up off, including when it was already off, and -2 when it is
     * still on after six tries.
     */
    int disableHotspot() throws InterruptedException
    {
        int err = 1;
        // The controller is created lazily and shared with isHotspotEnabled and startHotspot, so
        // whichever runs first builds it.
        if (hotspot == null)
            hotspot = new WifiHotspotController(context.getApplicationContext());
        boolean isEnabled = hotspot.isHotspotEnabled();
        int attempts = 0;

        // Each pass asks for the hotspot to be disabled, waits one second, and re-reads its state.
        // The break happens when attempts reaches 6, so the loop makes at most six tries over
        // about six seconds.
        while (isEnabled) {
            hotspot.setHotspotEnabled(false);
            Thread.sleep(1000);
            isEnabled = hotspot.isHotspotEnabled();
            attempts++;
            if (attempts > 5) {
                err = -2;
                break;
            }
        }


        // Only a failed disable tells the client, through the model callback with the
        // "disable_hotspot" key; RemoteException from the callback is swallowed and the result
        // stays -2.
        if (err < 0)
        {
            //Hotspot failed to disable
            try
            {
                // modelProvider must be a WifiConnectionHolder here, or the cast throws
                // ClassCastException, which the RemoteException handler does not catch.
                CommonWifiConnectionModel model = ((WifiConnectionHolder)modelProvider).getCommonWifiConnectionModel();
                if (model != null)
                if (model.callback != null)
                    model.callback.notifyClient("disable_hotspot", null);
            } catch (RemoteException _ex)
            {

            }
        }

        return err;
    }

    /**
     * Asks the shared controller for the current state, creating it first if no other hotspot
     * method has run.
     */
    boolean isHotspotEnabled()
    {
        boolean enabled = false;
        if (hotspot == null)
            hotspot = new WifiHotspotController(context.getApplicationContext());
        enabled = hotspot.isHotspotEnabled();
        return enabled;
    }


    /* Start hotspot on device
     */
    boolean startHotspot(String[] hotspotSsid, String[] hotspotKey, String[] hotspotAddr) throws InterruptedException
    {
        // The three arrays are out-parameters: on success getHotspotInfo fills them, and index 0
        // of each is then stored, so each must have at least one slot.
        boolean  hotspotResult = false;
        if (hotspot == null)
            hotspot = new WifiHotspotController(context.getApplicationContext());

        // Wi-Fi must be off before the hotspot is turned on; if disableWifi gives up (-2), this
        // returns false and writes nothing to the preferences.
        if (disableWifi() == -2)
            return hotspotResult;
        
        boolean isEnabled = hotspot.isHotspotEnabled();
        int attempts = 0;

        // Up to six enable attempts, one second apart. Running out of attempts sets no error here;
        // the state is checked again below and decides between the success and failure branches.
        while (!isEnabled) {
            hotspot.setHotspotEnabled(true);
            Thread.sleep(1000);
            isEnabled = hotspot.isHotspotEnabled();
            attempts++;
            if (attempts > 5)
                break;
        }

        if (hotspot.isHotspotEnabled()) {
            // The result depends on getHotspotInfo, so a hotspot that is on but whose details
            // cannot be read still returns false and stores nothing.
            hotspotResult = hotspot.getHotspotInfo(hotspotSsid, hotspotKey, hotspotAddr);

            // Stores the live hotspot name, key and address with flag 1; loadHotspotConfig later
            // reads these same keys back.
            if (hotspotResult) {
                SharedPreferences prefs = this.prefs;
                if (prefs != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    if (editor != null) {
                        editor.putBoolean("pref_storeCamConfFlag", true);
                        editor.putInt("pref_storeHotSpotFlag", 1);
                        editor.putString("pref_hotspotssid", hotspotSsid[0]);
                        editor.putString("pref_hotspotkey", hotspotKey[0]);
                        editor.putString("pref_hotspotmobipaddr", hotspotAddr[0]);
                        editor.commit();
                    }
                }

            }

        }
        else
        {
            // A hotspot that never came on records flag -2, which loadHotspotConfig returns as-is,
            // so connectToHotspot then reports -1.
            SharedPreferences prefs = this.prefs;
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("pref_storeCamConfFlag", true);
                    editor.putInt("pref_storeHotSpotFlag", -2);
                    editor.commit();
                }
            }

        }
        
        return hotspotResult;
    }

    /**
     * Returns 1 when Wi-Fi is off (including already off) and -2 after eleven checks, 500 ms
     * apart, that still find it on (about 5.5 seconds).
     */
    int disableWifi() throws InterruptedException
    {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int err = 1;

        boolean isEnabled = wifiManager.isWifiEnabled();
        int attempts = 0;
        while (isEnabled) {
            wifiManager.setWifiEnabled(false);
            Thread.sleep(500);
            isEnabled = wifiManager.isWifiEnabled();

            attempts++;

            if (attempts > 10)
            {
                err = -2; //Failed to disable wifi
                break;
            }
        }

        return err;
    }

    /**
     * wifiEnabled is an out-parameter of length at least 1. It is cleared first so that an
     * exception leaves false, and at the end it holds the last observed state.
     */
    int enableWifi(boolean[] wifiEnabled) throws InterruptedException
    {
        int err = 1;
        wifiEnabled[0] = false;
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        boolean isEnabled = wifiManager.isWifiEnabled();
        int attempts = 0;
        // Polls every 500 ms. The failure break needs attempts above 60, so it gives up after 61
        // tries, about 30.5 seconds.
        while (!isEnabled) {
            wifiManager.setWifiEnabled(true);
            Thread.sleep(500);
            isEnabled = wifiManager.isWifiEnabled();
            attempts++;

            if (!isEnabled && attempts > 60)
            {
                err = -2; //Failed to enable wifi
                break;
            }
        }

        // As in disableHotspot, a failure notifies the client ("cannot_enable_wifi") and ignores
        // RemoteException; modelProvider must be a WifiConnectionHolder.
        if (err < 0)
        {
            //Wifi failed to enable
            try
            {
                CommonWifiConnectionModel model = ((WifiConnectionHolder)modelProvider).getCommonWifiConnectionModel();
                if (model != null)
                if (model.callback != null)
                    model.callback.notifyClient("cannot_enable_wifi", null);
            } catch (RemoteException _ex)
            {

            }
        }

        wifiEnabled[0] = isEnabled;

        return err;
    }

    /**
     * Returns -1 when no configuration is stored or the hotspot flag was never written, -2 after a
     * recorded failure, and 1 after a recorded success. Only in the last case are the out-arrays
     * filled, with "0" as the fallback for a missing key.
     */
    int loadHotspotConfig(String[] ssid, String[] pass, String[] addr)
    {
        int err = -1;

        boolean format = prefs.getBoolean("pref_storeCamConfFlag", false);
        if (format)
        {
            err = prefs.getInt("pref_storeHotSpotFlag", -1);
            if (err == 1) {
                ssid[0] = prefs.getString("pref_hotspotssid", "0");
                pass[0] = prefs.getString("pref_hotspotkey", "0");
                addr[0] = prefs.getString("pref_hotspotmobipaddr", "0");
            }
        }

        return err;
    }


    /**
     * Records a Wi-Fi Direct failure the same way startWifiDirect does when the group status goes
     * negative, so loadWifiDirectConfig returns -2 afterwards.
     */
    void markWifiDirectFailed()
    {
        SharedPreferences prefs = this.prefs;
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("pref_storeCamConfFlag", true);
                editor.putInt("pref_storeWifiDirectFlag", -2);
                editor.commit();
            }
        }
    }


    /**
     * Uses its own presence flag, separate from pref_storeCamConfFlag, so this value can be stored
     * or read without any other configuration.
     */
    void storeWdSsidVarying(boolean force)
    {
        SharedPreferences prefs = this.prefs;
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("pref_storeWDSSIDVaryingFlag", true);
                if (force)
                    editor.putInt("pref_storeWDSSIDVaryingValue", 1);
                else
                    editor.putInt("pref_storeWDSSIDVaryingValue", -2);
                editor.commit();
            }
        }
    }

    /**
     * Returns -1 when the value was never stored; otherwise 1 or -2 as written by
     * storeWdSsidVarying. connectToWifiDirect passes the result to the model as text.
     */
    int getWdSsidVaryingValue()
    {
        int val = 0;
        SharedPreferences prefs = this.prefs;
        if (prefs.getBoolean("pref_storeWDSSIDVaryingFlag", false))
            val =  prefs.getInt("pref_storeWDSSIDVaryingValue", -1);
        else
            val = -1;

        return val;
    }

    

    /**
     * Returns 0 when a held group manager was released. With no manager it still removes any P2P
     * group through a fresh channel, but returns -1. The result of removeGroup is never observed;
     * its listener only closes the channel.
     */
    int stopWifiDirect()
    {
        int stopErrorCode = 0;
        if (wifiDirect != null)
        {
            // The held manager is released and dropped, so the next startWifiDirect builds a new
            // one and sets it up from scratch.
            wifiDirect.release();
            wifiDirect = null;

        } else {

            WifiP2pManager manager = (WifiP2pManager) context.getApplicationContext().getSystemService(Context.WIFI_P2P_SERVICE);
            // With no held manager, a temporary channel on the main looper is used only to request
            // group removal; the listener closes it whichever way the request ends.
            final WifiP2pManager.Channel manChannel = manager.initialize(context, context.getApplicationContext().getMainLooper(), null);
            manager.removeGroup(manChannel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    closeChannel(manChannel);
                }

                @Override
                public void onFailure(int reason) {
                    closeChannel(manChannel);
                }
            });

            stopErrorCode = -1;

        }

        return stopErrorCode;
    }

    /**
     * Channel.close is only available from API 27 (O_MR1), so on older releases the channel is
     * left as is. Any exception is printed and swallowed, so cleanup never fails the caller.
     */
    private static void closeChannel(WifiP2pManager.Channel channel)
    {
        try
        {
            if (channel != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
                channel.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }



    boolean startWifiDirect(String[] ssid, String[] pass, String[] addr, int[] freq) throws InterruptedException
    {
        // Returns true only when the group status reaches 4; the out-arrays are filled and stored
        // in that case only.
        boolean result = true;

        if (wifiDirect == null)
            wifiDirect = new WifiDirectGroupManager(context.getApplicationContext());

        // Setup runs only when the manager's p2pState is not 1; otherwise the existing group is
        // reused and only the status loop below runs.
        if (wifiDirect.p2pState != 1) {
            WifiDirectGroupManager wDManager = wifiDirect;
            if (wDManager.context == null) {
                // A negative status makes the polling loop below stop on its first read and take
                // the failure branch.
                WifiDirectGroupManager.status = -10;
            } else {
                wDManager.manager = (WifiP2pManager) wDManager.context.getApplicationContext().getSystemService(Context.WIFI_P2P_SERVICE);
                if (wDManager.manager == null) {
                    WifiDirectGroupManager.status = -10;
                } else {
                    // The channel, receiver and filter are created only if absent, so repeated
                    // calls on the same manager reuse them.
                    if (wDManager.channel == null)
                        wDManager.channel = wDManager.manager.initialize(wDManager.context, wDManager.context.getApplicationContext().getMainLooper(), null);
                    if (wDManager.stateReceiver == null)
                        wDManager.stateReceiver = new WifiDirectGroupManager.WifiDirectStateReceiver(wDManager, wDManager.manager, wDManager.channel);
                    if (wDManager.intentFilter == null) {
                        wDManager.intentFilter = new IntentFilter();
                        wDManager.intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
                        wDManager.intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
                    }
                    if (wDManager.context != null)
                        wDManager.context.registerReceiver(wDManager.stateReceiver, wDManager.intentFilter);

                    // Turning Wi-Fi on is requested but not awaited; group creation is issued
                    // right after.
                    WifiManager wifiManager = (WifiManager) wDManager.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    if (!wifiManager.isWifiEnabled())
                        wifiManager.setWifiEnabled(true);

                    // Channel selection is skipped on Samsung devices running API 26 or later
                    if (!(Build.MANUFACTURER.toLowerCase().contains("samsung") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
                        // setWifiP2pChannels is looked up by reflection. If it is missing or
                        // refused, only a stack trace is printed and group creation still goes
                        // ahead.
                        try {
                            wDManager.manager.getClass()
                                    .getMethod("setWifiP2pChannels", WifiP2pManager.Channel.class, int.class, int.class,
                                            WifiP2pManager.ActionListener.class)
                                    .invoke(wDManager.manager, wDManager.channel, 0, 1, new WifiP2pManager.ActionListener() {
                                        @Override
                                        public void onSuccess() {
                                        }

                                        @Override
                                        public void onFailure(int reason) {
                                        }
                                    });
                        } catch (InvocationTargetException e) {
                            // Reflection wraps whatever the method threw, so the cause is printed
                            // instead of the wrapper.
                            e.getCause().printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Both listeners ignore the result; the outcome is taken only from
                    // WifiDirectGroupManager.getStatus() in the loop below.
                    wDManager.manager.createGroup(wDManager.channel, new WifiP2pManager.ActionListener() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onFailure(int reason) {
                        }
                    });
                    // Resets the shared static status after requesting the group, so the loop does
                    // not see a result left over from an earlier run.
                    WifiDirectGroupManager.status = 0;
                }
            }
        }


        // Reads the status about once a second and stops on 4 or any negative value. The loop
        // makes at most 21 reads, since the break comes after the 21st sleep, so the wait is about
        // 21 seconds.
        int attempts = 0;
        int status = -1;
        while (true)
        {
            status = WifiDirectGroupManager.getStatus();
            if ((status == 4) || (status < 0))
                break;
            Thread.sleep(1000);
            attempts++;
            if (attempts > 20)
                break;
        }

        if (status == 4)
        {
            WifiDirectGroupManager wDManager = wifiDirect;

            // The group details are copied only when every out-array has a slot; the stores below
            // still read index 0 of each.
            if ((ssid.length > 0) && (pass.length > 0) && (addr.length > 0) && (freq.length > 0))
            {
                ssid[0] = wDManager.networkName;
                pass[0] = wDManager.passphrase;
                addr[0] = wDManager.groupOwnerAddress;
                freq[0] = wDManager.frequency;
            }

            // Records success with flag 1 and the group's name, passphrase, owner address and
            // frequency, under the keys loadWifiDirectConfig reads.
            SharedPreferences prefs = this.prefs;
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("pref_storeCamConfFlag", true);
                    editor.putInt("pref_storeWifiDirectFlag", 1);
                    editor.putString("pref_wifidirectssid", ssid[0]);
                    editor.putString("pref_wifidirectkey", pass[0]);
                    editor.putString("pref_wifidirectmobipaddr", addr[0]);
                    editor.putInt("pref_wifidirectfreqVal", freq[0]);
                    editor.commit();
                }
            }

        }
        else if (status < 0)
        {
            // Only a negative status records failure (-2). A timeout with the status still
            // non-negative writes nothing, so the previously stored flag stays in place.
            SharedPreferences prefs = this.prefs;
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("pref_storeCamConfFlag", true);
                    editor.putInt("pref_storeWifiDirectFlag", -2);
                    editor.commit();
                }
            }

        }

        //Do not explicitly stop the Wifi Direct Group!

        if (status != 4)
            result = false;

        return result;
    }


   
    /**
     * Same contract as loadHotspotConfig: -1 when nothing is stored, -2 after a failure, and 1
     * with the arrays filled (frequency defaults to -1).
     */
    int loadWifiDirectConfig(String[] ssid, String[] pass, String[] addr, int[] freq)
    {
        int err = -1;
        boolean format = prefs.getBoolean("pref_storeCamConfFlag", false);
        if (format)
        {
            err = prefs.getInt("pref_storeWifiDirectFlag", -1);
            if (err == 1) {
                ssid[0] = prefs.getString("pref_wifidirectssid", "0");
                pass[0] = prefs.getString("pref_wifidirectkey", "0");
                addr[0] = prefs.getString("pref_wifidirectmobipaddr", "0");
                freq[0] = prefs.getInt("pref_wifidirectfreqVal", -1);
            }
        }
        
        return err;
    }


    /**
     * Connect to the dashcam host
     * @return  connect operation error
     * @throws InterruptedException operation interrupted
     */
    int connectToDevice() throws InterruptedException
    {
        int err = 1;

        // retries is compared with <=, so one first attempt plus five retries gives at most six
        // connects. Each connect takes up to one second to time out, followed by a one-second
        // pause.
        int longRetry = 5;
        // Binds to the Wi-Fi network before the first connect and again before every retry, so
        // each attempt uses a fresh binding.
        notifier.bindToWifiNetwork(context.getApplicationContext());

        Socket tSocket = null;
        int retries = 0;
        while (true)
        {
            // Thread.interrupted clears the interrupt flag, so the InterruptedException thrown
            // here is the only signal the caller gets.
            if (Thread.interrupted())
            {
                throw new InterruptedException();
            }

            try
            {
                 InetSocketAddress isa;

                 // Host and port come from system properties, with built-in defaults when they are
                 // unset.
                 isa = new InetSocketAddress(System.getProperty("dalladex.lib.cameraHostWifi", "192.168.1.202"), Integer.getInteger("dalladex.lib.cameraPort", 5677));
                 tSocket = new Socket();
                 tSocket.connect(isa, 1000);

                 // On success the loop leaves with the socket still open; it is closed just below,
                 // because the connect only serves to check that the camera is reachable.
                 err = 1;
                 break;
            }
            catch (Exception cEx) {
                try {
                    // The one-second pause comes before the cleanup. An interrupt during it is
                    // rethrown, and the failed socket is then left unclosed.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    throw new InterruptedException();
                }

                // The failed socket is closed and set to null, so the cleanup after the loop only
                // touches a socket that actually connected.
                if (tSocket != null) {
                    try {
                        tSocket.getInputStream().close();
                    }
                    catch (Exception eEx)
                    {
                        //Ignore
                    }

                    try {
                        tSocket.getOutputStream().close();
                    }
                    catch (Exception gEx)
                    {
                        //Ignore
                    }

                    try {
                        tSocket.close();
                    }
                    catch (Exception zEx)
                    {
                        //Ignore
                    }

                    tSocket = null;

                }


                retries++;
                if (retries <= longRetry)
                {
                    notifier.bindToWifiNetwork(context.getApplicationContext());
                    continue;
                }

                err = -1;
                break;
            }

        }

        // Closes the input side, the output side, then the socket, each in its own try, so a
        // failure in one step does not skip the next.
        if (tSocket != null) {
            try {
                tSocket.getInputStream().close();
            }
            catch (Exception cEx)
            {
                //Ignore
            }

            try {
                tSocket.getOutputStream().close();
            }
            catch (Exception cEx)
            {
                //Ignore
            }

            try {
                tSocket.close();
            }
            catch (Exception cEx)
            {
                //Ignore
            }

        }
        return err;
    }

    /**
     * Try to connect to an hotspot
     * @throws InterruptedException operation was interrupted
     */
    int connectToHotspot(String[] ssid, String[] pass, String[] addr) throws RemoteException, InterruptedException
    {
        int err = -1;
        
        // A stored hotspot force mode of -2 skips this route entirely, returning -1 without
        // touching Wi-Fi or the preferences.
        if (connectionChecker.getHotSpotForceMode() == -2)
            return err;

        // Only a stored success (1) goes on; -1 and -2 both become -1 in the branches below.
        err = loadHotspotConfig(ssid, pass, addr);

        if (err == 1) {
            // startHotspot overwrites the stored values in the arrays with the live hotspot
            // details, so the record built below reflects the current hotspot.
            if (startHotspot(ssid, pass, addr))
            {
                notifier.bindToWifiNetwork(context.getApplicationContext());
                // Gives the link two seconds after binding before the first probe.
                Thread.sleep(2000);
                err = connectToHotspotHost();
                if (err == 1)
                {
                    // The record passed to the model is {"3", ssid, addr, pass}; the Wi-Fi Direct
                    // record in connectToWifiDirect starts with "2" instead.
                    String[] cfg = new String[4];
                    int i = 0;

                    cfg[i++] = Integer.toString(3);
                    cfg[i++] = ssid[0];
                    cfg[i++] = addr[0];
                    cfg[i++] = pass[0];

                    CommonWifiConnectionModel model = ((WifiConnectionHolder)modelProvider).getCommonWifiConnectionModel();
                    if (model != null)
                        model.notifyWriteHotSpotConnection(cfg);
                }
            } else {
                err = -1;
            }
        } else {
            err = -1;
        }


        return err;
    }

    private int connectToHotspotHost() throws InterruptedException
    {
        int err = 1;

        // Same probe loop as connectToDevice, but with 25 retries: up to 26 connects, about 52
        // seconds at worst.
        int longRetry = 25;

        notifier.bindToWifiNetwork(context.getApplicationContext());

        Socket tSocket = null;
        int retries = 0;
        while (true)
        {
            if (Thread.interrupted())
            {
                throw new InterruptedException();
            }

            try
            {
                InetSocketAddress isa;

                    // Uses its own host property, separate from the Wi-Fi and Wi-Fi Direct hosts;
                    // the port property is shared.
                    isa = new InetSocketAddress(System.getProperty("dalladex.lib.cameraHostHotspot", "192.168.43.202"), Integer.getInteger("dalladex.lib.cameraPort", 5677));
                    tSocket = new Socket();
                    tSocket.connect(isa, 1000);


                err = 1;
                break;
            }
            catch (Exception cEx) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    throw new InterruptedException();
                }

                if (tSocket != null) {
                    try {
                        tSocket.getInputStream().close();
                    }
                    catch (Exception eEx)
                    {
                        //Ignore
                    }

                    try {
                        tSocket.getOutputStream().close();
                    }
                    catch (Exception gEx)
                    {
                        //Ignore
                    }

                    try {
                        tSocket.close();
                    }
                    catch (Exception zEx)
                    {
                        //Ignore
                    }

                    tSocket = null;
                }


                retries++;
                if (retries <= longRetry)
                {
                    notifier.bindToWifiNetwork(context.getApplicationContext());
                    continue;
                }

                err = -1;
                break;
            }


        }

        if (tSocket != null) {
            try {
                tSocket.getInputStream().close();
            }
            catch (Exception cEx)
            {
                //Ignore
            }

            try {
                tSocket.getOutputStream().close();
            }
            catch (Exception cEx)
            {
                //Ignore
            }

            try {
                tSocket.close();
            }
            catch (Exception cEx)
            {
                //Ignore
            }

        }


        return err;

    }

    /**
     * function to try to connect to the host on the P2P network
     * @param ssid SSID of the P2P group
     * @param pass Passphrase for the P2P group
     * @param addr Address of the group owner
     * @param freq frequency of the P2P group
     * @throws InterruptedException operation was interrupted
     */
    int connectToWifiDirect(String[] ssid, String[] pass, String[] addr, int[] freq) throws RemoteException, InterruptedException
    {
        int err = -1;

        // A stored Wi-Fi Direct force mode of -2 skips this route, returning -1 before anything
        // else runs.
        if (connectionChecker.getWifiDirectForceMode() == -2)
            return err;


        err = loadWifiDirectConfig(ssid, pass, addr, freq);

        if (err == 1)
        {
            // Records whether Wi-Fi was already on before enableWifi, so the extra waits below
            // apply only when the radio had to be switched on.
            boolean wifiOn = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).isWifiEnabled();
            boolean[] wifiEnabled = new boolean[1];

            int error = enableWifi(wifiEnabled);
            if (error == 1)
            {
                // wifiOn stays true only if Wi-Fi was on at the start and still on afterwards. For
                // example, off then on gives false, which adds two 2-second waits.
                wifiOn = wifiOn && wifiEnabled[0];

                if (!wifiOn)
                    Thread.sleep(2000);

                // startWifiDirect replaces the stored values in the arrays with the live group
                // details when the group comes up.
                if (startWifiDirect(ssid, pass, addr, freq)) {

                    notifier.bindToWifiNetwork(context.getApplicationContext());

                    if (!wifiOn)
                        Thread.sleep(2000);

                    // 20 retries allow up to 21 connects to the group host.
                    err = connectToWifiDirectHost(20);

                    if (err == 1) {

                        int i = 0;
                        // The record passed to the model has six entries: {"2", ssid, addr, pass,
                        // the stored SSID-varying value (-1 if never stored), frequency}.
                        String[] cfg = new String[6];

                        cfg[i++] = Integer.toString(2);
                        cfg[i++] = ssid[0];
                        cfg[i++] = addr[0];
                        cfg[i++] = pass[0];
                        cfg[i++] = Integer.toString(getWdSsidVaryingValue());
                        cfg[i++] = Integer.toString(freq[0]);

                        CommonWifiConnectionModel model = ((WifiConnectionHolder) modelProvider).getCommonWifiConnectionModel();
                        if (model != null)
                            model.notifyWriteWifiDirectConnection(cfg);


                    }
                } else {
                    err = -1;
                }

            } else {
                err = -1;
            }
        } else {
            err = -1;
        }

        return err;
    }



/* Retries the connection internally up to maxTries times */

    int connectToWifiDirectHost(int maxTries) throws InterruptedException
    {
        // Returns 1 once a connect succeeds and -1 after maxTries retries fail, so maxTries + 1
        // attempts in all; with maxTries 0 there is a single attempt.
        int err = 1;

        notifier.bindToWifiNetwork(context.getApplicationContext());

        Socket tSocket = null;
        int retries = 0;

        int longRetry = maxTries;

        while (true)
        {
            if (Thread.interrupted())
            {
                throw new InterruptedException();
            }

            try
            {
                InetSocketAddress isa;

                // Runs before every connect attempt, including the first, with modelProvider
                // passed through.
                WifiCameraService.resetWifiState(context.getApplicationContext(), 2, modelProvider);

                // Host and port come from system properties, with defaults when unset; the port
                // property is shared with the other probes.
                isa = new InetSocketAddress(System.getProperty("dalladex.lib.cameraHostDirect", "192.168.49.202"), Integer.getInteger("dalladex.lib.cameraPort", 5677));
                tSocket = new Socket();
                tSocket.connect(isa, 1000);

                err = 1;
                break;
            }
            catch (Exception cEx) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    throw new InterruptedException();
                }

                if (tSocket != null) {
                    try {
                        tSocket.getInputStream().close();
                    }
                    catch (Exception eEx)
                    {
                        //Ignore
                    }

                    try {
                        tSocket.getOutputStream().close();
                    }
                    catch (Exception gEx)
                    {
                        //Ignore
                    }

                    try {
                        tSocket.close();
                    }
                    catch (Exception zEx)
                    {
                        //Ignore
                    }

                    tSocket = null;

                }

                retries++;
                if (retries <= longRetry)
                {
                    notifier.bindToWifiNetwork(context.getApplicationContext());
                    continue;
                }

                err = -1;
                break;
            }

        }

        if (tSocket != null) {
            try {
                tSocket.getInputStream().close();
            }
            catch (Exception cEx)
            {
                //Ignore
            }

            try {
                tSocket.getOutputStream().close();
            }
            catch (Exception cEx)
            {
                //Ignore
            }

            try {
                tSocket.close();
            }
            catch (Exception cEx)
            {
                //Ignore
            }

        }


        return err;
    }


    /**
     * Static nested class holding an explicit owner reference; every handler checks the owner for
     * null before writing its fields.
     */
    static final class WifiStateReceiver extends BroadcastReceiver
    {
        private WifiConnector owner = null;
        WifiStateReceiver(WifiConnector owner)
        {
            this.owner = owner;
        }

        @Override
        public final void onReceive(Context context, Intent intent) {

            // A null intent gives a null action, which matches none of the branches below.
            String action = (intent != null)?intent.getAction():null;

            // Scan results only clear scanResultsReceived; nothing here sets it back to true.
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action))
            {
                WifiConnector owner1 = this.owner;
                if (owner1 != null)
                    owner1.scanResultsReceived = false;

            }
            else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action))
            {
                NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                NetworkInfo.DetailedState detailedState = netInfo.getDetailedState();

                // Maps the network's detailed state to wifiState: 10 connected, 20 disconnected,
                // -4 disconnecting, -2 connecting, -10 failed, -3 obtaining an address. Any other
                // state leaves wifiState unchanged.
                switch(detailedState) {
                    case CONNECTED:
                        WifiConnector owner2 = this.owner;
                        if (owner2 != null) {
                            owner2.wifiState = 10;

                            // notConnected and notDisconnected act as latches: the receiver only
                            // ever sets them to false.
                            owner2.notConnected = false;
                        }

                        break;


                    case DISCONNECTED:
                        WifiConnector owner3 =  this.owner;
                        if (owner3 != null) {
                            owner3.wifiState = 20;

                            owner3.notDisconnected = false;    }
                        break;


                    case DISCONNECTING:
                        WifiConnector owner4 =  this.owner;
                        if (owner4 != null)
                            owner4.wifiState = -4;
                        break;

                    case CONNECTING:
                        WifiConnector owner5 =  this.owner;
                        if (owner5 != null)
                            owner5.wifiState = -2;
                        break;


                    case FAILED:
                        WifiConnector owner6 =  this.owner;
                        if (owner6 != null)
                            owner6.wifiState = -10;
                        break;


                    case OBTAINING_IPADDR:
                        WifiConnector owner7 =  this.owner;
                        if (owner7 != null)
                            owner7.wifiState = -3;
                        break;

                    default:
                        break;

                }

            } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);

            } else if (WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION.equals(action))
            {
                SupplicantState supState = intent.getParcelableExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED);
                NetworkInfo.DetailedState detailedState = WifiInfo.getDetailedStateOf(supState);

                switch(detailedState) {
                    case CONNECTED:
                        WifiConnector owner2 = this.owner;
                        if (owner2 != null) {
                            owner2.wifiState = 10;
                            owner2.notConnected = false;

                        }
                        break;


                    case DISCONNECTED:
                        WifiConnector owner3 =  this.owner;
                        if (owner3 != null) {
                            owner3.wifiState = 20;
                            owner3.notDisconnected = false;
                        }
                        break;


                    case DISCONNECTING:
                        WifiConnector owner4 =  this.owner;
                        if (owner4 != null)
                            owner4.wifiState = -4;
                        break;

                    case CONNECTING:
                        WifiConnector owner5 =  this.owner;
                        if (owner5 != null)
                            owner5.wifiState = -2;
                        break;


                    case FAILED:
                        WifiConnector owner6 =  this.owner;
                        if (owner6 != null)
                            owner6.wifiState = -10;
                        break;


                    case OBTAINING_IPADDR:
                        WifiConnector owner7 =  this.owner;
                        if (owner7 != null)
                            owner7.wifiState = -3;
                        break;

                    default:
                        break;

                }


            } else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action))
            {
                // Only COMPLETED and DISCONNECTED change anything, and only the latch flags;
                // wifiState is not touched by supplicant-state events.
                SupplicantState newState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);

                switch(newState)
                {
                    case ASSOCIATED:
                        break;


                    case ASSOCIATING:
                        break;


                    case AUTHENTICATING:
                        break;


                    case COMPLETED:
                        WifiConnector owner3 = this.owner;
                        if (owner3 != null)
                            owner3.notConnected = false;
                        break;

                    case DISCONNECTED:
                        WifiConnector owner8 = this.owner;
                        if (owner8 != null)
                            owner8.notDisconnected = false;
                        break;

                    default:
                        break;

                }


            }

        }
    }

}

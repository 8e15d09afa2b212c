package dalladex.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.os.SystemClock;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * The Wi-Fi stream extractor that WifiCameraService runs. It brings the phone onto the camera's
 * network (Wi-Fi Direct, phone hotspot or the camera's access point, falling back to the access
 * point), configures the camera over its command port, then opens a stream connection, asks the
 * camera to send its stream and hands the bytes to the client's VideoStreamBuffer. Progress and
 * camera details go to the client as notifyClient messages, which CallbackToClientImpl handles.
 * A lost stream starts the search again until requestStop or shutdown.
 */
final class DecoderThread extends Thread {
    /**
     * 0 while searching for the camera, 2 while connected, 1 once stopped. During the access
     * point search of Wi-Fi Direct mode, state 0 lets WifiConnector2 pick another camera SSID.
     */
    static int state = 0;

    private final int commandPort = Integer.getInteger("dalladex.lib.cameraPort", 5677);
    /**
     * A stream silent for this long counts as lost.
     */
    private static final int streamTimeoutMs = 10000;
    private static final int maxChunk = 65536;

    private final Context context;
    private final Object binder;
    private final wifiConnectionModeInfoDetails modeDetails;
    private final boolean diagnosticFlag;
    private final int connErrorTimeoutMs;

    /**
     * "cameraConfPref", the store of the camera link; it also holds the mirror setting.
     */
    final SharedPreferences preferences;
    /**
     * Set by the sensor thread after it changed the stored mirror value; the camera is then
     * configured again.
     */
    volatile boolean mirrorConfigChanged = false;
    /**
     * Set when the diagnostic recording is complete; the diagnostic run then ends.
     */
    volatile boolean ready = false;
    /**
     * The client asks for the camera to join the phone's hotspot on the next connection.
     */
    volatile boolean cameraToSta = false;
    /**
     * The client asks for the camera connection to be set up again.
     */
    volatile boolean cameraRestart = false;

    private volatile boolean stopRequested = false;
    private volatile boolean configPending = true;
    private volatile boolean streamRestart = false;
    private volatile Socket streamSocket = null;
    private WifiConnectionHolder holder = null;
    /**
     * The holder's connection model; its callback reaches the client.
     */
    private CommonWifiConnectionModel clientModel = null;
    private WifiConnector connector = null;
    private final WifiConnector2 networkBinder = new WifiConnector2();
    private CameraCommandClient commands = null;
    private int connectionMode = 1;

    DecoderThread(Context context, Object binder, wifiConnectionModeInfoDetails modeDetails, byte cameraOrientation,
                  boolean diagnosticFlag, int diagnosticAttempt, boolean liveVideoFlag, int connErrorTimeoutMs) {
        this.context = context.getApplicationContext();
        this.binder = binder;
        this.modeDetails = modeDetails;
        this.diagnosticFlag = diagnosticFlag;
        this.connErrorTimeoutMs = connErrorTimeoutMs;
        this.preferences = this.context.getSharedPreferences("cameraConfPref", Context.MODE_PRIVATE);
    }

    /**
     * 2 means mirrored, 0 not mirrored.
     */
    int getMirrorValue() {
        return this.preferences.getInt("pref_storeWifiExtractMirrorVal", 0);
    }

    void setMode(int mode) {
        state = mode;
    }

    void setStatus(int status) {
        setMode(status);
    }

    /**
     * The client's decoder is up: the stream is started again so it begins with fresh key frames.
     */
    void setDecoderStart() {
        this.streamRestart = true;
        closeStream();
    }

    /**
     * The user changed the camera settings; they are applied before the stream restarts.
     */
    void setUserConfigDone() {
        this.configPending = true;
        this.streamRestart = true;
        closeStream();
    }

    /**
     * {connection mode, status} from the client's internet check; a status below 0 while still
     * on the camera network is reported as the data connection being off.
     */
    void setInternetStatus(int[] status) {
        if (status != null && status.length > 1 && status[1] < 0 && status[0] == this.connectionMode && state == 2) {
            notifyClient("data_connection_off_callback", null);
        }
    }

    void onResult(int[] result) {
        setInternetStatus(result);
    }

    /**
     * Ends the thread; a stream read in progress returns at once.
     */
    void requestStop() {
        this.stopRequested = true;
        closeStream();
    }

    /**
     * Reached through WifiConnectionHolder.disconnect, which VideoDecodeThread calls once its
     * listener is attached: the current stream connection is shut down and the session reopens
     * it, so the decoder starts from the camera's next key frame.
     */
    void shutdown() {
        setDecoderStart();
    }

    /**
     * Gives back what the run took: the Wi-Fi receivers, a Wi-Fi Direct group and the process
     * network binding. Safe to call more than once.
     */
    void release() {
        requestStop();
        WifiConnector wifi = this.connector;
        this.connector = null;
        if (wifi != null) {
            try {
                this.context.unregisterReceiver(wifi.wifiReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            wifi.stopWifiDirect();
        }
        WifiConnector2.unbindProcessNetwork(this.context);
        RecordingManager manager = RecordingManager.getInstance();
        if (manager.decoderThread == this) {
            manager.decoderThread = null;
        }
    }

    @Override
    public void run() {
        RecordingManager.getInstance().decoderThread = this;
        state = 0;
        this.holder = buildHolder();
        WifiConnector wifi = new WifiConnector(this.context,
                new WifiForcedConnectionStore(this.context, this.modeDetails), this.holder, this.networkBinder);
        this.connector = wifi;
        this.commands = new CameraCommandClient(this.context, this.networkBinder, this.holder);
        int attempt = 0;
        long searchStart = SystemClock.elapsedRealtime();
        try {
            while (!this.stopRequested && !isInterrupted()) {
                attempt++;
                state = 0;
                // A new connection configures the camera again; a pending restart is served by it.
                this.cameraRestart = false;
                this.configPending = true;
                notifyClient("attempt_to_connect_camera", null);
                notifyProgress(0);
                String host = connectToCamera(wifi);
                if (host == null) {
                    notifyAttempts(attempt);
                    // Reported once per timeout period while the camera stays out of reach.
                    if (SystemClock.elapsedRealtime() - searchStart > this.connErrorTimeoutMs) {
                        notifyClient("connection_progress_end", null);
                        searchStart = SystemClock.elapsedRealtime();
                    }
                    Thread.sleep(1000L);
                    continue;
                }
                state = 2;
                notifyProgress(50 + this.connectionMode);
                int seconds = (int) ((SystemClock.elapsedRealtime() - searchStart) / 1000L);
                notifyConnected(attempt, host, seconds);
                runSession(host);
                attempt = 0;
                searchStart = SystemClock.elapsedRealtime();
                if (!this.stopRequested) {
                    notifyClient("wifi_connection_lost", null);
                }
            }
        } catch (InterruptedException e) {
            // shutdown or the service's interrupt
        } finally {
            closeStream();
            state = 1;
        }
    }

    /**
     * The holder the connector and the command client report through. In this process the client
     * callback is the CallbackToClientImpl itself, which gets the holder as its decoder; its
     * recorder's decode thread gets the holder as its listener.
     */
    private WifiConnectionHolder buildHolder() {
        CommonWifiConnectionModel serviceModel = null;
        try {
            if (this.binder instanceof WifiPacketServiceImpl) {
                serviceModel = ((WifiPacketServiceImpl) this.binder).getCommonWifiConnectionModel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ICallbackToClient callback = serviceModel != null ? serviceModel.callback : null;
        CallbackToClientImpl client = callback instanceof CallbackToClientImpl ? (CallbackToClientImpl) callback : null;
        WifiConnectionHolder connectionHolder = new WifiConnectionHolder(client);
        try {
            this.clientModel = connectionHolder.getCommonWifiConnectionModel();
            this.clientModel.callback = callback;
        } catch (Exception e) {
            e.printStackTrace();
        }
        connectionHolder.listener = this;
        if (client != null) {
            client.decoder = connectionHolder;
            // The recorder's decoder waits for this holder before it decodes.
            if (client.streamHolder != null && client.streamHolder.decodeThread != null) {
                client.streamHolder.decodeThread.setListener(client.decoder);
            }
        }
        return connectionHolder;
    }

    private static String hostOr(String fallback) {
        String host = WifiCameraService.cameraHost;
        return host != null && host.length() > 0 && !host.equalsIgnoreCase("null") ? host : fallback;
    }

    /**
     * Returns the camera's address once its command port answers, or null. Wi-Fi Direct (type 2)
     * and the phone hotspot (type 1, or a camera switched to station mode) are tried first when
     * chosen; the camera's own access point is the fallback.
     */
    private String connectToCamera(WifiConnector wifi) throws InterruptedException {
        String[] ssid = new String[1];
        String[] pass = new String[1];
        String[] addr = new String[1];
        try {
            boolean viaHotspot = WifiCameraService.connectionType == 1;
            if (this.cameraToSta) {
                this.cameraToSta = false;
                viaHotspot = true;
                notifyModel(3, null);
            }
            if (viaHotspot && wifi.connectToHotspot(ssid, pass, addr) == 1) {
                this.connectionMode = 3;
                return hostOr(System.getProperty("dalladex.lib.cameraHostHotspot", "192.168.43.202"));
            }
            if (WifiCameraService.connectionType == 2) {
                this.connectionMode = 2;
                if (wifi.connectToWifiDirect(ssid, pass, addr, new int[1]) == 1) {
                    return hostOr(System.getProperty("dalladex.lib.cameraHostDirect", "192.168.49.202"));
                }
            }
            this.connectionMode = 1;
            int[] scans = new int[1];
            // scanAndConnect clears this only when it has to join and picks no camera; on the
            // camera's network already it stays set.
            boolean[] found = {true};
            WifiConnector2.scanAndConnect(this.context, scans, found, wifi, false);
            if (!found[0]) {
                notifyModel(1, null);
                return null;
            }
            return wifi.connectToDevice() == 1 ? hostOr(System.getProperty("dalladex.lib.cameraHostWifi", "192.168.1.202")) : null;
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Configures the camera and streams until the link is lost, a camera restart is asked for or
     * the run is stopped. A stream restart or a new mirror value configures again and reopens the
     * stream on the same link.
     */
    private void runSession(String host) throws InterruptedException {
        int level = 150;
        while (!this.stopRequested) {
            try {
                configureCamera(host);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            notifyProgress(level + this.connectionMode);
            level = 200;
            this.streamRestart = false;
            stream(host);
            if (!this.streamRestart && !this.mirrorConfigChanged) {
                return;
            }
        }
    }

    private void configureCamera(String host) throws IOException, InterruptedException {
        if (!this.configPending && !this.mirrorConfigChanged) {
            return;
        }
        notifyProgress(100 + this.connectionMode);
        String[] version = {"0"};
        String[] mac = {"0"};
        if (this.commands.getDeviceInfo(host, version, mac) == 0) {
            this.commands.firmwareVersion = version[0];
            notifyClient("camera_firmware_ver", new String[]{version[0]});
            notifyClient("camera_mac_address", new String[]{mac[0], "0"}); // the MAC and TripStore's 0/1 slot flag
            // The MAC address is the camera's unique id, so it serves as its serial number.
            notifyModel(4, new String[]{mac[0]});
        }
        this.commands.syncTime(host);
        // A mirror value changed on this phone is written to the camera; otherwise the
        // camera's own setting is kept.
        if (this.mirrorConfigChanged || this.preferences.getBoolean("pref_storeWifiExtractorConfFlag", false)) {
            this.mirrorConfigChanged = false;
            this.commands.setRecordMirror(host, getMirrorValue());
        }
        int[] settings = new int[9];
        if (this.commands.getRecordSettings(host, settings) == 0) {
            // FrameRate, Resolution, Quality, Gop, Mirror, Bitrate
            notifyClient("camera_stream_params", new String[]{Integer.toString(settings[1]),
                    Integer.toString(settings[2]), Integer.toString(settings[3]), Integer.toString(settings[4]),
                    Integer.toString(settings[5]), Integer.toString(settings[6])});
        }
        notifyClient("write_final_connection_mode", new String[]{Integer.toString(this.connectionMode)});
        notifyClient("check_internet_connection", new String[]{Integer.toString(this.connectionMode)});
        this.configPending = false;
    }

    /**
     * Opens the stream connection, sends the record start and passes every byte read to the
     * client's VideoStreamBuffer. Returns when the stream ends, falls silent, or is closed by a
     * stop or restart request.
     */
    private void stream(String host) throws InterruptedException {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, commandPort), 2000);
            socket.setSoTimeout(streamTimeoutMs);
            this.streamSocket = socket;
            if (this.stopRequested || this.streamRestart) {
                return;
            }
            OutputStream out = socket.getOutputStream();
            if (CameraCommandClient.sendRecordCommand(out, true) != 0) {
                return;
            }
            if (this.diagnosticFlag) {
                this.ready = false;
                notifyClient("diagnostic_file_date", new String[]{TimeFormats.dateStamp()});
            }
            PushbackInputStream in = new PushbackInputStream(socket.getInputStream(), 1);
            while (!this.stopRequested && !this.streamRestart && !this.mirrorConfigChanged && !this.cameraRestart) {
                if (this.diagnosticFlag && this.ready) {
                    notifyDiagnosticEnd();
                    CameraCommandClient.sendRecordCommand(out, false);
                    this.stopRequested = true;
                    return;
                }
                int first = in.read();
                if (first < 0) {
                    break;
                }
                in.unread(first);
                int length = Math.min(in.available(), maxChunk);
                VideoStreamBuffer sink = VideoStreamBuffer.getInstance();
                if (sink == null) {
                    in.skip(length);
                    continue;
                }
                if (sink.remoteCallback == null) {
                    sink.remoteCallback = this.holder;
                }
                // 2: the buffer is full and the bytes stay in the socket until it has room.
                if (sink.addFromSocket(in, length) == 2) {
                    Thread.sleep(10L);
                }
            }
            if (this.diagnosticFlag && !this.stopRequested && !this.streamRestart) {
                notifyDiagnosticEnd();
            }
        } catch (SocketTimeoutException e) {
            // silent stream: the link is treated as lost
        } catch (IOException e) {
            // A stop or restart closes the socket on purpose; only other failures are printed.
            if (!socket.isClosed()) {
                e.printStackTrace();
            }
        } finally {
            closeStream();
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void closeStream() {
        Socket socket = this.streamSocket;
        this.streamSocket = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private CommonWifiConnectionModel model() {
        return this.clientModel;
    }

    private void notifyClient(String message, String[] args) {
        CommonWifiConnectionModel model = model();
        if (model != null && model.callback != null) {
            try {
                model.callback.notifyClient(message, args);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Messages the connection model has its own senders for: 1 no camera in access point mode,
     * 3 camera switching to station mode, 4 serial number.
     */
    private void notifyModel(int kind, String[] args) {
        CommonWifiConnectionModel model = model();
        if (model == null) {
            return;
        }
        try {
            if (kind == 1) {
                model.notifyUnableToConnectInAp();
            } else if (kind == 3) {
                model.notifySwitchingToSta();
            } else if (kind == 4) {
                model.notifySerialNumber(args);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void notifyProgress(int level) {
        notifyClient("camera_connection_progress_level", new String[]{Integer.toString(level), "0"});
    }

    private void notifyAttempts(int attempt) {
        CommonWifiConnectionModel model = model();
        if (model != null) {
            try {
                model.notifyNumberOfAttempts(new String[]{Integer.toString(attempt),
                        Integer.toString(WifiCameraService.connectionType)});
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private void notifyConnected(int attempt, String host, int seconds) {
        notifyClient("connected_to_wifi", null);
        CommonWifiConnectionModel model = model();
        if (model != null) {
            try {
                model.notifyConnectionSuccess(attempt, WifiCameraService.cameraSsid, host, seconds);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 1 when the diagnostic recording completed, 0 when the stream ended first (the client then
     * retries).
     */
    private void notifyDiagnosticEnd() {
        CommonWifiConnectionModel model = model();
        if (model != null) {
            try {
                model.notifyDiagnosticEnd(this.ready ? 1 : 0);
                model.notifyDiagnosticStopStreaming();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}

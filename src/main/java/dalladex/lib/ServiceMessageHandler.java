/*
 * Dispatches numbered messages sent from the ride service onto a shared AppConfig, copying values
 * from each message's Bundle into config fields, SharedPreferences and static AppConfig state.
 * Work that touches views or must run elsewhere is not done inline but posted as a runnable to
 * config.mainHandler, so it runs later on that handler's thread. Most cases run inside try/catch
 * and report a caught exception by firing code -96 through DriverMonitor.fireEvent, but only when
 * an event callback is registered and the config status value is 1. Calling release() detaches the
 * config; messages handled after that find config null and mostly do nothing.
 */
package dalladex.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceView;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

final class ServiceMessageHandler extends Handler {
    /**
     * Shared configuration that every case reads or writes; null after release(), and almost every
     * case checks it before touching it.
     */
    private AppConfig config = null;
    private Context appContext = null;

    /**
     * Both references are held until release(); the handler itself only ever reads the config.
     */
    ServiceMessageHandler(AppConfig c, Context appContext) {
        this.config = c;
        this.appContext = appContext;
    }
    /**
     * Clearing config first means any message already queued and handled after this point takes
     * the null-config path. The removal uses this handler as the token, so it drops only pending
     * callbacks and messages whose obj is this handler.
     */
    final void release() {
        this.config = null;
        removeCallbacksAndMessages(this);
        this.appContext = null;
    }

    @Override
    public final void handleMessage(final Message msg) {
        // A null message is ignored rather than passed to the base Handler.
        if (msg == null)
            return;

        // The message what value selects the command; values 12 and 25 are accepted as no-ops, and
        // any value not listed falls through to the base Handler implementation.
        switch (msg.what) {
            case 1: {
                // full configuration update coming from the service
                HashMap<String, String> bundleCfgMap = null;
                ADASParams adasParams = null;
                wifiConnectionModeInfoDetails wifiConnectionDetails = null;
                ArrayList<String> cfgStringList = null;
                ArrayList<Integer> cfgIntList = null;
                boolean curFrontCamEnableFlag = false;
                byte curCamOrientationVal = -1;
                String curorgAccCode = "null";
                String curdriverName = "null";
                String curdeviceId = "null";
                String curvehicleId = "null";
                byte curserverId = 1;
                boolean IsFrontCamAvailableFlag = false;
                Bundle configArgsFromService = msg.getData();
                if (configArgsFromService != null) {
                    // The map is cast without a check; it is not used here but handed on to
                    // ConfigPostRunnable at the end of this case.
                    bundleCfgMap = (HashMap<String, String>) configArgsFromService.getSerializable("HashMap");
                    adasParams = configArgsFromService.getParcelable("ADASParams");
                    wifiConnectionDetails = configArgsFromService.getParcelable("ConnectionModeDetails");
                    cfgStringList = configArgsFromService.getStringArrayList("AllStringList");
                    cfgIntList = configArgsFromService.getIntegerArrayList("AllIntList");
                    // These getters are called but their results are discarded; only the values
                    // assigned to locals affect the config.
                    configArgsFromService.getFloatArray("AllFloatArray");
                    configArgsFromService.getBoolean("OVERRIDE_BACKEND_VALUES");
                    configArgsFromService.getBoolean("CLIENT_THRESH_SET");
                    configArgsFromService.getBoolean("OVERRIDE_BACKEND_VALUES_VISION");
                    configArgsFromService.getBoolean("CLIENT_THRESH_SET_VISION");
                    curFrontCamEnableFlag = configArgsFromService.getBoolean("FRONTCAMENABLEFLAG");
                    curCamOrientationVal = configArgsFromService.getByte("CAMORIENTATIONVAL");
                    curorgAccCode = configArgsFromService.getString("ORGACCCODE");
                    curdriverName = configArgsFromService.getString("DRIVERNAME");
                    curdeviceId = configArgsFromService.getString("DEVICEID");
                    curvehicleId = configArgsFromService.getString("VEHICLEID");
                    // A missing SERVERID key gives 0 from getByte, replacing the initial value of
                    // 1.
                    curserverId = configArgsFromService.getByte("SERVERID");
                    // The LOWENDDEVICEFLAG value ends up in config.lowEndDevice.
                    IsFrontCamAvailableFlag = configArgsFromService.getBoolean("LOWENDDEVICEFLAG");
                }
                String config1 = "temp";
                String config2 = "temp";
                String config3 = "null";
                String config4 = "null";
                String wifiNameV = "null";
                String wifiPassWDV = "null";
                String deviceId = curdeviceId;
                String vehicleId = curvehicleId;
                // The string list is read by position and must hold at least ten entries; a
                // shorter list throws IndexOutOfBoundsException, and this case has no try/catch
                // around it. Positions 2, 7, 8 and 9 are read but not kept.
                if (cfgStringList != null) {
                    config1 = cfgStringList.get(0);
                    config2 = cfgStringList.get(1);
                    cfgStringList.get(2);
                    config3 = cfgStringList.get(3);
                    config4 = cfgStringList.get(4);
                    wifiNameV = cfgStringList.get(5);
                    wifiPassWDV = cfgStringList.get(6);
                    cfgStringList.get(7);
                    cfgStringList.get(8);
                    cfgStringList.get(9);
                }
                // The front camera flag is passed to the posted runnable as a byte, 1 for enabled
                // and 0 otherwise.
                byte IsFrontcamFlag = (byte) (curFrontCamEnableFlag ? 1 : 0);
                // Defaults used only when no integer list arrives; for example, camConnToVal stays
                // at 300000 and networkTypeFlag at 2.
                byte modeA = 1;
                byte modeB = -1;
                byte modeD = -1;
                int config12 = 0;
                byte networkTypeFlag = 2;
                byte modeE = 1;
                byte curDashcamConnectionTypeVal = 0;
                byte captureTypeFlag = 0;
                int camConnToVal = 300000;
                // The integer list must hold at least eleven entries, read by position.
                // byteValue() keeps only the low eight bits, so an incoming 300 becomes 44 and 255
                // becomes -1; only positions 5 and 10 keep full int range.
                if (cfgIntList != null) {
                    cfgIntList.get(0).byteValue();
                    cfgIntList.get(1).byteValue();
                    modeA = cfgIntList.get(2).byteValue();
                    modeB = cfgIntList.get(3).byteValue();
                    modeD = cfgIntList.get(4).byteValue();
                    config12 = cfgIntList.get(5).intValue();
                    networkTypeFlag = cfgIntList.get(6).byteValue();
                    modeE = cfgIntList.get(7).byteValue();
                    curDashcamConnectionTypeVal = cfgIntList.get(8).byteValue();
                    captureTypeFlag = cfgIntList.get(9).byteValue();
                    camConnToVal = cfgIntList.get(10).intValue();
                }
                // All config updates in this case happen only while a config is attached; the WiFi
                // and device values go through static AppConfig methods rather than instance
                // fields.
                if (config != null) {
                    config.camConnToVal = camConnToVal;
                    config.configStr3 = config3;
                    config.configInt6 = config12;
                    config.configStr4 = config4;
                    AppConfig.applyWifiConfig(wifiNameV, wifiPassWDV, curDashcamConnectionTypeVal);
                    AppConfig.applyDeviceConfig(deviceId, vehicleId);
                    config.modeA = modeA;
                    config.modeB = modeB;
                    config.modeD = modeD;
                    config.frontCamEnabled = curFrontCamEnableFlag;
                    config.modeE = modeE;
                    config.camOrientation = curCamOrientationVal;
                    config.networkTypeFlag = networkTypeFlag;
                    // The network type flag is persisted so it survives restarts; commit() writes
                    // synchronously and the byte is widened to an int for storage.
                    if (config.prefs != null) {
                        final SharedPreferences.Editor editor = config.prefs.edit();
                        if (editor != null) {
                            editor.putInt("pref_networkTypeTripDataFlag", config.networkTypeFlag);
                            editor.commit();
                        }
                    }
                    config.captureTypeFlag = captureTypeFlag;
                    // A second editor persists the capture type flag the same way, each write
                    // committed on its own.
                    if (config.prefs != null) {
                        final SharedPreferences.Editor editor = config.prefs.edit();
                        if (editor != null) {
                            editor.putInt("pref_captureTypeTripDataFlag", config.captureTypeFlag);
                            editor.commit();
                        }
                    }
                    // The organisation values come straight from the Bundle, so any missing string
                    // key passes null here.
                    config.applyOrgConfig(curorgAccCode, curdriverName, curdeviceId, curvehicleId, curserverId);
                    // adasParams may be null when the Bundle lacked that parcelable; unlike
                    // message 24, this case does not filter that out.
                    config.applyAdasParams(adasParams);
                    config.lowEndDevice = IsFrontCamAvailableFlag;
                    config.connectionDetails = wifiConnectionDetails;
                    // The runnable only queues here; it receives the first two list strings, the
                    // raw map and the front camera byte, and runs after this method returns.
                    if (config.mainHandler != null) {
                        config.mainHandler.post(new AppConfig.ConfigPostRunnable(config, config2, config1, bundleCfgMap, IsFrontcamFlag));
                    }
                } else {
                    if (DriverMonitor.eventCallback != null) {
                        if (config != null) {
                            if (config.getStatusValue() == 1) {
                                DriverMonitor.fireEvent(-97, 0, 0);
                            }
                        }
                    }
                }
                break;
            }
            case 2: {
                // Stopping is done directly on this thread, unlike message 6, which posts a
                // StopRunnable to mainHandler.
                if (config != null) {
                    config.stopMonitoring();
                }
                break;
            }
            case 3:
                // external location update
                try {
                    double latI = -1;
                    double lngI = -1;
                    double speedI = -1;
                    double bearingI = -1;
                    double altitudeI = -1;
                    byte locDataModeV = 1;
                    Bundle locationData = msg.getData();
                    if (locationData != null) {
                        // The array is read as latitude, longitude, altitude, speed, bearing;
                        // fewer than five elements throw and land in the catch below, which
                        // reports -96.
                        double[] cLocation = locationData.getDoubleArray("LOCATION");
                        if (cLocation != null) {
                            latI = cLocation[0];
                            lngI = cLocation[1];
                            altitudeI = cLocation[2];
                            speedI = cLocation[3];
                            bearingI = cLocation[4];
                        }
                        // A missing EXTERN_LOC_DATA_MODE key yields 0 from getByte, not the
                        // initial 1.
                        locDataModeV = locationData.getByte("EXTERN_LOC_DATA_MODE");
                    }
                    if (config != null) {
                        // Speed and bearing are narrowed to float before being applied; latitude,
                        // longitude and altitude stay double.
                        AppConfig.applyLocation(locDataModeV, latI, lngI, altitudeI, (float) speedI, (float) bearingI);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (DriverMonitor.eventCallback != null) {
                        if(config != null) {
                            if (config.getStatusValue() == 1) {
                                DriverMonitor.fireEvent(-96, 0, 0);
                            }
                        }
                    }
                }
                break;
            case 4:
                // external event trigger
                try {
                    // The string defaults here survive only if getData returns null; a missing
                    // EVNTTYPE or EVNTTIME key yields null from getString and replaces them.
                    String evntType = "Extern";
                    int evntSeverity = -1;
                    int evntpreEventDur = -1;
                    int evntPstEventDur = -1;
                    String evntApplicationTimestamp = "0000-00-00-00-00-00-000";
                    byte evntResolution = -1;
                    byte evntVideoCfgQuality = -1;
                    Bundle eventData = msg.getData();
                    if (eventData != null) {
                        evntType = eventData.getString("EVNTTYPE");
                        // Integer and byte fields use explicit getter defaults, so missing keys
                        // give -1, except resolution, which defaults to 1.
                        evntSeverity = eventData.getInt("SEVERITY", -1);
                        evntpreEventDur = eventData.getInt("PASTDURINSECS", -1);
                        evntPstEventDur = eventData.getInt("EVNTDUR", -1);
                        evntApplicationTimestamp = eventData.getString("EVNTTIME");
                        evntResolution = eventData.getByte("EVENT_RESOLUTION", (byte) 1);
                        evntVideoCfgQuality = eventData.getByte("EVENT_VIDEO_QUALITY", (byte) -1);
                    }
                    if (config != null) {
                        // All seven event values are forwarded unchanged to config.triggerEvent;
                        // any exception it throws is reported as -96.
                        config.triggerEvent(evntType, evntSeverity, evntpreEventDur, evntPstEventDur, evntApplicationTimestamp, evntResolution, evntVideoCfgQuality);
                    } else {
                        if (DriverMonitor.eventCallback != null) {
                            if(config != null) {
                                if (config.getStatusValue() == 1) {
                                    DriverMonitor.fireEvent(-97, 0, 0);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (DriverMonitor.eventCallback != null) {
                        if(config != null) {
                            if (config.getStatusValue() == 1) {
                                DriverMonitor.fireEvent(-96, 0, 0);
                            }
                        }
                    }
                }
                break;
            case 5: {
                if (config != null) {
                    // WiFi camera setup: applies credentials and connection type, then schedules
                    // the calibration view to be attached on mainHandler.
                    try {
                        int wifiConnToVal;
                        byte wifiCamOrientVal = -1;
                        wifiConnectionModeInfoDetails connectionModeDetails = null;
                        Bundle extras = msg.getData();
                        if (extras != null) {
                            String wifiNameV = extras.getString("WIFINAME");
                            String wifiPassWDV = extras.getString("WIFIPASSWD");
                            connectionModeDetails = extras.getParcelable("ConnectionModeDetails");
                            wifiCamOrientVal = extras.getByte("CAMORIENTATIONVAL");
                            byte DashCamConnTypeVal = extras.getByte("DASHCAMCONNECTIONTYPE");
                            // A missing CONN_TO_VAL key gives 0; the 300000 default applies only
                            // when extras is null.
                            wifiConnToVal = extras.getInt("CONN_TO_VAL");
                            AppConfig.applyWifiConfig(wifiNameV, wifiPassWDV, DashCamConnTypeVal);
                        } else {
                            wifiConnToVal = 300000;
                        }
                        // Orientation and connection details are overwritten even when extras was
                        // null, resetting them to -1 and null.
                        config.camOrientation = wifiCamOrientVal;
                        config.connectionDetails = connectionModeDetails;
                        // The calibration view is fetched on this thread and handed to the
                        // runnable, which attaches it later.
                        final SurfaceView cval = DriverMonitor.getCalibrationView();
                        if (config.mainHandler != null) {
                            config.mainHandler.post(new AppConfig.ViewAttachRunnable(config, cval));
                        }
                        // The timeout is written after the post call returns, so it is set after
                        // the attach runnable has been queued.
                        config.camConnToVal = wifiConnToVal;
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (DriverMonitor.eventCallback != null) {
                            if(config != null) {
                                if (config.getStatusValue() == 1) {
                                    DriverMonitor.fireEvent(-96, 0, 0);
                                }
                            }
                        }
                    }
                } else {
                    if (DriverMonitor.eventCallback != null) {
                        if(config != null) {
                            if (config.getStatusValue() == 1) {
                                DriverMonitor.fireEvent(-97, 0, 0);
                            }
                        }
                    }
                }
                break;
            }
            case 6: {
                // Stopping is queued on mainHandler; nothing is stopped if that handler is null.
                if (config != null) {
                    if (config.mainHandler != null) {
                        config.mainHandler.post(new AppConfig.StopRunnable(config));
                    }
                }
                break;
            }
            case 7: {
                // resume monitoring: start the recorder on the diagnostic view
                if (config != null) {
                    final SurfaceView dview = DriverMonitor.getDiagnosticView();
                    if (!AppConfig.isRecording) {
                        if (config.cameraReady) {
                            if (dview != null) {
                                // Any previous recorder is released before a new one may be
                                // created.
                                AppConfig.releaseRecorder();
                                // The first diagnostic view seen is cached softly and kept; later
                                // views do not replace it.
                                if (AppConfig.cachedView == null) {
                                    AppConfig.cachedView = new SoftReference<SurfaceView>(dview);
                                }
                                // When recordingState is 4 no recorder is built, yet isRecording
                                // is still set true below.
                                if (config.recordingState != 4) {
                                    Bundle arguments = new Bundle();
                                    // The recorder is configured for the on-screen viewfinder
                                    // only, with WiFi view and WiFi diagnostics off and the
                                    // current connection timeout passed along.
                                    arguments.putString("RecorderService.WRITEDIR", AppConfig.writeDir);
                                    arguments.putBoolean("RecorderService.WIFI_VIEW_PRESENT", false);
                                    arguments.putBoolean("RecorderService.WIFI_CAM_DIAGNOSTIC", false);
                                    arguments.putBoolean("RecorderService.VIEWFINDER_VIEW_PRESENT", true);
                                    arguments.putInt("RecorderService.CAM_CONN_TO_VAL", config.camConnToVal);
                                    // The old recorder is stopped before the new AppState replaces
                                    // it in config.cameraRecorder.
                                    config.stopRecorder();
                                    config.cameraRecorder = new AppState(config.recorderContext, arguments, config.recorderSettings);
                                }
                                AppConfig.isRecording = true;
                            }
                        }
                    }
                } else {
                    if (DriverMonitor.eventCallback != null) {
                        if (config != null) {
                            if (config.getStatusValue() == 1) {
                                DriverMonitor.fireEvent(-97, 0, 0);
                            }
                        }
                    }
                }
                break;
            }
            case 8: {
                // pause monitoring: stop the recorder and restore the foreground notification
                if (config != null) {
                    // Only a running, camera-ready session with recordingState other than 4 stops
                    // the recorder and restores the notification; every path still ends by
                    // releasing the recorder.
                    if (AppConfig.isRecording) {
                        if (config.cameraReady) {
                            if (config.recordingState != 4) {
                                config.stopRecorder();
                                // The service may not exist yet; the notification is rebuilt only
                                // in foreground mode and reposted with notification id 4444.
                                RideMonitorService service = RideMonitorService.getInstance();
                                if (service != null) {
                                    if (DriverMonitor.foregroundMode) {
                                        service.notification = NotificationHelper.buildRideNotification(service.getApplicationContext());
                                        service.startForeground(4444, service.notification);
                                    }
                                }
                            }
                            // isRecording is cleared only on this branch; the two else branches
                            // release the recorder but leave the flag unchanged.
                            AppConfig.isRecording = false;
                            AppConfig.releaseRecorder();
                        } else {
                            AppConfig.releaseRecorder();
                        }
                    } else {
                        AppConfig.releaseRecorder();
                    }
                }
                break;
            }
            case 9: {
                if (config != null) {
                    try {
                        if (config.mainHandler != null) {
                            // The reset is queued on mainHandler rather than run here.
                            config.mainHandler.post(new AppConfig.ResetRunnable(config));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (DriverMonitor.eventCallback != null) {
                            if(config != null) {
                                if (config.getStatusValue() == 1) {
                                    DriverMonitor.fireEvent(-96, 0, 0);
                                }
                            }
                        }
                    }
                }
                break;
            }
            case 10: {
                if (config != null) {
                    try {
                        // The message number itself is forwarded to config.handleAction.
                        config.handleAction(10);
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (DriverMonitor.eventCallback != null) {
                            if(config != null) {
                                if (config.getStatusValue() == 1) {
                                    DriverMonitor.fireEvent(-96, 0, 0);
                                }
                            }
                        }
                    }
                }
                break;
            }
            // Message 12 returns without any work and without passing to the base Handler.
            case 12:
                return;
            case 13: {
                if (config != null) {
                    try {
                        Bundle extras = msg.getData();
                        if (extras != null) {
                            // Both values may be null if absent; they are passed to
                            // updateDriverInfo unchanged, and the map is an unchecked raw cast.
                            String driverInfoId = extras.getString("DriverInfoId");
                            HashMap driverInfoMap = (HashMap) extras.getSerializable("HashMapInfo");
                            config.updateDriverInfo(driverInfoId, driverInfoMap);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (DriverMonitor.eventCallback != null) {
                            if(config != null) {
                                if (config.getStatusValue() == 1) {
                                    DriverMonitor.fireEvent(-96, 0, 0);
                                }
                            }
                        }
                    }
                }
                break;
            }
            case 14: {
                if (config != null) {
                    try {
                        Bundle extras = msg.getData();
                        if (extras != null) {
                            // Updates only the organisation, driver, device, vehicle and server
                            // identifiers, without the rest of the message-1 configuration.
                            String curAccVal = extras.getString("ORGACCCODE");
                            String curDriverName = extras.getString("DRIVERNAME");
                            String curDeviceID = extras.getString("DEVICEID");
                            String curVehicleID = extras.getString("VEHICLEID");
                            byte curServerID = extras.getByte("SERVERID");
                            config.applyOrgConfig(curAccVal, curDriverName, curDeviceID, curVehicleID, curServerID);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (DriverMonitor.eventCallback != null) {
                            if(config != null) {
                                if (config.getStatusValue() == 1) {
                                    DriverMonitor.fireEvent(-96, 0, 0);
                                }
                            }
                        }
                    }
                }
                break;
            }
            case 15: {
                if (config != null) {
                    try {
                        Bundle extras = msg.getData();
                        if (extras != null) {
                            String wifiNameV = extras.getString("WIFINAME");
                            String wifiPassWDV = extras.getString("WIFIPASSWD");
                            int wifiConnToVal = extras.getInt("CONN_TO_VAL");
                            byte wifiCamOrientVal = extras.getByte("CAMORIENTATIONVAL");
                            // Only the two-argument WiFi form is applied here, with no connection
                            // type.
                            AppConfig.applyWifiConfig(wifiNameV, wifiPassWDV);
                            final SurfaceView wiwview = DriverMonitor.getCameraView();
                            if (config.mainHandler != null) {
                                // The camera view attach is queued, and the timeout and
                                // orientation below are written after the post call returns.
                                config.mainHandler.post(new AppConfig.CameraViewAttachRunnable(config, wiwview));
                            }
                            config.camConnToVal = wifiConnToVal;
                            config.camOrientation = wifiCamOrientVal;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (DriverMonitor.eventCallback != null) {
                            if(config != null) {
                                if (config.getStatusValue() == 1) {
                                    DriverMonitor.fireEvent(-96, 0, 0);
                                }
                            }
                        }
                    }
                }
                break;
            }
            case 16: {
                if (config != null) {
                    config.refreshState();
                }
                break;
            }
            case 17: {
                // firmware update check with the camera's current firmware version
                if (config != null) {
                    try {
                        Bundle extras = msg.getData();
                        if (extras != null) {
                            // Manual firmware check: the camera's reported firmware version and
                            // mode 1 go to LatestFirmwareTask.
                            String currFirmWareVer = extras.getString("CURRCAMFIRMWAREVER");
                            String wifiNameV = extras.getString("WIFINAME");
                            String wifiPassWDV = extras.getString("WIFIPASSWD");
                            byte DashCamConnTypeVal = extras.getByte("DASHCAMCONNECTIONTYPE");
                            // Both the two-argument and three-argument WiFi forms are applied, the
                            // second also carrying the dash cam connection type.
                            AppConfig.applyWifiConfig(wifiNameV, wifiPassWDV);
                            AppConfig.applyWifiConfig(wifiNameV, wifiPassWDV, DashCamConnTypeVal);
                            if (config.cameraReady) {
                                // checkPermission(70, true) gates the check, and camera readiness
                                // is required first.
                                if (config.checkPermission(70, true) == true) {
                                    // The flag is set before the task starts and is not cleared in
                                    // this class, so further check requests are ignored while it
                                    // stays true.
                                    if (!AppConfig.firmwareCheckRunning) {
                                        AppConfig.firmwareCheckRunning = true;
                                        final FirmwareUpdater.LatestFirmwareTask latestFirmware = new FirmwareUpdater.LatestFirmwareTask(currFirmWareVer, "0", 1);
                                        latestFirmware.execute(new Void[0]);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (DriverMonitor.eventCallback != null) {
                            if(config != null) {
                                if (config.getStatusValue() == 1) {
                                    DriverMonitor.fireEvent(-96, 0, 0);
                                }
                            }
                        }
                    }
                }
                break;
            }
            case 18: {
                // device info request to the dash cam
                if (config != null) {
                    try {
                        Bundle extras = msg.getData();
                        if (extras != null) {
                            String wifiNameV = extras.getString("WIFINAME");
                            String wifiPassWDV = extras.getString("WIFIPASSWD");
                            byte DashCamConnTypeVal = extras.getByte("DASHCAMCONNECTIONTYPE");
                            AppConfig.applyWifiConfig(wifiNameV, wifiPassWDV);
                            AppConfig.applyWifiConfig(wifiNameV, wifiPassWDV, DashCamConnTypeVal);
                            if (config.cameraReady) {
                                // A fetchStatus result of zero or more is required before starting
                                // the device info task; the one-element array is passed in fresh
                                // on each call.
                                if ((config.fetchStatus(new String[1], AppConfig.statusKeys) >= 0)) {
                                    // firmwareTaskRunning is shared with message 19, so a running
                                    // device info task blocks both requests.
                                    if (!AppConfig.firmwareTaskRunning) {
                                        AppConfig.firmwareTaskRunning = true;
                                        // Mode 0 with the string "null" asks only for device info,
                                        // whereas message 19 passes mode 1 and a firmware file
                                        // name.
                                        final FirmwareUpdater.DeviceInfoTask deviceInfo = new FirmwareUpdater.DeviceInfoTask(0, "null");
                                        deviceInfo.execute(new Void[0]);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (DriverMonitor.eventCallback != null) {
                            if(config != null) {
                                if (config.getStatusValue() == 1) {
                                    DriverMonitor.fireEvent(-96, 0, 0);
                                }
                            }
                        }
                    }
                }
                break;
            }
            case 19: {
                // stage a downloaded firmware file on the dash cam
                if (config != null) {
                    try {
                        Bundle extras = msg.getData();
                        if (extras != null) {
                            String DownloadedFWFileName = extras.getString("DOWNLOADEDFWFILENAME");
                            String wifiNameV = extras.getString("WIFINAME");
                            String wifiPassWDV = extras.getString("WIFIPASSWD");
                            byte DashCamConnTypeVal = extras.getByte("DASHCAMCONNECTIONTYPE");
                            AppConfig.applyWifiConfig(wifiNameV, wifiPassWDV);
                            AppConfig.applyWifiConfig(wifiNameV, wifiPassWDV, DashCamConnTypeVal);
                            if (config.cameraReady) {
                                if ((config.fetchStatus(new String[1], AppConfig.statusKeys) >= 0)) {
                                    if (!AppConfig.firmwareTaskRunning) {
                                        AppConfig.firmwareTaskRunning = true;
                                        // Mode 1 with the downloaded file name makes the same task
                                        // handle the firmware file, under the same running-task
                                        // guard as message 18.
                                        final FirmwareUpdater.DeviceInfoTask deviceInfo = new FirmwareUpdater.DeviceInfoTask(1, DownloadedFWFileName);
                                        deviceInfo.execute(new Void[0]);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (DriverMonitor.eventCallback != null) {
                            if(config != null) {
                                if (config.getStatusValue() == 1) {
                                    DriverMonitor.fireEvent(-96, 0, 0);
                                }
                            }
                        }
                    }
                }
                break;
            }
            case 20: {
                // automatic firmware update check
                if (config != null) {
                    try {
                        Bundle extras = msg.getData();
                        if (extras != null) {
                            String wifiNameV = extras.getString("WIFINAME");
                            String wifiPassWDV = extras.getString("WIFIPASSWD");
                            byte DashCamConnTypeVal = extras.getByte("DASHCAMCONNECTIONTYPE");
                            AppConfig.applyWifiConfig(wifiNameV, wifiPassWDV);
                            AppConfig.applyWifiConfig(wifiNameV, wifiPassWDV, DashCamConnTypeVal);
                        }
                        // Unlike message 17, the automatic check proceeds even when extras is
                        // null, using the WiFi settings already applied.
                        if (config.cameraReady) {
                            if (config.checkPermission(70, true) == true) {
                                if (!AppConfig.firmwareCheckRunning) {
                                    AppConfig.firmwareCheckRunning = true;
                                    // Zero version strings and mode 0 distinguish this automatic
                                    // check from the manual one in message 17; it shares the
                                    // firmwareCheckRunning guard.
                                    final FirmwareUpdater.LatestFirmwareTask latestFirmware = new FirmwareUpdater.LatestFirmwareTask("0", "0", 0);
                                    latestFirmware.execute(new Void[0]);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (DriverMonitor.eventCallback != null) {
                            if(config != null) {
                                if (config.getStatusValue() == 1) {
                                    DriverMonitor.fireEvent(-96, 0, 0);
                                }
                            }
                        }
                    }
                }
                break;
            }
            case 21: {
                if (config != null) {
                    try {
                        Bundle extras = msg.getData();
                        if (extras != null) {
                            String curDriverId = extras.getString("DRIVERID");
                            // checkPermission(10, true) decides whether the driver ID is applied
                            // locally or the user config is told to fetch again.
                            boolean processConfig = config.checkPermission(10, true);
                            if (processConfig == true) {
                                // The literal "null" and the current ID, compared ignoring case,
                                // both count as no change. With a stored "D7", incoming "d7" or
                                // "null" keeps "D7", while "D8" is saved; a missing key gives
                                // null, throws here and is reported as -96.
                                boolean isChangedDriverId = !(curDriverId.equalsIgnoreCase("null") || curDriverId.equalsIgnoreCase(config.driverId));
                                if (isChangedDriverId == true) {
                                    config.driverId = curDriverId;
                                    if (config.driverPrefs != null) {
                                        final SharedPreferences.Editor editor = config.driverPrefs.edit();
                                        if (editor != null) {
                                            editor.putString("sharedPrefDriverID", config.driverId);
                                            // The new ID is committed to driver preferences so it
                                            // survives restarts.
                                            editor.commit();
                                        }
                                    }
                                }
                                // notifyDriver runs whether or not the ID changed, always with the
                                // current config.driverId.
                                config.notifyDriver(1, true, config.driverId);
                            } else {
                                UserConfig uConfig = UserConfig.getInstance();
                                if (uConfig != null) {
                                    // forceFetch is set to match enabled, true when enabled and
                                    // false otherwise.
                                    if (uConfig.enabled) {
                                        uConfig.forceFetch = true;
                                    } else {
                                        uConfig.forceFetch = false;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (DriverMonitor.eventCallback != null) {
                            if(config != null) {
                                if (config.getStatusValue() == 1) {
                                    DriverMonitor.fireEvent(-96, 0, 0);
                                }
                            }
                        }
                    }
                }
                break;
            }
            case 22: {
                if (config != null) {
                    try {
                        Bundle extras = msg.getData();
                        if (extras != null) {
                            // Both event info strings are read and their values are not used.
                            extras.getString("EVENTINFODRIVERID");
                            extras.getString("EVENTINFOTRIPID");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (DriverMonitor.eventCallback != null) {
                            if(config != null) {
                                if (config.getStatusValue() == 1) {
                                    DriverMonitor.fireEvent(-96, 0, 0);
                                }
                            }
                        }
                    }
                }
                break;
            }
            case 23:
                // short external event trigger
                try {
                    // A shorter event carrying only type, severity and timestamp; a missing
                    // EVNTTYPE or EVNTTIME key replaces these defaults with null.
                    String evntType = "Extern";
                    int evntSeverity = -1;
                    String evntApplicationTimestamp = "0000-00-00-00-00-00-000";
                    Bundle eventData = msg.getData();
                    if (eventData != null) {
                        evntType = eventData.getString("EVNTTYPE");
                        evntSeverity = eventData.getInt("SEVERITY", -1);
                        evntApplicationTimestamp = eventData.getString("EVNTTIME");
                    }
                    if (config != null) {
                        // Forwarded to triggerExternEvent, with no pre- or post-event durations,
                        // resolution or quality.
                        config.triggerExternEvent(evntType, evntSeverity, evntApplicationTimestamp);
                    } else {
                        if (DriverMonitor.eventCallback != null) {
                            if(config != null) {
                                if (config.getStatusValue() == 1) {
                                    DriverMonitor.fireEvent(-97, 0, 0);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (DriverMonitor.eventCallback != null) {
                        if(config != null) {
                            if (config.getStatusValue() == 1) {
                                DriverMonitor.fireEvent(-96, 0, 0);
                            }
                        }
                    }
                }
                break;
            case 24: {
                try {
                    Bundle extras = msg.getData();
                    if (extras != null) {
                        // Here ADAS parameters are applied only when present; a missing parcelable
                        // leaves the current parameters unchanged.
                        ADASParams adasParams = extras.getParcelable("ADASParams");
                        if (config != null) {
                            if (adasParams != null) {
                                config.applyAdasParams(adasParams);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (DriverMonitor.eventCallback != null) {
                        if (config != null) {
                            if (config.getStatusValue() == 1) {
                                DriverMonitor.fireEvent(-96, 0, 0);
                            }
                        }
                    }
                }
                break;
            }
            // Message 25 is accepted and ignored.
            case 25:
                break;
            default:
                // Any message value not listed goes to the base Handler, which does nothing with
                // it.
                super.handleMessage(msg);
        }
    }
}

/*
 * Checks a server for newer camera firmware, downloads it into the public Downloads folder and
 * uploads it to the device reached through DeviceClient. Each outcome is reported as a numbered
 * DriverMonitor event. LatestFirmwareTask calls fetchLatestVersion, which fills a four-slot array
 * (url, file name, local path, server version) and returns a status code that decides whether
 * downloadFirmware runs. DeviceInfoTask reads the device's software version and uploads a matching
 * local firmware file. Both tasks run in the background and end by asking AppConfig to refresh its
 * state.
 */
package dalladex.lib;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class FirmwareUpdater {
    int errorCode;
    String errorMessage;
    int installState;
    int downloadState;
    int updateState;

    String fileName;
    String filePath;
    String fileUrl;
    String downloadPath;
    String installPath;
    String latestVersion;

    FirmwareUpdater() {

    }

    /**
     * In mode 1 it acts on the fetch result; in any other mode it only fetches and reports the
     * server version.
     */
    static final class LatestFirmwareTask
            extends AsyncTask<Void, Integer, Integer> {
        private String currentVersion;
        private String firmwareUrl;
        private int mode;

        LatestFirmwareTask(String currentVersion, String firmwareUrl, int mode) {
            this.currentVersion = currentVersion;
            this.firmwareUrl = firmwareUrl;
            this.mode = mode;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            int ret;
            Thread.currentThread().setName("LatestFirmwareVersionAsync");

            try {
                String[] fileVars;
                // Slot 0 url, slot 1 file name, slot 2 local path, slot 3 server version, all
                // filled by fetchLatestVersion.
                fileVars = new String[4];

                try {
                    ret = FirmwareUpdater.fetchLatestVersion(this.currentVersion, fileVars, this.mode);
                    if (DriverMonitor.stringEventCallback != null) {
                        DriverMonitor.fireStringEvent(-7060, 0, new String[] { fileVars[3] });
                    }
                    // -2 (bad HTTP status) fires -7002, -3 (no upgrade) fires -7005, and 1 (file
                    // already on disk) fires -7004; result 2 and any code not listed go to
                    // downloadFirmware.
                    if (this.mode == 1) {
                        if (ret == -2) {
                            if (DriverMonitor.eventCallback != null) {
                                DriverMonitor.fireEvent(-7002, 1, 0);
                            }
                        }
                        else if (ret == -3) {
                            if (DriverMonitor.eventCallback != null) {
                                DriverMonitor.fireEvent(-7005, 0, 0);
                            }
                        }
                        else if (ret == 1) {
                            if (DriverMonitor.eventCallback != null) {
                                DriverMonitor.fireEvent(-7004, 0, 0);
                            }
                        }
                        else {
                            FirmwareUpdater.downloadFirmware(fileVars);
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    if (DriverMonitor.eventCallback != null) {
                        DriverMonitor.fireEvent(-7002, 1, 0);
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                ret = -1;
                return ret;
            }

            // Returns 0 once the inner handling finishes; the outcome reaches listeners only
            // through the events.
            ret = 0;
            return ret;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);

            // AsyncTask calls onPostExecute on the main thread, so the refresh runs there after
            // every run.
            AppConfig.refreshFirmwareState();
        }
    }

    /**
     * Returns 2 when a download is needed, 1 when a large enough copy is already in Downloads, -3
     * when no upgrade is offered and -2 on a non-200 response. It returns 0 on a first-character
     * version mismatch or in mode 10.
     */
    static int fetchLatestVersion(String curVersion, String[] fileVars, int mode) throws IOException {
        int ret = 0;
        BufferedReader br = null;
        StringBuffer sb = null;
        String line = null;
        JSONObject json = null;
        boolean fileMatches = false;

        // curVersion is appended to the query as given, without URL encoding.
        String url = AppConfig.getServerUrl() + "/api/GetFirmware?swversion=" + curVersion;

        HttpURLConnection conn = null;
        URL httpUrl = new URL(url);

        // On KitKat and older this replaces the process-wide default SSL socket factory, so later
        // HttpsURLConnections use it too.
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT) {
            try {
                HttpsURLConnection.setDefaultSSLSocketFactory(new TlsSocketFactory());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        conn = (HttpURLConnection) httpUrl.openConnection();

        try {
            conn.setRequestMethod("GET");
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                sb = new StringBuffer();

                try {
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                    // The reader is closed even if reading fails; a partial body then fails in
                    // JSON parsing and surfaces as the IOException below.
                    br.close();
                }

                json = new JSONObject(sb.toString());
                // Only the exact string "yes" counts as an upgrade offer.
                fileMatches = json.getString("upgradeneeded").equals("yes");
                String version = json.getString("swversion");
                // Stored before the checks below, so the caller can report the server version even
                // when nothing is downloaded.
                fileVars[3] = version;
                // Example: current "3.1" and server "4.0" differ in their first character, so
                // event -7056 fires and 0 returns with slots 0 to 2 still empty.
                if (version.charAt(0) != curVersion.charAt(0)) {
                    if (DriverMonitor.eventCallback != null) {
                        DriverMonitor.fireEvent(-7056, 0, 0);
                    }

                    return ret;
                }

                {
                    // The version is saved and firmwareChecked cleared before the mode 10 exit, so
                    // a check-only call still records it.
                    AppConfig appConfig = AppConfig.getInstance();
                    if (appConfig != null) {
                        if (appConfig.prefs != null) {
                            SharedPreferences.Editor editor = appConfig.prefs.edit();
                            if (editor != null) {
                                editor.putString("pref_storedLatestCamSwVersion", version);
                                editor.commit();
                            }
                        }

                        appConfig.firmwareChecked = false;
                    }
                }

                if (mode == 10) {
                    return ret;
                }

                if (fileMatches == true) {
                    url = json.getString("url");
                    String[] splitStr = url.split("/");
                    // The last path segment becomes the local name: a url ending in
                    // "/fw/cam-4.2.sw" gives "cam-4.2.sw" inside the public Downloads folder.
                    String fileName = splitStr[splitStr.length - 1];
                    String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + fileName;
                    File fwDir = new File(filePath);
                    fileMatches = fwDir.exists();
                    long len = 0;

                    // A file smaller than this is treated as incomplete and downloaded again
                    if (fileMatches) {
                        len = fwDir.length();

                        if (len < 10000000) {
                            fileMatches = false;
                        }
                    }

                    fileVars[0] = url;
                    fileVars[1] = fileName;
                    fileVars[2] = filePath;

                    if (!fileMatches) {
                        ret = 2;
                    }
                    else {
                        if (DriverMonitor.stringEventCallback != null) {
                            DriverMonitor.fireStringEvent(-7070, 0, new String[] { fileName });
                        }
                        ret = 1;
                    }
                } else {
                    ret = -3;
                }
            }
            else {
                ret = -2;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            // Any failure, JSON errors included, is rethrown as a bare IOException without its
            // cause; the connection is still closed in finally.
            throw new IOException();
        }
        finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return ret;
    }

    /**
     * Expects slots 0 to 2 as filled by fetchLatestVersion; returns 0 on success or -1 after
     * deleting the target file.
     */
    static int downloadFirmware(String[] fileVars) {
        int ret = 0;
        String url = fileVars[0];
        String fileName = fileVars[1];
        String filePath = fileVars[2];

        try {
            URL httpUrl = new URL(url);

            if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT) {
                try {
                    HttpsURLConnection.setDefaultSSLSocketFactory(new TlsSocketFactory());
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            URLConnection authenticated;
            // This connection is used only for the content length; openStream below sends a
            // separate request for the body.
            authenticated = httpUrl.openConnection();
            authenticated.connect();

            int lenFile = authenticated.getContentLength();
            InputStream bufferedInputStream;
            bufferedInputStream = new BufferedInputStream(httpUrl.openStream(), 8192);

            FileOutputStream fileOutputStream = new FileOutputStream(filePath);

            int fBytes;
            byte[] buffer = new byte[1024];
            long totalFileBytes = 0;
            // Starting at -10 makes the first chunk fire a progress event; after that one fires
            // whenever the whole percentage rises.
            int lastPercent = -10;

            while ((fBytes = bufferedInputStream.read(buffer)) != -1) {
                totalFileBytes += fBytes;
                // Example: with 20,000,000 bytes in total, 450,000 bytes read gives 450,000 * 100
                // / 20,000,000 = 2 percent.
                int currPercent = (int) (totalFileBytes * 100 / lenFile);
                if (currPercent - lastPercent > 0) {
                    if (DriverMonitor.eventCallback != null) {
                        DriverMonitor.fireEvent(-7003, currPercent, 0);
                    }

                    lastPercent = currPercent;
                }

                fileOutputStream.write(buffer, 0, fBytes);
            }

            fileOutputStream.flush();
            fileOutputStream.close();
            bufferedInputStream.close();

            if (DriverMonitor.stringEventCallback != null) {
                DriverMonitor.fireStringEvent(-7070, 0, new String[] { fileName });
            }

            // The version sits between the last dash and ".sw": "cam-4.2.sw" has its dash at 3 and
            // ".sw" at 7, giving "4.2". A name lacking either marker goes to the catch path.
            int extIndex = fileName.lastIndexOf(".sw");
            int dashIndex = fileName.lastIndexOf("-");

            if (extIndex == -1 || dashIndex == -1) {
                throw new Exception();
            }

            String version = fileName.substring(dashIndex + 1, extIndex);
            AppConfig appConfig = AppConfig.getInstance();
            if (appConfig != null) {
                appConfig.recordFirmware(version, "2", fileName, String.valueOf(lenFile));
            }
            if (DriverMonitor.eventCallback != null) {
                DriverMonitor.fireEvent(-7004, 0, 0);
            }
        }
        catch (Exception e) {
            e.getMessage();
            // A partial file over the size check's 10000000 bytes would pass as complete later.
            new File(filePath).delete();
            if (DriverMonitor.eventCallback != null) {
                DriverMonitor.fireEvent(-7002, 0, 0);
            }
            ret = -1;
        }

        return ret;
    }


    /**
     * Queries the device's version and, unless mode is 0, uploads the named firmware file from
     * Downloads when its version differs.
     */
    static final class DeviceInfoTask
            extends AsyncTask<Void, Void, Integer> {
        private int mode;
        private String firmwareName;
        private String deviceName;
        private String deviceId;

        DeviceInfoTask(int mode, String fwName) {
            this.mode = mode;
            this.firmwareName = fwName;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            Thread.currentThread().setName("DeviceInfoAsyncTask");

            try {
                // Waits one second before contacting the device.
                Thread.sleep(1000);
                // The host comes from a system property, with a built-in default when it is unset.
                DeviceClient obj = new DeviceClient(System.getProperty("dalladex.lib.cameraHostWifi", "192.168.1.202"));
                RecorderInfo info = new RecorderInfo();

                obj.queryConfig(info);
                DeviceInfo deviceInfo;
                deviceInfo = new DeviceInfo();

                obj.queryStatus(deviceInfo, 0);
                obj.queryStatus(deviceInfo, 1);
                deviceName = deviceInfo.systemStat.softwareVersion;
                deviceId = deviceInfo.systemStat.deviceSn;
                // The literal text "null" is treated the same as a missing version and ends in
                // event -7050.
                if (deviceName != null && !deviceName.equalsIgnoreCase("null")) {
                    if (DriverMonitor.stringEventCallback != null) {
                        DriverMonitor.fireStringEvent(-6006, 0, new String[] { deviceName });
                    }
                }
                else {
                    throw new Exception();
                }

                if (mode == 0) {
                    return 0;
                }

                // Same naming rule as downloadFirmware: the version is the text between the last
                // dash and ".sw".
                int extIndex = firmwareName.lastIndexOf(".sw");
                int dashIndex = firmwareName.lastIndexOf("-");

                if (extIndex == -1 || dashIndex == -1) {
                    if (DriverMonitor.eventCallback != null) {
                        DriverMonitor.fireEvent(-7054, 0, 0);
                    }

                    return -2;
                }

                String version = firmwareName.substring(dashIndex + 1, extIndex);
                // A file whose major version (first character) differs from the device's is
                // refused with event -7056.
                if (version.charAt(0) != deviceName.charAt(0)) {
                    if (DriverMonitor.eventCallback != null) {
                        DriverMonitor.fireEvent(-7056, 0, 0);
                    }

                    return 0;
                }

                // The device already runs this firmware version
                boolean fileMatches = version.equalsIgnoreCase(deviceName);
                if (fileMatches) {
                    if (DriverMonitor.eventCallback != null) {
                        DriverMonitor.fireEvent(-7055, 0, 0);
                    }

                    return 0;
                }

                // The path is built the same way as in fetchLatestVersion, so a file downloaded
                // there is found here.
                String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + firmwareName;
                File file = new File(filePath);
                fileMatches = file.exists();

                if (fileMatches) {
                    if (obj.uploadFile(file) == 0) {
                        // Counts down 120 seconds in 4-second steps, firing -7053 with 116, 112,
                        // down to 0 (30 events), and then -7052.
                        int totalSec = 120;
                        while (totalSec > 0) {
                            Thread.sleep(4000);
                            totalSec -= 4;
                            if (DriverMonitor.eventCallback != null) {
                                DriverMonitor.fireEvent(-7053, totalSec, 0);
                            }
                        }

                        if (DriverMonitor.eventCallback != null) {
                            DriverMonitor.fireEvent(-7052, 0, 0);
                        }
                    }
                    else if (DriverMonitor.eventCallback != null) {
                        DriverMonitor.fireEvent(-7050, 0, 0);
                    }
                }
                else if (DriverMonitor.eventCallback != null) {
                    DriverMonitor.fireEvent(-7051, 0, 0);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                if (DriverMonitor.eventCallback != null) {
                    DriverMonitor.fireEvent(-7050, 0, 0);
                }
            }

            // The result is not read by onPostExecute, which only triggers
            // AppConfig.refreshInstallState on the main thread.
            return 0;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);

            AppConfig.refreshInstallState();
        }
    }
}

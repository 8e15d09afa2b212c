package dalladex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import dashcam.Dashcam;
import firmwareserver.FirmwareServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The dashcam's XML protocol against the camera stand-in, and the firmware check and upload. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DashcamProtocolTest {
    private static final String HOST = "127.0.0.1";
    private Dashcam camera;

    @Before
    public void setUp() throws Exception {
        camera = Dashcam.start(0);
        System.setProperty("dalladex.lib.cameraPort", Integer.toString(camera.port()));
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("dalladex.lib.cameraPort");
        camera.stop();
    }

    @Test
    public void cameraIsConfiguredAndRecordsAsTheDecoderAsks() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CameraCommandClient commands = new CameraCommandClient(app, null, null);
        String[] version = { "0" };
        String[] mac = { "0" };
        assertEquals(0, commands.getDeviceInfo(HOST, version, mac));
        assertEquals("R18010401.550", version[0]);
        assertTrue(mac[0], mac[0].length() > 1);

        long before = System.currentTimeMillis() / 1000L;
        commands.syncTime(HOST);
        assertTrue(Math.abs(camera.clockSeconds() - before) <= 2);

        assertEquals(0, commands.setRecordMirror(HOST, 1));
        int[] settings = new int[9];
        assertEquals(0, commands.getRecordSettings(HOST, settings));
        assertEquals(1, settings[5]); // Mirror
        assertTrue(settings[1] > 0); // FrameRate

        commands.sendModeCommand(HOST, 1, null, null);
        assertEquals(4, camera.mode());

        RecorderInfo[] storage = { new RecorderInfo() };
        storage[0].enabled = true;
        assertEquals(0, commands.fetchStorageStatus(HOST, storage));
        assertTrue(storage[0].statusInfo.diskSize > storage[0].statusInfo.diskUsed);

        try (Socket stream = new Socket()) {
            stream.connect(new InetSocketAddress(HOST, camera.port()), 2000);
            OutputStream out = stream.getOutputStream();
            assertEquals(0, CameraCommandClient.sendRecordCommand(out, true));
            long end = System.currentTimeMillis() + 5000;
            while (!camera.isRecording() && System.currentTimeMillis() < end)
                Thread.sleep(20);
        }
        assertTrue(camera.isRecording());

        DeviceInfo info = new DeviceInfo();
        new DeviceClient(HOST).queryStatus(info, 1);
        assertEquals("R18010401.550", info.systemStat.softwareVersion);
    }

    @Test
    public void newerFirmwareIsFetchedAndUploadedToTheCamera() throws Exception {
        FirmwareServer server = FirmwareServer.start(0);
        System.setProperty("dalladex.lib.serverUrl", server.baseUrl());
        try {
            server.putFirmware("CAM-R18020101.600.sw", new byte[4096]);
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
            String[] fileVars = new String[4];
            // 2: a newer version is out and its file is not here yet
            assertEquals(2, FirmwareUpdater.fetchLatestVersion("R18010401.550", fileVars, 1));
            assertEquals("R18020101.600", fileVars[3]);
            FirmwareUpdater.downloadFirmware(fileVars);
            File file = new File(fileVars[2]);
            assertEquals(4096, file.length());

            assertEquals(0, new DeviceClient(HOST).uploadFile(file));
            assertEquals("R18020101.600", camera.softwareVersion());
        } finally {
            System.clearProperty("dalladex.lib.serverUrl");
            server.stop();
        }
    }

    /** The firmware download breaks off: no partial file is left for the size check to take as complete. */
    @Test
    public void aFirmwareDownloadCutShortLeavesNoFile() throws Exception {
        final ServerSocket server = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        Thread serving = new Thread(() -> {
            try {
                // the first connection gives the length, the second a part of the body, then a reset
                for (int connection = 0; ; connection++) {
                    Socket socket = server.accept();
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 12000000\r\n\r\n".getBytes());
                    if (connection > 0) {
                        socket.getOutputStream().write(new byte[100000]);
                        Thread.sleep(500);
                        socket.setSoLinger(true, 0);
                    }
                    socket.close();
                }
            } catch (Exception e) {
                // the server socket is closed
            }
        });
        serving.start();
        try {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            dir.mkdirs();
            String name = "CAM-R18020101.600.sw";
            String[] fileVars = {"http://" + HOST + ":" + server.getLocalPort() + "/" + name, name,
                    new File(dir, name).getPath(), null};
            assertEquals(-1, FirmwareUpdater.downloadFirmware(fileVars));
            assertFalse(new File(fileVars[2]).exists());
        } finally {
            server.close();
            serving.join(5000);
        }
    }

    /** The camera closes the stream in the middle of a packet: the stream buffer keeps what came and returns. */
    @Test
    public void aStreamCutShortInAPacketEndsTheRead() throws Exception {
        final VideoStreamBuffer buffer = new VideoStreamBuffer(null, false, true, null);
        ExecutorService reader = Executors.newSingleThreadExecutor();
        try {
            reader.submit(() -> buffer.addFromSocket(new ByteArrayInputStream(new byte[100]), 1000)).get(5, TimeUnit.SECONDS);
        } finally {
            reader.shutdownNow();
            VideoStreamBuffer.sharedInstance = null;
        }
    }
}

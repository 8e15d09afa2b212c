/*
 * Stand-in for the Wi-Fi dashcam (a device), which dalladex.lib reaches at 192.168.x.202 port 5677.
 * A plain TCP server on loopback that answers the XML messages CameraCommandClient and DeviceClient
 * send: one message per connection (<message><head><id>..</id></head><body>..</body></message>),
 * read up to its closing </message>; the reply is one XML document, after which the device closes
 * its output (the clients parse up to the end of the stream). The probes of WifiConnector and
 * CallbackToClientImpl only connect, which it accepts. It keeps its own state: recording on/off,
 * record settings, image settings, mode, clock, storage (used space grows while recording) and
 * firmware (an uploaded "<name>-<version>.sw" file becomes the running software version).
 *
 * Message ids: 1001 record start/stop, 1009 storage status, 1010 settings, 1011 set time (type 3)
 * or image settings (type 1), 1013 file upload (header, then filesize raw bytes), 1014 credentials,
 * 1015 device info, 1016 record settings, 1017 set record settings, 1019 mode.
 *
 * In-process: Dashcam.start(port) (0 = a free port), then port(); standalone: main([port]) (5677).
 */
package dashcam;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class Dashcam {
    private static final byte[] END = "</message>".getBytes(StandardCharsets.US_ASCII);

    private final ServerSocket serverSocket;
    private final String user;
    private final String password;

    // device state
    private boolean recording;
    private long recordingSince;
    private final Map<String, Integer> recordSettings = new LinkedHashMap<>();
    private int mainRes = 1;
    private int encType = 0;
    private int timeOsd = 1;
    private int mode = 0;
    private long clockOffsetMillis;
    private final long diskSpaceMb = 32 * 1024;
    private double usedSpaceMb = 1024;
    private String swVersion = "R18010401.550";
    private final Map<String, byte[]> files = new LinkedHashMap<>();

    private Dashcam(int port, String user, String password) throws IOException {
        this.user = user;
        this.password = password;
        String[] names = {"isRec", "FrameRate", "Resolution", "Quality", "Gop", "Mirror", "Bitrate", "PicLevel", "HaveAudio"};
        int[] values = {0, 25, 1, 0, 25, 0, 4096, 1, 0};
        for (int i = 0; i < names.length; i++) {
            recordSettings.put(names[i], values[i]);
        }
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "dashcam-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** A camera on 127.0.0.1:port (0 = a free port) that accepts any credentials. */
    public static Dashcam start(int port) throws IOException {
        return new Dashcam(port, null, null);
    }

    /** A camera that accepts only this user name and password in the credentials message. */
    public static Dashcam start(int port, String user, String password) throws IOException {
        return new Dashcam(port, user, password);
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    public synchronized boolean isRecording() {
        return recording;
    }

    public synchronized int mode() {
        return mode;
    }

    /** The camera clock, in seconds as last set by the time message. */
    public synchronized long clockSeconds() {
        return (System.currentTimeMillis() + clockOffsetMillis) / 1000;
    }

    public synchronized String softwareVersion() {
        return swVersion;
    }

    /** The bytes of a file uploaded under that name, or null. */
    public synchronized byte[] file(String name) {
        return files.get(name);
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        Dashcam cam = start(args.length > 0 ? Integer.parseInt(args[0]) : 5677);
        System.out.println("[dashcam] listening on 127.0.0.1:" + cam.port());
        Thread.currentThread().join(); // the server threads are daemons
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread t = new Thread(() -> serve(socket), "dashcam-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(30000);
            InputStream in = s.getInputStream();
            byte[] header = readMessage(in);
            if (header == null) {
                return; // a probe: connected and closed
            }
            String reply = handle(parse(header), in);
            OutputStream out = s.getOutputStream();
            out.write(reply.getBytes(StandardCharsets.UTF_8));
            out.flush();
            s.shutdownOutput();
            // wait for the client to close (it reads up to the end of the stream first)
            while (in.read() != -1) {
                // drain
            }
        } catch (Exception e) {
            // the client went away or sent something unreadable
        }
    }

    /** Reads one message up to and including its closing tag; null when the stream ends first. */
    private static byte[] readMessage(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int matched = 0;
        int b;
        while ((b = in.read()) != -1) {
            buf.write(b);
            matched = b == END[matched] ? matched + 1 : (b == END[0] ? 1 : 0);
            if (matched == END.length) {
                return buf.toByteArray();
            }
        }
        return null;
    }

    private static Element parse(byte[] xml) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        return doc.getDocumentElement();
    }

    private static String text(Element root, String tag) {
        Node n = root.getElementsByTagName(tag).item(0);
        return n == null ? null : n.getTextContent().trim();
    }

    private static int number(Element root, String tag, int fallback) {
        String t = text(root, tag);
        try {
            return t == null || t.isEmpty() ? fallback : Integer.parseInt(t);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private synchronized String handle(Element msg, InputStream in) throws IOException {
        String id = text(msg, "id");
        int type = number(msg, "type", 0);
        StringBuilder body = new StringBuilder();
        int result = 0;
        switch (id == null ? "" : id) {
            case "1001": // record start (action 1) / stop (action 0)
                setRecording(number(msg, "action", 0) == 1);
                break;
            case "1009": // storage status
                body.append(tag("record", recording ? 1 : 0)).append(tag("diskstatus", 1))
                        .append(tag("diskspace", diskSpaceMb)).append(tag("usespace", (long) usedSpace()))
                        .append(tag("volate", 12));
                break;
            case "1010": // settings
                body.append(settings());
                break;
            case "1011":
                if (type == 3) { // time, whole seconds
                    String t = text(msg, "datetime");
                    if (t == null || !t.matches("-?\\d+")) {
                        result = -1;
                    } else {
                        clockOffsetMillis = Long.parseLong(t) * 1000 - System.currentTimeMillis();
                    }
                } else if (type == 1) { // image settings; an empty value keeps the current one
                    mainRes = number(msg, "mainres", mainRes);
                    encType = number(msg, "enctype", encType);
                    timeOsd = number(msg, "timeosd", timeOsd);
                } else {
                    result = -1;
                }
                break;
            case "1013":
                result = receiveFile(msg, in);
                break;
            case "1014": // credentials: hexdata back, negative when refused
                body.append(tag("hexdata", checkCredentials(text(msg, "hexdata"), number(msg, "datalen", -1))));
                break;
            case "1015": // device info
                body.append(deviceInfo());
                break;
            case "1016": // record settings
                body.append(recordSettingsXml());
                break;
            case "1017": // set record settings
                Node chn0 = msg.getElementsByTagName("chn0").item(0);
                if (chn0 == null) {
                    result = -1;
                } else {
                    for (String name : recordSettings.keySet()) {
                        int v = number((Element) chn0, name, recordSettings.get(name));
                        recordSettings.put(name, v);
                    }
                    setRecording(recordSettings.get("isRec") != 0);
                }
                break;
            case "1019": // mode
                mode = type;
                break;
            default:
                result = -1;
        }
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><message><head><version>1.1.1.1</version><id>" + id
                + "</id><result>" + result + "</result></head><body>" + body + "</body></message>";
    }

    private void setRecording(boolean on) {
        usedSpaceMb = usedSpace();
        recording = on;
        recordingSince = System.currentTimeMillis();
        recordSettings.put("isRec", on ? 1 : 0);
    }

    /** Used space in MB: recording at Bitrate kbit/s fills the disk, which then overwrites. */
    private double usedSpace() {
        if (!recording) {
            return usedSpaceMb;
        }
        double seconds = (System.currentTimeMillis() - recordingSince) / 1000.0;
        return Math.min(diskSpaceMb, usedSpaceMb + seconds * recordSettings.get("Bitrate") / 8.0 / 1024.0);
    }

    private int checkCredentials(String hex, int datalen) {
        // uuid(2) samclx(2) attr(2) sto(2) user(128) password(128), hex text, zero padded on the right
        if (hex == null || hex.length() != 264 || datalen != 264) {
            return -1;
        }
        String u = decodeHex(hex.substring(8, 136));
        String p = decodeHex(hex.substring(136, 264));
        if (user != null && (!user.equals(u) || !password.equals(p))) {
            return -1;
        }
        return 0;
    }

    private static String decodeHex(String padded) {
        String hex = padded.replaceAll("(00)+$", "");
        if (hex.isEmpty() || hex.equals("0")) {
            return "";
        }
        byte[] bytes = new BigInteger(hex, 16).toByteArray();
        int skip = bytes.length > 1 && bytes[0] == 0 ? 1 : 0;
        return new String(bytes, skip, bytes.length - skip, StandardCharsets.UTF_8);
    }

    private int receiveFile(Element msg, InputStream in) throws IOException {
        String name = text(msg, "filename");
        long size = number(msg, "filesize", -1);
        if (name == null || size < 0) {
            return -1;
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (data.size() < size) {
            int n = in.read(buf, 0, (int) Math.min(buf.length, size - data.size()));
            if (n == -1) {
                return -1;
            }
            data.write(buf, 0, n);
        }
        files.put(name, data.toByteArray());
        int dash = name.lastIndexOf('-');
        int ext = name.lastIndexOf(".sw");
        if (dash != -1 && ext > dash) {
            swVersion = name.substring(dash + 1, ext); // the firmware is installed
        }
        return 0;
    }

    private String settings() {
        return "<sysinfo>" + tag("sn", "SN0001") + tag("devtype", "DC1") + tag("hwversion", "H1.0")
                + tag("swversion", swVersion) + tag("releasedate", "2018-01-04") + "</sysinfo>"
                + "<imageset>" + tag("mainres", mainRes) + tag("subres", 0) + tag("quality", recordSettings.get("Quality"))
                + tag("enctype", encType) + tag("timeosd", timeOsd) + tag("userosd", "") + "</imageset>"
                + "<gsensorset>" + tag("enable", 1) + tag("level", 2) + "</gsensorset>"
                + "<diskset>" + tag("overwrite", 1) + tag("packtime", 60) + tag("recordmode", recording ? 1 : 0)
                + tag("audioswitch", recordSettings.get("HaveAudio")) + "</diskset>"
                + "<keyset>" + tag("mode", mode) + tag("recordtime", 30) + tag("photocount", files.size()) + "</keyset>";
    }

    private String deviceInfo() {
        return "<productinfo>" + tag("DevType", 1) + tag("VChnCount", 1) + tag("AChnCount", 1) + tag("InCount", 0)
                + tag("OutCount", 0) + tag("SerialCount", 0) + tag("DiskCount", 1) + tag("DiskArr", "1")
                + tag("AuthRst", "0") + tag("Mac", "02:00:00:00:02:02") + "</productinfo>"
                + "<sysstatus>" + tag("hwversion", "H1.0") + tag("swversion", swVersion) + tag("mcuversion", "M1.0")
                + tag("devid", "SN0001") + tag("voltage", 12) + tag("temperature", 40) + tag("acc", 1) + tag("lock", 0)
                + tag("iostatus", "0") + tag("gsensor", "1") + tag("gps", "0") + tag("center1", "0") + tag("center2", "0")
                + tag("DiskArry", "1") + tag("G4", "0") + tag("WIFI", "1") + tag("datetime", clockSeconds()) + "</sysstatus>";
    }

    private String recordSettingsXml() {
        StringBuilder chn0 = new StringBuilder();
        for (Map.Entry<String, Integer> e : recordSettings.entrySet()) {
            chn0.append(tag(e.getKey(), e.getValue()));
        }
        return "<xmlbody><RECORD><MainChn><chn0>" + chn0 + "</chn0></MainChn></RECORD></xmlbody>";
    }

    private static String tag(String name, Object value) {
        String v = String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;");
        return "<" + name + ">" + v + "</" + name + ">";
    }
}

/*
 * Drives a networked camera over a TCP socket by exchanging small XML messages, each with a head
 * holding a version and a numeric id and a body holding the command fields. Most operations follow
 * one path: connect binds or unbinds the process network according to the host and opens the
 * socket, a request is written with an XmlSerializer, a short sleep follows, an
 * XmlPullParser-based parser reads the reply, and a finally block calls disconnect. All operations
 * share one socket and address field, and connect always disconnects first, so two calls on one
 * instance must not overlap. Results come back as int codes, 0 or the camera's own value on
 * success and negative on failure, while richer data is written into caller-supplied arrays whose
 * first element is used. authenticate differs: after success it leaves the socket open.
 */
package dalladex.lib;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Calendar;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

final class CameraCommandClient {

    /**
     * Opaque handle passed through unchanged to WifiCameraService.resetWifiState on every failed
     * connect attempt; this class never reads it.
     */
    private Object owner = null;

    private final boolean verbose = false;
    private final String tag = "wifiCameraCommands";

    // used in the authentication request
    private final int timeout = 120;
    private final int pollInterval = 250;

    // response parsing modes
    private final int modeNone = 0;
    private final int modeFirst = 1;
    private final int modeSecond = 2;
    private final int modeThird = 3;
    private final int modeFourth = 4;
    private final int modeFifth = 5;
    private final int modeSixth = 6;

    /**
     * Only its application context is used, for binding the process to the Wi-Fi network or
     * unbinding it before each connection attempt.
     */
    private Context context = null;
    /**
     * The single connection shared by every operation. connect replaces it and disconnect closes
     * it and sets it to null, so after any finished operation it is null unless authenticate
     * succeeded last.
     */
    private Socket socket = null;
    /**
     * Cached target of the socket. disconnect resets it to null, so connect always rebuilds it
     * from the host passed in rather than reusing an earlier camera's address.
     */
    private SocketAddress address = null;
    /**
     * Used only when the host matches the Wi-Fi camera host, to bind the process to that network
     * before connecting.
     */
    private WifiConnector2 wifiSwitcher = null;

    private final int stateIdle = 0;
    private final int stateBusy = 1;

    String firmwareVersion = "0";
    private String[] knownFirmware = {
            "R17102002.369",
            "R17121801.504",
            "R17122601.528",
            "R18010401.550"
    };


    /**
     * Stores the collaborators only; no network work happens until an operation calls connect.
     */
    CameraCommandClient(Context context, WifiConnector2 wifiSwitcher, Object owner) {
        this.context = context;
        this.wifiSwitcher = wifiSwitcher;
        this.owner = owner;
    }



    /////////////////////////////////////////////////////////////
    // wifi commands
    /////////////////////////////////////////////////////////////
    static int sendRecordCommand(OutputStream os, boolean start) {
        // Writes a record start or stop message to the given stream and returns 0 once it is
        // flushed, or -1 if building or writing throws. It reads no reply and neither opens nor
        // closes a connection, so the caller owns the stream.
        try {
            XmlSerializer serializer = XmlPullParserFactory.newInstance().newSerializer();
            // The writer is flushed but never closed, because closing a PrintWriter closes the
            // wrapped stream, and closing a socket's output stream closes the socket itself.
            PrintWriter writer = new PrintWriter(os);
            serializer.setOutput(writer);
            // <?xml version="1.0" encoding="utf-8"?>
            serializer.startDocument("utf-8", Boolean.FALSE);
            // Every request in this class has the same envelope: message, then head with a version
            // and a command id, then body with the command-specific fields.
            serializer.startTag(null, "message");
            // header
            serializer.startTag(null, "head");
            serializer.startTag(null, "version");
            serializer.text("1.1.1.1");
            serializer.endTag(null, "version");
            serializer.startTag(null, "id");
            serializer.text("1001");
            serializer.endTag(null, "id");
            serializer.endTag(null, "head");
            // body
            serializer.startTag(null, "body");
            serializer.startTag(null, "chn");
            serializer.text("1");
            serializer.endTag(null, "chn");
            serializer.startTag(null, "type");
            serializer.text("0");
            serializer.endTag(null, "type");
            // The action field carries 1 to start recording and 0 to stop it.
            String action = "0";
            if(start) {
                action = "1";
            }
            serializer.startTag(null, "action");
            serializer.text(action);
            serializer.endTag(null, "action");
            serializer.endTag(null, "body");
            // end
            serializer.endTag(null, "message");
            serializer.endDocument();
            // Both flushes are needed: the serializer pushes its text into the PrintWriter, and
            // the PrintWriter then pushes its own buffer into the stream, so skipping either can
            // leave the request unsent.
            serializer.flush();
            writer.flush();
            // streaming to device
            // no response is read for this command.

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while building or writing the message is reported only through this -1
            // and the printed stack trace.
            return -1;
        }
        return 0;
    }

    /**
     * Reads the authentication reply and returns the value of its hexdata element, or -1 if the
     * reply has no hexdata element or parsing throws. authenticate treats any negative result as a
     * failed login.
     */
    private static int readHexResult(InputStream is) {
        int status = -1;
        try {
            // The literal 1 selects the hexdata branch of parseResponse, the same value as
            // modeFirst.
            status = parseResponse(is, 1);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return status;
    }

    // mode 1 returns the "hexdata" value, mode 2 the "result" value
    @SuppressWarnings({"SameParameterValue"})
    private static int parseResponse(InputStream is, int mode) {
        // Starts at -1 so a reply without the element chosen by mode, or one that breaks off
        // before it, yields -1. Only mode 1 (hexdata) and mode 2 (result) change it; any other
        // mode always returns -1.
        int status = -1;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser pullParser = factory.newPullParser();
            // The encoding passed here overrides whatever encoding the reply's XML declaration
            // names.
            pullParser.setInput(is, "utf-8");
            int eventType = pullParser.getEventType();
            // The loop runs until the parser reports the end of the document, so it blocks on the
            // socket until the camera closes the stream or the reply ends in a way the parser
            // takes as complete.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT: {
                        break;
                    }
                    case XmlPullParser.START_TAG: {
                        String tag = pullParser.getName();
                        if (tag.equals("id")) {
                            // nextText reads the element's text and leaves the parser on its end
                            // tag, and the following next call moves past it. Integer.parseInt
                            // throws on non-numeric text, which ends parsing and returns whatever
                            // status has been set so far.
                            int id = Integer.parseInt(pullParser.nextText());
                        }
                        // If the element appears more than once, each later occurrence overwrites
                        // the earlier value, so the last one wins.
                        if (tag.equals("result")) {
                            int j = Integer.parseInt(pullParser.nextText());
                            if (mode == 2) {
                                status = j;
                            }
                        }
                        if (tag.equals("datalen")) {
                            int a = Integer.parseInt(pullParser.nextText());
                        }
                        // The text is parsed as a decimal integer, not as hexadecimal.
                        if (tag.equals("hexdata")) {
                            int m = Integer.parseInt(pullParser.nextText());
                            if (mode == 1) {
                                status = m;
                            }
                        }
                        break;
                    }
                    case XmlPullParser.END_TAG : {
                        String tag = pullParser.getName();
                        break;
                    }
                }
                // Advancing here also skips text and other event types that the switch ignores.
                eventType = pullParser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Builds the authentication payload and writes it as one message. Returns -1 before writing
     * anything if the trimmed user name or password encodes to more than 128 hex digits, -1 if
     * writing throws, and 0 otherwise; after a write attempt it always sleeps one second before
     * returning.
     */
    @SuppressWarnings({"PointlessArithmeticExpression", "ConstantConditions"})
    private int sendCredentials(OutputStream os, String userNameRaw, String passwordRaw) throws InterruptedException {
        // Every validation step below can only lower this to -1; it is checked once all of them
        // are done, before anything is written.
        int status = 0;
        String credentials[] = new String[1];
        // The trimmed name's bytes, in the platform default charset, are read as one unsigned
        // big-endian number and printed in base 16. For example "ab" gives bytes 0x61 0x62 and the
        // text "6162".
        String userNameHexString = new BigInteger(1, userNameRaw.trim().getBytes()).toString(16);
        // The name field is a fixed 128 hex digits. With "6162" the difference is 124; a name
        // longer than 64 bytes gives more than 128 digits and a negative difference, which fails
        // the request.
        int dif = 128 - userNameHexString.length();
        if (dif < 0) {
            status = -1;
        } else {
            if(dif > 0) {
                // Padding is appended on the right, so "6162" becomes "6162" followed by 124
                // zeros, 128 digits in all.
                userNameHexString += String.format("%0"+dif+"x", 0);
            }
            // The password is encoded and right-padded to 128 hex digits exactly like the user
            // name.
            String passwordHexString = new BigInteger(1, passwordRaw.trim().getBytes()).toString(16);
            dif = 128 - passwordHexString.length();
            if (dif < 0) {
                status = -1;
            } else {
                if(dif > 0) {
                    passwordHexString += String.format("%0"+dif+"x", 0);
                }
                // Each one-byte header field is written as exactly two hex digits, left-padded
                // with zeros. Here 0 becomes "0" and then "00".
                String uuid = Integer.toString(0, 16);
                dif = 2 - uuid.length();
                if (dif < 0) {
                    status = -1;
                } else {
                    if(dif > 0) {
                        uuid = String.format("%0"+dif+"x", 0) + uuid;
                    }
                    // The value 1 becomes "1" and then "01" after left padding.
                    String samclx = Integer.toString(1, 16);
                    dif = 2 - samclx.length();
                    if (dif < 0) {
                        status = -1;
                    } else {
                        if(dif > 0) {
                            samclx = String.format("%0"+dif+"x", 0) + samclx;
                        }
                        // Encoded the same way as the field above it: 0 becomes "00".
                        String attr = Integer.toString(0, 16);
                        dif = 2 - attr.length();
                        if (dif < 0) {
                            status = -1;
                        } else {
                            if(dif > 0) {
                                attr = String.format("%0"+dif+"x", 0) + attr;
                            }
                            // The timeout is sent as two hex digits, so it must stay at or below
                            // 255 or the whole request fails with -1. With 120 the text is "78",
                            // which needs no padding.
                            String sto = Integer.toString(timeout, 16);
                            dif = 2 - sto.length();
                            if (dif < 0) {
                                status = -1;
                            } else {
                                if (dif > 0) {
                                    sto = String.format("%0" + dif + "x", 0) + sto;
                                }
                                for (int i = 0; i < knownFirmware.length; i++) {
                                    String item = knownFirmware[i].toLowerCase();
                                    if (firmwareVersion.toLowerCase().contains(item)) {
                                        break;
                                    }
                                }
                                // Field order is fixed: four two-digit header fields, then the
                                // name, then the password. Lengths add up to 2+2+2+2+128+128 = 264
                                // hex digits, which matches the datalen value written below.
                                String hexadecimalString = uuid+samclx+attr+sto+userNameHexString+passwordHexString;
                                credentials[0] = hexadecimalString;
                            }
                        }
                    }
                }
            }
        }
        // On a validation failure nothing reaches the stream and there is no one-second sleep.
        if(status < 0) {
            return status;
        }
        try {
            XmlSerializer serializer = XmlPullParserFactory.newInstance().newSerializer();
            // As in the other writers, the PrintWriter is flushed but not closed so the socket
            // stays open for the reply.
            PrintWriter writer = new PrintWriter(os);
            serializer.setOutput(writer);
            // <?xml version="1.0" encoding="utf-8"?>
            serializer.startDocument("utf-8", Boolean.FALSE);
            serializer.startTag(null, "message");
            // header
            serializer.startTag(null, "head");
            serializer.startTag(null, "version");
            serializer.text("1.1.1.1");
            serializer.endTag(null, "version");
            serializer.startTag(null, "id");
            serializer.text("1014");
            serializer.endTag(null, "id");
            serializer.endTag(null, "head");
            // body
            serializer.startTag(null, "body");
            serializer.startTag(null, "datalen");
            // The datalen value must match the length of the hex string, 264 digits as traced
            // above; changing any field width means changing it too.
            serializer.text("264");
            serializer.endTag(null, "datalen");
            serializer.startTag(null, "hexdata");
            // credentials[0] is always set at this point, because any path that leaves it unset
            // has already returned -1 above.
            serializer.text(credentials[0]);
            serializer.endTag(null, "hexdata");
            serializer.endTag(null, "body");
            // end
            serializer.endTag(null, "message");
            serializer.endDocument();

            serializer.flush();
            writer.flush();
            // streaming to device
            status = 0;
        } catch (Exception e) {
            e.printStackTrace();
            status = -1;
        }
        // The one-second pause comes before authenticate starts reading the reply.
        Thread.sleep(1000);
        return status;
    }

    /**
     * Connects, sends the credentials and reads the hexdata reply. Returns -3 if connecting fails,
     * -4 if the credentials cannot be built or written, -5 if the reply's hexdata is negative or
     * missing, and 0 on success. Every failure path disconnects; on success the socket stays
     * connected and is not closed here.
     */
    final int authenticate(String url, String user, String password) throws IOException, InterruptedException {
        int status = 0;
        // connect returns only 0 or -1, so any nonzero code means every retry failed.
        int code = connect(url);
        if (code != 0) {
            disconnect();
            status = -3;
        } else {
            // Both streams are taken before writing so the reply can be read from the same
            // connection.
            InputStream is = socket.getInputStream();
            // send credentials
            OutputStream os = socket.getOutputStream();
            int sts = sendCredentials(os, user, password);
            if(sts < 0) {
                status = -4;
                disconnect();
            } else {
                // readHexResult blocks until the reply document ends, after the one-second pause
                // inside sendCredentials.
                sts = readHexResult(is);
                if(sts < 0) {
                    status = -5;
                    disconnect();
                } else {
                    // code is 0 here, so success is reported as 0.
                    status = code;
                }
            }
        }
        return status;
    }

    /**
     * Writes the status request used by getRecordSettings. Returns 0 once it is flushed or -1 if
     * building or writing throws; it reads nothing back.
     */
    private static int sendStatusRequest(OutputStream os) {
        int status = 0;
        try {
            XmlSerializer serializer = XmlPullParserFactory.newInstance().newSerializer();
            PrintWriter writer = new PrintWriter(os);
            serializer.setOutput(writer);
            // start
            serializer.startDocument("utf-8", Boolean.FALSE);
            serializer.startTag(null, "message");
            // header
            serializer.startTag(null, "head");
            serializer.startTag(null, "version");
            serializer.text("1.1.1.1");
            serializer.endTag(null, "version");
            serializer.startTag(null, "id");
            serializer.text("1016");
            serializer.endTag(null, "id");
            serializer.endTag(null, "head");
            // body
            serializer.startTag(null, "body");
            serializer.startTag(null, "type");
            // The type value 21 matches the one sendRecordConfig sends, and both requests carry
            // the same RECORD/MainChn/chn0 structure handled by parseRecordSettings.
            serializer.text("21");
            serializer.endTag(null, "type");
            serializer.endTag(null, "body");
            // end
            serializer.endTag(null, "message");
            serializer.endDocument();
            serializer.flush();
            writer.flush();
            // streaming to device
        } catch (Exception e) {
            e.printStackTrace();
            status = -1;
        }
        return status;
    }

    /**
     * Fills out[0] through out[8] with isRec, FrameRate, Resolution, Quality, Gop, Mirror,
     * Bitrate, PicLevel and HaveAudio, so out needs at least nine slots. Returns 0 once FrameRate
     * has been read, otherwise -1; slots whose elements are missing keep the caller's values.
     */
    private static int parseRecordSettings(InputStream in, int[] out) {
        int status = -1;
        // -1: not seen yet, 1: inside the element, -2: already closed
        int mainChnState = -1;
        // Uses the same three states as mainChnState, and it can enter state 1 only while
        // mainChnState is 1. Only the first chn0 inside the first MainChn is read, and later ones
        // are ignored.
        int chn0State = -1;
        XmlPullParser pullParser;
        int eventType;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            pullParser = factory.newPullParser();
            pullParser.setInput(in, "utf-8");
            eventType = pullParser.getEventType();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return status;
        } catch (Exception e) {
            e.printStackTrace();
            return status;
        }
        // The try sits inside the loop so that any failure, including a non-numeric field, returns
        // at once with the current status and leaves the fields read so far in out.
        while (eventType != XmlPullParser.END_DOCUMENT) {
            try {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT: {
                        break;
                    }
                    case XmlPullParser.START_TAG: {
                        String tag = pullParser.getName();
                        if (tag.equals("id")) {
                            int id = Integer.parseInt(pullParser.nextText());
                        }
                        if (tag.equals("result")) {
                            int j = Integer.parseInt(pullParser.nextText());
                        }
                        // Fields outside the open MainChn/chn0 pair are not consumed with
                        // nextText; the loop steps past them as ordinary events.
                        if( tag.equals("isRec") ) {
                            if(mainChnState == 1 && chn0State == 1) {
                                out[0] = Integer.parseInt(pullParser.nextText());
                            }
                        }
                        if( tag.equals("FrameRate") ) {
                            if(mainChnState == 1 && chn0State == 1) {
                                // reaching the frame rate counts as a successful read
                                status = 0;
                                out[1] = Integer.parseInt(pullParser.nextText());
                            }
                        }
                        if( tag.equals("Resolution") ) {
                            if(mainChnState == 1 && chn0State == 1) {
                                out[2] = Integer.parseInt(pullParser.nextText());
                            }
                        }
                        if( tag.equals("Quality") ) {
                            if(mainChnState == 1 && chn0State == 1) {
                                out[3] = Integer.parseInt(pullParser.nextText());
                            }
                        }
                        if( tag.equals("Gop") ) {
                            if(mainChnState == 1 && chn0State == 1) {
                                out[4] = Integer.parseInt(pullParser.nextText());
                            }
                        }
                        if( tag.equals("Mirror") ) {
                            if(mainChnState == 1 && chn0State == 1) {
                                out[5] = Integer.parseInt(pullParser.nextText());
                            }
                        }
                        if( tag.equals("Bitrate") ) {
                            if(mainChnState == 1 && chn0State == 1) {
                                out[6] = Integer.parseInt(pullParser.nextText());
                            }
                        }
                        if( tag.equals("PicLevel") ) {
                            if(mainChnState == 1 && chn0State == 1) {
                                out[7] = Integer.parseInt(pullParser.nextText());
                            }
                        }
                        if( tag.equals("HaveAudio") ) {
                            if(mainChnState == 1 && chn0State == 1) {
                                out[8] = Integer.parseInt(pullParser.nextText());
                            }
                        }
                        // A second MainChn cannot reopen the state, because after the first one
                        // closes the state is -2 rather than -1.
                        if(tag.equals("MainChn")) {
                            if(mainChnState == -1) {
                                mainChnState = 1;
                            }
                        }
                        // A chn0 outside an open MainChn is ignored, and so are any chn0 elements
                        // after the first.
                        if(tag.equals("chn0")) {
                            if(chn0State == -1 && mainChnState == 1) {
                                chn0State = 1;
                            }
                        }
                        break;
                    }
                    case XmlPullParser.END_TAG : {
                        String tag = pullParser.getName();
                        // Closing either element moves it to -2, which stops all later field reads
                        // even if a matching element opens again.
                        if(tag.equals("MainChn") && mainChnState == 1) {
                            mainChnState = -2;
                        }
                        if(tag.equals("chn0") && chn0State == 1) {
                            chn0State = -2;
                        }
                        break;
                    }
                }
                eventType = pullParser.next();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                return status;
            } catch (IOException e) {
                e.printStackTrace();
                return status;
            } catch (Exception e) {
                e.printStackTrace();
                return status;
            }
        }
        return status;
    }

    /**
     * Opens a fresh connection to the host on the configured port, which is read from a system
     * property with a default. Returns 0 on success, or -1 after six failed attempts, each
     * followed by a rebind, a one-second pause and a Wi-Fi state reset. It can also throw
     * InterruptedException from the pause between attempts.
     */
    @SuppressWarnings("UnusedReturnValue")
    private int connect(String address) throws InterruptedException {
        // Any existing connection is closed first, which also clears the cached address so it is
        // rebuilt for this host.
        disconnect();
        // network type selected by the camera address
        int networkType = -1;
        // Only these three camera addresses set networkType. Any other host leaves it at -1 and
        // takes the unbind path like types 2 and 3.
        if(address.equalsIgnoreCase(System.getProperty("dalladex.lib.cameraHostWifi", "192.168.1.202"))) {
            networkType = 1;
        } else if(address.equalsIgnoreCase(System.getProperty("dalladex.lib.cameraHostHotspot", "192.168.43.202"))) {
            networkType  = 3;
        } else if (address.equalsIgnoreCase(System.getProperty("dalladex.lib.cameraHostDirect", "192.168.49.202"))) {
            networkType = 2;
        }
        // The Wi-Fi host binds the process to the Wi-Fi network through wifiSwitcher; every other
        // host, including unknown ones, releases any process binding so the default network is
        // used.
        if(networkType == 1) {
            wifiSwitcher.bindToWifiNetwork(context.getApplicationContext());
        } else {
            WifiConnector2.unbindProcessNetwork(context.getApplicationContext());
        }
        // Always true after the disconnect above, so a new unconnected Socket is created each
        // time.
        if(socket == null) {
            socket = new Socket();
        }
        // Also always true after disconnect; the host argument and the port property together form
        // the target.
        if(this.address == null) {
            this.address = new InetSocketAddress(address, Integer.getInteger("dalladex.lib.cameraPort", 5677));
        }
        int status = 0;
        int attempt = 0;
        // Runs until a connection succeeds, an interrupt arrives during the short pause after
        // connecting, or the attempt counter passes five.
        while(true) {
            try {
                // Waits at most 1000 ms for the connection, so a full failure costs about six
                // connect timeouts plus six one-second pauses.
                socket.connect(this.address, 1000);
                // A short pause after connecting before the caller writes its request.
                Thread.sleep(100);
                status = 0;
                break;
            } catch (Exception e) {
                if (e instanceof InterruptedException) {
                    // only the sleep after a successful connect throws this; keep the connection
                    Thread.currentThread().interrupt();
                    status = 0;
                    break;
                }
                // A failed Socket cannot be reused for another connect, so disconnect discards it
                // and a new one is created below.
                status = -1;
                disconnect();
                if(networkType == 1) {
                    wifiSwitcher.bindToWifiNetwork(context.getApplicationContext());
                } else {
                    WifiConnector2.unbindProcessNetwork(context.getApplicationContext());
                }
                if(this.socket == null) {
                    this.socket = new Socket();
                }
                if(this.address == null) {
                    this.address = new InetSocketAddress(address, Integer.getInteger("dalladex.lib.cameraPort", 5677));
                }
                // Unlike the pause in the try block, an interrupt here is not caught and leaves
                // the method as InterruptedException.
                Thread.sleep(1000);
                WifiCameraService.resetWifiState(context, networkType, owner);
                attempt = attempt + 1;
                // attempt reaches 6 on the sixth failure, so six connections are tried in total
                // before -1 is returned.
                if(attempt > 5) {
                    break;
                }
            }
        }
        return status;
    }

    /**
     * Closes the output stream, the input stream and the socket, each in its own try so one
     * failure does not skip the rest, then clears both fields. With no socket it does nothing, so
     * calling it twice is harmless.
     */
    private void disconnect() {
        if(socket != null) {
            try {
                // Flushing first sends any request bytes still buffered before the stream is
                // closed.
                socket.getOutputStream().flush();
            } catch (Exception e) { /* ignore */}
            try {
                socket.getOutputStream().close();
            } catch (Exception e) { /* ignore */}
            try {
                socket.getInputStream().close();
            } catch (Exception e) { /* ignore */}
            try {
                socket.close();
            } catch (IOException | NullPointerException e) { /* ignore */}
            // Clearing address as well forces the next connect to build a new target from its host
            // argument.
            socket = null;
            address = null;
        }
    }

    /**
     * Sends the mode command and returns the reply's result value, or -1 if it is missing. With
     * attempt equal to modeFirst it opens its own connection and ignores the streams passed in;
     * otherwise it writes to and reads from the given streams. Either way the finally block
     * disconnects the shared socket.
     */
    @SuppressWarnings("UnusedReturnValue")
    final int sendModeCommand(String url, int attempt, InputStream is, OutputStream os) throws IOException, InterruptedException {
        int code = 0;
        // For any other attempt value, is and os must already belong to an open connection, such
        // as the socket authenticate leaves open.
        if(attempt == modeFirst) {
            code = connect(url);
            if (code == -1) {
                disconnect();
                // connect reports failure only as -1, and it is turned into an IOException for the
                // caller.
                throw new IOException();
            } else {
                is = socket.getInputStream();
                os = socket.getOutputStream();
            }
        }
        // A failure while writing is only printed; the method still tries to read a reply, which
        // then usually yields -1 or blocks until the stream ends.
        try {
            try {
                XmlSerializer serializer = XmlPullParserFactory.newInstance().newSerializer();
                PrintWriter writer = new PrintWriter(os);
                serializer.setOutput(writer);
                // <?xml version="1.0" encoding="utf-8"?>
                serializer.startDocument("utf-8", Boolean.FALSE);
                serializer.startTag(null, "message");
                // header
                serializer.startTag(null, "head");
                serializer.startTag(null, "version");
                serializer.text("1.1.1.1");
                serializer.endTag(null, "version");
                serializer.startTag(null, "id");
                serializer.text("1019");
                serializer.endTag(null, "id");
                serializer.endTag(null, "head");
                // body
                serializer.startTag(null, "body");
                serializer.startTag(null, "type");
                serializer.text("4");
                serializer.endTag(null, "type");
                serializer.endTag(null, "body");
                // end
                serializer.endTag(null, "message");
                serializer.endDocument();
                serializer.flush();
                writer.flush();
                // streaming to device
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                Thread.sleep(100);
                // response should be parsed using pullParser
                return parseResponse(is, modeSecond);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            // Runs even when the caller's streams were used, so the shared socket is closed after
            // every call, including one left open by authenticate.
            disconnect();
        }
        // Reached only when the sleep or the parse throws; code is 0 then, or 0 for any attempt
        // that did not connect here.
        return code;
    }

    /**
     * Requests the recording settings and copies them into recordSettings through
     * parseRecordSettings. Returns 0 when FrameRate was read and -1 otherwise, and throws
     * IOException if connecting fails.
     */
    final int getRecordSettings(String url, int[] recordSettings) throws IOException, InterruptedException {
        int status = -1;
        int code = connect(url);
        if (code == -1) {
            disconnect();
            throw new IOException();
        }
        InputStream is = socket.getInputStream();
        OutputStream os = socket.getOutputStream();
        try {
            // If writing the request fails, status is already -1 and no reply is read.
            status = sendStatusRequest(os);
            if (status == 0) {
                // Gives the camera time to answer before parsing starts blocking on the stream.
                Thread.sleep(100);
                status = parseRecordSettings(is, recordSettings);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            disconnect();
        }
        return status;
    }

    /**
     * Sends a recording configuration that carries the given mirror value and returns the reply's
     * result value, or -1 if sending fails or the reply has no result. Throws IOException if
     * connecting fails.
     */
    final int setRecordMirror(String url, int mirror) throws IOException, InterruptedException {
        int status = -1;
        int code = connect(url);
        if (code == -1) {
            disconnect();
            throw new IOException();
        }
        InputStream is = socket.getInputStream();
        OutputStream os = socket.getOutputStream();
        try {
            status = sendRecordConfig(os, mirror);
            if (status == 0) {
                Thread.sleep(100);
                status = parseResponse(is, modeSecond);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            disconnect();
        }
        return status;
    }

    /**
     * Writes a full chn0 recording configuration in which only Mirror comes from the caller; every
     * other field is a constant written below, not a value read back by getRecordSettings. Returns
     * 0 after flushing, or -1 if building or writing throws.
     */
    private static int sendRecordConfig(OutputStream os, int mirror) {
        int status = 0;
        try {
            XmlSerializer serializer = XmlPullParserFactory.newInstance().newSerializer();
            PrintWriter writer = new PrintWriter(os);
            serializer.setOutput(writer);
            // <?xml version="1.0" encoding="utf-8"?>
            serializer.startDocument("utf-8", Boolean.FALSE);
            serializer.startTag(null, "message");
            // header
            serializer.startTag(null, "head");
            serializer.startTag(null, "version");
            serializer.text("1.1.1.1");
            serializer.endTag(null, "version");
            serializer.startTag(null, "id");
            serializer.text("1017");
            serializer.endTag(null, "id");
            serializer.endTag(null, "head");
            // body
            serializer.startTag(null, "body");
            serializer.startTag(null, "type");
            serializer.text("21");
            serializer.endTag(null, "type");
            // xmllen is sent as 0 whatever the length of the xmlbody that follows.
            serializer.startTag(null, "xmllen");
            serializer.text("0");
            serializer.endTag(null, "xmllen");

            serializer.startTag(null, "xmlbody");
            serializer.startTag(null, "RECORD");

            serializer.startTag(null, "MainChn");
            {
                serializer.startTag(null, "chn0");
                {
                    serializer.startTag(null, "isRec");
                    serializer.text("1");	//recStatus
                    serializer.endTag(null, "isRec");

                    // Fixed value; changing this setting means editing the constant here, since
                    // the method takes no parameter for it.
                    int framerate = 10;
                    serializer.startTag(null, "FrameRate");
                    String sFr = Integer.toString(framerate);
                    serializer.text(sFr);	//FrameRate
                    serializer.endTag(null, "FrameRate");

                    int resolution = 1;
                    serializer.startTag(null, "Resolution");
                    String sReso = Integer.toString(resolution);
                    serializer.text(sReso);	//Resolution
                    serializer.endTag(null, "Resolution");

                    int quality = 0;
                    serializer.startTag(null, "Quality");
                    String sQual = Integer.toString(quality);
                    serializer.text(sQual);	//Quality
                    serializer.endTag(null, "Quality");

                    serializer.startTag(null, "HaveAudio");
                    serializer.text("0");	//HaveAudio
                    serializer.endTag(null, "HaveAudio");

                    serializer.startTag(null, "Bitrate");
                    serializer.text("4096");	//Bitrate
                    serializer.endTag(null, "Bitrate");

                    serializer.startTag(null, "PicLevel");
                    serializer.text("1");	//PicLevel
                    serializer.endTag(null, "PicLevel");

                    serializer.startTag(null, "Gop");
                    int gop = 25;
                    serializer.text(Integer.toString(gop));	//Gop
                    serializer.endTag(null, "Gop");

                    serializer.startTag(null, "Mirror");
                    // The only caller-controlled field, written as its decimal text.
                    serializer.text(Integer.toString(mirror));	//Mirror
                    serializer.endTag(null, "Mirror");
                }
                serializer.endTag(null, "chn0");
            }
            serializer.endTag(null, "MainChn");
            serializer.endTag(null, "RECORD");
            serializer.endTag(null, "xmlbody");
            serializer.endTag(null, "body");

            serializer.endTag(null, "message");
            serializer.endDocument();
            serializer.flush();
            writer.flush();
        } catch (Exception e) {
            e.printStackTrace();
            status = -1;
        }
        return status;
    }

    /**
     * Requests device information and fills ver[0] with the software version and macValue[0] with
     * the Mac text. Returns parseDeviceInfo's status, or 0 if parsing throws, and throws
     * IOException if connecting fails.
     */
    final int getDeviceInfo(String url, String[] ver, String[] macValue) throws IOException, InterruptedException {
        // Reset before connecting so the caller sees "0" whenever the reply has no Mac element or
        // the request fails.
        macValue[0] = "0";
        int code = connect(url);
        if (code == -1) {
            disconnect();
            throw new IOException();
        }
        InputStream is = socket.getInputStream();
        OutputStream os = socket.getOutputStream();
        try {
            try {
                XmlSerializer serializer = XmlPullParserFactory.newInstance().newSerializer();
                PrintWriter writer = new PrintWriter(os);
                serializer.setOutput(writer);
                // <?xml version="1.0" encoding="utf-8"?>
                serializer.startDocument("utf-8", Boolean.FALSE);
                serializer.startTag(null, "message");
                // header
                serializer.startTag(null, "head");
                serializer.startTag(null, "version");
                serializer.text("1.1.1.1");
                serializer.endTag(null, "version");
                serializer.startTag(null, "id");
                serializer.text("1015");
                serializer.endTag(null, "id");
                serializer.endTag(null, "head");
                // body
                serializer.startTag(null, "body");
                serializer.startTag(null, "type");
                serializer.text("0");
                serializer.endTag(null, "type");
                serializer.endTag(null, "body");
                // end
                serializer.endTag(null, "message");
                serializer.endDocument();
                serializer.flush();
                writer.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // send with response
                Thread.sleep(100);
                // parseDeviceInfo catches only XML and I/O errors, so a non-numeric count throws
                // NumberFormatException here, is printed, and the method falls through to return
                // code, which is 0.
                return parseDeviceInfo(is, ver, macValue);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            disconnect();
        }
        // Reached only after the parse threw, and code is always 0 at this point because a failed
        // connect has already thrown.
        return code;
    }

    /**
     * Tracks which section is open: 0 inside productinfo, 1 inside sysstatus, -1 elsewhere.
     * Returns 0 once any tag inside productinfo is seen or swversion is read inside sysstatus,
     * otherwise -1; only Mac and swversion are kept.
     */
    private static int parseDeviceInfo(InputStream in, String[] ver, String[] macValue) {
        int status = -1;
        try {
            int state = -1;
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser pullParser = factory.newPullParser();
            pullParser.setInput(in, "utf-8");
            int eventType = pullParser.getEventType();
            while(eventType != XmlPullParser.END_DOCUMENT) {
                switch(eventType)
                {
                    case XmlPullParser.START_DOCUMENT: {
                        break;
                    }
                    case XmlPullParser.START_TAG: {
                        String tag = pullParser.getName();
                        // The section state is set before the checks below, so the productinfo
                        // start tag itself already sets status to 0.
                        if(tag.equals("productinfo")) {
                            state = 0;
                        } else if (tag.equals("sysstatus")) {
                            state = 1;
                        }
                        // Any start tag in this section marks success, even when the reply lacks
                        // every field the caller wants.
                        if (state == 0) {
                            status = 0;
                            if (tag.equals("DevType")) {
                                int devType = Integer.parseInt(pullParser.nextText());
                            }

                            if (tag.equals("VChnCount")) {
                                int vChnCount = Integer.parseInt(pullParser.nextText());
                            }

                            if (tag.equals("AChnCount")) {
                                int aChnCount = Integer.parseInt(pullParser.nextText());
                            }

                            if (tag.equals("InCount")) {
                                int inCount = Integer.parseInt(pullParser.nextText());
                            }

                            if (tag.equals("OutCount")) {
                                int outCount = Integer.parseInt(pullParser.nextText());
                            }

                            if (tag.equals("SerialCount")) {
                                int serialCount = Integer.parseInt(pullParser.nextText());
                            }

                            if (tag.equals("DiskCount")) {
                                int diskCount = Integer.parseInt(pullParser.nextText());
                            }

                            if (tag.equals("DiskArr")) {
                                String diskArr = pullParser.nextText();
                            }

                            if (tag.equals("AuthRst")) {
                                String AuthRst = pullParser.nextText();
                            }

                            // macValue[0] keeps the "0" set by getDeviceInfo when this element is
                            // absent.
                            if (tag.equals("Mac")) {
                                macValue[0] = pullParser.nextText();
                            }
                        }
                        else if (state == 1)
                        {
                            if(tag.equals("hwversion")) {
                                String hwversion = pullParser.nextText();
                            }
                            // A sysstatus reply counts as successful only if it carries swversion.
                            if(tag.equals("swversion")) {
                                String swversion = pullParser.nextText();
                                ver[0] = swversion;
                                status = 0;
                            }
                            if(tag.equals("mcuversion")) {
                                String mcuversion = pullParser.nextText();
                            }
                            if(tag.equals("devid")) {
                                String devid = pullParser.nextText();
                            }
                            if(tag.equals("voltage")) {
                                int voltage = Integer.parseInt(pullParser.nextText());
                            }
                            if(tag.equals("temperature")) {
                                int temperature = Integer.parseInt(pullParser.nextText());
                            }
                            if(tag.equals("acc")) {
                                int acc = Integer.parseInt(pullParser.nextText());
                            }
                            if(tag.equals("lock")) {
                                int lock = Integer.parseInt(pullParser.nextText());
                            }
                            if(tag.equals("iostatus")) {
                                String iostatus = pullParser.nextText();
                            }
                            if(tag.equals("gsensor")) {
                                String gsensor = pullParser.nextText();
                            }
                            if(tag.equals("gps")) {
                                String gps = pullParser.nextText();
                            }
                            if(tag.equals("center1")) {
                                String center1 = pullParser.nextText();
                            }
                            if(tag.equals("center2")) {
                                String center2 = pullParser.nextText();
                            }
                            if(tag.equals("DiskArry")) {
                                String DiskArray = pullParser.nextText();
                            }
                            if(tag.equals("G4")) {
                                String G4 = pullParser.nextText();
                            }
                            if(tag.equals("WIFI")) {
                                String WIFI = pullParser.nextText();
                            }
                        }
                        break;
                    }
                    // Sections are not tracked as nested, so closing either element drops back to
                    // -1 even if another section was opened inside it.
                    case XmlPullParser.END_TAG: {
                        String tag = pullParser.getName();
                        if (tag.equals("productinfo") || tag.equals("sysstatus")) {
                            state = -1;
                        }
                        break;
                    }
                }
                eventType = pullParser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Sends an info request of type 0 and fills recorderInfo[0] from the reply. recorderInfo[0]
     * and the sub-objects written by the parser must be non-null; a NullPointerException or
     * non-numeric field is caught, enabled becomes false and 0 is returned. Otherwise it returns
     * the parser's status, and it throws IOException if connecting fails.
     */
    final int parseDeviceSettings(String url, RecorderInfo[] recorderInfo) throws IOException, InterruptedException {
        int code = connect(url);
        if (code == -1) {
            disconnect();
            throw new IOException();
        }
        InputStream is = socket.getInputStream();
        OutputStream os = socket.getOutputStream();
        try {
            // Unlike most requests here, there is no pause between writing and parsing; the parser
            // simply blocks until data arrives.
            sendInfoRequest(os, 0);
            // Set before parsing, so it stays true even when the parser returns -1 for an empty or
            // malformed reply.
            recorderInfo[0].enabled = true;
            return parseDeviceSettings(is, recorderInfo);
        } catch (Exception e) {
            // The only path that clears the flag, reached when parsing throws an exception the
            // parser itself does not catch.
            recorderInfo[0].enabled = false;
            e.printStackTrace();
            return code;
        } finally {
            disconnect();
        }
    }

    /**
     * Writes an info request whose type field is the given number; any failure is only printed, so
     * callers cannot tell whether it was sent.
     */
    private static void sendInfoRequest(OutputStream os, int type) {
        try {
            XmlSerializer serializer = XmlPullParserFactory.newInstance().newSerializer();
            PrintWriter writer = new PrintWriter(os);
            serializer.setOutput(writer);
            // <?xml version="1.0" encoding="utf-8"?>
            serializer.startDocument("utf-8", Boolean.FALSE);
            serializer.startTag(null, "message");
            // header
            serializer.startTag(null, "head");
            serializer.startTag(null, "version");
            serializer.text("1.1.1.1");
            serializer.endTag(null, "version");
            serializer.startTag(null, "id");
            serializer.text("1010");
            serializer.endTag(null, "id");
            serializer.endTag(null, "head");
            // body
            serializer.startTag(null, "body");
            serializer.startTag(null, "type");
            serializer.text(String.valueOf(type));
            serializer.endTag(null, "type");
            serializer.endTag(null, "body");
            // end
            serializer.endTag(null, "message");
            serializer.endDocument();
            serializer.flush();
            writer.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies fields from the sysinfo, imageset, gsensorset, diskset and keyset sections into
     * recorderInfo[0], matching each tag name only inside its own section. Returns 0 once any end
     * tag has been seen and -1 otherwise; XML and I/O errors are caught, other exceptions
     * propagate.
     */
    private static int parseDeviceSettings(InputStream in, RecorderInfo[] recorderInfo) {
        int status = -1;
        try {
            int state = -1;
            new StringBuilder(" paserDeviceInfo :").append(recorderInfo);
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser pullParser = factory.newPullParser();
            pullParser.setInput(in, "utf-8");
            int eventType = pullParser.getEventType();
            while(eventType != XmlPullParser.END_DOCUMENT) {
                switch(eventType) {
                    case XmlPullParser.START_DOCUMENT: {
                        break;
                    }
                    case XmlPullParser.START_TAG: {
                        String tag = pullParser.getName();
                        // wifiset and formatop set states 4 and 5, which no branch below handles,
                        // so their children are skipped while still keeping them out of the other
                        // sections.
                        if (tag.equals("sysinfo")) {
                            state = 0;
                        } else if (tag.equals("imageset")) {
                            state = 1;
                        } else if (tag.equals("gsensorset")) {
                            state = 2;
                        } else if (tag.equals("diskset")) {
                            state = 3;
                        } else if (tag.equals("wifiset")) {
                            state = 4;
                        } else if (tag.equals("formatop")) {
                            state = 5;
                        } else if (tag.equals("keyset")) {
                            state = 6;
                        }
                        // Because the tags are scoped by section, a tag such as quality is read
                        // only inside imageset and enable only inside gsensorset.
                        if (state == 0) {
                            if (tag.equals("sn")) {
                                String sn = pullParser.nextText();
                                recorderInfo[0].deviceInfo.sn = sn;
                            }
                            if (tag.equals("devtype")) {
                                String devType = pullParser.nextText();
                                recorderInfo[0].deviceInfo.devType = devType;
                            }
                            if (tag.equals("hwversion")) {
                                String hwversion = pullParser.nextText();
                                recorderInfo[0].deviceInfo.hwVersion = hwversion;
                            }
                            if (tag.equals("swversion")) {
                                String swversion = pullParser.nextText();
                                recorderInfo[0].deviceInfo.swVersion = swversion;
                            }
                            if (tag.equals("releasedate")) {
                                String releasedate = pullParser.nextText();
                                recorderInfo[0].deviceInfo.releaseDate = releasedate;
                            }
                        }
                        else if (state == 1) {
                            // Numeric fields use Integer.parseInt, so non-numeric text throws out
                            // of this method to the caller.
                            if (tag.equals("mainres")) {
                                int mainres = Integer.parseInt( pullParser.nextText() );
                                recorderInfo[0].deviceImageInfo.mainRes = mainres;
                            }
                            if (tag.equals("subres")) {
                                int subres = Integer.parseInt( pullParser.nextText() );
                                recorderInfo[0].deviceImageInfo.subRes = subres;
                            }
                            if (tag.equals("quality")) {
                                int quality = Integer.parseInt( pullParser.nextText() );
                                recorderInfo[0].deviceImageInfo.quality = quality;
                            }
                            if (tag.equals("enctype")) {
                                int enctype = Integer.parseInt( pullParser.nextText() );
                                recorderInfo[0].deviceImageInfo.encType = enctype;
                            }
                            if (tag.equals("timeosd")) {
                                int timeosd = Integer.parseInt( pullParser.nextText() );
                                recorderInfo[0].deviceImageInfo.timeOdsOpen = timeosd != 0;
                            }
                            if (tag.equals("userosd")) {
                                String userosd = pullParser.nextText();
                                recorderInfo[0].deviceImageInfo.userOds= userosd;
                            }
                        }
                        else if (state == 2) {
                            if (tag.equals("enable")) {
                                int enable = Integer.parseInt( pullParser.nextText() );
                                recorderInfo[0].gSensorInfo.enabled = enable != 0;
                            }
                            if (tag.equals("level")) {
                                int level = Integer.parseInt( pullParser.nextText() );
                                recorderInfo[0].gSensorInfo.level = level;
                            }
                        }
                        else if (state == 3) {
                            if (tag.equals("overwrite")) {
                                int overwrite = Integer.parseInt( pullParser.nextText() );
                                recorderInfo[0].diskSetInfo.overwrite = overwrite != 0;
                            }
                            if (tag.equals("packtime")) {
                                int packtime = Integer.parseInt( pullParser.nextText() );
                                recorderInfo[0].diskSetInfo.packageTime = packtime;
                            }
                            if (tag.equals("recordmode")) {
                                int recordmode = Integer.parseInt( pullParser.nextText() );
                                recorderInfo[0].diskSetInfo.recorderMode = recordmode;
                            }
                            if (tag.equals("audioswitch")) {
                                int AudioSwitch = Integer.parseInt( pullParser.nextText() );
                                recorderInfo[0].diskSetInfo.enableAudio = AudioSwitch != 0;
                            }
                        } else if (state == 6) {
                            // Only mode, recordtime and photocount are read from keyset; other
                            // keyset children are ignored.
                            if (tag.equals("mode")) {
                                int mode = Integer.parseInt( pullParser.nextText() );
                                recorderInfo[0].blKeyInfo.mode = mode;
                            }
                            if (tag.equals("recordtime")) {
                                int recordtime = Integer.parseInt( pullParser.nextText() );
                                recorderInfo[0].blKeyInfo.recordTime = recordtime;
                            }
                            if (tag.equals("photocount")) {
                                int PhotoCount = Integer.parseInt( pullParser.nextText() );
                                recorderInfo[0].blKeyInfo.photoCount = PhotoCount;
                            }
                        }
                        break;
                    }
                    case XmlPullParser.END_TAG: {
                        String tag = pullParser.getName();
                        // any closed element counts as a successful read
                        status = 0;
                        // Any of the seven section end tags returns the state to -1, so tags that
                        // appear between sections are ignored.
                        if (tag.equals("sysinfo") || tag.equals("imageset") || tag.equals("gsensorset") || tag.equals("diskset") || tag.equals("wifiset") ||
                                tag.equals("formatop") ||
                                tag.equals("keyset")) {
                            state = -1;
                        }
                        break;
                    }
                }
                eventType = pullParser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Requests storage and recording status and fills recorderInfo[0].statusInfo. Whenever it
     * returns, the result is 0; a parse exception instead shows up as enabled being set to false.
     * Throws IOException if connecting fails.
     */
    final int fetchStorageStatus(String url, RecorderInfo[] recorderInfo) throws IOException, InterruptedException {
        int code = connect(url);
        if (code == -1) {
            disconnect();
            throw new IOException();
        }
        InputStream is = socket.getInputStream();
        OutputStream os = socket.getOutputStream();
        try {
            try {
                XmlSerializer serializer = XmlPullParserFactory.newInstance().newSerializer();
                PrintWriter writer = new PrintWriter(os);
                serializer.setOutput(writer);
                // <?xml version="1.0" encoding="utf-8"?>
                serializer.startDocument("utf-8", Boolean.FALSE);
                serializer.startTag(null, "message");
                // header
                serializer.startTag(null, "head");
                serializer.startTag(null, "version");
                serializer.text("1.1.1.1");
                serializer.endTag(null, "version");
                serializer.startTag(null, "id");
                serializer.text("1009");
                serializer.endTag(null, "id");
                serializer.endTag(null, "head");
                // body
                serializer.startTag(null, "body");
                // This request has an empty body; the command id alone selects it.
                serializer.endTag(null, "body");
                // end
                serializer.endTag(null, "message");
                serializer.endDocument();
                serializer.flush();
                writer.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                new StringBuilder("Length of DevInfo ").append(recorderInfo.length);
                // The parser's own result is ignored because it always returns 0.
                parseStorageStatus(is, recorderInfo);
                return 0;
            } catch (Exception e) {
                // Reached when a field is non-numeric or recorderInfo[0] or its statusInfo is
                // null, since the parser catches only XML and I/O errors.
                recorderInfo[0].enabled = false;
                e.printStackTrace();
            }
        } finally {
            disconnect();
        }
        return code;
    }

    /**
     * Matches the status tags anywhere in the reply, without section scoping, so a repeated tag
     * overwrites the earlier value. Always returns 0; XML and I/O errors only stop parsing early
     * with the fields read so far.
     */
    private static int parseStorageStatus(InputStream in, RecorderInfo[] recorderInfo) {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser pullParser = factory.newPullParser();
            pullParser.setInput(in, "utf-8");
            int eventType = pullParser.getEventType();
            while(eventType != XmlPullParser.END_DOCUMENT) {
                switch(eventType) {
                    case XmlPullParser.START_DOCUMENT: {
                        break;
                    }
                    case XmlPullParser.START_TAG: {
                        String tag = pullParser.getName();
                        // Each flag is true for any nonzero value.
                        if (tag.equals("record"))
                        {
                            int record = Integer.parseInt( pullParser.nextText() );
                            recorderInfo[0].statusInfo.isRecording = record != 0;
                        }
                        if (tag.equals("diskstatus"))
                        {
                            int diskstatus = Integer.parseInt( pullParser.nextText() );
                            recorderInfo[0].statusInfo.isDiskExist = diskstatus != 0;
                        }
                        if (tag.equals("diskspace"))
                        {
                            int diskspace = Integer.parseInt( pullParser.nextText() );
                            recorderInfo[0].statusInfo.diskSize = diskspace;
                        }
                        if (tag.equals("usespace"))
                        {
                            int usespace = Integer.parseInt( pullParser.nextText() );
                            recorderInfo[0].statusInfo.diskUsed = usespace;
                        }
                        if (tag.equals("volate"))
                        {
                            int volate = Integer.parseInt( pullParser.nextText() );
                            recorderInfo[0].statusInfo.battery = volate;
                        }
                        break;
                    }
                }
                eventType = pullParser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Success and failure cannot be told apart from this value.
        return 0;
    }


    /**
     * Sends the current time as whole seconds since the epoch, shifted to local time unless
     * TimeFormats reports UTC mode, and returns the reply's result value or -1. Returns 0 if the
     * parse throws, and throws IOException if connecting fails.
     */
    @SuppressWarnings("WeakerAccess")
    final int syncTime(String url) throws IOException, InterruptedException {
        int code = connect(url);
        if (code == -1) {
            disconnect();
            throw new IOException();
        }
        InputStream is = socket.getInputStream();
        OutputStream os = socket.getOutputStream();
        try {
            try {
                XmlSerializer serializer = XmlPullParserFactory.newInstance().newSerializer();
                PrintWriter writer = new PrintWriter(os);
                serializer.setOutput(writer);
                // <?xml version="1.0" encoding="utf-8"?>
                serializer.startDocument("utf-8", Boolean.FALSE);
                serializer.startTag(null, "message");
                // header
                serializer.startTag(null, "head");
                serializer.startTag(null, "version");
                serializer.text("1.1.1.1");
                serializer.endTag(null, "version");
                serializer.startTag(null, "id");
                serializer.text("1011");
                serializer.endTag(null, "id");
                serializer.endTag(null, "head");
                // body
                serializer.startTag(null, "body");
                serializer.startTag(null, "type");
                serializer.text("3");
                serializer.endTag(null, "type");
                try {
                    long today = Calendar.getInstance().getTimeInMillis();
                    serializer.startTag(null, "timeset");
                    serializer.startTag(null, "datetime");
                    // The time is read while the request is being built, so the sent value is a
                    // few milliseconds before the message goes out.
                    long curTime = System.currentTimeMillis();
                    // In local mode the default zone's offset at this instant is added, including
                    // daylight saving time. For example, 1,000,999 ms plus a +19,800,000 ms
                    // offset is 20,800,999 ms. Integer division below then gives 20,800 s,
                    // dropping the milliseconds.
                    if (TimeFormats.isUtcMode() == 0) {
                        // send local time
                        curTime = curTime + TimeZone.getDefault().getOffset(curTime);
                    }
                    long diff = curTime / 1000;
                    String time = String.valueOf(diff);
                    serializer.text(time);
                    serializer.endTag(null, "datetime");
                    serializer.endTag(null, "timeset");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                serializer.endTag(null, "body");
                // end
                serializer.endTag(null, "message");
                serializer.endDocument();
                serializer.flush();
                writer.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // send with response
                Thread.sleep(100);
                // The reply's result element decides the returned value, and -1 means it was
                // absent.
                return parseResponse(is, modeSecond);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            disconnect();
        }
        return code;
    }

    /**
     * Reads device settings with info request type 1. Returns 1 if timeosd in imageset is nonzero
     * and 0 if it is zero. Returns -1 when the reply cannot be parsed or parsing throws. A
     * failed connection throws IOException rather than returning a value.
     */
    private int isRecording(String url) throws IOException, InterruptedException {
        int code = connect(url);
        if (code == -1) {
            disconnect();
            throw new IOException();
        }
        int status = -1;
        InputStream is = socket.getInputStream();
        OutputStream os = socket.getOutputStream();
        try {
            // Uses info request type 1, whereas the public parseDeviceSettings sends type 0; the
            // same parser handles both replies.
            sendInfoRequest(os, 1);
            // A private RecorderInfo is filled and then dropped; only its timeOdsOpen flag leaves
            // this method.
            RecorderInfo[] recorderInfo = new RecorderInfo[1];
            recorderInfo[0] = new RecorderInfo();
            recorderInfo[0].enabled = true;
            code = parseDeviceSettings(is, recorderInfo);
            if(code == 0) {
                status = recorderInfo[0].deviceImageInfo.timeOdsOpen?1:0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            disconnect();
        }
        return status;
    }

    /**
     * Makes the camera's time overlay match timeOsd. It reads the current value with isRecording,
     * sends an update only if it differs, and returns 0 when no update was sent or otherwise the
     * update's result value, or -1 if that value is missing.
     */
    @SuppressWarnings({"SameParameterValue", "WeakerAccess"})
    final int setTimeOsd(String url, int timeOsd) throws IOException, InterruptedException {
        int status = 0;
        int osd = -1;
        int attempt = 0;
        // Retries while isRecording returns -1, up to six calls, and each call makes up to six
        // connection attempts of its own. An IOException from any call ends the method at once.
        while(osd == -1) {
            osd = isRecording(url);
            attempt = attempt + 1;
            // On the sixth call whatever was returned is replaced by timeOsd, so after six calls
            // the update is skipped and 0 is returned.
            if(attempt > 5) {
                // set timeOsd
                osd = timeOsd;
                break;
            }
        }
        // isRecording yields only 0 or 1, so any timeOsd other than those values always triggers
        // an update. For example, a read of 1 with timeOsd 0 sends the update.
        if(osd != timeOsd) {
            int code = connect(url);
            if (code == -1) {
                disconnect();
                throw new IOException();
            }
            InputStream is = socket.getInputStream();
            OutputStream os = socket.getOutputStream();
            try {
                try {
                    XmlSerializer serializer = XmlPullParserFactory.newInstance().newSerializer();
                    PrintWriter writer = new PrintWriter(os);
                    serializer.setOutput(writer);
                    // <?xml version="1.0" encoding="utf-8"?>
                    serializer.startDocument("utf-8", Boolean.FALSE);
                    serializer.startTag(null, "message");
                    // header
                    serializer.startTag(null, "head");
                    serializer.startTag(null, "version");
                    serializer.text("1.1.1.1");
                    serializer.endTag(null, "version");
                    serializer.startTag(null, "id");
                    serializer.text("1011");
                    serializer.endTag(null, "id");
                    serializer.endTag(null, "head");
                    // body
                    serializer.startTag(null, "body");
                    serializer.startTag(null, "type");
                    // This command reuses the id sent by syncTime, with the type field set to 1
                    // instead of 3.
                    serializer.text("1");
                    serializer.endTag(null, "type");
                    serializer.startTag(null, "imageset");
                    serializer.startTag(null, "mainres");
                    serializer.text("");
                    serializer.endTag(null, "mainres");
                    serializer.startTag(null, "enctype");
                    serializer.text("0");
                    serializer.endTag(null, "enctype");
                    serializer.startTag(null, "timeosd");
                    // Sent as its decimal text, so 0 becomes "0" and 1 becomes "1".
                    serializer.text(Integer.toString(timeOsd));
                    serializer.endTag(null, "timeosd");
                    serializer.endTag(null, "imageset");
                    serializer.endTag(null, "body");
                    // end
                    serializer.endTag(null, "message");
                    serializer.endDocument();
                    serializer.flush();
                    writer.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // send with response
                    Thread.sleep(100);
                    // The update's result value becomes the return value, and a failure while
                    // parsing leaves status at its initial 0.
                    status = parseResponse(is, modeSecond);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } finally {
                disconnect();
            }
        }
        // Returns 0 also when the current value already matched and no connection was opened for
        // the update.
        return status;
    }

}

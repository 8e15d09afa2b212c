/*
 * Talks to a device over a socket at one host and port, with a new SocketConnection for each
 * request. Each request writes one XML message and then reads the device's XML reply on the same
 * connection. The message has a head holding a version and an id, and a body holding the request
 * fields; every connection is closed in a finally block. uploadFile sends a file descriptor
 * followed by the raw file bytes, and transferFile and parseResult read back an integer result.
 * queryConfig and queryStatus hand the reply stream to parseConfig or parseStatus, which copy
 * element text into the caller's RecorderInfo or DeviceInfo. Errors are printed rather than
 * thrown; when the connection or reply handling fails, uploadFile reports -1 and the queries
 * report null.
 */
package dalladex.lib;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Not public, so only code in dalladex.lib can use it; one instance is bound to one host, and each
 * call makes its own connection.
 */
final class DeviceClient {
    //输出详细信息
    private final boolean verbose = false;

    private final int modeZero = 0;
    private final int modeOne = 1;
    private final int modeTwo = 2;
    private final int modeThree = 3;
    private final int modeFour = 4;
    private final int modeFive = 5;
    private final int modeSix = 6;

    private final int stateZero = 0;
    private final int stateOne = 1;

    //主机地址
    private String host;
    //端口
    private int port;

    /**
     * The port is the camera port (5677, or the dalladex.lib.cameraPort setting); only the host can be chosen.
     */
    DeviceClient(String hostnam) {
        host = hostnam;
        // Integer.getInteger reads a JVM system property, not an environment variable, and falls
        // back to 5677 when the property is absent or not a valid integer.
        port = Integer.getInteger("dalladex.lib.cameraPort", 5677);
    }

    //上传文件
    final int uploadFile(File fileObj) {
        File file = fileObj;

        //如果文件存在开始交互
        file.exists();
        // When the file is missing, no connection is opened, nothing is sent and the method goes
        // straight to returning -1.
        if (file.exists()) {
            SocketConnection cnn = new SocketConnection();
            cnn.setHost(this.host);
            cnn.setPort(this.port);
            try {
                // The descriptor and the file bytes go out on this one connection, so the device
                // receives the XML message first and the raw bytes straight after it, with nothing
                // between them but the end of the XML.
                cnn.open();

                //输入缓冲区
                cnn.getInputStream();
                //获取输出缓冲区
                OutputStream output = cnn.getOutputStream();

                //获取文件大小和名称
                long filelong = file.length();
                // The size is read before the transfer, so the device is told the length the file
                // has at this moment, while the transfer itself reads until end of file.
                String filename = file.getName();

                try {
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    XmlSerializer serializer = factory.newSerializer();

                    // The serializer writes through a buffered PrintWriter on the socket stream;
                    // without the two flushes below, the message could sit in the writer's buffer
                    // while the file bytes are written straight to the stream underneath, putting
                    // them ahead of the header.
                    PrintWriter logWriter = new PrintWriter( output );
                    serializer.setOutput(logWriter);

                    //写入请求通知
                    serializer.startDocument("utf-8", Boolean.FALSE);
                    //消息
                    serializer.startTag(null, "message");
                    //信息头
                    serializer.startTag(null, "head");
                    serializer.startTag(null,"version");
                    serializer.text("1.1.1.1");
                    serializer.endTag(null, "version");
                    serializer.startTag(null,"id");
                    // This is the id this method sends; queryConfig sends 1010 and queryStatus
                    // sends 1015.
                    serializer.text("1013");
                    serializer.endTag(null, "id");
                    serializer.endTag(null, "head");
                    //信息体
                    serializer.startTag(null,"body");
                    //文件名称
                    serializer.startTag(null,"filename");
                    serializer.text(filename);
                    serializer.endTag(null, "filename");
                    //文件类型
                    serializer.startTag(null,"filetype");
                    // filetype, filecrc and fileversion are sent as fixed text, not computed from
                    // the file.
                    serializer.text( "0");
                    serializer.endTag(null, "filetype");
                    //文件大小
                    serializer.startTag(null,"filesize");
                    // file.length() gives the byte count, so a 2048-byte file is sent as the
                    // decimal text 2048.
                    serializer.text( String.valueOf( filelong ) );
                    serializer.endTag(null, "filesize");
                    //CRC
                    serializer.startTag(null,"filecrc");
                    serializer.text("1");
                    serializer.endTag(null, "filecrc");
                    //文件版本
                    serializer.startTag(null,"fileversion");
                    serializer.text("1");
                    serializer.endTag(null, "fileversion");
                    //信息体结束
                    serializer.endTag(null, "body");
                    //消息结束
                    serializer.endTag(null, "message");
                    //文档结束
                    serializer.endDocument();

                    serializer.flush();
                    logWriter.flush();

                }catch( Exception e ) {
                    // A failure while writing the header is only printed; the method still goes on
                    // to send the file bytes.
                    e.printStackTrace();
                }
                //开始发送
                int recv = transferFile(cnn.getOutputStream(), cnn.getInputStream(), file);

                // recv is the number inside the device's result element, or -1 when no result
                // could be read.
                return recv;
            } catch (Exception e) {
                // Reached when open fails or an exception escapes transferFile, such as a result
                // element whose text is not a number; the connection is closed and the method
                // returns -1.
                e.printStackTrace();
            } finally {
                cnn.close();
            }
        }

        return -1;
    }

    //准备传送数据
    private static int transferFile( OutputStream os, InputStream is, File file) {

        // Stays -1 unless parseResult finds a result element.
        int flag = -1;
        int length = 0;

        StringBuffer response = new StringBuffer();
        String temp = new String("</message>");

        FileInputStream fin = null;
        byte[] buffer;
        DataOutputStream dos = null;
        try {

            fin = new FileInputStream(file);
            // Copies in 1024-byte chunks and flushes each one so the data leaves at once; a
            // 2500-byte file goes out as 1024, 1024 and 452 bytes.
            buffer = new byte[1024];

            dos = new DataOutputStream(os);

            while((length = fin.read(buffer, 0, buffer.length)) > 0) {
                dos.write(buffer, 0, length);
                dos.flush();
            }

        }catch( Exception e ) {
            e.printStackTrace();
        }finally {
            try {
                if( fin !=null ) {
                    fin.close();
                }

                // dos is non-null only when the file was opened, so a file that cannot be opened
                // sends nothing and returns -1 without waiting for a reply. The reply is read
                // before dos is closed because closing a DataOutputStream closes the stream it
                // wraps.
                if(dos != null) {
                    flag = parseResult(is);
                }

                if(dos != null) {
                    dos.close();
                }
            }catch(IOException ex) {
                // Only IOException is caught here; a NumberFormatException from parseResult leaves
                // transferFile and is caught in uploadFile.
                ex.printStackTrace();
            }
        }

        return flag;
    }

    /**
     * Reads the device's reply and returns the integer inside the first result element, or -1 if
     * the stream ends or fails before one is seen. For the reply
     * <message><body><result>0</result></body></message> it returns 0.
     */
    private static int parseResult(InputStream is){

        XmlPullParser parser;
        XmlPullParserFactory factory;
        int flag = -1;

        try {
            factory = XmlPullParserFactory.newInstance();
            // With namespace awareness on, getName gives the local name without any prefix, so a
            // prefixed result tag still matches.
            factory.setNamespaceAware( true );
            parser = factory.newPullParser();
            parser.setInput(is, "utf-8");

            int type = parser.getEventType();
            String tagname = "";

            while (type != XmlPullParser.END_DOCUMENT) {

                switch(type) {
                    case XmlPullParser.START_DOCUMENT:

                        break;

                    case XmlPullParser.START_TAG:

                        tagname=parser.getName();
                        if( tagname.equals("result") ) {
                            // nextText moves the parser onto the result end tag, so the check
                            // below sees tagname result and leaves the loop without reading
                            // further from the socket; calling next again would wait for more data
                            // or for the stream to end.
                            flag = Integer.parseInt(parser.nextText());
                        }
                        break;

                    case XmlPullParser.END_TAG:

                        // tagname keeps the last start or end tag name; text and other events
                        // leave it unchanged.
                        tagname=parser.getName();
                        break;
                }//switch

                if(tagname.equals("result")) {
                    break;
                }

                type = parser.next();
            }//while

        }catch (XmlPullParserException e) {
            e.printStackTrace();
        }catch (IOException e) {
            e.printStackTrace();
        }

        return flag;
    }

    //查询配置信息
    final RecorderInfo queryConfig(RecorderInfo recorderInfo) {

        // Sends a config query, message id 1010 with body type 0, and fills recorderInfo from the
        // reply. On success the same object comes back with enabled true; if opening, reading or
        // number parsing fails, enabled is set to false and null is returned.
        SocketConnection cnn = new SocketConnection();
        cnn.setHost(this.host);
        cnn.setPort(this.port);

        try {
            cnn.open();
            OutputStream output = cnn.getOutputStream();

            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlSerializer serializer = factory.newSerializer();

                PrintWriter logWriter = new PrintWriter(output);
                serializer.setOutput(logWriter);

                //写入请求通知
                serializer.startDocument("utf-8", Boolean.FALSE);
                //消息
                serializer.startTag(null, "message");
                //信息头
                serializer.startTag(null, "head");
                serializer.startTag(null,"version");
                serializer.text("1.1.1.1");
                serializer.endTag(null, "version");
                serializer.startTag(null,"id");
                serializer.text("1010");
                serializer.endTag(null, "id");
                serializer.endTag(null, "head");
                //信息体
                serializer.startTag(null,"body");
                //类型
                serializer.startTag(null,"type");
                serializer.text("0");
                serializer.endTag(null, "type");
                //信息体结束
                serializer.endTag(null, "body");
                //消息结束
                serializer.endTag(null, "message");
                //文档结束
                serializer.endDocument();

                serializer.flush();
                logWriter.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // enabled is set before parsing so that a reply that parses through keeps it true; an
            // exception from parseConfig jumps to the catch below, skips this return and ends with
            // enabled false.
            recorderInfo.enabled =true;
            return parseConfig(cnn.getInputStream(), recorderInfo);
        } catch (Exception e) {
           e.printStackTrace();
        } finally {
            cnn.close();
        }

        recorderInfo.enabled =false;
        return null;
    }

    /**
     * Walks the reply and copies the text of known leaf elements into the sub-objects of
     * recorderInfo, choosing the sub-object by the enclosing section. kState holds the section
     * last opened: sysinfo 0, imageset 1, gsensorset 2, diskset 3, wifiset 4, formatop 5, keyset
     * 6, and -1 outside any section. For <imageset><mainres>3</mainres></imageset>, imageset sets
     * 1, mainres is read under state 1 and stores 3 in deviceImageInfo.mainRes, and the imageset
     * end tag resets the state to -1.
     */
    private static RecorderInfo parseConfig(InputStream is, RecorderInfo recorderInfo) {

        XmlPullParser parser;
        XmlPullParserFactory factory;
        int kState = -1;
        int keyState;

        try {
            factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware( true );
            parser = factory.newPullParser();
            parser.setInput(is, "utf-8");

            int type = parser.getEventType();

            while (type != XmlPullParser.END_DOCUMENT) {

                switch(type) {
                    case XmlPullParser.START_DOCUMENT:

                        break;

                    case XmlPullParser.START_TAG:

                        String tagname = parser.getName();
                        if( tagname.equals( "sysinfo") ) {
                            kState = 0;
                        }else if( tagname.equals( "imageset") ) {
                            kState = 1;
                        }else if( tagname.equals( "gsensorset" ) ) {
                            kState = 2;
                        }else if( tagname.equals( "diskset" ) ) {
                            kState = 3;
                        }else if( tagname.equals( "wifiset" ) ) {
                            kState = 4;
                        }else if( tagname.equals( "formatop" ) ) {
                            kState = 5;
                        }else if( tagname.equals( "keyset" ) ) {
                            kState = 6;
                        }

                        // Leaf tags inherit the section state, because only section names change
                        // kState and leaf end tags are ignored below.
                        keyState = kState;

                        // States 4 and 5, wifiset and formatop, have no branch here, so elements
                        // inside those sections are passed over and their values are not stored.
                        if (keyState == 0) {

                            if( tagname.equals("sn") ) {
                                // The sub-objects such as recorderInfo.deviceInfo are written into
                                // directly, so they have to exist before the call.
                                recorderInfo.deviceInfo.sn = parser.nextText();
                            }
                            if( tagname.equals("devtype") ) {
                                recorderInfo.deviceInfo.devType = parser.nextText();
                            }
                            if( tagname.equals("hwversion") ) {
                                recorderInfo.deviceInfo.hwVersion = parser.nextText();
                            }
                            if( tagname.equals("swversion") ) {
                                recorderInfo.deviceInfo.swVersion = parser.nextText();
                            }
                            if( tagname.equals("releasedate") ) {
                                recorderInfo.deviceInfo.releaseDate = parser.nextText();
                            }

                        }else if( keyState == 1 ) {

                            if( tagname.equals( "mainres" ) ) {
                                // Integer.parseInt accepts only decimal integer text; an empty or
                                // non-numeric value throws NumberFormatException, which this
                                // method does not catch, so the caller's handler ends the parse.
                                recorderInfo.deviceImageInfo.mainRes = Integer.parseInt(parser.nextText());
                            }
                            if( tagname.equals( "subres" ) ) {
                                recorderInfo.deviceImageInfo.subRes = Integer.parseInt(parser.nextText());
                            }
                            if( tagname.equals( "quality" ) ) {
                                recorderInfo.deviceImageInfo.quality = Integer.parseInt(parser.nextText());
                            }
                            if( tagname.equals( "enctype" ) ) {
                                recorderInfo.deviceImageInfo.encType = Integer.parseInt(parser.nextText());
                            }
                            if( tagname.equals( "timeosd" ) ) {
                                // On/off values become booleans by comparing with zero: 0 gives
                                // false, and 1 or any other integer gives true.
                                recorderInfo.deviceImageInfo.timeOdsOpen = Integer.parseInt(parser.nextText()) != 0;
                            }
                            if( tagname.equals( "userosd" ) ) {
                                recorderInfo.deviceImageInfo.userOds = parser.nextText();
                            }

                        }else if( keyState == 2 ) {

                            if( tagname.equals( "enable" ) ) {
                                recorderInfo.gSensorInfo.enabled = Integer.parseInt(parser.nextText()) != 0;
                            }
                            if( tagname.equals( "level" ) ) {
                                recorderInfo.gSensorInfo.level = Integer.parseInt(parser.nextText());
                            }

                        }else if( keyState == 3 ) {

                            if( tagname.equals( "overwrite" ) ) {
                                recorderInfo.diskSetInfo.overwrite = Integer.parseInt(parser.nextText()) != 0;
                            }
                            if( tagname.equals( "packtime" ) ) {
                                recorderInfo.diskSetInfo.packageTime = Integer.parseInt(parser.nextText());
                            }
                            if( tagname.equals( "recordmode" ) ) {
                                recorderInfo.diskSetInfo.recorderMode = Integer.parseInt(parser.nextText());
                            }
                            if( tagname.equals( "audioswitch" ) ) {
                                recorderInfo.diskSetInfo.enableAudio = Integer.parseInt(parser.nextText()) != 0;
                            }


                        }else if( keyState == 6 ) {
                            if( tagname.equals( "mode" ) ) {
                                recorderInfo.blKeyInfo.mode = Integer.parseInt(parser.nextText());
                            }
                            if( tagname.equals( "recordtime" ) ) {
                                recorderInfo.blKeyInfo.recordTime = Integer.parseInt(parser.nextText());
                            }
                            if( tagname.equals( "photocount" ) ) {
                                recorderInfo.blKeyInfo.photoCount = Integer.parseInt(parser.nextText());
                            }
                        }

                        break;

                    case XmlPullParser.END_TAG:

                        String tnam = parser.getName();
                        // Only the end of a section tag clears the state, so a leaf that sits
                        // outside every section, such as sn directly under body, is not stored.
                        if( tnam.equals( "sysinfo") ||
                                tnam.equals( "imageset") ||
                                tnam.equals( "gsensorset" ) ||
                                tnam.equals( "diskset" ) ||
                                tnam.equals( "wifiset" ) ||
                                tnam.equals( "formatop" ) ||
                                tnam.equals( "keyset" ) ) {
                            kState = -1;
                        }

                        break;
                }//switch

                // After nextText the parser already sits on that element's end tag, so next moves
                // past it and the switch never sees that end tag.
                type = parser.next();
            }//while

        }catch (XmlPullParserException e) {
            e.printStackTrace();
        }catch (IOException e) {
            e.printStackTrace();
        }

        // Also returned after an XML or I/O error, so recorderInfo may be only partly filled.
        return recorderInfo;
    }

    //查询系统状态
    final DeviceInfo queryStatus(DeviceInfo info, int tp) {

        // Sends message id 1015 with the caller's tp as the body type and fills info from the
        // reply. It returns info on success and null when opening the connection or handling the
        // reply throws; tp is sent as decimal text, so 1 becomes <type>1</type>.
        SocketConnection cnn = new SocketConnection();
        cnn.setHost(this.host);
        cnn.setPort(this.port);

        try {
            cnn.open();
            OutputStream output = cnn.getOutputStream();

            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlSerializer serializer = factory.newSerializer();

                PrintWriter logWriter = new PrintWriter(output);
                serializer.setOutput(logWriter);

                //写入请求通知
                serializer.startDocument("utf-8", Boolean.FALSE);
                //消息
                serializer.startTag(null, "message");
                //信息头
                serializer.startTag(null, "head");
                serializer.startTag(null,"version");
                serializer.text("1.1.1.1");
                serializer.endTag(null, "version");
                serializer.startTag(null,"id");
                serializer.text("1015");
                serializer.endTag(null, "id");
                serializer.endTag(null, "head");
                //信息体
                serializer.startTag(null,"body");
                //类型
                serializer.startTag(null,"type");
                serializer.text( String.valueOf( tp ) );
                serializer.endTag(null, "type");
                //信息体结束
                serializer.endTag(null, "body");
                //消息结束
                serializer.endTag(null, "message");
                //文档结束
                serializer.endDocument();

                serializer.flush();
                logWriter.flush();

            }catch( Exception e ) {
                e.printStackTrace();
            }

           // A failure while writing the request is only printed; the reply is still read and
           // parsed.
           return parseStatus(cnn.getInputStream(), info);

        }catch (Exception e) {
            e.printStackTrace();
        } finally {
            cnn.close();
        }
        return null;
    }

    /**
     * Works like parseConfig with two sections, productinfo as 0 and sysstatus as 1. Tag names are
     * matched case-sensitively and differ in style, for example DevType and DiskArr under
     * productinfo but hwversion and DiskArry under sysstatus.
     */
    private static DeviceInfo parseStatus(InputStream is, DeviceInfo info) {

        XmlPullParser parser;
        XmlPullParserFactory factory;
        int kState = -1;
        int keyState;

        try {
            factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware( true );
            parser = factory.newPullParser();
            parser.setInput(is, "utf-8");

            int type = parser.getEventType();
            while (type != XmlPullParser.END_DOCUMENT) {

                switch(type) {
                    case XmlPullParser.START_DOCUMENT:

                        break;
                    case XmlPullParser.START_TAG:
                        String tagname = parser.getName();

                        if( tagname.equals( "productinfo" ) ) {
                            kState = 0;
                        }else if( tagname.equals( "sysstatus" ) ) {
                            kState = 1;
                        }

                        keyState = kState;
                        if( keyState == 0 ) {

                            if( tagname.equals("DevType") ) {
                                info.productInfo.type = Integer.parseInt(parser.nextText());
                            }
                            if( tagname.equals("VChnCount") ) {
                                info.productInfo.vChnCount = Integer.parseInt(parser.nextText());
                            }
                            if( tagname.equals("AChnCount") ) {
                                info.productInfo.aChnCount = Integer.parseInt(parser.nextText());
                            }
                            if( tagname.equals("InCount") ) {
                                info.productInfo.inCount = Integer.parseInt(parser.nextText());
                            }
                            if( tagname.equals("OutCount") ) {
                                info.productInfo.outCount = Integer.parseInt(parser.nextText());
                            }
                            if( tagname.equals("SerialCount") ) {
                                info.productInfo.serialCount = Integer.parseInt(parser.nextText());
                            }
                            if( tagname.equals("DiskCount") ) {
                                info.productInfo.diskCount = Integer.parseInt(parser.nextText());
                            }
                            if( tagname.equals("DiskArr") ) {
                                info.productInfo.diskArray = parser.nextText();
                            }
                            if( tagname.equals("AuthRst") ) {
                                info.productInfo.authResult = parser.nextText();
                            }
                            if( tagname.equals("Mac") ) {
                                // The Mac element's text is kept in productInfo.reserved.
                                info.productInfo.reserved = parser.nextText();
                            }

                        }else if( keyState == 1 ) {

                            if( tagname.equals( "hwversion" ) ) {
                                info.systemStat.hardwareVersion = parser.nextText();
                            }
                            if( tagname.equals( "swversion" ) ) {
                                info.systemStat.softwareVersion = parser.nextText();
                            }
                            if( tagname.equals( "mcuversion" ) ) {
                                info.systemStat.mcuVersion = parser.nextText();
                            }
                            if( tagname.equals( "devid" ) ) {
                                info.systemStat.deviceSn = parser.nextText();
                            }
                            if( tagname.equals( "voltage" ) ) {
                                // voltage and temperature must be integer text; a decimal such as
                                // 12.5 throws NumberFormatException, which reaches queryStatus and
                                // makes it return null.
                                info.systemStat.voltage = Integer.parseInt(parser.nextText());
                            }
                            if( tagname.equals( "temperature" ) ) {
                                info.systemStat.temperature = Integer.parseInt(parser.nextText());
                            }
                            if( tagname.equals( "acc" ) ) {
                                info.systemStat.accStatus = Integer.parseInt(parser.nextText());
                            }
                            if( tagname.equals( "lock" ) ) {
                                info.systemStat.powerStatus = Integer.parseInt(parser.nextText());
                            }
                            if( tagname.equals( "iostatus" ) ) {
                                info.systemStat.ioStatus = parser.nextText();
                            }
                            if( tagname.equals( "gsensor" ) ) {
                                info.systemStat.gsensorStatus = parser.nextText();
                            }
                            if( tagname.equals( "gps" ) ) {
                                info.systemStat.gpsStatus = parser.nextText();
                            }
                            // center1 and center2 fill sdStatus and cameraStatus, and lock above
                            // fills powerStatus; the element names differ from the field names.
                            if( tagname.equals( "center1" ) ) {
                                info.systemStat.sdStatus = parser.nextText();
                            }
                            if( tagname.equals( "center2" ) ) {
                                info.systemStat.cameraStatus = parser.nextText();
                            }
                            if( tagname.equals( "DiskArry" ) ) {
                                info.systemStat.storageStatus = parser.nextText();
                            }
                            if( tagname.equals( "G4" ) ) {
                                info.systemStat.modemStatus = parser.nextText();
                            }
                            if( tagname.equals( "WIFI" ) ) {
                                info.systemStat.wifiStatus = parser.nextText();
                            }

                        }



                        break;


                    case XmlPullParser.END_TAG:

                        String tnam = parser.getName();
                        if( tnam.equals( "productinfo" ) ||
                                tnam.equals( "sysstatus" ) ) {
                            // Resetting here keeps tags that follow the section from being read as
                            // part of it.
                            kState = -1;
                        }

                        break;

                }//switch

                type = parser.next();
            }//while

        }catch (XmlPullParserException e) {
            e.printStackTrace();
        }catch (IOException e) {
            e.printStackTrace();
        }

        // info is returned even after an XML or I/O error, possibly partly filled.
        return info;
    }

}//class

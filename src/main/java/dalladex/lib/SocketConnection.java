/*
 * Wraps one TCP client socket. Set host and port first; open then connects and wraps both streams
 * in 1024-byte buffers, and close releases everything so open can run again.
 */
package dalladex.lib;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

final class SocketConnection implements CopyableMarker {
    private final boolean keepAlive = false;

    private String host = null;
    private int port = 0;

    private Socket socket = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;

    /**
     * Copies only host and port. The copy starts unconnected and must be opened on its own.
     */
    @Override
    public final CopyableMarker clone() {
        SocketConnection c = new SocketConnection();

        c.host = this.host;
        c.port = this.port;

        return c;
    }

    SocketConnection() {}

    public  final void setHost(String h) {
        host = h;
    }

    public final void setPort(int p) {
        port = p;
    }

    public final String getHost() {
        return host;
    }

    public final int getPort() {
        return port;
    }

    /**
     * Each call builds a new Socket and streams and overwrites the fields, so close an open
     * connection first. The connect timeout is in milliseconds. A failed connect throws
     * IOException and leaves the stream fields as they were.
     */
    public final void open() throws IOException {
        InetSocketAddress inetSocketAddress = new InetSocketAddress(getHost(), getPort());
        socket = new Socket();
        socket.connect(inetSocketAddress, 10000000);

        inputStream = new BufferedInputStream(socket.getInputStream(), 1024);
        outputStream = new BufferedOutputStream(socket.getOutputStream(), 1024);
    }

    /**
     * Each close runs in its own try, so a failure on one still lets the others close. The fields
     * are then nulled, and the getters return null until the next open.
     */
    public final void close() {
        try {
            if(inputStream != null) {
                inputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if(outputStream != null) {
                outputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if(socket != null) {
                socket.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        inputStream = null;
        outputStream = null;
        socket = null;
    }

    public final InputStream getInputStream() {
        return inputStream;
    }

    public final OutputStream getOutputStream() {
        return outputStream;
    }
}

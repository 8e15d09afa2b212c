/*
 * Stand-in for the dashcam firmware server that dalladex.lib's FirmwareUpdater asks for the latest
 * camera firmware and downloads it from (AppConfig.getServerUrl()), a server that can't be had. A
 * small HTTP server on loopback (JDK com.sun.net.httpserver + Gson) holding firmware files named
 * "<model>-<version>.sw":
 * - GET /api/GetFirmware?swversion=V answers {"upgradeneeded":"yes"|"no","swversion","url"} for
 *   the newest file of V's family (same first letter; else the newest of all), "yes" when its
 *   version is above V; the url is where this server serves the file. With no file held it
 *   answers "no" with V itself. Without swversion it answers 400.
 * - GET /firmware/{name} serves the file's bytes (404 when unknown).
 *
 * In-process: FirmwareServer.start(port) (0 = a free port), then putFirmware(name, bytes),
 * baseUrl(); standalone: main([port [file.sw...]]) serving the given files.
 */
package firmwareserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

public final class FirmwareServer {
    private final HttpServer server;
    private final Map<String, byte[]> files = new LinkedHashMap<>();

    private FirmwareServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static FirmwareServer start(int port) throws IOException {
        return new FirmwareServer(port);
    }

    /** Scheme, host and port, without a trailing slash (the library appends /api/...). */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Holds a firmware file; its name must end in "-<version>.sw". */
    public synchronized void putFirmware(String name, byte[] bytes) {
        if (version(name) == null) {
            throw new IllegalArgumentException("not <model>-<version>.sw: " + name);
        }
        files.put(name, bytes.clone());
    }

    public static void main(String[] args) throws IOException {
        FirmwareServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8084);
        for (int i = 1; i < args.length; i++) {
            Path p = Paths.get(args[i]);
            s.putFirmware(p.getFileName().toString(), Files.readAllBytes(p));
        }
        System.out.println("[firmware] listening at " + s.baseUrl() + " with " + s.files.keySet()
                + " (the library's AppConfig.getServerUrl() should give it)");
    }

    private static String version(String name) {
        int dash = name.lastIndexOf('-');
        int ext = name.lastIndexOf(".sw");
        return dash != -1 && ext == name.length() - 3 && ext > dash + 1 ? name.substring(dash + 1, ext) : null;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String raw = exchange.getRequestURI().getRawQuery();
        byte[] bytes = new byte[0];
        String type = "application/json";
        int status = 404;
        if (!"GET".equals(exchange.getRequestMethod())) {
            status = 405;
        } else if (path.equals("/api/GetFirmware")) {
            String current = null;
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                if (pair.startsWith("swversion=")) {
                    current = URLDecoder.decode(pair.substring(10), "UTF-8");
                }
            }
            if (current == null || current.isEmpty()) {
                status = 400;
            } else {
                String best = null;
                for (String name : files.keySet()) {
                    if (best == null || better(name, best, current.charAt(0))) {
                        best = name;
                    }
                }
                JsonObject reply = new JsonObject();
                String latest = best == null ? current : version(best);
                reply.addProperty("upgradeneeded", latest.compareTo(current) > 0 ? "yes" : "no");
                reply.addProperty("swversion", latest);
                if (best != null) {
                    reply.addProperty("url", baseUrl() + "/firmware/" + best);
                }
                status = 200;
                bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
            }
        } else if (path.startsWith("/firmware/") && files.containsKey(path.substring(10))) {
            status = 200;
            type = "application/octet-stream";
            bytes = files.get(path.substring(10));
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Whether firmware a beats b: same family as the camera first, then the higher version. */
    private static boolean better(String a, String b, char family) {
        boolean fa = version(a).charAt(0) == family;
        boolean fb = version(b).charAt(0) == family;
        return fa != fb ? fa : version(a).compareTo(version(b)) > 0;
    }
}

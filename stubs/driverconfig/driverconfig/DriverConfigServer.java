/*
 * Stand-in for the driver configuration server that dalladex.lib's UserConfig fetches thresholds
 * from (AppConfig.getBaseUrl() + /sdk/GetDriverConfiguration), a server that can't be had. A small
 * HTTP server on loopback (JDK com.sun.net.httpserver + Gson):
 * GET /sdk/GetDriverConfiguration?driverid=&customername=&customerid=&clientid= with header
 * pass_string: FROM_SDK answers {"userconf":{...}} with the driver's own configuration, else the
 * one of the driver's fleet (clientid), else the server's default; each is a map of UserConfig's
 * keys (brakingThresh, corneringThresh, upperspeedconf, speedThresh, modeofoperation,
 * voicenotification, tgseverity, lanedriftseverity, tgsensitivity) to values. Without the header
 * it answers 403, without driverid 400.
 *
 * In-process: DriverConfigServer.start(port) (0 = a free port), then putDriver/putFleet/
 * putDefault, baseUrl(); standalone: main([port]) with a default configuration.
 */
package driverconfig;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class DriverConfigServer {
    private final Gson gson = new Gson();
    private final HttpServer server;
    private final Map<String, Map<String, String>> drivers = new HashMap<>();
    private final Map<String, Map<String, String>> fleets = new HashMap<>();
    private Map<String, String> defaults = new LinkedHashMap<>();

    private DriverConfigServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static DriverConfigServer start(int port) throws IOException {
        return new DriverConfigServer(port);
    }

    /** Scheme, host and port, without a trailing slash (the library appends /sdk/...). */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void putDriver(String driverId, Map<String, String> config) {
        drivers.put(driverId, new LinkedHashMap<>(config));
    }

    public synchronized void putFleet(String clientId, Map<String, String> config) {
        fleets.put(clientId, new LinkedHashMap<>(config));
    }

    public synchronized void putDefault(Map<String, String> config) {
        defaults = new LinkedHashMap<>(config);
    }

    public static void main(String[] args) throws IOException {
        DriverConfigServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8083);
        Map<String, String> config = new LinkedHashMap<>();
        config.put("brakingThresh", "4.5");
        config.put("corneringThresh", "4.0");
        config.put("speedThresh", "10");
        config.put("upperspeedconf", "120");
        config.put("tgseverity", "10");
        s.putDefault(config);
        System.out.println("[driverconfig] listening at " + s.baseUrl()
                + " (the library's AppConfig.getBaseUrl() should give it)");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        JsonObject reply = new JsonObject();
        int status;
        String driverId = query.get("driverid");
        if (!"GET".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().equals("/sdk/GetDriverConfiguration")) {
            status = 404;
        } else if (!"FROM_SDK".equals(exchange.getRequestHeaders().getFirst("pass_string"))) {
            status = 403;
        } else if (driverId == null || driverId.isEmpty()) {
            status = 400;
            reply.addProperty("message", "driverid is missing");
        } else {
            Map<String, String> config = drivers.get(driverId);
            if (config == null) {
                config = fleets.getOrDefault(query.get("clientid"), defaults);
            }
            status = 200;
            reply.add("userconf", gson.toJsonTree(config));
        }
        byte[] bytes = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

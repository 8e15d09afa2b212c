/*
 * Stand-in for the fleet API that dalladex.lib's CameraValidator asks through the Hawk-signed
 * ApiClient (fleet configuration at https://api-dev.fleet-service.example, camera validity at
 * https://api-dev.example), a server that can't be had. A small HTTP server on loopback (JDK
 * com.sun.net.httpserver + Gson) that checks each request's Hawk Authorization header with
 * hawk-core's HawkServer against the credentials it knows (401 and a WWW-Authenticate challenge
 * when missing, unknown or not matching the method, URL and time), then answers from the fleets it
 * holds:
 * - GET /v1/fleets/{org}/configuration/{vehicleId}: the fleet's {"packages":[...],"active":bool}
 *   (LMConfig); inactive when the vehicle is not one of the fleet's.
 * - GET /v1/fleets/{org}/cameras/{vehicleId}: {"active":bool} of that camera.
 * An unknown fleet, or a camera the fleet does not have, gives 404.
 *
 * In-process: FleetApi.start(port) (0 = a free port) knowing the library's Hawk credentials, then
 * putFleet(...), putCamera(...), baseUrl(); standalone: main([port]) with fleet ORG1 (Video),
 * camera VEH1.
 */
package fleetapi;

import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.wealdtech.hawk.HawkCredentials;
import com.wealdtech.hawk.HawkServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FleetApi {
    /** The Hawk key id and key that dalladex.lib's ApiClient signs with. */
    public static final String LIBRARY_KEY_ID = "YOUR_HAWK_KEY_ID";
    public static final String LIBRARY_KEY = "YOUR_HAWK_KEY";

    private final Gson gson = new Gson();
    private final HttpServer server;
    private final HawkServer hawk = new HawkServer.Builder().build();
    private final Map<String, HawkCredentials> credentials = new HashMap<>();
    private final Map<String, Fleet> fleets = new HashMap<>();

    private static final class Fleet {
        List<String> packages;
        boolean active;
        final Map<String, Boolean> cameras = new LinkedHashMap<>();
    }

    private FleetApi(int port) throws IOException {
        addCredentials(LIBRARY_KEY_ID, LIBRARY_KEY);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static FleetApi start(int port) throws IOException {
        return new FleetApi(port);
    }

    /** Scheme, host and port, without a trailing slash (the library appends /v1/fleets/...). */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Hawk credentials (SHA-256) this API accepts. */
    public synchronized void addCredentials(String keyId, String key) {
        credentials.put(keyId, new HawkCredentials.Builder().keyId(keyId).key(key)
                .algorithm(HawkCredentials.Algorithm.SHA256).build());
    }

    /** Adds or replaces a fleet with its packages (e.g. "Video") and active flag. */
    public synchronized void putFleet(String org, boolean active, String... packages) {
        Fleet fleet = fleets.computeIfAbsent(org, k -> new Fleet());
        fleet.active = active;
        fleet.packages = Arrays.asList(packages);
    }

    /** Adds or replaces a camera (by vehicle id) of an existing fleet. */
    public synchronized void putCamera(String org, String vehicleId, boolean active) {
        fleets.get(org).cameras.put(vehicleId, active);
    }

    public static void main(String[] args) throws IOException {
        FleetApi api = start(args.length > 0 ? Integer.parseInt(args[0]) : 8082);
        api.putFleet("ORG1", true, "Video");
        api.putCamera("ORG1", "VEH1", true);
        System.out.println("[fleetapi] listening at " + api.baseUrl() + " (fleet ORG1, camera VEH1; point the library at it:"
                + " -Ddalladex.lib.fleetConfigUrl=" + api.baseUrl() + " -Ddalladex.lib.fleetApiUrl=" + api.baseUrl() + ")");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        JsonObject reply = new JsonObject();
        int status;
        String[] parts = exchange.getRequestURI().getPath().split("/");
        if (!authenticated(exchange)) {
            status = 401;
            reply.addProperty("message", "Hawk authentication failed");
            exchange.getResponseHeaders().set("WWW-Authenticate", hawk.generateAuthenticateHeader());
        } else if (!"GET".equals(exchange.getRequestMethod())) {
            status = 405;
        } else if (parts.length != 6 || !parts[1].equals("v1") || !parts[2].equals("fleets")
                || !(parts[4].equals("configuration") || parts[4].equals("cameras"))) {
            status = 404;
        } else {
            Fleet fleet = fleets.get(parts[3]);
            String vehicleId = parts[5];
            if (fleet == null) {
                status = 404;
                reply.addProperty("message", "unknown fleet");
            } else if (parts[4].equals("configuration")) {
                status = 200;
                JsonArray packages = new JsonArray();
                fleet.packages.forEach(packages::add);
                reply.add("packages", packages);
                reply.addProperty("active", fleet.active && fleet.cameras.containsKey(vehicleId));
            } else if (!fleet.cameras.containsKey(vehicleId)) {
                status = 404;
                reply.addProperty("message", "unknown camera");
            } else {
                status = 200;
                reply.addProperty("active", fleet.active && fleet.cameras.get(vehicleId));
            }
        }
        byte[] bytes = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Checks the Hawk header against the URL the client signed (host and port as it sent them). */
    private boolean authenticated(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Hawk ")) {
            return false;
        }
        try {
            ImmutableMap<String, String> fields = hawk.splitAuthorizationHeader(header);
            HawkCredentials creds = credentials.get(fields.get("id"));
            if (creds == null) {
                return false;
            }
            URI uri = URI.create("http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI());
            hawk.authenticate(creds, uri, exchange.getRequestMethod(), fields, null, false);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}

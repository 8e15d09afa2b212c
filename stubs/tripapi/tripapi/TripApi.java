/*
 * Stand-in for the trip API that dalladex.lib's TripStore uploads trips and events to
 * (https://api.tripsync.example: /authenticate, /trip/details, /trip/events), a server that can't
 * be had. A small HTTP server on loopback (JDK com.sun.net.httpserver + Gson):
 * - POST /authenticate {"username"} gives 200 {"x-access-token"} for a known login name (any
 *   non-empty name when started without names), else 401.
 * - POST /trip/details with header x-access-token stores the trip document under its "_id"
 *   (a re-upload replaces it) and answers 201 {"ok":true,"id"}.
 * - POST /trip/events with that header stores each event of the batch {"_id", counter: event...}
 *   under its trip and counter and answers 201 {"ok":true,"id","eventCounters":[counters]}.
 * An unknown or missing token gives 403; a document without "_id" gives 201 {"ok":false}; a body
 * that is not a JSON object gives 400.
 *
 * In-process: TripApi.start(port, loginNames...) (0 = a free port), then baseUrl(), trip(id),
 * events(id); standalone: main([port [loginName...]]).
 */
package tripapi;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class TripApi {
    private final Gson gson = new Gson();
    private final HttpServer server;
    private final Set<String> loginNames;
    private final Map<String, String> tokens = new HashMap<>(); // token -> login name
    private final Map<String, JsonObject> trips = new LinkedHashMap<>();
    private final Map<String, Map<String, JsonObject>> events = new LinkedHashMap<>();

    private TripApi(int port, String... loginNames) throws IOException {
        this.loginNames = new HashSet<>(Arrays.asList(loginNames));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the trip API on 127.0.0.1:port (0 = a free port); no names = any login name. */
    public static TripApi start(int port, String... loginNames) throws IOException {
        return new TripApi(port, loginNames);
    }

    /** Scheme, host and port, without a trailing slash (the library appends /authenticate etc.). */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The stored trip document, or null. */
    public synchronized JsonObject trip(String id) {
        return trips.get(id);
    }

    /** The stored events of a trip by counter (empty when none). */
    public synchronized Map<String, JsonObject> events(String tripId) {
        return new LinkedHashMap<>(events.getOrDefault(tripId, new LinkedHashMap<>()));
    }

    public static void main(String[] args) throws IOException {
        TripApi api = start(args.length > 0 ? Integer.parseInt(args[0]) : 8081,
                args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : new String[0]);
        System.out.println("[tripapi] listening at " + api.baseUrl()
                + " (point the library at it: -Ddalladex.lib.tripApiUrl=" + api.baseUrl() + ")");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JsonObject reply = new JsonObject();
        int status;
        JsonObject body = null;
        try {
            JsonElement e = gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonElement.class);
            body = e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException ignored) {
            // not JSON
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
        } else if (!path.equals("/authenticate") && !path.equals("/trip/details") && !path.equals("/trip/events")) {
            status = 404;
        } else if (body == null) {
            status = 400;
            reply.addProperty("message", "a JSON object is expected");
        } else if (path.equals("/authenticate")) {
            String name = body.has("username") && body.get("username").isJsonPrimitive() ? body.get("username").getAsString() : "";
            if (name.isEmpty() || (!loginNames.isEmpty() && !loginNames.contains(name))) {
                status = 401;
                reply.addProperty("message", "unknown user");
            } else {
                String token = UUID.randomUUID().toString();
                tokens.put(token, name);
                status = 200;
                reply.addProperty("x-access-token", token);
            }
        } else if (!tokens.containsKey(String.valueOf(exchange.getRequestHeaders().getFirst("x-access-token")))) {
            status = 403;
            reply.addProperty("message", "invalid token");
        } else {
            status = 201;
            String id = body.has("_id") && body.get("_id").isJsonPrimitive() ? body.get("_id").getAsString() : null;
            if (id == null) {
                reply.addProperty("ok", false);
                reply.addProperty("message", "_id is missing");
            } else if (path.equals("/trip/details")) {
                trips.put(id, body);
                reply.addProperty("ok", true);
                reply.addProperty("id", id);
            } else {
                Map<String, JsonObject> tripEvents = events.computeIfAbsent(id, k -> new LinkedHashMap<>());
                JsonArray counters = new JsonArray();
                for (Map.Entry<String, JsonElement> e : body.entrySet()) {
                    if (!e.getKey().equals("_id") && e.getValue().isJsonObject()) {
                        tripEvents.put(e.getKey(), e.getValue().getAsJsonObject());
                        counters.add(e.getKey());
                    }
                }
                reply.addProperty("ok", true);
                reply.addProperty("id", id);
                reply.add("eventCounters", counters);
            }
        }
        byte[] bytes = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

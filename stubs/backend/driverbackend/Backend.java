/*
 * Stand-in for the driver app's REST backend (Constants.BASE_URL), a server that can't be had.
 * A small HTTP server on loopback (JDK com.sun.net.httpserver + Moshi) with only the endpoints the
 * app's Retrofit services call (network/*Service.kt). It keeps drivers, texted codes, session
 * tokens, vehicles and assignments, DVIRs, defect codes, messages and trips in memory, seeded from
 * seed.json beside this file, and computes each reply from what it holds. JSON names are the
 * @Json names of the app's entities. Calls that need a session check the `Session` header (401
 * when unknown). A code it would text is printed instead (and kept, see lastCodeTextedTo).
 *
 * In-process: Backend.start(port) (0 = a free port), then baseUrl(); standalone: main([port]).
 */
package driverbackend;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class Backend {
    /** Date format of the app's ISO8601DateAdapter. */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    private final JsonAdapter<Object> json = new Moshi.Builder().build().adapter(Object.class);
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    private final List<Map<String, Object>> accounts;
    private final List<Map<String, Object>> drivers;
    private final List<Map<String, Object>> installers;
    private final List<Map<String, Object>> vehicles;
    private final List<Map<String, Object>> defectCodes;
    private final List<Map<String, Object>> trips;
    private final List<Map<String, Object>> dvirs = new ArrayList<>();
    /** Assignment events, oldest first: driver_id, date, is_assignment, vehicle_id. */
    private final List<Map<String, Object>> assignments = new ArrayList<>();
    /** Messages with their driver_id, oldest first. */
    private final List<Map<String, Object>> messages = new ArrayList<>();
    private final Map<Integer, String> assigned = new HashMap<>();
    private final Map<String, Integer> codes = new HashMap<>();
    private final Map<Integer, String> textedCodes = new HashMap<>();
    private final Map<String, Integer> sessions = new HashMap<>();
    private final Map<Integer, String> pushTokens = new HashMap<>();
    private int nextId = 1000;

    private Backend(int port) throws IOException {
        Map<String, Object> seed = readSeed();
        accounts = list(seed, "accounts");
        drivers = list(seed, "drivers");
        installers = list(seed, "installers");
        vehicles = list(seed, "vehicles");
        defectCodes = list(seed, "defect_codes");
        trips = list(seed, "trips");
        long now = System.currentTimeMillis();
        for (Map<String, Object> a : list(seed, "assignments")) {
            assign(num(a.get("driver_id")), vehicleById((String) a.get("vehicle_id")),
                    new Date(now - num(a.get("hours_ago")) * 3600_000L));
        }
        for (Map<String, Object> d : list(seed, "dvirs")) {
            storeDvir(d, (String) d.get("dvir_id"));
        }
        for (Map<String, Object> m : list(seed, "messages")) {
            m.put("created_date", format(new Date(now - num(m.remove("minutes_ago")) * 60_000L)));
            messages.add(m);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a backend with the seed data on 127.0.0.1:port (0 = a free port). */
    public static Backend start(int port) throws IOException {
        return new Backend(port);
    }

    /** The URL the app's Retrofit uses as its base; ends with a slash. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The last sign-in code texted to the phone number, as the driver's phone would show it. */
    public synchronized String lastCodeTextedTo(String phoneNumber) {
        Map<String, Object> driver = driverByPhone(phoneNumber);
        return driver == null ? null : textedCodes.get(num(driver.get("id")));
    }

    public static void main(String[] args) throws IOException {
        Backend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("[backend] listening at " + backend.baseUrl()
                + " (point the app at it: -Dcom.sellero.driver.BASE_URL=" + backend.baseUrl() + ")");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().substring(1);
        Reply reply;
        try {
            Object body = readBody(exchange.getRequestBody());
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            reply = route(method, path, exchange.getRequestHeaders().getFirst("Session"), body, query);
        } catch (IOException | RuntimeException e) {
            reply = error(400, "Malformed request: " + e);
        }
        System.out.println("[backend] " + method + " /" + path
                + " Channel=" + exchange.getRequestHeaders().getFirst("Channel")
                + " Version=" + exchange.getRequestHeaders().getFirst("Version") + " -> " + reply.status);
        if (reply.body == null) {
            exchange.sendResponseHeaders(reply.status, -1);
        } else {
            byte[] bytes = json.toJson(reply.body).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(reply.status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    @SuppressWarnings("unchecked")
    private Reply route(String method, String path, String token, Object body, Map<String, String> query) {
        boolean post = method.equals("POST");
        if (post && path.equals("authenticate")) return authenticate(body);
        if (post && path.equals("authorize")) return authorize(body);
        if (!post && path.equals("installer_lm_key")) return installerKey(query.get("installer_id"));

        String[] parts = path.split("/");
        if (!path.equals("session") && !path.equals("register_notifications") && !path.equals("driverstats")
                && !path.equals("assign") && !path.equals("unassign") && !path.equals("defect_codes")
                && !parts[0].equals("dvirs") && !path.equals("messages")) {
            return error(404, "No such endpoint: " + method + " /" + path);
        }
        Integer driverId = token == null ? null : sessions.get(token);
        if (driverId == null) return error(401, "Unknown session");

        if (!post && path.equals("session")) return ok(session(driverId, token));
        if (post && path.equals("register_notifications")) {
            pushTokens.put(driverId, (String) ((Map<String, Object>) body).get("token"));
            return new Reply(204, null);
        }
        if (!post && path.equals("driverstats")) return ok(driverStats(driverId));
        if (post && path.equals("assign")) return assignByString(driverId, token, body);
        if (post && path.equals("unassign")) {
            if (!assigned.containsKey(driverId)) return error(409, "No vehicle is assigned to you");
            assign(driverId, null, new Date());
            return new Reply(204, null);
        }
        if (!post && path.equals("defect_codes")) return ok(defectCodes);
        if (post && parts[0].equals("dvirs") && parts.length <= 2) {
            return parts.length == 1 ? createDvir(driverId, body) : updateDvir(parts[1], body);
        }
        if (post && path.equals("messages")) return sendMessages(driverId, body);
        if (!post && path.equals("messages")) return getMessages(driverId, query.get("since"));
        return error(405, method + " is not allowed on /" + path);
    }

    @SuppressWarnings("unchecked")
    private Reply authenticate(Object body) {
        Map<String, Object> driver = driverByPhone((String) ((Map<String, Object>) body).get("phone_number"));
        if (driver == null) return error(401, "Unknown phone number");
        int id = num(driver.get("id"));
        codes.values().removeIf(d -> d == id);
        String code;
        do {
            code = String.format(Locale.US, "%06d", random.nextInt(1_000_000));
        } while (codes.containsKey(code));
        codes.put(code, id);
        textedCodes.put(id, code);
        System.out.println("[backend] text to " + driver.get("phone_number") + ": your sign-in code is " + code);
        return new Reply(204, null);
    }

    @SuppressWarnings("unchecked")
    private Reply authorize(Object body) {
        Integer driverId = codes.remove((String) ((Map<String, Object>) body).get("auth_code"));
        if (driverId == null) return error(401, "auth_code invalid");
        String token = UUID.randomUUID().toString();
        sessions.put(token, driverId);
        return ok(session(driverId, token));
    }

    private Reply installerKey(String installerId) {
        for (Map<String, Object> installer : installers) {
            if (String.valueOf(num(installer.get("installer_id"))).equals(installerId)) {
                Map<String, Object> reply = new LinkedHashMap<>();
                reply.put("key", installer.get("key"));
                return ok(reply);
            }
        }
        return error(404, "Unknown installer");
    }

    /** The Session entity: token, account, driver, assigned vehicle with its latest DVIR, preferences, LMKey. */
    private Map<String, Object> session(int driverId, String token) {
        Map<String, Object> driver = driverById(driverId);
        Map<String, Object> account = find(accounts, "account_id", driver.get("account_id"));
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("first_name", driver.get("first_name"));
        d.put("last_name", driver.get("last_name"));
        d.put("phone_number", driver.get("phone_number"));
        d.put("id", driverId);
        Map<String, Object> session = new LinkedHashMap<>();
        session.put("session_token", token);
        session.put("account_id", driver.get("account_id"));
        session.put("driver", d);
        Map<String, Object> vehicle = vehicleById(assigned.get(driverId));
        if (vehicle != null) {
            session.put("vehicle", vehicle);
            session.put("latest_dvir", latestDvir((String) vehicle.get("vehicle_id")));
        }
        session.put("preferences", account.get("preferences"));
        session.put("LMKey", account.get("LMKey"));
        return session;
    }

    @SuppressWarnings("unchecked")
    private Reply assignByString(int driverId, String token, Object body) {
        String wanted = ((String) ((Map<String, Object>) body).get("vehicle_string")).trim();
        for (Map<String, Object> vehicle : vehicles) {
            if (wanted.equalsIgnoreCase((String) vehicle.get("label"))
                    || wanted.equalsIgnoreCase((String) vehicle.get("vehicle_id"))
                    || wanted.equalsIgnoreCase((String) vehicle.get("vin"))) {
                if (!vehicle.get("vehicle_id").equals(assigned.get(driverId))) {
                    assign(driverId, vehicle, new Date());
                }
                return ok(session(driverId, token));
            }
        }
        return error(409, "No vehicle matches \"" + wanted + "\"");
    }

    /**
     * Assigns the vehicle to the driver (null: unassigns), recording an unassignment for the
     * driver's previous vehicle and for the vehicle's previous driver.
     */
    private void assign(int driverId, Map<String, Object> vehicle, Date date) {
        String previous = assigned.remove(driverId);
        if (previous != null) recordAssignment(driverId, previous, false, date);
        if (vehicle == null) return;
        String vehicleId = (String) vehicle.get("vehicle_id");
        for (Map.Entry<Integer, String> e : new ArrayList<>(assigned.entrySet())) {
            if (e.getValue().equals(vehicleId)) {
                assigned.remove(e.getKey());
                recordAssignment(e.getKey(), vehicleId, false, date);
            }
        }
        assigned.put(driverId, vehicleId);
        recordAssignment(driverId, vehicleId, true, date);
    }

    private void recordAssignment(int driverId, String vehicleId, boolean isAssignment, Date date) {
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("driver_id", driverId);
        a.put("date", date);
        a.put("is_assignment", isAssignment);
        a.put("vehicle_id", vehicleId);
        assignments.add(a);
    }

    /** DriverStatsResponse: a summary of the driver's trips and the driver's assignment events, newest first. */
    private Map<String, Object> driverStats(int driverId) {
        double miles = 0, gallons = 0, hours = 0;
        int count = 0;
        for (Map<String, Object> trip : trips) {
            if (num(trip.get("driver_id")) != driverId) continue;
            miles += ((Number) trip.get("miles")).doubleValue();
            gallons += ((Number) trip.get("gallons")).doubleValue();
            hours += ((Number) trip.get("hours")).doubleValue();
            count++;
        }
        Map<String, Object> summary = new LinkedHashMap<>();
        summary.put("distance_driven", String.format(Locale.US, "%.1f", miles));
        summary.put("mpg", String.format(Locale.US, "%.1f", gallons == 0 ? 0 : miles / gallons));
        summary.put("trips", String.valueOf(count));
        summary.put("hours", String.format(Locale.US, "%.1f", hours));
        List<Object> events = new ArrayList<>();
        for (int i = assignments.size() - 1; i >= 0; i--) {
            Map<String, Object> a = assignments.get(i);
            if (num(a.get("driver_id")) != driverId) continue;
            Map<String, Object> assignment = new LinkedHashMap<>();
            assignment.put("id", i + 1);
            assignment.put("date", format((Date) a.get("date")));
            assignment.put("is_assignment", a.get("is_assignment"));
            assignment.put("vehicle", vehicleById((String) a.get("vehicle_id")).get("label"));
            Map<String, Object> event = new LinkedHashMap<>();
            event.put("assignment", assignment);
            events.add(event);
        }
        Map<String, Object> stats = new LinkedHashMap<>();
        stats.put("summary", summary);
        stats.put("events", events);
        return stats;
    }

    @SuppressWarnings("unchecked")
    private Reply createDvir(int driverId, Object body) {
        Map<String, Object> dvir = (Map<String, Object>) body;
        Object vehicleId = dvir.get("vehicle_id");
        if (vehicleId == null || "".equals(vehicleId)) {
            if (!assigned.containsKey(driverId)) return error(409, "No vehicle is assigned to you");
            dvir.put("vehicle_id", assigned.get(driverId));
        }
        return ok(storeDvir(dvir, String.valueOf(nextId++)));
    }

    @SuppressWarnings("unchecked")
    private Reply updateDvir(String id, Object body) {
        Map<String, Object> stored = find(dvirs, "dvir_id", id);
        if (stored == null) return error(404, "Unknown DVIR " + id);
        Map<String, Object> dvir = (Map<String, Object>) body;
        if (!dvir.containsKey("vehicle_id")) dvir.put("vehicle_id", stored.get("vehicle_id"));
        dvirs.remove(stored);
        return ok(storeDvir(dvir, id));
    }

    /** Stores the DVIR as the latest one of its vehicle under the id, giving its defects their ids. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> storeDvir(Map<String, Object> dvir, String id) {
        dvir.put("dvir_id", id);
        List<Map<String, Object>> defects = (List<Map<String, Object>>) dvir.get("defects");
        if (defects != null) {
            for (int i = 0; i < defects.size(); i++) {
                defects.get(i).put("dvir_id", id);
                Object defectId = defects.get(i).get("defect_id");
                if (defectId == null || "".equals(defectId)) defects.get(i).put("defect_id", id + "-" + (i + 1));
            }
        }
        dvirs.add(dvir);
        return dvir;
    }

    private Map<String, Object> latestDvir(String vehicleId) {
        for (int i = dvirs.size() - 1; i >= 0; i--) {
            if (vehicleId.equals(dvirs.get(i).get("vehicle_id"))) return dvirs.get(i);
        }
        return null;
    }

    /** Stores each message of the driver with a new message_id and the server's time, and returns them. */
    @SuppressWarnings("unchecked")
    private Reply sendMessages(int driverId, Object body) {
        List<Object> reply = new ArrayList<>();
        for (Map<String, Object> sent : (List<Map<String, Object>>) body) {
            Map<String, Object> message = new LinkedHashMap<>();
            message.put("message_id", String.valueOf(nextId++));
            for (String key : new String[] {"reference_id", "message", "from", "to"}) message.put(key, sent.get(key));
            message.put("created_date", format(new Date()));
            message.put("driver_id", driverId);
            messages.add(message);
            reply.add(wire(message));
        }
        return ok(reply);
    }

    /** The driver's messages created after since (all when absent), oldest first. */
    private Reply getMessages(int driverId, String since) {
        Date after = new Date(Long.MIN_VALUE);
        if (since != null) {
            try {
                after = since.matches("\\d+") ? new Date(Long.parseLong(since)) : parse(since);
            } catch (ParseException e) {
                return error(400, "Bad since: " + since);
            }
        }
        List<Object> reply = new ArrayList<>();
        for (Map<String, Object> message : messages) {
            try {
                if (num(message.get("driver_id")) == driverId && parse((String) message.get("created_date")).after(after)) {
                    reply.add(wire(message));
                }
            } catch (ParseException e) {
                throw new IllegalStateException(e);
            }
        }
        return ok(reply);
    }

    private static Map<String, Object> wire(Map<String, Object> message) {
        Map<String, Object> copy = new LinkedHashMap<>(message);
        copy.remove("driver_id");
        return copy;
    }

    private Map<String, Object> driverByPhone(String phoneNumber) {
        if (phoneNumber == null || phoneNumber.replaceAll("\\D", "").isEmpty()) return null;
        for (Map<String, Object> driver : drivers) {
            String digits = ((String) driver.get("phone_number")).replaceAll("\\D", "");
            if (digits.equals(phoneNumber.replaceAll("\\D", ""))) return driver;
        }
        return null;
    }

    private Map<String, Object> driverById(int id) {
        for (Map<String, Object> driver : drivers) {
            if (num(driver.get("id")) == id) return driver;
        }
        return null;
    }

    private Map<String, Object> vehicleById(String id) {
        return id == null ? null : find(vehicles, "vehicle_id", id);
    }

    private static Map<String, Object> find(List<Map<String, Object>> list, String key, Object value) {
        for (Map<String, Object> item : list) {
            if (value != null && value.equals(item.get(key))) return item;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> readSeed() throws IOException {
        try (InputStream in = Backend.class.getResourceAsStream("seed.json")) {
            if (in == null) throw new IOException("seed.json is not on the class path beside Backend");
            return (Map<String, Object>) readBody(in);
        }
    }

    private Object readBody(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        String text = new String(bytes.toByteArray(), StandardCharsets.UTF_8).trim();
        try {
            return text.isEmpty() ? null : integers(json.fromJson(text));
        } catch (RuntimeException e) {
            throw new IOException(e.getMessage());
        }
    }

    /** Moshi reads every JSON number as a Double; whole ones become Integers so they are written back whole. */
    @SuppressWarnings("unchecked")
    private static Object integers(Object value) {
        if (value instanceof Double && (Double) value == Math.rint((Double) value)) return ((Double) value).intValue();
        if (value instanceof List) ((List<Object>) value).replaceAll(Backend::integers);
        if (value instanceof Map) ((Map<String, Object>) value).replaceAll((k, v) -> integers(v));
        return value;
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            // A literal '+' is kept as a plus (the offset of a date), not read as a space.
            query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                    URLDecoder.decode(pair.substring(eq + 1).replace("+", "%2B"), "UTF-8"));
        }
        return query;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Map<String, Object> seed, String key) {
        return (List<Map<String, Object>>) seed.get(key);
    }

    private static int num(Object value) {
        return ((Number) value).intValue();
    }

    private static String format(Date date) {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date);
    }

    private static Date parse(String date) throws ParseException {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(date);
    }

    private static Reply ok(Object body) {
        return new Reply(200, body);
    }

    /** An error reply with the body the app's PrettyErrorsInterceptor reads ({"error": ...}). */
    private static Reply error(int status, String message) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("error", message);
        return new Reply(status, body);
    }

    private static final class Reply {
        final int status;
        final Object body;

        Reply(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }
}

/*
 * Stand-in for Amazon S3, where dalladex.lib's UploadManager and ErrorLogUploader put trip data,
 * event videos, diagnostic streams and error logs (AWS TransferUtility), and whose object URLs the
 * library records (Defaults.baseUrl, the crash storage and diagnostic upload addresses). A plain
 * HTTP server on loopback (JDK com.sun.net.httpserver) keeping objects in memory, path-style
 * (baseUrl() + bucket + "/" + key), with the calls an upload makes:
 * PUT object (plain or aws-chunked body; ETag = MD5), GET/HEAD object, and multipart upload
 * (POST ?uploads, PUT ?partNumber&uploadId, POST ?uploadId to complete, DELETE ?uploadId).
 * Writes must carry an AWS Authorization header (V4 "Credential=KEY/..." or V2 "AWS KEY:...")
 * naming the access key that the Cognito stand-in hands out (stubs/cognito); the signature itself
 * is not checked. Reads are open, as the recorded object URLs are. Errors are S3's XML errors
 * (NoSuchBucket, NoSuchKey, NoSuchUpload, InvalidAccessKeyId).
 *
 * (The served S3Proxy runs in-process, but its jclouds needs Guice 5 and Jackson 2.13 where
 * hawk-core pins Guice 3 for the whole build, so this plain stand-in is used instead.)
 *
 * In-process: S3Storage.start(port, buckets...) (0 = a free port), then baseUrl(), object(bucket,
 * key); standalone: main([port [bucket...]]), which creates the buckets the library names.
 */
package s3storage;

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
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class S3Storage {
    /** The access key pair the Cognito stand-in hands out for these buckets. */
    public static final String ACCESS_KEY_ID = "STANDINACCESSKEY";
    public static final String SECRET_KEY = "stand-in-secret-key";
    /** Buckets that dalladex.lib names in its code. */
    public static final String[] LIBRARY_BUCKETS = {"exceptioninfobucket", "diagnosticdatabucket"};

    private static final Pattern KEY_V4 = Pattern.compile("Credential=([^/,\\s]+)/");
    private static final Pattern KEY_V2 = Pattern.compile("^AWS ([^:]+):");
    private static final Pattern PART = Pattern.compile("<PartNumber>\\s*(\\d+)\\s*</PartNumber>");

    private final HttpServer server;
    private final Map<String, Map<String, byte[]>> buckets = new HashMap<>();
    private final Map<String, TreeMap<Integer, byte[]>> uploads = new HashMap<>(); // id -> parts
    private final Map<String, String> uploadTargets = new HashMap<>(); // id -> bucket/key

    private S3Storage(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts S3 on 127.0.0.1:port (0 = a free port) with these buckets. */
    public static S3Storage start(int port, String... buckets) throws IOException {
        S3Storage s3 = new S3Storage(port);
        for (String bucket : buckets) {
            s3.createBucket(bucket);
        }
        return s3;
    }

    /** The S3 endpoint; object URLs are baseUrl() + bucket + "/" + key. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public synchronized void createBucket(String bucket) {
        buckets.putIfAbsent(bucket, new HashMap<>());
    }

    /** The stored bytes of an object, or null when there is none. */
    public synchronized byte[] object(String bucket, String key) {
        Map<String, byte[]> objects = buckets.get(bucket);
        return objects == null ? null : objects.get(key);
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        S3Storage s3 = start(args.length > 0 ? Integer.parseInt(args[0]) : 9000, LIBRARY_BUCKETS);
        for (int i = 1; i < args.length; i++) {
            s3.createBucket(args[i]);
        }
        System.out.println("[s3] listening at " + s3.baseUrl() + " (access key " + ACCESS_KEY_ID
                + "; point the library at it: -Ddalladex.lib.s3Endpoint=" + s3.baseUrl() + ")");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        int slash = path.indexOf('/');
        String bucket = slash == -1 ? path : path.substring(0, slash);
        String key = slash == -1 ? "" : path.substring(slash + 1);
        byte[] body = readAll(exchange.getRequestBody());
        Map<String, byte[]> objects = buckets.get(bucket);
        boolean write = !method.equals("GET") && !method.equals("HEAD");

        if (write && !ACCESS_KEY_ID.equals(accessKey(exchange.getRequestHeaders().getFirst("Authorization")))) {
            error(exchange, 403, "InvalidAccessKeyId", "The AWS access key Id you provided does not exist in our records.");
        } else if (objects == null) {
            error(exchange, 404, "NoSuchBucket", "The specified bucket does not exist");
        } else if (key.isEmpty()) {
            error(exchange, 400, "InvalidRequest", "A key is expected");
        } else if (method.equals("PUT") && query.containsKey("uploadId")) {
            TreeMap<Integer, byte[]> parts = uploads.get(query.get("uploadId"));
            if (parts == null) {
                error(exchange, 404, "NoSuchUpload", "The specified upload does not exist.");
            } else {
                byte[] data = decode(exchange, body);
                parts.put(Integer.parseInt(query.get("partNumber")), data);
                reply(exchange, 200, md5(data), null);
            }
        } else if (method.equals("PUT")) {
            byte[] data = decode(exchange, body);
            objects.put(key, data);
            reply(exchange, 200, md5(data), null);
        } else if (method.equals("POST") && query.containsKey("uploads")) {
            String id = UUID.randomUUID().toString();
            uploads.put(id, new TreeMap<>());
            uploadTargets.put(id, bucket + "/" + key);
            reply(exchange, 200, null, "<InitiateMultipartUploadResult><Bucket>" + bucket + "</Bucket><Key>" + xml(key)
                    + "</Key><UploadId>" + id + "</UploadId></InitiateMultipartUploadResult>");
        } else if ((method.equals("POST") || method.equals("DELETE")) && query.containsKey("uploadId")) {
            String id = query.get("uploadId");
            TreeMap<Integer, byte[]> parts = uploads.remove(id);
            if (parts == null || !(bucket + "/" + key).equals(uploadTargets.remove(id))) {
                error(exchange, 404, "NoSuchUpload", "The specified upload does not exist.");
            } else if (method.equals("DELETE")) {
                reply(exchange, 204, null, null);
            } else {
                // the parts named in the completion request, in their order
                ByteArrayOutputStream whole = new ByteArrayOutputStream();
                Matcher m = PART.matcher(new String(body, StandardCharsets.UTF_8));
                while (m.find()) {
                    byte[] part = parts.get(Integer.parseInt(m.group(1)));
                    if (part == null) {
                        error(exchange, 400, "InvalidPart", "One or more of the specified parts could not be found.");
                        return;
                    }
                    whole.write(part);
                }
                objects.put(key, whole.toByteArray());
                String etag = md5(whole.toByteArray());
                reply(exchange, 200, null, "<CompleteMultipartUploadResult><Location>" + baseUrl() + bucket + "/" + xml(key)
                        + "</Location><Bucket>" + bucket + "</Bucket><Key>" + xml(key) + "</Key><ETag>\"" + etag
                        + "\"</ETag></CompleteMultipartUploadResult>");
            }
        } else if (method.equals("GET") || method.equals("HEAD")) {
            byte[] data = objects.get(key);
            if (data == null) {
                error(exchange, 404, "NoSuchKey", "The specified key does not exist.");
            } else {
                exchange.getResponseHeaders().set("ETag", "\"" + md5(data) + "\"");
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                if (method.equals("HEAD")) {
                    exchange.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
                    exchange.sendResponseHeaders(200, -1);
                    exchange.close();
                } else {
                    send(exchange, 200, data);
                }
            }
        } else {
            error(exchange, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
        }
    }

    private static String accessKey(String authorization) {
        if (authorization == null) {
            return null;
        }
        Matcher m = KEY_V4.matcher(authorization);
        if (m.find()) {
            return m.group(1);
        }
        m = KEY_V2.matcher(authorization);
        return m.find() ? m.group(1) : null;
    }

    /** The payload of an aws-chunked body ("<hex size>;chunk-signature=..\r\n<data>\r\n" ... size 0). */
    private static byte[] decode(HttpExchange exchange, byte[] body) {
        String sha = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
        String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
        boolean chunked = (sha != null && sha.startsWith("STREAMING-")) || (encoding != null && encoding.contains("aws-chunked"));
        if (!chunked) {
            return body;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (pos < body.length) {
            int eol = pos;
            while (eol + 1 < body.length && !(body[eol] == '\r' && body[eol + 1] == '\n')) {
                eol++;
            }
            String header = new String(body, pos, eol - pos, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(header.split(";")[0].trim(), 16);
            if (size == 0) {
                break;
            }
            out.write(body, eol + 2, size);
            pos = eol + 2 + size + 2;
        }
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            q.put(eq == -1 ? pair : pair.substring(0, eq),
                    eq == -1 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;");
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        reply(exchange, status, null, "<Error><Code>" + code + "</Code><Message>" + message + "</Message></Error>");
    }

    private static void reply(HttpExchange exchange, int status, String etag, String xmlBody) throws IOException {
        if (etag != null) {
            exchange.getResponseHeaders().set("ETag", "\"" + etag + "\"");
        }
        if (xmlBody == null) {
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        send(exchange, status, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xmlBody).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

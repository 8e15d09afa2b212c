/*
 * Stand-in for Amazon Cognito Identity, from which dalladex.lib's UploadManager and ErrorLogUploader
 * (CognitoCachingCredentialsProvider, enhanced flow) get the AWS credentials for their S3 uploads.
 * A small HTTP server on loopback (JDK com.sun.net.httpserver + Gson) speaking the two calls of that
 * flow in the service's JSON 1.1 protocol (POST /, header X-Amz-Target):
 * AWSCognitoIdentityService.GetId {IdentityPoolId} gives a new IdentityId for a known pool, and
 * GetCredentialsForIdentity {IdentityId} gives that identity the key pair it was started with (the
 * S3 stand-in's, see stubs/s3) with a fresh session token, valid for an hour. Unknown pools or
 * identities get ResourceNotFoundException.
 *
 * In-process: Cognito.start(port, accessKeyId, secretKey, poolIds...) (0 = a free port), then
 * baseUrl(); standalone: main([port [poolId...]]) with the S3 stand-in's key pair.
 */
package cognitostub;

import com.google.gson.Gson;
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
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class Cognito {
    /** The identity pool id that dalladex.lib's uploaders name. */
    public static final String LIBRARY_POOL_ID = "YOUR_COGNITO_IDENTITY_POOL_ID";

    private final Gson gson = new Gson();
    private final HttpServer server;
    private final String accessKeyId;
    private final String secretKey;
    private final Set<String> pools;
    private final Map<String, String> identities = new HashMap<>(); // identity id -> pool id

    private Cognito(int port, String accessKeyId, String secretKey, String... poolIds) throws IOException {
        this.accessKeyId = accessKeyId;
        this.secretKey = secretKey;
        this.pools = new HashSet<>(Arrays.asList(poolIds));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static Cognito start(int port, String accessKeyId, String secretKey, String... poolIds) throws IOException {
        return new Cognito(port, accessKeyId, secretKey, poolIds);
    }

    /** The endpoint to give the identity client; ends with a slash. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        String[] pools = args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : new String[] {LIBRARY_POOL_ID};
        Cognito cognito = start(args.length > 0 ? Integer.parseInt(args[0]) : 9001,
                s3storage.S3Storage.ACCESS_KEY_ID, s3storage.S3Storage.SECRET_KEY, pools);
        System.out.println("[cognito] listening at " + cognito.baseUrl()
                + " (point the library at it: -Ddalladex.lib.cognitoEndpoint=" + cognito.baseUrl() + ")");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
        JsonObject request;
        try {
            request = gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
        } catch (RuntimeException e) {
            request = null;
        }
        JsonObject reply = new JsonObject();
        int status = 200;
        if (!"POST".equals(exchange.getRequestMethod()) || request == null || target == null) {
            status = 400;
            reply.addProperty("__type", "SerializationException");
        } else if (target.endsWith(".GetId")) {
            String pool = string(request, "IdentityPoolId");
            if (pool == null || !pools.contains(pool)) {
                status = 400;
                reply.addProperty("__type", "ResourceNotFoundException");
                reply.addProperty("message", "IdentityPool '" + pool + "' not found.");
            } else {
                String region = pool.contains(":") ? pool.substring(0, pool.indexOf(':')) : "eu-west-1";
                String identityId = region + ":" + UUID.randomUUID();
                identities.put(identityId, pool);
                reply.addProperty("IdentityId", identityId);
            }
        } else if (target.endsWith(".GetCredentialsForIdentity")) {
            String identityId = string(request, "IdentityId");
            if (identityId == null || !identities.containsKey(identityId)) {
                status = 400;
                reply.addProperty("__type", "ResourceNotFoundException");
                reply.addProperty("message", "Identity '" + identityId + "' not found.");
            } else {
                JsonObject credentials = new JsonObject();
                credentials.addProperty("AccessKeyId", accessKeyId);
                credentials.addProperty("SecretKey", secretKey);
                credentials.addProperty("SessionToken", UUID.randomUUID().toString());
                credentials.addProperty("Expiration", System.currentTimeMillis() / 1000 + 3600);
                reply.addProperty("IdentityId", identityId);
                reply.add("Credentials", credentials);
            }
        } else {
            status = 400;
            reply.addProperty("__type", "UnknownOperationException");
        }
        byte[] bytes = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.1");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String string(JsonObject o, String name) {
        return o.has(name) && o.get(name).isJsonPrimitive() ? o.get(name).getAsString() : null;
    }
}

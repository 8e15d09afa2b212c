/*
 * Performs Hawk-signed HTTP GET requests and returns the outcome as a PriorityItem, with the
 * status code in priority and the response text in name. sendGetRequest first checks connectivity,
 * installs TlsSocketFactory on older Android releases, signs the request with a lazily created
 * singleton HawkClient, and reads the body through readStream. fetchConfiguration builds a fleet
 * configuration URL from a system-property base and passes the result to RemoteConfig.
 */
package dalladex.lib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.wealdtech.hawk.HawkClient;
import com.wealdtech.hawk.HawkCredentials;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

final class ApiClient {
    private static ApiClient instance;
    private HawkClient hawkClient;

    private ApiClient() {
        // The same SHA-256 Hawk credentials sign every request made in the process.
        HawkCredentials credentials = new HawkCredentials.Builder().keyId("YOUR_HAWK_KEY_ID")
                .key("YOUR_HAWK_KEY").algorithm(HawkCredentials.Algorithm.SHA256).build();
        hawkClient = new HawkClient.Builder().credentials(credentials).build();
    }

    /**
     * There are three outcomes. With no connected active network it returns a "no network" item.
     * After a completed exchange it returns the status code and the body or error body. If an
     * Exception is thrown along the way it returns 500 and "error".
     */
    static PriorityItem sendGetRequest(Context context, String urlString) {
        final int TIMEOUT = 10000;
        final int CONNECT_TIMEOUT = 15000;
        final String GET = "GET";
        final String AUTHORIZATION = "Authorization";

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        boolean networkConnected = networkInfo != null && networkInfo.isConnected() && networkInfo.isConnected();
        if (!networkConnected) {
            return new PriorityItem("no network");
        }

        int httpResult = 0;
        String httpResponse = "";

        HttpURLConnection connectionUrl = null;
        PriorityItem item = new PriorityItem();

        try {
            URL requestUrl = new URL(urlString);

            // The factory is set for the whole process, so every later HttpsURLConnection uses it.
            // If building it fails, the error is printed and the existing factory stays in use.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                // set default SSL socket factory to our new factory
                try {
                    HttpsURLConnection.setDefaultSSLSocketFactory(new TlsSocketFactory());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            connectionUrl = (HttpURLConnection) requestUrl.openConnection();
            connectionUrl.setReadTimeout(TIMEOUT);
            connectionUrl.setConnectTimeout(CONNECT_TIMEOUT);
            connectionUrl.setRequestMethod(GET);
            if (instance == null) instance = new ApiClient();
            connectionUrl.setRequestProperty(AUTHORIZATION,
                    instance.hawkClient.generateAuthorizationHeader(requestUrl.toURI(), GET, null, null, null, null));
            connectionUrl.setDoOutput(false);
            connectionUrl.setDoInput(true);
            connectionUrl.connect();

            httpResult = connectionUrl.getResponseCode();
            try {
                // For error statuses getInputStream throws, so the body is read from
                // getErrorStream instead. If that stream is null or unreadable, name stays empty.
                httpResponse = readStream(connectionUrl.getInputStream());
            } catch (IOException ex) {
                try {
                    InputStream errorStream = connectionUrl.getErrorStream();
                    if (errorStream != null) httpResponse = readStream(errorStream);
                } catch (IOException errorStreamEx) {
                }
            }
            item.priority = httpResult;
            item.name = httpResponse;
        } catch (Exception ex) {
            item.priority = 500;
            item.name = "error";
        } catch (Throwable ex) {
        } finally {
            if (connectionUrl != null) connectionUrl.disconnect();
        }
        return item;
    }

    static RemoteConfig fetchConfiguration(Context context, String host, String fleetId) {
        // host and fleetId are appended without encoding. For example, host "h" and fleetId "7"
        // give base + "/v1/fleets/h/configuration/7".
        String configUrl = System.getProperty("dalladex.lib.fleetConfigUrl", "https://api-dev.fleet-service.example") + "/v1/fleets/" + host + "/configuration/" + fleetId;
        PriorityItem item = sendGetRequest(context, configUrl);
        return new RemoteConfig(item);
    }

    /**
     * readLine strips line terminators, so lines are joined directly: "a\nb" comes back as "ab".
     * The reader is closed even when a read fails.
     */
    private static String readStream(InputStream inStream) throws IOException {
        BufferedReader bReader = new BufferedReader(new InputStreamReader(inStream));
        String line;
        StringBuilder builder = new StringBuilder();
        try {
            while ((line = bReader.readLine()) != null) {
                builder.append(line);
            }
        } finally {
            bReader.close();
        }
        return builder.toString();
    }
}

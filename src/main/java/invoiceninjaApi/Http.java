/*
 * Single HTTP path to the invoicing API: it prefixes api.url to the given path, sends a GET with
 * the api.token header, and reads the whole response body into a string.
 */
package invoiceninjaApi;

import app.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * GETs a path of the invoicing API named in the settings, with its token, and returns the body.
 */
class Http {

    static String get(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(Settings.get("api.url") + path).openConnection();
        connection.setRequestProperty("X-Ninja-Token", Settings.get("api.token"));
        // For an HTTP error status, getInputStream throws IOException, so callers never receive
        // the body of a failed request.
        try (InputStream in = connection.getInputStream()) {
            // The body is decoded as UTF-8 whatever charset the response declares.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}

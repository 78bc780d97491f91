package app.http;

import android.util.Pair;

import java.io.IOException;
import java.util.HashMap;

import app.net.HttpClient;

/**
 * Blocking requests through {@link HttpClient} that return the response body, or throw when the
 * request fails or the server answers with anything but 200.
 */
public class DefaultHttpRequester {
    private final HttpClient client;

    public DefaultHttpRequester(final HttpClient client) {
        this.client = client;
    }

    public String get(final String url, final HashMap<String, String> headers) throws IOException {
        final Pair<Boolean, String> result = client.sendSync(url, headers, null, HttpClient.HttpMethod.GET);
        if (result == null) {
            throw new IOException("No response from " + url);
        }
        if (!result.first) {
            throw new IOException("GET " + url + " failed: " + result.second);
        }
        return result.second;
    }
}

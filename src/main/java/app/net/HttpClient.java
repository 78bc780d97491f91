package app.net;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

/**
 * Executes HTTP requests to retrieve data from a given URL.
 * <p>
 * This client allows the execution of HTTP requests with various HTTP methods (GET, POST, PUT,
 * DELETE). The requests may be synchronous or asynchronous. For asynchronous requests, notification
 * of the request's completion is provided via a supplied callback interface. The client performs
 * no parsing on the results of the request.
 * <p>
 */
public class HttpClient {

    private static final logging.Logger2 LOG = logging.LoggerFactory.getLogger(
        HttpClient.class);

    /**
     * HTTP requests may be either GET, POST, PUT, or DELETE.
     */
    public enum HttpMethod {
        GET, POST, PUT, DELETE
    }

    /**
     * Interface definition for a callback to be invoked when an asynchronous request completes.
     */
    public interface ResponseCallback {

        /**
         * Called when the request has completed normally.
         *
         * @param result the result from the request
         */
        void onSuccess(String result);

        /**
         * Called when the request resulted in an error.
         *
         * @param error the error from the request
         */
        void onError(String error);
    }

    static logging.Logger2 getLogger() {
        return LOG;
    }

    static HttpURLConnection openConnection(String url,
        HashMap headers,
        HashMap fields, HttpMethod method, String payload)
        throws IOException {
        return createConnection(url, headers, fields, method, payload);
    }

    static String readStream(InputStream inputStream)
        throws IOException {
        return readFully(inputStream);
    }

    /**
     * For POST and PUT the body is written here. getOutputStream implicitly connects, so the later
     * connect() adds nothing.
     */
    private static HttpURLConnection createConnection(String urlString,
        HashMap<String, String> headers, HashMap<String, String> fields,
        HttpMethod httpMethod, String payload)
        throws IOException {

        StringBuilder uri = new StringBuilder();
        AtomicBoolean parametersAdded = new AtomicBoolean(false);

        uri.append(urlString);

        // Appends the fields as query parameters
        fields.forEach((key, value) -> appendParam(parametersAdded, uri, key, value));

        URL url = new URL(uri.toString());
        HttpURLConnection client = (HttpURLConnection) url.openConnection();

        // If the factory cannot be built, the failure is only logged and the connection keeps the
        // default socket factory.
        if (client instanceof HttpsURLConnection) {
            try {
                TlsSocketFactory socketFactory = new TlsSocketFactory();
                ((HttpsURLConnection) client).setSSLSocketFactory(socketFactory);
            } catch (Exception e) {
                getLogger().warn(e.getMessage());
            }
        }

        client.setRequestMethod(httpMethod.name());
        // 30 000 ms each: once to connect and once per blocking read.
        client.setReadTimeout(30 * 1000);
        client.setConnectTimeout(30 * 1000);
        // Headers must be set before the body write, since request properties cannot be changed
        // once connected.
        headers.forEach((key, value) -> client.setRequestProperty(key, value));

        switch (httpMethod) {
            case POST:
            case PUT:
                client.setDoOutput(true);
                client.setDoInput(true);
                client.addRequestProperty("Content-Type", "application/json; charset=UTF-8");
                // A null payload is printed as the four characters "null".
                PrintStream os = new PrintStream(client.getOutputStream());
                os.print(payload);
                os.close();
                break;
            default:
                break;
        }

        return client;
    }

    private static void appendParam(AtomicBoolean parametersAdded, StringBuilder uri,
        String key, String value) {
        // getAndSet gives '?' to the first parameter and '&' to the rest. It is an AtomicBoolean
        // because a lambda cannot reassign a local.
        if (!parametersAdded.getAndSet(true)) {
            uri.append('?');
        } else {
            uri.append('&');
        }
        uri.append(key);
        uri.append("=");
        uri.append(value);
    }

    private static void notifySuccess(ResponseCallback callback, String result) {
        callback.onSuccess(result);
    }

    private static void notifyError(ResponseCallback callback, String error) {
        callback.onError(error);
    }

    private static void notifyException(final ResponseCallback callback, final IOException ex) {
        // Only the message is passed on, and it may be null.
        callback.onError(ex.getMessage());
    }

    /**
     * Runs on the executor thread, and callbacks are posted to handler. Only 200 counts as
     * success, so 201 or 204 goes to onError with the error stream's text.
     */
    private static void executeRequest(String urlString,
        HashMap<String, String> headers, HttpMethod httpMethod, String payload, Handler handler,
        ResponseCallback callback) {

        HttpURLConnection client = null;
        try {
            client = createConnection(urlString, headers, new HashMap<>(), httpMethod, payload);
            client.connect();
            if (client.getResponseCode() == HttpURLConnection.HTTP_OK) {
                String result = readFully(client.getInputStream());
                handler.post(() -> notifySuccess(callback, result));
            } else {
                // getErrorStream may return null, and readFully turns that into "".
                String error = readFully(client.getErrorStream());
                handler.post(() -> notifyError(callback, error));
            }
        } catch (IOException ex) {
            getLogger().error(ex.getMessage());
            handler.post(() -> notifyException(callback, ex));
        } finally {
            if (client != null) {
                client.disconnect();
            }
        }
    }

    /**
     * Reads the lines of the stream into one string, without line breaks.
     */
    private static String readFully(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            return "";
        }
        BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder stringBuilder = new StringBuilder();
        // lines() drops line breaks, so "a\nb" reads as "ab". Bytes are decoded with the platform
        // default charset.
        try {
            rd.lines().forEach(stringBuilder::append);
        } catch (UncheckedIOException e) {
            throw e.getCause();
        } finally {
            rd.close();
        }
        return stringBuilder.toString();
    }

    /**
     * perform this request asynchronously
     *
     * @param url Url of the requested resource.
     * @param headers Map with the different header details for the http request.
     * @param payload Payload for POST and PUT requests (can be null for GET).
     * @param httpMethod Type of HTTP method to call.
     * @param callback {@link HttpClient.ResponseCallback}
     */
    public static void sendAsync(final String url, final HashMap<String, String> headers,
        final String payload, final HttpMethod httpMethod, final ResponseCallback callback) {
        // Callbacks run on the main looper. Every call gets its own executor, so concurrent calls
        // do not queue behind each other.
        final Handler handler = new Handler(Looper.getMainLooper());
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(
            () -> executeRequest(url, headers, httpMethod, payload, handler, callback));
        executor.shutdown();
    }

    /**
     * perform this request on a request thread, the calling Thread waits for the result
     *
     * @param url Url of the requested resource.
     * @param headers Map with the different header details for the http request.
     * @param payload Payload for POST and PUT requests (can be null for GET).
     * @param httpMethod Type of HTTP method to call.
     * @return {@link Pair} Returns a {@link Pair} with the result of the request,
     * a first value of true means a normal return, false will be an error.
     * The second is the message result for the request.
     * Null if no result arrived within 90 seconds.
     */
    public static Pair<Boolean, String> sendSync(final String url,
        final HashMap<String, String> headers,
        final String payload, final HttpMethod httpMethod) {

        return new SyncRequest().send(url, headers, payload, httpMethod);
    }

    /**
     * Request state lives in fields, so one instance serves one send at a time; sendSync creates a
     * new instance per call.
     */
    public static class SyncRequest {
        private Handler handler;
        private String url;
        private HashMap<String,String> headers;
        private HttpMethod method;
        private String body;
        private Pair<Boolean,String> result;
        private Object handlerLock = new Object();
        private Object resultLock = new Object();

        private boolean handleMessage(Message msg) {
            // Only what 0 starts the request; any other message is ignored yet reported as
            // handled.
            if (msg.what ==0) {
                performRequest();
            }
            return true;
        }

        private void performRequest() {
            Boolean success = Boolean.FALSE;
            String result;
            HttpURLConnection client = null;
            try {
                client = openConnection(url, headers, new HashMap<>(), method, this.body);
                client.connect();
                success = client.getResponseCode() == HttpURLConnection.HTTP_OK;
                result = success
                    ? readStream(client.getInputStream()) : readStream(client.getErrorStream());
            } catch (IOException ex) {
                getLogger().error(ex.getMessage());
                success = Boolean.FALSE;
                result = ex.getMessage();
            } finally {
                if (client != null) {
                    client.disconnect();
                }
            }
            // Written under resultLock so send() sees it; notifyAll wakes send() if it is already
            // waiting.
            synchronized (resultLock){
                this.result = Pair.create(success, result);
                resultLock.notifyAll();
            }
        }

        public Pair<Boolean, String> send(final String url, final HashMap<String, String> headers,
            final String body, final HttpMethod httpMethod) {
            this.url = url;
            this.headers = headers;
            this.body = body;
            this.method = httpMethod;
            // Cleared first so that a result from an earlier send on this instance is not
            // returned.
            synchronized (resultLock) {
                result = null;
            }

            synchronized (handlerLock) {
                // A new HandlerThread per send; the request message is queued at once.
                if (handler == null) {
                    HandlerThread requestThread = new HandlerThread("HttpClientRequestThread");
                    requestThread.start();
                    handler = new Handler(requestThread.getLooper(), this::handleMessage);
                    Message msg = handler.obtainMessage(0);
                    handler.sendMessage(msg);
                }
            }

            synchronized (resultLock) {
                try {
                    // Checked under the lock in case the result arrived before the wait began. The
                    // wait also ends on timeout or interrupt, when result may still be null.
                    if (result == null) {
                        resultLock.wait(90000); // Wait 90 seconds.
                    }
                } catch (InterruptedException ex) {
                    // Restore the interrupt status for the caller.
                    Thread.currentThread().interrupt();
                }
            }

            synchronized (handlerLock) {
                if (handler != null) {
                    // quit() stops the request thread. A request still running may finish later,
                    // but its result is not returned by this call.
                    handler.getLooper().quit();
                    handler = null;
                }
            }
            return result;
        }
    }
}

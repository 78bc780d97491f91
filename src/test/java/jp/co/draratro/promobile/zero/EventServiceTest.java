package jp.co.draratro.promobile.zero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.util.AppConfig;

import appconfig.GlobalDataStore;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import jp.co.draratro.promobile.zero.common.data.classes.EventDetail;
import jp.co.draratro.promobile.zero.common.data.classes.Key;
import jp.co.draratro.promobile.zero.common.data.classes.LoginMode;
import jp.co.draratro.promobile.zero.common.data.classes.Tokens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.control.ControlServer;
import stubs.event.EventServer;
import stubs.switcher.SwitcherServer;

/**
 * Job 15: on the event service destination the user signs in through the web dialog, the tokens are
 * stored, the event list shows the service's events and the chosen one is stored; Link & Connect
 * links the device to the event and connects to the event's control server; signing out removes the
 * tokens. The stand-in service runs over HTTPS with a certificate this test makes and puts in the
 * JVM's trust store; config.json in the external files dir points the app at it.
 */
@RunWith(RobolectricTestRunner.class)
public class EventServiceTest {

    /** The control server's port, which the app uses with the event's address. */
    private static final int CONTROL_PORT = 11500;

    /** The stand-in services' TLS, with the certificate the device trusts. */
    private static SSLContext tls;

    private EventServer server;

    @Before
    public void startServer() throws Exception {
        tls = serverTls();
        server = startEventService(tls);
    }

    @After
    public void stopServer() {
        server.close();
    }

    /**
     * The stand-in service with two events, over HTTPS, and config.json in the external files dir
     * naming it as the app reads it.
     */
    static EventServer startEventService(SSLContext tls) throws Exception {
        EventServer server = new EventServer("access-0", "refresh-0");
        server.start(0, tls);
        server.putEvent("ev-1", "Morning show", "Running", "127.0.0.1:1", null, null);
        server.putEvent("ev-2", "Rehearsal", "Stopped", "127.0.0.1:1", null, null);
        File config = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "config.json");
        Files.write(config.toPath(), ("{\"Event\": {\"EventManagerAPIURL\": \"" + server.getApiUrl() + "\"}}")
                .getBytes(StandardCharsets.UTF_8));
        // The app reads config.json when it starts, and it started before the test could write it.
        AppConfig.getInstance().init(RuntimeEnvironment.getApplication());
        return server;
    }

    @Test
    public void signInChooseAnEventLinkAndConnectThenSignOut() throws Exception {
        Activity activity = signIn(connectionPage());
        Tokens tokens = GlobalDataStore.getGlobalData(Key.TOKENS, null);
        assertEquals(server.getAccessToken(), tokens.getAccessToken());

        final Activity screen = tap(activity, activity.getString(R.string.select_event_from_here));
        await("the event list", () -> Start.findByText(screen.getWindow().getDecorView(), "Rehearsal") != null);
        tap(screen, "Morning show");
        await("the chosen event stored", () -> GlobalDataStore.getGlobalData(Key.TEMPORARY_EVENT_DETAIL, null) != null);
        EventDetail chosen = GlobalDataStore.getGlobalData(Key.TEMPORARY_EVENT_DETAIL, null);
        assertEquals("ev-1", chosen.getId());

        // The list slides out and the connection page shows the event. With "Stream to the event"
        // on, Link & Connect links the device to the event and logs in to the event's control
        // server, at the event's address, with the access token; the camera screen then listens to
        // the event's switcher. Both servers take the token the user signed in with.
        Start.runClock(1000);
        assertNotNull(Start.findByText(screen.getWindow().getDecorView(), "Morning show"));
        Activity home;
        try (ControlServer control = new ControlServer(LoginMode.SONY_ID.getAuthUsername(), server.getAccessToken());
                SwitcherServer switcher = new SwitcherServer(server.getAccessToken())) {
            control.startTls(CONTROL_PORT, ConnectTest.stationKey(), ConnectTest.KEY_PASSWORD);
            switcher.start(0, tls);
            server.putEvent("ev-1", "Morning show", "Running", "127.0.0.1", null, switcher.getHostAndPort());
            tap(screen, "Stream to the event");
            assertTrue(Start.findByText(screen.getWindow().getDecorView(), "Link and connect").isEnabled());
            Start.tap(screen, "Link and connect");
            Start.announceNetwork();
            ConnectTest.await(() -> control.getDevice() != null);
            ControlServer.Session device = control.getDevice();
            // The service holds the device on the event's first input.
            String deviceId = ((TextView) screen.findViewById(R.id.connection_device_id_value)).getText().toString();
            EventDetail linked = GlobalDataStore.getGlobalData(Key.TEMPORARY_EVENT_DETAIL, null);
            assertEquals(1, linked.getInputIdFromDeviceId(deviceId));

            // The camera screen's header shows the device online; back on the connection page,
            // Disconnect ends the session.
            Activity camera = Start.tap(screen, "#header_moveto_camera_button");
            assertTrue(camera.findViewById(R.id.login_info_online).isShown());
            camera.findViewById(R.id.move_to_home_button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            home = tap(Start.settle(camera), "Connection");
            Start.runClock(1000);
            Start.tap(home, "Disconnect");
            ConnectTest.await(() -> !device.isOpen());
        }

        // Signing out: the dialog opens the app's sign-out page, whose script completes it through
        // the app's bridge. Robolectric runs no script, so the page's calls are made here as the
        // browser makes them once the page has loaded.
        Start.tap(home, "Log out");
        DialogFragment dialog = (DialogFragment) ((FragmentActivity) home).getSupportFragmentManager().findFragmentByTag("logout");
        WebView webView = findWebView(dialog.requireView());
        String url = shadowOf(webView).getLastLoadedUrl();
        home.getAssets().open(url.substring("file:///android_asset/".length())).close();
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        Object bridge = shadowOf(webView).getJavascriptInterface("Android");
        assertEquals(server.getAccessToken(), call(bridge, "getAccessToken"));
        call(bridge, "success", "signed out");
        View page = home.getWindow().getDecorView();
        await("signed out", () -> GlobalDataStore.getGlobalData(Key.TOKENS, null) == null
                && Start.findByText(page, "Log in") != null);
    }

    /** On the connection page: a device name, "Log in", and the service's sign-in page in the dialog. */
    static Activity signIn(Activity activity) throws Exception {
        EditText name = activity.findViewById(R.id.connection_displayname).findViewById(R.id.login_edittext_value);
        name.setText("Camera A");
        activity = Start.tap(activity, "Log in");

        // The dialog's WebView opens the service's sign-in page; the user signs in there and the
        // page sends the browser back to the app's redirect URI with the code.
        DialogFragment dialog = (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("login");
        WebView webView = findWebView(dialog.requireView());
        String redirect = signIn(shadowOf(webView).getLastLoadedUrl());
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request(redirect));
        await("tokens stored", () -> GlobalDataStore.getGlobalData(Key.TOKENS, null) != null);
        return activity;
    }

    /** From the first start to the connection page of the settings: destination, home, Connection. */
    static Activity connectionPage() {
        Activity activity = CameraTest.openCameraScreenOnTheStartsDevice("Event service");
        activity.findViewById(R.id.move_to_home_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return tap(Start.settle(activity), "Connection");
    }

    /** Taps the row showing the text, as a finger on the text reaches the clickable view around it. */
    static Activity tap(Activity activity, String text) {
        View view = Start.findByText(activity.getWindow().getDecorView(), text);
        assertNotNull("\"" + text + "\" is not on the screen", view);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return Start.settle(activity);
    }

    /** The browser's part of signing in: open the page, the service answers with the redirect. */
    private static String signIn(String page) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return true; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** A page script's call on an object the app gave the WebView (addJavascriptInterface). */
    private static Object call(Object bridge, String name, Object... args) throws Exception {
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(JavascriptInterface.class)) {
                method.setAccessible(true);
                return method.invoke(bridge, args);
            }
        }
        throw new AssertionError("no " + name + " on the page's bridge");
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = findWebView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Lets the app's requests finish and their answers reach the main thread, up to 10 s. */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /**
     * A key and certificate for 127.0.0.1 made with keytool; the certificate goes into the JVM's
     * trust store, as a device would have it installed, and the key serves the stand-in's TLS.
     */
    static SSLContext serverTls() throws Exception {
        Path dir = Files.createTempDirectory("event-tls");
        Path keys = dir.resolve("server.p12");
        Path trustFile = dir.resolve("trust.p12");
        for (Path path : new Path[] {dir, keys, trustFile}) {
            path.toFile().deleteOnExit();
        }
        char[] password = "changeit".toCharArray();
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "server", "-keyalg", "EC", "-dname", "CN=127.0.0.1",
                "-ext", "san=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", keys.toString(), "-storepass", "changeit").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keys)) {
            keyStore.load(in, password);
        }
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("event-service", keyStore.getCertificate("server"));
        try (OutputStream out = Files.newOutputStream(trustFile)) {
            trust.store(out, password);
        }
        System.setProperty("javax.net.ssl.trustStore", trustFile.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }
}

package jp.co.draratro.promobile.zero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import appconfig.GlobalDataStore;

import jp.co.draratro.promobile.zero.activity.HomeActivity;
import jp.co.draratro.promobile.zero.common.data.classes.LoginSettingData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import streaming.StreamingManager;
import stubs.control.ControlServer;

/**
 * Job 8: logging in to the control server from the settings' connection page, and out again. The
 * portal server's login takes host, user and password (its port is the stored setting that points
 * the app at this machine); the app reaches it over TLS, checks its certificate against the
 * device's system CA store and the certificate's common name against the host, so a server
 * reached under a name its certificate does not carry is refused before the login.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    static final char[] KEY_PASSWORD = "changeit".toCharArray();

    @Test
    public void loginOnTheConnectionPageLinksTheDeviceAndDisconnectEndsIt() throws Exception {
        try (ControlServer server = startServer()) {
            LoginSettingData portal = new LoginSettingData();
            portal.setPort(String.valueOf(server.getPort()));
            GlobalDataStore.putGlobalData(jp.co.draratro.promobile.zero.common.data.classes.Key.LOGIN_SETTING_DATA, portal);

            Activity activity = connectionPage();
            type(activity, R.id.connection_host, "localhost");
            type(activity, R.id.connection_username, "operator");
            type(activity, R.id.connection_password, "secret");
            type(activity, R.id.connection_displayname, "Cam1");
            final Activity home = Start.tap(activity, "Connect");
            Start.announceNetwork();
            // The certificate is for 127.0.0.1, not for "localhost": no login.
            String refused = home.getString(R.string.error_failed_to_verify_certificate);
            await(() -> Start.findByText(home.getWindow().getDecorView(), refused) != null);
            assertNull(server.getDevice());
            Start.tap(home, "OK");

            type(home, R.id.connection_host, "127.0.0.1");
            Start.tap(home, "Connect");
            await(() -> server.getDevice() != null);
            ControlServer.Session device = server.getDevice();
            assertEquals("Cam1", device.getProperties().get("Network.Service.ConnectionController.TxDisplayName"));
            await(() -> Start.findByText(home.getWindow().getDecorView(), "Disconnect") != null);
            assertTrue(StreamingManager.isConnected());

            Start.tap(home, "Disconnect");
            await(() -> !device.isOpen() && Start.findByText(home.getWindow().getDecorView(), "Connect") != null);
            assertFalse(StreamingManager.isConnected());
        }
    }

    /** A control server for operator/secret, over TLS with a certificate for 127.0.0.1. */
    static ControlServer startServer() throws Exception {
        ControlServer server = new ControlServer("operator", "secret");
        server.startTls(0, stationKey(), KEY_PASSWORD);
        return server;
    }

    /** From a fresh install to the settings' connection page, with the portal server chosen. */
    private static Activity connectionPage() {
        Activity activity = CameraTest.openCameraScreenOnTheStartsDevice("Portal server");
        activity.findViewById(R.id.move_to_home_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity = Start.settle(activity);
        assertTrue(activity instanceof HomeActivity);
        View item = Start.findByText(activity.getWindow().getDecorView(), "Connection");
        assertNotNull(item);
        while (!item.isClickable()) {
            item = (View) item.getParent();
        }
        item.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Types the text into the login field, in place of what it showed. */
    private static void type(Activity activity, int fieldId, String text) {
        TextView field = activity.findViewById(fieldId).findViewById(R.id.login_edittext_value);
        field.requestFocus();
        field.setText(text);
    }

    /**
     * A control server's key, with a certificate for 127.0.0.1 made by the JDK's keytool and
     * installed in the device's system CA store, as a station's operator has it installed (a
     * portal's CA is there already).
     */
    static KeyStore stationKey() throws Exception {
        File file = Files.createTempDirectory("station").resolve("station.p12").toFile();
        file.getParentFile().deleteOnExit();
        file.deleteOnExit();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "station", "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", file.getPath(),
                "-storepass", new String(KEY_PASSWORD), "-keypass", new String(KEY_PASSWORD))
                .redirectErrorStream(true).start();
        assertEquals(0, keytool.waitFor());
        KeyStore key = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file.toPath())) {
            key.load(in, KEY_PASSWORD);
        }
        SystemCaStore.INSTALLED.put("station", key.getCertificate("station"));
        if (Security.getProvider("SystemCaStore") == null) {
            Security.addProvider(new Provider("SystemCaStore", "1.0", "Android's system CA store") {
                {
                    put("KeyStore.AndroidCAStore", SystemCaStore.class.getName());
                }
            });
        }
        return key;
    }

    /**
     * Android's system CA store ("AndroidCAStore"), where the app finds the CA certificates for a
     * station server; the host here has none, so this one holds the certificates a test installs.
     */
    public static final class SystemCaStore extends KeyStoreSpi {
        static final Map<String, Certificate> INSTALLED = Collections.synchronizedMap(new LinkedHashMap<>());

        @Override
        public Key engineGetKey(String alias, char[] password) {
            return null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return INSTALLED.get(alias);
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return INSTALLED.containsKey(alias) ? new Date(0) : null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("read-only");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("read-only");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("read-only");
        }

        @Override
        public void engineDeleteEntry(String alias) throws KeyStoreException {
            throw new KeyStoreException("read-only");
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(INSTALLED.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return INSTALLED.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return INSTALLED.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return false;
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return INSTALLED.containsKey(alias);
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, Certificate> entry : INSTALLED.entrySet()) {
                if (entry.getValue().equals(cert)) {
                    return entry.getKey();
                }
            }
            return null;
        }

        @Override
        public void engineStore(java.io.OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("read-only");
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }

    /** Idles the main looper until the condition holds, for up to 10 s. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}

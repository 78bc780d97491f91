/*
 * Keeps a process-wide record of which network is active and what each interface reports, and
 * pushes updates to registered listeners. initialize builds the single instance, which fills three
 * interface entries and the current connection at once; the static getters read that instance, so
 * initialize must run first. Adding the first listener registers a connectivity broadcast receiver
 * and starts a 10-second polling loop on the handler, and removing the last one stops both. Each
 * broadcast refreshes the interface entries and hands listeners a copied snapshot. It also reports
 * any change of connection type or SSID and releases the one-time latch that getInterfaceSnapshot
 * waits on.
 */
package jp.co.draratro.promobile.streamingsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import lombok.Data;

final class NetworkMonitor {

    /**
     * Set once by initialize and never cleared. Every static method other than initialize,
     * getInstance and isInitialized dereferences it without a null check.
     */
    private static NetworkMonitor instance;
    private final Context context;
    /**
     * Holds exactly the ETHER, WLAN and CELLULAR entries created in the constructor. OTHER is
     * never a key, so the gets in updateInterfaceStates always find an entry. Entries are changed
     * in place, and only copies are handed out.
     */
    private final Map<InterfaceType, NetworkInterfaceData> interfaces;
    /**
     * Locked on itself in every add, remove and notify path. Its size moving from zero to one
     * starts monitoring, and from one to zero stops it.
     */
    private final List<Listener> listeners;
    /**
     * The no-argument constructor binds it to the Looper of the thread that calls initialize,
     * which must have one, and the polling runnable runs on that thread.
     */
    private final Handler handler;

    /**
     * Count of one, released by the first broadcast and set to null by the first
     * getInterfaceSnapshot call.
     */
    private CountDownLatch initLatch;
    /**
     * Last detected connection; never null after construction, and replaced only by
     * refreshConnection or the receiver.
     */
    private ConnectionData connection;

    /**
     * Fills the interface states and connection at once, so getters have data before any listener
     * starts monitoring.
     */
    private NetworkMonitor(final Context context) {
        this.context = context;
        this.handler = new Handler();
        this.listeners = new ArrayList<>();
        this.interfaces = new HashMap<>();
        this.initLatch = new CountDownLatch(1);

        // Create the interface information instances
        NetworkInterfaceData ether = new NetworkInterfaceData(InterfaceType.ETHER);
        interfaces.put(ether.getType(), ether);
        NetworkInterfaceData wlan = new NetworkInterfaceData(InterfaceType.WLAN);
        interfaces.put(wlan.getType(), wlan);
        NetworkInterfaceData cellular = new NetworkInterfaceData(InterfaceType.CELLULAR);
        interfaces.put(cellular.getType(), cellular);

        // Update the network information
        updateInterfaceStates(context, this.interfaces);

        // Get the connection info
        this.refreshConnection();
    }

    /**
     * OTHER stands for no connected network or an unmapped network type.
     */
    public enum InterfaceType {
        ETHER,
        WLAN,
        CELLULAR,
        OTHER,
    }

    /**
     * Callbacks run while the listener list is locked and being iterated, so a callback must not
     * call addListener or removeListener.
     */
    public interface Listener {
        void onInterfacesUpdated(Map<InterfaceType, NetworkInterfaceData> updatedInterfaces);

        void onConnectionChanged(ConnectionData connection);
    }

    @Data
    public static class NetworkInterfaceData {
        private InterfaceType type;
        private String interfaceName;
        private String operatorCode;
        private String operatorName;
        private String signalStrength;
        private String cellId;
        private boolean available;

        /**
         * Starts with empty strings and not available, so no field of a fresh entry is null.
         */
        public NetworkInterfaceData(final InterfaceType type) {
            setType(type);
            setInterfaceName("");
            setOperatorCode("");
            setOperatorName("");
            setSignalStrength("");
            setCellId("");
            setAvailable(false);
        }

        /**
         * Field-by-field copy used for every snapshot handed out; a null source leaves the type
         * and strings null and available false.
         */
        public NetworkInterfaceData(final NetworkInterfaceData source) {
            if (source != null) {
                setType(source.getType());
                setInterfaceName(source.getInterfaceName());
                setOperatorCode(source.getOperatorCode());
                setOperatorName(source.getOperatorName());
                setSignalStrength(source.getSignalStrength());
                setCellId(source.getCellId());
                setAvailable(source.isAvailable());
            }
        }

        @Override
        public String toString() {
            return "NetworkDataManager.NetworkInterfaceData(mType=" + getType() + ", mInterfaceName=" + getInterfaceName()
                    + ", mOperatorCode=" + getOperatorCode() + ", mOperatorName=" + getOperatorName()
                    + ", mSignalStrength=" + getSignalStrength() + ", mCellId=" + getCellId()
                    + ", mIsAvailable=" + isAvailable() + ")";
        }
    }

    /**
     * Connection identity: the active interface type plus the Wi-Fi SSID, which is empty for any
     * other type.
     */
    @Data
    public static class ConnectionData implements Serializable {
        private InterfaceType type;
        private String ssid;

        public ConnectionData() {
            setType(InterfaceType.OTHER);
            setSsid("");
        }

        public ConnectionData(final InterfaceType type, final String ssid) {
            setType(type);
            setSsid(ssid);
        }

        /**
         * Unlike the interface copy constructor, this one needs a non-null source.
         */
        public ConnectionData(final ConnectionData source) {
            setType(source.getType());
            setSsid(source.getSsid());
        }

        /**
         * Matches only when both type and SSID are equal, so moving between two Wi-Fi networks
         * counts as a change. It needs a non-null argument and a non-null SSID on this object.
         */
        public boolean matches(final ConnectionData compare) {
            return (getType() == compare.getType() && getSsid().equals(compare.getSsid()));
        }

        @Override
        public String toString() {
            return "NetworkDataManager.ConnectionData(mType=" + getType() + ", mSsid=" + getSsid() + ")";
        }
    }

    /**
     * Null until initialize has run.
     */
    public static NetworkMonitor getInstance() {
        return instance;
    }

    /**
     * Create singleton instance.
     *
     * @param context to use to get the information
     */
    public static void initialize(final Context context) {
        // Later calls are ignored, so the first context passed stays in use.
        if (instance == null) {
            instance = new NetworkMonitor(context);
        }
    }

    /**
     * Remove a listener for the network interface monitor
     * @param listener to remove
     */
    public static void removeListener(final Listener listener) {
        // Removing an absent listener, or removing from an empty list, still calls stopMonitoring.
        // This is why stopMonitoring tolerates a receiver that is not registered.
        synchronized (instance.listeners) {
            instance.listeners.remove(listener);
            if (instance.listeners.isEmpty()) {
                instance.stopMonitoring();
            }
        }
    }

    /**
     * Add a listener for the network interface monitor
     * @param listener to add
     */
    public static void addListener(final Listener listener) {
        synchronized (instance.listeners) {
            // Monitoring starts only when the list goes from empty to one entry. A listener added
            // twice is held twice and needs two removals.
            boolean monitor = instance.listeners.isEmpty();
            instance.listeners.add(listener);
            if (monitor && !instance.listeners.isEmpty()) {
                instance.startMonitoring();
            }
        }
    }

    /**
     * Refresh the information
     */
    public static void refresh() {
        // Re-reads only the connection; the interface entries are left as they were.
        instance.refreshConnection();
    }

    /**
     * Check if the network manager is initialized
     * @return true if it is initialized, otherwise false
     */
    public static boolean isInitialized() {
        return (instance != null);
    }

    /**
     * Get the current connection type.
     *
     * @return the connection type.
     */
    public static InterfaceType getCurrentType() {
        // Reflects the last construction, refresh or broadcast, not a live query.
        return instance.connection.getType();
    }

    /**
     * Get the current connection information as a copy.
     *
     * @return the connection information.
     */
    public static ConnectionData getConnectionCopy() {
        return new ConnectionData(instance.connection);
    }

    /**
     * Get a copy of the current interface information.
     * On the first call, waits until a connectivity change event
     * has been received.
     *
     * @return interface snapshot
     */
    public static Map<InterfaceType, NetworkInterfaceData> getInterfaceSnapshot() {
        // Off the main thread, the first call blocks until the connectivity receiver has run once
        // (at once if it already has). On the main thread, where the receiver runs, the interfaces
        // are read directly. The receiver is registered only while monitoring is active, so at
        // least one listener must be registered.
        // An interrupt ends the wait early, and ready is still set, so later calls never wait.
        if (!instance.ready) {
            CountDownLatch latch = instance.initLatch;
            if (Looper.myLooper() == Looper.getMainLooper()) {
                updateInterfaceStates(instance.context, instance.interfaces);
            } else if (latch != null) {
                try {
                    latch.await();
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
            }
            // With the latch nulled, the receiver also skips its countDown from now on.
            instance.initLatch = null;
            instance.ready = true;
        }

        // Each entry is copied, so callers can change the result without touching the monitor's
        // state.
        Map<InterfaceType, NetworkInterfaceData> copy = new HashMap<>();
        for (Map.Entry<InterfaceType, NetworkInterfaceData> item : instance.interfaces.entrySet()) {
            copy.put(item.getKey(), new NetworkInterfaceData(item.getValue()));
        }

        return copy;
    }

    /**
     * Determines if the current connection is Ethernet, WiFi or cellular
     *
     * @return true if such a connection is active and otherwise false
     */
    public static boolean isConnected() {
        InterfaceType type = instance.connection.getType();
        // OTHER covers both no active network and an unmapped type, so both count as not
        // connected.
        return (type == InterfaceType.ETHER ||
                type == InterfaceType.WLAN ||
                type == InterfaceType.CELLULAR);
    }

    /**
     * False until the first getInterfaceSnapshot call finishes its one-time wait or direct read.
     */
    private boolean ready;

    /**
     * Registered without a handler, so onReceive runs on the main thread.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Update the interfaces
            updateInterfaceStates(context, interfaces);

            // Create a copy of the interface states for the listeners
            Map<InterfaceType, NetworkInterfaceData> snapshot = new HashMap<>();
            // One copied map is built per broadcast, and that same map instance goes to every
            // listener.
            for (Map.Entry<InterfaceType, NetworkInterfaceData> item : interfaces.entrySet()) {
                snapshot.put(item.getKey(), new NetworkInterfaceData(item.getValue()));
            }

            // Copy the updated information to the listeners
            synchronized (listeners) {
                for (final Listener listener : listeners) {
                    listener.onInterfacesUpdated(snapshot);
                }
            }

            // Get the connection data
            ConnectionData data = new ConnectionData(detectInterfaceType(context),
                    detectSsid(context));

            // Inform listeners when there is a change
            if (!data.matches(connection)) {
                // Each listener gets its own ConnectionData copy. The connection field still holds
                // the old value while these callbacks run, so getCurrentType inside a callback
                // reports the previous type.
                synchronized (listeners) {
                    for (final Listener listener : listeners) {
                        listener.onConnectionChanged(new ConnectionData(data));
                    }
                }
            }

            // Update the connection data
            connection = data;

            // Check for active latches
            CountDownLatch latch = initLatch;
            // Counting down an already released latch has no effect, so later broadcasts before
            // the null check clears it do no harm.
            if (latch != null) {
                latch.countDown();
            }
        }
    };

    /**
     * Polls every 10000 ms (10 seconds) while monitoring, so listeners get interface updates even
     * without broadcasts. Unlike the receiver, it neither re-detects the connection nor touches
     * the latch.
     */
    private final Runnable monitorRunnable = new Runnable() {

        @Override
        public void run() {
            updateInterfaceStates(context, interfaces);

            // Create a copy of the interface states for the listeners
            Map<InterfaceType, NetworkInterfaceData> data = new HashMap<>();
            for (Map.Entry<InterfaceType, NetworkInterfaceData> interfaceData
                    : interfaces.entrySet()) {
                data.put(interfaceData.getKey(), new NetworkInterfaceData(interfaceData.getValue()));
            }

            // Call listeners
            synchronized (listeners) {
                for (final Listener listener : listeners) {
                    listener.onInterfacesUpdated(data);
                }
            }
            // Reposting itself keeps the loop alive until stopMonitoring removes all pending
            // callbacks.
            handler.postDelayed(this, 10000);
        }
    };

    /**
     * Used at construction and by refresh, and replaces the connection without notifying
     * listeners.
     */
    private void refreshConnection() {
        connection = new ConnectionData(detectInterfaceType(context), detectSsid(context));
    }

    /**
     * Called from addListener under the listener lock. The first poll happens 10 seconds after
     * registration, while the receiver may fire sooner.
     */
    public void startMonitoring() {
        // Add the connectivity receiver
        context.registerReceiver(connectivityReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Add a timed event to update the monitor
        handler.postDelayed(monitorRunnable, 10000);
    }

    public void stopMonitoring() {
        // Remove the broadcast receiver
        try {
            // Throws IllegalArgumentException when the receiver is not registered, for example on
            // a repeated stop; that case is ignored.
            context.unregisterReceiver(connectivityReceiver);
        } catch (IllegalArgumentException ex) { }

        // Remove pending handler events
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Gives a radio technology label only for a connected network. Mobile subtypes map to names
     * such as HSPA+ for NETWORK_TYPE_HSPAP, and unlisted mobile subtypes to UNKNOWN. Wi-Fi gives
     * Wifi, and any other type or a disconnected network gives an empty string.
     */
    private static String getNetworkGeneration(final NetworkInfo networkInfo) {
        String stringResult = "";

        if (networkInfo != null && networkInfo.isConnected()) {
            switch (networkInfo.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                    switch (networkInfo.getSubtype()) {
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                            stringResult = "EDGE";
                            break;
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                            stringResult = "WCDMA";
                            break;
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                            stringResult = "GPRS";
                            break;
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                            stringResult = "CDMA";
                            break;
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                            stringResult = "CDMA1x";
                            break;
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                            stringResult = "EVDO Rev.0";
                            break;
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            stringResult = "EVDO Rev.A";
                            break;
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                            stringResult = "HSDPA";
                            break;
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                            stringResult = "HSUPA";
                            break;
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                            stringResult = "HSPA";
                            break;
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                            stringResult = "GSM";
                            break;
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                            stringResult = "EVDO Rev.B";
                            break;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            stringResult = "LTE";
                            break;
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                            stringResult = "EHRPD";
                            break;
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                            stringResult = "HSPA+";
                            break;
                        default:
                            stringResult = "UNKNOWN";
                            break;
                    }
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    stringResult = "Wifi";
                    break;
                default:
                    break;
            }
        }

        return stringResult;
    }

    /**
     * Empty unless the active network is connected Wi-Fi, in which case it is the SSID exactly as
     * WifiInfo reports it. WifiManager comes from the application context.
     */
    private String detectSsid(Context context) {
        String stringResult = "";

        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isConnected()
                && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            WifiManager wifiManager = (WifiManager)
                    context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            WifiInfo info = wifiManager.getConnectionInfo();
            if (info != null) {
                stringResult = info.getSSID();
            }
        }

        return stringResult;
    }

    /**
     * Gives the RSSI as a decimal string only while Wi-Fi is enabled, so an RSSI of -55 becomes
     * "-55". Any other Wi-Fi state gives an empty string.
     */
    private static String getWifiRssi(WifiManager wifiManager) {
        String wiFiRssi = "";
        int wiFiStatus = wifiManager.getWifiState();

        switch (wiFiStatus) {
            case WifiManager.WIFI_STATE_ENABLED:
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null) {
                    wiFiRssi = Integer.toString(wifiInfo.getRssi());
                }
                break;
            default:
                break;
        }

        return wiFiRssi;
    }

    /**
     * Only a connected mobile network yields the operator code; any other type or a null return
     * gives an empty string.
     */
    private static String getOperatorCode(final TelephonyManager telephonyManager,
                                          final NetworkInfo networkInfo) {
        String stringResult = "";

        if (networkInfo != null && networkInfo.isConnected()) {
            switch (networkInfo.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                    String networkOperator = telephonyManager.getNetworkOperator();
                    if (networkOperator != null) {
                        stringResult = networkOperator;
                    }
                    break;
                default:
                    break;
            }
        }

        return stringResult;
    }

    /**
     * Same rule as getOperatorCode, for the operator name.
     */
    private static String getOperatorName(final TelephonyManager telephonyManager,
                                          final NetworkInfo networkInfo) {
        String stringResult = "";

        if (networkInfo != null && networkInfo.isConnected()) {
            switch (networkInfo.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                    String networkOperatorName = telephonyManager.getNetworkOperatorName();
                    if (networkOperatorName != null) {
                        stringResult = networkOperatorName;
                    }
                    break;
                default:
                    break;
            }
        }

        return stringResult;
    }

    /**
     * Maps the active connected network to ETHER, CELLULAR or WLAN. No active network, a
     * disconnected one, or any other type gives OTHER.
     */
    private InterfaceType detectInterfaceType(Context context) {
        InterfaceType type = InterfaceType.OTHER;

        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Get information on the current connection
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            switch (networkInfo.getType()) {
                case ConnectivityManager.TYPE_ETHERNET:
                    type = InterfaceType.ETHER;
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                    type = InterfaceType.CELLULAR;
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    type = InterfaceType.WLAN;
                    break;
                default:
                    break;
            }
        }

        return type;
    }

    /**
     * Resets every entry to unavailable, then marks and fills only the entry for the active
     * connected network, so at most one entry is available afterward. Inactive entries keep their
     * other fields from the last time they were filled.
     */
    private static void updateInterfaceStates(final Context context,
                                              final Map<InterfaceType, NetworkInterfaceData> interfaces) {
        for (Map.Entry<InterfaceType, NetworkInterfaceData> item : interfaces.entrySet()) {
            item.getValue().setAvailable(false);
        }

        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        WifiManager wifiManager = (WifiManager)
                context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            NetworkInterfaceData data;
            switch (networkInfo.getType()) {
                case ConnectivityManager.TYPE_ETHERNET:
                    data = interfaces.get(InterfaceType.ETHER);
                    // Ethernet sets only the flag, and its name and other fields stay as before.
                    data.setAvailable(true);
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                    data = interfaces.get(InterfaceType.CELLULAR);
                    data.setAvailable(true);
                    // The name here is the radio technology label, such as LTE, not a device
                    // interface name.
                    data.setInterfaceName(getNetworkGeneration(networkInfo));

                    TelephonyManager telephonyManager = (TelephonyManager)
                            context.getSystemService(Context.TELEPHONY_SERVICE);

                    data.setOperatorCode(getOperatorCode(telephonyManager, networkInfo));
                    data.setOperatorName(getOperatorName(telephonyManager, networkInfo));
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    data = interfaces.get(InterfaceType.WLAN);
                    data.setAvailable(true);
                    // For Wi-Fi the name becomes the fixed label Wifi, and the signal strength
                    // becomes the RSSI string.
                    data.setInterfaceName(getNetworkGeneration(networkInfo));
                    data.setSignalStrength(getWifiRssi(wifiManager));
                    break;
                default:
                    break;
            }
        }
    }
}

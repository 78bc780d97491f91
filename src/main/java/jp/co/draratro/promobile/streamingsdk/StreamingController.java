/*
 * Keeps a property-and-capability session with a remote controller through a SavonaClient, and
 * turns the controller's property writes into stream, thumbnail, stream-change and rate-estimation
 * settings for a StreamingCallback. start must run first: it stores the connect setting, creates
 * the client, seeds default capabilities and system properties, publishes bitrate ranges and
 * network interface data, and only then attaches the client listener. Incoming writes go through
 * onSetProperty, parseSetting and the build methods, and move controllerState among IDLE,
 * THUMBNAIL, STREAM and RATE_EST. Outgoing state goes through sendProperties, which also keeps the
 * data in pendingProperties until the peer subscribes to Notify.Property. Start and stop requests
 * allow one pending request at a time, and each ends on the peer's reply or on a timeout posted to
 * a private handler thread.
 */
package jp.co.draratro.promobile.streamingsdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import java.io.Serializable;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rate.estimation.RateEstSetting;
import jp.co.draratro.promobile.streamingsdk.NetworkMonitor.ConnectionData;
import jp.co.draratro.promobile.streamingsdk.NetworkMonitor.NetworkInterfaceData;
import jp.co.draratro.promobile.streamingsdk.NetworkMonitor.InterfaceType;
import jp.co.draratro.promobile.streamingsdk.rateest.RateestController;
import jp.co.draratro.promobile.streamingsdk.streaming.TxController;
import jp.co.draratro.promobile.streamingsdk.streaming.mtu.PMtuChecker;
import logging.Logger2;
import mtu.MtuData;

class StreamingController {
    /**
     * Receives NetworkMonitor events while it is registered. start adds it, and onConnectionClosed
     * and release remove it. Interface updates are republished as NIC properties through
     * setNetworkInterfaceData. Any connection change that arrives while the client still reports
     * itself connected calls reconnect.
     */
    @NonNull
    private final NetworkMonitor.Listener networkListener = new NetworkMonitor.Listener() {
        @Override
        public void onInterfacesUpdated(@NonNull Map<InterfaceType, NetworkInterfaceData> interfaceData) {
            setNetworkInterfaceData(interfaceData);
        }

        @Override
        public void onConnectionChanged(@NonNull ConnectionData connectionData) {
            logger.debug("connectionData:" + connectionData);
            // The check uses the client's own connection flag, so a network change before start
            // has created the client, or after the session has dropped, does not trigger a
            // reconnect.
            if (isConnected()) {
                reconnect();
            }
        }
    };

    /**
     * Handles the SavonaClient events once start attaches it as the last step. Property writes are
     * parsed into settings and drive controllerState. Process-started and process-error events
     * finish the pending start or stop request. Status, execute and failure events are translated
     * into StreamingCallback calls.
     */
    @NonNull
    private final SavonaClient.SavonaClientListener savonaListener = new SavonaClient.SavonaClientListener() {
        @Nullable
        @Override
        public Pair<Object, Object> onSetProperty(@NonNull SavonaClient client, @NonNull Map<String, Object> properties) {
            // parseSetting returns null for a malformed setting, and also for a property map that
            // carries none of the keys it recognizes. Both cases get the error reply below.
            @Nullable Object setting = parseSetting(properties);
            logger.info("onSetPropertyRequest:" + setting + ",Now Status=" + controllerState);
            // The error reply is the pair (null, [3001, "Invalid Arguments"]). Each error return
            // happens before client.updateProperties, so this method does not store rejected
            // values.
            Integer errorCode = 3001;
            if (setting == null) {
                return new Pair<>(null, Arrays.asList((Serializable) errorCode, "Invalid Arguments"));
            }

            if (setting instanceof StmtStreamSetting) {
                StmtStreamSetting streamSetting = (StmtStreamSetting)setting;
                // A start needs three things: the controller is IDLE, the request has streaming
                // enabled, and the System.Function Streaming flag is set. An enabled request in
                // any other state falls through without a state change, and its properties are
                // still stored at the end.
                if (controllerState == ControllerState.IDLE && streamSetting.isStreamingEnable() && isStreamingEnabled()) {
                    // buildStreamSetting gives a null address when the destination list is missing
                    // or resolveHostAddress cannot resolve the host. Either way the stream is
                    // refused before controllerState changes.
                    if (streamSetting.getAddress() == null) {
                        logger.error("onSetPropertyRequest: Destination address is invalid.");
                        return new Pair<>(null, Arrays.asList((Serializable) errorCode, "Invalid Arguments"));
                    }
                    // The state is set before the callback runs, so a callback that reenters this
                    // controller already sees STREAM.
                    controllerState = ControllerState.STREAM;
                    // The receiver gets a new StmtStreamSetting built from the parsed one, not the
                    // parsed object itself.
                    callback.onStreamStartRequested(new StmtStreamSetting(streamSetting));
                    setStreamingStatus(true);
                } else if (
                        (controllerState == ControllerState.STREAM || controllerState == ControllerState.THUMBNAIL) &&
                                !streamSetting.isStreamingEnable()) {
                            // A disable request ends whichever of streaming or thumbnail is active
                            // and publishes the matching status. A disable that arrives while IDLE
                            // or RATE_EST changes nothing here, but its properties are still
                            // stored at the end.
                            if (controllerState == ControllerState.STREAM) {
                                controllerState = ControllerState.IDLE;
                                setStreamingStatus(false);
                                callback.onStreamStopped();
                            } else if (controllerState == ControllerState.THUMBNAIL) {
                                controllerState = ControllerState.IDLE;
                                updateThumbnailStatus();
                                callback.onThumbnailStopped();
                            }
                        }
            } else if (setting instanceof StmtThumbnailSetting) {
                StmtThumbnailSetting thumbnailSetting = (StmtThumbnailSetting)setting;
                // Thumbnail settings are accepted from IDLE and again while already in THUMBNAIL,
                // so the receiver can get a changed size or interval mid-run. During STREAM or
                // RATE_EST they are ignored.
                if (controllerState == ControllerState.IDLE || controllerState == ControllerState.THUMBNAIL) {
                    controllerState = ControllerState.THUMBNAIL;
                    callback.onThumbnailSettingReceived(new StmtThumbnailSetting(thumbnailSetting));
                    updateThumbnailStatus();
                }
            } else if (setting instanceof CcmStreamChangeSetting) {
                CcmStreamChangeSetting streamChangeSetting = (CcmStreamChangeSetting)setting;
                // Bitrate and buffer changes reach the receiver only while a stream is running.
                // Outside STREAM the properties are stored but no callback fires.
                if (controllerState == ControllerState.STREAM) {
                    callback.onStreamChangeSettingReceived(new CcmStreamChangeSetting(streamChangeSetting));
                }
            } else if (setting instanceof RateEstSetting) {
                RateEstSetting rateEstSetting = (RateEstSetting)setting;
                // Estimation starts under the same conditions as streaming: the controller is
                // IDLE, the request has estimation enabled, and the System.Function Streaming flag
                // is set. A missing destination gets the same 3001 reply.
                if (controllerState == ControllerState.IDLE && rateEstSetting.isEstimationEnable() && isStreamingEnabled()) {
                    if (rateEstSetting.getAddress() == null) {
                        logger.error("onSetPropertyRequest: Destination address is invalid.");
                        return new Pair<>(null, Arrays.asList((Serializable) errorCode, "Invalid Arguments"));
                    }
                    controllerState = ControllerState.RATE_EST;
                    // onThumbnailStopped is called before the estimation setting is delivered,
                    // even though controllerState was IDLE here, so receivers must accept a stop
                    // with no thumbnail running.
                    callback.onThumbnailStopped();
                    callback.onRateEstSettingReceived(new RateEstSetting(rateEstSetting));
                    setEstimationStatus(true);
                } else if (controllerState == ControllerState.RATE_EST && !rateEstSetting.isEstimationEnable()) {
                    controllerState = ControllerState.IDLE;
                    callback.onRateEstStopped();
                    setEstimationStatus(false);
                }
            }
            // Every setting that passed parsing ends here, whether or not it changed state, so the
            // client's property store follows the peer's writes. The null pair is the success
            // reply.
            client.updateProperties(properties);
            return new Pair<>(null, null);
        }

        @Override
        public void onProcessStarted(@NonNull SavonaClient client, @NonNull String functionName) {
            // Cancels every runnable still posted to handler. In this class only the start and
            // stop timeouts are posted there, so a reply that arrives first keeps the timeout from
            // reporting later.
            handler.removeCallbacksAndMessages(null);
            StmtResult result = new StmtResult(StmtConstants.ErrorType.OK);
            if (functionName.equals("Network.Service.ConnectionController.StreamingStartRequest")) {
                // Checking and clearing the pending flag makes completion one-shot. A notification
                // for a request that already timed out, or that was never sent, is dropped.
                if (isRequestPending()) {
                    setRequestPending(false);
                    callback.onStreamStartRequestFinished(result);
                }
            } else if (functionName.equals("Network.Service.ConnectionController.StreamingStopRequest")) {
                if (isRequestPending()) {
                    setRequestPending(false);
                    callback.onStreamStopRequestFinished(result);
                }
            } else {
                logger.info("onNotifyProcessStarted:" + functionName);
            }
        }

        @Override
        public void onConnectionClosed(@NonNull SavonaClient client) {
            // After a close the controller is DISCONNECTED and stops listening for network
            // changes. Nothing here reconnects by itself.
            controllerState = ControllerState.DISCONNECTED;
            NetworkMonitor.removeListener(networkListener);
            callback.onDisconnected();
        }

        @Override
        public void onPropertyChanged(@NonNull SavonaClient client, @NonNull Map<String, Object> properties) {
            logger.info(properties.toString());
        }

        @Override
        public void onSubscribed(@NonNull SavonaClient client, @NonNull List<String> topics) {
            // Properties sent before the peer subscribed were kept in pendingProperties by
            // sendProperties. They are replayed once in a single update and then cleared, so later
            // sends go out only directly.
            logger.debug("onSubscribeRequest:" + pendingProperties);
            callback.onSubscribed(topics);
            if (!pendingProperties.isEmpty()) {
                client.updateProperties(pendingProperties);
                pendingProperties.clear();
            }
        }

        @Override
        public void onCapabilityChanged(@NonNull SavonaClient client, @NonNull Map<String, Object> capabilities) {
            logger.info(capabilities.toString());
        }

        @Override
        public void onUnsubscribed(@NonNull SavonaClient client, @NonNull List<String> topics) {
        }

        @Override
        public void onNotifyStatusChanged(@NonNull SavonaClient client, @NonNull String deviceHostAddress, @NonNull Boolean isEnableEncryption) {
            // The session id is used as this device's address and placed only in the NIC slot of
            // the current interface. For example, on WLAN the map is NIC1 "", NIC2 the id, NIC3
            // "".
            controllerState = ControllerState.IDLE;
            String address = client.getSessionId();
            InterfaceType type = NetworkMonitor.getCurrentType();
            String ccm = address;
            String nc1 = type.equals(InterfaceType.ETHER) ? ccm : "";
            String nc2 = type.equals(InterfaceType.WLAN) ? ccm : "";
            String nc3 = type.equals(InterfaceType.CELLULAR) ? ccm : "";

            Map<String, String> nic = new HashMap<>();
            nic.put("NIC1", nc1);
            nic.put("NIC2", nc2);
            nic.put("NIC3", nc3);
            // From V4 on, the map is stored under the IPv6 or the IPv4 key, depending on the
            // family that isIpv6 resolves for the id. V3 always uses the IPv4 key. The map is
            // written straight into the client's property map rather than sent with
            // sendProperties.
            if (connectSetting.getCcmVersion().toFloat() >= StmtConnectSetting.CcmVersion.V4.toFloat()) {
                if (isIpv6(ccm)) {
                    client.getPropertyValues().put("Network.Service.ConnectionController.NIC.IPv6.Address", nic);
                } else {
                    client.getPropertyValues().put("Network.Service.ConnectionController.NIC.IPv4.Address", nic);
                }
            } else {
                client.getPropertyValues().put("Network.Service.ConnectionController.NIC.IPv4.Address", nic);
            }
            callback.onConnected(deviceHostAddress, isEnableEncryption);
        }

        @Override
        public void onExecute(@NonNull SavonaClient client, @NonNull Map<String, Object> data) {
            if (data.containsKey("connect_other_ccm")) {
                // Moving to another controller is handled only from V4 on and only in "move" mode.
                // Other modes and older versions are ignored without a reply.
                if (connectSetting.getCcmVersion().toFloat() >= StmtConnectSetting.CcmVersion.V4.toFloat()) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> d = MsgPackConverter.getMap(data, "connect_other_ccm");
                    logger.info("onProcessExecuteRequest");
                    String connectMode = MsgPackConverter.getString(d, "connect_mode");
                    if (connectMode.equals("move")) {
                        long reconnectNum = MsgPackConverter.getLong(d, "reconnect_num");
                        String ipaddress = MsgPackConverter.getString(d, "destination_ipv4_address");
                        long port = MsgPackConverter.getLong(d, "destination_ipv4_port");
                        // The IPv4 destination wins when present. A null or empty IPv4 address
                        // switches both the address and the port to the IPv6 fields.
                        if (ipaddress == null || ipaddress.isEmpty()) {
                            ipaddress = MsgPackConverter.getString(d, "destination_ipv6_address");
                            port = MsgPackConverter.getLong(d, "destination_ipv6_port");
                        }
                        String username = MsgPackConverter.getString(d, "username");
                        String password = MsgPackConverter.getString(d, "password");
                        String targetID = MsgPackConverter.getString(d, "TargetID");
                        // The casts to int keep only the low 32 bits, so a reconnect count or port
                        // above 2147483647 would wrap negative.
                        CcmConnectOtherCcmSetting setting = new CcmConnectOtherCcmSetting(connectMode, (int) reconnectNum, ipaddress, (int) port, username, password, targetID);
                        callback.onConnectOtherCcmRequested(setting);
                    }
                }
            } else if (data.containsKey("set_default_server_ccm")) {
                // The default FTP server is taken only when the version is exactly V3; V4 and
                // later ignore this request.
                if (connectSetting.getCcmVersion() == StmtConnectSetting.CcmVersion.V3) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> d = MsgPackConverter.getMap(data, "set_default_server_ccm");
                    String type = MsgPackConverter.getString(d, "type");
                    // Only the FTP type is supported; any other type is logged and dropped without
                    // a callback.
                    if (!type.equals("FTP")) {
                        logger.info("onProcessExecuteRequest:type:" + type);
                        return;
                    }

                    String displayName = MsgPackConverter.getString(d, "disp_name");
                    @SuppressWarnings("unchecked")
                    Map<String, Object> option = MsgPackConverter.getMap(d, "option");
                    String hostname = MsgPackConverter.getString(option, "ftp_host_name");
                    long port = MsgPackConverter.getLong(option, "ftp_port");
                    String username = MsgPackConverter.getString(option, "ftp_user_name");
                    String password = MsgPackConverter.getString(option, "ftp_password");
                    // Each flag is true only for the exact string "1". A missing value or any
                    // other text reads as false.
                    boolean ftpPasvMode = "1".equals(MsgPackConverter.getString(option, "ftp_pasv_mode"));
                    String uploadDir = MsgPackConverter.getString(option, "ftp_upload_dir");
                    String cert = MsgPackConverter.getString(option, "ftp_cert");
                    boolean checkCert = "1".equals(MsgPackConverter.getString(option, "ftp_check_cert"));
                    boolean ftpesMode = "1".equals(MsgPackConverter.getString(option, "ftp_ftpes_mode"));

                    StmtFtpSetting setting = new StmtFtpSetting(displayName, hostname, port, username, password, ftpPasvMode, uploadDir, cert, checkCert, ftpesMode);
                    logger.info("onProcessExecuteRequest:ftpSetting:" + setting.toString());
                    callback.onFtpSettingReceived(setting);
                }
            }
        }

        @Override
        public void onFailed(@NonNull SavonaClient client, @NonNull Map<String, Object> data) {
            // The failure reason is matched by its exact message text. Unknown messages are only
            // logged, and a failure without an Authorization entry is ignored.
            if (data.containsKey("Authorization")) {
                String message = data.get("Authorization").toString();
                switch (message) {
                    case "The maximum connection limit has been reached.":
                        callback.onConnectionLimitReached();
                        break;
                    case "License is not available.":
                        callback.onLicenseNotAvailable();
                        break;
                    case "Device not registered.":
                        callback.onDeviceNotRegistered();
                        break;
                    default:
                        logger.debug("message:" + message);
                        break;
                }
            }
        }

        @Override
        public void onProcessError(@NonNull SavonaClient client, @NonNull String method, @NonNull Object errorData) {
            handler.removeCallbacksAndMessages(null);
            StmtResult result = new StmtResult(StmtConstants.ErrorType.ERROR_RESPONSE);
            // The error is expected as a list [Long code, String reason]. A wrong element type or
            // a short list throws inside the try and is logged, and the result then stays
            // ERROR_RESPONSE without detail.
            if (MsgPackConverter.isList(errorData)) {
                @SuppressWarnings("unchecked")
                List<Object> data = MsgPackConverter.asList(errorData);
                try {
                    Integer errorCode = ((Long)data.get(0)).intValue();
                    String reason = (String)data.get(1);
                    result.createDetail(errorCode, reason);
                } catch (Exception e) {
                    logger.exception(e.getMessage(), e);
                }
            } else {
                logger.warn("onNotifyProcessErrorOccurred invalid value:" + errorData);
            }

            // Uses the same one-shot completion as onProcessStarted, but finishes with the error
            // result.
            if (method.equals("Network.Service.ConnectionController.StreamingStartRequest")) {
                if (isRequestPending()) {
                    setRequestPending(false);
                    callback.onStreamStartRequestFinished(result);
                }
            } else if (method.equals("Network.Service.ConnectionController.StreamingStopRequest")) {
                if (isRequestPending()) {
                    setRequestPending(false);
                    callback.onStreamStopRequestFinished(result);
                }
            } else {
                logger.info("onNotifyProcessErrorOccurred:" + method + " :" + errorData);
            }
        }
    };

    /**
     * On V4 and later, these control types are the only enabled types accepted as a stream setting
     * by parseSetting.
     */
    private static final List<String> qosTypes = Arrays.asList("IntelligentQoS", "eXtream_Frame", "IntelligentQoS/Frame", "eXtream/Frame");
    /**
     * Timeout for start and stop requests, 30000 ms, that is 30 seconds. It is static, so every
     * instance uses the same value.
     */
    private static int requestTimeoutMs = 30000;

    /**
     * NOT_CONNECTED is set by the constructor and CONNECTING by connect. IDLE is set once the peer
     * reports the status, and THUMBNAIL, STREAM and RATE_EST follow accepted settings.
     * DISCONNECTED is set when the connection closes.
     */
    private enum ControllerState {
        NOT_CONNECTED,
        CONNECTING,
        DISCONNECTED,
        IDLE,
        THUMBNAIL,
        STREAM,
        RATE_EST,
    }

    /**
     * Receiver of everything this controller reports. Timeout results are delivered from the
     * savonaHandler thread; the other calls come from whichever thread invokes the listener or the
     * public method.
     */
    public interface StreamingCallback {
        void onDisconnected();
        void onConnected(@NonNull String deviceHostAddress, @NonNull Boolean isEnableEncryption);

        void onSubscribed(@NonNull List<String> topics);
        void onStreamStartRequested(@Nullable StmtStreamSetting setting);
        void onStreamStopped();

        void onThumbnailSettingReceived(@NonNull StmtThumbnailSetting setting);

        void onThumbnailStopped();
        void onRateEstSettingReceived(@NonNull RateEstSetting rateEstSetting);

        void onRateEstStopped();
        void onStreamChangeSettingReceived(@NonNull CcmStreamChangeSetting streamChangeSetting);
        void onConnectOtherCcmRequested(@NonNull CcmConnectOtherCcmSetting ccmConnectOtherCcmSetting);

        void onFtpSettingReceived(@NonNull StmtFtpSetting ftpSetting);
        void onStreamStartRequestStarted(boolean asyncRequestEnabled);

        void onStreamStartRequestFinished(@NonNull StmtResult result);
        void onStreamStopRequestStarted(boolean asyncRequestEnabled);

        void onStreamStopRequestFinished(@NonNull StmtResult result);

        void onConnectionLimitReached();

        void onLicenseNotAvailable();
        void onDeviceNotRegistered();
    }

    /**
     * Set only by start; every method that reads the CCM version before start throws a
     * NullPointerException.
     */
    @NonNull
    private StmtConnectSetting connectSetting;

    /**
     * Guards the single outstanding start or stop request. It is set when a request is sent and
     * cleared by the reply, the error, the timeout or an immediate failure.
     */
    private boolean requestPending;
    private HandlerThread handlerThread;
    /**
     * Never null: setCallback(null) puts back a no-op implementation, so call sites need no null
     * checks.
     */
    @NonNull
    private StreamingCallback callback = createEmptyCallback();

    /**
     * Accumulates every property sent while Notify.Property is not subscribed. A later value for
     * the same key replaces the earlier one, and onSubscribed sends and clears the lot.
     */
    @NonNull
    private final Map pendingProperties = new HashMap();

    /**
     * Created by start; the methods that dereference it directly need start to have reached client
     * creation.
     */
    @Nullable
    private SavonaClient savonaClient;

    /**
     * V3 format parser with greedy groups. For "H264/1920x1080/30p", group 1 is H264, groups 2 and
     * 3 are 1920 and 1080, and group 4 is 30p.
     */
    @NonNull
    private final Pattern videoFormatPattern = Pattern.compile("(.+)\\/(\\d+)x(\\d+)\\/(.+)");

    /**
     * V4 format parser. It needs a further slash-separated tail, and its lazy groups stop at the
     * first slashes. For "H264/1920x1080/30p/YUV420_8", group 4 is 30p and the tail is discarded;
     * without a tail it does not match.
     */
    @NonNull
    private final Pattern videoFormatPatternExt = Pattern.compile("(.+?)\\/(\\d+?)x(\\d+?)\\/(.+?)\\/.*");

    /**
     * QoS controller chosen by the last Control.Type the peer wrote; parseSetting updates it and
     * getControllerType returns it.
     */
    @NonNull
    private TxController.ControllerType controllerType = TxController.ControllerType.typeOpus;
    /**
     * Used by buildStreamSetting when the minimum MTU read from the properties is 0, meaning
     * absent or not a long. setDefaultMtu replaces it for later settings.
     */
    private long defaultMtu = 1340;

    private ControllerState controllerState;
    @NonNull
    private Logger2 logger;
    @NonNull
    private Handler handler;

    /**
     * Codec, resolution and frame-rate sets whose cross product buildBitrateRangeMap walks.
     * applyCapability sets them first; the public setters replace them one at a time.
     */
    @NonNull
    private Set<StmtConstants.VideoCodec> videoCodecs;
    @NonNull
    private Set<StmtConstants.Resolution> resolutions;
    @NonNull
    private Set<StmtConstants.FrameRate> frameRates;
    /**
     * Lookup codec, then resolution, then frame rate, giving a bitrate range. The estimated map is
     * optional and is published only when non-null.
     */
    @NonNull
    private Map<StmtConstants.VideoCodec, Map<StmtConstants.Resolution, Map<StmtConstants.FrameRate, StmtBitrateRange>>> bitrateRangeMap;
    @Nullable
    private Map<StmtConstants.VideoCodec, Map<StmtConstants.Resolution, Map<StmtConstants.FrameRate, StmtBitrateRange>>> estimatedBitrateRangeMap;

    /**
     * Starts a dedicated looper thread for the request timeouts; release quits it. State begins as
     * NOT_CONNECTED, and the client and settings stay unset until start.
     */
    public StreamingController(@NonNull String name) {
        logger = StmtLogger.getLogger(name);
        handlerThread = new HandlerThread("savonaHandler");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        controllerState = ControllerState.NOT_CONNECTED;
    }

    /**
     * Returns true only when format is a key of the Video.Format.BitRate.Range capability. start
     * and updateBitrateRanges publish that key from buildBitrateRangeMap, so an incoming format
     * has to match one of those generated strings exactly, suffix included.
     */
    private boolean hasVideoFormat(@NonNull String format, @Nullable Map<String, Object> capabilities) {
        boolean result = false;
        if (capabilities == null) {
            return false;
        }

        @SuppressWarnings("unchecked")
        Map<String, List<Object>> dicFormatBitrateRange = (HashMap<String, List<Object>>)capabilities.get("Video.Format.BitRate.Range");

        for (String key : dicFormatBitrateRange.keySet()) {
            if (key.equals(format)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Reads properties[key][subKey] as a boolean. It returns false when either level is missing or
     * of another type, so "absent" and "false" cannot be told apart.
     */
    private boolean readBoolean(@NonNull final Map<String, Object> properties, @NonNull final String key, @NonNull final String subKey) {
        @Nullable Object value = properties.get(key);
        if (!MsgPackConverter.isMap(value)) {
            return false;
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> dic = MsgPackConverter.asMap(value);
        if (!MsgPackConverter.isBoolean(dic.get(subKey))) {
            return false;
        }
        return MsgPackConverter.asBoolean(dic.get(subKey));
    }

    /**
     * Reads properties[key][subKey] as a list. A missing level or a non-list gives a new empty
     * list, so callers can iterate without null checks.
     */
    @SuppressWarnings("unchecked")
    @NonNull
    private List<Object> readList(@NonNull Map<String, Object> properties, @NonNull String key, @NonNull String subKey) {
        @NonNull List<Object> result = new ArrayList<>();
        @Nullable Object value = properties.get(key);
        if (!MsgPackConverter.isMap(value)) {
            return result;
        }
        Map<String, Object> dic = MsgPackConverter.asMap(value);
        if (!MsgPackConverter.isList(dic.get(subKey))) {
            return result;
        }
        return MsgPackConverter.asList(dic.get(subKey));
    }

    /**
     * Copies the list into a set, so duplicates collapse and the order is lost.
     */
    @NonNull
    private Set<StmtConstants.FrameRate> toFrameRateSet(@NonNull List<StmtConstants.FrameRate> frameRateList) {
        @NonNull Set<StmtConstants.FrameRate> result = new HashSet<>();
        for (StmtConstants.FrameRate frameRate : frameRateList) {
            result.add(frameRate);
        }
        return result;
    }

    /**
     * Builds the rate-estimation setting from the "estimation" sub-entries. V4 and later read the
     * Streaming.Destination and Streaming.Security keys, V3 the older Network.IPv4 and Security
     * keys; the Estimation.Parameter fields are the same in both. Missing numbers read as 0 and
     * missing strings as "".
     */
    @SuppressWarnings("unchecked")
    @NonNull
    private RateEstSetting buildRateEstSetting(@NonNull Map<String, Object> parameters) {
        long port = 0;
        if (connectSetting.getCcmVersion().toFloat() >= StmtConnectSetting.CcmVersion.V4.toFloat()) {
            boolean enabled = readBoolean(parameters, "Network.Service.Estimation.Enabled", "estimation");
            String estimationType = readString(parameters, "Network.Service.Estimation.Type", "estimation");

            // The IPv4 destination wins; the IPv6 map is read only when the IPv4 map is absent.
            // The port lookup below follows the same rule.
            Map<String, Object> dic = MsgPackConverter.getMap(parameters, "Network.Service.Streaming.Destination.IPv4.Address");
            if (dic == null) {
                dic = MsgPackConverter.getMap(parameters, "Network.Service.Streaming.Destination.IPv6.Address");
            }
            List<Object> addressList;
            String address;
            // Only the first list element is used, resolved to a numeric address. An unresolvable
            // host gives null, which onSetProperty rejects with 3001.
            if (dic != null && (addressList = MsgPackConverter.getList(dic, "estimation")) != null) {
                address = resolveHostAddress(MsgPackConverter.asString(addressList.get(0)), null);
            } else {
                address = null;
            }

            dic = MsgPackConverter.getMap(parameters, "Network.Service.Streaming.Destination.IPv4.Port");
            if (dic == null) {
                dic = MsgPackConverter.getMap(parameters, "Network.Service.Streaming.Destination.IPv6.Port");
            }
            if (dic != null) {
                List<Object> portList = MsgPackConverter.getList(dic, "estimation");
                if (portList != null) {
                    port = MsgPackConverter.asLong(portList.get(0));
                }
            }

            String cipher = readString(parameters, "Network.Service.Streaming.Security.Cipher.Type", "estimation");

            Map<String, Object> keyMap = MsgPackConverter.asMap(parameters.get("Network.Service.Streaming.Security.Credential"));
            Map<String, Object> estimationKeyMap;
            String credential;
            if (keyMap != null && (estimationKeyMap = MsgPackConverter.asMap(keyMap.get("estimation"))) != null) {
                credential = MsgPackConverter.asString(estimationKeyMap.get("QoS-SRTP"));
            } else {
                credential = null;
            }

            long maxRate = readLong(parameters, "Network.Service.Estimation.Parameter", "max_rate_bps");
            long minRate = readLong(parameters, "Network.Service.Estimation.Parameter", "min_rate_bps");
            long awaitTime = readLong(parameters, "Network.Service.Estimation.Parameter", "wait_opus_start_ms");
            long rtpPktSize = readLong(parameters, "Network.Service.Estimation.Parameter", "rtp_pktsize");
            long chgIntval = readLong(parameters, "Network.Service.Estimation.Parameter", "chg_intval_ms");
            long checkMs = readLong(parameters, "Network.Service.Estimation.Parameter", "check_ms");
            long stepBps = readLong(parameters, "Network.Service.Estimation.Parameter", "step_bps");
            List<Object> chkRateList = readList(parameters, "Network.Service.Estimation.Parameter", "chk_rate_list");

            Map<String, Object> estimationParams = MsgPackConverter.asMap(parameters.get("Network.Service.Estimation.Parameter"));
            // congestion_stop and congestion_stop_ms are optional, so presence is checked first.
            // Otherwise a missing flag would read as false and a missing time as 0 instead of the
            // defaults true and 350.
            boolean congestionStop = estimationParams != null && estimationParams.containsKey("congestion_stop")
                    ? readBoolean(parameters, "Network.Service.Estimation.Parameter", "congestion_stop") : true;
            long congestionStopMs = estimationParams != null && estimationParams.containsKey("congestion_stop_ms")
                    ? readLong(parameters, "Network.Service.Estimation.Parameter", "congestion_stop_ms") : 350;
            String version = readString(parameters, "Network.Service.Estimation.Parameter", "Version");
            return new RateEstSetting(enabled, estimationType, address, port, cipher, credential, maxRate, minRate, awaitTime, rtpPktSize, chgIntval, checkMs, stepBps, chkRateList, congestionStop, congestionStopMs, version);
        } else {
            boolean enabled = readBoolean(parameters, "Network.Service.Estimation.Enabled", "estimation");
            String estimationType = readString(parameters, "Network.Service.Estimation.Type", "estimation");

            Map<String, Object> dic = MsgPackConverter.getMap(parameters, "Network.IPv4.Destination.Address");
            List<Object> addressList;
            String address;
            if (dic != null && (addressList = MsgPackConverter.getList(dic, "estimation")) != null) {
                address = resolveHostAddress(MsgPackConverter.asString(addressList.get(0)), null);
            } else {
                address = null;
            }

            dic = MsgPackConverter.getMap(parameters, "Network.IPv4.Destination.Port");
            if (dic != null) {
                List<Object> portList = MsgPackConverter.getList(dic, "estimation");
                if (portList != null) {
                    port = MsgPackConverter.asLong(portList.get(0));
                }
            }
            String cipher = readString(parameters, "Network.Service.Cipher.Type", "estimation");

            Map<String, Object> keyMap = MsgPackConverter.asMap(parameters.get("Security.Credential"));
            Map<String, Object> estimationKeyMap;
            String credential;
            if (keyMap != null && (estimationKeyMap = MsgPackConverter.asMap(keyMap.get("estimation"))) != null) {
                credential = MsgPackConverter.asString(estimationKeyMap.get("QoS-SRTP"));
            } else {
                credential = null;
            }

            long maxRate = readLong(parameters, "Network.Service.Estimation.Parameter", "max_rate_bps");
            long minRate = readLong(parameters, "Network.Service.Estimation.Parameter", "min_rate_bps");
            long awaitTime = readLong(parameters, "Network.Service.Estimation.Parameter", "wait_opus_start_ms");
            long rtpPktSize = readLong(parameters, "Network.Service.Estimation.Parameter", "rtp_pktsize");
            long chgIntval = readLong(parameters, "Network.Service.Estimation.Parameter", "chg_intval_ms");
            long checkMs = readLong(parameters, "Network.Service.Estimation.Parameter", "check_ms");
            long stepBps = readLong(parameters, "Network.Service.Estimation.Parameter", "step_bps");
            List<Object> chkRateList = readList(parameters, "Network.Service.Estimation.Parameter", "chk_rate_list");

            Map<String, Object> estimationParams = MsgPackConverter.asMap(parameters.get("Network.Service.Estimation.Parameter"));
            boolean congestionStop = estimationParams != null && estimationParams.containsKey("congestion_stop")
                    ? readBoolean(parameters, "Network.Service.Estimation.Parameter", "congestion_stop") : true;
            long congestionStopMs = estimationParams != null && estimationParams.containsKey("congestion_stop_ms")
                    ? readLong(parameters, "Network.Service.Estimation.Parameter", "congestion_stop_ms") : 350;
            String version = readString(parameters, "Network.Service.Estimation.Parameter", "Version");
            return new RateEstSetting(enabled, estimationType, address, port, cipher, credential, maxRate, minRate, awaitTime, rtpPktSize, chgIntval, checkMs, stepBps, chkRateList, congestionStop, congestionStopMs, version);
        }
    }

    /**
     * Replaces all five capability fields together. It does not publish anything; the callers
     * follow it with updateBitrateRanges or the initial capability upload in start.
     */
    private void applyCapability(@NonNull StmtStreamingCapability capability) {
        videoCodecs = toCodecSet(capability.getCodecList());
        resolutions = toResolutionSet(capability.getResolutionList());
        frameRates = toFrameRateSet(capability.getFrameRateList());
        bitrateRangeMap = capability.getBitrateRangeMap();
        estimatedBitrateRangeMap = capability.getEstimatedBitrateRangeMap();
    }

    /**
     * Writes the enabled flag of the Streaming, Thumbnail and RateEstimation entries of
     * System.Function and sends the whole function map. It does nothing when the flag already
     * matches or when any of the three entries is missing.
     */
    @SuppressWarnings("unchecked")
    private void enableStreamingControl(boolean isStreaming) {
        logger.info("enableStreamingControl start");
        if (isStreaming != isStreamingEnabled()) {
            Object functionObject = savonaClient.getPropertyValues().get("Network.Service.ConnectionController.System.Function");
            if (!MsgPackConverter.isMap(functionObject)) {
                return;
            }
            Map<String, Object> d0 = MsgPackConverter.asMap(functionObject);
            Object d1 = d0.get("Streaming");
            Object d2 = d0.get("Thumbnail");
            Object d3 = d0.get("RateEstimation");
            if (!MsgPackConverter.isMap(d1) || !MsgPackConverter.isMap(d2) || !MsgPackConverter.isMap(d3)) {
                return;
            }
            // The nested maps belong to the client's property map and are changed in place, so
            // isStreamingEnabled reflects the new flag at once, even before the peer sees the
            // update.
            MsgPackConverter.asMap(d1).put("enabled", isStreaming);
            MsgPackConverter.asMap(d2).put("enabled", isStreaming);
            MsgPackConverter.asMap(d3).put("enabled", isStreaming);

            Map<String, Object> data = new HashMap<>();
            data.put("Network.Service.ConnectionController.System.Function", d0);
            sendProperties(data);
        }
        logger.info("enableStreamingControl end");
    }

    /**
     * Reads properties[key][subKey] as a long. It returns 0 when either level is missing or not a
     * long; callers such as the MTU and GoP handling treat that 0 as "unset".
     */
    private long readLong(@NonNull final Map<String, Object> properties, @NonNull final String key, @NonNull final String subKey) {
        @Nullable Object value = properties.get(key);
        if (!MsgPackConverter.isMap(value)) {
            return 0;
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> dic = MsgPackConverter.asMap(value);
        if (!MsgPackConverter.isLong(dic.get(subKey))) {
            return 0;
        }
        return MsgPackConverter.asLong(dic.get(subKey));
    }

    /**
     * Classifies one property write as a stream, thumbnail, stream-change or rate-estimation
     * setting, or returns null. An Enabled key marks a stream or thumbnail request. Without it,
     * bitrate or buffer keys mark a stream change, and Estimation.Enabled marks an estimation
     * request.
     */
    @Nullable
    private Object parseSetting(@NonNull Map<String, Object> properties) {
        // The controller type is updated before classification and stays changed even when the
        // setting turns out null. Unknown control types leave it as it was.
        if (properties.containsKey("Network.Service.Streaming.Control.Type")) {
            String controlType = readString(properties, "Network.Service.Streaming.Control.Type", "Output1");
            switch (controlType) {
                case "IntelligentQoS":
                case "IntelligentQoS/Frame":
                    controllerType = TxController.ControllerType.typeOpus;
                    break;
                case "eXtream_Frame":
                case "eXtream/Frame":
                    controllerType = TxController.ControllerType.typeExtream;
                    break;
                default:
                    break;
            }
        }

        if (connectSetting.getCcmVersion().toFloat() >= StmtConnectSetting.CcmVersion.V4.toFloat()) {
            boolean enabled = readBoolean(properties, "Network.Service.Streaming.Enabled", "Output1");
            String type = readString(properties, "Network.Service.Streaming.Control.Type", "Output1");
            @Nullable Object setting = null;
            if (properties.containsKey("Network.Service.Streaming.Enabled")) {
                // A disabled request is turned into a stream setting regardless of type, because
                // onSetProperty needs an isStreamingEnable of false to stop either streaming or
                // thumbnail.
                if (!enabled) {
                    setting = buildStreamSetting(properties);
                } else if (!type.equals("jpeg/file")) {
                    // Enabled stream requests are accepted only for the four qosTypes; other
                    // enabled non-jpeg types give null and thus the 3001 reply.
                    if (qosTypes.contains(type)) {
                        setting = buildStreamSetting(properties);
                    }
                } else {
                    // An invalid thumbnail setting also gives null, so the peer gets the 3001
                    // reply.
                    StmtThumbnailSetting thumbnailSetting = buildThumbnailSetting(properties);
                    if (thumbnailSetting.isValid()) {
                        setting = thumbnailSetting;
                    }
                }
            } else {
                if (properties.containsKey("Video.Format.BitRate.Value") || properties.containsKey("Network.Service.Streaming.QoS.Buffer")) {
                    CcmStreamChangeSetting streamChangeSetting = buildStreamChangeSetting(properties);
                    // Only a change that actually carries values counts. A write whose bitrate and
                    // buffer both read as unset falls to null.
                    if (streamChangeSetting.isSet()) {
                        setting = streamChangeSetting;
                    }
                } else if (properties.containsKey("Network.Service.Estimation.Enabled")) {
                    setting = buildRateEstSetting(properties);
                }
            }
            return setting;
        } else {
            // V3 reads the enabled flag from "livestreaming" and the type from Streaming.Type
            // "stream_rx", and accepts only IntelligentQoS as an enabled stream type.
            boolean enabled = readBoolean(properties, "Network.Service.Streaming.Enabled", "livestreaming");
            String type = readString(properties, "Network.Service.Streaming.Type", "stream_rx");
            @Nullable Object setting = null;
            if (properties.containsKey("Network.Service.Streaming.Enabled")) {
                if (!enabled) {
                    setting = buildStreamSetting(properties);
                } else if (!type.equals("jpeg/file")) {
                    if (type.equals("IntelligentQoS")) {
                        setting = buildStreamSetting(properties);
                    }
                } else {
                    StmtThumbnailSetting thumbnailSetting = buildThumbnailSetting(properties);
                    if (thumbnailSetting.isValid()) {
                        setting = thumbnailSetting;
                    }
                }
            } else {
                if (properties.containsKey("Video.Format.BitRate.Value") || properties.containsKey("Network.Link.BufferTime.Value")) {
                    CcmStreamChangeSetting streamChangeSetting = buildStreamChangeSetting(properties);
                    if (streamChangeSetting.isSet()) {
                        setting = streamChangeSetting;
                    }
                } else if (properties.containsKey("Network.Service.Estimation.Enabled")) {
                    setting = buildRateEstSetting(properties);
                }
            }
            return setting;
        }
    }

    @NonNull
    private Set<StmtConstants.Resolution> toResolutionSet(@NonNull List<StmtConstants.Resolution> resolutionList) {
        @NonNull Set<StmtConstants.Resolution> result = new HashSet<>();
        for (StmtConstants.Resolution resolution : resolutionList) {
            result.add(resolution);
        }
        return result;
    }

    /**
     * Reads properties[key][subKey] as a string. It returns "" when either level is missing or not
     * a string, which lets callers use equals and isEmpty without null checks.
     */
    @NonNull
    private String readString(@NonNull final Map<String, Object> properties, @NonNull String key, final @NonNull String subKey) {
        @Nullable Object value = properties.get(key);
        if (!MsgPackConverter.isMap(value)) {
            return "";
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> dic = MsgPackConverter.asMap(value);
        if (!MsgPackConverter.isString(dic.get(subKey))) {
            return "";
        }
        return MsgPackConverter.asString(dic.get(subKey));
    }

    /**
     * V4 and later read Output1 with the buffer under Streaming.QoS.Buffer; V3 reads stream_rx
     * with the buffer under Link.BufferTime.Value. Missing values come back as 0.
     */
    @NonNull
    private CcmStreamChangeSetting buildStreamChangeSetting(@NonNull Map<String, Object> properties) {
        if (connectSetting.getCcmVersion().toFloat() >= StmtConnectSetting.CcmVersion.V4.toFloat()) {
            long bitrate = readLong(properties, "Video.Format.BitRate.Value", "Output1");
            long buffer = readLong(properties, "Network.Service.Streaming.QoS.Buffer", "Output1");
            return new CcmStreamChangeSetting(bitrate, buffer);
        } else {
            long bitrate = readLong(properties, "Video.Format.BitRate.Value", "stream_rx");
            long buffer = readLong(properties, "Network.Link.BufferTime.Value", "stream_rx");
            return new CcmStreamChangeSetting(bitrate, buffer);
        }
    }

    /**
     * Null-object callback whose methods do nothing. The field initializer and setCallback(null)
     * install it, so events that arrive with no listener are discarded.
     */
    @NonNull
    private StreamingCallback createEmptyCallback() {
        return new StreamingCallback() {
            @Override
            public void onDisconnected() {
            }

            @Override
            public void onConnected(@NonNull String deviceHostAddress, @NonNull Boolean ennableSsl) {
            }

            @Override
            public void onSubscribed(@NonNull List<String> topics) {
            }

            @Override
            public void onStreamStartRequested(@Nullable StmtStreamSetting setting) {
            }

            @Override
            public void onStreamStopped() {
            }

            @Override
            public void onThumbnailSettingReceived(@NonNull StmtThumbnailSetting stmtThumbnailSetting) {
            }

            @Override
            public void onThumbnailStopped() {
            }

            @Override
            public void onRateEstSettingReceived(@NonNull RateEstSetting rateEstSetting) {
            }

            @Override
            public void onRateEstStopped() {
            }

            @Override
            public void onStreamChangeSettingReceived(@NonNull CcmStreamChangeSetting streamChangeSetting) {
            }

            @Override
            public void onConnectOtherCcmRequested(@NonNull CcmConnectOtherCcmSetting ccmConnectOtherCcmSetting) {
            }

            @Override
            public void onFtpSettingReceived(@NonNull StmtFtpSetting stmtFtpSetting) {
            }

            @Override
            public void onStreamStartRequestStarted(boolean asyncRequestEnabled) {
            }

            @Override
            public void onStreamStartRequestFinished(@NonNull StmtResult stmtResult) {
            }

            @Override
            public void onStreamStopRequestStarted(boolean asyncRequestEnabled) {
            }

            @Override
            public void onStreamStopRequestFinished(@NonNull StmtResult stmtResult) {
            }

            @Override
            public void onConnectionLimitReached() {
            }

            @Override
            public void onLicenseNotAvailable() {
            }

            @Override
            public void onDeviceNotRegistered() {
            }

        };
    }

    /**
     * Publishes the streaming status and the control status, comparing each with the value already
     * in the client's properties and adding only entries that differ.
     */
    private void setStreamingStatus(boolean isStreaming) {
        if (connectSetting.getCcmVersion().toFloat() >= StmtConnectSetting.CcmVersion.V4.toFloat()) {
            Map<String, Object> data = new HashMap<>();
            Map<String, Object> d0 = savonaClient.getPropertyValues();
            String status = readString(d0, "Network.Service.Streaming.Status", "Output1");
            String status2 = isStreaming ? "Streaming" : "Off";
            if (!status2.equals(status)) {
                HashMap<String, Object> d1 = new HashMap<>();
                d1.put("Output1", status2);
                data.put("Network.Service.Streaming.Status", d1);
            }
            status = readString(d0, "Network.Service.Streaming.Control.Status", "Output1");
            // The control status is "0" when the System.Function streaming flag is off; otherwise
            // it is "3" while streaming and "1" when not. For example, flag on and isStreaming
            // false gives "1".
            status2 = isStreamingEnabled() ? isStreaming ? "3" : "1" : "0";
            if (!status2.equals(status)) {
                HashMap<String, Object> d1 = new HashMap<>();
                // From V4.1.1 on, the input side is keyed "Input1", before that "Input". The
                // output side is always "Output1" and gets the same value.
                if (connectSetting.getCcmVersion().toFloat() >= StmtConnectSetting.CcmVersion.V4_1_1.toFloat()) {
                    d1.put("Input1", status2);
                } else {
                    d1.put("Input", status2);
                }
                d1.put("Output1", status2);
                data.put("Network.Service.Streaming.Control.Status", d1);
            }
            // When both statuses already match, data is empty but is still passed to
            // sendProperties.
            sendProperties(data);
            logger.info("setStreamingStatus:" + data);
        } else {
            Map<String, Object> data = new HashMap<>();
            Map<String, Object> d0 = savonaClient.getPropertyValues();
            String status = readString(d0, "Network.Service.Streaming.Status", "livestreaming");
            String status2 = isStreaming ? "Streaming" : "Off";
            if (!status2.equals(status)) {
                Map<String, Object> d1 = new HashMap<>();
                d1.put("livestreaming", status2);
                data.put("Network.Service.Streaming.Status", d1);
            }
            status = readString(d0, "Network.Service.Streaming.Control.Status", "StreamingTx");
            status2 = isStreamingEnabled() ? isStreaming ? "3" : "1" : "0";
            if (!status2.equals(status)) {
                Map<String, Object> d1 = new HashMap<>();
                d1.put("StreamingTx", status2);
                data.put("Network.Service.Streaming.Control.Status", d1);
            }
            sendProperties(data);
            logger.info("setStreamingStatus:" + data);
        }
    }

    /**
     * Builds a stream setting from an Output1 (V4 and later) or stream_rx (V3) property write. It
     * returns null only when a non-empty video format is not among the published bitrate-range
     * formats. Missing addresses give null, missing ports 0, and missing or zero MTUs become
     * defaultMtu.
     */
    @SuppressWarnings("unchecked")
    @Nullable
    private StmtStreamSetting buildStreamSetting(@NonNull Map<String, Object> properties) {
        if (connectSetting.getCcmVersion().toFloat() >= StmtConnectSetting.CcmVersion.V4.toFloat()) {
            boolean enabled = readBoolean(properties, "Network.Service.Streaming.Enabled", "Output1");
            String address;
            Map<String, Object> d = MsgPackConverter.getMap(properties, "Network.Service.Streaming.Destination.IPv4.Address");
            if (d == null) {
                d = MsgPackConverter.getMap(properties, "Network.Service.Streaming.Destination.IPv6.Address");
            }
            if (d != null) {
                List<Object> list = MsgPackConverter.getList(d, "Output1");
                if (list != null) {
                    address = resolveHostAddress(MsgPackConverter.asString(list.get(0)), null);
                } else {
                    address = null;
                }
            } else {
                address = null;
            }
            long port;
            d = MsgPackConverter.getMap(properties, "Network.Service.Streaming.Destination.IPv4.Port");
            if (d == null) {
                d = MsgPackConverter.getMap(properties, "Network.Service.Streaming.Destination.IPv6.Port");
            }
            if (d != null) {
                List<Object> list = MsgPackConverter.getList(d, "Output1");
                if (list != null) {
                    port = MsgPackConverter.asLong(list.get(0));
                } else {
                    port = 0;
                }
            } else {
                port = 0;
            }

            String qosType = readString(properties, "Network.Service.Streaming.QoS.Parameter", "Output1");
            String cipher = readString(properties, "Network.Service.Streaming.Security.Cipher.Type", "Output1");
            String key = null;
            Map<String, Object> keyMap = MsgPackConverter.asMap(properties.get("Network.Service.Streaming.Security.Credential"));
            if (keyMap != null) {
                keyMap = MsgPackConverter.asMap(keyMap.get("Output1"));
                if (keyMap != null) {
                    key = MsgPackConverter.asString(keyMap.get("QoS-SRTP"));
                }
            }
            String videoFormat = readString(properties, "Network.Service.Streaming.VideoFormat", "Output1");
            // An empty format skips the check and parses to codec "" and 0x0 below, so a write
            // without a format still yields a setting.
            if (!videoFormat.isEmpty() && !hasVideoFormat(videoFormat, savonaClient.getCapabilities())) {
                logger.error("invalid video format: " + videoFormat);
                return null;
            }
            String encode;
            long resW;
            long resH;
            String frameRate;
            // A format that passed the check but does not fit the V4 pattern, for example one
            // without the trailing tail, silently gives codec "" and resolution 0x0.
            Matcher matcher = videoFormatPatternExt.matcher(videoFormat);
            boolean m = matcher.matches();
            if (m) {
                encode = matcher.group(1);
                resW = Long.parseLong(matcher.group(2));
                resH = Long.parseLong(matcher.group(3));
                frameRate = matcher.group(4);
            } else {
                encode = "";
                resW = 0;
                resH = 0;
                frameRate = "";
            }
            long bitrate = readLong(properties, "Video.Format.BitRate.Value", "Output1");
            long buffer = readLong(properties, "Network.Service.Streaming.QoS.Buffer", "Output1");
            long gop = readLong(properties, "Video.Format.Encoding.GoP", "Output1");
            // From V4.1 on, a GoP read as 0, meaning absent, becomes -1; older versions keep 0.
            if (connectSetting.getCcmVersion().toFloat() >= StmtConnectSetting.CcmVersion.V4_1.toFloat() && gop == 0) {
                gop = -1;
            }
            String encodeType = readString(properties, "Audio.Format.Encoding", "Output1");
            long authChannelRetry = readLong(properties, "Network.Service.ConnectionController.SecureAuthenticationChannelRetry", "Count");
            long completeTimeout = readLong(properties, "Network.Service.ConnectionController.SecureAuthenticationChannelRetry", "Period");
            // The MTU is looked up under the link name given by QoS-Interface.LinkName Output1.
            // When that name is missing, the lookup uses "" as the sub-key and falls back to
            // defaultMtu.
            long mtu = readLong(properties, "Network.Link.MinimumMtu", readString(properties, "Network.Service.ConnectionController.QoS-Interface.LinkName", "Output1"));

            if (mtu == 0) {
                mtu = defaultMtu;
            }
            return new StmtStreamSetting(enabled, address, port, qosType, cipher, key, bitrate, buffer, encode, resW, resH, frameRate, gop, encodeType, authChannelRetry, completeTimeout, mtu);
        } else {
            boolean enabled = readBoolean(properties, "Network.Service.Streaming.Enabled", "livestreaming");
            String address;
            Map<String, Object> d = MsgPackConverter.getMap(properties, "Network.IPv4.Destination.Address");
            if (d != null) {
                List<Object> list = MsgPackConverter.getList(d, "stream_rx");
                if (list != null) {
                    address = resolveHostAddress(MsgPackConverter.asString(list.get(0)), null);
                } else {
                    address = null;
                }
            } else {
                address = null;
            }
            long port;
            d = MsgPackConverter.getMap(properties, "Network.IPv4.Destination.Port");
            if (d != null) {
                List<Object> list = MsgPackConverter.getList(d, "stream_rx");
                if (list != null) {
                    port = MsgPackConverter.asLong(list.get(0));
                } else {
                    port = 0;
                }
            } else {
                port = 0;
            }

            String qosType = readString(properties, "Network.Service.Streaming.QoS.Parameter", "stream_rx");
            String cipher = readString(properties, "Network.Service.Cipher.Type", "stream_rx");

            String key = null;
            Map<String, Object> keyMap = MsgPackConverter.asMap(properties.get("Security.Credential"));
            if (keyMap != null) {
                keyMap = MsgPackConverter.asMap(keyMap.get("stream_rx"));
                if (keyMap != null) {
                    key = MsgPackConverter.asString(keyMap.get("QoS-SRTP"));
                }
            }
            String videoFormat = readString(properties, "Network.Service.Streaming.VideoFormat", "stream_rx");
            if (!videoFormat.isEmpty() && !hasVideoFormat(videoFormat, savonaClient.getCapabilities())) {
                logger.error("invalid video format: " + videoFormat);
                return null;
            }
            String encode;
            long resW;
            long resH;
            String frameRate;
            Matcher matcher = videoFormatPattern.matcher(videoFormat);
            boolean m = matcher.matches();
            if (m) {
                encode = matcher.group(1);
                resW = Long.parseLong(matcher.group(2));
                resH = Long.parseLong(matcher.group(3));
                frameRate = matcher.group(4);
            } else {
                encode = "";
                resW = 0;
                resH = 0;
                frameRate = "";
            }
            long bitrate = readLong(properties, "Video.Format.BitRate.Value", "stream_rx");
            long buffer = readLong(properties, "Network.Link.BufferTime.Value", "stream_rx");
            long gop = readLong(properties, "Video.Format.Encoding.GoP", "stream_rx");
            String encodeType = readString(properties, "Audio.Format.Encoding", "stream_rx");
            long authChannelRetry = readLong(properties, "Network.Service.ConnectionController.SecureAuthenticationChannelRetry", "Count");
            long completeTimeout = readLong(properties, "Network.Service.ConnectionController.SecureAuthenticationChannelRetry", "Period");
            // V3 looks the MTU up under the value of QoS-Interface.LinkNum at sub-key "1".
            long mtu = readLong(properties, "Network.Link.MinimumMtu", readString(properties, "Network.Service.ConnectionController.QoS-Interface.LinkNum", "1"));
            if (mtu == 0) {
                mtu = defaultMtu;
            }
            return new StmtStreamSetting(enabled, address, port, qosType, cipher, key, bitrate, buffer, encode, resW, resH, frameRate, gop, encodeType, authChannelRetry, completeTimeout, mtu);
        }
    }

    /**
     * Takes the thumbnail size from the resolution part of the video format, with the pattern for
     * the version. For example, "JPEG/640x360/1/x" on V4 gives 640 by 360; a format that does not
     * match leaves 0 by 0.
     */
    @NonNull
    private StmtThumbnailSetting buildThumbnailSetting(@NonNull Map<String, Object> properties) {
        if (connectSetting.getCcmVersion().toFloat() >= StmtConnectSetting.CcmVersion.V4.toFloat()) {
            String videoFormat = readString(properties, "Network.Service.Streaming.VideoFormat", "Output1");
            long sizeX = 0;
            long sizeY = 0;
            Matcher matcher = videoFormatPatternExt.matcher(videoFormat);
            boolean m = matcher.matches();
            if (m) {
                sizeX = Long.parseLong(matcher.group(2));
                sizeY = Long.parseLong(matcher.group(3));
            }
            // Unlike the other fields, the interval is a top-level value rather than a nested
            // Output1 or stream_rx entry.
            long interval = MsgPackConverter.asLong(properties.get("Network.Service.ConnectionController.Thumbnail.Interval"));
            return new StmtThumbnailSetting(sizeX, sizeY, interval);
        } else {
            String videoFormat = readString(properties, "Network.Service.Streaming.VideoFormat", "stream_rx");
            long sizeX = 0;
            long sizeY = 0;
            Matcher matcher = videoFormatPattern.matcher(videoFormat);
            boolean m = matcher.matches();
            if (m) {
                sizeX = Long.parseLong(matcher.group(2));
                sizeY = Long.parseLong(matcher.group(3));
            }
            long interval = MsgPackConverter.asLong(properties.get("Network.Service.ConnectionController.Thumbnail.Interval"));
            return new StmtThumbnailSetting(sizeX, sizeY, interval);
        }
    }

    /**
     * Sends the keys to the set_notify_filter process with each dot escaped by a backslash, so
     * "Network.Service" goes out as "Network\.Service". It returns whatever executeProcess
     * reports.
     */
    private boolean setNotifyFilter(@NonNull List<String> keys) {
        Map<String, Object> args = new HashMap<>();
        List<String> keyList = new ArrayList<>();
        for (String key : keys) {
            keyList.add(key.replace(".", "\\."));
        }
        args.put("keys", keyList);
        return savonaClient.executeProcess("set_notify_filter", args);
    }

    /**
     * Publishes one snapshot of the three interfaces as NIC1 (Ethernet), NIC2 (WLAN) and NIC3
     * (cellular), plus the QoS interface types indexed "0" to "2". The map must hold all three
     * interface types, because each entry is dereferenced without a check.
     */
    private void setNetworkInterfaceData(@NonNull Map<InterfaceType, NetworkInterfaceData> interfaceData) {
        logger.info("setNetworkInterfaceData:" + interfaceData);
        Map<String, Object> data = new HashMap<>();
        NetworkInterfaceData etherData = interfaceData.get(InterfaceType.ETHER);

        NetworkInterfaceData wlanData = interfaceData.get(InterfaceType.WLAN);

        NetworkInterfaceData celluarData = interfaceData.get(InterfaceType.CELLULAR);

        Map<String, String> dic = new HashMap<>();
        dic.put("0", etherData.isAvailable() ? "Ethernet" : "");
        dic.put("1", wlanData.isAvailable() ? "WLAN" : "");
        dic.put("2", celluarData.isAvailable() ? "Cellular" : "");
        data.put("Network.Service.ConnectionController.QoS-Interface.Type", dic);

        dic = new HashMap<>();
        dic.put("NIC1", etherData.isAvailable() ? "Ethernet" : "");
        dic.put("NIC2", wlanData.isAvailable() ? "WLAN" : "");
        dic.put("NIC3", celluarData.isAvailable() ? "Cellular" : "");
        data.put("Network.Service.ConnectionController.NIC.Network.Type", dic);

        dic = new HashMap<>();
        dic.put("NIC1", etherData.getSignalStrength());
        dic.put("NIC2", wlanData.getSignalStrength());
        dic.put("NIC3", celluarData.getSignalStrength());
        data.put("Network.Service.ConnectionController.NIC.Cellular.Info.SignalStrength", dic);

        dic = new HashMap<>();
        dic.put("NIC1", etherData.getOperatorName());
        dic.put("NIC2", wlanData.getOperatorName());
        dic.put("NIC3", celluarData.getOperatorName());
        data.put("Network.Service.ConnectionController.NIC.Cellular.Info.Operator", dic);

        dic = new HashMap<>();
        dic.put("NIC1", etherData.getOperatorCode());
        dic.put("NIC2", wlanData.getOperatorCode());
        dic.put("NIC3", celluarData.getOperatorCode());
        data.put("Network.Service.ConnectionController.NIC.Cellular.Info.PublicLandMobileNetwork", dic);

        dic = new HashMap<>();
        dic.put("NIC1", etherData.getCellId());
        dic.put("NIC2", wlanData.getCellId());
        dic.put("NIC3", celluarData.getCellId());
        data.put("Network.Service.ConnectionController.NIC.Cellular.Info.CellID", dic);

        dic = new HashMap<>();
        dic.put("NIC1", etherData.getInterfaceName());
        dic.put("NIC2", wlanData.getInterfaceName());
        dic.put("NIC3", celluarData.getInterfaceName());
        data.put("Network.Service.ConnectionController.NIC.Cellular.Info.AirInterface", dic);

        // From V4 on, it also names the NIC in current use and flags it in Streaming.Interface.
        // When the current type is none of the three, CCMInterface goes out as an empty map and
        // all flags are false.
        if (connectSetting.getCcmVersion().toFloat() >= StmtConnectSetting.CcmVersion.V4.toFloat()) {
            InterfaceType interfaceType = NetworkMonitor.getCurrentType();

            dic = new HashMap<>();
            if (interfaceType == InterfaceType.ETHER) {
                dic.put("ccm", "NIC1");
            } else if (interfaceType == InterfaceType.WLAN) {
                dic.put("ccm", "NIC2");
            } else if (interfaceType == InterfaceType.CELLULAR) {
                dic.put("ccm", "NIC3");
            }
            data.put("Network.Service.ConnectionController.CCMInterface", dic);

            Map<String, Object> map = new HashMap<>();
            map.put("NIC1", interfaceType == InterfaceType.ETHER);
            map.put("NIC2", interfaceType == InterfaceType.WLAN);
            map.put("NIC3", interfaceType == InterfaceType.CELLULAR);
            data.put("Network.Service.Streaming.Interface", map);
        }
        sendProperties(data);
    }

    /**
     * Publishes the thumbnail control status only when it changed. It is "0" with the streaming
     * flag off, otherwise "2" in THUMBNAIL and "1" in any other state.
     */
    private void updateThumbnailStatus() {
        Map<String, Object> data = new HashMap<>();
        Map<String, Object> d0 = savonaClient.getPropertyValues();
        String status = readString(d0, "Network.Service.Thumbnail.Control.Status", "Thumbnail");
        String status2 = isStreamingEnabled() ? (controllerState == ControllerState.THUMBNAIL ? "2" : "1") : "0";
        if (!status2.equals(status)) {
            HashMap<String, Object> d1 = new HashMap<>();
            d1.put("Thumbnail", status2);
            data.put("Network.Service.Thumbnail.Control.Status", d1);
        }
        sendProperties(data);
        logger.info("updateThumbnailStatus:" + data);
    }

    /**
     * Every property update passes through here. It sends immediately and also keeps the data for
     * replay in onSubscribed while Notify.Property is not subscribed, so the peer still receives
     * values set before it subscribed.
     */
    @SuppressWarnings("unchecked")
    private void sendProperties(@NonNull Map<String, Object> properties) {
        savonaClient.updateProperties(properties);
        // Kept until the peer subscribes to property notifications.
        if (!isNotifyPropertySubscribed()) {
            pendingProperties.putAll(properties);
        }
    }

    /**
     * Returns "" when the package is not found; start then finds no version in it and publishes no
     * firmware entry.
     */
    @NonNull
    private String getAppVersionName(@NonNull Context context) {
        String versionName = "";
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            logger.exception(e.getMessage(), e);
        }
        return versionName;
    }

    /**
     * Republishes the bitrate-range capabilities from the current sets and maps. Every public
     * setter for codecs, resolutions, frame rates and range maps calls this, and all of them need
     * start to have run.
     */
    private void updateBitrateRanges() {
        Map<String, Object> dic = new HashMap<>();
        dic.put("Video.Format.BitRate.Range", buildBitrateRangeMap(bitrateRangeMap));
        if (estimatedBitrateRangeMap != null) {
            dic.put("Video.Format.BitRate.EstimatedRange", buildBitrateRangeMap(estimatedBitrateRangeMap));
        }
        savonaClient.updateCapabilities(dic);
    }

    /**
     * Public entry for the estimation status. It compares with the stored value and sends
     * "Estimating" or "Off" only when it differs, otherwise an empty update.
     */
    public void setEstimationStatus(boolean estimating) {
        Map<String, Object> data = new HashMap<>();
        Map<String, Object> d0 = savonaClient.getPropertyValues();
        String status = readString(d0, "Network.Service.Estimation.Status", "estimation");
        String status2 = estimating ? "Estimating" : "Off";
        if (!status2.equals(status)) {
            Map<String, Object> d1 = new HashMap<>();
            d1.put("estimation", status2);
            data.put("Network.Service.Estimation.Status", d1);
        }
        sendProperties(data);
        logger.info("setEstimationStatus:" + data);
    }

    /**
     * Looks up codec, then resolution, then frame rate in the given map. It returns null as soon
     * as any level is missing, which lets buildBitrateRangeMap skip combinations that have no
     * range.
     */
    @Nullable
    private List<Object> findBitrateRange(@NonNull StmtConstants.VideoCodec codec, @NonNull StmtConstants.Resolution resolution, @NonNull StmtConstants.FrameRate frameRate, @NonNull Map<StmtConstants.VideoCodec, Map<StmtConstants.Resolution, Map<StmtConstants.FrameRate, StmtBitrateRange>>> bitrateRangeMap) {
        List<Object> value = null;
        Map<StmtConstants.Resolution, Map<StmtConstants.FrameRate, StmtBitrateRange>> m1 = bitrateRangeMap.get(codec);
        if (m1 != null) {
            Map<StmtConstants.FrameRate, StmtBitrateRange> m2 = m1.get(resolution);
            if (m2 != null) {
                StmtBitrateRange m = m2.get(frameRate);
                if (m != null) {
                    boolean v0 = m.isEnabled();
                    int v1 = m.getMaxValue();
                    int v2 = m.getMinValue();
                    int v3 = m.getMaxValue();
                    int v4 = m.getStep();
                    value = Arrays.asList(v0, v1, v2, v3, v4);
                }
            }
        }
        return value;
    }

    /**
     * Seeds the client's property store with the defaults for the CCM version. Placeholders such
     * as the serial number, software version and display names are overwritten by start right
     * after. It goes to updateProperties directly, not through sendProperties, so none of it is
     * queued in pendingProperties.
     */
    private void initSystemProperties() {
        Map<String, Object> data = new HashMap<>();
        float ccmVersion = connectSetting.getCcmVersion().toFloat();
        if (ccmVersion >= StmtConnectSetting.CcmVersion.V4.toFloat()) {
            // The protocol version is picked by exact float equality with V4.1.1 and V4.1; any
            // other version from V4 on reports the V4.0 string.
            if (ccmVersion == StmtConnectSetting.CcmVersion.V4_1_1.toFloat()) {
                data.put("Network.Service.ConnectionController.SystemProtocolVersion", "4.1.1.0");
            } else if (ccmVersion == StmtConnectSetting.CcmVersion.V4_1.toFloat()) {
                data.put("Network.Service.ConnectionController.SystemProtocolVersion", "4.1.0.5");
            } else {
                data.put("Network.Service.ConnectionController.SystemProtocolVersion", "4.0.0.0");
            }

            Map<String, Object> d1 = new HashMap<>();
            Map<String, Object> d1_1 = new HashMap<>();
            d1_1.put("enabled", true);
            d1_1.put("type", Arrays.asList("ANC/Sony"));
            d1.put("Real-time meta", d1_1);
            d1_1 = new HashMap<>();
            d1_1.put("enabled", false);
            d1_1.put("type", Arrays.asList("StepEstimation"));
            d1.put("RateEstimation", d1_1);
            d1_1 = new HashMap<>();
            d1_1.put("enabled", false);
            d1_1.put("type", Arrays.asList("IntelligentQoS"));
            // Streaming starts disabled; updateStreamingStatus, called by start, turns it on
            // through enableStreamingControl when the SDK is enabled.
            d1.put("Streaming", d1_1);
            d1_1 = new HashMap<>();
            d1_1.put("enabled", true);
            d1_1.put("type", Arrays.asList("image/jpeg"));
            d1.put("Thumbnail", d1_1);
            data.put("Network.Service.ConnectionController.System.Function", d1);

            d1 = new HashMap<>();
            d1.put("Common", Arrays.asList("base", "GPS"));
            d1.put("RealTimeTransmission", Arrays.asList("Streaming", "Thumbnail"));
            data.put("Network.Service.System.Function", d1);

            d1 = new HashMap<>();
            d1.put("Streaming", Arrays.asList("RateEstimation", "MtuEstimation"));
            data.put("Network.Service.Streaming.Function", d1);
            d1 = new HashMap<>();
            d1.put("Thumbnail", "0");

            data.put("Network.Service.Thumbnail.Control.Status", d1);
            d1 = new HashMap<>();
            if (ccmVersion >= StmtConnectSetting.CcmVersion.V4_1_1.toFloat()) {
                d1.put("Input1", "0");
            } else {
                d1.put("Input", "0");
            }
            d1.put("Output1", "0");
            // The control status starts at "0", matching the disabled Streaming flag above, and
            // setStreamingStatus rewrites it later.
            data.put("Network.Service.Streaming.Control.Status", d1);
            data.put("System.ModelName", connectSetting.getModelName());
            data.put("System.SerialNumber", "SerialNumber");

            d1 = new HashMap<>();
            d1.put("firmware", "Version");
            data.put("System.Software.Version", d1);

            d1 = new HashMap<>();
            d1.put("cam", "Type000");
            data.put("System.PlatformType", d1);
            data.put("Network.Service.ConnectionController.TxDisplayName", "TxDisplayName");
            data.put("Network.Service.ConnectionController.NcDisplayName", "NcDisplayName");
            d1 = new HashMap<>();
            d1.put("image/jpeg", "savona");
            data.put("Network.Service.ConnectionController.Thumbnail.Method", d1);
            d1 = new HashMap<>();
            d1.put("ANC/Sony", "savona");
            data.put("Network.Service.ConnectionController.RealTimeMeta.Method", d1);
            d1 = new HashMap<>();
            d1.put("Internal1", "NIC1");
            d1.put("Internal2", "NIC2");
            d1.put("Internal3", "NIC3");
            data.put("Network.Service.ConnectionController.PhysicalInterface", d1);
            d1 = new HashMap<>();
            d1.put("NIC1", "");
            d1.put("NIC2", "WLAN");
            d1.put("NIC3", "");
            data.put("Network.Service.ConnectionController.NIC.Network.Type", d1);
            d1 = new HashMap<>();
            d1.put("NIC1", "0");
            d1.put("NIC2", "1");
            d1.put("NIC3", "2");
            data.put("Network.Service.ConnectionController.QoS-Interface.LogicalInterfaceMap", d1);

            d1 = new HashMap<>();
            d1.put("0", "");
            d1.put("1", "WLAN");
            d1.put("2", "");
            data.put("Network.Service.ConnectionController.QoS-Interface.Type", d1);

            d1 = new HashMap<>();
            d1.put("NIC1", "");
            d1.put("NIC2", "");
            d1.put("NIC3", "");
            data.put("Network.Service.ConnectionController.NIC.IPv4.Address", d1);

            d1 = new HashMap<>();
            // V4 keys the MTU maps by NIC name, while V3 (further down) keys them by index "0" to
            // "2". setMtuData writes the same keys.
            d1.put("NIC1", 1340);
            d1.put("NIC2", 1340);
            d1.put("NIC3", 1340);
            data.put("Network.Link.Mtu", d1);
            d1 = new HashMap<>();
            d1.put("NIC1", 0);
            d1.put("NIC2", 0);
            d1.put("NIC3", 0);
            data.put("Network.Link.PathMtu", d1);
            d1 = new HashMap<>();
            d1.put("NIC1", "");
            d1.put("NIC2", "");
            d1.put("NIC3", "");
            data.put("Network.Service.ConnectionController.NIC.Cellular.Info.SignalStrength", d1);
            d1 = new HashMap<>();
            d1.put("NIC1", "");
            d1.put("NIC2", "dBm");
            d1.put("NIC3", "dBm");
            data.put("Network.Service.ConnectionController.NIC.Cellular.Info.SignalStrengthUnit", d1);
            d1 = new HashMap<>();
            d1.put("NIC1", "");
            d1.put("NIC2", "");
            d1.put("NIC3", "");
            data.put("Network.Service.ConnectionController.NIC.Cellular.Info.Operator", d1);
            d1 = new HashMap<>();
            d1.put("NIC1", "");
            d1.put("NIC2", "");
            d1.put("NIC3", "");
            data.put("Network.Service.ConnectionController.NIC.Cellular.Info.PublicLandMobileNetwork", d1);
            d1 = new HashMap<>();
            d1.put("NIC1", "");
            d1.put("NIC2", "");
            d1.put("NIC3", "");
            data.put("Network.Service.ConnectionController.NIC.Cellular.Info.Band", d1);
            d1 = new HashMap<>();
            d1.put("NIC1", "");
            d1.put("NIC2", "");
            d1.put("NIC3", "");
            data.put("Network.Service.ConnectionController.NIC.Cellular.Info.CellID", d1);
            d1 = new HashMap<>();
            d1.put("NIC1", "");
            d1.put("NIC2", "");
            d1.put("NIC3", "");
            data.put("Network.Service.ConnectionController.NIC.Cellular.Info.AirInterface", d1);
            d1 = new HashMap<>();
            d1.put("NIC1", "");
            d1.put("NIC2", "");
            d1.put("NIC3", "");
            data.put("Network.Service.ConnectionController.NIC.Cellular.Info.Manufacture", d1);
            d1 = new HashMap<>();
            d1.put("NIC1", "");
            d1.put("NIC2", "");
            d1.put("NIC3", "");
            data.put("Network.Service.ConnectionController.NIC.Cellular.Info.ModelName", d1);
            d1 = new HashMap<>();
            d1.put("NIC1", "");
            d1.put("NIC2", "");
            d1.put("NIC3", "");
            data.put("Network.Service.ConnectionController.NIC.Cellular.Info.InternationalMobileEquipmentIdentity", d1);
            data.put("System.GPS.Latitude", 0.0);
            data.put("System.GPS.Longitude", 0.0);
            data.put("System.GPS.DateTime", "");
            d1 = new HashMap<>();
            d1.put("Output1", "Off");
            data.put("Network.Service.Streaming.Status", d1);
            d1 = new HashMap<>();
            d1.put("estimation", "Off");
            data.put("Network.Service.Estimation.Status", d1);
            d1 = new HashMap<>();
            // The MaxNCNum entry is published only from V4 on; the V3 defaults below have no such
            // key.
            d1.put("NC", 1);
            data.put("Network.Service.ConnectionController.Server.MaxNCNum", d1);

            data.put("System.VendorID", connectSetting.getVendorId());
        } else {
            data.put("Network.Service.ConnectionController.SystemProtocolVersion", "3.0.1.0");

            Map<String, Object> d1 = new HashMap<>();
            Map<String, Object> d1_1 = new HashMap<>();
            d1_1.put("enabled", true);
            d1_1.put("type", Arrays.asList("ANC/Sony"));
            d1.put("Real-time meta", d1_1);
            d1_1 = new HashMap<>();
            d1_1.put("enabled", false);
            d1_1.put("type", Arrays.asList("StepEstimation"));
            d1.put("RateEstimation", d1_1);
            d1_1 = new HashMap<>();
            d1_1.put("enabled", false);
            d1_1.put("type", Arrays.asList("IntelligentQoS"));
            d1.put("Streaming", d1_1);
            d1_1 = new HashMap<>();
            d1_1.put("enabled", false);
            d1_1.put("type", Arrays.asList("image/jpeg"));
            d1.put("Thumbnail", d1_1);
            data.put("Network.Service.ConnectionController.System.Function", d1);

            d1 = new HashMap<>();
            d1.put("Common", Arrays.asList("base", "GPS"));
            d1.put("RealTimeTransmission", Arrays.asList("Streaming", "Thumbnail"));
            data.put("Network.Service.System.Function", d1);

            d1 = new HashMap<>();
            d1.put("Streaming", Arrays.asList("RateEstimation", "MtuEstimation"));
            data.put("Network.Service.Streaming.Function", d1);
            d1 = new HashMap<>();
            d1.put("Thumbnail", "0");

            data.put("Network.Service.Thumbnail.Control.Status", d1);
            d1 = new HashMap<>();
            d1.put("StreamingTx", "1");

            data.put("Network.Service.Streaming.Control.Status", d1);
            data.put("System.ModelName", connectSetting.getModelName());
            data.put("System.SerialNumber", "SerialNumber");

            d1 = new HashMap<>();
            d1.put("firmware", "Version");
            data.put("System.Software.Version", d1);

            d1 = new HashMap<>();
            d1.put("cam", "Type000");
            data.put("System.PlatformType", d1);
            data.put("Network.Service.ConnectionController.TxDisplayName", "TxDisplayName");
            data.put("Network.Service.ConnectionController.NcDisplayName", "NcDisplayName");
            d1 = new HashMap<>();
            d1.put("image/jpeg", "savona");
            data.put("Network.Service.ConnectionController.Thumbnail.Method", d1);
            d1 = new HashMap<>();
            d1.put("ANC/Sony", "savona");
            data.put("Network.Service.ConnectionController.RealTimeMeta.Method", d1);
            d1 = new HashMap<>();
            d1.put("Internal1", "NIC1");
            d1.put("Internal2", "NIC2");
            d1.put("Internal3", "NIC3");
            data.put("Network.Service.ConnectionController.PhysicalInterface", d1);
            d1 = new HashMap<>();
            d1.put("NIC1", "");
            d1.put("NIC2", "WLAN");
            d1.put("NIC3", "");
            data.put("Network.Service.ConnectionController.NIC.Network.Type", d1);
            d1 = new HashMap<>();
            d1.put("NIC1", "0");
            d1.put("NIC2", "1");
            d1.put("NIC3", "2");
            data.put("Network.Service.ConnectionController.QoS-Interface.LogicalInterfaceMap", d1);

            d1 = new HashMap<>();
            d1.put("0", "");
            d1.put("1", "WLAN");
            d1.put("2", "");
            data.put("Network.Service.ConnectionController.QoS-Interface.Type", d1);

            d1 = new HashMap<>();
            d1.put("NIC1", "");
            d1.put("NIC2", "");
            d1.put("NIC3", "");
            data.put("Network.Service.ConnectionController.NIC.IPv4.Address", d1);

            d1 = new HashMap<>();
            d1.put("0", 1340);
            d1.put("1", 1340);
            d1.put("2", 1340);
            data.put("Network.Link.Mtu", d1);
            d1 = new HashMap<>();
            d1.put("0", 0);
            d1.put("1", 0);
            d1.put("2", 0);
            data.put("Network.Link.PathMtu", d1);
            d1 = new HashMap<>();
            d1.put("NIC1", "");
            d1.put("NIC2", "");
            d1.put("NIC3", "");
            data.put("Network.Service.ConnectionController.NIC.Cellular.Info.SignalStrength", d1);
            d1 = new HashMap<>();
            d1.put("NIC1", "");
            d1.put("NIC2", "dBm");
            d1.put("NIC3", "dBm");
            data.put("Network.Service.ConnectionController.NIC.Cellular.Info.SignalStrengthUnit", d1);
            d1 = new HashMap<>();
            d1.put("NIC1", "");
            d1.put("NIC2", "");
            d1.put("NIC3", "");
            data.put("Network.Service.ConnectionController.NIC.Cellular.Info.Operator", d1);
            d1 = new HashMap<>();
            d1.put("NIC1", "");
            d1.put("NIC2", "");
            d1.put("NIC3", "");
            data.put("Network.Service.ConnectionController.NIC.Cellular.Info.PublicLandMobileNetwork", d1);
            d1 = new HashMap<>();
            d1.put("NIC1", "");
            d1.put("NIC2", "");
            d1.put("NIC3", "");
            data.put("Network.Service.ConnectionController.NIC.Cellular.Info.Band", d1);
            d1 = new HashMap<>();
            d1.put("NIC1", "");
            d1.put("NIC2", "");
            d1.put("NIC3", "");
            data.put("Network.Service.ConnectionController.NIC.Cellular.Info.CellID", d1);
            d1 = new HashMap<>();
            d1.put("NIC1", "");
            d1.put("NIC2", "");
            d1.put("NIC3", "");
            data.put("Network.Service.ConnectionController.NIC.Cellular.Info.AirInterface", d1);
            d1 = new HashMap<>();
            d1.put("NIC1", "");
            d1.put("NIC2", "");
            d1.put("NIC3", "");
            data.put("Network.Service.ConnectionController.NIC.Cellular.Info.Manufacture", d1);
            d1 = new HashMap<>();
            d1.put("NIC1", "");
            d1.put("NIC2", "");
            d1.put("NIC3", "");
            data.put("Network.Service.ConnectionController.NIC.Cellular.Info.ModelName", d1);
            d1 = new HashMap<>();
            d1.put("NIC1", "");
            d1.put("NIC2", "");
            d1.put("NIC3", "");
            data.put("Network.Service.ConnectionController.NIC.Cellular.Info.InternationalMobileEquipmentIdentity", d1);
            data.put("System.GPS.Latitude", 0.0);
            data.put("System.GPS.Longitude", 0.0);
            data.put("System.GPS.DateTime", "");
            d1 = new HashMap<>();
            d1.put("livestreaming", "Off");
            data.put("Network.Service.Streaming.Status", d1);
            d1 = new HashMap<>();
            d1.put("estimation", "Off");
            data.put("Network.Service.Estimation.Status", d1);
        }
        savonaClient.updateProperties(data);
    }

    /**
     * Seeds the capabilities the device offers. Entries mostly take the form [enabled, current,
     * choices], keyed Output1 from V4 on and stream_rx on V3, with later V4 versions adding
     * further entries.
     */
    private void initCapabilityProperties() {
        Map<String, Object> data = new HashMap<>();
        Map<String, Object> d1;
        if (connectSetting.getCcmVersion().toFloat() >= StmtConnectSetting.CcmVersion.V4.toFloat()) {
            d1 = new HashMap<>();
            d1.put("Output1", Arrays.asList(true, 128, Arrays.asList(128)));
            data.put("Audio.Format.BitRate.Value", d1);
            d1 = new HashMap<>();
            d1.put("Output1", Arrays.asList(true, "AAC", Arrays.asList("AAC")));
            data.put("Audio.Format.Encoding", d1);
            d1 = new HashMap<>();
            d1.put("Output1", Arrays.asList(true, "PSK-PSK-AES256-SHA256", Arrays.asList("PSK-PSK-AES256-SHA256", "PSK-PSK-AES256-SHA", "PSK-PSK-AES128-SHA")));
            data.put("Network.Service.Streaming.Security.Cipher.Type", d1);
            d1 = new HashMap<>();
            d1.put("Output1", Arrays.asList(true, "Video,Audio,GPS,TC", Arrays.asList("Video,Audio,GPS,TC")));
            data.put("Network.Service.Streaming.Items", d1);
            d1 = new HashMap<>();
            d1.put("Output1", Arrays.asList(true, "normal", Arrays.asList("normal", "slow")));
            data.put("Network.Service.Streaming.QoS.Arc.Tuning", d1);
            d1 = new HashMap<>();
            d1.put("Output1", Arrays.asList(true, "fec:mff_rs, fec-mfrm-num:3, fec-par-num:0, reorder-num:10, reorder-tout-ms:10, arc:cellular, syn, arq, shp:refresh_del",
                    Arrays.asList("fec:mff_rs, fec-mfrm-num:3, fec-par-num:0, reorder-num:10, reorder-tout-ms:10, arc:cellular, syn, arq, shp:refresh_del",
                            "arq, syn, arc, arc-mode:cellular, sc-arc-probe-time-ms:3000, sc-arc-probe-interval-ms:5000, sc-arc-enc-rate-keep-time-ms:1000, sc-arc-rcv-buf-for-enc:500, shp-turbo-ratio-max:1.0, fec:on, fec-par-num:0, fec-mfrm-num:0, reorder-num:10, reorder-tout-ms:10, shp:refresh_del")));
            data.put("Network.Service.Streaming.QoS.Parameter", d1);
            data.put("Network.Service.ConnectionController.QoS-Interface.LinkCount", Arrays.asList(true, 1, 1, 1, 1));
            data.put("Network.Service.ConnectionController.MetaCount", Arrays.asList(true, 1, 1, 1, 1));
            d1 = new HashMap<>();
            d1.put("Thumbnail", Arrays.asList(true, "image/jpeg", Arrays.asList("image/jpeg")));
            data.put("Network.Service.Thumbnail.Control.Type", d1);
            d1 = new HashMap<>();
            d1.put("EstimationTx", Arrays.asList(true, "StepEstimation", Arrays.asList("StepEstimation")));
            data.put("Network.Service.Estimation.Type", d1);
            data.put("Network.Service.Streaming.Control.OutputNetworkResourceNum", Arrays.asList(true, 1, 1, 1, 1));

            // As in the control status, the input key is "Input1" from V4.1.1 on and "Input"
            // before.
            d1 = new HashMap<>();
            if (connectSetting.getCcmVersion().toFloat() >= StmtConnectSetting.CcmVersion.V4_1_1.toFloat()) {
                d1.put("Input1", Arrays.asList(true, "Term", Arrays.asList("Term")));
            } else {
                d1.put("Input", Arrays.asList(true, "Term", Arrays.asList("Term")));
            }
            // From V4.1 on, the control-type capability is a one-element list wrapping the map and
            // offers IntelligentQoS and eXtream_Frame. V4.0 sends the bare map with the "/Frame"
            // names. parseSetting's qosTypes covers both spellings.
            if (connectSetting.getCcmVersion().toFloat() >= StmtConnectSetting.CcmVersion.V4_1.toFloat()) {
                d1.put("Output1", Arrays.asList(true, "IntelligentQoS", Arrays.asList("IntelligentQoS", "eXtream_Frame")));
                data.put("Network.Service.Streaming.Control.Type", Arrays.asList(d1));
            } else {
                d1.put("Output1", Arrays.asList(true, "IntelligentQoS/Frame", Arrays.asList("IntelligentQoS/Frame", "eXtream/Frame")));
                data.put("Network.Service.Streaming.Control.Type", d1);
            }

            if (connectSetting.getCcmVersion().toFloat() >= StmtConnectSetting.CcmVersion.V4_1.toFloat()) {
                d1 = new HashMap<>();
                d1.put("eXtream", Arrays.asList(true, "No", Arrays.asList("No")));
                data.put("Network.Service.Streaming.QoS.Bonding.Mode", Arrays.asList(d1));
                d1 = new HashMap<>();
                d1.put("Output1", Arrays.asList(true, "Rec709", Arrays.asList("Rec709")));
                data.put("Video.Format.ColorSpace", d1);
                d1 = new HashMap<>();
                d1.put("Output1", Arrays.asList(true, "SDR", Arrays.asList("SDR")));
                data.put("Video.Format.Gamma", d1);
                d1 = new HashMap<>();
                d1.put("Output1", Arrays.asList(true, "No", Arrays.asList("No")));
                data.put("Video.Format.IntraStripe", d1);
                d1 = new HashMap<>();
                d1.put("Output1", Arrays.asList(true, 500, 100, 10000, 1));
                data.put("Network.Service.Streaming.QoS.Buffer", d1);
                d1 = new HashMap<>();
                d1.put("Output1", Arrays.asList(true, 600, 0, Integer.MAX_VALUE, 1));
                data.put("Video.Format.Encoding.GoP", d1);
            }

            if (connectSetting.getCcmVersion().toFloat() >= StmtConnectSetting.CcmVersion.V4_1_1.toFloat()) {
                d1 = new HashMap<>();
                d1.put("Output1", Arrays.asList(true, 48000, Arrays.asList(48000)));
                data.put("Audio.Format.SamplingFrequency", d1);

                d1 = new HashMap<>();
                d1.put("eXtream", Arrays.asList(true, "No", Arrays.asList("No")));
                data.put("Network.Service.Streaming.QoS.Bonding.LinkGpDistributionType", Arrays.asList(d1));

                data.put("Network.Service.Streaming.Control.InputNetworkResourceNum", Arrays.asList(true, 1, 1, 1, 1));
            }
        } else {
            // V3 offers only IntelligentQoS and a single QoS parameter string, under the stream_rx
            // sub-key.
            d1 = new HashMap<>();
            d1.put("stream_rx", Arrays.asList(true, 128, Arrays.asList(128)));
            data.put("Audio.Format.BitRate.Value", d1);
            d1 = new HashMap<>();
            d1.put("stream_rx", Arrays.asList(true, "AAC", Arrays.asList("AAC")));
            data.put("Audio.Format.Encoding", d1);
            d1 = new HashMap<>();
            d1.put("stream_rx", Arrays.asList(true, "PSK-PSK-AES256-SHA256", Arrays.asList("PSK-PSK-AES256-SHA256", "PSK-PSK-AES256-SHA", "PSK-PSK-AES128-SHA")));
            data.put("Network.Service.Cipher.Type", d1);
            d1 = new HashMap<>();
            d1.put("stream_rx", Arrays.asList(true, "Video,Audio,GPS,TC", Arrays.asList("Video,Audio,GPS,TC")));
            data.put("Network.Service.Streaming.Items", d1);
            d1 = new HashMap<>();
            d1.put("stream_rx", Arrays.asList(true, "normal", Arrays.asList("normal", "slow")));
            data.put("Network.Service.Streaming.QoS.Arc.Tuning", d1);
            d1 = new HashMap<>();
            d1.put("stream_rx", Arrays.asList(true, "fec:mff_rs, fec-mfrm-num:3, fec-par-num:0, reorder-num:10, reorder-tout-ms:10, arc:cellular, syn, arq, shp:refresh_del",
                    Arrays.asList("fec:mff_rs, fec-mfrm-num:3, fec-par-num:0, reorder-num:10, reorder-tout-ms:10, arc:cellular, syn, arq, shp:refresh_del")));
            data.put("Network.Service.Streaming.QoS.Parameter", d1);
            data.put("Network.Service.ConnectionController.QoS-Interface.LinkCount", Arrays.asList(true, 1, 1, 1, 1));
            data.put("Network.Service.ConnectionController.MetaCount", Arrays.asList(true, 1, 1, 1, 1));
            d1 = new HashMap<>();
            d1.put("Thumbnail", Arrays.asList(true, "image/jpeg", Arrays.asList("image/jpeg")));
            data.put("Network.Service.Thumbnail.Control.Type", d1);
            d1 = new HashMap<>();
            d1.put("EstimationTx", Arrays.asList(true, "StepEstimation", Arrays.asList("StepEstimation")));
            data.put("Network.Service.Estimation.Type", d1);
            d1 = new HashMap<>();
            d1.put("StreamingTx", Arrays.asList(true, "IntelligentQoS", Arrays.asList("IntelligentQoS")));
            data.put("Network.Service.Streaming.Control.Type", d1);
        }
        savonaClient.updateCapabilities(data);
    }


    /**
     * Returns one range entry per codec, resolution and frame-rate combination that has a range in
     * the map. Each key is the three texts joined by "/", with "/YUV8/Rec709" added for exactly
     * V4, "/YUV420_8" for V4.1 and later, and nothing for V3.
     */
    @NonNull
    private Map<String, List<Object>> buildBitrateRangeMap(@NonNull Map<StmtConstants.VideoCodec, Map<StmtConstants.Resolution, Map<StmtConstants.FrameRate, StmtBitrateRange>>> bitrateRangeMap) {
        final Map<String, List<Object>> result = new HashMap<>();
        float ccmVersion = connectSetting.getCcmVersion().toFloat();
        for (StmtConstants.VideoCodec codec : videoCodecs) {
            for (StmtConstants.Resolution resolution : resolutions) {
                for (StmtConstants.FrameRate frameRate : frameRates) {
                    // If the texts were H264, 1920x1080 and 30p on V4.1, the key would be
                    // "H264/1920x1080/30p/YUV420_8", which videoFormatPatternExt parses back to
                    // 1920 by 1080.
                    String format = codec.getText() + '/' + resolution.getText() + '/' + frameRate.getText();
                    if (ccmVersion == StmtConnectSetting.CcmVersion.V4.toFloat()) {
                        format += "/YUV8/Rec709";
                    } else if (ccmVersion >= StmtConnectSetting.CcmVersion.V4_1.toFloat()) {
                        format += "/YUV420_8";
                    }

                    List<Object> value = findBitrateRange(codec, resolution, frameRate, bitrateRangeMap);
                    if (value != null) {
                        result.put(format, value);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Rebuilds the QoS parameter capability with the QoS library versions appended to the names.
     * It reads the current capability written by initCapabilityProperties and returns an empty map
     * when its layout is not [enabled, selected, choices].
     */
    @SuppressWarnings("unchecked")
    @NonNull
    private Map<String, List<Object>> buildQosParameters(@NonNull Map<String, Object> capabilities, @NonNull Map<TxController.ControllerType, String> qosVersions) {
        final Map<String, List<Object>> result = new HashMap<>();
        String opus = qosVersions.get(TxController.ControllerType.typeOpus);
        String extream = qosVersions.get(TxController.ControllerType.typeExtream);

        if (connectSetting.getCcmVersion().toFloat() >= StmtConnectSetting.CcmVersion.V4.toFloat()) {
            Object value1 = capabilities.get("Network.Service.Streaming.QoS.Parameter");
            if (!MsgPackConverter.isMap(value1)) {
                return result;
            }

            Object value2 = MsgPackConverter.asMap(value1).get("Output1");
            if (!MsgPackConverter.isList(value2)) {
                return result;
            }

            // Entry layout: [enabled, selected name, available names]
            List<Object> list = MsgPackConverter.asList(value2);
            if (list.size() != 3) {
                return result;
            }

            Object value3 = list.get(1);
            if (!MsgPackConverter.isString(value3)) {
                return result;
            }

            Object value4 = list.get(2);
            if (!MsgPackConverter.isList(value4)) {
                return result;
            }

            List<Object> list2 = MsgPackConverter.asList(value4);
            // Two choice names are expected, as the V4 branch of initCapabilityProperties
            // supplies; the first is tagged with the Opus version and the second with the eXtream
            // version.
            if (!MsgPackConverter.isString(list2.get(0)) || !MsgPackConverter.isString(list2.get(1))) {
                return result;
            }

            String qosName = MsgPackConverter.asString(value3);
            String link1Name = MsgPackConverter.asString(list2.get(0));
            String link2Name = MsgPackConverter.asString(list2.get(1));
            String version1;
            String version2;
            Matcher matcher = Pattern.compile("(\\d{1,}\\.\\d{1,}\\.\\d{1,}.\\d{1,})").matcher(opus);
            if (matcher.find()) {
                version1 = matcher.group();

                link1Name += (", QoSVer:" + version1);
                qosName += (", QoSVer:" + version1);
            }

            // The eXtream version takes the first three-part number only, and only the second
            // choice is tagged.
            matcher = Pattern.compile("(\\d{1,}\\.\\d{1,}\\.\\d{1,})").matcher(extream);
            if (matcher.find()) {
                version2 = matcher.group();
                link2Name += (", QoSVer:" + version2);
            }
            result.put("Output1", Arrays.asList(true, qosName, Arrays.asList(link1Name, link2Name)));
        } else {
            Object value1 = capabilities.get("Network.Service.Streaming.QoS.Parameter");
            if (!MsgPackConverter.isMap(value1)) {
                return result;
            }

            Object value2 = MsgPackConverter.asMap(value1).get("stream_rx");
            if (!MsgPackConverter.isList(value2)) {
                return result;
            }
            List<Object> list = MsgPackConverter.asList(value2);
            if (list.size() != 3) {
                return result;
            }

            Object value3 = list.get(1);
            if (!MsgPackConverter.isString(value3)) {
                return result;
            }
            String version;
            String qosName = MsgPackConverter.asString(value3);
            Matcher matcher = Pattern.compile("(\\d{1,}\\.\\d{1,}\\.\\d{1,}.\\d{1,})").matcher(opus);
            if (matcher.find()) {
                version = matcher.group();
                qosName += (", QoSVer:" + version);
            }

            result.put("stream_rx", Arrays.asList(true, qosName, Arrays.asList(qosName)));
        }

        return result;
    }

    /**
     * Limits process notifications to the start and stop requests, then subscribes to
     * Notify.Process. It is true only when the filter call succeeded and subscribe returned a
     * list; authenticate treats anything else as a connection error.
     */
    private boolean checkStreamingNotifications() {
        List<String> targetNotifications = Arrays.asList("Network.Service.ConnectionController.StreamingStartRequest", "Network.Service.ConnectionController.StreamingStopRequest");
        boolean resultNotifyFilter = setNotifyFilter(targetNotifications);
        List<?> result = savonaClient.subscribe(Arrays.asList("Notify.Process"));
        logger.info("resultNotifyFilter:" + resultNotifyFilter + ", resultSubscribe:" + result);
        return resultNotifyFilter && MsgPackConverter.isList(result);
    }

    @NonNull
    private Set<StmtConstants.VideoCodec> toCodecSet(@NonNull List<StmtConstants.VideoCodec> codecs) {
        @NonNull Set<StmtConstants.VideoCodec> result = new HashSet<>();
        for (StmtConstants.VideoCodec codec : codecs) {
            result.add(codec);
        }
        return result;
    }

    /**
     * False before start has created the client; afterwards the client's own flag decides.
     */
    public boolean isConnected() {
        if (savonaClient == null) {
            return false;
        }
        return savonaClient.isConnected();
    }

    /**
     * Order matters. enableStreamingControl changes the Streaming flag in place first, so the
     * thumbnail and streaming statuses computed next already use the new flag. The state is set
     * last and forced to STREAM or IDLE, which ends any thumbnail or estimation state without a
     * callback.
     */
    public void updateStreamingStatus(boolean enabled, boolean streaming) {
        logger.logFormat("updateStreamingStatus isEnabled=[{}] isStreaming=[{}] mStatus=[{}]", enabled, streaming, controllerState);
        enableStreamingControl(enabled);
        updateThumbnailStatus();
        setStreamingStatus(streaming);
        controllerState = streaming ? ControllerState.STREAM : ControllerState.IDLE;
    }

    /**
     * Refreshes the network monitor, then needs both a client and a network connection. It moves
     * to CONNECTING and returns the client's isActive result; otherwise it returns false with the
     * state unchanged.
     */
    public boolean connect() {
        NetworkMonitor.refresh();
        boolean result = false;
        if (savonaClient != null && NetworkMonitor.isConnected()) {
            controllerState = ControllerState.CONNECTING;
            result = savonaClient.isActive();
        }
        return result;
    }

    /**
     * Resolves the name and reports whether the result is an IPv6 address. A name that cannot be
     * resolved is logged and reads as not IPv6, so onNotifyStatusChanged then files it under the
     * IPv4 key.
     */
    public boolean isIpv6(@NonNull String hostName) {
        boolean result = false;
        try {
            InetAddress address = InetAddress.getByName(hostName);
            result = address instanceof Inet6Address;
        } catch (UnknownHostException e) {
            logger.exception(e.getMessage(), e);
        }
        return result;
    }

    /**
     * Turns a host name into its numeric address text, returning defaultAddress when resolution
     * fails. An address literal is returned in numeric form without a lookup; other names go
     * through name resolution and can block the calling thread.
     */
    @Nullable
    public String resolveHostAddress(@Nullable final String hostName, @Nullable final String defaultAddress) {
        String result = defaultAddress;
        try {
            InetAddress address = InetAddress.getByName(hostName);
            if (address != null) {
                result = address.getHostAddress();
            }
        } catch (UnknownHostException e) {
            logger.exception(e.getMessage(), e);
        }
        return result;
    }

    /**
     * The callback is swapped for the no-op first, so no further events reach the old receiver
     * while the client is torn down. Quitting the handler thread drops any timeout still posted.
     */
    public void release() {
        setCallback(null);
        reconnect();
        NetworkMonitor.removeListener(networkListener);
        if (savonaClient != null) {
            savonaClient.disconnect3();
        }
        handlerThread.quit();
    }

    /**
     * Reports success (error 0) for the connect_other_ccm execution identified by id, wrapped as a
     * P.Process.Execute result, on the Notify.Process.Completed topic.
     */
    public void sendConnectOtherCcmResult(@NonNull String id) {
        Map<String, Object> data = new HashMap<>();
        data.put("id", id);
        data.put("error", 0);
        Map<String, Object> param = new HashMap<>();
        param.put("execute", "connect_other_ccm");
        param.put("result", data);
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("method", "P.Process.Execute");
        parameters.put("id", 0);
        parameters.put("result", param);
        logger.info("notify:"+parameters.toString());
        savonaClient.notifyListener("Notify.Process.Completed", parameters);
    }

    public void reconnect() {
        if (savonaClient != null) {
            savonaClient.connect3();
        }
    }

    public void setRequestPending(boolean isPending) {
        requestPending = isPending;
    }

    /**
     * A null or empty list is refused with UNKNOWN and the previous set is kept; otherwise the set
     * is replaced and the ranges are republished. The resolution and frame-rate setters follow the
     * same rule.
     */
    @NonNull
    public StmtResult setVideoCodecs(@Nullable List<StmtConstants.VideoCodec> videoCodecsList) {
        boolean result = false;
        if (videoCodecsList != null && !videoCodecsList.isEmpty()) {
            videoCodecs = toCodecSet(videoCodecsList);
            updateBitrateRanges();
            result = true;
        }
        return result ? new StmtResult() : new StmtResult(StmtConstants.ErrorType.UNKNOWN);
    }

    @NonNull
    public StmtResult setFrameRates(@Nullable List<StmtConstants.FrameRate> frameRatesList) {
        boolean result = false;
        if (frameRatesList != null && !frameRatesList.isEmpty()) {
            frameRates = toFrameRateSet(frameRatesList);
            updateBitrateRanges();
            result = true;
        }
        return result ? new StmtResult() : new StmtResult(StmtConstants.ErrorType.UNKNOWN);
    }

    @NonNull
    public TxController.ControllerType getControllerType() {
        return controllerType;
    }

    @NonNull
    public StmtResult setResolutions(@Nullable List<StmtConstants.Resolution> resolutionList) {
        boolean result = false;
        if (resolutionList != null && !resolutionList.isEmpty()) {
            resolutions = toResolutionSet(resolutionList);
            updateBitrateRanges();
            result = true;
        }
        return result ? new StmtResult() : new StmtResult(StmtConstants.ErrorType.UNKNOWN);
    }

    /**
     * Accepts the map without a null check and republishes right away, so a null map would fail
     * inside buildBitrateRangeMap.
     */
    @NonNull
    public StmtResult setBitrateRangeMap(Map<StmtConstants.VideoCodec, Map<StmtConstants.Resolution, Map<StmtConstants.FrameRate, StmtBitrateRange>>> bitrateRangeMap) {
        this.bitrateRangeMap = bitrateRangeMap;
        updateBitrateRanges();
        return new StmtResult();
    }

    /**
     * True only when a client exists and its subscribed topics include Notify.Property;
     * sendProperties uses this to decide whether to keep data for replay.
     */
    public boolean isNotifyPropertySubscribed() {
        if (savonaClient == null) {
            return false;
        }
        return savonaClient.getSubscribedTopics().contains("Notify.Property");
    }

    @NonNull
    public StmtResult setEstimatedBitrateRangeMap(@NonNull Map<StmtConstants.VideoCodec, Map<StmtConstants.Resolution, Map<StmtConstants.FrameRate, StmtBitrateRange>>> estimatedBitrateRangeMap) {
        this.estimatedBitrateRangeMap = estimatedBitrateRangeMap;
        updateBitrateRanges();
        return new StmtResult();
    }

    /**
     * Walks System.Function, then Streaming, then enabled in the client's property store. It
     * returns false when there is no client or store, or when any level is missing or of the wrong
     * type, so the flag counts as off until initSystemProperties and enableStreamingControl have
     * written it.
     */
    @SuppressWarnings("unchecked")
    public boolean isStreamingEnabled() {
        if (savonaClient == null) {
            return false;
        }
        Map<String, Object> params = savonaClient.getPropertyValues();
        if (params == null) {
            return false;
        }

        Object d0 = params.get("Network.Service.ConnectionController.System.Function");
        if (!MsgPackConverter.isMap(d0)) {
            logger.info("isStreamingEnable:Network.Service.ConnectionController.System.Function");
            return false;
        }
        Map<String, Object> d1 = MsgPackConverter.asMap(d0);
        if (d1 == null) {
            return false;
        }

        Object d2 = d1.get("Streaming");
        if (!MsgPackConverter.isMap(d2)) {
            logger.info("isStreamingEnable:Streaming");
            return false;
        }
        Map<String, Object> d3 = MsgPackConverter.asMap(d2);
        if (d3 == null) {
            return false;
        }

        Object enableObject = d3.get("enabled");
        if (!MsgPackConverter.isBoolean(enableObject)) {
            logger.info("isStreamingEnable:enabled");
            return false;
        }
        return MsgPackConverter.asBoolean(enableObject);
    }

    public boolean isRequestPending() {
        return requestPending;
    }

    /**
     * Only while estimating, streaming or waiting on a request, it sends "SettingReset" and then
     * "None" as two separate updates. Both calls pass the same inner map, which is changed between
     * them.
     */
    public void resetStreamingTxStatus() {
        if (controllerState == ControllerState.RATE_EST || controllerState == ControllerState.STREAM || isRequestPending()) {
            Map<String, Object> d0 = new HashMap<>();
            Map<String, Object> d1 = new HashMap<>();
            d0.put("Network.Service.Streaming.Txstatus", d1);
            d1.put("stream_rx", "SettingReset");
            sendProperties(d0);
            d1.put("stream_rx", "None");
            sendProperties(d0);
        }
    }

    /**
     * Only one start or stop request can be outstanding; a second call is logged and ignored. The
     * receiver is told the request started before it is sent.
     */
    public void requestStartStreaming() {
        if (isRequestPending()) {
            logger.info("requestStartStreaming:" + isRequestPending());
            return;
        }
        setRequestPending(true);
        callback.onStreamStartRequestStarted(true);
        boolean result = savonaClient.executeCheck("Network.Service.ConnectionController.StreamingStartRequest");
        if (result) {
            // If no reply or error arrives within requestTimeoutMs, the request finishes with
            // RESPONSE_TIMEOUT. A reply that comes first cancels this runnable and clears the
            // pending flag, so only one finish is reported.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    logger.warn("StreamingStartRequest timeout.");
                    if (isRequestPending()) {
                        setRequestPending(false);
                        callback.onStreamStartRequestFinished(new StmtResult(StmtConstants.ErrorType.RESPONSE_TIMEOUT));
                    }
                }
            }, requestTimeoutMs);
        } else {
            // When the client does not accept the request, it finishes at once, also as
            // RESPONSE_TIMEOUT, and the pending flag is cleared so a new request can be made.
            setRequestPending(false);
            callback.onStreamStartRequestFinished(new StmtResult(StmtConstants.ErrorType.RESPONSE_TIMEOUT));
        }
    }

    /**
     * Sends the time as ISO 8601 text together with latitude and longitude in one update; it
     * always returns a success result.
     */
    @NonNull
    public StmtResult setLocation(@NonNull StmtLocation location) {
        Map<String, Object> data = new HashMap<>();
        data.put("System.GPS.DateTime", location.getTimeTextISO8601());
        data.put("System.GPS.Latitude", location.getLatitude());
        data.put("System.GPS.Longitude", location.getLongitude());
        sendProperties(data);
        return new StmtResult();
    }

    /**
     * Mirrors requestStartStreaming for the stop request, sharing the same pending flag, timeout
     * and finish rules.
     */
    public void requestStopStreaming() {
        if (isRequestPending()) {
            logger.info("requestStopStreaming:" + isRequestPending());
            return;
        }
        setRequestPending(true);
        callback.onStreamStopRequestStarted(true);
        boolean result = savonaClient.executeCheck("Network.Service.ConnectionController.StreamingStopRequest");
        if (result) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    logger.warn("StreamingStopRequest timeout.");
                    if (isRequestPending()) {
                        setRequestPending(false);
                        callback.onStreamStopRequestFinished(new StmtResult(StmtConstants.ErrorType.RESPONSE_TIMEOUT));
                    }
                }
            }, requestTimeoutMs);
        } else {
            setRequestPending(false);
            callback.onStreamStopRequestFinished(new StmtResult(StmtConstants.ErrorType.RESPONSE_TIMEOUT));
        }
    }

    /**
     * Replaces the codec, resolution, frame-rate and range data in one step and republishes the
     * ranges; start must already have created the client.
     */
    @NonNull
    public StmtResult setStreamingCapability(@NonNull StmtStreamingCapability streamingCapability) {
        applyCapability(streamingCapability);
        updateBitrateRanges();
        return new StmtResult();
    }

    /**
     * A successful login is downgraded to ConnectionError when the notification filter or the
     * Notify.Process subscription fails, because start and stop replies would otherwise never
     * arrive.
     */
    @NonNull
    public SavonaClient.AuthResult authenticate(@NonNull String userName, @NonNull String password) {
        SavonaClient.AuthResult result = savonaClient.authenticate(userName, password);
        if (result == SavonaClient.AuthResult.Success) {
            if (!checkStreamingNotifications()) {
                logger.info("authenticate: connection error");
                return SavonaClient.AuthResult.ConnectionError;
            }
        } else {
            logger.info("authenticate: authenticateRemote failed");
        }

        logger.info("authenticate: result=" + result);
        return result;
    }

    /**
     * Affects only stream settings built after the call; settings already delivered keep their
     * MTU.
     */
    public void setDefaultMtu(long mtu) {
        defaultMtu = mtu;
    }

    /**
     * Sends the buffer as a Thumbnail property-change notification; the logged size is the
     * buffer's limit, not its remaining bytes.
     */
    public void sendThumbnail(@NonNull ByteBuffer data) {
        Map<String, Object> thumbnail = new HashMap<>();
        thumbnail.put("Thumbnail", data);
        logger.info("Thumbnail size " + data.limit());
        savonaClient.notifyListener("Notify.Property.Value.Changed", Arrays.asList(thumbnail));
    }

    /**
     * Wires the session in a fixed order. The setting and capability are stored, the host is
     * resolved, the client is created, the default capabilities and system properties are written,
     * the streaming status is applied, and bitrate and QoS capabilities plus version and identity
     * properties are sent. Only then are the network listener and the client listener attached.
     */
    public void start(@NonNull StmtConnectSetting setting, @NonNull StmtStreamingCapability capability, @NonNull Map<TxController.ControllerType, String> qosVersions,
                      boolean isEnabled, boolean isStreaming) {
        this.connectSetting = setting;
        applyCapability(capability);
        @NonNull Context context = connectSetting.getContext();

        // An empty default means a failed lookup returns "", so an unresolvable host ends start
        // here with no client created.
        @Nullable String ipAddress = resolveHostAddress(connectSetting.getHost(), "");
        if (ipAddress == null || ipAddress.isEmpty()) {
            logger.debug("host:" + connectSetting.getHost() + " ipAddress:" + ipAddress);
            return;
        }

        // Only the first certificate is used. None leaves the key store null, and the other two
        // types choose the system or the custom store.
        StmtCertificate stmtCertificate = (StmtCertificate) setting.getCertificates().get(0);
        KeyStore ks = null;

        switch (stmtCertificate.getType()) {
            case None:
                logger.debug("Does not use any certificates.");
                break;
            case SystemCert:
                logger.debug("Use a system certificate.");
                ks = StmtCertificate.getSystemCertificate();
                break;
            case CustomCert:
                logger.debug("Use a custom certificate.");
                ks = stmtCertificate.getCustomCert();
                break;
        }

        savonaClient = new SavonaClient(logger.getName(), ipAddress, connectSetting.getPort(), ks, connectSetting.isSSLVerify());

        // Capabilities are seeded before system properties, and both before updateStreamingStatus,
        // which reads the System.Function map that initSystemProperties writes.
        initCapabilityProperties();
        initSystemProperties();

        updateStreamingStatus(isEnabled, isStreaming);

        final Map<String, Object> capabilities = new HashMap<>();
        // Needs initCapabilityProperties to have run, because buildQosParameters reads the QoS
        // parameter capability back from the client.
        capabilities.put("Network.Service.Streaming.QoS.Parameter", buildQosParameters(savonaClient.getCapabilities(), qosVersions));
        capabilities.put("Video.Format.BitRate.Range", buildBitrateRangeMap(bitrateRangeMap));
        if (estimatedBitrateRangeMap != null) {
            capabilities.put("Video.Format.BitRate.EstimatedRange", buildBitrateRangeMap(estimatedBitrateRangeMap));
        }
        savonaClient.updateCapabilities(capabilities);

        Map<String, Object> data = new HashMap<>();
        data.put("System.SerialNumber", setting.getDeviceId());

        Map<String, Object> softwareVersions = new HashMap<>();
        // Takes the first three characters that fit digit, any character, digit, any character,
        // digit. A version name "2.3.1-beta" gives "2.3.1"; with no match, the firmware entry is
        // left out.
        Matcher matcher = Pattern.compile("(\\d.\\d.\\d)").matcher(getAppVersionName(context));
        if (matcher.find()) {
            softwareVersions.put("firmware", matcher.group());
        }
        softwareVersions.put("estimation", RateestController.version);
        softwareVersions.put("path_mtu", PMtuChecker.getVersion());

        data.put("System.Software.Version", softwareVersions);
        data.put("Network.Service.ConnectionController.TxDisplayName", setting.getDisplayName());
        data.put("Network.Service.ConnectionController.NcDisplayName", setting.getDisplayName());
        savonaClient.updateProperties(data);

        // Publishes the current interface snapshot right after registering, so the peer gets NIC
        // data before the first change event.
        NetworkMonitor.addListener(networkListener);
        setNetworkInterfaceData(NetworkMonitor.getInterfaceSnapshot());
        // The client listener is attached last, so incoming events find the client and every
        // default already in place.
        savonaClient.setListener(savonaListener);
    }

    /**
     * Null restores the no-op callback instead of storing null.
     */
    public void setCallback(@Nullable StreamingCallback listener) {
        callback = listener != null ? listener : createEmptyCallback();
    }

    /**
     * Updates the MTU and path MTU of the interface now in use inside the client's stored maps,
     * then sends both whole maps. V4 and later use NIC keys, V3 uses "0" to "2", matching
     * initSystemProperties. If either map is missing nothing is sent, and an unknown interface
     * type sends the maps unchanged.
     */
    @SuppressWarnings("unchecked")
    public void setMtuData(@NonNull MtuData mtuData) {
        final Map<String, Object> d0 = savonaClient.getPropertyValues();
        Object mtuObject = d0.get("Network.Link.Mtu");
        Object pathObject = d0.get("Network.Link.PathMtu");
        if (!MsgPackConverter.isMap(mtuObject) || !MsgPackConverter.isMap(pathObject)) {
            return;
        }
        Map<String, Object> mtu = MsgPackConverter.asMap(mtuObject);
        Map<String, Object> path = MsgPackConverter.asMap(pathObject);
        if (connectSetting.getCcmVersion().toFloat() >= StmtConnectSetting.CcmVersion.V4.toFloat()) {
            switch (NetworkMonitor.getCurrentType()) {
                case ETHER:
                    mtu.put("NIC1", mtuData.getMtu());
                    path.put("NIC1", mtuData.getPathMtu());
                    break;
                case WLAN:
                    mtu.put("NIC2", mtuData.getMtu());
                    path.put("NIC2", mtuData.getPathMtu());
                    break;
                case CELLULAR:
                    mtu.put("NIC3", mtuData.getMtu());
                    path.put("NIC3", mtuData.getPathMtu());
                    break;
                default:
                    break;
            }
        } else {
            switch (NetworkMonitor.getCurrentType()) {
                case ETHER:
                    mtu.put("0", mtuData.getMtu());
                    path.put("0", mtuData.getPathMtu());
                    break;
                case WLAN:
                    mtu.put("1", mtuData.getMtu());
                    path.put("1", mtuData.getPathMtu());
                    break;
                case CELLULAR:
                    mtu.put("2", mtuData.getMtu());
                    path.put("2", mtuData.getPathMtu());
                    break;
                default:
                    break;
            }
        }
        final Map<String, Object> data = new HashMap<>();
        data.put("Network.Link.Mtu", mtu);
        data.put("Network.Link.PathMtu", path);
        sendProperties(data);
    }

}

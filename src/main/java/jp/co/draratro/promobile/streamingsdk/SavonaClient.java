package jp.co.draratro.promobile.streamingsdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The control session with the control server over one {@link LinearWrapper} connection over TLS,
 * trusting the key store's CA certificates, or the device's own without one. Both sides send
 * msgpack-RPC requests and notifications:
 * <ul>
 * <li>to the server: "Alternate.Authentication.Basic" [user, password]; "P.Subscribe" [topics] →
 * the topics now subscribed; "P.Process.Execute" [{name: arguments}]; a process name such as
 * "Network.Service.ConnectionController.StreamingStartRequest" as the method itself, [], whose
 * start or failure the server tells later by "Notify.Process.Started" {method, id} or
 * "Notify.Process.Error" {method, id, error: [code, reason]}.</li>
 * <li>from the server: "P.Property.Value.Get" / "P.Capability.Value.Get" [keys] (no or empty keys:
 * all) → the values; "P.Property.Value.Set" [properties]; "P.Subscribe" / "P.Unsubscribe" [topics];
 * "P.Process.Execute" [{name: arguments}]; the notifications "Notify.Property.Value.Changed",
 * "Notify.Capability.Value.Changed" and "Notify.Failed" ({"Authorization": reason} when the server
 * refuses the device after its login), each [map].</li>
 * </ul>
 * This side's notifications go out only under a topic the server subscribed, such as
 * "Notify.Property" for "Notify.Property.Value.Changed".
 */
class SavonaClient implements LinearWrapper.LinearWrapperListener {
    /** Seconds that connecting and each request may take. */
    private static final int TIMEOUT_SECONDS = 10;

    public enum AuthResult {
        Success,
        ConnectionError,
        AuthenticationError,
    }

    public interface SavonaClientListener {
        /** Returns the response to the write: (result, error), error null to accept it. */
        Pair<Object, Object> onSetProperty(@NonNull SavonaClient client, @NonNull Map<String, Object> properties);

        void onProcessStarted(@NonNull SavonaClient client, @NonNull String functionName);

        void onConnectionClosed(@NonNull SavonaClient client);

        void onPropertyChanged(@NonNull SavonaClient client, @NonNull Map<String, Object> properties);

        void onSubscribed(@NonNull SavonaClient client, @NonNull List<String> topics);

        void onCapabilityChanged(@NonNull SavonaClient client, @NonNull Map<String, Object> capabilities);

        void onUnsubscribed(@NonNull SavonaClient client, @NonNull List<String> topics);

        /** A connect attempt ended: the server certificate's common name (null without TLS) and whether it connected. */
        void onNotifyStatusChanged(@NonNull SavonaClient client, @NonNull String deviceHostAddress, @NonNull Boolean isEnableEncryption);

        void onExecute(@NonNull SavonaClient client, @NonNull Map<String, Object> data);

        void onFailed(@NonNull SavonaClient client, @NonNull Map<String, Object> data);

        void onProcessError(@NonNull SavonaClient client, @NonNull String method, @NonNull Object errorData);
    }

    @NonNull
    private final LinearWrapper linearWrapper;
    @Nullable
    private SavonaClientListener listener;
    /** This side's properties and capabilities, which the server reads. */
    @NonNull
    private final Map<String, Object> propertyValues = Collections.synchronizedMap(new HashMap<>());
    @NonNull
    private final Map<String, Object> capabilities = Collections.synchronizedMap(new HashMap<>());
    /** The topics the server subscribed on this connection. */
    @NonNull
    private final List<String> subscribedTopics = new CopyOnWriteArrayList<>();

    public SavonaClient(@NonNull String loggerName, @NonNull String ip, int port, @Nullable KeyStore keyStore, boolean sslVerify) {
        linearWrapper = new LinearWrapper(loggerName, ip, port, TIMEOUT_SECONDS, true, sslVerify, keyStore);
        linearWrapper.setListener(this);
    }

    public void setListener(@Nullable SavonaClientListener listener) {
        this.listener = listener;
    }

    /**
     * Starts connecting when there is no connection. True while connecting or connected; the
     * outcome of the attempt comes later through onNotifyStatusChanged.
     */
    public boolean isActive() {
        if (!linearWrapper.isConnected()) {
            linearWrapper.connect2();
        }
        return linearWrapper.isConnected();
    }

    /** True while connecting or connected. */
    public boolean isConnected() {
        return linearWrapper.isConnected();
    }

    /** Drops the connection, if any (told through onConnectionClosed), and connects again. */
    public void connect3() {
        if (linearWrapper.isConnected()) {
            linearWrapper.disconnect2();
        }
        linearWrapper.connect2();
    }

    /** Closes the session for good; the listener hears nothing more. */
    public void disconnect3() {
        linearWrapper.detach();
        linearWrapper.disconnect2();
    }

    @NonNull
    public AuthResult authenticate(@NonNull String userName, @NonNull String password) {
        LinearWrapper.LinearWrapperResponse response
                = linearWrapper.request("Alternate.Authentication.Basic", Arrays.asList(userName, password));
        if (response.getError() instanceof Throwable) {
            return AuthResult.ConnectionError;
        }
        return (response.getError() == null) ? AuthResult.Success : AuthResult.AuthenticationError;
    }

    /** This side's address on the connection, "" when not connected. */
    @NonNull
    public String getSessionId() {
        return linearWrapper.getSelfHost();
    }

    /** The live map: what is put into it is what the server reads. */
    @NonNull
    public Map<String, Object> getPropertyValues() {
        return propertyValues;
    }

    /** Stores the properties and, while the server subscribes "Notify.Property", sends them. */
    public void updateProperties(@NonNull Map<String, Object> properties) {
        propertyValues.putAll(properties);
        if (!properties.isEmpty()) {
            notifyListener("Notify.Property.Value.Changed", Arrays.asList(properties));
        }
    }

    @NonNull
    public Map<String, Object> getCapabilities() {
        return capabilities;
    }

    public void updateCapabilities(@NonNull Map<String, Object> capabilities) {
        this.capabilities.putAll(capabilities);
        if (!capabilities.isEmpty()) {
            notifyListener("Notify.Capability.Value.Changed", Arrays.asList(capabilities));
        }
    }

    /** Subscribes topics of the server's notifications; the subscribed topics, or null on failure. */
    @Nullable
    @SuppressWarnings("unchecked")
    public List<Object> subscribe(@NonNull List<String> topics) {
        LinearWrapper.LinearWrapperResponse response = linearWrapper.request("P.Subscribe", Arrays.asList(topics));
        if (response.getError() != null || !MsgPackConverter.isList(response.getResult())) {
            return null;
        }
        return MsgPackConverter.asList(response.getResult());
    }

    @NonNull
    public List<String> getSubscribedTopics() {
        return subscribedTopics;
    }

    /** Runs a process of the server; true when the server accepted it. */
    public boolean executeProcess(@NonNull String name, @NonNull Map<String, Object> arguments) {
        Map<String, Object> process = new HashMap<>();
        process.put(name, arguments);
        return linearWrapper.request("P.Process.Execute", Arrays.asList(process)).getError() == null;
    }

    /**
     * Asks the server to start a process; true when it took the request. Whether the process
     * started comes later through onProcessStarted or onProcessError.
     */
    public boolean executeCheck(@NonNull String functionName) {
        return linearWrapper.request(functionName, new ArrayList<>()).getError() == null;
    }

    /** Sends a notification when the server subscribed a topic that covers the method. */
    public void notifyListener(@NonNull String method, @Nullable Object params) {
        for (String topic : subscribedTopics) {
            if (method.startsWith(topic + ".")) {
                linearWrapper.notify(method, params);
                return;
            }
        }
    }

    @Override
    public void onConnected(@Nullable String commonName, @NonNull Boolean isConnected) {
        SavonaClientListener li = listener;
        if (li != null) {
            li.onNotifyStatusChanged(this, commonName, isConnected);
        }
    }

    @Override
    public void onDisconnected() {
        // Subscriptions belong to the connection.
        subscribedTopics.clear();
        SavonaClientListener li = listener;
        if (li != null) {
            li.onConnectionClosed(this);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onNotify(@NonNull String method, @Nullable Object params) {
        SavonaClientListener li = listener;
        if (li == null) {
            return;
        }
        Map<String, Object> data = firstMap(params);
        switch (method) {
            case "Notify.Property.Value.Changed":
                li.onPropertyChanged(this, data);
                break;
            case "Notify.Capability.Value.Changed":
                li.onCapabilityChanged(this, data);
                break;
            case "Notify.Process.Started":
                li.onProcessStarted(this, MsgPackConverter.asString(data.get("method")));
                break;
            case "Notify.Process.Error":
                li.onProcessError(this, MsgPackConverter.asString(data.get("method")), data.get("error"));
                break;
            case "Notify.Failed":
                li.onFailed(this, data);
                break;
            default:
                break;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public LinearWrapper.LinearWrapperResponse onRequest(@NonNull String method, @Nullable Object params) {
        List<Object> args = MsgPackConverter.asList(params);
        Object first = args.isEmpty() ? null : args.get(0);
        SavonaClientListener li = listener;
        switch (method) {
            case "P.Property.Value.Get":
                return new LinearWrapper.LinearWrapperResponse(select(propertyValues, first), null);
            case "P.Capability.Value.Get":
                return new LinearWrapper.LinearWrapperResponse(select(capabilities, first), null);
            case "P.Subscribe":
            case "P.Unsubscribe": {
                List<String> topics = new ArrayList<>();
                for (Object topic : MsgPackConverter.asList(first)) {
                    topics.add(MsgPackConverter.asString(topic));
                }
                if (method.equals("P.Subscribe")) {
                    for (String topic : topics) {
                        if (!subscribedTopics.contains(topic)) {
                            subscribedTopics.add(topic);
                        }
                    }
                    if (li != null) {
                        li.onSubscribed(this, topics);
                    }
                } else {
                    subscribedTopics.removeAll(topics);
                    if (li != null) {
                        li.onUnsubscribed(this, topics);
                    }
                }
                return new LinearWrapper.LinearWrapperResponse(new ArrayList<>(subscribedTopics), null);
            }
            case "P.Property.Value.Set":
                if (li != null && MsgPackConverter.isMap(first)) {
                    Pair<Object, Object> response = li.onSetProperty(this, MsgPackConverter.asMap(first));
                    return new LinearWrapper.LinearWrapperResponse(response.first, response.second);
                }
                break;
            case "P.Process.Execute":
                if (li != null && MsgPackConverter.isMap(first)) {
                    li.onExecute(this, MsgPackConverter.asMap(first));
                    return new LinearWrapper.LinearWrapperResponse(true, null);
                }
                break;
            default:
                return new LinearWrapper.LinearWrapperResponse(null, Arrays.asList(3000, "Unknown Method"));
        }
        return new LinearWrapper.LinearWrapperResponse(null, Arrays.asList(3001, "Invalid Arguments"));
    }

    /** The params as one map: a map itself, or the map a one-element list holds. */
    @NonNull
    @SuppressWarnings("unchecked")
    private static Map<String, Object> firstMap(@Nullable Object params) {
        if (MsgPackConverter.isList(params) && !MsgPackConverter.asList(params).isEmpty()) {
            return MsgPackConverter.asMap(MsgPackConverter.asList(params).get(0));
        }
        return MsgPackConverter.asMap(params);
    }

    /** A copy of the entries under the given keys, or of all entries when no keys are given. */
    @NonNull
    private static Map<String, Object> select(@NonNull Map<String, Object> values, @Nullable Object keys) {
        Map<String, Object> result = new HashMap<>();
        synchronized (values) {
            if (MsgPackConverter.asList(keys).isEmpty()) {
                result.putAll(values);
            } else {
                for (Object key : MsgPackConverter.asList(keys)) {
                    if (values.containsKey(key)) {
                        result.put(MsgPackConverter.asString(key), values.get(key));
                    }
                }
            }
        }
        return result;
    }
}

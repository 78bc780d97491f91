/*
 * Builds Event Manager API requests and sends them through HttpClient. Each public method wraps
 * the AuthCallback in an HttpClient.ResponseCallback that forwards both outcomes, then calls a
 * private builder. The builder adds a trailing slash to the base URL and appends a fixed evt-mgr
 * path. It sets X-Auth-Type from the LoginMode, and X-Auth-Token for every call except the token
 * calls. It then sends asynchronously when given a callback, or returns the Pair from
 * HttpClient.sendSync when the callback is null. Only fetchProxySync reaches the synchronous
 * branch; every other public method passes a non-null adapter.
 */
package app.net;

import android.util.Pair;

import java.util.HashMap;

import jp.co.draratro.promobile.zero.common.data.classes.LoginMode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends authentication, event, proxy and app requests to the Event Manager API.
 */
public class AuthClient {


    /**
     * Supplies the wire strings written as grant_type in token request bodies; for example
     * REFRESH_TOKEN.getValue() yields "refresh_token".
     */
    private enum GrantType {

        AUTHORIZATION_CODE("authorization_code"),
        REFRESH_TOKEN("refresh_token");

        private final String value;

        GrantType(String value) {
            this.value = value;
        }

        String getValue() {
            return value;
        }
    }

    private static String withTrailingSlash(String baseUrl) {
        return baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
    }

    /**
     * Receives the unparsed response body on success, which HttpClient reports only for HTTP 200;
     * onError gets the error stream body, an IOException message or, for token calls, a
     * JSONException message.
     */
    public interface AuthCallback {
        void onSuccess(String result);
        void onError(String error);
    }

    /**
     * Exchanges an authorization code at the token endpoint; the response is passed to the callback.
     *
     * @param url is the base url of the API
     * @param authCode is the authorization code
     * @param redirectUri is the redirect uri sent with the code
     */
    public static void exchangeAuthCode(String url, String authCode, String redirectUri,
                                        LoginMode loginMode, AuthCallback callback) {
        // HttpClient posts results through a main-looper Handler, so these forwards and the
        // caller's callback run on the main thread; the callback must be non-null by then.
        HttpClient.ResponseCallback cb = new HttpClient.ResponseCallback() {
            @Override
            public void onSuccess(String result) {
                callback.onSuccess(result);
            }

            @Override
            public void onError(String error) {
                callback.onError(error);
            }
        };
        // A JSONException can only come from building the body, so it is reported synchronously on
        // the calling thread and no request is sent.
        try {
            buildAuthCodeRequest(url, authCode, redirectUri, loginMode, cb);
        } catch (JSONException e) {
            e.printStackTrace();;
            callback.onError(e.getMessage());
        }
    }

    /**
     * The body is sent as {"grant_type":"authorization_code","code":...,"redirect_uri":...}; the
     * async branch returns null, and exchangeAuthCode always passes a callback, so its return
     * value is discarded.
     */
    private static Pair<Boolean, String> buildAuthCodeRequest(
            String url, String authCode, String redirectUri,
            LoginMode loginMode, HttpClient.ResponseCallback callback) throws JSONException {

        String tokenUrl = tokenEndpoint(withTrailingSlash(url));
        JSONObject bodyJson = new JSONObject();
        bodyJson.put("grant_type", GrantType.AUTHORIZATION_CODE.getValue());
        bodyJson.put("code", authCode);
        bodyJson.put("redirect_uri", redirectUri);
        HashMap<String, String> headers = new HashMap<>();
        // Token requests carry only X-Auth-Type, with no X-Auth-Token, and loginMode must be
        // non-null because getAuthType is called before sending.
        headers.put("X-Auth-Type", loginMode.getAuthType());

        // A null callback selects the blocking path, where sendSync holds the calling thread for
        // up to 90 seconds and may return null if no reply arrives.
        if (callback != null) {
            HttpClient.sendAsync(tokenUrl, headers, bodyJson.toString(), HttpClient.HttpMethod.POST, callback);
            return null;
        } else {
            return HttpClient.sendSync(tokenUrl, headers, bodyJson.toString(), HttpClient.HttpMethod.POST);
        }
    }

    private static String tokenEndpoint(String baseUrl) {
        return baseUrl + "evt-mgr/auth/token";
    }

    /**
     * Calls eventsUrl with no id, so the list URL ends at the "events/" segment.
     */
    private static String eventsRootUrl(String baseUrl) {
        return eventsUrl(baseUrl, "");
    }

    /**
     * eventId is concatenated without URL encoding, so it must already be a valid path segment.
     */
    private static String eventsUrl(String baseUrl, String eventId) {
        return baseUrl + "evt-mgr/events/" + eventId;
    }

    private static String appEventUrl(String baseUrl, String eventId, String zeroId) {
        return baseUrl + "evt-mgr/events/" + eventId + "/app/" + zeroId;
    }

    private static String proxyUrl(String baseUrl, String eventId) {
        return baseUrl + "evt-mgr/events/" + eventId + "/proxy";
    }

    /**
     * Requests new tokens with a refresh token; the response is passed to the callback.
     */
    public static void refreshToken(String url, String refreshToken, LoginMode loginMode, AuthCallback callback) {
        HttpClient.ResponseCallback cb = new HttpClient.ResponseCallback() {
            @Override
            public void onSuccess(String result) {
                callback.onSuccess(result);
            }

            @Override
            public void onError(String error) {
                callback.onError(error);
            }
        };
        // As in exchangeAuthCode, only building the JSON body can throw here, and the error goes
        // to the caller's callback before anything is sent.
        try {
            buildRefreshRequest(url, refreshToken, loginMode, cb);
        } catch (JSONException e) {
            e.printStackTrace();;
            callback.onError(e.getMessage());
        }
    }

    /**
     * Uses the same endpoint and header as the auth-code request; only the body changes, to
     * {"grant_type":"refresh_token","refresh_token":...}.
     */
    private static Pair<Boolean, String> buildRefreshRequest(
            String url, String refreshToken,
            LoginMode loginMode, HttpClient.ResponseCallback callback) throws JSONException {

        String tokenUrl = tokenEndpoint(withTrailingSlash(url));
        JSONObject bodyJson = new JSONObject();
        bodyJson.put("grant_type", GrantType.REFRESH_TOKEN.getValue());
        bodyJson.put("refresh_token", refreshToken);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Auth-Type", loginMode.getAuthType());

        if (callback != null) {
            HttpClient.sendAsync(tokenUrl, headers, bodyJson.toString(), HttpClient.HttpMethod.POST, callback);
            return null;
        } else {
            return HttpClient.sendSync(tokenUrl, headers, bodyJson.toString(), HttpClient.HttpMethod.POST);
        }
    }

    /**
     * Gets the list of events; the response is passed to the callback.
     */
    public static void fetchEvents(String url, String jwt, LoginMode loginMode, AuthCallback callback) {
        HttpClient.ResponseCallback cb = new HttpClient.ResponseCallback() {
            @Override
            public void onSuccess(String result) {
                callback.onSuccess(result);
            }

            @Override
            public void onError(String error) {
                callback.onError(error);
            }
        };
        // No JSON body is built for a GET, so nothing here throws JSONException and no try block
        // is needed.
        requestGet(url, jwt, loginMode, cb);
    }

    /**
     * Sends a GET with a null body; HttpClient writes a body only for POST and PUT, so null is
     * accepted here.
     */
    private static Pair<Boolean, String> requestGet(
            String url, String jwt, LoginMode loginMode,
            HttpClient.ResponseCallback callback) {

        String eventsUrl = eventsRootUrl(withTrailingSlash(url));
        HashMap<String, String> headers = new HashMap<>();
        // Event calls authenticate with the jwt in X-Auth-Token alongside X-Auth-Type.
        headers.put("X-Auth-Token", jwt);
        headers.put("X-Auth-Type", loginMode.getAuthType());

        if (callback != null) {
            HttpClient.sendAsync(eventsUrl, headers, null, HttpClient.HttpMethod.GET, callback);
            return null;
        } else {
            return HttpClient.sendSync(eventsUrl, headers, null, HttpClient.HttpMethod.GET);
        }
    }

    /**
     * Gets a specific event; the response is passed to the callback.
     */
    public static void fetchEvent(String url, String jwt, String eventId, LoginMode loginMode,
                                  AuthCallback callback) {
        HttpClient.ResponseCallback cb = new HttpClient.ResponseCallback() {
            @Override
            public void onSuccess(String result) {
                callback.onSuccess(result);
            }

            @Override
            public void onError(String error) {
                callback.onError(error);
            }
        };
        requestEvent(url, jwt, eventId, loginMode, cb);
    }

    private static Pair<Boolean, String> requestEvent(String url, String jwt,
                                                      String eventId, LoginMode loginMode,
                                                      HttpClient.ResponseCallback callback) {
        // Unlike requestGet, the event id is appended after "events/", for example
        // ".../evt-mgr/events/e1".
        String eventUrl = eventsUrl(withTrailingSlash(url), eventId);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Auth-Token", jwt);
        headers.put("X-Auth-Type", loginMode.getAuthType());

        if (callback != null) {
            HttpClient.sendAsync(eventUrl, headers, null, HttpClient.HttpMethod.GET, callback);
            return null;
        } else {
            return HttpClient.sendSync(eventUrl, headers, null, HttpClient.HttpMethod.GET);
        }
    }

    /**
     * Gets the proxy configuration of an event; the response is passed to the callback.
     */
    public static void fetchProxy(String url, String jwt, String eventId,
                                  LoginMode loginMode, AuthCallback callback) {
        HttpClient.ResponseCallback cb = new HttpClient.ResponseCallback() {
            @Override
            public void onSuccess(String result) {
                callback.onSuccess(result);
            }

            @Override
            public void onError(String error) {
                callback.onError(error);
            }
        };
        requestProxy(url, jwt, eventId, loginMode, cb);
    }

    private static Pair<Boolean, String> requestProxy(String url, String jwt, String eventId,
                                                      LoginMode loginMode, HttpClient.ResponseCallback callback) {
        String proxyUrl = proxyUrl(withTrailingSlash(url), eventId);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Auth-Token", jwt);
        headers.put("X-Auth-Type", loginMode.getAuthType());

        if (callback != null) {
            HttpClient.sendAsync(proxyUrl, headers, null, HttpClient.HttpMethod.GET, callback);
            return null;
        } else {
            return HttpClient.sendSync(proxyUrl, headers, null, HttpClient.HttpMethod.GET);
        }
    }

    /**
     * same as "fetchProxy" but synchronous call
     */
    public static Pair<Boolean, String> fetchProxySync(String url, String jwt, String eventId,
                                  LoginMode loginMode) {
        // Passing null forces the sendSync branch: first is true only for HTTP 200, second holds
        // the body, error text or exception message, and the whole Pair is null after 90 seconds
        // without a reply.
        return requestProxy(url, jwt, eventId, loginMode, null);
    }

    /**
     * Posts a payload to an app of an event; the response is passed to the callback.
     */
    public static void postToApp(String url, String jwt, String eventId, String zeroId,
                                 LoginMode loginMode, String payload, AuthCallback callback) {
        HttpClient.ResponseCallback cb = new HttpClient.ResponseCallback() {
            @Override
            public void onSuccess(String result) {
                callback.onSuccess(result);
            }

            @Override
            public void onError(String error) {
                callback.onError(error);
            }
        };
        requestAppPost(url, jwt, eventId, zeroId, loginMode, payload, cb);
    }

    /**
     * The payload string is posted as given; HttpClient labels it application/json, so the caller
     * must supply valid JSON.
     */
    private static Pair<Boolean, String> requestAppPost(String url, String jwt, String eventId,
                                                        String zeroId, LoginMode loginMode,
                                                        String payload, HttpClient.ResponseCallback callback) {
        String requestUrl = appEventUrl(withTrailingSlash(url), eventId, zeroId);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Auth-Token", jwt);
        headers.put("X-Auth-Type", loginMode.getAuthType());

        if (callback != null) {
            HttpClient.sendAsync(requestUrl, headers, payload, HttpClient.HttpMethod.POST, callback);
            return null;
        } else {
            return HttpClient.sendSync(requestUrl, headers, payload, HttpClient.HttpMethod.POST);
        }
    }
}

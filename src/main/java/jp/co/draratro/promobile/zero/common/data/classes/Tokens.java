/*
 * Holds an OAuth token set and converts it from a command's JSON response, to a string map, and
 * back from that map. The JSON parser reads fields under the body object and turns the relative
 * expires_in seconds into an absolute millisecond deadline. The map form stores that deadline
 * unchanged, with auth_type carrying the login mode. Both parsers return null instead of throwing
 * when anything is missing or malformed, while convertObjectToMap expects a fully populated
 * object. getKeys and getEmptyTokensMap supply the four map keys for building a blank map.
 */
package jp.co.draratro.promobile.zero.common.data.classes;

import app.net.JsonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import lombok.ToString;
import lombok.Value;
import lombok.experimental.NonFinal;

// Oauthのトークン群をまとめるクラス。
@ToString
@Value
@NonFinal
public class Tokens implements Serializable {
    // トークン生成・Map変換時の設定キー
    private static final String ACCESS_TOKEN_KEY = "access_token";
    private static final String EXPIRES_IN_KEY = "expires_in";
    private static final String REFRESH_TOKEN_KEY = "refresh_token";
    private static final String AUTH_TYPE_KEY = "auth_type";
    private static final String ACCESS_TOKEN_TTL_KEY = "access_token_ttl";
    /**
     * Wraps the payload in the JSON response and is not part of the map form.
     */
    private static final String BODY_KEY = "body";

    LoginMode loginMode;
    String accessToken;
    /**
     * Absolute expiry in epoch milliseconds, not a duration.
     */
    Long accessTokenTTL;
    String refreshToken;

    // JSONからOAuthTokenObjectを生成
    //  Input:
    //      JSON:ログインユーザー登録系コマンドのレスポンス。
    //      LoginMode loginMode:LoginModeを渡す
    //  Memo:
    //      JSONはレスポンス全体（{ body: { ...}, command: "..", ...}」の形式）。
    //      トークン含有でない場合は除外している。
    public static Tokens convertJsonToObject(String jsonStr, LoginMode loginMode) {
        // Each missing field raises a Throwable inside the try, so any gap ends in the catch
        // below.
        try {
            String bodyStr = Optional.ofNullable(JsonUtils.getJsonString(jsonStr, BODY_KEY))
                    .orElseThrow(() -> new Throwable("Response has no body_strings"));
            String accessToken = Optional.ofNullable(JsonUtils.getJsonString(bodyStr, ACCESS_TOKEN_KEY))
                    .orElseThrow(() -> new Throwable("Response has no access_token"));
            Long accessTokenTTL = Optional.ofNullable(JsonUtils.getJsonString(bodyStr, EXPIRES_IN_KEY))
                    .map(Long::parseLong)
                    .orElseThrow(() -> new Throwable("Response has no expires_in"));
            // Example: expires_in "3600" read at time 1,000,000 ms gives 1,000,000 + 3,600,000 =
            // 4,600,000.
            accessTokenTTL = System.currentTimeMillis() + (accessTokenTTL * 1000);
            String refreshToken = Optional.ofNullable(JsonUtils.getJsonString(bodyStr, REFRESH_TOKEN_KEY))
                    .orElseThrow(() -> new Throwable("Response has no refresh_token"));
            return new Tokens(loginMode, accessToken, accessTokenTTL, refreshToken);
        } catch (Throwable e) {
            // Missing fields, non-numeric expires_in and JSON errors all end here with a null
            // result, so callers must check for null.
            e.printStackTrace();
            return null;
        }
    }

    // MapからOAuthTokesObjectを生成
    //  Input:
    //      tokenMap:keyがOAuthTokenに関わる上部メンバとなるMap
    //  Memo:
    //      MapがNullだったり、欠損があるなどOAuth利用に支障がある場合はNull返し
    public static Tokens convertMapToObject(HashMap<String, String> tokenMap) {
        try {
            // A null tokenMap throws NullPointerException here, which the catch turns into a null
            // result.
            LoginMode loginMode = LoginMode.getLoginMode(Optional.ofNullable(tokenMap.get(AUTH_TYPE_KEY))
                    .orElseThrow(() -> new Throwable("Map has no auth_type_key")));
            String accessToken = Optional.ofNullable(tokenMap.get(ACCESS_TOKEN_KEY))
                    .orElseThrow(() -> new Throwable("Map has no access_token"));
            // The stored TTL is already absolute, so unlike the JSON path it is not shifted by the
            // current time.
            Long accessTokenTTL = Optional.ofNullable(tokenMap.get(ACCESS_TOKEN_TTL_KEY))
                    .map(Long::parseLong)
                    .orElseThrow(() -> new Throwable("Map has no access_token_ttl"));
            String refreshToken = Optional.ofNullable(tokenMap.get(REFRESH_TOKEN_KEY))
                    .orElseThrow(() -> new Throwable("Map has no refresh_token"));

            return new Tokens(loginMode, accessToken, accessTokenTTL, refreshToken);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    // OAuthTokenMapを生成
    //  Input:
    //      tokensObj:打ち出し元となるTokensObj
    public static HashMap<String, String> convertObjectToMap(Tokens tokensObj) {
        HashMap<String, String> newTokensMap = new HashMap<>();
        // Not wrapped in a try, so a null loginMode or TTL throws NullPointerException.
        newTokensMap.put(AUTH_TYPE_KEY, tokensObj.getLoginMode().getAuthType());
        newTokensMap.put(ACCESS_TOKEN_KEY, tokensObj.getAccessToken());
        newTokensMap.put(ACCESS_TOKEN_TTL_KEY, tokensObj.getAccessTokenTTL().toString());
        newTokensMap.put(REFRESH_TOKEN_KEY, tokensObj.getRefreshToken());
        return newTokensMap;
    }

    // Tokens用のMapのベース生成（Keysが全て空文字）
    //  Output:
    //      Keysのみ生成したMap
    public static HashMap<String, String> getEmptyTokensMap() {
        // Passing this blank map to convertMapToObject yields null, since the empty TTL fails
        // Long.parseLong.
        HashMap<String, String> map = new HashMap<>();
        for (String key : Tokens.getKeys()) {
            map.put(key, "");
        }
        return map;
    }

    // OAuthTokenに関わるキーを返す
    public static List<String> getKeys() {
        // Builds a fresh list on each call, in the same order the map keys are written.
        List<String> keyList = new ArrayList<>();
        keyList.add(AUTH_TYPE_KEY);
        keyList.add(ACCESS_TOKEN_KEY);
        keyList.add(ACCESS_TOKEN_TTL_KEY);
        keyList.add(REFRESH_TOKEN_KEY);
        return keyList;
    }
}

/*
 * Wraps the app's authenticated server calls (event list, event detail, an event's video layout,
 * and posting an action for an event) together with login and access-token refresh, and reports
 * every result through caller callbacks. Public methods create a main-looper Handler and submit
 * the work to a background thread. Each event request first waits while a token refresh is in
 * progress, then reads the tokens stored in GlobalDataStore under Key.TOKENS and hands them to
 * AuthClient. Refreshes are coalesced: callers queue in pendingRequests, only the first one starts
 * the network call, and its outcome is delivered to every queued caller before waiting requests
 * are released.
 */
package app.eventmanager;

import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.webkit.CookieManager;

import app.model.ErrorData;
import app.model.Event2;
import app.model.VideoLayout;

import appconfig.GlobalDataStore;

import app.net.AuthClient;
import app.net.ServerUrls;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import jp.co.draratro.promobile.zero.common.data.classes.EventDetail;
import jp.co.draratro.promobile.zero.common.data.classes.Key;
import jp.co.draratro.promobile.zero.common.data.classes.LoginMode;
import jp.co.draratro.promobile.zero.common.data.classes.Tokens;

import androidx.arch.core.util.Function;

import lombok.AllArgsConstructor;
import lombok.Value;

import logging.Logger2;
import logging.LoggerFactory;

/**
 * <pre>
 * 　イベントデータ管理のリポジトリクラス。
 * </pre>
 */
public class EventManagerRepository {

    private static final Logger2 logger = LoggerFactory.getLogger(EventManagerRepository.class);
    /**
     * Shared single thread for login, event list, event detail and action requests, so they run
     * one at a time and a request blocked in waitForRefreshingToken also delays those queued
     * behind it.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Runs token refreshes apart from the request executor, so a request waiting in
     * waitForRefreshingToken never holds up the refresh it is waiting for.
     */
    private static final ExecutorService refreshExecutor = Executors.newSingleThreadExecutor();
    /**
     * Callers of the refresh in flight, guarded by lock; non-empty from the first
     * refreshAndSaveToken call until refreshAndSaveTokenCore settles the refresh, which is the
     * signal waitForRefreshingToken checks.
     */
    private static final List<RefreshTokenFunctionInfo> pendingRequests = new LinkedList<>();
    /**
     * Monitor for pendingRequests; each refresh outcome calls notifyAll on it to release requests
     * parked in waitForRefreshingToken.
     */
    private static final Object lock = new Object();

    /**
     * Runs on executor: waits out any refresh, then fetches the list with the stored access token
     * and login mode. The callback parses the response and posts either the events or the parsed
     * error to handler. Results arrive only through the callbacks; the return value is null on
     * every path.
     */
    private Pair<List<Event2>, ErrorData> requestEventList(
            final Function<List<Event2>, Void> onSuccess,
            final Function<ErrorData, Void> onError,
            final Handler handler) {

        AuthClient.AuthCallback callback = new AuthClient.AuthCallback() {
            @Override
            public void onSuccess(String json) {
                // Parsing runs on whatever thread AuthClient calls back on; only the user callback
                // is moved to the handler's thread.
                List<Event2> events = Event2.parseEvents(json);
                handler.post(() -> onSuccess.apply(events));
            }

            @Override
            public void onError(String errorJson) {
                ErrorData error = ErrorData.parseError(errorJson);
                handler.post(() -> onError.apply(error));
            }
        };

        // Must come before reading tokens, so that tokens saved by a refresh that has just
        // finished are the ones sent; the wait ends after at most 10 seconds even if the refresh
        // is still running.
        waitForRefreshingToken();
        Tokens tokens = (Tokens) GlobalDataStore.getGlobalData(Key.TOKENS, null);
        // With no stored tokens nothing is sent to the server, and onError receives a locally
        // built ErrorData on the handler's thread.
        if (tokens == null) {
            ErrorData error = new ErrorData("tokens is null");
            handler.post(() -> notifyListError(onError, error));
            return null;
        }
        AuthClient.fetchEvents(ServerUrls.getApiUrl(), tokens.getAccessToken(), tokens.getLoginMode(), callback);
        return null;
    }

    private static void notifyListError(Function<ErrorData, Void> onError, ErrorData error) {
        onError.apply(error);
    }

    /**
     * Same flow as requestEventList, for one event id, with the response converted into an
     * EventDetail.
     */
    private Pair<EventDetail, ErrorData> requestEventDetail(
            final String eventId,
            final Function<EventDetail, Void> onSuccess,
            final Function<ErrorData, Void> onError,
            final Handler handler) {

        AuthClient.AuthCallback callback = new AuthClient.AuthCallback() {
            @Override
            public void onSuccess(String json) {
                EventDetail detail = EventDetail.convertJsonToObjects(json);
                handler.post(() -> onSuccess.apply(detail));
            }

            @Override
            public void onError(String errorJson) {
                ErrorData error = ErrorData.parseError(errorJson);
                handler.post(() -> onError.apply(error));
            }
        };

        waitForRefreshingToken();
        Tokens tokens = (Tokens) GlobalDataStore.getGlobalData(Key.TOKENS, null);
        if (tokens == null) {
            ErrorData error = new ErrorData("tokens is null");
            handler.post(() -> notifyEventDetailError(onError, error));
            return null;
        }
        AuthClient.fetchEvent(ServerUrls.getApiUrl(), tokens.getAccessToken(), eventId, tokens.getLoginMode(), callback);
        return null;
    }

    private static void notifyEventDetailError(Function<ErrorData, Void> onError, ErrorData error) {
        onError.apply(error);
    }

    /**
     * Two modes, chosen by handler: with a handler it works asynchronously like the other requests
     * and returns null; with a null handler it calls fetchProxySync on the current thread and
     * returns a Pair holding the layout on success or the error otherwise.
     */
    private Pair<VideoLayout, ErrorData> requestHandlerInfo(
            final String eventId,
            final Function<VideoLayout, Void> onSuccess,
            final Function<ErrorData, Void> onError,
            final Handler handler) {

        if (handler != null) {
            AuthClient.AuthCallback callback = new AuthClient.AuthCallback() {
                @Override
                public void onSuccess(String json) {
                    VideoLayout layout = VideoLayout.parseLayout(json);
                    handler.post(() -> onSuccess.apply(layout));
                }

                @Override
                public void onError(String errorJson) {
                    ErrorData error = ErrorData.parseError(errorJson);
                    handler.post(() -> onError.apply(error));
                }
            };

            waitForRefreshingToken();
            Tokens tokens = (Tokens) GlobalDataStore.getGlobalData(Key.TOKENS, null);
            if (tokens == null) {
                ErrorData error = new ErrorData("tokens is null");
                handler.post(() -> notifyHandlerError(onError, error));
                return null;
            }
            AuthClient.fetchProxy(ServerUrls.getApiUrl(), tokens.getAccessToken(), eventId, tokens.getLoginMode(), callback);

            return null;
        } else {
            VideoLayout layout = null;
            ErrorData error = null;

            // No refresh wait happens in this branch; the Pair is built directly from the
            // synchronous call's result.
            Tokens tokens = (Tokens) GlobalDataStore.getGlobalData(Key.TOKENS, null);
            if (tokens != null) {
                Pair<Boolean, String> result = AuthClient.fetchProxySync(ServerUrls.getApiUrl(), tokens.getAccessToken(), eventId, tokens.getLoginMode());
                // result.first reports success, and result.second carries either the layout JSON
                // or the error JSON.
                if (result.first) {
                    layout = VideoLayout.parseLayout(result.second);
                } else {
                    error = ErrorData.parseError(result.second);
                }
            } else {
                error = new ErrorData("tokens is null");
            }
            return Pair.create(layout, error);
        }
    }

    private static void notifyHandlerError(Function<ErrorData, Void> onError, ErrorData error) {
        onError.apply(error);
    }

    /**
     * Posts an action for an event via postToApp. On success the raw response string goes to
     * onSuccess unparsed, while errors are parsed into ErrorData like the other requests.
     */
    private Pair<String, ErrorData> sendTwoStringRequest(
            final String eventId,
            final String action,
            final Function<String, Void> onSuccess,
            final Function<ErrorData, Void> onError,

            final Handler handler) {

        AuthClient.AuthCallback callback = new AuthClient.AuthCallback() {
            @Override
            public void onSuccess(String json) {
                handler.post(() -> onSuccess.apply(json));
            }

            @Override
            public void onError(String errorJson) {
                ErrorData error = ErrorData.parseError(errorJson);
                handler.post(() -> onError.apply(error));
            }
        };

        waitForRefreshingToken();
        Tokens tokens = (Tokens) GlobalDataStore.getGlobalData(Key.TOKENS, null);
        if (tokens == null) {
            ErrorData error = new ErrorData("tokens is null");
            handler.post(() -> notifyTokensError(onError, error));
            return null;
        }
        AuthClient.postToApp(ServerUrls.getApiUrl(), tokens.getAccessToken(), eventId, action, tokens.getLoginMode(), null, callback);
        return null;
    }


    /**
     * Executor entry point; the null returned by sendTwoStringRequest is discarded.
     */
    private void runTwoStringRequest(String eventId, String action, Function<String, Void> onSuccess, Function<ErrorData, Void> onError, Handler handler) {
        sendTwoStringRequest(eventId, action, onSuccess, onError, handler);
    }

    private static void notifyTokensError(Function<ErrorData, Void> onError, ErrorData error) {
        onError.apply(error);
    }

    /**
     * Body of the refreshExecutor task that refreshAndSaveToken submits when it starts a refresh.
     */
    private void runRefreshTask() {
        refreshAndSaveTokenCore();
    }

    /**
     * Only caller is fetchHandlerInfoAsync, whose handler is never null, so requestHandlerInfo
     * takes its asynchronous branch.
     */
    private void runHandlerInfoRequest(String eventId, Function<VideoLayout, Void> onSuccess, Function<ErrorData, Void> onError, Handler handler) {
        requestHandlerInfo(eventId, onSuccess, onError, handler);
    }

    /**
     * Sends the stored refresh token and settles every queued caller in one of three ways. Success
     * stores the new tokens and posts them to each caller. A server error clears WebView cookies
     * and posts the parsed error. Missing tokens post a local error without any network call. Each
     * path clears pendingRequests and calls notifyAll under lock, which ends this refresh so the
     * next refreshAndSaveToken call starts a new one.
     */
    private Pair<Tokens, ErrorData> refreshAndSaveTokenCore() {
        logger.info("EventManagerRepository refreshAndSaveTokenCore");
        // The callback is built before the tokens are read, so the login mode reaches it through
        // this reference; it is set just before the network call.
        AtomicReference<LoginMode> loginModeRef = new AtomicReference<>();

        AuthClient.AuthCallback callback = new AuthClient.AuthCallback() {
            @Override
            public void onSuccess(String json) {
                logger.info("EventManagerRepository refreshAndSaveTokenCore [SUCCEEDED]");
                Tokens tokens = Tokens.convertJsonToObject(json, loginModeRef.get());
                // The new tokens are stored before waiters are woken, so requests released from
                // waitForRefreshingToken send the new access token.
                GlobalDataStore.putGlobalData(Key.TOKENS, tokens);

                synchronized (lock) {
                    for (final RefreshTokenFunctionInfo info : pendingRequests) {
                        // Each caller's onSuccess runs later, on that caller's Handler thread, not
                        // inside this loop.
                        info.getMHandler().post(() -> info.getMOnSuccess().apply(tokens));
                    }
                    pendingRequests.clear();
                    lock.notifyAll();
                }
            }

            @Override
            public void onError(String json) {
                logger.error("EventManagerRepository refreshAndSaveTokenCore [FAILED]");
                // Failure removes all WebView cookies and flushes the removal to storage; this
                // code leaves the tokens in GlobalDataStore as they were.
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeAllCookies(null);
                cookieManager.flush();

                ErrorData error = ErrorData.parseError(json);
                synchronized (lock) {
                    for (final RefreshTokenFunctionInfo info : pendingRequests) {
                        info.getMHandler().post(() -> notifyRefreshError(info, error));
                    }
                    pendingRequests.clear();
                    lock.notifyAll();
                }
            }
        };

        // Nothing to refresh with: queued callers are failed at once and the refresh ends here.
        Tokens tokens = (Tokens) GlobalDataStore.getGlobalData(Key.TOKENS, null);
        if (tokens == null) {
            logger.error("EventManagerRepository refreshAndSaveTokenCore [FAILED][Token is removed.]");

            ErrorData error = new ErrorData("tokens is null");
            synchronized (lock) {
                for (final RefreshTokenFunctionInfo info : pendingRequests) {
                    info.getMHandler().post(() -> notifyRefreshError(info, error));
                }
                pendingRequests.clear();
                lock.notifyAll();
            }
            return null;
        }
        loginModeRef.set(tokens.getLoginMode());
        AuthClient.refreshToken(ServerUrls.getApiUrl(), tokens.getRefreshToken(), tokens.getLoginMode(), callback);
        return null;
    }

    private static void notifyRefreshError(RefreshTokenFunctionInfo info, ErrorData error) {
        info.getMOnError()
                .apply(error);
    }

    /**
     * Blocks only while pendingRequests is non-empty, that is, while a refresh is in flight. It
     * waits once, for up to 10 seconds, and returns on notifyAll, on timeout or on interruption;
     * the caller then uses whatever tokens are stored at that moment.
     */
    private void waitForRefreshingToken() {
        synchronized (lock) {
            if (pendingRequests.isEmpty()) {
                return;
            }

            logger.debug("EventManagerRepository waitForRefreshingToken START");
            // 最大10秒待つ
            try {
                // wait releases the monitor, so the refresh callback can take lock, clear the list
                // and notify.
                lock.wait(10000L);
            } catch (InterruptedException ignored) {
                // なにもしない
            }
            logger.debug("EventManagerRepository waitForRefreshingToken END");
        }
    }

    /**
     * 認証コードと接続先をサーバに送り、サーバから（ログイン結果を含む）トークンを取得する
     *
     * @param authCode 認証コード
     * @param loginMode method of server authentication
     */
    private Pair<Tokens, String> performLogin(
            String authCode,
            LoginMode loginMode,
            final Function<Tokens, Void> onSuccess,
            final Function<String, Void> onError,
            final Handler handler) {
        // On success the tokens are stored under Key.TOKENS before onSuccess is posted, so
        // requests started from that callback find them. Errors pass the raw server string to
        // onError without parsing, unlike the other requests. The method returns null.
        AuthClient.exchangeAuthCode(ServerUrls.getApiUrl(), authCode, ServerUrls.getBaseUrl(), loginMode, new AuthClient.AuthCallback() {
            @Override
            public void onSuccess(String json) {
                Tokens tokens = Tokens.convertJsonToObject(json, loginMode);
                GlobalDataStore.putGlobalData(Key.TOKENS, tokens);

                handler.post(() -> onSuccess.apply(tokens));
            }

            @Override
            public void onError(String json) {
                handler.post(() -> onError.apply(json));
            }
        });
        return null;
    }

    /**
     * <pre>
     * 　アプリ共通のトークン（アクセストークン＆リフレッシュトークン）をリフレッシュして保存する。
     * </pre>
     *
     * @param onSuccess リフレッシュ成功リアクション
     * @param onError   リフレッシュエラーリアクション
     */
    public void refreshAndSaveToken(
            Function<Tokens, Void> onSuccess,
            Function<ErrorData, Void> onError) {

        logger.debug("EventManagerRepository refreshAndSaveToken");
        // Callbacks for this caller are posted to the main looper, so they run on the UI thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        synchronized (lock) {
            // Every caller is queued, but only the one that makes the size 1 starts a refresh.
            // Example: three calls before the server answers leave three entries, one refresh
            // runs, and all three callbacks are posted when it ends.
            pendingRequests.add(new RefreshTokenFunctionInfo(onSuccess, onError, handler));
            //　処理の多重起動防止
            if (pendingRequests.size() == 1) {
                refreshExecutor.submit(() -> EventManagerRepository.this.runRefreshTask());
            } else {
                logger.debug("EventManagerRepository refreshAndSaveToken Skip request. [Already exist. count({})]", pendingRequests.size());
            }
        }
    }

    /**
     * <pre>
     *  トークンの有効期限から、リフレッシュ要否を判断してリフレッシュする。
     * </pre>
     *
     * @param onSuccess リフレッシュ成功リアクション
     * @param onError   リフレッシュエラーリアクション
     */
    public void refreshTokenIfNecessary(
            Function<Tokens, Void> onSuccess,
            Function<ErrorData, Void> onError) {

        logger.debug("EventManagerRepository refreshTokenIfNecessary");

        final Tokens tokens = (Tokens) GlobalDataStore.getGlobalData(Key.TOKENS, null);
        if (tokens == null) {
            // Unlike the other paths, this onError and the onSuccess below run directly on the
            // caller's thread rather than through a Handler.
            onError.apply(new ErrorData("tokens is null"));
            return;
        }
        // 期限まで5分より長く残っている場合はトークンのリフレッシュは実行しない。
        long timeToCreateBuffer = 5 * 60 * 1000L;
        // getAccessTokenTTL is compared with currentTimeMillis, so it is an expiry time in
        // milliseconds. Example: expiry at now plus 4 minutes minus the 5-minute buffer lies in
        // the past, so a refresh runs; at now plus 6 minutes isExpired stays false and the stored
        // tokens go straight to onSuccess.
        boolean isExpired = tokens.getAccessTokenTTL() - timeToCreateBuffer <= System.currentTimeMillis();
        if (isExpired) {
            refreshAndSaveToken(onSuccess, onError);
        } else {
            onSuccess.apply(tokens);
        }
    }

    public void login(String authCode,
                      LoginMode loginMode,
                      Function<Tokens, Void> onSuccess,
                      Function<String, Void> onError) {
        final Handler handler = new Handler(Looper.getMainLooper());

        // Login runs on the shared executor, queued with event requests; its callbacks come back
        // on the main thread.
        executor.submit(() -> EventManagerRepository.this.loginAsync(authCode, loginMode, onSuccess, onError, handler));
    }

    private void loginAsync(String authCode,
                            LoginMode loginMode,
                            Function<Tokens, Void> onSuccess,
                            Function<String, Void> onError,

                            Handler handler) {
        // Executor entry point; the null returned by performLogin is discarded.
        performLogin(authCode, loginMode, onSuccess, onError, handler);
    }

    /**
     * ユーザのイベントの登録情報を取得
     *
     * @param eventId  イベントID
     */
    public void fetchEventDetail(final String eventId,
                                 Function<EventDetail, Void> onSuccess,
                                 Function<ErrorData, Void> onError) {
        final Handler handler = new Handler(Looper.getMainLooper());

        // Queued on the shared executor behind any earlier request; callbacks are posted to the
        // main thread.
        executor.submit(() -> EventManagerRepository.this.requestEventDetailAsync(eventId, onSuccess, onError, handler));
    }

    private void requestEventDetailAsync(final String eventId,
                                         Function<EventDetail, Void> onSuccess,
                                         Function<ErrorData, Void> onError,

                                         Handler handler) {
        requestEventDetail(eventId, onSuccess, onError, handler);
    }

    /**
     * ユーザのイベント一覧を取得
     */
    public void fetchEventList(
            Function<List<Event2>, Void> onSuccess,
            Function<ErrorData, Void> onError) {
        final Handler handler = new Handler(Looper.getMainLooper());

        // Same queuing as fetchEventDetail; the list or the error arrives on the main thread.
        executor.submit(() -> EventManagerRepository.this.requestEventListAsync(onSuccess, onError, handler));
    }

    private void requestEventListAsync(
            Function<List<Event2>, Void> onSuccess,
            Function<ErrorData, Void> onError,
            Handler handler) {
        requestEventList(onSuccess, onError, handler);
    }

    /**
     * ユーザのイベントのハンドラ情報を非同期で取得
     */
    public void fetchHandlerInfoAsync(
            String eventId,
            Function<VideoLayout, Void> onSuccess,
            Function<ErrorData, Void> onError) {
        // A new single-thread executor per call, so handler-info requests do not wait in the
        // shared executor's queue. shutdown lets the submitted task finish and then ends the
        // thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.submit(() -> EventManagerRepository.this.runHandlerInfoRequest(eventId, onSuccess, onError, handler));
        executor.shutdown();
    }

    public void sendTwoStringRequestAsync(
            String eventId,
            String action,
            final Function<String, Void> onSuccess,
            final Function<ErrorData, Void> onError) {
        final Handler handler = new Handler(Looper.getMainLooper());

        // Queued on the shared executor; onSuccess receives the server's raw response string on
        // the main thread.
        executor.submit(() -> EventManagerRepository.this.runTwoStringRequest(eventId, action, onSuccess, onError, handler));
    }

    @Value
    @AllArgsConstructor
    public static class RefreshTokenFunctionInfo {
        Function<Tokens, Void> mOnSuccess;
        Function<ErrorData, Void> mOnError;
        Handler mHandler;
    }
}

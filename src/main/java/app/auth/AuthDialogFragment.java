/*
 * Runs a server login or a logout inside a full-screen WebView dialog and reports the outcome
 * through an activity-scoped AuthViewModel. showDialog stores the login mode and dialog mode as
 * arguments, onAttach reads them back, onViewCreated sets up the WebView and loads the start page,
 * and onStart keeps the dialog hidden behind the activity's progress indicator until a page is
 * ready. In login mode the WebViewClient catches the redirect, passes the auth code to
 * EventManagerRepository and posts success or failure. In logout mode a local asset page drives
 * the flow through the JavaScript bridge. Each view model event dismisses the dialog.
 */
package app.auth;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import app.eventmanager.EventManagerRepository;
import app.net.EventObserver;
import app.net.ServerUrls;
import app.ui.webview.BaseWebViewBinding;

import appconfig.GlobalDataStore;

import model.label.AuthEvent;

import util.RandomStrings;

import logging.Logger2;
import logging.LoggerFactory;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.draratro.promobile.zero.R;
import jp.co.draratro.promobile.zero.common.activity.BaseActivity;
import jp.co.draratro.promobile.zero.common.data.classes.Key;
import jp.co.draratro.promobile.zero.common.data.classes.LoginMode;
import jp.co.draratro.promobile.zero.common.data.classes.Tokens;

import kotlin.Unit;

public class AuthDialogFragment extends DialogFragment {
    private static final Logger2 LOG = LoggerFactory.getLogger(AuthDialogFragment.class);
    /**
     * Argument key for the login mode's auth type string; onAttach turns it back into a LoginMode.
     */
    private static final String LOGIN_MODE_KEY = "login_mode_auth_type";
    /**
     * Argument key for the dialog mode value. The same value also serves as the fragment tag in
     * showDialog.
     */
    private static final String AUTH_DIALOG_MODE = "auth_dialog_mode";
    /**
     * Local asset page that runs the logout script; isLogoutPageShown matches the current page
     * against this prefix.
     */
    private static final String LOGOUT_PAGE_URL = "file:///android_asset/logout_script/logout.html";

    private BaseWebViewBinding binding;
    private EventManagerRepository tokenRequester;
    private LoginMode loginMode;
    private AuthDialogMode dialogMode;
    private AuthViewModel viewModel;
    /**
     * Filled only in logout mode, from GlobalDataStore, before the logout page loads; the bridge's
     * getAccessToken and getAuthType read it.
     */
    private Tokens tokens;

    /**
     * Forwards page console output to the app log.
     */
    private final WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public boolean onConsoleMessage(ConsoleMessage message) {
            LOG.info("message: " + message.message());
            return super.onConsoleMessage(message);
        }
    };

    /**
     * Set by the bridge's waitForRedirect on the JavaScript thread and read in WebViewClient
     * callbacks, so it is volatile. Until it is true, logout redirects and errors are ignored.
     */
    private volatile boolean waitingForRedirect = false;
    /**
     * Becomes true on the first intercepted login navigation that is not the redirect, so the lang
     * rewrite is tried at most once.
     */
    private boolean urlLangAdded = false;
    /**
     * Moves only forward, NOT_LOADED, then NOW_LOADING (onStart), then ALREADY_LOADED, so the
     * login dialog is revealed once.
     */
    private LoadState loadState = LoadState.NOT_LOADED;
    /**
     * Written on the UI thread in onPageStarted and read from the bridge thread in getAccessToken.
     */
    private volatile String currentPageUrl;

    private final WebViewClient webViewClient = new WebViewClient() {
        // Success callback for tokenRequester.login; it posts login success and returns null to
        // fit the callback type.
        private Void handleTokens(Tokens newTokens) {
            LOG.info("tokens received");
            viewModel.notifySuccess();
            return null;
        }

        // Failure callback for tokenRequester.login; it wipes all WebView cookies before posting
        // the login failure.
        private Void handleError(String errorMessage) {
            LOG.error(errorMessage);
            clearCookies();
            viewModel.notifyFailure(errorMessage);
            return null;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            currentPageUrl = url;
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            LOG.info("url: "+url);

            // Logout completes when, after waitForRedirect, any page finishes on the same host as
            // the base URL. Stored tokens are then removed and logout success is posted. A page on
            // another host leaves the flow waiting.
            if (dialogMode == AuthDialogMode.LOGOUT && waitingForRedirect) {
                if (Uri.parse(url).getHost().equals(Uri.parse(ServerUrls.getBaseUrl()).getHost())) {
                    GlobalDataStore.removeGlobalData(Key.TOKENS);
                    viewModel.notifyLogout();
                }
            } else if (loadState == LoadState.NOW_LOADING &&
                    // with PRO_ID, skip the page loaded before the lang parameter was added
                    !(loginMode == LoginMode.PRO_ID && url.contains("?") && !url.contains("lang="))) {

                // Reached by the first page to finish while NOW_LOADING. For PRO_ID, a URL with a
                // query but no lang= is skipped, because shouldOverrideUrlLoading reloads it as
                // "…?lang=<value>&a=1", and that reload is the one that reveals the dialog.
                loadState = LoadState.ALREADY_LOADED;
                hideProgress();
                getDialog().show();
                binding.webView.requestFocus();
            }

            // Writes in-memory cookies to persistent storage after every page.
            CookieManager.getInstance().flush();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            LOG.error(error.getDescription().toString());

            // Only failures of requests under the API URL are reported; other resource errors are
            // just logged. Login mode posts a login failure, and logout mode posts a logout error
            // only once waitingForRedirect is set.
            if (request.getUrl().toString().startsWith(getLoginUrl())) {
                final String receivedError = error.getDescription().toString();

                if (dialogMode == AuthDialogMode.LOGIN) {
                    viewModel.notifyFailure(receivedError);
                } else if (waitingForRedirect) {
                    viewModel.notifyLogoutError(receivedError);
                }
            }

            super.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            LOG.info("url: "+request.getUrl() +", statusCode: "+errorResponse.getStatusCode());

            // Reads the whole error body under the API URL and joins its lines without separators
            // into the message. The same login and logout rules apply as for network errors.
            if (request.getUrl().toString().startsWith(getLoginUrl())) {
                try {
                    InputStream data = errorResponse.getData();
                    InputStreamReader inputStreamReader = new InputStreamReader(data, Charset.defaultCharset());
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

                    StringBuilder builder = new StringBuilder();
                    bufferedReader.lines().forEach(builder::append);
                    bufferedReader.close();

                    final String receivedError = builder.toString();

                    if (dialogMode == AuthDialogMode.LOGIN) {
                        viewModel.notifyFailure(receivedError);
                    } else if (waitingForRedirect) {
                        viewModel.notifyLogoutError(receivedError);
                    }
                } catch (Exception e) {
                    // Reached if the body can't be read, for example when getData returns null. In
                    // login mode the dialog is then revealed and marked loaded instead of posting
                    // a failure.
                    LOG.error("invalid error");

                    if (dialogMode == AuthDialogMode.LOGIN) {
                        loadState = LoadState.ALREADY_LOADED;
                        hideProgress();
                        getDialog().show();
                        binding.webView.requestFocus();
                    }
                }
            }

            super.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            WebResourceResponse response = super.shouldInterceptRequest(view, request);

            // Favicon requests get an empty response, so nothing is fetched. All other requests
            // keep the default result, which lets the WebView load them.
            String path = request.getUrl().getLastPathSegment();
            if (path != null && path.equals("favicon.ico")) {
                ByteArrayInputStream empty = new ByteArrayInputStream(
                        "".getBytes(Charset.defaultCharset()));

                response = new WebResourceResponse("text", "UTF-8", empty);
            }

            return response;
        }

        @Override
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            LOG.info("action " +event.getAction()+", keyCode: " +event.getKeyCode());

            // Back is handled on key release. At the first history entry, or with nothing to go
            // back to, the dialog closes; otherwise the WebView steps back. Both branches return
            // the default result.
            if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (view.copyBackForwardList().getCurrentIndex() == 0) {
                    dismiss();
                } else if (view.canGoBack()) {
                    view.goBack();
                } else {
                    dismiss();
                }
                return super.shouldOverrideKeyEvent(view, event);

            } else {
                return super.shouldOverrideKeyEvent(view, event);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The query is stripped before logging, so the auth code and other parameters stay out
            // of the log.
            LOG.info(request.getUrl().buildUpon().clearQuery().build().toString());

            if (dialogMode == AuthDialogMode.LOGIN) {
                // The parameter name comes from the login mode. The value may be null if absent
                // and is passed on as is.
                final String authCodeValue = request.getUrl().getQueryParameter(loginMode.getAuthCodeKey());

                // Any navigation starting with the redirect URI (the base URL) is cancelled. Its
                // code is exchanged asynchronously while the dialog is hidden behind progress, and
                // handleTokens or handleError posts the result.
                if (request.getUrl().toString().startsWith(getRedirectUri())) {
                    LOG.info("auth_code received");
                    tokenRequester.login(authCodeValue, loginMode, this::handleTokens, this::handleError);

                    getDialog().hide();
                    showProgress();
                    return true;

                } else if (!urlLangAdded) {
                    urlLangAdded = true;
                    if (loginMode == LoginMode.PRO_ID) {
                        final String url = request.getUrl().toString();
                        final int qmIndex = url.indexOf("?");

                        if (qmIndex != -1) {
                            final StringBuilder builder = new StringBuilder();
                            builder.append(url);

                            final String s = getString(R.string._pro_id_lang) + "&";
                            builder.insert(qmIndex + 1, "lang=" + s);

                            view.loadUrl(builder.toString());
                            return true;
                        }
                    }
                }
            }

            return super.shouldOverrideUrlLoading(view, request);
        }
    };

    protected enum LoadState {
        ALREADY_LOADED,
        NOW_LOADING,
        NOT_LOADED
    }

    /**
     * The string value goes into the arguments and is used as the fragment tag.
     */
    public enum AuthDialogMode {
        LOGIN("login"),
        LOGOUT("logout");

        private final String value;

        AuthDialogMode(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Linear search over the constants; an unknown or null string yields null.
         */
        public static AuthDialogMode fromValue(String value) {
            for(AuthDialogMode btnMode : values()) {
                if (btnMode.getValue().equals(value)) {
                    return btnMode;
                }
            }
            return null;
        }
    }

    /**
     * Modes are passed as strings in the arguments and resolved again in onAttach.
     */
    public static void showDialog(FragmentManager fm, LoginMode loginMode, AuthDialogFragment.AuthDialogMode authDialogMode) {
        AuthDialogFragment fragment = new AuthDialogFragment();

        Bundle args = new Bundle();
        args.putString(LOGIN_MODE_KEY, loginMode.getAuthType());
        args.putString(AUTH_DIALOG_MODE, authDialogMode.value);

        fragment.setArguments(args);
        fragment.show(fm, authDialogMode.value);
    }

    @Override
    public void onStart() {
        super.onStart();
        binding.webView.requestFocus();

        // Makes the dialog window transparent and full-screen.
        Optional.ofNullable(getDialog()).ifPresent(dialog -> {
            final Window window = dialog.getWindow();
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        });

        // The logout dialog stays hidden on every start, since the script and redirect finish it
        // out of view. The login dialog is hidden only on its first start; later starts leave the
        // shown dialog visible.
        if (dialogMode == AuthDialogMode.LOGOUT) {
            getDialog().hide();
            showProgress();
        } else if (loadState == LoadState.NOT_LOADED) {
            loadState = LoadState.NOW_LOADING;
            getDialog().hide();
            showProgress();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Scoped to the activity, so anything else using the activity's AuthViewModel gets these
        // same events.
        viewModel = new ViewModelProvider(requireActivity(), ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().getApplication()))
                .get(AuthViewModel.class);

        // Every outcome, whether success, failure or logout, ends by dismissing this dialog.
        viewModel.loginSuccess.observe(getViewLifecycleOwner(), new EventObserver<>("Auth Dialog Observer Tag", this::onLoginSuccess));
        viewModel.loginFailure.observe(getViewLifecycleOwner(), new EventObserver<>("Auth Dialog Observer Tag", this::onLoginFailed));
        viewModel.logout.observe(getViewLifecycleOwner(), new EventObserver<>("Auth Dialog Observer Tag", this::onLogout));

        tokenRequester = new EventManagerRepository();
        // Outside taps and the default back handling don't close the dialog; back is handled in
        // shouldOverrideKeyEvent instead.
        setCancelable(false);

        final WebView webView = binding.webView;
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(chromeClient);

        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(true);
        // The bridge is exposed as "Android" only for the logout page script.
        if (dialogMode == AuthDialogMode.LOGOUT) {
            webView.addJavascriptInterface(new JsBridge(), "Android");
        }

        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        loadInitialUrl();
    }

    private Unit onLoginSuccess(Void unused) {
        LOG.info("called loginSuccessState");
        dismiss();
        return null;
    }

    private Unit onLoginFailed(String failMessage) {
        LOG.info("called loginFailedState");
        dismiss();
        return null;
    }

    private Unit onLogout(AuthEvent event) {
        LOG.info("called logoutState");
        dismiss();
        return null;
    }

    /**
     * Logout needs stored tokens. If there are none, a logout error is posted, no page loads, and
     * the observer dismisses the dialog.
     */
    private void loadInitialUrl() {
        if (dialogMode == AuthDialogMode.LOGOUT) {
            final Tokens currentTokens = (Tokens) GlobalDataStore.getGlobalData(Key.TOKENS, null);
            if (currentTokens != null) {
                this.tokens = currentTokens;
                binding.webView.loadUrl(buildStartUrl());
            } else {
                viewModel.notifyLogoutError("Failed to get tokens");
            }
        } else {
            binding.webView.loadUrl(buildStartUrl());
        }
    }

    /**
     * In login mode the URL is the API URL plus "evt-mgr/auth" and its query; otherwise it is the
     * local logout page.
     */
    private String buildStartUrl() {
        if (dialogMode == AuthDialogMode.LOGIN) {
            return buildUrl(getLoginUrl()+"evt-mgr/auth", buildParams(getRedirectUri()));
        }
        return LOGOUT_PAGE_URL;
    }

    private boolean isLogoutPageShown() {
        final String url = currentPageUrl;
        return url != null && url.startsWith(LOGOUT_PAGE_URL);
    }

    /**
     * HashMap, so parameter order in the URL is not fixed. For PRO_ID, state and nonce are
     * separate random 36-character strings.
     */
    private HashMap<String, String> buildParams(String redirectUri) {
        HashMap<String, String> params = new HashMap<>();
        params.put("redirect_uri", redirectUri);
        params.put("auth_type", loginMode.getAuthType());

        if (loginMode == LoginMode.PRO_ID) {
            params.put("state", generateNonce());
            params.put("nonce", generateNonce());
        }
        return params;
    }

    /**
     * The first pair is prefixed with '?' and each later pair with '&', so {redirect_uri=R,
     * auth_type=T} gives "url?redirect_uri=R&auth_type=T" (order follows the map). The
     * AtomicBoolean gives the lambda a mutable flag.
     */
    private String buildUrl(String url, HashMap<String, String> params) {
        StringBuilder builder = new StringBuilder();
        final AtomicBoolean appendedFirst = new AtomicBoolean(false);

        builder.append(url);

        params.forEach((key, value) ->
                appendParam(appendedFirst, builder, key, value));

        return builder.toString();
    }

    private String generateNonce() {
        return RandomStrings.generate(36);
    }

    private static void appendParam(AtomicBoolean appendedFirst, StringBuilder builder, String key, String value) {
        // getAndSet returns the previous flag value, so only the first call sees false.
        builder.append(appendedFirst.getAndSet(true) ? '&' : '?');
        builder.append(key);
        builder.append("=");
        builder.append(value);
    }

    private String getLoginUrl() {
        return ServerUrls.getApiUrl();
    }

    private String getRedirectUri() {
        binding.getRoot().getContext();
        return ServerUrls.getBaseUrl();
    }

    /**
     * Removes every cookie in the WebView cookie store, then persists the empty state.
     */
    private void clearCookies() {
        final CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookies(null);
        cookieManager.flush();
    }

    /**
     * Methods are called by the logout page script on a WebView background thread. The view model
     * uses postValue, so posting from here is allowed. Both success and failed drop the stored
     * tokens and cookies.
     */
    private class JsBridge {
        @JavascriptInterface // invoked via JS
        public void success(String text) {
            LOG.info(text);
            GlobalDataStore.removeGlobalData(Key.TOKENS);
            clearCookies();
            viewModel.notifyLogout();
        }

        @JavascriptInterface // invoked via JS
        public void failed(String failMessage) {
            LOG.error(failMessage);
            GlobalDataStore.removeGlobalData(Key.TOKENS);
            clearCookies();
            viewModel.notifyLogoutError(failMessage);
        }

        @JavascriptInterface // invoked via JS
        public void waitForRedirect() {
            AuthDialogFragment.this.waitingForRedirect = true;
        }

        /**
         * Hands out the access token only while the local logout page is the current page, and
         * returns null for any other page.
         */
        @JavascriptInterface // invoked via JS
        public String getAccessToken() {
            if (!isLogoutPageShown()) {
                return null;
            }
            return tokens.getAccessToken();
        }

        /**
         * Reads from tokens, which loadInitialUrl sets before the logout page loads.
         */
        @JavascriptInterface // invoked via JS
        public String getAuthType() {
            return tokens.getLoginMode().getAuthType();
        }

        @JavascriptInterface // invoked via JS
        public String getRedirectUri() {
            return ServerUrls.getBaseUrl();
        }

        @JavascriptInterface // invoked via JS
        public String getUrl() {
            return ServerUrls.getApiUrl();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // requireArguments throws if the fragment was created without showDialog's arguments.
        final Bundle args = requireArguments();
        loginMode = LoginMode.getLoginMode(args.getString(LOGIN_MODE_KEY));
        dialogMode = AuthDialogFragment.AuthDialogMode.fromValue(args.getString(AUTH_DIALOG_MODE));
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Hides any progress indicator still shown, for example when dismissed during the token
        // exchange.
        hideProgress();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.auth_dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Drops the title bar. The view is inflated without a parent and becomes the dialog
        // content.
        Optional.ofNullable(getDialog()).ifPresent(dialog -> dialog.requestWindowFeature(Window.FEATURE_NO_TITLE));
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_auth_dialog, null, false);
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        // Detaches the clients and the bridge before destroying the WebView, so no callback
        // reaches this fragment after binding is cleared.
        binding.webView.setWebViewClient(null);
        binding.webView.setWebChromeClient(null);
        binding.webView.removeJavascriptInterface("Android");
        binding.webView.stopLoading();
        binding.webView.destroy();
        binding = null;
        super.onDestroyView();
    }

    private void showProgress() {
        // The host must be a BaseActivity. The fixed tag lets hideProgress find and dismiss the
        // same indicator.
        final BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null) {
            activity.getDialogBuilder().showProgress("Auth Dialog Progress Tag").show();
        }
    }

    private void hideProgress() {
        final BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null) {
            activity.getDialogBuilder().showProgress("Auth Dialog Progress Tag").dismiss();
        }
    }
}

/*
 * Runs the connection settings page inside a ViewFlipper, showing fields and buttons according to
 * the destination read from LoginConfig and the listener's connected and logged-in state. Edits
 * are saved to GlobalDataStore under a destination-specific key when a field loses focus or the
 * page is left, and any real change turns auto login off. For M2_LIVE, a Timer checks the selected
 * event every five seconds and posts refreshes to the main thread. The link-and-connect path links
 * the device to the event, confirms the event is running and hands settings to ConnectionListener,
 * retrying once after a token refresh on HTTP 401.
 */
package jp.co.draratro.promobile.zero.fragment.settings.controller;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import butterknife.BindDimen;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;

import streaming.StreamingManager;

import app.util.AppConfig;
import app.util.CodecSupport;
import app.util.InputFilters;

import appconfig.GlobalDataStore;

import app.eventmanager.DeviceIdentity;
import app.eventmanager.EventManagerRepository;

import app.model.ErrorData;

import app.login.LoginConfig;

import device.info.DeviceInfo;

import app.net.ServerUrls;

import java.net.HttpURLConnection;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.draratro.promobile.zero.R;
import jp.co.draratro.promobile.zero.common.data.classes.ConnectParam;
import jp.co.draratro.promobile.zero.common.data.classes.EventDetail;
import jp.co.draratro.promobile.zero.common.data.classes.Key;
import jp.co.draratro.promobile.zero.common.data.classes.LoginMode;
import jp.co.draratro.promobile.zero.common.data.classes.LoginSettingData;
import jp.co.draratro.promobile.zero.common.data.classes.Tokens;
import jp.co.draratro.promobile.zero.common.ui.parts.SettingsMenu;
import jp.co.draratro.promobile.zero.fragment.login.parts.LoginEditText;

import logging.Logger2;
import logging.LoggerFactory;

import settings.SettingsPage;

import androidx.arch.core.util.Function;

/**
 * Views are changed directly in its methods, while polling runs on a java.util.Timer thread and
 * reaches the views only through the main-Looper handler. Polling is stopped only by
 * startEventList, setDestination (which restarts it), release, leave and the M2_LIVE login path.
 */
public final class ConnectionController implements SettingsPage, EventListController.EventListCallback {

    private static final Logger2 LOG = LoggerFactory.getLogger(ConnectionController.class);
    final private ScrollView rootView;
    /**
     * Slide-and-fade sets that show and hide the link-and-connect layout and the auto-connect row.
     * They are built at the end of the constructor, so they are still null while
     * updateDisplayItems first runs; that method only sets visibility and starts no animation.
     */
    private AnimationSet linkInSet;
    private AnimationSet linkOutSet;
    private AnimationSet autoConnectInSet;
    private AnimationSet autoConnectOutSet;
    /**
     * Pixel sizes filled in by ButterKnife.bind from dimension resources; applyLayoutOrientation
     * picks one value of each portrait/landscape pair.
     */
    @BindDimen(R.dimen.connection_edit_area_portrait_width)
    int mEditAreaPortraitWidth;
    @BindDimen(R.dimen.connection_edit_area_landscape_width)
    int mEditAreaLandscapeWidth;
    @BindDimen(R.dimen.connection_button_portrait_width)
    int mPortraitButtonWidth;
    @BindDimen(R.dimen.connection_button_landscape_width)
    int mLandscapeButtonWidth;
    @BindDimen(R.dimen.connection_button_portrait_top)
    int mPortraitButtonTop;
    @BindDimen(R.dimen.connection_button_landscape_top)
    int mLandscapeButtonTop;
    @BindDimen(R.dimen.use_event_as_streaming_button_portrait_width)
    int mPortraitUseEventAsStreamingButtonWidth;
    @BindDimen(R.dimen.use_event_as_streaming_button_landscape_width)
    int mLandscapeUseEventAsStreamingButtonWidth;
    @BindDimen(R.dimen.connection_title_portrait_margin_bottom)
    int mDeviceIdTitleMarginBottom;
    /**
     * Both radios are disabled while signed in or connected and re-enabled by setLogoutDisplay, so
     * the M2_LIVE login mode cannot change during a session.
     */
    @BindView(R.id.connection_sony_id)
    RadioButton mSonyIdRadioButton;
    @BindView(R.id.connection_pro_id)
    RadioButton mProfessionalIdRadioButton;
    /**
     * Its vertical arrow direction stands for the USE_EVENT_AS_STREAMING flag: the constructor
     * restores it from the store and each click flips and saves it.
     */
    @BindView(R.id.connection_use_event_as_streaming)
    SettingsMenu mUseEventAsStreaming;
    /**
     * Its checked state mirrors AUTO_CONNECT_ENABLE; for M2_LIVE it is shown and hidden together
     * with the link-and-connect layout.
     */
    @BindView(R.id.connection_auto_connect_enable)
    SettingsMenu mAutoConnectEnable;
    /**
     * Serves the event detail fetch, the device link request and the token refreshes of the
     * link-and-connect path. It is assigned after updateDisplayItems in the constructor, which
     * does not use it.
     */
    private final EventManagerRepository apiClient;
    /**
     * No-op listener kept when the constructor gets null; because isConnected and isLoggedIn
     * return false, updateConnectionDisplay then always falls through to setLogoutDisplay.
     */
    private ConnectionListener listener = new ConnectionListener() {
        @Override
        public void reset() {
        }

        @Override
        public void disconnect() {

        }

        @Override
        public boolean isConnected() {
            return false;
        }

        @Override
        public void showMessage(String message) {
        }

        @Override
        public void prepareConnect() {

        }

        @Override
        public void showWarning(String message) {
        }

        @Override
        public void connect() {

        }

        @Override
        public void connectWithData(LoginSettingData loginSettingData) {
        }

        @Override
        public boolean isLoggedIn() {
            return false;
        }

        @Override
        public void signIn(LoginMode loginMode) {

        }

        @Override
        public void signOut(LoginMode loginMode) {

        }

        @Override
        public void requestRegenerateId(String message) {

        }
    };
    /**
     * Edit fields read by readInputLoginData and refilled from saved data by updateLoginFields;
     * each gets input filters and the shared focus-off listener in the constructor.
     */
    @BindView(R.id.connection_host)
    LoginEditText mHost;
    @BindView(R.id.connection_port)
    LoginEditText mPort;
    @BindView(R.id.connection_username)
    LoginEditText mUsername;
    @BindView(R.id.connection_password)
    LoginEditText mPassword;
    @BindView(R.id.connection_device_id)
    LinearLayout mDeviceIdLayout;
    @BindView(R.id.connection_device_id_title)
    TextView mDeviceTitle;
    /**
     * Shows the ID from DeviceInfo.getDeviceId; a long press asks the listener to regenerate it,
     * but only while inputs are enabled.
     */
    @BindView(R.id.connection_device_id_value)
    TextView mDeviceId;
    @BindView(R.id.connection_displayname)
    LoginEditText mDisplayName;
    @BindView(R.id.connection_login_button)
    Button mLoginButton;
    @BindView(R.id.connection_logout_button)
    Button mLogoutButton;
    /**
     * Read-only field naming the destination; its click calls listener.connect unless already
     * connected or auto connecting.
     */
    @BindView(R.id.connection_connect_to)
    LoginEditText mConnectTo;
    @BindView(R.id.connection_login_mode_layout)
    LinearLayout mLoginModeSelectLayout;
    @BindView(R.id.connection_login_mode_title)
    TextView mLoginModeSelectTitle;
    @BindView(R.id.connection_event_manager_api_url)
    LoginEditText mEventManagerApiURL;
    /**
     * Link to the unregister page, added in the constructor; shown only for LoginMode.SONY_ID
     * while logged in and not auto connecting.
     */
    @BindView(R.id.unregister_sony_account)
    TextView mUnregisterLink;
    /**
     * Visible only for M2_LIVE; the selection row inside it shows the chosen event name and opens
     * the event list when enabled.
     */
    @BindView(R.id.settings_event_selection_area)
    View mEventSelectionArea;
    @BindView(R.id.settings_menu_event_selection)
    SettingsMenu mEventSelection;
    @BindView(R.id.connection_edit_layout)
    LinearLayout mConnectionEditLayout;
    @BindView(R.id.connection_link_and_connect_layout)
    LinearLayout mLinkAndConnectLayout;
    /**
     * Link-and-connect block for M2_LIVE: the notice width follows the edit area, and the button
     * is disabled with a warning icon when H.265 is not supported.
     */
    @BindView(R.id.connection_link_and_connect_notice)
    TextView mLinkAndConnectNotice;
    @BindView(R.id.connection_link_and_connect_button_layout)
    RelativeLayout mLinkAndConnectButtonLayout;
    @BindView(R.id.connection_link_and_connect_icon_warning)
    ImageView mLinkAndConnectIconWarning;
    @BindView(R.id.connection_link_and_connect_button)
    Button mLinkAndConnectButton;
    @BindView(R.id.connection_disconnect_button)
    Button mDisconnectButton;
    @BindView(R.id.connection_login_mode_select)
    RadioGroup mLoginModeSelectGroup;
    /**
     * Destination copied from LoginConfig by updateDisplayItems. Click handlers and display
     * updates switch on this copy, while startPollTimer, checkAutoRefreshEvent and
     * updateUseEventAsStreamingVisibility read LoginConfig directly.
     */
    private ConnectParam.Destination destination;
    /**
     * Bound to the main Looper so refreshes triggered from the Timer thread or from event-watch
     * callbacks run where views may be changed.
     */
    private final Handler handler;
    /**
     * Non-null exactly while polling is active. It is created, read and cleared only under
     * timerLock, because the main thread starts and stops it while the timer thread checks it.
     */
    private Timer pollTimer;
    private final Object timerLock = new Object();
    /**
     * Flipper the page is inflated into; it also receives the event list view and plays the page
     * transition animations.
     */
    private ViewFlipper flipper;
    private Animation inAnimation;
    private Animation outAnimation;
    /**
     * Handed unchanged to EventListController when the event list is opened.
     */
    private Animation eventListInAnimation;
    private Animation eventListOutAnimation;
    private boolean sonyAccountWarningPending = false;
    /**
     * Last value given to setInputsEnabled; onLongClickDeviceId acts only while it is true.
     */
    private boolean inputEnabled;
    private final String[] countryCodes = new String[]{"US", "CA"};

    /**
     * A null listener keeps the no-op default. Every later step depends on the views bound right
     * after inflation, and polling starts at the end only for M2_LIVE because startPollTimer
     * checks the destination itself.
     */
    public ConnectionController(
            ViewFlipper flipper,
            Animation inAnimation,
            Animation outAnimation,
            Animation eventListInAnimation,
            Animation eventListOutAnimation,
            ConnectionListener listener) {
        if (listener != null) {
            this.listener = listener;
        }
        handler = new Handler(Looper.getMainLooper());
        this.flipper = flipper;
        this.inAnimation = inAnimation;
        this.outAnimation = outAnimation;
        this.eventListInAnimation = eventListInAnimation;
        this.eventListOutAnimation = eventListOutAnimation;

        // View.inflate with a non-null root attaches the layout to the flipper and returns the
        // flipper itself, so the ScrollView has to be found by id inside it.
        rootView = (ScrollView) View.inflate(flipper.getContext(), R.layout.layout_settings_connection, flipper)
                .findViewById(R.id.settings_menu_connection_layout);
        ButterKnife.bind(this, rootView);

        // Must follow bind: it sets destination, per-destination visibility, field values, the
        // connection state display and the orientation layout.
        updateDisplayItems();

        // Limits in bytes: host 256, port 5 (digits only), user name and password 128, display
        // name 128 (allowed strings only), event manager URL 1024. Host, user name, password and
        // URL are limited to ASCII.
        mHost.setInputFilter(new InputFilter[]{InputFilters.asciiOnly(), InputFilters.maxByteLength(256)});
        mPort.setInputFilter(new InputFilter[]{InputFilters.digitsOnly(), InputFilters.maxByteLength(5)});
        mUsername.setInputFilter(new InputFilter[]{InputFilters.asciiOnly(), InputFilters.maxByteLength(128)});
        mPassword.setInputFilter(new InputFilter[]{InputFilters.asciiOnly(), InputFilters.maxByteLength(128)});
        mDisplayName.setInputFilter(new InputFilter[]{InputFilters.allowedStringsOnly(), InputFilters.maxByteLength(128)});
        mEventManagerApiURL.setInputFilter(new InputFilter[]{InputFilters.asciiOnly(), InputFilters.maxByteLength(1024)});

        // One listener serves all six fields. Leaving a field saves the whole form and cancels
        // auto login only when saveLoginData reports a real change. A switch between empty and
        // non-empty re-evaluates both buttons, whose enabled state depends on which fields are
        // filled.
        final LoginEditText.OnFocusOffListener onFocusOffListener = new LoginEditText.OnFocusOffListener() {
            @Override
            public void onSubmit() {
                LOG.info("onConfirm");
                if (saveLoginData()) {
                    cancelAutoLogin();
                }
            }

            @Override
            public void onEmptyStateChanged(boolean isEmpty) {
                updateLoginButton();
                updateLinkAndConnectButton();
            }
        };

        mHost.setOnFocusOffListener(onFocusOffListener);
        mPort.setOnFocusOffListener(onFocusOffListener);
        mUsername.setOnFocusOffListener(onFocusOffListener);
        mPassword.setOnFocusOffListener(onFocusOffListener);
        mDisplayName.setOnFocusOffListener(onFocusOffListener);
        mEventManagerApiURL.setOnFocusOffListener(onFocusOffListener);

        updateDeviceId();
        mAutoConnectEnable.setClickable(true);
        mAutoConnectEnable.setChecked(GlobalDataStore.getBoolean(Key.AUTO_CONNECT_ENABLE, false));
        mUseEventAsStreaming.setClickable(true);
        mUseEventAsStreaming.setVerticalArrowDirection(
                GlobalDataStore.getBoolean(Key.USE_EVENT_AS_STREAMING, false));
        rootView.setTag(this);

        // The link view's own text is compiled as the pattern, so the span that Linkify turns into
        // a link is that displayed text.
        Pattern p = Pattern.compile(mUnregisterLink.getText().toString());
        final String unregisterUrl = AppConfig.getInstance().getImagingEdgeMembershipUnregisterUrl();
        // Whatever the match, the link target becomes the configured unregister URL. Because that
        // URL already starts with the scheme passed to addLinks, Linkify adds no prefix to it.
        Linkify.TransformFilter mask = new Linkify.TransformFilter() {
            public final String transformUrl(final Matcher match, String url) {
                return unregisterUrl;
            }
        };

        Linkify.addLinks(mUnregisterLink, p, unregisterUrl, null, mask);

        apiClient = new EventManagerRepository();
        // Out animations hide their view in onAnimationEnd rather than before starting, so the row
        // stays visible while it slides and fades out.
        final Animation outLinkAndConnect = AnimationUtils.loadAnimation(mLinkAndConnectLayout.getContext(), R.anim.use_event_as_streaming_out);
        outLinkAndConnect.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mLinkAndConnectLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        final Animation outAutoConnect = AnimationUtils.loadAnimation(mAutoConnectEnable.getContext(), R.anim.use_event_as_streaming_out);
        outAutoConnect.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mAutoConnectEnable.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // AnimationSet(true) shares one interpolator. Each "in" set pairs the slide-in with a
        // fade-in, and each "out" set pairs the listening slide-out with a fade-out, so the view
        // becomes GONE once the set ends.
        linkInSet = new AnimationSet(true);
        linkInSet.addAnimation(AnimationUtils.loadAnimation(mLinkAndConnectLayout.getContext(), R.anim.use_event_as_streaming_in));
        linkInSet.addAnimation(AnimationUtils.loadAnimation(mLinkAndConnectLayout.getContext(), R.anim.fade_in));
        linkOutSet = new AnimationSet(true);
        linkOutSet.addAnimation(outLinkAndConnect);
        linkOutSet.addAnimation(AnimationUtils.loadAnimation(mLinkAndConnectLayout.getContext(), R.anim.fade_out));

        autoConnectInSet = new AnimationSet(true);
        autoConnectInSet.addAnimation(AnimationUtils.loadAnimation(mAutoConnectEnable.getContext(), R.anim.use_event_as_streaming_in));
        autoConnectInSet.addAnimation(AnimationUtils.loadAnimation(mAutoConnectEnable.getContext(), R.anim.fade_in));
        autoConnectOutSet = new AnimationSet(true);
        autoConnectOutSet.addAnimation(outAutoConnect);
        autoConnectOutSet.addAnimation(AnimationUtils.loadAnimation(mLinkAndConnectLayout.getContext(), R.anim.fade_out));

        // Guarded so a timer that already exists is not replaced; startPollTimer also returns
        // early for every destination except M2_LIVE.
        if (!isPollingActive()) {
            startPollTimer();
        }
    }

    /**
     * Polling stops first, so event watching does not run while the list is open; refresh or
     * setDestination starts it again. The new EventListController receives this controller as its
     * callback, and flipToNextView then shows the next child of the flipper.
     */
    private void startEventList() {
        stopPollTimer();
        new EventListController(
                flipper, eventListInAnimation, eventListOutAnimation, this);
        flipToNextView();
    }

    /**
     * Runs only when the URL field is visible, which updateDisplayItems allows only for M2_LIVE
     * with an editable API URL. The value is written when the stored value is null or different:
     * stored null with input "x" writes, stored "x" with input "x" skips. It reports nothing, so
     * it never cancels auto login on its own.
     */
    private void saveEventManagerApiUrl() {
        boolean isForSaveEventManagerUrl = mEventManagerApiURL.getVisibility() == View.VISIBLE;

        if (isForSaveEventManagerUrl) {
            String input = mEventManagerApiURL.getValue();
            String savedValue = (String) GlobalDataStore.getGlobalData(Key.EVENT_MANAGER_API_URL, null);
            if (savedValue == null || !savedValue.equals(input)) {
                GlobalDataStore.putGlobalData(Key.EVENT_MANAGER_API_URL, input);
            }
        }
    }

    public void startEventSelection() {
        startEventList();
    }

    /**
     * Reads the saved settings, not the radio group, so a new radio choice counts only after
     * saveLoginData has stored it.
     */
    public LoginMode getLoginMode() {
        return getSavedLoginData().getLoginMode();
    }

    /**
     * The loading, hide and error callbacks map one-to-one onto the listener's prepareConnect,
     * reset and showMessage.
     */
    @Override
    public void showLoading() {
        listener.prepareConnect();
    }

    @Override
    public void hideLoading() {
        listener.reset();
    }

    @Override
    public void showError(String message) {
        listener.showMessage(message);
    }

    @Override
    public String getTitle() {
        final Resources resources = rootView.getContext().getResources();
        return resources.getString(R.string.connection);
    }

    /**
     * Any orientation other than ORIENTATION_PORTRAIT, including an undefined one, gets the
     * landscape sizes.
     */
    @Override
    public void resume() {
        final int orientation = rootView.getContext().getResources().getConfiguration().orientation;
        final boolean isPortrait = orientation == Configuration.ORIENTATION_PORTRAIT;
        LOG.info("refreshLayout isPortrait=" + isPortrait);
        applyLayoutOrientation(isPortrait);
    }

    /**
     * Handles only LinearLayout and RelativeLayout parameters; a view under another parent keeps
     * its size. Setting the parameters again makes the view re-layout with the new width and top
     * margin.
     */
    private void applyButtonLayout(View view, boolean isPortrait) {
        final ViewGroup.LayoutParams linearLayoutParams = view.getLayoutParams();
        if (linearLayoutParams instanceof LinearLayout.LayoutParams) {
            final LinearLayout.LayoutParams buttonLayoutParams = (LinearLayout.LayoutParams) linearLayoutParams;
            buttonLayoutParams.width = isPortrait ? mPortraitButtonWidth : mLandscapeButtonWidth;
            buttonLayoutParams.topMargin = isPortrait ? mPortraitButtonTop : mLandscapeButtonTop;
            view.setLayoutParams(buttonLayoutParams);
        } else if (linearLayoutParams instanceof RelativeLayout.LayoutParams) {
            final RelativeLayout.LayoutParams buttonLayoutParams = (RelativeLayout.LayoutParams) linearLayoutParams;
            buttonLayoutParams.width = isPortrait ? mPortraitButtonWidth : mLandscapeButtonWidth;
            buttonLayoutParams.topMargin = isPortrait ? mPortraitButtonTop : mLandscapeButtonTop;
            view.setLayoutParams(buttonLayoutParams);
        }
    }

    /**
     * The common sizes must be applied first: the portrait subtraction below starts from the
     * freshly set width, so repeated resume calls do not shrink the buttons again and again.
     */
    private void applyLinkButtonLayout(boolean isPortrait) {
        applyButtonLayout(mLinkAndConnectButton, isPortrait);
        applyButtonLayout(mDisconnectButton, isPortrait);
        if (isPortrait) {
            final RelativeLayout.LayoutParams iconWarningLayoutParams = (RelativeLayout.LayoutParams) mLinkAndConnectIconWarning.getLayoutParams();
            // Space for the warning icon on both sides: for example, icon width 40 and left margin
            // 10 give (40 + 10 + 10/2) × 2 = 110 pixels taken off each button. The division is
            // integer, so a margin of 7 adds 3, not 3.5.
            final int marginWidthForWarning = (iconWarningLayoutParams.width + iconWarningLayoutParams.leftMargin + iconWarningLayoutParams.leftMargin / 2) * 2;
            final RelativeLayout.LayoutParams buttonLayoutParams = (RelativeLayout.LayoutParams) mLinkAndConnectButton.getLayoutParams();
            buttonLayoutParams.width -= marginWidthForWarning;
            mLinkAndConnectButton.setLayoutParams(buttonLayoutParams);
            final LinearLayout.LayoutParams disconnectButtonLayoutParams = (LinearLayout.LayoutParams) mDisconnectButton.getLayoutParams();
            disconnectButtonLayoutParams.width -= marginWidthForWarning;
            mDisconnectButton.setLayoutParams(disconnectButtonLayoutParams);
        }
        // The notice copies the edit area's width, so applyLayoutOrientation has to set that width
        // before calling this method, as it does.
        final ViewGroup.LayoutParams editLayoutParams = mConnectionEditLayout.getLayoutParams();
        final ViewGroup.LayoutParams linkAndConnectNoticeLayoutParams = mLinkAndConnectNotice.getLayoutParams();
        linkAndConnectNoticeLayoutParams.width = editLayoutParams.width;
        mLinkAndConnectNotice.setLayoutParams(linkAndConnectNoticeLayoutParams);
    }

    /**
     * Uses its own widths but shares the button top margins; as in applyButtonLayout, only
     * LinearLayout and RelativeLayout parameters are changed.
     */
    private void applyUseEventAsStreamingLayout(boolean isPortrait) {
        final ViewGroup.LayoutParams linearLayoutParams = mUseEventAsStreaming.getLayoutParams();
        if (linearLayoutParams instanceof LinearLayout.LayoutParams) {
            final LinearLayout.LayoutParams useEventAsStreamingLayoutParams = (LinearLayout.LayoutParams) linearLayoutParams;
            useEventAsStreamingLayoutParams.width = isPortrait ? mPortraitUseEventAsStreamingButtonWidth : mLandscapeUseEventAsStreamingButtonWidth;
            useEventAsStreamingLayoutParams.topMargin = isPortrait ? mPortraitButtonTop : mLandscapeButtonTop;
            mUseEventAsStreaming.setLayoutParams(useEventAsStreamingLayoutParams);
        } else if (linearLayoutParams instanceof RelativeLayout.LayoutParams) {
            final RelativeLayout.LayoutParams useEventAsStreamingLayoutParams = (RelativeLayout.LayoutParams) linearLayoutParams;
            useEventAsStreamingLayoutParams.width = isPortrait ? mPortraitUseEventAsStreamingButtonWidth : mLandscapeUseEventAsStreamingButtonWidth;
            useEventAsStreamingLayoutParams.topMargin = isPortrait ? mPortraitButtonTop : mLandscapeButtonTop;
            mUseEventAsStreaming.setLayoutParams(useEventAsStreamingLayoutParams);
        }
    }

    /**
     * In portrait, the device ID and login mode rows stack their title above the value and the ID
     * title gets a bottom margin. In landscape they sit side by side with no margin.
     */
    private void applyLayoutOrientation(boolean isPortrait) {
        final LinearLayout.LayoutParams connectionEditLayoutParams = (LinearLayout.LayoutParams) mConnectionEditLayout.getLayoutParams();
        connectionEditLayoutParams.width = isPortrait ? mEditAreaPortraitWidth : mEditAreaLandscapeWidth;
        mConnectionEditLayout.setLayoutParams(connectionEditLayoutParams);

        applyButtonLayout(mLoginButton, isPortrait);
        applyButtonLayout(mLogoutButton, isPortrait);

        mDeviceIdLayout.setOrientation(isPortrait ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        final LinearLayout.LayoutParams deviceTitleLayoutParams = (LinearLayout.LayoutParams) mDeviceTitle.getLayoutParams();
        deviceTitleLayoutParams.bottomMargin = isPortrait ? mDeviceIdTitleMarginBottom : 0;
        mDeviceTitle.setLayoutParams(deviceTitleLayoutParams);

        mLoginModeSelectLayout.setOrientation(isPortrait ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        final LinearLayout.LayoutParams loginModeTitleLayoutParams = (LinearLayout.LayoutParams) mLoginModeSelectTitle.getLayoutParams();
        mLoginModeSelectTitle.setLayoutParams(loginModeTitleLayoutParams);
        //連携＆接続ボタン説明の幅を編集レイアウトに揃えるための処理
        applyLinkButtonLayout(isPortrait);

        // The auto-connect row is sized with the button dimensions, not its own.
        applyButtonLayout(mAutoConnectEnable, isPortrait);
        applyUseEventAsStreamingLayout(isPortrait);
    }

    /**
     * Rebuilds the display from the listener's new state; if still logged in, the signed-in layout
     * comes back.
     */
    @Override
    public void onDisconnected() {
        updateConnectionDisplay();
    }

    /**
     * Unlike leave, it does not hide the keyboard; it only saves pending edits and stops polling.
     */
    @Override
    public void release() {
        if (saveLoginData()) {
            cancelAutoLogin();
        }
        stopPollTimer();
    }

    /**
     * Sets the page animations again before each flip, because a ViewFlipper keeps whichever in
     * and out animations were set last.
     */
    private void flipToNextView() {
        flipper.setInAnimation(inAnimation);
        flipper.setOutAnimation(outAnimation);
        flipper.showNext();
    }

    /**
     * Puts every field, including the destination field, into its error state; onAuthFailed is its
     * only caller.
     */
    private void clearInputs() {
        mConnectTo.showError();
        mUsername.showError();
        mPort.showError();
        mPassword.showError();
        mHost.showError();
        mDisplayName.showError();
        mEventManagerApiURL.showError();
    }

    /**
     * Uses the saved login mode for sign-out, then drops the selected and temporary event data and
     * forbids auto login. TOKENS stays in the store; the 401 refresh-failure handlers remove it
     * themselves after calling this.
     */
    @Override
    public void clearSession() {
        listener.signOut(getSavedLoginData().getLoginMode());
        listener.disconnect();
        GlobalDataStore.removeGlobalData(Key.EVENT_DETAIL);
        GlobalDataStore.removeGlobalData(Key.TEMPORARY_EVENT_DETAIL);
        GlobalDataStore.removeGlobalData(Key.TEMPORARY_EVENT_ID);
        GlobalDataStore.putGlobalData(Key.LOGIN_ALLOWED, false);
    }

    @Override
    public void onAuthFailed() {
        clearInputs();
    }

    /**
     * Hides loading, reloads the fields from saved data and then redraws the state, so the form
     * shows what was stored rather than stale input.
     */
    public void onLoginDataChanged() {
        hideLoading();
        updateLoginFields();
        updateConnectionDisplay();
    }

    /**
     * Stop and start in a row drops any timer from the old destination; the new one is created
     * only if the new destination is M2_LIVE. updateDisplayItems then reads the just-saved
     * destination.
     */
    @Override
    public void setDestination(ConnectParam.Destination param) {
        LOG.info("onSetConnectTo param=" + param);
        GlobalDataStore.putGlobalData(Key.LOGIN_CONNECT_TO, param);
        cancelAutoLogin();
        stopPollTimer();
        startPollTimer();
        updateDisplayItems();
    }

    @Override
    public void onConnected() {
        hideLoading();
        updateConnectionDisplay();
    }

    /**
     * Saves pending edits first, because the fields are about to go off screen; it then hides the
     * keyboard and stops polling.
     */
    @Override
    public void leave() {
        if (saveLoginData()) {
            cancelAutoLogin();
        }
        clearHostFocus();
        stopPollTimer();
    }

    /**
     * Also runs on the main thread through scheduleRefresh after event changes or link errors. It
     * restarts polling if something stopped it, for example after returning from the event list.
     */
    @Override
    public void refresh() {
        LOG.info("refresh");
        updateConnectionDisplay();
        updateDeviceId();

        if (!isPollingActive()) {
            startPollTimer();
        }
    }


    /**
     * Turns the tokens and the running event into settings through LoginConfig.createLiveSettings
     * and asks the listener to connect with them.
     */
    public void onOnline(Tokens token, EventDetail eventDetail) {
        LOG.info("onOnline ccmAddress=" + eventDetail.getCcmAddress() + ",status=" + eventDetail.getStatus());

        LoginSettingData loginSettingData = LoginConfig.createLiveSettings(token, eventDetail);
        listener.connectWithData(loginSettingData);
    }

    /**
     * Does nothing unless inputs are enabled. C3_PORTAL gets one question text, and RX_STATION and
     * M2_LIVE share the other; any other value sends an empty message. Returning false leaves the
     * long click unconsumed.
     */
    @OnLongClick(R.id.connection_device_id_value)
    public boolean onLongClickDeviceId(View v) {
        LOG.info("onLongClick DeviceId ,inputEnabled=" + inputEnabled);

        if (inputEnabled) {
            clearHostFocus();
            clearInputFocus();
            String message = "";
            switch (destination) {
                case C3_PORTAL:
                    message = rootView.getContext().getString(R.string.question_regenerate_id);
                    break;
                case RX_STATION:
                    message = rootView.getContext().getString(R.string.question_regenerate_id_only);
                    break;
                case M2_LIVE:
                    message = rootView.getContext().getString(R.string.question_regenerate_id_only);
                    break;
            }
            listener.requestRegenerateId(message);
        }
        return false;
    }

    @OnClick(R.id.settings_menu_event_selection)
    public void onClickEventSelection(View v) {
        // Opens the list only while the flipper holds at most two children; with three or more,
        // the tap is ignored.
        if (flipper.getChildCount() > 2) {
            return;
        }
        startEventSelection();
    }

    /**
     * The arrow flag is flipped, saved, and then read back from the store, so the animation choice
     * below follows the persisted value.
     */
    @OnClick(R.id.connection_use_event_as_streaming)
    public void onClickUseEventAsStreaming(View v) {
        mUseEventAsStreaming.setVerticalArrowDirection(!mUseEventAsStreaming.getVerticalArrowDirection());
        GlobalDataStore.putGlobalData(Key.USE_EVENT_AS_STREAMING, mUseEventAsStreaming.getVerticalArrowDirection());
        LOG.info("Use Event As Streaming Setting Changed = " + mUseEventAsStreaming.getVerticalArrowDirection());

        if (GlobalDataStore.getBoolean(Key.USE_EVENT_AS_STREAMING, false)) {
            mLinkAndConnectLayout.startAnimation(linkInSet);
            mLinkAndConnectLayout.setVisibility(View.VISIBLE);
            mAutoConnectEnable.startAnimation(autoConnectInSet);
            mAutoConnectEnable.setVisibility(View.VISIBLE);
            // Scrolls to the unregister link if it is shown, otherwise to the auto-connect row.
            // The scroll is posted, and the bottom is read inside it, after the shown views are laid out.
            final View bottomView = mUnregisterLink.getVisibility() == View.VISIBLE ? mUnregisterLink : mAutoConnectEnable;

            // Only the "on" branch scrolls; when turned off, the views animate out and become GONE
            // through the listeners set in the constructor.
            rootView.post(() -> scrollToPosition(bottomView.getBottom()));
        } else {
            // Visibility is not set here; the slide-out listeners make both views GONE when their
            // animations end.
            mLinkAndConnectLayout.startAnimation(linkOutSet);
            mAutoConnectEnable.startAnimation(autoConnectOutSet);
        }
    }

    /**
     * When the row is checked, meaning the click turns auto connect off, any auto-connect attempt
     * in progress is cancelled before the flag flips and is saved.
     */
    @OnClick(R.id.connection_auto_connect_enable)
    public void onClickAutoConnectEnable(View v) {
        if (mAutoConnectEnable.isChecked()) {
            StreamingManager.tryToCancelAutoConnecting();
        }
        mAutoConnectEnable.setChecked(!mAutoConnectEnable.isChecked());
        GlobalDataStore.putGlobalData(Key.AUTO_CONNECT_ENABLE, mAutoConnectEnable.isChecked());
        LOG.notice("Auto Connect Enable Setting Changed = " + mAutoConnectEnable.isChecked());
    }

    /**
     * Pending edits are saved first, because both connect paths below read the saved settings
     * rather than the fields.
     */
    @OnClick(R.id.connection_login_button)
    public void onClickLoginButton(View v) {
        LOG.notice("login");

        if (saveLoginData()) {
            cancelAutoLogin();
        }
        clearHostFocus();
        clearInputFocus();
        setInputsEnabled(false);
        mLoginButton.requestFocus();

        // M2_LIVE enables the inputs again right away, while C3_PORTAL and RX_STATION keep them
        // disabled until the next state update.
        if (ConnectParam.Destination.M2_LIVE == destination) {
            setInputsEnabled(true);
        }

        // C3_PORTAL and RX_STATION connect directly with the saved settings behind a loading
        // indicator. M2_LIVE stops polling and only signs in with the saved login mode.
        switch (destination) {
            case C3_PORTAL:
            case RX_STATION:
                showLoading();
                listener.connectWithData(getSavedLoginData());
                break;

            case M2_LIVE:
                stopPollTimer();
                listener.signIn(getSavedLoginData().getLoginMode());
                break;
        }
    }

    /**
     * The signed-in display is set at once without waiting for a callback, and polling resumes so
     * the selected event is watched again.
     */
    @OnClick(R.id.connection_disconnect_button)
    public void onClickDisconnectButton(View v) {
        LOG.notice("Disconnect(M2Live)");
        listener.disconnect();
        setSignedInAndDisconnectedDisplay();

        if (!isPollingActive()) {
            startPollTimer();
        }
    }

    /**
     * Needs both stored tokens and a temporary event; if either is missing, it shows the connect
     * error and hides loading at once. Otherwise linkMobileDevice starts an asynchronous chain
     * that ends in listener.connectWithData or in one of the error handlers.
     */
    @OnClick(R.id.connection_link_and_connect_button)
    public void onClickLinkAndConnectButton(View v) {
        LOG.notice("Connect to event input. (M2Live)");
        showLoading();

        if (saveLoginData()) {
            cancelAutoLogin();
        }
        Tokens token = (Tokens) GlobalDataStore.getGlobalData(Key.TOKENS, null);
        EventDetail eventDetail = (EventDetail) GlobalDataStore.getGlobalData(Key.TEMPORARY_EVENT_DETAIL, null);
        if (eventDetail != null && token != null) {
            clearHostFocus();
            clearInputFocus();
            mLinkAndConnectButton.requestFocus();
            linkMobileDevice(token, eventDetail, false);
        } else {
            showError(rootView.getContext().getString(R.string.error_failed_to_connect));
            hideLoading();
        }
    }

    @OnClick(R.id.connection_link_and_connect_icon_warning)
    public void onClickLinkAndConnectIconWarning(View v) {
        LOG.notice("ClickWarningIcon(M2Live)");
        // The icon is visible only when H.265 is unsupported; tapping it explains why
        // link-and-connect is disabled.
        final String m = rootView.getContext().getString(R.string.warning_h265_impossible);
        listener.showWarning(m);
    }

    @OnClick(R.id.connection_connect_to)
    public void onClickConnectTo(View v) {
        LOG.info("onClickConnectTo");

        // Ignored while connected or auto connecting, so the destination cannot change under an
        // active or pending connection.
        if (listener.isConnected() || StreamingManager.isAutoConnecting()) {
            return;
        }
        if (saveLoginData()) {
            cancelAutoLogin();
        }
        clearHostFocus();
        clearInputFocus();
        listener.connect();
    }

    @OnClick(R.id.connection_logout_button)
    public void onClickLogoutButton(View v) {
        LOG.notice("logout");

        // C3_PORTAL and RX_STATION only disconnect. M2_LIVE also signs out and clears the event
        // and auto-login data through clearSession. Both then switch to the logged-out layout.
        switch (destination) {
            case C3_PORTAL:
            case RX_STATION:
                listener.disconnect();
                break;

            case M2_LIVE:
                clearSession();
                break;
        }
        setLogoutDisplay();
    }


    /**
     * Shows the warning at most once for each time the pending flag is set, clearing it
     * afterwards.
     */
    public void showSonyAccountWarning() {
        if (sonyAccountWarningPending) {
            final String m = rootView.getContext().getString(R.string.sony_account_not_available);
            listener.showWarning(m);
            sonyAccountWarningPending = false;
        }
    }

    /**
     * Setting LOGIN_ALLOWED to false is all it does; every edit that really changes the saved
     * settings calls it.
     */
    private void cancelAutoLogin() {
        LOG.info("cancelAutoLogin");
        GlobalDataStore.putGlobalData(Key.LOGIN_ALLOWED, false);
    }

    /**
     * Meant only for M2_LIVE: other destinations log an alert and leave visibility alone. Both the
     * link-and-connect layout and the auto-connect row follow USE_EVENT_AS_STREAMING, without
     * animation.
     */
    private void updateUseEventAsStreamingVisibility() {
        final ConnectParam.Destination destination = LoginConfig.getConnectDestination();
        if (destination != ConnectParam.Destination.M2_LIVE) {
            LOG.alert("updateUseEventAsStreaming invalid destination type. [{}]", destination);
            return;
        }
        if (GlobalDataStore.getBoolean(Key.USE_EVENT_AS_STREAMING, false)) {
            mLinkAndConnectLayout.setVisibility(View.VISIBLE);
            mAutoConnectEnable.setVisibility(View.VISIBLE);
        } else {
            mLinkAndConnectLayout.setVisibility(View.GONE);
            mAutoConnectEnable.setVisibility(View.GONE);
        }
    }

    /**
     * Modes other than the two listed leave the current radio selection unchanged.
     */
    private void checkLoginModeRadio(LoginMode loginMode) {
        switch (loginMode) {
            case SONY_ID:
                mLoginModeSelectGroup.check(R.id.connection_sony_id);
                break;
            case PRO_ID:
                mLoginModeSelectGroup.check(R.id.connection_pro_id);
                break;
        }
    }

    /**
     * Refreshes the cached destination first, because every switch below and in the later update
     * calls reads that field. Each case sets all the views whose visibility differs between
     * destinations, and the final three calls load the saved values, draw the connection state and
     * apply the orientation layout.
     */
    private void updateDisplayItems() {
        LOG.info("displayItemUpdate");
        destination = LoginConfig.getConnectDestination();

        mConnectTo.setEditDisable(true);
        switch (destination) {
            case C3_PORTAL:
                mConnectTo.setValue(rootView.getContext().getString(R.string.c3_portal));
                mHost.setTitle(rootView.getContext().getString(R.string.host_name));
                mHost.setVisibility(View.VISIBLE);
                // C3_PORTAL hides the port field, yet updateLoginButton still requires it to be
                // filled for this destination.
                mPort.setVisibility(View.GONE);
                mUsername.setVisibility(View.VISIBLE);
                mPassword.setVisibility(View.VISIBLE);
                mEventSelectionArea.setVisibility(View.GONE);
                mLoginButton.setText(rootView.getContext().getString(R.string.connect));
                mLogoutButton.setText(rootView.getContext().getString(R.string.disconnect));
                mLoginModeSelectGroup.setVisibility(View.GONE);
                mLoginModeSelectTitle.setVisibility(View.GONE);
                mEventManagerApiURL.setVisibility(View.GONE);
                mUnregisterLink.setVisibility(View.GONE);
                mUseEventAsStreaming.setVisibility(View.GONE);
                mLinkAndConnectLayout.setVisibility(View.GONE);
                mAutoConnectEnable.setVisibility(View.VISIBLE);
                break;

            case RX_STATION:
                mConnectTo.setValue(rootView.getContext().getString(R.string.network_rx_station));
                mHost.setTitle(rootView.getContext().getString(R.string.ccm_address));
                mHost.setVisibility(View.VISIBLE);
                mPort.setVisibility(View.VISIBLE);
                mUsername.setVisibility(View.VISIBLE);
                mPassword.setVisibility(View.VISIBLE);
                mEventSelectionArea.setVisibility(View.GONE);
                mLoginButton.setText(rootView.getContext().getString(R.string.connect));
                mLogoutButton.setText(rootView.getContext().getString(R.string.disconnect));
                mLoginModeSelectGroup.setVisibility(View.GONE);
                mLoginModeSelectTitle.setVisibility(View.GONE);
                mEventManagerApiURL.setVisibility(View.GONE);
                mUnregisterLink.setVisibility(View.GONE);
                mUseEventAsStreaming.setVisibility(View.GONE);
                mLinkAndConnectLayout.setVisibility(View.GONE);
                mAutoConnectEnable.setVisibility(View.VISIBLE);
                break;

            case M2_LIVE:
                mConnectTo.setValue(rootView.getContext().getString(R.string.m2_live));
                mHost.setVisibility(View.GONE);
                mPort.setVisibility(View.GONE);
                mUsername.setVisibility(View.GONE);
                mPassword.setVisibility(View.GONE);
                mEventSelectionArea.setVisibility(View.VISIBLE);
                mEventSelection.setValueEnabled(false);
                mEventSelection.setSingleTitle(true);
                mEventSelection.setValue("");
                mEventSelection.setTitleEnabled(false);
                mEventSelection.setEnabled(false);
                mLoginButton.setText(rootView.getContext().getString(R.string.login));
                mLogoutButton.setText(rootView.getContext().getString(R.string.logout));
                mLoginModeSelectGroup.setVisibility(View.VISIBLE);
                mLoginModeSelectTitle.setVisibility(View.VISIBLE);
                checkLoginModeRadio(getSavedLoginData().getLoginMode());
                // The URL field is editable only when the app config allows it; otherwise it is
                // GONE and saveEventManagerApiUrl skips it.
                mEventManagerApiURL.setVisibility(AppConfig.getInstance().isEditableEventManagerApiUrl() ? View.VISIBLE : View.GONE);
                updateUnregisterLinkVisibility();
                mUseEventAsStreaming.setVisibility(View.VISIBLE);
                mUseEventAsStreaming.setSingleTitle(true);
                updateUseEventAsStreamingVisibility();
                break;
        }

        updateLoginFields();
        updateConnectionDisplay();
        resume();
    }

    /**
     * Only M2_LIVE polls. The null check under the lock keeps a second timer from being started.
     */
    private void startPollTimer() {
        if (ConnectParam.Destination.M2_LIVE != LoginConfig.getConnectDestination()) {
            return;
        }

        synchronized (timerLock) {
            if (pollTimer != null) {
                return;
            }

            pollTimer = new Timer();
            // Both the first delay and the period are 5000 ms: checks run about 5 s, 10 s, 15 s
            // after the start, on the Timer's own thread.
            pollTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Rechecked inside the task because stopPollTimer can run on the main thread
                    // between scheduling and this call.
                    if (!isPollingActive()) {
                        return;
                    }
                    checkAutoRefreshEvent();
                }
            }, 5000, 5000);
        }
    }

    /**
     * cancel stops future runs, and purge removes the cancelled task from the queue. The field is
     * cleared because a cancelled Timer cannot schedule again, so startPollTimer must build a new
     * one.
     */
    private void stopPollTimer() {
        synchronized (timerLock) {
            if (pollTimer != null) {
                pollTimer.cancel();
                pollTimer.purge();
                pollTimer = null;
            }
        }
    }

    private boolean isPollingActive() {
        synchronized (timerLock) {
            return pollTimer != null;
        }
    }

    /**
     * All three conditions must hold: saved mode SONY_ID, listener logged in, and no auto connect
     * in progress.
     */
    private boolean shouldShowUnregisterLink() {
        return getLoginMode() == LoginMode.SONY_ID
                && listener.isLoggedIn()
                && !StreamingManager.isAutoConnecting();
    }

    private void updateUnregisterLinkVisibility() {
        if (shouldShowUnregisterLink()) {
            mUnregisterLink.setVisibility(View.VISIBLE);
        } else {
            mUnregisterLink.setVisibility(View.GONE);
        }
    }

    /**
     * Clears focus in every edit field; clearHostFocus, called next to it, hides the keyboard.
     */
    private void clearInputFocus() {
        mHost.clearEditFocus();
        mPort.clearEditFocus();
        mUsername.clearEditFocus();
        mPassword.clearEditFocus();
        mDisplayName.clearEditFocus();
        mEventManagerApiURL.clearEditFocus();
    }

    /**
     * Records the state for the long-press check and applies it to the destination field and to
     * all six edit fields.
     */
    private void setInputsEnabled(boolean enabled) {
        LOG.info("setInputEnabled enabled=" + enabled);
        inputEnabled = enabled;
        mConnectTo.setEditDisable(enabled);
        mHost.setInputEnabled(enabled);
        mPort.setInputEnabled(enabled);
        mUsername.setInputEnabled(enabled);
        mPassword.setInputEnabled(enabled);
        mDisplayName.setInputEnabled(enabled);
        mEventManagerApiURL.setInputEnabled(enabled);
    }

    /**
     * Treats a name made only of horizontal whitespace as blank: "  " gives true, and "  Cam"
     * becomes "Cam" and gives false.
     */
    private boolean isDisplayNameBlank() {
        if (mDisplayName.getValue().isEmpty()) {
            return true;
        } else {
            return mDisplayName.getValue().replaceFirst("^[\\h]+", "").isEmpty();
        }
    }

    /**
     * Enabled only for M2_LIVE, and only when logged in, H.265 is supported, no auto connect is
     * running, a temporary event is stored and the display name is not blank.
     */
    private void updateLinkAndConnectButton() {
        boolean enable = false;
        switch (destination) {
            case M2_LIVE:
                enable = listener.isLoggedIn()
                        && CodecSupport.isH265Supported()
                        && !StreamingManager.isAutoConnecting()
                        && GlobalDataStore.getGlobalData(Key.TEMPORARY_EVENT_DETAIL, null) != null
                        && !isDisplayNameBlank();
                break;
        }
        mLinkAndConnectButton.setEnabled(enable);
    }

    /**
     * For C3_PORTAL and RX_STATION, host, port, user name and password must be non-empty and the
     * display name not blank. For M2_LIVE, only the display name counts.
     */
    private void updateLoginButton() {
        boolean enable = false;
        switch (destination) {
            case C3_PORTAL:
            case RX_STATION:
                enable = !mHost.getValue().isEmpty()
                        && !mPort.getValue().isEmpty()
                        && !mUsername.getValue().isEmpty()
                        && !mPassword.getValue().isEmpty()
                        && !isDisplayNameBlank();
                break;
            case M2_LIVE:
                enable = !isDisplayNameBlank();
                break;
        }
        mLoginButton.setEnabled(enable);
    }

    /**
     * Logged-in but unconnected state. When auto connecting, inputs, logout, the destination
     * arrow, the event selection row and the streaming toggle are all disabled. The login mode
     * radios and the API URL stay locked in both cases.
     */
    private void setSignedInAndDisconnectedDisplay() {
        LOG.info("setSignedInAndDisconnectedDisplay");

        final boolean isContentsMenuViewEnable = !StreamingManager.isAutoConnecting();

        mLoginButton.setVisibility(View.GONE);
        mLogoutButton.setVisibility(View.VISIBLE);
        updateLoginButton();

        if (!isContentsMenuViewEnable) {
            setInputsEnabled(false);
            mLogoutButton.setEnabled(false);
            mConnectTo.setArrow(false);
        } else {
            setInputsEnabled(true);
            mLogoutButton.setEnabled(true);
            mConnectTo.setArrow(true);
        }

        mEventSelection.setSingleTitle(false);
        // Shows the stored event name, or a prompt when no event has been chosen yet.
        EventDetail detail = (EventDetail) GlobalDataStore.getGlobalData(Key.TEMPORARY_EVENT_DETAIL, null);
        if (detail != null) {
            mEventSelection.setValue(detail.getName());
        } else {
            mEventSelection.setValue(this.rootView.getContext().getString(R.string.select_event_from_here));
        }
        mEventSelection.setTitleEnabled(isContentsMenuViewEnable);
        mEventSelection.setEnabled(isContentsMenuViewEnable);
        mEventSelection.setArrowEnable(isContentsMenuViewEnable);
        mEventManagerApiURL.setInputEnabled(false);
        mLoginModeSelectTitle.setEnabled(false);
        mSonyIdRadioButton.setEnabled(false);
        mProfessionalIdRadioButton.setEnabled(false);
        updateUnregisterLinkVisibility();
        updateUseEventAsStreamingVisibility();
        mLinkAndConnectButtonLayout.setVisibility(View.VISIBLE);
        mDisconnectButton.setVisibility(View.GONE);
        // Without H.265, the button is always disabled and the warning icon shown. With H.265, the
        // icon is INVISIBLE, which keeps its space, and the button needs an event and a non-blank
        // name.
        if (CodecSupport.isH265Supported()) {
            if (StreamingManager.isAutoConnecting()) {
                mLinkAndConnectButton.setEnabled(false);
            } else {
                mLinkAndConnectButton.setEnabled(detail != null && !isDisplayNameBlank());
            }
            mLinkAndConnectIconWarning.setVisibility(View.INVISIBLE);
        } else {
            mLinkAndConnectButton.setEnabled(false);
            mLinkAndConnectIconWarning.setVisibility(View.VISIBLE);
        }
        mUseEventAsStreaming.setEnabled(isContentsMenuViewEnable);
        mUseEventAsStreaming.setTitleEnabled(isContentsMenuViewEnable);
        mUseEventAsStreaming.setVerticalArrowEnabled(isContentsMenuViewEnable);
    }

    /**
     * During auto connect, the inputs and the login button are locked; otherwise they are enabled
     * and the login button follows the field contents.
     */
    private void setLogoutDisplay() {
        LOG.info("setLogoutDisplay");

        final boolean autoConnecting = StreamingManager.isAutoConnecting();

        if (autoConnecting) {
            setInputsEnabled(false);
            mLoginButton.setEnabled(false);
        } else {
            setInputsEnabled(true);
            updateLoginButton();
        }

        mLoginButton.setVisibility(View.VISIBLE);
        mLogoutButton.setVisibility(View.GONE);
        mConnectTo.setArrow(true);
        // Only M2_LIVE has extra views to reset: the event row is cleared and disabled, and the
        // login mode and API URL become editable again.
        switch (destination) {
            case M2_LIVE:
                mEventSelection.setSingleTitle(true);
                mEventSelection.setValue("");
                mEventSelection.setTitleEnabled(false);
                mEventSelection.setEnabled(false);
                mEventSelection.setArrowEnable(false);
                mEventManagerApiURL.setInputEnabled(true);
                mLoginModeSelectTitle.setEnabled(true);
                mSonyIdRadioButton.setEnabled(true);
                mProfessionalIdRadioButton.setEnabled(true);
                updateUnregisterLinkVisibility();
                updateUseEventAsStreamingVisibility();
                mLinkAndConnectButtonLayout.setVisibility(View.VISIBLE);
                mLinkAndConnectButton.setEnabled(false);
                mDisconnectButton.setVisibility(View.GONE);
                mLinkAndConnectIconWarning.setVisibility(CodecSupport.isH265Supported() ? View.INVISIBLE : View.VISIBLE);
                mUseEventAsStreaming.setEnabled(true);
                mUseEventAsStreaming.setTitleEnabled(true);
                mUseEventAsStreaming.setVerticalArrowEnabled(true);
                break;
        }
    }

    private LoginSettingData getSavedLoginData() {
        return LoginConfig.getDefaultSettings();
    }

    /**
     * Builds settings from the fields. Horizontal whitespace is trimmed at both ends of the
     * display name, so " Cam 1 " becomes "Cam 1". RX_STATION marks the data as a private server.
     */
    private LoginSettingData readInputLoginData() {
        LoginSettingData inputLoginData = new LoginSettingData();
        inputLoginData.setHostName(mHost.getValue());
        inputLoginData.setPort(mPort.getValue());
        inputLoginData.setUserName(mUsername.getValue());
        inputLoginData.setPassword(mPassword.getValue());
        inputLoginData.setDisplayName(mDisplayName.getValue()
                .replaceFirst("^[\\h]+", "")
                .replaceFirst("[\\h]+$", ""));

        switch (destination) {
            case RX_STATION:
                inputLoginData.setPrivateServer(true);
                break;

            case M2_LIVE:
                // If no radio is checked, the id is -1, no case matches and the login mode stays
                // at the LoginSettingData default.
                switch (mLoginModeSelectGroup.getCheckedRadioButtonId()) {
                    case R.id.connection_sony_id:
                        inputLoginData.setLoginMode(LoginMode.SONY_ID);
                        break;
                    case R.id.connection_pro_id:
                        inputLoginData.setLoginMode(LoginMode.PRO_ID);
                        break;
                }
                break;
        }
        LOG.info("getInputLoginData " + inputLoginData.toString());
        return inputLoginData;
    }

    /**
     * Hiding the keyboard through the host field; clearInputFocus handles the focus itself.
     */
    private void clearHostFocus() {
        mHost.hideKeyboard();
    }

    /**
     * Uses the same ID arguments as linkMobileDevice, so the displayed ID is the one sent when
     * linking.
     */
    private void updateDeviceId() {
        final String deviceId = DeviceInfo.getDeviceId(
                rootView.getContext(), AppConfig.getInstance().isConstantIdEnable(), false);
        mDeviceId.setText(deviceId);
        LOG.info("set device id = " + deviceId);
    }

    /**
     * Fields come from the saved settings, but the API URL comes from ServerUrls.getApiUrl rather
     * than from the stored login data.
     */
    private void updateLoginFields() {
        LoginSettingData loginData = getSavedLoginData();
        String hostName = loginData.getHostName();
        LOG.info("hostName=" + hostName);
        mHost.setValue(hostName);
        String port = loginData.getPort();
        LOG.info("port=" + port);
        mPort.setValue(port);
        String userName = loginData.getUserName();
        LOG.info("userName=" + userName);
        mUsername.setValue(userName);
        mPassword.setValue(loginData.getPassword());
        String displayName = loginData.getDisplayName();
        LOG.info("displayName=" + displayName);
        mDisplayName.setValue(displayName);
        String apiUrl = ServerUrls.getApiUrl();
        mEventManagerApiURL.setValue(apiUrl);
    }

    /**
     * The API URL is saved first, whatever the result. Returns false without writing when the
     * field data match the saved settings according to confirmIfSameData. Otherwise the data goes
     * under the key of the current destination, and callers take true as the signal to cancel auto
     * login.
     */
    private boolean saveLoginData() {
        saveEventManagerApiUrl();

        LoginSettingData savedLoginData = getSavedLoginData();
        LoginSettingData inputLoginData = readInputLoginData();
        if (savedLoginData.confirmIfSameData(inputLoginData)) {
            LOG.info("saveLoginData not save");
            return false;
        }
        LOG.info("saveLoginData save," + destination + "," + inputLoginData.toString());

        switch (destination) {
            case C3_PORTAL:
                GlobalDataStore.putGlobalData(Key.LOGIN_SETTING_DATA, inputLoginData);
                break;

            case RX_STATION:
                GlobalDataStore.putGlobalData(Key.LOGIN_SETTING_DATA_RX, inputLoginData);
                break;

            case M2_LIVE:
                GlobalDataStore.putGlobalData(Key.LOGIN_SETTING_DATA_M2L, inputLoginData);
                break;
        }
        return true;
    }

    /**
     * Picks one of three layouts in order: connected, logged in but unconnected, or logged out.
     * When connected, inputs are locked. C3_PORTAL and RX_STATION allow logout unless auto
     * connecting; M2_LIVE locks the whole event area and swaps link-and-connect for disconnect.
     */
    private void updateConnectionDisplay() {
        if (listener.isConnected()) {
            boolean autoConnecting = StreamingManager.isAutoConnecting();
            setInputsEnabled(false);
            mLoginButton.setVisibility(View.GONE);
            mLogoutButton.setVisibility(View.VISIBLE);
            mConnectTo.setArrow(false);

            switch (destination) {
                case C3_PORTAL:
                case RX_STATION:
                    if (autoConnecting) {
                        mLogoutButton.setEnabled(false);
                    } else {
                        mLogoutButton.setEnabled(true);
                    }
                    break;

                case M2_LIVE:
                    final EventDetail detail = (EventDetail) GlobalDataStore
                            .getGlobalData(Key.TEMPORARY_EVENT_DETAIL, null);
                    // When connected to M2_LIVE without a stored event, only a warning is logged
                    // and the event area keeps its previous state.
                    if (detail != null) {
                        mLogoutButton.setEnabled(false);
                        mEventSelection.setSingleTitle(false);
                        mEventSelection.setValue(detail.getName());
                        mEventSelection.setTitleEnabled(false);
                        mEventSelection.setEnabled(false);
                        mEventSelection.setArrowEnable(false);
                        mEventManagerApiURL.setInputEnabled(false);
                        mLoginModeSelectTitle.setEnabled(false);
                        mSonyIdRadioButton.setEnabled(false);
                        mProfessionalIdRadioButton.setEnabled(false);
                        updateUnregisterLinkVisibility();
                        updateUseEventAsStreamingVisibility();
                        mLinkAndConnectButtonLayout.setVisibility(View.GONE);
                        mDisconnectButton.setVisibility(View.VISIBLE);
                        mUseEventAsStreaming.setEnabled(false);
                        mUseEventAsStreaming.setTitleEnabled(false);
                        mUseEventAsStreaming.setVerticalArrowEnabled(false);
                    } else {
                        LOG.warn("setConnectionDisplay. " +
                                "FAILED[Illegal state. Selected event is cleared but state is connected.]");
                    }
                    break;
            }
        } else if (listener.isLoggedIn()) {
            setSignedInAndDisconnectedDisplay();
        } else {
            setLogoutDisplay();
        }
    }


    /**
     * Runs on the Timer thread. Each early return skips the check: another destination, connected,
     * auto connecting, or no temporary event.
     */
    private void checkAutoRefreshEvent() {
        if (ConnectParam.Destination.M2_LIVE != LoginConfig.getConnectDestination()) {
            return;
        }
        if (listener.isConnected()) {
            return;
        }
        if (StreamingManager.isAutoConnecting()) {
            return;
        }
        EventDetail eventDetail = (EventDetail) GlobalDataStore
                .getGlobalData(Key.TEMPORARY_EVENT_DETAIL, null);
        if (eventDetail == null) {
            return;
        }
        // onChanged is the only path from the watcher back to the page; isCheckEnabled lets the
        // watcher stop reporting once the listener is connected.
        DeviceIdentity.watchSelectedEvent(new DeviceIdentity.CheckCallback() {
            @Override
            public void onChanged() {
                onSelectedEventChanged();
            }

            @Override
            public boolean isCheckEnabled() {
                return !listener.isConnected();
            }
        });
    }

    /**
     * While connected, a change is ignored here and left to the disconnect path.
     */
    private void onSelectedEventChanged() {
        if (listener.isConnected()) {
            LOG.debug("notifyChangedSelectedEvent Skip." +
                    "[handling with disconnect notification.]");
            return;
        }
        scheduleRefresh();
    }

    /**
     * Posts to the main-Looper handler, so refresh always runs on the main thread whichever thread
     * triggers it.
     */
    private void scheduleRefresh() {
        handler.post(this::refreshLater);
    }

    private void refreshLater() {
        refresh();
    }

    /**
     * With a null event id, nothing is requested and onFailure gets an ErrorData carrying a
     * message. Otherwise the repository callbacks are wrapped so the Function-based handlers can
     * be called from them.
     */
    private void fetchSelectedEventDetail(
            String eventId,
            Function<EventDetail, Void> onSuccess,
            Function<ErrorData, Void> onFailure) {
        if (eventId != null) {
            apiClient.fetchEventDetail(
                    eventId,
                    eventDetail -> invokeDetailCallback(onSuccess, eventDetail),
                    error -> invokeErrorCallback(onFailure, error));
        } else {
            onFailure.apply(new ErrorData("No event selected."));
        }
    }

    /**
     * Fetches fresh details for the cached event. isRetry is passed on so a 401 is retried at most
     * once across the whole chain.
     */
    private void loginWithEvent(Tokens token, EventDetail eventDetail, boolean isRetry) {
        fetchSelectedEventDetail(
                eventDetail.getId(),
                detail -> onEventDetailLoaded(token, detail),
                error -> onEventDetailError(isRetry, eventDetail, error));
    }

    /**
     * Only the RUNNING_STATUS state proceeds: the fresh detail replaces the stored one and
     * onOnline connects. Any other status shows the connect error and clears the temporary event,
     * and the posted refresh redraws the page without it.
     */
    private Void onEventDetailLoaded(Tokens token, EventDetail detail) {
        if (EventDetail.RUNNING_STATUS.equals(detail.getStatus())) {
            GlobalDataStore.putGlobalData(Key.TEMPORARY_EVENT_DETAIL, detail);
            onOnline(token, detail);
            return null;
        }

        showError(rootView.getContext().getString(R.string.error_failed_to_connect));
        hideLoading();
        GlobalDataStore.removeGlobalData(Key.TEMPORARY_EVENT_DETAIL);
        GlobalDataStore.removeGlobalData(Key.TEMPORARY_EVENT_ID);
        scheduleRefresh();
        return null;
    }

    /**
     * The first 401 refreshes the token and retries. A 401 after a refresh, or any other error,
     * shows the connect error, clears the temporary event and schedules a refresh.
     */
    private Void onEventDetailError(
            boolean isRetry,
            EventDetail cachedDetail,
            ErrorData error) {
        if (error.getStatus() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            if (!isRetry) {
                refreshTokenAndRetry(cachedDetail);
                return null;
            }
            LOG.warn("Skip retry RefreshToken. [" +
                    "Error occurred immediately after token refreshed.]");
        }
        showError(rootView.getContext().getString(R.string.error_failed_to_connect));
        hideLoading();
        GlobalDataStore.removeGlobalData(Key.TEMPORARY_EVENT_DETAIL);
        GlobalDataStore.removeGlobalData(Key.TEMPORARY_EVENT_ID);
        scheduleRefresh();
        return null;
    }

    /**
     * On success, the fetch is repeated with the new token and isRetry set to true; on failure,
     * onRefreshFailure handles it.
     */
    private void refreshTokenAndRetry(EventDetail cachedDetail) {
        apiClient.refreshAndSaveToken(
                token -> loginAfterRefresh(cachedDetail, token),
                this::onRefreshFailure);
    }

    private Void loginAfterRefresh(EventDetail cachedDetail, Tokens token) {
        loginWithEvent(token, cachedDetail, true);
        return null;
    }

    /**
     * A 401 on refresh means the session cannot be renewed, so the session and tokens are cleared.
     * In every case the matching message is shown and loading hidden.
     */
    private Void onRefreshFailure(ErrorData error) {
        LOG.error("getEventDetailWithRefreshToken Code[{}],Message[{}],Status[{}]",
                error.getCode(),
                error.getMessage(),
                error.getStatus());
        if (error.getStatus() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            clearSession();
            GlobalDataStore.removeGlobalData(Key.TOKENS);
        }
        showConnectError(error);
        hideLoading();
        return null;
    }

    /**
     * Adapters that call the handler and return null, as a Function returning Void requires.
     */
    private static Void invokeDetailCallback(
            Function<EventDetail, Void> onSuccess,
            EventDetail detail) {
        onSuccess.apply(detail);
        return null;
    }

    private static Void invokeErrorCallback(
            Function<ErrorData, Void> onFailure,
            ErrorData error) {
        onFailure.apply(error);
        return null;
    }

    /**
     * A 401 gets the expired-login message, and any other status the generic connect error.
     */
    private void showConnectError(ErrorData error) {
        final String message;
        if (error.getStatus() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            message = rootView.getContext().getString(R.string.info_logout_to_expire);
        } else {
            message = rootView.getContext().getString(R.string.error_failed_to_connect);
        }
        showError(message);
    }

    /**
     * Sends the event id and this device's ID in one request; success moves on to the event detail
     * fetch with the same isRetry flag.
     */
    private void linkMobileDevice(Tokens token, EventDetail eventDetail, boolean isRetry) {
        String deviceId = DeviceInfo.getDeviceId(
                rootView.getContext(), AppConfig.getInstance().isConstantIdEnable(), false);
        apiClient.sendTwoStringRequestAsync(
                eventDetail.getId(),
                deviceId,
                resultStatus -> onDeviceLinked(token, eventDetail, isRetry, resultStatus),
                error -> onLinkFailure(isRetry, eventDetail, error));
    }

    /**
     * The result status is not checked; any success continues to loginWithEvent.
     */
    private Void onDeviceLinked(
            Tokens token,
            EventDetail eventDetail,
            boolean isRetry,
            String resultStatus) {
        loginWithEvent(token, eventDetail, isRetry);
        return null;
    }

    /**
     * The first 401 refreshes the token and links again. A repeated 401 falls through to the
     * message: 400 gets the event-input message, and everything else the generic one. Unlike the
     * detail errors, the temporary event is kept.
     */
    private Void onLinkFailure(
            boolean isRetry,
            EventDetail eventDetail,
            ErrorData error) {
        LOG.error("linkMobileDeviceWithStreamInput FAILED" +
                        "[Status={},Code={},Message={}]",
                error.getStatus(),
                error.getCode(),
                error.getMessage());
        int status = error.getStatus();
        if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
            if (!isRetry) {
                retryLinkWithRefresh(eventDetail);
                return null;
            }
            LOG.warn("Skip retry RefreshToken. [" +
                    "Error occurred immediately after token refreshed.]");
        }
        final int messageId;
        if (status == HttpURLConnection.HTTP_BAD_REQUEST) {
            messageId = R.string.error_failed_to_connect_event_input;
        } else {
            messageId = R.string.error_failed_to_connect;
        }
        showError(rootView.getContext().getString(messageId));
        hideLoading();
        scheduleRefresh();
        return null;
    }

    /**
     * On success, onLinkRefreshed links again with isRetry true; on failure, onLinkRefreshFailure
     * clears the session when the status is 401.
     */
    private void retryLinkWithRefresh(EventDetail eventDetail) {
        apiClient.refreshAndSaveToken(
                token -> onLinkRefreshed(eventDetail, token),
                this::onLinkRefreshFailure);
    }

    private Void onLinkRefreshed(EventDetail eventDetail, Tokens token) {
        LOG.info("linkMobileDeviceWithRefreshToken [SUCCEEDED]");
        linkMobileDevice(token, eventDetail, true);
        return null;
    }

    private Void onLinkRefreshFailure(ErrorData error) {
        LOG.error("linkMobileDeviceWithRefreshToken Code[{}],Message[{}],Status[{}]",
                error.getCode(),
                error.getMessage(),
                error.getStatus());
        if (error.getStatus() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            clearSession();
            GlobalDataStore.removeGlobalData(Key.TOKENS);
        }
        showConnectError(error);
        hideLoading();
        return null;
    }

    /**
     * x stays 0; only vertical scrolling is needed in the single-column ScrollView.
     */
    private void scrollToPosition(int bottom) {
        rootView.smoothScrollTo(0, bottom);
    }

    /**
     * Connection work the page delegates. The controller decides what to call and when, and
     * redraws itself from isConnected and isLoggedIn.
     */
    public interface ConnectionListener {
        void reset();

        void disconnect();

        boolean isConnected();

        void showMessage(String m);

        void prepareConnect();

        void showWarning(String cancelWarning);

        void connect();

        void connectWithData(LoginSettingData loginSettingData);

        boolean isLoggedIn();

        void signIn(LoginMode loginMode);

        void signOut(LoginMode loginMode);

        void requestRegenerateId(String regenerateDeviceId);
    }
}

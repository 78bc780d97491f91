/*
 * Connects a ConnectionController to its connection settings layout: the constructor finds each
 * required view by id, casts it to the expected widget type and stores it in the controller's
 * field, then reads nine dimension resources into the controller's size fields. Views the
 * controller reacts to also get a listener that forwards to the matching controller handler, and
 * those views are also kept in this binding's own fields. unbind clears the target, nulls every
 * view field on the controller and then detaches each listener, and it throws if called a second
 * time.
 */
package jp.co.draratro.promobile.zero.fragment.settings.controller;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import jp.co.draratro.promobile.zero.R;
import jp.co.draratro.promobile.zero.common.ui.parts.SettingsMenu;
import jp.co.draratro.promobile.zero.fragment.login.parts.LoginEditText;

public final class ConnectionController_ViewBinding implements Unbinder {
    /**
     * Non-null from construction until unbind; unbind uses null here as its "already cleared"
     * test.
     */
    private ConnectionController target;

    /**
     * Only views that receive a listener are kept in fields of this binding; views bound with
     * findRequiredViewAsType get no listener and are nulled on the controller alone.
     */
    private View connectToView;

    private View loginButtonView;

    private View logoutButtonView;

    private View deviceIdView;

    private View autoConnectEnableView;

    private View eventSelectionView;

    private View useEventAsStreamingView;

    private View linkAndConnectButtonView;

    private View linkAndConnectIconWarningView;

    private View disconnectButtonView;

    public ConnectionController_ViewBinding(final ConnectionController target, View source) {
        this.target = target;

        View view;
        // findRequiredViewAsType combines lookup and cast, throwing IllegalStateException with the
        // field name if the id is missing or the view is not a LinearLayout.
        target.mConnectionEditLayout = Utils.findRequiredViewAsType(source, R.id.connection_edit_layout, "field 'mConnectionEditLayout'", LinearLayout.class);
        target.mUsername = Utils.findRequiredViewAsType(source, R.id.connection_username, "field 'mUsername'", LoginEditText.class);
        target.mPassword = Utils.findRequiredViewAsType(source, R.id.connection_password, "field 'mPassword'", LoginEditText.class);
        target.mHost = Utils.findRequiredViewAsType(source, R.id.connection_host, "field 'mHost'", LoginEditText.class);
        target.mPort = Utils.findRequiredViewAsType(source, R.id.connection_port, "field 'mPort'", LoginEditText.class);
        target.mDisplayName = Utils.findRequiredViewAsType(source, R.id.connection_displayname, "field 'mDisplayName'", LoginEditText.class);
        // The connect-to field uses LoginEditText, yet it is bound like a button, so a tap on it
        // calls onClickConnectTo instead of only focusing the text.
        view = Utils.findRequiredView(source, R.id.connection_connect_to, "field 'mConnectTo' and method 'onClickConnectTo'");
        target.mConnectTo = Utils.castView(view, R.id.connection_connect_to, "field 'mConnectTo'", LoginEditText.class);
        connectToView = view;
        // Clicks go through a debouncing listener, so repeated taps arriving before the main
        // thread re-enables clicking reach the handler once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickConnectTo(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.connection_login_button, "field 'mLoginButton' and method 'onClickLoginButton'");
        target.mLoginButton = Utils.castView(view, R.id.connection_login_button, "field 'mLoginButton'", Button.class);
        loginButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickLoginButton(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.connection_logout_button, "field 'mLogoutButton' and method 'onClickLogoutButton'");
        target.mLogoutButton = Utils.castView(view, R.id.connection_logout_button, "field 'mLogoutButton'", Button.class);
        logoutButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickLogoutButton(v);
            }
        });
        target.mDeviceIdLayout = Utils.findRequiredViewAsType(source, R.id.connection_device_id, "field 'mDeviceIdLayout'", LinearLayout.class);
        target.mDeviceTitle = Utils.findRequiredViewAsType(source, R.id.connection_device_id_title, "field 'mDeviceTitle'", TextView.class);
        // Unlike the other bound views, the device id value reacts to a long press, not a click.
        view = Utils.findRequiredView(source, R.id.connection_device_id_value, "field 'mDeviceId' and method 'onLongClickDeviceId'");
        target.mDeviceId = Utils.castView(view, R.id.connection_device_id_value, "field 'mDeviceId'", TextView.class);
        deviceIdView = view;
        // A plain OnLongClickListener with no debouncing; the boolean returned by
        // onLongClickDeviceId tells Android whether the long press was consumed, and false lets
        // the event continue to other handling.
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return target.onLongClickDeviceId(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.connection_auto_connect_enable, "field 'mAutoConnectEnable' and method 'onClickAutoConnectEnable'");
        target.mAutoConnectEnable = Utils.castView(view, R.id.connection_auto_connect_enable, "field 'mAutoConnectEnable'", SettingsMenu.class);
        autoConnectEnableView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickAutoConnectEnable(v);
            }
        });
        // Bound with findRequiredView and no cast, so the controller receives a plain View and
        // only View methods apply without its own cast.
        target.mEventSelectionArea = Utils.findRequiredView(source, R.id.settings_event_selection_area, "field 'mEventSelectionArea'");
        view = Utils.findRequiredView(source, R.id.settings_menu_event_selection, "field 'mEventSelection' and method 'onClickEventSelection'");
        target.mEventSelection = Utils.castView(view, R.id.settings_menu_event_selection, "field 'mEventSelection'", SettingsMenu.class);
        eventSelectionView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickEventSelection(v);
            }
        });
        target.mLoginModeSelectLayout = Utils.findRequiredViewAsType(source, R.id.connection_login_mode_layout, "field 'mLoginModeSelectLayout'", LinearLayout.class);
        target.mLoginModeSelectTitle = Utils.findRequiredViewAsType(source, R.id.connection_login_mode_title, "field 'mLoginModeSelectTitle'", TextView.class);
        // The radio group and its two buttons are bound separately, and none of them gets a
        // listener here, so any response to a selection change must be set up by the controller
        // itself.
        target.mLoginModeSelectGroup = Utils.findRequiredViewAsType(source, R.id.connection_login_mode_select, "field 'mLoginModeSelectGroup'", RadioGroup.class);
        target.mSonyIdRadioButton = Utils.findRequiredViewAsType(source, R.id.connection_sony_id, "field 'mSonyIdRadioButton'", RadioButton.class);
        target.mProfessionalIdRadioButton = Utils.findRequiredViewAsType(source, R.id.connection_pro_id, "field 'mProfessionalIdRadioButton'", RadioButton.class);
        target.mEventManagerApiURL = Utils.findRequiredViewAsType(source, R.id.connection_event_manager_api_url, "field 'mEventManagerApiURL'", LoginEditText.class);
        target.mUnregisterLink = Utils.findRequiredViewAsType(source, R.id.unregister_sony_account, "field 'mUnregisterLink'", TextView.class);
        view = Utils.findRequiredView(source, R.id.connection_use_event_as_streaming, "field 'mUseEventAsStreaming' and method 'onClickUseEventAsStreaming'");
        target.mUseEventAsStreaming = Utils.castView(view, R.id.connection_use_event_as_streaming, "field 'mUseEventAsStreaming'", SettingsMenu.class);
        useEventAsStreamingView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickUseEventAsStreaming(v);
            }
        });
        target.mLinkAndConnectLayout = Utils.findRequiredViewAsType(source, R.id.connection_link_and_connect_layout, "field 'mLinkAndConnectLayout'", LinearLayout.class);
        target.mLinkAndConnectNotice = Utils.findRequiredViewAsType(source, R.id.connection_link_and_connect_notice, "field 'mLinkAndConnectNotice'", TextView.class);
        target.mLinkAndConnectButtonLayout = Utils.findRequiredViewAsType(source, R.id.connection_link_and_connect_button_layout, "field 'mLinkAndConnectButtonLayout'", RelativeLayout.class);
        // Both the link-and-connect button and its warning icon get click handlers, so taps on the
        // icon do not fall through to the button beneath it.
        view = Utils.findRequiredView(source, R.id.connection_link_and_connect_button, "field 'mLinkAndConnectButton' and method 'onClickLinkAndConnectButton'");
        target.mLinkAndConnectButton = Utils.castView(view, R.id.connection_link_and_connect_button, "field 'mLinkAndConnectButton'", Button.class);
        linkAndConnectButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickLinkAndConnectButton(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.connection_link_and_connect_icon_warning, "field 'mLinkAndConnectIconWarning' and method 'onClickLinkAndConnectIconWarning'");
        target.mLinkAndConnectIconWarning = Utils.castView(view, R.id.connection_link_and_connect_icon_warning, "field 'mLinkAndConnectIconWarning'", ImageView.class);
        linkAndConnectIconWarningView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickLinkAndConnectIconWarning(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.connection_disconnect_button, "field 'mDisconnectButton' and method 'onClickDisconnectButton'");
        target.mDisconnectButton = Utils.castView(view, R.id.connection_disconnect_button, "field 'mDisconnectButton'", Button.class);
        disconnectButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickDisconnectButton(v);
            }
        });
        // The Context comes from the source view, so dimensions resolve against that view's
        // current configuration, for example its orientation and screen density.
        Context context = source.getContext();
        Resources resources = context.getResources();
        // getDimensionPixelSize converts the dimension to whole pixels by rounding, and a non-zero
        // size never becomes 0; the values are read once here and are not refreshed by this
        // binding if the configuration changes later.
        target.mEditAreaPortraitWidth = resources.getDimensionPixelSize(jp.co.draratro.promobile.zero.R.dimen.connection_edit_area_portrait_width);
        target.mEditAreaLandscapeWidth = resources.getDimensionPixelSize(jp.co.draratro.promobile.zero.R.dimen.connection_edit_area_landscape_width);
        target.mPortraitButtonWidth = resources.getDimensionPixelSize(jp.co.draratro.promobile.zero.R.dimen.connection_button_portrait_width);
        target.mLandscapeButtonWidth = resources.getDimensionPixelSize(jp.co.draratro.promobile.zero.R.dimen.connection_button_landscape_width);
        target.mPortraitButtonTop = resources.getDimensionPixelSize(jp.co.draratro.promobile.zero.R.dimen.connection_button_portrait_top);
        target.mLandscapeButtonTop = resources.getDimensionPixelSize(jp.co.draratro.promobile.zero.R.dimen.connection_button_landscape_top);
        // The device id title's bottom margin is read from the portrait dimension only, as no
        // landscape variant of it is bound here.
        target.mDeviceIdTitleMarginBottom = resources.getDimensionPixelSize(jp.co.draratro.promobile.zero.R.dimen.connection_title_portrait_margin_bottom);
        // The width pairs, portrait and landscape, are stored side by side so the controller can
        // pick one by orientation without reading resources again.
        target.mPortraitUseEventAsStreamingButtonWidth = resources.getDimensionPixelSize(jp.co.draratro.promobile.zero.R.dimen.use_event_as_streaming_button_portrait_width);
        target.mLandscapeUseEventAsStreamingButtonWidth = resources.getDimensionPixelSize(jp.co.draratro.promobile.zero.R.dimen.use_event_as_streaming_button_landscape_width);
    }

    @Override
    public void unbind() {
        ConnectionController target = this.target;
        // Calling unbind twice throws here, before any field is touched, so nothing is half
        // cleared.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // target is cleared before the field nulling below, so even if a later step threw, a
        // repeat unbind would still fail fast rather than run a second time.
        this.target = null;

        // Every view field set in the constructor is nulled, including those with listeners, so
        // the controller holds no views of the old layout after unbind.
        target.mConnectionEditLayout = null;
        target.mUsername = null;
        target.mPassword = null;
        target.mHost = null;
        target.mPort = null;
        target.mDisplayName = null;
        target.mConnectTo = null;
        target.mLoginButton = null;
        target.mLogoutButton = null;
        target.mDeviceIdLayout = null;
        target.mDeviceTitle = null;
        target.mDeviceId = null;
        target.mAutoConnectEnable = null;
        target.mEventSelectionArea = null;
        target.mEventSelection = null;
        target.mLoginModeSelectLayout = null;
        target.mLoginModeSelectTitle = null;
        target.mLoginModeSelectGroup = null;
        target.mSonyIdRadioButton = null;
        target.mProfessionalIdRadioButton = null;
        target.mEventManagerApiURL = null;
        target.mUnregisterLink = null;
        target.mUseEventAsStreaming = null;
        target.mLinkAndConnectLayout = null;
        target.mLinkAndConnectNotice = null;
        target.mLinkAndConnectButtonLayout = null;
        target.mLinkAndConnectButton = null;
        target.mLinkAndConnectIconWarning = null;
        target.mDisconnectButton = null;

        // Each listener is an anonymous class capturing target, so removing it from its view is
        // what lets the view stop referencing the controller; the saved view field is then dropped
        // as well.
        connectToView.setOnClickListener(null);
        connectToView = null;
        loginButtonView.setOnClickListener(null);
        loginButtonView = null;
        logoutButtonView.setOnClickListener(null);
        logoutButtonView = null;
        // The device id view has a long-click listener, so it is cleared with
        // setOnLongClickListener, not setOnClickListener.
        deviceIdView.setOnLongClickListener(null);
        deviceIdView = null;
        autoConnectEnableView.setOnClickListener(null);
        autoConnectEnableView = null;
        eventSelectionView.setOnClickListener(null);
        eventSelectionView = null;
        useEventAsStreamingView.setOnClickListener(null);
        useEventAsStreamingView = null;
        linkAndConnectButtonView.setOnClickListener(null);
        linkAndConnectButtonView = null;
        linkAndConnectIconWarningView.setOnClickListener(null);
        linkAndConnectIconWarningView = null;
        // This is the last of the ten listener-holding views; any newly bound view with a listener
        // needs both a saved field and a matching detach step in unbind.
        disconnectButtonView.setOnClickListener(null);
        disconnectButtonView = null;
    }
}

/*
 * Shows the streaming settings page: a read-only row listing the supported codecs, an H.265 toggle
 * and a streaming-button toggle. The constructor inflates the page into the flipper and binds the
 * rows. It then configures them from CodecSupport.isH265Supported and the stored H265_ENABLE and
 * STREAMING_BUTTON_ENABLE flags, both of which count as true when unset. Each toggle handler flips
 * its checkbox, compares the result with the stored flag and writes only on a change. An H.265
 * change also refreshes StreamingManager's codec list from BitrateTable and resets its transmit
 * status.
 */
package jp.co.draratro.promobile.zero.fragment.settings.controller;

import android.view.View;
import android.widget.ScrollView;
import android.widget.ViewFlipper;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import streaming.StreamingManager;

import streaming.bitrate.BitrateTable;

import app.util.CodecSupport;

import appconfig.GlobalDataStore;

import jp.co.draratro.promobile.zero.R;
import jp.co.draratro.promobile.zero.common.data.classes.ConnectParam;
import jp.co.draratro.promobile.zero.common.data.classes.Key;
import jp.co.draratro.promobile.zero.common.ui.parts.SettingsMenu;

import logging.Logger2;
import logging.LoggerFactory;

import settings.SettingsPage;

public final class StreamingSettingController implements SettingsPage {
    private static final Logger2 LOG = LoggerFactory.getLogger(StreamingSettingController.class);
    // ==========================================================================
    // VIEW COMPONENTS
    // ==========================================================================
    @BindView(R.id.settings_menu_streaming_enable) SettingsMenu mStreamingEnableSetting;
    @BindView(R.id.settings_menu_streaming_h265_enable) SettingsMenu mH265EnableSetting;

    private final ScrollView layout;

    public StreamingSettingController(final ViewFlipper flipper) {
        this.layout = (ScrollView) View.inflate(flipper.getContext(), R.layout.layout_setting_streaming, flipper).findViewById(R.id.settings_menu_streaming_layout);
        this.layout.setTag(this);

        // Binding installs click listeners, and setting a listener also makes a view clickable.
        // The setClickable calls below must therefore run after this, so that an unsupported H.265
        // row stays unclickable.
        ButterKnife.bind(this, this.layout);

        boolean supportedH265 = CodecSupport.isH265Supported();
        // This row is looked up directly rather than bound, since it only displays text: the
        // localized H.264 name, joined by a comma with the H.265 name when that codec is
        // supported.
        SettingsMenu menu = this.layout.findViewById(R.id.settings_menu_supported_video_codec);
        if ( supportedH265 ) {
            menu.setValue(this.layout.getContext().getString(R.string.h264) + ", " + this.layout.getContext().getString(R.string.h265));
        } else {
            menu.setValue(this.layout.getContext().getString(R.string.h264));
        }
        menu.setValueEnabled(false);

        mH265EnableSetting.setSingleTitle(supportedH265);
        mH265EnableSetting.setClickable(supportedH265);
        mH265EnableSetting.setValueEnabled(supportedH265);
        mH265EnableSetting.setValue(supportedH265 ? "" : this.layout.getContext().getString(R.string.not_supported));
        mH265EnableSetting.setCheckBox(supportedH265);
        // When H.265 is unsupported the row is forced unchecked whatever is stored. When it is
        // supported and the key is unset, the row shows checked.
        mH265EnableSetting.setChecked(supportedH265 && GlobalDataStore.getBoolean(Key.H265_ENABLE, true));

        // menu now refers to the same view as mStreamingEnableSetting, so the calls on the next
        // lines all act on one row.
        menu = this.layout.findViewById(R.id.settings_menu_streaming_enable);
        menu.setValueEnabled(false);
        mStreamingEnableSetting.setClickable(true);
        mStreamingEnableSetting.setChecked(GlobalDataStore.getBoolean(Key.STREAMING_BUTTON_ENABLE, true));
    }

    @Override
    public String getTitle() {
        return this.layout.getContext().getString(R.string.streaming);
    }

    @Override
    public void onHide() {
    }

    // ==========================================================================
    // EVENTS
    // ==========================================================================
    @OnClick (R.id.settings_menu_streaming_enable) public void onClickStreamingEnableButton(View view) {
        this.mStreamingEnableSetting.setChecked(!this.mStreamingEnableSetting.isChecked());
        // The cast unboxes the stored Boolean. The default TRUE matches the getBoolean default
        // used in the constructor, so an unset key compares as checked.
        boolean oldValue = (Boolean)GlobalDataStore.getGlobalData(Key.STREAMING_BUTTON_ENABLE, Boolean.TRUE);
        boolean newValue = this.mStreamingEnableSetting.isChecked();
        if ( oldValue != newValue ) {
            GlobalDataStore.putGlobalData(Key.STREAMING_BUTTON_ENABLE, newValue);
            LOG.info("Streaming Enable Setting Changed = " + newValue);
        }
    }

    @OnClick (R.id.settings_menu_streaming_h265_enable) public void onClickH265Enable(View view) {
        this.mH265EnableSetting.setChecked(!this.mH265EnableSetting.isChecked());
        // As with the streaming toggle, an unset key reads as TRUE, so the first tap on a
        // supported device compares false against true and writes false.
        boolean oldValue = (Boolean)GlobalDataStore.getGlobalData(Key.H265_ENABLE, Boolean.TRUE);
        boolean newValue = this.mH265EnableSetting.isChecked();
        if ( oldValue != newValue ) {
            GlobalDataStore.putGlobalData(Key.H265_ENABLE, newValue);
            // Runs only after the new flag has been written, and only when the flag actually
            // changed.
            StreamingManager.setVideoCodecs(BitrateTable.getSupportedCodecs());
            StreamingManager.resetTxStatus();
        }
    }

    @Override
    public void onShow() {
    }

    @Override
    public void onDestinationDeleted(ConnectParam.Destination deletedDestination) {
    }

    @Override
    public void refresh() {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void release() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void pause() {
    }
}

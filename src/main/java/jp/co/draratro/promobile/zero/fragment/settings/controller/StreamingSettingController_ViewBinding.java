/*
 * Binds StreamingSettingController's H.265 row and streaming-enable row. Each is looked up, stored
 * in the controller's field and given a debounced listener that calls its click handler. Setting
 * these listeners also makes the rows clickable, which the controller then adjusts after binding.
 * unbind clears both fields and listeners and throws on a second call.
 */
package jp.co.draratro.promobile.zero.fragment.settings.controller;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import jp.co.draratro.promobile.zero.R;
import jp.co.draratro.promobile.zero.common.ui.parts.SettingsMenu;

public final class StreamingSettingController_ViewBinding implements Unbinder {
    private StreamingSettingController target;

    private View streamingEnable;
    private View h265Enable;

    public StreamingSettingController_ViewBinding(final StreamingSettingController target,
            View source) {
        this.target = target;

        View view;
        // findRequiredView and castView stop binding with this description if the id is absent or
        // the view is not a SettingsMenu.
        view = Utils.findRequiredView(source, R.id.settings_menu_streaming_h265_enable, "field 'mH265EnableSetting' and method 'onClickH265Enable'");
        target.mH265EnableSetting = Utils.castView(view, R.id.settings_menu_streaming_h265_enable, "field 'mH265EnableSetting'", SettingsMenu.class);
        h265Enable = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onClickH265Enable(clicked);
            }
        });
        view = Utils.findRequiredView(source, R.id.settings_menu_streaming_enable, "field 'mStreamingEnableSetting' and method 'onClickStreamingEnableButton'");
        target.mStreamingEnableSetting = Utils.castView(view, R.id.settings_menu_streaming_enable, "field 'mStreamingEnableSetting'", SettingsMenu.class);
        streamingEnable = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onClickStreamingEnableButton(clicked);
            }
        });
    }

    @Override
    public void unbind() {
        StreamingSettingController target = this.target;
        // The first unbind sets target to null, so any later call ends here with an exception.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mH265EnableSetting = null;
        target.mStreamingEnableSetting = null;

        // Removing the listeners keeps later clicks away from handlers that would dereference the
        // now-null row fields.
        h265Enable.setOnClickListener(null);
        h265Enable = null;
        streamingEnable.setOnClickListener(null);
        streamingEnable = null;
    }
}

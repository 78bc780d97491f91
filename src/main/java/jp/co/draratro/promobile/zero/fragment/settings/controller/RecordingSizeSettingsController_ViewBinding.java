/*
 * Wires RecordingSizeSettingsController to its layout. For each of the three size rows it looks up
 * the view, casts it into the matching controller field and installs a debouncing listener that
 * calls that row's click handler. The views are also kept in this object, so unbind can remove
 * their listeners after clearing the controller's fields. unbind works once; a second call throws.
 */
package jp.co.draratro.promobile.zero.fragment.settings.controller;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import jp.co.draratro.promobile.zero.R;
import jp.co.draratro.promobile.zero.common.ui.parts.SettingsMenu;

public final class RecordingSizeSettingsController_ViewBinding implements Unbinder {
    private RecordingSizeSettingsController target;

    private View view1920x1080;
    private View view1280x720;
    private View view640x360;

    public RecordingSizeSettingsController_ViewBinding(final RecordingSizeSettingsController target,
            View source) {
        this.target = target;

        View view;
        // If the id is missing, or the view is not a SettingsMenu, binding stops with an error
        // naming this field and handler.
        view = Utils.findRequiredView(source, R.id.settings_menu_1920_1080_12mbps, "field 'mSizeSetting1920x1080x12Mbps' and method 'onClick1920x1080'");
        target.mSizeSetting1920x1080x12Mbps = Utils.castView(view, R.id.settings_menu_1920_1080_12mbps, "field 'mSizeSetting1920x1080x12Mbps'", SettingsMenu.class);
        view1920x1080 = view;
        // DebouncingOnClickListener suppresses clicks that arrive before a pending one has been
        // handled, so a quick double tap applies the size only once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onClick1920x1080(clicked);
            }
        });
        view = Utils.findRequiredView(source, R.id.settings_menu_1280_720_9mbps, "field 'mSizeSetting1280x720x9Mbps' and method 'onClick1280x720'");
        target.mSizeSetting1280x720x9Mbps = Utils.castView(view, R.id.settings_menu_1280_720_9mbps, "field 'mSizeSetting1280x720x9Mbps'", SettingsMenu.class);
        view1280x720 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onClick1280x720(clicked);
            }
        });
        view = Utils.findRequiredView(source, R.id.settings_menu_640_360_3mbps, "field 'mSizeSetting640x360x3Mbps' and method 'onClick640x360'");
        target.mSizeSetting640x360x3Mbps = Utils.castView(view, R.id.settings_menu_640_360_3mbps, "field 'mSizeSetting640x360x3Mbps'", SettingsMenu.class);
        view640x360 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onClick640x360(clicked);
            }
        });
    }

    @Override
    public void unbind() {
        RecordingSizeSettingsController target = this.target;
        // Setting target to null marks this binding as spent, which is what makes a repeated
        // unbind throw here.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mSizeSetting1920x1080x12Mbps = null;
        target.mSizeSetting1280x720x9Mbps = null;
        target.mSizeSetting640x360x3Mbps = null;

        // Removing the listeners stops later clicks from reaching handlers that would dereference
        // the row fields just set to null.
        view1920x1080.setOnClickListener(null);
        view1920x1080 = null;
        view1280x720.setOnClickListener(null);
        view1280x720 = null;
        view640x360.setOnClickListener(null);
        view640x360 = null;
    }
}

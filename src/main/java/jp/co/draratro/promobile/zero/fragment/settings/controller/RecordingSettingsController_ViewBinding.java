/*
 * Connects RecordingSettingsController to its inflated layout. The constructor looks up the size
 * row and the clip-name row, stores them in the controller's fields and installs debouncing click
 * listeners that forward to onClickSize and onClickClipName. unbind reverses all of this and may
 * run only once.
 */
package jp.co.draratro.promobile.zero.fragment.settings.controller;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import jp.co.draratro.promobile.zero.R;
import jp.co.draratro.promobile.zero.common.ui.parts.SettingsMenu;

public final class RecordingSettingsController_ViewBinding implements Unbinder {
    private RecordingSettingsController target;

    private View sizeView;
    private View clipNameView;

    public RecordingSettingsController_ViewBinding(final RecordingSettingsController target,
            View source) {
        this.target = target;

        View view;
        // findRequiredView fails with this description in its message if the layout lacks the id;
        // castView fails the same way when the view is not a SettingsMenu.
        view = Utils.findRequiredView(source, R.id.settings_menu_size, "field 'mSizeSetting' and method 'onClickSize'");
        target.mSizeSetting = Utils.castView(view, R.id.settings_menu_size, "field 'mSizeSetting'", SettingsMenu.class);
        // The view is kept here so unbind can still detach its listener after the controller's
        // field has been cleared.
        sizeView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onClickSize(clicked);
            }
        });
        view = Utils.findRequiredView(source, R.id.settings_menu_clip_name, "field 'mClipNameSetting' and method 'onClickClipName'");
        target.mClipNameSetting = Utils.castView(view, R.id.settings_menu_clip_name, "field 'mClipNameSetting'", SettingsMenu.class);
        clipNameView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onClickClipName(clicked);
            }
        });
    }

    @Override
    public void unbind() {
        RecordingSettingsController target = this.target;
        // target is set to null on the first call, so a second unbind throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mSizeSetting = null;
        target.mClipNameSetting = null;

        // With the listeners removed, a later click cannot reach handlers on a controller whose
        // row fields are now null.
        sizeView.setOnClickListener(null);
        sizeView = null;
        clipNameView.setOnClickListener(null);
        clipNameView = null;
    }
}

/*
 * Binds the single tally row of ReturnSettingsController. It stores the row in the controller's
 * field and routes debounced clicks to the toggle handler. unbind clears the field and the
 * listener and throws if called a second time.
 */
package jp.co.draratro.promobile.zero.fragment.settings.controller;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import jp.co.draratro.promobile.zero.R;
import jp.co.draratro.promobile.zero.common.ui.parts.SettingsMenu;

public final class ReturnSettingsController_ViewBinding implements Unbinder {
    private ReturnSettingsController target;

    private View tally;

    public ReturnSettingsController_ViewBinding(final ReturnSettingsController target,
            View source) {
        this.target = target;

        View view;
        // Binding fails with this field-and-method description if the layout has no such id or the
        // view is not a SettingsMenu.
        view = Utils.findRequiredView(source, R.id.settings_return_display_tally_on_fullscreen, "field 'mTallyDisplayOnFullScreenSetting' and method 'onClickSettingsReturnDisplayTallyOnFullScreen'");
        target.mTallyDisplayOnFullScreenSetting = Utils.castView(view, R.id.settings_return_display_tally_on_fullscreen, "field 'mTallyDisplayOnFullScreenSetting'", SettingsMenu.class);
        tally = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onClickSettingsReturnDisplayTallyOnFullScreen(clicked);
            }
        });
    }

    @Override
    public void unbind() {
        ReturnSettingsController target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mTallyDisplayOnFullScreenSetting = null;

        // Detaching the listener after the field is cleared means no later click can run the
        // handler against a null row.
        tally.setOnClickListener(null);
        tally = null;
    }
}

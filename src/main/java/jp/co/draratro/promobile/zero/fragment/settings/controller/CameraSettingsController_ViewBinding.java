/*
 * Connects a CameraSettingsController to its camera settings layout: the constructor looks up
 * three SettingsMenu views by id, stores each in the controller's matching field, and routes each
 * view's clicks to the controller's grid, frame rate or stabilization handler. The clicked views
 * are also kept here so that unbind can detach their listeners. The binding has two states, bound
 * after construction and cleared after unbind, and unbind may be called only once.
 */
package jp.co.draratro.promobile.zero.fragment.settings.controller;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import jp.co.draratro.promobile.zero.R;
import jp.co.draratro.promobile.zero.common.ui.parts.SettingsMenu;

public final class CameraSettingsController_ViewBinding implements Unbinder {
    /**
     * Holds the controller while bound; unbind sets it to null, and a null value is what marks the
     * bindings as already cleared.
     */
    private CameraSettingsController target;

    /**
     * Kept only so unbind can remove the click listener from this view; the controller's own field
     * is a separate reference that unbind also clears.
     */
    private View gridSettingView;

    private View frameRateSettingView;

    private View stabilizationSettingView;

    public CameraSettingsController_ViewBinding(final CameraSettingsController target, View source) {
        this.target = target;

        View view;
        // findRequiredView throws an IllegalStateException naming this field and method if the
        // layout lacks the id, so a missing view fails at bind time rather than as a later null
        // dereference.
        view = Utils.findRequiredView(source, R.id.settings_menu_camera_grid, "field 'mGridSetting' and method 'onClickGrid'");
        target.mGridSetting = Utils.castView(view, R.id.settings_menu_camera_grid, "field 'mGridSetting'", SettingsMenu.class);
        gridSettingView = view;
        // A debouncing listener drops further clicks that arrive before the main thread re-enables
        // clicking after the current one, so a quick double tap reaches onClickGrid once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickGrid(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.settings_menu_camera_frame_rate, "field 'mFrameRateSetting' and method 'onClickFrameRate'");
        target.mFrameRateSetting = Utils.castView(view, R.id.settings_menu_camera_frame_rate, "field 'mFrameRateSetting'", SettingsMenu.class);
        frameRateSettingView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickFrameRate(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.settings_menu_camera_stabilization, "field 'mStabilizationSetting' and method 'onClickStabilization'");
        target.mStabilizationSetting = Utils.castView(view, R.id.settings_menu_camera_stabilization, "field 'mStabilizationSetting'", SettingsMenu.class);
        stabilizationSettingView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickStabilization(v);
            }
        });
    }

    @Override
    public void unbind() {
        CameraSettingsController target = this.target;
        // A second unbind fails fast instead of nulling fields that may already belong to a later
        // binding.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mGridSetting = null;
        target.mFrameRateSetting = null;
        target.mStabilizationSetting = null;

        // Removing the listeners drops each anonymous listener's captured reference to the
        // controller, so the views no longer hold it after unbind.
        gridSettingView.setOnClickListener(null);
        gridSettingView = null;
        frameRateSettingView.setOnClickListener(null);
        frameRateSettingView = null;
        stabilizationSettingView.setOnClickListener(null);
        stabilizationSettingView = null;
    }
}

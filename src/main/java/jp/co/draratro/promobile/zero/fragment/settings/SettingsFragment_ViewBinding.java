/*
 * Binds a SettingsFragment to its settings menu layout, adding to the bindings made by
 * BaseFragment_ViewBinding. It binds the view flipper, the top ScrollView and ten menu items, and
 * gives each item a debouncing click listener that calls the matching onClick method on the
 * fragment. Six items are also stored in fragment fields; camera, audio, help and about are
 * reached only through their handlers. The binding keeps its own reference to every item, so
 * unbind can clear the fragment's fields, detach all ten listeners, then call the base class's
 * unbind.
 */
package jp.co.draratro.promobile.zero.fragment.settings;

import android.view.View;
import android.widget.ScrollView;
import android.widget.ViewFlipper;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import jp.co.draratro.promobile.zero.R;
import jp.co.draratro.promobile.zero.common.fragment.BaseFragment_ViewBinding;

public class SettingsFragment_ViewBinding extends BaseFragment_ViewBinding {
    /**
     * Set to null in unbind, which is what makes a second unbind throw.
     */
    private SettingsFragment target;

    /**
     * One saved View per clickable item, including the four with no fragment field, so unbind can
     * remove every listener after the fragment fields are cleared.
     */
    private View menuConnectionView;
    private View menuStreamingView;
    private View menuRecordingView;
    private View menuFileTransferView;
    private View menuReturnView;
    private View saveLogView;
    private View cameraSettingsView;
    private View audioSettingsView;
    private View helpView;
    private View aboutView;

    /**
     * The base binding runs first. Each item then follows one pattern: a required lookup by id, an
     * optional store into the fragment, a local copy, then a click listener. A missing id throws
     * with the quoted description in the message.
     */
    public SettingsFragment_ViewBinding(final SettingsFragment target, View source) {
        super(target, source);
        this.target = target;

        View view;
        // These two typed lookups fail unless the views with these ids are a ViewFlipper and a
        // ScrollView.
        target.mViewFlipper = Utils.findRequiredViewAsType(source, R.id.settings_menu_view_flipper, "field 'mViewFlipper'", ViewFlipper.class);
        target.mTopMenu = Utils.findRequiredViewAsType(source, R.id.settings_menu_top, "field 'mTopMenu'", ScrollView.class);
        // Menu items are stored as plain View, so they are not cast to any narrower type.
        view = Utils.findRequiredView(source, R.id.settings_menu_connection, "field 'mMenuConnection' and method 'onClickConnection'");
        target.mMenuConnection = view;
        menuConnectionView = view;
        // The debouncing listener drops clicks that follow too quickly, so a double tap reaches
        // the fragment once. It captures the constructor's target parameter rather than the field.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickConnection(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.settings_menu_streaming, "field 'mMenuStreaming' and method 'onClickStreamingSettings'");
        target.mMenuStreaming = view;
        menuStreamingView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickStreamingSettings(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.settings_menu_recording, "field 'mMenuRecording' and method 'onClickRecordingSettings'");
        target.mMenuRecording = view;
        menuRecordingView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickRecordingSettings(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.settings_menu_file_transfer, "field 'mMenuFileTransfer' and method 'onClickFileTransferSettings'");
        target.mMenuFileTransfer = view;
        menuFileTransferView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickFileTransferSettings(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.settings_menu_return, "field 'mMenuReturn' and method 'onClickReturn'");
        target.mMenuReturn = view;
        menuReturnView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickReturn(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.settings_menu_savelog, "field 'mSaveLog' and method 'onClickSaveLog'");
        target.mSaveLog = view;
        saveLogView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickSaveLog(p0);
            }
        });
        // From here the description names only a method: the fragment has no field for this item,
        // so unbind clears just the listener and the saved view.
        view = Utils.findRequiredView(source, R.id.settings_menu_camera, "method 'onClickCameraSettings'");
        cameraSettingsView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickCameraSettings(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.settings_menu_audio, "method 'onClickAudioSettings'");
        audioSettingsView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickAudioSettings(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.settings_menu_help, "method 'onClickHelp'");
        helpView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickHelp(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.settings_menu_about, "method 'onClickAbout'");
        aboutView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickAbout(p0);
            }
        });
    }

    @Override
    public void unbind() {
        SettingsFragment target = this.target;
        // Repeat calls throw here rather than failing on the already-nulled saved views.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;
        // Only the eight fragment fields bound by this class are cleared; the four method-only
        // items have nothing to null on the fragment.
        target.mViewFlipper = null;
        target.mTopMenu = null;
        target.mMenuConnection = null;
        target.mMenuStreaming = null;
        target.mMenuRecording = null;
        target.mMenuFileTransfer = null;
        target.mMenuReturn = null;
        target.mSaveLog = null;

        // Removing each listener drops the fragment reference it captured, so clicks on a
        // surviving view no longer reach the fragment.
        menuConnectionView.setOnClickListener(null);
        menuConnectionView = null;
        menuStreamingView.setOnClickListener(null);
        menuStreamingView = null;
        menuRecordingView.setOnClickListener(null);
        menuRecordingView = null;
        menuFileTransferView.setOnClickListener(null);
        menuFileTransferView = null;
        menuReturnView.setOnClickListener(null);
        menuReturnView = null;
        saveLogView.setOnClickListener(null);
        saveLogView = null;
        cameraSettingsView.setOnClickListener(null);
        cameraSettingsView = null;
        audioSettingsView.setOnClickListener(null);
        audioSettingsView = null;
        helpView.setOnClickListener(null);
        helpView = null;
        aboutView.setOnClickListener(null);
        aboutView = null;

        // Runs last, after this class's own cleanup, the reverse of construction, where the base
        // bound first.
        super.unbind();
    }
}

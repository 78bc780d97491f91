package jp.co.draratro.promobile.zero.fragment.settings.controller;

import android.content.Context;
import android.view.View;
import android.widget.ScrollView;
import android.widget.ViewFlipper;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import jp.co.draratro.promobile.zero.R;
import jp.co.draratro.promobile.zero.common.data.classes.ConnectParam;
import jp.co.draratro.promobile.zero.common.data.classes.Key;
import jp.co.draratro.promobile.zero.common.ui.parts.SettingsMenu;

import appconfig.GlobalDataStore;

import logging.Logger2;
import logging.LoggerFactory;

import settings.SettingsPage;

/**
 * File Transfer Controller.
 */
public final class FileTransferSettingsController implements SettingsPage {

    /**
     * This is the page root. Its context is used for string lookups.
     */
    private final ScrollView rootView;

    private static final Logger2 logger = LoggerFactory.getLogger(FileTransferSettingsController.class);

    @BindView(R.id.settings_menu_auto_upload)
    SettingsMenu mAutoUploadSetting;

    /**
     * Create FileTransferSettingsController.
     * <p>
     *     This method inflates a layout file and registers it to the root layout view.<br>
     *     (root is defined by the callers of this method, not defined inside this method)
     * </p>
     *
     * @param flipper ViewFlipper the file transfer page belongs to.
     */
    public FileTransferSettingsController(ViewFlipper flipper) {
        Context context = flipper.getContext();
        View layout = View.inflate(context, R.layout.layout_settings_file_transfer, flipper);

        rootView = layout.findViewById(R.id.settings_menu_file_transfer_layout);

        // The controller is stored as the page view's tag.
        rootView.setTag(this);

        // This must run before mAutoUploadSetting is used below.
        ButterKnife.bind(this, rootView);

        // Update value
        mAutoUploadSetting.setChecked(GlobalDataStore.getBoolean(Key.FILE_AUTO_UPLOAD, false));
    }

    @Override
    public String getTitle() {
        return rootView.getContext().getString(R.string.file_transfer);
    }

    @Override
    public void refresh() {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void onShow() {

    }

    @Override
    public void onHide() {

    }

    @Override
    public void setDestination(ConnectParam.Destination destination) {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void release() {

    }

    /**
     * The stored value is always the state after the toggle. It defaults to unchecked when nothing
     * has been stored yet.
     */
    @OnClick(R.id.settings_menu_auto_upload)
    public void onClickAutoUpload(View v) {
        // Change the state to the reverse state.
        mAutoUploadSetting.setChecked(!mAutoUploadSetting.isChecked());

        // Update the Global Data Store.
        GlobalDataStore.putGlobalData(Key.FILE_AUTO_UPLOAD, mAutoUploadSetting.isChecked());
    }
}

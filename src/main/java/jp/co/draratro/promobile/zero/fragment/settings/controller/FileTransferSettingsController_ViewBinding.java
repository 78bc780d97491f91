/*
 * Binds the auto-upload menu view of FileTransferSettingsController to its field and routes its
 * clicks to onClickAutoUpload through a DebouncingOnClickListener; unbind drops the field and the
 * listener, and throws if called twice.
 */
package jp.co.draratro.promobile.zero.fragment.settings.controller;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import jp.co.draratro.promobile.zero.R;
import jp.co.draratro.promobile.zero.common.ui.parts.SettingsMenu;

public final class FileTransferSettingsController_ViewBinding implements Unbinder {
  private FileTransferSettingsController target;

  /**
   * Kept only so unbind can remove the click listener after the target's field is cleared.
   */
  private View autoUploadView;

  public FileTransferSettingsController_ViewBinding(final FileTransferSettingsController target,
      View source) {
    this.target = target;

    View view;
    // One lookup serves both the field and the click handler, so the view is found once and then
    // cast.
    view = Utils.findRequiredView(source, R.id.settings_menu_auto_upload, "field 'mAutoUploadSetting' and method 'onClickAutoUpload'");
    target.mAutoUploadSetting = Utils.castView(view, R.id.settings_menu_auto_upload, "field 'mAutoUploadSetting'", SettingsMenu.class);
    autoUploadView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClickAutoUpload(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    FileTransferSettingsController target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mAutoUploadSetting = null;

    autoUploadView.setOnClickListener(null);
    autoUploadView = null;
  }
}

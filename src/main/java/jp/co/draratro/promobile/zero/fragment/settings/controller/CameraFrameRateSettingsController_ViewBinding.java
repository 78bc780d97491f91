/*
 * Binds the 25fps and 30fps rows of a CameraFrameRateSettingsController to its fields and sends
 * their debounced clicks to onClick25fps and onClick30fps. It keeps its own row references so
 * unbind can detach both listeners and null both controller fields. unbind may run only once.
 */
package jp.co.draratro.promobile.zero.fragment.settings.controller;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import jp.co.draratro.promobile.zero.R;
import jp.co.draratro.promobile.zero.common.ui.parts.SettingsMenu;

public final class CameraFrameRateSettingsController_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind, which uses it to detect a repeated call.
   */
  private CameraFrameRateSettingsController target;

  /**
   * These two view fields are kept only for unbind, which removes their listeners.
   */
  private View view2131231466;

  private View view2131231467;

  public CameraFrameRateSettingsController_ViewBinding(final CameraFrameRateSettingsController target,
      View source) {
    this.target = target;

    View view;
    // Each lookup fails when its id is missing from source; the text names the field and method
    // for that error.
    view = Utils.findRequiredView(source, R.id.settings_camera_frame_rate_25fps, "field 'mFrameRate25fps' and method 'onClick25fps'");
    target.mFrameRate25fps = Utils.castView(view, R.id.settings_camera_frame_rate_25fps, "field 'mFrameRate25fps'", SettingsMenu.class);
    view2131231466 = view;
    // Clicks are debounced before reaching the handler, so a quick double tap selects only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick25fps(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.settings_camera_frame_rate_30fps, "field 'mFrameRate30fps' and method 'onClick30fps'");
    target.mFrameRate30fps = Utils.castView(view, R.id.settings_camera_frame_rate_30fps, "field 'mFrameRate30fps'", SettingsMenu.class);
    view2131231467 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick30fps(v);
      }
    });
  }

  @Override
  public void unbind() {
    CameraFrameRateSettingsController target = this.target;
    // A second unbind throws instead of reaching the nulled view fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mFrameRate25fps = null;
    target.mFrameRate30fps = null;

    view2131231466.setOnClickListener(null);
    view2131231466 = null;
    view2131231467.setOnClickListener(null);
    view2131231467 = null;
  }
}

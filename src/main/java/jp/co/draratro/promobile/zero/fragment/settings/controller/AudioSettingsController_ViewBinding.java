/*
 * Binds the muting row of an AudioSettingsController to its field and sends debounced clicks to
 * onClickMuting. unbind undoes this exactly once, clearing the field and the listener.
 */
package jp.co.draratro.promobile.zero.fragment.settings.controller;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import jp.co.draratro.promobile.zero.R;
import jp.co.draratro.promobile.zero.common.ui.parts.SettingsMenu;

public final class AudioSettingsController_ViewBinding implements Unbinder {
  private AudioSettingsController target;

  /**
   * Held only so unbind can remove the listener from this row.
   */
  private View view2131231498;

  public AudioSettingsController_ViewBinding(final AudioSettingsController target, View source) {
    this.target = target;

    View view;
    // Fails when the muting id is absent from source; the text names the field and method for that
    // error.
    view = Utils.findRequiredView(source, R.id.settings_menu_muting, "field 'mMutingSetting' and method 'onClickMuting'");
    target.mMutingSetting = Utils.castView(view, R.id.settings_menu_muting, "field 'mMutingSetting'", SettingsMenu.class);
    view2131231498 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickMuting(v);
      }
    });
  }

  @Override
  public void unbind() {
    AudioSettingsController target = this.target;
    // Throws on a repeated call, since target was nulled by the first one.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mMutingSetting = null;

    view2131231498.setOnClickListener(null);
    view2131231498 = null;
  }
}

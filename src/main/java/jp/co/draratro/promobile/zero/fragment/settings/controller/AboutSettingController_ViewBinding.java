/*
 * Connects an AboutSettingController to its inflated layout. The constructor looks up each of the
 * three menu rows in source, assigns it to the matching controller field and wires its click to
 * the matching handler. It keeps its own reference to each row so unbind can later detach the
 * listeners and null the controller fields. unbind may run only once per instance.
 */
package jp.co.draratro.promobile.zero.fragment.settings.controller;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import jp.co.draratro.promobile.zero.R;
import jp.co.draratro.promobile.zero.common.ui.parts.SettingsMenu;

public final class AboutSettingController_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and cleared by unbind, so null means the bindings are already gone.
   */
  private AboutSettingController target;

  /**
   * Each of these view fields holds one bound row only so unbind can remove its listener.
   */
  private View view2131231474;

  private View view2131231490;

  private View view2131231497;

  public AboutSettingController_ViewBinding(final AboutSettingController target, View source) {
    this.target = target;

    View view;
    // The lookup fails when the id is absent from source; the text names the field and method
    // involved for that error.
    view = Utils.findRequiredView(source, R.id.settings_menu_eula, "field 'mEulaMenu' and method 'onClickEula'");
    target.mEulaMenu = Utils.castView(view, R.id.settings_menu_eula, "field 'mEulaMenu'", SettingsMenu.class);
    view2131231490 = view;
    // DebouncingOnClickListener suppresses a click that follows right after another, then forwards
    // it to the controller's handler.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickEula(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.settings_menu_license_info, "field 'mLicenseInfoMenu' and method 'onClickLicenseInfo'");
    target.mLicenseInfoMenu = Utils.castView(view, R.id.settings_menu_license_info, "field 'mLicenseInfoMenu'", SettingsMenu.class);
    view2131231497 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickLicenseInfo(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.settings_menu_accessibility, "field 'mAccessibilityMenu' and method 'onClickAccessibility'");
    target.mAccessibilityMenu = Utils.castView(view, R.id.settings_menu_accessibility, "field 'mAccessibilityMenu'", SettingsMenu.class);
    view2131231474 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickAccessibility(v);
      }
    });
  }

  @Override
  public void unbind() {
    AboutSettingController target = this.target;
    // A second call fails here instead of touching view fields that were already nulled.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields keeps the controller from reaching rows that are no longer bound.
    target.mEulaMenu = null;
    target.mLicenseInfoMenu = null;
    target.mAccessibilityMenu = null;

    view2131231490.setOnClickListener(null);
    view2131231490 = null;
    view2131231497.setOnClickListener(null);
    view2131231497 = null;
    view2131231474.setOnClickListener(null);
    view2131231474 = null;
  }
}

/*
 * Fills RecordingClipNameSettingsController's two ClipNameEditText fields, the edit layout, and
 * the portrait and landscape edit widths from the given view and its resources; unbind clears the
 * three view fields and throws IllegalStateException if called twice.
 */
package jp.co.draratro.promobile.zero.fragment.settings.controller;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.draratro.promobile.zero.R;
import jp.co.draratro.promobile.zero.fragment.settings.parts.ClipNameEditText;

public final class RecordingClipNameSettingsController_ViewBinding implements Unbinder {
  private RecordingClipNameSettingsController target;

  public RecordingClipNameSettingsController_ViewBinding(
      RecordingClipNameSettingsController target, View source) {
    this.target = target;

    target.mClipNameTitleSetting = Utils.findRequiredViewAsType(source, R.id.clip_name_title, "field 'mClipNameTitleSetting'", ClipNameEditText.class);
    target.mClipNameNumberSetSetting = Utils.findRequiredViewAsType(source, R.id.clip_name_number_set, "field 'mClipNameNumberSetSetting'", ClipNameEditText.class);
    target.mClipNameEditLayout = Utils.findRequiredViewAsType(source, R.id.clip_name_edit_layout, "field 'mClipNameEditLayout'", LinearLayout.class);
    // The widths are read with getDimensionPixelSize, so they are whole pixels for the device's
    // density, ready to assign to LayoutParams.width.
    Context context = source.getContext();
    Resources res = context.getResources();
    target.mEditAreaPortraitWidth = res.getDimensionPixelSize(R.dimen.connection_edit_area_portrait_width);
    target.mEditAreaLandscapeWidth = res.getDimensionPixelSize(R.dimen.connection_edit_area_landscape_width);
  }

  @Override
  public void unbind() {
    RecordingClipNameSettingsController target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling target first is what makes a second unbind fail; the int widths are left as they
    // are.
    this.target = null;

    target.mClipNameTitleSetting = null;
    target.mClipNameNumberSetSetting = null;
    target.mClipNameEditLayout = null;
  }
}

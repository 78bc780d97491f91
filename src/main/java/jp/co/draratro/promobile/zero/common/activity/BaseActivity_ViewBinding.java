/*
 * Binds BaseActivity's three FrameLayout fields to views found under a source view and clears them
 * again on unbind. findRequiredViewAsType fails if a view ID is missing or has another type.
 */
package jp.co.draratro.promobile.zero.common.activity;

import android.view.View;
import android.widget.FrameLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.draratro.promobile.zero.R;

public class BaseActivity_ViewBinding implements Unbinder {
  private BaseActivity target;

  public BaseActivity_ViewBinding(BaseActivity target, View source) {
    this.target = target;

    target.mRootLayout = Utils.findRequiredViewAsType(source, R.id.activity_root_layout, "field 'mRootLayout'", FrameLayout.class);
    target.overlapContainer = Utils.findRequiredViewAsType(source, R.id.layout_overlap_container, "field 'overlapContainer'", FrameLayout.class);
    target.mDialogLayout = Utils.findRequiredViewAsType(source, R.id.layout_dialog_view, "field 'mDialogLayout'", FrameLayout.class);
  }

  @Override
  public void unbind() {
    BaseActivity target = this.target;
    // The first unbind nulls target, so any later unbind throws here and the bindings can be
    // cleared only once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRootLayout = null;
    target.overlapContainer = null;
    target.mDialogLayout = null;
  }
}

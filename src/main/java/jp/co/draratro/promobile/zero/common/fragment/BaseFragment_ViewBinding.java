/*
 * Binds BaseFragment's header view: the constructor finds header_layout in the source view and
 * stores it in mHeaderLayout, and unbind clears that field.
 */
package jp.co.draratro.promobile.zero.common.fragment;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.draratro.promobile.zero.R;

public class BaseFragment_ViewBinding implements Unbinder {
  private BaseFragment target;

  public BaseFragment_ViewBinding(BaseFragment target, View source) {
    this.target = target;

    // findRequiredView throws when the id is missing, so the shared frame layout must contain
    // header_layout.
    target.mHeaderLayout = Utils.findRequiredView(source, R.id.header_layout, "field 'mHeaderLayout'");
  }

  @Override
  public void unbind() {
    BaseFragment target = this.target;
    // A second unbind throws, so each binding may be released only once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mHeaderLayout = null;
  }
}

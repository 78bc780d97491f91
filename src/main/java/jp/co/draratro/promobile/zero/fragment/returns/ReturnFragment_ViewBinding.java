/*
 * Binds ReturnFragment's flipper field to the view with id return_viewflipper, failing if that
 * view is missing or of another type. On unbind it clears the field before the base binding
 * unbinds.
 */
package jp.co.draratro.promobile.zero.fragment.returns;

import android.view.View;
import android.widget.ViewFlipper;

import butterknife.internal.Utils;

import jp.co.draratro.promobile.zero.R;
import jp.co.draratro.promobile.zero.common.fragment.BaseFragment_ViewBinding;

public class ReturnFragment_ViewBinding extends BaseFragment_ViewBinding {
  private ReturnFragment target;

  public ReturnFragment_ViewBinding(ReturnFragment target, View source) {
    super(target, source);

    this.target = target;

    target.mViewFlipper = Utils.findRequiredViewAsType(source, R.id.return_viewflipper, "field 'mViewFlipper'", ViewFlipper.class);
  }

  @Override
  public void unbind() {
    ReturnFragment target = this.target;
    // A second unbind() throws, because the target is set to null on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mViewFlipper = null;

    super.unbind();
  }
}

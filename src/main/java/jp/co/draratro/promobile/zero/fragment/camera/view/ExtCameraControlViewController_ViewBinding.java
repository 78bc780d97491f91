/*
 * Connects ExtCameraControlViewController to its inflated layout. The constructor looks up each
 * view by id, stores it in the controller's package-visible fields, and attaches click listeners
 * that forward to the controller's frame-rate handlers. unbind reverses this by clearing the
 * fields and listeners, and may succeed only once per binding.
 */
package jp.co.draratro.promobile.zero.fragment.camera.view;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import jp.co.draratro.promobile.zero.R;

public class ExtCameraControlViewController_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind; a null value marks the binding as already cleared.
   */
  private ExtCameraControlViewController target;

  /**
   * Kept here because unbind nulls the controller's field first and still needs this view to
   * remove its listener.
   */
  private View frameRateAreaView;

  private View frameRateSelection1View;

  private View frameRateSelection2View;

  public ExtCameraControlViewController_ViewBinding(final ExtCameraControlViewController target,
      View source) {
    this.target = target;

    View view;
    // Each required lookup throws, naming the field, if the id is not found under source, so a
    // layout without one of these views cannot be bound.
    target.mExtCameraControlView = Utils.findRequiredView(source, R.id.ext_camera_control_view, "field 'mExtCameraControlView'");
    target.mExternalType = Utils.findRequiredViewAsType(source, R.id.external_type, "field 'mExternalType'", TextView.class);
    target.mExternalResolution = Utils.findRequiredViewAsType(source, R.id.external_resolution, "field 'mExternalResolution'", TextView.class);
    target.mExternalFrameRate = Utils.findRequiredViewAsType(source, R.id.external_framerate, "field 'mExternalFrameRate'", TextView.class);
    target.mFrameRateValue = Utils.findRequiredViewAsType(source, R.id.frame_rate_value, "field 'mFrameRateValue'", TextView.class);
    target.mFrameRateCaption = Utils.findRequiredViewAsType(source, R.id.frame_rate_caption, "field 'mFrameRateCaption'", TextView.class);
    view = Utils.findRequiredView(source, R.id.frame_rate_area, "field 'mFrameRateArea' and method 'onClickFrameRate'");
    target.mFrameRateArea = view;
    frameRateAreaView = view;
    // DebouncingOnClickListener drops repeated clicks in quick succession, so a fast double tap
    // does not toggle the panel twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickFrameRate(v);
      }
    });
    target.mFrameRateSeletionArea = Utils.findRequiredView(source, R.id.ext_frame_rate_selection_area, "field 'mFrameRateSeletionArea'");
    view = Utils.findRequiredView(source, R.id.frame_rate_selection_1, "field 'mFrameRateSelection1' and method 'onClickFrameRateSelection1'");
    // castView checks that the found view is a TextView, while the untyped view is kept for
    // detaching the listener.
    target.mFrameRateSelection1 = Utils.castView(view, R.id.frame_rate_selection_1, "field 'mFrameRateSelection1'", TextView.class);
    frameRateSelection1View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickFrameRateSelection1(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.frame_rate_selection_2, "field 'mFrameRateSelection2' and method 'onClickFrameRateSelection2'");
    target.mFrameRateSelection2 = Utils.castView(view, R.id.frame_rate_selection_2, "field 'mFrameRateSelection2'", TextView.class);
    frameRateSelection2View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickFrameRateSelection2(v);
      }
    });
  }

  @Override
  public void unbind() {
    ExtCameraControlViewController target = this.target;
    // A second unbind fails here instead of touching views whose references are already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mExtCameraControlView = null;
    target.mExternalType = null;
    target.mExternalResolution = null;
    target.mExternalFrameRate = null;
    target.mFrameRateValue = null;
    target.mFrameRateCaption = null;
    target.mFrameRateArea = null;
    target.mFrameRateSeletionArea = null;
    target.mFrameRateSelection1 = null;
    target.mFrameRateSelection2 = null;

    // Removing the listeners stops these views from holding references back to the controller.
    frameRateAreaView.setOnClickListener(null);
    frameRateAreaView = null;
    frameRateSelection1View.setOnClickListener(null);
    frameRateSelection1View = null;
    frameRateSelection2View.setOnClickListener(null);
    frameRateSelection2View = null;
  }
}

/*
 * Binds the ReturnMainController's views and listeners from an inflated view hierarchy, and later
 * undoes that binding. The constructor looks up each view by resource id, casts it to the type its
 * field expects, and stores it on the target. It also hooks three views so that taps or toggles
 * call methods on the target: the select-input button, the sound toggle and the PGM-only tappable
 * area. unbind clears the same fields and listeners and can run only once per binding; a second
 * call throws.
 */
package jp.co.draratro.promobile.zero.fragment.returns.controller;

import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import jp.co.draratro.promobile.zero.R;
import jp.co.draratro.promobile.zero.fragment.returns.parts.CroppableSurfaceViewRenderer;

/**
 * Keeps the target, plus the three views that got listeners, so that unbind can detach exactly
 * those listeners later.
 */
public class ReturnMainController_ViewBinding implements Unbinder {
  private ReturnMainController target;

  /**
   * This area is never stored on the target; only its click is bound, so this reference exists
   * just to clear the listener in unbind.
   */
  private View viewPgmOnlyButtonTappableArea;

  private View viewSoundButton;

  private View viewSelectInputButton;

  public ReturnMainController_ViewBinding(final ReturnMainController target, View source) {
    this.target = target;

    View view;
    // Each findRequired call throws if the id is absent from source, and the AsType variants also
    // throw if the view is not of the given class. The quoted text only names the field in that
    // error, so a layout missing any of these ids makes construction fail.
    target.mRootConstraintLayout = Utils.findRequiredViewAsType(source, R.id.return_main_constraint_layout, "field 'mRootConstraintLayout'", ConstraintLayout.class);
    target.mSelectedCameraLabel = Utils.findRequiredViewAsType(source, R.id.my_camara_label, "field 'mSelectedCameraLabel'", TextView.class);
    target.mSelectedTitle = Utils.findRequiredViewAsType(source, R.id.selected_title, "field 'mSelectedTitle'", TextView.class);
    target.mSelectedView = Utils.findRequiredViewAsType(source, R.id.selected_view, "field 'mSelectedView'", CroppableSurfaceViewRenderer.class);
    target.mSelectedLine = Utils.findRequiredView(source, R.id.selected_line, "field 'mSelectedLine'");
    // The view is looked up once as a plain View and cast for the field, and the same instance is
    // kept for the listener, so one lookup serves both.
    view = Utils.findRequiredView(source, R.id.select_input_button, "field 'mSelectInputButton' and method 'onClickSelectInputButton'");
    target.mSelectInputButton = Utils.castView(view, R.id.select_input_button, "field 'mSelectInputButton'", Button.class);
    viewSelectInputButton = view;
    // The debouncing listener ignores further clicks until the main thread resets it, so a fast
    // double tap reaches onClickSelectInputButton only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickSelectInputButton();
      }
    });
    target.mPgmTitle = Utils.findRequiredViewAsType(source, R.id.pgm_title, "field 'mPgmTitle'", TextView.class);
    target.mPgmView = Utils.findRequiredViewAsType(source, R.id.pgm_view, "field 'mPgmView'", CroppableSurfaceViewRenderer.class);
    target.mPgmOnlyButtonImageView = Utils.findRequiredViewAsType(source, R.id.pgm_only_button_image, "field 'mPgmOnlyButtonImageView'", ImageView.class);
    target.mAudioLevelMeterL = Utils.findRequiredViewAsType(source, R.id.audio_level_meter_left, "field 'mAudioLevelMeterL'", ProgressBar.class);
    target.mAudioLevelMeterR = Utils.findRequiredViewAsType(source, R.id.audio_level_meter_right, "field 'mAudioLevelMeterR'", ProgressBar.class);
    view = Utils.findRequiredView(source, R.id.sound_button, "field 'mSoundButton' and method 'onCheckChangedSoundButton'");
    target.mSoundButton = Utils.castView(view, R.id.sound_button, "field 'mSoundButton'", ToggleButton.class);
    viewSoundButton = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.onCheckChangedSoundButton(p1);
      }
    });
    target.mInputTitle1 = Utils.findRequiredViewAsType(source, R.id.input_title_1, "field 'mInputTitle1'", TextView.class);
    target.mInputView1 = Utils.findRequiredViewAsType(source, R.id.input_view_1, "field 'mInputView1'", CroppableSurfaceViewRenderer.class);
    target.mInputLine1 = Utils.findRequiredView(source, R.id.input_line_1, "field 'mInputLine1'");
    target.mInputTitle2 = Utils.findRequiredViewAsType(source, R.id.input_title_2, "field 'mInputTitle2'", TextView.class);
    target.mInputView2 = Utils.findRequiredViewAsType(source, R.id.input_view_2, "field 'mInputView2'", CroppableSurfaceViewRenderer.class);
    target.mInputLine2 = Utils.findRequiredView(source, R.id.input_line_2, "field 'mInputLine2'");
    target.mInputTitle3 = Utils.findRequiredViewAsType(source, R.id.input_title_3, "field 'mInputTitle3'", TextView.class);
    target.mInputView3 = Utils.findRequiredViewAsType(source, R.id.input_view_3, "field 'mInputView3'", CroppableSurfaceViewRenderer.class);
    target.mInputLine3 = Utils.findRequiredView(source, R.id.input_line_3, "field 'mInputLine3'");
    target.mInputTitle4 = Utils.findRequiredViewAsType(source, R.id.input_title_4, "field 'mInputTitle4'", TextView.class);
    target.mInputView4 = Utils.findRequiredViewAsType(source, R.id.input_view_4, "field 'mInputView4'", CroppableSurfaceViewRenderer.class);
    target.mInputLine4 = Utils.findRequiredView(source, R.id.input_line_4, "field 'mInputLine4'");
    target.mInputTitle5 = Utils.findRequiredViewAsType(source, R.id.input_title_5, "field 'mInputTitle5'", TextView.class);
    target.mInputView5 = Utils.findRequiredViewAsType(source, R.id.input_view_5, "field 'mInputView5'", CroppableSurfaceViewRenderer.class);
    target.mInputLine5 = Utils.findRequiredView(source, R.id.input_line_5, "field 'mInputLine5'");
    // The description names only the method because this view has no matching field on the target.
    view = Utils.findRequiredView(source, R.id.pgm_only_button_tappable_area, "method 'onClickPgmOnlyButton'");
    viewPgmOnlyButtonTappableArea = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickPgmOnlyButton();
      }
    });
  }

  @Override
  public void unbind() {
    // Works on a local copy so that this.target can be cleared first; that null is what makes a
    // second unbind throw.
    ReturnMainController target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling every bound field stops the target from keeping references to views of a hierarchy
    // that has been torn down.
    target.mRootConstraintLayout = null;
    target.mSelectedCameraLabel = null;
    target.mSelectedTitle = null;
    target.mSelectedView = null;
    target.mSelectedLine = null;
    target.mSelectInputButton = null;
    target.mPgmTitle = null;
    target.mPgmView = null;
    target.mPgmOnlyButtonImageView = null;
    target.mAudioLevelMeterL = null;
    target.mAudioLevelMeterR = null;
    target.mSoundButton = null;
    target.mInputTitle1 = null;
    target.mInputView1 = null;
    target.mInputLine1 = null;
    target.mInputTitle2 = null;
    target.mInputView2 = null;
    target.mInputLine2 = null;
    target.mInputTitle3 = null;
    target.mInputView3 = null;
    target.mInputLine3 = null;
    target.mInputTitle4 = null;
    target.mInputView4 = null;
    target.mInputLine4 = null;
    target.mInputTitle5 = null;
    target.mInputView5 = null;
    target.mInputLine5 = null;

    // Listeners are removed before the held references are dropped, so the views can no longer
    // call into the target after unbinding.
    viewSelectInputButton.setOnClickListener(null);
    viewSelectInputButton = null;
    ((CompoundButton) viewSoundButton).setOnCheckedChangeListener(null);
    viewSoundButton = null;
    viewPgmOnlyButtonTappableArea.setOnClickListener(null);
    viewPgmOnlyButtonTappableArea = null;
  }
}

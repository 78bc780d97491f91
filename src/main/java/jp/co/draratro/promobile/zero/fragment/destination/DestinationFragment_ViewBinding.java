/*
 * Connects DestinationFragment to its inflated layout. It looks up each required view by id and
 * stores the next button, the radio group and the M2 Live button in the fragment's fields. It
 * routes next-button clicks to nextButton and checked changes on all three radio buttons to
 * connectionSelect, and it reads both button widths from dimension resources. Every view that gets
 * a listener is kept in a field, so unbind can detach the listener and null the fragment's fields;
 * unbind works only once.
 */
package jp.co.draratro.promobile.zero.fragment.destination;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import jp.co.draratro.promobile.zero.R;
import jp.co.draratro.promobile.zero.common.fragment.BaseFragment_ViewBinding;

public class DestinationFragment_ViewBinding extends BaseFragment_ViewBinding {
  /**
   * Cleared by unbind; a null value marks the binding as already released.
   */
  private DestinationFragment target;

  private View nextButtonView;

  /**
   * The C3 portal and RX station buttons have no fragment field; these references exist only so
   * unbind can remove their listeners.
   */
  private View c3PortalView;

  private View m2LiveView;

  private View rxStationView;

  public DestinationFragment_ViewBinding(final DestinationFragment target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // findRequiredView throws IllegalStateException, using this description text, when the id is
    // missing from the layout, so a missing view fails at bind time.
    view = Utils.findRequiredView(source, R.id.destination_select_next_button, "field 'mNextButton' and method 'nextButton'");
    target.mNextButton = Utils.castView(view, R.id.destination_select_next_button, "field 'mNextButton'", Button.class);
    nextButtonView = view;
    // The debouncing listener drops further clicks until a runnable it posts to the view
    // re-enables clicks, so a quick double tap calls nextButton only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.nextButton();
      }
    });
    target.mDestinationSelectGroup = Utils.findRequiredViewAsType(source, R.id.radiogroup_destination_select, "field 'mDestinationSelectGroup'", RadioGroup.class);
    // Unlike the other two radio buttons, the M2 Live button gets both a fragment field and a
    // listener.
    view = Utils.findRequiredView(source, R.id.destination_m2_live, "field 'mM2LiveRadioButton' and method 'connectionSelect'");
    target.mM2LiveRadioButton = Utils.castView(view, R.id.destination_m2_live, "field 'mM2LiveRadioButton'", RadioButton.class);
    m2LiveView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // castParam casts the CompoundButton to RadioButton and throws with the method and
            // parameter names if the view is of another type.
            target.connectionSelect(Utils.castParam(buttonView, "onCheckedChanged", 0, "connectionSelect", 0, RadioButton.class), isChecked);
          }
        });
    view = Utils.findRequiredView(source, R.id.destination_c3_portal, "method 'connectionSelect'");
    c3PortalView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            target.connectionSelect(Utils.castParam(buttonView, "onCheckedChanged", 0, "connectionSelect", 0, RadioButton.class), isChecked);
          }
        });
    view = Utils.findRequiredView(source, R.id.destination_rx_station, "method 'connectionSelect'");
    rxStationView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            target.connectionSelect(Utils.castParam(buttonView, "onCheckedChanged", 0, "connectionSelect", 0, RadioButton.class), isChecked);
          }
        });

    Context context = source.getContext();
    Resources res = context.getResources();
    // getDimensionPixelSize converts the dimension to whole pixels for the display density, so the
    // widths are ready to use as layout param values.
    target.mPortraitButtonWidth = res.getDimensionPixelSize(R.dimen.connection_button_portrait_width);
    target.mLandscapeButtonWidth = res.getDimensionPixelSize(R.dimen.connection_button_landscape_width);
  }

  @Override
  public void unbind() {
    DestinationFragment target = this.target;
    // A second unbind fails here instead of dereferencing view fields that were already set to
    // null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared first, so the check above fails on any later call.
    this.target = null;

    target.mNextButton = null;
    target.mDestinationSelectGroup = null;
    target.mM2LiveRadioButton = null;

    // Removing the listeners stops the views from calling back into a fragment whose view fields
    // are now null.
    nextButtonView.setOnClickListener(null);
    nextButtonView = null;
    ((CompoundButton) m2LiveView).setOnCheckedChangeListener(null);
    m2LiveView = null;
    ((CompoundButton) c3PortalView).setOnCheckedChangeListener(null);
    c3PortalView = null;
    ((CompoundButton) rxStationView).setOnCheckedChangeListener(null);
    rxStationView = null;

    // The base binding is released last, after this class's own references.
    super.unbind();
  }
}

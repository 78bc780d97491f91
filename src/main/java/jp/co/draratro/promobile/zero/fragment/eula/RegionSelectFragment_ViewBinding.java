/*
 * Connects RegionSelectFragment to its layout. It resolves the next button and the region radio
 * group into the fragment's fields and sends debounced next clicks to nextButton. It routes
 * checked changes from all four region radio buttons to regionSelect and fills both button widths,
 * in pixels, from dimension resources. Every view that gets a listener is kept here so unbind can
 * detach it; unbind also nulls the fragment's view fields and works only once.
 */
package jp.co.draratro.promobile.zero.fragment.eula;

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

public class RegionSelectFragment_ViewBinding extends BaseFragment_ViewBinding {
  /**
   * Cleared by unbind; a null value marks the binding as released.
   */
  private RegionSelectFragment target;

  private View nextButtonView;

  /**
   * The four region radio buttons get no fragment field; these references exist only so unbind can
   * remove their listeners.
   */
  private View usCanadaView;

  private View japanView;

  private View europeView;

  private View othersView;

  public RegionSelectFragment_ViewBinding(final RegionSelectFragment target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // findRequiredView throws IllegalStateException with this description if the id is not in the
    // layout, so a missing view fails at bind time.
    view = Utils.findRequiredView(source, R.id.region_select_next_button, "field 'mNextButton' and method 'nextButton'");
    target.mNextButton = Utils.castView(view, R.id.region_select_next_button, "field 'mNextButton'", Button.class);
    nextButtonView = view;
    // Debouncing drops repeat clicks until the view's posted re-enable runs, so a double tap calls
    // nextButton only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.nextButton();
      }
    });
    target.mRegionSelectGroup = Utils.findRequiredViewAsType(source, R.id.radiogroup_region_select, "field 'mRegionSelectGroup'", RadioGroup.class);
    // Each region button gets its own listener, but all four forward to regionSelect, which tells
    // them apart by view id.
    view = Utils.findRequiredView(source, R.id.region_us_canada, "method 'regionSelect'");
    usCanadaView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // castParam casts the CompoundButton to RadioButton and throws with the method and
            // parameter names if the view is of another type.
            target.regionSelect(Utils.castParam(buttonView, "onCheckedChanged", 0, "regionSelect", 0, RadioButton.class), isChecked);
          }
        });
    view = Utils.findRequiredView(source, R.id.region_japan, "method 'regionSelect'");
    japanView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            target.regionSelect(Utils.castParam(buttonView, "onCheckedChanged", 0, "regionSelect", 0, RadioButton.class), isChecked);
          }
        });
    view = Utils.findRequiredView(source, R.id.region_europe, "method 'regionSelect'");
    europeView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            target.regionSelect(Utils.castParam(buttonView, "onCheckedChanged", 0, "regionSelect", 0, RadioButton.class), isChecked);
          }
        });
    view = Utils.findRequiredView(source, R.id.region_others, "method 'regionSelect'");
    othersView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            target.regionSelect(Utils.castParam(buttonView, "onCheckedChanged", 0, "regionSelect", 0, RadioButton.class), isChecked);
          }
        });

    Context context = source.getContext();
    Resources res = context.getResources();
    // getDimensionPixelSize gives whole pixels for the display density, ready to use as layout
    // param widths.
    target.mPortraitButtonWidth = res.getDimensionPixelSize(R.dimen.connection_button_portrait_width);
    target.mLandscapeButtonWidth = res.getDimensionPixelSize(R.dimen.connection_button_landscape_width);
  }

  @Override
  public void unbind() {
    RegionSelectFragment target = this.target;
    // A second unbind fails here instead of dereferencing view fields that are already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared first, so the check above fails on any later call.
    this.target = null;

    target.mNextButton = null;
    target.mRegionSelectGroup = null;

    // Removing the listeners stops the views from calling back into a fragment whose fields are
    // now null.
    nextButtonView.setOnClickListener(null);
    nextButtonView = null;
    ((CompoundButton) usCanadaView).setOnCheckedChangeListener(null);
    usCanadaView = null;
    ((CompoundButton) japanView).setOnCheckedChangeListener(null);
    japanView = null;
    ((CompoundButton) europeView).setOnCheckedChangeListener(null);
    europeView = null;
    ((CompoundButton) othersView).setOnCheckedChangeListener(null);
    othersView = null;

    // The base binding is released last, after this class's own references.
    super.unbind();
  }
}

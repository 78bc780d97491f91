/*
 * Wires a SelectInputController to its layout. The constructor looks up the root ConstraintLayout,
 * six RadioButtons and six CroppableSurfaceViewRenderer views by id, and stores them in the
 * controller's fields. It also gives each radio button a checked-change listener that forwards
 * every toggle to the controller's onCheckChangedInputRadio. The binding keeps its own references
 * to the controller and to each radio view, so unbind can null the controller's fields and still
 * detach those listeners afterwards. Unbind may run only once, after construction.
 */
package jp.co.draratro.promobile.zero.fragment.returns.controller;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.draratro.promobile.zero.R;
import jp.co.draratro.promobile.zero.fragment.returns.parts.CroppableSurfaceViewRenderer;

public class SelectInputController_ViewBinding implements Unbinder {
    /**
     * Held until unbind and set to null there, which is how unbind detects a second call.
     */
    private SelectInputController target;

    /**
     * Private copies of the six radio buttons, so unbind can still reach them to remove listeners
     * after it has nulled mInputRadio1 to mInputRadio6 on the controller.
     */
    private View radio1View;
    private View radio2View;
    private View radio3View;
    private View radio4View;
    private View radio5View;
    private View radio6View;

    /**
     * Each radio is bound in three steps: find the view by id, cast it to RadioButton into the
     * controller field, then register a listener. Its renderer is looked up right after. A missing
     * id or a wrong view type makes the lookup throw with the quoted description in its message,
     * so the layout must provide all thirteen ids with matching types.
     */
    public SelectInputController_ViewBinding(final SelectInputController target, View source) {
        this.target = target;

        View view;
        target.mRootConstraintLayout = Utils.findRequiredViewAsType(source, R.id.return_select_input_constraint_layout, "field 'mRootConstraintLayout'", ConstraintLayout.class);
        // The description names both a field and a handler because this one view serves both; the
        // raw View is kept so the listener can be attached through the CompoundButton type.
        view = Utils.findRequiredView(source, R.id.select_input_radio_1, "field 'mInputRadio1' and method 'onCheckChangedInputRadio'");
        target.mInputRadio1 = Utils.castView(view, R.id.select_input_radio_1, "field 'mInputRadio1'", RadioButton.class);
        // The listener below captures the constructor's target parameter, not this.target, so it
        // keeps calling the controller until unbind removes it.
        radio1View = view;
        ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton p0, boolean p1) {
                // All six listeners call the same handler, so the controller must tell the buttons
                // apart by the RadioButton passed in; p1 is the new checked state, and the handler
                // is called for both true and false.
                target.onCheckChangedInputRadio(Utils.castParam(p0, "onCheckedChanged", 0, "onCheckChangedInputRadio", 0, RadioButton.class), p1);
            }
        });
        // Renderers get no listener, so unbind only has to null their fields.
        target.mInputView1 = Utils.findRequiredViewAsType(source, R.id.select_input_view_1, "field 'mInputView1'", CroppableSurfaceViewRenderer.class);
        view = Utils.findRequiredView(source, R.id.select_input_radio_2, "field 'mInputRadio2' and method 'onCheckChangedInputRadio'");
        target.mInputRadio2 = Utils.castView(view, R.id.select_input_radio_2, "field 'mInputRadio2'", RadioButton.class);
        radio2View = view;
        ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton p0, boolean p1) {
                target.onCheckChangedInputRadio(Utils.castParam(p0, "onCheckedChanged", 0, "onCheckChangedInputRadio", 0, RadioButton.class), p1);
            }
        });
        target.mInputView2 = Utils.findRequiredViewAsType(source, R.id.select_input_view_2, "field 'mInputView2'", CroppableSurfaceViewRenderer.class);
        view = Utils.findRequiredView(source, R.id.select_input_radio_3, "field 'mInputRadio3' and method 'onCheckChangedInputRadio'");
        target.mInputRadio3 = Utils.castView(view,R.id.select_input_radio_3,"field 'mInputRadio3'",RadioButton.class);
        radio3View = view;
        ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton p0, boolean p1) {
                target.onCheckChangedInputRadio(Utils.castParam(p0, "onCheckedChanged", 0, "onCheckChangedInputRadio", 0, RadioButton.class), p1);
            }
        });
        target.mInputView3 = Utils.findRequiredViewAsType(source, R.id.select_input_view_3, "field 'mInputView3'", CroppableSurfaceViewRenderer.class);
        view = Utils.findRequiredView(source, R.id.select_input_radio_4, "field 'mInputRadio4' and method 'onCheckChangedInputRadio'");
        target.mInputRadio4 = Utils.castView(view, R.id.select_input_radio_4, "field 'mInputRadio4'", RadioButton.class);
        radio4View = view;
        ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton p0, boolean p1) {
                target.onCheckChangedInputRadio(Utils.castParam(p0, "onCheckedChanged", 0, "onCheckChangedInputRadio", 0, RadioButton.class), p1);
            }
        });
        target.mInputView4 = Utils.findRequiredViewAsType(source, R.id.select_input_view_4, "field 'mInputView4'", CroppableSurfaceViewRenderer.class);
        view = Utils.findRequiredView(source, R.id.select_input_radio_5, "field 'mInputRadio5' and method 'onCheckChangedInputRadio'");
        target.mInputRadio5 = Utils.castView(view, R.id.select_input_radio_5, "field 'mInputRadio5'", RadioButton.class);
        radio5View = view;
        ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton p0, boolean p1) {
                target.onCheckChangedInputRadio(Utils.castParam(p0, "onCheckedChanged", 0, "onCheckChangedInputRadio", 0, RadioButton.class), p1);
            }
        });
        target.mInputView5 = Utils.findRequiredViewAsType(source, R.id.select_input_view_5, "field 'mInputView5'", CroppableSurfaceViewRenderer.class);
        view = Utils.findRequiredView(source, R.id.select_input_radio_6, "field 'mInputRadio6' and method 'onCheckChangedInputRadio'");
        target.mInputRadio6 = Utils.castView(view, R.id.select_input_radio_6, "field 'mInputRadio6'", RadioButton.class);
        radio6View = view;
        ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton p0, boolean p1) {
                target.onCheckChangedInputRadio(Utils.castParam(p0, "onCheckedChanged", 0, "onCheckChangedInputRadio", 0, RadioButton.class), p1);
            }
        });
        target.mInputView6 = Utils.findRequiredViewAsType(source, R.id.select_input_view_6, "field 'mInputView6'", CroppableSurfaceViewRenderer.class);
    }

    @Override
    public void unbind() {
        SelectInputController target = this.target;
        // Without this guard a repeat call would go on to dereference the radio view references
        // that the first call already nulled.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;
        // Clearing the controller's fields first is possible because listeners are detached
        // afterwards through the saved radio references, not through these fields.
        target.mRootConstraintLayout = null;
        target.mInputRadio1 = null;
        target.mInputView1 = null;
        target.mInputRadio2 = null;
        target.mInputView2 = null;
        target.mInputRadio3 = null;
        target.mInputView3 = null;
        target.mInputRadio4 = null;
        target.mInputView4 = null;
        target.mInputRadio5 = null;
        target.mInputView5 = null;
        target.mInputRadio6 = null;
        target.mInputView6 = null;

        ((CompoundButton) radio1View).setOnCheckedChangeListener(null);
        // Each listener is removed before its reference is dropped, so a later check change on a
        // view that is still alive cannot reach the controller.
        radio1View = null;
        ((CompoundButton) radio2View).setOnCheckedChangeListener(null);
        radio2View = null;
        ((CompoundButton) radio3View).setOnCheckedChangeListener(null);
        radio3View = null;
        ((CompoundButton) radio4View).setOnCheckedChangeListener(null);
        radio4View = null;
        ((CompoundButton) radio5View).setOnCheckedChangeListener(null);
        radio5View = null;
        ((CompoundButton) radio6View).setOnCheckedChangeListener(null);
        radio6View = null;
    }
}

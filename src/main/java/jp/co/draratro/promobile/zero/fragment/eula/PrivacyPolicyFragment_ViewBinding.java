/*
 * Connects PrivacyPolicyFragment to its layout: the constructor finds the required text view and
 * agree button in the source view, stores the text view in the fragment's field and routes button
 * clicks to agreeButton. unbind undoes this and may run only once.
 */
package jp.co.draratro.promobile.zero.fragment.eula;

import android.view.View;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import jp.co.draratro.promobile.zero.R;
import jp.co.draratro.promobile.zero.common.fragment.BaseFragment_ViewBinding;

public class PrivacyPolicyFragment_ViewBinding extends BaseFragment_ViewBinding {

    private PrivacyPolicyFragment target;

    private View agreeView;

    public PrivacyPolicyFragment_ViewBinding(final PrivacyPolicyFragment target, final View source) {
        super(target, source);

        this.target = target;

        target.mEulaText = Utils.findRequiredViewAsType(source, R.id.eula_text, "field 'mEulaText'",
                TextView.class);
        // findRequiredView fails when the id is absent; the description string names the bound
        // method in that error.
        View view = Utils.findRequiredView(source, R.id.eula_agree_button, "method 'agreeButton'");
        agreeView = view;
        // The debouncing listener drops rapid repeated clicks, so one tap calls agreeButton once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(final View clicked) {
                target.agreeButton(clicked);
            }
        });
    }

    @Override
    public void unbind() {
        PrivacyPolicyFragment target = this.target;
        // A second unbind finds target already null and throws instead of clearing twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mEulaText = null;

        // Removing the listener drops the anonymous class, which holds the fragment as its
        // captured target.
        agreeView.setOnClickListener(null);
        agreeView = null;

        super.unbind();
    }
}

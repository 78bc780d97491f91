/*
 * Binds the permission screen's views and resources onto a PermissionFragment and later releases
 * them. The constructor looks up the base layout, the message text and the setting button in the
 * source view, sends the button's clicks to the fragment's handler, and copies two button widths
 * from dimension resources. unbind clears those view references and the listener, and a binding
 * may be unbound only once.
 */
package jp.co.draratro.promobile.zero.fragment.permission;

import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import jp.co.draratro.promobile.zero.R;
import jp.co.draratro.promobile.zero.common.fragment.BaseFragment_ViewBinding;

/**
 * Permission Fragment Binding.
 */
public class PermissionFragment_ViewBinding extends BaseFragment_ViewBinding {
    /**
     * Non-null from construction until unbind, where its null state is how a second unbind call is
     * detected.
     */
    private PermissionFragment target;

    /**
     * Kept only so unbind can detach the click listener from the same view object.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private View viewSettingButton;

    public PermissionFragment_ViewBinding(final PermissionFragment pTarget, View pSource) {
        super(pTarget, pSource);
        this.target = pTarget;

        pTarget.mPermissionBaseLayout = Utils.findRequiredViewAsType(pSource,
                R.id.permission_base_layout, "field 'mPermissionBaseLayout'", LinearLayout.class);
        pTarget.mPermissionMessage = Utils.findRequiredViewAsType(pSource,
                R.id.permission_message, "field 'mPermissionMessage'", TextView.class);
        // Throws when the layout has no setting_button; the description string names the field and
        // method in that error.
        View lView = Utils.findRequiredView(pSource, R.id.setting_button,
                "field 'mSettingButton' and method 'onClickSettingButton'");
        pTarget.mSettingButton = Utils.castView(lView, R.id.setting_button,
                "field 'mSettingButton'", Button.class);
        viewSettingButton = lView;
        // ButterKnife's debouncing listener ignores clicks made before the previous click has been
        // processed, so one double tap does not run the handler twice.
        lView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View pClickView) {
                pTarget.onClickSettingButton(pClickView);
            }
        });

        // Widths are read in pixels from the source view's context; the fragment gets plain ints
        // rather than views, which is why unbind leaves them alone.
        final Resources lRes = pSource.getContext().getResources();
        pTarget.mPortraitButtonWidth = lRes.getDimensionPixelSize(
                R.dimen.login_button_portrait_width);
        pTarget.mLandscapeButtonWidth = lRes.getDimensionPixelSize(
                R.dimen.login_button_landscape_width);
    }

    @Override
    public void unbind() {
        PermissionFragment lTarget = target;
        if (lTarget == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Cleared before any other step so a repeated unbind hits the exception above.
        target = null;

        lTarget.mPermissionBaseLayout = null;
        lTarget.mPermissionMessage = null;
        lTarget.mSettingButton = null;

        viewSettingButton.setOnClickListener(null);
        viewSettingButton = null;

        // The base binding's views are released last, after this class's own.
        super.unbind();
    }
}

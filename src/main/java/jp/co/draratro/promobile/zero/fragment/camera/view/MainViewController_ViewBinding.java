/*
 * Connects a MainViewController to its inflated layout. The constructor looks up each view by id,
 * casts it to the field's type and assigns it, then wires the mode select and home buttons to the
 * controller's click methods and reads the three pixel dimensions. unbind reverses this by nulling
 * every view field and removing the two click listeners, and it may run only once per binding.
 * After unbind, the controller relies on its own null checks on mPreviewSurfaceView and
 * mFocusIcon.
 */
package jp.co.draratro.promobile.zero.fragment.camera.view;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import jp.co.draratro.promobile.zero.R;
import jp.co.draratro.promobile.zero.common.ui.parts.CameraGLView;

public class MainViewController_ViewBinding implements Unbinder {
    /**
     * Cleared in unbind; null marks the bindings as already released.
     */
    private MainViewController target;

    /**
     * Kept separately because unbind nulls the controller's button fields, yet it still has to
     * remove the listeners from these same views.
     */
    private View modeSelectView;
    private View homeButtonView;

    public MainViewController_ViewBinding(final MainViewController target, View view) {
        this.target = target;

        // Each required lookup fails with an error naming the quoted field when the id is missing
        // or the view has another type.
        target.mPreviewSurfaceView = Utils.findRequiredViewAsType(view, R.id.preview_gl_view,
                "field 'mPreviewSurfaceView'", CameraGLView.class);
        target.mPreviewLineLayout = Utils.findRequiredViewAsType(view, R.id.preview_line_layout,
                "field 'mPreviewLineLayout'", ConstraintLayout.class);
        target.mPreviewLine = Utils.findRequiredView(view, R.id.preview_line, "field 'mPreviewLine'");
        target.mGridLines = Utils.findRequiredViewAsType(view, R.id.grid_lines, "field 'mGridLines'",
                FrameLayout.class);
        target.mGridLinesLayout = Utils.findRequiredViewAsType(view, R.id.grid_lines_layout,
                "field 'mGridLinesLayout'", ConstraintLayout.class);
        target.mTouchFocusAreaLayout = Utils.findRequiredViewAsType(view,
                R.id.touch_focus_area_layout, "field 'mTouchFocusAreaLayout'", ConstraintLayout.class);
        target.mTouchFocusArea = Utils.findRequiredViewAsType(view, R.id.touch_focus_area_top,
                "field 'mTouchFocusArea'", ConstraintLayout.class);
        target.mFocusIcon = Utils.findRequiredViewAsType(view, R.id.focus_icon,
                "field 'mFocusIcon'", ImageView.class);
        target.mControlLockView = Utils.findRequiredViewAsType(view, R.id.control_lock,
                "field 'mControlLockView'", FrameLayout.class);

        // The button view is fetched once, cast for the field and kept for listener removal; the
        // description names both the field and the click method.
        View mode_select_buttonView = Utils.findRequiredView(view, R.id.mode_select_button,
                "field 'mModeSelectButton' and method 'onClickModeSelectButton'");
        target.mModeSelectButton =
                Utils.castView(mode_select_buttonView, R.id.mode_select_button,
                        "field 'mModeSelectButton'", ImageButton.class);
        modeSelectView = mode_select_buttonView;
        // DebouncingOnClickListener drops clicks that arrive right after one has been handled, so
        // a quick double tap asks for a mode change only once.
        mode_select_buttonView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickModeSelectButton();
            }
        });

        target.mTransferInfoLayout = Utils.findRequiredViewAsType(view, R.id.transfer_info,
                "field 'mTransferInfoLayout'", LinearLayout.class);
        target.mLoginInfo = Utils.findRequiredViewAsType(view, R.id.login_info,
                "field 'mLoginInfo'", ImageView.class);
        target.mConnectingInfo = Utils.findRequiredViewAsType(view, R.id.login_info_connecting,
        "field 'mConnectingInfo'", ImageView.class);
        target.mOnlineInfo = Utils.findRequiredViewAsType(view, R.id.login_info_online,
                "field 'mOnlineInfo'", ImageView.class);
        target.mTransferNumber = Utils.findRequiredViewAsType(view, R.id.transfer_number,
                "field 'mTransferNumber'", TextView.class);
        target.mTransferStatus = Utils.findRequiredViewAsType(view, R.id.transfer_status,
                "field 'mTransferStatus'", ImageView.class);
        target.mNotificationIcon = Utils.findRequiredViewAsType(view, R.id.notification_icon,
                "field 'mNotificationIcon'", ImageView.class);
        target.mNotificationMessage = Utils.findRequiredViewAsType(view, R.id.notification_message,
                "field 'mNotificationMessage'", TextView.class);
        target.mLoginGuide = Utils.findRequiredViewAsType(view, R.id.login_guide_layout,
                "field 'mLoginGuide'", RelativeLayout.class);

        View move_to_home_buttonView = Utils.findRequiredView(view, R.id.move_to_home_button,
                "field 'mMoveToHomeButton' and method 'onClickMoveToHomeButton'");
        target.mMoveToHomeButton =
                Utils.castView(move_to_home_buttonView, R.id.move_to_home_button,
                        "field 'mMoveToHomeButton'", ImageButton.class);
        homeButtonView = move_to_home_buttonView;
        // Same debounced wiring for the home button, forwarding to onClickMoveToHomeButton.
        move_to_home_buttonView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickMoveToHomeButton();
            }
        });

        // getDimensionPixelSize turns each dimension into whole pixels, matching the @BindDimen
        // fields in the controller.
        Context context = view.getContext();
        Resources res = context.getResources();
        target.mFocusIconSize = res.getDimensionPixelSize(R.dimen.camera_focus_icon_size);
        target.mLoginGuideTailWidth = res.getDimensionPixelSize(R.dimen.camera_login_guide_tail_width);
        target.mLoginGuideTailHeight = res.getDimensionPixelSize(R.dimen.camera_login_guide_tail_height);
    }

    @Override
    public void unbind() {
        MainViewController target = this.target;
        // A second call throws IllegalStateException, because the first call set target to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mPreviewSurfaceView = null;
        target.mPreviewLineLayout = null;
        target.mPreviewLine = null;
        target.mGridLines = null;
        target.mGridLinesLayout = null;
        target.mTouchFocusAreaLayout = null;
        target.mTouchFocusArea = null;
        target.mFocusIcon = null;
        target.mControlLockView = null;
        target.mModeSelectButton = null;
        target.mTransferInfoLayout = null;
        target.mLoginInfo = null;
        target.mConnectingInfo = null;
        target.mOnlineInfo = null;
        target.mTransferNumber = null;
        target.mTransferStatus = null;
        target.mNotificationIcon = null;
        target.mNotificationMessage = null;
        target.mLoginGuide = null;
        target.mMoveToHomeButton = null;

        // Removing the listeners stops the buttons from calling into the controller after its
        // fields have been cleared.
        modeSelectView.setOnClickListener(null);
        modeSelectView = null;
        homeButtonView.setOnClickListener(null);
        homeButtonView = null;
    }
}

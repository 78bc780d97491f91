/*
 * Connects a HeaderViewController to its layout. The constructor looks up each required view by
 * id, checks its type and writes it into the controller's fields, then hooks the camera button to
 * moveToCamera. unbind reverses this by nulling every field and the click listener, and it can run
 * only once.
 */
package jp.co.draratro.promobile.zero.common.ui.header;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import jp.co.draratro.promobile.zero.R;

/**
 * HeaderView ViewBinding
 */
public class HeaderViewController_ViewBinding implements Unbinder {

    /**
     * Set to null by unbind, and null marks the binding as already released.
     */
    private HeaderViewController target;

    /**
     * Kept so that unbind can detach the click listener installed here.
     */
    private View clickableView;

    /**
     * コンストラクタ
     * @param target       ターゲット
     * @param sourceView   ソースビュー
     */
    public HeaderViewController_ViewBinding(HeaderViewController target, View sourceView) {
        this.target = target;
        // ButterKnife's lookup throws if the id is missing or the view has another type; the
        // quoted text names the field in that error.
        target.mBaseLayout = Utils.findRequiredViewAsType(
                sourceView, R.id.header_layout, "field 'mBaseLayout'", RelativeLayout.class
        );
        target.mHeaderText = Utils.findRequiredViewAsType(
                sourceView, R.id.header_text, "field 'mHeaderText'", TextView.class
        );
        target.mHeaderConnectingInfoBase = Utils.findRequiredViewAsType(
                sourceView, R.id.header_connecting_info_base, "field 'mHeaderConnectingInfoBase'", ImageView.class
        );
        target.mHeaderConnectingInfoText = Utils.findRequiredViewAsType(
                sourceView, R.id.header_connecting_info_text, "field 'mHeaderConnectingInfoText'", ImageView.class
        );
        target.mLeftButtons = Utils.findRequiredViewAsType(
                sourceView, R.id.header_left_buttons_layout, "field 'mLeftButtons'", LinearLayout.class
        );
        target.mRightButtons = Utils.findRequiredViewAsType(
                sourceView, R.id.header_right_buttons_layout, "field 'mRightButtons'", LinearLayout.class
        );

        // One lookup serves both the field and the click binding, so its error message names both.
        View view = Utils.findRequiredView(sourceView, R.id.header_moveto_camera_button, "field 'mMoveToCameraButton' and method 'moveToCamera'");
        target.mMoveToCameraButton = Utils.castView(view, R.id.header_moveto_camera_button, "field 'mMoveToCameraButton'", ImageButton.class);
        clickableView = view;
        // Debouncing drops rapid repeated clicks, so a quick double tap calls moveToCamera once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.moveToCamera(v);
            }
        });
    }

    @Override
    public void unbind() {
        HeaderViewController target = this.target;
        // target is nulled just below, so a second call fails here instead of clearing the fields
        // twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Once these are null, the controller must be bound again before its methods touch the
        // views.
        target.mBaseLayout = null;
        target.mHeaderText = null;
        target.mHeaderConnectingInfoBase = null;
        target.mHeaderConnectingInfoText = null;
        target.mLeftButtons = null;
        target.mRightButtons = null;
        target.mMoveToCameraButton = null;

        // Removing the listener stops the camera button from calling back into a controller that
        // is no longer bound.
        clickableView.setOnClickListener(null);
        clickableView = null;
    }
}

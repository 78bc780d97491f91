/*
 * Connects a PlayerFragment to the player layout: each required view is found in the source view,
 * cast when the fragment field has a narrower type, and stored on the fragment. Interactive views
 * get listeners that forward to fragment methods. The views carrying listeners are also kept in
 * this class's fields so unbind can detach the listeners from the same objects. The constructor
 * runs first and unbind works once: it nulls the target, the bound fragment fields and the
 * listeners, then lets the base binding clean up.
 */
package jp.co.draratro.promobile.zero.fragment.player;

import android.annotation.SuppressLint;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import jp.co.draratro.promobile.zero.R;
import jp.co.draratro.promobile.zero.common.fragment.BaseFragment_ViewBinding;
import jp.co.draratro.promobile.zero.common.ui.parts.CustomTextureView;
import jp.co.draratro.promobile.zero.common.ui.parts.KeyboardEditText;
import jp.co.draratro.promobile.zero.common.ui.parts.MovieImageView;
import jp.co.draratro.promobile.zero.fragment.player.parts.MemoEditText;

public class PlayerFragment_ViewBinding extends BaseFragment_ViewBinding {
    /**
     * Non-null between construction and unbind; unbind treats null as already cleared.
     */
    private PlayerFragment target;

    /**
     * These view fields never reach the fragment; they exist so unbind can remove each listener
     * after the fragment's fields are nulled.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private View viewScreenLayout;
    @SuppressWarnings("FieldCanBeLocal")
    private View viewTogglePlay;
    @SuppressWarnings("FieldCanBeLocal")
    private View viewPlayerBack;
    @SuppressWarnings("FieldCanBeLocal")
    private View viewPlayerUpload;
    @SuppressWarnings("FieldCanBeLocal")
    private View viewPlayerClipDelete;
    @SuppressWarnings("FieldCanBeLocal")
    private View viewPlayerInfo;
    @SuppressWarnings("FieldCanBeLocal")
    private View viewEditArea;
    @SuppressWarnings("FieldCanBeLocal")
    private View viewMemoLayoutArea;
    @SuppressWarnings("FieldCanBeLocal")
    private View viewSeekBarLayout;
    /**
     * Suppresses the lint warning for the memo layout's touch listener, which never calls
     * performClick.
     */
    @SuppressLint("ClickableViewAccessibility")
    public PlayerFragment_ViewBinding(final PlayerFragment pTarget, View pSource) {
        super(pTarget, pSource);
        this.target = pTarget;

        // One local is reused for every view that needs both a field and a listener; the lookup
        // throws if the id is missing, with the description naming the field and method.
        View lView = Utils.findRequiredView(pSource, R.id.player_screen_layout,
                "field 'mScreenView' and method 'playerScreenLayout'");
        // Stored as a plain View, so no type check is made for the screen layout.
        pTarget.mScreenView = lView;
        viewScreenLayout = lView;
        // Clicks on the screen area go to playerScreenLayout; the seek bar layout below forwards
        // to the same handler.
        lView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View pClickView) {
                pTarget.playerScreenLayout(pClickView);
            }
        });
        lView = Utils.findRequiredView(pSource, R.id.player_toggle_play,
                "field 'mTogglePlay' and method 'togglePlay'");
        // castView throws if the view found for player_toggle_play is not an ImageButton.
        pTarget.mTogglePlay = Utils.castView(lView, R.id.player_toggle_play,
                "field 'mTogglePlay'", ImageButton.class);
        viewTogglePlay = lView;
        lView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View pClickView) {
                pTarget.togglePlay(pClickView);
            }
        });
        // Views bound without a listener need no field here, because unbind only has to null the
        // fragment's field for them.
        pTarget.mSeekBar = Utils.findRequiredViewAsType(pSource, R.id.player_seekbar, "field 'mSeekBar'",
                SeekBar.class);
        pTarget.mTextureView = Utils.findRequiredViewAsType(pSource, R.id.player_surfaceview,
                "field 'mTextureView'", CustomTextureView.class);
        pTarget.mPlayerDuration = Utils.findRequiredViewAsType(pSource, R.id.player_duration,
                "field 'mPlayerDuration'", TextView.class);
        lView = Utils.findRequiredView(pSource, R.id.player_back,
                "field 'mPlayerBack' and method 'backButton'");
        pTarget.mPlayerBack = Utils.castView(lView, R.id.player_back,
                "field 'mPlayerBack'", ImageButton.class);
        viewPlayerBack = lView;
        lView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View pClickView) {
                pTarget.backButton(pClickView);
            }
        });
        lView = Utils.findRequiredView(pSource, R.id.player_upload,
                "field 'mPlayerUpload' and method 'fileUploadButton'");
        pTarget.mPlayerUpload = Utils.castView(lView, R.id.player_upload,
                "field 'mPlayerUpload'", ImageButton.class);
        viewPlayerUpload = lView;
        lView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View pClickView) {
                // The upload handler takes no argument, so the clicked view is dropped; the delete
                // and info buttons do the same.
                pTarget.fileUploadButton();
            }
        });
        lView = Utils.findRequiredView(pSource, R.id.player_clip_delete,
                "field 'mPlayerClipDelete' and method 'clipDeleteButton'");
        pTarget.mPlayerClipDelete = Utils.castView(lView, R.id.player_clip_delete,
                "field 'mPlayerClipDelete'", ImageButton.class);
        viewPlayerClipDelete = lView;
        lView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View pClickView) {
                pTarget.clipDeleteButton();
            }
        });
        pTarget.mClipImageView = Utils.findRequiredViewAsType(pSource, R.id.player_image_view,
                "field 'mClipImageView'", MovieImageView.class);
        pTarget.mInformationArea = Utils.findRequiredViewAsType(pSource, R.id.information_area,
                "field 'mInformationArea'", ViewGroup.class);
        lView = Utils.findRequiredView(pSource, R.id.player_info,
                "field 'mPlayerInfoButton' and method 'onClickPlayerInfo'");
        pTarget.mPlayerInfoButton = Utils.castView(lView, R.id.player_info,
                "field 'mPlayerInfoButton'", ImageButton.class);
        viewPlayerInfo = lView;
        lView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View pClickView) {
                pTarget.onClickPlayerInfo();
            }
        });
        // The edit area carries two listeners, an editor action listener and a focus listener, and
        // both are removed in unbind.
        lView = Utils.findRequiredView(pSource, R.id.edit_area,
                "field 'mMemoEditText', method 'onEditorAction', and method 'onFocusChange'");
        pTarget.mMemoEditText = Utils.castView(lView, R.id.edit_area,
                "field 'mMemoEditText'", KeyboardEditText.class);
        // The view is cast to TextView to reach setOnEditorActionListener; the fragment's boolean
        // return tells the editor whether the action was handled.
        viewEditArea = lView;
        ((TextView) lView).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView pTextView, int pActionId, KeyEvent pKeyEvent) {
                return pTarget.onEditorAction(pTextView, pActionId, pKeyEvent);
            }
        });
        // Focus changes are forwarded with the view and flag unchanged.
        lView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View pV, boolean pHasFocus) {
                pTarget.onFocusChange(pV, pHasFocus);
            }
        });
        lView = Utils.findRequiredView(pSource, R.id.memo_layout_area,
                "field 'mMemoLayout' and method 'onTouchMemoLayout'");
        pTarget.mMemoLayout = lView;
        viewMemoLayoutArea = lView;
        // A plain touch listener with no debouncing: every touch event calls onTouchMemoLayout,
        // and a true result consumes that event. The event itself is not passed on.
        lView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View pView, MotionEvent pMotionEvent) {
                return pTarget.onTouchMemoLayout();
            }
        });
        // Clicks on the seek bar layout share the screen area's handler, so both areas react to a
        // tap the same way.
        lView = Utils.findRequiredView(pSource, R.id.player_seekbar_layout,
                "field 'mSeekBarLayout' and method 'playerScreenLayout'");
        pTarget.mSeekBarLayout = lView;
        viewSeekBarLayout = lView;
        lView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View pClickView) {
                pTarget.playerScreenLayout(pClickView);
            }
        });
        // Bound as a plain View with no listener, so unbind only nulls the fragment field.
        pTarget.mFitsSystemWindowLayout = Utils.findRequiredView(pSource,
                R.id.player_fits_window_layout, "field 'mFitsSystemWindowLayout'");
        pTarget.mClipName = Utils.findRequiredViewAsType(pSource, R.id.clip_name,
                "field 'mClipName'", TextView.class);
        pTarget.mClipType = Utils.findRequiredViewAsType(pSource, R.id.clip_type,
                "field 'mClipType'", TextView.class);
        pTarget.mClipCreationDate = Utils.findRequiredViewAsType(pSource, R.id.clip_create_date,
                "field 'mClipCreationDate'", TextView.class);
        // Bound as the package's own MemoEditText compound view rather than a plain EditText.
        pTarget.mMemoTextShowButton = Utils.findRequiredViewAsType(pSource, R.id.clip_memo_edit,
                "field 'mMemoTextShowButton'", MemoEditText.class);
    }

    @Override
    public void unbind() {
        PlayerFragment lTarget = this.target;
        if (lTarget == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Cleared first so that a second unbind throws above instead of nulling fields twice.
        this.target = null;

        // After this block the fragment must not use any of these views until it is bound again.
        lTarget.mScreenView = null;
        lTarget.mTogglePlay = null;
        lTarget.mSeekBar = null;
        lTarget.mTextureView = null;
        lTarget.mPlayerDuration = null;
        lTarget.mPlayerBack = null;
        lTarget.mPlayerUpload = null;
        lTarget.mPlayerClipDelete = null;
        lTarget.mClipImageView = null;
        lTarget.mInformationArea = null;
        lTarget.mPlayerInfoButton = null;
        lTarget.mMemoEditText = null;
        lTarget.mMemoLayout = null;
        lTarget.mSeekBarLayout = null;
        lTarget.mFitsSystemWindowLayout = null;
        lTarget.mClipName = null;
        lTarget.mClipType = null;
        lTarget.mClipCreationDate = null;
        lTarget.mMemoTextShowButton = null;

        // Each listener is removed through the view saved in the constructor, since the fragment's
        // fields were already nulled above.
        viewScreenLayout.setOnClickListener(null);
        viewScreenLayout = null;
        viewTogglePlay.setOnClickListener(null);
        viewTogglePlay = null;
        viewPlayerBack.setOnClickListener(null);
        viewPlayerBack = null;
        viewPlayerUpload.setOnClickListener(null);
        viewPlayerUpload = null;
        viewPlayerClipDelete.setOnClickListener(null);
        viewPlayerClipDelete = null;
        viewPlayerInfo.setOnClickListener(null);
        viewPlayerInfo = null;
        ((TextView) viewEditArea).setOnEditorActionListener(null);
        // Both edit-area listeners are removed before the saved reference is dropped.
        viewEditArea.setOnFocusChangeListener(null);
        viewEditArea = null;
        // The memo layout is the only view bound with a touch listener, so it is cleared with
        // setOnTouchListener.
        viewMemoLayoutArea.setOnTouchListener(null);
        viewMemoLayoutArea = null;
        viewSeekBarLayout.setOnClickListener(null);
        viewSeekBarLayout = null;

        // The base binding is released only after this class's views and listeners.
        super.unbind();
    }
}

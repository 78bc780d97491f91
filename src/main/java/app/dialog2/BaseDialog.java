/*
 * Hosts a dialog's views inside a caller-supplied container, reusing the container's
 * dialog_root_layout if one is already there or inflating layout_dialog_base into it otherwise.
 * The constructor puts the subclass's content into a chosen slot of that layout. show makes the
 * slot visible and stores the dialog as the container's tag, and dismiss clears the tag and
 * removes the content, with special handling for NotifyDialog and ProgressStackDialog. Subclasses
 * report user results through postOpened, postClosed and postSelected, which queue the listener
 * calls on the main looper instead of calling them directly.
 */
package app.dialog2;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.Serializable;
import java.util.Map;

import jp.co.draratro.promobile.zero.R;
import logging.Logger2;
import logging.LoggerFactory;

/**
 * ダイアログの基本クラス。 ダイアログを抽象化するための生成、表示、非表示、閉じるボタンの処理を提供する
 */
public class BaseDialog implements View.OnTouchListener {
    private static final Logger2 LOG = LoggerFactory.getLogger(BaseDialog.class);

    /**
     * Container passed in by the caller; between show and dismiss its tag refers to this dialog.
     */
    private final ViewGroup rootView;
    /**
     * Shared layout found inside rootView or inflated into it, so dialogs built on the same
     * container use one instance.
     */
    private ViewGroup rootLayout;
    /**
     * Slot inside rootLayout that holds this dialog's content; show and dismiss toggle its
     * visibility.
     */
    private ViewGroup baseLayout;
    protected final ViewGroup contentView;
    private Bundle extras;
    private String tag;
    private boolean cancelable;
    private boolean autoDismiss;
    /**
     * Starts as an EmptyLifecycleListener, so the notify methods can call it unconditionally.
     */
    private DialogLifecycleListener lifecycleListener;
    /**
     * Has no default; setSelectionListener must be called before a subclass uses postSelected.
     */
    private DialogSelectionListener selectionListener;

    /**
     * Creates a dialog without a tag, so getTag2 returns null for it.
     */
    public BaseDialog(ViewGroup viewGroup, int contentViewResId, int baseLayoutResId) {
        this(viewGroup, contentViewResId, baseLayoutResId, null);
    }

    public BaseDialog(ViewGroup viewGroup, int contentViewResId, int baseLayoutResId, String tag) {
        rootView = viewGroup;
        if((rootLayout = rootView.findViewById(R.id.dialog_root_layout)) == null) {
            // inflate with a parent attaches the layout and returns the parent, so rootLayout
            // becomes viewGroup itself; the later findViewById still finds the slot because it
            // searches all descendants.
            rootLayout = (ViewGroup) LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_dialog_base, viewGroup);
        }
        baseLayout = rootLayout.findViewById(baseLayoutResId);
        // A dedicated slot is emptied first, so it holds only this dialog's content, while the
        // shared dialog_base_layout keeps the children of other dialogs.
        if(baseLayoutResId != R.id.dialog_base_layout) {
            baseLayout.removeAllViews();
        }

        if(R.id.dialog_base_layout == baseLayoutResId) {
            // In the shared slot the content is inflated unattached and then added, so contentView
            // is the content's own root and dismiss can remove just that view.
            contentView = (ViewGroup) LayoutInflater.from(viewGroup.getContext()).inflate(contentViewResId, baseLayout, false);
            baseLayout.addView(contentView);
        } else {
            // Inflating with attachment returns baseLayout itself, so in this branch contentView
            // is the slot view.
            contentView = (ViewGroup) LayoutInflater.from(viewGroup.getContext()).inflate(contentViewResId, baseLayout);
        }
        extras = new Bundle();
        cancelable = true;
        autoDismiss = false;
        lifecycleListener = new EmptyLifecycleListener();
        this.tag = tag;
    }

    private void notifyOpened() {
        lifecycleListener.onOpened(this);
    }

    private void notifyClosed() {
        lifecycleListener.onClosed(this);
    }

    /**
     * @param selected ユーザーが選択したアイテム
     */
    private void notifySelected(Serializable selected) {
        selectionListener.onSelected(this, selected);
    }

    private void notifyClosing() {
        onClosing();
        lifecycleListener.onClosing(this);
    }

    /**
     * ダイアログを表示し最前面へ移動させる
     */
    public void show() {
        // onShowing runs before anything becomes visible.
        onShowing();
        rootView.setTag(this);
        baseLayout.setVisibility(View.VISIBLE);
        rootView.setVisibility(View.VISIBLE);
    }

    protected final void postOpened() {
        // Posting defers the listener call until after the current main-thread work, such as the
        // click that triggered it; postClosed and postSelected behave the same way.
        new Handler(Looper.getMainLooper()).post(() -> notifyOpened());
    }

    protected final void postClosed() {
        new Handler(Looper.getMainLooper()).post(() -> notifyClosed());
    }

    protected final void postSelected(Serializable selected) {
        new Handler(Looper.getMainLooper()).post(() -> notifySelected(selected));
    }

    /**
     * ダイアログを非表示にし最背面へ移動させる
     */
    public void dismiss() {
        // The tag is cleared first, so rootView stops referring to this dialog even when the
        // ProgressStackDialog branch returns early.
        rootView.setTag(null);
        if (this instanceof NotifyDialog){
            // Notify dialogs share dialog_base_layout with others, so only this content is
            // removed, and the slot is hidden only when no children remain.
            contentView.removeAllViews();
            baseLayout.removeView(contentView);
            if (baseLayout.getChildCount() <= 0) {
                baseLayout.setVisibility(View.GONE);
            }
        } else if (this instanceof ProgressStackDialog){
            // ProgressStackDialog keeps its outstanding tags in contentView's tag; while any
            // remain, the views stay visible, e.g. two tags shown and one dismissed leaves one
            // entry and returns here.
            Map map = (Map) contentView.getTag();
            if (map != null && map.size() != 0) {
                return;
            }
            // With the last tag gone, the map is dropped so the next show starts a new one.
            contentView.setTag(null);
            contentView.removeAllViews();
            baseLayout.removeAllViews();
            baseLayout.setVisibility(View.GONE);
        } else {
            contentView.removeAllViews();
            baseLayout.removeAllViews();
            baseLayout.setVisibility(View.GONE);
        }
    }

    /**
     * ダイアログを閉じる
     */
    public final void cancel() {
        if (isCancelable()) {
            // onClosing is posted while dismiss runs at once, so when called on the main thread,
            // as from onTouch, both onClosing callbacks run after the views are already removed.
            new Handler(Looper.getMainLooper()).post(() -> notifyClosing());
            dismiss();
        }
    }

    protected final View findContentView(int resId) {
        return contentView.findViewById(resId);
    }

    /**
     * Returns the constructor's tag, separate from any View tag; ProgressStackDialog keys its map
     * by it.
     */
    public String getTag2() {
        return tag;
    }

    protected final String getString2(int resId) {
        return contentView.getContext().getString(resId);
    }

    protected final String getFormattedString(int resId, Object... format) {
        return contentView.getContext().getString(resId, format);
    }

    public boolean isCancelable() {
        return cancelable;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Reacting only to ACTION_UP gives one cancel per gesture instead of one per move event.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            cancel();
        }
        // イベントの伝達を抑制する
        return true;
    }

    /**
     * ダイアログが閉じられる前処理を行う
     */
    protected void onClosing() {
    }

    /**
     * ダイアログが表示される前処理を行う
     */
    protected void onShowing() {
    }

    public BaseDialog setLifecycleListener(DialogLifecycleListener listener) {
        lifecycleListener = listener;
        return this;
    }

    public BaseDialog setCancelable(boolean value) {
        cancelable = value;
        return this;
    }

    public BaseDialog setAutoDismiss(boolean value) {
        autoDismiss = value;
        return this;
    }

    /**
     * Makes this dialog the touch handler of the blocker view, or of the whole content when
     * blockerViewResId is 0, so a finished tap there calls cancel.
     */
    protected void setTouchBlocker(int blockerViewResId, int view) {
        if(blockerViewResId != 0) {
            contentView.findViewById(blockerViewResId).setOnTouchListener(this);
        } else {
            contentView.setOnTouchListener(this);
        }
        // The inner view, looked up inside the blocker, consumes its own touches, so taps on the
        // dialog body never reach the blocker's cancel handler.
        if(view != 0) {
            contentView.findViewById(blockerViewResId).findViewById(view).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return true;
                }
            });
        }
    }

    public BaseDialog setSelectionListener(DialogSelectionListener selectionListener) {
        this.selectionListener = selectionListener;
        return this;
    }

    /**
     * 選択時の処理を行う
     */
    public interface DialogSelectionListener {
        /**
         * @param dialog 選択を行ったダイアログ
         * @param selected ユーザーが選択したアイテム
         */
        void onSelected(BaseDialog dialog, Serializable selected);
    }

    /**
     * ダイアログの動作イベントを受け取るリスナ
     */
    public interface DialogLifecycleListener {
        void onOpened(BaseDialog dialog);
        void onClosing(BaseDialog dialog);
        void onClosed(BaseDialog dialog);
    }
}

/*
 * Forwards touches that fall outside a dialog's content area to Dialog.onTouchEvent. The
 * constructor keeps the left and top of a rect as an offset, and onTouch adds the content view's
 * own position to it to get the content bounds in the touched view's coordinates.
 */
package app.dialog;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class DialogTouchOutsideListener implements View.OnTouchListener {
    public DialogTouchOutsideListener(Dialog dialog, Rect rect) {
        this.dialog = dialog;
        this.left = rect.left;
        this.top = rect.top;
        this.touchSlop = ViewConfiguration.get(dialog.getContext()).getScaledWindowTouchSlop();
    }

    // Touches outside the content area are passed on to the dialog, an ACTION_UP becoming ACTION_OUTSIDE.
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        boolean z = false;
        View contentView = view.findViewById(android.R.id.content);
        int left2 = this.left + contentView.getLeft();
        int width = contentView.getWidth() + left2;
        int top2 = this.top + contentView.getTop();
        // For example, an offset of 100, 50 and content at 0, 0 sized 600x400 give bounds of
        // 100..700 by 50..450, so a touch at 20, 30 is outside.
        if (!new RectF((float) left2, (float) top2, (float) width, (float) (contentView.getHeight() + top2)).contains(motionEvent.getX(), motionEvent.getY())) {
            // The copy is altered and passed on so the original event stays unchanged, and it is
            // recycled after the dialog has handled it.
            MotionEvent copy = MotionEvent.obtain(motionEvent);
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                copy.setAction(MotionEvent.ACTION_OUTSIDE);
            }
            view.performClick();
            z = this.dialog.onTouchEvent(copy);
            copy.recycle();
        }
        // Inside touches return false, so the view handles them itself.
        return z;
    }

    private final Dialog dialog;
    private final int left;
    private final int top;
    private final int touchSlop;
}

/*
 * Reports a completed Back key press to an optional listener before the input method sees it, then
 * still passes the key on to the default handling, so the keyboard can close as usual.
 */
package jp.co.draratro.promobile.zero.common.ui.parts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

import logging.Logger2;
import logging.LoggerFactory;

public class KeyboardEditText extends AppCompatEditText {
    private static final Logger2 logger = LoggerFactory.getLogger(KeyboardEditText.class);

    private OnBackKeyListener listener;

    public KeyboardEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Only a short, uncanceled release triggers the listener, so one press notifies once.
            if (event.getAction() == KeyEvent.ACTION_UP
                    && !event.isLongPress()
                    && !event.isCanceled()) {
                if (listener != null) {
                    listener.onBackPressed();
                }
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }

    public void setKeyboardEditTextEventListener(OnBackKeyListener listener) {
        this.listener = listener;
    }

    public interface OnBackKeyListener {
        void onBackPressed();
    }

}

/*
 * Intercepts every touch event by returning true from onInterceptTouchEvent, so children are kept
 * from receiving touches and the gesture goes to this layout's own onTouchEvent.
 */
package jp.co.draratro.promobile.zero.common.ui.parts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import yd.Logger;
import yd.LoggerFactory;

public class TouchConsumingFrameLayout extends FrameLayout {

    private static final Logger logger = LoggerFactory.getLogger(TouchConsumingFrameLayout.class);

    public TouchConsumingFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }
}

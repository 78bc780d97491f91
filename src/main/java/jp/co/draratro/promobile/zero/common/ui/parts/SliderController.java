/*
 * Draws a straight track with a round indicator and turns drags along the track into position
 * changes on a 0..100 scale. Orientation is worked out on every call from the view's current size,
 * so one view can be laid out either way. onTouchEvent reports each move as the change since the
 * previous touch event. The indicator moves only when setIndicatorPosition is called, so the
 * listener works out the new position and passes it back. The coordinate of the last touch is the
 * only drag state kept between events.
 */
package jp.co.draratro.promobile.zero.common.ui.parts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import jp.co.draratro.promobile.zero.R;

/**
 * ズーム操作用のスライダー。
 * ドラッグした量を位置の変化量（0〜100 の尺度）として通知し、現在位置はインジケーターで表示する。
 * 縦長なら上方向、横長なら右方向が増加方向。
 */
public class SliderController extends View {

    /**
     * Full length of the track in position units. Dragging over the whole track changes the
     * position by this much.
     */
    private static final float MAX_POSITION = 100.0f;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Read once in the constructor and used both to inset the track ends and to size the drawn
     * circle.
     */
    private final float indicatorRadius;

    private SliderListener listener;
    /**
     * Not clamped; a value outside 0..100 places the circle beyond the ends of the track.
     */
    private float indicatorPosition = 0.0f;
    /**
     * Coordinate of the previous touch along the increasing direction. It is set on ACTION_DOWN
     * and replaced on every move, so each reported change covers one step only.
     */
    private float lastTouch;

    public interface SliderListener {
        /**
         * @param isTrackUpdate true when a drag starts, false when it ends
         */
        void onTrackUpdate(boolean isTrackUpdate);

        /**
         * @param progress change of position since the last call, in 0..100 units
         */
        void onPositionChanged(float progress);
    }

    public SliderController(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(ContextCompat.getColor(context, R.color.slider_track));
        trackPaint.setStrokeWidth(getResources().getDimension(R.dimen.slider_track_width));
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        indicatorPaint.setColor(ContextCompat.getColor(context, R.color.slider_indicator));
        indicatorRadius = getResources().getDimension(R.dimen.slider_indicator_radius);
    }

    /**
     * A null listener stops the notifications.
     */
    public void setSliderListener(SliderListener listener) {
        this.listener = listener;
    }

    /**
     * @param position current position, 0..100
     */
    public void setIndicatorPosition(float position) {
        indicatorPosition = position;
        invalidate();
    }

    private boolean isVertical() {
        // A square view counts as horizontal.
        return getHeight() > getWidth();
    }

    private float getTrackLength() {
        // Each end keeps one radius free so the circle fits at 0 and at 100; height 300 and radius
        // 20 give 260. The result goes negative when the view is smaller than the circle.
        return isVertical() ? getHeight() - 2 * indicatorRadius : getWidth() - 2 * indicatorRadius;
    }

    /**
     * Touch coordinate along the increasing direction: upwards when vertical, rightwards when
     * horizontal.
     */
    private float getTouchCoordinate(MotionEvent event) {
        // Flips Y because screen Y grows downwards; with height 300, a touch at y=50 gives 250.
        return isVertical() ? getHeight() - event.getY() : event.getX();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled slider does not consume the event, so the listener hears nothing and the
        // event goes to other handlers.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouch = getTouchCoordinate(event);
                // The drag stays with this view even if it leaves the slider's bounds.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) {
                    listener.onTrackUpdate(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE: {
                float touch = getTouchCoordinate(event);
                float length = getTrackLength();
                // With length 260, moving from 100 to 126 gives 26 / 260 * 100 = 10. A zero or
                // negative length gives 0 and avoids dividing by it.
                float delta = length > 0 ? (touch - lastTouch) / length * MAX_POSITION : 0.0f;
                lastTouch = touch;
                // A move with no change along the axis is not reported.
                if (delta != 0.0f && listener != null) {
                    listener.onPositionChanged(delta);
                }
                return true;
            }
            // Up and cancel both end the drag, so a cancelled gesture still reports
            // onTrackUpdate(false).
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onTrackUpdate(false);
                }
                return true;
            default:
                // Other actions, such as a second finger, are consumed so that the gesture stays
                // with this view.
                return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Clamped so that a view too small for the track draws the circle one radius in from the
        // start.
        float length = Math.max(0.0f, getTrackLength());
        // Radius 20, length 260 and position 50 give 20 + 130 = 150.
        float offset = indicatorRadius + length * indicatorPosition / MAX_POSITION;
        if (isVertical()) {
            float x = getWidth() / 2.0f;
            canvas.drawLine(x, indicatorRadius, x, getHeight() - indicatorRadius, trackPaint);
            // Measured up from the bottom so that 0 is at the bottom: with height 300, position 50
            // is drawn at y=150 and position 0 at y=280.
            canvas.drawCircle(x, getHeight() - offset, indicatorRadius, indicatorPaint);
        } else {
            float y = getHeight() / 2.0f;
            canvas.drawLine(indicatorRadius, y, getWidth() - indicatorRadius, y, trackPaint);
            canvas.drawCircle(offset, y, indicatorRadius, indicatorPaint);
        }
    }
}

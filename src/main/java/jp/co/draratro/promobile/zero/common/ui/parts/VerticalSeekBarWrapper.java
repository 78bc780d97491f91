/*
 * Sizes and places a VerticalSeekBar held as the first child so it spans the wrapper's padded
 * height. onMeasure measures the child, swapping the width and height specs when the bar draws
 * itself by view rotation. onSizeChanged then takes one of two paths. A rotated bar gets the inner
 * height as its length, is rotated about a top corner and is translated back into view, centred
 * across the width. An unrotated bar gets the inner height and is centred with a left margin.
 */
package jp.co.draratro.promobile.zero.common.ui.parts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;

/**
 * 子要素の VerticalSeekBar を、このレイアウトの大きさに合わせてサイズ変更/回転/位置調整して配置する FrameLayout。
 */
public class VerticalSeekBarWrapper extends FrameLayout {
    public VerticalSeekBarWrapper(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerticalSeekBarWrapper(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Pivots on the bar's top-left corner, or its top-right in right-to-left layout, since pivotX
     * equals the bar's length there. Only angles 90 and 270 set rotation and translation; any
     * other angle changes just the layout params and pivot.
     */
    private void layoutRotatedChild(int w, int h) {
        VerticalSeekBar seekbar = getChildSeekBar();
        if (seekbar == null) {
            return;
        }

        boolean isLayoutLeftToRight = (ViewCompat.getLayoutDirection(this) == View.LAYOUT_DIRECTION_LTR);
        int rotation = seekbar.getRotationAngle();

        int seekbarWidth = seekbar.getMeasuredWidth();
        int seekbarHeight = seekbar.getMeasuredHeight();
        int paddingHorizontal = getPaddingLeft() + getPaddingRight();
        int paddingVertical = getPaddingTop() + getPaddingBottom();
        int spaceWidth = Math.max(0, w - paddingHorizontal);

        // Once rotated, the bar's height is its horizontal extent, so this is half the leftover
        // width; e.g. inner width 100 and bar height 40 give 30.
        float translateSpace = (spaceWidth - seekbarHeight) * 0.5f;

        ViewGroup.LayoutParams lp = seekbar.getLayoutParams();
        lp.width = Math.max(0, h - paddingVertical);
        lp.height = LayoutParams.WRAP_CONTENT;
        seekbar.setLayoutParams(lp);
        seekbar.setPivotX(isLayoutLeftToRight ? 0.0f : Math.max(0, h - paddingVertical));
        seekbar.setPivotY(0.0f);

        switch (rotation) {
            case 90: {
                seekbar.setRotation(rotation);
                if (isLayoutLeftToRight) {
                    // Rotating 90 degrees about the top-left corner swings the bar to x from
                    // -height to 0, so shifting by height plus the gap puts it at 30..70 in the
                    // example above.
                    seekbar.setTranslationX(seekbarHeight + translateSpace);
                    seekbar.setTranslationY(0.0f);
                } else {
                    seekbar.setTranslationX(-translateSpace);
                    seekbar.setTranslationY(seekbarWidth);
                }
                break;
            }
            case 270: {
                seekbar.setRotation(rotation);
                if (isLayoutLeftToRight) {
                    // At 270 degrees the bar swings above the pivot to y from -width to 0, so it
                    // is pushed down by its measured width.
                    seekbar.setTranslationX(translateSpace);
                    seekbar.setTranslationY(seekbarWidth);
                } else {
                    seekbar.setTranslationX(-(seekbarHeight + translateSpace));
                    seekbar.setTranslationY(0.0f);
                }
                break;
            }
        }
    }

    private void layoutUnrotatedChild(int w, int h, int oldw, int oldh) {
        View childView = getChildSeekBar();
        if (childView != null) {
            int paddingHorizontal = getPaddingLeft() + getPaddingRight();
            int paddingVertical = getPaddingTop() + getPaddingBottom();

            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) childView.getLayoutParams();
            lp.width = LayoutParams.WRAP_CONTENT;
            lp.height = Math.max(0, h - paddingVertical);
            childView.setLayoutParams(lp);

            // Zero specs are UNSPECIFIED, so this pass gives the bar's natural width, which is
            // kept for centring before the constrained pass.
            childView.measure(0, 0);
            int desiredWidth = childView.getMeasuredWidth();

            childView.measure(
                    MeasureSpec.makeMeasureSpec(Math.max(0, w - paddingHorizontal), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(Math.max(0, h - paddingVertical), MeasureSpec.EXACTLY));

            // 横方向は中央寄せ
            lp.gravity = Gravity.TOP | Gravity.LEFT;
            // E.g. inner width 100 and natural width 40 give a 30 pixel margin; a bar wider than
            // the space gets a negative margin.
            lp.leftMargin = (Math.max(0, w - paddingHorizontal) - desiredWidth) / 2;
            childView.setLayoutParams(lp);
        }

        // The parent's onSizeChanged is reached only through this helper or sizeRotatedChild,
        // because onSizeChanged here does not call it.
        super.onSizeChanged(w, h, oldw, oldh);
    }

    private void sizeRotatedChild(int w, int h, int oldw, int oldh) {
        View childView = getChildSeekBar();
        if (childView != null) {
            int paddingHorizontal = getPaddingLeft() + getPaddingRight();
            int paddingVertical = getPaddingTop() + getPaddingBottom();

            // The specs are swapped: the length is exactly the inner height and the thickness is
            // at most the inner width, so layoutRotatedChild reads fresh measured sizes.
            childView.measure(
                    MeasureSpec.makeMeasureSpec(Math.max(0, h - paddingVertical), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(0, w - paddingHorizontal), MeasureSpec.AT_MOST));
        }
        layoutRotatedChild(w, h);

        super.onSizeChanged(w, h, oldw, oldh);
    }

    private boolean isChildRotated() {
        VerticalSeekBar childView = getChildSeekBar();
        return (childView != null) && childView.useViewRotation();
    }

    private VerticalSeekBar getChildSeekBar() {
        // Only the first child counts, and only when it is a VerticalSeekBar; otherwise callers
        // get null and fall back or do nothing.
        View child = (getChildCount() > 0) ? getChildAt(0) : null;
        return (child instanceof VerticalSeekBar) ? (VerticalSeekBar) child : null;
    }

    /**
     * Reapplies the rotated placement at the current size without waiting for a size change, using
     * the bar's last measured size.
     */
    void relayoutChild() {
        layoutRotatedChild(getWidth(), getHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        VerticalSeekBar childView = getChildSeekBar();
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        if ((childView == null) || (wMode == MeasureSpec.EXACTLY)) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int paddingHorizontal = getPaddingLeft() + getPaddingRight();
        int paddingVertical = getPaddingTop() + getPaddingBottom();

        int childMeasureWidthSpec = MeasureSpec.makeMeasureSpec(Math.max(0, w - paddingHorizontal), wMode);
        int childMeasureHeightSpec = MeasureSpec.makeMeasureSpec(Math.max(0, h - paddingVertical), hMode);

        int desiredWidth;
        int desiredHeight;
        if (isChildRotated()) {
            // 回転表示するため幅と高さを入れ替えて計測する
            childView.measure(childMeasureHeightSpec, childMeasureWidthSpec);
            // E.g. a rotated bar measuring 500 by 48 makes the wrapper want 48 wide and 500 tall,
            // plus padding.
            desiredWidth = childView.getMeasuredHeight();
            desiredHeight = childView.getMeasuredWidth();
        } else {
            childView.measure(childMeasureWidthSpec, childMeasureHeightSpec);
            desiredWidth = childView.getMeasuredWidth();
            desiredHeight = childView.getMeasuredHeight();
        }
        setMeasuredDimension(
                resolveSizeAndState(desiredWidth + paddingHorizontal, widthMeasureSpec, 0),
                resolveSizeAndState(desiredHeight + paddingVertical, heightMeasureSpec, 0));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (isChildRotated()) {
            sizeRotatedChild(w, h, oldw, oldh);
        } else {
            layoutUnrotatedChild(w, h, oldw, oldh);
        }
    }
}

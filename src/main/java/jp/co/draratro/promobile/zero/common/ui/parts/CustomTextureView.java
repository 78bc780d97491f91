/*
 * Measures like a normal TextureView, then shrinks one side so the measured size matches
 * aspectRatio (16:9 by default) within a 1% tolerance. setVideoWidthHeightRatio changes the ratio
 * and requests a new layout.
 */
package jp.co.draratro.promobile.zero.common.ui.parts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class CustomTextureView extends TextureView {
    private float aspectRatio = 16 / 9f;

    public CustomTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        if (aspectRatio != 0) {
            int viewWidth = width;
            int viewHeight = height;

            // viewDiff compares the target ratio with the view's ratio: a 1080x1080 view gives
            // 0.78, so height becomes (int)(1080 / 1.778) = 607, while a wider view gets a
            // narrower width instead.
            float viewDiff = aspectRatio / ((float) viewWidth / (float) viewHeight) - 1;

            if (viewDiff > 0.01f) {
                height = (int) (viewWidth / aspectRatio);
            } else if (viewDiff < -0.01f) {
                width = (int) (viewHeight * aspectRatio);
            }
        }

        setMeasuredDimension(width, height);
    }

    public void setVideoWidthHeightRatio(float ratio) {
        if (aspectRatio != ratio) {
            aspectRatio = ratio;
            requestLayout();
        }
    }
}

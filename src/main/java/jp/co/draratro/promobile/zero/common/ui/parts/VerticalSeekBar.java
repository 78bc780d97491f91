package jp.co.draratro.promobile.zero.common.ui.parts;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * VerticalSeekBarWrapper の子として縦向きに表示する SeekBar。
 * 回転と配置はラッパーが View の回転で行う。
 */
public class VerticalSeekBar extends AppCompatSeekBar {
    /**
     * Turned by 270 degrees, so the minimum is at the bottom and the maximum at the top.
     */
    private static final int ROTATION_ANGLE = 270;

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getRotationAngle() {
        return ROTATION_ANGLE;
    }

    /**
     * The wrapper turns this view with View rotation, so touches arrive already mapped onto the
     * bar's own axis and the SeekBar handles them as usual.
     */
    public boolean useViewRotation() {
        return true;
    }
}

/*
 * Shows a two-channel level meter as a row of six segment bitmaps per channel, each segment lit or
 * dark by comparing the channel's level with a fixed threshold. While attached to a window the
 * view listens to AudioRecorder. onConfigure starts a worker thread, which onData feeds with each
 * recorded buffer, and the worker's callbacks keep a running maximum per channel in peakLevels. At
 * each interval callback those maxima become displayLevels and are reset, and postInvalidate lets
 * onDraw redraw on the UI thread. Both level arrays are shared between the worker and the UI
 * thread.
 */
package jp.co.draratro.promobile.zero.common.ui.parts.audiolevelmeter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import solberen.SolbeRenThread;
import app.util.BitmapUtil;
import app.audio2.AudioRecorder;

import java.nio.ByteBuffer;

import jp.co.draratro.promobile.zero.R;

import yd.Logger;
import yd.LoggerFactory;

public class AudioLevelMeter extends View implements AudioRecorder.RecordingListener {
    private static final Logger logger = LoggerFactory.getLogger(AudioLevelMeter.class);

    /**
     * Segment i is lit when the level is at least levelThresholds[i]; e.g. a level of 85 lights
     * segments 0 to 2 and leaves 3 to 5 dark.
     */
    private static final double[] levelThresholds = {23.0, 73.0, 83.0, 93.0, 101.0, 107.0};
    private int backgroundColor;
    private Paint paint;
    private Bitmap normalLeftEndBitmap;
    private Bitmap darkLeftEndBitmap;
    private Bitmap normalBitmap;
    private Bitmap darkBitmap;
    private Bitmap peakBitmap;
    private Bitmap peakDarkBitmap;
    private float partWidth;
    private float endPartWidth;
    private int channel0Top;
    private int channel1Top;
    /**
     * Highest values seen in the current interval, written by the worker callbacks; indexes 0 and
     * 1 are the two channels.
     */
    private float[] peakLevels = new float[2];
    private float[] displayLevels = new float[2];
    private SolbeRenThread levelWorker;

    private Bitmap loadScaledBitmap(Context context, int width, int height, int resourceId) {
        Bitmap bitmap = BitmapUtil.getBitmap(context, resourceId);
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        // createScaledBitmap can return the source itself when no scaling is needed, so the source
        // is recycled only when a different bitmap came back.
        if (!bitmap.equals(scaledBitmap)) {
            bitmap.recycle();
        }

        return scaledBitmap;
    }

    private void drawChannel(Canvas canvas, float top, double level) {
        float left;

        for (int i = 0; i < levelThresholds.length; i++) {
            // Segment 0 is the narrower end piece at x 0, and later segments follow it at a fixed
            // pitch; e.g. end width 10 and part width 20 put segment 3 at 10 + 20 * 2 = 50.
            left = (i <= 0) ? 0.0f : (endPartWidth + partWidth * (i - 1));
            if (i <= 0) {
                canvas.drawBitmap((levelThresholds[i] <= level) ? normalLeftEndBitmap : darkLeftEndBitmap, left, top, paint);
            } else if (i < levelThresholds.length-1) {
                canvas.drawBitmap((levelThresholds[i] <= level) ? normalBitmap : darkBitmap, left, top, paint);
            } else {
                // The last segment uses the peak pair of bitmaps.
                canvas.drawBitmap((levelThresholds[i] <= level) ? peakBitmap : peakDarkBitmap, left, top, paint);
            }
        }
    }

    private void initResources(Context context) {
        peakLevels[0] = 0.0f;
        peakLevels[1] = 0.0f;
        displayLevels[0] = 0.0f;
        displayLevels[1] = 0.0f;

        backgroundColor = ContextCompat.getColor(context, R.color.zero_color_transparency);
        paint = new Paint();

        partWidth = context.getResources().getDimensionPixelSize(R.dimen.camera_audio_level_meter_parts_width);
        endPartWidth = context.getResources().getDimensionPixelSize(R.dimen.camera_audio_level_meter_parts_end_width);
        int partHeight = context.getResources().getDimensionPixelSize(R.dimen.camera_audio_level_meter_parts_height);
        channel0Top = 0;
        // Channel 1 starts one segment height plus the spacing below channel 0.
        channel1Top = partHeight + context.getResources().getDimensionPixelSize(R.dimen.camera_audio_level_meter_parts_space);

        normalLeftEndBitmap = loadScaledBitmap(context, (int) endPartWidth, partHeight, R.drawable.ic_img_audio_meter_normal_left_end);
        darkLeftEndBitmap = loadScaledBitmap(context, (int) endPartWidth, partHeight, R.drawable.ic_img_audio_meter_dark_left_end);
        normalBitmap = loadScaledBitmap(context, (int) partWidth, partHeight, R.drawable.ic_img_audio_meter_normal);
        darkBitmap = loadScaledBitmap(context, (int) partWidth, partHeight, R.drawable.ic_img_audio_meter_dark);
        peakBitmap = loadScaledBitmap(context, (int) partWidth, partHeight, R.drawable.ic_img_audio_meter_peak);
        peakDarkBitmap = loadScaledBitmap(context, (int) partWidth, partHeight, R.drawable.ic_img_audio_meter_peak_dark);

        levelWorker = null;
    }

    @Override
    public void onConfigure(int sampleRate, int encoding, int channels, int inputBufferSize) {
        // A worker from an earlier configuration is interrupted before a new one replaces it.
        if (levelWorker != null) {
            levelWorker.interrupt();
        }

        levelWorker = new SolbeRenThread(sampleRate, encoding, channels, inputBufferSize, 200L) {
            @Override
            protected void onInterval() {
                // 区間内のピーク値を表示値として確定し、次の区間に備えてリセットする
                for (int i = 0; i < peakLevels.length; i++) {
                    displayLevels[i] = peakLevels[i];
                    peakLevels[i] = 0.0f;
                }

                postInvalidate();
            }

            @Override
            protected void onDbaResult(double[] dbaValues) {
                // Keeps the larger of the stored peak and the new value, so each interval ends
                // holding its maximum.
                peakLevels[0] = (peakLevels[0] < dbaValues[0]) ? (float) dbaValues[0] : peakLevels[0];
                peakLevels[1] = (peakLevels[1] < dbaValues[1]) ? (float) dbaValues[1] : peakLevels[1];
            }
        };
        levelWorker.start();
    }

    @Override
    public void onData(int channels, ByteBuffer buffer, long timestamp) {
        // Buffers that arrive before onConfigure or after onStop are dropped.
        if (levelWorker != null) {
            levelWorker.enqueue(buffer);
        }
    }

    @Override
    public void onStop() {
        if (levelWorker != null) {
            levelWorker.interrupt();
            levelWorker = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        logger.debug("onAttachedToWindow");
        AudioRecorder.addListener(this, false);
    }

    @Override
    protected void onDetachedFromWindow() {
        logger.debug("onDetachedFromWindow");
        AudioRecorder.removeListener(this);
        super.onDetachedFromWindow();
    }

    public AudioLevelMeter(Context context, AttributeSet attrs) {
        super(context, attrs);
        initResources(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawing is skipped while the view has no size.
        if ((0 < getWidth()) && (0 < getHeight())) {
            canvas.drawColor(backgroundColor);
            drawChannel(canvas, channel0Top, displayLevels[0]);
            drawChannel(canvas, channel1Top, displayLevels[1]);
        }
    }
}

/*
 * Shows a panel that can be dragged and resized and that plots the last 60 one-second samples as a
 * filled bitrate area, a target-bitrate line, a filled QoS-loss area and an RTT line.
 * startRecording enables sampling and starts a new BitrateFileWriter; setValue hands each
 * OpusStreamInfo to the inner GraphView, which keeps the largest QoS loss and RTT seen in each
 * second, adds one history point per second, redraws and queues the same sample for the file.
 * stopRecording clears the histories and closes the writer. The touch handlers share the start
 * fields and panelPos, and save panelPos to GlobalDataStore on release; restorePosition reads it
 * back.
 */
package jp.co.draratro.promobile.zero.common.ui.parts.bitrategraph;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import app.util.AppConfig;
import app.util.FloatUtils;
import appconfig.GlobalDataStore;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import jp.co.draratro.promobile.zero.R;
import jp.co.draratro.promobile.zero.common.data.classes.BitrateGraphPanelPosData;
import jp.co.draratro.promobile.zero.common.data.classes.Key;
import media.opus.OpusStreamInfo;

import logging.Logger2;
import logging.LoggerFactory;

public class BitrateGraph extends FrameLayout {
    private static final Logger2 LOG = LoggerFactory.getLogger(BitrateGraph.class);

    private int getColor(int colorResourceId) {
        return androidx.core.content.ContextCompat.getColor(getContext(), colorResourceId);
    }

    /**
     * Read from AppConfig on every call, so a change takes effect at the next draw or resize.
     */
    private boolean isRttEnabled() {
        return AppConfig.getInstance().isDisplayRtt();
    }

    private boolean isTargetBitrateEnabled() {
        return AppConfig.getInstance().isDisplayTargetrate();
    }

    /**
     * The four history lists always hold exactly 60 entries: they are filled with zeros here,
     * reset swaps every entry for zero, and addSample removes the oldest before appending. onDraw
     * indexes 0 to 59 and relies on this.
     */
    private class GraphView extends View {

        /**
         * Largest values seen since the last one-second point; cleared after each point is added.
         */
        private float pendingQosLoss;
        private float pendingRtt;
        private final Paint gridPaint;

        private final Path bitratePath;
        private final Paint bitratePaint;

        /**
         * Holds four floats per segment for drawLines; 60 points drawn as a connected line need 59
         * segments, so 240 floats is enough.
         */
        private final FloatBuffer targetBitrateBuffer;
        private final Paint targetBitratePaint;

        private final Path qosPath;
        private final Paint qosPaint;

        private final FloatBuffer rttBuffer;
        private final Paint rttPaint;

        private final List<Double> bitrateHistory;
        private final List<Double> targetBitrateHistory;
        private final List<Double> rttHistory;
        private final List<Integer> qosLossHistory;

        private float plotWidth = 0.0f;
        private float viewHeight = 0.0f;
        private float leftMargin = 0.0f;
        private float columnWidth;
        private float viewWidth = 0.0f;
        private float plotHeight = 0.0f;
        private final float sideMargin;
        private final float lineWidth;

        private float line1Top = 0.0f;
        private float line1Bottom = 0.0f;
        private float line2Top = 0.0f;
        private float line2Bottom = 0.0f;
        private float line3Top = 0.0f;
        private float line3Bottom = 0.0f;
        /**
         * Top of the value scale; zero means unknown, and then onDraw draws the grid only.
         */
        private float maxBitrate = 0.0f;

        private long lastSampleTimeUsec;

        public GraphView(Context context) {
            super(context);
            gridPaint = new Paint();
            gridPaint.setAntiAlias(true);
            gridPaint.setColor(getColor(R.color.zero_color_graph_line));

            bitratePath = new Path();
            bitratePaint = new Paint();
            bitratePaint.setStyle(Paint.Style.FILL_AND_STROKE);
            bitratePaint.setAntiAlias(true);
            bitratePaint.setColor(getColor(R.color.zero_color_graph_bitrate_value));

            targetBitrateBuffer = FloatBuffer.allocate(60 * 4);
            targetBitratePaint = new Paint();
            targetBitratePaint.setStyle(Paint.Style.STROKE);
            targetBitratePaint.setAntiAlias(true);
            targetBitratePaint.setStrokeWidth(2.0f);
            targetBitratePaint.setColor(getColor(R.color.zero_color_graph_targetbitrate));

            qosPath = new Path();
            qosPaint = new Paint();
            qosPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            qosPaint.setAntiAlias(true);
            qosPaint.setColor(getColor(R.color.zero_color_graph_qosloss_value));

            rttBuffer = FloatBuffer.allocate(60 * 4);
            rttPaint = new Paint();
            rttPaint.setStyle(Paint.Style.STROKE);
            rttPaint.setAntiAlias(true);
            rttPaint.setStrokeWidth(2.0f);
            rttPaint.setColor(getColor(R.color.zero_color_graph_rtt_value));

            sideMargin = getResources().getDimensionPixelSize(R.dimen.camera_bitrate_graph_side_margin);
            lineWidth = getResources().getDimensionPixelSize(R.dimen.camera_bitrate_graph_line_width);

            maxBitrate = 0.0f;

            bitrateHistory = new ArrayList<>();
            targetBitrateHistory = new ArrayList<>();
            rttHistory = new ArrayList<>();

            pendingQosLoss = 0.0f;
            pendingRtt = 0.0f;
            qosLossHistory = new ArrayList<>(60);
            for (int i = 0; i < 60; ++i) {
                bitrateHistory.add(0.0);
                targetBitrateHistory.add(0.0);
                rttHistory.add(0.0);
                qosLossHistory.add(0);
            }
        }

        /**
         * Removing from the front and appending 60 times replaces every entry with zero while
         * keeping the size at 60. Zeroing lastSampleTimeUsec and maxBitrate makes the next sample
         * record a point and set the scale again.
         */
        public void reset() {
            for (int i = 0; i < 60; ++i) {
                bitrateHistory.remove(0);
                bitrateHistory.add(0.0);
                targetBitrateHistory.remove(0);
                targetBitrateHistory.add(0.0);
                rttHistory.remove(0);
                rttHistory.add(0.0);
                qosLossHistory.remove(0);
                qosLossHistory.add(0);
            }
            lastSampleTimeUsec = 0;
            maxBitrate = 0.0f;
            memoryText.setText("");
            rttText.setText("");
            videoWidth = 0;
            videoHeight = 0;
            invalidate();
        }

        /**
         * getVolume() is used as QoS loss, getBitrate() as RTT, getFrameSize() as bitrate,
         * getChannelCount() as target bitrate, getSampleRate() as the scale source and
         * getStartTime() as time in microseconds.
         */
        public void addSample(OpusStreamInfo info) {
            if (pendingQosLoss < info.getVolume()) {
                // QosLossが最大のものをピックアップし表示に用いる
                pendingQosLoss = info.getVolume();
            }

            if (pendingRtt < info.getBitrate()) {
                pendingRtt = info.getBitrate();
            }

            // 1 秒毎に履歴へ追加する
            if (1000000L <= info.getStartTime() - lastSampleTimeUsec) {
                lastSampleTimeUsec = info.getStartTime();

                // The scale comes from the first recorded sample unless setMaxBitrate has already
                // set it.
                if (maxBitrate <= 0.0f) {
                    showMaxBitrate(info.getSampleRate());
                }

                if (60 <= bitrateHistory.size()) {
                    bitrateHistory.remove(0);
                }
                bitrateHistory.add(info.getFrameSize() * 1.0);

                if (60 <= targetBitrateHistory.size()) {
                    targetBitrateHistory.remove(0);
                }
                targetBitrateHistory.add(info.getChannelCount() * 1.0);

                if (60 <= rttHistory.size()) {
                    rttHistory.remove(0);
                }

                rttHistory.add(pendingRtt * 1.0);

                if (60 <= qosLossHistory.size()) {
                    qosLossHistory.remove(0);
                }

                // Loss is stored as a whole percent, truncated: 0.257 gives 25. Any loss above
                // zero that truncates to 0, such as 0.004, is raised to 1 so it stays visible.
                int qosLoss = (int) (pendingQosLoss * 100.0f);
                if ((0.0f < pendingQosLoss) && (qosLoss <= 0)) {
                    qosLoss = 1;
                }

                qosLossHistory.add(qosLoss);

                invalidate();

                if (null != fileWriter) {
                    // The file gets the same values as the graph, including the maximum QoS loss
                    // of the second rather than the last reading.
                    fileWriter.enqueueSample(info.getStartTime(), info.getChannelCount(), info.getFrameSize(), pendingQosLoss);
                }

                pendingQosLoss = 0.0f;
                pendingRtt = 0.0f;
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // Sizes are known only after onLayout; before that nothing is drawn.
            if ((plotWidth <= 0.0f) || (viewHeight <= 0.0f)) {
                return;
            }

            canvas.drawRect(0.0f, line1Top, plotWidth, line1Bottom, gridPaint);
            canvas.drawRect(0.0f, line2Top, plotWidth, line2Bottom, gridPaint);
            canvas.drawRect(0.0f, line3Top, plotWidth, line3Bottom, gridPaint);

            // Also keeps the divisions below from dividing by zero.
            if (maxBitrate <= 0.0f) {
                return;
            }

            try {
                // Paths and buffers are refilled from scratch on each draw; clear() moves the
                // buffer position back to 0 so the puts overwrite the last frame's points.
                bitratePath.reset();
                ((Buffer) targetBitrateBuffer).clear();
                ((Buffer) rttBuffer).clear();
                qosPath.reset();

                for (int i = 0; i < 60; i++) {
                    double x = leftMargin + columnWidth * i;
                    // Value scaled to the plot height, clamped, then flipped because canvas y
                    // grows downward. With maxBitrate 6,000,000, plotHeight 200 and a value of
                    // 3,000,000, y1 is 100 before and after the flip.
                    float y1 = (float) (bitrateHistory.get(i) / maxBitrate * plotHeight);
                    if (plotHeight < y1) {
                        y1 = plotHeight;
                    } else if (y1 < 0.0f) {
                        y1 = 0.0f;
                    }
                    y1 = plotHeight - y1;

                    if (i == 0) {
                        bitratePath.moveTo((float) x, y1);
                    } else {
                        bitratePath.lineTo((float) x, y1);
                    }

                    float y2 = (float) (targetBitrateHistory.get(i) / maxBitrate * plotHeight);
                    if (plotHeight < y2) {
                        y2 = plotHeight;
                    } else if (y2 < 0.0f) {
                        y2 = 0.0f;
                    }
                    y2 = plotHeight - y2;

                    targetBitrateBuffer.put((float) x);
                    targetBitrateBuffer.put((float) y2);
                    // Inner points are written twice so that each one ends one segment and starts
                    // the next; the first and last points are written once.
                    if ((0 < i) && (i < 59)) {
                        targetBitrateBuffer.put((float) x);
                        targetBitrateBuffer.put((float) y2);
                    }

                    int qosLoss = qosLossHistory.get(i);
                    if (qosLoss < 0) {
                        qosLoss = 0;
                    } else if (100 < qosLoss) {
                        qosLoss = 100;
                    }
                    // 0% loss sits at the bottom (plotHeight) and 100% at the top; with plotHeight
                    // 200, 25% gives 150.
                    float y3 = (float) (plotHeight * (100 - qosLoss) * 0.01f);
                    if (i == 0) {
                        qosPath.moveTo((float) x, y3);
                    } else {
                        qosPath.lineTo((float) x, y3);
                    }

                    // RTT は 0 ~ 300 msec の範囲で表示する
                    double rtt = rttHistory.get(i) / 1000.0;
                    if (rtt < 0.0) {
                        rtt = 0.0;
                    } else if (300 <= rtt) {
                        rtt = 300;
                    }
                    // With plotHeight 200, a stored value of 150,000 becomes 150 and is drawn at
                    // 100.
                    float y4 = (float) (plotHeight * (1.0 - (rtt / 300)));

                    rttBuffer.put((float) x);
                    rttBuffer.put((float) y4);
                    if ((0 < i) && (i < 59)) {
                        rttBuffer.put((float) x);
                        rttBuffer.put((float) y4);
                    }
                }
                // Dropping to the baseline at the last column and back to the left margin before
                // close() turns the line into a filled area.
                bitratePath.lineTo((float) (leftMargin + columnWidth * 59), plotHeight);
                bitratePath.lineTo((float) leftMargin, plotHeight);
                bitratePath.close();
                canvas.drawPath(bitratePath, bitratePaint);

                if (isRttEnabled()) {
                    canvas.drawLines(rttBuffer.array(), rttPaint);
                    // The label shows the newest point, converted the same way as the plot, and is
                    // only updated while RTT display is on.
                    String rttStr = "RTT: " + (int)(rttHistory.get(rttHistory.size() - 1)/1000.0) + "msec";
                    rttText.setText(rttStr);
                }

                if (isTargetBitrateEnabled()) {
                    canvas.drawLines(targetBitrateBuffer.array(), targetBitratePaint);
                }

                qosPath.lineTo((float) (leftMargin + columnWidth * 59), plotHeight);
                qosPath.lineTo((float) leftMargin, plotHeight);
                qosPath.close();
                canvas.drawPath(qosPath, qosPaint);
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
            }

        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            // Only a real size change recomputes the geometry.
            if (changed) {
                plotWidth = (right - left);
                viewHeight = (bottom - top);
                leftMargin = sideMargin;
                viewWidth = plotWidth;
                // One line width is kept below the plot so the bottom grid band, centred on
                // plotHeight, still fits in the view.
                plotHeight = viewHeight - lineWidth;
                // Sixty columns start at the side margin: with width 660 and margin 60,
                // columnWidth is 10 and points run from x 60 to 650.
                columnWidth = (viewWidth - leftMargin) / 60;

                // Each grid band is lineWidth thick and centred at a fixed fraction of plotHeight.
                line1Top = plotHeight * 0.16666667f - (lineWidth / 2.0f);
                line1Bottom = plotHeight * 0.16666667f + (lineWidth / 2.0f);
                line2Top = plotHeight * 0.58333333f - (lineWidth / 2.0f);
                line2Bottom = plotHeight * 0.58333333f + (lineWidth / 2.0f);
                line3Top = plotHeight * 1.0f - (lineWidth / 2.0f);
                line3Bottom = plotHeight * 1.0f + (lineWidth / 2.0f);
                invalidate();
            }
        }

        private void showMaxBitrate(int sampleRate) {
            // The scale is 120% of the given value: 5,000,000 gives a maxBitrate of 6,000,000.
            float bitrate = sampleRate * 1.2f; // 120%
            if (0.0f != FloatUtils.zeroSmallDifference(bitrate, maxBitrate)) {
                LOG.info("set max bitRate = " + bitrate);
                maxBitrate = bitrate;
            }

            // Integer division drops the fraction, so 5,500,000 shows as 5 followed by the unit
            // string and the video size from startRecording.
            String bitrateStr = (sampleRate / 1000 / 1000)
                    + getResources().getString(R.string._bitrate_graph_memory_unit);
            memoryText.setText(bitrateStr + "(" + videoWidth + "×" + videoHeight + ")");
        }
    }

    /**
     * Raw screen coordinates are used because they do not change as the panel itself moves under
     * the finger. The handler returns true so Android keeps sending the move and up events of the
     * same gesture.
     */
    private boolean moveGraph(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchStartRawX = event.getRawX();
                touchStartRawY = event.getRawY();
                viewStartX = getX();
                viewStartY = getY();
                startWidth = getWidth();
                startHeight = getHeight();
                panelPos.x = viewStartX;
                panelPos.y = viewStartY;
                panelPos.width = startWidth;
                panelPos.height = startHeight;
                break;
            case MotionEvent.ACTION_MOVE:
                // The new position is the start position plus the finger's travel since
                // ACTION_DOWN.
                panelPos.x = viewStartX + event.getRawX() - touchStartRawX;
                panelPos.y = viewStartY + event.getRawY() - touchStartRawY;
                // right is taken before the left clamp, and the right and bottom checks run last,
                // so they win when the panel is larger than its parent.
                float right = panelPos.x + panelPos.width;
                if (panelPos.x < 0) {
                    panelPos.x = 0;
                }
                if (panelPos.y < 0) {
                    panelPos.y = 0;
                }
                if (right > ((View) getParent()).getWidth()) {
                    panelPos.x = ((View) getParent()).getWidth() - panelPos.width;
                }
                if ((panelPos.y + panelPos.height) > ((View) getParent()).getHeight()) {
                    panelPos.y = ((View) getParent()).getHeight() - panelPos.height;
                }
                ViewGroup.LayoutParams p = getLayoutParams();
                p.height = panelPos.height;
                p.width = panelPos.width;
                setLayoutParams(p);
                setX(panelPos.x);
                setY(panelPos.y);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Saved on release so restorePosition can reuse the last position and size.
                GlobalDataStore.putGlobalData(Key.BITRATE_GRAPH_POS_DATA, panelPos);
                break;
        }
        return true;
    }

    /**
     * isResizeTop chooses which handle is dragged; width always grows to the right, and height
     * grows upward for the top handle or downward for the bottom one.
     */
    private boolean resizeGraph(Boolean isResizeTop, View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchStartRawX = event.getRawX();
                touchStartRawY = event.getRawY();
                viewStartX = getX();
                viewStartY = getY();
                startWidth = getWidth();
                startHeight = getHeight();
                panelPos.x = viewStartX;
                panelPos.y = viewStartY;
                panelPos.width = startWidth;
                panelPos.height = startHeight;
                break;
            case MotionEvent.ACTION_MOVE:
                float width = (float)startWidth + event.getRawX() - touchStartRawX;
                float height;

                // The minimum width grows by an extra amount while RTT is shown, leaving room for
                // its label.
                float minWidth = getResources().getDimension(R.dimen.camera_bitrate_graph_min_width);
                if (isRttEnabled()) {
                    minWidth += getResources().getDimension(R.dimen.camera_bitrate_graph_extra_min_width);
                }

                if (width < minWidth) { //最小幅未満
                    width = minWidth;
                }
                // Width is capped so the right edge stays inside the parent.
                if ((viewStartX + width) > ((View) getParent()).getWidth()) { //右端超え
                    width = ((View) getParent()).getWidth() - (int) viewStartX;
                }
                panelPos.width = (int)width;

                float minHeight = getResources().getDimension(R.dimen.camera_bitrate_graph_min_height);
                if (isResizeTop) {
                    // Dragging up makes rawY smaller, so height grows.
                    height = (float)startHeight + touchStartRawY - event.getRawY();
                    if (height < minHeight) { //最小高さ未満
                        height = minHeight;
                    }
                    // The bottom edge stays fixed and the top may not pass y 0. Example:
                    // viewStartY 100 and startHeight 200 dragged up by 150 gives height 350, which
                    // is cut to 300 with y at 0.
                    if ((viewStartY + startHeight - height) < 0) { //上端超え
                        height = viewStartY + startHeight;
                    }
                    panelPos.y = viewStartY + startHeight - (int) height;
                    panelPos.height = (int) height;
                    setY(panelPos.y);
                } else {
                    height = (float)startHeight + event.getRawY() - touchStartRawY;
                    if (height < minHeight) { //最小高さ未満
                        height = minHeight;
                    }
                    // The bottom handle is limited by the parent's height, the top handle by its
                    // top (y 0), both in the parent's own coordinates.
                    if ((viewStartY + height) > ((View) getParent()).getHeight()) { //下端超え
                        height = ((View) getParent()).getHeight() - viewStartY;
                    }
                    panelPos.height = (int) height;
                }
                ViewGroup.LayoutParams p = getLayoutParams();
                p.height = panelPos.height;
                p.width = panelPos.width;
                setLayoutParams(p);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                GlobalDataStore.putGlobalData(Key.BITRATE_GRAPH_POS_DATA, panelPos);
                break;
        }
        return true;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindMoveTouch(ImageButton button) {
        button.setOnTouchListener((v, event) -> moveGraph(v, event));
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindResizeTouch(ImageButton button, Boolean isResizeTop) {
        button.setOnTouchListener((v, event) -> resizeGraph(isResizeTop, v, event));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        ImageButton resizeTopButton = findViewById(R.id.expand_upper_right);
        bindResizeTouch(resizeTopButton, true);

        ImageButton resizeBottomButton = findViewById(R.id.expand_lower_right);
        bindResizeTouch(resizeBottomButton, false);

        ImageButton moveButton = findViewById(R.id.move_graph);
        bindMoveTouch(moveButton);
    }

    /**
     * graphView and the two labels are set in initViews; graphView is used throughout, and
     * memoryText and rttText are written by GraphView.
     */
    private GraphView graphView;
    /**
     * While false, setValue and setMaxBitrate are ignored.
     */
    private boolean recording = false;
    /**
     * Non-null only between startRecording and stopRecording.
     */
    private BitrateFileWriter fileWriter;

    /**
     * Used only in the text of the memory label.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;

    private TextView memoryText;
    private TextView rttText;

    /**
     * Shared by both touch handlers and restorePosition; it holds the last position and size in
     * the parent's coordinates.
     */
    private final BitrateGraphPanelPosData panelPos = new BitrateGraphPanelPosData();

    /**
     * Values captured on ACTION_DOWN; each later move or resize event is measured against them.
     */
    private float touchStartRawX = 0.0f;
    private float touchStartRawY = 0.0f;
    private float viewStartX = 0.0f;
    private float viewStartY = 0.0f;
    private int startWidth = 0;
    private int startHeight = 0;

    public BitrateGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_bitrate_graph, this);

        graphView = new GraphView(context);
        ViewGroup graphLayout = findViewById(R.id.graph_layout);
        graphLayout.addView(
                graphView,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        memoryText = findViewById(R.id.graph_memory_value);
        rttText = findViewById(R.id.graph_rtt_value);
        fileWriter = null;
    }

    public void setValue(OpusStreamInfo info) {
        if (!recording) {
            return;
        }

        graphView.addSample(info);
    }

    public void restorePosition() {
        // A saved position is applied as it is; without one the panel gets a default size, centred
        // horizontally at the bottom of the parent. This uses the parent's current size, so the
        // parent must already be laid out.
        Object restoredPos = GlobalDataStore.getGlobalData(Key.BITRATE_GRAPH_POS_DATA, null);
        if (null != restoredPos) {
            BitrateGraphPanelPosData restoredPanelPos = (BitrateGraphPanelPosData) restoredPos;
            panelPos.x = restoredPanelPos.x;
            panelPos.y = restoredPanelPos.y;
            panelPos.width = restoredPanelPos.width;
            panelPos.height = restoredPanelPos.height;
        } else {
            int defaultWidth = getResources().getDimensionPixelSize(R.dimen.camera_bitrate_graph_width);
            int defaultHeight = getResources().getDimensionPixelSize(R.dimen.camera_bitrate_graph_height);
            // With a parent 1080 wide and a default width of 600, x is 240.
            panelPos.x = (((View) getParent()).getWidth() - defaultWidth) / 2;
            panelPos.y = ((View) getParent()).getHeight() - defaultHeight;
            panelPos.width = defaultWidth;
            panelPos.height = defaultHeight;
        }

        ViewGroup.LayoutParams p = getLayoutParams();
        p.width = panelPos.width;
        p.height = panelPos.height;
        setLayoutParams(p);
        setX(panelPos.x);
        setY(panelPos.y);
    }

    public void startRecording(int videoWidth, int videoHeight) {
        // Closing an existing writer first lets a second start replace the running thread, since a
        // new BitrateFileWriter is needed for each start.
        recording = true;
        if (null != fileWriter) {
            fileWriter.close();
        }
        fileWriter = new BitrateFileWriter();
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        fileWriter.startWriting();
    }

    public void stopRecording() {
        // Cleared first so later setValue calls are ignored; reset then zeroes the histories and
        // labels, and the writer's close queues its end marker.
        recording = false;
        graphView.reset();
        if (null != fileWriter) {
            fileWriter.close();
            fileWriter = null;
        }
    }

    /**
     * Replaces the 120% scale that the first sample would otherwise set, because addSample only
     * sets the scale while maxBitrate is zero.
     */
    public void setMaxBitrate(int bitrate) {
        if (!recording) {
            return;
        }

        graphView.showMaxBitrate(bitrate);
    }

}

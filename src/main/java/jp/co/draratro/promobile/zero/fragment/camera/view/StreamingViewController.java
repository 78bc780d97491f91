/*
 * Drives the live-streaming overlay: the stream button, status icon, elapsed time, bitrate and
 * frame-rate text, and a bitrate graph whose visibility the user toggles and which is remembered
 * in GlobalDataStore. Views are filled by StreamingViewController_ViewBinding, then init records
 * the base status-area margin. The host calls startStreaming and stopStreaming around a session,
 * feeds OpusStreamInfo through updateStreamingStatus, and sets the button face through
 * setStreamingButtonState, which may force it disabled. A stream-button tap goes to a
 * SimpleListener's onDismiss, a no-op until setListener replaces it.
 */
package jp.co.draratro.promobile.zero.fragment.camera.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import app.login.LoginConfig;
import app.util.AppConfig;
import appconfig.GlobalDataStore;

import jp.co.draratro.promobile.zero.R;
import jp.co.draratro.promobile.zero.common.data.classes.ConnectParam;
import jp.co.draratro.promobile.zero.common.data.classes.Key;
import jp.co.draratro.promobile.zero.common.fragment.FragmentPart;
import jp.co.draratro.promobile.zero.common.ui.parts.bitrategraph.BitrateGraph;

import app.camera.listener.SimpleListener;
import media.opus.OpusStreamInfo;

import logging.Logger;
import logging.LoggerFactory;

public class StreamingViewController extends FragmentPart {

    @BindView(R.id.status_area)
    RelativeLayout mStatusAreaLayout;
    @BindView(R.id.streaming_status)
    ImageView mStreamingStatusIcon;
    @BindView(R.id.streaming_time)
    TextView mTimeText;
    @BindView(R.id.streaming_bitrate)
    TextView mBitRateText;
    @BindView(R.id.streaming_frame_rate)
    TextView mFrameRateText;
    @BindView(R.id.streaming_button)
    ImageButton mStreamingButton;
    @BindView(R.id.bitrate_graph)
    BitrateGraph mBitrateGraph;
    @BindView(R.id.streaming_data_layout)
    LinearLayout mStreamingDataLayout;
    @BindView(R.id.bitrate_graph_button)
    ImageButton mBitrateGraphButton;

    private static final Logger logger = LoggerFactory.getLogger(StreamingViewController.class);
    private int statusAreaMargin;
    private Context context;
    /**
     * No-op default so a tap before setListener does nothing.
     */
    private SimpleListener listener = () -> emptyAction();

    private static void emptyAction() {
    }

    @OnClick(R.id.bitrate_graph_button)
    public void onClickBitrateGraphButton() {
        // Toggles the graph and saves the choice under BITRATE_GRAPH_VISIBLE so
        // updateStreamingButtons can restore it.
        if (mBitrateGraph.getVisibility() == View.VISIBLE) {
            mBitrateGraph.setVisibility(View.GONE);
            GlobalDataStore.putGlobalData(Key.BITRATE_GRAPH_VISIBLE, false);
        } else {
            mBitrateGraph.setVisibility(View.VISIBLE);
            GlobalDataStore.putGlobalData(Key.BITRATE_GRAPH_VISIBLE, true);
        }
    }

    @OnClick(R.id.streaming_button)
    public void onClickStreamingButton() {
        listener.onDismiss();
    }

    /**
     * StreamingViewController 初期化.
     *
     * @param context context
     */
    public void init(Context context) {
        this.context = context;
        // Unscaled margin read once; updateStatusAreaMargin always scales from it.
        statusAreaMargin = ((RelativeLayout.LayoutParams) mStatusAreaLayout.getLayoutParams()).getMarginStart();
    }

    public void updateStreamingButtons(boolean isVisible) {
        if (isVisible) {
            mStreamingButton.setVisibility(View.VISIBLE);
            mBitrateGraphButton.setVisibility(View.VISIBLE);
            // The graph is shown only if the saved choice is true, false when unset; when false it
            // is left as it is rather than hidden.
            if ((boolean) GlobalDataStore.getGlobalData(Key.BITRATE_GRAPH_VISIBLE, false)) {
                mBitrateGraph.setVisibility(View.VISIBLE);
            }
            mBitrateGraph.restorePosition();
        } else {
            mStreamingButton.setVisibility(View.INVISIBLE);
            mBitrateGraphButton.setVisibility(View.INVISIBLE);
            // Hiding the buttons always hides the graph, whatever choice was saved.
            mBitrateGraph.setVisibility(View.GONE);
        }
        setDataLayoutVisible(isVisible);
    }

    public void resetStartButton() {
        setStreamingStartButton(false);
    }

    public void setListener(SimpleListener listener) {
        this.listener = listener;
    }

    public void setStreamingButtonState(boolean enable, boolean isStreaming) {
        // Unless the destination is M2_LIVE, a STREAMING_BUTTON_ENABLE of false, true when unset,
        // overrides enable; for example another destination with the flag false disables the start
        // or stop face even when enable is true.
        if ((LoginConfig.getConnectDestination() != ConnectParam.Destination.M2_LIVE)
                && !GlobalDataStore.getBoolean(Key.STREAMING_BUTTON_ENABLE, true)) {
            enable = false;
        }
        if (isStreaming) {
            setStreamingStopButton(enable);
        } else {
            setStreamingStartButton(enable);
        }
    }

    /**
     * STREAMING START ボタン設定.
     *
     * @param enable on/off
     */
    private void setStreamingStartButton(boolean enable) {
        logger.info("setStreamingStartButton " + enable);
        if (mStreamingButton != null) {
            if (enable) {
                // 活性の画像設定
                mStreamingButton.setImageResource(R.drawable.selector_img_live_streaming);
            } else {
                // 非活性の画像設定
                mStreamingButton.setImageResource(R.drawable.ic_img_live_streaming_on_air_disable);
            }
            mStreamingButton.setClickable(enable);
        }
    }

    /**
     * STREAMING STOP ボタン設定.
     *
     * @param enable on/off
     */
    private void setStreamingStopButton(boolean enable) {
        logger.info("setStreamingStopButton " + enable);
        if (enable) {
            // 活性の画像設定
            mStreamingButton.setImageResource(R.drawable.selector_img_recording_stop);
        } else {
            // 非活性の画像設定
            mStreamingButton.setImageResource(R.drawable.ic_img_recording_stop_disable);
        }
        mStreamingButton.setClickable(enable);
    }

    public void startStreaming(int streamingWidth, int streamingHeight) {
        logger.info("startStreaming");
        mStreamingStatusIcon.setVisibility(View.VISIBLE);
        mTimeText.setVisibility(View.VISIBLE);
        mBitRateText.setVisibility(View.VISIBLE);
        // Frame rate is shown only when the config enables it; stopStreaming hides it under the
        // same check.
        if (AppConfig.getInstance().isDisplayFramerate()) {
            mFrameRateText.setVisibility(View.VISIBLE);
        }
        // The graph starts for this stream's width and height before the stop face is enabled.
        mBitrateGraph.startRecording(streamingWidth, streamingHeight);
        setStreamingButtonState(true, true);
    }

    public void stopStreaming(boolean enable) {
        logger.info("stopStreaming " + enable);
        // With no container the whole update is skipped and the views are left as they are.
        if (getContainer() != null) {
            mStreamingStatusIcon.setVisibility(View.GONE);
            mTimeText.setVisibility(View.GONE);
            mBitRateText.setVisibility(View.GONE);
            if (AppConfig.getInstance().isDisplayFramerate()) {
                mFrameRateText.setVisibility(View.GONE);
            }
            mBitrateGraph.stopRecording();
            // enable is still subject to the override in setStreamingButtonState.
            setStreamingButtonState(enable, false);
        }
    }

    public void updateStreamingStatus(OpusStreamInfo opusStreamInfo) {
        // All four views must be present; otherwise the update is dropped with a warning, for
        // example after unbind.
        if (mTimeText != null && mBitRateText != null && mFrameRateText != null && mBitrateGraph != null) {
            // The info's first, second and third names go to the time, bitrate and frame-rate text
            // in that order.
            mTimeText.setText(opusStreamInfo.getFirstName());
            mBitRateText.setText(opusStreamInfo.getSecondName());
            mFrameRateText.setText(opusStreamInfo.getThirdName());
            mBitrateGraph.setValue(opusStreamInfo);
        } else {
            logger.warn("view null");
        }
    }

    public void setDataLayoutVisible(boolean visible) {
        if (visible) {
            mStreamingDataLayout.setVisibility(View.VISIBLE);

        } else {
            mStreamingDataLayout.setVisibility(View.GONE);
        }
    }

    /**
     * mStatusAreaLayout setMarginStart
     *
     * @param isStreaming trueでマージンを1.5倍にする
     */
    public void updateStatusAreaMargin(boolean isStreaming) {
        ViewGroup.MarginLayoutParams params = (RelativeLayout.LayoutParams) mStatusAreaLayout.getLayoutParams();
        // A base of 20 gives 30 while streaming and 20 otherwise; using the stored base keeps
        // repeated calls from compounding.
        params.setMarginStart((int) (isStreaming ? statusAreaMargin * 1.5f : statusAreaMargin));
        mStatusAreaLayout.setLayoutParams(params);
    }

    public void updateBitrate(long bitrate) {
        // Narrowed to int to set the graph's maximum.
        mBitrateGraph.setMaxBitrate((int) bitrate);
    }
}

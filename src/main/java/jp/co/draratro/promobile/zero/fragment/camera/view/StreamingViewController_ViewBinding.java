/*
 * Connects StreamingViewController to its layout for ButterKnife: the constructor looks up each
 * required view in source by id, stores it in the controller's fields, and attaches debounced
 * click listeners that call onClickStreamingButton and onClickBitrateGraphButton. The two
 * clickable views are also held here so unbind can detach their listeners. unbind may succeed
 * once; it nulls every bound field and listener reference, and a second call throws.
 */
package jp.co.draratro.promobile.zero.fragment.camera.view;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import jp.co.draratro.promobile.zero.R;
import jp.co.draratro.promobile.zero.common.ui.parts.bitrategraph.BitrateGraph;

public class StreamingViewController_ViewBinding implements Unbinder {

    private StreamingViewController target;
    private View streamingButtonView;
    private View graphButtonView;

    /**
     * Each required lookup fails when its id is absent from source, so the layout must contain all
     * nine views.
     */
    public StreamingViewController_ViewBinding(final StreamingViewController target, View source) {
        this.target = target;

        target.mStatusAreaLayout = Utils.findRequiredViewAsType(source, R.id.status_area, "field 'mStatusAreaLayout'", RelativeLayout.class);
        target.mStreamingStatusIcon = Utils.findRequiredViewAsType(source, R.id.streaming_status, "field 'mStreamingStatusIcon'", ImageView.class);
        target.mTimeText = Utils.findRequiredViewAsType(source, R.id.streaming_time, "field 'mTimeText'", TextView.class);
        target.mBitRateText = Utils.findRequiredViewAsType(source, R.id.streaming_bitrate, "field 'mBitRateText'", TextView.class);
        target.mFrameRateText = Utils.findRequiredViewAsType(source, R.id.streaming_frame_rate, "field 'mFrameRateText'", TextView.class);
        // One lookup serves both the field and the click handler, which is why its description
        // names both.
        View view = Utils.findRequiredView(source, R.id.streaming_button, "field 'mStreamingButton' and method 'onClickStreamingButton'");
        target.mStreamingButton = Utils.castView(view, R.id.streaming_button, "field 'mStreamingButton'", ImageButton.class);
        // Kept so unbind can remove this view's listener.
        streamingButtonView = view;
        // The debouncing listener suppresses rapid repeat clicks before the controller method
        // runs.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickStreamingButton();
            }
        });
        target.mBitrateGraph = Utils.findRequiredViewAsType(source, R.id.bitrate_graph, "field 'mBitrateGraph'", BitrateGraph.class);
        target.mStreamingDataLayout = Utils.findRequiredViewAsType(source, R.id.streaming_data_layout, "field 'mStreamingDataLayout'", LinearLayout.class);
        view = Utils.findRequiredView(source, R.id.bitrate_graph_button, "field 'mBitrateGraphButton' and method 'onClickBitrateGraphButton'");
        target.mBitrateGraphButton = Utils.castView(view, R.id.bitrate_graph_button, "field 'mBitrateGraphButton'", ImageButton.class);
        graphButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickBitrateGraphButton();
            }
        });
    }

    @Override
    public void unbind() {
        StreamingViewController target = this.target;
        // A second unbind finds target null and throws here.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Cleared first so any later unbind hits the check above.
        this.target = null;

        // Once these are null, updateStreamingStatus logs a warning instead of updating, while
        // other controller methods use the views without a check.
        target.mStatusAreaLayout = null;
        target.mStreamingStatusIcon = null;
        target.mTimeText = null;
        target.mBitRateText = null;
        target.mFrameRateText = null;
        target.mStreamingButton = null;
        target.mBitrateGraph = null;
        target.mStreamingDataLayout = null;
        target.mBitrateGraphButton = null;

        // Listeners are detached before the references are dropped so the views stop calling into
        // the controller.
        streamingButtonView.setOnClickListener(null);
        streamingButtonView = null;
        graphButtonView.setOnClickListener(null);
        graphButtonView = null;
    }
}

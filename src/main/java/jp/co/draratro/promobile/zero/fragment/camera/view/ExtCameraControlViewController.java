/*
 * Drives the external-camera control panel: it shows the connection type, resolution and current
 * frame rate, and lets the user pick between the first two offered frame rates. setFrameRates
 * fills the label list that the other frame-rate methods read. Tapping the frame rate area flips
 * frameRateExpanded, which recolors the caption and value and shows or hides the two-item
 * selection area. Picking an item highlights it, writes its label into both frame-rate text views
 * and passes the parsed number to the frame-rate listener.
 */
package jp.co.draratro.promobile.zero.fragment.camera.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.Size;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.OnClick;

import app.util.FrameRates;

import java.util.ArrayList;
import java.util.List;

import jp.co.draratro.promobile.zero.R;
import jp.co.draratro.promobile.zero.common.data.classes.CameraParam;
import jp.co.draratro.promobile.zero.common.fragment.FragmentPart;

import app.camera.listener.FloatListener;

import logging.Logger2;
import logging.LoggerFactory;

public class ExtCameraControlViewController extends FragmentPart {
    private static final Logger2 log = LoggerFactory.getLogger(ExtCameraControlViewController.class);

    @BindView(R.id.ext_camera_control_view) View mExtCameraControlView;
    @BindView(R.id.external_type) TextView mExternalType;
    @BindView(R.id.external_resolution) TextView mExternalResolution;
    @BindView(R.id.external_framerate) TextView mExternalFrameRate;
    @BindView(R.id.frame_rate_value) TextView mFrameRateValue;
    @BindView(R.id.frame_rate_caption) TextView mFrameRateCaption;
    @BindView(R.id.frame_rate_area) View mFrameRateArea;
    @BindView(R.id.ext_frame_rate_selection_area) View mFrameRateSeletionArea;
    @BindView(R.id.frame_rate_selection_1) TextView mFrameRateSelection1;
    @BindView(R.id.frame_rate_selection_2) TextView mFrameRateSelection2;

    /**
     * Formatted labels of the offered rates, replaced wholesale by setFrameRates; only indices 0
     * and 1 are ever shown, so a third or later entry can never be picked.
     */
    List<String> frameRates = new ArrayList<>();
    /**
     * True while the selection area is shown; starts false, is flipped only by onClickFrameRate,
     * and is reset by setFrameRates when fewer than two rates arrive.
     */
    boolean frameRateExpanded;

    private Context context;
    /**
     * Starts as a no-op method reference, so the null check in selectFrameRate only matters after
     * setFrameRateListener(null).
     */
    private FloatListener frameRateListener = ExtCameraControlViewController::onFrameRateChanged;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @OnClick(R.id.frame_rate_area)
    public void onClickFrameRate(View view) {
        // With zero or one rate there is nothing to choose, and updateSelectionItems would fail on
        // get(1), so the tap is ignored.
        if(frameRates.size() < 2) return;

        frameRateExpanded = !frameRateExpanded;

        updateFrameRateColors();
        updateFrameRateSelection();
    }

    @OnClick(R.id.frame_rate_selection_1)
    public void onClickFrameRateSelection1(View view) {
        // The chosen item is highlighted and made unclickable before the value changes; the panel
        // stays expanded.
        updateSelectionItems(0);
        selectFrameRate(0);
    }

    @OnClick(R.id.frame_rate_selection_2)
    public void onClickFrameRateSelection2(View view) {
        updateSelectionItems(1);
        selectFrameRate(1);
    }

    private void updateFrameRateColors() {
        int color = getSelectionColor(frameRateExpanded);
        mFrameRateCaption.setTextColor(color);
        mFrameRateValue.setTextColor(color);
    }

    private void updateFrameRateSelection() {
        if(frameRateExpanded) {
            // Update radiobutton
            String currentValue = mFrameRateValue.getText().toString();
            // indexOf gives -1 when the shown value matches no entry, for example when the
            // selected rate was not in the input list; then neither item is highlighted and both
            // stay clickable.
            int selectedIndex = frameRates.indexOf(currentValue);
            updateSelectionItems(selectedIndex);

            mFrameRateSeletionArea.setVisibility(View.VISIBLE);

        } else {
            mFrameRateSeletionArea.setVisibility(View.GONE);
        }
    }

    /**
     * Needs at least two entries in frameRates. The item at selectedIndex gets the selected color
     * and becomes unclickable so it cannot be picked again; the other gets white and stays
     * clickable.
     */
    private void updateSelectionItems(int selectedIndex) {
        int onColor = getSelectionColor(true);
        int offColor = getSelectionColor(false);
        int color;

        mFrameRateSelection1.setText(frameRates.get(0));
        color = (selectedIndex == 0) ? onColor : offColor;
        boolean clickable = !(selectedIndex == 0);
        mFrameRateSelection1.setTextColor(color);
        mFrameRateSelection1.setClickable(clickable);

        mFrameRateSelection2.setText(frameRates.get(1));
        color = (selectedIndex == 1) ? onColor : offColor;
        clickable = !(selectedIndex == 1);
        mFrameRateSelection2.setTextColor(color);
        mFrameRateSelection2.setClickable(clickable);
    }

    private void selectFrameRate(int index) {
        String newFrameRate = frameRates.get(index);

        mFrameRateValue.setText(newFrameRate);
        mExternalFrameRate.setText(newFrameRate);

        // Notify
        if(frameRateListener != null) {
            // Stays -1 unless the label parses, so any non-positive result is treated as invalid.
            float parsedValue = -1.0f;

            // Only labels ending in p are parsed: "30p" loses its trailing p and yields 30.0,
            // while a label without the suffix or with a non-numeric prefix leaves -1 and is only
            // logged.
            if(newFrameRate.endsWith("p")) {
                String substr = newFrameRate.substring(0, newFrameRate.length() - 1);
                try {
                    parsedValue = Float.parseFloat(substr);
                } catch(NumberFormatException e) {
                    // nop
                }
            }

            if(parsedValue > 0) {
                frameRateListener.onExposureCompensation(parsedValue);
            } else {
                log.warn("changeFrameRate FrameRate[{}] is invalid.", newFrameRate);
            }
        }
    }

    public void hideControlView() {
        mExtCameraControlView.setVisibility(View.GONE);
    }

    /**
     * Only the selected color reads context, so setContext must have run before any call with
     * true; white needs no context.
     */
    private int getSelectionColor(boolean isCurrent) {
        if(isCurrent) {
            return ContextCompat.getColor(context, R.color.zero_color_camera_ext_framerate_selected);
        } else {
            return Color.WHITE;
        }
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void disableFrameRateArea() {
        mFrameRateArea.setClickable(false);
    }

    public void enableFrameRateArea() {
        mFrameRateArea.setClickable(true);
    }

    public void setFrameRateListener(FloatListener listener) {
        this.frameRateListener = listener;
    }

    private static void onFrameRateChanged(float value) {
        // Default listener does nothing
    }

    public void setExternalType(CameraParam.EXTERNAL_CONNECTION_TYPE type) {
        // UVC gives "EXT(UVC)", HDMI gives "EXT(HDMI)", and any other type leaves plain "EXT".
        String value = "EXT";
        switch(type) {
            case UVC:
                value += "(UVC)";
                break;
            case HDMI:
                value += "(HDMI)";
                break;
            default:
                break;
        }
        mExternalType.setText(value);
    }

    /**
     * selected is formatted on its own and shown in both frame-rate labels, so it need not be one
     * of the input values.
     */
    public void setFrameRates(List<Float> input, Float selected) {

        frameRates.clear();
        for(float term : input) {
            String item = FrameRates.formatFrameRate(term);
            frameRates.add(item);
        }

        String selectedValue = FrameRates.formatFrameRate(selected);

        if(frameRates.size() < 2) {
            // INVISIBLE hides the tap area but keeps its layout space; the panel is forced
            // collapsed so an open selection area is hidden too.
            mFrameRateArea.setVisibility(View.INVISIBLE);
            mFrameRateValue.setText(selectedValue);
            frameRateExpanded = false;
            updateFrameRateColors();
            updateFrameRateSelection();

        } else {
            // Here the expansion state and item texts are left as they are; the items are
            // rewritten on the next toggle or item tap.
            mFrameRateValue.setText(selectedValue);
            mFrameRateArea.setVisibility(View.VISIBLE);
        }
        mExternalFrameRate.setText(selectedValue);
    }

    public void setResolution(Size size) {
        // A 1920 by 1080 size is shown as "1920 x 1080".
        String resolutionText = size.getWidth() + " x " + size.getHeight();
        mExternalResolution.setText(resolutionText);
    }

    public void showControlView() {
        mExtCameraControlView.setVisibility(View.VISIBLE);
    }

}

/*
 * Builds the clip name settings page: it inflates the layout into the flipper, loads the title and
 * number-set strings from GlobalDataStore with defaults, and attaches input filters and validation
 * listeners to two ClipNameEditText fields. Valid input is saved to the store and remembered in
 * titleValue or numberValue, and the remembered values are put back when input is empty or
 * otherwise rejected. resume, also called at the end of the constructor, sets the edit area's
 * width from the current orientation.
 */
package jp.co.draratro.promobile.zero.fragment.settings.controller;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.ViewFlipper;

import butterknife.BindDimen;
import butterknife.BindView;
import butterknife.ButterKnife;

import app.util.InputFilters;

import jp.co.draratro.promobile.zero.R;
import jp.co.draratro.promobile.zero.common.data.classes.ConnectParam;
import jp.co.draratro.promobile.zero.common.data.classes.Key;
import jp.co.draratro.promobile.zero.fragment.settings.parts.ClipNameEditText;

import appconfig.GlobalDataStore;

import logging.Logger2;
import logging.LoggerFactory;

import settings.SettingsPage;

/**
 * Controller of the clip name page
 */
public final class RecordingClipNameSettingsController implements SettingsPage {

    private final ScrollView rootView;

    private static final Logger2 logger = LoggerFactory.getLogger(RecordingClipNameSettingsController.class);

    @BindView(R.id.clip_name_title)
    ClipNameEditText mClipNameTitleSetting;

    @BindView(R.id.clip_name_number_set)
    ClipNameEditText mClipNameNumberSetSetting;

    @BindView(R.id.clip_name_edit_layout)
    LinearLayout mClipNameEditLayout;

    @BindDimen(R.dimen.connection_edit_area_portrait_width)
    int mEditAreaPortraitWidth;

    @BindDimen(R.dimen.connection_edit_area_landscape_width)
    int mEditAreaLandscapeWidth;

    /**
     * Last accepted title; put back on empty input or a leading separator.
     */
    private String titleValue;

    /**
     * Last accepted number set; put back on invalid or empty input.
     */
    private String numberValue;

    /**
     * Create new RecordingClipNameSettingsController.
     *
     * <p>
     *     This method inflates a layout file and registers it to the root layout view.<br>
     *     (root is defined by the callers of this method, not defined inside this method)
     * </p>
     *
     * @param flipper ViewFlipper the clip name page belongs to.
     */
    public RecordingClipNameSettingsController (ViewFlipper flipper) {
        Context context = flipper.getContext();
        View layout = View.inflate(context, R.layout.layout_settings_recording_clip_name, flipper);

        rootView = layout.findViewById(R.id.settings_menu_recording_clip_name_layout);

        rootView.setTag(this);

        // Must run before the fields below are touched, since it fills them along with both width
        // dimensions.
        ButterKnife.bind(this, rootView);

        // Get the title value from Global Data Store.
        titleValue = GlobalDataStore.getGlobalData(Key.RECORDING_CLIP_NAME_TITLE, "MOV");

        // Update the title value.
        mClipNameTitleSetting.setValue(titleValue);
        // Title input is limited to allowed strings and capped by maxByteLength(44).
        mClipNameTitleSetting.setInputFilter(
                new InputFilter[]{
                        InputFilters.allowedStringsOnly(),
                        InputFilters.maxByteLength(44)
                }
        );

        mClipNameTitleSetting.setOnFocusChangeListener(new ClipNameEditText.ValidationListener() {
            @Override
            public void onValid() {
                // The field's value becomes the remembered title, then is saved under
                // RECORDING_CLIP_NAME_TITLE.
                titleValue = mClipNameTitleSetting.getValue();
                // Update the Global Data Store.
                GlobalDataStore.putGlobalData(Key.RECORDING_CLIP_NAME_TITLE, mClipNameTitleSetting.getValue());

            }

            // Invalid title input is left in the field as typed; only empty input or a leading
            // separator is reverted.
            @Override
            public void onInvalid() {

            }

            @Override
            public void onEmpty() {
                mClipNameTitleSetting.setValue(titleValue);
            }

            @Override
            public void onLeadingSeparator() {
                mClipNameTitleSetting.setValue(titleValue);
            }
        });

        // Get the number set value from Global Data Store.
        numberValue = GlobalDataStore.getGlobalData(Key.RECORDING_CLIP_NAME_NUMBER_SET, "0001");
        // Update the number set value.
        mClipNameNumberSetSetting.setValue(numberValue);

        // The number set takes digits only, at most four, with a matching 4-byte filter.
        mClipNameNumberSetSetting.setNumericOnly();
        mClipNameNumberSetSetting.setMaxNumberOfDigits(4);
        mClipNameNumberSetSetting.setInputFilter(
                new InputFilter[]{
                        InputFilters.digitsOnly(),
                        InputFilters.maxByteLength(4)
                }
        );


        mClipNameNumberSetSetting.setOnFocusChangeListener(new ClipNameEditText.ValidationListener() {
            @Override
            public void onValid() {
                numberValue = mClipNameNumberSetSetting.getValue();
                // Update the Global Data Store.
                GlobalDataStore.putGlobalData(Key.RECORDING_CLIP_NAME_NUMBER_SET, mClipNameNumberSetSetting.getValue());
            }

            // Unlike the title, invalid numbers are reverted. Example: with 0001 saved, an invalid
            // entry puts 0001 back and the store is untouched.
            @Override
            public void onInvalid() {
                mClipNameNumberSetSetting.setValue(numberValue);
            }

            @Override
            public void onEmpty() {
                mClipNameNumberSetSetting.setValue(numberValue);
            }

            // The number field takes no action for a leading separator.
            @Override
            public void onLeadingSeparator() {

            }
        });

        // Applies the orientation width once at creation.
        resume();
    }

    @Override
    public String getTitle() {
        return rootView.getContext().getString(R.string.clip_name);
    }

    @Override
    public void refresh() {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void resume() {
        Context context = rootView.getContext();
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        // Any orientation other than portrait, including undefined, uses the landscape width.
        boolean isPortrait = (configuration.orientation == Configuration.ORIENTATION_PORTRAIT);
        logger.info("refreshLayout isPortrait=" + isPortrait);
        applyLayoutWidth(isPortrait);
    }

    @Override
    public void onShow() {

    }

    @Override
    public void onHide() {

    }

    @Override
    public void setDestination(ConnectParam.Destination destination) {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void release() {
        // Only the title field's keyboard is hidden on release.
        mClipNameTitleSetting.hideKeyboard();
    }

    /**
     * Update the width of the edit area by orientation.
     *
     * @param isPortrait is portrait
     */
    private void applyLayoutWidth(boolean isPortrait) {
        ViewGroup.LayoutParams layoutParams = mClipNameEditLayout.getLayoutParams();
        if (isPortrait) {
            layoutParams.width = mEditAreaPortraitWidth;
        } else {
            layoutParams.width = mEditAreaLandscapeWidth;
        }
        // Setting the params again is what makes the new width take effect.
        mClipNameEditLayout.setLayoutParams(layoutParams);
    }
}

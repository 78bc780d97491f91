/*
 * Shows the accessibility page inside the settings ViewFlipper and opens the accessibility web
 * address when its link text is tapped. The constructor inflates the layout into the flipper, tags
 * and binds it, then underlines the link. The click handler reads the address from string
 * resources and hands the parsed Uri to UriLauncher. All SettingsPage callbacks are empty.
 */
package jp.co.draratro.promobile.zero.fragment.settings.controller;

import android.graphics.Paint;
import android.net.Uri;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import app.util.UriLauncher;

import jp.co.draratro.promobile.zero.R;
import jp.co.draratro.promobile.zero.common.data.classes.ConnectParam;

import logging.Logger2;
import logging.LoggerFactory;

import settings.SettingsPage;

public final class AccessibilitySettingsController implements SettingsPage {

    private static final Logger2 logger
            = LoggerFactory.getLogger(AccessibilitySettingsController.class);

    @BindView(R.id.accessibility_link)
    TextView accessibilityLink;

    private final ScrollView layout;


    /**
     * The new page becomes the flipper's last child, and showing it is left to the caller, as
     * AboutSettingController does with showNextPage.
     */
    public AccessibilitySettingsController(ViewFlipper flipper) {
        // Inflating with the flipper as root returns the flipper, so the page root is looked up
        // again by id.
        layout = (ScrollView) View.inflate(flipper.getContext(), R.layout.layout_settings_accessibility,
                flipper).findViewById(R.id.settings_menu_accessibility_layout);
        layout.setTag(this);
        ButterKnife.bind(this, layout);
        // OR-ing in the flag keeps every paint flag the TextView already had and only adds
        // underlining.
        accessibilityLink.setPaintFlags(
                accessibilityLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTitle() {
        return layout.getContext().getString(R.string.accessibility);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onHidden() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onShown() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void release() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStart() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void pause() {
    }

    @Override
    public void setDestination(ConnectParam.Destination destination) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void resume() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDetach() {
    }

    @OnClick(R.id.accessibility_link)
    public void onClickAccessibilityLink(View view) {
        // The address is read from resources on every tap, so it follows the resource
        // configuration current at that moment, such as locale.
        Uri accessibilityUri = Uri.parse(
                layout.getContext().getString(R.string._web_accessibility_url));
        UriLauncher.openUri(layout.getContext(), accessibilityUri);
    }

    @Override
    public void refresh() {

    }
}

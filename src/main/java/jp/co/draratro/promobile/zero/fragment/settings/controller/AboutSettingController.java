/*
 * Builds the About settings page inside a shared ViewFlipper, and from it opens the license
 * agreement, license information or accessibility page. The constructor inflates the layout into
 * the flipper, tags its root with this controller and binds the three menu rows. Each click
 * handler then adds one new child page to the same flipper and slides to it using the animations
 * passed in. All SettingsPage lifecycle callbacks are empty here.
 */
package jp.co.draratro.promobile.zero.fragment.settings.controller;

import android.view.View;
import android.view.animation.Animation;
import android.widget.ScrollView;
import android.widget.ViewFlipper;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.util.Locale;

import jp.co.draratro.promobile.zero.R;
import jp.co.draratro.promobile.zero.common.data.classes.ConnectParam;
import jp.co.draratro.promobile.zero.common.ui.parts.SettingsMenu;

import logging.Logger2;
import logging.LoggerFactory;

import settings.SettingsPage;

public final class AboutSettingController implements SettingsPage {

    private static final Logger2 logger = LoggerFactory.getLogger(AboutSettingController.class);

    @BindView(R.id.settings_menu_eula)
    SettingsMenu mEulaMenu;
    @BindView(R.id.settings_menu_license_info)
    SettingsMenu mLicenseInfoMenu;
    @BindView(R.id.settings_menu_accessibility)
    SettingsMenu mAccessibilityMenu;

    private final ScrollView layout;
    /**
     * The flipper is shared with every page this controller pushes, and the two animations are
     * reused for every forward slide.
     */
    private ViewFlipper flipper;
    private Animation inAnimation;
    private Animation outAnimation;

    public AboutSettingController(ViewFlipper flipper, Animation inAnimation, Animation
            outAnimation) {
        this.flipper = flipper;
        this.inAnimation = inAnimation;
        this.outAnimation = outAnimation;
        // View.inflate with the flipper as root attaches the layout as the flipper's newest child
        // but returns the flipper, so the page root has to be found again by id.
        layout = (ScrollView) View.inflate(flipper.getContext(), R.layout.layout_setting_about,
                flipper).findViewById(R.id.settings_menu_about_layout);
        // The controller is stored as the root's tag so it stays reachable from the view, since
        // pages created in the click handlers below are not kept anywhere else.
        layout.setTag(this);
        // Binding must follow inflation, because the annotated fields and click handlers are
        // resolved against layout.
        ButterKnife.bind(this, layout);

        // Only the language code is compared, so a Japanese locale in any region hides the
        // accessibility row.
        if (Locale.getDefault().getLanguage().equals(Locale.JAPANESE.getLanguage())) {
            mAccessibilityMenu.setVisibility(View.GONE);
        }
    }

    /**
     * Only works once the new page is the child after the one displayed, which is why every
     * handler creates the page before calling this.
     */
    private void showNextPage() {
        flipper.setInAnimation(inAnimation);
        flipper.setOutAnimation(outAnimation);
        flipper.showNext();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTitle() {
        return layout.getContext().getString(R.string.about);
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

    @OnClick(R.id.settings_menu_eula)
    public void onClickEula(View view) {
        // With three or more children already in the flipper the tap is ignored. With two
        // children, one more page is added, so repeated taps cannot stack pages.
        if (flipper.getChildCount() > 2) {
            return;
        }

        // The returned page object is not kept here.
        new EulaPage(flipper, flipper.getContext(), EulaPage.EulaType.EULA);
        showNextPage();
    }

    @OnClick(R.id.settings_menu_license_info)
    public void onClickLicenseInfo(View view) {
        if (flipper.getChildCount() > 2) {
            return;
        }

        new EulaPage(flipper, flipper.getContext(), EulaPage.EulaType.LICENSE_INFORMATION);
        showNextPage();
    }

    @OnClick(R.id.settings_menu_accessibility)
    public void onClickAccessibility(View view) {
        if (flipper.getChildCount() > 2) {
            return;
        }

        // Its constructor inflates the accessibility layout into the flipper, so showNextPage has
        // a child to slide to.
        new AccessibilitySettingsController(flipper);
        showNextPage();
    }

    @Override
    public void refresh() {

    }
}

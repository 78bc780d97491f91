/*
 * Shows the EULA or the license information as read-only text on a settings page inside a
 * ViewFlipper. The constructor inflates the layout into the holder, hides the accept controls and
 * loads the text once for the chosen type. Both getTitle and loadText choose by the same test on
 * that type. The lifecycle callbacks, refresh and setDestination do nothing, so the text and title
 * stay as they were when the page was built.
 */
package jp.co.draratro.promobile.zero.fragment.settings.controller;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import app.util.SettingsUpgrader;
import app.util.StringUtils;

import jp.co.draratro.promobile.zero.R;
import jp.co.draratro.promobile.zero.common.data.classes.ConnectParam;

import logging.Logger2;
import logging.LoggerFactory;

import settings.SettingsPage;

public final class EulaPage implements SettingsPage {
    private static final Logger2 LOG = LoggerFactory.getLogger(EulaPage.class);
    private final RelativeLayout mLayout;
    private final TextView mTextView;
    private final EulaType mEulaType;

    public enum EulaType { EULA, LICENSE_INFORMATION }

    /**
     * The inflated layout is attached to the holder, and the page stores itself as the layout's
     * tag so the view can be mapped back to this page.
     */
    public EulaPage(ViewFlipper holder, Context context, EulaType eulaType) {
        View view = View.inflate(holder.getContext(), R.layout.fragment_eula, holder);
        mLayout = (RelativeLayout) view.findViewById(R.id.eula_layout);
        mLayout.setTag(this);
        View acceptLayout = mLayout.findViewById(R.id.eula_accept_layout);
        acceptLayout.setVisibility(View.GONE);
        mTextView = (TextView) mLayout.findViewById(R.id.eula_text);
        mEulaType = eulaType;
        loadText(context);
    }

    @Override
    public void pause() {
    }

    @Override
    public void release() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void setDestination(ConnectParam.Destination destination) {
    }

    @Override
    public void onHide() {
    }

    @Override
    public void onShow() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public String getTitle() {
        // Calling equals on the constant means a null type takes the EULA title instead of
        // throwing.
        int id = EulaType.LICENSE_INFORMATION.equals(mEulaType) ? R.string.license_info : R.string.eula;
        return mLayout.getContext().getString(id);
    }

    @Override
    public void refresh() {
    }

    /**
     * Loads the text for the current type in the selected locale and displays it in the text view.
     * @param context Context
     */
    private void loadText(Context context) {
        String text = "";
        // A null context leaves the empty string, which clears the text view instead of failing.
        if (context != null) {
            // Any type other than LICENSE_INFORMATION, including null, takes the second resource
            // id.
            int resId = EulaType.LICENSE_INFORMATION.equals(mEulaType) ? 2131689473 : 2131689474;
            text = StringUtils.getLocalizedText(context, resId, SettingsUpgrader.getSelectedRegion().getLocale());
        }
        mTextView.setText(text);
    }
}

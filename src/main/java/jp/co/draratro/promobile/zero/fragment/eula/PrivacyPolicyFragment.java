/*
 * Shows the privacy policy in the language of the region passed as the fragment parameter
 * "key_select_region", then, when the agree button is tapped, stores the agreement and moves to
 * the permission screen. The text view and click handler are wired by
 * PrivacyPolicyFragment_ViewBinding.
 */
package jp.co.draratro.promobile.zero.fragment.eula;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import app.util.SettingsUpgrader;
import app.util.StringUtils;

import appconfig.AppScreen;

import jp.co.draratro.promobile.zero.R;
import jp.co.draratro.promobile.zero.common.data.classes.RegionData;
import jp.co.draratro.promobile.zero.common.fragment.BaseFragment;

/**
 * Privacy Policy Fragment
 * プライバシーポリシーフラグメント
 */
public class PrivacyPolicyFragment extends BaseFragment {
    @BindView(R.id.eula_text)
    TextView mEulaText;

    private RegionData regionData;
    private String policyText;

    @Override
    protected int getContentLayoutId() {
        return R.layout.fragment_eula;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The parameter must be a RegionData and non-null, since getLocale is called on it a few
        // lines below.
        regionData = (RegionData)getParam("key_select_region");
        setHeaderTitle(getString(R.string.title_first));
        // Hides the header's move-to-camera control on this screen.
        getHeaderViewController().setMoveToCameraVisible(false);
        // 選択された地域の言語でプライバシーポリシーを読み込む
        policyText = StringUtils.readRawText(requireContext(), R.raw.privacy_policy, regionData.getLocale());
        mEulaText.setText(policyText);
        regionData = (RegionData) getParam("key_select_region");
    }

    @Override
    protected BaseFragment.FragmentOption[] getRequiredOptions() {
        // Declares that this screen shows contents without a connection and uses the header.
        return new FragmentOption[] {FragmentOption.CONTENTS_WITHOUT_CONNECT,
                FragmentOption.OPTION_HEADER};
    }

    @OnClick(R.id.eula_agree_button)
    public void agreeButton(final View button) {
        // The agreement is saved before the navigation event is posted, so it is already stored
        // when the permission screen starts.
        SettingsUpgrader.savePrivacyPolicyAgreed(requireContext());
        postEvent(AppScreen.PERMISSION);
    }
}

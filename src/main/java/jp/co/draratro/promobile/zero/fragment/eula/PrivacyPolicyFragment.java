package jp.co.draratro.promobile.zero.fragment.eula;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import jp.co.draratro.promobile.zero.R;
import jp.co.draratro.promobile.zero.common.data.FragmentType;
import jp.co.draratro.promobile.zero.common.data.classes.RegionData;
import jp.co.draratro.promobile.zero.common.fragment.BaseFragment;
import jp.co.draratro.promobile.zero.common.util.PreferenceUtil;
import jp.co.draratro.promobile.zero.common.util.ResourceUtil;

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
    protected int getLayoutId() {
        return R.layout.fragment_eula;
    }

    @Override
    public void d(Bundle savedInstanceState) {
        super.d(savedInstanceState);
        // getLocale() is called on this value below, so a RegionData must already be stored under
        // this key before the fragment is shown.
        regionData = (RegionData)getSharedData("key_select_region");
        setTitle(a(R.string.title_first));
        getHeader().setBackButtonVisible(false);
        // 選択された地域の言語でプライバシーポリシーを読み込む
        policyText = ResourceUtil.readRawText(k(), R.raw.privacy_policy, regionData.getLocale());
        mEulaText.setText(policyText);
        regionData = (RegionData) getSharedData("key_select_region");
    }

    @Override
    protected BaseFragment.DisplayOption[] getDisplayOptions() {
        return new DisplayOption[] {DisplayOption.CONTENTS_WITHOUT_CONNECT,
                DisplayOption.OPTION_HEADER};
    }

    @OnClick(R.id.eula_agree_button)
    public void agreeButton(final View button) {
        // The agreement is saved before switching fragments, so it is already recorded when the
        // permission screen opens.
        PreferenceUtil.savePrivacyPolicyAgreed(k());
        replaceFragment(FragmentType.PERMISSION);
    }
}

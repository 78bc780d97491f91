/*
 * Lets the user pick one of four regions and passes it to the EULA screen, or skips ahead when the
 * EULA was already agreed. The radio buttons report through regionSelect, which records
 * selectedRegion and enables the next button. The next button opens EulaFragment in the hosting
 * EulaActivity, passing the region under "key_select_region". When SettingsUpgrader reports the
 * EULA as agreed, onViewCreated instead reads the saved region from GlobalDataStore and shows
 * PermissionFragment with it directly. The next button's width follows the screen orientation.
 */
package jp.co.draratro.promobile.zero.fragment.eula;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import butterknife.BindDimen;
import butterknife.BindView;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import app.util.AccessibilityHelper;
import app.util.SettingsUpgrader;

import appconfig.AppScreen;
import appconfig.GlobalDataStore;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import jp.co.draratro.promobile.zero.R;
import jp.co.draratro.promobile.zero.activity.EulaActivity;
import jp.co.draratro.promobile.zero.common.data.classes.Key;
import jp.co.draratro.promobile.zero.common.data.classes.RegionData;
import jp.co.draratro.promobile.zero.common.fragment.BaseFragment;
import jp.co.draratro.promobile.zero.fragment.permission.PermissionFragment;

/**
 * 地域の選択をします.
 */
public class RegionSelectFragment extends BaseFragment {

    /** 次へボタン. */
    @BindView(R.id.region_select_next_button)
    Button mNextButton;

    /** 地域選択ボタングループ. */
    @BindView(R.id.radiogroup_region_select)
    RadioGroup mRegionSelectGroup;

    /** 選択された地域データ. */
    private RegionData selectedRegion;

    /** ディメンタリソースから取得した縦画面での接続エリア選択ボタンの幅. */
    @BindDimen(R.dimen.connection_button_portrait_width)
    int mPortraitButtonWidth;

    /** ディメンタリソースから取得した横画面での接続エリア選択ボタンの幅. */
    @BindDimen(R.dimen.connection_button_landscape_width)
    int mLandscapeButtonWidth;

    /** 画面の向きによってボタンの幅を適用する.
     * @param button 変更する対象となるボタン.
     * @param orientation 現在の画面の向き.
     */
    private void applyButtonWidth(View button, int orientation) {
        // The cast needs the button's parent to be a RelativeLayout; params from any other parent
        // type throw ClassCastException.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) button.getLayoutParams();
        // Orientations other than portrait and landscape keep the current width.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // 縦画面
            params.width = mPortraitButtonWidth;
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // 横画面
            params.width = mLandscapeButtonWidth;
        }
        button.setLayoutParams(params);
    }

    /**
     * 選択した地域に応じた処理をします.
     * @param regionData 選択されたRegionData.
     */
    private void checkRegion(RegionData regionData) {
        // For a null region, this method checks no radio button.
        if (regionData == null) {
            // 値が無い場合
            return;
        }
        // Checking through the group fires regionSelect for that button, as a tap would, so
        // selectedRegion is set and the next button is enabled.
        switch (regionData) {
            case US_CANADA:
                mRegionSelectGroup.check(R.id.region_us_canada);
                break;
            case EUROPE:
                mRegionSelectGroup.check(R.id.region_europe);
                break;
            case JP:
                mRegionSelectGroup.check(R.id.region_japan);
                break;
            case OTHERS:
                mRegionSelectGroup.check(R.id.region_others);
                break;
            default:
                break;
        }
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.fragment_region_select;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHeaderTitle(getString(R.string.select_your_country_region));

        getHeaderViewController().setMoveToCameraVisible(false);

        checkRegion(selectedRegion);

        if (SettingsUpgrader.isEulaAgreed(requireContext())) {
            Map<String, Serializable> param = new HashMap<>();
            // Reads the region saved for the EULA, with null as the default, so a missing entry
            // gives null.
            RegionData regionId = (RegionData) GlobalDataStore.getGlobalData(Key.SELECT_AREA_EULA, null);
            selectedRegion = regionId;
            // With no saved region the method returns here, so this screen stays shown and the
            // button width step below is skipped.
            if (regionId == null) {
                // regionIdがnullの場合の処理
                return;
            }
            param.put("key_select_region", regionId);
            // Posts the PERMISSION event and also shows PermissionFragment directly with the
            // region parameter; the host must be an EulaActivity, or the cast throws
            // ClassCastException.
            postEvent(AppScreen.PERMISSION);
            ((EulaActivity) requireActivity()).showFragment(new PermissionFragment(), param, "PermissionFragment");
        }

        // This is reached on the normal path, and also after the agreed branch has shown
        // PermissionFragment.
        int orientation = getResources().getConfiguration().orientation;
        applyButtonWidth(mNextButton, orientation);
    }

    /**
     * 次へボタンが押された.<br>
     */
    @OnClick(R.id.region_select_next_button)
    public void nextButton() {
        // The host must be an EulaActivity for this cast; when the fragment is detached,
        // getActivity returns null and the tap does nothing.
        EulaActivity activity = (EulaActivity) getActivity();
        if (Objects.nonNull(activity)) {
            Map<String, Serializable> param = new HashMap<>();
            // This key matches the one EulaFragment reads in onViewCreated; selectedRegion is
            // still null here if no radio button was ever checked.
            param.put("key_select_region", selectedRegion);
            activity.showFragment(new EulaFragment(), param, "EulaFragment");
        }
    }

    /**
     * 画面の向き変更に伴うレイアウトの切り替え.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int orientation = newConfig.orientation;
        applyButtonWidth(mNextButton, orientation);
    }

    @Override
    protected FragmentOption[] getRequiredOptions() {
        return new FragmentOption[] {
                FragmentOption.CONTENTS_WITHOUT_CONNECT,
                FragmentOption.OPTION_HEADER
        };
    }

    /**
     * 地域選択ボタンを切り替えた際に呼び出されます.<br>
     * @param button 切り替えたときにクリックされたボタン
     * @param checked チェックの有無
     */
    @OnCheckedChanged({R.id.region_us_canada, R.id.region_japan, R.id.region_europe, R.id.region_others})
    public void regionSelect(RadioButton button, boolean checked) {
        // Ignores the unchecked half of each switch, so only the newly checked button sets the
        // region.
        if (!checked) {
            return;
        }
        boolean beforeEnable = mNextButton.isEnabled();

        // Past the guard, checked is always true, so this line enables the button.
        mNextButton.setEnabled(checked);

        switch (button.getId()) {
            case R.id.region_us_canada:
                selectedRegion = RegionData.US_CANADA;
                break;
            case R.id.region_europe:
                selectedRegion = RegionData.EUROPE;
                break;
            case R.id.region_japan:
                selectedRegion = RegionData.JP;
                break;
            case R.id.region_others:
                selectedRegion = RegionData.OTHERS;
                break;
            // An unknown id keeps the previous region, but the next button has already been
            // enabled above.
            default:
                break;
        }
        // nextボタンが非活性から切り替わった場合のみアクセシビリティ通知を行う
        if(!beforeEnable && checked) {
            AccessibilityHelper.announceForAccessibility(requireContext(), mNextButton.getText().toString(), mNextButton);
        }
    }
}

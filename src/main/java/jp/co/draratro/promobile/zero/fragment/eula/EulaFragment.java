/*
 * Shows the end user license text for the region chosen on the previous screen and records
 * agreement. onViewCreated takes the region from the fragment parameter "key_select_region" and
 * loads the raw EULA text for that region's locale into the text view. It also adds a header back
 * button, which onHeaderButtonClick handles. Pressing agree stores the region, saves the EULA
 * version and posts the PERMISSION screen event. The agree button's width follows the screen
 * orientation.
 */
package jp.co.draratro.promobile.zero.fragment.eula;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import butterknife.BindDimen;
import butterknife.BindView;
import butterknife.OnClick;

import app.util.SettingsUpgrader;
import app.util.StringUtils;

import appconfig.AppScreen;

import java.util.Objects;

import jp.co.draratro.promobile.zero.R;
import jp.co.draratro.promobile.zero.common.data.classes.RegionData;
import jp.co.draratro.promobile.zero.common.fragment.BaseFragment;
import jp.co.draratro.promobile.zero.common.ui.header.HeaderViewController;

public class EulaFragment extends BaseFragment implements HeaderViewController.HeaderClickListener {

    private static final logging.Logger2 logger = logging.LoggerFactory.getLogger(EulaFragment.class);

    /** ヘッダーの戻るボタンのキー. */
    private final String headerButtonKey = "header back";

    /** EULA本文のスクロールビュー. */
    @BindView(R.id.eula_text_layout)
    ScrollView mScrollView;

    /** EULA本文. */
    @BindView(R.id.eula_text)
    TextView mEulaText;

    /** 同意ボタン. */
    @BindView(R.id.eula_agree_button)
    Button mAgreeButton;

    /** 選択された地域データ. */
    private RegionData selectedRegion;

    /** EULA本文のテキストデータ. */
    private String eulaText;

    /** ディメンタリソースから取得した縦画面での接続エリア選択ボタンの幅. */
    @BindDimen(R.dimen.connection_button_portrait_width)
    int mPortraitButtonWidth;

    /** ディメンタリソースから取得した横画面での接続エリア選択ボタンの幅. */
    @BindDimen(R.dimen.connection_button_landscape_width)
    int mLandscapeButtonWidth;

    @Override
    protected int getContentLayoutId() {
        return R.layout.fragment_eula;
    }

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

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Expects a RegionData under the key that RegionSelectFragment.nextButton uses; the value
        // is dereferenced below with no null check.
        selectedRegion = (RegionData) getParam("key_select_region");

        setHeaderTitle(getString(R.string.eula));
        getHeaderViewController().setMoveToCameraVisible(false);

        // 選択された地域のロケールに応じたEULA本文を読み込む
        eulaText = StringUtils.readRawText(requireContext(), R.raw.eula, selectedRegion.getLocale());
        mEulaText.setText(eulaText);

        // ヘッダー左のボタン設置
        getHeaderViewController().addLeftButton(headerButtonKey, R.drawable.selector_img_browser_back, true);
        // ヘッダーのクリックリスナー登録
        getHeaderViewController().setHeaderClickListener(this);

        // Applies the width for the orientation at creation; onConfigurationChanged handles later
        // changes.
        int orientation = getResources().getConfiguration().orientation;
        applyButtonWidth(mAgreeButton, orientation);
    }

    @Override
    protected FragmentOption[] getRequiredOptions() {
        return new FragmentOption[] {
                FragmentOption.CONTENTS_WITHOUT_CONNECT,
                FragmentOption.OPTION_HEADER
        };
    }

    /**
     * 同意ボタンが押された.<br>
     * @param v このメソッドを呼び出したViewオブジェクト.
     */
    @OnClick(R.id.eula_agree_button)
    public void agreeEula(View v) {
        // Agreement is recorded only here; leaving with the header back button saves neither the
        // region nor the EULA version.
        SettingsUpgrader.setSelectedRegion(selectedRegion);
        SettingsUpgrader.saveEulaVersion(requireContext());
        postEvent(AppScreen.PERMISSION);
    }

    @Override
    public void onHeaderButtonClick(String tag) {
        // Taps on header buttons with any other tag are ignored.
        if (headerButtonKey.equals(tag)) {
            // getActivity returns null when the fragment is not attached, and then the tap does
            // nothing; otherwise the back dispatcher runs its registered callbacks as it does for
            // the system back key.
            ComponentActivity activity = getActivity();
            if(Objects.nonNull(activity))
                activity.getOnBackPressedDispatcher().onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int orientation = newConfig.orientation;
        applyButtonWidth(mAgreeButton, orientation);
    }
}

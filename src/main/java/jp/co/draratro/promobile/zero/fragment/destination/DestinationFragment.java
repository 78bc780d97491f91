/*
 * Lets the user choose one of three connection destinations in a radio group. When the next button
 * is pressed, it saves the choice to LoginConfig and posts the CAMERA screen event. On view
 * creation the saved destination is read back and its radio button is checked. The radio buttons
 * report through connectionSelect, which keeps selectedDestination in step with the checked button
 * and enables the next button. The next button's width follows the screen orientation, both at
 * creation and on each configuration change.
 */
package jp.co.draratro.promobile.zero.fragment.destination;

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

import app.login.LoginConfig;
import app.util.AccessibilityHelper;
import appconfig.AppScreen;

import jp.co.draratro.promobile.zero.R;
import jp.co.draratro.promobile.zero.common.data.classes.ConnectParam;
import jp.co.draratro.promobile.zero.common.fragment.BaseFragment;

/**
 * 接続先を選択する画面です.<br>
 */
public class DestinationFragment extends BaseFragment {

    /** M2 Live接続選択ボタン. */
    @BindView(R.id.destination_m2_live)
    RadioButton mM2LiveRadioButton;

    /** 次へボタン. */
    @BindView(R.id.destination_select_next_button)
    Button mNextButton;

    /** 接続先選択ボタングループ. */
    @BindView(R.id.radiogroup_destination_select)
    RadioGroup mDestinationSelectGroup;

    /** 選択された接続先データ. */
    private ConnectParam.Destination selectedDestination;

    /** ディメンタリソースから取得した縦画面での接続エリア選択ボタンの幅. */
    @BindDimen(R.dimen.connection_button_portrait_width)
    int mPortraitButtonWidth;

    /** ディメンタリソースから取得した横画面での接続エリア選択ボタンの幅. */
    @BindDimen(R.dimen.connection_button_landscape_width)
    int mLandscapeButtonWidth;

    /**
     * 画面の向きによってボタンの幅を適用する.
     * @param button 変更する対象となるボタン.
     * @param orientation 現在の画面の向き.
     */
    private void applyButtonWidth(View button, int orientation) {
        // The cast needs the button's parent to be a RelativeLayout; params from any other parent
        // type make it throw ClassCastException.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) button.getLayoutParams();
        // Any orientation other than portrait or landscape, such as undefined, keeps the current
        // width, but the params are still set back on the button.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // 縦画面
            params.width = mPortraitButtonWidth;
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // 横画面
            params.width = mLandscapeButtonWidth;
        }
        // Passing the params back through setLayoutParams asks for a new layout, so the new width
        // is applied to the button.
        button.setLayoutParams(params);
    }

    /**
     * 選択した接続先に応じた処理をします.
     * @param destination 接続先.
     */
    private void checkDestination(ConnectParam.Destination destination) {
        // A null destination, such as when none has been saved yet, makes this method check no
        // radio button.
        if (destination == null) {
            // 値が無い場合
            return;
        }
        // Checking a button through the group fires that button's checked-change listener, so
        // connectionSelect runs, sets selectedDestination and enables the next button, just as a
        // tap would.
        switch (destination) {
            case C3_PORTAL:
                // C3-portalが選択された場合の処理
                mDestinationSelectGroup.check(R.id.destination_c3_portal);
                break;
            case RX_STATION:
                // MPM RX-Stationが選択された場合の処理
                mDestinationSelectGroup.check(R.id.destination_rx_station);
                break;
            case M2_LIVE:
                // M2 Liveが選択された場合の処理
                mDestinationSelectGroup.check(R.id.destination_m2_live);
                break;
            // Any other destination value leaves the group as it is.
            default:
                break;
        }
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.fragment_destination_select;
    }

    @Override
    protected FragmentOption[] getRequiredOptions() {
        return new FragmentOption[] {
                FragmentOption.CONTENTS_WITHOUT_CONNECT,
                FragmentOption.OPTION_HEADER
        };
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Holds the previously saved destination, which is null if none was saved; it is replaced
        // as soon as a radio button becomes checked.
        selectedDestination = LoginConfig.getConnectDestination();

        setHeaderTitle(getString(R.string.select_connection));
        getHeaderViewController().setMoveToCameraVisible(false);

        checkDestination(selectedDestination);
        // The width is taken from the current configuration here because onConfigurationChanged
        // only covers later changes.
        int orientation = getResources().getConfiguration().orientation;
        applyButtonWidth(mNextButton, orientation);
    }

    /**
     * 接続先選択フラグメントからカメラ選択フラグメントへ遷移します.
     */
    @OnClick(R.id.destination_select_next_button)
    public void nextButton() {
        // Saves whatever selectedDestination holds; it is null only if nothing was saved before
        // and no radio button was checked.
        LoginConfig.setConnectDestination(selectedDestination);
        postEvent(appconfig.AppScreen.CAMERA);
    }

    /**
     * 接続先の選択ボタンを切り替えた際に呼び出されます.<br>
     * @param button 切り替えたときにクリックされたボタン
     * @param checked チェックの有無
     */
    @OnCheckedChanged({R.id.destination_c3_portal, R.id.destination_rx_station,
            R.id.destination_m2_live})
    public void connectionSelect(RadioButton button, boolean checked) {
        // Each switch between radio buttons fires twice, once for the button being unchecked and
        // once for the one being checked; only the checked call goes on, so selectedDestination
        // follows the new choice.
        if (!checked) {
            return;
        }
        switch (button.getId()) {
            case R.id.destination_c3_portal:
                selectedDestination = ConnectParam.Destination.C3_PORTAL;
                break;
            case R.id.destination_rx_station:
                selectedDestination = ConnectParam.Destination.RX_STATION;
                break;
            case R.id.destination_m2_live:
                selectedDestination = ConnectParam.Destination.M2_LIVE;
                break;
            // An id outside the three bound buttons keeps the previous destination, but the next
            // button is still enabled below.
            default:
                break;
        }
        // nextボタンを活性化し、非活性から切り替わった場合のみアクセシビリティ通知を行う
        boolean beforeEnable = mNextButton.isEnabled();
        mNextButton.setEnabled(true);
        // Example: if the button starts disabled, the first choice sees false here and announces
        // the button text; switching from RX-Station to M2 Live later sees true and makes no
        // announcement.
        if(!beforeEnable) {
            AccessibilityHelper.announceForAccessibility(requireContext(), mNextButton.getText().toString(), mNextButton);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int orientation = newConfig.orientation;
        applyButtonWidth(mNextButton, orientation);
    }
}

/*
 * Hosts a ViewPager2 of tab pages linked to a TabLayout, where the set of tabs depends on the
 * connection destination from LoginConfig: Browser, JobList and Settings for C3_PORTAL and
 * RX_STATION, and Return and Settings for M2_LIVE. The selected tab is kept as its code under
 * Key.HOME_SELECT_TAB in GlobalDataStore. It is written when a page is selected and read back to
 * find the visible fragment, restore the page in onStart and pick the highlighted icons. The inner
 * TabAdapter creates one fragment per tab, records it by position, and uses the tab codes as
 * stable item ids so a fragment can survive a swap of the tab list. When the tab bar is shown
 * after the destination has moved between the portal group and M2_LIVE, the bar is hidden and the
 * tab list is rebuilt in a later main-thread message. Most listener callbacks pass straight
 * through to BaseActivity.
 */
package jp.co.draratro.promobile.zero.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DiffUtil;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import appconfig.AppScreen;
import appconfig.GlobalDataStore;

import butterknife.BindView;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import app.dialog2.BaseDialog;

import filetransfer.TransferNotifyData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.draratro.promobile.streamingsdk.StmtFtpSetting;
import jp.co.draratro.promobile.streamingsdk.StmtPathMtuResult;
import jp.co.draratro.promobile.streamingsdk.StmtResult;
import jp.co.draratro.promobile.streamingsdk.StmtStreamSetting;
import jp.co.draratro.promobile.streamingsdk.StmtThumbnailSetting;
import jp.co.draratro.promobile.zero.R;
import jp.co.draratro.promobile.zero.common.activity.BaseActivity;
import jp.co.draratro.promobile.zero.common.data.classes.ClipDirData;
import jp.co.draratro.promobile.zero.common.data.classes.ClipFileData;
import jp.co.draratro.promobile.zero.common.data.classes.ConnectParam;
import jp.co.draratro.promobile.zero.common.data.classes.Key;
import jp.co.draratro.promobile.zero.common.fragment.BaseFragment;
import jp.co.draratro.promobile.zero.fragment.browser.BrowserFragment;
import jp.co.draratro.promobile.zero.fragment.joblist.JobListFragment;
import jp.co.draratro.promobile.zero.fragment.returns.ReturnFragment;
import jp.co.draratro.promobile.zero.fragment.settings.SettingsFragment;

import logging.Logger2;
import logging.LoggerFactory;

import app.login.LoginConfig;

import ui.player.BrowserPlayerFragment;

import app.task.DeleteClipFilesTask;

/**
 * mViewPager and mTabLayout are assigned by HomeActivity_ViewBinding, which looks both up by id
 * and requires them to exist.
 */
public class HomeActivity extends BaseActivity {
    /** ロガー。  */
    private static final Logger2 LOG =
            LoggerFactory.getLogger(HomeActivity.class);
    /** ポータル用タブ。 */
    private static final List<Tab> portalTabs = new ArrayList<>(Arrays.asList(
            Tab.Browser,
            Tab.JobList,
            Tab.Settings));
    /** m2Live用タブ。 */
    private static final List<Tab> liveTabs = new ArrayList<>(Arrays.asList(
            Tab.Return,
            Tab.Settings));

    /**
     * onCreate uses this field right after super.onCreate, so the binding must have run by then.
     */
    @BindView(R.id.layout_view_pager)
    ViewPager2 mViewPager;
    @BindView(R.id.tab_layout)
    TabLayout mTabLayout;

    /** viewpagerアダプター。  */
    private TabAdapter tabAdapter;

    /** 接続先。 */
    private ConnectParam.Destination destination;

    /**
     * 接続先に応じたタブリストを取得する。
     * @return タブリスト
     */
    private List<Tab> getTabList() {
        // Returns one of the static lists itself, not a copy, so callers must not change it. Any
        // destination other than the three listed yields null, while callers that index into the
        // result expect a list.
        List<Tab> tabList;
        ConnectParam.Destination dest = LoginConfig.getConnectDestination();
        switch (dest) {
            case C3_PORTAL:
            case RX_STATION:
                tabList = portalTabs;
                break;
            case M2_LIVE:
                tabList = liveTabs;
                break;
            default:
                tabList = null;
                break;
        }
        return tabList;
    }

    /**
     * 現在表示されている Fragment のインスタンスの取得
     * @return VisibleFragment Tab選択中のView
     */
    private BaseFragment getVisibleFragment() {
        // Falls back to the Settings code when no tab was stored yet. Example: with the M2_LIVE
        // list [Return, Settings] and stored code 2 (Settings), findTabPosition gives 1.
        int itemId = (int) GlobalDataStore.getGlobalData(
                Key.HOME_SELECT_TAB,
                Tab.Settings.getCode());
        int tabPosition = findTabPosition(itemId);
        LOG.debug("######### getVisibleFragment tabItemId[{}],tabPosition[{}]", itemId, tabPosition);

        // This is null when the adapter has no fragment recorded at that position. The Settings
        // fragment is then tried, and that can also be null.
        BaseFragment visibleFrag = (BaseFragment) tabAdapter.getFragmentByPosition(tabPosition);
        if (visibleFrag == null) {
            LOG.warn("######### getVisibleFragment [not found visible fragment].");
            visibleFrag = (BaseFragment) tabAdapter.getDefaultFragment();
        }
        return visibleFrag;
    }

    /**
     * タブリストの切り替えを再実行する。
     */
    private void retrySwitchTabList() {
        // Posted from updateTabLayoutVisibility, so it runs as a separate main-thread message; it
        // re-reads the destination and rebuilds the adapter's tab list.
        tryToSwitchTabList();
    }

    /**
     * タブ生成時
     * @param tab タブ
     * @param position ポジション
     */
    private void configureTab(TabLayout.Tab tab, int position) {
        // Reads the selected code so that the tab being configured shows its enabled icon when it
        // is the selected one. Position indexes the current destination's list, which matches the
        // adapter's list as long as both were built from the same destination.
        int itemId =
                (int) GlobalDataStore.getGlobalData(
                        Key.HOME_SELECT_TAB,
                        Tab.Settings.getCode());
        setTabIcon(tab, getTabList().get(position), Tab.fromCode(itemId));
    }

    /**
     * タブ画像設定。
     * @param tab TabLayout.Tab
     * @param itemTab Tab
     * @param selectTab Tab
     */
    private static void setTabIcon(
            TabLayout.Tab tab, final Tab itemTab, final Tab selectTab) {
        int imgId;
        // Each tab type has an enabled drawable, used when it is the selected tab, and a normal
        // drawable otherwise; a null selectTab just gives the normal drawable.
        switch (itemTab) {
            case Browser:
                if (itemTab == selectTab) {
                    imgId = R.drawable.ic_img_browser_enable;
                } else {
                    imgId = R.drawable.ic_img_browser_normal;
                }
                break;
            case JobList:
                if (itemTab == selectTab) {
                    imgId = R.drawable.ic_img_job_list_enable;
                } else {
                    imgId = R.drawable.ic_img_job_list_normal;
                }
                break;
            case Settings:
                if (itemTab == selectTab) {
                    imgId = R.drawable.ic_img_settings_enable;
                } else {
                    imgId = R.drawable.ic_img_settings_normal;
                }
                break;
            case Return:
                if (itemTab == selectTab) {
                    imgId = R.drawable.ic_img_return_enable;
                } else {
                    imgId = R.drawable.ic_img_return_normal;
                }
                break;
            default:
                imgId = -1;
        }
        tab.setIcon(imgId);
    }

    /**
     * 選択中のタブのフラグメントを表示する。
     */
    private void setVisibleFragment() {
        // Restores the page of the stored tab without animation.
        int itemId =
            (int) GlobalDataStore.getGlobalData(
                    Key.HOME_SELECT_TAB,
                    Tab.Settings.getCode());
        mViewPager.setVisibility(View.VISIBLE);
        Tab selectItem = Tab.fromCode(itemId);
        int position = tabAdapter.getTabPosition(selectItem);
        // A stored tab that the adapter's list lacks falls back to the first page, e.g. JobList
        // after a switch to the M2_LIVE list.
        if (position == -1) {
            LOG.warn(
                    "setVisibleFragment position not found. ItemType[{}]",
                    selectItem);
            position = 0;
        }
        // When the position differs from the current one, the page change callback registered in
        // onCreate fires, storing the code again and refreshing the icons.
        mViewPager.setCurrentItem(position, false);
    }

    /**
     * 接続状態変更に伴うタブ表示変更要否を判定する。
     * @return 接続状態変更に伴うタブ表示変更要否[true:要，false:否]
     */
    private boolean needsTabDisplayChange() {
        // True only when the destination moves between the portal group (C3_PORTAL, RX_STATION)
        // and M2_LIVE, in either direction. A move between C3_PORTAL and RX_STATION keeps the same
        // tab list and gives false, as does a stored destination that is still null.
        boolean result = false;
        if (this.destination != null) {
            ConnectParam.Destination newDest = LoginConfig.getConnectDestination();
            switch (newDest) {
                case C3_PORTAL:
                case RX_STATION:
                    if (this.destination == ConnectParam.Destination.M2_LIVE) {
                        result = true;
                    }
                    break;
                case M2_LIVE:
                    if (this.destination == ConnectParam.Destination.C3_PORTAL
                            || this.destination == ConnectParam.Destination.RX_STATION) {
                        result = true;
                    }
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * 指定したItemIdに応じて、表示するタブを判断する。
     * @param itemId 検索するTab
     * @return ペインポジション
     */
    private int findTabPosition(final int itemId) {
        // Does a linear search of the current destination's list, which can differ from the
        // adapter's list between a destination change and the posted rebuild. An unknown code or a
        // tab not in the list gives 0, the first tab; e.g. code 1 (JobList) in [Return, Settings]
        // gives 0.
        Tab targetTab = Tab.fromCode(itemId);
        List<Tab> tabs = this.getTabList();
        int targetPos = 0;
        int curPos = 0;
        for (Tab tab : tabs) {
            if (tab == targetTab) {
                targetPos = curPos;
                break;
            } else {
                curPos++;
            }
        }
        return targetPos;
    }

    /**
     * 指定したポジションに応じて、表示するタブを判断する。
     * @param position ペインポジション
     * @return 有効タブ
     */
    private Tab getTabItem(final int position) {
        // Settings is returned when the list is null or the position is past its end.
        Tab defaultItem = Tab.Settings;
        Tab tabItem = defaultItem;

        List<Tab> tabs = this.getTabList();
        if (tabs != null
                && tabs.size() > position) {
            tabItem = tabs.get(position);
        }

        return tabItem;
    }

    /**
     * 利用可能タブリストを設定する。
     */
    private void tryToSwitchTabList() {
        LOG.debug("tryToSwitchTabList");
        // Storing the new destination first makes later needsTabDisplayChange calls compare
        // against it and report no change.
        this.updateVisibleTabDestinationType();
        List<Tab> tabs = getTabList();

        // The adapter diffs the old and new lists and keeps the fragments of tabs that stay, e.g.
        // Settings when moving from the portal list to the M2_LIVE list.
        tabAdapter.setTabs(tabs);
        // Shows the bar again after updateTabLayoutVisibility made it INVISIBLE before posting the
        // rebuild.
        mTabLayout.setVisibility(View.VISIBLE);
    }

    /**
     * タブアイコンを更新する。
     * @param itemTab Tab
     */
    private void updateTabIcons(final Tab itemTab) {
        // Only tabs the TabLayout already holds are updated, because getTabAt returns null for
        // positions it does not have.
        List<Tab> tabs = this.getTabList();
        for (int num = 0; num < tabs.size(); num++) {
            TabLayout.Tab tabLayout = mTabLayout.getTabAt(num);
            if (tabLayout != null) {
                this.setTabIcon(tabLayout, tabs.get(num), itemTab);
            }
        }
    }

    /**
     * タブ表示変更要否判定用データを更新する。
     */
    private void updateVisibleTabDestinationType() {

        // oldDest is kept only for the log line.
        ConnectParam.Destination oldDest = this.destination;

        this.destination = LoginConfig.getConnectDestination();

        LOG.debug("updateVisibleTabDestinationType [{}]->[{}]",
                oldDest,
                this.destination);
    }

    /**
     * 接続解除通知。
     * @param success 結果
     */
    @Override
    public void onDisconnect(boolean success) {
        super.onDisconnect(success);
    }

    /**
     * 進捗通知。
     * @param percent 進捗
     */
    @Override
    public void onProgressUpdated(int percent) {
        super.onProgressUpdated(percent);
    }

    /**
     * 一覧更新通知。
     * @param result 結果
     */
    @Override
    public void onItemChanged(DeleteClipFilesTask.DeleteResult result) {
        super.onItemChanged(result);
    }

    /**
     * ファイル一覧更新通知。
     * @param fileList ファイル一覧
     */
    @Override
    public void onTransferListUpdated(List<TransferNotifyData> fileList) {
        super.onTransferListUpdated(fileList);
    }

    @Override
    public void onContentsReady() {
        LOG.info("processOnBackPressed");

        // A visible dialog is handled first. The dialog layout's tag is expected to hold the
        // BaseDialog, and a failed lookup or cast is only logged.
        if (hasVisibleDialog()) {
            try {
                Object object = getDialogLayout().getTag();
                ((BaseDialog) object).cancel();
            } catch (Exception exception) {
                LOG.error(exception.getMessage(), exception);
            }
        } else {
            // With no dialog, the visible tab's fragment decides: if it allows going back, it is
            // told it is being left and the camera screen starts; if it refuses, nothing happens.
            final BaseFragment visibleFrag = getVisibleFragment();
            if (visibleFrag != null) {
                if (visibleFrag.isBackAllowed()) {
                    visibleFrag.onLeaveContent();
                    startContents(AppScreen.CAMERA);
                }
            } else {
                LOG.warn("processOnBackPressed [VisibleFragment not found.]");
                // With no fragment found at all, the camera screen starts without any
                // onLeaveContent call.
                startContents(AppScreen.CAMERA);
            }
        }
    }

    @Override
    public void setupWindowInsets() {
        super.setupWindowInsets();
        // mViewPager can be null if this runs before the views are bound; then only the base setup
        // applies.
        if (this.mViewPager != null) {
            ViewCompat.setOnApplyWindowInsetsListener(
                    this.mViewPager,
                    new OnApplyWindowInsetsListener() {
                        @Override
                        public WindowInsetsCompat onApplyWindowInsets(final View v, final WindowInsetsCompat insets) {
                            // The pager first applies the insets to itself; if that consumes them,
                            // the children get nothing.
                            WindowInsetsCompat i = ViewCompat.onApplyWindowInsets(v, insets);
                            if (i.isConsumed()) {
                                return i;
                            }

                            // 子ビューにも適用済みのインセットを配信する
                            int cnt = mViewPager.getChildCount();
                            // Every child is visited even after one consumes the insets. If any
                            // child consumes them, the pass reports CONSUMED; otherwise the
                            // pager's own result goes up unchanged.
                            boolean dispatched = false;
                            for (int n = 0; n < cnt; n++) {
                                WindowInsetsCompat childResult =
                                        ViewCompat.dispatchApplyWindowInsets(mViewPager.getChildAt(n), i);
                                if (childResult.isConsumed()) {
                                    dispatched = true;
                                }
                            }

                            return dispatched ? WindowInsetsCompat.CONSUMED : i;
                        }
                    }
            );
            // Requests a new insets pass so that the listener set above gets called.
            ViewCompat.requestApplyInsets(findViewById(R.id.layout_view_pager));
        }
    }

    /**
     * 項目選択通知。
     * @param category 項目種別
     * @param battery バッテリー値
     * @param sdCard SDカードの残容量
     */
    @Override
    public void onItemSelected(final String category, final int battery, final int sdCard) {
        super.onItemSelected(category, battery, sdCard);
    }

    /**
     * ストリーム終了通知。
     */
    @Override
    public void onStreamEnded() {
        super.onStreamEnded();
    }

    @Override
    public void setTabVisibility(boolean visible, BaseFragment fragment) {
        // Requests that arrive before the tab layout is bound are ignored.
        if (null == mTabLayout) {
            return;
        }

        final int itemId =
                (int) GlobalDataStore.getGlobalData(
                        Key.HOME_SELECT_TAB,
                        Tab.Settings.getCode());
        // Only the fragment of the selected tab may show or hide the tab bar, and a request from
        // another tab's fragment is dropped. The Browser tab accepts both BrowserPlayerFragment,
        // which the adapter creates for it, and BrowserFragment.
        switch (Tab.fromCode(itemId)) {
            case Browser:
            default:
                if (!((fragment instanceof BrowserPlayerFragment) || (fragment instanceof BrowserFragment))) {
                    return;
                }
                break;
            case JobList:
                if (!(fragment instanceof JobListFragment)) {
                    return;
                }
                break;
            case Settings:
                if (!(fragment instanceof SettingsFragment)) {
                    return;
                }
                break;
            case Return:
                if (!(fragment instanceof ReturnFragment)) {
                    return;
                }
                break;
        }

        updateTabLayoutVisibility(visible);
    }

    /**
     * 録画終了通知。
     */
    @Override
    public void onStopped() {
        super.onStopped();
    }

    /**
     * ファイル選択を通知する。
     * @param path ファイルパス
     */
    @Override
    public void onFileSelected(final String path) {
        super.onFileSelected(path);
    }

    /**
     * ClipDir選択を通知する。
     * @param clipDirData 選択されたデータ
     */
    @Override
    public void onClipDirSaved(final ClipDirData clipDirData) {
        super.onClipDirSaved(clipDirData);
    }

    /**
     * 接続完了通知。
     * @param ret StmtResult
     */
    @Override
    public void onConnected(StmtResult ret) {
        super.onConnected(ret);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A clear-top start finishes this instance at once, before any view or adapter setup.
        if (this.hasClearTopFlag()) {
            finish();
            return;
        }

        this.setFullscreenStatusBar(false);

        // Records the destination the first tab list is built for, so that needsTabDisplayChange
        // can later detect a switch.
        updateVisibleTabDestinationType();
        List<Tab> tabs = getTabList();
        // The adapter copies the list, so its later clear and refill in setTabs leave the static
        // lists intact.
        tabAdapter = new TabAdapter(this, tabs);
        mViewPager.setAdapter(tabAdapter);
        mViewPager.registerOnPageChangeCallback(
                new ViewPager2.OnPageChangeCallback() {
                    @Override
                    public void onPageSelected(final int position) {
                        final Tab tab = getTabItem(position);
                        // The page shown until now is left, read before the new selection is stored.
                        final BaseFragment leftFragment = getVisibleFragment();
                        // onLeaveContent is skipped when the previous fragment has no view, or
                        // when it is the same fragment as the new position's.
                        if (leftFragment != null && leftFragment.getView() != null
                                && leftFragment != tabAdapter.getFragmentByPosition(position)) {
                            leftFragment.onLeaveContent();
                        }
                        GlobalDataStore.putGlobalData(Key.HOME_SELECT_TAB, tab.getCode());
                        updateTabIcons(tab);
                    }
                }
        );
        // With swiping off, pages change only through tab clicks relayed by the mediator or
        // through setCurrentItem.
        mViewPager.setUserInputEnabled(false);

        // The mediator creates one TabLayout tab per adapter item and rebuilds the tabs when the
        // adapter reports changes, such as the diff dispatched by setTabs; each tab gets the
        // custom layout before its icon is set.
        TabLayoutMediator mediator = new TabLayoutMediator(
                mTabLayout, mViewPager,
                new TabLayoutMediator.TabConfigurationStrategy() {
                    @Override
                    public void onConfigureTab(final TabLayout.Tab tab, final int position) {
                        tab.setCustomView(R.layout.layout_custom_tab);
                        configureTab(tab, position);
                    }
                }
        );
        mediator.attach();

        // On a first start needsTabDisplayChange is false, because destination was just set above,
        // so the bar is simply shown.
        updateTabLayoutVisibility(true);
    }

    @Override
    public void onFinishPathMtuDiscovery(StmtPathMtuResult ret) {

    }

    /**
     * FTP設定値受信
     * @param ret StmtFtpSetting
     */
    @Override
    public void onFtpSettingReceived(StmtFtpSetting ret) {
        super.onFtpSettingReceived(ret);
    }

    /**
     * ストリーミング開始要求完了。
     * @param result 実行結果
     */
    @Override
    public void onRequestStartStreamingFinished(final StmtResult result) {

    }

    /**
     * ストリーミング開始要求開始。
     * @param result 実行結果
     */
    @Override
    public void onRequestStartStreamingStarted(final boolean result) {

    }

    /**
     * start。
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Runs each time the activity starts, bringing the pager back to the stored tab.
        setVisibleFragment();
    }

    /**
     * 通信レート推定開始
     */
    @Override
    public void onStartRateEstimation() {

    }

    /**
     * ストリーミング開始。
     *
     * @param streamSetting 設定
     */
    @Override
    public void onStartStreaming(StmtStreamSetting streamSetting) {

    }

    /**
     * サムネイル生成開始
     * @param thumbnailSetting 設定
     */
    @Override
    public void onStartThumbnail(StmtThumbnailSetting thumbnailSetting) {

    }

    /**
     * 通信レート推定停止
     */
    @Override
    public void onStopRateEstimation() {

    }

    /**
     * ストリーミング停止
     */
    @Override
    public void onStopStreaming() {

    }

    /**
     * サムネイル生成停止
     */
    @Override
    public void onStopThumbnail() {

    }

    /**
     * ストリーム停止要求完了。
     *
     * @param result 実行結果
     */
    @Override
    public void onStreamStopRequestFinished(final StmtResult result) {

    }

    /**
     * ストリーム停止要求開始。
     *
     * @param result 実行結果
     */
    @Override
    public void onStreamStopRequestStarted(boolean result) {

    }

    /**
     * 設定変更通知。
     *
     * @param result 結果
     */
    @Override
    public void onSettingChanged(DeleteClipFilesTask.DeleteResult result) {
        super.onSettingChanged(result);
    }

    /**
     * 一時停止状態変更通知。
     * @param pause 一時停止状態
     */
    @Override
    public void onRecordingChanged(boolean pause) {
        super.onRecordingChanged(pause);
    }

    /**
     * 一時停止状態通知。
     */
    @Override
    public void onStreamPaused() {
        super.onStreamPaused();
    }

    /**
     * プログレスを使用可能にする。
     * @return 使用可能かどうか. 使用可能であればtrue,使用不可能であればfalseを戻す
     */
    @Override
    protected boolean isFragmentProgressEnabled() {
        return true;
    }

    /**
     * タブレイアウトの表示/非表示を更新する。
     * @param visible true:表示、false:非表示
     */
    public void updateTabLayoutVisibility(final boolean visible) {
        // Hiding always uses GONE. Showing first checks for a destination switch: if one is
        // pending, the bar is made INVISIBLE, so it keeps its space, and a rebuild is posted in
        // which tryToSwitchTabList shows it again.
        boolean setFlg = false;
        if (this.mTabLayout != null) {
            int isVisible = visible ? View.VISIBLE : View.GONE;

            if (visible) {
                if (needsTabDisplayChange()) {
                    // 一旦非表示にする。
                    LOG.debug("visibleTabLayout tab display type should change. ");
                    isVisible = View.INVISIBLE;
                    setFlg = true;
                }
            }
            this.mTabLayout.setVisibility(isVisible);

            if (setFlg) {
                HomeActivity activity = HomeActivity.this;
                // The rebuild runs as a separate main-thread message, after this call and its
                // caller have returned.
                activity.getMainHandler().post(() -> activity.retrySwitchTabList());
            }
        }
    }

    /**
     * ファイル選択を通知する。
     *
     * @param clipFileData 選択されたデータ
     * @see jp.co.draratro.promobile.zero.common.activity.BaseActivity#onClipFileSelected(ClipFileData)
     */
    @Override
    public void onClipFileSelected(ClipFileData clipFileData) {
        super.onClipFileSelected(clipFileData);
    }

    /**
     * タブ種別。
     */
    public enum Tab {
        /** ブラウザ選択時。 */
        Browser(0),
        /** ジョブリスト選択時。 */
        JobList(1),
        /** 設定選択時。 */
        Settings(2),
        /** クリップリターン選択時。 */
        Return(3);

        /**
         * コンストラクタ。
         * @param code タブコード。
         */
        Tab(int code) {
            this.code = code;
        }

        /**
         * code指定でTabインスタンスを返す。
         * @param code タブコード
         * @return Tab
         */
        public static Tab fromCode(int code) {
            // Does a linear search over all values; an unknown code gives null rather than an
            // exception.
            for (Tab tab : Tab.values()) {
                if (tab.getCode() == code) {
                    return tab;
                }
            }
            return null;
        }

        /**
         * タブコード。
         * @return int
         */
        public int getCode() {
            return code;
        }
        /** タブコード。 */
        private final int code;
    }

    /**
     * ViewPagerAdapter。
     */
    public class TabAdapter extends FragmentStateAdapter {

        /**
         * The adapter's own copy of the tab list; item count, positions and item ids all come from
         * it.
         */
        private List<Tab> tabs = new ArrayList<Tab>();
        /** フラグメントとタブ用マップ。 */
        private Map<Integer, Pair<Tab, Fragment>> fragmentsByPosition = new HashMap<>();

        /**
         * constructor。
         * @param activity FragmentActivity
         * @param paramTabs List<Tab>
         */
        public TabAdapter(final FragmentActivity activity, final List<Tab> paramTabs) {
            super(activity);
            // Copies paramTabs, so later setTabs calls never change the caller's list, and a null
            // list throws here.
            tabs.addAll(paramTabs);
        }

        /**
         * バージョンに合わせたgetSerializableExtra呼び出し、ブラウザ画面用。
         * @param intent Intent
         * @return Map<String, Serializable>
         */
        @TargetApi(Build.VERSION_CODES.TIRAMISU)
        private Map<String, Serializable> getFragmentParams(final Intent intent) {

            // Uses the typed getSerializableExtra from API 33, which createFragment calls only on
            // that level or later. Only HashMap is checked, so a map with any key and value types
            // passes.
            @SuppressWarnings("unchecked")
            Map<String, Serializable> params = intent.getSerializableExtra(
                    "fragment params",
                    HashMap.class);

            return params;
        }

        /**
         * バージョンに合わせたgetSerializableExtra呼び出し、ブラウザ画面用。
         * @param intent Intent
         * @return Map<String, Serializable>
         */
        private Map<String, Serializable> getFragmentParamsLegacy(final Intent intent) {

            // For levels below 33 this uses the untyped form. A missing extra gives null, and a
            // value that is not a Map throws ClassCastException here.
            @SuppressWarnings("unchecked")
            Map<String, Serializable> params = (Map<String, Serializable>)
                    intent.getSerializableExtra("fragment params");

            return params;
        }

        /**
         * フラグメントマップを更新する。
         * @param newTabs List<Tab>
         */
        private void updateFragmentMap(final List<Tab> newTabs) {

            // Rebuilds the position map for the new list. Each new tab keeps the fragment recorded
            // for the same tab, now keyed by its new index, and recorded tabs that are absent from
            // the new list are dropped. Example: {0: Browser, 2: Settings} with new list [Return,
            // Settings] becomes {1: Settings}; Return has no entry until createFragment runs for
            // it.
            final Map<Integer, Pair<Tab, Fragment>> newMap = new HashMap();
            for (int newIndex = 0; newIndex < newTabs.size(); newIndex++) {
                Tab newTab = newTabs.get(newIndex);
                for (final Map.Entry<Integer, Pair<Tab, Fragment>> entry : fragmentsByPosition.entrySet()) {
                    Pair<Tab, Fragment> pair = entry.getValue();
                    if (pair != null) {
                        Tab oldTab = pair.first;
                        if (oldTab == newTab) {
                            newMap.put(newIndex, pair);
                            break;
                        }
                    }
                }
            }
            // The map is cleared and refilled in place, so the map object itself stays the same.
            fragmentsByPosition.clear();
            fragmentsByPosition.putAll(newMap);
            LOG.debug(
                    "######### updateMapPositionFragment map[{}]",
                    fragmentsByPosition);
        }

        @Override
        public boolean containsItem(final long itemId) {
            // Paired with getItemId: FragmentStateAdapter asks whether a kept fragment's id still
            // belongs to the list and removes fragments whose tab code is gone, e.g. JobList's
            // code 1 after a switch to M2_LIVE.
            boolean isValid = false;
            for (Tab tab: tabs) {
                if (tab.getCode() == itemId) {
                    isValid = true;
                    break;
                }
            }

            return isValid;
        }

        @Override
        public Fragment createFragment(final int position) {
            // Every tab gets a Bundle under the same key. Only Browser carries the map from the
            // activity's intent; the others get an empty HashMap.
            Fragment frag = null;
            Bundle bundle = new Bundle();
            final Tab tab = tabs.get(position);
            switch (tab) {
                case Browser:
                    frag = new BrowserPlayerFragment();

                    Map<String, Serializable> params;
                    final Intent browserIntent = getIntent();
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                        params = getFragmentParamsLegacy(browserIntent);
                    } else {
                        params = getFragmentParams(browserIntent);
                    }
                    // When the intent has no such extra, null is stored under the key.
                    bundle.putSerializable("fragment params", (HashMap) params);
                    break;
                case JobList:
                    frag = new JobListFragment();
                    params = new HashMap();
                    bundle.putSerializable("fragment params", (HashMap) params);
                    break;
                case Settings:
                    frag = new SettingsFragment();
                    params = new HashMap();
                    bundle.putSerializable("fragment params", (HashMap) params);
                    break;
                case Return:
                    frag = new ReturnFragment();
                    params = new HashMap();
                    bundle.putSerializable("fragment params", (HashMap) params);
                    break;
                default:
                    frag = null;
            }

            LOG.debug("######### ViewPager Create Fragment Type = " + tab);
            frag.setArguments(bundle);
            // Recording the fragment lets getVisibleFragment and getDefaultFragment reach it
            // later, and a fragment created again at the same position replaces the earlier entry.
            fragmentsByPosition.put(position, Pair.create(tab, frag));
            for (final Map.Entry<Integer, Pair<Tab, Fragment>> entry : fragmentsByPosition.entrySet()) {
                LOG.debug(
                        "######### ViewPager map key[{}] value[{}:{}]",
                        entry.getKey(), entry.getValue().first, entry.getValue().second);
            }
            return frag;
        }

        /**
         * 指定したタブのポジション取得
         * @param targetTab HomeActivity.Tab
         * @return タブポジション
         */
        public int getTabPosition(final Tab targetTab) {
            // Unlike findTabPosition, this searches the adapter's list and returns -1 when the tab
            // is absent; setVisibleFragment handles that case.
            int position = -1;

            for (int i = 0; i < tabs.size(); i++) {
                Tab tab = tabs.get(i);
                if (tab == targetTab) {
                    position = i;
                    break;
                }
            }

            return position;
        }

        /**
         * 既定の Fragment (SettingsFragment) のインスタンスの取得
         * @return Fragment 取得したフラグメント
         */
        public Fragment getDefaultFragment() {
            // Returns null when no Settings fragment has been created, or none was kept through a
            // tab switch.
            Fragment defFrag = null;
            for (Map.Entry<Integer, Pair<Tab, Fragment>> entry : fragmentsByPosition.entrySet()) {
                Pair<Tab, Fragment> pair = entry.getValue();
                if (pair != null
                        && pair.first == Tab.Settings) {
                    defFrag = pair.second;
                    LOG.debug("######### getDefaultFragment [SettingsFragment]");
                    break;
                }
            }

            if (defFrag == null) {
                LOG.warn("######### getDefaultFragment [SettingsFragment is not found.]");
            }
            return defFrag;
        }

        /**
         * ポジション指定でフラグメント取得。
         * @param position 対象ポジション
         * @return Fragment フラグメント
         */
        public Fragment getFragmentByPosition(final int position) {
            Fragment frag;
            // Entries exist only for positions where createFragment recorded a fragment, so a
            // missing one gives null.
            Pair pair = fragmentsByPosition.get(position);
            if (pair != null) {
                frag = (Fragment) pair.second;
                LOG.debug(
                        "######### getFragmentByPosition pos[{}], fragment[{}]",
                        position, frag.getClass().getSimpleName());
            } else {
                frag = null;
                LOG.warn(
                        "######### getFragmentByPosition FAILED"
                                + "[not found targetPos[{}]], map[{}]",
                        position, fragmentsByPosition);
            }
            return frag;
        }

        /**
         * タブの設定。
         * @param newTabs タブリスト
         */
        public void setTabs(final List<Tab> newTabs) {

            // calculateDiff runs at once, while tabs still holds the old list, so the diff must
            // come before tabs is replaced. The map and list are updated before dispatchUpdatesTo,
            // so that adapter callbacks it triggers see the new state. Example: old [Browser,
            // JobList, Settings] and new [Return, Settings] keep Settings, remove Browser and
            // JobList, and insert Return.
            final DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new DiffUtil.Callback() {
                @Override
                public int getOldListSize() {
                    return tabs.size();
                }

                @Override
                public int getNewListSize() {
                    return newTabs.size();
                }

                @Override
                public boolean areContentsTheSame(int i, int i1) {
                    // Tabs are enum constants, so identity decides both checks, and items and
                    // contents agree.
                    boolean isSame = tabs.get(i) == newTabs.get(i1);
                    return isSame;
                }

                @Override
                public boolean areItemsTheSame(int i, int i1) {
                    boolean isSame = tabs.get(i) == newTabs.get(i1);
                    return isSame;
                }
            });

            updateFragmentMap(newTabs);

            tabs.clear();
            tabs.addAll(newTabs);
            diff.dispatchUpdatesTo(this);
        }

        @Override
        public int getItemCount() {
            return tabs.size();
        }

        @Override
        public long getItemId(int position) {
            // Tab codes serve as stable ids, so a tab keeps its id in either list; e.g. Settings
            // is id 2 at position 2 of the portal list and at position 1 of the M2_LIVE list.
            return tabs.get(position).getCode();
        }

    }
}

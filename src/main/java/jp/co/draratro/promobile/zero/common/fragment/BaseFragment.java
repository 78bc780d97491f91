/*
 * Base for every content fragment. onCreateView reads the caller's parameters and inflates a
 * shared frame holding the header and the context menu. It nests the subclass's own layout inside
 * that frame, then binds views and sets up the header from the options returned by
 * getRequiredOptions and the current HeaderMode. Lifecycle callbacks are forwarded, under a lock
 * on the list, to the FragmentPart objects registered through addContent; onDestroyView unbinds
 * and drops them. Most streaming and task callbacks are empty defaults for subclasses to override.
 * Navigation, snackbars, handlers and tasks go through the hosting BaseActivity, which is looked
 * up on each call and may be absent.
 */
package jp.co.draratro.promobile.zero.common.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import app.task.AbortTask;
import app.task.ActivityEventListener;
import app.task.BaseTaskContract;
import app.task.DeleteClipFilesTask;

import app.util.PermissionChecker;
import app.util.SettingsUpgrader;

import app.login.LoginConfig;
import app.audio.ExternalDeviceType;
import appconfig.AppScreen;
import filetransfer.TransferNotifyData;
import view.ViewComponentFactory;

import contextmenu.ContextMenu;
import snackbar.CustomSnackbar;
import snackbar.SnackbarUtil;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import lombok.Getter;

import streaming.StreamingAppListener;
import streaming.StreamingManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import jp.co.draratro.promobile.streamingsdk.StmtFtpSetting;
import jp.co.draratro.promobile.streamingsdk.StmtPathMtuResult;
import jp.co.draratro.promobile.streamingsdk.StmtResult;
import jp.co.draratro.promobile.streamingsdk.StmtStreamSetting;
import jp.co.draratro.promobile.streamingsdk.StmtThumbnailSetting;
import jp.co.draratro.promobile.streamingsdk.StreamingTransmitter;
import jp.co.draratro.promobile.zero.R;
import jp.co.draratro.promobile.zero.common.activity.BaseActivity;
import jp.co.draratro.promobile.zero.common.data.classes.ClipDirData;
import jp.co.draratro.promobile.zero.common.data.classes.ClipFileData;
import jp.co.draratro.promobile.zero.common.data.classes.ConnectStatus;
import jp.co.draratro.promobile.zero.common.ui.header.HeaderViewController;

import logging.AppLogger;
import logging.AppLoggerFactory;

/**
 * 全Fragmentの基底
 */
public class BaseFragment extends Fragment implements ActivityEventListener,  StreamingAppListener {
    private static final AppLogger LOG = AppLoggerFactory.getLogger(BaseFragment.class);
    /**
     * Root of the shared frame, set in onCreateView and null before it. Its Lombok getter is what
     * FragmentPart.getContainer returns.
     */
    @Getter
    private ViewGroup contentView;
    /**
     * Handle from binding this fragment's fields in onCreateView. onDestroyView releases it, and
     * that release sets mHeaderLayout back to null.
     */
    private Unbinder unbinder;

    /**
     * Takes effect only together with OPTION_HEADER; a fragment whose options lack that option
     * ignores it. Change it through setHeaderMode so an existing view is updated at once.
     */
    private HeaderMode headerMode = HeaderMode.HEADER_MODE_FIXED;

    /** Fragment部分群 */
    private final List<FragmentPart> fragmentParts = new ArrayList<>();

    /** ヘッダ表示 */
    private int headerVisibility = View.VISIBLE;

    /** スナックバー参照 */
    private CustomSnackbar snackbar = null;

    /**
     * BaseFragmentが保持するオプションパラメータ
     */
    public enum FragmentOption {

        /** 接続を要求するコンテンツが表示される場合に利用する **/
        CONTENTS_WITH_CONNECT,

        /** 未接続時にも利用可能なコンテンツを表示する場合に利用する **/
        CONTENTS_WITHOUT_CONNECT,

        /** ストリーミング中に遷移できるコンテンツを表示する場合に利用する */
        CONTENTS_WITH_STREAMING,

        /** すべてのFragmentPartがアタッチされてから利用可能となる機能を利用する場合に利用する **/
        PARTS,

        /** ヘッダーを表示する場合に利用する **/
        OPTION_HEADER;
    }

    /**
     * ヘッダーモード
     */
    public enum HeaderMode {
        /** ヘッダーを表示する **/
        HEADER_MODE_FIXED,

        /** ヘッダー表示をタッチで切り替えを行う */
        HEADER_MODE_SHOW_TOGGLE_BY_TOUCH,

        /** ヘッダーを表示しない **/
        HEADER_MODE_FIXED_INVISIBLE,
    }

    /** 利用オプション */
    private final Set<FragmentOption> options = new HashSet<>();

    /**
     * Created anew in each onCreateView and bound to the header layout, then unbound in
     * onDestroyView. Before the first onCreateView it is null, so the header setters below must
     * not be called earlier.
     */
    private HeaderViewController headerViewController;
    /**
     * Filled in by BaseFragment_ViewBinding and reset to null on unbind. The header visibility
     * methods write to it directly.
     */
    @BindView(R.id.header_layout)
    View mHeaderLayout;

    /** コンテキストメニュー **/
    private ContextMenu contextMenu;


    /** 起動パラメータ */
    private Map<String, Serializable> params;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters here: options are collected before updateHeaderVisibility reads them, and
        // ButterKnife binds mHeaderLayout before the header is shown or hidden.
        LOG.verbose(getClass().getSimpleName() + " onCreateView");
        // Options accumulate in a set, so recreating the view adds the same values again without
        // duplicates. Options are never removed.
        Collections.addAll(options, getRequiredOptions());
        // 渡されたパラメータを格納、インテントパラメータにアクセス可能にする.
        final Bundle bundle = getArguments();
        // Android 13 and later use the type-checked getSerializable, older releases the untyped
        // one with an unchecked cast. Both read the key "fragment params"; a missing key leaves
        // params null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            params = getBundleParams(bundle);
        } else {
            params = getBundleParamsLegacy(bundle);
        }
        // 共通Viewの表示
        contentView = (ViewGroup) inflater.inflate(R.layout.fragment_contents, container, false);
        // 各Fragment毎のViewの表示
        inflater.inflate(getContentLayoutId(), contentView.findViewById(R.id.contents_layout));

        // Binding runs against the whole frame, so mHeaderLayout is set before
        // updateHeaderVisibility uses it.
        unbinder = ButterKnife.bind(this, contentView);

        // The header's camera button first lets the subclass wrap up through onLeaveContent, then
        // asks the activity to start the CAMERA screen.
        headerViewController = new HeaderViewController() {
            @Override
            protected void onMoveToCameraRequested() {
                onLeaveContent();
                postEvent(AppScreen.CAMERA);
            }
        };
        // findViewByIdSafe returns null for a missing id instead of throwing, and the controller
        // would then be bound to null.
        headerViewController.bind((ViewGroup) findViewByIdSafe(R.id.header_layout));
        // ヘッダーの表示
        updateHeaderVisibility();

        // The menu is built from the frame's menu container and its background view; onStop closes
        // it.
        FrameLayout frameLayout = (FrameLayout) findViewByIdSafe(R.id.frame_context_menu);
        RelativeLayout rl = (RelativeLayout) findViewByIdSafe(R.id.context_menu_background);
        contextMenu = new ContextMenu(frameLayout, rl, this.getContext());

        return contentView;
    }

    /**
     * ヘッダー表示を行う.<br>
     * ヘッダーオプションの有無によって動作を制御する.
     */
    private void updateHeaderVisibility() {
        // Trace: without OPTION_HEADER the result is GONE and the content layout is left alone.
        // With it, FIXED gives VISIBLE, FIXED_INVISIBLE gives GONE, and toggle mode follows the
        // remembered headerVisibility.
        boolean isVisibility = hasHeaderOption();
        int visibility = isVisibility ? View.VISIBLE : View.GONE;

        // ヘッダーオプションがある場合
        if (hasHeaderOption()) {
            // コンテンツエリアの表示を更新する.
            updateContentsLayout();
            // ヘッダー表示をトグル切り替えする場合
            if (isHeaderToggleMode()) {
                // Toggle mode restores the last state recorded by setHeaderShown or
                // setHeaderAlwaysShown, e.g. GONE after the user hid the header by tapping the
                // content.
                isVisibility = (headerVisibility == View.VISIBLE);
            } else {
                // 常時ヘッダーが隠れている場合、表示をGONEにする.
                if (isHeaderFixedInvisible()) {
                    isVisibility = false;
                }
            }

            visibility = (isVisibility ? View.VISIBLE : View.GONE);
        }
        // Set directly rather than through setHeaderShown, so onHeaderVisibilityChanged is not
        // fired here, unlike in refreshHeaderVisibility.
        mHeaderLayout.setVisibility(visibility);
    }

    /**
     * コンテンツエリアのレイアウト更新を行う.<br>
     * トグルモードの場合はコンテンツエリアのタッチでヘッダーを表示/非表示にできる.
     */
    private void updateContentsLayout() {
        // Only RelativeLayout params carry the BELOW rule used here. Content in any other
        // container keeps its layout and gets no tap listener.
        View contentLayout = contentView.findViewById(R.id.contents_layout);
        ViewGroup.LayoutParams layoutParams = contentLayout.getLayoutParams();
        // RelativeLayoutのParamsでない場合はレイアウトの更新をスキップする.
        if (!(layoutParams instanceof RelativeLayout.LayoutParams)) {
            return;
        }

        RelativeLayout.LayoutParams contentLayoutParams = (RelativeLayout.LayoutParams)layoutParams;

        View.OnClickListener clickListener = null;
        // Records whether params and listener must be reapplied. When the layout is already in the
        // wanted state nothing is set, and any existing listener stays.
        boolean isLayoutChanged = true;

        // ヘッダー表示をトグル切り替えする場合
        if (isHeaderToggleMode()) {
            // ヘッダーの下に配置されている場合、配置を解除してコンテンツエリアのクリックで表示を切り替えるようにする.
            if (contentLayoutParams.getRule(RelativeLayout.BELOW) == R.id.header_layout) {
                // Removing BELOW lets the content extend under the header. The tap listener then
                // shows or hides the header over it.
                contentLayoutParams.removeRule(RelativeLayout.BELOW);
                clickListener = (view) -> onContentsClick(view);
            } else {
                isLayoutChanged = false;
            }
            // ヘッダー表示を常時行う場合
        } else {
            // getRule returns 0 when the rule is unset, so this re-anchors the content below the
            // header, e.g. after switching away from toggle mode.
            if (contentLayoutParams.getRule(RelativeLayout.BELOW) == 0) {
                contentLayoutParams.addRule(RelativeLayout.BELOW, R.id.header_layout);
            } else {
                isLayoutChanged = false;
            }
        }

        if (isLayoutChanged) {
            contentLayout.setLayoutParams(contentLayoutParams);
            // In the non-toggle branch clickListener is still null, so this also clears a toggle
            // listener installed earlier.
            contentLayout.setOnClickListener(clickListener);
        }

    }

    /**
     * コンテンツエリアがクリックされた際の処理
     * @param contentsLayout クリックされたView
     */
    private void onContentsClick(View contentsLayout) {
        // Inverts the remembered state: VISIBLE gives false and hides the header, GONE gives true
        // and shows it. In toggle mode, setHeaderShown then stores the new state.
        boolean isHeaderShown = headerVisibility != View.VISIBLE;
        setHeaderShown(isHeaderShown);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView has created headerViewController, so the subclass's getTitle
        // reaches the header here. The default title is the empty string.
        setHeaderTitle(getTitle());
    }

    /**
     * ContentView の LayoutID を取得する.
     *
     * @return ContentViewのLayoutID
     */
    protected int getContentLayoutId() {
        // onCreateView inflates whatever id this returns into contents_layout, so a subclass that
        // shows its own content must override it.
        return -1;
    }

    @Override
    public void onConnected(StmtResult stmtResult) {
        // Only a successful result shows the centered online snackbar; a failed one shows nothing
        // here.
        if (stmtResult.isOK()) {
            showSnackbar(getString(R.string.info_online), android.view.Gravity.CENTER);
        }
    }

    @Override
    public final void onDisconnected() {
        // Final, so subclasses react to a disconnect by overriding onDisconnect. This path
        // always passes false.
        onDisconnect(false);
    }

    @Override
    public void onStreamStopRequestStarted(boolean b) {
        // do nothing.
    }

    @Override
    public void onStreamStopRequestFinished(StmtResult stmtResult) {
        // do nothing.
    }

    @Override
    public void onFtpSettingReceived(StmtFtpSetting stmtFtpSetting) {
        // do nothing.
    }

    @Override
    public void onStartThumbnail(StmtThumbnailSetting thumbnailSetting) {
        // do nothing.
    }

    @Override
    public void onStopThumbnail() {
        // do nothing.
    }

    @Override
    public void onRequestStartStreamingStarted(boolean b) {
        // do nothing.
    }

    @Override
    public void onRequestStartStreamingFinished(StmtResult stmtResult) {
        // do nothing.
    }

    @Override
    public void onStartStreaming(StmtStreamSetting stmtStreamSetting) {
        // do nothing.
    }

    @Override
    public void onStopStreaming() {
        // do nothing.
    }

    @Override
    public void onStartRateEstimation() {
        // do nothing.
    }

    @Override
    public void onStopRateEstimation() {
        // do nothing.
    }

    @Override
    public void onBitRateChanged(long l) {
        // do nothing.
    }

    @Override
    public void onDisconnect(boolean disconnection) {
        // The default only logs and does not read the flag.
        LOG.warn("UCM Disconnected.");
    }

    @Override
    public void onFinishPathMtuDiscovery(StmtPathMtuResult stmtPathMtuResult) {
        // do nothing.
    }

    /**
     * Fragment毎の起動時に必要となる権限のチェック.<br>
     * デフォルトでは[CAMERA, MIC]を基本とするが<br>
     * 位置情報の使用を行う場合に限り[CAMERA, MIC, LOCATION]を追加する.
     * @param includeLocation 位置情報の権限を含める場合にtrue
     * @return 権限がある場合にtrue
     */
    protected boolean checkPermissions(boolean includeLocation) {
        // 権限のリスト生成
        List<PermissionChecker.Permission> permissionList = new ArrayList<>(Arrays.asList(
                PermissionChecker.Permission.CAMERA,
                PermissionChecker.Permission.MIC));

        // 位置情報の利用を行う場合、権限を追加する.
        if (includeLocation) {
            // The ArrayList copy above is what allows this add, since the list from Arrays.asList
            // has a fixed size.
            permissionList.add(PermissionChecker.Permission.LOCATION);
        }

        boolean result = PermissionChecker.hasPermissions(getContext(), permissionList);
        LOG.info("checkPermissions includeLocation=" + includeLocation + " ,result=" + result);

        return result;
    }

    /**
     * params is null before onCreateView or when the arguments carry no "fragment params" entry.
     * The resulting exception is caught and logged, so nothing is removed.
     */
    protected final void removeParam(String key ) {
        try {
            params.remove(key);
        } catch (Exception e) {
            LOG.errorWithCause(e.getMessage(), e);
        }
    }

    /**
     * Fragmentの起動パラメータの取得
     * @param key キー
     */
    protected final Serializable getParam(final String key) {
        // Stays null for a missing key or a null stored value. A null map throws, and that
        // exception is logged.
        Serializable value = null;
        try {
            value = params.get(key);
        } catch (Exception e) {
            LOG.errorWithCause(e.getMessage(), e);
        }
        return value;
    }

    /**
     * Intent counterpart of getBundleParams, using the same "fragment params" key. The class
     * argument lets the platform check the stored type on Android 13 and later.
     */
    @TargetApi(Build.VERSION_CODES.TIRAMISU)
    protected HashMap<String, Serializable> getFragmentParams(Intent intent) {
        return intent.getSerializableExtra("fragment params", HashMap.class);
    }

    @TargetApi(Build.VERSION_CODES.TIRAMISU)
    protected Map<String, Serializable> getBundleParams(Bundle bundle) {
        return bundle.getSerializable("fragment params", HashMap.class);
    }
    /**
     * The cast is unchecked. A value under the key that is not a HashMap fails with
     * ClassCastException here, and a missing key gives null.
     */
    @SuppressWarnings("unchecked")
    protected HashMap<String, Serializable> getFragmentParamsLegacy(Intent intent) {
        return (HashMap<String, Serializable>) intent.getSerializableExtra("fragment params");
    }

    @SuppressWarnings("unchecked")
    protected Map<String, Serializable> getBundleParamsLegacy(Bundle bundle) {
        return (HashMap<String, Serializable>) bundle.getSerializable("fragment params");
    }

    /**
     * postEventメソッドの引数に渡す遷移パラメータ
     */
    public static final class FragmentParam {
        /** パラメータキー */
        private final String key;
        /** パラメータ値 */
        private final Serializable value;

        /**
         * インスタンスを構築する
         * @param key キー
         * @param value 値
         */
        public FragmentParam(final String key, final Serializable value) {
            this.key = key;
            this.value = value;
        }

        /**
         * キーの取得
         * @return キー
         */
        public String getKey() {
            return key;
        }

        /**
         * 値の取得
         * @return 値
         */
        public Serializable getValue() {
            return value;
        }

        @Override
        public boolean equals(Object o) {
            // Two params are equal when both their keys and their values are equal, with null
            // equal only to null.
            if (o == this) return true;
            if (!(o instanceof FragmentParam)) return false;
            final FragmentParam other = (FragmentParam) o;
            final Object this$key = this.getKey();
            final Object other$key = other.getKey();
            if (this$key == null ? other$key != null : !this$key.equals(other$key)) return false;
            final Object this$value = this.getValue();
            final Object other$value = other.getValue();
            if (this$value == null ? other$value != null : !this$value.equals(other$value)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            // Both fields feed the hash, so equal params hash alike. Example: a null key and a
            // null value give (1*59+43)*59+43 = 6061.
            final int PRIME = 59;
            int result = 1;
            final Object $key = this.getKey();
            result = result * PRIME + ($key == null ? 43 : $key.hashCode());
            final Object $value = this.getValue();
            result = result * PRIME + ($value == null ? 43 : $value.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "BaseFragment.FragmentParam(mKey=" + this.getKey() + ", mValue=" + this.getValue() + ")";
        }
    }

    /**
     * コンテンツの開始
     * @param content 遷移先
     * @param params 遷移パラメータ
     */
    protected final void postEvent(AppScreen content, FragmentParam... params) {
        // The cast assumes the host is a BaseActivity. While detached, getActivity is null and the
        // request is dropped without notice.
        final BaseActivity baseActivity = (BaseActivity) getActivity();
        if (!Objects.nonNull(baseActivity)) {
            return;
        }
        // params is the varargs array; a call with no params passes an empty array.
        baseActivity.startContents(content, params);
    }

    protected BaseActivity getBaseActivity() {
        // Unlike getActivityOrNull, requireActivity throws IllegalStateException while the
        // fragment is not attached, so use it only while attached.
        return (BaseActivity) requireActivity();
    }

    @Override
    public void onPause() {
        // Hidden on pause; onResume shows it again if the connect status still calls for it.
        hideHeaderConnectingInfo();

        // Fragment部分群のライフサイクル呼び出し
        synchronized (fragmentParts) {
            // Parts pause before the fragment's own super call, the reverse of onResume, where
            // super runs first.
            for (FragmentPart part : fragmentParts) {
                part.onPause();
            }
        }
        super.onPause();

        LOG.verbose(getClass().getSimpleName() + " onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        LOG.verbose(getClass().getSimpleName() + " onResume");
        // The fragment registers itself as current both here and in onStart.
        getBaseActivity().setCurrentFragment(this);

        // Fragment部分群のライフサイクル呼び出し
        synchronized (fragmentParts) {
            for (FragmentPart part : fragmentParts) {
                part.onResume();
            }
        }
        // ヘッダー表示の更新
        refreshHeaderVisibility();
        // ヘッダーConnectingインジケータの更新
        updateHeaderConnectingInfo();
    }

    @Override
    public void onStart() {
        super.onStart();
        LOG.verbose(getClass().getSimpleName() + " onStart");
        getBaseActivity().setCurrentFragment(this);

        // Reads getRequiredOptions again rather than the options set, so only the subclass's
        // declared options are checked.
        final FragmentOption[] fragmentOptions = getRequiredOptions();
        // データアップグレード中又は権限なし時に接続切断を行う.
        // 本処理はFragmentに対してオプション"CONTENTS_WITH_CONNECT"が設定されているもののみに有効
        for (FragmentOption option : fragmentOptions) {
            boolean needDisconnect = false;

            // True when camera or microphone permission is missing, or when SettingsUpgrader
            // reports a current version above the last executed one. It is computed once per
            // option although it does not depend on the option.
            needDisconnect = (checkPermissions(false) == false) ||
                    (SettingsUpgrader.getCurrentVersion(getContext()) > SettingsUpgrader.getLastExecutedVersion());

            // Only CONTENTS_WITH_CONNECT acts: the existing transmitter, if any, is disconnected
            // and the PERMISSION screen is requested with a "disconnected event" parameter. A
            // fragment listing CONTENTS_WITHOUT_CONNECT or only OPTION_HEADER skips both.
            if (option == FragmentOption.CONTENTS_WITH_CONNECT && needDisconnect == true) {
                final StreamingTransmitter transmitter = StreamingManager.getTransmitter();
                if (transmitter != null) {
                    transmitter.disconnect();
                }
                postEvent(AppScreen.PERMISSION, new FragmentParam("disconnected event", 2));
            }
        }

        // Fragment部分群のライフサイクル呼び出し
        synchronized (fragmentParts) {
            // Parts start only after the permission and upgrade check has run.
            for (FragmentPart part : fragmentParts) {
                part.onStart();
            }
        }

    }

    /**
     * 権限なしの場合の処理
     */
    public void onPermissionsDenied() {
    }

    @Override
    public void onStop() {
        super.onStop();
        LOG.verbose(getClass().getSimpleName() + " onStop");

        // Fragment部分群のライフサイクル呼び出し
        synchronized (fragmentParts) {
            for (FragmentPart part : fragmentParts) {
                part.onStop();
            }
        }
        // Closing here keeps a menu left open from still showing at the next start. contextMenu
        // exists only after onCreateView.
        contextMenu.close();
    }

    /**
     * Fragmentのコンテンツ部分を追加する.
     * @param parentId 親Viewのリソース
     * @param contentLayoutId コンテンツレイアウトのリソース
     * @param clazz 部分群のクラス
     * @return 部分群. 生成に失敗した場合はnull
     */
    protected final <T extends FragmentPart> T addContent(final int parentId,
                                            final int contentLayoutId,
                                            final Class<T> clazz) {
        // Steps: find the parent in the frame, inflate into it, construct the part through its
        // no-argument constructor, then attach. Any exception, such as a missing constructor, an
        // inflate failure or a failed cast, is logged and null returned. Only a fully attached
        // part joins fragmentParts, under the same lock the lifecycle loops use.
        T part = null;
        try {
            final ViewGroup parent = (ViewGroup) findViewByIdSafe(parentId);
            final LayoutInflater inflater = LayoutInflater.from(getContext());
            // With a non-null parent, inflate attaches the new views and returns the parent
            // itself, so the part binds against the whole parent group. With a null parent it
            // returns the inflated root unattached.
            final ViewGroup layout = (ViewGroup) inflater.inflate(contentLayoutId, parent);

            // FragmentPartインスタンスの生成
            part = clazz.getDeclaredConstructor().newInstance();

            // attach binds the part's views first; a binding exception lands in the catch and the
            // part is dropped.
            part.attach(this, layout);
        } catch (Exception e) {
            LOG.errorWithCause(e.getMessage(), e);
            // 失敗した部分群は保持しない
            part = null;
        } finally {
            // FragmentPartを保持
            if (part != null) {
                synchronized (fragmentParts) {
                    fragmentParts.add(part);
                }
            }
        }
        return part;
    }

    /**
     * Viewのクリア
     * @param skipsBases 未使用
     */
    protected final void clearContentViews(final boolean skipsBases) {
        try {
            // Only the activity's dialog container is emptied. With no activity nothing happens,
            // and errors are logged at warning level.
            BaseActivity baseActivity = getActivityOrNull();
            if (Objects.nonNull(baseActivity)) {
                ViewGroup dialogContainer = baseActivity.getDialogLayout();
                dialogContainer.removeAllViews();
            }
        } catch (final Exception e) {
            LOG.warnWithCause(e.getMessage(), e);
        }
    }

    /**
     * 画面のオプションを指定する.
     *
     * @return 画面のオプション情報.
     */
    protected FragmentOption[] getRequiredOptions() {
        // The default requires a connection and shows no header. Subclasses add OPTION_HEADER to
        // opt into the header logic. The result is read by both onCreateView and onStart.
        return new FragmentOption[] { FragmentOption.CONTENTS_WITH_CONNECT };
    }

    /**
     * Fragmentに対してオプション"FragmentOption.OPTION_HEADER"が付与されている状態かどうかを
     * 判定する.
     */
    public final boolean hasHeaderOption() {
        // Reads the set filled in onCreateView, so it is false before the view exists.
        return options.contains(FragmentOption.OPTION_HEADER);
    }

    /**
     * ヘッダーの表示モードが常時非表示モードかどうかを返す.
     */
    public final boolean isHeaderFixedInvisible() {
        return headerMode == HeaderMode.HEADER_MODE_FIXED_INVISIBLE;
    }

    /** ヘッダーの表示モードがタッチによるトグル切り替えモードかどうかを返す.<br>
     *  @return true: タッチ制御あり false: 制御なし
     */
    public final boolean isHeaderToggleMode() {
        return headerMode == HeaderMode.HEADER_MODE_SHOW_TOGGLE_BY_TOUCH;
    }

    /**
     * コンテンツViewからViewを取得する.取得に失敗した場合、nullを返す.
     * @param id Viewのリソース
     * @return 取得したView
     */
    public final View findViewByIdSafe(final int id) {
        View v = null;
        try {
            // Before onCreateView contentView is null; the resulting exception is logged at debug
            // level and null returned. The result is also null when the id is absent.
            v = contentView.findViewById(id);
        } catch (final Exception e) {
            LOG.debugWithCause(e.getMessage(), e);
        }
        return v;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LOG.verbose(getClass().getSimpleName() + " onConfigurationChanged");

        // Fragment部分群のライフサイクル呼び出し
        synchronized (fragmentParts) {
            for (FragmentPart part : fragmentParts) {
                // Parts receive the new configuration after the fragment's own handling.
                part.onConfigurationChanged(newConfig);
            }
        }
    }

    /**
     * Intentの通知を受ける.
     * @param requestCode requestCode
     * @param data Intent
     */
    public void onNotifyRequest(final int requestCode, final Intent data) {
        // The default only logs the request.
        LOG.notice("[{}] onNotifyRequest requestCode[{}] data[{}]", getClass().getSimpleName(), requestCode, data);
    }


    /**
     * 内部リソースを破棄する.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        headerViewController.unbind();

        // Fragment部分群のライフサイクル呼び出し
        synchronized (fragmentParts) {
            // Parts are unbound and the list cleared, so the next onCreateView starts with no
            // parts.
            for (FragmentPart part : fragmentParts) {
                part.unbind();
            }
            fragmentParts.clear();
        }

        // Released last. After this mHeaderLayout is null, so header visibility calls must wait
        // for the next onCreateView.
        unbinder.unbind();
        LOG.verbose(getClass().getSimpleName() + " onDestroyView");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Enabled from the start and tied to this fragment's lifecycle, so the dispatcher removes
        // it when the fragment is destroyed. While registered it takes Back presses and forwards
        // them to the activity's onContentsReady.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // バックキー押下時の処理.
                BaseActivity baseActivity = getActivityOrNull();
                // A Back press while detached is absorbed and does nothing.
                if (Objects.nonNull(baseActivity)) {
                    baseActivity.onContentsReady();
                }
            }
        };

        requireActivity().getOnBackPressedDispatcher().addCallback(this, callback);
    }


    public void onContentsReady() {}

    /**
     * スナックバーにメッセージを設定して表示する.
     */
    public final void showSnackbar(String message, Integer gravity) {
        // Only one snackbar exists at a time: the previous one is dismissed before the new one is
        // built.
        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }
        //スナックバーをアンカリングするViewを取得する.
        View anchorView = getActivityOrNull().getSnackbarAnchor();
        // Both anchor lookups return early with a warning. Because the old snackbar was already
        // dismissed, none is showing afterwards.
        if (anchorView == null) {
            LOG.warn("Snackbar anchor not found.");
            return;
        }
        //スナックバーを表示するViewを取得する.
        ConstraintLayout snackbarLayout = getActivityOrNull().getSnackbarAnchorLayout();
        if (snackbarLayout == null) {
            LOG.warn("Snackbar anchor layout not found.");
            return;
        }
        // スナックバーテキスト位置を設定する
        SnackbarUtil.setTextGravity(snackbarLayout, gravity, getActivity());

        // The text gravity was applied to the layout before the snackbar is made and shown.
        snackbar = CustomSnackbar.make(anchorView, message, getActivity());
        snackbar.show();
    }

    /**
     * HeaderViewControllerの参照を取得する.
     *
     * @return HeaderViewController
     */
    protected final HeaderViewController getHeaderViewController() {
        return headerViewController;
    }

    /**
     * BaseActivityへの参照を取得する.
     *
     * @return BaseActivity
     */
    protected BaseActivity getActivityOrNull() {
        return (BaseActivity) getActivity();
    }

    /**
     * BaseFragment が含まれている Activity の縦表示判定を行う.
     * @return 縦の場合 true 横の場合 false
     */
    protected final boolean isPortrait() {
        final Configuration configuration = getResources().getConfiguration();
        // Compares only against ORIENTATION_PORTRAIT.
        return configuration.orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * BaseFragment が含まれている Activity の横表示判定を行う.
     * @return 横の場合 true 縦の場合 false
     */
    protected boolean isLandscape() {
        // Every orientation other than portrait counts, including an undefined one.
        return !isPortrait();
    }

    /**
     * Tablet layout: the smallest screen width is at least 600dp.
     */
    protected final boolean isTabletLayout() {
        // smallestScreenWidthDp does not depend on rotation, so the answer stays the same when the
        // device turns.
        return getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * 内部ハンドラを取得する.
     * @return 内部ハンドラ
     */
    protected final Handler getHandler() {
        // Null while detached, so callers must check before posting.
        Handler handler = null;
        final BaseActivity baseActivity = getActivityOrNull();
        if (Objects.nonNull(baseActivity)) {
            handler = baseActivity.getMainHandler();
        }
        return handler;
    }

    /**
     * Fragmentにタイトルを指定する.
     *
     * @return タイトル.
     */
    public String getTitle() {
        return "";
    }

    /**
     * ステータスバーの高さを取得する.
     *
     * @return ステータスバーの高さ
     */
    protected int getStatusBarHeight() {
        // The rect starts empty, so a detached fragment reports 0. Otherwise the top of the
        // window's visible frame is used, e.g. 63 when the visible area begins 63 px down.
        final Rect rect = new Rect();
        final Activity activity = getActivity();
        if (Objects.nonNull(activity)) {
            final Window window = activity.getWindow();
            View decorView = window.getDecorView();
            decorView.getWindowVisibleDisplayFrame(rect);
        }
        final int statusBarHeight = rect.top;
        LOG.info("statusBarHeight =" + statusBarHeight);
        return statusBarHeight;
    }

    /**
     * ヘッダーにタイトルを設定する.
     *  @param titleText タイトルテキスト
     */
    public void setHeaderTitle(final String titleText) {
        // Needs headerViewController, so call only after onCreateView.
        headerViewController.setHeaderText(titleText);
    }

    public void setHeaderEnabled(final boolean isEnabled) {
        headerViewController.setEnabled(isEnabled);
    }

    /**
     * ヘッダーコネクティングインフォメーションの表示を行う
     */
    public void updateHeaderConnectingInfo() {
        // Shown only for AUTO_CONNECTING; CONNECTED and DISCONNECTED both hide it.
        boolean isShow = isConnecting();
        headerViewController.setConnectingInfoVisible(isShow);
        LOG.debug("updateHeaderConnectingInfo [{}][{}]", getClass().getSimpleName(), isShow ? "show" : "hide");
    }

    /**
     * Shows the connecting information while connecting (true), or hides it (false).
     */
    public void setHeaderConnecting(boolean isShow) {
        // True does not force the indicator on: it re-checks isConnecting, so the indicator shows
        // only while auto-connecting.
        if (isShow) {
            updateHeaderConnectingInfo();
        } else {
            hideHeaderConnectingInfo();
        }
    }

    /**
     * ヘッダーコネクティングインフォメーションを非表示にする
     */
    public void hideHeaderConnectingInfo() {
        headerViewController.setConnectingInfoVisible(false);
        LOG.trace("hideHeaderConnectingInfo [{}]", getClass().getSimpleName());
    }

    /**
     * 接続中の判定を行う.
     * @return true 接続中<br>
     *         false 非接続
     */
    protected boolean isConnecting() {
        return (getConnectStatus() == ConnectStatus.AUTO_CONNECTING);
    }
    public boolean isLoggedIn() {
        // Logged in means stored tokens exist.
        return LoginConfig.hasTokens();
    }

    public boolean isStreamingAvailable() {
        // 未対応機種の場合は処理を抜ける.
        if (!isLoggedIn()) {
            return false;
        }

        // Once logged in, true only while the stream is not connected.
        return !isStreamReady();
    }
    /**
     * 接続ステータスの取得.
     * @return ConnectStatus
     */
    public ConnectStatus getConnectStatus() {
        // Auto-connecting takes precedence and is reported even if StreamingManager also reports a
        // connection.
        if (StreamingManager.isAutoConnecting() == true) {
            return ConnectStatus.AUTO_CONNECTING;
        }

        if (isStreamReady()) {
            return ConnectStatus.CONNECTED;
        }

        return ConnectStatus.DISCONNECTED;
    }

    /**
     * ストリームの開始可判定.
     * @return True 通信可能, False 通信不可
     */
    public boolean isStreamReady() {
        return StreamingManager.isConnected();
    }

    public void onHeaderTapped() {

    }

    /**
     * Called by the activity when the contents must be refreshed (after the device identity is
     * prepared).
     */
    public void refreshContents() {
    }

    /**
     * Called by the activity when auto-connecting starts or ends.
     */
    public void updateAutoConnectState() {
    }

    /**
     * Called when the screen leaves this content: the header's camera button, Back to the camera,
     * or another tab of the home screen.
     */
    public void onLeaveContent() {
    }

    /**
     * Called by the activity when its enter animation has completed.
     */
    public void onActivityEnterAnimationComplete() {
    }

    /**
     * Empty defaults for the activity and task callbacks; subclasses override only those they
     * need.
     */
    @Override
    public void onStreamEnded() {

    }

    @Override
    public void onStopped() {

    }

    @Override
    public void onSettingChanged(final DeleteClipFilesTask.DeleteResult result) {

    }

    @Override
    public void onStreamPaused() {

    }

    @Override
    public void onClipFileSelected(final ClipFileData clipFileData) {

    }

    @Override
    public void onItemChanged(final DeleteClipFilesTask.DeleteResult result) {

    }

    @Override
    public void onClipDirLoaded(final ClipDirData clipDirData) {

    }

    @Override
    public void onProgressUpdated(int remainderSize) {
    }

    @Override
    public void onClipDirSaved(final ClipDirData clipDirData) {

    }

    @Override
    public void onClipsListed(final List<TransferNotifyData> transferNotifyDataList) {

    }

    @Override
    public void onTransferListUpdated(final List<TransferNotifyData> transferNotifyDataList) {

    }

    @Override
    public void onItemSelected(final String successFileName, final int successFileCount, final int totalFileCount) {

    }

    @Override
    public void onAudioDevicesUpdated(final Set<ExternalDeviceType> devices) {

    }

    @Override
    public void onFileSelected(final String lastCopyMovieName) {

    }

    @Override
    public void onRecordingChanged(final boolean isError) {

    }

    /**
     * ActivityのバックボタンによりonBackPressedが呼び出された際にFragmentのonBackPressedの呼び出し可否を返す.
     *
     * @return trueの場合:バック許可、falseの場合:バック禁止.
     */
    public boolean isBackAllowed() {
        // The default allows Back.
        return true;
    }

    /**
     * Activityへ表示状態を通知する.
     *
     * @param isVisible 表示する場合にtrue
     */
    protected void notifyActivityVisible(boolean isVisible) {

        BaseActivity baseActivity = getActivityOrNull();
        // Does nothing while detached.
        if (Objects.nonNull(baseActivity)) {
            baseActivity.setTabVisibility(isVisible, this);
        }
    }

    /*
     * ヘッダーの表示状態を更新する
     */
    protected final void refreshHeaderVisibility() {
        // ヘッダーオプションが無い場合ヘッダーなし
        boolean isVisible = hasHeaderOption();
        // Same decision as updateHeaderVisibility, but applied through setHeaderShown, so
        // onHeaderVisibilityChanged fires. In toggle mode the remembered state is rewritten with
        // its own value, and the content layout is not touched.
        if (hasHeaderOption()) {
            if (isHeaderToggleMode()) {
                // トグルモードの場合
                isVisible = (headerVisibility == View.VISIBLE);
            } else {
                // 常時非表示の場合
                if (isHeaderFixedInvisible()) {
                    isVisible = false;
                }
            }
        }
        setHeaderShown(isVisible);
    }

    /*
     * ヘッダーを表示する
     */
    protected final void setHeaderShown(boolean isShown) {
        // The view is always updated. headerVisibility is recorded only in toggle mode with the
        // header option, so calls in fixed modes leave the remembered toggle state alone.
        mHeaderLayout.setVisibility(isShown ? View.VISIBLE : View.GONE);
        if (hasHeaderOption()) {
            // ヘッダーを持つ場合
            if (isHeaderToggleMode()) {
                // トグル表示モードの場合
                headerVisibility = (isShown ? View.VISIBLE : View.GONE);
            }
        }
        // Fires on every call, even when the visibility did not change.
        onHeaderVisibilityChanged(isShown);
    }

    /*
     * ヘッダの表示/非表示通知
     */
    protected void onHeaderVisibilityChanged(boolean isShown) {
    }

    /**
     * ヘッダの表示/非表示を設定する
     */
    protected void setHeaderAlwaysShown(boolean isVisible) {
        // Only records the value. In toggle mode it shows on the next refreshHeaderVisibility, for
        // instance from onResume; in fixed modes it is ignored.
        headerVisibility = (isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * ヘッダの表示モードを設定する
     */
    protected void setHeaderMode(HeaderMode headerMode) {
        this.headerMode = headerMode;
        // Before onCreateView the mode is only stored, and onCreateView applies it. Otherwise the
        // first call adjusts the content layout and the second sets visibility and notifies.
        if (contentView != null) {
            updateHeaderVisibility();
            refreshHeaderVisibility();
        }
    }

    /**
     * ContextMenuのwrapper
     * @return ContextMenu
     */
    protected final ContextMenu getContextMenu() {
        return contextMenu;
    }

    protected final ViewComponentFactory getStreamingSession() {
        return getActivityOrNull().getDialogBuilder();
    }

    protected StmtFtpSetting getFtpSetting() {
        // Null while not connected, so callers must handle a missing setting.
        if (!StreamingManager.isConnected()) {
            return null;
        } else {
            return StreamingManager.getFtpSetting();
        }
    }

    @SuppressWarnings("unchecked")
    public final <T extends BaseTaskContract> T createTask(final Class<T> contextClass) {
        // A detached fragment gets an AbortTask instead of null. The cast is unchecked, so the
        // requested type is not verified here.
        if (getActivityOrNull() == null) {
            LOG.error("createTask BaseActivity null");
            return (T) new AbortTask();
        }
        return (T) getActivityOrNull().getTaskContract(contextClass);
    }
}

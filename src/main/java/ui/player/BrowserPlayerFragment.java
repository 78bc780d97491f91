package ui.player;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.transition.TransitionInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import java.util.Objects;

import app.task.DeleteClipFilesTask;
import jp.co.draratro.promobile.zero.R;
import jp.co.draratro.promobile.zero.activity.HomeActivity;
import jp.co.draratro.promobile.zero.common.activity.BaseActivity;
import jp.co.draratro.promobile.zero.common.data.classes.ClipDirData;
import jp.co.draratro.promobile.zero.common.fragment.BaseFragment;
import jp.co.draratro.promobile.zero.fragment.browser.BrowserFragment;
import jp.co.draratro.promobile.zero.fragment.player.PlayerFragment;
import logging.Logger2;
import logging.LoggerProvider;

/**
 * ブラウザとプレイヤーの親
 */
public class BrowserPlayerFragment extends BaseFragment implements PlayerFragment.FragmentCallback{

    private static final Logger2 logger = LoggerProvider.getLogger(BrowserPlayerFragment.class);
    /**
     * BrowserFragmentまたはPlayerFragment
     */
    private BaseFragment currentFragment;
    /**
     * Set by request 1001 while the player shows; forwarded to the browser as request 100 when the
     * player closes.
     */
    private boolean changeMemoExists = false;

    @Override
    public void onNotifyRequest(int requestId, Intent data) {
        super.onNotifyRequest(requestId, data);
        // currentFragment points to whichever child is shown; every forward below depends on it
        // staying in step with the transactions.
        switch (requestId) {
            // プレイヤーへ遷移
            case 1000: {
                // Assumes request 1000 arrives only while the browser is current; otherwise the
                // cast throws.
                final View view = ((BrowserFragment) currentFragment).getTransitionView();
                final FragmentManager fragmentManager = r1();
                final Bundle bundle = new Bundle();
                // Both branches store under the same "fragment params" key; only the helper
                // differs by API level.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    bundle.putSerializable("fragment params",
                            getFragmentParams(data));
                } else {
                    bundle.putSerializable("fragment params",
                            getFragmentParamsLegacy(data));
                }
                q3();
                final PlayerFragment playerFragment = new PlayerFragment();
                playerFragment.setCallback(this);
                playerFragment.setSharedTransitions(
                    TransitionInflater.from(s1()).inflateTransition(R.transition.transition_move)
                );
                playerFragment.C3(bundle);
                playerFragment.setTargetFragment(
                        r1().h0("BrowserFragment"),
                        R.id.parent_layout,
                        fragmentManager
                );

                // The player is registered under tag "PlayerFragment", the tag r2 looks for after
                // recreation.
                fragmentManager.o()
                        .u(true)
                        .f(view, view.getTransitionName())
                        .q(R.id.parent_layout, playerFragment, "PlayerFragment")
                        .g("PlayerFragment")
                        .h();
                // From here on, forwarded callbacks go to the player.
                currentFragment = playerFragment;
            }
            break;
            // メモ有無の更新
            case 1001: {
                // A missing extra counts as no change (false).
                changeMemoExists = data.getBooleanExtra(
                        "change memo exists", false);
            }
            break;
            default:
                // do nothing
                break;
        }
    }

    @Override
    public void onProgressUpdated(int status) {
        // No null check: currentFragment is set in r2, so this must not run before it.
        currentFragment.onProgressUpdated(status);
    }

    @Override
    public void onItemChanged(DeleteClipFilesTask.DeleteResult result) {
        super.onItemChanged(result);
        currentFragment.onItemChanged(result);
    }

    @Override
    protected FragmentOption[] getRequiredOptions() {
        return new FragmentOption[]{FragmentOption.CONTENTS_WITH_CONNECT};
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.fragment_browser_parent;
    }

    @Override
    public void H2() {
        super.H2();
        // BrowserFragment表示中のみ子へ伝える
        if (currentFragment instanceof BrowserFragment) {
            currentFragment.H2();
        }
    }

    @Override
    public void updateHeaderConnectingInfo() {
        super.updateHeader();
        // Unlike most forwards here, header updates tolerate a missing child.
        if (currentFragment != null) {
            currentFragment.updateHeaderConnectingInfo();
        }
    }

    @Override
    public void M2() {
        super.M2();
        // BrowserFragment表示中のみ子へ伝える
        if (currentFragment instanceof BrowserFragment) {
            currentFragment.M2();
        }
    }

    @Override
    public void N2(Bundle savedState) {
        super.N2(savedState);
    }

    @Override
    public void onPrepare() {
        logger.log("onPlayerEnter");
        // Cast assumes the host is HomeActivity; nothing happens when m1() returns null.
        final HomeActivity activity = (HomeActivity)m1();
        if (Objects.nonNull(activity)) {
            activity.updateTabLayoutVisibility(false);
            activity.setupWindowInsets();
        }
    }

    @Override
    public void onItemSelected(@NonNull String uuid, int type, int orientation) {
        super.onItemSelected(uuid, type, orientation);
        currentFragment.onItemSelected(uuid, type, orientation);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        currentFragment.onDestroy();
    }

    @Override
    public void onDetach() {
        currentFragment.onDetach();
    }

    @Override
    public boolean isBackAllowed() {
        return currentFragment.isBackAllowed();
    }

    /**
     * Returns the browser registered under "BrowserFragment", or a new instance that this method
     * does not add.
     */
    private BrowserFragment findOrCreateBrowser() {
        BrowserFragment result = (BrowserFragment) r1().h0("BrowserFragment");
        if (result == null) {
            result = new BrowserFragment();
        }
        return result;
    }

    @Override
    public void onClose() {
        logger.log("onPlayerExit");
        // Everything, including switching currentFragment back, is skipped when m1() returns null.
        final BaseActivity activity = (HomeActivity) m1();
        if (Objects.nonNull(activity)) {
            activity.setFullscreenStatusBar(false);
            final BrowserFragment browser = findOrCreateBrowser();
            currentFragment = browser;

            final Intent intent = new Intent();
            intent.putExtra("change memo exists", changeMemoExists);
            // Request 100 hands the memo flag collected during playback to the browser.
            browser.onNotifyRequest(100, intent);
            // The clip list is loaded only when browser.m1() is non-null.
            if (browser.m1() != null) {
                browser.loadOrResumeClipList();
            }
        }
    }

    @Override
    public void onClipDirLoaded(ClipDirData newClipDirData) {
        currentFragment.onClipDirLoaded(newClipDirData);
    }

    @Override
    public void hideHeaderConnectingInfo() {
        super.hideHeaderConnectingInfo();
        if (currentFragment != null) {
            currentFragment.hideHeaderConnectingInfo();
        }
    }

    @Override
    public void onSettingChanged(DeleteClipFilesTask.DeleteResult result) {
        currentFragment.onSettingChanged(result);
    }

    @Override
    public void r2(Bundle savedInstanceState) {
        // Restores or creates children by tag: a present player becomes current, otherwise the
        // browser is added to parent_layout.
        super.r2(savedInstanceState);
        final BrowserFragment browserFragment =
                (BrowserFragment) r1().h0("BrowserFragment");
        final PlayerFragment playerFragment =
                (PlayerFragment) r1().h0("PlayerFragment");
        final boolean willAddFragment = playerFragment == null; // PlayerFragmentが無い場合にBrowserFragmentを追加する
        if (browserFragment == null) {
            // 新規作成
            this.currentFragment = new BrowserFragment();
        } else {
            this.currentFragment = browserFragment;
        }
        if (willAddFragment) {
            // The browser receives this fragment's q1() result before being added.
            this.currentFragment.C3(q1());
            // フラグメント追加
            r1().o()
                    .q(R.id.parent_layout, this.currentFragment, "BrowserFragment")
                    .g("BrowserFragment")
                    .h();
        } else {
            // A player found by tag did not pass through request 1000 in this instance, so its
            // transitions and callback are set again.
            playerFragment.setSharedTransitions(
                    TransitionInflater.from(s1()).inflateTransition(R.transition.transition_move)
            );
            playerFragment.setCallback(this);
            this.currentFragment = playerFragment;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        currentFragment.onHiddenChanged(hidden);
    }

}

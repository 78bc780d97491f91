/*
 * A parent fragment shows either a browser child or a player child in parent_layout, tracks it in
 * currentFragment and forwards lifecycle and data callbacks to whichever is current. Request 1000
 * from the browser swaps in a PlayerFragment with a shared-element transition, and onClose
 * switches currentFragment back to the browser, handing it the memo flag collected by request
 * 1001. Children are found by the tags "BrowserFragment" and "PlayerFragment", which is how
 * onCreate restores the right one after recreation. onCreate must run before the forwarding
 * methods, since most of them dereference currentFragment without a null check.
 */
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
     * Set by request 1001 and passed to the browser in onClose under "change memo exists"; it
     * starts false and is not reset after being passed on.
     */
    private boolean changeMemoExists = false;

    @Override
    public void onNotifyRequest(int requestId, Intent data) {
        super.onNotifyRequest(requestId, data);
        switch (requestId) {
            // プレイヤーへ遷移
            case 1000: {
                // The cast requires the browser to be current when request 1000 arrives; the
                // returned view becomes the shared element of the transaction below.
                final View view = ((BrowserFragment) currentFragment).getTransitionView();
                final FragmentManager fragmentManager = getChildFragmentManager();
                final Bundle bundle = new Bundle();
                // From API 33 (TIRAMISU) the params come from getFragmentParams, below it from
                // getFragmentParamsLegacy; both are stored under the key "fragment params".
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    bundle.putSerializable("fragment params",
                            getFragmentParams(data));
                } else {
                    bundle.putSerializable("fragment params",
                            getFragmentParamsLegacy(data));
                }
                postponeEnterTransition();
                final PlayerFragment playerFragment = new PlayerFragment();
                // Registers this fragment as the player's FragmentCallback, so calls such as
                // onPrepare and onClose arrive here.
                playerFragment.setCallback(this);
                playerFragment.setSharedTransitions(
                    TransitionInflater.from(requireContext()).inflateTransition(R.transition.transition_move)
                );
                playerFragment.setArguments(bundle);
                playerFragment.setTargetFragment(
                        getChildFragmentManager().findFragmentByTag("BrowserFragment"),
                        R.id.parent_layout,
                        fragmentManager
                );

                // The player is registered under tag "PlayerFragment", the tag onCreate looks for after
                // recreation.
                fragmentManager.beginTransaction()
                        .setReorderingAllowed(true)
                        .addSharedElement(view, view.getTransitionName())
                        .replace(R.id.parent_layout, playerFragment, "PlayerFragment")
                        .addToBackStack("PlayerFragment")
                        .commit();
                // currentFragment switches right after commit, and commit is asynchronous, so
                // forwarded calls may reach the player before it is attached.
                currentFragment = playerFragment;
            }
            break;
            // メモ有無の更新
            case 1001: {
                // An absent extra reads as false.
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
        // No null check: currentFragment is set in onCreate, so this must not run before it.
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
    public void onPause() {
        super.onPause();
        // BrowserFragment表示中のみ子へ伝える
        if (currentFragment instanceof BrowserFragment) {
            currentFragment.onPause();
        }
    }

    @Override
    public void updateHeaderConnectingInfo() {
        super.updateHeaderConnectingInfo();
        // This forwarder, like hideHeaderConnectingInfo, tolerates being called before
        // currentFragment is set.
        if (currentFragment != null) {
            currentFragment.updateHeaderConnectingInfo();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // BrowserFragment表示中のみ子へ伝える
        if (currentFragment instanceof BrowserFragment) {
            currentFragment.onResume();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle savedState) {
        // Nothing beyond super is saved; restoration relies only on the child tags found in
        // onCreate.
        super.onSaveInstanceState(savedState);
    }

    @Override
    public void onPrepare() {
        logger.log("onPlayerEnter");
        // Cast assumes the host is HomeActivity; nothing happens when getActivity() returns null.
        final HomeActivity activity = (HomeActivity)getActivity();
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
        // The current child, browser or player, also gets onDestroy from this fragment.
        currentFragment.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        currentFragment.onDetach();
    }

    @Override
    public boolean isBackAllowed() {
        // Whether back is allowed is decided entirely by the current child.
        return currentFragment.isBackAllowed();
    }

    private BrowserFragment findOrCreateBrowser() {
        // Reuses the browser still registered under "BrowserFragment", otherwise returns a new
        // BrowserFragment that is not added to any transaction here.
        BrowserFragment result = (BrowserFragment) getChildFragmentManager().findFragmentByTag("BrowserFragment");
        if (result == null) {
            result = new BrowserFragment();
        }
        return result;
    }

    @Override
    public void onClose() {
        logger.log("onPlayerExit");
        // Everything, including switching currentFragment back, is skipped when getActivity() returns null.
        final BaseActivity activity = (HomeActivity) getActivity();
        if (Objects.nonNull(activity)) {
            activity.setFullscreenStatusBar(false);
            final BrowserFragment browser = findOrCreateBrowser();
            currentFragment = browser;

            final Intent intent = new Intent();
            intent.putExtra("change memo exists", changeMemoExists);
            // Request 100 delivers the memo flag to the browser before its clip list is loaded or
            // resumed.
            browser.onNotifyRequest(100, intent);
            // The clip list is loaded only when browser.getActivity() is non-null.
            if (browser.getActivity() != null) {
                browser.loadOrResumeClipList();
            }
        }
    }

    @Override
    public void onClipDirLoaded(ClipDirData newClipDirData) {
        // Forwarded without a null check, so this needs onCreate to have run.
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
    public void onCreate(Bundle savedInstanceState) {
        // Restores or creates children by tag: a present player becomes current, otherwise a
        // restored browser does, and only a new browser is added to parent_layout.
        super.onCreate(savedInstanceState);
        final BrowserFragment browserFragment =
                (BrowserFragment) getChildFragmentManager().findFragmentByTag("BrowserFragment");
        final PlayerFragment playerFragment =
                (PlayerFragment) getChildFragmentManager().findFragmentByTag("PlayerFragment");
        final boolean willAddFragment = playerFragment == null; // PlayerFragmentが無い場合にBrowserFragmentを追加する
        // After recreation with both tags present, currentFragment first becomes the restored
        // browser here and is then replaced by the player at the end of this method.
        if (browserFragment == null) {
            // 新規作成
            this.currentFragment = new BrowserFragment();
        } else {
            this.currentFragment = browserFragment;
        }
        // With no player and no browser a new browser is added; with a restored browser and no
        // player it simply stays current and nothing is committed.
        if (willAddFragment && browserFragment == null) {
            // The browser receives this fragment's arguments before being added.
            this.currentFragment.setArguments(getArguments());
            // フラグメント追加
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.parent_layout, this.currentFragment, "BrowserFragment")
                    .addToBackStack("BrowserFragment")
                    .commit();
        } else if (!willAddFragment) {
            // The restored player gets the same transition and callback as one created by request
            // 1000, so it behaves the same after recreation.
            playerFragment.setSharedTransitions(
                    TransitionInflater.from(requireContext()).inflateTransition(R.transition.transition_move)
            );
            playerFragment.setCallback(this);
            this.currentFragment = playerFragment;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The hidden state goes only to the current child.
        currentFragment.onHiddenChanged(hidden);
    }

}

/*
 * Base for one piece of a BaseFragment's screen. BaseFragment.addContent creates it through the
 * no-argument constructor, binds its views with attach and keeps it in a list. The fragment then
 * forwards pause, resume, start, stop and configuration changes, and calls unbind in
 * onDestroyView. The helpers reach everything through the owning fragment, so attach must have run
 * first.
 */
package jp.co.draratro.promobile.zero.common.fragment;

import android.content.res.Configuration;
import android.view.ViewGroup;

import app.task.BaseTaskContract;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import jp.co.draratro.promobile.zero.common.activity.BaseActivity;

import logging.AppLogger;
import logging.AppLoggerFactory;

/**
 * Fragmentの部分群基底
 */
public class FragmentPart {
    private static final AppLogger LOG = AppLoggerFactory.getLogger(FragmentPart.class);
    private BaseFragment fragment;
    private Unbinder unbinder;

    /**
     * Fragmentからのアタッチ
     * @param leak Fragment
     */
    void attach(final BaseFragment leak, final ViewGroup container) {
        // Views are bound before the owner is stored. If binding throws, the part has no owner and
        // addContent discards it.
        unbinder = ButterKnife.bind(this, container);
        fragment = leak;
    }

    protected final BaseActivity getActivity() {
        // Null while the owning fragment is detached from its activity.
        return fragment.getActivityOrNull();
    }

    protected final BaseFragment getFragment() {
        return fragment;
    }

    protected final ViewGroup getContainer() {
        return fragment.getContentView();
    }

    protected final String getString(int resId) {
        return fragment.getString(resId);
    }

    protected final boolean isPortrait() {
        return fragment.isPortrait();
    }

    protected final boolean isLandscape() {
        return fragment.isLandscape();
    }


    /**
     * Fragment部分の破棄
     */
    public final void unbind() {
        // Called once by BaseFragment.onDestroyView; the unbinder is set only by attach.
        unbinder.unbind();
    }
    /**
     * 状態変化の通知<br>
     * {@link Fragment#onPause()}からの移譲通知
     */
    public void onPause() {
    }
    public void onResume() {
    }
    public void onStart() {
    }
    /**
     * Package-private, so only classes in this package can override it.
     */
    void onStop() {
    }

    /**
     * 構成の変更が発生した場合に呼び出される関数
     *
     * @param newConfig Configuration
     */
    public void onConfigurationChanged(final Configuration newConfig) {

    }


    /**
     * 任意のタスクの生成
     * @param contextClass コンテキストクラス
     */
    protected final BaseTaskContract createTask(final Class contextClass) {
        // Goes through the owner, so a detached fragment yields an AbortTask.
        return fragment.createTask(contextClass);
    }
}

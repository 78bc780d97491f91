/*
 * Provides lifecycle callbacks that do nothing; BaseDialog installs it by default so it can notify
 * without a null check.
 */
package app.dialog2;

import logging.Logger2;
import logging.LoggerFactory;

/**
 * ダイアログ動作時のイベントを受け取るリスナーの初期値
 */
public class EmptyLifecycleListener implements BaseDialog.DialogLifecycleListener {
    private static final Logger2 LOG = LoggerFactory.getLogger(EmptyLifecycleListener.class);

    @Override
    public void onOpened(BaseDialog dialog) {
    }

    @Override
    public void onClosing(BaseDialog dialog) {
    }

    @Override
    public void onClosed(BaseDialog dialog) {
    }
}

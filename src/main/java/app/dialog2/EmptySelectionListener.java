/*
 * Ignores every selection reported by a dialog, giving setSelectionListener a listener whose
 * onSelected has no effect.
 */
package app.dialog2;

import java.io.Serializable;

import logging.Logger2;
import logging.LoggerFactory;

/**
 * 選択イベントを受け取り何もしないリスナー
 */
public class EmptySelectionListener implements BaseDialog.DialogSelectionListener {
    private static final Logger2 LOG = LoggerFactory.getLogger(EmptySelectionListener.class);

    @Override
    public void onSelected(BaseDialog baseDialog, Serializable serializable) {

    }
}

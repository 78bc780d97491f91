package app.dialog2;

import java.io.Serializable;

import yd.b_2;
import yd.c_2;

/**
 * 選択イベントを受け取り何もしないリスナー
 */
public class EmptySelectionListener implements BaseDialog.DialogSelectionListener {
    /**
     * For callers that need a selection listener but do nothing with selections.
     */
    private static final b_2 LOG = c_2.i(EmptySelectionListener.class);

    @Override
    public void onSelected(BaseDialog baseDialog, Serializable serializable) {

    }
}

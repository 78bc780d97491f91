/*
 * Places a PermissionFragment as the content on creation, unless the start carried the clear-top
 * flag, in which case it finishes at once. When contents are ready it cancels a visible dialog, or
 * asks for close confirmation when none is shown; disconnect notices are ignored.
 */
package jp.co.draratro.promobile.zero.activity;

import android.os.Bundle;

import app.dialog2.BaseDialog;

import jp.co.draratro.promobile.zero.common.activity.BaseActivity;
import jp.co.draratro.promobile.zero.fragment.permission.PermissionFragment;

import logging.Logger2;
import logging.LoggerFactory;

public class PermissionActivity extends BaseActivity {

    private static final Logger2 LOG = LoggerFactory.getLogger(PermissionActivity.class);

    /**
     * 接続解除通知。
     *
     * @param success 結果
     */
    @Override
    public void onDisconnect(boolean success) {

    }

    @Override
    public void onContentsReady() {
        LOG.info("processOnBackPressed");
        if (!hasVisibleDialog()) {
            showCloseConfirmation();
        } else {
            try {
                // The dialog layout's tag is expected to hold the BaseDialog; a failed lookup or
                // cast is only logged.
                Object object = getDialogLayout().getTag();
                ((BaseDialog) object).cancel();

            } catch (Exception exception) {
                LOG.error(exception.getMessage(), exception);
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (this.hasClearTopFlag()) {
            finish();
            return;
        }

        PermissionFragment fragment = new PermissionFragment();
        this.replaceContentsFragment(fragment, null, "PermissionFragment");
    }
}

/*
 * Shows the DestinationFragment under the tag "DestinationFragment" and takes no action on connect
 * or disconnect events. When contents are ready, it cancels the BaseDialog held as the dialog
 * layout's tag if a dialog is visible, and otherwise shows the close confirmation.
 */
package jp.co.draratro.promobile.zero.activity;

import android.os.Bundle;

import app.dialog2.BaseDialog;

import jp.co.draratro.promobile.streamingsdk.StmtResult;
import jp.co.draratro.promobile.zero.common.activity.BaseActivity;
import jp.co.draratro.promobile.zero.fragment.destination.DestinationFragment;

import logging.Logger2;
import logging.LoggerFactory;

public class DestinationActivity extends BaseActivity {
  private static final Logger2 LOGGER = LoggerFactory.getLogger(DestinationActivity.class);

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // An instance started with the clear-top flag finishes at once and adds no fragment.
    if (hasClearTopFlag()) {
      finish();
      return;
    }
    replaceContentsFragment(new DestinationFragment(), null, "DestinationFragment");
  }

  @Override
  public void onContentsReady() {
    LOGGER.info("processOnBackPressed");
    if(hasVisibleDialog()) {
      try {
        BaseDialog baseDialog = (BaseDialog)getDialogLayout().getTag();
        baseDialog.cancel();
      } catch (Exception e) {
        // A tag that is not a BaseDialog is only logged, and the close confirmation is still
        // skipped because of the return.
        LOGGER.error(e.getMessage(), e);
      }
      return;
    }
    showCloseConfirmation();
  }

  @Override
  public void onConnected(StmtResult result) {}

  @Override
  public void onDisconnect(boolean silent) {}
}

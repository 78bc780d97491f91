/*
 * Routes start-up: it starts encoder detection and shows region selection while the EULA is not
 * agreed. Otherwise it sends the user on to the permission screen, the destination screen, or the
 * screen named by the intent's "current contents" extra. Each later screen is reached only when
 * every earlier check passes. Its contents-ready handler pops a visible EulaFragment, and
 * otherwise shows the close confirmation or cancels the open dialog. showFragment lets hosted
 * fragments swap the contents through the same replace call.
 */
package jp.co.draratro.promobile.zero.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import appconfig.AppScreen;
import app.dialog2.BaseDialog;
import app.login.LoginConfig;
import app.task.EncoderDetectionTask;
import app.util.SettingsUpgrader;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import jp.co.draratro.promobile.streamingsdk.StmtResult;
import jp.co.draratro.promobile.zero.common.activity.BaseActivity;
import jp.co.draratro.promobile.zero.common.data.classes.CameraCapabilityDataCollector;
import jp.co.draratro.promobile.zero.common.fragment.BaseFragment;
import jp.co.draratro.promobile.zero.fragment.eula.RegionSelectFragment;

import logging.Logger2;
import logging.LoggerFactory;

public class EulaActivity extends BaseActivity {
  private static final Logger2 LOGGER = LoggerFactory.getLogger(EulaActivity.class);

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (hasClearTopFlag()) {
      finish();
      return;
    }
    // Detection starts on every create that does not finish, before any routing, even when the
    // activity then moves on to another screen.
    getTaskContract(EncoderDetectionTask.class).execute();

    Intent intent = getIntent();
    String contentType = intent.getStringExtra("current contents");
    // A missing or unknown extra gives null, which the last branch turns into AppScreen.CAMERA.
    AppScreen currentContents = parseContentType(contentType);

    // The checks run in order: EULA agreement, then all camera capabilities, then destination
    // status. An agreed EULA with a missing capability goes to PERMISSION whatever the destination
    // status is.
    if(!SettingsUpgrader.isEulaAgreed(getApplicationContext())) {
      replaceContentsFragment(new RegionSelectFragment(), null, "RegionSelectFragment");
    } else if (!CameraCapabilityDataCollector.hasAllCameraCapability(getApplicationContext())) {
      startContentsActivity(AppScreen.PERMISSION, new HashMap<>());
    } else if (!isStatusOk()) {
      startContentsActivity(AppScreen.DESTINATION, new HashMap<>());
    } else {
      // Parameters are read only in this branch, and a null map is replaced by an empty HashMap
      // below.
      Map<String, Serializable> fragmentParams = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        ? getFragmentParamsExtra(intent)
        : getFragmentParamsLegacy(intent);

      startContentsActivity(
          currentContents != null ? currentContents : AppScreen.CAMERA,
          fragmentParams != null ? fragmentParams : new HashMap<>()
      );
    }
  }

  @Override
  public void onContentsReady() {
    LOGGER.info("processOnBackPressed");
    // When EulaFragment exists and is visible, back pops it instead of showing the close
    // confirmation.
    Fragment eulaFragment = getSupportFragmentManager().findFragmentByTag("EulaFragment");
    // An EulaFragment that exists but is not visible does not count, so the close confirmation or
    // dialog handling applies.
    if(eulaFragment != null && eulaFragment.isVisible()) {
      getSupportFragmentManager().popBackStack();
    } else if (!hasVisibleDialog()) {
      showCloseConfirmation();
    } else {
      try {
        BaseDialog baseDialog = (BaseDialog)getDialogLayout().getTag();
        baseDialog.cancel();
      } catch (Exception e) {
        LOGGER.error(e.getMessage(), e);
      }
    }
  }

  public void showFragment(BaseFragment fragment, Map<String, Serializable> fragmentParams, String tag) {
    replaceContentsFragment(fragment, fragmentParams, tag);
  }

  @Override
  public void onConnected(StmtResult result) {}

  @Override
  public void onDisconnect(boolean silent) {}

  /**
   * Matching uses each constant's toString and is exact and case-sensitive. A null type matches
   * nothing, because String.equals(null) is false.
   */
  private AppScreen parseContentType(String type) {
    AppScreen result = null;
    AppScreen[] contents = AppScreen.values();
    for (AppScreen contentType : contents) {
      if (contentType.toString().equals(type)) {
        result = contentType;
        break;
      }
    }
    return result;
  }

  private boolean isStatusOk() {
    // Only the OK constant passes. Writing it on the left of == means a null status gives false.
    return LoginConfig.ConnectCheckResult.OK == LoginConfig.getDestinationStatus();
  }
}

/*
 * Hosts the camera screen in landscape and acts as callback for a PlayerFragment when one is
 * present. onCreate either reattaches to an existing PlayerFragment found by tag, or installs a
 * portal or standard camera fragment under the tag "CameraFragment". Which one depends on the
 * configured connect destination, and its parameters come from the intent. onContentsReady defers
 * to a resumed player, and otherwise cancels a visible dialog or shows the close confirmation. On
 * a failed connect result while streaming, or on disconnect, the camera fragment is disconnected,
 * a SetBooleanTask runs with false and the status becomes DISCONNECTED.
 */
package jp.co.draratro.promobile.zero.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.transition.Transition;
import android.transition.TransitionInflater;

import androidx.fragment.app.Fragment;

import app.camera2.CameraBaseFragment;
import camera.PortalCameraFragment;
import camera.StandardCameraFragment;
import app.dialog2.BaseDialog;
import app.login.LoginConfig;
import app.task.SetBooleanTask;

import java.io.Serializable;
import java.util.Map;

import jp.co.draratro.promobile.streamingsdk.StmtResult;
import jp.co.draratro.promobile.zero.R;
import jp.co.draratro.promobile.zero.common.activity.BaseActivity;
import jp.co.draratro.promobile.zero.common.data.classes.ConnectParam;
import jp.co.draratro.promobile.zero.fragment.player.PlayerFragment;

import logging.Logger2;
import logging.LoggerFactory;

public class CameraActivity extends BaseActivity implements PlayerFragment.FragmentCallback {
  private static final Logger2 LOGGER = LoggerFactory.getLogger(CameraActivity.class);

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);

    // An instance started with the clear-top flag finishes here and creates no fragment, though
    // landscape was already requested above.
    if (hasClearTopFlag()) {
      finish();
      return;
    }

    Intent intent = getIntent();
    // TIRAMISU is API level 33; the version check only selects which of the two helpers reads the
    // same fragment parameters.
    Map<String, Serializable> fragmentParams = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
      ? getFragmentParamsExtra(intent)
      : getFragmentParamsLegacy(intent);

    // The fragment manager may already hold the PlayerFragment. In that case only its shared
    // transition and callback are set again, no camera fragment is created and the parameters read
    // above go unused.
    PlayerFragment playerFragment = (PlayerFragment)getSupportFragmentManager().findFragmentByTag("PlayerFragment");
    if(playerFragment != null) {
      Transition move = TransitionInflater.from(this).inflateTransition(R.transition.transition_move);
      playerFragment.setSharedTransitions(move);
      playerFragment.setCallback(this);
    } else {
      replaceContentsFragment(createCameraFragment(), fragmentParams, "CameraFragment");
    }
  }

  @Override
  public void onPrepare() {
    LOGGER.info("onPlayerEnter");
    setupWindowInsets();
  }

  /**
   * Called by the camera fragment when it resumes: the insets are applied again.
   */
  public void onResumeFragment() {
    LOGGER.info("onResumeFragment");
    setupWindowInsets();
  }

  @Override
  public void onContentsReady() {
    Fragment playerFragment = getSupportFragmentManager().findFragmentByTag("PlayerFragment");
    // A player fragment that exists but is not resumed falls through to the camera handling below.
    if(playerFragment != null && playerFragment.isResumed()) {
      if(hasVisibleDialog()) {
        try {
          // The dialog layout's tag is expected to hold the BaseDialog. A tag of another type or a
          // null tag throws inside the try and is only logged.
          BaseDialog baseDialog = (BaseDialog)getDialogLayout().getTag();
          baseDialog.cancel();
        } catch (Exception e) {
          LOGGER.error(e.getMessage(), e);
        }
        return;
      }
      LOGGER.info("processOnBackPressed PlayerFragment is resumed");
      ((PlayerFragment)playerFragment).isBackAllowed();
      return;
    }

    CameraBaseFragment cameraFragment = (CameraBaseFragment)getSupportFragmentManager().findFragmentByTag("CameraFragment");
    // When isBackAllowed returns false, this method does nothing at all.
    if(cameraFragment.isBackAllowed()) {
      if (!hasVisibleDialog()) {
        showCloseConfirmation();
      } else {
        try {
          BaseDialog baseDialog = (BaseDialog) getDialogLayout().getTag();
          baseDialog.cancel();
        } catch (Exception e) {
          LOGGER.error(e.getMessage(), e);
        }
      }
    }
  }

  @Override
  public void onClose() {
    LOGGER.info("onPlayerExit");
    // Leaving the player requests the same landscape orientation as onCreate.
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
  }

  @Override
  public void onConnected(StmtResult result) {
    // Successful results always go to the base handling. A failure is handled here only while the
    // camera fragment is streaming.
    if(result.isOK()) {
      super.onConnected(result);
    } else {
      Logger2 logger = LOGGER;
      logger.warn("onConnected: error=" + result.getError());
      Fragment f = getSupportFragmentManager().findFragmentByTag("CameraFragment");
      // instanceof is false for null too, so a missing fragment and a fragment of another type
      // both take the base path.
      if(f instanceof CameraBaseFragment == false) {
        logger.info("onConnected fragment null or not CameraFragment or not Streaming");
        super.onConnected(result);
      }
      else if(((CameraBaseFragment)f).isStreaming()) {
        CameraBaseFragment fragment = (CameraBaseFragment) f;
        boolean streaming = fragment.isStreaming();
        if (streaming) {
          logger.info("onConnected Streaming");
          // Passing false asks for a non-silent disconnect, and the base onConnected is not called
          // on this path.
          fragment.onDisconnect(false);
          getTaskContract(SetBooleanTask.class).execute(Boolean.FALSE);
          setConnectStatus(BaseActivity.ConnectStatus2.DISCONNECTED);
        }
      } else {
        logger.info("onConnected fragment null or not CameraFragment or not Streaming");
        super.onConnected(result);
      }
    }
  }

  @Override
  public void onDisconnect(boolean silently) {
    Logger2 logger = LOGGER;
    logger.info("onDisconnectedEx Silent[{}]", silently);
    Fragment f = getSupportFragmentManager().findFragmentByTag("CameraFragment");
    // A null fragment and a fragment that is not a CameraBaseFragment both return here, so the
    // task and the status change below are skipped.
    if(f instanceof CameraBaseFragment == false) {
      logger.info("onDisconnect fragment null or not CameraFragment");
      return;
    }
    ((CameraBaseFragment)f).onDisconnect(silently);
    // The fragment is disconnected first, then the task runs with false and the status is set.
    getTaskContract(SetBooleanTask.class).execute(Boolean.FALSE);
    setConnectStatus(BaseActivity.ConnectStatus2.DISCONNECTED);
  }

  /**
   * C3_PORTAL and RX_STATION share the portal fragment; every other destination gets the standard
   * one.
   */
  private static CameraBaseFragment createCameraFragment() {
    ConnectParam.Destination destination = LoginConfig.getConnectDestination();
    switch (destination) {
      case C3_PORTAL:
      case RX_STATION: {
        return new PortalCameraFragment();
      }
      default: {
        return new StandardCameraFragment();
      }
    }
  }
}

/*
 * Manages a single streaming session: it builds connection settings, drives the streaming SDK's
 * transmitter, and receives that transmitter's control and streaming callbacks. Most callbacks are
 * posted to the main looper and fanned out to registered BaseActivity instances and then to
 * StreamingAppListeners. Network and packet callbacks instead go straight to IStreamingListeners,
 * on the calling thread, through a snapshot of the list. Disconnects go through a background
 * DisconnectedThread, which exists only while at least one BaseActivity is registered. That thread
 * decides between retrying auto-connection and reporting the disconnect, and it honours a cancel
 * flag. initialize must run first, because every static accessor goes through the instance it
 * creates.
 */
package streaming;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.login.LoginConfig;
import app.util.AppConfig;
import appconfig.GlobalDataStore;
import device.info.DeviceInfo;
import location.LocationData;
import location.LocationProvider;
import location.LocationProvider.LocationListener;
import storage.FileStore;
import storage.StorageManager;
import streaming.bitrate.BitrateTable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import jp.co.draratro.promobile.streamingsdk.IStreamingCtrlListener;
import jp.co.draratro.promobile.streamingsdk.IStreamingListener;
import jp.co.draratro.promobile.streamingsdk.StmtCertificate;
import jp.co.draratro.promobile.streamingsdk.StmtConnectSetting;
import jp.co.draratro.promobile.streamingsdk.StmtConstants;
import jp.co.draratro.promobile.streamingsdk.StmtFtpSetting;
import jp.co.draratro.promobile.streamingsdk.StmtLocation;
import jp.co.draratro.promobile.streamingsdk.StmtLogSetting;
import jp.co.draratro.promobile.streamingsdk.StmtPathMtuResult;
import jp.co.draratro.promobile.streamingsdk.StmtResult;
import jp.co.draratro.promobile.streamingsdk.StmtStreamSetting;
import jp.co.draratro.promobile.streamingsdk.StmtStreamingCapability;
import jp.co.draratro.promobile.streamingsdk.StmtThumbnailSetting;
import jp.co.draratro.promobile.streamingsdk.StreamingTransmitter;
import jp.co.draratro.promobile.zero.common.activity.BaseActivity;
import jp.co.draratro.promobile.zero.common.data.classes.ConnectParam;
import jp.co.draratro.promobile.zero.common.data.classes.EventDetail;
import jp.co.draratro.promobile.zero.common.data.classes.Key;
import jp.co.draratro.promobile.zero.common.data.classes.LoginSettingData;

import yd.LoggerFactory;
import yd.Logger;

/**
 * Singleton that is both listeners of the transmitter; tryToCreateTransmitter passes the instance
 * in both roles, so it must exist before the transmitter is initialized.
 */
public final class StreamingManager
  implements IStreamingCtrlListener, IStreamingListener
{
  private static final Logger logger;
  private static final Handler mainHandler;
  /**
   * Null until initialize runs; getInstance and every static wrapper dereference it.
   */
  private static StreamingManager instance;
  /**
   * Stays null if creation or initialization failed, in which case each *Core method returns
   * NOT_INITIALIZED instead of calling it.
   */
  private static StreamingTransmitter transmitter;
  /**
   * Last FTP setting pushed by the transmitter; it is written before listeners are notified so
   * getFtpSetting already returns it inside their callbacks.
   */
  private static StmtFtpSetting mFtpSetting;
  /**
   * Set true on a successful onConnected and cleared only by connectCore, so after a drop it still
   * reads true and handleDisconnected treats the session as one that had been established.
   */
  private static boolean isConnected = false;
  /**
   * Notified only from posted runnables on the main looper; unlike streamingListeners, this list
   * is not synchronized.
   */
  private ArrayList<StreamingAppListener> appListeners;
  /**
   * Guarded by its own monitor; callbacks iterate a copy taken under that monitor so listeners may
   * add or remove themselves while being notified.
   */
  private ArrayList<IStreamingListener> streamingListeners;
  private StmtStreamSetting streamSetting;
  private StmtThumbnailSetting thumbnailSetting;
  /**
   * Guards thumbnailSetting, which transmitter callbacks write and getThumbnailSetting reads.
   */
  private Object thumbnailLock;
  /**
   * Raised by enterAutoConnecting and lowered by leaveAutoConnecting; read when a disconnect is
   * classified and before a cancel is forwarded.
   */
  private boolean autoConnecting;
  /**
   * Serializes creation, termination and use of mDisconnectedThread with disconnect handling and
   * cancellation.
   */
  private Object lock;
  /**
   * A HashSet, so notification order among activities is unspecified and duplicate registrations
   * collapse to one entry.
   */
  private final Set<BaseActivity> mActivities = new HashSet<>();
  private DisconnectedThread mDisconnectedThread;
  /**
   * Records that a codec, frame-rate or capability update was rejected with NOT_CONNECTED, so
   * onConnected resends the full capability once the link is up.
   */
  private boolean capabilityPending;
  /**
   * Called only when the first BaseActivity registers; the null check under lock stops a second
   * thread from starting for the same registration cycle.
   */
  private void startDisconnectedThread() {
    synchronized (lock) {
      if (mDisconnectedThread == null) {
        mDisconnectedThread = new DisconnectedThread();
        mDisconnectedThread.startThread();
      }
    }
  }
  public static StmtFtpSetting getFtpSetting() {
    return mFtpSetting;
  }
  /**
   * Terminates the thread and drops the reference; a later registration creates a fresh Thread
   * object, because a terminated Java thread cannot be started again.
   */
  private void stopDisconnectedThread() {
    synchronized (lock) {
      if (mDisconnectedThread != null) {
        mDisconnectedThread.terminate();
        mDisconnectedThread = null;
      }
    }
  }
  private Handler getMainHandler() {
    return mainHandler;
  }
  private static final Logger getLogger() {
    return logger;
  }
  public StmtStreamSetting getStreamSetting() {
    return streamSetting;
  }
  public static StreamingTransmitter getTransmitter() {
    return transmitter;
  }
  /**
   * Creates the singleton before the transmitter so that the transmitter is bound to this
   * instance; if a transmitter already exists it is kept, still bound to the listeners it was
   * initialized with.
   */
  public static void initialize(Context context) {
    instance = new StreamingManager();
    tryToCreateTransmitter(context);
  }
  public static StmtResult setVideoCodecs(List<StmtConstants.VideoCodec> videoCodecs) {
    return getInstance().setVideoCodecsCore(videoCodecs);
  }
  /**
   * Forwards to the transmitter; a NOT_CONNECTED error is returned to the caller unchanged but
   * also marks the capability as pending, so it is resent from onConnected.
   */
  private StmtResult setVideoCodecsCore(List<StmtConstants.VideoCodec> videoCodecs) {
    StreamingTransmitter streamingTransmitter = getTransmitter();
    if (streamingTransmitter == null)
    {
      return new StmtResult(StmtConstants.ErrorType.NOT_INITIALIZED);
    }
    StmtResult stmtResult = streamingTransmitter.setVideoCodecs(videoCodecs);
    if (!stmtResult.isOK())
    {
      if (stmtResult.getError() == StmtConstants.ErrorType.NOT_CONNECTED)
      {
        this.capabilityPending = true;
      }
    }
    return stmtResult;
  }
  public static boolean isAutoConnecting() {
    return getInstance().autoConnecting;
  }
  public static boolean isConnected() {
    return getInstance().isTransmitterConnected();
  }
  /**
   * Asks the transmitter, not the static isConnected flag, so it reflects the live link; it logs
   * on every call, and a missing transmitter counts as disconnected.
   */
  private boolean isTransmitterConnected() {
    StreamingTransmitter streamingTransmitter = getTransmitter();
    if (streamingTransmitter == null)
    {
      return false;
    }
    boolean isConnect = streamingTransmitter.isConnected();
    getLogger().info("isConnect =" + isConnect);
    return isConnect;
  }
  /**
   * Returns the flag set by onConnected, which may still be true after the link has dropped;
   * isConnected() gives the live state.
   */
  public static boolean isConnectionEstablished() {
    return isConnected;
  }
  private boolean isAutoConnectEnabled() {
    return GlobalDataStore.getBoolean(Key.AUTO_CONNECT_ENABLE, false);
  }
  /**
   * True only when the MTU check is enabled, no positive RTP packet size is stored (the default
   * read is 0), and the destination is RX_STATION or C3_PORTAL; for example, check enabled, size 0
   * and C3_PORTAL gives true, while a stored size of 1200 gives false whatever the destination.
   */
  public static boolean isPortalWithoutPacketSize() {
    boolean portalWithoutPacketSize = false;
    if (AppConfig.getInstance().isOpusMtuCheckEnable()) {
      boolean isValidRtpPacketSize = GlobalDataStore.getGlobalData(Key.RTP_PACKET_SIZE, 0).intValue() > 0;
      if (!isValidRtpPacketSize) {
        ConnectParam.Destination connectDestination = LoginConfig.getConnectDestination();
        switch (connectDestination)
        {
          case RX_STATION:
          case C3_PORTAL:
            portalWithoutPacketSize = true;
            break;
          default:
            break;
        }
      }
    }
    return portalWithoutPacketSize;
  }
  /**
   * Starts from true and falls to false for every destination other than C3_PORTAL and RX_STATION.
   */
  public static boolean isPortalDestination() {
    ConnectParam.Destination connectDestination = LoginConfig.getConnectDestination();
    boolean portalDestination = true;
    switch(connectDestination) {
      case C3_PORTAL:
      case RX_STATION:
        break;
      default:
        portalDestination = false;
    }

    return portalDestination;
  }
  /**
   * The metadata channel (MediaOpusWrapper over meta_module_wrapper) and the per-frame metadata it
   * sends: on, as the device announces "Real-time meta" to the control server as enabled.
   */
  public static boolean isOpusEnabled() {
    return true;
  }
  /**
   * Tied to isOpusEnabled, so both report the same value.
   */
  public static boolean isMetadataEnabled() {
    return isOpusEnabled();
  }
  private void applyLocation(LocationData locationData) {
    applyLocationCore(locationData);
  }
  /**
   * Called by handleDisconnected when auto-connect is enabled and a connection had been
   * established, before the DisconnectedThread request is built, so that request sees the flag as
   * true.
   */
  public static void enterAutoConnecting() {
    logger.info("enterAutoConnecting");
    getInstance().autoConnecting = true;
  }
  public static StmtResult enableStreamingControl(boolean enabled) {
    return getInstance().enableStreamingControlCore(enabled);
  }
  /**
   * Applies the control-message setting the caller asked for and returns the transmitter's result;
   * connect calls it before building the connection settings.
   */
  private StmtResult enableStreamingControlCore(boolean enabled) {
    StreamingTransmitter streamingTransmitter = getTransmitter();
    if (streamingTransmitter == null)
    {
      return new StmtResult(StmtConstants.ErrorType.NOT_INITIALIZED);
    }
    boolean isCtrlEnable = streamingTransmitter.isEnabledStreamingControl();
    StmtResult stmtResult = streamingTransmitter.enableStreamingControl(enabled);
    if (stmtResult.isOK() != true);
    return stmtResult;
  }
  /**
   * Runs on the main looper via retryAutoConnectionCore and delegates to one registered activity,
   * the first in the HashSet's unspecified iteration order; with no activity registered it only
   * logs a warning and nothing is retried.
   */
  private void retryAutoConnection(boolean connectionEstablished) {
    if (!this.mActivities.isEmpty()) {
      BaseActivity activity = this.mActivities.iterator().next();
      if (activity != null) {
        activity.retryAutoConnection(connectionEstablished);
      }
    } else {
      logger.warn("retryAutoConnection FAILED[No Activity is registered.]");
    }
  }
  public static StmtResult setFrameRates(List<StmtConstants.FrameRate> frameRates) {
    return getInstance().setFrameRatesCore(frameRates);
  }
  /**
   * Same pattern as setVideoCodecsCore: the result is passed back, and NOT_CONNECTED marks the
   * capability as pending for onConnected.
   */
  private StmtResult setFrameRatesCore(List<StmtConstants.FrameRate> frameRates) {
    StreamingTransmitter streamingTransmitter = getTransmitter();
    if (streamingTransmitter == null)
    {
      return new StmtResult(StmtConstants.ErrorType.NOT_INITIALIZED);
    }
    StmtResult stmtResult = streamingTransmitter.setFrameRates(frameRates);
    if (!stmtResult.isOK())
    {
      if (stmtResult.getError() == StmtConstants.ErrorType.NOT_CONNECTED)
      {
        this.capabilityPending = true;
      }
    }
    return stmtResult;
  }
  public static StmtResult setStreamingCapability(StmtStreamingCapability capability) {
    return getInstance().setStreamingCapabilityCore(capability);
  }
  /**
   * Same pattern as setVideoCodecsCore; onConnected also calls this path to resend the capability
   * after a successful connect.
   */
  private StmtResult setStreamingCapabilityCore(StmtStreamingCapability capability) {
    StreamingTransmitter streamingTransmitter = getTransmitter();
    if (streamingTransmitter == null)
    {
      return new StmtResult(StmtConstants.ErrorType.NOT_INITIALIZED);
    }
    StmtResult stmtResult = streamingTransmitter.setStreamingCapability(capability);
    if (!stmtResult.isOK())
    {
      if (stmtResult.getError() == StmtConstants.ErrorType.NOT_CONNECTED)
      {
        this.capabilityPending = true;
      }
    }
    return stmtResult;
  }
  /**
   * Returns null unless the transmitter reports a live connection and a thumbnail setting has
   * arrived since the last connectCore; otherwise it hands back a new object holding the height,
   * width, quality and interval copied under thumbnailLock.
   */
  private StmtThumbnailSetting buildThumbnailSetting() {
    StmtThumbnailSetting stmtThumbnailSetting = null;
    if (isTransmitterConnected())
    {
      synchronized(this.thumbnailLock)
      {
        if (this.thumbnailSetting != null)
        {
          stmtThumbnailSetting = new StmtThumbnailSetting();
          stmtThumbnailSetting.setHeight(thumbnailSetting.getHeight());
          stmtThumbnailSetting.setWidth(thumbnailSetting.getWidth());
          stmtThumbnailSetting.setQuality(thumbnailSetting.getQuality());
          stmtThumbnailSetting.setIntervalMilliseconds(thumbnailSetting.getIntervalMilliseconds());
        }
      }
    }
    return stmtThumbnailSetting;
  }
  /**
   * Removes the listener registered by resetLocationListener, so location fixes stop reaching the
   * transmitter after a disconnect.
   */
  private void clearLocationListener() {
    if (locationListener != null)
    {
      LocationProvider.removeListener(locationListener);
      locationListener = null;
    }
  }
  private LocationListener locationListener;
  public static void unregisterActivity(Activity activity) {
    logger.info("unregisterActivity[{}]", activity.getClass().getSimpleName());
    getInstance().unregisterActivityCore(activity);
  }
  /**
   * Activities that are not BaseActivity are ignored; removing the last one stops the
   * DisconnectedThread, after which handleDisconnected reports disconnects directly without
   * retrying.
   */
  private void unregisterActivityCore(Activity activity) {
    if (activity instanceof BaseActivity)
    {
      this.mActivities.remove(activity);
      if (this.mActivities.isEmpty())
      {
        stopDisconnectedThread();
      }
    }
  }
  private StreamingManager() {
    appListeners = new ArrayList();
    streamingListeners = new ArrayList();
    thumbnailLock = new Object();
    autoConnecting = false;
    lock = new Object();
  }
  /**
   * Runs under lock so that the auto-connect decision and the hand-off to the thread are not
   * interleaved with thread start or stop. Example: the setting is on and a connection was
   * established, so autoConnecting becomes true and the thread is asked to retry.
   */
  public void handleDisconnected() {
    synchronized(lock)
    {
      boolean enableAutoConnectSetting = isAutoConnectEnabled();
      boolean isConnectionEstablished = isConnectionEstablished();
      if ((enableAutoConnectSetting == true) && (isConnectionEstablished == true))
      {
        StreamingManager.enterAutoConnecting();
      }
      if (mDisconnectedThread != null)
      {
        // The thread reads the flags captured here, not live values; isAutoConnecting is read
        // after the possible enterAutoConnecting call above.
        mDisconnectedThread.requestDisconnectHandling(isConnectionEstablished, isAutoConnecting(), enableAutoConnectSetting);
      }
      else
      {
        getLogger().warn("onDisconnected [DisconnectedThread not created.]");
        // With no thread (no BaseActivity registered) the disconnect is reported straight away, as
        // a disconnect that was not a cancelled auto-connect.
        onDisconnectedCore(false);
      }
    }
  }
  /**
   * Like most transmitter callbacks, this logs on the calling thread and defers notification to
   * the main looper.
   */
  public void onBitRateChanged(final long bitRate) {
    getLogger().info("bitrate changed: " + bitRate);
    getMainHandler().post(new Runnable()
    {
      public void run() {
        notifyBitRateChanged(bitRate);
      }
    });
  }
  public void addListener(IStreamingListener listener)
  {
    synchronized (streamingListeners) {
      if (!streamingListeners.contains(listener)) {
        streamingListeners.add(listener);
      }
    }
  }
  /**
   * The copy is taken under the list's monitor and iterated outside it, so a listener that removes
   * itself during a callback does not affect the loop in progress.
   */
  private List<IStreamingListener> snapshotListeners() {
    synchronized (streamingListeners) {
      return new ArrayList<>(streamingListeners);
    }
  }
  /**
   * Duplicate registrations are ignored; this list has no lock, so it is meant to be changed from
   * the thread that notifies it.
   */
  public void addAppListener(StreamingAppListener listener)
  {
    if (!appListeners.contains(listener)) {
      appListeners.add(listener);
    }
  }
  public static void tryToCancelAutoConnecting() {
    logger.info("tryToCancelAutoConnecting");
    getInstance().tryToCancelAutoConnectingCore();
  }
  /**
   * Cancel is forwarded only while auto-connecting; the thread keeps the flag until its next
   * request consumes it, so a cancel can also affect a later disconnect.
   */
  private void tryToCancelAutoConnectingCore() {
    if (!isAutoConnecting()) {
      getLogger().warn("tryToCancelAutoConnectingCore Skip[Not AutoConnecting]");
      return;
    }
    synchronized (this.lock) {
      if (this.mDisconnectedThread != null)
      {
        this.mDisconnectedThread.cancel();
      }
    }
  }
  /**
   * On success the established flag is set, any pending capability is resent, and for M2_LIVE the
   * chosen event is committed. An authentication failure during auto-connect is turned into
   * another disconnect; all other results, including other errors, are posted to listeners.
   */
  public void onConnected(StmtResult result) {
    getLogger().info("onConnected result[{}]", result);
    if (result.isOK())
    {
      isConnected = true;
      // capabilities rejected while disconnected are sent again now
      if (this.capabilityPending) {
        StmtStreamingCapability cap = new StmtStreamingCapability(
                BitrateTable.getSupportedCodecs(),
                BitrateTable.getResolutions(),
                BitrateTable.getFrameRates(),
                BitrateTable.getBitrateTable(),
                BitrateTable.getBitrateTableWithFlag());
        // Sends the full capability built from BitrateTable, the same set that connect sends, and
        // then resets the transmit status.
        setStreamingCapability(cap);
        resetTxStatus();
        // Cleared after the resend whatever its result, because setStreamingCapability may set the
        // flag again if the link is not up.
        this.capabilityPending = false;
      }

      ConnectParam.Destination connectDestination = LoginConfig.getConnectDestination();
      switch (connectDestination)
      {
        case M2_LIVE:
          // The temporarily selected event becomes the active event and login is allowed; with
          // none stored, only an error is logged and listeners are still notified below.
          EventDetail tevent = GlobalDataStore.getGlobalData(Key.TEMPORARY_EVENT_DETAIL, null);
          if (tevent != null)
          {
            GlobalDataStore.putGlobalData(Key.EVENT_DETAIL, tevent);
            GlobalDataStore.putGlobalData(Key.LOGIN_ALLOWED, Boolean.valueOf(true));
            break;
          }
          getLogger().error("Selected Event is none.");
          break;
        default:
          break;
      }
    }
    else if ((result.getError() == StmtConstants.ErrorType.FAILED_AUTHENTICATION) && (isAutoConnecting()))
    {
      // Returns before notifyConnected, so listeners see no connect result for this attempt, only
      // the disconnect outcome chosen by the DisconnectedThread.
      getLogger().debug("connection result was error while auto connecting.");
      handleDisconnected();
      return;
    }

    getMainHandler().post(new Runnable()
    {
      public void run() {
        notifyConnected(result);
      }
    });
  }
  /**
   * Builds the connection settings from the login profile, a device id and the configured CCM
   * version and certificates, and sends the BitrateTable capability with the connect request. The
   * pending flag is cleared first because this capability supersedes any update that was rejected
   * earlier.
   */
  public StmtResult connect(Context context, LoginSettingData profile, boolean isNeedCtrlMessage) {
    enableStreamingControlCore(isNeedCtrlMessage);


    String deviceId = DeviceInfo.getDeviceId(context, AppConfig.getInstance().isConstantIdEnable(), false);
    StmtConnectSetting.CcmVersion ccmVersion = LoginConfig.getCcmVersion();
    ArrayList<StmtCertificate> certificates = LoginConfig.getCertificates(context);
    StmtConnectSetting connectSetting = new StmtConnectSetting(context,
            profile.getHostName(),
            profile.getPortInt(),
            profile.getUserName(),
            profile.getPassword(),
            profile.getDisplayName(),
            deviceId,
            "XPT-1",
            "1001",
            AppConfig.getInstance().isSslVerify(),
            ccmVersion,
            certificates);


    StmtStreamingCapability stmtStreamingCapability = new StmtStreamingCapability(
            BitrateTable.getSupportedCodecs(),
            BitrateTable.getResolutions(),
            BitrateTable.getFrameRates(),
            BitrateTable.getBitrateTable(),
            BitrateTable.getBitrateTableWithFlag());

    capabilityPending = false;
    return connectCore(connectSetting, stmtStreamingCapability);
  }
  /**
   * For M2_LIVE an already-live link is rejected with ALREADY_CONNECTED; other destinations
   * connect again regardless.
   */
  private StmtResult connectCore(StmtConnectSetting connectSetting, StmtStreamingCapability capability) {

    StreamingTransmitter streamingTransmitter = getTransmitter();
    if (streamingTransmitter == null)
    {
      return new StmtResult(StmtConstants.ErrorType.NOT_INITIALIZED);
    }
    if ((LoginConfig.getConnectDestination() == ConnectParam.Destination.M2_LIVE) && (isConnected() == true))
    {
      getLogger().debug("Already Connected");
      return new StmtResult(StmtConstants.ErrorType.ALREADY_CONNECTED);
    }
    // Location forwarding is rearmed, the established flag and stored thumbnail setting are
    // cleared before connecting, so neither survives into the new session until onConnected or
    // onStartThumbnail sets it again.
    resetLocationListener();
    isConnected = false;
    synchronized (thumbnailLock)
    {
      thumbnailSetting = null;
    }
    return streamingTransmitter.connect(connectSetting, capability);
  }
  /**
   * Clears the previous listener first, so this class keeps at most one listener registered with
   * LocationProvider.
   */
  private void resetLocationListener() {
    clearLocationListener();
    locationListener = new LocationListener()
    {
      public void onLocationChanged(LocationData locationData) {
        applyLocation(locationData);
      }
    };
    LocationProvider.addListener(locationListener);
  }
  public static StmtResult resetTxStatus() {
    return getInstance().resetTxStatusCore();
  }
  /**
   * Only used from onConnected after the capability resend in the shown code; it returns
   * NOT_INITIALIZED without a transmitter.
   */
  private StmtResult resetTxStatusCore() {
    StreamingTransmitter streamingTransmitter = getTransmitter();
    if (streamingTransmitter == null)
    {
      return new StmtResult(StmtConstants.ErrorType.NOT_INITIALIZED);
    }
    return streamingTransmitter.resetTxStatus();
  }
  /**
   * Location forwarding stops before the disconnect is classified, so no fixes reach the
   * transmitter while reconnecting.
   */
  public void onDisconnected() {
    getLogger().info("onDisconnected");
    clearLocationListener();
    handleDisconnected();
  }
  public void onFinishPathMtuDiscovery(final StmtPathMtuResult result) {
    getLogger().info("onFinishPathMtuDiscovery result[{}]", result);
    getMainHandler().post(new Runnable()
    {
      public void run() {
        notifyPathMtuDiscovered(result);
      }
    });
  }
  /**
   * The static field is updated before the post, so getFtpSetting returns the new value when
   * listeners run.
   */
  public void onFtpSettingReceived(final StmtFtpSetting setting) {
    getLogger().info("onFtpSettingReceived setting[{}]", setting);
    mFtpSetting = setting;
    getMainHandler().post(new Runnable()
    {
      public void run() {
        notifyFtpSettingReceived(setting);
      }
    });
  }
  /**
   * Pass-through callbacks such as this are not posted; they run on the transmitter's calling
   * thread and reach only IStreamingListeners, not activities or app listeners.
   */
  public void onNetworkSendInfo(int bitrate, int packetCount, int lostCount, double lossRate, double roundTripTime) {
    Iterator<IStreamingListener> iterator = snapshotListeners().iterator();
    while (iterator.hasNext()) {
      iterator.next().onNetworkSendInfo(bitrate, packetCount, lostCount, lossRate, roundTripTime);
    }
  }
  public void onNoPacketReceived() {
    Iterator<IStreamingListener> iterator = snapshotListeners().iterator();
    while (iterator.hasNext()) {
      iterator.next().onNoPacketReceived();
    }
  }
  public void onPacketReceived() {
    Iterator<IStreamingListener> iterator = snapshotListeners().iterator();
    while (iterator.hasNext()) {
      iterator.next().onPacketReceived();
    }
  }
  public void onRequestStartStreamingFinished(final StmtResult result) {
    getLogger().info("onRequestStartStreamingFinished result[{}]", result);
    getMainHandler().post(new Runnable()
    {
      public void run() {
        notifyStreamingRequestFinished(result);
      }
    });
  }
  public void onRequestStartStreamingStarted(final boolean started) {
    getLogger().info("onRequestStartStreamingStarted result[{}]", started);
    getMainHandler().post(new Runnable()
    {
      public void run() {
        notifyStreamingRequestStarted(started);
      }
    });
  }
  public void onStartRateEstimation() {
    getLogger().info("onStartRateEstimation");
    getMainHandler().post(new Runnable()
    {
      public void run() {
        notifyRateEstimationStarted();
      }
    });
  }
  public void onStartStreaming(final StmtStreamSetting setting) {
    getLogger().info("onStartStreaming streamSetting[{}]", setting);
    // Stored for getStreamSetting() before listeners are notified.
    streamSetting = setting;
    getMainHandler().post(new Runnable()
    {
      public void run() {
        notifyStreamingStarted(setting);
      }
    });
  }
  /**
   * Stored under thumbnailLock so that buildThumbnailSetting returns copies of it from now on.
   */
  public void onStartThumbnail(final StmtThumbnailSetting setting) {
    getLogger().info("onStartThumbnail thumbnailSetting[{}]", setting);
    synchronized(this.thumbnailLock)
    {
      thumbnailSetting = setting;
    }
    getMainHandler().post(new Runnable() {
      public void run() { notifyThumbnailStarted(setting); }
    });
  }
  public void onStopRateEstimation() {
    getLogger().info("onStopRateEstimation");
    getMainHandler().post(new Runnable()
    {
      public void run() { notifyRateEstimationStopped();
      }
    });
  }
  public void onStopStreaming() {
    getLogger().info("onStopStreaming");
    getMainHandler().post(new Runnable()
    {
      public void run() {
        notifyStreamingStopped();
      }
    });
  }
  public void onStopThumbnail() {
    getLogger().info("onStopThumbnail");
    getMainHandler().post(new Runnable()
    {
      public void run() {
        notifyThumbnailStopped();
      }
    });
  }
  public void onStreamStopRequestFinished(final StmtResult result) {
    getLogger().info("onStreamStopRequestFinished result[{}]", result);
    getMainHandler().post(new Runnable()
    {
      public void run() {
        notifyStreamStopFinished(result);
      }
    });
  }
  public void onStreamStopRequestStarted(final boolean started) {
    getLogger().info("onStreamStopRequestStarted result[{}]", started);
    getMainHandler().post(new Runnable()
    {
      public void run() {
        notifyStreamStopStarted(started);
      }
    });
  }
  /**
   * Delivered directly to IStreamingListeners, as the network statistics are.
   */
  public void onVideoChangeBitrateRequested(int bitrate) {
    Iterator<IStreamingListener> iterator = snapshotListeners().iterator();
    while (iterator.hasNext()) {
      iterator.next().onVideoChangeBitrateRequested(bitrate);
    }
  }
  public void onVideoKeyFrameRequested() {
    Iterator<IStreamingListener> iterator = snapshotListeners().iterator();
    while (iterator.hasNext()) {
      iterator.next().onVideoKeyFrameRequested();
    }
  }
  /**
   * The contains check under the lock makes removing an unknown listener a no-op.
   */
  public void removeListener(IStreamingListener listener) {
    synchronized (this.streamingListeners) {
      if (this.streamingListeners.contains(listener)) {
        this.streamingListeners.remove(listener);
      }
    }
  }
  public void removeAppListener(StreamingAppListener listener) {
    if (this.appListeners.contains(listener)) {
      this.appListeners.remove(listener);
    }
  }
  /**
   * Runs on the main looper; activities are notified before app listeners, as in every notify
   * method here.
   */
  private void notifyBitRateChanged(long bitRate) {
    Iterator<BaseActivity> activityIterator = mActivities.iterator();
    while (activityIterator.hasNext()) {
      activityIterator.next().onBitRateChanged(bitRate);
    }
    Iterator<StreamingAppListener> listenerIterator = appListeners.iterator();
    while (listenerIterator.hasNext()) {
      listenerIterator.next().onBitRateChanged(bitRate);
    }
  }


  /**
   * Does nothing if a transmitter exists. On initialization failure the transmitter is dropped so
   * that callers get NOT_INITIALIZED rather than a half-initialized transmitter, and the error and
   * detail are logged.
   */
  private static void tryToCreateTransmitter(Context context) {
    if (transmitter == null)
    {
      transmitter = StreamingTransmitter.createInstance();
      StmtLogSetting stmtLogSetting = createLogSetting();
      // The configured minimum Opus MTU is handed to the transmitter at initialization.
      int opusMtu = AppConfig.getInstance().getOpusMinimumMtu();
      StmtResult stmtResult = transmitter.initialize(instance, instance, context, stmtLogSetting, opusMtu);
      if (!stmtResult.isOK())
      {
        transmitter = null;
        getLogger().error("tryToCreateTransmitter: [{}] ([{}])", stmtResult.getError(), stmtResult.getDetail());
      }
    }
  }
  /**
   * Log files go to an mssLogs directory in internal storage; if it cannot be created or resolving
   * throws, the path is left empty and passed on as is.
   */
  private static StmtLogSetting createLogSetting() {
    StmtConstants.LogLevel logLevel = getLogLevel();
    String logDirPath = "";
    try
    {
      FileStore internalStore = StorageManager.getInternalStore();
      if (internalStore.ensureDir("mssLogs")) {
        logDirPath = internalStore.resolve("mssLogs").getAbsolutePath();
      }
    }
    catch (Exception ignored) {
      // Ignored
    }
    // Combines the configured level and mode with the directory; the other arguments are passed as
    // they stand.
    StmtLogSetting stmtLogSetting = new StmtLogSetting(logLevel, getLogMode(), logDirPath, "", -1, -1, 1);
    return stmtLogSetting;
  }
  /**
   * Maps the configured string to an SDK level; any unlisted string keeps the NONE default, for
   * example "verbose" gives NONE.
   */
  private static StmtConstants.LogLevel getLogLevel() {
    String logLevelValue = AppConfig.getInstance().getLogLevel();
    StmtConstants.LogLevel logLevel = StmtConstants.LogLevel.NONE;
    switch (logLevelValue) {
      case "none":
        logLevel = StmtConstants.LogLevel.NONE;
        break;
      case "critical":
        logLevel = StmtConstants.LogLevel.CRITICAL;
        break;
      case "error":
        logLevel = StmtConstants.LogLevel.ERROR;
        break;
      case "warning":
        logLevel = StmtConstants.LogLevel.WARNING;
        break;
      case "info":
        logLevel = StmtConstants.LogLevel.INFO;
        break;
      case "debug":
        logLevel = StmtConstants.LogLevel.DEBUG;
        break;
      case "trace":
        logLevel = StmtConstants.LogLevel.TRACE;
        break;
    }

    getLogger().debug("getLogLevel: " + logLevelValue + " -> " + logLevel);
    return logLevel;
  }
  /**
   * Two steps: the string is mapped to an index, and then the index to a mode. Unknown strings get
   * -1, which falls to DETAIL, so "verbose" and "detail" both give DETAIL.
   */
  private static StmtConstants.LogMode getLogMode() {
    String logMode = AppConfig.getInstance().getLogMode();
    StmtConstants.LogMode logModeConst;
    int modeIndex;
    switch (logMode) {
      case "none":
        modeIndex = 0;
        break;
      case "normal":
        modeIndex = 1;
        break;
      case "pkt":
        modeIndex = 2;
        break;
      case "detail":
        modeIndex = 3;
        break;
      default:
        modeIndex = -1;
        break;
    }
    switch (modeIndex) {
      case 0:
        logModeConst = StmtConstants.LogMode.NONE;
        break;
      case 1:
        logModeConst = StmtConstants.LogMode.NORMAL;
        break;
      case 2:
        logModeConst = StmtConstants.LogMode.PKT;
        break;
      default:
        logModeConst = StmtConstants.LogMode.DETAIL;
        break;
    }

    getLogger().debug("getLogMode: " + logMode + " -> " + logModeConst);
    return logModeConst;
  }
  /**
   * The handler is bound to the main looper so posted notifications run on the UI thread whichever
   * thread the transmitter calls back on.
   */
  static
  {
    logger = LoggerFactory.getLogger(StreamingManager.class);
    mainHandler = new Handler(Looper.getMainLooper());
    transmitter = null;
    instance = null;
  }
  /**
   * Returns null before initialize.
   */
  public static StreamingManager getInstance() { return instance; }
  public static void registerActivity(Activity activity)
  {
    logger.info("registerActivity[{}]", activity.getClass().getSimpleName());
    getInstance().registerActivityCore(activity);
  }
  /**
   * The first BaseActivity starts the DisconnectedThread; the emptiness check runs before the add,
   * so re-registering a present activity does not start another thread.
   */
  private void registerActivityCore(Activity activity)
  {
    if ((activity instanceof BaseActivity)) {
      if (mActivities.isEmpty()) {
        startDisconnectedThread();
      }
      mActivities.add((BaseActivity)activity);
    }
  }
  /**
   * Reads instance directly and goes through buildThumbnailSetting, so callers get null or a copy,
   * never the stored object.
   */
  public static StmtThumbnailSetting getThumbnailSetting() { return instance.buildThumbnailSetting(); }
  /**
   * Worker that receives at most one pending disconnect request at a time and, after an optional
   * cancel window, either asks the manager to retry auto-connection or reports the disconnect. It
   * uses three monitors: threadLock for the request hand-off, cancelLock for the cancel flag and
   * requestLock for the terminate flag.
   */
  private class DisconnectedThread extends Thread {
    private Object requestLock;
    private Object threadLock;
    private Object cancelLock;
    private boolean terminated;
    private boolean cancelled;
    /**
     * Single slot holding the pending request; it is set by requestDisconnectHandling and taken
     * and cleared by takeRequest under threadLock.
     */
    private DisconnectedRequest request;
    DisconnectedThread() {
      requestLock = new Object();
      threadLock = new Object();
      cancelLock = new Object();
    }
    /**
     * Immutable snapshot of the three flags captured by handleDisconnected when the disconnect
     * arrived.
     */
    private class DisconnectedRequest
    {
      boolean connectionEstablished;
      boolean autoConnecting;
      boolean enableAutoConnectSetting;
      public DisconnectedRequest(boolean connectionEstablished, boolean autoConnecting, boolean enableAutoConnectSetting)
      {
        this.connectionEstablished = connectionEstablished;
        this.autoConnecting = autoConnecting;
        this.enableAutoConnectSetting = enableAutoConnectSetting;
      }
      /**
       * canEqual keeps equality symmetric: both sides must accept each other before their fields
       * are compared.
       */
      protected boolean canEqual(Object other) { return other instanceof DisconnectedRequest; }
      public boolean isAutoConnecting() {
        return autoConnecting;
      }
      public boolean isConnectionEstablished() {
        return connectionEstablished;
      }
      public boolean isEnableAutoConnectSetting() {
        return enableAutoConnectSetting;
      }
      public boolean equals(Object other) {
        if (other == this)
        {
          return true;
        }
        if (!(other instanceof DisconnectedRequest))
        {
          return false;
        }
        DisconnectedRequest otherRequest = (DisconnectedRequest)other;
        if (!otherRequest.canEqual(this))
        {
          return false;
        }
        if (isConnectionEstablished() != otherRequest.isConnectionEstablished())
        {
          return false;
        }
        if (isAutoConnecting() != otherRequest.isAutoConnecting())
        {
          return false;
        }
        return isEnableAutoConnectSetting() == otherRequest.isEnableAutoConnectSetting();
      }

      /**
       * Each flag contributes 79 when true and 97 when false, folded with multiplier 59; with all
       * three true, 59+79=138, 138*59+79=8221 and 8221*59+79=485118.
       */
      public int hashCode() {
        int connectionEstablishedHash = isConnectionEstablished() ? 79 : 97;

        int autoConnectingHash = isAutoConnecting() ? 79 : 97;

        int enableAutoConnectSettingHash = isEnableAutoConnectSetting() ? 79 : 97;
        int result = 59 + connectionEstablishedHash;
        result = result * 59 + autoConnectingHash;
        result = result * 59 + enableAutoConnectSettingHash;
        return result;
      }

      public String toString() {
        return "StreamingManager.DisconnectedThread.DisconnectedRequest(mIsConnectionEstablished=" + isConnectionEstablished() + ", mIsAutoConnecting=" + isAutoConnecting() + ", mIsEnableAutoConnectSetting=" + isEnableAutoConnectSetting() + ")";
      }
    }
    /**
     * Read under the same monitor terminate writes it under, so the loop sees the update.
     */
    private boolean isTerminated() {
      synchronized (this.requestLock) {
        return this.terminated;
      }
    }
    /**
     * Waits at most 10 s for a request and returns null on timeout, which lets run recheck
     * termination at least that often even if a wake-up is missed.
     */
    private DisconnectedRequest takeRequest() {
      DisconnectedRequest findRequest = null;
      synchronized (this.threadLock) {
        if (this.request == null) {
          try {
            this.threadLock.wait(10000L);
          } catch (InterruptedException e) {}

        }

        // The slot is emptied while still under threadLock, so each request is handed to run
        // exactly once.
        if (this.request != null) {
          findRequest = this.request;
          this.request = null;
        }
      }
      return findRequest;
    }

    /**
     * Only the first request is kept until run takes it; later ones are logged and dropped, so a
     * burst of disconnects produces one decision.
     */
    public void requestDisconnectHandling(boolean isConnectionEstablished, boolean autoConnecting, boolean enableAutoConnectSetting)
    {
      StreamingManager.getLogger().info("request isConnectionEstablished[{}] isAutoConnecting[{}] isEnableAutoConnectSetting[{}]", Boolean.valueOf(isConnectionEstablished), Boolean.valueOf(autoConnecting), Boolean.valueOf(enableAutoConnectSetting));
      synchronized (this.threadLock) {
        if (this.request == null) {
          this.request = new DisconnectedRequest(isConnectionEstablished, autoConnecting, enableAutoConnectSetting);
        } else {
          StreamingManager.getLogger().warn("Multiple disconnected requests have arrived.");
        }
        this.threadLock.notifyAll();
      }
    }
    /**
     * The flag stays set until consumeCancel or waitForCancel clears it; notifyAll wakes a
     * waitForCancel in progress so the cancel takes effect before its timeout.
     */
    public void cancel() {
      StreamingManager.getLogger().debug("cancelAutoConnection");
      synchronized (this.cancelLock) {
        this.cancelled = true;
        this.cancelLock.notifyAll();
      }
    }

    /**
     * Reads and clears the flag in one step without waiting.
     */
    private boolean consumeCancel() {
      synchronized (this.cancelLock) {
        boolean requested = this.cancelled;
        this.cancelled = false;
        return requested;
      }
    }

    /**
     * Returns at once if a cancel is already flagged, otherwise waits up to the timeout; in both
     * cases the flag is cleared and the value seen last is returned.
     */
    private boolean waitForCancel(long timeoutMillis) {
      boolean requested = false;
      synchronized (this.cancelLock) {
        if (this.cancelled == false) {
          try {
            this.cancelLock.wait(timeoutMillis);
          } catch (InterruptedException e) {}
        }

        requested = this.cancelled;
        this.cancelled = false;
      }
      return requested;
    }

    /**
     * Empties the request slot before the thread starts, so nothing left from before start is
     * processed.
     */
    public boolean startThread() {
      synchronized (this.threadLock) {
        this.request = null;
      }
      start();
      return true;
    }
    /**
     * Loops until terminated, classifying each request it takes. Auto-connect on and active with
     * an established connection retries at once unless a cancel is already flagged. Auto-connect
     * active without an established connection waits 1 s for a cancel first. Otherwise the
     * disconnect is reported, carrying any pending cancel.
     */
    public void run() {
      while (isTerminated() == false)
      {

        StreamingManager.DisconnectedThread.DisconnectedRequest currentRequest = takeRequest();
        if (currentRequest != null) {
          Boolean isConnectionEstablished = Boolean.valueOf(currentRequest.isConnectionEstablished());
          Boolean autoConnecting = Boolean.valueOf(currentRequest.isAutoConnecting());
          boolean retry = false;
          boolean cancelRequested;
          // Example: setting on, autoConnecting true and established false; no cancel arrives
          // within 1000 ms, so retry is true and retryAutoConnectionCore(false) is called, while a
          // cancel within that second reports onDisconnectedCore(true) instead.
          if (Boolean.valueOf(currentRequest.isEnableAutoConnectSetting()).booleanValue() && autoConnecting.booleanValue()) {
            if (isConnectionEstablished.booleanValue())
            {
              cancelRequested = consumeCancel();
            }
            else
            {
              cancelRequested = waitForCancel(1000L);
            }
            retry = !cancelRequested;
          } else {
            cancelRequested = consumeCancel();
          }
          // A request taken just before termination is dropped instead of acted on.
          if (isTerminated() != true)
          {
            if (retry) {
              StreamingManager.this.retryAutoConnectionCore(isConnectionEstablished.booleanValue());
            }
            else {
              StreamingManager.this.onDisconnectedCore(cancelRequested);
            }
          }
        }
      }
    }
    /**
     * Sets the flag, then wakes waiters on all three monitors so the thread leaves takeRequest or
     * waitForCancel and the loop ends without an interrupt.
     */
    public void terminate() {
      synchronized (this.requestLock) {
        this.terminated = true;
        this.requestLock.notifyAll();
      }
      synchronized (this.cancelLock) {
        this.cancelLock.notifyAll();
      }
      synchronized (this.threadLock) {
        this.threadLock.notifyAll();
      }
    }
  }
  /**
   * Clears the flag that handleDisconnected and tryToCancelAutoConnecting consult; in this class
   * it is set only by enterAutoConnecting.
   */
  public static void leaveAutoConnecting() {
    logger.info("leaveAutoConnecting");
    getInstance().autoConnecting = false;
  }
  /**
   * Reached only from the runnable posted in onConnected, so it runs on the main looper.
   */
  private void notifyConnected(StmtResult result) {
    Iterator<BaseActivity> iterator = this.mActivities.iterator();
    while (iterator.hasNext())
    {
      iterator.next().onConnected(result);
    }
    Iterator<StreamingAppListener> appIterator = this.appListeners.iterator();
    while (appIterator.hasNext())
    {
      appIterator.next().onConnected(result);
    }
  }
  /**
   * Tells every activity and app listener about the disconnect; true means the disconnect ended a
   * cancelled auto-connect.
   */
  private void notifyAutoConnectCanceling(boolean autoConnectCanceling)
  {
    Iterator<BaseActivity> iterator = this.mActivities.iterator();
    while (iterator.hasNext())
    {
      iterator.next().onDisconnect(autoConnectCanceling);
    }
    Iterator<StreamingAppListener> appIterator = this.appListeners.iterator();
    while (appIterator.hasNext())
    {
      appIterator.next().onDisconnect(autoConnectCanceling);
    }
  }

  private void notifyFtpSettingReceived(StmtFtpSetting setting) {
    Iterator<BaseActivity> iterator = this.mActivities.iterator();
    while (iterator.hasNext())
    {
      iterator.next().onFtpSettingReceived(setting);
    }
    Iterator<StreamingAppListener> iterator2 = this.appListeners.iterator();
    while (iterator2.hasNext())
    {
      iterator2.next().onFtpSettingReceived(setting);
    }
  }
  private void notifyPathMtuDiscovered(StmtPathMtuResult result) {
    Iterator<BaseActivity> localIterator = this.mActivities.iterator();
    while (localIterator.hasNext())
    {
      localIterator.next().onFinishPathMtuDiscovery(result);
    }
    Iterator<StreamingAppListener> localIterator2 = this.appListeners.iterator();
    while (localIterator2.hasNext())
    {
      localIterator2.next().onFinishPathMtuDiscovery(result);
    }
  }
  private void notifyStreamingRequestFinished(StmtResult result) {
    Iterator<BaseActivity> iterator = this.mActivities.iterator();
    while (iterator.hasNext())
    {
      iterator.next().onRequestStartStreamingFinished(result);
    }

    Iterator<StreamingAppListener> iterator2 = this.appListeners.iterator();
    while (iterator2.hasNext())
    {
      iterator2.next().onRequestStartStreamingFinished(result);
    }
  }
  private void notifyStreamingRequestStarted(boolean started) {
    Iterator<BaseActivity> iterator = this.mActivities.iterator();
    while (iterator.hasNext())
    {
      iterator.next().onRequestStartStreamingStarted(started);
    }
    Iterator<StreamingAppListener> iterator2 = this.appListeners.iterator();
    while (iterator2.hasNext())
    {
      iterator2.next().onRequestStartStreamingStarted(started);
    }
  }
  private void notifyRateEstimationStarted() {
    Iterator<BaseActivity> iterator = this.mActivities.iterator();
    while (iterator.hasNext())
    {
      iterator.next().onStartRateEstimation();
    }
    Iterator<StreamingAppListener> iterator2 = this.appListeners.iterator();
    while (iterator2.hasNext())
    {
      iterator2.next().onStartRateEstimation();
    }
  }
  private void notifyStreamingStarted(StmtStreamSetting setting) {
    Iterator<BaseActivity> iterator = this.mActivities.iterator();
    while (iterator.hasNext())
    {
      iterator.next().onStartStreaming(setting);
    }
    Iterator<StreamingAppListener> iterator2 = this.appListeners.iterator();
    while (iterator2.hasNext())
    {
      iterator2.next().onStartStreaming(setting);
    }
  }
  private void notifyThumbnailStarted(StmtThumbnailSetting setting) {
    Iterator<BaseActivity> iterator = this.mActivities.iterator();
    while (iterator.hasNext())
    {
      iterator.next().onStartThumbnail(setting);
    }
    Iterator<StreamingAppListener> iterator2 = this.appListeners.iterator();
    while (iterator2.hasNext())
    {
      iterator2.next().onStartThumbnail(setting);
    }
  }
  private void notifyRateEstimationStopped() {
    Iterator<BaseActivity> iterator = this.mActivities.iterator();
    while (iterator.hasNext())
    {
      iterator.next().onStopRateEstimation();
    }
    Iterator<StreamingAppListener> iterator2 = this.appListeners.iterator();
    while (iterator2.hasNext())
    {
      iterator2.next().onStopRateEstimation();
    }
  }

  private void notifyStreamingStopped() {
    Iterator<BaseActivity> iterator = this.mActivities.iterator();
    while (iterator.hasNext())
    {
      iterator.next().onStopStreaming();
    }
    Iterator<StreamingAppListener> iterator2 = this.appListeners.iterator();
    while (iterator2.hasNext())
    {
      iterator2.next().onStopStreaming();
    }
  }
  private void notifyThumbnailStopped() {
    Iterator<BaseActivity> iterator = this.mActivities.iterator();
    while (iterator.hasNext())
    {
      iterator.next().onStopThumbnail();
    }
    Iterator<StreamingAppListener> iterator2 = this.appListeners.iterator();
    while (iterator2.hasNext())
    {
      iterator2.next().onStopThumbnail();
    }
  }

  private void notifyStreamStopFinished(StmtResult result) {
    Iterator<BaseActivity> iterator = this.mActivities.iterator();
    while (iterator.hasNext())
    {
      iterator.next().onStreamStopRequestFinished(result);
    }
    Iterator<StreamingAppListener> iterator2 = this.appListeners.iterator();
    while (iterator2.hasNext())
    {
      iterator2.next().onStreamStopRequestFinished(result);
    }
  }
  private void notifyStreamStopStarted(boolean started)
  {
    Iterator<BaseActivity> iterator = this.mActivities.iterator();
    while (iterator.hasNext())
    {
      iterator.next().onStreamStopRequestStarted(started);
    }
    Iterator<StreamingAppListener> iterator2 = this.appListeners.iterator();
    while (iterator2.hasNext())
    {
      iterator2.next().onStreamStopRequestStarted(started);
    }
  }

  /**
   * Called from the DisconnectedThread or from handleDisconnected with the lock held, so the
   * notification is posted and not run inline.
   */
  private void onDisconnectedCore(boolean autoConnectCanceling)
  {
    getLogger().info("onDisconnectedCore AutoConnectCanceling[{}]", Boolean.valueOf(autoConnectCanceling));
    Handler handler = getMainHandler();
    handler.post(() -> notifyAutoConnectCanceling(autoConnectCanceling));
  }
  /**
   * Moves the retry onto the main looper, where retryAutoConnection hands it to a registered
   * activity.
   */
  private void retryAutoConnectionCore(boolean connectionEstablished)
  {
    getLogger().info("retryAutoConnectionCore isConnectionEstablished[{}]", Boolean.valueOf(connectionEstablished));
    Handler handler = getMainHandler();
    handler.post(() -> retryAutoConnection(connectionEstablished));
  }

  /**
   * Forwards only available fixes, as time in milliseconds, latitude and longitude, and only while
   * a transmitter exists.
   */
  private void applyLocationCore(LocationData locationData)
  {
    if (locationData.isAvailable())
    {
      StreamingTransmitter streamingTransmitter = getTransmitter();
      if (streamingTransmitter != null) {
        streamingTransmitter.setLocationData(new StmtLocation(locationData.getTimeMilliSeconds(), locationData.getLatitude(), locationData.getLongitude()));
      }
    }
  }

}

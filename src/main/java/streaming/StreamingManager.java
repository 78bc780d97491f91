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
 * Singleton between the streaming transmitter and the app. It receives transmitter callbacks and
 * re-posts most of them to the main thread for registered activities and app listeners. After a
 * disconnect it decides whether auto-connect retries.
 */
public final class StreamingManager
  implements IStreamingCtrlListener, IStreamingListener
{
  private static final Logger logger;
  private static final Handler mainHandler;
  private static StreamingManager instance;
  private static StreamingTransmitter transmitter;
  /**
   * True from a successful onConnected until the next connectCore. A disconnect does not clear it.
   */
  private static StmtFtpSetting mFtpSetting;
  private static boolean isConnected = false;
  private ArrayList<StreamingAppListener> appListeners;
  private ArrayList<IStreamingListener> streamingListeners;
  private StmtStreamSetting streamSetting;
  private StmtThumbnailSetting thumbnailSetting;
  private Object thumbnailLock;
  private boolean autoConnecting;
  private Object lock;
  /**
   * Registered activities. A non-empty set means the worker thread is running.
   */
  private final Set<BaseActivity> mActivities = new HashSet<>();
  private DisconnectedThread mDisconnectedThread;
  /**
   * Set when a capability call is rejected with NOT_CONNECTED. Cleared by connect and by the
   * resend in onConnected.
   */
  private boolean capabilityPending;
  private void startDisconnectedThread() {
    synchronized (lock) {
      DisconnectedThread disconnectedThread = mDisconnectedThread;
      if (disconnectedThread == null) {
        mDisconnectedThread = new DisconnectedThread();
        mDisconnectedThread.startThread();
      }
    }
  }
  public static StmtFtpSetting getFtpSetting() {
    return mFtpSetting;
  }
  private void stopDisconnectedThread() {
    synchronized (lock) {
      DisconnectedThread disconnectedThread = mDisconnectedThread;
      if (disconnectedThread != null) {
        disconnectedThread.terminate();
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
   * Must run before any static accessor is used; getInstance() returns null until then.
   */
  public static void initialize(Context paramContext) {
    instance = new StreamingManager();
    tryToCreateTransmitter(paramContext);
  }
  public static StmtResult setVideoCodecs(List<StmtConstants.VideoCodec> paramList) {
    return getInstance().setVideoCodecsCore(paramList);
  }
  private StmtResult setVideoCodecsCore(List<StmtConstants.VideoCodec> paramList) {
    StreamingTransmitter streamingTransmitter = getTransmitter();
    if (streamingTransmitter == null)
    {
      return new StmtResult(StmtConstants.ErrorType.NOT_INITIALIZED);
    }
    StmtResult stmtResult = streamingTransmitter.setVideoCodecs(paramList);
    if (!stmtResult.isOK())
    {
      // A NOT_CONNECTED rejection marks capabilities as pending, so onConnected resends the full
      // BitrateTable capability after the next successful connect. Other errors are only returned
      // to the caller.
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
  public static boolean isConnectionEstablished() {
    return isConnected;
  }
  private boolean isAutoConnectEnabled() {
    return GlobalDataStore.getBoolean(Key.AUTO_CONNECT_ENABLE, false);
  }
  /**
   * True only when the MTU check is enabled, no positive RTP packet size is stored (0 when unset),
   * and the destination is RX_STATION or C3_PORTAL.
   */
  public static boolean isPortalWithoutPacketSize() {
    boolean b = false;
    if (AppConfig.getInstance().isOpusMtuCheckEnable()) {
      boolean isValidRtpPacketSize = ((Integer)GlobalDataStore.getGlobalData(Key.RTP_PACKET_SIZE, 0)).intValue() > 0;
      if (!isValidRtpPacketSize) {
        ConnectParam.Destination connectDestination = LoginConfig.getConnectDestination();
        switch (connectDestination)
        {
          case RX_STATION:
          case C3_PORTAL:
            b = true;
            break;
          default:
            break;
        }
      }
    }
    return b;
  }
  public static boolean isPortalDestination() {
    ConnectParam.Destination connectDestination = LoginConfig.getConnectDestination();
    boolean b = true;
    switch(connectDestination) {
      case C3_PORTAL:
      case RX_STATION:
        break;
      default:
        b = false;
    }

    return b;
  }
  /**
   * The metadata channel (MediaOpusWrapper over meta_module_wrapper) and the per-frame metadata it
   * sends: on, as the device announces "Real-time meta" to the control server as enabled.
   */
  public static boolean isOpusEnabled() {
    return true;
  }
  public static boolean isMetadataEnabled() {
    return isOpusEnabled();
  }
  private void applyLocation(LocationData paramLocationData) {
    applyLocationCore(paramLocationData);
  }
  public static void enterAutoConnecting() {
    logger.info("enterAutoConnecting");
    getInstance().autoConnecting = true;
  }
  public static StmtResult enableStreamingControl(boolean paramBoolean) {
    return getInstance().enableStreamingControlCore(paramBoolean);
  }
  private StmtResult enableStreamingControlCore(boolean paramBoolean) {
    StreamingTransmitter streamingTransmitter = getTransmitter();
    if (streamingTransmitter == null)
    {
      return new StmtResult(StmtConstants.ErrorType.NOT_INITIALIZED);
    }
    boolean isCtrlEnable = streamingTransmitter.isEnabledStreamingControl();
    StmtResult stmtResult = streamingTransmitter.enableStreamingControl(paramBoolean);
    if (stmtResult.isOK() != true);
    return stmtResult;
  }
  /**
   * Only one registered activity receives the retry: the first one returned by the HashSet
   * iterator, which follows no registration order.
   */
  private void retryAutoConnection(boolean paramBoolean) {
    if (!this.mActivities.isEmpty()) {
      BaseActivity activity = (BaseActivity)this.mActivities.iterator().next();
      if (activity != null) {
        activity.retryAutoConnection(paramBoolean);
      }
    } else {
      logger.warn("retryAutoConnection FAILED[No Activity is registered.]");
    }
  }
  public static StmtResult setFrameRates(List<StmtConstants.FrameRate> paramList) {
    return getInstance().setFrameRatesCore(paramList);
  }
  private StmtResult setFrameRatesCore(List<StmtConstants.FrameRate> paramList) {
    StreamingTransmitter streamingTransmitter = getTransmitter();
    if (streamingTransmitter == null)
    {
      return new StmtResult(StmtConstants.ErrorType.NOT_INITIALIZED);
    }
    StmtResult stmtResult = streamingTransmitter.setFrameRates(paramList);
    if (!stmtResult.isOK())
    {
      // Same pending rule as setVideoCodecsCore.
      if (stmtResult.getError() == StmtConstants.ErrorType.NOT_CONNECTED)
      {
        this.capabilityPending = true;
      }
    }
    return stmtResult;
  }
  public static StmtResult setStreamingCapability(StmtStreamingCapability paramStmtStreamingCapability) {
    return getInstance().setStreamingCapabilityCore(paramStmtStreamingCapability);
  }
  private StmtResult setStreamingCapabilityCore(StmtStreamingCapability paramStmtStreamingCapability) {
    StreamingTransmitter streamingTransmitter = getTransmitter();
    if (streamingTransmitter == null)
    {
      return new StmtResult(StmtConstants.ErrorType.NOT_INITIALIZED);
    }
    StmtResult stmtResult = streamingTransmitter.setStreamingCapability(paramStmtStreamingCapability);
    if (!stmtResult.isOK())
    {
      // Same pending rule as setVideoCodecsCore.
      if (stmtResult.getError() == StmtConstants.ErrorType.NOT_CONNECTED)
      {
        this.capabilityPending = true;
      }
    }
    return stmtResult;
  }
  /**
   * Returns a copy of the last thumbnail setting. It returns null when the transmitter is not
   * connected or no thumbnail has started since the last connect. Copying under thumbnailLock
   * keeps callers from changing the stored setting.
   */
  private StmtThumbnailSetting buildThumbnailSetting() {
    StmtThumbnailSetting stmtThumbnailSetting = null;
    if (isTransmitterConnected())
    {
      Object object = this.thumbnailLock;
      synchronized(object)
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
  private void clearLocationListener() {
    if (locationListener != null)
    {
      LocationProvider.removeListener(locationListener);
      locationListener = null;
    }
  }
  private LocationListener locationListener;
  public static void unregisterActivity(Activity paramActivity) {
    logger.info("unregisterActivity[{}]", paramActivity.getClass().getSimpleName());
    getInstance().unregisterActivityCore(paramActivity);
  }
  /**
   * Removing the last BaseActivity terminates the worker. Later disconnects are then reported
   * directly by handleDisconnected.
   */
  private void unregisterActivityCore(Activity paramActivity) {
    if (paramActivity instanceof BaseActivity)
    {
      this.mActivities.remove((BaseActivity) paramActivity);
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
   * Runs on disconnect and on an authentication failure during auto-connect. Auto-connecting is
   * entered only when the setting is on and a connection had been established. The request then
   * records isAutoConnecting(), which may also be true from an earlier enterAutoConnecting. With
   * no worker thread (no BaseActivity registered), the disconnect is reported at once as not
   * cancelled.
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
        mDisconnectedThread.requestDisconnectHandling(isConnectionEstablished, isAutoConnecting(), enableAutoConnectSetting);
      }
      else
      {
        getLogger().warn("onDisconnected [DisconnectedThread not created.]");
        onDisconnectedCore(false);
      }
    }
  }
  /**
   * Posted to the main looper so that activities and app listeners are called on the UI thread.
   */
  public void onBitRateChanged(final long paramLong) {
    getLogger().info("bitrate changed: " + paramLong);
    getMainHandler().post(new Runnable()
    {
      public void run() {
        notifyBitRateChanged(paramLong);
      }
    });
  }
  /**
   * Duplicates are ignored, so each listener is called once per event.
   */
  public void addListener(IStreamingListener paramIStreamingListener)
  {
    synchronized (streamingListeners) {
      if (!streamingListeners.contains(paramIStreamingListener)) {
        streamingListeners.add(paramIStreamingListener);
      }
    }
  }
  private List<IStreamingListener> snapshotListeners() {
    synchronized (streamingListeners) {
      return new ArrayList<>(streamingListeners);
    }
  }
  public void addAppListener(StreamingAppListener paramStreamingAppListener)
  {
    if (!appListeners.contains(paramStreamingAppListener)) {
      appListeners.add(paramStreamingAppListener);
    }
  }
  public static void tryToCancelAutoConnecting() {
    logger.info("tryToCancelAutoConnecting");
    getInstance().tryToCancelAutoConnectingCore();
  }
  /**
   * Does nothing unless auto-connecting. With no worker thread, the cancel is dropped as well.
   */
  private void tryToCancelAutoConnectingCore() {
    if (!isAutoConnecting()) {
      getLogger().warn("tryToCancelAutoConnectingCore Skip[Not AutoConnecting]");
      return;
    }
    synchronized (this.lock) {
      if (this.mDisconnectedThread != null)
      {
        DisconnectedThread disconnectedThread = mDisconnectedThread;
        disconnectedThread.cancel();
      }
    }
  }
  public void onConnected(StmtResult paramStmtResult) {
    getLogger().info("onConnected result[{}]", paramStmtResult);
    if (paramStmtResult.isOK())
    {
      // Set before listeners are notified, so isConnectionEstablished() reads true inside their
      // callbacks. A later handleDisconnected also uses it to decide whether auto-connect may
      // start.
      isConnected = true;
      // capabilities rejected while disconnected are sent again now
      if (this.capabilityPending) {
        StmtStreamingCapability cap = new StmtStreamingCapability(
                BitrateTable.getSupportedCodecs(),
                BitrateTable.getResolutions(),
                BitrateTable.getFrameRates(),
                BitrateTable.getBitrateTable(),
                BitrateTable.getBitrateTableWithFlag());
        setStreamingCapability(cap);
        // After the resend the transmitter status is reset and the flag cleared, so the resend
        // happens once per connection.
        resetTxStatus();
        this.capabilityPending = false;
      }

      ConnectParam.Destination connectDestination = LoginConfig.getConnectDestination();
      switch (connectDestination)
      {
        case M2_LIVE:
          // For M2_LIVE, the event chosen before connecting is promoted to EVENT_DETAIL and login
          // is allowed. If no event was chosen, only a log entry is written and the connection
          // still reports success.
          EventDetail tevent = (EventDetail)GlobalDataStore.getGlobalData(Key.TEMPORARY_EVENT_DETAIL, null);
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
    else if ((paramStmtResult.getError() == StmtConstants.ErrorType.FAILED_AUTHENTICATION) && (isAutoConnecting()))
    {
      getLogger().debug("connection result was error while auto connecting.");
      handleDisconnected();
      return;
    }

    getMainHandler().post(new Runnable()
    {
      public void run() {
        notifyConnected(paramStmtResult);
      }
    });
  }
  /**
   * Streaming control is set before the connect settings are built; its result does not affect the
   * return value.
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

    // connectCore sends this capability together with the connect, so any earlier pending resend
    // is no longer needed.
    capabilityPending = false;
    return connectCore(connectSetting, stmtStreamingCapability);
  }
  private StmtResult connectCore(StmtConnectSetting paramStmtConnectSetting, StmtStreamingCapability paramStmtStreamingCapability) {

    StreamingTransmitter streamingTransmitter = getTransmitter();
    if (streamingTransmitter == null)
    {
      return new StmtResult(StmtConstants.ErrorType.NOT_INITIALIZED);
    }
    // Only M2_LIVE refuses a second connect while connected; other destinations go on to
    // reconnect.
    if ((LoginConfig.getConnectDestination() == ConnectParam.Destination.M2_LIVE) && (isConnected() == true))
    {
      getLogger().debug("Already Connected");
      return new StmtResult(StmtConstants.ErrorType.ALREADY_CONNECTED);
    }
    // Replaces the location listener so that only one is registered per connection. Connection and
    // thumbnail state are reset so that stale values are not served before the new session's
    // callbacks arrive.
    resetLocationListener();
    isConnected = false;
    synchronized (thumbnailLock)
    {
      thumbnailSetting = null;
    }
    return streamingTransmitter.connect(paramStmtConnectSetting, paramStmtStreamingCapability);
  }
  private void resetLocationListener() {
    clearLocationListener();
    locationListener = new LocationListener()
    {
      public void onLocationChanged(LocationData paramLocationData) {
        applyLocation(paramLocationData);
      }
    };
    LocationProvider.addListener(locationListener);
  }
  public static StmtResult resetTxStatus() {
    return getInstance().resetTxStatusCore();
  }
  private StmtResult resetTxStatusCore() {
    StreamingTransmitter streamingTransmitter = getTransmitter();
    if (streamingTransmitter == null)
    {
      return new StmtResult(StmtConstants.ErrorType.NOT_INITIALIZED);
    }
    return streamingTransmitter.resetTxStatus();
  }
  public void onDisconnected() {
    getLogger().info("onDisconnected");
    clearLocationListener();
    handleDisconnected();
  }
  public void onFinishPathMtuDiscovery(final StmtPathMtuResult paramStmtPathMtuResult) {
    getLogger().info("onFinishPathMtuDiscovery result[{}]", paramStmtPathMtuResult);
    getMainHandler().post(new Runnable()
    {
      public void run() {
        notifyPathMtuDiscovered(paramStmtPathMtuResult);
      }
    });
  }
  public void onFtpSettingReceived(final StmtFtpSetting paramStmtFtpSetting) {
    getLogger().info("onFtpSettingReceived setting[{}]", paramStmtFtpSetting);
    // Stored before posting, so getFtpSetting() already returns it when listeners run.
    mFtpSetting = paramStmtFtpSetting;
    getMainHandler().post(new Runnable()
    {
      public void run() {
        notifyFtpSettingReceived(paramStmtFtpSetting);
      }
    });
  }
  /**
   * Forwarded on the caller's thread rather than posted to the main handler like most callbacks.
   * The same holds for the packet and video request callbacks below.
   */
  public void onNetworkSendInfo(int paramInt1, int paramInt2, int paramInt3, double paramD1, double paramD2) {
    Iterator<IStreamingListener> iterator = snapshotListeners().iterator();
    while (iterator.hasNext()) {
      ((IStreamingListener)iterator.next()).onNetworkSendInfo(paramInt1, paramInt2, paramInt3, paramD1, paramD2);
    }
  }
  public void onNoPacketReceived() {
    Iterator<IStreamingListener> iterator = snapshotListeners().iterator();
    while (iterator.hasNext()) {
      ((IStreamingListener)iterator.next()).onNoPacketReceived();
    }
  }
  public void onPacketReceived() {
    Iterator<IStreamingListener> iterator = snapshotListeners().iterator();
    while (iterator.hasNext()) {
      ((IStreamingListener)iterator.next()).onPacketReceived();
    }
  }
  public void onRequestStartStreamingFinished(final StmtResult paramStmtResult) {
    getLogger().info("onRequestStartStreamingFinished result[{}]", paramStmtResult);
    getMainHandler().post(new Runnable()
    {
      public void run() {
        notifyStreamingRequestFinished(paramStmtResult);
      }
    });
  }
  public void onRequestStartStreamingStarted(final boolean paramBoolean) {
    getLogger().info("onRequestStartStreamingStarted result[{}]", paramBoolean);
    getMainHandler().post(new Runnable()
    {
      public void run() {
        notifyStreamingRequestStarted(paramBoolean);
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
  public void onStartStreaming(final StmtStreamSetting paramStmtStreamSetting) {
    getLogger().info("onStartStreaming streamSetting[{}]", paramStmtStreamSetting);
    // Stored for getStreamSetting() before listeners are notified.
    streamSetting = paramStmtStreamSetting;
    getMainHandler().post(new Runnable()
    {
      public void run() {
        notifyStreamingStarted(paramStmtStreamSetting);
      }
    });
  }
  public void onStartThumbnail(final StmtThumbnailSetting paramStmtThumbnailSetting) {
    getLogger().info("onStartThumbnail thumbnailSetting[{}]", paramStmtThumbnailSetting);
    Object object = this.thumbnailLock;
    // Written under thumbnailLock to pair with the copy taken in buildThumbnailSetting.
    synchronized(object)
    {
      thumbnailSetting = paramStmtThumbnailSetting;
    }
    getMainHandler().post(new Runnable() {
      public void run() { notifyThumbnailStarted(paramStmtThumbnailSetting); }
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
  public void onStreamStopRequestFinished(final StmtResult paramStmtResult) {
    getLogger().info("onStreamStopRequestFinished result[{}]", paramStmtResult);
    getMainHandler().post(new Runnable()
    {
      public void run() {
        notifyStreamStopFinished(paramStmtResult);
      }
    });
  }
  public void onStreamStopRequestStarted(final boolean paramBoolean) {
    getLogger().info("onStreamStopRequestStarted result[{}]", paramBoolean);
    getMainHandler().post(new Runnable()
    {
      public void run() {
        notifyStreamStopStarted(paramBoolean);
      }
    });
  }
  public void onVideoChangeBitrateRequested(int paramInt) {
    Iterator<IStreamingListener> iterator = snapshotListeners().iterator();
    while (iterator.hasNext()) {
      ((IStreamingListener)iterator.next()).onVideoChangeBitrateRequested(paramInt);
    }
  }
  public void onVideoKeyFrameRequested() {
    Iterator<IStreamingListener> iterator = snapshotListeners().iterator();
    while (iterator.hasNext()) {
      ((IStreamingListener)iterator.next()).onVideoKeyFrameRequested();
    }
  }
  public void removeListener(IStreamingListener paramIStreamingListener) {
    synchronized (this.streamingListeners) {
      if (this.streamingListeners.contains(paramIStreamingListener)) {
        this.streamingListeners.remove(paramIStreamingListener);
      }
    }
  }
  public void removeAppListener(StreamingAppListener paramStreamingAppListener) {
    if (this.appListeners.contains(paramStreamingAppListener)) {
      this.appListeners.remove(paramStreamingAppListener);
    }
  }
  /**
   * Activities are notified before app listeners; every notify method keeps this order.
   */
  private void notifyBitRateChanged(long paramLong) {
    Iterator<BaseActivity> activityIterator = mActivities.iterator();
    while (activityIterator.hasNext()) {
      ((BaseActivity)activityIterator.next()).onBitRateChanged(paramLong);
    }
    Iterator<StreamingAppListener> listenerIterator = appListeners.iterator();
    while (listenerIterator.hasNext()) {
      ((StreamingAppListener)listenerIterator.next()).onBitRateChanged(paramLong);
    }
  }


  /**
   * Runs only while transmitter is null. instance must already be set, because it is handed to the
   * transmitter as both listeners, which is why initialize assigns it first. If initialize fails,
   * the transmitter is dropped and every Core method then returns NOT_INITIALIZED.
   */
  private static void tryToCreateTransmitter(Context paramContext) {
    if (transmitter == null)
    {
      transmitter = StreamingTransmitter.createInstance();
      StmtLogSetting stmtLogSetting = createLogSetting();
      int opusMtu = AppConfig.getInstance().getOpusMinimumMtu();
      StmtResult stmtResult = transmitter.initialize(instance, instance, paramContext, stmtLogSetting, opusMtu);
      if (!stmtResult.isOK())
      {
        transmitter = null;
        getLogger().error("tryToCreateTransmitter: [{}] ([{}])", stmtResult.getError(), stmtResult.getDetail());
      }
    }
  }
  /**
   * If the log directory cannot be ensured, or storage throws IOException, the path argument keeps
   * its initial value and the error is not reported.
   */
  private static StmtLogSetting createLogSetting() {
    StmtConstants.LogLevel logLevel = getLogLevel();
    String str1 = "";
    try
    {
      FileStore internalStore = StorageManager.getInternalStore();
      if (internalStore.ensureDir("mssLogs")) {
        String str2 = internalStore.resolve("mssLogs").getAbsolutePath();
        str1 = str2;
      }
    }
    catch (Exception localIOException) {
      // Ignored
    }
    StmtLogSetting stmtLogSetting = new StmtLogSetting(logLevel, getLogMode(), str1, "", -1, -1, 1);
    return stmtLogSetting;
  }
  /**
   * Unrecognised values fall through to NONE. A null value makes the string switch throw
   * NullPointerException.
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
   * Maps in two steps, from string to index and then from index to constant. Unrecognised strings
   * get index -1, which the default branch turns into DETAIL. getLogLevel instead falls back to
   * NONE.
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
   * The handler is bound to the main looper, so every posted notification runs on the UI thread
   * whatever the calling thread.
   */
  static
  {
    logger = LoggerFactory.getLogger(StreamingManager.class);
    mainHandler = new Handler(Looper.getMainLooper());
    transmitter = null;
    instance = null;
  }
  public static StreamingManager getInstance() { return instance; }
  public static void registerActivity(Activity paramActivity)
  {
    logger.info("registerActivity[{}]", paramActivity.getClass().getSimpleName());
    getInstance().registerActivityCore(paramActivity);
  }
  /**
   * The worker thread is started before the first BaseActivity is added, so it runs whenever at
   * least one is registered. Other Activity types are ignored. Registering the same activity twice
   * leaves both the set and the thread unchanged.
   */
  private void registerActivityCore(Activity paramActivity)
  {
    if ((paramActivity instanceof BaseActivity)) {
      if (mActivities.isEmpty()) {
        startDisconnectedThread();
      }
      mActivities.add((BaseActivity)paramActivity);
    }
  }
  /**
   * Requires initialize() to have run, since instance is null until then.
   */
  public static StmtThumbnailSetting getThumbnailSetting() { return instance.buildThumbnailSetting(); }
  /**
   * Off the main thread, decides after each disconnect whether to retry auto-connect or to report
   * the disconnect.
   */
  private class DisconnectedThread extends Thread {
    private Object requestLock;
    private Object threadLock;
    private Object cancelLock;
    private boolean terminated;
    private boolean cancelled;
    private DisconnectedRequest request;
    DisconnectedThread() {
      requestLock = new Object();
      threadLock = new Object();
      cancelLock = new Object();
    }
    private class DisconnectedRequest
    {
      boolean connectionEstablished;
      boolean autoConnecting;
      boolean enableAutoConnectSetting;
      public DisconnectedRequest(boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3)
      {
        connectionEstablished = paramBoolean1;
        autoConnecting = paramBoolean2;
        enableAutoConnectSetting = paramBoolean3;
      }
      protected boolean canEqual(Object paramObject) { return paramObject instanceof DisconnectedRequest; }
      public boolean isAutoConnecting() {
        return autoConnecting;
      }
      public boolean isConnectionEstablished() {
        return connectionEstablished;
      }
      public boolean isEnableAutoConnectSetting() {
        return enableAutoConnectSetting;
      }
      /**
       * Value equality over the three flags. canEqual keeps the comparison symmetric with
       * subclasses.
       */
      public boolean equals(Object paramObject) {
        if (paramObject == this)
        {
          return true;
        }
        if (!(paramObject instanceof DisconnectedRequest))
        {
          return false;
        }
        DisconnectedRequest localDisconnectedRequest = (DisconnectedRequest)paramObject;
        if (!localDisconnectedRequest.canEqual(this))
        {
          return false;
        }
        if (isConnectionEstablished() != localDisconnectedRequest.isConnectionEstablished())
        {
          return false;
        }
        if (isAutoConnecting() != localDisconnectedRequest.isAutoConnecting())
        {
          return false;
        }
        return isEnableAutoConnectSetting() == localDisconnectedRequest.isEnableAutoConnectSetting();
      }

      /**
       * Worked example: with all three flags true, 59+79=138, 138*59+79=8221, 8221*59+79=485118.
       * With all three false, the steps give 156, 9301 and 548856.
       */
      public int hashCode() {
        boolean b1 = isConnectionEstablished() ? true : false;
        int i1 = b1 ? 79 : 97;

        boolean b2 = isAutoConnecting() ? true : false;
        int i2 = b2 ? 79 : 97;

        boolean b3 = isEnableAutoConnectSetting() ? true : false;
        int i3 = b3 ? 79 : 97;
        int result = 59 + i1;
        result = result * 59 + i2;
        result = result * 59 + i3;
        return result;
      }

      public String toString() {
        return "StreamingManager.DisconnectedThread.DisconnectedRequest(mIsConnectionEstablished=" + isConnectionEstablished() + ", mIsAutoConnecting=" + isAutoConnecting() + ", mIsEnableAutoConnectSetting=" + isEnableAutoConnectSetting() + ")";
      }
    }
    /**
     * terminated is only written and read under requestLock.
     */
    private boolean isTerminated() {
      synchronized (this.requestLock) {
        return this.terminated;
      }
    }
    /**
     * Waits up to 10000 ms for a request and returns null on timeout or interrupt, so run can
     * re-check terminated. The slot is cleared when the request is taken, so each request is
     * handled only once.
     */
    private DisconnectedRequest takeRequest() {
      DisconnectedRequest findRequest = null;
      synchronized (this.threadLock) {
        if (this.request == null) {
          try {
            this.threadLock.wait(10000L);
          } catch (InterruptedException e) {}

        }

        if (this.request != null) {
          findRequest = this.request;
          this.request = null;
        }
      }
      return findRequest;
    }

    /**
     * Only one request is held at a time. A second call before the worker takes the first is
     * logged and dropped, and the first snapshot's flags are kept. notifyAll wakes takeRequest in
     * either case.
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
     * The flag stays raised until the worker next consumes it. A cancel issued before the
     * disconnect request arrives therefore still applies to that request.
     */
    public void cancel() {
      StreamingManager.getLogger().debug("cancelAutoConnection");
      synchronized (this.cancelLock) {
        this.cancelled = true;
        this.cancelLock.notifyAll();
      }
    }

    private boolean consumeCancel() {
      synchronized (this.cancelLock) {
        boolean requested = this.cancelled;
        this.cancelled = false;
        return requested;
      }
    }

    /**
     * Returns at once if a cancel is already pending; otherwise blocks for up to timeoutMillis.
     * The flag is cleared in both outcomes, so one cancel stops at most one retry.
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
     * Drops any request left over from before start, so the worker begins with an empty slot.
     */
    public boolean startThread() {
      synchronized (this.threadLock) {
        this.request = null;
      }
      start();
      return true;
    }
    /**
     * Worker loop. Each pass handles at most one disconnect request. When auto-connect is enabled
     * and active, it retries unless a cancel was raised; otherwise it reports the disconnect along
     * with the cancel flag it read. The terminated flag is checked on every pass, so the loop ends
     * within one takeRequest wait (up to 10 s) after terminate.
     */
    public void run() {
      while (isTerminated() == false)
      {

        StreamingManager.DisconnectedThread.DisconnectedRequest currentRequest = takeRequest();
        if (currentRequest != null) {
          Boolean isConnectionEstablished = Boolean.valueOf(currentRequest.isConnectionEstablished());
          Boolean autoConnecting = Boolean.valueOf(currentRequest.isAutoConnecting());
          boolean retry = false;
          boolean bCancel;
          // A retry is only possible when the setting and the auto-connecting flag were both true
          // when the request was made. In the other branch the cancel flag is still consumed, so a
          // stale cancel cannot carry over into a later request.
          if (Boolean.valueOf(currentRequest.isEnableAutoConnectSetting()).booleanValue() && autoConnecting.booleanValue()) {
            // If a connection had been established, the retry is decided at once. If it never came
            // up, the worker waits up to 1000 ms, which gives tryToCancelAutoConnecting a window
            // to stop the retry.
            if (isConnectionEstablished.booleanValue())
            {
              bCancel = consumeCancel();
            }
            else
            {
              bCancel = waitForCancel(1000L);
            }
            retry = !bCancel;
          } else {
            bCancel = consumeCancel();
          }
          // Checked again because terminate may arrive during the cancel wait. Once terminated,
          // neither a retry nor a disconnect notice is posted.
          if (isTerminated() != true)
          {
            if (retry) {
              StreamingManager.this.retryAutoConnectionCore(isConnectionEstablished.booleanValue());
            }
            else {
              StreamingManager.this.onDisconnectedCore(bCancel);
            }
          }
        }
      }
    }
    /**
     * Wakes every lock this thread can block on, so a wait in takeRequest or waitForCancel ends
     * without running out its timeout.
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
  public static void leaveAutoConnecting() {
    logger.info("leaveAutoConnecting");
    getInstance().autoConnecting = false;
  }
  private void notifyConnected(StmtResult paramStmtResult) {
    Iterator<BaseActivity> iterator = this.mActivities.iterator();
    while (iterator.hasNext())
    {
      ((BaseActivity)iterator.next()).onConnected(paramStmtResult);
    }
    Iterator<StreamingAppListener> appIterator = this.appListeners.iterator();
    while (appIterator.hasNext())
    {
      ((StreamingAppListener)appIterator.next()).onConnected(paramStmtResult);
    }
  }
  private void notifyAutoConnectCanceling(boolean autoConnectCanceling)
  {
    Iterator<BaseActivity> iterator = this.mActivities.iterator();
    while (iterator.hasNext())
    {
      ((BaseActivity)iterator.next()).onDisconnect(autoConnectCanceling);
    }
    Iterator<StreamingAppListener> appIterator = this.appListeners.iterator();
    while (appIterator.hasNext())
    {
      ((StreamingAppListener)appIterator.next()).onDisconnect(autoConnectCanceling);
    }
  }

  private void notifyFtpSettingReceived(StmtFtpSetting paramStmtFtpSetting) {
    Iterator<BaseActivity> iterator = this.mActivities.iterator();
    while (iterator.hasNext())
    {
      ((BaseActivity)iterator.next()).onFtpSettingReceived(paramStmtFtpSetting);
    }
    Iterator<StreamingAppListener> iterator2 = this.appListeners.iterator();
    while (iterator2.hasNext())
    {
      ((StreamingAppListener)iterator2.next()).onFtpSettingReceived(paramStmtFtpSetting);
    }
  }
  private void notifyPathMtuDiscovered(StmtPathMtuResult paramStmtPathMtuResult) {
    Iterator<BaseActivity> localIterator = this.mActivities.iterator();
    while (localIterator.hasNext())
    {
      ((BaseActivity)localIterator.next()).onFinishPathMtuDiscovery(paramStmtPathMtuResult);
    }
    Iterator<StreamingAppListener> localIterator2 = this.appListeners.iterator();
    while (localIterator2.hasNext())
    {
      ((StreamingAppListener)localIterator2.next()).onFinishPathMtuDiscovery(paramStmtPathMtuResult);
    }
  }
  private void notifyStreamingRequestFinished(StmtResult paramStmtResult) {
    Iterator<BaseActivity> iterator = this.mActivities.iterator();
    while (iterator.hasNext())
    {
      ((BaseActivity)iterator.next()).onRequestStartStreamingFinished(paramStmtResult);
    }

    Iterator<StreamingAppListener> iterator2 = this.appListeners.iterator();
    while (iterator2.hasNext())
    {
      ((StreamingAppListener)iterator2.next()).onRequestStartStreamingFinished(paramStmtResult);
    }
  }
  private void notifyStreamingRequestStarted(boolean paramBoolean) {
    Iterator<BaseActivity> iterator = this.mActivities.iterator();
    while (iterator.hasNext())
    {
      ((BaseActivity)iterator.next()).onRequestStartStreamingStarted(paramBoolean);
    }
    Iterator<StreamingAppListener> iterator2 = this.appListeners.iterator();
    while (iterator2.hasNext())
    {
      ((StreamingAppListener)iterator2.next()).onRequestStartStreamingStarted(paramBoolean);
    }
  }
  private void notifyRateEstimationStarted() {
    Iterator<BaseActivity> iterator = this.mActivities.iterator();
    while (iterator.hasNext())
    {
      ((BaseActivity)iterator.next()).onStartRateEstimation();
    }
    Iterator<StreamingAppListener> iterator2 = this.appListeners.iterator();
    while (iterator2.hasNext())
    {
      ((StreamingAppListener)iterator2.next()).onStartRateEstimation();
    }
  }
  private void notifyStreamingStarted(StmtStreamSetting paramStmtStreamSetting) {
    Iterator<BaseActivity> iterator = this.mActivities.iterator();
    while (iterator.hasNext())
    {
      ((BaseActivity)iterator.next()).onStartStreaming(paramStmtStreamSetting);
    }
    Iterator<StreamingAppListener> iterator2 = this.appListeners.iterator();
    while (iterator2.hasNext())
    {
      ((StreamingAppListener)iterator2.next()).onStartStreaming(paramStmtStreamSetting);
    }
  }
  private void notifyThumbnailStarted(StmtThumbnailSetting paramStmtThumbnailSetting) {
    Iterator<BaseActivity> iterator = this.mActivities.iterator();
    while (iterator.hasNext())
    {
      ((BaseActivity)iterator.next()).onStartThumbnail(paramStmtThumbnailSetting);
    }
    Iterator<StreamingAppListener> iterator2 = this.appListeners.iterator();
    while (iterator2.hasNext())
    {
      ((StreamingAppListener)iterator2.next()).onStartThumbnail(paramStmtThumbnailSetting);
    }
  }
  private void notifyRateEstimationStopped() {
    Iterator<BaseActivity> iterator = this.mActivities.iterator();
    while (iterator.hasNext())
    {
      ((BaseActivity)iterator.next()).onStopRateEstimation();
    }
    Iterator<StreamingAppListener> iterator2 = this.appListeners.iterator();
    while (iterator2.hasNext())
    {
      ((StreamingAppListener)iterator2.next()).onStopRateEstimation();
    }
  }

  private void notifyStreamingStopped() {
    Iterator<BaseActivity> iterator = this.mActivities.iterator();
    while (iterator.hasNext())
    {
      ((BaseActivity)iterator.next()).onStopStreaming();
    }
    Iterator<StreamingAppListener> iterator2 = this.appListeners.iterator();
    while (iterator2.hasNext())
    {
      ((StreamingAppListener)iterator2.next()).onStopStreaming();
    }
  }
  private void notifyThumbnailStopped() {
    Iterator<BaseActivity> iterator = this.mActivities.iterator();
    while (iterator.hasNext())
    {
      ((BaseActivity)iterator.next()).onStopThumbnail();
    }
    Iterator<StreamingAppListener> iterator2 = this.appListeners.iterator();
    while (iterator2.hasNext())
    {
      ((StreamingAppListener)iterator2.next()).onStopThumbnail();
    }
  }

  private void notifyStreamStopFinished(StmtResult paramStmtResult) {
    Iterator<BaseActivity> iterator = this.mActivities.iterator();
    while (iterator.hasNext())
    {
      ((BaseActivity)iterator.next()).onStreamStopRequestFinished(paramStmtResult);
    }
    Iterator<StreamingAppListener> iterator2 = this.appListeners.iterator();
    while (iterator2.hasNext())
    {
      ((StreamingAppListener)iterator2.next()).onStreamStopRequestFinished(paramStmtResult);
    }
  }
  private void notifyStreamStopStarted(boolean paramBoolean)
  {
    Iterator<BaseActivity> iterator = this.mActivities.iterator();
    while (iterator.hasNext())
    {
      ((BaseActivity)iterator.next()).onStreamStopRequestStarted(paramBoolean);
    }
    Iterator<StreamingAppListener> iterator2 = this.appListeners.iterator();
    while (iterator2.hasNext())
    {
      ((StreamingAppListener)iterator2.next()).onStreamStopRequestStarted(paramBoolean);
    }
  }

  /**
   * Posted so that activity callbacks run on the main thread even when this is called from the
   * worker.
   */
  private void onDisconnectedCore(boolean autoConnectCanceling)
  {
    getLogger().info("onDisconnectedCore AutoConnectCanceling[{}]", Boolean.valueOf(autoConnectCanceling));
    Handler handler = getMainHandler();
    StreamingManager outerThis = this;
    handler.post(() -> outerThis.notifyAutoConnectCanceling(autoConnectCanceling));
  }
  private void retryAutoConnectionCore(boolean connectionEstablished)
  {
    getLogger().info("retryAutoConnectionCore isConnectionEstablished[{}]", Boolean.valueOf(connectionEstablished));
    Handler handler = getMainHandler();
    StreamingManager outerThis = this;
    handler.post(() -> outerThis.retryAutoConnection(connectionEstablished));
  }

  /**
   * Unavailable fixes, and locations arriving while there is no transmitter, are dropped.
   */
  private void applyLocationCore(LocationData paramLocationData)
  {
    if (paramLocationData.isAvailable())
    {
      StreamingTransmitter streamingTransmitter = getTransmitter();
      if (streamingTransmitter != null) {
        streamingTransmitter.setLocationData(new StmtLocation(paramLocationData.getTimeMilliSeconds(), paramLocationData.getLatitude(), paramLocationData.getLongitude()));
      }
    }
  }

}

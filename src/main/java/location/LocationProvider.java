/*
 * Process-wide singleton that drives the fused location client and feeds one shared LocationData
 * to registered listeners. init must run before any other static method, because getInstance
 * returns null until then. connect checks permission and moves to CONNECTING, then checks the
 * location settings. Either settings outcome fetches the last known location. If the state is
 * still CONNECTING at that point, it subscribes to periodic updates and moves to CONNECTED.
 * disconnect and permission loss reset the data, which also wakes readers waiting in
 * getLocationData.
 */
package location;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;

import com.google.android.gms.common.api.ApiException;
import app.util.PermissionChecker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import logging.Logger2;
import logging.LoggerFactory;

public final class LocationProvider {

  private static final Logger2 log = LoggerFactory.getLogger(LocationProvider.class);
  /**
   * Stays null until init runs, and each init call replaces it with a new provider.
   */
  private static LocationProvider instance;
  private FusedLocationProviderClient client;
  private SettingsClient settingsClient;
  /**
   * Handles periodic updates: it applies only the last location of each batch, then passes the
   * live shared object, not a copy, to every listener while holding the list lock.
   */
  private LocationCallback callback = new LocationCallback() {
    @Override
    public void onLocationResult(LocationResult locationResult) {
      super.onLocationResult(locationResult);
      data.update(locationResult.getLastLocation());
      synchronized (listeners) {
        for (LocationListener locationListener : listeners) {
          locationListener.onLocationChanged(data);
        }
      }
    }
  };
  /**
   * The single live instance that every callback mutates; outside readers get copies through
   * buildLocationData.
   */
  private LocationData data = new LocationData();
  private final List<LocationListener> listeners = new ArrayList<>();
  private ConnectionState state = ConnectionState.DISCONNECTED;

  private LocationProvider() {
  }

  /**
   * Only while CONNECTING does this block, for up to one second, so a caller right after start can
   * get a first fix instead of zeros. The returned copy does not change with later updates.
   */
  private LocationData buildLocationData() {
    switch (state) {
      case CONNECTING: {
        data.awaitLatch();
        break;
      }
    }
    return new LocationData(data);
  }

  public static LocationProvider getInstance() {
    return instance;
  }

  public static LocationData getLocationData() {
    return getInstance().buildLocationData();
  }

  public static void init() {
    instance = new LocationProvider();
  }

  public static void addListener(LocationListener listener) {
    synchronized (getInstance().listeners) {
      // Removing before adding keeps each listener registered once and moves a re-added listener
      // to the end of the notification order.
      getInstance().listeners.remove(listener);
      getInstance().listeners.add(listener);
    }
  }

  private void changeState(ConnectionState nextState) {
    log.debug(state + "->" + nextState);
    state = nextState;
    // Entering DISCONNECTED or PERMISSION_DENIED resets the data, which clears the position and
    // releases any thread waiting in awaitLatch.
    if (ConnectionState.DISCONNECTED.equals(state)
      || ConnectionState.PERMISSION_DENIED.equals(state)) {
      data.reset();
    }
  }

  public static void start(Context context) {
    getInstance().connect(context);
  }

  private void requestLastLocation(final Context ctx,
    final LocationRequest request) {
    // Permission is checked again because this runs from an asynchronous settings callback,
    // possibly long after connect.
    if (PermissionChecker.hasPermissions(
      ctx, Collections.unmodifiableList(Arrays.asList(PermissionChecker.Permission.LOCATION)))) {
      client.getLastLocation()
        .addOnSuccessListener(new OnSuccessListener<Location>() {
          /**
           * ﾛｹｰｼｮﾝ取得結果
           * @param location 最新ﾛｹｰｼｮﾝ情報
           */
          @Override
          public void onSuccess(Location location) {
            log.info("getLastLocation success");
            // A null last location leaves the data unchanged, but listeners are still notified
            // with the old values.
            data.update(location);
            synchronized (listeners) {
              for (LocationListener locationListener : listeners) {
                locationListener.onLocationChanged(data);
              }
            }
            // If stop or a permission change happened while the task was pending, the state is no
            // longer CONNECTING and no update subscription is made.
            if (!ConnectionState.CONNECTING.equals(state)) {
              return;
            }
            try {
              client.requestLocationUpdates(
                request, callback, null);
              changeState(ConnectionState.CONNECTED);
            } catch (SecurityException e) {
              log.error(e.getMessage(), e);
              changeState(ConnectionState.PERMISSION_DENIED);
            }
          }
        })
        .addOnFailureListener(new OnFailureListener() {
          /**
           * ﾛｹｰｼｮﾝ取得失敗で呼ばれる
           * @param e 例外
           */
          @Override
          public void onFailure(Exception e) {
            log.info("getLastLocation failure statusCode " + ((ApiException) e).getStatusCode());
            // A failed last-location fetch ends the attempt and resets the data; a later start can
            // retry from DISCONNECTED.
            changeState(ConnectionState.DISCONNECTED);
          }
        });
    } else {
      changeState(ConnectionState.PERMISSION_DENIED);
    }
  }

  public static void stop() {
    getInstance().disconnect();
  }

  public static void removeListener(LocationListener listener) {
    synchronized (getInstance().listeners) {
      getInstance().listeners.remove(listener);
    }
  }

  public void connect(final Context context) {
    // Only DISCONNECTED and PERMISSION_DENIED start a connection; calls made while CONNECTING or
    // CONNECTED are ignored, which prevents a second subscription.
    switch (state) {
      case DISCONNECTED:
      case PERMISSION_DENIED: {
        if (PermissionChecker.hasPermissions(
          context, Collections.unmodifiableList(Arrays.asList(PermissionChecker.Permission.LOCATION)))) {
          client = LocationServices.getFusedLocationProviderClient(context);
          settingsClient = LocationServices.getSettingsClient(context);

          final LocationRequest request = LocationRequest.create();
          // 取得の InterVal時間設定
          request.setInterval(10000L);
          // InterVal に取得出来ない場合の最短取得時間
          request.setFastestInterval(100L);
          // 高い設定にするほど消費電力が大きくなる
          request.setPriority(102);

          // 位置情報取得の設定ｵﾌﾞｼﾞｪｸﾄ
          LocationSettingsRequest settings = new LocationSettingsRequest.Builder().addLocationRequest(request).build();
          // Success and failure both continue to requestLastLocation, so a failed settings check
          // does not stop the connection.
          settingsClient.checkLocationSettings(settings)
            .addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
              /**
               * GPS起動状態ﾁｪｯｸの正常処理
               * @param result GPS起動状態ﾁｪｯｸの完了した結果
               */
              @Override
              public void onSuccess(LocationSettingsResponse result) {
                log.info("check start GPS success");
                requestLastLocation(context, request);
              }
            })
            .addOnFailureListener(new OnFailureListener() {
              /**
               * GPS起動状態ﾁｪｯｸでGPSが使用出来ない状態の場合でも一度最後に取得した位置情報は取得出来る
               * @param e 例外
               */
              @Override
              public void onFailure(Exception e) {
                log.info("check start GPS failure status = " + ((ApiException) e).getStatusCode());
                requestLastLocation(context, request);
              }
            });
          // The state is set here, and the success path of requestLastLocation subscribes only
          // while it still reads CONNECTING.
          changeState(ConnectionState.CONNECTING);
        } else {
          // Without permission, any subscription left from an earlier connection is removed before
          // moving to PERMISSION_DENIED.
          if (null != client) {
            client.removeLocationUpdates(callback);
          }
          changeState(ConnectionState.PERMISSION_DENIED);
        }
        break;
      }
      default: {
        // nop
      }
    }
  }

  public void disconnect() {
    // The client is null if connect never got permission; in every case the state ends as
    // DISCONNECTED and the data is reset.
    if (null != client) {
      client.removeLocationUpdates(callback);
    }
    changeState(ConnectionState.DISCONNECTED);
  }

  private enum ConnectionState {
    DISCONNECTED, CONNECTING, CONNECTED, PERMISSION_DENIED
  }

  public interface LocationListener {

    /**
     * Receives the shared live instance, which later updates keep mutating.
     */
    void onLocationChanged(LocationData locationData);
  }
}

package app.signaling.callback;

import jp.co.draratro.promobile.zero.common.returns.awskvs.signaling.model.Event;

/**
 * シグナリングリスナー
 */
public interface SignalingCallback {

  /**
   * エラー
   * @param e エラー
   */
  void onException(Exception e);

  /**
   * オファー
   * @param event シグナリングイベント
   */
  void onSdpOffer(Event event);

  /**
   * アンサー
   * @param event シグナリングイベント
   */
  void onSdpAnswer(Event event);

  /**
   * 切断
   * @param channelName チャンネル名
   */
  void onClose(String channelName);

  /**
   * ICE候補
   * @param event シグナリングイベント
   */
  void onIceCandidate(Event event);
}

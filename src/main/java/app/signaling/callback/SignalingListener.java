package app.signaling.callback;

import jp.co.draratro.promobile.zero.common.returns.awskvs.signaling.model.Event;

/**
 * シグナリングリスナー
 */
public interface SignalingListener {

  /**
   * エラー
   * @param e エラー
   */
  void onError(Exception e);

  /**
   * オファー
   * @param event シグナリングイベント
   */
  void onOffer(Event event);

  /**
   * アンサー
   * @param event シグナリングイベント
   */
  void onAnswer(Event event);

  /**
   * 切断
   * @param channelName チャンネル名
   */
  void onDisconnect(String channelName);

  /**
   * ICE候補
   * @param event シグナリングイベント
   */
  void onCandidate(Event event);
}

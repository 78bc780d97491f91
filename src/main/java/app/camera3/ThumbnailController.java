/*
 * Keeps the thumbnail setting received from the transmitter and, while the send timer runs, asks
 * the ThumbnailListener to send a thumbnail at the setting's interval; sendThumbnail passes the
 * image bytes to the transmitter. onStartThumbnail must store a setting before startSendTimer does
 * anything, and onStop or onStopThumbnail cancel the timer. onResume replays onStartThumbnail from
 * StreamingManager's setting if none has been received yet.
 */
package app.camera3;

import android.content.Context;

import streaming.StreamingManager;

import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.draratro.promobile.streamingsdk.StmtThumbnailSetting;
import jp.co.draratro.promobile.streamingsdk.StreamingTransmitter;

import app.recorder.base.AbstractRecordingListener;

import listener.ThumbnailListener;

import logging.Logger2;
import logging.LoggerFactory;

public class ThumbnailController extends AbstractRecordingListener {
	private final static Logger2 logger = LoggerFactory.getLogger(ThumbnailController.class);

	private Context context;

	private ThumbnailListener listener;

	/**
	 * サムネイル設定
	 */
	private volatile StmtThumbnailSetting thumbnailSetting;

	/**
	 * サムネイル送信タスク
	 */
	private Timer sendTimer;
	private ThumbnailSendTask sendTask;

	private class ThumbnailSendTask extends TimerTask {
		@Override
		public void run() {
			// Runs on the timer thread; thumbnailSetting is volatile, so it sees the value stored
			// by onStartThumbnail on another thread.
			listener.notifyThumbnailSend(thumbnailSetting);
		}
	}

    public ThumbnailController(
            Context context,
            ThumbnailListener listener) {
		// 引数の保持
		this.listener = listener;
		this.context = context;

	}

    @Override
    public void onStop() {
        logger.info("onPause");

        stopSendTimer();

    }

    @Override
    public void onResume() {
        super.onResume();

        // 設定が未取得なら取得済みの設定でonStartThumbnail()を通知する
        if(thumbnailSetting == null) {
            // Fetched only while no setting is stored, so once a setting exists later resumes do
            // nothing here.
            StmtThumbnailSetting thumbnailSetting = StreamingManager
                    .getThumbnailSetting();
            if (thumbnailSetting != null) {

                logger.warn("Already connected. notify fake onStartThumbnail()");
                onStartThumbnail(thumbnailSetting);
            }
        }
    }

    /**
     * サムネイルを送信
	 */
	public void sendThumbnail(ByteBuffer value) {
		StreamingTransmitter transmitter = StreamingManager.getTransmitter();
		if (transmitter != null) {
			transmitter.sendThumbnail(value);
		}
	}


	/**
	 * サムネイル開始結果コールバック.
	 *
	 */
	@Override
	public void onStartThumbnail(StmtThumbnailSetting thumbnailSetting) {
		logger.info("onStartThumbnail");
		// A null setting is ignored and the listener is not notified.
		if (thumbnailSetting != null) {
			this.thumbnailSetting = thumbnailSetting;
	    	// 結果を通知する
            listener.notifyThumbnailStarted();
		}
	}

	/**
	 * サムネイル停止コールバック.
	 *
	 */
	@Override
	public void onStopThumbnail() {
		logger.info("onStopThumbnail");

        stopSendTimer();
	}

	public void startSendTimer() {
		logger.info("startSendThumbnailTimer");
		// Also takes the warning branch when no setting is stored yet, even though no timer is
		// running.
		if (sendTimer == null && thumbnailSetting != null) {
			sendTimer = new Timer();
			sendTask = new ThumbnailSendTask();
			long interval = thumbnailSetting.getIntervalMilliseconds();
			// The first send runs at once; the interval comes from the setting, and
			// scheduleAtFixedRate throws IllegalArgumentException if it is not positive.
			sendTimer.scheduleAtFixedRate(sendTask, 0, interval);
		} else {
			logger.warn("SendThumbnailTimer is already started.");
		}
	}

	public void stopSendTimer() {
		logger.info("stopSendThumbnailTimer");
		if (sendTimer != null) {
			sendTimer.cancel();
			sendTimer = null;
			sendTask = null;
		} else {
			logger.warn("SendThumbnailTimer is already clear.");
		}
	}

}

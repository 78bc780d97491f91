/*
 * Keeps one process-wide audio capture session behind static methods, and init must run first
 * because every other static call goes through the single instance, which is null until then.
 * startRecording routes input to or away from a Bluetooth SCO headset and checks the microphone
 * permission. It then sends the fixed capture format to registered listeners and launches an
 * AudioRecordThread whose overridden hooks pass data to listeners and state changes to the
 * callback. stopRecording interrupts that thread, optionally waits for it, sends onStop to each
 * listener and resets routing. A generation counter is bumped whenever a thread is discarded, and
 * the running thread reads it back through getCurrentThreadId.
 */
package app.audio2;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import app.audio.ExternalDeviceType;
import app.util.PermissionChecker;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import jp.co.draratro.promobile.zero.common.data.classes.CameraParam;
import yd.Logger2;
import yd.LoggerFactory;

public final class AudioRecorder {
	
	/**
	 * Receives the fixed format through onConfigure when a session starts, or on joining one
	 * already running, then audio chunks from the recording thread, then onStop when recording
	 * stops or the listener is removed during a session.
	 */
	public interface RecordingListener {
		void onConfigure(int channelName, int pcmEncoding, int samplingRate, int bufferBytes);
		void onStop();
		void onData(int bytes, ByteBuffer buffer, long posInNS);
	}
	
	public interface RecordingCallback {
		void onStart();
		void onFinish();
		void onSourceLost();
		void onRouteChanged(CameraParam.EXTERNAL_CONNECTION_TYPE newExternalType);
	}
	
	private static final Logger2 LOG = LoggerFactory.getLogger(AudioRecorder.class);
	
	private static AudioRecorder instance = null;
	
	private final List<RecordingListener> listeners;
	private RecordingCallback callback;
	private AudioManager audioManager;
	/**
	 * 呼び出しごとにインクリメントされる
	 */
	private int generation;
	/**
	 * 音声録音スレッド
	 */
	private AudioRecordThread recordingThread;
	/**
	 * 最後に読み込んだAudioRecord内のタイムスタンプ
	 */
	private long timestamp;
	
	/*
	 * public methods
	 */
	
	/**
	 * @return 音声録音のタイムスタンプ
	 */
	public static long getCurrentTimestamp() {
		// Returns the value last stored by onAudioData; it stays 0 until the first chunk arrives
		// and keeps its last value after stopping.
		return getInstance().getTimestamp();
	}
	
	public static void init(Context context) {
		// Each call builds a fresh instance with no listeners, no callback and generation 0;
		// nothing from an earlier instance is carried over.
		instance = new AudioRecorder(context);
	}
	
	public static void stopRecording(boolean needWait) {
		AudioRecorder ar = getInstance();
		ar.stopRecordingInternal(needWait);
	}
	
	public static void startRecording(Context context, CameraParam.EXTERNAL_CONNECTION_TYPE externalConnectionType, Set<ExternalDeviceType> externalDevices, RecordingCallback callback) {
		AudioRecorder ar = getInstance();
		ar.startRecordingInternal(context, externalConnectionType, externalDevices, callback);
	}
	
	public static void addListener(RecordingListener listener, boolean addFirst) {
		AudioRecorder ar = getInstance();
		ar.addListenerInternal(listener, addFirst);
	}
	
	public static void removeListener(RecordingListener listener) {
		AudioRecorder ar = getInstance();
		ar.removeListenerInternal(listener);
	}
	
	public static boolean isRecording() {
		AudioRecorder ar = getInstance();
		return ar.isRecordingThreadActive();
	}
	
	/*
	 * private methods
	 */
	private AudioRecorder(Context context) {
		generation = 0;
		listeners = new ArrayList<>();
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	private static AudioRecorder getInstance() {
		return instance;
	}

	private long getTimestamp() {
		return timestamp;
	}
	
	private boolean hasRecordingThread() {
		return recordingThread != null;
	}
	
	/**
	 * A non-null reference alone does not count as recording; the thread itself decides through
	 * isLatestThread whether it is still current.
	 */
	private boolean isRecordingThreadActive() {
		AudioRecordThread thread = recordingThread;
		if (thread == null) return false;
		return thread.isLatestThread();
	}

	private void addListenerInternal(RecordingListener listener, boolean addFirst) {
		synchronized (listeners) {
			if (hasRecordingThread()) {
				// A listener added while a thread reference exists gets onConfigure at once with
				// the same fixed values startRecording sends, so a late joiner still learns the
				// format.
				int defaultChannelType = 2;
				int defaultEncodingType = 2;
				int samplingRate = 48000;
				int bufferBytes = 1024;
				listener.onConfigure(defaultChannelType, defaultEncodingType, samplingRate, bufferBytes);
			}
			// Removing first makes a repeated add move the listener instead of duplicating it;
			// addFirst puts it at index 0 so it receives each chunk before the others.
			listeners.remove(listener);
			if (addFirst) {
				listeners.add(0, listener);
			} else {
				listeners.add(listener);
			}
		}
	}
	
	private void startRecordingInternal(Context context, final CameraParam.EXTERNAL_CONNECTION_TYPE externalConnectionType, Set<ExternalDeviceType> externalDevices, RecordingCallback callback) {

		LOG.info("startAudioRecording!");

		// A null device set is treated like a set without a headset, so routing is reset to
		// normal.
		if(externalDevices != null && externalDevices.contains(ExternalDeviceType.BLUETOOTH_HEADSET)) {
			connectBluetoothHeadset();
		} else {
			disconnectBluetoothHeadset();
		}

		// Without microphone permission any old thread is discarded (generation bumped,
		// interrupted, reference cleared), and neither listeners nor the callback are told; the
		// previous callback field is left unchanged.
		if (!PermissionChecker.hasPermissions(context, Collections.unmodifiableList(Arrays.asList(PermissionChecker.Permission.MIC)))) {
			LOG.error("not mic Permission!");
			if (recordingThread != null) {
				generation++;
				recordingThread.interrupt();
				recordingThread = null;
			}
			return;
		}

		// The bump happens before the new thread is built, so old and new threads see different
		// values: generation 3 becomes 4 and the new thread is created with 4. The reference is
		// not cleared here because it is overwritten below.
		if (recordingThread != null) {
			generation++;
			recordingThread.interrupt();
		}
	
		// 録音の開始を各Listener群へ通知
		synchronized (listeners) {
			for (RecordingListener rl : listeners) {
				int defaultChannelType = 2;
				int defaultEncodingType = 2;
				int samplingRate = 48000;
				int bufferBytes = 1024;
				rl.onConfigure(defaultChannelType, defaultEncodingType, samplingRate, bufferBytes);
			}
		}

		// Stored before start so the new thread's hooks never see the previous session's callback.
		this.callback = callback;

		// 録音スレッドの生成と開始
		recordingThread = new AudioRecordThread(generation, externalConnectionType, externalDevices) {

			@Override
			protected int getCurrentThreadId() {
				return getGeneration(AudioRecorder.this);
			}

			@Override
			protected void onRecordError() {
				if (getCallback(AudioRecorder.this) != null) {
					getCallback(AudioRecorder.this).onStart();
				}
			}

			@Override
			protected void onValidationDone() {
				if (getCallback(AudioRecorder.this) != null) {
					getCallback(AudioRecorder.this).onSourceLost();
				}
			}

			@Override
			protected void onAudioData(int sz, ByteBuffer bb, long posInNS, long timestamp) {
				setTimestamp(AudioRecorder.this, timestamp);
				synchronized (getListeners(AudioRecorder.this)) {
					for (RecordingListener l : AudioRecorder.this.getListeners(AudioRecorder.this)) {
						// position(sz) followed by flip sets the limit to sz and the position to
						// 0, so each listener sees bytes 0 to sz-1. This is redone per listener in
						// case the previous one moved the position. The byte count handed to
						// onData is the constant 4096, not sz.
						bb.position(sz);
						bb.flip();
						l.onData(4096, bb, posInNS);
					}
				}
			}

			@Override
			protected void onValidationStarted() {
				if (getCallback(AudioRecorder.this) != null) {
					getCallback(AudioRecorder.this).onFinish();
				}
			}

			@Override
			protected void onValidationFailed(CameraParam.EXTERNAL_CONNECTION_TYPE newExternalType) {
				if (getCallback(AudioRecorder.this) != null) {
					getCallback(AudioRecorder.this).onRouteChanged(newExternalType);
				}
			}
		};
		recordingThread.start();
	}

	/**
	 * AudioDeviceInfo#TYPE_BLUETOOTH_SCO(=7)のコードは,
	 * 古い実装では AudioManager#setBluetoothScoOn(true) と
	 * AudioManager#startBluetoothSco() を呼び出して有効にしている.
	 * 新しい実装では AudioManager#setCommunicationDevice(AudioDeviceInfo device)
	 * を使用する.
	 * Bluetooth SCOヘッドセットを接続する
	 */
	private void connectBluetoothHeadset() {
		LOG.debug("connect bluetooth headset.");
		// On API 31 and later the SCO device is picked through setCommunicationDevice, on earlier
		// versions through startBluetoothSco; in both cases communication mode is set first and
		// the SCO flag is turned on afterwards.
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
			boolean result = startCommunicationDevice();
			if (!result) {
				LOG.warn("startBluetoothSco failed.");
			}
		} else {
			startBluetoothSco();
		}
		audioManager.setBluetoothScoOn(true);
	}

	/**
	 * @return true: 成功, false: 失敗
	 */
	@TargetApi(Build.VERSION_CODES.S)
	private boolean startCommunicationDevice() {
		// Picks the first listed device of type Bluetooth SCO; the result is false if none is
		// listed, if the platform refuses it, or if the call throws.
		List<AudioDeviceInfo> devices = audioManager.getAvailableCommunicationDevices();
		boolean result = false;
		try {
			for (AudioDeviceInfo info : devices) {
				if (info.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
					result = audioManager.setCommunicationDevice(info);
					break;
				}
			}
		} catch (Exception e) {
			LOG.warn("An exception occurred for setCommunicationDevice: {}", e.getMessage());
		}
		return result;
	}

	private void startBluetoothSco() {
		audioManager.startBluetoothSco();
	}

	private void stopRecordingInternal(boolean needWait) {
		LOG.info("stopAudioRecording!");
		Thread oldRecordingThread = null;
		if (recordingThread != null) {
			recordingThread.interrupt();
			generation++;
			// With needWait false the reference is dropped at once, and listeners may get onStop
			// while the old thread is still running.
			if (needWait) {
				oldRecordingThread = recordingThread;
			}
		}
		recordingThread = null;
		if (oldRecordingThread != null) {
			// Polls up to 300 times at 100 ms, about 30 seconds, for the old thread to end; an
			// interrupt of the caller during sleep is swallowed and polling continues.
			for (int waitCount = 0; waitCount < 300; ++waitCount) {
				if (!oldRecordingThread.isAlive()) {
					break;
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
		}
		// Listeners get onStop even when no thread was running.
		synchronized (listeners) {
			for (RecordingListener rl : listeners) {
				rl.onStop();
			}
		}

		disconnectBluetoothHeadset();
	}

	private void disconnectBluetoothHeadset() {
		LOG.debug("disconnect bluetooth headset.");
		// Reverses connectBluetoothHeadset: mode back to normal, the device or SCO link released
		// by API level, and the SCO flag off. This also runs on every start without a headset.
		audioManager.setMode(AudioManager.MODE_NORMAL);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
			clearCommunicationDevice();
		} else {
			stopBluetoothSco();	
		}
		audioManager.setBluetoothScoOn(false);
	}

	@TargetApi(Build.VERSION_CODES.S)
	private void clearCommunicationDevice() {
		audioManager.clearCommunicationDevice();
	}

	private void stopBluetoothSco() {
		audioManager.stopBluetoothSco();
	}

	private void removeListenerInternal(RecordingListener listener) {
		synchronized (listeners) {
			// onStop is sent under the same condition as onConfigure in addListenerInternal, so a
			// listener removed mid-session still gets a matching stop.
			if (hasRecordingThread()) {
				listener.onStop();
			}
			listeners.remove(listener);
		}
	}
	
	/**
	 * Static accessors used by the anonymous thread subclass; callback and generation are read
	 * without a lock, while listeners are iterated under their own monitor.
	 */
	static RecordingCallback getCallback(AudioRecorder ar) {
		return ar.callback;
	}
	
	static List<RecordingListener> getListeners(AudioRecorder ar) {
		return ar.listeners;
	}
	
	static int getGeneration(AudioRecorder ar) {
		return ar.generation;
	}
	
	static void setTimestamp(AudioRecorder ar, long newTimestamp) {
		ar.timestamp = newTimestamp;
	}
}

/*
 * Probes on its own thread whether an audio input source delivers data. startValidation stores the
 * source, trial count and interval and starts the thread. run opens a 48 kHz stereo 16-bit
 * AudioRecord and makes up to trialCount non-blocking reads, spaced by waits on a shared lock.
 * cancel sets a flag and wakes those waits so the loop ends early. The outcome goes to onResult,
 * onCancelled or onFailure, and the recorder is stopped and released whenever it was created.
 */
package app.audio2;

import android.media.AudioFormat;
import android.media.AudioRecord;

import java.nio.ByteBuffer;

import yd.Logger2;
import yd.LoggerFactory;

public abstract class AudioSourceValidator extends Thread {
	
	private static final Logger2 LOG = LoggerFactory.getLogger(AudioSourceValidator.class);
	
	private Object lock;
	private int audioSource;
	private int trialCount;
	private int trialIntervalMs;
	private boolean cancelled;
	private boolean failed;
	
	protected abstract void onResult(boolean valid);
	protected abstract void onCancelled();
	protected abstract void onFailure();

	public AudioSourceValidator() {
		lock = new Object();
	}
	
	/**
	 * Works once per instance, since Thread.start throws on a second call; the result is always
	 * true.
	 */
	public boolean startValidation(int audioSource, int trialCount, int trialIntervalMs) {
		this.audioSource = audioSource;
		this.trialCount = trialCount;
		this.trialIntervalMs = trialIntervalMs;
		start();
		return true;
	}
	
	public void cancel() {
		synchronized (lock) {
			cancelled = true;
			lock.notifyAll();
		}
	}
	
	@Override
	public void run() {
		LOG.info("AudioSourceValidator Start.");

		AudioRecord r = null;

		try {
			int channelConfig = AudioFormat.CHANNEL_IN_STEREO;
			int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
			int samplingRate = 48000;
			int minBufSize = AudioRecord.getMinBufferSize(samplingRate, channelConfig, audioFormat);
			// Rounds the platform minimum up: integer division by 4096, plus one, times 8192.
			// Example: a minimum of 3840 gives 0+1, so 8192 bytes; 7680 gives 1+1, so 16384.
			minBufSize = 8192 * ((int) minBufSize / 4096 + 1);
			r = new AudioRecord(audioSource, samplingRate, channelConfig, audioFormat, minBufSize);
			
			r.startRecording();
			
			int readSize = 4096;
			ByteBuffer bb = ByteBuffer.allocateDirect(readSize);
			boolean valid = false;
			for (int i = 0; i < trialCount; i++) {
				if (isCancelled()) {
					break;
				}
				// The first read is delayed by an extra 100 ms, unless cancel wakes the wait
				// sooner.
				if (i == 0) {
					try {
						synchronized (lock) {
							lock.wait(100);
						}
					} catch (InterruptedException e) {}
				}
				// Only a read returning more than zero bytes marks the source valid; zero or a
				// negative error code counts as a miss.
				if (r.read(bb, readSize, AudioRecord.READ_NON_BLOCKING) > 0) {
					LOG.info("AudioSourceValidator AudioSource[{}] is valid. trial:Count[{}]Interval[{}]", audioSource, i+1, trialIntervalMs);
					onResult(true);
					valid = true;
					break;
				}
				try {
					synchronized (lock) {
						lock.wait(trialIntervalMs);
					}
				} catch (InterruptedException e) {}
			}

			// With trialCount 0 the loop never runs, and the source is reported invalid unless it
			// was cancelled.
			if (!valid) {
				if (isCancelled()) {
					LOG.info("AudioSourceValidator Canceled AudioSource[{}].", audioSource);
					onCancelled();
				} else if (failed) {
					LOG.error("AudioSourceValidator Error Occurred AudioSource[{}].", audioSource);
					onFailure();
				} else {
					LOG.warn("AudioSourceValidator AudioSource[{}] is INVALID.", audioSource);
					onResult(false);
				}
			}
		} catch (RuntimeException ex) {
			LOG.error(ex.getMessage(), ex);
			failed = true;
			onFailure();
		} catch (Exception ex) {
			LOG.error(ex.getMessage(), ex);
		} finally {
			if (r != null) {
				try {
					LOG.info("AudioSourceValidator AudioRecord stop in[{}].", audioSource);
					
					long in = System.currentTimeMillis();
					r.stop();
					long out = System.currentTimeMillis();
					LOG.info("AudioSourceValidator AudioRecord stop out[{}]. past[{}].", audioSource, (out - in));
				} catch (IllegalStateException e) {
					LOG.warn(e.getMessage(), e);
					// If stop throws, onFailure is reported unless the RuntimeException path
					// already reported it, even after a valid result.
					if (!failed) {
						onFailure();
					}
				} finally {
					r.release();
				}
			}
		}
		LOG.info("AudioSourceValidator End.");
	}
	
	private boolean isCancelled() {
		synchronized (lock) {
			return cancelled;
		}
	}
}

package jp.co.draratro.promobile.zero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import appconfig.GlobalDataStore;

import jp.co.draratro.promobile.zero.common.data.classes.Key;
import jp.co.draratro.promobile.zero.common.data.classes.XDCAMPocketMeta;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/**
 * Job 7: in recording mode REC starts a clip, the elapsed time runs, and stop leaves the MP4 and
 * its XML sidecar in the clip folder under the app's clip name; the next clip name follows.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    @Test
    public void recThenStopLeavesTheClipAndItsSidecarInTheClipFolder() {
        Context context = RuntimeEnvironment.getApplication();
        // The device's AVC (surface input) and AAC encoders, and 2 GB free on the clip storage.
        ShadowMediaCodecList.reset();  // drops the empty codec list the app's start has already read
        addEncoder("c2.host.avc.encoder", MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080));
        addEncoder("c2.host.aac.encoder", MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2));
        ShadowStatFs.registerStats(context.getExternalFilesDir(null), 1_000_000, 500_000, 500_000);

        Activity activity = CameraTest.openCameraScreen("Portal server");
        GlobalDataStore.putGlobalData(Key.FILE_AUTO_UPLOAD, true);  // as the file transfer settings store it
        CameraTest.tap(activity, R.id.mode_select_button);
        assertEquals("MOV0001", text(activity, R.id.recording_clip_name));

        CameraTest.tap(activity, R.id.recording_button);
        AtomicBoolean recording = new AtomicBoolean(true);
        AtomicLong videoBytes = new AtomicLong();
        Thread frames = feedCameraFrames(activity, recording, videoBytes);

        // The stop button is enabled once the clip's first samples are written; the time runs.
        assertTrue("recording did not start",
                CameraTest.await(() -> activity.findViewById(R.id.recording_button).isClickable(), 5000));
        assertTrue(CameraTest.await(() -> text(activity, R.id.recording_time).matches("00:00:0[2-9]"), 4000));
        recording.set(false);
        CameraTest.await(() -> !frames.isAlive(), 1000);
        CameraTest.tap(activity, R.id.recording_button);

        File clips = new File(context.getExternalFilesDir(null), "Clip");
        File movie = new File(clips, "MOV0001.MP4");
        File sidecar = new File(clips, "MOV0001XPT.XML");
        assertTrue("no sidecar", CameraTest.await(sidecar::isFile, 8000));
        // More than the video frames went into the movie: the audio samples too.
        assertTrue("movie holds " + movie.length() + " bytes", movie.length() > videoBytes.get());
        assertTrue(CameraTest.await(() -> "MOV0002".equals(text(activity, R.id.recording_clip_name)), 3000));
        // Auto upload put the clip in the job queue, which the screen counts.
        assertTrue(CameraTest.await(() -> "01".equals(text(activity, R.id.transfer_number)), 3000));
        // The sidecar holds the clip's duration as the media player reads it: a second and more of
        // the two recorded.
        assertTrue(new XDCAMPocketMeta(sidecar.getPath()).getDurationSec() >= 1);
    }

    static void addEncoder(String name, MediaFormat format) {
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder
                .newBuilder().setMediaFormat(format).setIsEncoder(true);
        if (format.getString(MediaFormat.KEY_MIME).startsWith("video/")) {
            capabilities.setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface});
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(name).setIsEncoder(true).setCapabilities(capabilities.build()).build());
        // Large enough for the app's 4096-byte PCM buffers; the output is the input.
        ShadowMediaCodec.addEncoder(format.getString(MediaFormat.KEY_MIME),
                new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
    }

    /**
     * The host's camera-to-encoder path: on a device the preview renderer draws each camera frame
     * into the video encoder's input surface and the encoder emits a frame. Robolectric has no
     * input surface (MediaCodec.createInputSurface is not shadowed), so this queues a small key
     * frame every 33 ms into the recorder's video codec, stamped with the monotonic clock the
     * audio timestamps use.
     */
    private static Thread feedCameraFrames(Activity activity, AtomicBoolean recording, AtomicLong bytes) {
        Object controller = ReflectionHelpers.getField(((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentByTag("CameraFragment"), "recordingController");
        MediaCodec codec = ReflectionHelpers.getField(
                ReflectionHelpers.getField(ReflectionHelpers.getField(controller, "recorder"), "mVideoEncoder"),
                "mediaCodec");
        Thread thread = new Thread(() -> {
            byte[] frame = new byte[64];
            while (recording.get()) {
                int index = codec.dequeueInputBuffer(10_000);
                if (index >= 0) {
                    ByteBuffer input = codec.getInputBuffer(index);
                    input.put(frame);
                    codec.queueInputBuffer(index, 0, frame.length, System.nanoTime() / 1000,
                            MediaCodec.BUFFER_FLAG_KEY_FRAME);
                    bytes.addAndGet(frame.length);
                }
                try {
                    Thread.sleep(33);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "camera frames");
        thread.start();
        return thread;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

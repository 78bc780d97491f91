package jp.co.draratro.promobile.zero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.media.MediaCodec;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.io.File;

import appconfig.GlobalDataStore;

import jp.co.draratro.promobile.zero.common.data.classes.Key;
import jp.co.draratro.promobile.zero.common.data.classes.XDCAMPocketMeta;

import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Packet;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * In recording mode REC starts a clip, the elapsed time runs, and stop leaves the MP4 (the
 * camera's frames and the audio) and its XML sidecar in the clip folder under the app's clip name;
 * the next clip name follows.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    @Test
    public void recThenStopLeavesTheClipAndItsSidecarInTheClipFolder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Activity activity = CameraTest.openCameraScreen("Portal server");
        GlobalDataStore.putGlobalData(Key.FILE_AUTO_UPLOAD, true);  // as the file transfer settings store it
        CameraTest.tap(activity, R.id.mode_select_button);
        assertEquals("MOV0001", text(activity, R.id.recording_clip_name));

        CameraTest.tap(activity, R.id.recording_button);
        // The recorder's video encoder, which the start's camera feeds.
        Object controller = ReflectionHelpers.getField(((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentByTag("CameraFragment"), "recordingController");
        MediaCodec video = ReflectionHelpers.getField(
                ReflectionHelpers.getField(ReflectionHelpers.getField(controller, "recorder"), "mVideoEncoder"), "mediaCodec");

        // The stop button is enabled once the clip's first samples are written; the time runs.
        assertTrue("recording did not start",
                CameraTest.await(() -> activity.findViewById(R.id.recording_button).isClickable(), 5000));
        assertTrue(CameraTest.await(() -> text(activity, R.id.recording_time).matches("00:00:0[2-9]"), 4000));
        CameraTest.tap(activity, R.id.recording_button);

        File clips = new File(context.getExternalFilesDir(null), "Clip");
        File movie = new File(clips, "MOV0001.MP4");
        File sidecar = new File(clips, "MOV0001XPT.XML");
        assertTrue("no sidecar", CameraTest.await(sidecar::isFile, 8000));
        // The movie is an MP4: its video track holds the camera's frames, a second and more of them,
        // out of what the camera fed the encoder; its audio track the AAC frames.
        try (FileChannelWrapper in = NIOUtils.readableChannel(movie)) {
            MP4Demuxer mp4 = MP4Demuxer.createMP4Demuxer(in);
            DemuxerTrack track = mp4.getVideoTrack();
            int frames = 0;
            long bytes = 0;
            for (Packet frame; (frame = track.nextFrame()) != null; frames++) {
                bytes += frame.getData().remaining();
            }
            assertTrue(frames + " frames, " + bytes + " bytes", frames >= 30 && bytes > 0 && bytes <= Start.Encoder.bytesFed(video));
            assertEquals(1, mp4.getAudioTracks().size());
        }
        assertTrue(CameraTest.await(() -> "MOV0002".equals(text(activity, R.id.recording_clip_name)), 3000));
        // Auto upload put the clip in the job queue, which the screen counts.
        assertTrue(CameraTest.await(() -> "01".equals(text(activity, R.id.transfer_number)), 3000));
        // The sidecar holds the clip's duration as the media player reads it: a second and more of
        // the two recorded.
        assertTrue(new XDCAMPocketMeta(sidecar.getPath()).getDurationSec() >= 1);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

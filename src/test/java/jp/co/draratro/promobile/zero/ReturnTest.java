package jp.co.draratro.promobile.zero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import appconfig.GlobalDataStore;

import com.google.android.material.tabs.TabLayout;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;

import jp.co.draratro.promobile.zero.common.data.classes.Key;
import jp.co.draratro.promobile.zero.fragment.returns.ReturnFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.MediaStream;
import org.webrtc.VideoFrame;

import stubs.event.EventServer;
import stubs.kvs.KvsServer;
import stubs.switcher.SwitcherServer;
import viewmodel.RemoteStreamViewModel;

/**
 * On the event service destination, signed in and with a running event chosen, the Return
 * tab fetches the event, reaches the return video through cloud signaling (KvsServer) and WebRTC
 * (the stand-in of its native layer), and listens to the switcher (SwitcherServer): the remote video
 * (the stand-in's frames) goes to the views, cropped by the event's video layout, and the tally and
 * audio levels show;
 * select input, mute and the PGM-only view act on them; a stopped event takes the return view down.
 */
@RunWith(RobolectricTestRunner.class)
public class ReturnTest {

    @Test
    public void returnVideoShowsWithTallyAndLevels() throws Exception {
        SSLContext tls = Start.serverTls();
        // What WebRTC's renderers log (to java.util.logging, without the native library). The logger
        // is held here, as java.util.logging holds its loggers weakly.
        Logger webrtcLogger = Logger.getLogger("org.webrtc.Logging");
        List<String> webrtcLog = new CopyOnWriteArrayList<>();
        Handler handler = new Handler() {
            @Override public void publish(LogRecord record) { webrtcLog.add(record.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        };
        webrtcLogger.addHandler(handler);
        try (EventServer events = Start.startEventService(tls); KvsServer kvs = Start.startSignaling(tls, events)) {

            Activity activity = EventServiceTest.signIn(EventServiceTest.connectionPage());
            SwitcherServer switcher = new SwitcherServer(events::getAccessToken);
            switcher.start(0, tls);
            switcher.setTally(Arrays.asList("cam1"), Arrays.asList("cam2"));
            switcher.setLevels(-3, -40);
            events.putEvent("ev-1", "Morning show", "Running", "127.0.0.1:1", kvs.getHostAndPort(), switcher.getHostAndPort());
            final Activity list = Start.tap(activity, activity.getString(R.string.select_event_from_here));
            EventServiceTest.await("the event list", () -> Start.findByText(list.getWindow().getDecorView(), "Rehearsal") != null);
            final Activity home = Start.tap(list, "Morning show");
            EventServiceTest.await("the chosen event", () -> GlobalDataStore.getGlobalData(Key.TEMPORARY_EVENT_DETAIL, null) != null);

            // The event service's tabs: Return, then Settings.
            TabLayout tabs = home.findViewById(R.id.tab_layout);
            tabs.getTabAt(0).view.performClick();
            Start.runClock(1000);
            Fragment fragment = ((FragmentActivity) home).getSupportFragmentManager().getFragments().stream()
                    .filter(f -> f instanceof ReturnFragment).findFirst().get();
            RemoteStreamViewModel remote = new ViewModelProvider(fragment).get(RemoteStreamViewModel.class);
            EventServiceTest.await("the remote stream", () -> remote.getRemoteStream().getValue() != null);
            MediaStream stream = remote.getRemoteStream().getValue();
            assertEquals(1, kvs.getOffers().size());

            // The return video's frames reach the program, the selected input and the five other
            // inputs; each crops a picture to its place in the event's layout.
            EventServiceTest.await("the return video in the views", () -> webrtcLog.stream()
                    .filter(line -> line.endsWith(": Reporting first rendered frame.")).count() == 7);
            Picture picture = new Picture();
            EventServiceTest.await("the picture cropped", () -> {
                picture.crops.clear();
                stream.videoTracks.get(0).deliverFrame(new VideoFrame(picture, 0, 0));
                return picture.crops.contains(new Rect(0, 0, 640, 360))
                        && picture.crops.contains(new Rect(640, 0, 1280, 360));
            });
            assertEquals(View.VISIBLE, home.findViewById(R.id.return_viewflipper).getVisibility());

            // Tally: INPUT1 (cam1) is on program, INPUT2 (cam2) on preview; the master levels.
            ProgressBar left = home.findViewById(R.id.audio_level_meter_left);
            ProgressBar right = home.findViewById(R.id.audio_level_meter_right);
            EventServiceTest.await("the tally and levels", () -> color(home, R.id.selected_line) == 0xFFE53935
                    && left.getProgress() > right.getProgress() && right.getProgress() > 0);
            assertEquals(0xFF43A047, color(home, R.id.input_line_1));

            // Select input: INPUT2 becomes the selected input, with cam2's tally.
            Start.tap(Start.tap(home, "Select input"), "INPUT2");
            fragment.requireView().findViewWithTag("header back").performClick();
            Start.runClock(1000);
            assertEquals("INPUT2", ((TextView) home.findViewById(R.id.selected_title)).getText().toString());
            assertEquals(0xFF43A047, color(home, R.id.selected_line));

            // Mute turns the return audio off.
            assertTrue(stream.audioTracks.get(0).enabled());
            Start.tap(home, "Sound on");
            assertFalse(stream.audioTracks.get(0).enabled());

            // The PGM-only view keeps the program and hides the inputs.
            Start.tap(home, "#pgm_only_button_tappable_area");
            assertTrue(home.findViewById(R.id.pgm_view).isShown());
            assertNull(Start.findByText(home.getWindow().getDecorView(), "Select input"));

            // The event stops: coming back to the tab, the app drops it and the return view goes.
            events.putEvent("ev-1", "Morning show", "Stopped", "127.0.0.1:1", kvs.getHostAndPort(), switcher.getHostAndPort());
            tabs.getTabAt(1).view.performClick();
            Start.runClock(1000);
            tabs.getTabAt(0).view.performClick();
            EventServiceTest.await("the stopped event dropped", () -> GlobalDataStore.getGlobalData(Key.TEMPORARY_EVENT_DETAIL, null) == null);
            assertEquals(View.INVISIBLE, home.findViewById(R.id.return_viewflipper).getVisibility());
            switcher.close();
        } finally {
            webrtcLogger.removeHandler(handler);
        }
    }

    private static int color(Activity activity, int id) {
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    /** A 1920x1080 picture of the return video that records where the views crop it. */
    private static final class Picture implements VideoFrame.Buffer {
        final List<Rect> crops = new CopyOnWriteArrayList<>();

        @Override public int getWidth() { return 1920; }
        @Override public int getHeight() { return 1080; }
        @Override public VideoFrame.I420Buffer toI420() { return null; }
        @Override public void retain() { }
        @Override public void release() { }

        @Override
        public VideoFrame.Buffer cropAndScale(int x, int y, int width, int height, int scaleWidth, int scaleHeight) {
            crops.add(new Rect(x, y, x + width, y + height));
            return this;
        }
    }
}

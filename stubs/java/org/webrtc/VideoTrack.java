// Stand-in for WebRTC's VideoTrack, whose Android build wraps a native track (WebRTC's native
// library is not loadable on this host; build/android-resources.sh leaves the AAR's class out). It
// keeps the sinks the views add and hands them the frames it is given, as the native layer hands
// each decoded frame of the remote video to the sinks of its track.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();

    VideoTrack(String id) {
        super(id);
    }

    public void addSink(VideoSink sink) {
        if (!sinks.contains(sink)) {
            sinks.add(sink);
        }
    }

    public void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }

    /** Hands a decoded frame to every sink while the track is live and enabled; returns how many took it. */
    public int deliverFrame(VideoFrame frame) {
        if (state() != State.LIVE || !enabled()) {
            return 0;
        }
        for (VideoSink sink : sinks) {
            sink.onFrame(frame);
        }
        return sinks.size();
    }
}

// Stand-in for WebRTC's MediaStream, whose Android build wraps a native stream (WebRTC's native
// library is not loadable on this host; build/android-resources.sh leaves the AAR's class out). It
// holds the remote tracks that the stand-in PeerConnection finds in the remote description.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {
    public final List<AudioTrack> audioTracks = new ArrayList<>();
    public final List<VideoTrack> videoTracks = new ArrayList<>();
    private final String id;

    MediaStream(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    void dispose() {
        videoTracks.forEach(MediaStreamTrack::dispose);
        audioTracks.forEach(MediaStreamTrack::dispose);
    }
}

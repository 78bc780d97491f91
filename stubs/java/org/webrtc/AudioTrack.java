// Stand-in for WebRTC's AudioTrack, whose Android build wraps a native track (WebRTC's native
// library is not loadable on this host; build/android-resources.sh leaves the AAR's class out). The
// remote audio is played only while the track is enabled (MediaStreamTrack keeps the flag); no
// sound is played here.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id);
    }
}

// Stand-in for WebRTC's MediaStreamTrack, whose Android build wraps a native track (WebRTC's
// native library is not loadable on this host; build/android-resources.sh leaves the AAR's class
// out). A track has its id, its state (live until its peer connection is closed) and its enabled
// flag.
package org.webrtc;

public class MediaStreamTrack {
    public enum State { LIVE, ENDED }

    private final String id;
    private volatile boolean enabled = true;
    private volatile State state = State.LIVE;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    public State state() {
        return state;
    }

    void dispose() {
        state = State.ENDED;
    }
}

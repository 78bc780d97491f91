// Stand-in for WebRTC's PeerConnection, whose Android build is backed by WebRTC's native library
// (jingle_peerconnection_so, not loadable on this host). build/android-resources.sh leaves the AAR's
// PeerConnection classes out, so this one takes their place; the AAR's pure-Java classes
// (SessionDescription, IceCandidate, MediaConstraints, VideoFrame...) stay. Only the members the
// return screen (app.kvs.WebRtcSignalingSession, rtc.PeerConnectionObserver) calls, and close(), doing
// the plain work of the session description exchange: an offer is a text SDP with a receive-only
// section for each kind of media the constraints ask for; setting the local description reports one
// host candidate; a remote description's sending sections become the tracks of a remote MediaStream
// (onAddStream); remote candidates are taken once a remote description is set. Results come on a
// worker thread, as the native layer's do. With the remote stream set and a remote candidate taken,
// the connection is connected (onIceConnectionChange): as the native layer hands the remote peer's
// decoded video to the sinks of its tracks, a daemon thread of its own hands each remote video track
// a plain 1920x1080 I420 picture of one colour every 33 ms, until the connection is closed or disposed.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PeerConnection {
    public enum AdapterType { UNKNOWN }

    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }

    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }

    public enum TcpCandidatePolicy { ENABLED, DISABLED }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public enum KeyType { RSA, ECDSA }

    public enum SdpSemantics { UNIFIED_PLAN }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String url) {
            return new Builder(Collections.singletonList(url));
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                this.urls = new ArrayList<>(urls);
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public KeyType keyType = KeyType.ECDSA;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private final RTCConfiguration configuration;
    private final Observer observer;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "peer-connection-stand-in");
        thread.setDaemon(true);
        return thread;
    });
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private final String iceUfrag = UUID.randomUUID().toString().substring(0, 8);
    private SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private MediaStream remoteStream;
    private volatile boolean closed;
    private Thread decoder;

    PeerConnection(RTCConfiguration configuration, Observer observer) {
        this.configuration = configuration;
        this.observer = observer;
    }

    /** A receive-only offer: a video and an audio section, as OfferToReceiveVideo/Audio ask. */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        List<String> kinds = new ArrayList<>();
        if (asks(constraints, "OfferToReceiveVideo")) {
            kinds.add("video");
        }
        if (asks(constraints, "OfferToReceiveAudio")) {
            kinds.add("audio");
        }
        String sdp = sessionDescription(kinds, null, "recvonly", "actpass");
        worker.execute(() -> sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp)));
    }

    /** An answer to the remote offer: its sections, received only. */
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        worker.execute(() -> {
            if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
                sdpObserver.onCreateFailure("no remote offer");
                return;
            }
            List<String> kinds = new ArrayList<>();
            List<String> mids = new ArrayList<>();
            for (String[] section : sections(remoteDescription.description)) {
                kinds.add(section[0]);
                mids.add(section[1]);
            }
            String sdp = sessionDescription(kinds, mids, "recvonly", "active");
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp));
        });
    }

    /** Takes the description and reports this end's host candidate for its first section. */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        worker.execute(() -> {
            localDescription = description;
            sdpObserver.onSetSuccess();
            observer.onSignalingChange(description.type == SessionDescription.Type.OFFER
                ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
            observer.onIceGatheringChange(IceGatheringState.GATHERING);
            List<String[]> sections = sections(description.description);
            String mid = sections.isEmpty() ? "0" : sections.get(0)[1];
            observer.onIceCandidate(new IceCandidate(mid, 0,
                "candidate:1 1 udp 2122260223 127.0.0.1 " + (49152 + (iceUfrag.hashCode() & 0x3fff)) + " typ host"));
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        });
    }

    /**
     * Takes the remote description; the sections the remote end sends become the tracks of one
     * remote stream, handed to the observer.
     */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        // Set at once: the calls that follow (addIceCandidate, createAnswer) are taken in order.
        synchronized (remoteCandidates) {
            remoteDescription = description;
        }
        worker.execute(() -> {
            MediaStream stream = new MediaStream(streamId(description.description));
            for (String[] section : sections(description.description)) {
                if (!section[2].equals("sendonly") && !section[2].equals("sendrecv")) {
                    continue;
                }
                if (section[0].equals("video")) {
                    stream.videoTracks.add(new VideoTrack(stream.getId() + "-video" + section[1]));
                } else if (section[0].equals("audio")) {
                    stream.audioTracks.add(new AudioTrack(stream.getId() + "-audio" + section[1]));
                }
            }
            sdpObserver.onSetSuccess();
            observer.onSignalingChange(description.type == SessionDescription.Type.OFFER
                ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
            if (!stream.videoTracks.isEmpty() || !stream.audioTracks.isEmpty()) {
                remoteStream = stream;
                observer.onAddStream(stream);
            }
            connectIfReady();
        });
    }

    /** A remote candidate is taken only once a remote description is set. */
    public boolean addIceCandidate(IceCandidate candidate) {
        synchronized (remoteCandidates) {
            if (remoteDescription == null || closed) {
                return false;
            }
            remoteCandidates.add(candidate);
        }
        worker.execute(this::connectIfReady);
        return true;
    }

    /** Stops the remote video and ends the remote tracks. */
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        worker.execute(() -> {
            if (remoteStream != null) {
                remoteStream.dispose();
            }
            observer.onIceConnectionChange(IceConnectionState.CLOSED);
            observer.onSignalingChange(SignalingState.CLOSED);
        });
    }

    /** Closes the connection and stops the worker. */
    public void dispose() {
        close();
        worker.shutdown();
    }

    /** On the worker: once the remote stream is set and a remote candidate taken, the remote video flows. */
    private void connectIfReady() {
        synchronized (remoteCandidates) {
            if (remoteStream == null || remoteCandidates.isEmpty() || decoder != null || closed) {
                return;
            }
        }
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        MediaStream stream = remoteStream;
        decoder = new Thread(() -> {
            while (!closed) {
                VideoFrame frame = new VideoFrame(new Picture(1920, 1080), 0, System.nanoTime());
                stream.videoTracks.forEach(track -> track.deliverFrame(frame));
                frame.release();
                try {
                    Thread.sleep(33);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "peer-connection-stand-in-decoder");
        decoder.setDaemon(true);
        decoder.start();
    }

    private static boolean asks(MediaConstraints constraints, String key) {
        for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
            if (pair.getKey().equals(key)) {
                return Boolean.parseBoolean(pair.getValue());
            }
        }
        return false;
    }

    private String sessionDescription(List<String> kinds, List<String> mids, String direction, String setup) {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + Math.abs(iceUfrag.hashCode()) + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        StringBuilder group = new StringBuilder("a=group:BUNDLE");
        StringBuilder media = new StringBuilder();
        for (int i = 0; i < kinds.size(); i++) {
            String mid = mids == null ? String.valueOf(i) : mids.get(i);
            boolean video = kinds.get(i).equals("video");
            group.append(' ').append(mid);
            media.append("m=").append(kinds.get(i)).append(video ? " 9 UDP/TLS/RTP/SAVPF 96\r\n" : " 9 UDP/TLS/RTP/SAVPF 111\r\n")
                .append("c=IN IP4 0.0.0.0\r\n")
                .append("a=ice-ufrag:").append(iceUfrag).append("\r\na=ice-pwd:").append(iceUfrag).append(iceUfrag).append("\r\n")
                .append("a=setup:").append(setup).append("\r\n")
                .append("a=mid:").append(mid).append("\r\n")
                .append("a=").append(direction).append("\r\n")
                .append("a=rtcp-mux\r\n")
                .append(video ? "a=rtpmap:96 H264/90000\r\n" : "a=rtpmap:111 opus/48000/2\r\n");
        }
        return sdp.append(group).append("\r\n").append(media).toString();
    }

    /** Each media section as {kind, mid, direction}. */
    private static List<String[]> sections(String sdp) {
        List<String[]> sections = new ArrayList<>();
        String[] section = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                section = new String[] {line.substring(2).split(" ")[0], String.valueOf(sections.size()), "sendrecv"};
                sections.add(section);
            } else if (section != null && line.startsWith("a=mid:")) {
                section[1] = line.substring("a=mid:".length()).trim();
            } else if (section != null && line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
                section[2] = line.substring(2);
            }
        }
        return sections;
    }

    /** The stream id of the first "a=msid:" line, else one of this connection's own. */
    private String streamId(String sdp) {
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("a=msid:")) {
                return line.substring("a=msid:".length()).split(" ")[0];
            }
        }
        return "remote-" + iceUfrag;
    }

    /**
     * A decoded picture of one colour (mid grey); any crop or scale of it is that colour too. (The
     * AAR's JavaI420Buffer scales in native code.)
     */
    private static final class Picture implements VideoFrame.I420Buffer {
        private final int width;
        private final int height;

        Picture(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public int getStrideY() { return width; }
        @Override public int getStrideU() { return (width + 1) / 2; }
        @Override public int getStrideV() { return (width + 1) / 2; }
        @Override public ByteBuffer getDataY() { return plane(width * height); }
        @Override public ByteBuffer getDataU() { return plane(getStrideU() * ((height + 1) / 2)); }
        @Override public ByteBuffer getDataV() { return plane(getStrideV() * ((height + 1) / 2)); }
        @Override public VideoFrame.I420Buffer toI420() { return this; }
        // Nothing is held that needs freeing.
        @Override public void retain() { }
        @Override public void release() { }

        @Override
        public VideoFrame.Buffer cropAndScale(int x, int y, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
            return new Picture(scaleWidth, scaleHeight);
        }

        private static ByteBuffer plane(int size) {
            ByteBuffer plane = ByteBuffer.allocateDirect(size);
            while (plane.hasRemaining()) {
                plane.put((byte) 0x80);
            }
            return plane.flip();
        }
    }
}

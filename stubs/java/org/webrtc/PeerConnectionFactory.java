// Stand-in for WebRTC's PeerConnectionFactory, whose Android build loads a native library
// (jingle_peerconnection_so) that can't be loaded on this host. build/android-resources.sh leaves the
// AAR's class out, so this one takes its place; the AAR's pure-Java classes stay. Only the members
// the return screen (app.kvs.WebRtcSignalingSession) calls: initializing prepares nothing, and the
// factory makes plain stand-in peer connections (PeerConnection).
package org.webrtc;

import android.content.Context;

public class PeerConnectionFactory {
    private final DefaultVideoDecoderFactory videoDecoderFactory;
    private final DefaultVideoEncoderFactory videoEncoderFactory;

    private PeerConnectionFactory(Builder builder) {
        videoDecoderFactory = builder.videoDecoderFactory;
        videoEncoderFactory = builder.videoEncoderFactory;
    }

    /** There is no native library to load here: nothing to prepare. */
    public static void initialize(InitializationOptions options) {
    }

    public static Builder builder() {
        return new Builder();
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration, PeerConnection.Observer observer) {
        return new PeerConnection(configuration, observer);
    }

    /** No native factory, threads or codecs were made here: nothing to free. */
    public void dispose() {
    }

    public static class InitializationOptions {
        final Context applicationContext;

        private InitializationOptions(Context applicationContext) {
            this.applicationContext = applicationContext;
        }

        public static Builder builder(Context applicationContext) {
            return new Builder(applicationContext);
        }

        public static class Builder {
            private final Context applicationContext;

            Builder(Context applicationContext) {
                this.applicationContext = applicationContext;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(applicationContext);
            }
        }
    }

    public static class Builder {
        private DefaultVideoDecoderFactory videoDecoderFactory;
        private DefaultVideoEncoderFactory videoEncoderFactory;

        Builder() {
        }

        public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory factory) {
            videoDecoderFactory = factory;
            return this;
        }

        public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory factory) {
            videoEncoderFactory = factory;
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory(this);
        }
    }
}

// Stand-in for WebRTC's DefaultVideoEncoderFactory, whose Android build needs WebRTC's native
// library (not loadable on this host; build/android-resources.sh leaves the AAR's class out). It
// keeps the EGL context and the codec choices it is given; the return video only receives, so
// nothing is encoded here (see PeerConnectionFactory).
package org.webrtc;

public class DefaultVideoEncoderFactory {
    final EglBase.Context eglContext;
    final boolean enableIntelVp8Encoder;
    final boolean enableH264HighProfile;

    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
        this.eglContext = eglContext;
        this.enableIntelVp8Encoder = enableIntelVp8Encoder;
        this.enableH264HighProfile = enableH264HighProfile;
    }
}

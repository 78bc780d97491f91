// Stand-in for WebRTC's DefaultVideoDecoderFactory, whose Android build needs WebRTC's native
// library (not loadable on this host; build/android-resources.sh leaves the AAR's class out). It
// keeps the EGL context that decoded frames would share with the renderers; no video is decoded
// here (see PeerConnectionFactory).
package org.webrtc;

public class DefaultVideoDecoderFactory {
    final EglBase.Context eglContext;

    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
        this.eglContext = eglContext;
    }
}

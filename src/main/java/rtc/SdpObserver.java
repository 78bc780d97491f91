package rtc;

import org.webrtc.SessionDescription;

/**
 * An org.webrtc.SdpObserver that does nothing; subclasses override the results they handle.
 */
public class SdpObserver implements org.webrtc.SdpObserver {
    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
    }

    @Override
    public void onSetSuccess() {
    }

    @Override
    public void onCreateFailure(String error) {
    }

    @Override
    public void onSetFailure(String error) {
    }
}

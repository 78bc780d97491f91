package viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import org.webrtc.EglBase;
import org.webrtc.MediaStream;

/**
 * Holds the remote WebRTC stream of the return screen and the EGL context its decoder and
 * renderers share. The signaling session posts the stream; the main and select-input controllers
 * of the same fragment read it.
 */
public class RemoteStreamViewModel extends ViewModel {
    private final EglBase eglBase = EglBase.create();
    private final MutableLiveData<MediaStream> remoteStream = new MutableLiveData<>();

    public EglBase.Context getEglContext() {
        return eglBase.getEglBaseContext();
    }

    public MutableLiveData<MediaStream> getRemoteStream() {
        return remoteStream;
    }

    @Override
    protected void onCleared() {
        eglBase.release();
    }
}

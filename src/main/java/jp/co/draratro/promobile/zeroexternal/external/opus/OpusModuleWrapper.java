/*
 * Wraps a native library as a single shared object. The static block loads the library and creates
 * the one instance that getInstance returns. Each public method passes its arguments unchanged to
 * a private native method and returns that method's result. Only the two sendMetadata overloads
 * are synchronized, on the instance, so two metadata sends never overlap each other.
 */
package jp.co.draratro.promobile.zeroexternal.external.opus;

public class OpusModuleWrapper {

    static {
        // If the library fails to load, class initialization throws UnsatisfiedLinkError and the
        // class cannot be used.
        System.loadLibrary("meta_module_wrapper");
        mOpusInstance = new OpusModuleWrapper();
    }
    
    /**
     * This declaration has no initializer, so the value set in the static block above is not reset
     * to null.
     */
    private static OpusModuleWrapper mOpusInstance;
    
    public static OpusModuleWrapper getInstance() {  
        return mOpusInstance;
    }

    public int opusStart(String dest, int port, long ssrc, long nWindowMaxSize, long nWindowOffset) {
        return this.doStart(dest, port, ssrc, nWindowMaxSize, nWindowOffset);
    }
    
    public int opusStop() {
        return this.doStop();
    }

    /**
     * Both overloads lock the same instance.
     */
    public synchronized boolean sendMetadata(long timestampMs, int eventTypeId) {
    	return this.doSendMetadata(timestampMs, eventTypeId);
    }
    
    public synchronized boolean sendMetadata(long timestampMs, int eventTypId, double lat, double lng, double alt) {
        return this.doSendMetadataGps(timestampMs, eventTypId, lat, lng, alt);
    }

    
    public boolean setStartTc(double tc, int hh, int mm, int ss, int ff, boolean type) {
    	return this.doSetStartTc(tc, hh, mm, ss, ff, type);
    }
    
    public boolean setSrtpKey(byte[] key)
    {
    	return this.doSetSrtpKey(key);
    }
    
    private native int doStart(String dest, int port, long ssrc, long nWindowMaxSize, long nWindowOffset);
    private native int doStop();
    private native boolean doSendMetadata(long timestampMs, int eventTypeId);
    private native boolean doSendMetadataGps(long timestampMs, int eventTypId, double lat, double lng, double alt);
    
    private native boolean doSetStartTc(double tc, int hh, int mm, int ss, int ff, boolean type);
    private native boolean doSetSrtpKey(byte[] key);
}

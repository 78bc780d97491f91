/*
 * Defines the public streaming transmitter API as a base class whose own methods do no work. Each
 * StmtResult method returns a result carrying ErrorType.UNSUPPORTED, prepare returns a
 * StmtPrepareResult with that error set, each boolean query returns false, and the void methods
 * return at once. Because the constructor is protected, callers elsewhere get instances through
 * createInstance, which returns a StreamingSdkImpl typed as this class. Anything a caller gets
 * beyond these defaults depends on what that subclass overrides.
 */
package jp.co.draratro.promobile.streamingsdk;

import android.content.Context;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

public class StreamingTransmitter {
    /**
     * Subclasses and same-package code can call this constructor, and other code goes through
     * createInstance.
     */
    protected StreamingTransmitter() {
    }

    /**
     * Each call builds a new object, so callers that need one shared transmitter must keep the
     * reference themselves.
     */
    public static StreamingTransmitter createInstance() {
        return new StreamingSdkImpl();
    }

    public StmtResult initialize(IStreamingCtrlListener listener, IStreamingListener streamingListener, Context context, StmtLogSetting logSetting) {
        return new StmtResult(StmtConstants.ErrorType.UNSUPPORTED);
    }

    /**
     * Adds a status monitoring interval in seconds to the shorter overload, and in this class both
     * overloads ignore every argument.
     */
    public StmtResult initialize(IStreamingCtrlListener listener, IStreamingListener streamingListener, Context context, StmtLogSetting logSetting, long statusMonitoringIntervalSeconds) {
        return new StmtResult(StmtConstants.ErrorType.UNSUPPORTED);
    }

    public StmtResult detectVideoEncoderCharacteristic(IStreamingDetectorListener detectorListener) {
        return new StmtResult(StmtConstants.ErrorType.UNSUPPORTED);
    }

    public void uninitialize() {
    }

    public StmtResult setVideoCodecs(List<StmtConstants.VideoCodec> videoCodecs) {
        return new StmtResult(StmtConstants.ErrorType.UNSUPPORTED);
    }

    public StmtResult setResolutions(List<StmtConstants.Resolution> resolutions) {
        return new StmtResult(StmtConstants.ErrorType.UNSUPPORTED);
    }

    public StmtResult setFrameRates(List<StmtConstants.FrameRate> frameRates) {
        return new StmtResult(StmtConstants.ErrorType.UNSUPPORTED);
    }

    public StmtResult setBitrateRanges(Map<StmtConstants.VideoCodec, Map<StmtConstants.Resolution, Map<StmtConstants.FrameRate, StmtBitrateRange>>> bitrateRanges) {
        return new StmtResult(StmtConstants.ErrorType.UNSUPPORTED);
    }

    public StmtResult setEstimatedBitrateRanges(Map<StmtConstants.VideoCodec, Map<StmtConstants.Resolution, Map<StmtConstants.FrameRate, StmtBitrateRange>>> estimatedBitrateRanges) {
        return new StmtResult(StmtConstants.ErrorType.UNSUPPORTED);
    }

    public StmtResult setStreamingCapability(StmtStreamingCapability setting) {
        return new StmtResult(StmtConstants.ErrorType.UNSUPPORTED);
    }

    public StmtResult connect(StmtConnectSetting connectSetting, StmtStreamingCapability streamingCapabilitySetting) {
        return new StmtResult(StmtConstants.ErrorType.UNSUPPORTED);
    }

    /**
     * The retry arguments are boxed types, so callers can pass null for any of them, and this base
     * version ignores all of them.
     */
    public StmtResult connect(StmtConnectSetting connectSetting, StmtStreamingCapability streamingCapabilitySetting, Integer retryCount, Integer retryInterval, Float retryIntervalRatio, Long retryIntervalMaximum, Long retryTimeout) {
        return new StmtResult(StmtConstants.ErrorType.UNSUPPORTED);
    }

    public void disconnect() {
    }

    /**
     * The three state queries answer false here, so a plain base instance always reports a
     * transmitter that is not connected, not prepared and not streaming.
     */
    public boolean isConnected() {
        return false;
    }

    public boolean isPrepared() {
        return false;
    }

    public boolean isStreaming() {
        return false;
    }

    /**
     * Unlike the other operations, prepare reports failure through a StmtPrepareResult that is
     * built empty and then given the UNSUPPORTED error, so callers read the error from that
     * object.
     */
    public StmtPrepareResult prepare() {
        StmtPrepareResult prepareResult = new StmtPrepareResult();
        prepareResult.setError(StmtConstants.ErrorType.UNSUPPORTED);
        return prepareResult;
    }

    public StmtResult start() {
        return new StmtResult(StmtConstants.ErrorType.UNSUPPORTED);
    }

    public StmtResult stop() {
        return new StmtResult(StmtConstants.ErrorType.UNSUPPORTED);
    }

    /**
     * Takes an encoded buffer with an explicit length, a presentation time in microseconds and a
     * media type, and the base version sends nothing and leaves the buffer untouched.
     */
    public StmtResult sendCodedData(ByteBuffer codedData, int length, long presentationTimeUs, StmtConstants.MediaType mediaType) {
        return new StmtResult(StmtConstants.ErrorType.UNSUPPORTED);
    }

    public StmtResult sendThumbnail(ByteBuffer thumbnailDataJpeg) {
        return new StmtResult(StmtConstants.ErrorType.UNSUPPORTED);
    }

    public StmtResult setLocationData(StmtLocation locationData) {
        return new StmtResult(StmtConstants.ErrorType.UNSUPPORTED);
    }

    public StmtResult startPathMtuDiscovery() {
        return new StmtResult(StmtConstants.ErrorType.UNSUPPORTED);
    }

    /**
     * This method and the change and enable calls after it take the new value directly, and in
     * this class they apply none of it.
     */
    public StmtResult changeMaxBitrate(long maxBitrateKbps) {
        return new StmtResult(StmtConstants.ErrorType.UNSUPPORTED);
    }

    public StmtResult changeRtpPacketSize(long maxRtpPacketsPerFrame) {
        return new StmtResult(StmtConstants.ErrorType.UNSUPPORTED);
    }

    public StmtResult changeReceivingBufferTime(long receivingBufferTimeMs) {
        return new StmtResult(StmtConstants.ErrorType.UNSUPPORTED);
    }

    public StmtResult enableStreamingControl(boolean enabled) {
        return new StmtResult(StmtConstants.ErrorType.UNSUPPORTED);
    }

    public boolean isEnabledStreamingControl() {
        return false;
    }

    /**
     * isInitialized stays false here even after initialize, because the base initialize stores
     * nothing.
     */
    public boolean isInitialized() {
        return false;
    }

    public boolean isReceivedValidStreamSetting() {
        return false;
    }

    public StmtResult resetTxStatus() {
        return new StmtResult(StmtConstants.ErrorType.UNSUPPORTED);
    }

    public StmtResult requestStreamingStop() {
        return new StmtResult(StmtConstants.ErrorType.UNSUPPORTED);
    }

    public StmtResult requestStreamingStart() {
        return new StmtResult(StmtConstants.ErrorType.UNSUPPORTED);
    }
}

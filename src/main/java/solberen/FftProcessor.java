/*
 * Converts a little-endian, 16-bit, interleaved PCM frame into one complex spectrum per channel.
 * transform sizes a reusable ComplexValues for the frame, and fill splits the samples into
 * per-channel arrays and runs Fft on each. For the same frame size, every call returns the same
 * object, so the next transform overwrites what a caller read.
 */
package solberen;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

import dsp.Fft;

import logging.Logger2;
import logging.LoggerFactory;

public class FftProcessor {
    private static final Logger2 LOG = LoggerFactory.getLogger(FftProcessor.class);
    private final int channels;
    private ComplexValues spectrum;
    private final Fft fft;
    private final int byteSize;


    public FftProcessor(int channels, int byteSize) {
        this.channels = channels;
        this.byteSize = byteSize;
        this.spectrum = null;
        this.fft = new Fft();
    }


    public ComplexValues transform(ByteBuffer byteBuffer) throws Fft.FftException {
        // Samples per channel are remaining bytes divided by channels and by byteSize. For
        // example, 4096 bytes, 2 channels and 2 bytes give 1024. The arrays are reallocated only
        // when this count changes.
        if (this.spectrum == null || this.spectrum.getSampleSize() != byteBuffer.remaining() / this.channels / this.byteSize) {
            LOG.info("byteBuffer=" + byteBuffer + " ch=" + this.channels + " mByteSize=" + this.byteSize);
            this.spectrum = new ComplexValues(this.channels, byteBuffer.remaining() / this.channels / this.byteSize, this.fft);
        }

        // asShortBuffer takes the byte order at the moment fill creates it, so little-endian must
        // be set first. Afterwards the order is set to native, not restored to what it was before.
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        this.spectrum.fill(byteBuffer);
        byteBuffer.order(ByteOrder.nativeOrder());
        return this.spectrum;
    }

    public static class ComplexValues {
        private final List<double[][]> spectra;
        private final int sampleSize;
        private final Fft fft;

        public ComplexValues(int channels, int samplingSize, Fft fft) {
            LOG.debug("ComplexValues created. ch=" + channels + " samplingSize=" + samplingSize);
            this.sampleSize = samplingSize;
            this.spectra = new ArrayList<>();

            for (int i = 0; i < channels; i ++) {
                // Each channel holds a [2][sampleSize] array, with real parts in row 0 and
                // imaginary parts in row 1.
                this.spectra.add(new double[2][this.sampleSize]);
            }

            this.fft = fft;
        }

        public double getImaginary(int channel, int index) {
            return this.spectra.get(channel)[1][index];
        }

        public double getReal(int channel, int index) {
            return this.spectra.get(channel)[0][index];
        }

        public int getSampleSize() {
            return this.sampleSize;
        }

        public void fill(ByteBuffer byteBuffer) throws Fft.FftException {
            // This is the count of 16-bit samples across all channels. For example, 4096
            // bytes give 2048.
            int byteCount = byteBuffer.remaining() / Short.BYTES;
            int channelCount = this.spectra.size();

            // The short view starts at the current position, and reading from it leaves
            // byteBuffer's own position unchanged.
            ShortBuffer shortBuffer = byteBuffer.asShortBuffer();

            // samples are interleaved: index modulo the channel count selects the channel
            for (int i = 0; i < byteCount; i ++) {
                this.spectra.get(i % channelCount)[0][i / channelCount] = shortBuffer.get();
                // Imaginary parts are zeroed because the previous transform left its results in
                // these reused arrays.
                this.spectra.get(i % channelCount)[1][i / channelCount] = 0.0D;
            }

            // Every channel is transformed. transform returns its
            // spectrum read from these same arrays.
            for (int c = 0; c < channelCount; c ++) {
                this.fft.compute(this.spectra.get(c));
            }
        }
    }
}

/*
 * Turns one frame of interleaved PCM audio into one weighted decibel level per channel. computeDba
 * runs the frame through FftProcessor and multiplies each bin's power by a weight that Weighting
 * precomputes for the bin spacing. It then takes 10 log10 of the scaled sum.
 */
package solberen;

import java.nio.ByteBuffer;
import java.util.Arrays;

import logging.Logger2;
import logging.LoggerFactory;

public class DbaCalculator {
    private static final Logger2 LOG = LoggerFactory.getLogger(DbaCalculator.class);
    private final FftProcessor fft;
    private final Weighting weighting;

    private final int channels;
    private final int samplingRate;
    private final int sampleSize;

    private static int getSamplingRate(DbaCalculator calculator) {
        return calculator.samplingRate;
    }

    public DbaCalculator(int audioFormat, int channels, int samplingRate, int sampleSize) {
        LOG.info("audioFormat=" + audioFormat + " ch= " + channels + "samplingRate=" + samplingRate + " sampleSize=" + sampleSize);
        this.channels = channels;
        this.samplingRate = samplingRate;
        this.sampleSize = sampleSize;
        // The sample width is 2 bytes only for audioFormat 2 and 1 byte otherwise, and it sets how
        // FftProcessor counts samples per channel.
        this.fft = new FftProcessor(channels, audioFormat != 2 ? 1 : 2);
        // Weighting must be built after samplingRate is set, because its constructor reads
        // samplingRate through the outer instance.
        this.weighting = new Weighting(sampleSize);
    }

    public double[] computeDba(ByteBuffer buffer) {   //Compute dBA of byte array, result dBA is double[] (one for each channel)
        double[] baSums = new double[this.channels];

        try {
            FftProcessor.ComplexValues spectrum = this.fft.transform(buffer);

            for (int c = 0; c < this.channels; c++) {
                double sum = 0;

                int i = 0;
                // Bins 0 to N/2-1 are summed and then doubled to count their mirrored
                // negative-frequency halves, and the loop leaves i at N/2.
                for (i = 0; i < spectrum.getSampleSize() / 2; i ++) {
                    sum += this.weighting.getSquaredWeights()[i] * ((spectrum.getReal(c, i) * spectrum.getReal(c, i)) + (spectrum.getImaginary(c, i) * spectrum.getImaginary(c, i)));
                }

                sum *= 2;
                // The Nyquist bin N/2 has no mirror, so it is added once. Bin 0 is doubled too,
                // but its weight is 0 because its freq is 0.
                sum += this.weighting.getSquaredWeights()[i] * ((spectrum.getReal(c, i) * spectrum.getReal(c, i)) + (spectrum.getImaginary(c, i) * spectrum.getImaginary(c, i)));

                // With sampleSize 1024 the divisor is 262144. A silent frame gives a sum of 0 and
                // a level of negative infinity, which raises no exception.
                double squares = sum / ((this.sampleSize * this.sampleSize) / 4.0);
                baSums[c] = 10 * Math.log10((squares * getSamplingRate(this)) / spectrum.getSampleSize());
            }
        } catch (Exception e) {
            // Any exception returns zeros for every channel, including an index past the weight
            // table when a frame holds more than sampleSize samples per channel.
            LOG.error(e.getMessage(), e);
            Arrays.fill(baSums, 0,
                    baSums.length, 0D);
            return baSums;
        }

        return baSums;
    }

    private class Weighting {
        private final int sampleSize;
        private final float[] weights;
        private final float[] squaredWeights;

        public Weighting(int sampleSize) {
            this.sampleSize = sampleSize;

            // For example, samplingRate 44100 and sampleSize 1024 put bins about 43.07 Hz apart,
            // with 513 weights covering 0 Hz to 22050 Hz.
            double binWidth = getSamplingRate(DbaCalculator.this) / (double) sampleSize;
            double freq = 0.0;

            this.weights = new float[sampleSize / 2 + 1];
            this.squaredWeights = new float[sampleSize / 2 + 1];

            double c1 = Math.pow(20.5989972, 2);
            double c2 = Math.pow(107.652652, 2);
            double c3 = Math.pow(737.862232, 2);
            double c4 = Math.pow(12194.2172, 2);

            for (int i = 0; i <= sampleSize / 2; i ++) {
                freq = i * binWidth;

                double freqSquared = (freq * freq);
                // val is 0 at freq 0 and rises with freq to the eighth power at low frequencies
                // until the denominators take over.
                float val = (float) (Math.pow(freq, 8) * (3.5041384E16 / Math.pow((c1 + freqSquared), 2) / (c2 + freqSquared) / (c3 + freqSquared) / Math.pow((c4 + freqSquared), 2)));

                this.weights[i] = val;
                this.squaredWeights[i] = val;
            }
        }

        public float[] getSquaredWeights() {
            return this.squaredWeights;
        }
    }
}

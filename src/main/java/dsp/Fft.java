package dsp;

/**
 * Forward discrete Fourier transform by the iterative radix-2 Cooley-Tukey method, without
 * scaling. compute works in place on a pair {real parts, imaginary parts} whose length is a power
 * of two.
 */
public class Fft {

    public static class FftException extends Exception {
        public FftException(String message) {
            super(message);
        }
    }

    public void compute(double[][] data) throws FftException {
        if (data == null || data.length < 2 || data[0].length != data[1].length) {
            throw new FftException("data must be {re, im} of equal length");
        }
        final double[] re = data[0];
        final double[] im = data[1];
        final int n = re.length;
        if (n == 0 || (n & (n - 1)) != 0) {
            throw new FftException("length is not a power of two: " + n);
        }

        // Reorders the samples into bit-reversed index order.
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) {
                j ^= bit;
            }
            j ^= bit;
            if (i < j) {
                double t = re[i];
                re[i] = re[j];
                re[j] = t;
                t = im[i];
                im[i] = im[j];
                im[j] = t;
            }
        }

        // Butterflies over spans of 2, 4, ..., n with the twiddle factor e^(-2 pi i k / len).
        for (int len = 2; len <= n; len <<= 1) {
            final int half = len >> 1;
            final double angle = -2.0 * Math.PI / len;
            for (int k = 0; k < half; k++) {
                final double wr = Math.cos(angle * k);
                final double wi = Math.sin(angle * k);
                for (int a = k; a < n; a += len) {
                    final int b = a + half;
                    final double tr = re[b] * wr - im[b] * wi;
                    final double ti = re[b] * wi + im[b] * wr;
                    re[b] = re[a] - tr;
                    im[b] = im[a] - ti;
                    re[a] += tr;
                    im[a] += ti;
                }
            }
        }
    }
}

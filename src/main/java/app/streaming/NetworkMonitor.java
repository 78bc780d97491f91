package app.streaming;

import android.content.Context;

import app.util.StringUtils;

import java.util.Locale;

import jp.co.draratro.promobile.zero.R;

import media.opus.OpusStreamInfo;

/**
 * Keeps the latest send statistics of one stream (from the transmitter's send reports and the
 * video frame times) and gives them out as an OpusStreamInfo snapshot for the status texts and
 * the bitrate graph. Bitrates are in bit/s and times in microseconds.
 */
public class NetworkMonitor {

    private final Context context;
    private long elapsedTimeUs;
    private int maxBitrate;
    private int targetBitrate;
    private int bitrate;
    private int rtt;
    private float loss;
    private double frameRate;

    public NetworkMonitor(Context context) {
        this.context = context;
    }

    /**
     * The values of one send report, in the order the transmitter gives them.
     */
    public synchronized void updateSendInfo(int targetBitrate, int bitrate, int rtt, float loss, double frameRate) {
        this.targetBitrate = targetBitrate;
        this.bitrate = bitrate;
        this.rtt = rtt;
        this.loss = loss;
        this.frameRate = frameRate;
    }

    public synchronized void updateElapsedTime(long elapsedTimeUs) {
        this.elapsedTimeUs = elapsedTimeUs;
    }

    /**
     * The stream's maximum bitrate, the scale of the bitrate graph.
     */
    public synchronized void setBitrate(int maxBitrate) {
        this.maxBitrate = maxBitrate;
    }

    public synchronized void reset() {
        elapsedTimeUs = 0;
        maxBitrate = 0;
        targetBitrate = 0;
        bitrate = 0;
        rtt = 0;
        loss = 0.0f;
        frameRate = 0.0;
    }

    /**
     * The snapshot's fields are, in OpusStreamInfo's order: elapsed time, target bitrate, maximum
     * bitrate, bitrate, RTT, loss, and the three texts: elapsed time, bitrate and frame rate.
     */
    public synchronized OpusStreamInfo getNetworkStats() {
        return new OpusStreamInfo(elapsedTimeUs, targetBitrate, maxBitrate, bitrate, rtt, loss,
                StringUtils.formatDuration(elapsedTimeUs / 1000000L),
                String.format(Locale.US, "%.1f%s", bitrate / 1000000.0, context.getString(R.string.mbps)),
                String.format(Locale.US, "%.2ffps", frameRate));
    }
}

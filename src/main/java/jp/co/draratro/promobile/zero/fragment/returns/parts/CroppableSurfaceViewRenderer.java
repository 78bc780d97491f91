/*
 * Shows WebRTC video frames in a SurfaceView. It can optionally show only a rectangle of each
 * frame, scaled to fill the view; setCropRect stores that rectangle and onFrame applies it to
 * later frames.
 */
package jp.co.draratro.promobile.zero.fragment.returns.parts;

import android.content.Context;
import android.util.AttributeSet;

import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoFrame;

public final class CroppableSurfaceViewRenderer extends SurfaceViewRenderer {
    private int cropX;
    private int cropY;
    private int cropWidth;
    private int cropHeight;

    public CroppableSurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Values are in source-frame pixels; a zero width or height turns cropping off again.
     */
    public final void setCropRect(int x, int y, int width, int height) {
        this.cropX = x;
        this.cropY = y;
        this.cropWidth = width;
        this.cropHeight = height;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        // Until setCropRect gives a region, the whole frame is shown.
        if (this.cropWidth == 0 || this.cropHeight == 0) {
            super.onFrame(frame);
            return;
        }
        // Example: crop (320, 180, 640, 360) on a 1280×720 view gives a 1280×720 buffer holding
        // the centre of a 1280×720 source.
        VideoFrame.Buffer buf = frame.getBuffer().cropAndScale(this.cropX, this.cropY, this.cropWidth, this.cropHeight, getWidth(), getHeight());
        VideoFrame cFrame = new VideoFrame(buf, frame.getRotation(), frame.getTimestampNs());
        super.onFrame(cFrame);
        // Released because this method created the cropped frame.
        cFrame.release();
    }
}

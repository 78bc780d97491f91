/*
 * Shows the camera preview on an OpenGL ES 2.0 surface and, on demand, hands each frame to a
 * RenderHandler that draws to an external Surface. The nested CameraRenderer owns the external OES
 * texture and its SurfaceTexture. Each new camera frame triggers requestRender. onDrawFrame then
 * updates the texture, reports its timestamp, draws the preview through GLDrawer2D and, subject to
 * frame skipping, passes a transform matrix to the static RenderHandler. setSurface and
 * releaseSurface create and destroy that RenderHandler on the GL thread and block until done.
 * startFpsCalculation installs a FrameRateCalculator that collects a fixed number of frame
 * timestamps and reports an FPS value from a slice of the sorted frame intervals through the
 * GLSurfaceCallback.
 */
package jp.co.draratro.promobile.zero.common.ui.parts;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;

import appconfig.GlobalDataStore;
import gl.GLDrawer2D;
import app.media.RenderHandler;
import app.util.DisplayUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.co.draratro.promobile.zero.common.data.classes.Key;

import logging.Logger2;
import logging.LoggerFactory;

/**
 * カメラ映像を描画し、フレームのタイムスタンプを収集する GLSurfaceView.
 */
public final class CameraGLView extends GLSurfaceView {
    private static final Logger2 logger = LoggerFactory.getLogger(CameraGLView.class);

    /** FPS測定用 */
    private FrameRateCalculator frameRateCalculator;
    /** ビューポートの調整方法 (1: ビューポートで縦横比維持, 2: 全体表示, 3: 全面表示) */
    private int cameraFace = 1;
    /** 描画用レンダラ */
    private final CameraRenderer renderer;
    /** 同期用 */
    private Object lock = new Object();

    /** イベントタイムスタンプ収集リスナ */
    private FrameTimestampListener timestampListener = new FrameTimestampListener() {
        // Called from CameraRenderer.onDrawFrame on the GL thread for every updated camera frame;
        // the timestamp is forwarded only while a calculator is installed.
        @Override
        public void onTimestamp(Long texTs) {
            // The same lock guards the swap in startFpsCalculation and stopFpsCalculation, so a
            // calculator gets no new timestamps once stopFpsCalculation has detached it.
            synchronized (lock) {
                if (frameRateCalculator != null) {
                    frameRateCalculator.addTimestamp(texTs);
                }
            }
        }
    };

    /**
     * Receives SurfaceTexture frame timestamps, in nanoseconds, from the renderer.
     */
    public interface FrameTimestampListener {
        void onTimestamp(Long texTs);
    }

    public CameraGLView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * defStyle is accepted but not passed on, because GLSurfaceView only takes a context and
     * attributes.
     */
    public CameraGLView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        renderer = new CameraRenderer(this, timestampListener);
        // The client version must be set before setRenderer, which starts the GL thread.
        setEGLContextClientVersion(2); // GLES 2.0, API >= 8
        setRenderer(renderer);
        // With RENDERMODE_WHEN_DIRTY a frame is drawn only when requestRender is called, which
        // CameraRenderer.onFrameAvailable does for each new camera frame.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    /**
     * Queued onto the GL thread by surfaceDestroyed, because deleting the texture and drawer needs
     * the GL context to be current.
     */
    private void releaseRenderer() {
        renderer.release();
    }

    /**
     * Null until onSurfaceCreated has run on the GL thread, and null again after release.
     */
    public SurfaceTexture getSurfaceTexture() {
        return renderer != null ? renderer.surfaceTexture : null;
    }

    /**
     * True once onSurfaceCreated has built the preview drawer; false before that and after
     * release.
     */
    public boolean isRendererReady() {
        return renderer.isDrawerReady();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * notify the size of the camera preview to this View
     * @param width
     * @param height
     */
    public void setVideoSize(int width, int height) {
        // Zero is accepted; only negative values throw.
        if ((width < 0) || (height < 0)) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        requestLayout();
    }

    /**
     * Blocks the calling thread until the RenderHandler for this Surface has been created on the
     * GL thread; mirror is passed on to RenderHandler.create.
     */
    public void setSurface(final Surface surface, final boolean mirror) {
        new SetRenderHandlerTask(surface, mirror).executeSync();
    }

    /**
     * Static, so one RenderHandler is shared by every CameraGLView instance; it is assigned only
     * in SetRenderHandlerTask.run on the GL thread and read by CameraRenderer.onDrawFrame through
     * getDrawer.
     */
    private static RenderHandler drawer;

    /**
     * Runs one set or release step on the GL thread: a non-null surface creates a RenderHandler, a
     * null surface releases the current one.
     */
    private class SetRenderHandlerTask implements Runnable {
        private final Surface surface;
        /**
         * Counted down once at the end of run, which releases the caller waiting in executeSync.
         */
        private final CountDownLatch latch;
        private final boolean mirror;

        SetRenderHandlerTask(Surface surface, boolean mirror) {
            this.surface = surface;
            this.latch = new CountDownLatch(1);
            this.mirror = mirror;
        }

        private void executeSync() {
            logger.debug(latch + " SetRenderHandler executeSync started. " + (surface != null ? "set" : "release"));
            // GLスレッドで実行し、完了を待つ
            try {
                // queueEvent runs this task on the GL thread and await blocks until run counts
                // down; if the wait is interrupted, the warning is logged and the method returns
                // even though run may not have happened yet.
                queueEvent(this);
                latch.await();
            } catch (InterruptedException e) {
                logger.warn(e.getMessage(), e);
            }
            logger.debug(latch + " SetRenderHandler executeSync finished. ");
        }

        /**
         * renderer thread
         */
        @Override
        public void run() {
            logger.debug(latch + " SetRenderHandler run started. " + (surface != null ? "set" : "release"));
            // Runs on the GL thread, so EGL14.eglGetCurrentContext returns the context that owns
            // the renderer's texture; that context goes to the new RenderHandler together with the
            // texture id, the SurfaceTexture and the target Surface.
            if (surface != null) {
                // ライブストリーミング有効時の場合はそのフレームレートを利用する
                float frameRate = 0.0f;
                // A stored streaming frame rate takes precedence over the target frame rate, and
                // the target falls back to 30 fps when unset.
                Float streamingFrameRate = (Float) GlobalDataStore.getGlobalData(Key.STREAMING_FRAME_RATE, null);
                if(streamingFrameRate != null) {
                    frameRate = streamingFrameRate;
                    logger.debug("SetRenderHandler FPS is StreamingFps[{}]", frameRate);
                } else {
                    frameRate = (float) GlobalDataStore.getGlobalData(Key.TARGET_FRAME_RATE, 30.0f);
                    logger.debug("SetRenderHandler FPS is TargetFps[{}]", frameRate);
                }
                // 描画先ハンドラを新規生成
                drawer = RenderHandler.create("CameraGLView", frameRate, mirror);
                // 現在のGLスレッドのEGLContextを渡す
                drawer.setEglContext(EGL14.eglGetCurrentContext(), renderer.textureId, renderer.surfaceTexture, surface, true, renderer.view);
            } else {
                // 描画先ハンドラを破棄
                if (drawer != null) {
                    drawer.release();
                    drawer = null;
                }
            }
            // Counted down on both branches, so executeSync returns whether a handler was created,
            // released, or neither existed.
            latch.countDown();
            logger.debug(latch + " SetRenderHandler run finished. ");
        }
    }

    /**
     * Blocks until the static RenderHandler, if any, is released on the GL thread.
     */
    public void releaseSurface() {
        new SetRenderHandlerTask(null, false).executeSync();
    }

    /**
     * FPS測定の開始
     * 一定数のフレームのタイムスタンプを集めて計算する
     */
    public void startFpsCalculation() {
        // Any running calculator is stopped first, so each start begins a fresh measurement with
        // an empty timestamp list.
        stopFpsCalculation();
        logger.info("### startFpsCalculation");
        final FrameRateCalculator frameRateCalculator = new FrameRateCalculator();
        // The listener relays the computed fps to the renderer, which passes it on to the
        // GLSurfaceCallback.
        frameRateCalculator.initialize(3, 2, new FpsListener() {
            @Override
            public void onFps(float fps) {
                // Runs on the calculator's handler thread, so GLSurfaceCallback.onFpsUpdated is
                // called off both the GL and UI threads.
                renderer.notifyFps(fps);
            }
        });
        // Installed only if no calculator is present at this point; the timestamp listener starts
        // feeding it from the next drawn frame.
        synchronized (lock) {
            if (CameraGLView.this.frameRateCalculator == null) {
                CameraGLView.this.frameRateCalculator = frameRateCalculator;
            }
        }
    }

    public void stopFpsCalculation() {
        logger.info("### stopFpsCalculation");
        FrameRateCalculator frameRateCalculator = null;
        // Detach under the lock, then quit the handler thread outside it, so the GL thread's
        // timestamp listener is not held up by uninitialize.
        synchronized (lock) {
            if (CameraGLView.this.frameRateCalculator != null) {
                frameRateCalculator = CameraGLView.this.frameRateCalculator;
                CameraGLView.this.frameRateCalculator = null;
            }
        }
        if (frameRateCalculator != null) {
            frameRateCalculator.uninitialize();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
                break;
            default:
                break;
        }
        // Returns false for every action, so this view consumes no touch events.
        return false;
    }

    public void setCameraFace(int face) {
        // Sets the renderer's screenRotation (0, 1 or 2 as read by onDrawFrame and
        // getDisplayRotation) on the GL thread, where updateViewport2 can issue GL calls.
        queueEvent(() -> renderer.setRotation(face));
    }

    public void setFrontCameraCorrectWithY(boolean correct) {
        // Written from the calling thread without queueing; it takes effect on the next forwarded
        // frame and only while screenRotation is 0.
        renderer.setFrontCameraCorrect(correct);
    }

    public void setGLSurfaceCallback(final GLSurfaceCallback callback) {
        // Locks the renderer, the same monitor held by onSurfaceCreated and onDrawFrame, so
        // registration cannot interleave with surface creation; if the preview drawer already
        // exists, onSurfaceCreated2 is called at once on the caller's thread because the real
        // event has already passed.
        synchronized (renderer) {
            if (callback != null) {
                // 既に OpenGLSurfaceが生成されている場合は、すぐ onSurfaceCreated を呼び出す。
                if (isRendererReady()) {
                    logger.warn("Already Surface Created. notify fake onSurfaceCreated().");
                    callback.onSurfaceCreated2();
                }
            }
            renderer.setCallback(callback);
        }
    }

    public void setOnTouchTextureEvent(final CameraGLView.OnTouchTextureListener onTouchTextureEvent) {
    }

    public interface OnTouchTextureListener {
    }

    public interface GLSurfaceCallback {
        /**
         * GLSurfaceView.Renderer#onSurfaceCreated() の 直後に呼び出されるイベント。 GLスレッドで呼び出される。
         */
        void onSurfaceCreated2();

        /**
         * GLSurfaceView.Renderer#onSurfaceChanged() の 直後に呼び出されるイベント。 GLスレッドで呼び出される。
         */
        void onSurfaceChanged2();

        /**
         * FPS 測定結果の通知
         */
        void onFpsUpdated(float fps);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // releaseSurface blocks until the RenderHandler is released on the GL thread, while
        // releaseRenderer is only queued; both are issued before super.surfaceDestroyed is called.
        releaseSurface();
        queueEvent(this::releaseRenderer);
        super.surfaceDestroyed(holder);
    }

    /**
     * カメラ映像を GLSurface へ描画するレンダラ
     */
    private static final class CameraRenderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {
        private final CameraGLView view;
        private SurfaceTexture surfaceTexture;
        private int textureId;
        /**
         * Preview drawer for this view, distinct from the static CameraGLView.drawer RenderHandler
         * returned by getDrawer.
         */
        private GLDrawer2D drawer;
        private GLSurfaceCallback callback;
        /**
         * Texture transform read from the SurfaceTexture on every frame.
         */
        private final float[] texMatrix = new float[16];
        /**
         * Model-view-projection matrix rebuilt by updateViewport2 from the display rotation and
         * the scaling mode.
         */
        private final float[] mvpMatrix = new float[16];
        /**
         * Frames left to skip before the next one is forwarded to the RenderHandler; reloaded from
         * FRAME_SKIP_NUM whenever it is 0.
         */
        private int frameSkipCount = 0;
        /**
         * Set when the skip countdown reaches 0 so that the next frame is forwarded; cleared when
         * a frame is forwarded.
         */
        private boolean skipFinished = false;

        /** 回転・反転の指定 (0 の場合は描画先への座標変換が必要、2 の場合は画面回転を固定) */
        private int screenRotation;
        /** Y軸で反転する場合はtrue default : false **/
        private boolean frontCameraCorrect;

        /** フレームタイムスタンプ収集 */
        private FrameTimestampListener timestampListener;

        /**
         * constructor
         * this should be called on UI thread
         */
        CameraRenderer(final CameraGLView view, FrameTimestampListener timestampListener) {
            this.view = view;
            Matrix.setIdentityM(mvpMatrix, 0);
            // Starts with screenRotation 1 (follow the display) and lastRotation ROTATION_90, so a
            // first display reading of ROTATION_90 causes no viewport update in onDrawFrame.
            screenRotation = 1;
            frontCameraCorrect = false;
            lastRotation = Surface.ROTATION_90;
            this.timestampListener = timestampListener;
        }

        /**
         * drawing to GLSurface
         * this method is called on GL thread
         */
        @Override
        public void onDrawFrame(final GL10 unused) {
            // Nothing is drawn until onSurfaceCreated has made the SurfaceTexture.
            if (surfaceTexture != null) {
                if (frameSkipCount == 0) {
                    frameSkipCount = (int) GlobalDataStore.getGlobalData(Key.FRAME_SKIP_NUM, 0);
                }

                Object frameLock;
                // When a RenderHandler exists, latching the new image, stamping its start time and
                // reading the matrix all happen under its frame lock, so no other holder of that
                // lock runs between these steps.
                if (CameraGLView.getDrawer() != null) {
                    frameLock = CameraGLView.getDrawer().getFrameLock();
                    synchronized (frameLock) {
                        surfaceTexture.updateTexImage();
                        CameraGLView.getDrawer().updateStartTime();
                        surfaceTexture.getTransformMatrix(texMatrix);
                    }
                } else {
                    surfaceTexture.updateTexImage();
                    surfaceTexture.getTransformMatrix(texMatrix);
                }

                // フレームタイムスタンプ収集通知
                if (timestampListener != null) {
                    // Reported for every frame, including skipped ones, so the FPS measurement
                    // sees the camera rate rather than the forwarded rate.
                    timestampListener.onTimestamp(surfaceTexture.getTimestamp());
                }

                // フレームスキップの設定が無い、またはスキップが完了している場合
                if (frameSkipCount == 0 || isSkipFinished()) {
                    // Example with FRAME_SKIP_NUM 2: frame 1 loads 2 and counts down to 1; frame 2
                    // counts to 0 and sets skipFinished; frame 3 reloads 2 but is forwarded
                    // because skipFinished is set. One frame in three reaches the RenderHandler,
                    // and with 0 every frame does.
                    synchronized (this) {
                        if (CameraGLView.getDrawer() != null) {
                            skipFinished = false;
                            // A copy is modified, so the preview below still draws with the
                            // unflipped texMatrix.
                            float[] matrixClone = texMatrix.clone();
                            // screenRotation が 0 の場合は反転変換
                            if (screenRotation == 0) {
                                // The flip is post-multiplied, so it acts on texture coordinates
                                // before texMatrix. Rotating 180 degrees about Y and then
                                // translating x by -1 maps s to 1 - s (0.25 becomes 0.75), a
                                // horizontal mirror; the X-axis variant below maps t to 1 - t, a
                                // vertical flip.
                                if (isFrontCameraCorrect()) {
                                    // Y軸で反転
                                    Matrix.rotateM(matrixClone, 0, 180, 0, 1f, 0);
                                    Matrix.translateM(matrixClone, 0, -1f, 0, 0);
                                } else {
                                    Matrix.rotateM(matrixClone, 0, 180, 1f /* X軸で回転 */, 0f, 0f);
                                    Matrix.translateM(matrixClone, 0, 0, -1f, 0);
                                }
                            }

                            CameraGLView.getDrawer().setTransformMatrix(matrixClone);
                        } else {
                            // Without a RenderHandler, the forwarded slot is used to watch for a
                            // change in display rotation and to rebuild the viewport when one
                            // occurs.
                            int rotation = getDisplayRotation();
                            if (rotation != lastRotation) {
                                lastRotation = rotation;
                                updateViewport2();
                            }
                        }
                    }
                } else {
                    if (frameSkipCount != 0) {
                        frameSkipCount--;
                        if (frameSkipCount == 0) {
                            skipFinished = true;
                        }
                    }
                }

                // The preview is drawn on every frame, skipped or not, with the texture's own
                // transform.
                if (drawer != null) {
                    drawer.draw(textureId, texMatrix);
                }
            }
        }

        public boolean isFrontCameraCorrect() {
            return frontCameraCorrect;
        }

        public boolean isSkipFinished() {
            return skipFinished;
        }

        /**
         * Display rotation last applied to the viewport; onDrawFrame compares against it to detect
         * rotation changes.
         */
        private int lastRotation;

        /**
         * drawing to GLSurface
         * this method is called on GL thread
         */
        @Override
        public void onSurfaceChanged(final GL10 unused, final int width, final int height) {
            // Zero sizes are ignored; the viewport uses the view's current width and height, not
            // these arguments.
            if (width != 0 && height != 0) {
                updateViewport2();
                if (callback != null) callback.onSurfaceChanged2();
            }
        }

        /**
         * called when GLSurface is created
         * this method is called on GL thread
         */
        @Override
        public void onSurfaceCreated(final GL10 unused, final EGLConfig config) {
            final String extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
            // The camera texture is an external OES texture, so this extension is required;
            // without it the renderer throws on the GL thread.
            if (!extensions.contains("OES_EGL_image_external"))
                throw new RuntimeException("This system does not support OES_EGL_image_external.");
            // create texture ID
            textureId = GLDrawer2D.initTex();
            // create SurfaceTexture with texture ID.
            surfaceTexture = new SurfaceTexture(textureId);
            // From here each new camera frame calls onFrameAvailable, which requests a render.
            surfaceTexture.setOnFrameAvailableListener(this);
            // Holds the lock shared with setGLSurfaceCallback; the callback runs before the
            // preview drawer is created, so isRendererReady is still false inside it.
            synchronized (this) {
                if (callback != null) callback.onSurfaceCreated2();
                // clear screen with black color
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                // とりあえず初期サイズを設定＆回転方向により描画ポジションを設定
                int orientation = getDisplayRotation();
                logger.debug("onSurfaceCreated: GLDrawer2D orientation:" + orientation);
                // create object for preview display
                drawer = new GLDrawer2D();
                // Uses mvpMatrix as the constructor or an earlier updateViewport2 left it;
                // onSurfaceChanged then rebuilds it for the actual size.
                drawer.setRotation(rotationToDegrees(orientation));
                drawer.setMatrix(mvpMatrix, 0);
            }
        }

        /**
         * when GLSurface context is soon destroyed
         */
        public void release() {
            if (drawer != null) {
                drawer.release();
                drawer = null;
            }
            if (surfaceTexture != null) {
                surfaceTexture.release();
                surfaceTexture = null;
            }
            GLDrawer2D.deleteTex(textureId);
            // Resetting the shared FRAME_SKIP_NUM to 0 makes a later renderer forward every frame
            // until the value is set again.
            final int currentFrameSkipNum = (int) GlobalDataStore.getGlobalData(Key.FRAME_SKIP_NUM, 0);
            if (currentFrameSkipNum != 0) {
                GlobalDataStore.putGlobalData(Key.FRAME_SKIP_NUM, 0);
            }
        }

        /**
         * Called on the calculator's handler thread; without a callback the value is dropped.
         */
        public void notifyFps(float fps) {
            if (callback != null) {
                callback.onFpsUpdated(fps);
            }
        }

        private int getDisplayRotation() {
            // screenRotation 2 pins the rotation to ROTATION_90 regardless of the display.
            if (this.screenRotation == 2) {
                return Surface.ROTATION_90;
            }

            int ret = DisplayUtils.getRotation(view.getContext());
            // Portrait rotations are only logged and are still returned.
            if (ret != Surface.ROTATION_90 && ret != Surface.ROTATION_270) {
                logger.warn("getDisplayOrientation not landscape -> rotation=" + ret);
            }
            return ret;
        }

        private float rotationToDegrees(int rotation) {
            switch (rotation) {
                case Surface.ROTATION_0:
                    return 0f;
                case Surface.ROTATION_90:
                    return 90f;
                case Surface.ROTATION_180:
                    return 180f;
                case Surface.ROTATION_270:
                    return 270f;
            }
            // Any value other than the four Surface rotation constants maps to 0 degrees.
            return 0f;
        }

        /**
         * 回転・反転の指定を変更し、ビューポートを更新する
         */
        public void setRotation(int rotationIndex) {
            // Runs on the GL thread when called through setCameraFace.
            screenRotation = rotationIndex;
            updateViewport2();
        }

        /****************
         * Setter values *
         ****************/
        public void setFrontCameraCorrect(boolean frontCameraCorrect) {
            this.frontCameraCorrect = frontCameraCorrect;
        }

        public boolean isDrawerReady() {
            return drawer != null;
        }

        public void setCallback(final GLSurfaceCallback callback) {
            this.callback = callback;
        }

        /**
         * ビューのサイズと回転に合わせてビューポートと変換行列を更新する
         */
        private void updateViewport2() {
            if (view != null) {
                int orientation = getDisplayRotation();

                int view_width = view.getWidth();
                int view_height = view.getHeight();
                // The viewport covers the whole view first, so the clear blackens the entire
                // surface, including the bars that mode 1 leaves outside its narrower viewport.
                GLES20.glViewport(0, 0, view_width, view_height);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

                Matrix.setIdentityM(mvpMatrix, 0);
                float camRotation = rotationToDegrees(orientation);
                // setRotateM overwrites the identity; the scale in modes 2 and 3 is
                // post-multiplied and so applies before this rotation.
                Matrix.setRotateM(mvpMatrix, 0, camRotation, 0f, 0f, 1f);     // 回転方向の指定
                double view_aspect = view_width / (double) view_height;

                // The target aspect is fixed at 1280x720, that is 16:9.
                double desired_w = 1280.0;
                double desired_h = 720.0;
                double video_aspect = desired_w / desired_h;
                logger.debug("updateViewport() "
                        + String.format(Locale.US, "view(%d,%d),aspect(%f),video(%1.0f,%1.0f)", view_width, view_height, view_aspect, desired_w, desired_h)
                        + ",orientation=" + orientation);
                // Switches on cameraFace: 1 shrinks the viewport, and 2 and 3 scale the matrix;
                // any other value keeps a full-view viewport with rotation only.
                switch (view.cameraFace) {
                    case 1:
                        int sx = 0;
                        int sy = 0;
                        int w = view_width;
                        int h = view_height;
                        // Example: a 2400x1080 view has aspect 2.22 > 1.78, so w = (int)(1080 *
                        // 1.778) = 1920 and sx = (2400 - 1920) / 2 = 240, giving viewport (240, 0,
                        // 1920, 1080); a 1080x1080 view instead gets h = 607 and sy = 236.
                        if (view_aspect > video_aspect) {
                            // if view is wider than camera image
                            w = (int) (view_height * video_aspect);
                            sx = (view_width - w) / 2;
                        } else {
                            // if view is taller than camera image
                            h = (int) (view_width / video_aspect);
                            sy = (view_height - h) / 2;
                        }
                        GLES20.glViewport(sx, sy, w, h);
                        break;

                    case 2:
                    case 3:
                        double viewWidth = view_width;
                        double viewHeight = view_height;
                        double canvasWidth = desired_w;
                        double canvasHeight = desired_h;
                        double sceneWidth = canvasWidth;
                        double sceneHeight = canvasHeight;

                        double dWidth1 = viewWidth / sceneWidth;
                        double dHeight1 = viewHeight / sceneHeight;

                        double scale;
                        // Example for a 2400x1080 view: dWidth1 = 1.875 and dHeight1 = 1.5. Mode 2
                        // takes 1.5, giving a 1920x1080 scene and scale (0.8, 1.0) that fits
                        // inside the view. Mode 3 takes 1.875, giving a 2400x1350 scene and scale
                        // (1.0, 1.25) that fills the view and crops vertically.
                        if (view.cameraFace == 3) {
                            scale = Math.max(dWidth1, dHeight1);
                        } else {
                            scale = Math.min(dWidth1, dHeight1);
                        }

                        sceneWidth *= scale;
                        sceneHeight *= scale;

                        logger.trace(String.format(Locale.US, "size(%1.0f,%1.0f),scale(%f,%f),mat(%f,%f)", sceneWidth, sceneHeight, dWidth1, dHeight1, sceneWidth / viewWidth, sceneHeight / viewHeight));

                        Matrix.scaleM(mvpMatrix, 0, (float) (sceneWidth / viewWidth), (float) (sceneHeight / viewHeight), 1.0f);     //拡大縮小
                        break;
                }
                // Before onSurfaceCreated there is no preview drawer, so the result stays only in
                // mvpMatrix.
                if (drawer != null) {
                    drawer.setRotation(camRotation);
                    drawer.setMatrix(mvpMatrix, 0);
                }
            }
        }

        /**
         * callback when camera image is ready
         */
        @Override
        public void onFrameAvailable(final SurfaceTexture st) {
            // requestRender only marks the view dirty; the draw itself happens later in
            // onDrawFrame on the GL thread.
            if (view != null) {
                view.requestRender();    // 描画要求 (#onDrawFrame() が GL スレッドで呼ばれる)
            }
        }
    }

    /**
     * Read by CameraRenderer on the GL thread; returns null while no Surface is set.
     */
    static RenderHandler getDrawer() {
        return drawer;
    }

    /**
     * FPSを計算するインターフェースリスナ
     */
    private interface FpsListener {
        void onFps(float fps);
    }

    /**
     * Collects a fixed number of frame timestamps on the GL thread, then computes FPS once on its
     * own HandlerThread.
     */
    private class FrameRateCalculator {

        /**
         * Filled by addTimestamp until capacity is reached and never cleared, so each instance
         * produces at most one measurement.
         */
        private List<Long> timestamps;
        /**
         * Separate from CameraGLView.lock; it guards only the handler.
         */
        private Object lock = new Object();
        private int capacity;
        private FpsListener listener;
        private Handler handler;

        FrameRateCalculator() {
            timestamps = new LinkedList<>();
        }

        private boolean calculate(int idx, int range, Message msg) {
            int what = msg.what;
            // Only message 1 is handled; any other message returns false.
            if (what != 1) {
                return false;
            }

            // Consecutive differences are insertion-sorted in ascending order, so 8 timestamps
            // yield 7 intervals from shortest to longest.
            List<Long> intervals = new LinkedList<Long>();
            long prevTimestamp = -1;
            for (Long timestamp : timestamps) {
                if (prevTimestamp == -1) {
                    prevTimestamp = timestamp;
                    continue;
                }
                long interval = timestamp - prevTimestamp;
                prevTimestamp = timestamp;
                logger.info("### FrameRateCalculator#calculate interval[{}]", interval);
                //間隔はソート
                int i = 0;
                for (; i < intervals.size(); i++) {
                    if (intervals.get(i) > interval) {
                        break;
                    }
                }
                intervals.add(i, interval);
            }

            // ソート済みの間隔から前後を捨て、残りの平均からfpsを算出
            long sumInterval = 0;
            int cnt = 0;
            // Averages up to range intervals starting at sorted index idx, dropping the idx
            // shortest ones and everything from idx + range onward.
            for (int i = idx; i < intervals.size() && i < idx + range; i++) {
                sumInterval += intervals.get(i);
                cnt++;
            }
            if (cnt > 0) {
                // sumInterval / cnt is integer division in nanoseconds; an average of 33,333,333
                // ns gives 1E9 / 33333333 ≈ 30.0 fps.
                float fps = (float) (1E9 / (sumInterval / cnt));
                if (listener != null) {
                    listener.onFps(fps);
                }
                return true;
            }
            return false;
        }

        /**
         * 計算スレッドへメッセージを送る
         *
         * @param what
         */
        private void sendMessage(int what) {
            // After uninitialize the handler is null, so messages are dropped.
            synchronized (lock) {
                if (handler != null) {
                    Message message = handler.obtainMessage(what);
                    handler.sendMessage(message);
                }
            }
        }

        public boolean addTimestamp(Long texTs) {
            // Once the list is full, further timestamps are refused and false is returned.
            if (capacity > timestamps.size()) {
                logger.info("### FrameRateCalculator#add texTs[{}]", texTs);
                timestamps.add(texTs);
                // The request is sent once, when the last slot is filled.
                if (capacity == timestamps.size()) {
                    // 最大件数になったら計算を要求する
                    sendMessage(1);
                }
                return true;
            }
            return false;
        }

        public boolean initialize(int idx, int range, FpsListener listener) {
            // For the (3, 2) passed by startFpsCalculation, capacity is 2 * 2 + 3 + 1 = 8
            // timestamps.
            this.capacity = range * 2 + idx + 1;
            this.listener = listener;
            synchronized (lock) {
                // The calculation thread is created only while no handler exists; a second
                // initialize reuses it.
                if (handler == null) {
                    HandlerThread handlerThread = new HandlerThread("FrameRateCalcThread");
                    handlerThread.start();
                    logger.info("### FrameRateCalculator#initialize thread start");
                    handler = new Handler(handlerThread.getLooper(), (msg) -> {
                        return FrameRateCalculator.this.calculate(range, idx, msg);
                    });
                }
            }
            return true;
        }

        public void uninitialize() {
            synchronized (lock) {
                if (this.handler != null) {
                    logger.info("### FrameRateCalculator#uninitialize thread quit");
                    // Quitting the looper ends the HandlerThread and discards any pending
                    // calculation message.
                    this.handler.getLooper().quit();
                    this.handler = null;
                }
            }
        }
    }

}

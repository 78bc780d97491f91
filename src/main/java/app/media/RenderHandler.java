/*
 * Runs a dedicated thread that owns an EGL context and draws a shared texture onto a window
 * surface once per signalled frame. create starts the thread and waits until run has reset its
 * state. setEglContext hands over the context, texture and window, then waits until setup has made
 * the new surface current. setTransformMatrix queues one frame per call, and release waits until
 * the loop has exited and EGL is torn down. All handoffs use lock with wait/notifyAll. frameLock
 * guards drawing, and getFrameLock exposes it.
 */
package app.media;

import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;
import android.text.TextUtils;
import android.view.Surface;
import android.view.SurfaceHolder;

import app.gles.EglCore;
import app.util.NanoTimer;

import gl.GLDrawer2D;

import jp.co.draratro.promobile.zero.common.ui.parts.CameraGLView;

import logging.Logger2;
import logging.LoggerFactory;

/**
 * OffScreenにEGLの描画コンテキストを生成し、
 * CameraGLViewのGLスレッドとは独立に
 * Surface/MediaRecorderに対して描画するためのクラス
 */
public final class RenderHandler implements Runnable {
    private static final Logger2 logger = LoggerFactory.getLogger(RenderHandler.class);

    /**
     * Static, so each create call overwrites this value for every instance. run reads it once,
     * when it builds its VideoTimeStamp.
     */
    private static float frameRate;

    private static boolean useTextureTimestamp;

    private final Object lock = new Object();
    private EGLContext eglContext;
    private int textureId = -1;
    private boolean isRecording;
    private Object window;    // Surface/SurfaceTexture/SurfaceHolderへの参照

    private CameraGLView glView;

    private boolean contextReady;
    private EglCore eglCore;
    private EglCore.EglSurface eglSurface;
    private GLDrawer2D renderer;
    private SurfaceTexture surfaceTexture;
    private float[] transform;
    /**
     * Number of frames requested through setTransformMatrix and not yet claimed by run. Each pass
     * of run claims one, so requests are never merged.
     */
    private int pendingFrames;
    private final Object frameLock = new Object();
    /**
     * Passed to VideoTimeStamp as the system timestamp for every frame. It stays 0 until
     * updateStartTime is called.
     */
    private long startTime;

    private boolean paused = false;
    private boolean released;
    private final NanoTimer clock = new NanoTimer();

    private RenderHandler() {
    }

    /**
     * Holding lock while starting the thread means run cannot notify before this thread is
     * waiting, so the returned handler already has its state reset. A null or empty key falls back
     * to the thread name RenderHandler.
     */
    public static RenderHandler create(final String key, float fps, boolean needTextureTimestamp) {
        RenderHandler.frameRate = fps;
        RenderHandler.useTextureTimestamp = needTextureTimestamp;

        final RenderHandler handler = new RenderHandler();
        synchronized (handler.lock) {
            new Thread(handler, !TextUtils.isEmpty(key) ? key : "RenderHandler").start();
            try {
                handler.lock.wait();
            } catch (final InterruptedException e) {
                logger.warn("createHandler exception");
            }
        }
        return handler;
    }

    /**
     * Runs on the render thread with lock held. It drops any earlier EGL state, builds an EglCore
     * sharing eglContext, makes a surface for window current, and wakes the caller of
     * setEglContext.
     */
    private void setup() {
        releaseEgl();

        eglCore = new EglCore(eglContext, false, isRecording);
        eglSurface = eglCore.createSurface(window);
        eglSurface.makeCurrent();

        renderer = new GLDrawer2D();

        window = null;
        lock.notifyAll();
    }

    /**
     * The surface is released before the core that created it. The drawer is released by queueing
     * the call on glView, so that release runs on the view's GL thread.
     */
    private void releaseEgl() {
        if (eglSurface != null) {
            eglSurface.release();
            eglSurface = null;
        }
        if (renderer != null) {
            if (glView != null) {
                final GLDrawer2D oldRenderer = renderer;
                glView.queueEvent(() -> oldRenderer.release());
                renderer = null;
            }
        }
        if (eglCore != null) {
            eglCore.release();
            eglCore = null;
        }
    }

    /**
     * フレームバッファの変換行列をセットする
     */
    public void setTransformMatrix(final float[] matrix) {
        synchronized (lock) {
            if (released) return;
            if (matrix == null) {
                transform = null;
            } else {
                transform = matrix;
            }
            pendingFrames++;
            lock.notifyAll();
        }
    }

    public Object getFrameLock(){
        return frameLock;
    }

    /**
     * Marks the handler released and waits for run to finish teardown. After that, repeated calls
     * and calls to setTransformMatrix or setEglContext return at once.
     */
    public void release() {
        logger.debug("release:");
        synchronized (lock) {
            if (released) return;
            released = true;
            lock.notifyAll();
            try {
                lock.wait();
            } catch (final InterruptedException e) {
                logger.warn("release exception");
            }
        }
    }

    /**
     * グラフィックセッションのEGL描画コンテキストをセットする
     */
    public void setEglContext(final EGLContext sharedContext, final int textureId, SurfaceTexture surfaceTexture, final Object surface, final boolean isRecording, CameraGLView cameraGLView) {
        glView = cameraGLView;
        // Only Surface, SurfaceTexture or SurfaceHolder is accepted. Anything else, including
        // null, throws before any state other than glView changes.
        if (!(surface instanceof Surface)
            && !(surface instanceof SurfaceTexture)
            && !(surface instanceof SurfaceHolder)) {
            throw new RuntimeException("unsupported window type:" + surface);
        }
        synchronized (lock) {
            if (released) return;
            eglContext = sharedContext;
            this.textureId = textureId;
            this.surfaceTexture = surfaceTexture;
            logger.debug("setEglContext TextureID:" + textureId);
            window = surface;
            this.isRecording = isRecording;
            // contextReady makes run call setup on its next pass, and the wait below ends when
            // setup notifies.
            contextReady = true;
            lock.notifyAll();
            try {
                lock.wait();
            } catch (final InterruptedException e) {
                logger.warn("setEglContext exception");
            }
        }
    }

    public void updateStartTime() {
        this.startTime = this.clock.now();
    }

    @Override
    public void run() {
        logger.debug("RenderHandler thread started:");
        VideoTimeStamp videoTimeStamp;
        synchronized (lock) {
            videoTimeStamp = new VideoTimeStamp(frameRate, useTextureTimestamp);
            released = false;
            contextReady = false;
            pendingFrames = 0;
            lock.notifyAll();
        }
        boolean chkSleep;
        // Each pass, under lock, exits if released, performs any pending setup and claims at most
        // one frame. Drawing then happens outside lock, so callers of setTransformMatrix are not
        // held up by GL work.
        for (; ; ) {
            synchronized (lock) {
                if (released) {
                    break;
                }
                if (contextReady) {
                    contextReady = false;
                    // EGLコンテキスト作成要求があれば生成する
                    setup();
                }
                chkSleep = pendingFrames > 0;
                if (chkSleep) {
                    pendingFrames--;
                }
            }
            if (chkSleep) {
                if (eglCore != null) {
                    // textureId starts at -1, so a claimed frame is dropped until a non-negative
                    // texture has been supplied.
                    if (textureId >= 0) {
                        // テクスチャ名が既知の時は自分で描画を行う
                        final boolean valid;
                        long timeStamp;
                        synchronized (frameLock) {
                            // VideoTimeStamp rejects a repeated texture timestamp and a frame that
                            // falls in the slot already emitted; only frames it marks valid are
                            // drawn and swapped.
                            VideoTimeStamp.VideoTimeStampData timeStampData = videoTimeStamp.getTimeStampData(surfaceTexture.getTimestamp(), startTime);
                            valid = timeStampData.isValid();
                            timeStamp = timeStampData.getTimeStamp();
                            if (valid) {
                                eglSurface.makeCurrent();
                                renderer.draw(textureId, transform);
                            }
                        }
                        if (valid) {
                            // Uses the frame-aligned time from VideoTimeStamp, not the raw texture
                            // timestamp.
                            eglSurface.setPresentationTime(timeStamp);
                            eglSurface.swap();
                        } else {
                            logger.info("timeStampData is not valid.");
                        }
                    }
                }
            } else {
                synchronized (lock) {
                    try {
                        // contextReady, pendingFrames or released may have changed while lock was
                        // free. Rechecking them avoids sleeping on a request that is already waiting.
                        if (!contextReady && pendingFrames == 0 && !released) {
                            lock.wait();
                        }
                    } catch (final InterruptedException e) {
                        logger.error(e.getMessage(), e);
                        break;
                    }
                }
            }
        }
        // Reached after release or an interrupt. Setting released here turns later calls into
        // no-ops, and notifyAll wakes the caller of release only after EGL teardown.
        synchronized (lock) {
            released = true;
            releaseEgl();
            lock.notifyAll();
        }
        logger.debug("RenderHandler thread finished:");
    }

}

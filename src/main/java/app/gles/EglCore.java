package app.gles;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

/**
 * An EGL 1.4 display and a GLES 2 context, optionally sharing textures with another context, and
 * the window surfaces drawn with it. A recordable context can draw into a MediaCodec input
 * surface.
 */
public class EglCore {

    /** EGL_RECORDABLE_ANDROID, from the EGL_ANDROID_recordable extension. */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLConfig config;

    /**
     * @param sharedContext context whose textures this one uses, or null for none
     * @param withDepthBuffer true to ask for a 16-bit depth buffer
     * @param recordable true when the surfaces feed a video encoder
     */
    public EglCore(EGLContext sharedContext, boolean withDepthBuffer, boolean recordable) {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (display == EGL14.EGL_NO_DISPLAY) {
            throw new RuntimeException("eglGetDisplay failed");
        }
        final int[] version = new int[2];
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
            display = EGL14.EGL_NO_DISPLAY;
            throw new RuntimeException("eglInitialize failed");
        }
        final int[] attribs = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_DEPTH_SIZE, withDepthBuffer ? 16 : 0,
                recordable ? EGL_RECORDABLE_ANDROID : EGL14.EGL_NONE, 1,
                EGL14.EGL_NONE
        };
        final EGLConfig[] configs = new EGLConfig[1];
        final int[] numConfigs = new int[1];
        if (!EGL14.eglChooseConfig(display, attribs, 0, configs, 0, configs.length, numConfigs, 0)
                || numConfigs[0] <= 0) {
            throw new RuntimeException("eglChooseConfig failed");
        }
        config = configs[0];
        final int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        context = EGL14.eglCreateContext(display, config,
                sharedContext != null ? sharedContext : EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
        checkEglError("eglCreateContext");
    }

    /**
     * A window surface for a Surface, SurfaceTexture or SurfaceHolder.
     */
    public EglSurface createSurface(Object window) {
        final int[] surfaceAttribs = {EGL14.EGL_NONE};
        final EGLSurface surface = EGL14.eglCreateWindowSurface(display, config, window, surfaceAttribs, 0);
        checkEglError("eglCreateWindowSurface");
        if (surface == null || surface == EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("eglCreateWindowSurface returned no surface");
        }
        return new EglSurface(surface);
    }

    /**
     * Frees the context and the display; the surfaces must be released first.
     */
    public void release() {
        if (display != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroyContext(display, context);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(display);
        }
        display = EGL14.EGL_NO_DISPLAY;
        context = EGL14.EGL_NO_CONTEXT;
        config = null;
    }

    private static void checkEglError(String operation) {
        final int error = EGL14.eglGetError();
        if (error != EGL14.EGL_SUCCESS) {
            throw new RuntimeException(operation + ": EGL error 0x" + Integer.toHexString(error));
        }
    }

    /**
     * One window surface of this EGL context.
     */
    public class EglSurface {
        private EGLSurface surface;

        private EglSurface(EGLSurface surface) {
            this.surface = surface;
        }

        public void makeCurrent() {
            if (!EGL14.eglMakeCurrent(display, surface, surface, context)) {
                throw new RuntimeException("eglMakeCurrent failed");
            }
        }

        public void swap() {
            EGL14.eglSwapBuffers(display, surface);
        }

        /**
         * The time in nanoseconds the next swapped frame carries to the encoder.
         */
        public void setPresentationTime(long nsecs) {
            EGLExt.eglPresentationTimeANDROID(display, surface, nsecs);
        }

        public void release() {
            if (surface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(display, surface);
                surface = EGL14.EGL_NO_SURFACE;
            }
        }
    }
}

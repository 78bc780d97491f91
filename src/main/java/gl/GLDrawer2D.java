/*
 * Everything runs against the current GL context: the constructor builds two direct vertex
 * buffers, links the program and looks up its attribute and uniform locations once. initTex makes
 * the texture a SurfaceTexture fills; each draw binds it with the current mvpMatrix (the identity
 * until setRotation or setMatrix) and the caller's texture matrix, draws four vertices as a strip,
 * then unbinds everything. release sets program to -1, after which draw returns at once.
 */
package gl;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws an external OES texture (a camera SurfaceTexture) over the whole viewport with GLES 2.
 * The model-view-projection matrix turns the quad; the texture matrix is the SurfaceTexture's.
 * Create, draw and release on the thread whose GL context is current.
 */
public class GLDrawer2D {

    /**
     * Positions go through uMVPMatrix; texture coordinates go through uTexMatrix, of which only xy
     * reaches the fragment shader.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n"
            + "uniform mat4 uTexMatrix;\n"
            + "attribute highp vec4 aPosition;\n"
            + "attribute highp vec4 aTextureCoord;\n"
            + "varying highp vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "    gl_Position = uMVPMatrix * aPosition;\n"
            + "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n"
            + "}\n";

    /**
     * The extension and samplerExternalOES are needed to sample a GL_TEXTURE_EXTERNAL_OES texture;
     * a plain sampler2D cannot read it.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "varying highp vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
            + "}\n";

    /** Triangle strip over the whole clip space, and the matching texture coordinates. */
    private static final float[] VERTICES = {1.0f, 1.0f, -1.0f, 1.0f, 1.0f, -1.0f, -1.0f, -1.0f};
    /**
     * Each texture corner pairs with the same vertex: clip (1, 1) with (1, 1) and (-1, -1) with
     * (0, 0), so the image is upright before either matrix.
     */
    private static final float[] TEXCOORDS = {1.0f, 1.0f, 0.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f};
    private static final int VERTEX_NUM = 4;
    /**
     * Two floats (x, y) per vertex; the vec4 attributes get z = 0 and w = 1 from GL's defaults.
     */
    private static final int VERTEX_SIZE = 2;

    private final FloatBuffer vertexBuffer;
    private final FloatBuffer texCoordBuffer;
    /**
     * Read on every draw; replaced whole by setRotation or setMatrix.
     */
    private final float[] mvpMatrix = new float[16];
    /**
     * Used in draw whenever the caller passes no texture matrix.
     */
    private final float[] identityMatrix = new float[16];
    /**
     * -1 after release, the value draw and release test.
     */
    private int program;
    private final int mvpMatrixLoc;
    private final int texMatrixLoc;
    private final int positionLoc;
    private final int textureCoordLoc;

    public GLDrawer2D() {
        vertexBuffer = createBuffer(VERTICES);
        texCoordBuffer = createBuffer(TEXCOORDS);
        Matrix.setIdentityM(mvpMatrix, 0);
        Matrix.setIdentityM(identityMatrix, 0);

        program = loadProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        GLES20.glUseProgram(program);
        positionLoc = GLES20.glGetAttribLocation(program, "aPosition");
        textureCoordLoc = GLES20.glGetAttribLocation(program, "aTextureCoord");
        mvpMatrixLoc = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        texMatrixLoc = GLES20.glGetUniformLocation(program, "uTexMatrix");
    }

    /**
     * Creates a texture name bound as GL_TEXTURE_EXTERNAL_OES, for a SurfaceTexture.
     */
    public static int initTex() {
        final int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, tex[0]);
        // External textures accept only clamp-to-edge wrapping and have no mipmaps, hence linear
        // filtering for both sizes.
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // The texture is left bound on the current unit.
        return tex[0];
    }

    public static void deleteTex(int textureId) {
        GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
    }

    /**
     * Turns the quad by the given degrees around the screen axis. A later setMatrix replaces it.
     */
    public void setRotation(float degrees) {
        // setRotateM writes a complete rotation around the z axis, discarding any earlier matrix.
        Matrix.setRotateM(mvpMatrix, 0, degrees, 0.0f, 0.0f, 1.0f);
    }

    /**
     * Sets the whole model-view-projection matrix from matrix[offset .. offset + 15].
     */
    public void setMatrix(float[] matrix, int offset) {
        // matrix needs at least offset + 16 entries, or arraycopy throws.
        System.arraycopy(matrix, offset, mvpMatrix, 0, 16);
    }

    /**
     * Draws the texture with the given texture matrix; null stands for the identity.
     */
    public void draw(int textureId, float[] texMatrix) {
        if (program < 0) {
            return;
        }
        GLES20.glUseProgram(program);
        // Not transposed: the matrices are column-major, as android.opengl.Matrix builds them.
        GLES20.glUniformMatrix4fv(mvpMatrixLoc, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(texMatrixLoc, 1, false, texMatrix != null ? texMatrix : identityMatrix, 0);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);

        // Stride is VERTEX_SIZE * 4 = 8 bytes; the buffers were flipped to position 0, so reading
        // starts at the first vertex.
        GLES20.glVertexAttribPointer(positionLoc, VERTEX_SIZE, GLES20.GL_FLOAT, false, VERTEX_SIZE * 4, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionLoc);
        GLES20.glVertexAttribPointer(textureCoordLoc, VERTEX_SIZE, GLES20.GL_FLOAT, false, VERTEX_SIZE * 4, texCoordBuffer);
        GLES20.glEnableVertexAttribArray(textureCoordLoc);

        // Four strip vertices make the triangles (0, 1, 2) and (1, 2, 3), covering the whole
        // square.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, VERTEX_NUM);

        // Leaves no attribute array, texture or program active for other GL code on the same
        // context.
        GLES20.glDisableVertexAttribArray(positionLoc);
        GLES20.glDisableVertexAttribArray(textureCoordLoc);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        GLES20.glUseProgram(0);
    }

    /**
     * Frees the shader program; draw does nothing afterwards.
     */
    public void release() {
        if (program >= 0) {
            GLES20.glDeleteProgram(program);
        }
        // A second release finds -1 and deletes nothing.
        program = -1;
    }

    private static FloatBuffer createBuffer(float[] values) {
        // GL reads vertex data from native memory, so the buffer is direct and in native byte
        // order, 4 bytes per float.
        final FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values);
        // Sets the limit to the values written and the position back to 0 for GL to read.
        buffer.flip();
        return buffer;
    }

    private static int loadProgram(String vertexSource, String fragmentSource) {
        // A compile error throws before any program object is created.
        final int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        final int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        final int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        // The program keeps the shaders it needs; these names are freed once it is linked.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        final int[] status = new int[1];
        // A link failure deletes the program and throws, so the constructor fails rather than
        // leaving an unusable program.
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            final String info = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            throw new RuntimeException("Could not link program: " + info);
        }
        return program;
    }

    private static int loadShader(int type, String source) {
        final int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        final int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // A zero status means the compile failed; the shader is deleted before throwing, with the
        // log in the message.
        if (status[0] == 0) {
            final String info = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new RuntimeException("Could not compile shader " + type + ": " + info);
        }
        return shader;
    }
}

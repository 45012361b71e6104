/*
 * Draws one texture as a quad covering the whole viewport with OpenGL ES 2.0, sampling it at
 * coordinates moved by a 4x4 matrix the caller gives, either onto framebuffer 0 or into a 2D
 * texture through a framebuffer the encoder owns. The constructor makes the program, the quad
 * buffer and the framebuffer once, and each blit reuses them until release. Every GL call here
 * needs a context current on the calling thread. Static helpers create and delete the textures
 * that feed these draws.
 */
package com.caldetro.natrender;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws a texture through a transform: to the current surface, or into another texture.
 */
public final class GLBlitEncoder {

    /**
     * Positions pass through untouched and only the texture coordinates are transformed. aTexCoord
     * is fed two floats, so GL fills z with 0 and w with 1, which lets the matrix's translation
     * column apply. With the identity matrix, the corner at texture coordinate (1, 1) samples at
     * (1, 1).
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uTransform;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTexCoord = (uTransform * aTexCoord).xy;\n" +
            "}\n";
    /**
     * samplerExternalOES needs the extension line first. This shader only suits textures bound to
     * the external target, which is the target the factory pairs it with.
     */
    private static final String EXTERNAL_FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "uniform samplerExternalOES uTexture;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(uTexture, vTexCoord);\n" +
            "}\n";
    /**
     * Each of the four vertices is x, y, s, t, in triangle-strip order. The first three vertices
     * make the lower-left triangle, and the second, third and fourth make the upper-right one.
     * Together they cover clip space from -1 to 1, while texture coordinates span 0 to 1.
     */
    private static final float[] QUAD = {
            -1f, -1f, 0f, 0f,
             1f, -1f, 1f, 0f,
            -1f,  1f, 0f, 1f,
             1f,  1f, 1f, 1f,
    };

    private final int program;
    /**
     * The target draw binds the source to; it must match the sampler type in the fragment shader.
     */
    private final int target;
    private final FloatBuffer quad;
    /**
     * Made once and reused by every blit into a texture; release deletes it.
     */
    private final int framebuffer;

    private GLBlitEncoder(int target, String fragmentShader) {
        this.target = target;
        this.program = createProgram(VERTEX_SHADER, fragmentShader);
        // Allocates 4 bytes per float, in native order because GL reads the buffer's memory
        // directly. The position is reset to 0 after put so reads start at the first vertex.
        this.quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        this.quad.put(QUAD).position(0);
        int[] ids = new int[1];
        GLES20.glGenFramebuffers(1, ids, 0);
        this.framebuffer = ids[0];
    }

    /**
     * @return an encoder that draws external (camera) textures. Call on a thread with a GL context.
     */
    public static GLBlitEncoder externalBlitEncoder() {
        return new GLBlitEncoder(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, EXTERNAL_FRAGMENT_SHADER);
    }

    public static int getExternalTexture() {
        return createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
    }

    public static int getTexture() {
        return createTexture(GLES20.GL_TEXTURE_2D);
    }

    public static void releaseTexture(int texture) {
        GLES20.glDeleteTextures(1, new int[] { texture }, 0);
    }

    /**
     * Generates one texture name and leaves it bound to target on the active unit. Filtering is
     * linear, and edge clamping makes coordinates past 0 or 1 repeat the border texels instead of
     * wrapping. No storage is allocated here.
     */
    private static int createTexture(int target) {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        GLES20.glBindTexture(target, ids[0]);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return ids[0];
    }

    /**
     * Draws the source texture through the 4x4 transform to the current surface.
     */
    public void blit(int source, float[] transform) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        draw(source, transform);
    }

    /**
     * Draws the source texture through the 4x4 transform into the destination texture.
     */
    public void blit(int source, int destination, float[] transform) {
        // The destination is attached again on each call, so one framebuffer serves any number of
        // destination textures. The attachment is made as GL_TEXTURE_2D, so the destination must
        // be a 2D texture.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, destination, 0);
        draw(source, transform);
        // Restores the default framebuffer so later draws, such as the one-argument blit, reach
        // the surface again.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    private void draw(int source, float[] transform) {
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, source);
        // The sampler reads unit 0, the unit bound just above.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTexture"), 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTransform"), 1, false, transform, 0);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        quad.position(0);
        // A 16-byte stride skips the other two floats of each vertex. Moving the buffer position
        // to 2 before the second pointer starts the texture coordinates at each vertex's third
        // float.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(position);
        quad.position(2);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Disabling both arrays and unbinding the texture afterwards keeps this draw's state from
        // leaking into other users of the context.
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
        GLES20.glBindTexture(target, 0);
    }

    /**
     * Frees the program and framebuffer. Call on the thread that made the encoder.
     */
    public void release() {
        GLES20.glDeleteProgram(program);
        GLES20.glDeleteFramebuffers(1, new int[] { framebuffer }, 0);
    }

    private static int createProgram(String vertexSource, String fragmentSource) {
        int vertex = compile(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragment = compile(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        // Deleting the shaders after linking only marks them; GL frees them once the program
        // itself is deleted in release.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        return program;
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}

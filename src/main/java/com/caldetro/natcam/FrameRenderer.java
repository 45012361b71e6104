package com.caldetro.natcam;

import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.media.Image;
import android.media.ImageReader;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.caldetro.natrender.GLBlitEncoder;
import com.caldetro.natrender.GLRenderContext;
import com.caldetro.natrender.Unmanaged;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Renders camera preview frames to an internal texture and surface
 */
final class FrameRenderer {

    /**
     * Callback for receiving rendered frames
     */
    public static interface Callback {
        /**
         * Callback for delivering a rendered frame
         *
         * @param pixelBuffer Raw pixel buffer in 32-bit RGBA format
         * @param textureID ID of the managed OpenGL ES texture
         * @param width Frame width
         * @param height Frame height
         * @param timestamp Frame timestamp
         */
        public void onFrame (ByteBuffer pixelBuffer, int textureID, int width, int height, long timestamp);
    }

    /**
     * Create a frame renderer
     *
     * @param eglContext Parent EGL context to share from.
     * @param frameWidth Frame width
     * @param frameHeight Frame height
     * @param orientation Camera orientation
     * @param callback Callback to deliver frames in
     * @param callbackHandler Callback handler
     */
    public FrameRenderer (EGLContext eglContext, int frameWidth, int frameHeight, int orientation, Callback callback, Handler callbackHandler) {
        // Create callback
        this.callback = callback;
        this.callbackHandler = callbackHandler;
        // Compute rotation
        this.rotation = rotationForOrientation(orientation);
        // Create pixel buffer
        final int width = rotation % 2 == 0 ? frameWidth : frameHeight;
        // An odd rotation is a quarter turn, so the axes swap: a 1280x720 frame with rotation 1
        // becomes 720 wide and 1280 high.
        final int height = rotation % 2 == 0 ? frameHeight : frameWidth;
        // Four bytes per RGBA pixel at the rotated size, so 720 * 1280 * 4 = 3686400 bytes. The
        // buffer is direct so Unmanaged can address it.
        this.pixelBuffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        // Create image reader and render context
        this.imageReaderThread = new HandlerThread("NatCam Preview Thread");
        this.imageReaderThread.start();
        // The reader uses the rotated size, so each render fills it without scaling. It holds at
        // most two images at once.
        this.imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        this.imageReader.setOnImageAvailableListener(imageReaderCallback, new Handler(this.imageReaderThread.getLooper()));
        // The render context draws into the reader's surface, so each swap yields an Image on the
        // reader thread.
        this.renderContext = new GLRenderContext(eglContext, this.imageReader.getSurface(), false);
        this.renderContext.start();
        // GL work goes through this handler so it runs on the render thread.
        this.handler = new Handler(this.renderContext.getLooper());
        // Create external texture and surface texture
        this.externalTextureID = GLBlitEncoder.getExternalTexture();
        this.surfaceTexture = new SurfaceTexture(externalTextureID);
        this.surface = new Surface(surfaceTexture);
        // Frame callbacks run on the render thread, where the GL context is current for
        // updateTexImage and the blits.
        this.surfaceTexture.setOnFrameAvailableListener(surfaceTextureCallback, this.handler);
        // The camera writes unrotated frames, so the producer buffer keeps the original size and
        // the blit applies the rotation.
        this.surfaceTexture.setDefaultBufferSize(frameWidth, frameHeight);
        // Create frame texture
        this.frameTextureID = GLBlitEncoder.getTexture();
        // Initialize frame encoder
        this.handler.post(new Runnable() { @Override public void run () {
            // Create blit encoder
            blitEncoder = GLBlitEncoder.externalBlitEncoder();
            // Initialize frame sample buffer
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameTextureID);
            // Allocates storage for the frame texture at the rotated size with no initial data. It
            // must run on the render thread.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        }});
    }

    /**
     * Clean up after rendering frames.
     * This should be called when the frame encoder is obsolete to free up resources on the GL and image read threads.
     */
    public void release () {
        // Release resources on the render thread
        handler.post(new Runnable() {
            @Override public void run () {
                // This is posted before quitSafely, so the GL objects are deleted on the render
                // thread while its context still exists.
                GLBlitEncoder.releaseTexture(externalTextureID);
                GLBlitEncoder.releaseTexture(frameTextureID);
                blitEncoder.release();
            }
        });
        // Release everything
        this.surfaceTexture.setOnFrameAvailableListener(null);
        this.surface.release();
        this.surfaceTexture.release();
        this.renderContext.quitSafely();
        // An interrupt is ignored, so release can return before the render thread has finished.
        try { this.renderContext.join(); } catch (InterruptedException ex) {}
        // The reader is closed only after the render thread stops drawing into its surface.
        this.imageReader.setOnImageAvailableListener(null, null);
        this.imageReader.close();
        this.imageReaderThread.quitSafely();
    }

    /**
     * Frame surface
     */
    public Surface surface () {
        return surface;
    }

    /**
     * Surface texture callback.
     * This is invoked when the surface texture has a new frame to process on the render thread.
     */
    private final SurfaceTexture.OnFrameAvailableListener surfaceTextureCallback = new SurfaceTexture.OnFrameAvailableListener() {

        @Override
        public void onFrameAvailable (SurfaceTexture surfaceTexture) {
            // Update the attached texture with the new frame
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(previewTransform);
            // Render to frame texture
            Matrix.translateM(previewTransform, 0, .5f, .5f, 0);
            // Rotates about the texture centre. (rotation - 1) * 90 gives -90, 0, 90 and 180
            // degrees for rotations 0 to 3.
            Matrix.rotateM(previewTransform, 0, (rotation - 1) * 90, 0, 0, 1);
            Matrix.translateM(previewTransform, 0, -.5f, -.5f, 0);
            blitEncoder.blit(externalTextureID, frameTextureID, previewTransform);
            // Render to image reader surface
            Matrix.translateM(previewTransform, 0, .5f, .5f, 0);
            // The matrix still holds the rotation, so the reader image gets the same turn plus a
            // vertical flip about the centre.
            Matrix.scaleM(previewTransform, 0, 1.f, -1.f, 1.f);
            Matrix.translateM(previewTransform, 0, -.5f, -.5f, 0);
            blitEncoder.blit(externalTextureID, previewTransform);
            // Set the EGL presentation time
            renderContext.setPresentationTime(surfaceTexture.getTimestamp());
            // Submit
            renderContext.swapBuffers();
        }
    };

    /**
     * Image reader callback.
     * This is invoked on the image reader thread when a new frame is available.
     */
    private final ImageReader.OnImageAvailableListener imageReaderCallback = new ImageReader.OnImageAvailableListener() {

        @Override
        public void onImageAvailable (ImageReader imageReader) {
            // Acquire the latest frame
            final Image frame = imageReader.acquireLatestImage();
            // acquireLatestImage drops older pending images. It returns null when none is ready.
            if (frame == null) return;
            // Get the RGBA sampler
            final Image.Plane rgba = frame.getPlanes()[0];
            // Transfer across languages
            final ByteBuffer srcBuffer = rgba.getBuffer();
            final int width = frame.getWidth();
            final int height = frame.getHeight();
            // Rows can be padded, so the stride can exceed width * 4 and is passed alongside the
            // width.
            final int rowStride = rgba.getRowStride();
            final long timestamp = frame.getTimestamp();
            // The plane buffer is only valid until the image is closed, so the pixels are copied
            // first.
            Unmanaged.copyFrame(Unmanaged.baseAddress(srcBuffer), width, height, rowStride, Unmanaged.baseAddress(pixelBuffer));
            // Release
            frame.close();
            // Callback
            callbackHandler.post(new Runnable() { @Override public void run () {
                // Every callback receives the same pixelBuffer, and the next image rewrites it.
                callback.onFrame(pixelBuffer, frameTextureID, width, height, timestamp);
            }});
        }
    };

    //region --Orientation--
    /**
     * Compute rotation, in quarter turns, needed to achieve upright frame
     *
     * @param displayOrientation Display orientation
     */
    public static int rotationForOrientation (int displayOrientation) {
        // Orientations other than 1, 2 and 4, including 0, give no rotation.
        int rotation = 0;
        switch (displayOrientation) {
            case 1:     rotation = 1; break;
            case 2:     rotation = 3; break;
            case 4:     rotation = 2; break;
        }
        return rotation;
    }
    //endregion

    //region --Callback--
    /**
     * Rendering callback
     */
    private final Callback callback;
    /**
     * Callback handler
     */
    private final Handler callbackHandler;
    //endregion


    //region --Surface--
    /**
     * Surface texture transform
     */
    private final float[] previewTransform = new float[16];
    /**
     * Opaque external texture
     */
    private final int externalTextureID;
    /**
     * Surface texture
     */
    private final SurfaceTexture surfaceTexture;
    /**
     * Texture surface
     */
    private final Surface surface;
    //endregion


    //region --Video Frame--
    /**
     * Preview orientation
     */
    private final int rotation;
    /**
     * Sampling texture
     */
    private final int frameTextureID;
    /**
     * Latest video frame buffer
     */
    private final ByteBuffer pixelBuffer;
    //endregion


    //region --Threading--
    /**
     * Image reader surface
     */
    private final ImageReader imageReader;
    /**
     * Image reader handler
     */
    private final HandlerThread imageReaderThread;
    /**
     * Render context
     */
    private final GLRenderContext renderContext;
    /**
     * Render handler
     */
    private final Handler handler;
    /**
     * Reference to a blitting encoder
     */
    private GLBlitEncoder blitEncoder;
    //endregion

}

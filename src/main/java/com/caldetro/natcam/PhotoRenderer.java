package com.caldetro.natcam;

import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.media.Image;
import android.media.ImageReader;
import android.opengl.EGLContext;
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
 * Renders camera photo frames using OpenGL ES
 */
final class PhotoRenderer {

    /**
     * Callback for receiving rendered photos
     */
    public static interface Callback {
        /**
         * Callback for delivering a rendered photo
         *
         * @param pixelBuffer Pixel buffer in 32-bit RGBA format
         * @param width Photo width
         * @param height Photo height
         */
        public void onPhoto (ByteBuffer pixelBuffer, int width, int height);
    }

    /**
     * Create a photo renderer
     *
     * @param eglContext Parent EGL context to share from.
     * @param frameWidth Photo width
     * @param frameHeight Photo height
     * @param orientation Camera orientation
     * @param callback Callback to deliver photos in
     * @param callbackHandler Callback handler
     */
    public PhotoRenderer (EGLContext eglContext, int frameWidth, int frameHeight, int orientation, Callback callback, Handler callbackHandler) {
        // Create callback
        this.callback = callback;
        this.callbackHandler = callbackHandler;
        // Compute rotation
        this.rotation = FrameRenderer.rotationForOrientation(orientation);
        // Create pixel buffer
        final int width = this.rotation % 2 == 0 ? frameWidth : frameHeight;
        // An odd rotation swaps the axes: a 4000x3000 photo with rotation 1 is stored 3000 wide
        // and 4000 high.
        final int height = this.rotation % 2 == 0 ? frameHeight : frameWidth;
        // Four bytes per RGBA pixel, so 3000 * 4000 * 4 = 48000000 bytes. The buffer is direct so
        // Unmanaged can address it.
        this.pixelBuffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        // Create image reader and render context
        this.imageReaderThread = new HandlerThread("NatCam Photo Thread");
        this.imageReaderThread.start();
        // Sized to the rotated photo so the render fills it without scaling. It holds at most two
        // images at once.
        this.imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        this.imageReader.setOnImageAvailableListener(imageReaderCallback, new Handler(this.imageReaderThread.getLooper()));
        // The render context draws into the reader's surface, so each swap produces an Image on
        // the reader thread.
        this.renderContext = new GLRenderContext(eglContext, this.imageReader.getSurface(), false);
        this.renderContext.start();
        this.handler = new Handler(this.renderContext.getLooper());
        // Create external texture and surface texture
        this.externalTextureID = GLBlitEncoder.getExternalTexture();
        this.surfaceTexture = new SurfaceTexture(externalTextureID);
        this.surface = new Surface(surfaceTexture);
        // Callbacks run on the render thread, where the GL context is current.
        this.surfaceTexture.setOnFrameAvailableListener(surfaceTextureCallback, this.handler);
        // The camera writes unrotated frames, so the buffer keeps the original size and the blit
        // rotates it.
        this.surfaceTexture.setDefaultBufferSize(frameWidth, frameHeight);
    }

    /**
     * Clean up after rendering frames.
     * This should be called when the frame encoder is obsolete to free up resources on the GL and image read threads.
     */
    public void release () {
        // Release resources on the render thread
        handler.post(new Runnable() {
            @Override public void run () {
                // This is posted before quitSafely, so the texture is deleted on the render thread
                // while its context exists.
                GLBlitEncoder.releaseTexture(externalTextureID);
            }
        });
        // Release everything
        this.surfaceTexture.setOnFrameAvailableListener(null);
        this.surface.release();
        this.surfaceTexture.release();
        this.renderContext.quitSafely();
        // An interrupt is ignored, so release may return before the render thread finishes.
        try { this.renderContext.join(); } catch (InterruptedException ex) {}
        this.imageReader.setOnImageAvailableListener(null, null);
        // The reader is closed only after the render thread stops drawing into its surface.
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
            // Render to image reader surface
            GLBlitEncoder blitEncoder = GLBlitEncoder.externalBlitEncoder();
            Matrix.translateM(previewTransform, 0, .5f, .5f, 0);
            // The rotation and then the flip are applied about the centre in one pass, in the
            // preview's order. For quarter turns their order changes the result.
            Matrix.rotateM(previewTransform, 0, (rotation - 1) * 90, 0, 0, 1);
            Matrix.scaleM(previewTransform, 0, 1.f, -1.f, 1.f);
            Matrix.translateM(previewTransform, 0, -.5f, -.5f, 0);
            blitEncoder.blit(externalTextureID, previewTransform);
            blitEncoder.release();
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
            // This is null when no image is pending.
            if (frame == null) return;
            // Get the RGBA sampler
            final Image.Plane rgba = frame.getPlanes()[0];
            // Transfer across languages
            final ByteBuffer srcBuffer = rgba.getBuffer();
            // Rows can be padded, so rowStride can exceed width * 4.
            final int width = frame.getWidth(), height = frame.getHeight(), rowStride = rgba.getRowStride();
            // The pixels are copied before close, since the plane buffer is invalid afterwards.
            Unmanaged.copyFrame(Unmanaged.baseAddress(srcBuffer), width, height, rowStride, Unmanaged.baseAddress(pixelBuffer));
            // Release
            frame.close();
            // Callback
            callbackHandler.post(new Runnable() { @Override public void run () {
                // Every photo is delivered in the same pixelBuffer.
                callback.onPhoto(pixelBuffer, width, height);
            }});
        }
    };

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


    //region --Photo--
    /**
     * Photo orientation
     */
    private final int rotation;
    /**
     * Photo buffer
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
    //endregion
}

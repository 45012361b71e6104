/*
 * Robolectric tests run the camera plug-in against one registered back camera, with shadows
 * standing in for the camera, its session and the GPU. The shadows share static state.
 * CameraTexture reports cameraTimestamp, and PresentationClock and SwappingEGL keep per render
 * thread the presentation time and window surface, so each swap records that time in swapped and
 * posts a frame. DrawingGLES keeps each draw's matrix in drawn, PlayedSession logs requests and
 * can refuse to repeat, and PaddedImageReader builds padded RGBA images stamped with the swap
 * time. setUp registers the camera, signal fakes a camera frame arriving, and the tests cover
 * queries, format choice, controls, frame and photo delivery, orientation, failure cleanup and row
 * packing.
 */
package com.caldetro.natcam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;
import android.view.Surface;

import com.caldetro.natrender.Unmanaged;
import com.ralverio.companionutil.TestSupport;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** The camera plug-in as the engine calls it, over Robolectric's camera. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { CameraDeviceTest.PaddedImageReader.class, CameraDeviceTest.CameraTexture.class,
        CameraDeviceTest.PresentationClock.class, CameraDeviceTest.SwappingEGL.class,
        CameraDeviceTest.DrawingGLES.class, CameraDeviceTest.PlayedSession.class })
public class CameraDeviceTest {
    // Each image row carries this many extra bytes beyond width × 4; for a width of 1280 the
    // stride is 5136.
    private static final int PADDING = 16;

    /** Presentation times of the frames swapped onto each reader's surface. */
    private static final Map<Surface, Long> swapped = new ConcurrentHashMap<Surface, Long>();
    // These are per thread because each renderer draws on its own thread. The surface captured
    // when a thread creates its window tells that thread's later swaps which reader they feed.
    private static final ThreadLocal<Surface> windowSurface = new ThreadLocal<Surface>();
    private static final ThreadLocal<Long> presentationTime = new ThreadLocal<Long>();
    // The test thread writes this and render threads read it, hence volatile.
    private static volatile long cameraTimestamp;
    /** The transform of the latest draw on each reader's surface. */
    private static final Map<Surface, float[]> drawn = new ConcurrentHashMap<Surface, float[]>();
    /** The session's requests in order: "tag trigger" for a capture, "repeat" for a repeating one. */
    private static final List<String> requests = new CopyOnWriteArrayList<String>();
    // The test thread sets this and the session's caller reads it, hence volatile.
    private static volatile boolean refuseRepeating;

    /** Plays the camera's side of a SurfaceTexture: the timestamp of the frame it wrote. */
    @Implements(SurfaceTexture.class)
    public static class CameraTexture {
        @Implementation
        protected long getTimestamp() {
            // Every texture reports the timestamp most recently given to signal.
            return cameraTimestamp;
        }

        @Implementation
        protected void getTransformMatrix(float[] matrix) {
            // An identity camera transform means any matrix drawn comes only from the plug-in's
            // own rotation and flip.
            android.opengl.Matrix.setIdentityM(matrix, 0);
        }
    }

    /** Plays the GPU: the presentation time set on a render thread goes with its next swap. */
    @Implements(EGLExt.class)
    public static class PresentationClock {
        @Implementation
        protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long time) {
            // The time is kept for the next eglSwapBuffers on this same thread.
            presentationTime.set(time);
            return true;
        }
    }

    /** Plays the GPU: a swap on a render thread posts one image to the surface it draws on. */
    @Implements(EGL14.class)
    public static class SwappingEGL extends ShadowEGL14 {
        @Implementation
        protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attributes, int offset) {
            windowSurface.set((Surface) window);
            return ShadowEGL14.eglCreateWindowSurface(display, config, window, attributes, offset);
        }

        @Implementation
        protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
            Surface window = windowSurface.get();
            // The swap time is recorded under the target surface. Posting an empty canvas then
            // queues one buffer on that reader's surface, as a real swap would.
            swapped.put(window, presentationTime.get());
            window.unlockCanvasAndPost(window.lockCanvas(null));
            return true;
        }
    }

    /** Plays the GPU: records the transform each draw uses, under the surface drawn on. */
    @Implements(GLES20.class)
    public static class DrawingGLES extends ShadowGLES20 {
        @Implementation
        protected static void glUniformMatrix4fv(int location, int count, boolean transpose, float[] value, int offset) {
            // The array is cloned because the caller may reuse it for later draws.
            drawn.put(windowSurface.get(), value.clone());
        }
    }

    /** Plays the camera's session: completes each capture on the caller's looper and can refuse to repeat. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    public static class PlayedSession extends ShadowCameraCaptureSessionImpl {
        @Implementation
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) throws CameraAccessException {
            // The session throws as a camera failure so the failed-start test can see the cleanup.
            if (refuseRepeating) throw new CameraAccessException(CameraAccessException.CAMERA_ERROR);
            requests.add("repeat");
            return 1;
        }

        @Implementation
        protected int capture(final CaptureRequest request, final CameraCaptureSession.CaptureCallback callback, Handler handler) {
            // Each entry is the tag and the AF trigger, so an untagged cancel reads "null"
            // followed by CONTROL_AF_TRIGGER_CANCEL.
            requests.add(request.getTag() + " " + request.get(CaptureRequest.CONTROL_AF_TRIGGER));
            // Completion is posted to the calling thread's looper, so it runs only when that
            // looper is idled, which lets a test order requests against completions.
            if (callback != null) new Handler(Looper.myLooper()).post(() -> callback.onCaptureCompleted(null, request, null));
            return 1;
        }
    }

    /**
     * Plays the GPU at the renderer's reader: each image it hands out is solid RGBA 11 22 33 44 in
     * rows padded with PADDING bytes of 7F, stamped with the time of the swap that made it.
     */
    @Implements(ImageReader.class)
    public static class PaddedImageReader extends ShadowImageReader {
        @RealObject
        private ImageReader reader;

        @Implementation
        protected Image acquireLatestImage() {
            // For 1280×720 the stride is 5136 and the buffer 5136 × 720 bytes.
            final int width = reader.getWidth(), height = reader.getHeight(), stride = width * 4 + PADDING;
            // The timestamp comes from the swap onto this reader's surface, so a frame's time
            // traces back through the presentation time to signal.
            final long timestamp = swapped.get(reader.getSurface());
            final ByteBuffer buffer = ByteBuffer.allocateDirect(stride * height);
            for (int i = 0; i < buffer.capacity(); i++) {
                // Bytes past width × 4 in a row are 7F padding, and the rest cycle 11 22 33 44 by
                // i % 4. The cycle stays aligned to pixels because the stride, width × 4 + 16, is
                // a multiple of 4.
                buffer.put(i, i % stride >= width * 4 ? (byte) 0x7f : (byte) (0x11 * (i % 4 + 1)));
            }
            final Image.Plane plane = new Image.Plane() {
                @Override public int getRowStride() { return stride; }
                @Override public int getPixelStride() { return 4; }
                @Override public ByteBuffer getBuffer() { return buffer; }
            };
            return new Image() {
                @Override public int getFormat() { return PixelFormat.RGBA_8888; }
                @Override public int getWidth() { return width; }
                @Override public int getHeight() { return height; }
                @Override public long getTimestamp() { return timestamp; }
                @Override public int getTransform() { return 0; }
                @Override public int getScalingMode() { return 0; }
                @Override public Plane[] getPlanes() { return new Plane[] { plane }; }
                @Override public void close() { }
            };
        }
    }

    // Each entry holds width, height, packed flag (1 or 0), byte count and timestamp.
    private final List<long[]> frames = new ArrayList<long[]>();
    private final List<int[]> photos = new ArrayList<int[]>();
    private final CameraDevice.Callback callback = new CameraDevice.Callback() {
        @Override
        public void onFrame(ByteBuffer pixels, int textureID, int width, int height, long timestamp) {
            boolean packed = true;
            // A frame counts as packed only if every byte follows the channel cycle, so any 7F
            // padding left in fails it; a 720×1280 frame must hold exactly 3,686,400 such bytes.
            for (int i = 0; i < pixels.capacity(); i++) packed &= pixels.get(i) == (byte) (0x11 * (i % 4 + 1));
            frames.add(new long[] { width, height, packed ? 1 : 0, pixels.capacity(), timestamp });
        }

        @Override
        public void onPhoto(ByteBuffer pixels, int width, int height) {
            photos.add(new int[] { width, height });
        }
    };

    /** Registers one back camera as the device would report it. */
    @Before
    public void setUp() {
        swapped.clear();
        refuseRepeating = false;
        // The activity supplies the context through which the camera service is reached.
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadow.set(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE, true);
        shadow.set(CameraCharacteristics.CONTROL_AWB_LOCK_AVAILABLE, false);
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] { CameraCharacteristics.CONTROL_AF_MODE_OFF, CameraCharacteristics.CONTROL_AF_MODE_AUTO });
        shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] { 4f });
        // A 6.4 × 4.8 mm sensor with a 4 mm lens gives fields of view 2·atan(6.4/8) ≈ 77.3° and
        // 2·atan(4.8/8) ≈ 61.9°.
        shadow.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(6.4f, 4.8f));
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        // A compensation range of −12..12 in steps of 1/6 gives an exposure bias of −2..+2.
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<Integer>(-12, 12));
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 6));
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 0);
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        @SuppressWarnings("unchecked")
        Range<Integer>[] ranges = new Range[] { new Range<Integer>(15, 30), new Range<Integer>(30, 30) };
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, ranges);
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        // Each size is added both as a default output size and as a YUV_420_888 size.
        for (Size size : new Size[] { new Size(1920, 1080), new Size(1280, 720), new Size(640, 480) }) {
            map.addOutputSize(size);
            map.addOutputSize(ImageFormat.YUV_420_888, size);
        }
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        shadowOf((CameraManager) activity.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
    }

    // Reflection reads a private field declared on the owner's exact class, not on a superclass.
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Plays the camera: a frame with this timestamp reaches the renderer's SurfaceTexture. */
    private static void signal(Object renderer, long timestamp) throws Exception {
        cameraTimestamp = timestamp;
        // Invoking SurfaceTexture's private postEventFromNative with a weak reference to the
        // renderer's texture plays a frame-available event.
        Method post = SurfaceTexture.class.getDeclaredMethod("postEventFromNative", WeakReference.class);
        post.setAccessible(true);
        post.invoke(null, new WeakReference<Object>(field(renderer, "surfaceTexture")));
    }

    @Test
    public void devicesAndTheirQueries() {
        CameraDevice[] devices = CameraDevice.getDevices();
        assertEquals(1, devices.length);
        CameraDevice camera = devices[0];
        assertEquals("0", camera.uniqueID());
        assertFalse(camera.isFrontFacing());
        assertTrue(camera.isFlashSupported() && camera.isTorchSupported() && camera.isExposureLockSupported());
        assertTrue(camera.isFocusLockSupported());
        assertFalse(camera.isWhiteBalanceLockSupported());
        assertEquals(Math.toDegrees(2 * Math.atan(6.4 / 8)), camera.horizontalFOV(), 0.01);
        assertEquals(Math.toDegrees(2 * Math.atan(4.8 / 8)), camera.verticalFOV(), 0.01);
        // −12 × 1/6 = −2, and likewise 12 × 1/6 = +2.
        assertEquals(-2f, camera.minExposureBias(), 0.001f);
        assertEquals(2f, camera.maxExposureBias(), 0.001f);
        assertEquals(4f, camera.maxZoomRatio(), 0f);
    }

    @Test
    public void resolutionAndFrameRateChoice() {
        CameraDevice camera = CameraDevice.getDevices()[0];
        // The defaults are expected to be 1280×720 for preview, 1920×1080 for photo, and 30 fps.
        assertEquals(new Size(1280, 720), camera.getPreviewResolution());
        assertEquals(new Size(1920, 1080), camera.getPhotoResolution());
        assertEquals(30, camera.getFramerate());
        // A 700×500 request is expected to land on 1280×720 and 4000×4000 on 1920×1080, while
        // asking for 15 fps leaves 30.
        camera.setPreviewResolution(700, 500);
        assertEquals(new Size(1280, 720), camera.getPreviewResolution());
        camera.setPreviewResolution(4000, 4000);
        assertEquals(new Size(1920, 1080), camera.getPreviewResolution());
        camera.setFramerate(15);
        assertEquals(30, camera.getFramerate());
    }

    @Test
    public void previewDeliversPackedFramesAndTakesControlsAndPhotos() throws Exception {
        final CameraDevice camera = CameraDevice.getDevices()[0];
        camera.startPreview(1, callback);
        TestSupport.idleUntil(camera::isRunning);

        camera.setZoomRatio(2);
        CaptureRequest.Builder preview = (CaptureRequest.Builder) field(camera, "previewBuilder");
        // At zoom 2 the 4000×3000 array crops to 2000×1500, centered: left (4000−2000)/2 = 1000,
        // top (3000−1500)/2 = 750.
        assertEquals(new Rect(1000, 750, 3000, 2250), preview.get(CaptureRequest.SCALER_CROP_REGION));
        assertEquals(2f, camera.getZoomRatio(), 0f);
        camera.setExposureBias(1);
        // A bias of 1 divided by the 1/6 step gives 6 steps.
        assertEquals(6, (int) preview.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
        camera.setExposureLock(true);
        camera.setWhiteBalanceLock(true);
        camera.setTorchEnabled(true);
        assertTrue(camera.getExposureLock() && camera.getWhiteBalanceLock() && camera.getTorchEnabled());
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) preview.get(CaptureRequest.FLASH_MODE));
        camera.setFlashMode(1);
        assertEquals(1, camera.getFlashMode());
        camera.setFocusPoint(0.5f, 0.5f);
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_START, (int) preview.get(CaptureRequest.CONTROL_AF_TRIGGER));
        // A second focus: only its trigger's completion restarts the preview.
        shadowOf(Looper.getMainLooper()).idle();
        requests.clear();
        camera.setFocusPoint(0.5f, 0.5f);
        shadowOf(Looper.getMainLooper()).idle();
        // The expected order is an untagged cancel, then the tagged start, and the repeat only
        // after that start completes.
        assertEquals(Arrays.asList("null " + CaptureRequest.CONTROL_AF_TRIGGER_CANCEL,
                "NATCAM_FOCUS " + CaptureRequest.CONTROL_AF_TRIGGER_START, "repeat"), requests);
        camera.setExposurePoint(0.25f, 0.25f);
        // Point (0.25, 0.25) on 4000×3000 centers at (1000, 750); a 300×300 box around it starts
        // at (850, 600).
        assertArrayEquals(new MeteringRectangle[] { new MeteringRectangle(850, 600, 300, 300, MeteringRectangle.METERING_WEIGHT_MAX - 1) },
                preview.get(CaptureRequest.CONTROL_AE_REGIONS));

        signal(field(camera, "previewRenderer"), 1000L);
        TestSupport.idleUntil(() -> !frames.isEmpty());
        // Width and height arrive swapped as 720×1280, the bytes are packed at 1280 × 720 × 4, and
        // the timestamp 1000 carries through.
        assertArrayEquals(new long[] { 720, 1280, 1, 1280 * 720 * 4, 1000L }, frames.get(0));

        camera.capturePhoto();
        signal(field(camera, "photoRenderer"), 2000L);
        TestSupport.idleUntil(() -> !photos.isEmpty());
        // The photo is also expected with swapped sides, 1080×1920.
        assertArrayEquals(new int[] { 1080, 1920 }, photos.get(0));

        // The reader threads are taken before stopping; each join waits up to 2 s, and both must
        // have ended.
        Thread previewReader = (Thread) field(field(camera, "previewRenderer"), "imageReaderThread");
        Thread photoReader = (Thread) field(field(camera, "photoRenderer"), "imageReaderThread");
        camera.stopPreview();
        assertFalse(camera.isRunning());
        previewReader.join(2000);
        photoReader.join(2000);
        assertFalse(previewReader.isAlive() || photoReader.isAlive());
    }

    @Test
    public void photoIsTurnedAndFlippedLikeThePreview() throws Exception {
        CameraDevice camera = CameraDevice.getDevices()[0];
        camera.startPreview(0, callback);
        TestSupport.idleUntil(camera::isRunning);
        signal(field(camera, "previewRenderer"), 1000L);
        TestSupport.idleUntil(() -> !frames.isEmpty());
        camera.capturePhoto();
        signal(field(camera, "photoRenderer"), 2000L);
        TestSupport.idleUntil(() -> !photos.isEmpty());
        // With an identity camera transform, equal matrices show the photo and preview are turned
        // and flipped the same way.
        float[] preview = drawn.get(((ImageReader) field(field(camera, "previewRenderer"), "imageReader")).getSurface());
        float[] photo = drawn.get(((ImageReader) field(field(camera, "photoRenderer"), "imageReader")).getSurface());
        assertArrayEquals(preview, photo, 1e-5f);
        camera.stopPreview();
    }

    @Test
    public void failedStartClosesTheCameraAndReleasesTheRenderers() throws Exception {
        CameraDevice camera = CameraDevice.getDevices()[0];
        refuseRepeating = true;
        // Threads that exist before the start are subtracted, so only threads startPreview created
        // remain, and all of them must end after the refused repeat.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        camera.startPreview(1, callback);
        final List<Thread> started = new ArrayList<Thread>(Thread.getAllStackTraces().keySet());
        started.removeAll(before);
        assertFalse(started.isEmpty());
        TestSupport.idleUntil(() -> started.stream().noneMatch(Thread::isAlive));
        assertFalse(camera.isRunning());
        // The camera manager shadow's last opened device must report closed.
        Object device = ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastDevice");
        assertTrue((Boolean) ReflectionHelpers.getField(Shadow.extract(device), "closed"));
    }

    @Test
    public void paddedRowsAreCopiedPacked() {
        // The source is two rows of 12 bytes, 8 pixel bytes plus 4 padding, at 2 pixels wide;
        // copyFrame must drop bytes 8–11 and 20–23.
        ByteBuffer source = ByteBuffer.allocateDirect(2 * 12);
        for (int i = 0; i < source.capacity(); i++) source.put(i, (byte) i);
        ByteBuffer packed = ByteBuffer.allocateDirect(2 * 8);
        Unmanaged.copyFrame(Unmanaged.baseAddress(source), 2, 2, 12, Unmanaged.baseAddress(packed));
        byte[] bytes = new byte[16];
        packed.get(bytes);
        assertArrayEquals(new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 12, 13, 14, 15, 16, 17, 18, 19 }, bytes);
    }
}

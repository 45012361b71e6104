/*
 * Wraps one camera2 camera for a Unity plugin. getDevices builds one instance per camera ID, and
 * queries such as field of view, exposure-bias range and lock support read that camera's stored
 * characteristics directly. startPreview opens the camera on a shared background operations thread
 * and puts a FrameRenderer surface and a PhotoRenderer surface into one capture session. Only once
 * the repeating preview request is running does it store the session, both request builders and
 * both renderers in fields. The camera-control setters edit previewBuilder or photoBuilder, and
 * most then resubmit the preview request; apart from the torch, they do nothing while those
 * builders are null. stopPreview closes the camera and clears those fields again.
 */
package com.caldetro.natcam;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;

import com.unity3d.player.UnityPlayer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Instances come only from getDevices, because the constructor is private, so delegateHandler is
 * normally set before any instance exists.
 */
public final class CameraDevice {

    /**
     * These are the interfaces for our callbacks
     */
    public interface Callback {
        /**
         * Relayed from the FrameRenderer built in startPreview, which is given delegateHandler.
         */
        void onFrame (ByteBuffer pixelBuffer, int textureID, int width, int height, long timestamp);
        /**
         * Relayed from the PhotoRenderer built in startPreview; it fires for captures issued by
         * capturePhoto.
         */
        void onPhoto (ByteBuffer pixelBuffer, int width, int height);
    }

    /**
     * Delegate handler
     */

    public static Handler delegateHandler;

    /**
     * These are for our operations thread
     */

    private static final CameraManager cameraManager = (CameraManager)UnityPlayer.currentActivity.getSystemService(Context.CAMERA_SERVICE);

    /**
     * Its looper backs operationsHandler, which receives the openCamera and createCaptureSession
     * callbacks, so the camera-opening work in startPreview continues on this thread rather than
     * on the caller's thread.
     */
    private static final HandlerThread operationsThread = new HandlerThread("NatCam Operations Thread");

    private static final Handler operationsHandler;

    static {
        // The thread must be started before getLooper, because an unstarted HandlerThread has no
        // looper to return.
        operationsThread.start();
        operationsHandler = new Handler(operationsThread.getLooper());
    }

    /**
     * Static function for enumerating device cameras
     */

    public static CameraDevice[] getDevices() {
        // Set handler
        if (delegateHandler == null)
            delegateHandler = new Handler(Looper.myLooper() == null ? Looper.getMainLooper() : Looper.myLooper());
        // delegateHandler was set above only if it was null, so the first caller's looper wins; a
        // caller's thread without a looper falls back to the main looper.
        CameraDevice[] devices;
        try {
            // A CameraAccessException from the list or from any one camera's characteristics
            // discards every device built so far and yields an empty array.
            String[] cameraIds = cameraManager.getCameraIdList();
            devices = new CameraDevice[cameraIds.length];
            for (int i = 0; i < cameraIds.length; i++)
                devices[i] = new CameraDevice(cameraIds[i], cameraManager.getCameraCharacteristics(cameraIds[i]));
        } catch (CameraAccessException ex) {
            Log.e("Unity", "NatCam Error: Failed to inspect device for cameras", ex);
            devices = new CameraDevice[0];
        }
        return devices;
    }

    /**
     * Accessor to android.hardware.camera2.CameraDevice identifier.
     * Return the current value of the underlying camera2 object identifier.
     */
    public String uniqueID () {
        return cameraId;
    }

    /**
     * Check if camera device is front-facing.
     * Return true if the device's camera is front-facing.
     */
    public boolean isFrontFacing () {
        // The Integer key is unboxed into an int here.
        int facing = characteristics.get(CameraCharacteristics.LENS_FACING);
        return facing == CameraCharacteristics.LENS_FACING_FRONT;
    }

    /**
     * Check if camera device has a flash unit.
     * Return true if the device's camera has a flash unit.
     */
    public boolean isFlashSupported () {
        return characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
    }

    /**
     * Check if camera device has a torch.
     * Return true if the device's camera has a built-in torch.
     */
    public boolean isTorchSupported () {
        // Torch support is reported as the same value as flash availability.
        return isFlashSupported();
    }

    /**
     * Check if camera device supports exposure lock.
     * Return true if the device's camera supports exposure lock.
     */
    @TargetApi(23)
    public boolean isExposureLockSupported () {
        // The SDK check runs first, so the API 23 key is never read on older versions.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && characteristics.get(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE);
    }

    /**
     * Check if camera device supports focus lock.
     * Return true if the device's camera supports focus lock.
     */
    public boolean isFocusLockSupported () {
        // A lock counts as supported when AF mode OFF is available, because setFocusLock locks
        // focus by switching to that mode.
        int[] modes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        if (modes != null)
            for (int mode : modes)
                if (mode == CameraCharacteristics.CONTROL_AF_MODE_OFF)
                    return true;
        return false;
    }

    /**
     * Check if camera device supports white balance lock.
     * Return true if the device's camera supports white balancing lock.
     */
    @TargetApi(23)
    public boolean isWhiteBalanceLockSupported () {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && characteristics.get(CameraCharacteristics.CONTROL_AWB_LOCK_AVAILABLE);
    }

    public float horizontalFOV () {
        float maxfocalLength = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)[0];
        SizeF size = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        // This is the pinhole angle 2·atan(w / 2f), using the first listed focal length. For
        // example, a sensor 4.8 mm wide with f = 4.0 mm gives 2·atan(0.6) ≈ 61.9 degrees.
        double angle = 2.0 * Math.atan(size.getWidth() / (maxfocalLength * 2.0));
        return (float)Math.toDegrees(angle);
    }

    public float verticalFOV () {
        float maxfocalLength = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)[0];
        SizeF size = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        // This is the same formula as horizontalFOV, using the sensor's physical height.
        double angle = 2.0 * Math.atan(size.getHeight() / (maxfocalLength * 2.0));
        return (float)Math.toDegrees(angle);
    }

    public float minExposureBias () {
        Range<Integer> range = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        Rational step = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
        // The compensation range is in steps, so it is scaled by the step size. For example, a
        // range of [-12, 12] with a step of 1/6 gives -2.0 here and 2.0 in maxExposureBias.
        return (float)(range.getLower() * step.doubleValue());
    }

    public float maxExposureBias () {
        Range<Integer> range = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        Rational step = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
        return (float)(range.getUpper() * step.doubleValue());
    }

    public float maxZoomRatio () {
        // setZoomRatio divides the active sensor width and height by its ratio, so this is the
        // largest ratio the camera reports for that crop.
        return characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
    }

    public Size getPreviewResolution () {
        return previewSize;
    }

    public void setPreviewResolution (int width, int height) {
        // The renderers are sized from previewSize only in startPreview, so a change takes effect
        // at the next start.
        previewSize = closestResolution(configurationMap.getOutputSizes(SurfaceTexture.class), width, height);
        Log.v("Unity", "NatCam: Changed camera "+cameraId+" preview resolution to "+previewSize.toString());
    }

    public Size getPhotoResolution () {
        return photoSize;
    }

    public void setPhotoResolution (int width, int height) {
        // Photo sizes come from the YUV_420_888 outputs; like the preview size, the photo size is
        // read only when startPreview builds the PhotoRenderer.
        photoSize = closestResolution(configurationMap.getOutputSizes(ImageFormat.YUV_420_888), width, height);
        Log.v("Unity", "NatCam: Changed camera "+cameraId+" photo resolution to "+photoSize.toString());
    }

    public int getFramerate () {
        // Only the upper bound of the chosen range is reported.
        return framerate.getUpper();
    }

    public void setFramerate (int rate) {
        Range<Integer>[] ranges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        framerate = ranges[0];
        // The loss is the distance to the upper bound minus the range's width, so wider ranges win
        // ties on distance. For example, with rate 30, [15,30] scores 0 - 15 = -15 and [30,30]
        // scores 0, so [15,30] is chosen.
        int bestLoss = Math.abs(rate - framerate.getUpper()) - (framerate.getUpper() - framerate.getLower());
        for (int i = 1; i < ranges.length; i++) {
            Range<Integer> current = ranges[i];
            int loss = Math.abs(rate - current.getUpper()) - (current.getUpper() - current.getLower());
            if (loss < bestLoss)
            {
                framerate = ranges[i];
                bestLoss = loss;
            }
        }
        // framerate is applied to the preview request only in onConfigured, so changing it while
        // running does not alter the live preview.
        Log.d("Unity", "NatCam: Changed camera "+cameraId+" framerate to "+framerate.toString()); // DEBUG
    }

    public float getExposureBias () {
        if (previewBuilder != null) {
            Integer bias = previewBuilder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);
            // The builder stores a step index, which is converted back to the bias by multiplying
            // by the step. For example, index 3 with a step of 1/6 reads as 0.5.
            return bias != null ? characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP).floatValue() * bias : 0;
        }
        return 0;
    }

    public void setExposureBias (int bias) {
        if (previewBuilder != null) {
            float step = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP).floatValue();
            // The integer bias is divided by the step and truncated to an index. For example, bias
            // 1 with a step of 1/6 stores index 6.
            previewBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, (int)(bias / step));
            try {
                // Resubmitting the repeating request is what makes the builder change reach the
                // live preview.
                captureSession.setRepeatingRequest(previewBuilder.build(), null, null);
            } catch (CameraAccessException ex) {
                Log.e("Unity", "NatCam Error: Failed to set camera "+cameraId+" exposure bias", ex);
            }
        }
    }

    public boolean getExposureLock () {
        if (previewBuilder != null) {
            Boolean lock = previewBuilder.get(CaptureRequest.CONTROL_AE_LOCK);
            // A lock key that was never set reads as unlocked.
            return lock != null ? lock : false;
        }
        return false;
    }

    public void setExposureLock (boolean lock) {
        if (previewBuilder != null) {
            previewBuilder.set(CaptureRequest.CONTROL_AE_LOCK, lock);
            try {
                captureSession.setRepeatingRequest(previewBuilder.build(), null, null);
            } catch (CameraAccessException ex) {
                Log.e("Unity", "NatCam Error: Failed to set camera "+cameraId+" exposure lock", ex);
            }
        }
    }

    public void setExposurePoint (float x, float y) {
        if (previewBuilder != null) {
            // Create metering rectangle
            Rect sensorRect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            // x and y scale the active sensor array, so 0 to 1 spans it. For example, 0.5, 0.5 on
            // a 4000×3000 array gives the point 2000, 1500.
            float touchX = x * sensorRect.width();
            float touchY = y * sensorRect.height();
            // This builds a 300×300 box centred on the touch, with its left and top clamped at 0.
            // In the example above, its corner is at 1850, 1350, and its weight is one below the
            // maximum.
            MeteringRectangle exposureAreaTouch = new MeteringRectangle((int)Math.max(touchX - 150, 0), (int)Math.max(touchY - 150, 0), 300, 300, MeteringRectangle.METERING_WEIGHT_MAX - 1);
            // Update metering
            if (characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE) > 0)
                previewBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[] { exposureAreaTouch });
            // The AF mode is also switched to AUTO, and it stays AUTO in previewBuilder for later
            // resubmits.
            previewBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
            previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);
            // Issue exposure trigger event
            try {
                // This is a one-off capture rather than a new repeating request. The regions
                // remain in the builder, so any later resubmit carries them.
                captureSession.capture(previewBuilder.build(), null, null);
            } catch (CameraAccessException ex) {
                Log.e("Unity", "NatCam Error: Failed to issue camera "+cameraId+" focus event", ex);}
        }
    }

    public int getFlashMode () {
        if (photoBuilder != null) {
            Integer mode = photoBuilder.get(CaptureRequest.CONTROL_AE_MODE);
            // AE mode ON maps to 0, ON_ALWAYS_FLASH maps to 1, and anything else, an unset key, or
            // no builder reads as 2.
            return mode != null ? (mode == CameraMetadata.CONTROL_AE_MODE_ON ? 0 : (mode == CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH ? 1 : 2)) : 2;
        }
        return 2;
    }

    public void setFlashMode (int mode) {
        if (photoBuilder != null) {
            // Only photoBuilder changes and no request is sent, so the mode applies at the next
            // capturePhoto. Values outside 0 to 2 are ignored.
            switch (mode) {
                case 0:
                    photoBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
                    break;
                case 1:
                    photoBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
                    break;
                case 2:
                    photoBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH);
                    break;
                default:
                    break;
            }
        }
    }

    public boolean getFocusLock () {
        if (previewBuilder != null) {
            Integer focusMode = previewBuilder.get(CaptureRequest.CONTROL_AF_MODE);
            // AF mode OFF is read as locked, and an unset mode as unlocked. With no preview
            // running, the method reports true.
            return focusMode != null ? focusMode == CameraCharacteristics.CONTROL_AF_MODE_OFF : false;
        }
        return true;
    }

    public void setFocusLock (boolean lock) {
        if (previewBuilder != null) {
            // Locking freezes focus by turning AF off. Unlocking restores continuous-picture AF
            // rather than any earlier mode.
            int afMode = lock ? CameraCharacteristics.CONTROL_AF_MODE_OFF : CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
            previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, afMode);
            try {
                captureSession.setRepeatingRequest(previewBuilder.build(), null, null);
            } catch (CameraAccessException ex) {
                Log.e("Unity", "NatCam Error: Failed to set camera "+cameraId+" focus lock", ex);
            }
        }
    }

    public void setFocusPoint (float x, float y) {
        if (previewBuilder != null) {
            // Create focus area rectangle
            Rect sensorRect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            final float touchX = x * sensorRect.width();
            final float touchY = y * sensorRect.height();
            MeteringRectangle focusAreaTouch = new MeteringRectangle((int)Math.max(touchX - 150, 0), (int)Math.max(touchY - 150, 0), 300, 300, MeteringRectangle.METERING_WEIGHT_MAX - 1);
            // Set focus capture callback
            final Integer currentFocusMode = previewBuilder.get(CaptureRequest.CONTROL_AF_MODE);
            // Both captures below use this callback. The tag check makes only the tagged trigger
            // capture clear the trigger, restore the AF mode and restart the repeating preview.
            CameraCaptureSession.CaptureCallback captureCallbackHandler = new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted (CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                    super.onCaptureCompleted(session, request, result);
                    // Check if this is the focus event
                    if ("NATCAM_FOCUS".equals(request.getTag())) {
                        // Reset AF trigger
                        previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, null);
                        // If no AF mode was set before the tap, the AUTO mode set for the trigger
                        // stays in the builder.
                        if (currentFocusMode != null)
                            previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, currentFocusMode);
                        // Restart preview
                        try {
                            captureSession.setRepeatingRequest(previewBuilder.build(), null, null);
                        } catch (CameraAccessException ex) {
                            Log.e("Unity", "NatCam Error: Failed to restart camera "+cameraId+" preview after focus event", ex);}
                    }
                }
                @Override
                public void onCaptureFailed (CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                    super.onCaptureFailed(session, request, failure);
                    // A failure is only logged. The repeating preview is resumed solely from
                    // onCaptureCompleted.
                    Log.e("Unity", "NatCam Error: Failed to focus camera "+cameraId+" with error: "+failure);
                }
            };
            // Stop preview request
            try {
                // The repeating preview stays stopped from here until the tagged capture
                // completes.
                captureSession.stopRepeating();
            } catch (CameraAccessException ex) {
                Log.e("Unity", "NatCam Error: Failed to stop camera "+cameraId+" preview for focus event", ex); return;
            }
            // Cancel current AF trigger. The tag left by an earlier focus event is cleared, so only
            // the trigger below restarts the preview.
            previewBuilder.setTag(null);
            // The cancel request clears any AF sweep still running before the new regions are
            // applied.
            previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
            previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
            // Issue the cancel request
            try {
                // This request carries a null tag, so its completion is ignored by the callback.
                captureSession.capture(previewBuilder.build(), captureCallbackHandler, null);
            } catch (CameraAccessException ex) {
                // Returning here leaves the repeating preview stopped.
                Log.e("Unity", "NatCam Error: Failed to reset camera "+cameraId+" control mode for focus event", ex); return;
            }
            // Update metering
            if (characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF) > 0)
                previewBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[] { focusAreaTouch });
            // The trigger request uses AUTO AF with a START trigger. On completion, the callback
            // puts the previous mode back.
            previewBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
            previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);
            previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
            previewBuilder.setTag("NATCAM_FOCUS");
            // Issue focus trigger event
            try {
                captureSession.capture(previewBuilder.build(), captureCallbackHandler, null);
            } catch (CameraAccessException ex) {
                Log.e("Unity", "NatCam Error: Failed to issue camera "+cameraId+" focus event", ex);}
        }
    }

    /**
     * This caches the last torch state that was applied successfully; it changes only after a call
     * succeeds.
     */
    private boolean torchEnabled;

    public boolean getTorchEnabled () {
        return torchEnabled;
    }

    @TargetApi(23)
    public void setTorchEnabled (boolean enabled) {
        if (previewBuilder != null) {
            // While a session runs, the torch is driven through the preview request's flash mode.
            int mode = enabled ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF;
            previewBuilder.set(CaptureRequest.FLASH_MODE, mode);
            try {
                captureSession.setRepeatingRequest(previewBuilder.build(), null, null);
                torchEnabled = enabled;
            } catch (CameraAccessException ex) {
                Log.e("Unity", "NatCam Error: Failed to set camera "+cameraId+" focus lock", ex);
            }
        } 
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // Without a session, API 23+ uses CameraManager's torch mode. Below API 23 nothing
                // happens and torchEnabled keeps its value.
                cameraManager.setTorchMode(cameraId, enabled);
                torchEnabled = enabled;
            } catch (CameraAccessException ex) {
                Log.e("Unity", "NatCam Error: Failed to set camera "+cameraId+" torch mode", ex);
            }
        }
    }

    public boolean getWhiteBalanceLock () {
        if (previewBuilder != null) {
            Boolean lock = previewBuilder.get(CaptureRequest.CONTROL_AWB_LOCK);
            return lock != null ? lock : false;
        }
        return false;
    }

    public void setWhiteBalanceLock (boolean lock) {
        if (previewBuilder != null) {
            previewBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, lock);
            try {
                captureSession.setRepeatingRequest(previewBuilder.build(), null, null);
            } catch (CameraAccessException ex) {
                Log.e("Unity", "NatCam Error: Failed to set camera "+cameraId+" white balance lock", ex);
            }
        }
    }

    public float getZoomRatio () {
        if (previewBuilder != null) {
            Rect sensorRect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            Rect previewRect = previewBuilder.get(CaptureRequest.SCALER_CROP_REGION);
            // The ratio is the sensor width over the crop width. For example, 4000 / 2000 reads as
            // 2, and no crop reads as 1.
            return previewRect != null ? (float)sensorRect.width() / previewRect.width() : 1;
        }
        return 1;
    }

    public void setZoomRatio (float ratio) {
        if (previewBuilder != null) {
            Rect sensorRect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            // The crop is centred. For example, a 4000×3000 array at ratio 2 gives a 2000×1500
            // crop offset by 1000, 750, which is Rect(1000, 750, 3000, 2250).
            float cropWidth = sensorRect.width() / ratio;
            float cropHeight = sensorRect.height() / ratio;
            float cropOffsetX = (sensorRect.width() - cropWidth) / 2;
            float cropOffsetY = (sensorRect.height() - cropHeight) / 2;
            Rect cropRect = new Rect((int)cropOffsetX, (int)cropOffsetY, (int)(cropOffsetX + cropWidth), (int)(cropOffsetY + cropHeight));
            previewBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRect);
            // The photo request gets the same crop so that stills match the zoomed preview; it
            // takes effect at the next capturePhoto.
            photoBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRect);
            try {
                captureSession.setRepeatingRequest(previewBuilder.build(), null, null);
            } catch (CameraAccessException ex) {
                Log.e("Unity", "NatCam Error: Failed to set camera "+cameraId+" zoom", ex);
            }
        }
    }

    public boolean isRunning () {
        // previewRenderer is assigned only after the repeating preview starts in onConfigured, so
        // this stays false while the camera is still opening and after a failed start.
        return previewRenderer != null;
    }

    /**
     * The method must be called on a thread with a current EGL context, because both renderers are
     * built from it. Its camera work finishes later on the operations thread, and the fields (and
     * so isRunning) are set only once the preview is running.
     */
    public void startPreview (int rotation, final Callback delegate) {
        // Grab current GL context to share with the frame renderers
        EGLContext eglContext = EGL14.eglGetCurrentContext();
        // Create frame renderers
        final FrameRenderer previewRenderer = new FrameRenderer(eglContext, previewSize.getWidth(), previewSize.getHeight(), rotation, new FrameRenderer.Callback() {
            @Override
            public void onFrame(ByteBuffer pixelBuffer, int textureID, int width, int height, long timestamp) {
                delegate.onFrame(pixelBuffer, textureID, width, height, timestamp);
            }
        }, delegateHandler);
        final PhotoRenderer photoRenderer = new PhotoRenderer(eglContext, photoSize.getWidth(), photoSize.getHeight(), rotation, new PhotoRenderer.Callback() {
            @Override
            public void onPhoto(ByteBuffer pixelBuffer, int width, int height) {
                delegate.onPhoto(pixelBuffer, width, height);
            }
        }, delegateHandler);
        // Start camera
        try {
            // The renderers already exist here, so every failure path below has to release them
            // through abandon.
            cameraManager.openCamera(cameraId, new android.hardware.camera2.CameraDevice.StateCallback() {
                @Override
                public void onOpened(android.hardware.camera2.CameraDevice camera) {
                    // Build capture requests
                    final CaptureRequest.Builder previewBuilder, photoBuilder;
                    try {
                        // Preview and still templates give the two builders different defaults.
                        // Each builder targets only its own renderer's surface.
                        previewBuilder = camera.createCaptureRequest(android.hardware.camera2.CameraDevice.TEMPLATE_PREVIEW);
                        photoBuilder = camera.createCaptureRequest(android.hardware.camera2.CameraDevice.TEMPLATE_STILL_CAPTURE);
                    } catch (CameraAccessException ex) {
                        Log.e("Unity", "NatCam Error: Camera "+cameraId+" failed to build preview session", ex);
                        // A builder failure closes the camera and frees the renderers without
                        // touching any field.
                        abandon(camera);
                        return;
                    }
                    previewBuilder.addTarget(previewRenderer.surface());
                    photoBuilder.addTarget(photoRenderer.surface());
                    // Configure capture session
                    try {
                        // Both surfaces must be declared in the session so that capturePhoto can
                        // later target the photo renderer's surface in the same session.
                        camera.createCaptureSession(Arrays.asList(previewRenderer.surface(), photoRenderer.surface()), new CameraCaptureSession.StateCallback() {
                            @Override
                            public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                                // Set auto mode and start preview
                                previewBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
                                // Auto control and the framerate chosen by setFramerate are
                                // applied only at this point.
                                previewBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, framerate);
                                try {
                                    cameraCaptureSession.setRepeatingRequest(previewBuilder.build(), null, null);
                                    // The fields are assigned only after setRepeatingRequest
                                    // succeeds, which keeps the setters as no-ops and isRunning
                                    // false until then.
                                    captureSession = cameraCaptureSession;
                                    CameraDevice.this.previewBuilder = previewBuilder;
                                    CameraDevice.this.photoBuilder = photoBuilder;
                                    CameraDevice.this.previewRenderer = previewRenderer;
                                    CameraDevice.this.photoRenderer = photoRenderer;
                                    Log.v("Unity", "NatCam: Camera "+cameraId+" started preview");
                                } catch (CameraAccessException ex) {
                                    Log.e("Unity", "NatCam Error: Camera "+cameraId+" failed to start preview", ex);
                                    abandon(camera);
                                }
                            }
                            @Override
                            public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                                Log.e("Unity", "NatCam Error: Failed to configure capture session to start preview");
                                abandon(camera);
                            }
                        }, operationsHandler);
                    } catch (CameraAccessException ex) {
                        Log.e("Unity", "NatCam Error: Failed to create capture session to start preview", ex);
                        abandon(camera);
                    }
                }
                /**
                 * After a failed start: closes the camera and releases both renderers, which no
                 * field holds yet.
                 */
                private void abandon(android.hardware.camera2.CameraDevice camera) {
                    camera.close();
                    previewRenderer.release();
                    photoRenderer.release();
                }
                @Override
                public void onDisconnected(android.hardware.camera2.CameraDevice camera) {
                    // Only the device is closed. The session, builders and renderers stay in the
                    // fields.
                    camera.close();}
                @Override
                public void onError(android.hardware.camera2.CameraDevice camera, int error) {
                    camera.close();
                    // Like onDisconnected, this closes the device but leaves the fields and
                    // renderers as they are.
                    Log.e("Unity", "NatCam Error: Active camera encountered error:" + error);
                }
            }, operationsHandler);
        } catch (CameraAccessException ex) {
            Log.e("Unity", "NatCam Error: Failed to acquire camera "+cameraId, ex);
        } catch (SecurityException ex) {
            // openCamera throws SecurityException when the app lacks the camera permission. The
            // renderers created above are not released on either catch path.
            Log.e("Unity", "NatCam Error: Failed to acquire camera "+cameraId+" due to permissions error", ex);
        }
    }

    /**
     * This expects a running preview, because it dereferences captureSession and both renderers
     * directly.
     */
    public void stopPreview () {
        // Close camera
        try {
            captureSession.stopRepeating();
            // The device is reached through the session, since no field holds the opened camera.
            captureSession.getDevice().close();
            Log.v("Unity", "NatCam: Camera "+cameraId+" stopped preview");
        } catch (CameraAccessException ex) {
            Log.e("Unity", "NatCam Error: Camera "+cameraId+" failed to stop preview", ex);
        }
        // Release renderers
        previewRenderer.release();
        photoRenderer.release();
        // Nullify capture session, renderers, and builders
        captureSession = null;
        // Clearing the builders turns the setters back into no-ops, and clearing previewRenderer
        // makes isRunning false.
        previewBuilder = null;
        photoBuilder = null;
        previewRenderer = null;
        photoRenderer = null;
    }

    /**
     * This expects a running preview. The result arrives through the PhotoRenderer surface and
     * reaches the delegate's onPhoto.
     */
    public void capturePhoto () {
        try {
            // The scene mode is written into photoBuilder and stays there for every later photo.
            photoBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_STEADYPHOTO);
            captureSession.capture(photoBuilder.build(), null, null);
        } catch (CameraAccessException ex) {
            Log.e("Unity", "NatCam Error: Camera "+cameraId+" failed to capture photo", ex);
        }
    }

    /**
     * Private constructor and helpers
     */

    private final String cameraId;

    private final CameraCharacteristics characteristics;

    /**
     * This is the source of the output sizes that the resolution setters choose from.
     */
    private final StreamConfigurationMap configurationMap;

    /**
     * Defaults are set here so that startPreview has sizes and a framerate even if no setter is
     * called.
     */
    private CameraDevice (String cameraId, CameraCharacteristics characteristics) {
        this.cameraId = cameraId;
        this.characteristics = characteristics;
        this.configurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        setPreviewResolution(1280, 720);
        // Unless some output reaches 9999 on both sides, closestResolution falls back to the first
        // reported YUV size.
        setPhotoResolution(9999, 9999);
        setFramerate(30);
    }

    /**
     * This picks the smallest-area size that is at least width×height. For example, choices
     * 1920×1080, 1280×720 and 640×480 with a target of 1280×720 leave two candidates, and 1280×720
     * wins. If no size is large enough, choices[0] is returned, so choices must be non-empty.
     */
    private static Size closestResolution (Size[] choices, int width, int height) {
        List<Size> bigEnough = new ArrayList<>();
        for (Size option : choices) {
            if (option.getWidth() >= width && option.getHeight() >= height)
                bigEnough.add(option);
        }
        return (bigEnough.size() == 0) ? choices[0] : Collections.min(bigEnough, new Comparator<Size>() {
            @Override
            public int compare(Size lhs, Size rhs) {
                // The widths and heights are widened to long before multiplying. signum reduces
                // the area difference to -1, 0 or 1 for the comparator.
                return Long.signum((long)lhs.getWidth() * lhs.getHeight() - (long)rhs.getWidth() * rhs.getHeight());
            }
        });
    }

    /**
     * Member variables
     */
    private Size previewSize, photoSize;

    /**
     * This is chosen by setFramerate from the camera's target FPS ranges and read only when the
     * session is configured.
     */
    private Range<Integer> framerate;

    /**
     * This is non-null only from a successful onConfigured until stopPreview.
     */
    private CameraCaptureSession captureSession;

    /**
     * Both builders are set together with captureSession, and null is what makes the setters skip
     * their work.
     */
    private CaptureRequest.Builder previewBuilder, photoBuilder;

    /**
     * The renderer is owned from its assignment until stopPreview releases it.
     */
    private FrameRenderer previewRenderer;

    /**
     * Like previewRenderer, this is released and cleared only in stopPreview.
     */
    private PhotoRenderer photoRenderer;

}

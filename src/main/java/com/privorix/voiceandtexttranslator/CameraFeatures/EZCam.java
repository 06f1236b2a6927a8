/*
 * Runs camera2 as a chain of steps that fill this object's fields in order: selectCamera picks the
 * id and builds a JPEG ImageReader, open waits for the TextureView's surface, openCamera opens the
 * device, and createSession builds the preview request and a session over the preview surface and
 * the reader's surface. Once the session is configured onCameraReady fires, and only then can
 * startPreview, stopPreview, the flash methods and takePicture run, since they use captureSession
 * and previewRequest. Still frames come back through the reader's listener to onPicture, and
 * saveImage writes one to a file and closes it. Every failure inside these steps goes to
 * callback.onError instead of being thrown, except in the flash methods.
 */
package com.privorix.voiceandtexttranslator.CameraFeatures;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A small wrapper around camera2: shows a camera's preview in a TextureView and takes JPEG
 * pictures. The camera's callbacks and EZCamCallback run on the main thread.
 */
public class EZCam {
    private final CameraManager cameraManager;
    /**
     * Camera, session and reader callbacks are all posted to this main-looper handler, so the
     * fields are only touched from the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Must be set before any other call, because every error path calls it without a null check.
     */
    private EZCamCallback callback;
    /**
     * cameraId and imageReader come from selectCamera, previewTexture from open, cameraDevice from
     * onOpened, and previewRequest and captureSession from createSession, in that order.
     */
    private String cameraId;
    private ImageReader imageReader;
    private SurfaceTexture previewTexture;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    /**
     * Kept so later setting and flash changes can be rebuilt into the repeating request.
     */
    private CaptureRequest.Builder previewRequest;

    public EZCam(Context context) {
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    public void setCameraCallback(EZCamCallback callback) {
        this.callback = callback;
    }

    public List<String> getCamerasList() {
        try {
            // On failure the error is reported and an empty list is returned, so callers never get
            // null.
            return Arrays.asList(cameraManager.getCameraIdList());
        } catch (CameraAccessException e) {
            callback.onError(e.getMessage());
            return Collections.emptyList();
        }
    }

    /**
     * Chooses the camera and prepares a reader for its largest JPEG size.
     */
    public void selectCamera(String id) {
        cameraId = id;
        try {
            StreamConfigurationMap map = cameraManager.getCameraCharacteristics(id)
                    .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // Collections.max picks the size ranked highest by CompareSizesByArea; it throws
            // NoSuchElementException when the camera lists no JPEG sizes. With CameraHost's single
            // 640x480 entry, that is the reader's size.
            Size largest = Collections.max(Arrays.asList(map.getOutputSizes(ImageFormat.JPEG)), new CompareSizesByArea());
            // At most two frames can be held open at once; acquiring a third before closing one
            // fails, so each Image passed to onPicture must be closed.
            imageReader = ImageReader.newInstance(largest.getWidth(), largest.getHeight(), ImageFormat.JPEG, 2);
            imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    // The callback now owns the image and must close it, as saveImage does.
                    callback.onPicture(reader.acquireNextImage());
                }
            }, handler);
        } catch (CameraAccessException e) {
            callback.onError(e.getMessage());
        }
    }

    /**
     * Opens the selected camera once the TextureView's surface is available, with a preview
     * request of the given template; onCameraReady follows when the session is configured.
     */
    public void open(final int templateType, TextureView textureView) {
        // A surface that already exists will never fire onSurfaceTextureAvailable, so the camera
        // is opened at once.
        if (textureView.isAvailable()) {
            previewTexture = textureView.getSurfaceTexture();
            openCamera(templateType);
            return;
        }
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                previewTexture = surface;
                openCamera(templateType);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
    }

    /**
     * The caller must hold the CAMERA permission before open; without it openCamera throws
     * SecurityException.
     */
    @SuppressLint("MissingPermission")
    private void openCamera(final int templateType) {
        try {
            cameraManager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    cameraDevice = camera;
                    createSession(templateType);
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    // Closing releases the device so it can be opened again.
                    camera.close();
                    callback.onCameraDisconnected();
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    camera.close();
                    callback.onError("Camera error " + error);
                }
            }, handler);
        } catch (CameraAccessException e) {
            callback.onError(e.getMessage());
        }
    }

    private void createSession(int templateType) {
        try {
            // The preview request targets only this surface, while the session is built with the
            // reader's surface too so takePicture can use it within the same session.
            Surface preview = new Surface(previewTexture);
            previewRequest = cameraDevice.createCaptureRequest(templateType);
            previewRequest.addTarget(preview);
            // A request may only target surfaces listed when its session was created.
            cameraDevice.createCaptureSession(Arrays.asList(preview, imageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            captureSession = session;
                            // From here captureSession is set, so preview, flash and picture calls
                            // become valid.
                            callback.onCameraReady();
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                            callback.onError("Capture session configuration failed");
                        }
                    }, handler);
        } catch (CameraAccessException e) {
            callback.onError(e.getMessage());
        }
    }

    /**
     * Takes effect only when the request is next submitted by startPreview or a flash method;
     * CameraActivityTest checks the aberration mode this way.
     */
    public <T> void setCaptureSetting(CaptureRequest.Key<T> key, T value) {
        previewRequest.set(key, value);
    }

    public void startPreview() {
        try {
            captureSession.setRepeatingRequest(previewRequest.build(), null, handler);
        } catch (CameraAccessException e) {
            callback.onError(e.getMessage());
        }
    }

    public void stopPreview() {
        try {
            captureSession.stopRepeating();
        } catch (CameraAccessException e) {
            callback.onError(e.getMessage());
        }
    }

    /**
     * Takes a still picture into the JPEG reader; it arrives in onPicture.
     */
    public void takePicture() {
        try {
            // A fresh still-capture request, so settings made on previewRequest, such as the
            // torch, are not carried into it.
            CaptureRequest.Builder request = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            request.addTarget(imageReader.getSurface());
            captureSession.capture(request.build(), null, handler);
        } catch (CameraAccessException e) {
            callback.onError(e.getMessage());
        }
    }

    public void flashon() throws CameraAccessException {
        // Re-submitting the repeating request applies the torch at once; unlike the other methods,
        // failures are thrown to the caller.
        previewRequest.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
        captureSession.setRepeatingRequest(previewRequest.build(), null, handler);
    }

    public void flashoff() throws CameraAccessException {
        previewRequest.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
        captureSession.setRepeatingRequest(previewRequest.build(), null, handler);
    }

    /**
     * Writes a JPEG image's bytes to the file and releases the image.
     */
    public static void saveImage(Image image, File file) throws IOException {
        // A JPEG Image has one plane holding the compressed bytes, and remaining() is their count.
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(bytes);
        } finally {
            // Closing in finally frees the reader slot even when writing fails.
            image.close();
        }
    }

    public void close() {
        // Each part is checked because close may run after only part of the setup has happened.
        if (captureSession != null) {
            captureSession.close();
        }
        if (cameraDevice != null) {
            cameraDevice.close();
        }
        if (imageReader != null) {
            imageReader.close();
        }
    }
}

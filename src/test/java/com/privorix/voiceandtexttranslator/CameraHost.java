/*
 * Test helpers that play the device for the camera screen: one registers two cameras that list
 * only a 640x480 JPEG size, one fires the preview surface callback, and one wraps a bitmap as a
 * JPEG Image. RecordingSession replaces the capture session and keeps the last requests in static
 * fields for the tests to read.
 */
package com.privorix.voiceandtexttranslator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.media.Image;
import android.os.Handler;
import android.util.Size;
import android.view.TextureView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/** Plays the device's part for the camera screen: two cameras, the preview surface and a JPEG frame. */
public class CameraHost {
    /**
     * Both cameras share one set of characteristics, so the JPEG reader's size is 640x480
     * whichever one is chosen.
     */
    public static void addTwoCameras() {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(0x21 /* BLOB, how the camera lists JPEG */, new Size(640, 480)).build());
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        // Ids "0" and "1"; CameraActivityTest removes "1" to test a single camera.
        shadowOf(manager).addCamera("0", characteristics);
        shadowOf(manager).addCamera("1", characteristics);
    }

    /**
     * Calls the listener the screen installed, so it must run after launch; the texture reports
     * 640x480.
     */
    public static void makePreviewAvailable(Activity activity) {
        TextureView textureView = activity.findViewById(R.id.textureView);
        textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
    }

    /** A JPEG frame as the camera's reader would hand it on. */
    public static Image jpeg(Bitmap bitmap) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Quality 90; the whole compressed file becomes the single plane's data.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        // One buffer shared by every getPlanes call, so once its bytes are read, a later read
        // finds none left.
        final ByteBuffer buffer = ByteBuffer.wrap(bytes.toByteArray());
        return new Image() {
            public int getFormat() { return ImageFormat.JPEG; }
            public int getWidth() { return bitmap.getWidth(); }
            public int getHeight() { return bitmap.getHeight(); }
            public long getTimestamp() { return 0; }
            public int getTransform() { return 0; }
            public int getScalingMode() { return 0; }
            // Closing does nothing, so code that closes the frame after saving runs normally.
            public void close() { }
            public Plane[] getPlanes() {
                return new Plane[] {new Plane() {
                    public int getRowStride() { return 0; }
                    public int getPixelStride() { return 0; }
                    public ByteBuffer getBuffer() { return buffer; }
                }};
            }
        };
    }

    /** Robolectric's capture session, remembering the requests it is given. */
    @Implements(CameraCaptureSessionImpl.class)
    public static class RecordingSession extends ShadowCameraCaptureSessionImpl {
        /**
         * Static and shared by all sessions, so tests reset both fields before use.
         */
        public static CaptureRequest repeating, captured;

        @Implementation
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback listener, Handler handler) {
            // Records the request and returns 1 as a sequence id; no frames are produced.
            repeating = request;
            return 1;
        }

        @Implementation
        protected void stopRepeating() {
            // Clearing the record lets tests see that the preview was stopped.
            repeating = null;
        }

        @Implementation
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback listener, Handler handler) {
            // Only the most recent still request is kept.
            captured = request;
            return 1;
        }
    }
}

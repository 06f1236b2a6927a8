/*
 * Drives CameraActivity under Robolectric with CameraHost standing in for the device: before each
 * test two cameras are registered, CAMERA is granted, the screen launches and its preview surface
 * is made available. The RecordingSession shadow stores the last repeating and still requests, so
 * tests can read the preview, capture and flash settings from those fields. Other tests check the
 * flow of a picked image and the launch with a single camera.
 */
package com.privorix.voiceandtexttranslator.CameraFeatures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.net.Uri;
import android.os.Looper;

import com.privorix.voiceandtexttranslator.CameraHost;
import com.privorix.voiceandtexttranslator.CameraHost.RecordingSession;
import com.privorix.voiceandtexttranslator.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * Swaps RecordingSession in for the framework's capture session so submitted requests are
 * recorded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingSession.class)
public class CameraActivityTest {
    private CameraActivity activity;

    @Before
    public void launchWithCameraGranted() {
        // The recorded requests are static and outlive each test, so they are cleared first.
        RecordingSession.repeating = null;
        RecordingSession.captured = null;
        CameraHost.addTwoCameras();
        // Granted before launch so the screen starts with camera access.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity = launch();
    }

    /** Launches the camera screen and makes its preview surface available. */
    private static CameraActivity launch() {
        CameraActivity launched = Robolectric.setupActivity(CameraActivity.class);
        // Runs callbacks posted to the main looper before the surface appears, and again after it
        // so the camera opening and session setup complete.
        shadowOf(Looper.getMainLooper()).idle();
        CameraHost.makePreviewAvailable(launched);
        shadowOf(Looper.getMainLooper()).idle();
        return launched;
    }

    @Test
    public void openedCameraRunsThePreview() {
        assertNotNull(RecordingSession.repeating);
        // The running preview request must carry the high-quality aberration mode.
        assertEquals(CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE_HIGH_QUALITY,
                (int) RecordingSession.repeating.get(CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE));
    }

    @Test
    public void captureSavesTheJpegAndOpensCropAndRotate() {
        activity.findViewById(R.id.CaptureButton).performClick();
        assertNotNull(RecordingSession.captured);

        // Hands a 40 x 30 JPEG straight to onPicture, as the reader would.
        activity.onPicture(CameraHost.jpeg(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));

        // A null repeating request means the preview was stopped after the picture.
        assertNull(RecordingSession.repeating);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CropAndRotate.class.getName(), started.getComponent().getClassName());
        File photo = new File(started.getStringExtra("filepath"));
        // The photo must be written into the app's files directory and be non-empty.
        assertEquals(activity.getFilesDir(), photo.getParentFile());
        assertTrue(photo.length() > 0);
    }

    @Test
    public void flashTurnsTheTorchOnThenOff() {
        activity.findViewById(R.id.FlashButton).performClick();
        // The first click turns on the torch and the second turns it off.
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) RecordingSession.repeating.get(CaptureRequest.FLASH_MODE));
        activity.findViewById(R.id.FlashButton).performClick();
        assertEquals(CaptureRequest.FLASH_MODE_OFF, (int) RecordingSession.repeating.get(CaptureRequest.FLASH_MODE));
    }

    @Test
    public void pickedImageOpensCropActivityFiles() {
        activity.findViewById(R.id.FilesButton).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser carries the pick intent in EXTRA_INTENT.
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());

        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Plays the gallery's answer; the screen must pass the URI string on in EXTRA_MESSAGE.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CropActivityFiles.class.getName(), started.getComponent().getClassName());
        assertEquals(picked.toString(), started.getStringExtra(CameraActivity.EXTRA_MESSAGE));

        activity.findViewById(R.id.FilesButton).performClick();
        // A result with no data: the screen then passes a file: URI ending in .jpg instead.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        String output = shadowOf(activity).getNextStartedActivity().getStringExtra(CameraActivity.EXTRA_MESSAGE);
        assertTrue(output.startsWith("file:") && output.endsWith(".jpg"));
    }

    @Test
    public void oneCameraRunsThePreview() {
        // With camera "1" gone and the record cleared, a fresh launch must still start a preview
        // on the one remaining camera.
        shadowOf((CameraManager) activity.getSystemService(Context.CAMERA_SERVICE)).removeCamera("1");
        RecordingSession.repeating = null;
        launch();
        assertNotNull(RecordingSession.repeating);
    }
}

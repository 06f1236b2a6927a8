/*
 * Shows a live camera preview and turns either a captured photo or a picked gallery image into
 * input for a cropping screen. onCreate picks a camera, asks for the CAMERA permission through
 * Dexter and calls cam.open only when it is granted. The EZCam callbacks then start the preview in
 * onCameraReady and deliver each captured frame to onPicture, which saves it in the app's private
 * files directory and sends the file path to CropAndRotate. The Files button starts a pick request
 * whose result, in onActivityResult, goes to CropActivityFiles as a URI string, and the flash
 * button toggles torch state kept in isTorchOn.
 */
package com.privorix.voiceandtexttranslator.CameraFeatures;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;

import com.privorix.voiceandtexttranslator.R;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Receives camera events through EZCamCallback and long presses on the preview through
 * OnLongClickListener.
 */
public class CameraActivity extends Activity implements EZCamCallback, View.OnLongClickListener {
    private EZCam cam;
    private CameraManager mCameraManager;
    private String mCameraId;
    private TextureView textureView;
    ImageView CaptureButton,FilesButton,FlashButton;
    private SimpleDateFormat dateFormat;
    /**
     * Extra key under which nextStep passes the chosen image's URI string to CropActivityFiles.
     */
    public static final String EXTRA_MESSAGE = "amogh_dictionary";
    private final String TAG = "CAM";
    /**
     * Starts false in onCreate and is flipped only after the flash call returns, so a call that
     * throws leaves it unchanged.
     */
    private Boolean isTorchOn;
    /**
     * SELECT_FILE is the request code that onActivityResult checks before handling a picked image.
     */
    private int REQUEST_CAMERA = 0, SELECT_FILE = 1;
    /**
     * Set by selectImage and read only when onActivityResult treats a result as a camera capture.
     */
    private Uri outputFileUri;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        CaptureButton = findViewById(R.id.CaptureButton);
        FilesButton = findViewById(R.id.FilesButton);
        FlashButton = findViewById(R.id.FlashButton);
        isTorchOn =false;
        mCameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            mCameraId = mCameraManager.getCameraIdList()[0];
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        textureView = findViewById(R.id.textureView);
        // Underscore-only pattern keeps file names free of spaces and colons, and it resolves to
        // whole seconds.
        dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault());
        cam = new EZCam(this);
        cam.setCameraCallback(this);

        // Requires at least one camera: with an empty list, Math.min(1, -1) gives -1 and get
        // throws.
        List<String> cameras = cam.getCamerasList();
        // Index 1 is used where the list holds two or more entries, else the only camera.
        cam.selectCamera(cameras.get(Math.min(1, cameras.size() - 1)));

        // The camera opens only in the granted branch; on denial the error is only logged and the
        // preview stays empty.
        Dexter.withActivity(this)
                .withPermission(Manifest.permission.CAMERA)
                .withListener(new PermissionListener() {
                    // The permission is checked by Dexter before this runs, which lint cannot see.
                    @SuppressLint("MissingPermission")
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse permissionGrantedResponse) {
                        cam.open(CameraDevice.TEMPLATE_PREVIEW, textureView);
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse permissionDeniedResponse) {
                        Log.e(TAG, "permission denied");
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permissionRequest, PermissionToken permissionToken) {
                        // Continues straight to the system permission dialog without showing an
                        // explanation first.
                        permissionToken.continuePermissionRequest();
                    }
                }).check();
        CaptureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picture arrives later through onPicture, not as a return value.
                cam.takePicture();
            }
        });
        FilesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage();
            }
        });
        FlashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flash changes are wrapped so that a failing call is only logged and the icon and
                // isTorchOn stay as they were.
                try {
                    if(!isTorchOn){
                        cam.flashon();
                        isTorchOn = true;
                        FlashButton.setImageResource(R.drawable.ic_flash_on);
                    }else if (isTorchOn) {
                        cam.flashoff();
                        isTorchOn = false;
                        FlashButton.setImageResource(R.drawable.ic_flash);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
    }

    /**
     * Long press on the preview also captures; returning false leaves the long press unconsumed.
     */
    @Override
    public boolean onLongClick(View view) {
        cam.takePicture();
        return false;
    }

    @Override
    public void onCameraReady() {
        // High-quality aberration correction is set before the preview starts.
        cam.setCaptureSetting(CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE, CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE_HIGH_QUALITY);
        cam.startPreview();
        // The long-press listener is attached only here, so long-press capture works only after
        // the camera reports ready.
        textureView.setOnLongClickListener(this);
    }


    @Override
    public void onPicture(Image image) {
        // The preview is stopped before saving; in this class only onCameraReady starts it again.
        cam.stopPreview();
        try {
            String fileName = "image_" + dateFormat.format(new Date()) + ".jpg";
            File file = new File(getFilesDir(), fileName);

            // If saving throws, the crop screen is not opened and the error is only logged.
            EZCam.saveImage(image, file);

            Intent intent = new Intent(CameraActivity.this, CropAndRotate.class);
            intent.putExtra("filepath", file.getAbsolutePath());
            startActivity(intent);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public void onCameraDisconnected() {
        Log.e(TAG, "Camera disconnected");
    }

    @Override
    public void onError(String msg) {
        Log.e(TAG, msg);
    }
    @Override
    protected void onDestroy() {
        cam.close();
        super.onDestroy();
    }

    private void selectImage() {
        String fname = "img_" + System.currentTimeMillis() + ".jpg";
        final File sdImageMainDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), fname);
        outputFileUri = Uri.fromFile(sdImageMainDirectory);
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        startActivityForResult(Intent.createChooser(intent, "Select Source"), SELECT_FILE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        boolean isCamera = true;
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_FILE) {
                if (intent == null || intent.getData() == null) {
                    isCamera = true;
                } else {
                    final String action = intent.getAction();
                    if (action == null) {
                        isCamera = false;
                    } else {
                        isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
                    }
                }

                if (isCamera) {
                    nextStep(outputFileUri.toString());
                } else {
                    final Uri selectedImageUri = intent == null ? null : intent.getData();
                    nextStep(selectedImageUri.toString());
                }
            }
        }
    }


    /**
     * Hands the URI string to the file-based crop screen under EXTRA_MESSAGE.
     */
    private void nextStep(String path) {
        Intent intent = new Intent(CameraActivity.this, CropActivityFiles.class);
        intent.putExtra(EXTRA_MESSAGE, path);
        startActivity(intent);

    }
}

package com.privorix.voiceandtexttranslator.CameraFeatures;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.FileNotFoundException;

/**
 * CropAndRotate for a picked image: the image comes from the URI at CameraActivity.EXTRA_MESSAGE,
 * and the result goes to DetectorFiles.
 */
public class CropActivityFiles extends CropAndRotate {
    public static Bitmap croppedImage;

    @Override
    protected Bitmap loadImage() {
        try {
            Uri uri = Uri.parse(getIntent().getStringExtra(CameraActivity.EXTRA_MESSAGE));
            return BitmapFactory.decodeStream(getContentResolver().openInputStream(uri));
        } catch (FileNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    protected void showCropped(Bitmap cropped) {
        croppedImage = cropped;
        startActivity(new Intent(this, DetectorFiles.class));
    }
}

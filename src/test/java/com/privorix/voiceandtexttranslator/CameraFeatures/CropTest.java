/*
 * Checks both crop screens end to end: a generated JPEG goes in through the intent, the test
 * clicks and drags on the real views, and it checks the size and first pixel of the static
 * croppedImage and that the next screen shows that same bitmap. Drags are given in image pixels
 * and converted to view coordinates, so the expected numbers do not depend on the layout's
 * scaling.
 */
package com.privorix.voiceandtexttranslator.CameraFeatures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.privorix.voiceandtexttranslator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class CropTest {
    /** A 200 x 100 JPEG whose colour tells where each pixel stands. */
    private static File jpeg() throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 100; y++) {
                // Each pixel gets its own colour, red x and green 2y, so matching one pixel shows
                // that the crop starts at the right spot.
                bitmap.setPixel(x, y, Color.rgb(x, y * 2, 0));
            }
        }
        // Both tests write this same file, each before it is read.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    private static Bitmap shown(Activity activity, int id) {
        // Reads back the bitmap the ImageView is displaying.
        return ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap();
    }

    /** Drags over the image from one image point to another. */
    private static void drag(ImageView view, float fromX, float fromY, float toX, float toY) {
        float[] points = {fromX, fromY, toX, toY};
        // The image matrix turns image pixels into view points, so the drag lands on the pixels
        // named.
        view.getImageMatrix().mapPoints(points);
        long now = SystemClock.uptimeMillis();
        // DOWN sets the crop anchor, MOVE stretches the rectangle and UP ends the gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, points[0], points[1], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, points[2], points[3], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, points[2], points[3], 0));
    }

    @Test
    public void photoIsRotatedCroppedToTheDragAndShownByDetector() throws IOException {
        Intent intent = new Intent().putExtra("filepath", jpeg().getAbsolutePath());
        CropAndRotate crop = Robolectric.buildActivity(CropAndRotate.class, intent).setup().get();

        // Rotated first, so the drag is measured on the 100 x 200 bitmap.
        crop.findViewById(R.id.rotate).performClick();
        Bitmap rotated = shown(crop, R.id.cropImage);
        assertEquals(100, rotated.getWidth());
        assertEquals(200, rotated.getHeight());

        // From (10,20) to (60,100) gives a 50 x 80 crop whose first pixel is rotated pixel
        // (10,20).
        drag((ImageView) crop.findViewById(R.id.cropImage), 10, 20, 60, 100);
        crop.findViewById(R.id.crop).performClick();

        assertEquals(50, CropAndRotate.croppedImage.getWidth());
        assertEquals(80, CropAndRotate.croppedImage.getHeight());
        // Both bitmaps come from the same decoded JPEG, so the pixels can match exactly despite
        // JPEG loss.
        assertEquals(rotated.getPixel(10, 20), CropAndRotate.croppedImage.getPixel(0, 0));
        Intent next = shadowOf(crop).getNextStartedActivity();
        assertEquals(Detector.class.getName(), next.getComponent().getClassName());
        // Opens the next screen from the recorded intent to check it shows this very bitmap.
        Detector detector = Robolectric.buildActivity(Detector.class, next).setup().get();
        assertSame(CropAndRotate.croppedImage, shown(detector, R.id.croppedImage));
    }

    @Test
    public void pickedImageIsCroppedWholeAndShownByDetectorFiles() throws IOException {
        // A file URI passed the way a picked image arrives; the content resolver opens file: URIs
        // too.
        Intent intent = new Intent().putExtra(CameraActivity.EXTRA_MESSAGE, Uri.fromFile(jpeg()).toString());
        CropActivityFiles crop = Robolectric.buildActivity(CropActivityFiles.class, intent).setup().get();

        // No drag and no rotation, so the whole 200 x 100 image is expected.
        crop.findViewById(R.id.crop).performClick();

        assertEquals(200, CropActivityFiles.croppedImage.getWidth());
        assertEquals(100, CropActivityFiles.croppedImage.getHeight());
        Intent next = shadowOf(crop).getNextStartedActivity();
        assertEquals(DetectorFiles.class.getName(), next.getComponent().getClassName());
        DetectorFiles detector = Robolectric.buildActivity(DetectorFiles.class, next).setup().get();
        assertSame(CropActivityFiles.croppedImage, shown(detector, R.id.croppedImage));
    }
}

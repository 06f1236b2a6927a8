/*
 * Lets the user outline a region over an image and cut it out, with the touch drag and the crop
 * sharing the dragged rectangle and the current image. Subclasses change only where the image
 * comes from (loadImage) and where the result goes (showCropped); the drag handling, rotation and
 * crop are shared. Each touch updates the rectangle in view coordinates and redraws a red outline
 * in the view's overlay. Crop maps that rectangle back through the inverted image matrix into
 * bitmap pixels, so rotating clears it to keep view and bitmap coordinates in step.
 */
package com.privorix.voiceandtexttranslator.CameraFeatures;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.privorix.voiceandtexttranslator.R;

/**
 * Shows the photo at the "filepath" extra, turns it by 90 degrees on Rotate and, on Crop, keeps
 * the part the user dragged over (all of it when nothing was dragged), stores it in croppedImage
 * and opens Detector.
 */
public class CropAndRotate extends Activity {
    /**
     * Passes the result to the next screen through a static field rather than the intent; CropTest
     * shows Detector displaying this same object.
     */
    public static Bitmap croppedImage;
    /**
     * The bitmap now on screen, replaced by each rotation; crop() measures pixel coordinates
     * against it.
     */
    private Bitmap image;
    private ImageView imageView;
    /**
     * Drawn in the view's overlay, so it sits above the image without changing the bitmap; its
     * bounds are view coordinates.
     */
    private final GradientDrawable outline = new GradientDrawable();
    /**
     * The drag in view coordinates, padding included, kept ordered so left <= right and top <=
     * bottom.
     */
    private final RectF dragged = new RectF();
    /**
     * Where the current gesture went down; every later event spans the rectangle from here.
     */
    private float startX, startY;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);
        imageView = findViewById(R.id.cropImage);
        // Must run before any click, because rotate and crop both read image.
        image = loadImage();
        imageView.setImageBitmap(image);
        // Only a stroke is set, so the drawable draws a 4-pixel border rather than a filled box.
        outline.setStroke(4, Color.RED);
        imageView.getOverlay().add(outline);

        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN moves the anchor; MOVE and UP stretch the rectangle from it,
                // e.g. down at (30,50) then move to (10,80) gives (10,50)-(30,80).
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    startX = event.getX();
                    startY = event.getY();
                }
                // min/max keep the rectangle valid when the finger moves up or left of where it
                // started.
                dragged.set(Math.min(startX, event.getX()), Math.min(startY, event.getY()),
                        Math.max(startX, event.getX()), Math.max(startY, event.getY()));
                Rect bounds = new Rect();
                // Drawable bounds take whole pixels, so the float rectangle is rounded first.
                dragged.round(bounds);
                outline.setBounds(bounds);
                // Redraws the view so the overlay shows the new outline.
                v.invalidate();
                // Consuming ACTION_DOWN is what makes the view deliver the following MOVE and UP
                // events here.
                return true;
            }
        });
        findViewById(R.id.rotate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Matrix matrix = new Matrix();
                matrix.postRotate(90);
                // A 90-degree turn swaps the sides: CropTest's 200 x 100 photo becomes 100 x 200.
                image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
                imageView.setImageBitmap(image);
                // Old view coordinates no longer match the turned bitmap, so the drag is dropped;
                // crop() then keeps the whole image until the user drags again.
                dragged.setEmpty();
                outline.setBounds(0, 0, 0, 0);
            }
        });
        findViewById(R.id.crop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCropped(crop());
            }
        });
    }

    protected Bitmap loadImage() {
        return BitmapFactory.decodeFile(getIntent().getStringExtra("filepath"));
    }

    /**
     * Subclasses override this to use their own static field and target screen.
     */
    protected void showCropped(Bitmap cropped) {
        croppedImage = cropped;
        startActivity(new Intent(this, Detector.class));
    }

    /**
     * Maps the dragged rectangle from the view onto the image; an empty one keeps the whole image.
     */
    private Bitmap crop() {
        // Works on a copy so the on-screen drag stays as it is.
        RectF part = new RectF(dragged);
        Matrix viewToImage = new Matrix();
        // The image matrix maps bitmap pixels into the view's content area; its inverse maps
        // touches back into bitmap pixels.
        imageView.getImageMatrix().invert(viewToImage);
        // Touch coordinates count the padding but the image matrix does not, so the padding is
        // removed before mapping.
        part.offset(-imageView.getPaddingLeft(), -imageView.getPaddingTop());
        viewToImage.mapRect(part);
        Rect area = new Rect();
        part.round(area);
        // A tap gives a zero-size rectangle and keeps the whole image; intersect clips a partly
        // outside drag, e.g. (-5,10)-(60,90) on a 100 x 200 bitmap becomes (0,10)-(60,90), and a
        // drag wholly outside also keeps the whole image.
        if (area.isEmpty() || !area.intersect(0, 0, image.getWidth(), image.getHeight())) {
            return image;
        }
        // CropTest's drag over image points (10,20)-(60,100) gives a 50 x 80 bitmap starting at
        // pixel (10,20).
        return Bitmap.createBitmap(image, area.left, area.top, area.width(), area.height());
    }
}

/*
 * Launches the app's launcher activity under Robolectric, takes it through Dexter's camera
 * permission request and saves a picture of the resulting screen. The launch intent's class name
 * picks the activity. The intent that activity then starts opens Dexter's activity, which is
 * handed a granted result. Idling the main looper after the grant and after the preview step lets
 * posted work run before the window is drawn.
 */
package com.privorix.voiceandtexttranslator;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.karumi.dexter.DexterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric, its host here: the host adds two cameras, grants CAMERA when
 * Dexter asks and makes the preview surface available; then the screen is saved as
 * target/camera-screen.png. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CameraHost.addTwoCameras();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs create, start, post-create, resume and visible, so the activity has already
        // started its permission request when this returns.
        Activity camera = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

        Intent ask = shadowOf(camera).getNextStartedActivity();
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, ask).setup().get();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // No permission dialog runs here, so after the shadow app is granted CAMERA, the granted
        // result is delivered straight to Dexter's activity.
        dexter.onRequestPermissionsResult(42, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        CameraHost.makePreviewAvailable(camera);
        shadowOf(Looper.getMainLooper()).idle();

        View screen = camera.getWindow().getDecorView();
        // A decor view with zero width or height would make createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/camera-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Camera screen started; preview running: " + camera.findViewById(R.id.textureView).isLongClickable() + "; its picture: target/camera-screen.png");
    }
}

package com.privorix.voiceandtexttranslator.CameraFeatures;

import android.media.Image;

/**
 * What EZCam reports to its user: the camera is ready, a picture was taken, the camera went away,
 * or something failed.
 */
public interface EZCamCallback {
    void onCameraReady();

    void onPicture(Image image);

    void onCameraDisconnected();

    void onError(String message);
}

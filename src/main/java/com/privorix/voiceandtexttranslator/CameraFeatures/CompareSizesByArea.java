/*
 * Orders Size values by pixel area, widening to long so that width times height cannot overflow
 * int before subtracting.
 */
package com.privorix.voiceandtexttranslator.CameraFeatures;

import android.util.Size;

import java.util.Comparator;

/**
 * Compares two sizes by their area.
 */
public class CompareSizesByArea implements Comparator<Size> {
    @Override
    public int compare(Size lhs, Size rhs) {
        return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
    }
}

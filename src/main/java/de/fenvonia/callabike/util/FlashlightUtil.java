/*
 * Picks the flashlight implementation by platform level: camera2-based from Android M, a no-op one
 * below; every call returns a new instance.
 */
package de.fenvonia.callabike.util;

import android.os.Build;

public class FlashlightUtil {

    public static Flashlight getFlashlight() {
        Flashlight flashlight;

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flashlight = new FlashlightAndroid23();
        } else {
            flashlight = new MockFlashlight();
        }

        return flashlight;
    }
}

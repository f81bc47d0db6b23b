/*
 * Contract for switching the device torch, querying it, and releasing it.
 */
package de.fenvonia.callabike.util;

public interface Flashlight {
    void turnOnFlashlight();
    void turnOffFlashlight();
    boolean deviceHasFlashlight();
    boolean isFlashlightOn();
    void releaseCamera();
}

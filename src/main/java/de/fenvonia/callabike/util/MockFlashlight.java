/*
 * Implements Flashlight with no effect for devices below API 23; it always reports no flashlight
 * and off, so callers can skip torch controls.
 */
package de.fenvonia.callabike.util;

class MockFlashlight implements Flashlight {

    @Override
    public void turnOnFlashlight() {
        // do nothing
    }

    @Override
    public void turnOffFlashlight() {
        // do nothing
    }

    @Override
    public boolean deviceHasFlashlight() {
        return false;
    }

    @Override
    public boolean isFlashlightOn() {
        return false;
    }

    @Override
    public void releaseCamera() {
        // do nothing
    }
}

/*
 * Controls the torch through the camera2 CameraManager on API 23 and above. The constructor picks
 * the first camera id, and the on and off calls pass that id to setTorchMode, updating a local
 * flag only when the call succeeds. Failures are logged, not thrown, so on a failed switch the
 * flag keeps its old value. releaseCamera switches the torch off only when that flag says it is
 * on.
 */
package de.fenvonia.callabike.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Log;

import de.fenvonia.callabike.App;

@TargetApi(23)
class FlashlightAndroid23 implements Flashlight {

    /**
     * Stays null when the camera id list cannot be read or is empty, because index 0 then throws
     * and the exception is caught.
     */
    private String cameraId ;
    /**
     * Tracks only what this object switched, not torch changes made by other apps.
     */
    private boolean isFlashlightOn = false;
    private CameraManager camManager;

    FlashlightAndroid23() {
        camManager =
                (CameraManager) App.getAppContext().getSystemService(Context.CAMERA_SERVICE);

        try {
            cameraId = camManager.getCameraIdList()[0];
        }
        catch (Exception e) {
            Log.e("CAMERA", e.toString());
        }
    }

    public void turnOnFlashlight() {
        try {
            camManager.setTorchMode(cameraId, true);
            isFlashlightOn = true;
        } catch (CameraAccessException  | IllegalArgumentException | SecurityException e) {
            Log.e("CAMERA", e.toString());
        }
    }

    public void turnOffFlashlight() {
        try {
            camManager.setTorchMode(cameraId, false);
            isFlashlightOn = false;
        } catch (CameraAccessException  | IllegalArgumentException | SecurityException e) {
            Log.e("CAMERA", e.toString());
        }
    }

    public boolean deviceHasFlashlight() {
        boolean hasFlashlight = false;
        if( camManager != null && cameraId != null) {
            try {
                CameraCharacteristics cameraCharacteristics = camManager.getCameraCharacteristics(cameraId);
                Boolean flashAvailable = cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                // A missing flash characteristic counts as no flashlight.
                hasFlashlight=flashAvailable == null?false:flashAvailable;
            }
            catch (Exception e){
                Log.e("CAMERA", e.toString());
            }
        }
        return hasFlashlight;
    }

    public boolean isFlashlightOn() {
        return this.isFlashlightOn;
    }

    public void releaseCamera() {

        if(camManager != null && isFlashlightOn) {
            try {
                turnOffFlashlight();
            }
            catch (Exception e){
                Log.e("CAMERA", e.toString());
            }
            // turnOffFlashlight catches its own exceptions, so the flag is cleared here even when
            // switching off failed.
            isFlashlightOn = false;
        }
    }

}

/*
 * Drives the torch through the camera2 CameraManager, using the first camera id the system lists.
 * The id is looked up once at construction; if the lookup fails it stays null and
 * deviceHasFlashlight reports false. Torch calls log errors instead of throwing. isFlashlightOn
 * changes only when setTorchMode returns normally, so it mirrors the last successful request.
 */
package de.fenvonia.callabikecore.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Log;

import de.fenvonia.callabikecore.CABCoreApplication;

public class FlashlightAndroid23 implements Flashlight
{
    
    private CameraManager camManager;
    private String cameraId;
    private boolean isFlashlightOn = false;
    
    public FlashlightAndroid23()
    {
        setCameraId();
    }
    
    
    /**
     * Requires API 23 or later; FlashlightUtil creates this class only on M and above.
     */
    @SuppressLint("NewApi")
    private void setCameraId()
    {
        camManager = (CameraManager) CABCoreApplication.getAppContext().getSystemService(Context.CAMERA_SERVICE);
        String cameraId = null;
        try 
        {
            // Index 0 is taken as the camera whose flash is used, in the order the system returns
            // the ids.
            cameraId = camManager.getCameraIdList()[0];
        } 
        catch (CameraAccessException e) 
        {
            Log.e( "CAMERA" , e.toString() );
        }
        this.cameraId = cameraId;
    }
    
    
    @SuppressLint("NewApi")
    @Override
    public void turnOnFlashlight()
    {
        try 
        {
            // A null cameraId makes this throw IllegalArgumentException, which is caught below and
            // leaves the state flag unchanged.
            camManager.setTorchMode(cameraId, true);
            isFlashlightOn = true;
        }
        catch (CameraAccessException|IllegalArgumentException|SecurityException e)
        {
            Log.e( "CAMERA" , e.toString() );
        }
    }
    

    @SuppressLint("NewApi")
    @Override
    public void turnOffFlashlight()
    {
        try 
        {
            camManager.setTorchMode(cameraId, false);
            isFlashlightOn = false;
        } 
        catch (CameraAccessException|IllegalArgumentException|SecurityException e)
        {
            Log.e( "CAMERA" , e.toString() );
        }
    }

    
    @SuppressLint("NewApi")
    @Override
    public boolean deviceHasFlashlight()
    {
        boolean result = false;
        // Skips the lookup when setup left either value null, so the method returns false.
        if ( camManager != null && cameraId != null)
        {
            try 
            {
                // The characteristic is a boxed Boolean that may be null, and null is treated as
                // no flash.
                Boolean x = camManager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                if ( x != null)
                {
                    result = x;                    
                }
            } 
            catch (CameraAccessException e) 
            {
                Log.e( "CAMERA" , e.toString() );
            }
            catch (IllegalArgumentException e)
            {
                Log.e( "CAMERA" , e.toString() );
            }
        }
        return result;
    }
    

    @Override
    public boolean isFlashlightOn()
    {
        return isFlashlightOn;
    }
    

    @Override
    public void releaseCamera()
    {
        if ( camManager != null )
        {
            // Releasing only turns the torch off. camManager and cameraId are kept, so the torch
            // can still be switched on again.
            turnOffFlashlight();
        }
    }

}

/*
 * Contract for switching and querying a device torch, and for releasing the camera afterwards.
 */
package de.fenvonia.callabikecore.util;

public interface Flashlight 
{
    public void turnOnFlashlight();
    
    public void turnOffFlashlight();
    
    public boolean deviceHasFlashlight();
    
    public boolean isFlashlightOn();
    
    public void releaseCamera();
    
}

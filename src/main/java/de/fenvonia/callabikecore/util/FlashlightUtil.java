package de.fenvonia.callabikecore.util;

import android.os.Build;

/**
 * Provides access to the flashlight functionality dependant on api level
 */
public class FlashlightUtil 
{
    
    /**
     * 
     * @return the {@link Flashlight} interface implementation or null if flashlight is not supported
     */
    public static Flashlight getFlashlight() 
    {
        // Below Android M this returns null even on devices that have a flash, so callers must
        // check. Each call creates a new instance.
        Flashlight flashlight = null;
        int currentapiVersion = Build.VERSION.SDK_INT;
        if (currentapiVersion >= Build.VERSION_CODES.M) 
        {
            flashlight = new FlashlightAndroid23();
        }
        return flashlight;
    }

}

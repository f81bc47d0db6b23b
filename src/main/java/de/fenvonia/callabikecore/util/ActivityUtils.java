/*
 * Swaps an activity window's soft-input mode while remembering the previous one so it can be put
 * back later. mementoChangeSoftInputMode must run before restoreSoftInputMode; otherwise the
 * restore applies 0, the field's default.
 */
package de.fenvonia.callabikecore.util;

import android.app.Activity;

public class ActivityUtils
{
    public static class SoftInputManager
    {
        private int previousInputMode;
        private Activity activity;
        
        public SoftInputManager(Activity activity)
        {
            this.activity = activity;
        }
        
        private void saveCurrentSoftInputMode()
        {
            previousInputMode = activity.getWindow().getAttributes().softInputMode;
        }
        
        public void restoreSoftInputMode()
        {
            activity.getWindow().setSoftInputMode(previousInputMode);
        }
        
        public void mementoChangeSoftInputMode(int softInputMode)
        {
            // The mode is saved before it is changed. A second change overwrites the saved mode,
            // so only the mode from just before the latest change is restored.
            saveCurrentSoftInputMode();
            activity.getWindow().setSoftInputMode(softInputMode);
        }
    }

}

package de.fenvonia.callabike.util;

import android.app.Activity;

/**
 * Utility class to perform standard tasks around Android {@link android.app.Activity}s.
 */
public class ActivityUtils {
    /**
     * Delegate class to help manage different keyboard configurations within activities.
     */
    public static class SoftInputManager {
        /**
         * Holds the activity for as long as this manager lives; only one previous mode is
         * remembered.
         */
        private Activity activity;
        private int previousInputMode;

        public SoftInputManager(Activity activity) { this.activity = activity; }

        /**
         * A second change overwrites the saved mode, so a later restore returns to the mode before
         * that second change.
         */
        private void saveCurrentSoftInputMode() {
            previousInputMode = activity.getWindow().getAttributes().softInputMode;
        }

        /**
         * Before any change the saved mode is still 0, the int default.
         */
        public void restoreSoftInputMode() {
            activity.getWindow().setSoftInputMode(previousInputMode);
        }

        public void mementoChangeSoftInputMode(int inputMode) {
            saveCurrentSoftInputMode();
            activity.getWindow().setSoftInputMode(inputMode);
        }
    }
}

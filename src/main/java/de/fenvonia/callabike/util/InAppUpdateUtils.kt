package de.fenvonia.callabike.util

object InAppUpdateUtils {

    /**
     * Lowest available version code that triggers an immediate update.
     */
    const val MIN_APING_VERSION = 5000000

    //Arbitrary constant to identify the app update request
    const val APP_UPDATE_REQUEST_CODE = 50000
}
